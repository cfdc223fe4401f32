/*
 * A preference screen inflated from the preferences XML. PreferenceActivity writes each change
 * itself, so this class has no save logic.
 */
package pl.evrelia.mbook;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import pl.evrelia.mbook.macmillan.R;

/**
 * The settings screen, built from R.xml.preferences. Its values go to the default shared
 * preferences, where BookView reads showZoomControlsPref.
 */
public class Settings extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
