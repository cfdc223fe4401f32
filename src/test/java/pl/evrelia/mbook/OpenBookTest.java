/*
 * Robolectric tests that follow a book from the shelf to its pages and help, and check the asset
 * readers underneath. Each shelf test writes its own "bookentries" file with storeEntries before
 * building the shelf activity, then reads the result back with storedEntries and lastUsage. The
 * reader tests chain helpers in order: splash builds the sample book and starts SplashActivity,
 * next consumes the intent that activity started, and pageSelection builds the next activity from
 * that intent. The last test checks that the Utils reads release their file descriptors and their
 * semaphore permits.
 */
package pl.evrelia.mbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.evrelia.mbook.auth.BookEntries;
import pl.evrelia.mbook.auth.BookEntry;
import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.macmillan.TermsActivity;

@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {

	/**
	 * One day in milliseconds, used to put expiry and last-usage times a day before or after the
	 * current time.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	/** Stores shelf entries in BookEntry.serialize's layout: {code, dateTo, lastUsage, file} each. */
	private static void storeEntries(Object... e) throws Exception {
		// Each call replaces the whole file, so a test's shelf holds only the entries passed here.
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bookentries");
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(f))) {
			// The entry count comes first, one entry per group of four arguments; eight arguments
			// write 2.
			dos.writeInt(e.length / 4);
			for (int i = 0; i < e.length; i += 4) {
				dos.writeUTF((String) e[i]);
				// The title, the int 0 (an empty byte block, matched by skipBytes in lastUsage),
				// the empty strings and the two longs of 1 are filler that the tests never check.
				dos.writeUTF("Book " + e[i]);
				dos.writeInt(0);
				dos.writeUTF("");
				dos.writeLong(1);
				dos.writeLong(1);
				dos.writeUTF(((File) e[i + 3]).getAbsolutePath());
				dos.writeUTF("");
				// dateTo, then lastUsage, the two times the shelf tests control.
				dos.writeLong((Long) e[i + 1]);
				dos.writeLong((Long) e[i + 2]);
				dos.writeUTF("");
				dos.writeUTF("");
			}
		}
	}

	private static BookEntries storedEntries() throws Exception {
		BookEntries bes = new BookEntries(RuntimeEnvironment.getApplication());
		bes.load();
		return bes;
	}

	/** The lastUsage field, read back from the entry's own serialized form. */
	private static long lastUsage(BookEntry be) throws Exception {
		// Reading must follow the write order in storeEntries field for field; a read out of step
		// returns some other long.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		be.serialize(new DataOutputStream(bytes));
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		dis.readUTF();
		dis.readUTF();
		// readInt gives the length of the byte block, and skipBytes steps over it.
		dis.skipBytes(dis.readInt());
		dis.readUTF();
		dis.readLong();
		dis.readLong();
		dis.readUTF();
		dis.readUTF();
		// dateTo is read and dropped; the long after it is lastUsage.
		dis.readLong();
		return dis.readLong();
	}

	private static File book(String name) throws Exception {
		return TestBooks.sampleBook(new File(RuntimeEnvironment.getApplication().getFilesDir(), name));
	}

	/**
	 * Runs the main looper's pending tasks, so dialogs the activity posted are shown before the
	 * test looks for them.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showOpensValidBook() throws Exception {
		long now = System.currentTimeMillis();
		File file = book("valid.bin");
		// A valid entry: dateTo is a day ahead and lastUsage a day back.
		storeEntries("ABCDEF", now + DAY, now - DAY, file);
		// Setup takes the activity through its start-up, so the row for the stored entry exists to
		// be clicked.
		Activity shelf = Robolectric.buildActivity(ProductionBookShelfActivity.class).setup().get();
		((LinearLayout) shelf.findViewById(R.id.linearLayout)).getChildAt(0).performClick();
		Intent next = shadowOf(shelf).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(file.getAbsolutePath(), next.getStringExtra(SplashActivity.ASSETS_PATH_KEY));
		assertTrue(shelf.isFinishing());
		// Opening the book records the open time, so lastUsage reads back no earlier than the
		// start of the test.
		assertTrue(lastUsage(storedEntries().get(0)) >= now);
	}

	@Test
	public void showRemovesExpiredOrFutureEntryWithMessage() throws Exception {
		long now = System.currentTimeMillis();
		File expired = book("expired.bin"), future = book("future.bin");
		// EXPIRD's dateTo has passed; FUTURE's lastUsage is a day later than now.
		storeEntries("EXPIRD", now - DAY, now - 2 * DAY, expired, "FUTURE", now + DAY, now + DAY, future);
		String[][] messages = {{"book_expired_title", "EXPIRD"}, {"book_used_in_the_future_title", "FUTURE"}};
		// Each pass builds a fresh shelf and clicks row 0. The first pass removes EXPIRD, so on
		// the second pass row 0 is FUTURE, and that order is what the messages array follows.
		for (String[] m : messages) {
			Activity shelf = Robolectric.buildActivity(ProductionBookShelfActivity.class).setup().get();
			((LinearLayout) shelf.findViewById(R.id.linearLayout)).getChildAt(0).performClick();
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The expected title is looked up by its resource name, e.g. "book_expired_title", in
			// the activity's own package.
			assertEquals(shelf.getString(shelf.getResources().getIdentifier(m[0], "string", shelf.getPackageName())),
					shadowOf(dialog).getTitle());
			assertEquals(null, storedEntries().getBookEntry(m[1]));
		}
		// Removing the entries also deleted both book files.
		assertFalse(expired.exists() || future.exists());
	}

	/** Opens the sample book (manifest edited) through SplashActivity as the shelf does; returns the splash. */
	private static Activity splash(String... manifestEdits) throws Exception {
		// The tests pass the edits in pairs, a manifest text followed by the text written in its
		// place.
		File file = TestBooks.sampleBook(new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.bin"), manifestEdits);
		// The same extra the shelf puts on the SplashActivity intent, as showOpensValidBook
		// asserts.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra(SplashActivity.ASSETS_PATH_KEY, file.getPath());
		return Robolectric.buildActivity(SplashActivity.class, i).setup().get();
	}

	private static Intent next(Activity a, Class<?> expected) {
		// Each call takes the next started intent off the queue, so two calls check two separate
		// starts.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	private static Activity pageSelection(String... manifestEdits) throws Exception {
		return Robolectric.buildActivity(PageSelectionActivity.class, next(splash(manifestEdits), PageSelectionActivity.class)).setup().get();
	}

	@Test
	public void splashReadsManifestAndOpensPageSelection() throws Exception {
		Activity a = splash();
		// With no intro video and no loading image, the splash starts page selection and finishes
		// during setup.
		assertTrue(a.isFinishing());
		next(a, PageSelectionActivity.class);
		// The manifest values are read through static getters, so they are still there after the
		// activity has finished.
		assertEquals(0xFFFFF0E0, SplashActivity.getBackgroundColor());
		assertEquals("help.xml", SplashActivity.getHelpFilePath());
		assertEquals("frames_owl.9.png", SplashActivity.getOwlFramePath());
		assertEquals(0xFF203080, SplashActivity.getChaptersLabelColor(a));
		assertEquals(-1, SplashActivity.getChaptersLabelAlignment());
	}

	@Test
	public void splashPlaysIntroOrShowsLoadingImageFirst() throws Exception {
		// Adding introVid makes the splash start VideoPlayer in intro mode instead of page
		// selection.
		Intent video = next(splash("onChapterClick", "introVid=\"media/clip.mp4\" onChapterClick"), VideoPlayer.class);
		assertTrue(video.getBooleanExtra("INTRO_MODE", false));
		Activity player = Robolectric.buildActivity(VideoPlayer.class, video).setup().get();
		VideoView view = (VideoView) player.findViewById(R.id.videoPlayer);
		// The asset path "media/clip.mp4" reaches the player as the name "media_clip.mp4", with
		// the slash turned into an underscore.
		assertTrue(shadowOf(view).getVideoURIString().endsWith("media_clip.mp4"));
		// Firing the completion listener stands in for the end of playback, and the intro then
		// moves on to page selection.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		next(player, PageSelectionActivity.class);

		Activity a = splash("onChapterClick", "loadingImg=\"images/loading.jpg\" onChapterClick");
		assertTrue(((BitmapDrawable) a.findViewById(R.id.imageView).getBackground()).getBitmap() != null);
		// While the loading image shows, the splash has started nothing yet.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		// Polls for up to 100 rounds of 100 ms, about 10 s, idling the looper each time, until the
		// delayed start has finished the splash.
		for (int i = 0; i < 100 && !a.isFinishing(); i++) {
			Thread.sleep(100);
			idle();
		}
		next(a, PageSelectionActivity.class);
	}

	@Test
	public void pageSelectionShowsThumbnailsAndChaptersAndOpensPages() throws Exception {
		Activity a = pageSelection("onChapterClick", "showPageThumbnailIndex=\"true\" onChapterClick");
		// The gallery is the first child of its container.
		Gallery gallery = (Gallery) ((ViewGroup) a.findViewById(R.id.galleryBottomContainer)).getChildAt(0);
		assertEquals(4, gallery.getAdapter().getCount());
		assertEquals("pages_p4ss.jpg", gallery.getAdapter().getItem(3));
		// the thumbnails start at page 1 (the blank page 0 has none), and so do their labels
		for (int i = 0; i < 4; i++) {
			ViewGroup thumbnail = (ViewGroup) gallery.getAdapter().getView(i, null, gallery);
			assertEquals("" + (i + 1), ((TextView) thumbnail.getChildAt(thumbnail.getChildCount() - 1)).getText().toString());
		}
		View cell = ((ViewGroup) gallery.getAdapter().getView(0, null, gallery)).getChildAt(0);
		assertTrue(((BitmapDrawable) cell.getBackground()).getBitmap() != null);
		ListView list = (ListView) a.findViewById(R.id.listView);
		TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textView);
		assertEquals("Chapter two", row.getText().toString());
		assertEquals(0xFF203080, row.getCurrentTextColor());
		assertEquals(Gravity.LEFT, row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) row.getLayoutParams();
		assertTrue(lp.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0 && lp.getRules()[RelativeLayout.CENTER_IN_PARENT] == 0);
		// chaptersLabelMargin 0.5 doubles the default quarter-row margin to about the text size
		assertEquals(row.getTextSize(), lp.topMargin, 0.5);

		list.performItemClick(null, 1, 1);
		// With the default onChapterClick, the second chapter row opens MBookActivity at page 3.
		assertEquals(3, next(a, MBookActivity.class).getIntExtra(PageSelectionActivity.PAGE_NUMBER_KEY, 0));
		// A fresh page selection is built because the first one has already started MBookActivity.
		a = pageSelection();
		gallery = (Gallery) ((ViewGroup) a.findViewById(R.id.galleryBottomContainer)).getChildAt(0);
		// Gallery position 1 opens page 2, one more than the position, since thumbnails start at
		// page 1.
		gallery.performItemClick(null, 1, 1);
		assertEquals(2, next(a, MBookActivity.class).getIntExtra(PageSelectionActivity.PAGE_NUMBER_KEY, 0));
	}

	@Test
	public void otherManifestChoicesAndBackGoToTerms() throws Exception {
		// Three pairs of edits: onChapterClick becomes "index", the label colour gains an alpha
		// byte, and the alignment goes from left to right.
		Activity a = pageSelection("onChapterClick=\"page\"", "onChapterClick=\"index\"", "#203080", "#80203080", "\"left\"", "\"right\"");
		Gallery gallery = (Gallery) ((ViewGroup) a.findViewById(R.id.galleryBottomContainer)).getChildAt(0);
		ListView list = (ListView) a.findViewById(R.id.listView);
		TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textView);
		assertEquals(0x80203080, row.getCurrentTextColor());
		assertEquals(Gravity.RIGHT, row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		list.performItemClick(null, 1, 1);
		// In index mode a chapter click moves the gallery to that chapter's page position and
		// starts no activity.
		assertEquals(2, gallery.getSelectedItemPosition());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back from page selection goes to TermsActivity.
		next(a, TermsActivity.class);
		assertTrue(a.isFinishing());
	}

	@Test
	public void lastListEntryOpensHelpPagesInTheBooksColour() throws Exception {
		// the sample book's colour, then a book without backgroundColor: the default white
		String[][] books = { {}, { "backgroundColor=\"FFF0E0\"", "" } };
		int[] colours = { 0xFFFFF0E0, 0xFFFFFFFF };
		for (int b = 0; b < books.length; b++) {
			Activity a = pageSelection(books[b]);
			ListView list = (ListView) a.findViewById(R.id.listView);
			// The help entry is the last row of the chapter list.
			int last = list.getAdapter().getCount() - 1;
			assertEquals("Help", ((Chapter) list.getAdapter().getItem(last)).name);
			list.performItemClick(null, last, last);
			Activity help = Robolectric.buildActivity(HelpActivity.class, next(a, HelpActivity.class)).setup().get();
			ListView pages = (ListView) help.findViewById(R.id.listView);
			// The help screen takes the book's background colour, or white when the manifest has
			// none.
			assertEquals(colours[b], ((ColorDrawable) help.findViewById(R.id.helpParentView).getBackground()).getColor());
			assertEquals(2, pages.getAdapter().getCount());
			ImageView page = (ImageView) ((ViewGroup) pages.getAdapter().getView(1, null, pages)).getChildAt(0);
			assertTrue(((BitmapDrawable) page.getDrawable()).getBitmap() != null);
		}
		// a help page whose image the book lacks leaves an empty row
		Intent missing = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)
				.putStringArrayListExtra(Constants.IMAGE_URL_LIST, new java.util.ArrayList<>(java.util.Arrays.asList("help/none.jpg")));
		ListView rows = (ListView) Robolectric.buildActivity(HelpActivity.class, missing).setup().get().findViewById(R.id.listView);
		assertEquals(null, ((ImageView) ((ViewGroup) rows.getAdapter().getView(0, null, rows)).getChildAt(0)).getDrawable());
	}

	private static int openFiles() {
		// Counts the entries in /proc/self/fd, one per file descriptor the process has open.
		return new File("/proc/self/fd").list().length;
	}

	/** Starts the call in a thread of its own, so that a hang shows as a timeout. */
	private static <T> FutureTask<T> started(java.util.concurrent.Callable<T> call) {
		// The thread is a daemon, so a call that never returns cannot keep the JVM running after
		// the test.
		FutureTask<T> task = new FutureTask<T>(call);
		Thread t = new Thread(task);
		t.setDaemon(true);
		t.start();
		return task;
	}

	@Test
	public void bookReadsGiveBackTheirFilesAndTheAssetLock() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The first reads come before the count is taken, so anything opened once on first use is
		// in the baseline.
		pl.evrelia.mbook.task.view.Utils.loadAssets(c, book("assets.bin"));
		pl.evrelia.mbook.task.view.Utils.getAssetAsByteArray(c, "manifest.xml");
		pl.evrelia.mbook.task.view.Utils.getAssetFileDescriptor(c, "media_sound.mp3");
		// Twenty rounds that each leaked a descriptor would end above this baseline plus the
		// tolerance of 5.
		int open = openFiles();
		for (int i = 0; i < 20; i++) {
			assertTrue(pl.evrelia.mbook.task.view.Utils.getAssetAsByteArray(c, "manifest.xml").length > 0);
			// Deleting the cached copy makes the first of the next two calls copy the asset again.
			pl.evrelia.mbook.task.view.Utils.deleteCacheFile(c, "media_sound.mp3");
			for (int k = 0; k < 2; k++) // copied to the cache, then read from it
				assertTrue(pl.evrelia.mbook.task.view.Utils.getAssetFileDescriptor(c, "media_sound.mp3").valid());
		}
		assertTrue(openFiles() < open + 5);

		// a full disk while a video is copied to the cache
		Files.createSymbolicLink(new File(c.getCacheDir(), "media_clip.mp4").toPath(), new File("/dev/full").toPath());
		int permits = pl.evrelia.mbook.task.view.Utils.semaphore.availablePermits();
		try {
			pl.evrelia.mbook.task.view.Utils.copyAssetToCacheAndGetURI(c, "media_clip.mp4");
			fail();
		} catch (IOException expected) {
		}
		// A failed copy must give back the permit it took; if it did not, the count would be one
		// lower.
		assertEquals(permits, pl.evrelia.mbook.task.view.Utils.semaphore.availablePermits());

		// streams hold the lock while another thread waits for its own: other reads go on
		java.util.List<InputStream> held = new java.util.ArrayList<InputStream>();
		// Streams from getAsset are kept open until no permits are left.
		while (pl.evrelia.mbook.task.view.Utils.semaphore.availablePermits() > 0)
			held.add(pl.evrelia.mbook.task.view.Utils.getAsset(c, "manifest.xml"));
		// This call has to wait for a permit, and the loop below polls for up to 5 s until it is
		// queued.
		FutureTask<InputStream> waiter = started(() -> pl.evrelia.mbook.task.view.Utils.getAsset(c, "help.xml"));
		for (int i = 0; i < 500 && !pl.evrelia.mbook.task.view.Utils.semaphore.hasQueuedThreads(); i++)
			Thread.sleep(10);
		// The byte-array read must finish within 5 s even with no permits free and a thread
		// waiting.
		assertTrue(started(() -> pl.evrelia.mbook.task.view.Utils.getAssetAsByteArray(c, "help.xml")).get(5, TimeUnit.SECONDS).length > 0);
		// Closing the held streams frees permits, so the waiting call can return its stream, which
		// is then closed.
		for (InputStream is : held)
			is.close();
		waiter.get(5, TimeUnit.SECONDS).close();
	}
}
