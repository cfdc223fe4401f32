/*
 * Pairs a book's product code with its numeric content version; it describes installed books in
 * the update request and carries the newer versions the server returns.
 */
package pl.evrelia.mbook.auth;

public class UpdatableBook {
	private String productCode;
	private long bookContentVersion;
	
	public UpdatableBook(String productCode,
			long bookContentVersion){
		this.productCode = productCode;
		this.bookContentVersion = bookContentVersion;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public long getBookContentVersion() {
		return bookContentVersion;
	}

	public void setBookContentVersion(int bookContentVersion) {
		this.bookContentVersion = bookContentVersion;
	}
}
