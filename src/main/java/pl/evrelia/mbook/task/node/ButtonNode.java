/*
 * Placed button node that records its kind, an item id and two background objects, normal and
 * pressed, for a view to read back.
 */
package pl.evrelia.mbook.task.node;

public class ButtonNode extends VisualNode{

	/**
	 * Kinds of buttons a task can contain
	 */
	public enum ButtonTypes {check,help,restart,dialog,single_help,play,stop,pause,script,next,prev};
	private ButtonTypes type;
	private Object backgroundPath;
	private Object backgroundPressedPath;
	private String itemId;

	public ButtonNode(Node parent, String id, double x, double y, double w, double h,Object backgroundPath,Object backgroundPressedPath,String type,String itemId) throws IllegalArgumentException{
		super(parent, id, x, y, w, h);		
		
		// Enum.valueOf throws IllegalArgumentException for a name that is not a constant, so an
		// unknown type string aborts construction; names must match exactly, e.g. "single_help".
		if (ButtonTypes.valueOf(type)==null)			
			throw new IllegalArgumentException("ButtonNode: unknown type of button '"+type+"' requested!");		
		else
			this.type=ButtonTypes.valueOf(type);
		this.backgroundPath=backgroundPath;        
		this.backgroundPressedPath=backgroundPressedPath;
		this.itemId = itemId;
	}
	public String getItemId(){
		return itemId;
	}
	public ButtonTypes getType() {
		return type;
	}
	public Object getBackgroundPath() {
		return backgroundPath;
	}
	public Object getBackgroundPressedPath() {
		return backgroundPressedPath;
	}
}
