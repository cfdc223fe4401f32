/*
 * A single selectable area that is checked on its own. Each of its three backgrounds (normal,
 * wrong, right) is either a color string starting with "#" or an asset name loaded as a bitmap
 * drawable. check paints the area and locks it only when it is both selected and correct. The lock
 * state lives in the HitArea view, while the selection, the answered flag and a saved selection
 * live here. getState and setState turn this state into a NodeStateBean and back.
 */
package pl.evrelia.mbook.task.node;

import android.content.Context;

import java.io.IOException;

import pl.evrelia.mbook.task.view.Checkable;
import pl.evrelia.mbook.task.view.HitArea;
import pl.evrelia.mbook.task.view.Utils;

public class HitAreaNode extends VisualNode implements Checkable{

	/**
	 * Each field holds either a decoded color or a bitmap drawable, so the type is Object and
	 * callers must handle both.
	 */
	private Object normalColor;
	private Object invalidColor;
	private Object validColor; 
	
	private boolean answered;
	
	private boolean savedStateAnswer;
	
	private boolean correct;
	
	public boolean selected;
	
	public HitAreaNode(Context c, Node p, String id, double x, double y,
			double w, double h, String background, String backgroundNegative, String backgroundPositive, boolean correct) throws IllegalArgumentException, IOException {
		super(p, id, x, y, w, h);
		this.setId(id);
		this.correct = correct;
		
		// Only a failed color parse is turned into IllegalArgumentException; the asset branch is
		// not wrapped, so its exceptions leave the constructor unchanged.
		if (background.startsWith("#")) {
			try {
					normalColor = Utils.decodeHtmlColorString(background);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalArgumentException("Error while parsing HitAreaNode backgroudn values");
			}
		}
		else {
			normalColor = Utils.getBitmapDrawableFromAsset(background, c, true);
		}
		if (backgroundNegative.startsWith("#")) {
			try {
					invalidColor = Utils.decodeHtmlColorString(backgroundNegative);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalArgumentException("Error while parsing HitAreaNode backgroudn values");
			}
		}
		else {
			invalidColor = Utils.getBitmapDrawableFromAsset(backgroundNegative, c, true);
		}
		if (backgroundPositive.startsWith("#")) {
			try {
					validColor = Utils.decodeHtmlColorString(backgroundPositive);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalArgumentException("Error while parsing HitAreaNode backgroudn values");
			}
		}
		else {
			validColor = Utils.getBitmapDrawableFromAsset(backgroundPositive, c, true);
		}
	}

	public boolean isCorrect() {
		return correct;
	}

	public Object getNormalColor() {
		return normalColor;
	}

	public Object getInvalidColor() {
		return invalidColor;
	}

	public Object getValidColor() {
		return validColor;
	}

	@Override
	public void toggleAnswer() {
		if (answered) {
			reset();
		}
		else {
			showAnswer();
		}
	}

	@Override
	public boolean check() {
		// Correct and selected gives the valid background, a lock and true. Incorrect but selected
		// gives the invalid background and false. Not selected leaves the background alone and
		// returns false, even for an incorrect area.
		if (isCorrect() && selected) {
			((HitArea)getView()).setBackground(getValidColor());
			lock();
		}
		else if (selected) {
			((HitArea)getView()).setBackground(getInvalidColor());
		}
		return isCorrect() && selected;
	}

	@Override
	public void reset() {
		((HitArea)getView()).setEmptyBackground();
		selected = false;
		answered = false;
		unlock();
	}

	@Override
	public void showAnswer() {
		// An incorrect area goes through reset, which also unlocks it and clears answered;
		// answered is then set back to true below.
		if (isCorrect()) {
			selected = true;
			((HitArea)getView()).setBackground(getValidColor());
		}
		else {
			reset();
		}
		answered = true;
	}

	@Override
	public void storeCurrentAnswer() {
		savedStateAnswer = selected;
	}

	@Override
	public void restoreCurrentAnswer() {
		// Assigns the field directly and only refreshes the view; nothing is checked or locked.
		selected = savedStateAnswer;
		((HitArea)getView()).refreshVisuals();
	}

	@Override
	public boolean isAnswerVisible() {
		return answered;
	}

	@Override
	public void lock() {
		((HitArea)getView()).lock();
	}

	@Override
	public void unlock() {
		((HitArea)getView()).unlock();
	}

	@Override
	public boolean isLocked() {
		return ((HitArea)getView()).isLocked();
	}
	
	public NodeStateBean getState() {
		Utils.log("HitAreaNode: getState(): start");
		boolean state;
		// While a hint is visible, selected holds the shown answer, so the user's saved selection
		// is reported instead.
		if (isAnswerVisible()) {
			state = savedStateAnswer;
		}
		else {
			state = selected;
		}			
		NodeStateBean.State s = NodeStateBean.State.normal;
		// Lock takes priority: an area that is both locked and showing a hint is saved as checked.
		if (isLocked()) {
			s = NodeStateBean.State.checked;
		}
		else if (isAnswerVisible()) {
			s = NodeStateBean.State.hint;
		}		
		NodeStateBean nsb = new NodeStateBean(getId(), "" + state, s);
		Utils.log("HitAreaNode: getState(): end: " + nsb);
		return nsb;
	}
	
	public void setState(NodeStateBean nsb) {
		Utils.log("HitAreaNode: setState(): start " + nsb);
		boolean value = Boolean.parseBoolean(nsb.getValue());		
		// The selection is set before the state is replayed, because check and storeCurrentAnswer
		// both read it.
		selected = value;
		((HitArea)getView()).refreshVisuals();
		if (nsb.getState() == NodeStateBean.State.checked) {
			check();
		} else if  (nsb.getState() == NodeStateBean.State.hint) {
			// The restored selection is stored before showAnswer overwrites it, so a later
			// getState returns it again.
			storeCurrentAnswer();
			showAnswer();
		}				
		Utils.log("HitAreaNode: setState(): end");
	}
	
	
	
}
