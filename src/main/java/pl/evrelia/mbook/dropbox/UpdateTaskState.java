/*
 * Synchronises the single task-state file between local storage and a Dropbox folder, in whichever
 * direction the modification times call for. The constructor runs on the caller's thread: it
 * regenerates the local state file, keeps only its bare name for matching, and shows a cancellable
 * progress dialog. The background step lists the remote folder, finds the entry with that name and
 * compares its modified time with the local file's. A newer or remote-only local file is encrypted
 * and uploaded with overwrite, and a newer or local-only remote file is downloaded, decrypted and
 * split. The result step closes the dialog, shows a toast, and logs the session out only when a
 * transfer succeeded.
 */
package pl.evrelia.mbook.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.DropboxAPI.UploadRequest;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

import pl.evrelia.mbook.SplashActivity;
import pl.evrelia.mbook.Utils;
import pl.evrelia.mbook.cipher.TaskStateCipher;
import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.task.node.Task;

public class UpdateTaskState extends AsyncTask<Void, Long, Boolean> {

	/**
	 * Client used for both listing and transfer; mPath is the remote folder that is listed and,
	 * for uploads, prefixed directly onto the file name.
	 */
	private DropboxAPI<?> mApi;
	private String mPath;

	private UploadRequest mRequest;
	private Context mContext;
	private final ProgressDialog mDialog;

	private String mErrorMsg;
	private String filename;
	/**
	 * Byte count of the current transfer, set before any progress is published, and the
	 * denominator of the percentage.
	 */
	private Long mFileLen;
	private boolean mCanceled;

	/**
	 * Null when the state file is missing or empty, which the background step treats as having no
	 * local date.
	 */
	private File localFile;

	/**
	 * Set in the background step and read in onPostExecute to pick the success message.
	 */
	boolean doUpload = false;
	boolean doDownload = false;

	private SilentDropBoxUpdate silentDropBoxUpdate;
	/**
	 * The caller's context hosts the dialog and resolves strings; mContext, the application
	 * context, is used for toasts and logout.
	 */
	private Context context;

	@SuppressWarnings("deprecation")
	public UpdateTaskState(Context context, DropboxAPI<?> api,
			String dropboxPath,
			SilentDropBoxUpdate silentDropBoxUpdate) {
		this.silentDropBoxUpdate = silentDropBoxUpdate;
		this.context = context;
		mContext = context.getApplicationContext();
		// The state file is regenerated before its length and time are read; it takes the date of
		// the newest task state. A failure here is only logged, and sync continues with whatever
		// file already exists.
		try {
			String packageId=SplashActivity.getManifestParameter("packageId");
			String packageVersion=SplashActivity.getManifestParameter("packageVersion");
			String formatVersion=SplashActivity.getManifestParameter("formatVersion");
			Task.generateStateFile(context, packageId,
					packageVersion, formatVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}
		filename = Task.getTaskStateFilePath(context);
		localFile = new File(Task.getTaskStateFilePath(context));
		// local file have content?
		if (!localFile.exists() || !(localFile.length() > 0))
			localFile = null;

		// Strips the directory so the name can be compared with the bare remote entry names; a
		// path without a slash is kept whole.
		int index = filename.lastIndexOf("/");
		//get file name
		if (index > -1) {
			filename = filename.substring(index + 1);
		}
		
		mApi = api;
		mPath = dropboxPath;
		mDialog = new ProgressDialog(context);
		mDialog.setMessage(context.getString(R.string.synchronization));
		mDialog.setButton(context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs on the UI thread; the background step polls the flag between
						// network calls, and aborting the request stops an upload in progress.
						mCanceled = true;
						mErrorMsg = context.getString(R.string.cancelled);

						// This will cancel the putFile operation
						if (mRequest != null) {
							mRequest.abort();
						}
					}
				});
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			if (mCanceled) {
				return false;
			}

			// get files in directory
			Entry dirent = mApi.metadata(mPath, 1000, null, true, null);

			if (!dirent.isDir || dirent.contents == null) {
				mErrorMsg = "File or empty directory";
				return false;
			}

			Entry stateEntry = null;

			for (Entry ent : dirent.contents) {
				// Exact, case-sensitive match; the first equal entry wins.
				if (ent.fileName().compareTo(filename) == 0) {
					stateEntry = ent;
					break;
				}
			}

			if (mCanceled) {
				return false;
			}

			Date localDate = null;

			// gets local files time
			if (localFile != null) {
				localDate = new Date(localFile.lastModified());
			}

			Date remoteDate = null;

			// get remote files time
			if (stateEntry != null) {
				remoteDate = RESTUtility.parseDate(stateEntry.modified);
			}

			// both files exist
			if (remoteDate != null && localDate != null) {
				// if remote file is older
				if (remoteDate.before(localDate)) {
					Utils.log("Remote Date before local - doUpload");
					doUpload = true;
				} else if (localDate.before(remoteDate)) {
					Utils.log("Local Date before remote - doDownload");
					doDownload = true;
				}
			} else if (remoteDate == null && localDate != null) {
				Utils.log("Local Date exists, remote is null - doUpload");
				doUpload = true;
			} else if (remoteDate != null && localDate == null) {
				Utils.log("Local Date null, remote exists - doDownload");
				doDownload = true;
			}

			if (doUpload) {
				// local -> remote
				try {
					// One scratch file in app storage serves both directions and is deleted first
					// so no stale bytes remain.
					File tmp = new File(context.getFilesDir(), "tmp");

					if (tmp.exists())
						tmp.delete();

					TaskStateCipher.cipher(localFile.getAbsolutePath(),
							tmp.getAbsolutePath());

					mFileLen = tmp.length();
					// By creating a request, we get a handle to the putFile
					// operation,
					// so we can cancel it later if we want to
					FileInputStream fis = new FileInputStream(tmp);
					// The local name is appended with no separator, so the upload lands inside the
					// listed folder only when mPath ends with one.
					String path = this.mPath + localFile.getName();

					mRequest = mApi.putFileOverwriteRequest(path, fis, mFileLen,
							new ProgressListener() {

								@Override
								public long progressInterval() {
									// Update the progress every
									// half second
									return 500;
								}

								@Override
								public void onProgress(long progress, long total) {
									publishProgress(progress);
								}

							});

					if (mRequest != null) {
						mRequest.upload();
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					mErrorMsg = context.getString(R.string.file_sending_error) + " " + e.getMessage();
					return false;// error
				}

			} else if (doDownload) {
				// remote -> local

				// Try to download the file.
				String path = stateEntry.path;

				// This downloads the file
				mFileLen = stateEntry.bytes;
				// The whole remote file is buffered in memory, presized from the size reported in
				// the listing.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(
						mFileLen.intValue());
				mApi.getFile(path, null, baos, null);
				if (mCanceled) {
					return false;
				}
				try {

					byte[] data = baos.toByteArray();
					File tmp = new File(context.getFilesDir(), "tmp");
					if (tmp.exists())
						tmp.delete();

					FileOutputStream fos = new FileOutputStream(tmp);
					try {
						fos.write(data);
					} finally {
						fos.close();
					}

					// Decryption overwrites the local state file, which is then split using the
					// freshly written content.
					TaskStateCipher.decipher(context, tmp.getAbsolutePath(),
							Task.getTaskStateFilePath(context));
					Task.splitStateFileIntoSmallerOnes(context,
							Task.getTaskStateFilePath(context));
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					mErrorMsg = context.getString(R.string.cannot_save_local_copy_of_state_file) + " " + e.getMessage();// error
					return false;
				}
			} else {
				mErrorMsg = context.getString(R.string.no_need_to_synchronize);
				return false;
			}

		} catch (DropboxUnlinkedException e) {
			// The AuthSession wasn't properly authenticated or user unlinked.
			mErrorMsg = context.getString(R.string.not_logged_in);
		} catch (DropboxPartialFileException e) {
			// We canceled the operation
			mErrorMsg = context.getString(R.string.cancelled);
		} catch (DropboxServerException e) {
			// Server-side exception; no status gets special handling here.
			if (e.error == DropboxServerException._304_NOT_MODIFIED) {
				// not modified
			} else if (e.error == DropboxServerException._401_UNAUTHORIZED) {
				// unauthorized
			} else if (e.error == DropboxServerException._403_FORBIDDEN) {
				// Not allowed to access this
			} else if (e.error == DropboxServerException._404_NOT_FOUND) {
				// path not found
			} else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE) {
				// too many entries to return
			} else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA) {
				// unsupported media
			} else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
				// user is over quota
			}
			// The server's user-facing message is preferred, with the raw error text as a
			// fallback.
			mErrorMsg = e.body.userError;
			if (mErrorMsg == null) {
				mErrorMsg = e.body.error;
			}
		} catch (DropboxIOException e) {
			mErrorMsg = context.getString(R.string.connection_error);
		} catch (DropboxParseException e) {
			mErrorMsg = context.getString(R.string.dropbox_error);
		} catch (DropboxException e) {
			// Unknown error
			mErrorMsg = context.getString(R.string.unknown_error);
		}
		// Reached after any caught Dropbox exception, with mErrorMsg already set by the matching
		// branch.
		return false;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// Rounds to the nearest percent, e.g. 1023 of 2048 bytes gives 49.95 + 0.5 = 50.45,
		// truncated to 50.
		int percent = (int) (100.0 * progress[0] / mFileLen + 0.5);
		mDialog.setProgress(percent);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostExecute(Boolean result) {
		mDialog.dismiss();
		// True only after a finished upload or a download that was decrypted and split.
		if (result) {
			if (doDownload)
				showToast(context.getString(R.string.file_downloaded));
			else
				showToast(context.getString(R.string.file_uploaded));
			// Logout follows only a successful transfer; on failure the session is left as is.
			silentDropBoxUpdate.logOut(mContext);
		} else {
			// Synchronization failed
			showToast(mErrorMsg);
		}
	}

	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}
}
