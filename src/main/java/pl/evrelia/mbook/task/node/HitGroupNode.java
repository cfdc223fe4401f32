/*
 * Group of HitNodes in which selecting one node through setSelected clears all the others.
 */
package pl.evrelia.mbook.task.node;

public class HitGroupNode extends GeneralGroupNode<HitNode>{

	public HitGroupNode(GeneralGroupNode ggn) {
		super(ggn.getId(), ggn.getCorrectId());
	}

	@Override
	public void hitNodeSelected(HitNode hn) {
		for (HitNode h : getElements()) {
				if (h != hn) {
					h.setSelected(false);
				}				
		}
	}	
	
}
