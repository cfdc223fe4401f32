/*
 * Shows help pages as a vertical list of images on SplashActivity's background colour: the
 * launching intent supplies the image paths under IMAGE_URL_LIST, and ImageAdapter builds one row
 * per path.
 */
package pl.evrelia.mbook;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import pl.evrelia.mbook.macmillan.R;

public class HelpActivity  extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        findViewById(R.id.helpParentView).setBackgroundColor(SplashActivity.getBackgroundColor());
        ListView lv = (ListView)findViewById(R.id.listView);

        // Extras are read without a null check, so the launching intent must supply them.
        Bundle extras = getIntent().getExtras();
        ArrayList<String> paths = extras.getStringArrayList(Constants.IMAGE_URL_LIST);
        lv.setAdapter(new ImageAdapter(this, paths));
    }
}
