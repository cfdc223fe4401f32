/*
 * Sound player node that records its play button, pause button and progress bar as they are added.
 * It can also find the views of every SoundNode in the tree. addChild sorts children by type
 * before storing them and keeps the last child of each kind. getSounds climbs to the root and
 * walks the whole tree, so the result includes this node's own view.
 */
package pl.evrelia.mbook.task.node;

import java.util.Vector;

import pl.evrelia.mbook.task.view.Sound;

public class SoundNode extends VisualNode {

    private ProgressNode progressNode;
    private ButtonNode playButtonNode;
    private ButtonNode pauseButtonNode;
    private String backgroundPath;
    private String path;
    
    public SoundNode(Node parent,String id, double x, double y, double w, double h, String path, String backgroundPath)throws IllegalArgumentException{
        super(parent,id,x,y,w,h);
        this.path = path;
        this.backgroundPath = backgroundPath;
    }
    
    public ProgressNode getProgressNode() {
        return progressNode;
    }
    
    public ButtonNode getPlayButtonNode() {
        return playButtonNode;
    }
    
    public ButtonNode getPauseButtonNode() {
        return pauseButtonNode;
    }
    
    public String getBackgroundPath() {
        return backgroundPath;
    }
    
    public String getPath() {
        return path;
    }
    
    /**
     * A ButtonNode whose type is neither play nor pause, and any other kind of node, is stored
     * only as a plain child.
     */
    public void addChild(Node child) {
        if(child instanceof ButtonNode){
            ButtonNode bn = (ButtonNode) child;
            switch (bn.getType()) {
                case play:
                    playButtonNode = bn;
                    break;
                case pause:
                    pauseButtonNode = bn;
                default:
                    break;
            }
        }else if(child instanceof ProgressNode){
            progressNode = (ProgressNode) child;
        }
        super.addChild(child);
    };
    
    public Vector<Sound>getSounds(){
        Vector<Sound> sounds = new Vector<Sound>();
        Node node = this;
        log("SoundNode getSounds() searching root " + node.getId());
        while(node.getParent() != null){
            node = node.getParent();
            log("SoundNode getSounds() searching root " + node.getId());
        }
        getSounds(node,sounds);
        
        return sounds;
    }
    
    /**
     * Each view is cast to Sound, so every SoundNode's view must be a Sound; views are collected
     * in depth-first pre-order.
     */
    private void getSounds(Node node,Vector<Sound> sounds){
        if(node instanceof SoundNode){
            sounds.add((Sound) node.getView());
        }
        for (Node child : node.getChildren()) {
            getSounds(child, sounds);
        }
    }
    
    
}
