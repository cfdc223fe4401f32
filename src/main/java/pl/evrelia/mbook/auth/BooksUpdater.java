/*
 * Asks the server which owned books have newer content, then refreshes their stored entries and
 * thumbnails on a background thread. The constructor builds a checkBooksUpdate JSON-RPC body from
 * the given books. The superclass sends it, and because this object registers itself as the
 * superclass's listener, the parsed result comes back to onWebServiceResponse here. That method
 * turns the reply into UpdatableBook records and starts a thread that applies them to the saved
 * BookEntries, downloads each thumbnail, saves, and finally reports the records to the caller's
 * listener.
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

import pl.evrelia.mbook.RemoteBook;

public class BooksUpdater extends WebService implements WebServiceResponseListener {

	private WebServiceResponseListener responseListener;
	private Context c;
	/**
	 * Holds the thumbnail request in flight on the download thread, kept apart from the
	 * superclass's request so stop can abort both; volatile because stop runs on another thread.
	 */
	private volatile HttpRequestBase request;
	private volatile boolean cancelled;

	public BooksUpdater(WebServiceResponseListener responseListener,
			UpdatableBooks books, String publisherCode, Context c) {
		// The body lists each book's product code and current version; with no books it becomes
		// "books":[].
		super(
				responseListener,
				"{\"jsonrpc\":\"2.0\",\"method\":\"checkBooksUpdate\",\"params\":{\"books\":["
						+ books.toString(publisherCode) + "]},\"id\":1}",
				null);
		// Routes the superclass callbacks through this object so the RPC result can be processed
		// here before the outer listener, kept in the field below, sees anything.
		this.setResponseListener(this);
		this.responseListener = responseListener;
		this.c = c;

	}

	@Override
	public void stop() {
		// Sets cancelled before aborting, so the IOException raised by the aborted download is not
		// reported and the loop exits without saving.
		super.stop();
		cancelled = true;
		responseListener.onWebServiceCancel(null);
		if (request != null)
			request.abort();
	}

	@Override
	public void onWebServiceResponse(Object response, final Object source) {
		try {
			Log.d(this.getClass().toString(),
					"RESPONSE IS: " + response.getClass().toString());
			JSONObject result = (JSONObject) response;
			JSONArray booksJ = result.getJSONArray("books");

			final Vector<UpdatableBook> books = new Vector<UpdatableBook>();
			for (int i = 0; i < booksJ.length(); i++) {
				JSONObject jsonBookObject = booksJ.getJSONObject(i);

				String productCode = jsonBookObject.getString("productCode");
				String sVersion = jsonBookObject
						.getString("bookContentVersion");
				long bookContentVersion;
				// RemoteBook.countVersion turns the string version into the long that
				// UpdatableBook stores.
				bookContentVersion = RemoteBook.countVersion(sVersion);

				UpdatableBook b = new UpdatableBook(productCode,
						bookContentVersion);
				books.add(b);

			}

			// Sends the first progress report before any thumbnail is fetched; the total is the
			// number of records in the reply.
			responseListener.onWebServiceUpdateProgress(1, books.size());

			new Thread(new Runnable() {
				public void run() {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					try {

						BookEntries bes = new BookEntries(c);
						bes.load();
						// The downloads run over the entries returned by applyUpdatableBooks, not
						// over the reply's records directly.
						Vector<BookEntry> bookEntries = bes
								.applyUpdatableBooks(books);

						int index = 1;
						for (BookEntry b : bookEntries) {

							System.out
									.println("BooksGetter getting books thumbnail:"
											+ b.getTitle()
											+ "   "
											+ b.getThumbnailURL());

							// Stored in the field so a concurrent stop can abort this download.
							request = new HttpGet(b.getThumbnailURL());
							HttpResponse response = httpClient
									.execute(request);
							InputStream is = response.getEntity().getContent();
							// Buffers the whole image in memory in 1 KB reads before attaching it
							// to the entry.
							byte[] buf = new byte[1024];
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int red;
							while ((red = is.read(buf)) != -1) {
								baos.write(buf, 0, red);
							}
							b.setImgData(baos.toByteArray());

							// Cancellation is checked only after a thumbnail finishes; returning
							// here skips bes.save and the final response callback.
							if (cancelled) {
								return;
							} else {
								responseListener.onWebServiceUpdateProgress(
										index, books.size());
								index++;
							}

						}
						// Reached only after every thumbnail download succeeded; any exception
						// above skips saving.
						bes.save();

						responseListener.onWebServiceResponse(books, source);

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
					} catch (Exception e) {
						e.printStackTrace();
						if (!cancelled)
							responseListener.onWebServiceError(
									e.getLocalizedMessage(), source);
					} finally {
						// Releases the client's connections on every exit path, including
						// cancellation.
						httpClient.getConnectionManager().shutdown();
					}

				}
			}).start();

		} catch (Exception e) {
			// Parse failures in the reply, such as a missing books array or a bad field, are
			// forwarded to the outer listener as errors, and no thread is started.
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
