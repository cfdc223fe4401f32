/*
 * Shared helpers for the shelf and the reader. Every XML attribute read goes through parseString,
 * which logs the lookup and its result. The Mandatory variants turn a missing or malformed value
 * into TaskParseException. getLocalBooks reads each book by first loading the file as the task
 * view Utils' current assets and then asking for manifest parameters, manifest.xml and the
 * thumbnail from those assets, so each call leaves the last file read loaded.
 */
package pl.evrelia.mbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import pl.evrelia.mbook.task.node.TaskParseException;

/**
 * Logging, XML attribute parsing, bitmap decoding and the book lists of the classic shelf.
 */
public class Utils {

	private static final String TAG = "MBOOK";

	/** The list of remote books inside the unpacked remote book shelf file. */
	public static final String REMOTE_BOOKS_FILE = "remote_books.xml";
	private static final String TAG_REMOTE_BOOK = "remote_book";
	private static final String TAG_MANIFEST = "manifest";
	private static final String BOOK_FILE_EXTENSION = ".bin";

	public static void log(String message) {
		pl.evrelia.mbook.task.view.Utils.log(message);
	}

	/**
	 * Parses the XML and returns its root element, or the first element named rootTag below it.
	 */
	public static Element openXMLAndGetRootElement(InputStream is, String rootTag)
			throws ParserConfigurationException, SAXException, IOException, TaskParseException {
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc;
		try {
			doc = db.parse(is);
		} finally {
			// The stream is closed here even when parsing throws, so callers give up ownership of
			// it.
			is.close();
		}
		doc.getDocumentElement().normalize();
		Element root = doc.getDocumentElement();
		// compareTo == 0 is an exact, case-sensitive name match. Otherwise the first element with
		// that name anywhere in the document is returned, for example a manifest element nested
		// under a different root.
		if (root.getNodeName().compareTo(rootTag) == 0)
			return root;
		NodeList nl = doc.getElementsByTagName(rootTag);
		if (nl.getLength() == 0)
			throw new TaskParseException("Root element \"" + rootTag + "\" not found");
		return (Element) nl.item(0);
	}

	/**
	 * The attribute's value, or null when the element has no such attribute.
	 */
	public static String parseString(Element e, String elementName, String parsedValue) {
		// A missing attribute gives a null node and so a null result, not an exception.
		org.w3c.dom.Node node = e.getAttributes().getNamedItem(parsedValue);
		String result = node == null ? null : node.getNodeValue();
		log(elementName + ": parse string value \"" + parsedValue + "\", result: " + result);
		return result;
	}

	public static String parseStringMandatory(Element e, String elementName, String parsedValue)
			throws TaskParseException {
		String result = parseString(e, elementName, parsedValue);
		if (result == null)
			throw new TaskParseException("Error parsing mandatory string value \"" + parsedValue + "\" of " + elementName);
		return result;
	}

	public static int parseIntegerMandatory(Element e, String elementName, String parsedValue)
			throws TaskParseException {
		String stringValue = parseStringMandatory(e, elementName, parsedValue);
		try {
			// Whitespace is trimmed first, so " 42 " parses as 42. Text that is not a number, or
			// is outside int range, becomes a TaskParseException naming the attribute.
			return Integer.parseInt(stringValue.trim());
		} catch (NumberFormatException ee) {
			throw new TaskParseException("Error parsing mandatory integer value \"" + parsedValue + "\" of " + elementName + ": " + ee);
		}
	}

	/**
	 * "true" (any case) is true, any other value false, and an absent attribute gives the default.
	 */
	public static boolean parseBoolean(Element e, String elementName, String parsedValue, boolean defaultValue) {
		String stringValue = parseString(e, elementName, parsedValue);
		// Boolean.parseBoolean ignores case and never throws: "TRUE" gives true, while "yes" or
		// "1" gives false.
		return stringValue == null ? defaultValue : Boolean.parseBoolean(stringValue.trim());
	}

	public static boolean parseBooleanMandatory(Element e, String elementName, String parsedValue)
			throws TaskParseException {
		// Only a missing attribute throws; a present value other than "true" is simply false.
		return Boolean.parseBoolean(parseStringMandatory(e, elementName, parsedValue).trim());
	}

	/** Decodes an opaque image into a 16-bit bitmap. */
	public static Bitmap decode565Bitmap(byte[] data) {
		return decodeBitmap(data, Bitmap.Config.RGB_565);
	}

	/** Decodes an image with transparency into a 16-bit bitmap. */
	public static Bitmap decode4444Bitmap(byte[] data) {
		return decodeBitmap(data, Bitmap.Config.ARGB_4444);
	}

	private static Bitmap decodeBitmap(byte[] data, Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		// The config is a preference to BitmapFactory, and the call returns null when the bytes
		// are not a decodable image.
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * An image that the unpacked remote book shelf file left in the files folder.
	 */
	public static BitmapDrawable getBitmapDrawableFromLocalFiles(String name, Context c) throws IOException {
		// openFileInput looks only in the app's private files folder and throws
		// FileNotFoundException, an IOException, when the name is absent.
		FileInputStream fis = c.openFileInput(name);
		Bitmap bitmap = BitmapFactory.decodeStream(fis);
		fis.close();
		// A file that is not an image decodes to a null bitmap, which is wrapped as-is.
		return new BitmapDrawable(c.getResources(), bitmap);
	}

	/**
	 * The remote_book elements of the unpacked remote book shelf list, by id; empty when there is
	 * no list yet.
	 */
	public static Hashtable<String, RemoteBook> getRemoteBooks(Context c) throws Exception {
		Hashtable<String, RemoteBook> result = new Hashtable<String, RemoteBook>();
		File list = new File(c.getFilesDir(), REMOTE_BOOKS_FILE);
		// An absent list file yields the empty table rather than an error.
		if (!list.exists())
			return result;
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(list);
		NodeList nl = doc.getElementsByTagName(TAG_REMOTE_BOOK);
		for (int i = 0; i < nl.getLength(); i++) {
			RemoteBook rb = new RemoteBook((Element) nl.item(i));
			// A later element with the same id replaces an earlier one.
			result.put(rb.getId(), rb);
		}
		return result;
	}

	/**
	 * The book files (id.bin) in the folder, by id, with their manifest's version, format version,
	 * title, description and thumbnail. A file that can't be read is left out.
	 */
	public static Hashtable<String, LocalBook> getLocalBooks(Context c, File folder) {
		Hashtable<String, LocalBook> result = new Hashtable<String, LocalBook>();
		File[] files = folder.listFiles();
		// listFiles returns null for a folder that is missing or cannot be listed, which gives an
		// empty table.
		if (files == null)
			return result;
		for (File f : files) {
			String name = f.getName();
			if (!f.isFile() || !name.endsWith(BOOK_FILE_EXTENSION))
				continue;
			// The id is the file name without its extension, so samplebook.bin gives samplebook.
			String id = name.substring(0, name.length() - BOOK_FILE_EXTENSION.length());
			try {
				// This call must come first, because the parameters, manifest.xml and the
				// thumbnail below are all read from the assets it loads.
				pl.evrelia.mbook.task.view.Utils.loadAssets(c, f);
				Hashtable<String, String> params = pl.evrelia.mbook.task.view.Utils.getManifestParameters(c);
				Element e = openXMLAndGetRootElement(pl.evrelia.mbook.task.view.Utils.getAsset(c, "manifest.xml"), TAG_MANIFEST);
				String thumbnailPath = parseString(e, TAG_MANIFEST, "thumbnail");
				// A manifest without a thumbnail attribute gives a book with a null thumbnail.
				BitmapDrawable thumbnail = thumbnailPath == null ? null
						: pl.evrelia.mbook.task.view.Utils.getBitmapDrawableFromAsset(thumbnailPath, c);
				// Title and description are null when the manifest lacks them. Both versions come
				// from the manifest parameters rather than from the element's attributes.
				result.put(id, new LocalBook(params.get(pl.evrelia.mbook.task.view.Utils.NODE_PACKAGE_VERSION),
						f.getAbsolutePath(), thumbnail, id, parseString(e, TAG_MANIFEST, "title"),
						parseString(e, TAG_MANIFEST, "description"),
						params.get(pl.evrelia.mbook.task.view.Utils.NODE_FORMAT_VERSION)));
			} catch (Exception ex) {
				// Any failure skips only this file after logging it, so one unreadable book does
				// not hide the others.
				Log.e(TAG, "getLocalBooks: can't read " + f, ex);
			}
		}
		return result;
	}
}
