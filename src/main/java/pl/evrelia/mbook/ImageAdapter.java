/*
 * List adapter that turns each image path into a row showing that asset's bitmap stretched to the
 * screen width. For each position it finds the screen width for the current orientation, loads the
 * drawable through the task view Utils helper, and sizes the row so the image keeps its aspect
 * ratio. Rows are built fresh on every call and convertView is ignored.
 */
package pl.evrelia.mbook;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<String> imagePaths;

    public ImageAdapter(Context c, ArrayList<String> imagePaths) {
        mContext = c;
        this.imagePaths = imagePaths;
        // Runs once per adapter, before any getView call loads an asset, and changes static state
        // in that helper that other users of it share.
        pl.evrelia.mbook.task.view.Utils.setBasePath("");
    }

    public int getCount() {
        return imagePaths.size();
    }

    public Object getItem(int position) {
        return imagePaths.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new layout on every call; convertView is never reused, so scrolling rebuilds each
        // visible row and reloads its bitmap.
        RelativeLayout rl = new RelativeLayout(mContext);

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenWidth;
        // Portrait takes the shorter display side and landscape the longer one. For example, a
        // 720x1280 display gives 720 in portrait and 1280 in landscape, whichever order getWidth
        // and getHeight report.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenWidth = Math.min(display.getWidth(), display.getHeight());
        } else {
            screenWidth = Math.max(display.getWidth(), display.getHeight());
        }

        ImageView iv = new ImageView(mContext);
        BitmapDrawable d = null;
        try {
            // A load failure is only printed and leaves d null; the row is still returned.
            d = pl.evrelia.mbook.task.view.Utils.getBitmapDrawableFromAsset(getItem(position).toString(), mContext, false);
            iv.setImageDrawable(d);
            // FIT_XY stretches the bitmap to the layout size computed below, which already matches
            // the bitmap's ratio.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Height keeps the bitmap's aspect ratio; 1.0f forces float division. For example, an
        // 800x1200 bitmap at width 720 gets height 1200 / 800 * 720 = 1080. An image that
        // cannot be loaded gives an empty row.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenWidth,
                                   (d == null || d.getBitmap() == null) ? 0 : (int)(1.0f * d.getBitmap().getHeight() / d.getBitmap().getWidth() * screenWidth));
        rl.addView(iv, lp);

        return rl;
    }
}
