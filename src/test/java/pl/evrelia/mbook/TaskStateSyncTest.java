/*
 * Tests syncing the enciphered task-state file between the device and Dropbox or Box.net. A local
 * Dropbox server and a Box root folder, both set through system properties, share one temp
 * directory that stands for the cloud. Each sync test opens the reader on the sample book, writes
 * a local task state, picks a service from the menu, answers its sign-in activity, feeds the
 * result back to the reader, and waits for the toast that reports upload, download or no change.
 * Which copy wins is decided by the files' modification times. Other tests check that deciphering
 * depends on the user name, that a failed Box sign-in is reported, and that the Dropbox sign-in
 * thread stops when its page is destroyed.
 */
package pl.evrelia.mbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.box.androidlib.activities.BoxAuthentication;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import pl.evrelia.mbook.cipher.TaskStateCipher;
import pl.evrelia.mbook.dropbox.DropboxAuthActivity;
import pl.evrelia.mbook.dropbox.UpdateTaskState;
import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.task.node.Task;
import stub.dropbox.DropboxServer;

/** Task-state sync with Dropbox and Box.net, started from the reader's menu. */
@RunWith(RobolectricTestRunner.class)
public class TaskStateSyncTest {

	/**
	 * A format template: %s becomes the item's value, for example "remote" in remoteState.
	 */
	static final String STATE = "<TaskStates packageId=\"samplebook\" packageVersion=\"1.0.0\" formatVersion=\"1\" productCode=\"AAAAAA\">"
			+ "<TaskState taskId=\"task1\" state=\"checked\"><Item id=\"b1\" value=\"%s\" state=\"checked\"/></TaskState></TaskStates>";

	/**
	 * JUnit makes a new test instance for each test, so each test gets a fresh server, stopped in
	 * stopServices.
	 */
	DropboxServer dropbox = new DropboxServer();
	File cloud;
	ActivityController<MBookActivity> reader;
	MBookActivity a;

	@Before
	public void startServices() throws Exception {
		cloud = Files.createTempDirectory("cloud").toFile();
		// Port 0 is passed to start; its return value is appended as the port of the server
		// address the app reads.
		System.setProperty("dropbox.server", "127.0.0.1:" + dropbox.start(0, cloud));
		// Box works on the same directory; its copy sits in the mbook subfolder.
		System.setProperty("box.root", cloud.getPath());
	}

	void openReader() throws Exception {
		// The user name the cipher works with; cipherRoundTripNeedsTheUsersName shows that another
		// name cannot decipher.
		SplashActivity.setUsername("Anna Lee");
		File book = TestBooks.sampleBook(new File("target/sync/book.bin"));
		Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra(SplashActivity.ASSETS_PATH_KEY, book.getPath())).setup();
		BookView.pageNumber = -1000;
		// The reader is built with no intent after the splash has run for the book.
		reader = Robolectric.buildActivity(MBookActivity.class).setup();
		a = reader.get();
		// the state a task saved on this device
		write(new File(a.getFilesDir(), "samplebooktask1.bin.state"), "<TaskState taskId=\"task1\" state=\"normal\">"
				+ "<Item id=\"b1\" value=\"local\" state=\"normal\"/></TaskState>");
	}

	@After
	public void stopServices() {
		dropbox.stop();
	}

	@Test
	public void dropboxUploadsLocalStateWhenNoRemoteCopy() throws Exception {
		openReader();
		syncWithDropbox();
		assertEquals(a.getString(R.string.file_uploaded), ShadowToast.getTextOfLatestToast());
		// The cloud copy is enciphered; deciphered, it holds the local value.
		assertTrue(decipher(a, new File(cloud, "samplebook.bin.state")).contains("value=\"local\""));
	}

	@Test
	public void newerCopyWinsByWhenTheStateLastChanged() throws Exception {
		// The same scenario runs for Dropbox and then for Box, each time with the reader reopened.
		for (boolean box : new boolean[] { false, true }) {
			openReader();
			File remote = new File(cloud, box ? "mbook/samplebook.bin.state" : "samplebook.bin.state");
			remote.getParentFile().mkdirs();
			// answers given here an hour ago; the other device saved two hours ago, then 10 minutes ago
			new File(a.getFilesDir(), "samplebooktask1.bin.state").setLastModified(System.currentTimeMillis() - 3600000);
			// The remote copy is 2 h old and the local copy 1 h old, so local is newer and is
			// uploaded.
			remoteState(remote, 7200000);
			sync(box);
			assertEquals(a.getString(R.string.file_uploaded), ShadowToast.getTextOfLatestToast());
			assertTrue(decipher(a, remote).contains("value=\"local\""));
			// Now the remote copy is only 10 min old, newer than the local one, so it is
			// downloaded.
			remoteState(remote, 600000);
			sync(box);
			assertEquals(a.getString(R.string.file_downloaded), ShadowToast.getTextOfLatestToast());
			// Reads the downloaded state back through the task code.
			assertEquals("remote", Task.loadState(a, "task1").get("b1").getValue());
		}
	}

	@Test
	public void dropboxComparesDatesAndShowsServerErrors() throws Exception {
		openReader();
		// equal dates: nothing to synchronize
		File remote = new File(cloud, "samplebook.bin.state");
		remoteState(remote, 0);
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(new AppKeyPair("k", "s"),
				Session.AccessType.APP_FOLDER, new AccessTokenPair("t", "s")));
		// Runs the sync task directly with folder "/", without the menu or sign-in.
		UpdateTaskState update = new UpdateTaskState(a, api, "/", null);
		// Rounds down to whole seconds, for example 1234567 → 1234000, so both files carry exactly
		// the same time even at second precision.
		long when = remote.lastModified() / 1000 * 1000;
		new File(Task.getTaskStateFilePath(a)).setLastModified(when);
		remote.setLastModified(when);
		// execute runs in the background; waitForToast polls for its result.
		update.execute();
		waitForToast();
		assertEquals(a.getString(R.string.no_need_to_synchronize), ShadowToast.getTextOfLatestToast());
		// a server error shows the server's message
		ShadowToast.reset();
		// A folder the server lacks; the toast carries the server's error text.
		new UpdateTaskState(a, api, "/missing/", null).execute();
		waitForToast();
		assertEquals("Path '/missing' not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cipherRoundTripNeedsTheUsersName() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		SplashActivity.setUsername("Anna Lee");
		File plain = new File(c.getFilesDir(), "plain"), ciphered = new File(c.getFilesDir(), "ciphered");
		write(plain, "state");
		TaskStateCipher.cipher(plain.getPath(), ciphered.getPath());
		// ISO-8859-1 maps each byte to one char, so this is a byte-level search for the plain
		// text.
		assertFalse(new String(Files.readAllBytes(ciphered.toPath()), "ISO-8859-1").contains("state"));
		assertEquals("state", decipher(c, ciphered));
		// "state" enciphered for Anna Lee (fixed, as the padding a wrong key meets depends on the IV)
		String hex = "000000101c1da775fb67821614b986cdf45a9953000000107f89291f3146ca72124b838390ade89c";
		// Turns each pair of hex digits into one byte.
		byte[] fixed = new byte[hex.length() / 2];
		for (int i = 0; i < fixed.length; i++)
			fixed[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		Files.write(ciphered.toPath(), fixed);
		assertEquals("state", decipher(c, ciphered));
		// A different user name, which should not decipher the same file.
		SplashActivity.setUsername("Bob");
		try {
			decipher(c, ciphered);
			fail();
		} catch (Exception e) {
			// The failure surfaces as an exception whose message is the app's bad-padding string.
			assertEquals(c.getString(R.string.bad_padding_exception_message), e.getMessage());
		}
	}

	@Test
	public void boxCreatesFolderAndUploadsOnFirstSync() throws Exception {
		openReader();
		syncWithBox();
		assertEquals(a.getString(R.string.file_uploaded), ShadowToast.getTextOfLatestToast());
		// The first Box sync creates the mbook folder and uploads into it.
		assertTrue(decipher(a, new File(cloud, "mbook/samplebook.bin.state")).contains("value=\"local\""));
	}

	@Test
	public void boxFailedSignInIsShown() throws Exception {
		openReader();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemBoxNet));
		// Feeds the Box sign-in request back with result code 2 and no data, which the reader
		// reports as a failed sign-in.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 2, null);
		assertEquals(a.getString(R.string.box_net_unable_to_log_in), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dropboxSignInPageStopsItsThreadWhenDestroyed() throws Exception {
		// the screen turns: Android destroys the page without finish()
		Robolectric.buildActivity(DropboxAuthActivity.class, new Intent().setData(Uri.parse("http://127.0.0.1/"))).setup().pause().stop().destroy();
		// Gives the page's thread time to notice the destruction and end.
		Thread.sleep(700);
		// No live thread may still run code of an inner or anonymous class of DropboxAuthActivity.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				assertFalse(frame.getClassName().startsWith(DropboxAuthActivity.class.getName() + "$"));
	}

	void syncWithDropbox() throws Exception {
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemDropbox));
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(DropboxAuthActivity.class.getName(), started.intent.getComponent().getClassName());
		// The reader is paused while the sign-in page is in front and resumed only after the
		// result, in the order Android follows.
		reader.pause();
		// the user taps Allow on the sign-in page, whose link is the db-<key>:// redirect
		Activity auth = Robolectric.buildActivity(DropboxAuthActivity.class, started.intent).setup().get();
		String page;
		// Fetches the sign-in page from the local server at the URL the intent carries.
		try (InputStream in = new URL(started.intent.getData().toString()).openStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		// The greedy leading .* picks the last href on the page; a page without one is left
		// unchanged.
		String link = page.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
		WebView web = auth.findViewById(R.id.webView);
		// The web client must take over the redirect link (returning true) and finish the sign-in
		// activity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertTrue(auth.isFinishing());
		shadowOf(a).receiveResult(started.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		reader.resume();
		waitForToast();
	}

	void syncWithBox() throws Exception {
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemBoxNet));
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BoxAuthentication.class.getName(), started.intent.getComponent().getClassName());
		// The Box sign-in activity sets its result during setup, so nothing has to be tapped.
		Activity auth = Robolectric.buildActivity(BoxAuthentication.class, started.intent).setup().get();
		shadowOf(a).receiveResult(started.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		waitForToast();
	}

	void sync(boolean box) throws Exception {
		// Clears the old toast so that waitForToast waits for this sync's own message.
		ShadowToast.reset();
		if (box)
			syncWithBox();
		else
			syncWithDropbox();
	}

	/** A state saved on another device age ms ago, enciphered as the app uploads it. */
	void remoteState(File remote, long age) throws Exception {
		// The same scratch file is reused and overwritten on every call.
		File plain = new File(a.getFilesDir(), "other");
		write(plain, String.format(STATE, "remote"));
		TaskStateCipher.cipher(plain.getPath(), remote.getPath());
		// The age is set on the enciphered file, which is what the sync compares.
		remote.setLastModified(System.currentTimeMillis() - age);
	}

	static String decipher(Context c, File f) throws Exception {
		File out = new File(c.getFilesDir(), "deciphered");
		TaskStateCipher.decipher(c, f.getPath(), out.getPath());
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	static void waitForToast() throws Exception {
		// Up to 200 polls 50 ms apart, about 10 s. On timeout it returns quietly and the caller's
		// assertion fails.
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle so that work posted together with the toast runs too.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
