/*
 * One hit point in a group. It holds whether it is correct, its size, its decoded color and its
 * selection, and it repaints its Hit view when the selection changes. check passes when the
 * selection matches correctness, so an incorrect node left unselected also passes. The lock is
 * only a flag here, and getState and setState read and replay the group's lock and hint state.
 */
package pl.evrelia.mbook.task.node;

import pl.evrelia.mbook.task.view.Hit;
import pl.evrelia.mbook.task.view.Utils;

public class HitNode extends GroupElementNode{

	private boolean correct;
	
	private double size;
	
	private boolean selected;
	
	private int color;
	
	private boolean locked;
	
	private boolean currentStateAnswer;
	
	public HitNode(Node parent, String id, double x, double y, double w,
			double h, double size, String color, String groupId, boolean correct) throws IllegalArgumentException{
		super(parent, id, x, y, w, h, groupId);
		this.color = Utils.decodeHtmlColorString(color);
		this.correct = correct;
		this.size = size;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * The group is told before the repaint. In HitGroupNode, the group calls setSelected(false) on
	 * the siblings, which does not recurse because false skips the group call.
	 */
	public void setSelected(boolean selected) {
		log("HitNode setSelected " + selected);
		this.selected = selected;
		if (selected) {
			if (getGroupNode() != null) {
				getGroupNode().hitNodeSelected(this);
			}
		}
		updateBackground();
	}

	public int getColor() {
		return color;
	}

	public double getSize() {
		return size;
	}

	public boolean isCorrect() {
		return correct;
	}

	@Override
	public boolean check() {
		// Selected and correct gives true, unselected and incorrect gives true, and either
		// mismatch gives false.
		return (selected && isCorrect()) || (!selected && !isCorrect());
	}

	@Override
	public void reset() {
		setSelected(false);
	}

	@Override
	public void showAnswer() {
		if (isCorrect()) {
			setSelected(true);
		}
		else {
			reset();
		}		
	}

	public void updateBackground() {
		((Hit)getView()).updateBackground();
	}

	@Override
	public void storeCurrentAnswer() {
		currentStateAnswer = selected;
	}

	@Override
	public void restoreCurrentAnswer() {
		// Sets the field directly, so sibling nodes are not cleared the way setSelected would
		// clear them.
		selected = currentStateAnswer;
		updateBackground();
	}

	public boolean isLocked() {
		return locked;
	}

	@Override
	public void lock() {
		locked = true;
	}

	@Override
	public void unlock() {
		locked = false;
	}
	
	/**
	 * The group must already be set, because it is dereferenced for both the value and the state.
	 */
	public NodeStateBean getState() {
		Utils.log("HitNode: getState(): start");
		boolean state;
		if (getGroupNode().isAnswerVisible()) {
			state = currentStateAnswer;
		}
		else {
			state = isSelected();
		}			
		NodeStateBean.State s = NodeStateBean.State.normal;
		if (getGroupNode().isLocked()) {
			s = NodeStateBean.State.checked;
		}
		else if (getGroupNode().isAnswerVisible()) {
			s = NodeStateBean.State.hint;
		}		
		NodeStateBean nsb = new NodeStateBean(getId(), "" + state, s);
		Utils.log("HitNode: getState(): end: " + nsb);
		return nsb;
	}
	
	/**
	 * Replays check or hint on the whole group; a hint stores this node's answer only. Selecting
	 * here also deselects siblings.
	 */
	public void setState(NodeStateBean nsb) {
		Utils.log("HitNode: setState(): start " + nsb);
		boolean value = Boolean.parseBoolean(nsb.getValue());		
		setSelected(value);
		if (nsb.getState() == NodeStateBean.State.checked) {
			getGroupNode().check();
		} else if  (nsb.getState() == NodeStateBean.State.hint) {
			// Stored before the group's showAnswer calls setSelected on this node, so the user's
			// selection survives and getState reports it while the hint is visible.
			storeCurrentAnswer();
			getGroupNode().showAnswer();
		}
		Utils.log("HitNode: setState(): end");
	}
}
