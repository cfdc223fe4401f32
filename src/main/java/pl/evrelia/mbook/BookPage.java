/*
 * Describes one page by id, number, page path and interactions path. In each non-null path, every
 * "/" is replaced with "_", so "pages/p1.png" becomes "pages_p1.png", and a null path stays null.
 */
package pl.evrelia.mbook;

public class BookPage {
	private int id;
	
	private int number;
	
	private String pagePath;
	
	private String interactionsPath;

	public BookPage(int id, int number, String pagePath, String interactionsPath) {
		super();
		this.id = id;
		this.number = number;
		if(pagePath != null) {
			this.pagePath = pagePath.replaceAll("/", "_");
		}
		if(interactionsPath != null) {
			this.interactionsPath = interactionsPath.replaceAll("/", "_");
		}
	}

	
	public int getId() {
		return id;
	}
	
	public int getNumber() {
		return number;
	}

	public String getPagePath() {
		return pagePath;
	}

	public String getInteractionsPath() {
		return interactionsPath;
	}

}
