/*
 * Registers a book code with the server through a JSON-RPC registerBook call and turns the answer
 * into a download description. The base WebService sends the request, and this object installs
 * itself as the listener so it can post-process the reply before forwarding to the caller's
 * listener. A reply without a download code yields the availableFrom string. Otherwise it builds a
 * DownloadableBook, looks the product up in the stored BookEntries and fetches its thumbnail on a
 * background thread before delivering it. stop marks the object cancelled, notifies the caller and
 * aborts any thumbnail request in flight.
 */
package pl.evrelia.mbook.auth;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import pl.evrelia.mbook.RemoteBook;

public class BookRegister extends WebService implements WebServiceResponseListener {
	
	/**
	 * Written by stop and read by the thumbnail thread, hence volatile. Once set, it suppresses
	 * that thread's result and its caught errors.
	 */
	private volatile boolean cancelled;
	private WebServiceResponseListener responseListener;
	private Context context;
	private volatile HttpRequestBase request;
	
	public BookRegister(Context context, WebServiceResponseListener responseListener, String code, String language, String username) {
		// Caller strings go through JSONObject.quote. The device model, SDK level and current
		// local time are added, and user is sent only when a username is given.
		super(responseListener, "{\"jsonrpc\":\"2.0\",\"method\":\"registerBook\",\"params\":{\"allParams\":{\"code\":" + JSONObject.quote(code)
				+ ",\"deviceName\":\"" + Build.MODEL + "\""
				+ ",\"systemVersion\":\"" + Build.VERSION.SDK_INT + "\""
				+ ",\"currentTime\":\"" + DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()) + "\""
				+ ",\"language\":" + JSONObject.quote(language)
				+ (username != null ? (",\"user\":" + JSONObject.quote(username)) : "") + ""
				+ "}}"
				+ ",\"id\":2}", null);
		this.context = context;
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
			final JSONObject result = (JSONObject) response;
			String bookDownloadCode = null;
			try {
				bookDownloadCode = result.getString("bookDownloadCode");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// A missing bookDownloadCode makes getString throw. That exception is caught and
			// leaves the code null, so this branch forwards the availableFrom value instead.
			if (bookDownloadCode == null) {
				String availableFrom = result.getString("availableFrom");
				responseListener.onWebServiceResponse(availableFrom, source);
			}
			else {
				String productCode = result.getString("productCode");
				String dateTo = result.getString("dateTo");
				int bookContentSize = result.getInt("bookContentSize");
				String sVersion = result.getString("bookContentVersion");
				String checksum = result.getString("checksum");
				long bookContentVersion = RemoteBook.countVersion(sVersion);
				final DownloadableBook downloadableBook = new DownloadableBook(productCode, dateTo, bookDownloadCode, bookContentVersion, bookContentSize, checksum);
				BookEntries bes = new BookEntries(context);
				bes.load();
				final BookEntry bookEntry = bes.getBookEntry(productCode);
				// The total is 3 steps when the product is already stored locally, since a
				// thumbnail fetch follows. Otherwise it is 2, and the thread only reports an
				// error.
				responseListener.onWebServiceUpdateProgress(1, bookEntry != null ? 3 : 2);
				new Thread(new Runnable() {
					@Override
					public void run() {
						DefaultHttpClient httpClient = new DefaultHttpClient();
						try {
							if (bookEntry != null) {
								System.out.println("BookRegister getting book thumbnail:" + bookEntry.getTitle() + "   " + bookEntry.getThumbnailURL());
								// The thumbnail URL comes from the stored entry, not the reply.
								// The request is kept in the field so stop can abort it.
								request = new HttpGet(bookEntry.getThumbnailURL());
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
								downloadableBook.setImgData(baos.toByteArray());
								if ( ! cancelled) {
									responseListener.onWebServiceUpdateProgress(2, 3);
									responseListener.onWebServiceResponse(downloadableBook, source);
								}
							}
							else {
								onWebServiceError("Serwer zwr\ufffdci\ufffd niepoprawny kod produktu!", source);
							}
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
			}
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
