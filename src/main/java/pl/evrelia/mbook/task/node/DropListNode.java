/*
 * Drop-down answer node: it holds a list of options, each flagged correct or not, and compares the
 * DropDown view's selected text with the correct ones. check locks the view and marks the optional
 * Correct indicator. showAnswer writes the first correct option into the view. The store, show,
 * restore cycle keeps the user's choice in currentStateString. State is saved as the position of
 * the chosen text in the option list, not as the text itself.
 */
package pl.evrelia.mbook.task.node;

import java.util.Vector;

import pl.evrelia.mbook.Utils;
import pl.evrelia.mbook.task.view.Checkable;
import pl.evrelia.mbook.task.view.Correct;
import pl.evrelia.mbook.task.view.Correctable;
import pl.evrelia.mbook.task.view.DropDown;

public class DropListNode extends VisualNode implements Correctable,Checkable{


	/**
	 * Whether answer is currently shown
	 */
	private boolean answered;
	private Correct correct;
	/**
	 * Item selected by the user before showing an answer (to memorize it)
	 */
	private String currentStateString;
	/**
	 * The possible answers to check user's input (the items of the droplist)
	 */
	private Vector<Option> options = new Vector<>();
	private String correctId;
	public DropListNode(Node parent,double x,double y,double w,double h,String correctId, String id) throws IllegalArgumentException{
		super(parent,id,x,y,w,h);
		this.correctId=correctId;			
	}

	@Override
	public String getCorrectId() {
		return correctId;
	}
	public void addOption(String answer,boolean correct){
		options.add(new Option(answer,correct));
	}
	public String[] getOptionsAsArray(){
		String[] opt = new String[options.size()];
		// Values are copied in insertion order, matching the indexes that getState saves and
		// setState reads.
		for(int i=0;i<opt.length;i++){
			log("OPTION "+i+"  VALUE "+options.elementAt(i).value);
			opt[i]=options.elementAt(i).value;
		}
		return opt;
	}
	public Vector<Option> getOptions(){
		return options;
	}
	/**
	 * Checks whether the selected item is one of the correct options (case-sensitive)
	 */
	public boolean isAnswerCorrect(){		
		DropDown dropDown = (DropDown)getView();
		String selectedText=dropDown.getSelectedItemText();
		boolean result=false;
		for(Option option:options){						
			// Incorrect options are skipped even if their text matches; several options may be
			// correct, and any one of them passes.
			if(option.correct){
				if(option.value.compareTo(selectedText)==0){					
					return true;
				}
			}
		}
		return result;
	}
	/**
	 * As defined in Checkable
	 */
	@Override
	public boolean check(){
		boolean ret = isAnswerCorrect();
		if (ret){

			lock();
			if (correct!=null)  correct.setCorrect();

		}else if (correct!=null)  correct.setError();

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
		DropDown dropDown = ((DropDown)getView());
		if(correct!=null)
			correct.reset();
		// Clearing sets empty text rather than choosing an option.
		dropDown.setText("");
		answered = false;
		unlock();
	}
	@Override
	public void showAnswer(){
		answered = true;        
		if(correct!=null)  correct.reset();

		DropDown dropDown = ((DropDown)getView());


		for(Option option:options){
			log("DROPDOWN iterating "+option.value+"  valid "+option.correct);
			if(option.correct){

				// Only the first correct option is shown when several are flagged.
				dropDown.setText(option.value);

				break;
			}
		}
	}
	@Override
	public void setCorrect(Correct correct) {
		this.correct=correct;
	}
	@Override
	public void storeCurrentAnswer() {
		DropDown dropDown = ((DropDown)getView());
		currentStateString=dropDown.getSelectedItemText();        
	}
	@Override
	public void restoreCurrentAnswer() {
		DropDown dropDown = ((DropDown)getView());
		dropDown.setText(currentStateString);
		currentStateString=null;        
	}

	@Override
	public boolean isAnswerVisible() {
		return answered;
	}

	@Override
	public void lock() {
		((DropDown)getView()).lock();
	}

	@Override
	public void unlock() {
		((DropDown)getView()).unlock();

	}

	@Override
	public boolean isLocked() {
		return ((DropDown)getView()).isLocked();
	}
	@Override
	public NodeStateBean getState() {
		Utils.log("DropListNode: getState(): start");
		String stateString = currentStateString;
		Utils.log("DropListNode: getState(): stateString currStateString:"+stateString);
		if(stateString==null){
			stateString=((DropDown)getView()).getSelectedItemText();
			Utils.log("DropListNode: getState(): stateString selected:"+stateString);
		}			
		if(stateString==null)
			stateString="";
		Utils.log("DropListNode: getState(): stateString final:"+stateString);
		//find index for string...
		int selectedIndex = -1;
		for (Option option : options) {
			// The first option whose text equals the saved string gives the index, and no match
			// leaves -1; e.g. with options "red" and "blue", a selection of "blue" saves "1".
			if(option.value.compareTo(stateString)==0){
				selectedIndex=options.indexOf(option);
				break;
			}
		}                
		Utils.log("DropListNode: getState(): stateString indexOf:"+selectedIndex);
		NodeStateBean.State state = NodeStateBean.State.normal;
		// Locked saves as checked, a stored choice as hint, otherwise normal.
		if(isLocked())
			state=NodeStateBean.State.checked;
		else if(currentStateString!=null)
			state=NodeStateBean.State.hint;
		NodeStateBean nsb = new NodeStateBean(getId(), selectedIndex+"", state);				
		Utils.log("DropListNode: getState(): end: "+nsb);
		return nsb;
	}
	@Override
	public void setState(NodeStateBean nsb) {
		Utils.log("DropListNode: setState(): start "+nsb);
		int index = Integer.parseInt(nsb.getValue());
		// An index of -1 leaves the view text unchanged; any other index must lie within the
		// option list, since Vector.get throws otherwise.
		if (index>-1){
			String value = options.get(index).value;    		
			((DropDown)getView()).setText(value);
		}                        
		if (nsb.getState()==NodeStateBean.State.checked)
			check();
		else if (nsb.getState()==NodeStateBean.State.hint){
			// The restored choice is stored before the answer is shown so it can later be put
			// back.
			storeCurrentAnswer();			
			showAnswer();                                                
		}
		Utils.log("DropListNode: setState(): end");

	}        
}
