/*
 * Moves between neighbouring tasks and reports whether each direction is available.
 */
package pl.evrelia.mbook.task;

public interface TaskSwitcher 
{
	public boolean hasNextTask();
	public boolean hasPreviousTask();
	
	public void switchToNextTask();
	public void switchToPreviousTask();
}
