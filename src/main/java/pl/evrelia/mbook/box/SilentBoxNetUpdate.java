/*
 * Synchronises the app's task-state file with a folder named "mbook" in a Box.net account,
 * choosing upload or download by comparing modification dates. The constructor reads the saved
 * auth token, regenerates the local state file, shows a cancellable progress dialog and requests
 * the root folder listing. The listener either finds "mbook" and goes to
 * processMBookFolderContents, or makes the folder first through createMBookFolder and then goes
 * there. processMBookFolderContents looks for the remote file whose name matches the local one,
 * then uploads a ciphered copy or downloads and deciphers the remote one. The dialog, the active
 * transfer handle, the two direction flags and the expected length are fields shared by these
 * callbacks, and every normal end of a transfer calls logout.
 */
package pl.evrelia.mbook.box;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.box.androidlib.Box;
import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.ResponseListeners.CreateFolderListener;
import com.box.androidlib.ResponseListeners.FileDownloadListener;
import com.box.androidlib.ResponseListeners.FileUploadListener;
import com.box.androidlib.ResponseListeners.GetAccountTreeListener;
import com.box.androidlib.ResponseListeners.LogoutListener;
import com.box.androidlib.Utils.Cancelable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.Iterator;

import pl.evrelia.mbook.SplashActivity;
import pl.evrelia.mbook.Utils;
import pl.evrelia.mbook.cipher.TaskStateCipher;
import pl.evrelia.mbook.macmillan.R;
import pl.evrelia.mbook.task.node.Task;

public class SilentBoxNetUpdate {
	/**
	 * Name matched exactly, case included, against the folders directly under the account root.
	 */
	private static final String FOLDER_NAME = "mbook";
	/**
	 * Read once in the constructor; null means no saved login, and then no Box request is made.
	 */
	private String authToken;

	/**
	 * Set only by the date comparison in processMBookFolderContents, and at most one of the two
	 * becomes true in a run.
	 */
	boolean doUpload = false;
	boolean doDownload = false;
	/**
	 * Denominator for the progress percentage; it is replaced with the real byte count before a
	 * transfer starts.
	 */
	long fileLength_ = 10000000;

	/**
	 * Handle of the running upload or download. It stays null until a transfer begins, so Cancel
	 * has nothing to stop before that.
	 */
	private Cancelable cancelable = null;

	/**
	 * Created only when a token exists; logout checks for null before dismissing it.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Holds only the last path segment of the state file, which serves as the remote file name for
	 * both matching and uploading.
	 */
	private String fileName;
	/**
	 * Set to null when the state file is missing or empty; null later means there is no local
	 * date, so an upload can't be chosen.
	 */
	private File localFile;

	/**
	 * Starts the whole synchronisation; the result arrives later through the Box listeners, not as
	 * a return value.
	 */
	public SilentBoxNetUpdate(final Context c) {
		// check if authtoken is present
		authToken = c.getSharedPreferences(Constants.PREFS_FILE_NAME, 0)
				.getString(Constants.PREFS_KEY_AUTH_TOKEN, null);

		// Without a token the user only sees a toast, and no dialog or request is created.
		if (authToken == null) {
			Toast.makeText(c, c.getString(R.string.not_logged_in),
					Toast.LENGTH_SHORT).show();
		} else {
			// A failure to regenerate is only printed, and the code goes on with whatever file is
			// already at the state path.
			try {
				// generate new state file
				String packageId = SplashActivity.getManifestParameter("packageId"); 
				String packageVersion = SplashActivity.getManifestParameter("packageVersion"); 
				String formatVersion = SplashActivity.getManifestParameter("formatVersion");
				Task.generateStateFile(c, packageId, packageVersion, formatVersion);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// Path queried twice: once to keep the full path in localFile, once to strip down to
			// the bare name below.
			fileName = Task.getTaskStateFilePath(c);
			localFile = new File(Task.getTaskStateFilePath(c));
			
			// A zero-length file counts as absent, so an empty local state never overwrites the
			// remote copy.
			if (!localFile.exists() || localFile.length() <= 0) {
				localFile = null;
			}

			// For example, "dir/sub/state" has its last '/' at index 7, giving substring(8) =
			// "state". With no '/' the name is kept whole.
			int index = fileName.lastIndexOf("/");
			if (index > -1) {
				fileName = fileName.substring(index + 1);
			}

			// display synchronization dialog
			progressDialog = new ProgressDialog(c);
			progressDialog.setMessage(c.getString(R.string.synchronization));
			// Cancel stops the transfer only if one has started; earlier it just shows the toast.
			progressDialog.setButton(c.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(c, c.getString(R.string.cancelled),
									Toast.LENGTH_LONG).show();
							if (cancelable != null) {
								cancelable.cancel();
							}
						}
					});
			progressDialog.show();

			// Folder id 0 is used in the calls that follow for the account root.
			final Box box = Box.getInstance(Constants.API_KEY);

			// get the tree of folders because we need to check if "mbook"
			// folder exists
			box.getAccountTree(authToken, 0, new String[] { "onelevel" },
					new GetAccountTreeListener() {
						// A failed listing ends the session and closes the dialog through logout.
						@Override
						public void onIOException(IOException e) {
							Toast.makeText(
									c,
									c.getString(R.string.box_net_cant_get_folder_tree)
											+ " " + e.getMessage(),
									Toast.LENGTH_LONG).show();
							logout(box, authToken);
						}

						@Override
						public void onComplete(final BoxFolder rootFolder,
								String status) {
							try {
								Utils.log("onComplete A");
								// Any status other than "listing_ok" goes to the error toast and
								// logout below.
								if (status.equals("listing_ok")) {
									Utils.log("onComplete B");
									BoxFolder mbookFolder = null;
									Utils.log("onComplete C");
									for (@SuppressWarnings("rawtypes")
									Iterator i = rootFolder.getFoldersInFolder().iterator(); i.hasNext();) {
										Utils.log("onComplete D");
										BoxFolder boxFolder = (BoxFolder) i.next();
										Utils.log("onComplete DB "
												+ boxFolder.getFolderName());

										// The first exact match wins, and the loop stops there.
										if (FOLDER_NAME.compareTo(boxFolder
												.getFolderName()) == 0) {
											mbookFolder = boxFolder;
											Utils.log("onComplete E found:"
													+ mbookFolder
															.getFolderName());
											break;
										}
									}

									// In both branches the next step starts another request, so
									// this callback does not log out.
									if (mbookFolder != null) {
										// folder exists, find the file
										processMBookFolderContents(box, c,
												mbookFolder);
									} else {
										// folder does not exists
										createMBookFolder(box, c);
									}
								} else {
									// Unexpected listing status: report it and end the session.
									Toast.makeText(c,
											c.getString(R.string.box_net_error),
											Toast.LENGTH_SHORT).show();
									logout(box, authToken);
								}
							} catch (Exception e) {
								Toast.makeText(
										c,
										c.getString(R.string.error_title)
												+ ":" + e.getMessage(),
										Toast.LENGTH_LONG).show();

								// logout of Box.net
								logout(box, authToken);
							}
						}
					});
		}
	}

	/**
	 * Creates the "mbook" folder in the root folder and then processes its
	 * contents.
	 */
	private void createMBookFolder(final Box box, final Context c) {
		// Creates "mbook" directly under the root, id 0. The folder returned on success is passed
		// straight on for listing.
		box.createFolder(authToken, 0, FOLDER_NAME, false,
				new CreateFolderListener() {

					@Override
					public void onIOException(IOException e) {
						Toast.makeText(
								c,
								c.getString(R.string.box_net_cant_create_folder)
										+ " " + e.getMessage(),
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onComplete(BoxFolder newFolder, String status) {
						try {
							Utils.log("onComplete A");
							// Only "create_ok" leads on to listing the new folder.
							if (!status.equals("create_ok")) {
								Toast
										.makeText(
												c,
												c
														.getString(R.string.box_net_error),
												Toast.LENGTH_SHORT).show();
							} else {
								Utils.log("onComplete B");
								// A newly created folder holds no matching file, so the listing it
								// starts can at most choose an upload.
								processMBookFolderContents(box, c, newFolder);
							}
						} catch (Exception e) {
							Toast.makeText(
									c,
									c.getString(R.string.error_title) + ":"
											+ e.getMessage(), Toast.LENGTH_LONG)
									.show();
							// logout of Box.net
							logout(box, authToken);
						}
					}
				});
	}

	/**
	 * Lists one level of the mbook folder and decides the direction of sync. The listener's
	 * mbookFolder parameter shadows this one, so the file loop and the upload target use the
	 * folder returned by the listing.
	 */
	private void processMBookFolderContents(final Box box, final Context c,
			BoxFolder mbookFolder) {
		// get list of files in the mbook folder
		box.getAccountTree(authToken, mbookFolder.getId(),
				new String[] { "onelevel" }, new GetAccountTreeListener() {
					@Override
					public void onIOException(IOException e) {
						Toast.makeText(
								c,
								c.getString(R.string.box_net_cant_get_folder_tree)
										+ " " + e.getMessage(),
								Toast.LENGTH_LONG).show();
						logout(box, authToken);
					}

					@Override
					public void onComplete(final BoxFolder mbookFolder,
							String status) {
						try {
							Utils.log("onComplete A");
							// Any other status leads to the error branch at the end.
							if (status.equals("listing_ok")) {
								Utils.log("onComplete B");
								// our file
								BoxFile taskBoxFile = null;

								Utils.log("onComplete C");
								for (@SuppressWarnings("rawtypes")
								Iterator j = mbookFolder.getFilesInFolder().iterator(); j.hasNext();) {
									Utils.log("onComplete D");
									BoxFile boxFile = (BoxFile) j.next();
									Utils.log("onComplete DB "
											+ boxFile.getFileName());

									// Matches on the stripped local name, which is also the name
									// an upload gives the remote file, so a later run finds it
									// again.
									if (fileName.compareTo(boxFile
											.getFileName()) == 0) {
										taskBoxFile = boxFile;
										Utils.log("onComplete E found:"
												+ boxFile.getFileName());
										break;
									}
								}
								Utils.log("onComplete F");

								Date localDate = null;

								// localFile is non-null only if the file existed with a positive
								// length when the constructor ran.
								if (localFile != null) {
									localDate = new Date(localFile
											.lastModified());
								}
								Utils.log("onComplete G " + localDate);

								Utils.log("onComplete H");
								Date remoteDate = null;

								// taskBoxFile is non-null only when a name matched, so doDownload
								// implies a remote file whose size and id can be read below.
								if (taskBoxFile != null) {
									remoteDate = new Date(taskBoxFile
											.getUpdated());
								}
								Utils.log("onComplete I " + remoteDate);

								Utils.log("onComplete J");

								// check what we should do
								if (remoteDate != null && localDate != null) {
									// Equal dates set neither flag, and neither does the case
									// where both files are absent; both end in the
									// no-need-to-synchronize toast.
									if (remoteDate.before(localDate)) {
										// local file is newer than remote
										doUpload = true;
										System.out
												.println("Remote Date before local - doUpload");
									} else if (localDate.before(remoteDate)) {
										// remote file is newer than local
										doDownload = true;
										System.out
												.println("Local Date before remote - doDownload");
									}
								} else if (remoteDate == null
										&& localDate != null) {
									// local file exists, remote not
									// remote does not exist - upload
									doUpload = true;
									System.out
											.println("Local Date exists, remote is null - doUpload");
								} else if (remoteDate != null
										&& localDate == null) {
									// local does not exist, remote exists
									doDownload = true;
									System.out
											.println("Local Date null, remote exists - doDownload");
								}

								// doUpload is set only when localDate is non-null, which means
								// localFile is non-null here.
								if (doUpload) {
									// upload the file here
									File tmp = new File(c.getFilesDir(), "tmp");
									if (tmp.exists()) {
										tmp.delete();
									}

									// cipher
									TaskStateCipher
											.cipher(localFile.getAbsolutePath(),
													tmp.getAbsolutePath());

									// The ciphered copy is what gets sent, so progress is measured
									// against its size rather than the plain file's.
									fileLength_ = tmp.length();

									// The handle is kept so the dialog's Cancel button can stop
									// the upload.
									cancelable = box.upload(authToken,
											"upload", tmp, fileName, mbookFolder
													.getId(),
											new FileUploadListener() {
												@Override
												public void onIOException(
														IOException e) {
													Toast.makeText(
															c,
															c
																	.getString(R.string.io_error)
																	+ e
																			.getMessage(),
															Toast.LENGTH_LONG)
															.show();

													// logout of Box.net
													logout(box, authToken);
												}

												@Override
												public void onProgress(
														long bytesTransferredCumulative) {
													// convert transferred
													// bytes to a rounded
													// percentage of the file
													// length
													int progressPercent = (int) (bytesTransferredCumulative
															* 100.0
															/ fileLength_ + .5);
													// With 10000 bytes expected, 2500 sent gives 25.0 +
													// 0.5 = 25.5, cut to 25; 6667 sent gives 66.67 +
													// 0.5, cut to 67. Adding 0.5 before the int cast
													// rounds to the nearest percent.
													progressDialog
															.setProgress(progressPercent);
												}

												@Override
												public void onMalformedURLException(
														MalformedURLException e) {
													Toast
															.makeText(
																	c,
																	"Malformed URL!:"
																			+ e
																					.getMessage(),
																	Toast.LENGTH_LONG)
															.show();

													// logout of Box.net
													logout(box, authToken);
												}

												@Override
												public void onFileNotFoundException(
														FileNotFoundException e) {
													Toast
															.makeText(
																	c,
																	c
																			.getString(R.string.file_not_found_error)
																			+ e
																					.getMessage(),
																	Toast.LENGTH_LONG)
															.show();

													// logout of Box.net
													logout(box, authToken);
												}

												@Override
												public void onComplete(
														BoxFile boxFile,
														String status) {
													// The toast depends on whether the status is
													// "upload_ok", and the session ends either way.
													Toast
															.makeText(
																	c,
																	c
																			.getString(status.equals("upload_ok") ? R.string.file_uploaded
																					: R.string.box_net_error),
																	Toast.LENGTH_LONG)
															.show();

													// logout of Box.net
													logout(box, authToken);
												}
											});
								} else if (doDownload) {
									// download the file
									// read the file
									final ByteArrayOutputStream baos = new ByteArrayOutputStream();
									// Uses the remote size from the listing as the progress
									// denominator.
									fileLength_ = taskBoxFile.getSize();
									// Downloaded bytes gather in memory in baos and are written
									// out only after onComplete.
									cancelable = box
											.download(
													authToken,
													taskBoxFile.getId(),
													baos,
													Long.valueOf(0L),
													new FileDownloadListener() {

														@Override
														public void onIOException(
																IOException e) {
															Toast
																	.makeText(
																			c,
																			c
																					.getString(R.string.io_error)
																					+ e
																							.getMessage(),
																			Toast.LENGTH_LONG)
																	.show();

															// logout of
															// Box.net
															logout(box,
																	authToken);
														}

														@Override
														public void onProgress(
																long bytesDownloaded) {
															// convert
															// downloaded bytes
															// to a rounded
															// percentage of
															// the file size
															int progressPercent = (int) (bytesDownloaded
																	* 100.0
																	/ fileLength_ + 0.5);
															progressDialog
																	.setProgress(progressPercent);
														}

														@Override
														public void onComplete(
																String status) {
															// write the
															// downloaded data
															// from baos to a
															// temporary file
															try {
																// Shares the "tmp" name with the upload path, after
																// deleting any old copy, as a staging file for
																// deciphering.
																byte[] data = baos
																		.toByteArray();
																File tmp = new File(
																		c
																				.getFilesDir(),
																		"tmp");
																if (tmp
																		.exists()) {
																	tmp
																			.delete();
																}
																// Any write or decipher failure goes to the catch
																// below, which reports it and logs out.
																FileOutputStream fos = new FileOutputStream(
																		tmp);
																try {
																	fos.write(data);
																} finally {
																	// Closing in finally frees the file handle even when
																	// write throws.
																	fos.close();
																}
																// decipher the
																// file and
																// put into the
																// right
																// location
																TaskStateCipher
																		.decipher(
																				c,
																				tmp
																						.getAbsolutePath(),
																				Task
																						.getTaskStateFilePath(c));
																
																// split main state file into smaller ones
																Task.splitStateFileIntoSmallerOnes(c, Task.getTaskStateFilePath(c));

																// Reached only after deciphering and splitting have
																// both finished without throwing.
																Toast
																		.makeText(
																				c,
																				c
																						.getString(R.string.file_downloaded),
																				Toast.LENGTH_LONG)
																		.show();

																// logout of
																// Box.net
																logout(box,
																		authToken);
															} catch (Exception e) {
																Toast
																		.makeText(
																				c,
																				c
																						.getString(R.string.cannot_save_local_copy_of_state_file)
																						+ " "
																						+ e
																								.getMessage(),
																				Toast.LENGTH_LONG)
																		.show();
																// logout of
																// Box.net
																logout(box,
																		authToken);
															}
														}
													});
								} else {
									// nothing to do
									Toast
											.makeText(
													c,
													c
															.getString(R.string.no_need_to_synchronize),
													Toast.LENGTH_LONG).show();

									// logout of Box.net
									logout(box, authToken);
								}
							} else {
								// Listing of the mbook folder came back with a status other than
								// "listing_ok".
								Toast.makeText(c,
										c.getString(R.string.box_net_error),
										Toast.LENGTH_SHORT).show();
								logout(box, authToken);
							}
						} catch (Exception e) {
							// Catches runtime failures in this callback, such as a cipher error
							// before the upload starts, and ends the session.
							Toast.makeText(
									c,
									c.getString(R.string.error_title) + ":"
											+ e.getMessage(), Toast.LENGTH_LONG)
									.show();

							// logout of Box.net
							logout(box, authToken);
						}
					}
				});
	}

	/**
	 * Send logout request to Box.net
	 */
	private void logout(Box box, String authToken) {
		// Dismissing here closes the dialog on every path that ends the session, before the logout
		// request is sent.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// The outcome is only logged. A failed logout doesn't change anything the user sees, since
		// the dialog is already closed.
		box.logout(authToken, new LogoutListener() {
			@Override
			public void onIOException(IOException e) {
				// fail silently here, not a critical failure
				e.printStackTrace();
				Utils.log("Exception while logging out of Box.net! " + e.getMessage());
			}

			@Override
			public void onComplete(String status) {
				Utils.log("Logged out of Box.net! " + status);
			}
		});
	}
}
