/*
 * Fetches the books for a code through a JSON-RPC getBooks call, then downloads every thumbnail
 * before handing the list on. The base WebService sends the request and calls back into this
 * object. This object parses the books array into Book objects carrying the auth code given at
 * construction. A background thread then fetches the images one after another, reporting progress
 * per book and delivering the full list only after all succeed. Any failure ends the run with a
 * single error.
 */
package pl.evrelia.mbook.auth;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class BooksGetter extends WebService implements WebServiceResponseListener {
	
	private volatile boolean cancelled;
	private WebServiceResponseListener responseListener;
	private volatile HttpRequestBase request;
	private String authCode;
	
	/**
	 * authCode is not sent to the server. It is only stamped onto every parsed Book.
	 */
	public BooksGetter(Context context, WebServiceResponseListener responseListener, String code, String authCode) {
		super(responseListener, "{\"jsonrpc\":\"2.0\",\"method\":\"getBooks\",\"params\":{\"code\":" + JSONObject.quote(code) + "},\"id\":1}", null);
		this.authCode = authCode;
		setResponseListener(this);
		this.responseListener = responseListener;
	}
	
	@Override
	public void stop() {
		super.stop();
		cancelled = true;
		responseListener.onWebServiceCancel(null);
		if (request != null) {
			request.abort();
		}
	}
	
	@Override
	public void onWebServiceResponse(Object response, final Object source) {
		try {
			Log.d(getClass().toString(), "RESPONSE IS: " + response.getClass().toString());
			JSONObject result = (JSONObject) response;
			JSONArray booksJ = result.getJSONArray("books");
			final Vector<Book> books = new Vector<Book>();
			for (int i=0; i < booksJ.length(); i++) {
				JSONObject jsonBookObject = booksJ.getJSONObject(i);
				String productCode = jsonBookObject.getString("productCode");
				String title = jsonBookObject.getString("title");
				String imgSrc = jsonBookObject.getString("imgSrc");
				String description = jsonBookObject.getString("description");
				Book b = new Book(productCode, title, imgSrc, authCode, description);
				books.add(b);
			}
			// Reports step 1 of N before any image is fetched. With an empty array N is 0, and the
			// thread delivers the empty list at once.
			responseListener.onWebServiceUpdateProgress(1, books.size());
			new Thread(new Runnable() {
				@Override
				public void run() {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					try {
						int index = 1;
						for (Book b : books) {
							System.out.println("BooksGetter getting books thumbnail:" + b.getTitle() + "   " + b.getImgSrc());
							// Each request is stored in the shared field before it runs, so stop
							// can abort the one in progress. The resulting IOException is then
							// silenced by the cancelled check.
							request = new HttpGet(b.getImgSrc());
							HttpResponse response = httpClient.execute(request);
							InputStream is = response.getEntity().getContent();
							byte buf[] = new byte[1024];
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							do {
								int red = is.read(buf);
								if (red == -1)
									break;
								baos.write(buf, 0, red);
							} while (true);
							b.setImgData(baos.toByteArray());
							// When cancelled, the thread returns without a callback, since stop
							// has already sent the cancel notification.
							if ( ! cancelled) {
								responseListener.onWebServiceUpdateProgress(index, books.size());
							}
							else {
								return;
							}
							index++;
						}
						responseListener.onWebServiceResponse(books, source);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						if ( ! cancelled) {
							responseListener.onWebServiceError(e.getLocalizedMessage(), source);
						}
					} catch (IOException e) {
						e.printStackTrace();
						if ( ! cancelled) {
							responseListener.onWebServiceError(e.getLocalizedMessage(), source);
						}
					} catch (Exception e) {
						e.printStackTrace();
						if ( ! cancelled) {
							responseListener.onWebServiceError(e.getLocalizedMessage(), source);
						}
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}).start();
		} catch (Exception e) {
			onWebServiceError(e.getLocalizedMessage(), source);
		}
	}

	@Override
	public void onWebServiceError(String error, Object source) {
		responseListener.onWebServiceError(error, source);
	}
	
	@Override
	public void onWebServiceCancel(Object source) {
		responseListener.onWebServiceCancel(source);
	}
	
	@Override
	public void onWebServiceUpdateProgress(long downloaded, long total) {
		responseListener.onWebServiceUpdateProgress(downloaded, total);
	}
	
}
