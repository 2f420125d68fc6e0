/*
 * Base activity that starts a BugSense crash-reporting session each time it is created, before
 * calling the superclass onCreate.
 */
package com.evriro.kiroco;

import android.app.Activity;
import android.os.Bundle;

import com.bugsense.trace.BugSenseHandler;

public class EsdacActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
	super.onCreate(savedInstanceState);

	}
	
}
