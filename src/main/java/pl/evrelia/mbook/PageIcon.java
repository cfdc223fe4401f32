/*
 * Immutable record of one icon entry: id, type, y offset and position are stored, and this class
 * exposes none of them.
 */
package pl.evrelia.mbook;

/**
 * One Icon entry of a page's interactions XML, referred to by an activity's icon_ref. It keeps
 * the icon's type, its y offset on the page (0 when the XML has none) and its position.
 */
public class PageIcon
{
	private final String id;
	private final String type;
	private final int y;
	private final int position;

	public PageIcon(String id, String type, int y, int position)
	{
		this.id = id;
		this.type = type;
		this.y = y;
		this.position = position;
	}
}
