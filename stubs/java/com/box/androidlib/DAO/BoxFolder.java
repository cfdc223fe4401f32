// Stand-in for the Box.net Android library, working on a local folder that stands for the account
// (system property "box.root"); only the members this app calls.
package com.box.androidlib.DAO;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the account with the folders and files listed in it.
 */
public class BoxFolder {
	private final long id;
	private final String folderName;
	private final List<BoxFolder> folders = new ArrayList<BoxFolder>();
	private final List<BoxFile> files = new ArrayList<BoxFile>();

	public BoxFolder(long id, String folderName) {
		this.id = id;
		this.folderName = folderName;
	}

	public long getId() {
		return id;
	}

	public String getFolderName() {
		return folderName;
	}

	public List<BoxFolder> getFoldersInFolder() {
		return folders;
	}

	public List<BoxFile> getFilesInFolder() {
		return files;
	}
}
