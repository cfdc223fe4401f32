/*
 * Visual node for a scrollable area; it adds nothing to VisualNode's position and size.
 */
package pl.evrelia.mbook.task.node;

public class ScrollAreaNode extends VisualNode{
    
    public ScrollAreaNode(Node parent,String id, double x, double y, double w, double h)throws IllegalArgumentException{
        super(parent,id,x,y,w,h);
    }
    
}
