/*
 * Serves a book's assets out of one packed file and copies them into app storage when a path, URI
 * or descriptor is needed. loadAssets reads the packed file's index into a static name-to-entry
 * table. getAsset and getAssetAsByteArray then seek to an entry's offset and read its bytes.
 * getAsset takes the single permit of a shared semaphore, and the returned stream's close listener
 * gives it back, so asset streams are handed out one at a time and every caller must close its
 * stream. Around this sit manifest reading, bookshelf archive unpacking, bitmap and nine-patch
 * decoding, and colour strings that may carry a ";alpha" suffix.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;

import pl.evrelia.mbook.CustomInputStream;
import pl.evrelia.mbook.CustomInputStreamListener;
import pl.evrelia.mbook.Entry;
import pl.evrelia.mbook.NinePatchChunk;

public class Utils {

	/**
	 * Asset key of the manifest read by getManifestParameters; it is looked up in the packed
	 * table, not resolved through resolvePath.
	 */
	private static final String MANIFEST_FILE = "manifest.xml";
	private static final String TAG = "TASK";

	public static final String NODE_FORMAT_VERSION = "formatVersion";
	public static final String NODE_PACKAGE_ID = "packageId";
	public static final String NODE_PACKAGE_VERSION = "packageVersion";
	private static final String TAG_MANIFEST = "manifest";

	public static final String NODE_ON_CHAPTER_CLICK = "onChapterClick";
	public static final String NODE_TASK_SWITCH_ARROW_SIZE = "taskSwitchArrowSize";
	public static final String NODE_BACKGROUND_COLOR = "backgroundColor";
	public static final String NODE_HELP_FILE = "helpFile";
	public static final String NODE_OWLFRAME_FILE = "owlFrame";
	public static final String NODE_SHOW_PAGE_THUMBNAIL_INDEX = "showPageThumbnailIndex";
	public static final String NODE_CHAPTERS_LABEL_COLOR = "chaptersLabelColor";
	public static final String NODE_CHAPTERS_LIST_DIVIDER = "chaptersListDivider";
	public static final String NODE_CHAPTERS_LABEL_ALIGNMENT = "chaptersLabelAlignment";
	public static final String NODE_CHAPTERS_LABEL_MARGIN = "chaptersLabelMargin";
	/**
	 * Name inside the app's files directory shared by the writer stream, the unpacker and the
	 * delete method, so all three act on the same file.
	 */
	public static final String REMOTE_BOOK_SHELF_FILE = "remote_bookshelf.bin";

	public static final String MANIFEST_INTRO_VID = "introVid";

	public static final String MANIFEST_LOADING_IMG = "loadingImg";

	/********* assets content start **************/

	public static boolean debug = true;

	/**
	 * Prefix that resolvePath puts in front of every relative name; loadAssets resets it after
	 * each load, so a caller that needs a prefix must set it after loading.
	 */
	private static String basePath = "";

	/**
	 * Packed file that all asset reads open; it is null until loadAssets runs, so every reader and
	 * assetsExist need a prior load.
	 */
	private static File assetsFile;

	/**
	 * Index of the packed file, keyed by flattened asset name; each Entry gives the byte offset
	 * and length inside assetsFile.
	 */
	static Hashtable<String, Entry> assetLookupTable = new Hashtable();
	/**
	 * One permit, so at most one stream from getAsset is open at a time; a stream that is never
	 * closed blocks every later getAsset call.
	 */
	public static java.util.concurrent.Semaphore semaphore = new java.util.concurrent.Semaphore(1);
	/**
	 * Feeds the semaphore log lines only; it counts callers waiting in getAsset.
	 */
	static volatile int waitingCount = 0;

	public static void setBasePath(String basePath) {
		Utils.basePath = basePath;
		log("Utils base path set to: " + Utils.basePath);
	}

	/**
	 * Turns a relative asset path into the flat key used by the packed table. Segments are joined
	 * from basePath plus path, ".." drops the previous segment, and the remaining "/" separators
	 * become "_". With basePath "book/ch1/" and path "../img/a.png", the segments book, ch1, ..,
	 * img, a.png leave book, img, a.png, which gives "book_img_a.png". Empty segments vanish
	 * because StringTokenizer skips repeated or leading "/". A ".." with nothing left to drop
	 * makes the stack throw, and that comes back as an IOException.
	 */
	public static String resolvePath(String path) throws IOException {
		try {
		
		
			String newPath = basePath + path;
	
			StringTokenizer st = new StringTokenizer(newPath, "/");
	
			Stack pathStack = new Stack();
			while (st.hasMoreElements()) {
				String s = st.nextToken();
				log("NEXT TOKEN:" + s);
				if (s.compareTo("..") == 0) {
					log("NEXT TOKEN will pop");
					pathStack.pop();
				} else {
					log("NEXT TOKEN will add");
					pathStack.push(s);
				}
			}
			// Rebuilds the path with "/" so the replaceAll below turns every separator, including
			// the ones inside segments kept from basePath, into "_".
			StringBuffer pathBuffer = new StringBuffer();
			for (int i = 0; i < pathStack.size(); i++) {
				pathBuffer.append((String) pathStack.elementAt(i));
				if (i < pathStack.size() - 1)
					pathBuffer.append("/");
	
			}
	
			String finalPath = pathBuffer.toString().replaceAll("/", "_");
			log("Path Resolver input path: " + path);
	
			log("Path Resolver output path: " + finalPath);
			return finalPath;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Path Resolver exception, base path:"+basePath+" path:"+path);
		}
	}

	/**
	 * Reads the index header of the packed file: a big-endian int count, then for each entry a
	 * modified-UTF name, an int start offset and an int size. The table is cleared first and a
	 * later duplicate name replaces an earlier one. If reading fails partway, the table holds only
	 * the entries read so far, while assetsFile already points at the new file.
	 */
	public static void loadAssets(Context context, File file)
			throws IOException {
		assetsFile = file;
		assetLookupTable.clear();
		FileInputStream fis = new FileInputStream(file);
		try {
			DataInputStream dis = new DataInputStream(fis);
			int numEntries = dis.readInt();
			for (int i = 0; i < numEntries; i++) {
				Entry e = new Entry();

				e.name = dis.readUTF();
				e.start = dis.readInt();
				e.size = dis.readInt();

				assetLookupTable.put(e.name, e);
			}
		} finally {
			fis.close();
		}

		// The base path is reset after each load, so names resolved later start from the root of
		// the new package.
		Utils.setBasePath("");
		log("PATH:" + context.getFilesDir() + Utils.assetsFile.getAbsolutePath());
	}

	/**
	 * Collects the manifest's string settings into a table; a key is present only when the
	 * manifest gives a value for it. A missing manifest gives an empty table, and any exception is
	 * only printed, so the caller always gets whatever was gathered up to that point.
	 */
	public static Hashtable<String, String> getManifestParameters(Context c) {

		Hashtable<String, String> paramtershashTable = new Hashtable<String, String>();
		try {
			String tmp;
			log("getSplashAndVideoPaths start");
			InputStream is = getAsset(c, Utils.MANIFEST_FILE);
			if (is != null) {
				Element e = pl.evrelia.mbook.Utils.openXMLAndGetRootElement(is,
						TAG_MANIFEST);

				tmp = pl.evrelia.mbook.Utils.parseString(e, TAG_MANIFEST,
						MANIFEST_LOADING_IMG);
				log("loadingIMG:" + tmp);
				if (tmp != null)
					paramtershashTable.put(MANIFEST_LOADING_IMG, tmp);

				tmp = pl.evrelia.mbook.Utils.parseString(e, TAG_MANIFEST,
						MANIFEST_INTRO_VID);
				log("introVid:" + tmp);
				if (tmp != null)
					paramtershashTable.put(MANIFEST_INTRO_VID, tmp);

				tmp = pl.evrelia.mbook.Utils.parseString(e, TAG_MANIFEST,
						NODE_PACKAGE_ID);
				log(NODE_PACKAGE_ID + ":" + tmp);
				if (tmp != null)
					paramtershashTable.put(NODE_PACKAGE_ID, tmp);

				tmp = pl.evrelia.mbook.Utils.parseString(e, TAG_MANIFEST,
						NODE_PACKAGE_VERSION);
				log(NODE_PACKAGE_VERSION + ":" + tmp);
				if (tmp != null)
					paramtershashTable.put(NODE_PACKAGE_VERSION, tmp);

				tmp = pl.evrelia.mbook.Utils.parseString(e, TAG_MANIFEST,
						NODE_FORMAT_VERSION);
				log(NODE_FORMAT_VERSION + ":" + tmp);
				if (tmp != null)
					paramtershashTable.put(NODE_FORMAT_VERSION, tmp);

				tmp = pl.evrelia.mbook.Utils.parseString(e, TAG_MANIFEST,
						NODE_ON_CHAPTER_CLICK);
				log(NODE_ON_CHAPTER_CLICK + ":" + tmp);
				if (tmp != null)
					paramtershashTable.put(NODE_ON_CHAPTER_CLICK, tmp);

				tmp = pl.evrelia.mbook.Utils.parseString(e, TAG_MANIFEST,
						NODE_TASK_SWITCH_ARROW_SIZE);
				log(NODE_TASK_SWITCH_ARROW_SIZE + ":" + tmp);
				if (tmp != null)
					paramtershashTable.put(NODE_TASK_SWITCH_ARROW_SIZE, tmp);

				tmp = pl.evrelia.mbook.Utils.parseString(e, TAG_MANIFEST,
						NODE_BACKGROUND_COLOR);
				log(NODE_BACKGROUND_COLOR + ":" + tmp);
				if (tmp != null)
					paramtershashTable.put(NODE_BACKGROUND_COLOR, tmp);

				tmp = pl.evrelia.mbook.Utils.parseString(e, TAG_MANIFEST,
						NODE_HELP_FILE);
				log(NODE_HELP_FILE + ":" + tmp);
				if (tmp != null)
					paramtershashTable.put(NODE_HELP_FILE, tmp);

				tmp = pl.evrelia.mbook.Utils.parseString(e, TAG_MANIFEST,
						NODE_OWLFRAME_FILE);
				log(NODE_OWLFRAME_FILE + ":" + tmp);
				if (tmp != null)
					paramtershashTable.put(NODE_OWLFRAME_FILE, tmp);

				// This setting is a flag, so only the key's presence matters: it is added with an
				// empty value when true and left out when false or absent.
				boolean showPageThumbNailIndex = pl.evrelia.mbook.Utils
						.parseBoolean(e, TAG_MANIFEST,
								NODE_SHOW_PAGE_THUMBNAIL_INDEX, false);
				if (showPageThumbNailIndex)
					paramtershashTable.put(NODE_SHOW_PAGE_THUMBNAIL_INDEX, "");

				tmp = pl.evrelia.mbook.Utils.parseString(e, TAG_MANIFEST,
						NODE_CHAPTERS_LABEL_ALIGNMENT);
				log(NODE_CHAPTERS_LABEL_ALIGNMENT + ":" + tmp);
				if (tmp != null)
					paramtershashTable.put(NODE_CHAPTERS_LABEL_ALIGNMENT, tmp);

				tmp = pl.evrelia.mbook.Utils.parseString(e, TAG_MANIFEST,
						NODE_CHAPTERS_LABEL_COLOR);
				log(NODE_CHAPTERS_LABEL_COLOR + ":" + tmp);
				if (tmp != null)
					paramtershashTable.put(NODE_CHAPTERS_LABEL_COLOR, tmp);

				tmp = pl.evrelia.mbook.Utils.parseString(e, TAG_MANIFEST,
						NODE_CHAPTERS_LIST_DIVIDER);
				log(NODE_CHAPTERS_LIST_DIVIDER + ":" + tmp);
				if (tmp != null)
					paramtershashTable.put(NODE_CHAPTERS_LIST_DIVIDER, tmp);

				tmp = pl.evrelia.mbook.Utils.parseString(e, TAG_MANIFEST,
						NODE_CHAPTERS_LABEL_MARGIN);
				log(NODE_CHAPTERS_LABEL_MARGIN + ":" + tmp);
				if (tmp != null)
					paramtershashTable.put(NODE_CHAPTERS_LABEL_MARGIN, tmp);

			} else {
				log("Manifest not found! Will not load splash and video urls!");
			}

			// Only logs the gathered pairs; the table is returned unchanged.
			Enumeration<String> keys = paramtershashTable.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				log("getSplashAndVideoPaths :" + key + " :"
						+ paramtershashTable.get(key));
			}
			log("getSplashAndVideoPaths end ||||||");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paramtershashTable;
	}

	/**
	 * Opens a private file from the app's files directory by plain name; it does not look in the
	 * packed assets.
	 */
	public static FileInputStream openInputStream(String name, Context c)
			throws IOException {
		return c.openFileInput(name);
	}

	public static boolean assetsExist(Context c) {
		boolean exists = Utils.assetsFile.exists();
		log("assetsExist?:" + exists);
		return exists;
	}

	/**
	 * Throws only when the source path is missing.
	 */
	public static void renameFile(String path, String newPath)
			throws IOException {
		File file = new File(path);
		if (!file.exists())
			throw new IOException("File " + path + " doesnt exists!");
		file.renameTo(new File(newPath));
	}

	/**
	 * Private mode replaces any earlier bookshelf file, so each download starts from an empty
	 * file.
	 */
	public static FileOutputStream getRemoteBookShelfOutputStream(Context c)
			throws IOException {
		FileOutputStream fos = c.openFileOutput(REMOTE_BOOK_SHELF_FILE,
				c.MODE_PRIVATE);
		return fos;
	}
	/**
	 * Any failure while deleting is printed and swallowed, so the caller never learns whether the
	 * file is gone.
	 */
	public static void deleteRemoteBookShelfFile(Context c)
			{
		try{
		File f = new File(c.getFilesDir(), Utils.REMOTE_BOOK_SHELF_FILE);
		if (f.exists())
			f.delete();
		
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Unpacks the downloaded bookshelf archive into the files directory. Its header has the same
	 * layout as loadAssets reads. Every entry name is checked before anything is written, so one
	 * bad name aborts the unpacking with no files created. The payloads are then read in index
	 * order straight after the header. The start offsets are logged but never used to seek.
	 */
	public static void unpackRemoteBookShelfFile(Context c) throws IOException {
		File ff = new File(c.getFilesDir().getAbsolutePath(),
				Utils.REMOTE_BOOK_SHELF_FILE);
		log("unpackRemoteBookShelfFile " + ff.getAbsolutePath());
		FileInputStream fis = new FileInputStream(ff);
		try {
			DataInputStream dis = new DataInputStream(fis);
			int numEntries = dis.readInt();
			log("unpackRemoteBookShelfFile num entries " + numEntries);
			Vector<Entry> entries = new Vector();
			for (int i = 0; i < numEntries; i++) {
				Entry e = new Entry();

				e.name = dis.readUTF();
				e.start = dis.readInt();
				e.size = dis.readInt();
				// Rejects names that would land outside the files directory or in a subfolder of
				// it.
				checkFileNameInFilesDir(c, e.name);
				entries.add(e);
				log("unpackRemoteBookShelfFile entry" + e.name + "  size " + e.size
						+ " start " + e.start);
			}

			byte[] buffer = new byte[1024];
			for (Entry e : entries) {
				log("unpackRemoteBookShelfFile writing files entry" + e.name
						+ "  size " + e.size + " start " + e.start);

				File f = new File(c.getFilesDir(), e.name);
				log("unpackRemoteBookShelfFile file" + f.getAbsolutePath()
						+ "  size " + f.length());
				// An older copy is removed first, so each entry is rewritten from scratch and
				// never appended to.
				if (f.exists()) {
					log("unpackRemoteBookShelfFile file exists!");
					f.delete();
				}
				FileOutputStream fos = c
						.openFileOutput(e.name, c.MODE_PRIVATE);
				log("unpackRemoteBookShelfFile FileOutputStream " + fos + "  "
						+ c.getFilesDir() + e.name);
				// Copies exactly size bytes in chunks of at most 1024. For a size of 2500 the
				// reads are 1024, 1024 and 452, then size reaches 0. If the stream ends early,
				// this entry is left short and later entries get nothing.
				int size = e.size;
				try {
					while (true) {
						int count = dis.read(buffer, 0, Math.min(buffer.length, size));
						if (count == -1)
							break;
						fos.write(buffer, 0, count);
						size -= count;
						log("unpackRemoteBookShelfFile written:" + count + "  size "
								+ size);
						if (size == 0)
							break;

					}
				} finally {
					fos.close();
				}
				log("unpackRemoteBookShelfFile file written" + f.getAbsolutePath()
						+ "  size " + f.length());

			}
		} finally {
			fis.close();
		}
		log("Utils:unpackRemoteBookShelfFile end");
	}

	/**
	 * Both paths are made canonical so ".." and symlinks are resolved before comparing. The name
	 * passes only if its file sits directly in the files directory. For example, "../x" resolves
	 * to the parent of the files directory and "a/x" resolves to the subfolder a, so both throw.
	 */
	private static void checkFileNameInFilesDir(Context c, String name)
			throws IOException {
		File dir = c.getFilesDir().getCanonicalFile();
		File f = new File(dir, name).getCanonicalFile();
		if (!dir.equals(f.getParentFile()))
			throw new IOException("Invalid entry name: " + name);
	}

	public static boolean deleteFile(String name) {
		File f = new File(name);
		return deleteFile(f);
	}

	public static boolean deleteCacheFile(Context c, String name) {
		File f = new File(c.getCacheDir(), name);
		return deleteFile(f);
	}

	/**
	 * Returns File.delete's result, which is false when nothing was deleted.
	 */
	public static boolean deleteFile(File f) {
		return f.delete();
	}

	/**
	 * Only the packed file is removed. The lookup table stays filled, so later reads still find
	 * their entries but fail when opening the missing file.
	 */
	public static void deleteAssetFile(Context c) {
		deleteFile(assetsFile);

	}

	/**
	 * Reads a whole asset into memory. Unlike getAsset it throws FileNotFoundException for an
	 * unknown name and does not use the semaphore; the method is synchronized instead and opens
	 * its own file handle.
	 */
	public static synchronized byte[] getAssetAsByteArray(Context c, String name)
			throws IOException {
		log( "getAssetAsByteArray opened");
		byte[] data;

		Entry e = assetLookupTable.get(name);
		if (e == null) {
			log("getAssetAsByteArray null");
			throw new FileNotFoundException("Asset not found: " + name);
		} else {
			RandomAccessFile assetsFile = new RandomAccessFile(Utils.assetsFile,
					"r");
			log("xxxx_ getAsset:" + name + " size:" + e.size + " start:"
					+ e.start);

			// Entry offsets count from the start of the packed file, header included.
			assetsFile.seek(e.start);

			data = new byte[e.size];
			// This listener only prints, so closing this stream never touches the semaphore.
			CustomInputStream stream = new CustomInputStream(assetsFile, e.size,
					new CustomInputStreamListener() {
						public void closed() {
							
							System.out.println("getAssetAsByteArray close notification");
						
						}
					});
			
			stream.read(data);
			stream.close();
		}

		return data;
	}

	/**
	 * Returns a stream over one asset, or null for an unknown name, so callers must check for
	 * null. Interruption while waiting for the permit is ignored and the method goes on opening
	 * the stream.
	 */
	public static InputStream getAsset(Context c, String name)
			throws IOException {
		InputStream any;

		
		Entry e = assetLookupTable.get(name);
		if (e == null) {
			log("getAsset " + name + " not found! Returning null inputstream!");
			any = null;
		} else {
			
			try {
				// The counter goes up before the wait and down after it, so the logs show how many
				// callers are queued.
				log("BEFORE SEMAPHORE LOCK "+(++waitingCount));
				semaphore.acquire();
				log("AFTER SEMAPHORE LOCK "+(--waitingCount));
			} catch (InterruptedException e1) {
			}
			
			RandomAccessFile assetsFile = new RandomAccessFile(Utils.assetsFile,
					"r");
			
			log("xxxx_ getAsset:" + name + " size:" + e.size + " start:"
					+ e.start);

			assetsFile.seek(e.start);

			// the semaphore stays held until the returned stream is closed
			any = new CustomInputStream(assetsFile, e.size,
					new CustomInputStreamListener() {
						public void closed() {
							Utils.log("BEFORE SEMAPHORE RELEASE "+Utils.waitingCount);
							Utils.semaphore.release();
							Utils.log("AFTER SEMAPHORE RELEASE");
						}
					});
		}

		return any;
	}

	/********* assets content end **************/

	// the stream of the last descriptor handed out: it keeps the descriptor valid until the next one
	private static FileInputStream mediaStream;

	/**
	 * Returns the descriptor of a cache-directory file, or null when it is absent. Each call first
	 * closes the previous stream, so a descriptor from an earlier call stops being valid.
	 */
	private static FileDescriptor getFileFromCache(Context c, String name)
			throws IOException {
		File cacheDir = c.getCacheDir();
		FileDescriptor fd = null;
		File downloadingMediaFile = new File(cacheDir, name);
		if (downloadingMediaFile.exists()) {
			if (mediaStream != null)
				mediaStream.close();
			mediaStream = new FileInputStream(downloadingMediaFile);

			fd = mediaStream.getFD();
		}
		return fd;
	}

	/**
	 * Copies an asset into the files directory once and returns the file's absolute path. An
	 * existing file is reused as is, whatever its size. Closing the asset stream in the finally
	 * block releases the semaphore even when the copy fails.
	 */
	public static String getFilePathCopiedFromResources(Context c, String name)
			throws IOException {
		log( "getFilePathCopiedFromResources for name: " + name);
		File filesDir = c.getFilesDir();
		File downloadingMediaFile = new File(filesDir, name);
		if (!downloadingMediaFile.exists()) {
			InputStream is = getAsset(c, name);

			System.out
					.println("getFilePathCopiedFromResources copying Asset To files dir created "
							+ downloadingMediaFile.getAbsolutePath());
			FileOutputStream out = new FileOutputStream(downloadingMediaFile);
			byte[] buf = new byte[16384];
			int bytesRead;
			try {
				while ((bytesRead = is.read(buf)) != -1)
					out.write(buf, 0, bytesRead);
			} finally {
				is.close();
				out.close();
			}

			System.out
					.println("getFilePathCopiedFromResources copying Asset To files dir  "
							+ downloadingMediaFile.getAbsolutePath()
							+ "  size:"
							+ downloadingMediaFile.length());
		}

		if (downloadingMediaFile.exists()) {
			System.out
					.println("getFilePathCopiedFromResources delivering path: "
							+ downloadingMediaFile.getAbsolutePath());
			return downloadingMediaFile.getAbsolutePath();
		} else
			return null;
	}

	/**
	 * Only checks the cache directory and never copies; null means the file is not there.
	 */
	public static String getFilePathFromCache(Context c, String name)
			throws IOException {
		log( "getFilePathFromCache "+name);
	
		File cacheDir = c.getCacheDir();
		File downloadingMediaFile = new File(cacheDir, name);
		if (downloadingMediaFile.exists()) {
			
			log( "getFilePathFromCache exists "
					+ downloadingMediaFile.getAbsolutePath() + "  size:"
					+ downloadingMediaFile.length());
			return downloadingMediaFile.getAbsolutePath();
		}
		else{
			log( "getFilePathFromCache not found!! "
					+ downloadingMediaFile.getAbsolutePath());
			return null;
		}
	}
	
	/**
	 * Returns a file URI for a cached copy of the asset. A copy of length zero counts as missing
	 * and is copied again. Both the existing-copy and the fresh-copy paths run chmod 755, so
	 * processes outside the app can read the file.
	 */
	public static Uri copyAssetToCacheAndGetURI(Context c, String name)
			throws IOException {
		log( "copyAssetToCache "+name);
		String fd = getFilePathFromCache(c, name);
		if (fd != null) {
			File f = new File(fd);
			if (f != null && f.exists() && f.length()>0) {
				log( "copyAssetToCache exists "+fd);
				Runtime.getRuntime().exec("chmod 755 "+c.getCacheDir()+"/"+name);
				return Uri.fromFile(new File(fd));
			}
		}
		log( "copyAssetToCache before creation of input stream ");
	
		InputStream is = getAsset(c, name);
		File cacheDir = c.getCacheDir();
		File downloadingMediaFile = new File(cacheDir, name);
		log( "copyAssetToCache created "
				+ downloadingMediaFile.getAbsolutePath());
		FileOutputStream out = new FileOutputStream(downloadingMediaFile);
		
		byte[] buf = new byte[16384];
		int bytesRead;
		try {
			while ((bytesRead = is.read(buf)) != -1)
				out.write(buf, 0, bytesRead);
		} finally {
			is.close();
			out.close();
		}

		log( "copyAssetToCache created "
				+ downloadingMediaFile.getAbsolutePath() + "  size:"
				+ downloadingMediaFile.length());
		
		Runtime.getRuntime().exec("chmod 755 "+c.getCacheDir()+"/"+name);
		Uri uri = Uri.fromFile(downloadingMediaFile);
		return uri;
	}

	/**
	 * Returns a descriptor for the cached copy of an asset, making the copy on a cache miss and
	 * then reopening it through getFileFromCache. Unlike copyAssetToCacheAndGetURI, an empty
	 * cached file counts as a hit.
	 */
	public static FileDescriptor getAssetFileDescriptor(Context c, String name)
			throws IOException {
	
		FileDescriptor fd = getFileFromCache(c, name);
		if (fd == null) {
			InputStream assetInputStream = getAsset(c, name);

			File cacheDir = c.getCacheDir();
			File downloadingMediaFile = new File(cacheDir, name);
			FileOutputStream out = new FileOutputStream(downloadingMediaFile);
			byte[] buf = new byte[16384];
			int bytesRead;
			try {
				while ((bytesRead = assetInputStream.read(buf)) != -1)
					out.write(buf, 0, bytesRead);
			} finally {
				assetInputStream.close();
				out.close();
			}

			fd = getFileFromCache(c, name);
		}

		return fd;
	}

	/**
	 * The name may end in ";alpha". For "img/bg.png;0.5" the alpha becomes 127 << 24, the stripped
	 * name resolves to "img_bg.png" when there is no base path, and setAlpha then receives 127.
	 * hasTransparency chooses between the 4444 and the 565 decoder.
	 */
	public static BitmapDrawable getBitmapDrawableFromAsset(String strName,
			Context c, boolean hasTransparency) throws IOException {
		log( "getBitmapDrawableFromAsset: name:"+strName+"  context resolver name:"+resolvePath(strName));
		int alpha = parseAlphaValue(strName);
		byte[] data = getAssetAsByteArray(c,
				resolvePath(stripOffAlphaValue(strName)));
		log( "getBitmapDrawableFromAsset: datalength:" + data.length);
		Bitmap bitmap;
		if(hasTransparency)
			bitmap = pl.evrelia.mbook.Utils.decode4444Bitmap(data);
		else
			bitmap = pl.evrelia.mbook.Utils.decode565Bitmap(data);
		log( "getBitmapDrawableFromAsset: bitmap:" + bitmap);
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		bd.setAlpha(alpha >> 24);
		return bd;
	}
	
	
	
	/**
	 * Same as the overload above, except that the platform decoder picks the bitmap format.
	 */
	public static BitmapDrawable getBitmapDrawableFromAsset(String strName,
			Context c) throws IOException {
		log( "getBitmapDrawableFromAsset: name:"+strName+"  context resolver name:"+resolvePath(strName));
		int alpha = parseAlphaValue(strName);
		byte[] data = getAssetAsByteArray(c,
				resolvePath(stripOffAlphaValue(strName)));
		log( "getBitmapDrawableFromAsset: datalength:" + data.length);
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		log( "getBitmapDrawableFromAsset: bitmap:" + bitmap);
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		bd.setAlpha(alpha >> 24);
		return bd;
	}
	
	/**
	 * With absolutePath set, the name is used as the table key without going through resolvePath.
	 * The asset must be a compiled nine-patch, because its chunk supplies both the stretch data
	 * and the paddings; the isNinePatchChunk result is only logged.
	 */
	public static NinePatchDrawable get9PatchDrawableFromAsset(String strName,
			Context c, boolean absolutePath) throws IOException {
		log( "get9PatchDrawableFromAsset: name:"+strName+"  context resolver name:"+(absolutePath?strName:resolvePath(strName)));
		
		byte[] data = getAssetAsByteArray(c,
				absolutePath?strName:resolvePath(strName));
		log( "get9PatchDrawableFromAsset: datalength:" + data.length);
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		byte[] chunk = bitmap.getNinePatchChunk();
		boolean result = NinePatch.isNinePatchChunk(chunk);
		NinePatchChunk npc=NinePatchChunk.deserialize(chunk);
		
		log( "get9PatchDrawableFromAsset:isNinePatchChunk:" + result);
		NinePatchDrawable  patchy = new NinePatchDrawable( c.getResources(), bitmap, chunk, npc.mPaddings, null );
		log( "get9PatchDrawableFromAsset: bitmap:" + bitmap);
		return patchy;
	}

	/**
	 * Parses a colour into an int with alpha in the top byte. An optional "#" or "0x" prefix and
	 * an optional ";alpha" suffix are removed first. For example, "#F80;0.5" gives alpha 0x7F, red
	 * F to 0xFF, green 8 to 0x88 and blue 0, so the result is 0x7FFF8800. An eight-digit string
	 * takes its alpha from its first two digits, overriding any suffix. Lengths other than 1, 3, 6
	 * or 8 throw IllegalArgumentException, and non-hex digits throw NumberFormatException.
	 */
	public static int decodeHtmlColorString(String aString) {
		log("will try to parse integer: " + aString);
		if (aString.startsWith("#")) {
			aString = aString.substring(1);
		}
		// support #AARRGGBB                                                     
		// support #RRGGBB                                                       
		// support #RGB
		if (aString.startsWith("0x")) {
			aString = aString.substring(2);
		}
		int alphaInt = parseAlphaValue(aString);
		aString = stripOffAlphaValue(aString);
		log("will try to parse integer before switch: " + aString);

		int red, blue, green;
		switch (aString.length()) {
		case 1:
			// #G -> #GGGGGG                                                 
			red = green = blue = Integer.parseInt(aString.substring(0, 1), 16);
			// Each hex digit is doubled into a full byte: d + d*16, so F becomes 0xFF.
			red += red * 16;
			green += green * 16;
			blue += blue * 16;
			break;
		case 3:
			// #RGB -> #RRGGBB                                               
			red = Integer.parseInt(aString.substring(0, 1), 16);
			green = Integer.parseInt(aString.substring(1, 2), 16);
			blue = Integer.parseInt(aString.substring(2, 3), 16);
			red += red * 16;
			green += green * 16;
			blue += blue * 16;
			break;
		case 6:
			red = Integer.parseInt(aString.substring(0, 2), 16);
			green = Integer.parseInt(aString.substring(2, 4), 16);
			blue = Integer.parseInt(aString.substring(4, 6), 16);
			break;
		case 8:
			alphaInt = Integer.parseInt(aString.substring(0, 2), 16) << 24;
			red = Integer.parseInt(aString.substring(2, 4), 16);
			green = Integer.parseInt(aString.substring(4, 6), 16);
			blue = Integer.parseInt(aString.substring(6, 8), 16);
			break;
		default:
			throw new IllegalArgumentException("Invalid color: " + aString);
		}
		// alphaInt is already shifted into bits 24 to 31, so it is ORed in as is.
		int color = (red << 16) | (alphaInt) | (green << 8) | blue;
		return color;
	}

	/**
	 * Reads the fraction after the first ";" and scales it to 0 to 255, truncating, then shifts it
	 * into the top byte. For example, "x;0.5" gives 127 << 24. Without a ";" the fraction is 1.0,
	 * and text that fails to parse keeps the opaque default, which is only printed.
	 */
	public static int parseAlphaValue(String input) {
		int rval = 255 << 24;
		try {
			String alphaString = "1.0";

			if (input.indexOf(";") > -1) {
				alphaString = input.substring(input.indexOf(";") + 1);
			}

			double aDouble = Double.parseDouble(alphaString);

			rval = ((int) (255 * aDouble));
			log("decodeHtmlColorString alphaString " + alphaString
					+ " alpha value int " + rval);
			rval = rval << 24;
		} catch (Exception e) {

			e.printStackTrace();

		}
		return rval;
	}

	/**
	 * Returns the text before the first ";", or the whole input when there is none.
	 */
	public static String stripOffAlphaValue(String input) {
		if (input.indexOf(";") > -1) {
			return input.substring(0, input.indexOf(";"));
		}
		return input;
	}

	/**
	 * Logging is controlled by the static debug flag, so setting it false silences every message
	 * from this class.
	 */
	public static void log(String message) {

		if (debug)
			Log.d(TAG, message);
	}

	public static enum ON_CHAPTER_CLICK_OPTIONS {
		index, page
	}

}
