/*
 * Operations a task element offers for checking an answer, showing or hiding the expected one,
 * locking, and saving the user's answer.
 */
package pl.evrelia.mbook.task.view;

public interface Checkable {

	public boolean isAnswerVisible();

	public boolean check();

	public void toggleAnswer();

	public void reset();

	public void showAnswer();

	public void lock();

	public void unlock();

	public boolean isLocked();

	public void storeCurrentAnswer();

	public void restoreCurrentAnswer();
	
	public String getId();

}
