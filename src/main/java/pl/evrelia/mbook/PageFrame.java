/*
 * Immutable record of one tappable rectangle, in page image pixels, together with the content it
 * opens first and its outline colour. The colour string is decoded once in the constructor, and
 * getColor returns the stored int. The id and firstContent have no getters here.
 */
package pl.evrelia.mbook;

/**
 * One Frame entry of a page's interactions XML: a tappable rectangle in page image pixels.
 * BookView scales x, y, width and height by zoom and interactionsFactor to draw and hit-test it,
 * and strokes it in the frame's colour.
 */
public class PageFrame
{
	/** Colour of a frame whose XML gives none, the same as BookView's frame paint. */
	private static final int DEFAULT_COLOR = 0xFFE1E1E1;

	private final String id;
	private final PageContent firstContent;
	private final int x;
	private final int y;
	private final int width;
	private final int height;
	private final int color;

	/**
	 * colorValue is an HTML colour as task.view.Utils.decodeHtmlColorString reads it; a null
	 * colorValue gives the default colour.
	 */
	public PageFrame(String id, PageContent firstContent, int x, int y, int width, int height, String colorValue)
	{
		this.id = id;
		this.firstContent = firstContent;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// A null colour string uses DEFAULT_COLOR; any other string is passed as-is to the task
		// view's HTML colour decoder.
		this.color = colorValue == null ? DEFAULT_COLOR
				: pl.evrelia.mbook.task.view.Utils.decodeHtmlColorString(colorValue);
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getColor()
	{
		return color;
	}
}
