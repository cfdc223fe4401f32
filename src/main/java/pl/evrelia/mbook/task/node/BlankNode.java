/*
 * Node for a free-text gap in a task: it keeps the accepted answers, compares the Blank view's
 * text against them, and drives an optional Correct indicator. check locks the view on success.
 * showAnswer and reset swap the view text between the first answer and empty, and the answered
 * flag tracks which one is showing. storeCurrentAnswer runs before showAnswer so the user's text
 * survives in currentStateString, which getState saves and restoreCurrentAnswer puts back.
 * setState replays that same order to rebuild a checked or hint state.
 */
package pl.evrelia.mbook.task.node;

import java.util.Vector;

import pl.evrelia.mbook.Utils;
import pl.evrelia.mbook.task.view.Blank;
import pl.evrelia.mbook.task.view.Checkable;
import pl.evrelia.mbook.task.view.Correct;
import pl.evrelia.mbook.task.view.Correctable;

/**
 * Node representing a text input control for the user's answer
 * Text comparison is case-sensitive 
 *
 */
public class BlankNode extends VisualNode implements Checkable, Correctable{

	/**
	 * Whether answer is currently shown
	 */
	private boolean answered;
	/**
	 * Optional indicator; every use is null-checked, so the node works without one.
	 */
	private Correct correct;
	/**
	 * Text written by the user before showing an answer (to memorize it) 
	 */
	private String currentStateString;
	/**
	 * The possible answers to check user's input
	 */
	private Vector<String> answers = new Vector<>();
	private String correctId;

	public BlankNode(Node parent,double x,double y,double w,double h, String id, String correctId) throws IllegalArgumentException{
		super(parent,id,x,y,w,h);
		this.correctId=correctId;			
	}
	/**
	 * Clears the answers and releases the correctness indicator.
	 */
	@Override
	public void clean(){
		answers.clear();
		if (correct!=null){
			correct.clean();
			correct = null;	
		}		
	}


	/**
	 * Adds one of the accepted answers
	 */
	public void addAnswer(String answer){
		answers.add(answer);
	}

	@Override
	public String getCorrectId() {
		return correctId;
	}

	/**
	 * Checks whether user's input (whitespace collapsed, trailing dot ignored) matches any of the possible answers
	 */
	public boolean isAnswerCorrect(){
		boolean result = false;        
		Blank blank = (Blank)getView();		
		// Runs of whitespace become one space before trimming, so "  Big   cat. " becomes "Big
		// cat." and then "Big cat" once the single trailing dot is cut; a candidate "Big cat."
		// also loses its dot and matches, while "big cat" does not because compareTo is
		// case-sensitive.
		String text =  blank.getCurrentText().replaceAll("\\s+", " ").trim();
				
		if(text.endsWith("."))
			text = text.substring(0, text.length()-1);
		
		for(String candidate:answers){
			if(candidate.endsWith("."))
				candidate = candidate.substring(0, candidate.length()-1);
			
			if(candidate.compareTo(text)==0){
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * As defined in Checkable
	 */
	@Override
	public boolean check(){
		// On success the view is locked, so it stays locked until reset unlocks it.
		boolean ret = isAnswerCorrect();		
		if (ret){			
			lock();
			if (correct!=null)
				correct.setCorrect();
		}else if (correct!=null)
			correct.setError();		
		return ret;
	}

	@Override
	public void toggleAnswer() {		
		if(answered)
			reset();	
		else
			showAnswer();		
	}  
	@Override
	public void reset(){        
		if(correct!=null)
			correct.reset();        
		((Blank)getView()).setText("");
		answered = false;
		unlock();
	}    
	@Override
	public void showAnswer(){
		answered = true;                
		if(correct!=null)  correct.reset();                    
		Blank blank = ((Blank)getView());
		// Vector.firstElement throws on an empty vector, so at least one answer must have been
		// added before the answer is shown.
		blank.setText(answers.firstElement());   

	}
	@Override
	public void setCorrect(Correct correct) {
		this.correct=correct;        
	}
	@Override
	public void storeCurrentAnswer() {         
		Blank blank = ((Blank)getView());
		currentStateString=blank.getCurrentText();        
	}
	@Override
	public void restoreCurrentAnswer() {        
		Blank blank = ((Blank)getView());
		blank.setText(currentStateString);
		currentStateString=null;        
	}

	@Override
	public boolean isAnswerVisible() {        
		return answered;
	}

	@Override
	public void lock() {
		((Blank)getView()).lock();
	}

	@Override
	public void unlock() {
		((Blank)getView()).unlock();        

	}

	@Override
	public boolean isLocked() {
		return ((Blank)getView()).isLocked();
	}
	@Override
	public NodeStateBean getState() {
		Utils.log("BlankNode: getState(): start");
		// A stored text means the answer is on display, so the user's own text is saved instead of
		// the shown answer.
		String stateString = currentStateString;
		if(stateString==null)
			stateString=((Blank)getView()).getCurrentText();
		if(stateString==null)
			stateString="";
		// A locked view is saved as checked even if a text is stored; otherwise a stored text
		// marks a hint, and anything else is normal.
		NodeStateBean.State state = NodeStateBean.State.normal;
		if(isLocked())
			state=NodeStateBean.State.checked;
		else if(currentStateString!=null)
			state=NodeStateBean.State.hint;
		Utils.log("saving blank value:"+stateString);
		NodeStateBean nsb = new NodeStateBean(getId(), stateString, state);						
		Utils.log("BlankNode: getState(): end: "+nsb);
		return nsb;
	}
	@Override
	public void setState(NodeStateBean nsb) {
		Utils.log("BlankNode: setState(): start "+nsb);		
		((Blank)getView()).setText(nsb.getValue());
		Utils.log("loaded blank value:"+nsb.getValue());
		// A checked state re-runs check on the restored text, which locks the view again only if
		// that text still matches an answer.
		if (nsb.getState()==NodeStateBean.State.checked)
			check();
		else if (nsb.getState()==NodeStateBean.State.hint){
			// The restored text is stored first so that showing the answer does not lose it, the
			// same order a user-triggered hint uses.
			storeCurrentAnswer();			
			showAnswer();			
		}
		Utils.log("BlankNode: setState(): end");      
	}
}
