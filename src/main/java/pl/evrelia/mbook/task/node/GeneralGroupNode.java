/*
 * Groups element nodes so they are checked, locked, reset and hinted together, and reports the
 * result to an optional Correct view. setElements and addElement attach elements and point each
 * one back at this group, which lets an element call hitNodeSelected on it. The answered and
 * locked flags are the group's own state, read by toggleAnswer, isAnswerVisible and isLocked.
 * replaceMeWithTyped swaps this node in its parent for the subtype named by shouldBe.
 */
package pl.evrelia.mbook.task.node;

import java.util.Vector;

import pl.evrelia.mbook.task.view.Checkable;
import pl.evrelia.mbook.task.view.Correct;
import pl.evrelia.mbook.task.view.Correctable;

public class GeneralGroupNode<T extends GroupElementNode> extends Node implements Checkable, Correctable{

	private Vector<T> elements = new Vector<T>();
	/**
	 * The default is this class itself, so replaceMeWithTyped does nothing until setShouldBe names
	 * a subtype.
	 */
	private Class shouldBe = GeneralGroupNode.class;	
	
	private String correctId;
	
	private Correct correct;
	
	private boolean answered;
	
	private boolean locked;
	
	public GeneralGroupNode(String id, String correctId) throws IllegalArgumentException{
		super();
		this.setId(id);
		this.correctId = correctId;
	}

	public void setShouldBe(Class shouldBe) {
		this.shouldBe = shouldBe;
	}
	
	public Class getShouldBe() {
		return shouldBe;
	}

	public Vector<T> getElements() {
		return elements;
	}
	
	public void replaceMeWithTyped() {
		// Needs a non-null parent once a subtype is chosen; any class other than the two handled
		// leaves the tree unchanged.
		if (shouldBe != getClass()) {
			if (shouldBe == HitGroupNode.class) {
				HitGroupNode hgn = new HitGroupNode(this);
				Node parent = this.getParent();
				parent.replaceChild(this, hgn);
			}
			else if (shouldBe == CheckboxGroupNode.class) {
				CheckboxGroupNode cgn = new CheckboxGroupNode(this);
				Node parent = this.getParent();
				parent.replaceChild(this, cgn);
			}
		}
	}
	
	/**
	 * The given vector is stored as is, not copied, and every element in it gets its back
	 * reference set to this group.
	 */
	public void setElements(Vector<T> elements) {
		this.elements = elements;
		for (T h : elements) {
			h.setGroupNode(this);
		}
	}
	
	public void addElement(T element) {
		this.elements.add(element);
		element.setGroupNode(this);
	}
	
	public String getCorrectId() {
		return correctId;
	}

	public void setCorrect(Correct correct) {
		this.correct = correct;
	}

	@Override
	public boolean check() {
		// Stops at the first failing element. With three elements where the second fails, setError
		// runs, false is returned, the third is never checked and nothing is locked.
		for (T h : elements) {
			if (!h.check()) {
				if (correct != null) {
					correct.setError();
				}
				return false;
			}
		}
		lock();
		if (correct != null) {
			correct.setCorrect();
		}
		return true;	
	}

	public void toggleAnswer() {
		if (answered) {
			reset();
		}
		else {
			showAnswer();
		}
	}
	
	/**
	 * Unlocks as the last step so every element can be answered again after the answer was shown
	 * or checked.
	 */
	public void reset() {
		for (T h : elements) {
			h.reset();
		}
		if (correct != null) {
			correct.reset();
		}
		answered = false;	
		unlock();
	}

	/**
	 * Shows the answer without locking, and clears the Correct view instead of marking it.
	 */
	public void showAnswer() {
		answered = true;
		for (T h : elements) {
			h.showAnswer();
		}
		if (correct != null) {
			correct.reset();
		}	
	}

	/**
	 * Does nothing here; HitGroupNode overrides it to clear the other selections.
	 */
	public void hitNodeSelected(T hn) {
	}

	public void storeCurrentAnswer() {
		for (T h : elements) {
			h.storeCurrentAnswer();
		}
	}

	public void restoreCurrentAnswer() {
		for (T h : elements) {
			h.restoreCurrentAnswer();
		}
	}

	@Override
	public boolean isAnswerVisible() {
		return answered;
	}

	@Override
	public void lock() {
		locked = true;
		for (T h : elements) {
			h.lock();
		}
	}

	@Override
	public void unlock() {
		locked = false;
		for (T h : elements) {
			h.unlock();
		}
	}

	@Override
	public boolean isLocked() {
		return locked;
	}	
	
}
