// Stand-in for the Box.net Android library, working on a local folder that stands for the account
// (system property "box.root"); only the members this app calls.
package com.box.androidlib.ResponseListeners;

import java.io.IOException;

/**
 * Common part of every listener: the request failed.
 */
public interface ResponseListener {
	void onIOException(IOException e);
}
