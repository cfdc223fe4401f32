// Stand-in for the Box.net Android library, working on a local folder that stands for the account
// (system property "box.root"); only the members this app calls.
package com.box.androidlib.ResponseListeners;

import com.box.androidlib.DAO.BoxFile;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;

/**
 * Upload; progress in bytes sent so far, status "upload_ok" on success.
 */
public interface FileUploadListener extends ResponseListener {
	void onProgress(long bytesTransferredCumulative);

	/**
	 * This stub's Box.upload never calls this, since it builds no address.
	 */
	void onMalformedURLException(MalformedURLException e);

	void onFileNotFoundException(FileNotFoundException e);

	void onComplete(BoxFile file, String status);
}
