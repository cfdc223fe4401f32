/*
 * Downloads a remote book into a temporary file beside its final local path while showing a
 * cancellable progress dialog, and serves as the Downloader's listener. The Downloader writes
 * through getOutputStream and reports through updateProgress, which posts this object to the
 * handler so run updates the dialog on the handler's thread. onCompleted checks the checksum and
 * renames the temporary file over the local book. onError and onDestroy delete the temporary file.
 * startDownload has to run first, because run and onError use the dialog it creates.
 */
package pl.evrelia.mbook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import pl.evrelia.mbook.downloader.Downloader;
import pl.evrelia.mbook.downloader.DownloaderListener;
import pl.evrelia.mbook.task.view.Utils;

public class BookDownloader implements DownloaderListener, Runnable {

	private Downloader downloader;

	String fileURL;

	private RemoteBook remoteBook;

	private String tmpFilePath;
	
	ProgressDialog progressDialog;

	private Context context;

	long total;

	long downloaded;

	private Handler handler;
	
	boolean successfullDownload;
	
	private ErrorPopup errorPopup;
	
	private String username;
	
	private String password;

	private String localBookPath;

	boolean privateFile;

	public BookDownloader(RemoteBook remoteBook, Context context, Handler handler, String username, String password, String basePath) {
		super();
		this.context = context;
		this.remoteBook = remoteBook;
		this.handler = handler;
		this.username = username;
		this.password = password;
		// The trailing slash is added only when it is missing, so a base path of "/books" and an
		// id of 7 give "/books/7.bin", and the temporary path becomes "/books/7.bin_tmp".
		localBookPath = (!basePath.endsWith("/") ? basePath + "/" : basePath) + remoteBook.getId() + ".bin";
		tmpFilePath = localBookPath+"_tmp";
		Utils.log("BookDownloader:tmpFilePath:"+tmpFilePath);
	}

	public void startDownload() {
		Utils.log("start download");
		
		successfullDownload = false;

		String url = remoteBook.getUrl();
		progressDialog = new ProgressDialog(context);

		progressDialog.setTitle("Downloading...");

		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		progressDialog.setButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progressDialog.dismiss();
						if (downloader != null) {
							downloader.stop();
						}
					}
				});

		progressDialog.show();

		// The dialog is created and shown before the Downloader is constructed, so any callback
		// that uses progressDialog finds it already set.
		downloader = new Downloader(url, username, password, this);
	}

	public synchronized void updateProgress(long downloaded, long total) {

		// Progress is posted only after it has moved more than 1% of total since the last posted
		// value. With total 1000 and 0 last posted, 15 gives 0.015 and posts, while 8 does not. A
		// total of zero or less never posts.
		if (total > 0
				&& (Math.abs(this.downloaded - downloaded) / (float) total) > 0.01f) {
			this.downloaded = downloaded;
			this.total = total;
			Utils.log("UpdateProgress:willpost");
			handler.post(this);
		}
	}

	public void run() {
		Utils.log("run()");
		if(progressDialog == null) {
			Utils.log("run() progressDialog == null" );
		} else if(!progressDialog.isShowing() && !successfullDownload) {
			Utils.log("run() progressDialog.isShowing()" );
			progressDialog.show();
		}
		Utils.log("run() progressDialog.setMax:" +total);
		// Byte counts are cast from long to int because the dialog takes int values.
		progressDialog.setMax((int) total);
		Utils.log("run() progressDialog.setProgress:" +downloaded);
		progressDialog.setProgress((int) downloaded);
	}

	public void onError(final String message) {
		Utils.log("onError " + message);
		
		// The dialog and the error popup are touched only inside the posted runnable, on the
		// handler's thread. The temporary file, by contrast, is deleted right away on the calling
		// thread.
		handler.post(new Runnable() {
			public void run() {
				progressDialog.dismiss();
				errorPopup = new ErrorPopup(context, "Error!", message, "OK");
					
			}
		});
		
		Utils.deleteFile(tmpFilePath);
	}

	public void onCompleted(String checksum) throws Exception {	
		successfullDownload = true;
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		// The checksum comparison ignores case. On a match, the old local file is deleted before
		// the rename. On a mismatch, an exception is thrown and the temporary file is left in
		// place.
		if (remoteBook.getChecksum().compareToIgnoreCase(
				checksum) == 0) {
			
			Utils.deleteFile(localBookPath);
			
			try {
				Utils.renameFile(tmpFilePath, localBookPath);
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Unable to rename downloaded File! "+e.getMessage());
			}
		} else {	
			throw new Exception("Checksum of the downloaded file is not valid! "+remoteBook.getChecksum()+"   "+checksum);		 	
		}
	}

	/**
	 * Every call opens a new stream that overwrites the temporary file from its start.
	 */
	public OutputStream getOutputStream() throws IOException {		
		return new FileOutputStream(tmpFilePath);
	}
	
	public void onDestroy() {
		if (downloader != null) {
			downloader.stop();
		}
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		if(errorPopup != null) {
			errorPopup.onClick();
		}
		Utils.deleteFile(tmpFilePath);
	}
}
