package pl.evrelia.mbook.task.node;

/**
 * Holds the image paths for the correct and error states: positiveBgPath becomes correctPath,
 * negativeBgPath becomes errorPath.
 */
public class CorrectIndicatorNode extends VisualNode{

	String correctPath;
	String errorPath;

	public CorrectIndicatorNode(Node parent,double x,double y,double w,double h,String positiveBgPath,String negativeBgPath, String id) throws IllegalArgumentException{
		super(parent,id,x,y,w,h);
		correctPath = positiveBgPath;
		errorPath = negativeBgPath;        
	}

	public String getCorrectPath() {
		return correctPath;
	}

	public String getErrorPath() {
		return errorPath;
	}
}
