/*
 * Robolectric tests of the shelf screen: entering access codes, downloading books with a retry
 * that resumes, removing a book, refreshing the list and the storage toggle with its tips. The
 * server side is TestBooks.server(), whose flags the tests set before the request they are meant
 * to change. Background work reports through alert dialogs, so waitDialog idles the main looper
 * until the expected title shows. After a change the shelf restarts itself; restarted presses OK,
 * checks that a new shelf was started and the old one finished, and builds the new one for the
 * next steps.
 */
package pl.evrelia.mbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import pl.evrelia.mbook.auth.Book;
import pl.evrelia.mbook.auth.BookEntries;
import pl.evrelia.mbook.auth.DownloadableBook;
import pl.evrelia.mbook.macmillan.R;

@RunWith(RobolectricTestRunner.class)
public class ProductionBookShelfActivityTest {

	/**
	 * The paid access code, stored with the books and marked paid on the server.
	 */
	private static final String PAID = "SAMPLE00CODE000A";

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Idles the main looper until the latest alert dialog has this title (up to 30 s). */
	private static AlertDialog waitDialog(String title) throws Exception {
		// Up to 1500 rounds of 20 ms, about 30 s; String.valueOf allows for a dialog whose title
		// is null.
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())))
				return d;
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog " + title + ", latest: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** Types the code into the code button's dialog and accepts it. */
	private static void enterCode(Activity shelf, String code) {
		// The code button's dialog holds a single EditText.
		shelf.findViewById(R.id.codeButton).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(code);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Presses OK and starts the shelf the activity restarted itself with. */
	private static Activity restarted(Activity shelf, AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(shelf).getNextStartedActivity();
		assertEquals(ProductionBookShelfActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(shelf.isFinishing());
		return Robolectric.buildActivity(ProductionBookShelfActivity.class, next).setup().get();
	}

	private static Activity shelf() {
		return Robolectric.buildActivity(ProductionBookShelfActivity.class).setup().get();
	}

	private static View item(Activity shelf, int index, int view) {
		return ((LinearLayout) shelf.findViewById(R.id.linearLayout)).getChildAt(index).findViewById(view);
	}

	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	/** The shelf after the paid code was added through the code button, with room for downloads. */
	private static Activity shelfWithBooks() throws Exception {
		TestBooks.server().markPaid(PAID);
		Activity shelf = shelf();
		ShadowStatFs.registerStats(shelf.getFilesDir(), 1000, 1000, 1000);
		// The code is typed in lower case with dashes, and the shelf still accepts it as PAID.
		enterCode(shelf, "sample00-code-000a");
		// The shelf confirms the added books and restarts, and the test goes on with the restarted
		// shelf.
		return restarted(shelf, waitDialog(str(R.string.get_books_confirmation)));
	}

	/** Stores the sample book as downloaded, at the given local version, and returns its file. */
	private static File downloaded(long version) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The stored book file is written with the sample book's bytes.
		File file = TestBooks.sampleBook(new File(c.getFilesDir(), "SMP001.bin"));
		Book b = new Book("SMP001", "Sample Book", TestBooks.server().baseUrl() + "thumbnails/smp001.png", PAID, "");
		// Empty thumbnail bytes, so the thumbnail bytes that
		// refreshButtonTakesTheRemoteVersionsAndThumbnails finds come from the refresh.
		b.setImgData(new byte[0]);
		DownloadableBook d = new DownloadableBook("SMP001", "2099-12-31", "X", version, 1, "");
		d.setImgData(new byte[0]);
		BookEntries bes = new BookEntries(c);
		bes.applyBooks(new Vector<Book>(Arrays.asList(b)));
		bes.applyDownloadableBook(d, file, "");
		// Saved so that a shelf built afterwards loads this entry.
		bes.save();
		return file;
	}

	@Test
	public void codeButtonAddsThePublicationsOfAPaidCode() throws Exception {
		Activity shelf = shelfWithBooks();
		LinearLayout list = (LinearLayout) shelf.findViewById(R.id.linearLayout);
		// The paid code brings two publications, one row each.
		assertEquals(2, list.getChildCount());
		assertEquals(View.INVISIBLE, shelf.findViewById(R.id.refreshButton).getVisibility());
		assertEquals("Sample Book", ((TextView) item(shelf, 0, R.id.titleTextView)).getText().toString());
		assertNotNull(((BitmapDrawable) item(shelf, 1, R.id.imageView).getBackground()).getBitmap());
		BookEntries stored = new BookEntries(shelf);
		stored.load();
		// The second entry stores the thumbnail bytes of the catalogue file smp002.png.
		assertArrayEquals(bytes(new File("stubs/bookserver/catalogue/smp002.png")), stored.get(1).getImgData());
	}

	@Test
	public void codeButtonShowsWhyACodeIsRefused() throws Exception {
		TestBooks.server();
		// The codes give, in order, the length error, the digit error, the checksum error and the
		// message for a code that has not been paid for.
		String[][] cases = { { "SAMPLE00CODE00A", str(R.string.code_error_length) },
				{ "SAMPLE00CODE00AA", str(R.string.code_error_digit) },
				{ "SAMPLE00CODE010A", str(R.string.code_error_checksum) },
				{ "SAMPLE00CODE012B", "The access code SAMPLE00CODE012B has not been paid for." } };
		for (String[] c : cases) {
			Activity shelf = shelf();
			enterCode(shelf, c[0]);
			AlertDialog d = waitDialog(str(R.string.error_title));
			assertEquals(c[1], shadowOf(d).getMessage().toString());
			// Dismissing the dialog keeps it from matching the next waitDialog, which checks that
			// the latest dialog is showing.
			d.dismiss();
		}
	}

	@Test
	public void downloadButtonFetchesTheBookAndRecordsItsChecksum() throws Exception {
		Activity shelf = shelfWithBooks();
		// registerBook sends the device's time: in a zone where it is now 15:30, as 15:30
		TimeZone zone = TimeZone.getDefault();
		// Finds the zone offset that makes local time 15:30 (55,800,000 ms into the day). At 10:00
		// UTC (36,000,000 ms), floorMod gives 19,800,000, which is +5:30.
		long offset = Math.floorMod(55800000L - System.currentTimeMillis(), 86400000L);
		// An offset over 12 h is taken a day back, so it stays between −12 h and +12 h.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "at 15:30"));
		try {
			item(shelf, 1, R.id.downloadButton).performClick();
		} finally {
			// The default zone is put back even when the click throws, so later tests run in the
			// usual zone.
			TimeZone.setDefault(zone);
		}
		// The second book is not yet available; the dialog title ends with the date it will be.
		press(waitDialog(str(R.string.publication_not_available_yet) + " 2099-06-01"), AlertDialog.BUTTON_POSITIVE);
		// The logged request has to carry the local time 15:30 set above.
		assertTrue(ShadowLog.getLogsForTag("WEBSERVICE:").stream().anyMatch(l -> l.msg.matches(".*\"currentTime\":\"[-0-9]+ 15:30:\\d\\d\".*")));
		item(shelf, 0, R.id.downloadButton).performClick();
		AlertDialog question = waitDialog(str(R.string.attention));
		// Before downloading, the shelf asks the user and states the size, here 1 MB.
		assertTrue(shadowOf(question).getMessage().toString().startsWith(str(R.string.downloading_pre_message) + " 1 MB"));
		press(question, AlertDialog.BUTTON_POSITIVE);
		shelf = restarted(shelf, waitDialog(str(R.string.book_downloaded_confirmation)));
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof MegaBytesCustomProgressDialog
				&& str(R.string.downloading_book_progress_title).equals(shadowOf((AlertDialog) d).getTitle().toString())));
		File book = new File(shelf.getFilesDir(), "SMP001.bin");
		// The downloaded file must match a freshly built sample book byte for byte.
		assertArrayEquals(bytes(TestBooks.sampleBook(File.createTempFile("sample", ".bin"))), bytes(book));
		BookEntries stored = new BookEntries(shelf);
		stored.load();
		assertTrue(stored.get(0).isChecksumOK());
		assertEquals(View.VISIBLE, item(shelf, 0, R.id.deleteButton).getVisibility());
	}

	/** Breaks the download off at 10000 bytes and retries, the server answering as redirect and whole say. */
	private static void resumeBrokenDownload(boolean redirect, boolean whole) throws Exception {
		// Each call starts from a new shelf with the paid books.
		Activity shelf = shelfWithBooks();
		// The server drops the next transfer after 10000 bytes.
		TestBooks.server().cutNextTransferAt = 10000;
		item(shelf, 0, R.id.downloadButton).performClick();
		press(waitDialog(str(R.string.attention)), AlertDialog.BUTTON_POSITIVE);
		AlertDialog retry = waitDialog(str(R.string.error_title));
		assertEquals(str(R.string.try_again_message), shadowOf(retry).getMessage().toString());
		// The partial download stays in a "_tmp" file next to the book, 10000 bytes long.
		assertEquals(10000, new File(shelf.getFilesDir(), "SMP001.bin_tmp").length());
		// Both flags are set only for the retry, after the broken transfer.
		TestBooks.server().redirectNextTransfer = redirect;
		TestBooks.server().ignoreNextRange = whole;
		press(retry, AlertDialog.BUTTON_POSITIVE);
		restarted(shelf, waitDialog(str(R.string.book_downloaded_confirmation)));
		// In every mode, the finished file equals the whole book once.
		assertArrayEquals(bytes(TestBooks.sampleBook(File.createTempFile("sample", ".bin"))),
				bytes(new File(shelf.getFilesDir(), "SMP001.bin")));
	}

	@Test
	public void brokenDownloadOffersRetryAndResumes() throws Exception {
		resumeBrokenDownload(false, false);
	}

	@Test
	public void resumeAfterARedirectAsksForTheRestOnly() throws Exception {
		resumeBrokenDownload(true, false);
		// An HTTP Range of "bytes=10000-" asks only for the bytes from offset 10000 onward, past
		// what the partial file holds.
		assertEquals("bytes=10000-", TestBooks.server().lastRange);
	}

	@Test
	public void resumeAnsweredWithTheWholeBookStartsOver() throws Exception {
		// The server ignores the range and sends the whole book, and the file must not contain the
		// first 10000 bytes twice.
		resumeBrokenDownload(false, true);
	}

	@Test
	public void removeDeletesTheBookAndItsTaskStatesButKeepsTheEntry() throws Exception {
		File book = downloaded(1);
		File own = new File(book.getParentFile(), "samplebook7.bin.state");
		File other = new File(book.getParentFile(), "otherbook7.bin.state");
		// Only the state file named for this book may be deleted with it.
		own.createNewFile();
		other.createNewFile();
		Activity shelf = shelf();
		item(shelf, 0, R.id.deleteButton).performClick();
		press(waitDialog(str(R.string.delete_book_title)), AlertDialog.BUTTON_POSITIVE);
		shelf = restarted(shelf, waitDialog(str(R.string.book_removed_confirmation)));
		assertFalse(book.exists());
		assertFalse(own.exists());
		assertTrue(other.exists());
		// The entry stays on the shelf and offers its download again.
		assertEquals(View.VISIBLE, item(shelf, 0, R.id.downloadButton).getVisibility());
	}

	@Test
	public void refreshButtonTakesTheRemoteVersionsAndThumbnails() throws Exception {
		// The stored book is set to a local version below the server's, so an update can be
		// offered.
		downloaded(RemoteBook.countVersion("0.9.9"));
		Activity shelf = shelf();
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.refreshButton).getVisibility());
		// Before the refresh the shelf does not know the remote version, so the update button is
		// hidden.
		assertEquals(View.GONE, item(shelf, 0, R.id.updateButton).getVisibility());
		shelf.findViewById(R.id.refreshButton).performClick();
		shelf = restarted(shelf, waitDialog(str(R.string.books_list_updated_confirmation)));
		assertEquals(View.VISIBLE, item(shelf, 0, R.id.updateButton).getVisibility());
		BookEntries stored = new BookEntries(shelf);
		stored.load();
		// The refresh replaces the empty stored thumbnail with the catalogue image bytes.
		assertArrayEquals(bytes(new File("stubs/bookserver/catalogue/smp001.png")), stored.get(0).getImgData());
	}

	@Test
	public void storageButtonTogglesTheFolderAndTipsFadeIn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity shelf = shelf();
		ShadowStatFs.registerStats(shelf.getFilesDir(), 1000, 1000, 1000);
		View hint = shelf.findViewById(R.id.hintView);
		TextView text = (TextView) shelf.findViewById(R.id.hintText);
		// After 300 ms the hint is fading in with the add-publication tip.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertTrue(hint.getAnimation() instanceof AlphaAnimation);
		assertEquals(str(R.string.click_here_to_add_publication), text.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
		String before = text.getText().toString();
		String external = str(R.string.click_here_to_save_to_external_memory);
		// After 8 s the tip to save to external memory shows exactly when there is enough space
		// for it.
		assertEquals(before.equals(external), ProductionBookShelfActivity.hasEnoughSpace(1));
		// The storage button restarts the shelf with the other folder selected.
		shelf.findViewById(R.id.sdcardButton).performClick();
		Intent next = shadowOf(shelf).getNextStartedActivity();
		assertTrue(shelf.isFinishing());
		shelf = Robolectric.buildActivity(ProductionBookShelfActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8300));
		String after = ((TextView) shelf.findViewById(R.id.hintText)).getText().toString();
		assertEquals(after.equals(external), ProductionBookShelfActivity.hasEnoughSpace(1));
		// Before and after the toggle the two storage tips differ, one for internal memory and one
		// for external memory.
		assertEquals(new HashSet<String>(Arrays.asList(str(R.string.click_here_to_save_to_internal_memory), external)),
				new HashSet<String>(Arrays.asList(before, after)));
	}
}
