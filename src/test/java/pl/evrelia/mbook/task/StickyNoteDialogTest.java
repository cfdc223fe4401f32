/*
 * Robolectric tests of StickyNoteDialog shown over a bare Activity. The tests check that the
 * dialog preloads the note's text in a typeface other than the default. They also check that an
 * editor action closes the dialog and writes the edited text back into the StickyNote.
 */
package pl.evrelia.mbook.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import pl.evrelia.mbook.StickyNote;
import pl.evrelia.mbook.macmillan.R;

@RunWith(RobolectricTestRunner.class)
public class StickyNoteDialogTest {

	/** The note's text is edited in the handwritten font and written back on closing. */
	@Test
	public void editedTextWrittenBackToNote() {
		// A plain Activity built with setup() is enough as the dialog's context; no activity of
		// the app is started.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StickyNote note = new StickyNote(activity, "Page 3", 10, 20);
		StickyNoteDialog dialog = new StickyNoteDialog(activity, note);
		dialog.show();
		assertSame(dialog, ShadowDialog.getLatestDialog());
		EditText text = (EditText) dialog.findViewById(R.id.editText);
		assertEquals("Page 3", text.getText().toString());
		assertNotNull(text.getTypeface());
		// Typeface.DEFAULT is the platform's shared default instance, so a different object shows
		// that a font of the app's own was set.
		assertNotSame(Typeface.DEFAULT, text.getTypeface());

		text.setText("Page 3: learn the words");
		text.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Closing and writing back may be posted to the main looper, so it is drained before the
		// asserts; without this, isShowing could still be true.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("Page 3: learn the words", note.getText());
	}

	/** The keyboard's OK key sends the action id the dialog gave it, and closes the dialog too. */
	@Test
	public void keyboardOkKeyClosesTheDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StickyNote note = new StickyNote(activity, "Page 3", 10, 20);
		StickyNoteDialog dialog = new StickyNoteDialog(activity, note);
		dialog.show();
		EditText text = (EditText) dialog.findViewById(R.id.editText);
		text.setText("Page 4");
		// The id read back from the field, not a fixed constant, is sent, so whatever action id
		// the dialog set must also close it.
		text.onEditorAction(text.getImeActionId());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("Page 4", note.getText());
	}
}
