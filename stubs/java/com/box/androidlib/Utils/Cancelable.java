// Stand-in for the Box.net Android library, working on a local folder that stands for the account
// (system property "box.root"); only the members this app calls.
package com.box.androidlib.Utils;

/**
 * Handle of a running transfer; cancel() stops it at the next chunk.
 */
public interface Cancelable {
	void cancel();
}
