// Stand-in for the Box.net Android library, working on a local folder that stands for the account
// (system property "box.root"); only the members this app calls.
package com.box.androidlib.ResponseListeners;

/**
 * Download; progress in bytes received so far, status "download_ok" once all data is written.
 */
public interface FileDownloadListener extends ResponseListener {
	void onProgress(long bytesDownloaded);

	void onComplete(String status);
}
