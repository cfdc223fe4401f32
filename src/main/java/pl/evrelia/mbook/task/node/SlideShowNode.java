/*
 * Slide show node that steps an index through a list of images and creates next and previous
 * ButtonNodes as its children. The index starts at 0, and the press methods keep it inside the
 * list. The visibility methods report whether each button can still move.
 */
package pl.evrelia.mbook.task.node;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import java.util.Vector;

import pl.evrelia.mbook.macmillan.R;

public class SlideShowNode extends VisualNode {
    /**
     * Margin and button size in dp, converted to pixels with the display density in the
     * constructor.
     */
    private static final double MARGIN = 10f;
    private static final double BUTTON_SIZE = 64;
    private int index;
    private Vector<ImageInfoElement> backgroundPaths;
    private ButtonNode nextButtonNode;
    private ButtonNode prevButtonNode;
    
    public SlideShowNode(Context c, String id, Node parent, double x, double y, double w, double h, Vector<ImageInfoElement> backgroundPaths) throws IllegalArgumentException{
        super(parent,id,x,y,w,h);
        this.backgroundPaths = backgroundPaths;
        
        Resources r = c.getResources();
        double buttonScaleValue = 1d;
        // Example with density 2: margin 20 and button size 128. For w 800 and h 600 the next
        // button sits at x 800-20-128 = 652, and both buttons sit at y 300-64 = 236.
        float margin =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float) MARGIN ,r.getDisplayMetrics());
        float buttonSize =   TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float) (BUTTON_SIZE * buttonScaleValue) , r.getDisplayMetrics());
        
        nextButtonNode = new ButtonNode(this,getId() + "_next_button", w - margin - buttonSize,h/2 - buttonSize/2 , buttonSize, buttonSize,R.drawable.right,R.drawable.right_pressed,"next",getId());
        addChild(nextButtonNode);
        
        prevButtonNode = new ButtonNode(this,getId() + "_prev_button", margin, h/2 - buttonSize/2, buttonSize, buttonSize, R.drawable.left, R.drawable.left_pressed, "prev",getId());
        addChild(prevButtonNode);
        
    }
    
    public ButtonNode getNextButtonNode(){
        return nextButtonNode;
    }
    
    public ButtonNode getPrevButtonNode(){
        return  prevButtonNode;
    }
    
    /**
     * True while a later image exists; with three images, index 0 and 1 show the button and index
     * 2 does not.
     */
    public boolean isNextButtonVisible(){
        if(index < backgroundPaths.size()-1){
            return true;
        }
        return false;
    }
    
    public boolean isPrevButtonVisible(){
        if(index > 0){
            return true;
        }
        return false;
    }
    
    /**
     * backgroundPaths must not be empty, or elementAt throws ArrayIndexOutOfBoundsException.
     */
    public String getCurrentImagePath(){
        return backgroundPaths.elementAt(index).path;
    }
    
    public void prevButtonPressed(){
        if(index > 0)
            index--;
    }
    
    public void nextButtonPressed(){
        if(index< backgroundPaths.size()-1)
                                index++;
    }
    
}
