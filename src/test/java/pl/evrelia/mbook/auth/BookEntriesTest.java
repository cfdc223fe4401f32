/*
 * Tests the stored list of book entries and the checks on a single entry. Entries are built from
 * the same binary stream form the app reads. The first test merges catalogue books and updatable
 * versions into the list by product code, replaces and deletes entries, and saves and reloads the
 * list. The second checks expiry, a last-use time in the future, and whether an entry can be
 * downloaded or updated. The third checks how RemoteBook.countVersion turns a dotted version
 * string into a number.
 */
package pl.evrelia.mbook.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.evrelia.mbook.RemoteBook;

@RunWith(RobolectricTestRunner.class)
public class BookEntriesTest {

	/**
	 * Millisecond times, one in the past and one far in the future, used as licence ends and
	 * last-use times.
	 */
	private static final long Y2001 = 1000000000000L;
	private static final long Y2200 = 7258118400000L;

	/** An entry as stored: versions, local file, licence end and last use. */
	private static BookEntry entry(long remote, long local, String path, long dateTo, long lastUsage) throws Exception {
		// Writes the fields in the exact order the BookEntry stream constructor reads them; the
		// fixed strings and the zero fill fields these tests do not vary.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeUTF("SMP001");
		d.writeUTF("Old title");
		d.writeInt(0);
		d.writeUTF("");
		d.writeLong(remote);
		d.writeLong(local);
		d.writeUTF(path);
		d.writeUTF("");
		d.writeLong(dateTo);
		d.writeLong(lastUsage);
		d.writeUTF("SAMPLE00CODE000A");
		d.writeUTF("");
		return new BookEntry(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	private static Vector<Book> books(String... codeAndTitle) {
		Vector<Book> books = new Vector<Book>();
		for (int i = 0; i < codeAndTitle.length; i += 2) {
			Book b = new Book(codeAndTitle[i], codeAndTitle[i + 1], "", "SAMPLE00CODE000A", "");
			b.setImgData(new byte[] { 1 });
			books.add(b);
		}
		return books;
	}

	@Test
	public void entriesMergeUpdateAndDeleteByProductCodeAndSurviveSaving() throws Exception {
		File book = File.createTempFile("SMP001", ".bin");
		BookEntries bes = new BookEntries(RuntimeEnvironment.getApplication());
		bes.add(entry(1, 1, book.getPath(), Y2200, Y2001));
		// SMP001 matches the stored entry, so only its title changes and its local path stays;
		// SMP002 is new and is appended.
		bes.applyBooks(books("SMP001", "New title", "SMP002", "Two"));
		// A list without SMP001 removes nothing; it only updates SMP002.
		bes.applyBooks(books("SMP002", "Two again"));
		assertEquals(2, bes.size());
		assertEquals("New title", bes.get(0).getTitle());
		assertEquals(book.getPath(), bes.get(0).getLocalBookPath());
		assertEquals("Two again", bes.get(1).getTitle());
		assertEquals(1, bes.getUpdatableBooks().size());
		// Returns only the entries that matched by product code; SMP009 is unknown and is skipped,
		// and SMP001 now knows remote version 5 against local version 1.
		assertEquals(Arrays.asList(bes.get(0)), bes.applyUpdatableBooks(new Vector<UpdatableBook>(Arrays.asList(
				new UpdatableBook("SMP001", 5), new UpdatableBook("SMP009", 5)))));
		assertTrue(bes.get(0).canBeUpdated());
		BookEntry replacement = new BookEntry(books("SMP002", "Replaced").get(0));
		// Replaces the entry with the same product code; the unknown SMP009 is ignored, so the
		// size stays 2.
		bes.updateElement(replacement);
		bes.updateElement(new BookEntry(books("SMP009", "Unknown").get(0)));
		assertSame(replacement, bes.get(1));
		bes.save();
		// A new instance that reads back what save stored.
		BookEntries loaded = new BookEntries(RuntimeEnvironment.getApplication());
		loaded.load();
		assertEquals(2, loaded.size());
		assertTrue(loaded.get(0).canBeUpdated());
		assertEquals("Replaced", loaded.get(1).getTitle());
		loaded.deleteBook(replacement);
		assertEquals(1, loaded.size());
		assertEquals("SMP001", loaded.get(0).getProductCode());
	}

	@Test
	public void expiryClockAndVersionsDecideWhatAnEntryOffers() throws Exception {
		String file = File.createTempFile("SMP001", ".bin").getPath();
		// A licence end of 0 counts as expired.
		assertTrue(entry(0, 0, "", 0, 0).hasExpired());
		assertTrue(entry(1, 1, file, Y2001, Y2001).hasExpired());
		assertFalse(entry(1, 1, file, Y2200, Y2001).hasExpired());
		assertFalse(entry(1, 1, file, Y2200, Y2001).wasUsedInTheFuture());
		// A last use after the current time is flagged.
		assertTrue(entry(1, 1, file, Y2200, Y2200).wasUsedInTheFuture());
		assertTrue(entry(0, 0, "", 0, 0).canBeDownloaded());
		assertFalse(entry(0, 0, "", 0, 0).canBeUpdated());
		// Remote version 5 above local version 3 with a local file means the entry can be updated
		// but not downloaded.
		assertTrue(entry(5, 3, file, Y2200, Y2001).canBeUpdated());
		assertFalse(entry(5, 3, file, Y2200, Y2001).canBeDownloaded());
		assertFalse(entry(3, 3, file, Y2200, Y2001).canBeUpdated());
	}

	@Test
	public void versionsCountWithTheFirstPartMostSignificant() {
		// Each part weighs 1000 times the next: 1*1000000 + 2*1000 + 3 = 1002003; a trailing dot
		// is accepted.
		assertEquals(1002003L, RemoteBook.countVersion("1.2.3"));
		assertEquals(1000000L, RemoteBook.countVersion("1.0.0"));
		assertEquals(1002003L, RemoteBook.countVersion("1.2.3."));
		// Too few parts, an empty part and a non-number are all rejected with
		// IllegalArgumentException and the same message prefix.
		for (String bad : new String[] { "1.2", "1..2", "1.x.3" }) {
			try {
				RemoteBook.countVersion(bad);
				fail(bad);
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().startsWith("Niepoprawny format wersji"));
			}
		}
	}
}
