/*
 * Saved state of one node: its id, a value string whose format each node chooses, and one of three
 * states.
 */
package pl.evrelia.mbook.task.node;

public class NodeStateBean {
    public static enum State {
        normal, hint, checked
    };
    
    public State getState() {
        return state;
    }




    /**
     * HotAreaNode, for example, stores its sprite ids here as "a;b;".
     */
    String id,value;
    NodeStateBean.State state;
    
    /**
     * s must be the exact name of a State constant; otherwise State.valueOf throws
     * IllegalArgumentException, or NullPointerException when s is null.
     */
    public NodeStateBean(String id, String value, String s) {
        this.id = id;
        this.value = value;
        state = State.valueOf(s);
    }
    
    public NodeStateBean(String id, String value, NodeStateBean.State state) {
        this.id = id;
        this.value = value;
        this.state = state;
    }
    
    
    public String getId() {
        return id;
    }
    public String getValue() {
        return value;
    }
    
    public String toString(){
        return "NodeStateBean: id:" + id + " value:" + value + " state:" + state.toString();
    }
    

}
