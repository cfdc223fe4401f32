/*
 * Drives the classic shelf activity under Robolectric against the TestBooks server. It covers
 * refreshing the remote list, downloading and updating, opening, deleting and switching storage.
 * An action that changes the shelf makes the activity start a fresh copy of itself and finish, so
 * restarted() builds a new activity from that next started intent. Network work runs on other
 * threads, so waitFor polls while draining the main looper, and yes() and credentials() answer the
 * dialogs in the order the shelf shows them.
 */
package pl.evrelia.mbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import pl.evrelia.mbook.macmillan.R;

/** The classic shelf, started by an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfActivityTest {

	private static final String PASSWORD = "shelf-2024";

	/**
	 * The app's private files folder, where the tests plant book files and check for downloads and
	 * the remote list.
	 */
	private final File files = RuntimeEnvironment.getApplication().getFilesDir();

	private static BookShelfActivity shelf(Intent intent) throws Exception {
		TestBooks.server(); // before the shelf class reads its addresses
		return Robolectric.buildActivity(BookShelfActivity.class, intent).setup().get();
	}

	private static BookShelfActivity shelf() throws Exception {
		return shelf(new Intent(RuntimeEnvironment.getApplication(), BookShelfActivity.class));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 400 times at 50 ms, about 20 seconds, idling the main looper each round so
		// posted callbacks run. The final assert fails the test on timeout.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The shelf the activity started in its place (restart). */
	private static BookShelfActivity restarted(Activity a) throws Exception {
		// getNextStartedActivity consumes the recorded intent, so each start can be read only
		// once.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(BookShelfActivity.class.getName(), next.getComponent().getClassName());
		return shelf(next);
	}

	private static BookShelfItemView item(Activity a, int index) {
		// Items are the children of the shelf's linearLayout, in list order.
		return (BookShelfItemView) ((LinearLayout) a.findViewById(R.id.linearLayout)).getChildAt(index);
	}

	private static int count(Activity a) {
		return ((LinearLayout) a.findViewById(R.id.linearLayout)).getChildCount();
	}

	private static void yes() {
		// Presses the positive button of the newest alert, then idles the looper so the dialogs or
		// work the click posts can run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the Wi-Fi question and fills in the credentials dialog. */
	private static void credentials(String password) {
		yes();
		// The latest dialog after yes() is the credentials form, so these two steps must stay in
		// this order.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.usernameEditText)).setText("reader");
		((EditText) d.findViewById(R.id.passwordEditText)).setText(password);
		// updateButton submits the form and starts the request on another thread.
		d.findViewById(R.id.updateButton).performClick();
	}

	/** Refresh with good credentials; returns the restarted shelf with the list. */
	private static BookShelfActivity refreshed() throws Exception {
		final BookShelfActivity a = shelf();
		a.findViewById(R.id.refreshButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		credentials(PASSWORD);
		// The shelf finishes only once the list has been stored and the restart started, so
		// finishing signals a successful refresh.
		waitFor(() -> a.isFinishing());
		return restarted(a);
	}

	/** Presses the button of the only item, answers the dialogs and waits for the book file. */
	private BookShelfActivity download(BookShelfActivity a, int button) throws Exception {
		item(a, 0).findViewById(button).performClick();
		credentials(PASSWORD);
		// Waits for a showing alert titled with the success message; an error dialog never
		// matches, so the wait times out and fails.
		waitFor(() -> {
			AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
			return done != null && done.isShowing() && "Publication downloaded.".equals(shadowOf(done).getTitle().toString());
		});
		// The book is stored as its id plus .bin, the name getLocalBooks looks for.
		assertTrue(new File(files, "samplebook.bin").exists());
		// Dismissing the success dialog comes before the restart that restarted() picks up.
		yes();
		return restarted(a);
	}

	@Test
	public void refreshWithGoodCredentialsListsRemoteBooks() throws Exception {
		BookShelfActivity a = refreshed();
		assertEquals(1, count(a));
		BookShelfItemView item = item(a, 0);
		assertEquals("Sample Book", ((TextView) item.findViewById(R.id.titleTextView)).getText().toString());
		assertNotNull(item.findViewById(R.id.imageView).getBackground());
		// One remote book that is not yet local: the download button is shown and delete is
		// hidden.
		assertEquals(View.VISIBLE, item.findViewById(R.id.downloadButton).getVisibility());
		assertEquals(View.GONE, item.findViewById(R.id.deleteButton).getVisibility());
	}

	@Test
	public void refreshWithWrongCredentialsShowsError() throws Exception {
		TestBooks.restartServer();
		BookShelfActivity a = shelf();
		a.findViewById(R.id.refreshButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		credentials("wrong");
		// A wrong password ends in an alert titled Error!, and no remote list file is written.
		waitFor(() -> "Error!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertFalse(new File(files, Utils.REMOTE_BOOKS_FILE).exists());
	}

	@Test
	public void downloadStoresTheBookAndShowsItLocal() throws Exception {
		BookShelfActivity a = download(refreshed(), R.id.downloadButton);
		assertEquals(1, count(a));
		assertEquals(View.GONE, item(a, 0).findViewById(R.id.downloadButton).getVisibility());
		assertEquals(View.VISIBLE, item(a, 0).findViewById(R.id.deleteButton).getVisibility());
	}

	@Test
	public void olderLocalCopyShowsUpdateWhichDownloadsAgain() throws Exception {
		// The planted local copy has packageVersion 0.9.9 in place of 1.0.0, making it older than
		// the server's copy, so the item offers an update.
		TestBooks.sampleBook(new File(files, "samplebook.bin"), "packageVersion=\"1.0.0\"", "packageVersion=\"0.9.9\"");
		BookShelfActivity a = refreshed();
		assertEquals(View.VISIBLE, item(a, 0).findViewById(R.id.updateButton).getVisibility());
		a = download(a, R.id.updateButton);
		assertEquals(View.GONE, item(a, 0).findViewById(R.id.updateButton).getVisibility());
	}

	@Test
	public void openStartsSplashOrAsksForAnUpdate() throws Exception {
		File book = TestBooks.sampleBook(new File(files, "samplebook.bin"));
		BookShelfActivity a = shelf();
		// Tapping a readable book starts SplashActivity with the book file's absolute path.
		item(a, 0).performClick();
		Intent splash = shadowOf(a).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		assertEquals(book.getAbsolutePath(), splash.getStringExtra(SplashActivity.ASSETS_PATH_KEY));

		// With formatVersion 7 in place of 1, a tap starts nothing and asks first. yes() then
		// opens the updates address from the mbook.updates property, or its default.
		TestBooks.sampleBook(book, "formatVersion=\"1\"", "formatVersion=\"7\"");
		a = shelf();
		item(a, 0).performClick();
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		yes();
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(System.getProperty("mbook.updates", "https://updates.example/books"), browser.getDataString());
	}

	@Test
	public void deleteRemovesTheBook() throws Exception {
		// The planted manifest gains a title and a thumbnail, so the item shows both before it is
		// deleted.
		File book = TestBooks.sampleBook(new File(files, "samplebook.bin"), "packageId=", "title=\"Local\" thumbnail=\"images/photo1.jpg\" packageId=");
		BookShelfActivity a = shelf();
		assertEquals("Local", ((TextView) item(a, 0).findViewById(R.id.titleTextView)).getText().toString());
		assertNotNull(item(a, 0).findViewById(R.id.imageView).getBackground());
		item(a, 0).findViewById(R.id.deleteButton).performClick();
		// The first yes confirms the deletion and the second dismisses the next alert, before the
		// restart.
		yes();
		assertFalse(book.exists());
		yes();
		assertEquals(0, count(restarted(a)));
	}

	@Test
	public void storageButtonTogglesTheFolder() throws Exception {
		// External storage is reported as mounted so the storage button can switch folders. The
		// book exists only in the files folder, so the count changes after one switch and returns
		// after switching back.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestBooks.sampleBook(new File(files, "samplebook.bin"));
		BookShelfActivity a = shelf();
		int before = count(a);
		a.findViewById(R.id.sdcardButton).performClick();
		BookShelfActivity b = restarted(a);
		assertNotEquals(before, count(b));
		b.findViewById(R.id.sdcardButton).performClick();
		assertEquals(before, count(restarted(b)));
	}
}
