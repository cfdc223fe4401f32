/*
 * Immutable record of a book stored on the device: path, id, title, description, thumbnail and
 * format version, plus a numeric version that RemoteBook.countVersion computes from a version
 * string. That number lets isOlderThan compare this book with another version number.
 */
package pl.evrelia.mbook;

import android.graphics.drawable.BitmapDrawable;

public class LocalBook {

    private String path;

    private String id;
    private long version;
    private BitmapDrawable thumbnail;
    private String title;
    private String description;
    private String formatVersion;

    public LocalBook(String versionString, String path, BitmapDrawable thumbnail, String id, String title,
                     String description, String formatVersion) {
        this.path = path;
        this.thumbnail = thumbnail;
        this.id = id;
        this.title = title;
        this.description = description;
        this.formatVersion = formatVersion;
        // Converted once here, so comparisons use a long rather than the raw string.
        this.version = RemoteBook.countVersion(versionString);
        if (this.formatVersion != null) {
            // Removes every non-digit, e.g. "v2.1" becomes "21".
            this.formatVersion = this.formatVersion.replaceAll("\\D+","");
        }

        // Logs all fields; formatVersion here is the constructor argument, so the log shows the
        // value before non-digits were removed.
        Utils.log("LocalBook :" +
                " version:"+version+
                " path:"+path+
                " thumbnail:"+thumbnail+
                " id:"+id+
                " title:"+title+
                " description:"+description+
                " formatVersion:"+formatVersion);
    }

    /**
     * True only when strictly smaller; an equal version is not older.
     */
    public boolean isOlderThan(long version) {
        return getVersion() < version;
    }

    public String getPath() {
        return path;
    }

    public BitmapDrawable getThumbnail() {
        return thumbnail;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getFormatVersion() {
        return formatVersion;
    }
}
