// Stand-in for the Box.net Android library, working on a local folder that stands for the account
// (system property "box.root"); only the members this app calls.
package com.box.androidlib.ResponseListeners;

import com.box.androidlib.DAO.BoxFolder;

/**
 * Folder listing; status "listing_ok" on success.
 */
public interface GetAccountTreeListener extends ResponseListener {
	void onComplete(BoxFolder folder, String status);
}
