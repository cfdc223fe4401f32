package pl.evrelia.mbook.task.node;

/**
 * Element of a GeneralGroupNode. The group sets groupNode when the element is added; groupId is
 * only stored.
 */
public abstract class GroupElementNode extends VisualNode {

	private String groupId;
	
	private GeneralGroupNode groupNode; 
	
	public GroupElementNode (Node parent, String id, double x, double y, double w,
			double h, String groupId) {
		super(parent, id, x, y, w, h);
		this.groupId = groupId;
		
	}
	
	/**
	 * Called by GeneralGroupNode.addElement and setElements.
	 */
	public void setGroupNode(GeneralGroupNode groupNode) {
		this.groupNode = groupNode;
	}
	
	public GeneralGroupNode getGroupNode() {
		return this.groupNode;
	}
	
	public String getGroupId() {
		return groupId;
	}

	public abstract boolean check();

	public abstract void lock();

	public abstract void reset();

	public abstract void restoreCurrentAnswer();

	public abstract void setSelected(boolean selected);

	public abstract void showAnswer();

	public abstract void storeCurrentAnswer();

	public abstract void unlock();

}
