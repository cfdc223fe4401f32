/*
 * Values shared across the app: intent-extra key strings, tile size and zoom limits, swipe
 * thresholds, and a few mutable static image settings that other code may overwrite at runtime.
 */
package pl.evrelia.mbook;

public class Constants
{

    public static final int BITMAP_CACHE_CAPACITY = 6;

    /**
     * Keys for passing data between activities as intent extras; ImageActivity and HelpActivity
     * read the image list keys.
     */
    public static final String IS_VIDEO = "IS_VIDEO";
    public static final String VIDEO_URL = "VIDEO_URL";
    public static final String IMAGE_URL_LIST = "IMAGE_URL_LIST";
    public static final String IMAGE_TITLE_LIST = "IMAGE_TITLE_LIST";
    public static final String IMAGE_START_INDEX = "IMAGE_START_INDEX";
    public static final String CLEAR_TOP = "CLEAR_TOP";
    public static final String INTRO_MODE = "INTRO_MODE";
    public static final String INTERACTION_PATH = "INTERACTION_PATH";

    public static final int TILE_WIDTH = 256;
    public static final int TILE_HEIGHT = 256;
    public static final float MIN_ZOOM = 0.1f;
    public static final float MAX_ZOOM = 1.5f;

    /**
     * Not final, so any code can reassign these; until then BIG_SCREEN is false, the size is
     * 100x100 and the factor is 1.
     */
    public static boolean BIG_SCREEN;
    public static int IMAGE_WIDTH = 100;
    public static int IMAGE_HEIGHT = 100;
    public static double IMAGE_FACTOR = 1;

    static public final int SWIPE_MARGIN = 40;
    static public final float SWIPE_FACTOR = 0.25f;
}
