/*
 * Shows a set of images in a ZoomView: the launching intent supplies the image URLs, their titles
 * and the index to start from, and all three go to the view in one call.
 */
package pl.evrelia.mbook;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

import pl.evrelia.mbook.macmillan.R;

public class ImageActivity extends Activity
{
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Find our ZoomView
        setContentView(R.layout.image);
        ZoomView zoomView = (ZoomView) findViewById(R.id.zoomView);

        // Set the Bitmaps for the ZoomView
        Bundle extras = getIntent().getExtras();
        // Without extras the view is given no bitmaps.
        if (extras != null) {
            ArrayList<String> urls = extras.getStringArrayList(Constants.IMAGE_URL_LIST);
            ArrayList<String> titles = extras.getStringArrayList(Constants.IMAGE_TITLE_LIST);
            // getInt returns 0 when the key is absent, so display then starts at the first image.
            int startIndex = extras.getInt(Constants.IMAGE_START_INDEX);
            zoomView.setBitmaps(urls, titles, startIndex);
        }
    }
}
