/*
 * Group of checkbox nodes, copying a general group's id and correctId.
 */
package pl.evrelia.mbook.task.node;

public class CheckboxGroupNode extends GeneralGroupNode<CheckboxNode>{
	 public CheckboxGroupNode(GeneralGroupNode group){
     	super(group.getId(), group.getCorrectId());
     }
}
