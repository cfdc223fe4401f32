/*
 * Holds a book's pages keyed by page number, with the page-number range, page width and height and
 * a first-spread flag, all fixed at construction and logged once. The getters only return these
 * values, and getPage returns whatever the map holds for that number, which is null when the
 * number has no entry.
 */
package pl.evrelia.mbook;

import java.util.Map;

public class BookContent {
	private Map<Integer, BookPage> pages;

	private int minNumber;

	private int maxNumber;

	private int width;

	private int height;
	
	private boolean firstSpreadHack;
	
	public BookContent(Map<Integer, BookPage> pages, int minNumber, int maxNumber, 
			int width, int height, boolean firstSpreadHack) {
		super();
		this.pages = pages;
		this.minNumber = minNumber;
		this.maxNumber = maxNumber;
		this.width = width;
		this.height = height;
		this.firstSpreadHack = firstSpreadHack;
		Utils.log("BookContent "+minNumber+" "+maxNumber+"  "+width+"  "+height+"  "+firstSpreadHack);
	}
	
	public BookPage getPage(int number) {
		return pages.get(number);
	}

	public boolean isFirstSpreadHack() {
		return firstSpreadHack;
	}

	public int getMinPageNumber() {
		return minNumber;
	}
	
	public int getMaxPageNumber() {
		return maxNumber;
	}

	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
		
	
}
