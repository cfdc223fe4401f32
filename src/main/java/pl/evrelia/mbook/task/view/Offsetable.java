/*
 * Contract for views that report a pixel offset, link to an Offsetable parent and host Offsetable
 * children.
 */
package pl.evrelia.mbook.task.view;

public interface Offsetable {
	
	int getLeftOffset();
	int getTopOffset();
	Offsetable getOffsetableParent();
	
	void addOffsetableChild(Offsetable child);
	void removeOffsetableChild(Offsetable child);

}
