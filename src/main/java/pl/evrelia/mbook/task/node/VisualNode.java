/*
 * A Node with a mutable position and a fixed size, all held as doubles in task coordinates. The
 * first constructor passes name, parent and id to Node's constructor. The second uses Node's
 * no-argument constructor and then sets only parent and id through its setters, passing no name.
 * After construction only x and y can change.
 */
package pl.evrelia.mbook.task.node;

/**
 * Node with a position and a size in task coordinates; its view scales them to the screen.
 */
public class VisualNode extends Node {

    private double x;
    private double y;
    private double w;
    private double h;

    public VisualNode(String name, String id, Node parent, double x, double y, double w, double h){
        super(name, parent, id);
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public VisualNode(Node parent, String id, double x, double y, double w, double h){
        super();
        setParent(parent);
        setId(id);
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public double getX(){
        return x;
    }

    public double getY(){
        return y;
    }

    public double getW(){
        return w;
    }

    public double getH(){
        return h;
    }

    public void setX(double x){
        this.x = x;
    }

    public void setY(double y){
        this.y = y;
    }
}
