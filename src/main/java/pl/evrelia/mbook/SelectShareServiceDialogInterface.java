/*
 * Callbacks for choosing a sharing service, one method per choice.
 */
package pl.evrelia.mbook;

public interface SelectShareServiceDialogInterface {
	void dropBoxSelected();

	void boxNetSelected();
}
