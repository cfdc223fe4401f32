/*
 * Horizontal progress dialog with a title that the user can dismiss neither with Back nor by
 * touching outside.
 */
package pl.evrelia.mbook;

import android.app.ProgressDialog;
import android.content.Context;

public class MegaBytesCustomProgressDialog extends CustomProgressDialog {

  public MegaBytesCustomProgressDialog(Context c, String title) {
    super(c);
    setTitle(title);
    setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    setCanceledOnTouchOutside(false);
    setCancelable(false);
  }
}
