/*
 * Visual node for a help item. It holds an asset path, the id of its button, and the x and y it
 * was created with, which are stored separately as the initial position.
 */
package pl.evrelia.mbook.task.node;

public class HelpNode extends VisualNode {

	String path;
	
	String buttonId;
	
	double initialX;
	
	double initialY;
	
	public HelpNode(Node parent, String id, String buttonId, double x, double y, double w, double h, String path) {
		super(parent, id, x, y, w, h);
		this.initialX = x;
		this.initialY = y;
		this.path = path;
		this.buttonId = buttonId;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getButtonId() {
		return buttonId;
	}

	public double getInitialX() {
		return initialX;
	}
	
	public double getInitialY() {
		return initialY;
	}
	
}
