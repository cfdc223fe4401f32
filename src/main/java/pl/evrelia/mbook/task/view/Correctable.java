/*
 * Lets an element be paired with a Correct indicator view through an id.
 */
package pl.evrelia.mbook.task.view;

public interface Correctable {

	public String getCorrectId();

	public void setCorrect(Correct correct);


}
