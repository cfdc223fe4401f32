/*
 * Progress-bar node holding two colours and a progress value, which it forwards to its view.
 */
package pl.evrelia.mbook.task.node;

import pl.evrelia.mbook.task.view.Progress;
import pl.evrelia.mbook.task.view.Utils;

public class ProgressNode extends VisualNode{
    
    private int colorA;
    private int colorB;
    double progress;
    public ProgressNode(Node parent,String id, double x, double y, double w, double h,String colorA, String colorB)throws IllegalArgumentException{
        super(parent,id,x,y,w,h);
        // Colours arrive as HTML colour strings and are decoded to ints once, at construction.
        this.colorA = Utils.decodeHtmlColorString(colorA);
        this.colorB = Utils.decodeHtmlColorString(colorB);
    }
    
    public int getColorA() {
        return colorA;
    }
    
    public int getColorB() {
        return colorB;
    }
    
    /**
     * The view must already be set and must be a Progress, or the call throws.
     */
    public void setProgress(double f){
        progress = f;
        ((Progress)getView()).setProgress(f);
    }
    
}
