/*
 * Links the app to a Dropbox account, then starts an UpdateTaskState on the root path.
 * Construction builds an AndroidAuthSession from the access token pair saved in the "prefs" shared
 * preferences, if both parts exist, and then begins the authentication flow. The activity that
 * created this object must call onResume(Context) afterwards. That call completes authentication,
 * saves the new token pair and marks the object logged in, which starts the update task. logOut
 * reverses this by unlinking the session and wiping the stored keys.
 */
package pl.evrelia.mbook.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import pl.evrelia.mbook.Utils;
import pl.evrelia.mbook.macmillan.R;

public class SilentDropBoxUpdate  {

    final static private String APP_KEY = "YOUR_APP_KEY";
    final static private String APP_SECRET = "YOUR_APP_SECRET";

    /**
     * APP_FOLDER limits the session to the app's own folder.
     */
    final static private Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;

    private static final String ACCOUNT_PREFS_NAME = "prefs";
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";

    private static final String TAG = "SilentUpdate";



    /**
     * Root path handed to the update task.
     */
    private final String STATE_FILES_DIR = "/";

    DropboxAPI<AndroidAuthSession> mApi;

    /**
     * Changed only through setLoggedIn; becoming true is what starts the update task.
     */
    private boolean mLoggedIn;

    public SilentDropBoxUpdate(Context c){
        AndroidAuthSession session = buildSession(c);
        mApi = new DropboxAPI<AndroidAuthSession>(session);
        if(checkAppKeySetup(c)){
            if(mLoggedIn){
                 logOut(c);
             }
            // Reached only when checkAppKeySetup passes; otherwise a toast is shown and no
            // authentication starts.
            mApi.getSession().startAuthentication(c);
        }
    }

    /**
     * DropboxAuthActivity builds its callback prefix as "db-" plus this key, so it matches the key
     * the session was created with.
     */
    public static String getAppKey() {
        return APP_KEY;
    }


    private void automatic(Context c) {
        // Start the update task
        UpdateTaskState update = new UpdateTaskState(c, mApi, STATE_FILES_DIR, this);
        update.execute();
    }

    public void onResume(Context c) {
         AndroidAuthSession session = mApi.getSession();
          // The next part must be inserted in the onResume() method of the
           // activity from which session.startAuthentication() was called, so
           // that Dropbox authentication completes properly.
          if (session.authenticationSuccessful()) {
             // authenticationSuccessful is false unless the flow completed, so ordinary resumes do
             // nothing here.
             try {
                // Mandatory call to complete the auth
                session.finishAuthentication();
                // Store it locally in our app for later use
                TokenPair tokens = session.getAccessTokenPair();
                storeKeys(tokens.key, tokens.secret, c);
                // The tokens are stored before setLoggedIn, so the update task starts with the
                // keys already saved.
                setLoggedIn(true, c);
                }
            catch (IllegalStateException e) {
               // On this failure, mLoggedIn and the stored keys stay as they were.
               showToast(c.getString(R.string.dropbox_unable_to_log_in), c);
               Utils.log("SilentUpdateError authenticating" + e);
            }
        }
    }

    protected void logOut(Context c) {
            // Remove credentials from the session
        mApi.getSession().unlink();

        // Clear our stored keys
        clearKeys(c);

        // Update the login state
        setLoggedIn(false, c);
    }

    private void setLoggedIn(boolean loggedIn, Context c)
    {
        mLoggedIn = loggedIn;
        if (loggedIn) {
            automatic(c);
        }
    }

    private boolean checkAppKeySetup( Context c ) {
        // Check to make sure that we have a valid app key
        if ( !(APP_KEY.startsWith("CHANGE") || APP_SECRET.startsWith("CHANGE")) )
        {
            return true;
        }
        else{ // if we dont have valid app key show toast and return
            String message = "You must apply for an app key and secret from developers.dropbox.com, and add them to the application before trying it.";
            showToast(message, c);
            return false;
        }
    }

    private void showToast(String msg, Context c) {
           Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the stored access key and secret, or null if none are stored.
     */
    private String[] getKeys( Context c) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = c.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        // A half-stored pair counts as none, so the session then starts without a token.
        if (key != null && secret != null) {
            String[] ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
            return ret;
         } else {
            return null;
         }
    }

    private void storeKeys(String key, String secret, Context c) {
        // Save the access key for later
        SharedPreferences prefs = c.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(ACCESS_KEY_NAME, key);
        edit.putString(ACCESS_SECRET_NAME, secret);
        // commit writes synchronously, so the keys are persisted before the update task starts.
        edit.commit();
    }

    private void clearKeys(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        // clear removes every entry in the "prefs" file, not only the two token keys.
        edit.clear();
        edit.commit();
    }

    private AndroidAuthSession buildSession(Context c) {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session;
        String[] stored = getKeys(c);
        // With a stored pair, the session starts already linked; otherwise it holds only the app
        // key pair and needs the authentication flow.
        if (stored != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
        }
        return session;
    }

}
