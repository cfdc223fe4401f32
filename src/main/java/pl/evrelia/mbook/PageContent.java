/*
 * Holds one activity target from the interactions XML. Only the path and title have getters; the
 * id and type are stored but never read in this class.
 */
package pl.evrelia.mbook;

/**
 * One Content entry of a page's interactions XML: what an activity opens. The path is an image,
 * video or audio asset, a task name, or a link ("to_url:..." or "to_page_id:..."), and the title
 * is shown in the image viewer and in the chooser of a multi-image activity.
 */
public class PageContent
{
	private final String id;
	private final String type;
	private final String path;
	private final String title;

	public PageContent(String id, String type, String path, String title)
	{
		this.id = id;
		this.type = type;
		this.path = path;
		this.title = title;
	}

	public String getPath()
	{
		return path;
	}

	public String getTitle()
	{
		return title;
	}
}
