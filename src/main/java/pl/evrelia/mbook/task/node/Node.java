/*
 * Tree node with a parent link, ordered children, an optional view, and a name and id. addChild
 * does not set the child's parent, so constructors receive the parent directly. clean tears a
 * subtree down bottom-up, releasing views. getState and setState here only log; subclasses with
 * saveable state override them.
 */
package pl.evrelia.mbook.task.node;

import java.util.Vector;

import pl.evrelia.mbook.task.view.BaseView;
import pl.evrelia.mbook.task.view.Utils;

public class Node {

    private String name;
    protected Node parent;
    private Vector<Node> children = new Vector<Node>();
    private BaseView<?> view;
    private String id;
    
    /**
     * Cleans children before clearing the list, then releases this node's view and parent link, so
     * one call on a root releases its whole subtree.
     */
    public void clean(){
        for (Node node : children) {
            node.clean();
        }
        children.clear();
        if(view != null){
            view.clean();
            view = null;
        }
        parent = null;
    }
    
    /**
     * Uses the class's fully qualified name as the name; parent and id stay null.
     */
    public Node(){
        this.name = this.getClass().getName();
    }
    public Node(String name, Node parent, String id){
        this.name = name;
        this.parent = parent;
        this.id = id;
    }

    /**
     * Puts nextNode at org's index so sibling order is kept, and throws IllegalArgumentException
     * when nextNode is null or org is not a child. The parent fields of both nodes are left
     * unchanged.
     */
    public void replaceChild(Node org, Node nextNode) {
        if(nextNode == null) throw new IllegalArgumentException("Replacement cannot be null!");
        int i = children.indexOf(org);
        if(i < 0) throw new IllegalArgumentException("Original cannot be null!");
        children.remove(i);
        children.add(i, nextNode);
    }

    public Node getParent(){
        return parent;
    }

    public Vector<Node> getChildren(){
        return children;
    }

    public BaseView<?> getView(){
        return view;
    }

    public void setView(BaseView<?> view){
        this.view = view;
    }

    public String getName(){
        return name;
    }

    public String getId(){
        return id;
    }

    public void setParent(Node parent) {
        this.parent = parent;
    }

    public void setId(String id){
        this.id = id;
    }

    public void addChild(Node n){
        log("Node add child " + n.getClass().getName());
        children.add(n);
    }

    public void log(String message){
        Utils.log(message);
    }
    
    /**
     * Default returns null, so callers must handle nodes without saved state.
     */
    public NodeStateBean getState(){
        Utils.log("getState() not implemented for this node");
        return null;
    }
    
    public void setState(NodeStateBean nsb){
        Utils.log("setState(NodeStateBean nsb) not implemented for this node");
    }
    
    
}
