/*
 * Ordered list of the sticky notes on one page.
 */
package pl.evrelia.mbook;

import java.util.Vector;

public class StickyNotesPage extends Vector<StickyNote> {
	private static final long serialVersionUID = 4039163785715127087L;
	public StickyNotesPage() {
		super();
	}
}
