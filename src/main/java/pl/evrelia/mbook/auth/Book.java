/*
 * Holds one publication from the book service. Product code, title, image address, auth code and
 * description are fixed at construction. The image bytes stay null until setImgData is called, and
 * the mark starts false until setMark changes it.
 */
package pl.evrelia.mbook.auth;

/**
 * One publication of a getBooks answer. The mark tells BookEntries.applyBooks that an entry has
 * already taken this book.
 */
public class Book {
	private String productCode;
	private String title;
	private String imgSrc;
	private String authCode;
	private String description;
	private byte[] imgData;
	private boolean marked;
	
	public Book(String productCode, String title, String imgSrc, String authCode, String description) {
		this.productCode = productCode;
		this.title = title;
		this.imgSrc = imgSrc;
		this.authCode = authCode;
		this.description = description;
	}

	public String getProductCode() {
		return productCode;
	}

	public String getTitle() {
		return title;
	}

	public String getImgSrc() {
		return imgSrc;
	}

	public String getAuthCode() {
		return authCode;
	}

	public String getDescription() {
		return description;
	}

	public byte[] getImgData() {
		return imgData;
	}

	public void setImgData(byte[] imgData) {
		this.imgData = imgData;
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMark(boolean marked) {
		this.marked = marked;
	}
}
