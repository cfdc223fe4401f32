/*
 * Robolectric tests that open the packed sample book the way a user does (splash, page selection,
 * a thumbnail) and then drive the reader with made-up touches, button clicks, key events and menu
 * items. `drawn` finds where a page image lands by drawing the view into a shadow canvas and
 * parsing its text description, and it tells the page JPEGs apart by byte count. `shown` polls
 * `drawn` while pages load in the background. The `ZoomButtons` shadow keeps the newest zoom
 * controller, so tests can press zoom-in on whichever view made it last. Each tappable area, the
 * image viewer and the media player (including intro mode) are checked through the intents they
 * start and the views they show.
 */
package pl.evrelia.mbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.VideoView;
import android.widget.ZoomButtonsController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowZoomButtonsController;

import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.task.NativeInteractionActivity;

/** Reading spreads, tappable areas, the image viewer and the player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTest.ZoomButtons.class)
public class ReaderTest {

	/** Robolectric's zoom buttons have no controls; these calls do nothing, and the last buttons made can be pressed. */
	@Implements(ZoomButtonsController.class)
	public static class ZoomButtons extends ShadowZoomButtonsController {
		/**
		 * Set on every construction and never reset, so it holds the controller of the most
		 * recently built view, whichever test or activity built it.
		 */
		static ZoomButtons last;
		/**
		 * Replaces the real constructor; nothing else is set up, so only the recorded instance and
		 * the empty methods below are used.
		 */
		@Implementation protected void __constructor__(View owner) { last = this; }
		@Implementation protected void setZoomSpeed(long speed) {}
		@Implementation protected void setZoomInEnabled(boolean enabled) {}
		@Implementation protected void setZoomOutEnabled(boolean enabled) {}
		@Implementation protected void setVisible(boolean visible) {}
		/**
		 * Always reports the buttons as hidden, whatever setVisible was given.
		 */
		@Implementation protected boolean isVisible() { return false; }
	}

	/**
	 * Matches each drawn bitmap in the shadow canvas text: group 1 is the optional byte count,
	 * groups 2 and 3 are x and y, group 4 is the height and group 5 is the width. The number
	 * groups accept minus signs, dots and E so that forms like 1.5E2 parse.
	 */
	private static final Pattern DRAWN = Pattern.compile("Bitmap (?:for (\\d+) bytes )?at \\(([-\\d.E]+),([-\\d.E]+)\\) with height=([-\\d.E]+) and width=([-\\d.E]+)");

	/** Where the view draws the sample book's file (any image for null): left, top, width, height; null when not drawn. */
	static float[] drawn(View v, String file) {
		// Runs pending main-looper work (layout, posted invalidates) so the drawing shows the
		// current state.
		shadowOf(Looper.getMainLooper()).idle();
		// A bitmap the size of the view; the shadow of this canvas records every draw call as
		// text.
		Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		Matcher m = DRAWN.matcher(shadowOf(canvas).getDescription());
		float[] r = null;
		// Keeps the last match, so when several bitmaps qualify the one drawn last wins. With a
		// file given, a bitmap counts only if its byte count equals that file's length on disk;
		// bitmaps drawn without a byte count never match. The result swaps groups 4 and 5 so that
		// width comes before height.
		while (m.find())
			if (file == null || m.group(1) != null && Long.parseLong(m.group(1)) == new File("stubs/book/sample/" + file).length())
				r = new float[] { Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3)), Float.parseFloat(m.group(5)), Float.parseFloat(m.group(4)) };
		// Null when no bitmap matched, for example after the page has moved off screen.
		return r;
	}

	/** Waits (up to 10 s) for the page loader until the file is drawn. */
	static float[] shown(View v, String file) throws InterruptedException {
		// At most 100 polls 100 ms apart; each call to drawn also idles the main looper, so posted
		// page loads get to finish.
		for (int i = 0; i < 100 && drawn(v, file) == null; i++)
			Thread.sleep(100);
		// Drawn once more after the loop so that a timeout still ends in a failed assertion rather
		// than a silent null.
		float[] r = drawn(v, file);
		assertNotNull(file + " drawn", r);
		return r;
	}

	/**
	 * Sends DOWN, then five MOVEs 40 ms apart at even fifths of the way, then UP at 400 ms. For
	 * example, 100→130 moves through 106, 112, 118, 124, 130. Equal start and end points make a
	 * 400 ms tap.
	 */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x1, y1, 0));
		// Runs the handlers the gesture posted, such as a page turn or an activity start.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the page image at a point given in the book's page units (structure.xml page_size). */
	static void tap(BookView bv, String page, int x, int y) throws InterruptedException {
		float[] r = shown(bv, page);
		// Scales page units to screen pixels using the drawn rectangle. Example: a page drawn at
		// left 0 and 480 px wide, in a book 960 units wide, puts x=450 at 0 + 450*480/960 = 225
		// px.
		float sx = r[0] + x * r[2] / bv.getBookContent().getWidth(), sy = r[1] + y * r[3] / bv.getBookContent().getHeight();
		drag(bv, sx, sy, sx, sy);
	}

	/**
	 * Depth-first search that returns the first Gallery under v, or null when there is none.
	 */
	private static Gallery gallery(View v) {
		if (v instanceof Gallery)
			return (Gallery) v;
		// The instanceof test in the loop condition ends the loop at once for views that are not
		// groups.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (gallery(((ViewGroup) v).getChildAt(i)) != null)
				return gallery(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/**
	 * Packs the sample book with the given manifest edits, creates (but does not start) the splash
	 * activity for it, and returns the intent it started next, or null when it started nothing.
	 */
	static Intent splash(String... manifestEdits) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File book = TestBooks.sampleBook(new File(app.getFilesDir(), "sample.bin"), manifestEdits);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)
				.putExtra(SplashActivity.ASSETS_PATH_KEY, book.getPath())).create().get();
		return shadowOf(splash).getNextStartedActivity();
	}

	/** Opens the sample book as the user does: splash, page selection, a page thumbnail. */
	static ActivityController<MBookActivity> open(int thumbnail) throws Exception {
		// setup() creates, starts and resumes page selection, so its gallery is filled before the
		// click.
		PageSelectionActivity selection = Robolectric.buildActivity(PageSelectionActivity.class, splash()).setup().get();
		// The thumbnail index is passed as both position and id.
		gallery(selection.getWindow().getDecorView()).performItemClick(null, thumbnail, thumbnail);
		// visible() attaches the window, which gives the book view a size; drawn needs that size
		// to make its canvas.
		return Robolectric.buildActivity(MBookActivity.class, shadowOf(selection).getNextStartedActivity()).setup().visible();
	}

	/**
	 * Fails when the next started activity is of another class; a null intent fails with an
	 * exception.
	 */
	static Intent next(android.app.Activity a, Class<?> started) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(started.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Taps the area with two photos on page 2 and picks the second from the chooser. */
	static Intent pickPhotoTwo(MBookActivity a) throws InterruptedException {
		// Page point (450, 100) on page 2 falls in the sample book's area that holds two photos.
		tap((BookView) a.findViewById(R.id.bookView), "pages/p2s.jpg", 450, 100);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser lists the titles in the order of the area's images.
		assertEquals(Arrays.asList("Photo one", "Photo two"), Arrays.asList(shadowOf(chooser).getItems()));
		shadowOf(chooser).clickOnItem(1);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void readsSpreadsTurnsPagesAndGoesToPageSelection() throws Exception {
		// Thumbnail index 1 opens page 2.
		ActivityController<MBookActivity> c = open(1);
		MBookActivity a = c.get();
		BookView bv = a.findViewById(R.id.bookView);
		// thumbnail 1 is page 2: its small JPEG fills the portrait screen, page 3 waits right of it
		float[] p2 = shown(bv, "pages/p2s.jpg");
		assertArrayEquals(new float[] { 0, bv.getWidth() }, new float[] { p2[0], p2[2] }, 0.5f);
		assertEquals(bv.getWidth(), shown(bv, "pages/p3s.jpg")[0], 0.5f);
		// two short drags toward the previous spread, each too short to turn, do not add up to a turn
		drag(bv, 100, 200, 130, 200);
		// Each drag starts from its own DOWN; 30 px and then 25 px must not add up to one 55 px
		// drag.
		drag(bv, 100, 200, 125, 200);
		assertEquals(0, shown(bv, "pages/p2s.jpg")[0], 0.5f);

		a.findViewById(R.id.nextPageView).performClick();
		// drawn and not shown: after the button the already loaded page 3 sits at the left edge at
		// once.
		assertEquals(0, drawn(bv, "pages/p3s.jpg")[0], 0.5f);
		// A 200 px drag to the left turns forward to page 4, and page 3 leaves the screen.
		drag(bv, 250, 200, 50, 200);
		assertEquals(0, shown(bv, "pages/p4s.jpg")[0], 0.5f);
		assertNull(drawn(bv, "pages/p3s.jpg"));
		a.findViewById(R.id.prevPageView).performClick();
		assertEquals(0, shown(bv, "pages/p3s.jpg")[0], 0.5f);

		shadowOf(a).clickMenuItem(R.id.menuItemGoToPage);
		Intent selection = shadowOf(a).getNextStartedActivity();
		assertEquals(PageSelectionActivity.class.getName(), selection.getComponent().getClassName());
		// The page selection screen gets the current page, 3.
		assertEquals(3, selection.getIntExtra(PageSelectionActivity.PAGE_NUMBER_KEY, 0));
		// The back key from the reader also opens page selection.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(PageSelectionActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		c.destroy();
	}

	/** Zoom is capped (3 on small screens), so the tiny sample pages leave room to zoom only on a tiny screen. */
	@Test
	@Config(qualifiers = "w160dp-h240dp")
	public void zoomsInAndBackToTheDefaultView() throws Exception {
		ActivityController<MBookActivity> c = open(1);
		MBookActivity a = c.get();
		BookView bv = a.findViewById(R.id.bookView);
		a.findViewById(R.id.nextPageView).performClick();
		float[] fit = shown(bv, "pages/p3s.jpg");
		// One zoom-in step scales the page by 1.05; for example, a 150 px wide page becomes 157.5
		// px.
		ZoomButtons.last.simulateZoomInButtonClick();
		float[] zoomed = drawn(bv, "pages/p3s.jpg");
		assertEquals(fit[2] * 1.05f, zoomed[2], 0.5f);
		// A 50 px drag to the right on the zoomed page pans it right by more than 30 px.
		drag(bv, 10, 100, 60, 100);
		assertTrue(drawn(bv, "pages/p3s.jpg")[0] > zoomed[0] + 30);
		// The default view undoes the zoom and shows page 2 again at the fitted width from before
		// zooming.
		shadowOf(a).clickMenuItem(R.id.menuItemDefaultView);
		float[] p2 = shown(bv, "pages/p2s.jpg");
		assertArrayEquals(new float[] { 0, fit[2] }, new float[] { p2[0], p2[2] }, 0.5f);
		c.destroy();
	}

	@Test
	@Config(qualifiers = "w600dp-h1000dp")
	public void bigScreenShowsBigJpegs() throws Exception {
		ActivityController<MBookActivity> c = open(1);
		BookView bv = c.get().findViewById(R.id.bookView);
		// On this larger screen the reader draws the full-size p2.jpg instead of p2s.jpg.
		assertEquals(0, shown(bv, "pages/p2.jpg")[0], 0.5f);
		c.destroy();
	}

	@Test
	public void tappingAnAreaWithSeveralImagesOffersThemByTitle() throws Exception {
		ActivityController<MBookActivity> c = open(1);
		Intent viewer = pickPhotoTwo(c.get());
		assertEquals(ImageActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(Arrays.asList("images/photo1.jpg", "images/photo2.jpg"), viewer.getStringArrayListExtra(Constants.IMAGE_URL_LIST));
		assertEquals(Arrays.asList("Photo one", "Photo two"), viewer.getStringArrayListExtra(Constants.IMAGE_TITLE_LIST));
		// The start index is the item chosen in the chooser, here the second.
		assertEquals(1, viewer.getIntExtra(Constants.IMAGE_START_INDEX, -1));
		c.destroy();
	}

	@Test
	public void eachKindOfAreaDoesItsAction() throws Exception {
		ActivityController<MBookActivity> c = open(1);
		MBookActivity a = c.get();
		BookView bv = a.findViewById(R.id.bookView);
		String p2 = "pages/p2s.jpg";
		tap(bv, p2, 150, 100); // _image with one photo: no chooser
		assertEquals(Arrays.asList("images/photo1.jpg"), next(a, ImageActivity.class).getStringArrayListExtra(Constants.IMAGE_URL_LIST));
		tap(bv, p2, 450, 250); // _zoom's second frame opens its second photo
		Intent zoom = next(a, ImageActivity.class);
		assertEquals(Arrays.asList("images/photo2.jpg", "images/photo3.jpg"), zoom.getStringArrayListExtra(Constants.IMAGE_URL_LIST));
		assertEquals(1, zoom.getIntExtra(Constants.IMAGE_START_INDEX, -1));
		tap(bv, p2, 150, 400); // _link to a web address
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://www.example.com"), web.getData());
		tap(bv, p2, 150, 700); // _audio
		Intent audio = next(a, VideoPlayer.class);
		assertEquals("media_sound.mp3", audio.getStringExtra(Constants.VIDEO_URL));
		assertFalse(audio.getBooleanExtra(Constants.IS_VIDEO, true));
		tap(bv, p2, 450, 700); // _flash: the task group of chapters.xml that holds the task
		next(a, NativeInteractionActivity.class);
		// taskList and currentTaskIndex are static fields of the task activity, read here without
		// starting it.
		assertEquals(Arrays.asList("tasks/task1.xml", "tasks/task2.xml", "tasks/task3.xml", "tasks/task4.xml", "tasks/task5.xml"), NativeInteractionActivity.taskList);
		assertEquals(0, NativeInteractionActivity.currentTaskIndex);
		tap(bv, p2, 450, 400); // _link to page id 103
		assertEquals(0, shown(bv, "pages/p3s.jpg")[0], 0.5f);
		tap(bv, "pages/p3s.jpg", 300, 400); // _plink to page id 101
		assertEquals(0, shown(bv, "pages/p1s.jpg")[0], 0.5f);
		tap(bv, "pages/p1s.jpg", 300, 400); // no area there
		// Null means a tap outside every area started nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		c.destroy();
	}

	@Test
	public void playerPlaysTheMovieFromTheCacheAndLeavesWhenDone() throws Exception {
		ActivityController<MBookActivity> c = open(1);
		MBookActivity a = c.get();
		// Page point (450, 550) on page 2 is the movie area.
		tap((BookView) a.findViewById(R.id.bookView), "pages/p2s.jpg", 450, 550);
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, next(a, VideoPlayer.class)).setup().get();
		// The reader is destroyed only after the player is set up, so the player must not depend
		// on it afterwards.
		c.destroy();
		// The player copies media/clip.mp4 into its cache as media_clip.mp4 and plays that copy.
		File cached = new File(player.getCacheDir(), "media_clip.mp4");
		assertArrayEquals(Files.readAllBytes(new File("stubs/book/sample/media/clip.mp4").toPath()), Files.readAllBytes(cached.toPath()));
		VideoView video = player.findViewById(R.id.videoPlayer);
		assertEquals(Uri.fromFile(cached).toString(), shadowOf(video).getVideoURIString());
		assertEquals(View.GONE, player.findViewById(R.id.audioIcon).getVisibility());
		// The completion listener gets no player object; on completion the player finishes without
		// starting anything.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
		assertNull(shadowOf(player).getNextStartedActivity());
	}

	@Test
	public void playerShowsTheAudioIconBackLeavesAndIntroGoesToPageSelection() throws Exception {
		ActivityController<MBookActivity> c = open(1);
		MBookActivity a = c.get();
		tap((BookView) a.findViewById(R.id.bookView), "pages/p2s.jpg", 150, 700);
		VideoPlayer audio = Robolectric.buildActivity(VideoPlayer.class, next(a, VideoPlayer.class)).setup().get();
		c.destroy();
		assertEquals(View.VISIBLE, audio.findViewById(R.id.audioIcon).getVisibility());
		audio.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(audio.isFinishing());
		assertNull(shadowOf(audio).getNextStartedActivity());

		// Each pair is search then replacement: the first onChapterClick= in manifest.xml gains an
		// introVid attribute, so the splash starts the player in intro mode with that movie.
		Intent intro = splash("onChapterClick=", "introVid=\"media/clip.mp4\" onChapterClick=");
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intro).setup().get();
		shadowOf((VideoView) player.findViewById(R.id.videoPlayer)).getOnCompletionListener().onCompletion(null);
		Intent selection = next(player, PageSelectionActivity.class);
		// Page selection is started with FLAG_ACTIVITY_CLEAR_TOP.
		assertTrue((selection.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(player.isFinishing());
		// the back key in intro mode opens page selection once
		VideoPlayer back = Robolectric.buildActivity(VideoPlayer.class, intro).setup().get();
		// DOWN and UP of one back press must start page selection only once, as the null check
		// below proves.
		back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		next(back, PageSelectionActivity.class);
		assertNull(shadowOf(back).getNextStartedActivity());
	}

	@Test
	public void imageViewerShowsTheChosenImageSwipesAndZooms() throws Exception {
		ActivityController<MBookActivity> c = open(1);
		Intent intent = pickPhotoTwo(c.get());
		c.destroy();
		// visible() gives the ZoomView a size, which drawn needs for its canvas.
		ZoomView z = Robolectric.buildActivity(ImageActivity.class, intent).setup().visible().get().findViewById(R.id.zoomView);
		// photo2.jpg is 320x300 and photo1.jpg 320x240: each is fitted to the screen width
		float[] two = drawn(z, null);
		// Fitted to width: on a 480 px wide view, photo2 becomes 480 by 480*300/320 = 450 px.
		assertArrayEquals(new float[] { z.getWidth(), z.getWidth() * 300f / 320 }, new float[] { two[2], two[3] }, 0.5f);
		// The leftward swipe brings up photo1.jpg, the other image in the list.
		drag(z, 300, 200, 20, 200);
		float[] one = drawn(z, null);
		assertArrayEquals(new float[] { z.getWidth(), z.getWidth() * 240f / 320 }, new float[] { one[2], one[3] }, 0.5f);
		// The newest zoom controller here belongs to this ZoomView.
		ZoomButtons.last.simulateZoomInButtonClick();
		assertEquals(one[2] * 1.05f, drawn(z, null)[2], 0.5f);
	}
}
