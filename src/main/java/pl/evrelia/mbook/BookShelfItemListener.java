/*
 * Callback through which a bookshelf row requests download, show or remove.
 */
package pl.evrelia.mbook;

public interface BookShelfItemListener {
	enum ACTION {download,show,remove};
	void action(ACTION action, BookShelfItemView item);
}
