/*
 * Visual node that carries an image path, fixed at construction, next to the position and size
 * given to VisualNode.
 */
package pl.evrelia.mbook.task.node;

public class ImageNode extends VisualNode{
    String path;
    
    public ImageNode(Node parent,String id,double x, double y, double w, double h,String path){
        super(parent,id,x,y,w,h);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
    
}
