/*
 * Holds one book's state on the device: server metadata (title, description, thumbnail URL and
 * bytes, auth code) plus the downloaded copy's path, content version, checksum, expiry and
 * last-use time. Entries come either from a server Book or from the stream that serialize writes.
 * The apply methods merge later server answers in, each returning whether the product code
 * matched. The remaining methods derive state from these fields: file presence, whether a remote
 * version allows update or download, checksum validity, and expiry or clock anomalies.
 */
package pl.evrelia.mbook.auth;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Vector;

import pl.evrelia.mbook.Utils;
import pl.evrelia.mbook.downloader.Downloader;
import pl.evrelia.mbook.task.node.Task;

public class BookEntry {
	
	private String productCode = "";
	private String authCode = "";
	
	private String title = "";
	private String description = "";
	private byte[] imgData = new byte[0];
	private String thumbnailURL = "";
	
	private long remoteBookContentVersion; // wersja ksiazki dostepna na zdalnym serwerze
	private long localBookContentVersion; // wersja ksiazki zakupionej i pobranej na urzadzenie
	private String localBookPath = "";
	private String localBookChecksum = "";
	private long dateTo;
	private long lastUsage; // by znalezc anomalie (np zwiekszona do przodu data)
	
	/**
	 * Reads fields in exactly the order serialize writes them. Adding or reordering a field must
	 * change both methods, or a stored file is misread from that point on.
	 */
	public BookEntry(final DataInputStream dis) throws IOException {
		productCode = dis.readUTF();
		title = dis.readUTF();
		int length = dis.readInt();
		imgData = new byte[length];
		dis.read(imgData);
		thumbnailURL = dis.readUTF();
		remoteBookContentVersion = dis.readLong();
		localBookContentVersion = dis.readLong();
		localBookPath = dis.readUTF();
		localBookChecksum = dis.readUTF();
		dateTo = dis.readLong();
		lastUsage = dis.readLong();
		authCode = dis.readUTF();
		description = dis.readUTF();
	}
	
	/**
	 * Only metadata is copied. Versions stay 0 and the local path stays empty, so a new entry is
	 * not available locally.
	 */
	public BookEntry(Book book) {
		productCode = book.getProductCode();
		imgData = book.getImgData();
		title = book.getTitle();
		thumbnailURL = book.getImgSrc();
		authCode = book.getAuthCode();
		description = book.getDescription();
	}
	
	public String getAuthCode() {
		return authCode;
	}
	
	public String getThumbnailURL() {
		return thumbnailURL;
	}
	
	public long getLocalBookContentVersion() {
		return localBookContentVersion;
	}

	public String getProductCode() {
		return productCode;
	}
	
	public void serialize(DataOutputStream dos) throws IOException {
		dos.writeUTF(productCode);
		dos.writeUTF(title);
		dos.writeInt(imgData.length);
		dos.write(imgData);
		dos.writeUTF(thumbnailURL);
		dos.writeLong(remoteBookContentVersion);
		dos.writeLong(localBookContentVersion);
		dos.writeUTF(localBookPath);
		dos.writeUTF(localBookChecksum);
		dos.writeLong(dateTo);
		dos.writeLong(lastUsage);
		dos.writeUTF(authCode);
		dos.writeUTF(description);
	}

	/**
	 * Takes the first matching book that is not yet marked and marks it. As a result, one server
	 * book updates at most one entry, and BookEntries.applyBooks skips it when adding new entries.
	 */
	public boolean applyBooks(Vector<Book> books) {
		boolean matched = false;
		for (Book b : books) {
			if ((b.getProductCode().compareTo(productCode) == 0) && b.isMarked() == false) {
				matched = true;
				imgData = b.getImgData();
				title = b.getTitle();
				description = b.getDescription();
				thumbnailURL = b.getImgSrc();
				authCode = b.getAuthCode();
				b.setMark(true);
				break;
			}
		}
		return matched;
	}

	public boolean applyUpdatableBooks(Vector<UpdatableBook> updatableBooks) {
		boolean matched = false;
		for (UpdatableBook b : updatableBooks) {
			if (b.getProductCode().compareTo(productCode) == 0) {
				matched = true;
				remoteBookContentVersion = b.getBookContentVersion();
				break;
			}
		}
		return matched;
	}
	
	/**
	 * Records a finished download. Version, absolute file path, expected checksum, image and
	 * expiry come from the download, and last use is set to now.
	 */
	public boolean applyDownloadableBook(DownloadableBook downloadableBook, File localBookFile, String checksum) {
		boolean applied = false;
		if (downloadableBook.getProductCode().compareTo(productCode) == 0) {
			applied = true;
			localBookContentVersion = downloadableBook.getBookContentVersion();
			localBookPath = localBookFile.getAbsolutePath();
			localBookChecksum = checksum;
			imgData = downloadableBook.getImgData();
			dateTo = downloadableBook.getDateTo().getTime();
			lastUsage = System.currentTimeMillis();
		}		
		return applied;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setImgData(byte[] imgData) {
		this.imgData = imgData;
	}
	
	public byte[] getImgData() {
		return imgData;
	}
	
	public String getLocalBookPath() {
		return localBookPath;
	}
	
	public boolean isAvailableLocaly() {
		boolean exists = false;
		try {
			exists = (new File(getLocalBookPath())).exists();
		}
		catch (Exception e) { e.printStackTrace(); }
		return exists;
	}
	
	/**
	 * Before deleting the book file, it loads the book's assets to read packageId from its
	 * manifest. It then deletes the files in the task state directory whose names start with that
	 * package's state file name and end with its extension. Failures in that step are only
	 * printed, and the book file delete still runs. Local fields are reset only if that delete
	 * succeeds.
	 */
	public boolean deleteLocalBook(final Context c) {
		Utils.log("deleteLocalBook: start");
		boolean deleted = false;
		if (isAvailableLocaly()) {
			try {
				pl.evrelia.mbook.task.view.Utils.loadAssets(c, getBookFile());
				final String packageId = pl.evrelia.mbook.task.view.Utils.getManifestParameters(c).get("packageId");
				File dir = new File(Task.getTaskStateFilePrePath(c));
				File[] files = dir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.startsWith(Task.getTaskStateFileName(packageId)) && filename.endsWith(Task.getTaskStateFileExtension());
					}
				});
				for (File f : files) {
					Utils.log("deleting: " + f.getAbsolutePath());
					boolean deleted_ = f.delete();
					Utils.log("deleted_: " +  deleted_);
				}
			}
			catch (Exception e) { e.printStackTrace(); }
			deleted = getBookFile().delete();
			if (deleted) {
				localBookPath = "";
				localBookContentVersion = 0;
				localBookChecksum = "";
				dateTo = 0;
				lastUsage = 0;
			}
		}
		Utils.log("deleteLocalBook: end");
		return deleted;
	}
	
	/**
	 * True only for a locally present copy whose version is strictly below the remote one, e.g.
	 * remote 5, local 4.
	 */
	public boolean canBeUpdated() {
		Utils.log("canBeUpdated? " + remoteBookContentVersion + "  " + localBookContentVersion + "  " + isAvailableLocaly());
		return (remoteBookContentVersion > localBookContentVersion) && isAvailableLocaly();
	}

	/**
	 * Needs no local file. Equal versions still qualify, so after deleteLocalBook resets the local
	 * version to 0, a remote version of 0 or more allows downloading again.
	 */
	public boolean canBeDownloaded() {
		Utils.log("canBeDownloaded? " + remoteBookContentVersion + "  " + localBookContentVersion + "  " + isAvailableLocaly());
		return (remoteBookContentVersion >= localBookContentVersion) && (! isAvailableLocaly());
	}

	public File getBookFile() {
		return new File(getLocalBookPath());
	}
	
	/**
	 * Hashes the whole file through a DigestInputStream with MD5 and compares the hex string with
	 * the stored checksum. Returns false when the file is missing.
	 */
	public boolean isChecksumOK() throws Exception {
		boolean valid = false;
		if (isAvailableLocaly()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(getBookFile());
				MessageDigest md = MessageDigest.getInstance("MD5");
				InputStream is = new DigestInputStream(fis, md);
				byte[] buffer = new byte[100 * 1024];
				// reading through the stream feeds the digest
				while (is.read(buffer) != -1) {}
				int comparison = Downloader.toHex(md.digest()).compareTo(localBookChecksum);
				valid = (comparison == 0);
			}
			finally {
				if (fis != null) {
					try { fis.close(); }
					catch (Exception e) {}
				}
			}
		}
		return valid;
	}
	
	/**
	 * True when the stored expiry lies before now. A dateTo of 0, left after construction or
	 * deletion, counts as expired.
	 */
	public boolean hasExpired() {
		Calendar calendarTo = Calendar.getInstance();
		calendarTo.setTimeInMillis(dateTo);
		Calendar calendarNow = Calendar.getInstance();
		return calendarTo.before(calendarNow);
	}
	
	/**
	 * True when the recorded last use is later than the current clock, as happens if the clock was
	 * set back after the entry was used.
	 */
	public boolean wasUsedInTheFuture() {
		Calendar lastUsageDate = Calendar.getInstance();
		lastUsageDate.setTimeInMillis(lastUsage);
		Calendar calendarNow = Calendar.getInstance();
		return calendarNow.before(lastUsageDate);
	}
	
	public void updateLastUsage() {
		lastUsage = System.currentTimeMillis();
	}
	
}
