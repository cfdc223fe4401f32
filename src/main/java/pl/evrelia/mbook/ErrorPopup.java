/*
 * Builds and shows an alert dialog in its constructor, with a title, a message and one button that
 * dismisses it.
 */
package pl.evrelia.mbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ErrorPopup {

    AlertDialog alertDialog;

    public ErrorPopup(Context c, String title, String bodyText, String buttonText)
    {
        alertDialog = new AlertDialog.Builder(c).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(bodyText);
        // The button delegates to onClick, so a subclass can override what it does.
        alertDialog.setButton(buttonText, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                ErrorPopup.this.onClick();
            }
        });
        // Any exception from show() is swallowed, leaving no popup and no error.
        try
        {
            alertDialog.show();
        }
        catch (Exception ex)
        {
        }
    }


    /**
     * Button handler; dismisses the dialog.
     */
    public void onClick()
    {
        alertDialog.dismiss();
    }

}
