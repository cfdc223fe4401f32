/*
 * Stand-in for the Dropbox Android sign-in session (com.dropbox.client2.android.AndroidAuthSession),
 * which the served dropbox-client jar does not hold. Plain sign-in, no OAuth: startAuthentication
 * opens the app's own sign-in page (DropboxAuthActivity) on the web server's /1/connect?k=<app key>
 * address; the page's db-<app key>://...?oauth_token=..&oauth_token_secret=.. redirect, returned
 * by that activity, gives the access token pair. Only the members the app calls are here.
 * Setting: system property "dropbox.server" (host:port, e.g. 127.0.0.1:8080) sends the sign-in
 * page and every SDK request over plain http to the Dropbox API stand-in (stub.dropbox.DropboxServer);
 * unset, the SDK's own Dropbox servers are used.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.AbstractHttpClient;

@SuppressWarnings("deprecation")
public class AndroidAuthSession extends AbstractSession {

	/** Result code DropboxAuthActivity returns with the redirect address. */
	private static final int AUTH_RESULT = 875839829;
	private static final String FRAGMENT_TAG = "dropbox_auth";

	/** The db-<app key>:// redirect returned by the last sign-in, until finishAuthentication. */
	private static volatile Uri redirect;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, type);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		super(appKeyPair, type, accessTokenPair);
	}

	private static String server() {
		return System.getProperty("dropbox.server");
	}

	/** Opens DropboxAuthActivity on the sign-in address; its result comes back to ResultFragment. */
	public void startAuthentication(Context context) {
		redirect = null;
		String web = server() != null ? "http://" + server() : "https://" + getWebServer();
		Intent intent = new Intent().setClassName(context, "pl.evrelia.mbook.dropbox.DropboxAuthActivity");
		intent.setData(Uri.parse(web + "/1/connect?k=" + Uri.encode(getAppKeyPair().key)));
		// Only an Activity works here, as any other Context fails this cast; the SDK also starts
		// its sign-in from a non-Activity context, adding FLAG_ACTIVITY_NEW_TASK.
		FragmentManager fm = ((Activity) context).getFragmentManager();
		Fragment fragment = fm.findFragmentByTag(FRAGMENT_TAG);
		if (fragment == null) {
			fragment = new ResultFragment();
			fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
		}
		fragment.startActivityForResult(intent, 1);
	}

	public boolean authenticationSuccessful() {
		Uri uri = redirect;
		return uri != null && uri.toString().startsWith("db-" + getAppKeyPair().key + "://")
				&& uri.getQueryParameter("oauth_token") != null
				&& uri.getQueryParameter("oauth_token_secret") != null;
	}

	public void finishAuthentication() throws IllegalStateException {
		if (!authenticationSuccessful()) {
			throw new IllegalStateException("Dropbox sign-in did not complete");
		}
		setAccessTokenPair(new AccessTokenPair(redirect.getQueryParameter("oauth_token"),
				redirect.getQueryParameter("oauth_token_secret")));
		redirect = null;
	}

	/** With dropbox.server set, every request of the SDK's https://host:443 URLs goes to http://server. */
	@Override
	public synchronized HttpClient getHttpClient() {
		HttpClient client = super.getHttpClient();
		if (server() != null) {
			final HttpRoute route = new HttpRoute(HttpHost.create("http://" + server()));
			((AbstractHttpClient) client).setRoutePlanner((target, request, context) -> route);
		}
		return client;
	}

	/** Headless fragment receiving DropboxAuthActivity's result without the host activity's help. */
	public static class ResultFragment extends Fragment {
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (resultCode == AUTH_RESULT && data != null) {
				redirect = data.getData();
			}
		}
	}
}
