/*
 * Keeps the device's list of BookEntry records and persists it as one binary file in the app's
 * private files directory. load appends the stored entries to this list when the file exists, and
 * save deletes the file and writes the whole list anew. The merge methods pass server data (book
 * lists, version lists, a finished download) to each entry, which reports whether its product code
 * matched. Lookup, replacement and removal all match by product code and act on the first hit
 * only.
 */
package pl.evrelia.mbook.auth;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Vector;

public class BookEntries extends Vector<BookEntry> {
	
	/**
	 * Supplies the files directory that getFile resolves the storage file against, so it must be
	 * non-null before load or save.
	 */
	private Context context;
	
	private static final String DEFAULT_FILENAME = "bookentries";
	
	public BookEntries(Context context) {
		this.context = context;
	}
	
	/**
	 * Works in two passes. Each entry takes metadata from the first unmarked book with its code
	 * and marks that book. Books still unmarked afterwards have no entry and are appended as new
	 * ones. Example: entries A, B and books B, C give B updated, C added, A kept.
	 */
	public void applyBooks(Vector<Book> books) {
		Iterator<BookEntry> iter = iterator();
		while (iter.hasNext()) {
			BookEntry b = iter.next();
			b.applyBooks(books);
		}
		// dodanie nowych ksiazek
		Iterator<Book> bookIter = books.iterator();
		while (bookIter.hasNext()) {
			Book b = bookIter.next();
			if (b.isMarked() == false) {
				add(new BookEntry(b));
			}
		}
	}
	
	public UpdatableBooks getUpdatableBooks() {
		UpdatableBooks ubs = new UpdatableBooks();
		for (BookEntry b : this) {
			if (b.isAvailableLocaly()) {
				ubs.add(new UpdatableBook(b.getProductCode(), b.getLocalBookContentVersion()));
			}
		}
		return ubs;
	}
	
	public Vector<BookEntry> applyUpdatableBooks(Vector<UpdatableBook> updatableBooks) {
		Vector<BookEntry> result = new Vector<BookEntry>();
		for (BookEntry b : this) {
			if (b.applyUpdatableBooks(updatableBooks)) {
				result.add(b);
			}
		}
		return result;
	}
	
	public void applyDownloadableBook(DownloadableBook downloadableBook, File localBookFile, String checksum) {
		for (BookEntry b : this) {
			if (b.applyDownloadableBook(downloadableBook, localBookFile, checksum)) {
				break;
			}
		}
	}
	
	/**
	 * The format is an int count followed by that many entries. load calls this without clearing
	 * first, so the read entries are appended to whatever the list already holds.
	 */
	public void deserialize(DataInputStream dis) throws Exception {
		int size = dis.readInt();
		for (int i=0; i < size; i++) {
			BookEntry be = new BookEntry(dis);
			add(be);
		}
	}
	
	public void serialize(DataOutputStream dos) throws Exception {
		dos.writeInt(size());
		for (BookEntry be : this) {
			be.serialize(dos);
		}
	}

	public void load() throws Exception {
		if (exists()) {
			FileInputStream fis = null;
			DataInputStream dis = null;
			try {
				fis = new FileInputStream(getFile());
				dis = new DataInputStream(fis);
				deserialize(dis);
			}
			finally {
				if (dis != null) {
					try { dis.close(); } catch (Exception e) {}
				}
				if (fis != null) {
					try { fis.close(); } catch (Exception e) {}
				}
			}
		}
	}
	
	public BookEntry getBookEntry(String productCode) {
		BookEntry entry = null;
		for (int i=0; i < size(); i++) {
			if (productCode.compareTo(elementAt(i).getProductCode()) == 0) {
				entry = elementAt(i);
				break;
			}
		}
		return entry;
	}
	
	public void updateElement(BookEntry be) {
		for (int i=0; i < size(); i++) {
			if (be.getProductCode().compareTo(elementAt(i).getProductCode()) == 0) {
				super.setElementAt(be, i);
				break;
			}
		}
	}
	
	public void deleteBook(BookEntry bookEntry) {
		for (int i=0; i < size(); i++) {
			if (bookEntry.getProductCode().compareTo(elementAt(i).getProductCode()) == 0) {
				remove(i);
				break;
			}
		}
	}
	
	public void save() throws Exception {
		deleteFile();
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try {
			fos = new FileOutputStream(getFile());
			dos = new DataOutputStream(fos);
			serialize(dos);
		}
		finally {
			if (dos != null) {
				try { dos.close(); } catch (Exception e) {}
			}
			if (fos != null) {
				try { fos.close(); } catch (Exception e) {}
			}
		}
	}
	
	private boolean exists() {
		return getFile().exists();
	}
	
	private void deleteFile() {
		if (exists()) {
			getFile().delete();
		}
	}
	
	private File getFile() {
		return new File(context.getFilesDir(), DEFAULT_FILENAME);
	}
	
}
