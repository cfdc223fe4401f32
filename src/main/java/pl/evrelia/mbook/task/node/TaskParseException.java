/*
 * Checked exception that carries only a message.
 */
package pl.evrelia.mbook.task.node;

public class TaskParseException extends Exception {

	private static final long serialVersionUID = 7356649543851193326L;

	public TaskParseException(String message) {
		super(message);

	}

}
