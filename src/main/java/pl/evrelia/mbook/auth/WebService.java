/*
 * Sends one JSON request to the book server on a background thread and reports the outcome through
 * a WebServiceResponseListener. sendRequest first checks that some network is connected. It then
 * POSTs the stored body, or GETs when there is none, reads the whole reply, and hands the JSON-RPC
 * result object or the error message to the listener. stop marks the call cancelled and aborts the
 * in-flight request, after which failures are no longer reported. Subclasses may swap the listener
 * before sending to intercept the reply.
 */
package pl.evrelia.mbook.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebService {

	public static final String SERVER_URL_TEST = System.getProperty("mbook.bookserver", "http://auth.bookstore.example/api/maccess/");
	/**
	 * Both constants read the same system property; only BASE_SERVER_URL is used for requests
	 * here.
	 */
	public static final String BASE_SERVER_URL = System.getProperty("mbook.bookserver", "http://auth.bookstore.example/api/maccess/");

	private WebServiceResponseListener responseListener = null;

	private Object source;
	private String data;
	/**
	 * Written by the worker thread and read by stop on the caller's thread, hence volatile.
	 */
	private volatile HttpRequestBase request;
	private volatile boolean cancelled;

	protected WebService(WebServiceResponseListener responseListener,
			String data, Object source) {
		this.responseListener = responseListener;
		this.source = source;
		this.data = data;
	}

	protected void setResponseListener(WebServiceResponseListener responseListener){
		this.responseListener = responseListener;
	}
	
	public void stop() {
		// Raises the flag before the abort, so the exception caused by aborting is swallowed
		// rather than reported.
		cancelled = true;
		responseListener.onWebServiceCancel(source);
		if (request != null)
			request.abort();
	}

	/**
	 * Returns true when any network reports CONNECTED; a missing connectivity service or network
	 * list counts as offline.
	 */
	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean sendRequest(Context c) {
		if (!isNetworkAvailable(c)) {
			// When offline, no thread is started and the listener gets no callback, so the caller
			// must handle false itself.
			return false;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {

				String url = BASE_SERVER_URL;
				Log.d("WEBSERVICE:", "URL:" + url);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				request = null;

				try {
					if (data != null) {
						request = new HttpPost(url);
						Log.d("WEBSERVICE:", "START WRITING RESPONSE======");
						// The body is sent as UTF-8, and the reply below is read as UTF-8 too.
						StringEntity se = new StringEntity(data.toString(), "UTF-8");
						((HttpPost) request).setEntity(se);
						((HttpPost) request).setHeader("Accept",
								"application/json");
						((HttpPost) request).setHeader("Content-type",
								"application/json");
						Log.d("WEBSERVICE:", data);
						Log.d("WEBSERVICE:", "END WRITING RESPONSE======");
					} else {
						request = new HttpGet(url);
					}

					HttpResponse response = httpClient.execute(request);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent(), "UTF-8"));
					String line = null;
					StringBuilder builder = new StringBuilder();
					Log.d("WEBSERVICE:", "START READING RESPONSE======");
					while ((line = reader.readLine()) != null) {
						// Rejoins the lines with newlines so the whole body reaches the JSON
						// parser.
						builder.append(line).append("\n");
						Log.d("WEBSERVICE:", line);
					}
					Log.d("WEBSERVICE:", "END READING RESPONSE======");

					JSONTokener tokener = new JSONTokener(builder.toString());
					JSONObject result = new JSONObject(tokener);
					try {
						// A reply with a result object goes to the listener even if stop was
						// called; only the error paths check cancelled.
						JSONObject resultJ = result.getJSONObject("result");
						responseListener.onWebServiceResponse(resultJ, source);
					} catch (Exception e) {
						e.printStackTrace();
						try {
							String message = result.getJSONObject("error")
									.getString("message");
							if (!cancelled)
								responseListener.onWebServiceError(message, source);
						} catch (Exception e1) {
							// When neither result nor error.message is present, a fixed message is
							// reported.
							e1.printStackTrace();
							if (!cancelled)
								responseListener.onWebServiceError(
										"Wrong server response!", source);
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					if (!cancelled)
						responseListener.onWebServiceError(
								e.getLocalizedMessage(), source);
				} catch (IOException e) {
					e.printStackTrace();
					if (!cancelled)
						responseListener.onWebServiceError(
								e.getLocalizedMessage(), source);
				} catch (JSONException e) {
					e.printStackTrace();
					if (!cancelled)
						responseListener.onWebServiceError(
								e.getLocalizedMessage(), source);
				} catch (Exception e) {
					e.printStackTrace();
					if (!cancelled)
						responseListener.onWebServiceError(
								e.getLocalizedMessage(), source);
				} finally {
					// Shuts down the per-call client's connections on every exit path.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();

		return true;
	}
}
