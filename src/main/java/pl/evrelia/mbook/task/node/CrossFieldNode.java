/*
 * One cell of a crossword, created by CrosswordNode at a computed position with its answer, text
 * size and pass index. Toggle, reset, show, store, restore and both state methods do nothing
 * unless the field is active. The active flag defaults to false until the crossword's setGroup
 * turns it on. Lock state lives in the CrossField view. It follows the same store, show, restore
 * cycle as the other answer nodes, keeping the user's text in currentStateString while the answer
 * is shown.
 */
package pl.evrelia.mbook.task.node;

import pl.evrelia.mbook.Utils;
import pl.evrelia.mbook.task.view.Checkable;
import pl.evrelia.mbook.task.view.CrossField;

public class CrossFieldNode extends VisualNode implements Checkable{

	/**
	 * Indicates if the field is active; inactive fields ignore answer and state operations
	 */
	private boolean active;	
	private boolean answered;
	/**
	 * Text written by the user before showing an answer (to memorize it) 
	 */
	private String currentStateString;
	/**
	 * The correct answer
	 */
	private String answer="";
	private double textSize;
	private int passIndex;

	public CrossFieldNode(CrosswordNode parent,double x,double y,double w,double h,double textSize,String id,String answer,int passIndex) throws IllegalArgumentException{
		super(parent,id,x,y,w,h);                           
		this.textSize=textSize;
		this.answer=answer;
		this.passIndex=passIndex;
	}

	public String getAnswer() {
		return answer;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public void clean(){       
		answer = null;
	}
	
	public double getTextSize() {
		return textSize;
	}
	
	public int getPassIndex() {
		return passIndex;
	}
	
	public boolean isAnswerCorrect(){
		CrossField field = (CrossField)getView();

		String text = field.getCurrentText();
		// Comparison ignores case, so "Paris" matches an answer of "PARIS"; no whitespace or dot
		// cleanup is done.
		return (answer.compareToIgnoreCase(text)==0);   
	}

	@Override
	public boolean check(){
		boolean ret = isAnswerCorrect();
		// Only a passing field is locked; a failing one stays editable.
		if (ret)
			lock();             
		return ret;
	}

	@Override
	public void toggleAnswer() {                
		// Inactive fields ignore toggling; otherwise it flips between cleared text and the answer.
		if(active)
			if(answered)         
				reset();
			else showAnswer();        
	}  
	@Override
	public void reset(){
		if(active){
			((CrossField)getView()).setText("");
			answered = false;
			unlock();
		}        
	}    
	@Override
	public void showAnswer(){       
		if(active){

			answered = true;
			CrossField field = (CrossField)getView(); 
			field.setText(answer);

		}                
	}
	@Override
	public void storeCurrentAnswer() {
		if(active){
			CrossField field = (CrossField)getView();
			currentStateString=field.getCurrentText();                    
		}                
	}
	@Override
	public void restoreCurrentAnswer() {
		if(active){                        
			CrossField field = (CrossField)getView();
			field.setText(currentStateString);
			currentStateString=null;
		}                
	}


	@Override
	public boolean isAnswerVisible() {        
		return answered;
	}

	@Override
	public void lock() {
		((CrossField)getView()).lock();
	}

	@Override
	public void unlock() {
		((CrossField)getView()).unlock();        
	}

	@Override
	public boolean isLocked() {
		return ((CrossField)getView()).isLocked();
	}
	
	@Override
	public NodeStateBean getState() {
		Utils.log("CrossFieldNode: getState(): start");
		NodeStateBean nsb;
		if (!active){
			// Inactive fields produce no state bean and return null.
			nsb=null;
		}
		else {
			String stateString = currentStateString;
			if(stateString==null)
				stateString=((CrossField)getView()).getCurrentText();
			if(stateString==null)
				stateString="";
			NodeStateBean.State state = NodeStateBean.State.normal;
			// Locked saves as checked, a stored text as hint, otherwise normal.
			if(isLocked()){
				state=NodeStateBean.State.checked;
			}else if(currentStateString!=null)
				state=NodeStateBean.State.hint;
			nsb = new NodeStateBean(getId(), stateString, state);				
			Utils.log("CrossFieldNode: getState(): end: "+nsb);
		}
		return nsb;

	}

	@Override
	public void setState(NodeStateBean nsb) {
		Utils.log("CrossFieldNode: setState(): start "+nsb);
		// Restoring is skipped for inactive fields, so their view text is left as it is.
		if (active){
			((CrossField)getView()).setText(nsb.getValue());
			if (nsb.getState()==NodeStateBean.State.checked)
				check();
			else if (nsb.getState()==NodeStateBean.State.hint){
				storeCurrentAnswer();			
				showAnswer();                                                
			}
			Utils.log("CrossFieldNode: setState(): end");
		}

	}
}
