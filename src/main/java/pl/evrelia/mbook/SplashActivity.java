package pl.evrelia.mbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.task.view.Utils;

public class SplashActivity extends Activity{
	public static String ASSETS_PATH_KEY = "assets_path";
	public static String productCode = "AAAAAA";// kod obecnego zbioru
	public static String username;//nickname uzytkownika
	public static String assetsPath = null;
	
	// key=value pairs separated by '&'.
	public static final String OPTIONS = "dropboxshare=false&boxnetshare=false&printview=true&saveview=false&sendlogmenuoption=true&moveindexpagethumbnailstothebottom=true";
	public final static String SHARE_DROPBOX_OPTION = "dropboxshare";
	public final static String SHARE_BOXNET_OPTION = "boxnetshare";
	public final static String SAVE_VIEW_OPTION = "saveview";
	public final static String SEND_LOG_MENU_OPTION = "sendlogmenuoption";
	public final static String MOVE_INDEX_PAGE_THUMBAILS_TO_THE_BOTTOM_OPTION = "moveindexpagethumbnailstothebottom";
	
	public static Hashtable<String, String> manifestParameters;

	private static String helpFilePath;

	public static String owlFramePath;
	// numer koloru tła (białe)
	private static int backgroundColor = 0xFFFFFFFF;

	/**
	 * zwraca -1 dla "left", 1 dla "right", w innym wypadku 0
	 */
	public static int getChaptersLabelAlignment(){
		int result = 0;
		try{
			// The match ignores case. Any exception, including a call before onCreate has loaded
			// the manifest, yields 0.
			String alignmentString = getManifestParameter("chaptersLabelAlignment");
			if(alignmentString != null) {
				if(alignmentString.toLowerCase().compareTo("left") == 0) {
					result = -1;
				} else if (alignmentString.toLowerCase().compareTo("right") == 0){
					result = 1;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Returns 0 when the parameter is missing or cannot be decoded.
	 */
	public static int getChaptersLabelColor(Context c){
		int result = 0;
		try{
			String colorString = getManifestParameter("chaptersLabelColor");
			if(colorString != null) {
				result = Utils.decodeHtmlColorString(colorString);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static Drawable getChaptersListDivider(Context c){
		Drawable result = null;
		try{
			String dividerURL = getManifestParameter("chaptersListDivider");
			if(dividerURL != null) {
				// Asset names flatten '/' to '_', e.g. "img/div.png" becomes "img_div.png". The
				// same convention is used for owlFrame, introVid and loadingImg.
				dividerURL = dividerURL.replaceAll("/", "_");
				result = Utils.get9PatchDrawableFromAsset(dividerURL, c, true);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns the option with the requested name (if exists). Options are
	 * returned in String format. If the requested option does not exist,
	 * it returns 'null'.
	 */
	public static String getOption(String optionName){
		String result = null;
		StringTokenizer tokens = new StringTokenizer(	OPTIONS, "&" );
		String currentToken;
		
		while( tokens.hasMoreTokens() ){
			currentToken = tokens.nextToken();
					
			// The "=" suffix stops one name matching a longer one that shares its prefix. The
			// first match wins, and the value is everything after the first '='.
			if( currentToken.startsWith(optionName + "=") ){
				result = 	currentToken.substring( currentToken.indexOf( "=" ) + 1 );// returning the option value
				break;
			}
		}
		return result;
	}
	
	/**
	 * It does the same as getOption( String ), but it returns the option
	 * value as boolean data type.
	 */
	public static boolean getBooleanOption( String optionName ){
		boolean result = false;
		String option = getOption(optionName);
		
		// Only "true", in any case, gives true. Missing or other values give false.
		if( option != null )
			result = Boolean.parseBoolean( option.toLowerCase() );		
		
		return result;
	}	
	
	public static void setUsername(String username) {
		Utils.log("SplashActivity Setting username:"+username);
		SplashActivity.username = username;
	}

	/**
	 * zwraca lokalizacje pliku z cegiełkami do kratek owlFrame 
	 */
	public static String getOwlFramePath() {
		return owlFramePath;
	}
	
	
	public static String getUsername() {
		return username;
	}
	
	public static String getHelpFilePath() {
		return helpFilePath;
	}
	/**
	 * zwraca 32 bitową wartość koloru tła
	 */
	public static int getBackgroundColor() {
		return backgroundColor;
	}
	
	/**
	 * Throws NullPointerException until onCreate has filled manifestParameters. Returns null for
	 * an absent key.
	 */
	public static String getManifestParameter(String parameter) {
		return manifestParameters.get(parameter);
	}
	/**
	 * zwraca lokalizację pliku assets
	 */
	public static String getAssetsPath(){
		return assetsPath;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Utils.log("SplashActivity SplashActivity onCreate start");
		try
		{
		    // ściąganie parametrów startowych
		    Intent myIntent = getIntent();
		    // jeżeli podano ścieżkę assetów to ją ustawiamy, w innym wypadku ustawiamy domyślną
		    assetsPath = null;
		    assetsPath = myIntent.getStringExtra(ASSETS_PATH_KEY);
		    // Falls back to the bundled file when the launching intent gives no path.
		    if(assetsPath == null)assetsPath = "assets.bin";

		    // inicjalizacja assetów
		    Utils.loadAssets(this, new File(assetsPath));
		    
		    // wczytywanie parametrów z manifestu
		    manifestParameters = Utils.getManifestParameters(this);
		    // wczytywanie parametru helpFile oraz zamiana rozszerzenia z .pdf na .xml
		    helpFilePath = null;
		    String tmp = manifestParameters.get("helpFile");
		    // Every ".pdf" in the value is replaced, not only a trailing one.
		    if(tmp != null) helpFilePath = tmp.replace(".pdf", ".xml");
		    
		    owlFramePath = null;
		    tmp = manifestParameters.get("owlFrame");
		    if(tmp != null) owlFramePath = tmp.replaceAll("/", "_");
		    
		    // wczytywanie koloru tła
		    backgroundColor = 0xFFFFFFFF;
		    tmp = manifestParameters.get("backgroundColor");
		    if(tmp != null) {
		    	try {
		    		// The value is hex RGB, and alpha is forced opaque, e.g. "FF0000" gives
		    		// 0xFFFF0000. A bad value keeps the default white.
		    		backgroundColor = 0xff000000 | Integer.parseInt(tmp, 16);
		    	} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		    
		    String introURL = manifestParameters.get("introVid");
		    String loadingImgURL = manifestParameters.get("loadingImg");

		    // The intro video takes priority over the loading image. Empty values count as absent.
		    if(introURL != null && introURL.length() > 0)
		    {
		    	introURL = introURL.replaceAll("/", "_");
		    	Utils.log("SplashActivity SplashActivity onCreate will start introvideo player "+introURL);
			    Intent i = new Intent();
			    // odpalamy intro
			    i.setClass(this, VideoPlayer.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    i.putExtra("VIDEO_URL", introURL);
			    // odpalamy odtwarzacz w trybie intro
			    i.putExtra("INTRO_MODE", true);
				i.putExtra("CLEAR_TOP", true);
				i.putExtra("IS_VIDEO", true);
				startActivity(i);
				// Finishing removes the splash screen from the back stack in each branch.
				finish();
		    }
		    else if(loadingImgURL != null && loadingImgURL.length() > 0)
			{
		    	loadingImgURL = loadingImgURL.replaceAll("/", "_");
		    	setContentView(R.layout.splash);
		    	// tło pod obrazek introwki
		    	findViewById(R.id.splashView).setBackgroundColor(getBackgroundColor());
		    	ImageView iv = (ImageView)findViewById(R.id.imageView);
				try {
					iv.setBackgroundDrawable(Utils.getBitmapDrawableFromAsset(loadingImgURL, this, false));
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Timer timer = new Timer();
				// After 3000 ms, on the timer's thread, the app moves on to page selection unless
				// the user has left the splash. The image is shown only until then, and the
				// timer's thread ends with its one task.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						if (isFinishing()) return;
						Intent i = new Intent(SplashActivity.this, PageSelectionActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
				}, 3000);
			}
		    else
		    {
			    // uruchamiamy page selection
				Intent i = new Intent(this, PageSelectionActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
		    }
		}
		catch (Exception e) {e.printStackTrace();}
		Utils.log("SplashActivity SplashActivity onCreate end");
	}

}
