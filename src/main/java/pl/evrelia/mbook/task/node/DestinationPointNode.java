package pl.evrelia.mbook.task.node;

/**
 * A positioned area with an id and bounds. It adds no behaviour to VisualNode.
 */
public class DestinationPointNode extends VisualNode {       
	public DestinationPointNode(Node parent, String id, double x, double y, double w, double h) {
		super(parent, id, x, y, w, h);

	}		
}
