/*
 * Callback through which a shelf item view reports a download, show or remove request.
 */
package pl.evrelia.mbook;

public interface ProductionBookShelfItemListener {

	public enum ACTION {download, show, remove}
	
	public void action(ACTION action, ProductionBookShelfItemView bookShelfItemView);
	
}
