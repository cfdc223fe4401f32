/*
 * Downloads one HTTPS resource on a background thread that the constructor starts, streaming the
 * body into the listener's OutputStream while it computes an MD5 over it. run installs a
 * process-wide Authenticator with the stored credentials and connects. It follows a 302, 303 or
 * 307 redirect by hand and fails on any status other than 200. Each chunk is written and reported
 * through updateProgress, and then isRunning is checked; stop clears that flag from another
 * thread. The run ends with onCompleted, which gets the hex digest, or with onError, which gets a
 * message.
 */
package pl.evrelia.mbook.downloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import pl.evrelia.mbook.Utils;

/**
 * <p>
 * Downloader class, it downloads a file on its own thread and passes the data
 * to a DownloaderListener.
 * </p>
 */
public class Downloader implements Runnable {

	Thread thread;
	/**
	 * The flag is volatile so that the download loop sees it when stop clears it on another
	 * thread.
	 */
	private volatile boolean isRunning;

	private String url_;
	private char[] pass;
	private String username;

	private DownloaderListener downloaderListener;

	/**
	 * <p>
	 * Constructor.
	 * </p>
	 * 
	 * @param url
	 *            - an HTTPS address of the file
	 * @param downloaderListener
	 *            - the Downloader's Listener holding the OutputStream to where
	 *            the data is sent, and callbacks for feedback
	 */
	public Downloader(String url, final String username, final String password,
			DownloaderListener downloaderListener) {
		this.url_ = url;
		this.username = username;
		this.pass = new char[password.length()];
		for (int j = 0; j < pass.length; j++)
			pass[j] = password.charAt(j);
		this.downloaderListener = downloaderListener;

		isRunning = true;
		thread = new Thread(this);
		// The download starts at once, so the listener's callbacks can run before the constructor
		// returns.
		thread.start();
	}

	public void run() {
		OutputStream fileOutput = null;
		InputStream inputStream = null;

		// setDefault is global, so these credentials answer every authentication request in the
		// process, not just this download.
		Authenticator.setDefault(new Authenticator() {
			@Override
			public PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(username, pass);
			}
		});

		try {
			System.setProperty("http.keepAlive", "false");
			URL url = new URL(url_);
			Utils.log("URL:" + url.toString());

			HttpURLConnection urlConnection = (HttpsURLConnection) url
					.openConnection();
			// This turns off automatic redirects globally, and the switch below follows a redirect
			// itself.
			HttpURLConnection.setFollowRedirects(false);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			MessageDigest md = MessageDigest.getInstance("MD5");

			switch (urlConnection.getResponseCode()) {
			case HttpURLConnection.HTTP_MOVED_TEMP:
			case HttpURLConnection.HTTP_SEE_OTHER:
			case 307: // temporary redirect
				String location = urlConnection.getHeaderField("Location");
				urlConnection.disconnect();
				url = new URL(location);

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.setDoInput(true);
				urlConnection.connect();

				break;
			
			case HttpURLConnection.HTTP_NOT_FOUND:
						throw new IOException("The element you are trying to download doesn't exist!");
			case HttpURLConnection.HTTP_OK:
				break;
			default:
				throw new IOException("Invalid server response: HTTP"
						+ urlConnection.getResponseCode());
			}

			fileOutput = downloaderListener.getOutputStream();
			inputStream = new DigestInputStream(urlConnection.getInputStream(),
					md);
			// This is -1 when the server sends no length, and it is passed to updateProgress
			// unchanged.
			int totalSize = urlConnection.getContentLength();
			final int step = 512 * 1024;
			int downloadedSize = 0;
			byte[] buffer = new byte[step];
			int bufferLength = 0;

			Utils.log("TOTAL SIZE: " + totalSize);
			while ((bufferLength = inputStream.read(buffer)) > -1) {
				Utils.log("red packet: " + bufferLength);
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				downloaderListener.updateProgress(downloadedSize, totalSize);

				// Abort is checked only after a chunk has been written and reported, so the chunk
				// in progress always reaches the output before the failure goes to onError.
				if (!isRunning)
					throw new Exception("User abort!");
			}

			Utils.log("Download finished?: " + downloadedSize);
			// The digest covers exactly the bytes that passed through the DigestInputStream, which
			// are the bytes written to fileOutput.
			downloaderListener.onCompleted(toHex(md.digest()));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			downloaderListener.onError("Malformed url! " + e1.getMessage());
		} catch (IOException e1) {
			e1.printStackTrace();
			downloaderListener.onError("IOException! " + e1.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			downloaderListener.onError("Exception! " + e.getMessage());
		} finally {
			// Either stream is still null if the failure came before it was opened, and the empty
			// catches swallow that along with any error from close.
			try {
				fileOutput.close();
			} catch (Exception e) {
			}
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
	}

	public static String toHex(byte[] bytes) {
		BigInteger bi = new BigInteger(1, bytes);
		// The width is two hex digits per byte, so leading zero bytes are kept: MD5's 16 bytes
		// always give 32 uppercase digits.
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}

	public void stop() {
		try {
			if (thread != null) {
				// The flag is set before the interrupt so that the loop stops after its current
				// read returns.
				isRunning = false;
				thread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
