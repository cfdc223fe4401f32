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
	 * colorValue is hex RGB or ARGB, with or without a leading '#' or "0x"; six digits are
	 * opaque. A null colorValue gives the default colour.
	 */
	public PageFrame(String id, PageContent firstContent, int x, int y, int width, int height, String colorValue)
	{
		this.id = id;
		this.firstContent = firstContent;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		if(colorValue == null)
		{
			this.color = DEFAULT_COLOR;
		}
		else
		{
			String hex = colorValue.trim();
			if(hex.startsWith("#"))
				hex = hex.substring(1);
			else if(hex.startsWith("0x") || hex.startsWith("0X"))
				hex = hex.substring(2);
			int value = (int)Long.parseLong(hex, 16);
			this.color = hex.length() <= 6 ? 0xFF000000 | value : value;
		}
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
