/*
 * Edits a sticky note's text in a themed dialog with a handwriting font loaded from the app's
 * assets. The note is updated only in onDismiss, so every way of closing the dialog, including the
 * back key and the OK action, writes the current text back.
 */
package pl.evrelia.mbook.task;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import pl.evrelia.mbook.StickyNote;
import pl.evrelia.mbook.macmillan.R;

public class StickyNoteDialog extends Dialog implements DialogInterface.OnDismissListener
{
	StickyNote stickyNote;
	EditText editText;
	
	public StickyNoteDialog(Context c, StickyNote stickyNote) 
	{
		super(c,R.style.CustomDialogTheme);
		
		this.stickyNote = stickyNote;

		setOnDismissListener(this);

		setContentView(R.layout.sticky_layout);
		editText = (EditText) findViewById(R.id.editText);
		
		// Removes the EditText's own background so the layout behind it shows through.
		editText.setBackgroundResource(0);
		editText.setText(stickyNote.getText());
		editText.setTypeface(Typeface.createFromAsset(c.getAssets(), "fonts/handwritten.ttf"));
		// Labels the keyboard action "OK" with the custom id 777, which the listener below treats
		// as a close request.
		editText.setImeActionLabel("OK", 777);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// Only these action ids, the OK key's 777 among them, close the dialog, which saves
				// through onDismiss. Other actions return false and keep default handling.
				if (actionId == 66 || actionId == EditorInfo.IME_ACTION_DONE || actionId == 777)
				{
					dismiss();
					handled = true;
				}
				return handled;
			}
		});
	}



	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		stickyNote.setText(editText.getText().toString());
	}
}
