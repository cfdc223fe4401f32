/*
 * Holds one book the server lets the user download: its product code, access end date, download
 * code, content version, size, checksum and optional thumbnail bytes. The constructor parses the
 * end date from text. The rest is getters and setters, plus getDownloadURL, which joins the
 * configurable server base with the download code.
 */
package pl.evrelia.mbook.auth;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import pl.evrelia.mbook.Utils;

public class DownloadableBook {
	
	/**
	 * The base comes from the mbook.bookserver system property when set, so it follows the same
	 * server as WebService.
	 */
	private static final String PRE_URL = System.getProperty("mbook.bookserver", "http://auth.bookstore.example/api/maccess/") + "getBookContent/";
	
	
	byte[] imgData;
	
	String productCode;
	Date dateTo;
	String bookDownloadCode;
	long bookContentVersion;
	int bookContentSize;
	String checksum;
	
	public DownloadableBook(String productCode,
			String dateTo,
			String bookDownloadCode,
			long bookContentVersion,
			int bookContentSize,
			String checksum){
		this.productCode = productCode;
		// Expects exactly year-month-day numbers; a missing part throws NoSuchElementException and
		// a non-number throws NumberFormatException.
		StringTokenizer st = new StringTokenizer(dateTo,"-"); // year-month-day
		int year = Integer.parseInt(st.nextToken());
		int month = Integer.parseInt(st.nextToken());
		int day = Integer.parseInt(st.nextToken());
		Calendar c = Calendar.getInstance();
		// Calendar months start at zero, so a month token of 3 becomes 2. The time is set to 23:59
		// so the date covers its whole last day, while seconds and milliseconds keep the values
		// from the current time.
		c.set(year,  month - 1, day, 23, 59);
		this.dateTo = c.getTime();
		this.checksum = checksum;
		this.bookDownloadCode = bookDownloadCode;
		this.bookContentVersion = bookContentVersion;
		this.bookContentSize = bookContentSize;
		
		Utils.log("DownloadableBook: "+productCode + " c:"+c.toString()+" bdc:"+bookDownloadCode + " bookC "+bookContentVersion + "  bcs "+bookContentSize);
	}

	public String getChecksum() {
		return checksum;
	}

	public void setImgData(byte[] imgData) {
		this.imgData = imgData;
	}

	public byte[] getImgData() {
		return imgData;
	}

	public String getDownloadURL(){
		return PRE_URL + getBookDownloadCode();
	}
	
	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}

	public String getBookDownloadCode() {
		return bookDownloadCode;
	}

	public void setBookDownloadCode(String bookDownloadCode) {
		this.bookDownloadCode = bookDownloadCode;
	}

	public long getBookContentVersion() {
		return bookContentVersion;
	}

	public void setBookContentVersion(long bookContentVersion) {
		this.bookContentVersion = bookContentVersion;
	}

	public int getBookContentSize() {
		return bookContentSize;
	}

	public void setBookContentSize(int bookContentSize) {
		this.bookContentSize = bookContentSize;
	}

}
