/*
 * Downloads a book into "<productCode>.bin_tmp" under a base directory. On completion it renames
 * the file to the .bin path and records it in BookEntries. startDownload shows a cancellable
 * progress dialog and creates a ProductionDownloader, passing this object as its listener.
 * getOutputStream, updateProgress, onError and onCompleted handle the temp file stream, byte
 * counts, failure and the finished file. Progress and error UI are posted through the given
 * Handler, and this object itself is the Runnable that refreshes the dialog. A resumable error
 * offers a retry that continues from the temp file's current size.
 */
package pl.evrelia.mbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import pl.evrelia.mbook.auth.BookEntries;
import pl.evrelia.mbook.auth.DownloadableBook;
import pl.evrelia.mbook.downloader.ProductionDownloader;
import pl.evrelia.mbook.downloader.ProductionDownloaderListener;
import pl.evrelia.mbook.macmillan.R;

public class ProductionBookDownloader implements ProductionDownloaderListener, Runnable {

	private Context context;
	private ProductionDownloader downloader;
	private DownloadableBook downloadableBook;
	boolean successfullDownload;
	String fileURL;
	boolean privateFile;
	private MegaBytesCustomProgressDialog progressDialog;
	private String localBookPath;
	private long total;	
	private Handler handler;
	private long downloaded;
	private String tmpFilePath;
	private ErrorPopup errorPopup;
	private boolean cancelled;
		
	
	public ProductionBookDownloader(DownloadableBook downloadableBook, Context context, Handler handler, String baseDir) {
		this.context = context;
		this.downloadableBook = downloadableBook;
		this.handler = handler;
		
		// For example, base "/books" or "/books/" and code ABC give "/books/ABC.bin" and the temp
		// path "/books/ABC.bin_tmp".
		localBookPath = ( (baseDir.endsWith("/") ? baseDir : (baseDir + "/") ) + downloadableBook.getProductCode() + ".bin");
		tmpFilePath = localBookPath + "_tmp";
		total = 0;
		
		pl.evrelia.mbook.task.view.Utils.log("BookDownloader:tmpFilePath:"+tmpFilePath);
	}

	
	public void startDownload() {
		this.startDownload(0, 0);
	}
	
	
	/**
	 * Offset 0 means a fresh download, so any old temp file is deleted; a nonzero offset keeps the
	 * file for resuming.
	 */
	public void startDownload(long startOffset, long totalSize) {
		pl.evrelia.mbook.task.view.Utils.log("start download "+startOffset+"  "+totalSize);
		if (startOffset == 0) {
			pl.evrelia.mbook.task.view.Utils.deleteFile(tmpFilePath);
		}
		
		successfullDownload = false;
		String url = downloadableBook.getDownloadURL();		

		
		this.progressDialog = new MegaBytesCustomProgressDialog(context, context.getString(R.string.downloading_book_progress_title));
		// Cancel dismisses the dialog and stops the transfer but leaves the temp file.
		progressDialog.setButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				progressDialog.dismiss();
				if (downloader != null) {
					downloader.stop();
				}
			}
		});		
		progressDialog.show();		
		downloader = new ProductionDownloader(context, url, this, startOffset, totalSize);
	}


	
	
	/**
	 * Synchronized for callers on another thread. The dialog maximum never drops below 1. A
	 * refresh is posted only after the count moves more than 1 MiB from the last posted value: 0 →
	 * 1.5 MiB posts, 1.5 → 2 MiB does not.
	 */
	public synchronized void updateProgress(long downloaded, long total) {
		this.total = Math.max(1, total); 
		if (total > 0 && Math.abs(this.downloaded - downloaded) > 1024 * 1024) {
			this.downloaded = downloaded;
			handler.post(this);
		}
	}


	
	/**
	 * Runs on the handler's thread. It reshows a hidden dialog unless the user cancelled or the
	 * download finished, then narrows both byte counts to int.
	 */
	public void run() {
		if (progressDialog != null && !progressDialog.isShowing() && !cancelled && !successfullDownload) {
			progressDialog.show();
		}
		progressDialog.setMax((int)this.total);
		progressDialog.setProgress((int)this.downloaded);		
	}


	public void onError(String message, final boolean resumable, final long totalLength) {
		// Posted so the dialogs are built on the handler's thread.
		handler.post(new Runnable() {
			
			public void run() {
				progressDialog.dismiss();
				if (resumable) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ProductionBookDownloader.this.context);
					builder.setTitle(ProductionBookDownloader.this.context.getString(R.string.error_title));
					builder.setMessage(ProductionBookDownloader.this.context.getString(R.string.try_again_message));
					builder.setPositiveButton(ProductionBookDownloader.this.context.getString(R.string.try_again), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						long fileSize = 0;
						try { 
							File f = new File(tmpFilePath);
							if (f.exists()) {
								fileSize = f.length();
								pl.evrelia.mbook.task.view.Utils.log("before start download tmp File exists! size:"+fileSize+" totalLength:"+totalLength);
							} 
						} catch (Exception e) {}
						pl.evrelia.mbook.task.view.Utils.log("before start download total:"+total + " fileSize:"+fileSize+" totalLength:"+totalLength);
						// Resume from the partially downloaded file when there is one
						if (fileSize > 0) {
							pl.evrelia.mbook.task.view.Utils.log("before start download xfs:"+fileSize + "  xtl:"+totalLength);
							startDownload(fileSize, totalLength);
						} else {
							pl.evrelia.mbook.task.view.Utils.deleteFile(tmpFilePath);
							startDownload();
						}
						}
					});
					builder.setNegativeButton(ProductionBookDownloader.this.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Declining the retry deletes the partial file, so a later start
							// cannot resume.
							pl.evrelia.mbook.task.view.Utils.deleteFile(tmpFilePath);							
						}
					});
					builder.show();
				} else {
					// Kept in a field so onDestroy can close it through onClick.
					errorPopup = new ErrorPopup(context, ProductionBookDownloader.this.context.getString(R.string.error_title), message, ProductionBookDownloader.this.context.getString(R.string.ok));	
				}
			}
		});
	}

	
	 

	public void onCompleted(String checksum) throws Exception {
		// Set first, so a progress refresh still queued does not reshow the dialog.
		this.successfullDownload = true;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// The old .bin is deleted before the rename takes its name. Any failure in the rename or
		// in the BookEntries load, apply or save is rethrown with the cause's message.
		pl.evrelia.mbook.task.view.Utils.deleteFile(localBookPath);
		try {
			pl.evrelia.mbook.task.view.Utils.renameFile(tmpFilePath, localBookPath);
			BookEntries bes = new BookEntries(context);
			bes.load();
			bes.applyDownloadableBook(downloadableBook, new File(localBookPath), checksum);
			bes.save();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Unable to rename downloaded File! " + e.getMessage());
		}
	}



	/**
	 * append chooses between continuing and overwriting the temp file.
	 */
	public OutputStream getOutputStream(boolean append) throws IOException {
		return new FileOutputStream(tmpFilePath, append);
	}

	
	/**
	 * Stops the transfer, closes any dialog or popup and deletes the temp file, so no partial
	 * download is kept.
	 */
	public void onDestroy() {
		if (this.downloader != null) {
			this.downloader.stop();
		}
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
		if (this.errorPopup != null) {
			this.errorPopup.onClick();
		}
		pl.evrelia.mbook.task.view.Utils.deleteFile(tmpFilePath);
	}

	/**
	 * Only closes the dialog, for good: a progress update still queued does not show it again. The
	 * temp file stays.
	 */
	public void onCancelled() {
		cancelled = true;
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
	}

}
