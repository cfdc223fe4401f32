/*
 * Tests the reader's options menu, its on-screen icon menu and the actions behind them, under
 * Robolectric with ReaderTest's zoom button shadow. openReader loads the sample book through
 * SplashActivity before building MBookActivity, so every test starts with a book in place.
 * iconMenu and pick drive the IconContextMenu dialog by row title. Work that runs in the
 * background is awaited by waitFor, which sleeps and drains the main looper until a condition
 * holds.
 */
package pl.evrelia.mbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.Window;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import pl.evrelia.mbook.log.SendLogActivity;
import pl.evrelia.mbook.macmillan.R;

/** The reader's menus and their actions: settings, save page, send log. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTest.ZoomButtons.class)
public class MenusTest {

	/** Loads the sample book as SplashActivity does, then opens the reader with the given intent. */
	static MBookActivity openReader(Intent intent) throws Exception {
		File book = TestBooks.sampleBook(new File("target/menus/book.bin"));
		// Only create() is run on the splash activity; the rest of its lifecycle never runs.
		Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra(SplashActivity.ASSETS_PATH_KEY, book.getPath())).create();
		// pageNumber is a static field, so it is set before each reader is built to keep one
		// test's page from carrying into the next.
		BookView.pageNumber = -1000;
		return Robolectric.buildActivity(MBookActivity.class, intent).setup().get();
	}

	/** Clicks the on-screen menu button and returns the titles of the icon menu it shows. */
	static List<String> iconMenu(MBookActivity a) {
		a.findViewById(R.id.menuButton).performClick();
		// The icon menu is the newest alert, and each adapter item is a row title, as
		// IconContextMenu's getItem returns.
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++)
			titles.add((String) items.getItem(i));
		return titles;
	}

	static void pick(MBookActivity a, String title) {
		// indexOf returns -1 for a title the menu lacks, so pick must be given a title that is
		// shown.
		int index = iconMenu(a).indexOf(title);
		// Clicking the row's position makes the menu report that row's action id to the reader.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void menusOfferWhatTheOptionsAllowAndEachItemActs() throws Exception {
		MBookActivity a = openReader(new Intent());
		List<String> allowed = Arrays.asList("Default view", "Settings", "Go to page", "Send log");
		Menu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Both menu callbacks run, so items hidden in onPreparePanel drop out; only visible titles
		// are compared, in order, with the icon menu's rows.
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				shown.add(menu.getItem(i).getTitle().toString());
		assertEquals(allowed, shown);
		assertEquals(allowed, iconMenu(a));

		BookView bv = a.findViewById(R.id.bookView);
		// zoom is read by reflection before and after a zoom-in, so the test can check that
		// Default view restores it exactly.
		float zoom = ReflectionHelpers.getField(bv, "zoom");
		bv.onZoom(true);
		assertNotEquals(zoom, ReflectionHelpers.getField(bv, "zoom"));
		pick(a, "Default view");
		assertEquals(zoom, ReflectionHelpers.getField(bv, "zoom"), 0f);

		shadowOf(a).clickMenuItem(R.id.menuItemSettings);
		IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.class.getName(), settings.intent.getComponent().getClassName());
		// Settings is started for a result with request code 0.
		assertEquals(0, settings.requestCode);

		pick(a, "Go to page");
		Intent pages = shadowOf(a).getNextStartedActivity();
		assertEquals(PageSelectionActivity.class.getName(), pages.getComponent().getClassName());
		// Go to page hands the current page to the page chooser and finishes the reader.
		assertTrue(pages.hasExtra("page_number"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void untickingZoomControlsRemovesThemWhenTheReaderComesBack() throws Exception {
		MBookActivity a = openReader(new Intent());
		BookView bv = a.findViewById(R.id.bookView);
		// A zoom controller exists at first, so the default preference shows zoom controls.
		assertNotNull(ReflectionHelpers.getField(bv, "zoomController"));
		pick(a, "Settings");
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		Settings settings = Robolectric.buildActivity(Settings.class, started.intent).setup().get();
		// The first row of the settings list is the zoom controls preference; clicking it unticks
		// it.
		settings.getListView().performItemClick(null, 0, 0);
		settings.finish();
		// Delivering the result, even RESULT_CANCELED, makes the reader rebuild its controls from
		// the stored preference.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertNull(ReflectionHelpers.getField(bv, "zoomController"));
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 100 rounds of 100 ms each, about 10 seconds.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Saves the spread shown, as the menu item does when the saveview option is on; returns the one toast. */
	static String savePage(MBookActivity a) throws Exception {
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.menuItemSavePage);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		// The progress dialog closes when saving ends, whether it succeeded or not, and exactly
		// one toast then reports the outcome.
		waitFor(() -> !progress.isShowing());
		assertEquals(1, ShadowToast.shownToastCount());
		return ShadowToast.getTextOfLatestToast();
	}

	/** Media storage that refuses new images, as when the app may not write there. */
	public static class RefusingMedia extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Every insert throws SecurityException, so a save fails at the gallery insert; the other
		 * operations do nothing.
		 */
		public Uri insert(Uri uri, ContentValues values) { throw new SecurityException("no storage"); }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void savePageStoresTheSpreadInTheGalleryOrTellsWhyNot() throws Exception {
		ShadowContentResolver media = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Fixing the id sequence makes the new image's content URI known in advance, so its bytes
		// can be captured in jpeg and decoded below.
		media.setNextDatabaseIdForInserts(0);
		media.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), jpeg);
		Intent cover = new Intent().putExtra("page_number", 1).putExtra("first_page_hack", true);
		assertEquals("The view was saved in the gallery.", savePage(openReader(cover)));
		InsertStatement image = media.getInsertStatements().get(0);
		// Exactly one insert goes to external images, carrying the display name the reader gives
		// saved views.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image.getUri());
		assertEquals("FlipBook", image.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
		// the blank 1x1 page 0 beside page 1 (60x80): the image has page 1's full height
		BufferedImage saved = ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray()));
		assertEquals("61x80", saved.getWidth() + "x" + saved.getHeight());

		Intent spread2 = new Intent().putExtra("page_number", 2).putExtra("first_page_hack", true);

		// Registering the refusing provider for the media authority makes the second save fail,
		// and its toast says so.
		Robolectric.setupContentProvider(RefusingMedia.class, MediaStore.AUTHORITY);
		assertEquals("The view could not be saved.", savePage(openReader(spread2)));
	}

	@Test
	public void sendLogHandsTheLogToASendChooser() throws Exception {
		MBookActivity a = openReader(new Intent());
		pick(a, "Send log");
		// The Send log item starts SendLogActivity; it is built from that intent and run until it
		// finishes.
		SendLogActivity s = Robolectric.buildActivity(SendLogActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		waitFor(s::isFinishing);
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The chooser wraps the send intent, and its text is the whole logcat dump from this
		// environment, with readLog ending each line in a newline.
		assertEquals("--------- beginning of main\n", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
