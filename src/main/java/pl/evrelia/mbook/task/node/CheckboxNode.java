/*
 * Checkbox inside a group: it tracks its own selected flag against a fixed correct flag and asks
 * the Checkbox view to redraw after each change. Check, lock and hint status are read from the
 * group node, which drives the boxes through check and showAnswer.
 */
package pl.evrelia.mbook.task.node;

import pl.evrelia.mbook.task.view.Checkbox;
import pl.evrelia.mbook.task.view.Utils;

public class CheckboxNode extends GroupElementNode{

	/**
	 * Whether the node is currently selected
	 */
	private boolean selected;
	/**
	 * Whether the node is the right choice
	 */
	private boolean correct;

	private boolean currentStateAnswer;

	private boolean locked;

	public CheckboxNode(Node parent,String id,double x, double y, double w, double h,String groupId,boolean correct) throws IllegalArgumentException{
		super(parent, id, x, y, w, h,groupId);               
		this.correct=correct;
	}

	public boolean isSelected() {
		return selected;
	}
	@Override
	public void setSelected(boolean selected) {
		log("HitNode setSelected "+selected);
		this.selected = selected;
		updateBackground();        
	}  
	public boolean isCorrect() {
		return correct;
	}

	@Override
	public boolean check(){        
		// A box passes when its selection agrees with its correctness, so a wrong box left
		// unselected also passes.
		return (selected && isCorrect() || (!selected && !isCorrect()));

	}        
	@Override
	public void reset(){
		setSelected(false);
	}    
	@Override
	public void showAnswer(){        
		// Showing the answer selects correct boxes and clears the rest.
		if (isCorrect())                
			setSelected(true);
		else            
			reset();

	}
	public void updateBackground(){
		((Checkbox)getView()).updateBackground();
	}

	@Override
	public void storeCurrentAnswer() {
		currentStateAnswer=selected;        
	}
	@Override
	public void restoreCurrentAnswer() {
		// The field is assigned directly rather than through setSelected, so the redraw is done
		// here explicitly.
		selected=currentStateAnswer;
		updateBackground();
	}

	public boolean isLocked() {        
		return locked;
	}

	@Override
	public void lock() {
		locked=true;        
	}

	@Override
	public void unlock() {
		locked=false;
	}
	@Override
	public NodeStateBean getState() {
		Utils.log("CheckboxNode: getState(): start");
		boolean state;
		// While the group shows the answer, the stored selection is saved instead of the displayed
		// one.
		if(getGroupNode().isAnswerVisible())
			state = currentStateAnswer;
		else state = isSelected();
		NodeStateBean.State s = NodeStateBean.State.normal;
		if(getGroupNode().isLocked())
			s = NodeStateBean.State.checked;
		else if(getGroupNode().isAnswerVisible())
			s = NodeStateBean.State.hint;
		// The value is saved as "true" or "false", which setState reads back with
		// Boolean.parseBoolean.
		NodeStateBean nsb = new NodeStateBean(getId(), state+"", s);				       
		Utils.log("CheckboxNode: getState(): end: "+nsb);
		return nsb;
	}
	@Override
	public void setState(NodeStateBean nsb) {
		Utils.log("CheckboxNode: setState(): start "+nsb);
		boolean value = Boolean.parseBoolean(nsb.getValue());
		setSelected(value);                
		// The selection is applied first, so the group's check or this box's storeCurrentAnswer
		// sees the restored value.
		if(nsb.getState()==NodeStateBean.State.checked)
			getGroupNode().check();
		else if(nsb.getState()==NodeStateBean.State.hint){
			storeCurrentAnswer();
			getGroupNode().showAnswer();
		}
		Utils.log("CheckboxNode: setState(): end");
	}     
}
