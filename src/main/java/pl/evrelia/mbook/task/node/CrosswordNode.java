/*
 * Crossword task node that builds its CrossFieldNode cells, places them on a grid, and runs check,
 * reset, hint and lock across all of them while driving one optional Correct indicator. Cells are
 * added by addCrossField and switched active by setGroup. createVisuals then sorts them and gives
 * each a CrossField view. getNextFocusable walks the same vector to move focus to the next
 * editable cell.
 */
package pl.evrelia.mbook.task.node;

import android.content.Context;

import java.util.Vector;

import pl.evrelia.mbook.Utils;
import pl.evrelia.mbook.task.view.Checkable;
import pl.evrelia.mbook.task.view.Correct;
import pl.evrelia.mbook.task.view.Correctable;
import pl.evrelia.mbook.task.view.CrossField;
import pl.evrelia.mbook.task.view.Crossword;
import pl.evrelia.mbook.task.view.FieldSortHelper;

/**
 * Node representing a crossword puzzle
 * 
 */
public class CrosswordNode extends VisualNode implements Checkable, Correctable{

	private Vector<CrossFieldNode> crossFieldNodes = new Vector<CrossFieldNode>();
	private Correct correct;
	private boolean answered;
	private boolean locked;	
	private String correctId;		
	double x;
	double y;
	double width;
	double height;
	double fieldHeight;
	double fieldWidth;
	double spacingHeight;
	double spacingWidth;
	double textSize;
	boolean showPassNumbers;
	
	public CrosswordNode(Node parent, String id, String correctId, double x, double y, double width, double height, double fieldWidth, double fieldHeight, double spacingWidth, double spacingHeight,double textSize,boolean showPassNumbers) throws IllegalArgumentException {
		super(parent, id, x, y, width, height);
		this.x = x;
		this.y = y;
		this.correctId=correctId;
		this.width=width;
		this.height=height;
		this.fieldHeight=fieldHeight;
		this.fieldWidth=fieldWidth;
		this.spacingHeight=spacingHeight;
		this.spacingWidth=spacingWidth;
		this.textSize=textSize;
		this.showPassNumbers=showPassNumbers;								
	}

	public void addCrossField(String  id,double x, double y, double pass,String answer){
		Utils.log("addCrossField:"+pass+"  "+answer);
		// Grid coordinates become offsets: with fieldWidth 40 and spacingWidth 5, column 3 sits at
		// 3*(40+5)=135; the pass number is truncated to int, so 2.0 becomes 2.
		CrossFieldNode cfn = new CrossFieldNode(this, x*(fieldWidth+spacingWidth), (fieldHeight+spacingHeight)*y, fieldWidth, fieldHeight,textSize, id,answer,(int)pass);
		crossFieldNodes.add(cfn);
		addChild(cfn);
	}
	
	public void setGroup(String groupId, String id, boolean active){
		for(CrossFieldNode c:crossFieldNodes){
			// Only the first cell with a matching id is changed; an unknown id changes nothing.
			if(c.getId().compareTo(id)==0){
				c.setActive(active);
				break;
			}
		}        
	}
	
	/**
	 * Returns the next active, unlocked field after the given one, or null if there is none
	 */
	public CrossFieldNode getNextFocusable(CrossFieldNode currentFocusable){		
		CrossFieldNode node;
		// Order follows the vector, which createVisuals sorts; a field not in the vector, or the
		// last one, gives null.
		int index = crossFieldNodes.indexOf(currentFocusable);
		if(index==-1)
			return null;
		if(index==crossFieldNodes.size()-1)
			return null;
		for (int i=index+1; i<crossFieldNodes.size(); i++) {
			node=crossFieldNodes.elementAt(i);			
			// Inactive and already-locked cells are skipped.
			if(node.isActive() && !node.isLocked()){
				return node;
			}
		}
		
		return null;
	}
	
	public void createVisuals(Context context, Crossword parentLayout){
		FieldSortHelper<CrossFieldNode> sortHelper = new FieldSortHelper<CrossFieldNode>();   		
		// Sorting happens before the views are attached, so views are added to the layout in
		// sorted order and the vector keeps that order for focus and checking.
		sortHelper.sortFields(crossFieldNodes);
		
		for(CrossFieldNode c:crossFieldNodes){			
			CrossField crossField = new CrossField(context,c);
			c.setView(crossField);
			parentLayout.addView(crossField);
		}
	}
	
	/**
	 * As defined in Correctable
	 */
	@Override
	public String getCorrectId(){
		return correctId;
	}
	@Override
	public void setCorrect(Correct correct) {
		this.correct=correct;        
	}

	@Override
	public boolean check() {

		for(CrossFieldNode field:crossFieldNodes){

			// Stops at the first failing cell; cells before it that passed were locked by their
			// own check and stay locked.
			if(!field.check()){
				if(correct!=null)
					correct.setError();
				return false;
			}

		}
		// Reached only when every cell passes; this also sets the crossword's own locked flag,
		// which isLocked reports.
		lock();        
		if(correct!=null)
			correct.setCorrect();
		return true;
	}

	@Override
	public void toggleAnswer() {
		if(answered)
			reset();
		else
			showAnswer();
	}

	@Override
	public void reset() {
		for(CrossFieldNode field:crossFieldNodes){
			field.reset();
		}
		
		if(correct!=null)
			correct.reset();

		answered = false;
		unlock();
	}

	@Override
	public void showAnswer() {
		answered = true;
		for(CrossFieldNode field:crossFieldNodes){                        
			// Inactive cells ignore this, so only active cells get their answer text.
			field.showAnswer();
		}
		
		// The indicator is cleared so a shown answer is not marked right or wrong.
		if(correct!=null)  
			correct.reset();

	}

	@Override
	public void storeCurrentAnswer() {
		for(CrossFieldNode field:crossFieldNodes){
			field.storeCurrentAnswer();
		}		

	}

	@Override
	public void restoreCurrentAnswer() {		
		for(CrossFieldNode field:crossFieldNodes){
			field.restoreCurrentAnswer();
		}		

	}

	@Override
	public boolean isAnswerVisible() {
		return answered;		
	}

	@Override
	public void lock() {
		this.locked=true;
		for(CrossFieldNode field:crossFieldNodes){
			field.lock();
		}		
	}

	@Override
	public void unlock() {
		locked=false;		
		for(CrossFieldNode field:crossFieldNodes){
			field.unlock();
		}		
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	
}
