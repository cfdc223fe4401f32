// Stand-in for the Box.net Android library, working on a local folder that stands for the account
// (system property "box.root"); only the members this app calls.
package com.box.androidlib.DAO;

/**
 * A file of the account: id, name, size in bytes, last update in milliseconds since the epoch.
 */
public class BoxFile {
	private final long id;
	private final String fileName;
	private final long size;
	private final long updated;

	public BoxFile(long id, String fileName, long size, long updated) {
		this.id = id;
		this.fileName = fileName;
		this.size = size;
		this.updated = updated;
	}

	public long getId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Milliseconds since the epoch, as the callers pass it to new Date(long).
	 */
	public long getUpdated() {
		return updated;
	}
}
