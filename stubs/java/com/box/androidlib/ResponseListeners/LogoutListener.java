// Stand-in for the Box.net Android library, working on a local folder that stands for the account
// (system property "box.root"); only the members this app calls.
package com.box.androidlib.ResponseListeners;

/**
 * Logout; status "logout_ok" when the session was open.
 */
public interface LogoutListener extends ResponseListener {
	void onComplete(String status);
}
