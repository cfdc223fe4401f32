/*
 * Defines the callbacks that Downloader calls on its own thread: getOutputStream once after a
 * usable response, updateProgress after each written chunk, and then onCompleted or onError.
 */
package pl.evrelia.mbook.downloader;

import java.io.IOException;
import java.io.OutputStream;

/**
 * If onCompleted throws, Downloader catches the exception and reports it through onError, so both
 * callbacks can run for one download.
 */
public interface DownloaderListener {
	/**
	 * Requests an OutputStream from the subscriber to where the data from the
	 * download should be sent to.
	 */
	OutputStream getOutputStream() throws IOException;

	/**
	 * Called after all downloaded data was written to the OutputStream.
	 * 
	 * @param md5Hash
	 *            - the MD5 hash of the downloaded data, in hex.
	 */
	void onCompleted(String md5Hash) throws Exception;

	/**
	 * Feedback on the current download progress.
	 * 
	 * @param downloadedSize
	 *            - the size of the downloaded data.
	 * @param totalSize
	 *            - the total size of the downloadable file
	 */
	void updateProgress(long downloadedSize, long totalSize);

	/**
	 * An error message, if such occurred during the download.
	 */
	void onError(String error);
}
