package com.evriro.kiroco;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Opens the message timeline when it has been bought, otherwise the screen that sells it, and
 * closes.
 */
public class LaunchTimelineActivity extends Activity {

	EsdacLogging el;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		el = new EsdacLogging("KIROCO");

		SharedPreferences prefs = getSharedPreferences("com.evriro.kiroco", MODE_PRIVATE);
		Intent intent;
		if (prefs.getBoolean("is_timeline_enabled", false)) {
			el.LogDebug("Timeline bought, showing messages");
			intent = new Intent(this, MessagesActivity.class);
		} else {
			el.LogDebug("Timeline not bought, offering it");
			intent = new Intent(this, BuyTimelineActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
