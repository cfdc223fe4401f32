// Stand-in for the Box.net Android library's sign-in activity: it signs in to the local folder
// account at once, with no page and no password, and returns result code 1 with an AUTH_TOKEN extra.
package com.box.androidlib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.box.androidlib.Box;

public class BoxAuthentication extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("AUTH_TOKEN", Box.openSession());
		setResult(1, data);
		finish();
	}
}
