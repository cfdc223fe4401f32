/*
 * Builds and shows a one-button alert as soon as it is constructed; the button dismisses it
 * through onClick, which callers may also call to close it.
 */
package pl.evrelia.mbook.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ErrorPopup 
{
	AlertDialog alertDialog;
	
	public ErrorPopup(Context c,String title, String bodyText, String buttonText)
	{
		alertDialog = new AlertDialog.Builder(c).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(bodyText);
		alertDialog.setButton(buttonText, new DialogInterface.OnClickListener() 
		{
		      public void onClick(DialogInterface dialog, int which) 
		      {
		    	  ErrorPopup.this.onClick();
		      }
		  });
		alertDialog.show();
	}
	
	public void onClick()
	{
		alertDialog.dismiss();
	}
}
