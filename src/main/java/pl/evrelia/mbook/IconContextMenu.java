/*
 * Builds a titled list dialog whose rows show an icon beside a text. addItem fills three parallel
 * lists (titles, drawables and action ids), so one index addresses one row in all of them and they
 * always stay the same length. The adapter reads these lists directly, so items belong in them
 * before createMenu. A tap maps the row's position to its action id and passes that id to the
 * listener given by setOnClickListener, if there is one.
 */
package pl.evrelia.mbook;

import java.util.ArrayList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A menu shown as a dialog whose rows hold an icon and a text. Picking a row closes the dialog
 * and hands the row's id to the listener.
 */
public class IconContextMenu
{
	public interface IconContextMenuOnClickListener
	{
		public void onClick(int menuId);
	}

	private final Activity parentActivity;
	// The caller's id for this menu; the caller shows the dialog itself.
	private final int dialogId;
	private final ArrayList<String> titles = new ArrayList<String>();
	private final ArrayList<Drawable> images = new ArrayList<Drawable>();
	private final ArrayList<Integer> actionIds = new ArrayList<Integer>();
	private IconContextMenuOnClickListener clickHandler;

	public IconContextMenu(Activity parent, int id)
	{
		this.parentActivity = parent;
		this.dialogId = id;
	}

	/**
	 * Adds a row with the given text and the drawable imageResourceId from res. actionId is what
	 * the listener gets when the row is picked.
	 */
	public void addItem(Resources res, String title, int imageResourceId, int actionId)
	{
		titles.add(title);
		// The drawable is loaded once, here, and reused each time the row is drawn.
		images.add(res.getDrawable(imageResourceId));
		actionIds.add(actionId);
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener)
	{
		clickHandler = listener;
	}

	public AlertDialog createMenu(String menuTitle)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(menuTitle);
		builder.setAdapter(new BaseAdapter()
		{
			public int getCount()
			{
				return titles.size();
			}

			public Object getItem(int position)
			{
				return titles.get(position);
			}

			public long getItemId(int position)
			{
				// The item id is the row's action id, not its position.
				return actionIds.get(position);
			}

			public View getView(int position, View convertView, ViewGroup parent)
			{
				// A recycled view is reused only when it is a TextView; otherwise a new row is
				// built and styled.
				TextView row = convertView instanceof TextView ? (TextView)convertView : null;
				if(row == null)
				{
					// The list's context carries the dialog's theme, so the text suits its background.
					row = new TextView(parent.getContext());
					// One value from Tools.getDIPPixles for 12 serves both as the border around
					// the text and as the gap between icon and text.
					int padding = Tools.getDIPPixles(parentActivity, 12);
					row.setPadding(padding, padding, padding, padding);
					row.setCompoundDrawablePadding(padding);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTextSize(18);
				}
				// Text and icon are set on every call because a recycled row still shows its
				// previous item.
				row.setText(titles.get(position));
				row.setCompoundDrawablesWithIntrinsicBounds(images.get(position), null, null, null);
				return row;
			}
		}, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// which is the tapped row's position, mapped through actionIds to the id given to
				// addItem. With no listener set, a tap only closes the dialog.
				if(clickHandler != null)
					clickHandler.onClick(actionIds.get(which));
			}
		});
		return builder.create();
	}
}
