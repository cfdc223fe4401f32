/*
 * Tap callback that MBookActivity implements and registers with BookView.setClickListener.
 */
package pl.evrelia.mbook;

public interface PageActivityClickListener {
  public void OnPageActivityClicked(PageActivity activity, int contentIndex);
}
