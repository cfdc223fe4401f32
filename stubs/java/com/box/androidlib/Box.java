// Stand-in for the Box.net Android library, working on a local folder that stands for the account
// (system property "box.root"); only the members this app calls.
package com.box.androidlib;

import android.os.Handler;
import android.os.Looper;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.ResponseListeners.CreateFolderListener;
import com.box.androidlib.ResponseListeners.FileDownloadListener;
import com.box.androidlib.ResponseListeners.FileUploadListener;
import com.box.androidlib.ResponseListeners.GetAccountTreeListener;
import com.box.androidlib.ResponseListeners.LogoutListener;
import com.box.androidlib.ResponseListeners.ResponseListener;
import com.box.androidlib.Utils.Cancelable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The account is the folder named by the system property "box.root" (default
 * java.io.tmpdir/box-account). Folder id 0 is that folder; every other folder or file has an id
 * made from its path inside it. Each request runs on its own background thread and its listener
 * is called on the main thread. Dates are milliseconds since the epoch.
 */
public class Box {
	private static final Box INSTANCE = new Box();
	private static final Set<String> sessions = new HashSet<String>();
	private static int lastSession = 0;

	private Box() {
	}

	/**
	 * The API key is not checked: the local account serves any application.
	 */
	public static Box getInstance(String apiKey) {
		return INSTANCE;
	}

	/**
	 * Opens a session and returns its token; used by the sign-in stand-in.
	 */
	public static synchronized String openSession() {
		String token = "local-token-" + (++lastSession);
		sessions.add(token);
		return token;
	}

	private static synchronized boolean signedIn(String token) {
		return sessions.contains(token);
	}

	/**
	 * Lists a folder; with "onelevel" among the params only its direct contents, else the whole
	 * tree below it.
	 */
	public void getAccountTree(final String authToken, final long folderId, final String[] params,
			final GetAccountTreeListener listener) {
		start(listener, new Job() {
			public void run() throws IOException {
				File dir = find(folderId);
				final String status = !signedIn(authToken) ? "not_logged_in"
						: dir == null || !dir.isDirectory() ? "folder_not_found" : "listing_ok";
				final BoxFolder folder = status.equals("listing_ok")
						? list(dir, params == null || !Arrays.asList(params).contains("onelevel")) : null;
				post(new Runnable() {
					public void run() {
						listener.onComplete(folder, status);
					}
				});
			}
		});
	}

	/**
	 * Creates a folder in the parent folder, or gives the one already there; sharing has no
	 * meaning for a local folder.
	 */
	public void createFolder(final String authToken, final long parentFolderId, final String folderName,
			boolean share, final CreateFolderListener listener) {
		start(listener, new Job() {
			public void run() throws IOException {
				File parent = find(parentFolderId);
				final String status = !signedIn(authToken) ? "not_logged_in"
						: parent == null || !parent.isDirectory() ? "folder_not_found" : "create_ok";
				BoxFolder folder = null;
				if (status.equals("create_ok")) {
					File dir = new File(parent, folderName);
					if (!dir.isDirectory() && !dir.mkdir()) {
						throw new IOException("cannot create folder " + folderName);
					}
					folder = list(dir, false);
				}
				final BoxFolder created = folder;
				post(new Runnable() {
					public void run() {
						listener.onComplete(created, status);
					}
				});
			}
		});
	}

	/**
	 * Stores the file under the given name in the folder, replacing a file of that name.
	 */
	public Cancelable upload(final String authToken, String action, final File file,
			final String fileName, final long folderId, final FileUploadListener listener) {
		// The action argument is never read here, so the named file is always replaced; the
		// library sends the action with its upload request.
		final Transfer transfer = new Transfer();
		start(listener, new Job() {
			public void run() throws IOException {
				File dir = find(folderId);
				if (!signedIn(authToken)) {
					throw new IOException("not_logged_in");
				}
				if (dir == null || !dir.isDirectory()) {
					throw new IOException("folder_not_found");
				}
				final InputStream in;
				try {
					in = new FileInputStream(file);
				} catch (final FileNotFoundException e) {
					post(new Runnable() {
						public void run() {
							listener.onFileNotFoundException(e);
						}
					});
					return;
				}
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				try {
					transfer.copy(in, data, new Progress() {
						public void onProgress(long bytes) {
							listener.onProgress(bytes);
						}
					});
				} finally {
					in.close();
				}
				File target = new File(dir, fileName);
				FileOutputStream out = new FileOutputStream(target);
				try {
					data.writeTo(out);
				} finally {
					out.close();
				}
				final BoxFile stored = new BoxFile(id(target), fileName, target.length(), target.lastModified());
				post(new Runnable() {
					public void run() {
						listener.onComplete(stored, "upload_ok");
					}
				});
			}
		});
		return transfer;
	}

	/**
	 * Writes the file's bytes, from the given offset (null or 0: from the start), to the stream.
	 */
	public Cancelable download(final String authToken, final long fileId, final OutputStream out,
			final Long rangeStart, final FileDownloadListener listener) {
		final Transfer transfer = new Transfer();
		start(listener, new Job() {
			public void run() throws IOException {
				File file = find(fileId);
				if (!signedIn(authToken)) {
					throw new IOException("not_logged_in");
				}
				if (file == null || !file.isFile()) {
					throw new FileNotFoundException("no file " + fileId);
				}
				InputStream in = new FileInputStream(file);
				try {
					if (rangeStart != null) {
						in.skip(rangeStart.longValue());
					}
					transfer.copy(in, out, new Progress() {
						public void onProgress(long bytes) {
							listener.onProgress(bytes);
						}
					});
				} finally {
					in.close();
				}
				post(new Runnable() {
					public void run() {
						listener.onComplete("download_ok");
					}
				});
			}
		});
		return transfer;
	}

	/**
	 * Ends the session; its token is refused afterwards.
	 */
	public void logout(final String authToken, final LogoutListener listener) {
		start(listener, new Job() {
			public void run() {
				final boolean open;
				synchronized (Box.class) {
					open = sessions.remove(authToken);
				}
				post(new Runnable() {
					public void run() {
						listener.onComplete(open ? "logout_ok" : "not_logged_in");
					}
				});
			}
		});
	}

	private interface Job {
		void run() throws IOException;
	}

	private interface Progress {
		void onProgress(long bytes);
	}

	private static class Transfer implements Cancelable {
		private volatile boolean cancelled = false;

		public void cancel() {
			cancelled = true;
		}

		void copy(InputStream in, OutputStream out, final Progress progress) throws IOException {
			byte[] buffer = new byte[8192];
			long total = 0;
			int n;
			while ((n = in.read(buffer)) > 0) {
				if (cancelled) {
					throw new InterruptedIOException("cancelled");
				}
				out.write(buffer, 0, n);
				total += n;
				final long sent = total;
				post(new Runnable() {
					public void run() {
						progress.onProgress(sent);
					}
				});
			}
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static void start(final ResponseListener listener, final Job job) {
		new Thread(new Runnable() {
			public void run() {
				try {
					job.run();
				} catch (final IOException e) {
					post(new Runnable() {
						public void run() {
							listener.onIOException(e);
						}
					});
				}
			}
		}, "box-local").start();
	}

	private static File root() throws IOException {
		File root = new File(System.getProperty("box.root",
				new File(System.getProperty("java.io.tmpdir"), "box-account").getPath()));
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new IOException("cannot open account folder " + root);
		}
		return root;
	}

	/**
	 * 0 for the account folder, else a positive hash (FNV-1a, 64 bits) of the path inside it.
	 */
	private static long id(File f) throws IOException {
		// Ids here come from the path, so renaming or moving an item gives it a new id, unlike the
		// Box service, where an item keeps the id it was given.
		String path = f.getCanonicalPath().substring(root().getCanonicalPath().length());
		if (path.length() == 0) {
			return 0;
		}
		long h = 0xcbf29ce484222325L;
		for (int i = 0; i < path.length(); i++) {
			h = (h ^ path.charAt(i)) * 0x100000001b3L;
		}
		h &= Long.MAX_VALUE;
		return h == 0 ? 1 : h;
	}

	private static File find(long id) throws IOException {
		return id == 0 ? root() : find(root(), id);
	}

	private static File find(File dir, long id) throws IOException {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (id(child) == id) {
					return child;
				}
				File found = child.isDirectory() ? find(child, id) : null;
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static BoxFolder list(File dir, boolean deep) throws IOException {
		BoxFolder folder = new BoxFolder(id(dir), id(dir) == 0 ? "" : dir.getName());
		File[] children = dir.listFiles();
		if (children == null) {
			throw new IOException("cannot list folder " + dir.getName());
		}
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				folder.getFoldersInFolder().add(deep ? list(child, true) : new BoxFolder(id(child), child.getName()));
			} else {
				folder.getFilesInFolder().add(new BoxFile(id(child), child.getName(), child.length(),
						child.lastModified()));
			}
		}
		return folder;
	}
}
