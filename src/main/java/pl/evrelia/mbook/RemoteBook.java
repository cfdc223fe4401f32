/*
 * Builds a read-only description of a downloadable book from one XML element. Eight text children
 * are read as mandatory values, the version text is packed into a comparable long by countVersion,
 * and the format version keeps only its digits. After construction the object exposes these values
 * through getters only.
 */
package pl.evrelia.mbook;

import java.util.StringTokenizer;

import org.w3c.dom.Element;

import pl.evrelia.mbook.task.node.TaskParseException;

public class RemoteBook {
	private static final String NAME = "remote_book";
	
	private static final String TAG_ID = "id";
	private static final String TAG_URL = "url";
	private static final String TAG_TITLE = "title";
	private static final String TAG_VERSION = "version";
	private static final String TAG_CHECKSUM = "checksum";
	private static final String TAG_FORMAT_VERSION = "formatVersion";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_THUMBNAIL_URL = "thumbnailUrl";
	
	private String url;
	private String id;
	private String title;
	private String checksum;
	private String formatVersion;
	private String description;
	private String thumbnailUrl;
	private long version;
	
	/**
	 * Number of dot-separated parts countVersion requires.
	 */
	private static final int VERSION_LENGTH = 3;
	
	public RemoteBook(Element xmlElement) throws TaskParseException {
		url = Utils.parseStringMandatory(xmlElement, NAME, TAG_URL);
		id = Utils.parseStringMandatory(xmlElement, NAME, TAG_ID);
		thumbnailUrl = Utils.parseStringMandatory(xmlElement, NAME, TAG_THUMBNAIL_URL);
		title = Utils.parseStringMandatory(xmlElement, NAME, TAG_TITLE);
		String versionString = Utils.parseStringMandatory(xmlElement, NAME, TAG_VERSION);
		checksum = Utils.parseStringMandatory(xmlElement, NAME, TAG_CHECKSUM);
		formatVersion = Utils.parseStringMandatory(xmlElement, NAME, TAG_FORMAT_VERSION);
		description = Utils.parseStringMandatory(xmlElement, NAME, TAG_DESCRIPTION);
		
		// countVersion reports a bad version with IllegalArgumentException, which is unchecked, so
		// it leaves the constructor as that type rather than as TaskParseException.
		this.version = countVersion(versionString);
		if (formatVersion != null) {
			// Every run of non-digits is dropped, so "v1.2" becomes "12" and "1.0" becomes "10".
			formatVersion = formatVersion.replaceAll("\\D+","");
		}
	}

	public String getUrl() {
		return url;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
	
	public String getFormatVersion() {
		return formatVersion;
	}

	public long getVersion() {
		return version;
	}

	public String getChecksum() {
		return checksum;
	}
	
	public String getDescription() {
		return description;
	}

	/**
	 * Packs "a.b.c" into one number with the FIRST part most significant: "1.2.3" gives 1*1000000 +
	 * 2*1000 + 3 = 1002003. Parts stay distinct only while each is below 1000.
	 */
	public static long countVersion(String version) throws IllegalArgumentException {
		Integer myVersion[] = new Integer[VERSION_LENGTH];
		int version1, version2, version3;
		try {
			// StringTokenizer merges neighbouring dots and skips empty parts, so "1..2.3" still
			// counts three tokens and reads as 1.2.3.
			StringTokenizer st = new StringTokenizer(version, ".");
			if(st.countTokens() != VERSION_LENGTH)
				throw new IllegalArgumentException("Z\ufffda liczba kropek");

			for (int i = 0;i < myVersion.length; i++) {
				try {
					myVersion[i] = Integer.parseInt(st.nextToken());
				}
				catch(Exception e) {
					// A part that is not an int, such as "1.x.3", is rethrown as
					// IllegalArgumentException and then gets the outer prefix, like the
					// wrong-count case.
					throw new IllegalArgumentException(e.getMessage());
				}
			}
			version1 = myVersion[0];
			version2 = myVersion[1];
			version3 = myVersion[2];
		}
		catch (IllegalArgumentException ie) {
			throw new IllegalArgumentException("Niepoprawny format wersji: "+ie.getMessage());
		}
	
		return 1000000 * version1 + 1000 * version2 + version3;
	}
}
