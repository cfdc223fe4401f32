package pl.evrelia.mbook.box;

/**
 * Shared Box.net settings; the preferences file and key locate the saved auth token.
 */
public class Constants {
	/**
	 * Box.net API key.
	 */
	public static final String API_KEY = "YOUR_BOX_API_KEY";
	/**
	 * Preferences file name.
	 */
	public static final String PREFS_FILE_NAME = "prefs";
	/**
	 * Key used for preference name.
	 */
	public static final String PREFS_KEY_AUTH_TOKEN = "AUTH_TOKEN";
}
