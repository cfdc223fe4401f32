/*
 * Tests the terms-of-use screen. It loads the terms page from the assets; decline finishes without
 * storing anything, and accept opens a name dialog. Once the terms are accepted, a later start
 * skips the page and shows the dialog at once. A name that fails the check brings up a new dialog;
 * a valid name is stored and the book shelf opens. With a stored name, a new start goes straight
 * to the shelf.
 */
package pl.evrelia.mbook.macmillan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import pl.evrelia.mbook.ProductionBookShelfActivity;
import pl.evrelia.mbook.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

	private static Activity start() {
		return Robolectric.buildActivity(TermsActivity.class).setup().get();
	}

	/** The terms page with accept and decline; decline stores nothing, accept is kept. */
	@Test
	public void termsShownUntilAccepted() {
		Activity terms = start();
		WebView page = (WebView) terms.findViewById(R.id.webView);
		assertEquals("file:///android_asset/termsofuse/terms.html", shadowOf(page).getLastLoadedUrl());
		terms.findViewById(R.id.declineButton).performClick();
		assertTrue(terms.isFinishing());
		// Declining writes no preferences at all.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(terms).getAll().isEmpty());

		terms = start();
		assertNotNull(terms.findViewById(R.id.webView));
		terms.findViewById(R.id.acceptButton).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Clears the recorded dialogs so that the check below sees only a dialog from the new
		// start.
		ShadowAlertDialog.reset();
		// After acceptance no terms page is built; the name dialog is shown directly.
		assertNull(start().findViewById(R.id.webView));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** Bad names bring the dialog back, a good one is stored and opens the shelf. */
	@Test
	public void userNameCheckedStoredAndShelfOpened() {
		Activity terms = start();
		terms.findViewById(R.id.acceptButton).performClick();
		// Each rejected name is followed by a new dialog that is showing, not the one just
		// submitted.
		for (String bad : new String[] { "Jo", "A-B-C", "ab1", "a b c d" }) {
			AlertDialog dialog = enterName(bad);
			assertNotSame(bad, dialog, ShadowAlertDialog.getLatestAlertDialog());
			assertTrue(bad, ShadowAlertDialog.getLatestAlertDialog().isShowing());
		}
		// Nothing starts until a name passes the check.
		assertNull(shadowOf(terms).getNextStartedActivity());
		enterName("Anna-Maria Lee");
		assertEquals("Anna-Maria Lee", SplashActivity.getUsername());
		Intent next = shadowOf(terms).getNextStartedActivity();
		assertEquals(ProductionBookShelfActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(terms.isFinishing());

		Activity shelf = Robolectric.buildActivity(ProductionBookShelfActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.codeButton).getVisibility());
		assertNotNull(shelf.findViewById(R.id.refreshButton));
		assertNotNull(shelf.findViewById(R.id.sdcardButton));
		// The shelf starts with no book rows in its list.
		assertEquals(0, ((LinearLayout) shelf.findViewById(R.id.linearLayout)).getChildCount());

		// Clears the name in memory only; the next start still finds the stored name, shows no new
		// dialog and opens the shelf.
		SplashActivity.setUsername(null);
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		terms = start();
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Anna-Maria Lee", SplashActivity.getUsername());
		assertEquals(ProductionBookShelfActivity.class.getName(),
				shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Types into the newest dialog's EditText, presses its positive button and runs the posted
	 * work.
	 */
	private static AlertDialog enterName(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}
}
