/*
 * Notes grouped per page, indexed by page number.
 */
package pl.evrelia.mbook;

import java.util.Vector;

public class StickyNotes extends Vector<StickyNotesPage> {
	private static final long serialVersionUID = 1L;

	/**
	 * Pads with empty pages so an index beyond size succeeds.
	 */
	public StickyNotesPage get(int location) {
		if (location >= this.size()) {
			for (int i = this.size(); i <= location; i++) {
				this.add(new StickyNotesPage());
			}
		}
		return super.get(location);
	}


	/**
	 * A note is removed from all pages, and true is returned even if absent.
	 */
	public boolean remove(Object object) {
		boolean remove = false;
		if (object instanceof StickyNote) {
			for (StickyNotesPage snp : this) {
				snp.remove(object);
			}
			remove = true;
		} else {
			remove = super.remove(object);
		}
		return remove;
	}	
}
