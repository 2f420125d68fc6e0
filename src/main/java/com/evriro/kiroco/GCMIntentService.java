/*
 * Handles the push library's callbacks. On registration it sends the new push id to the server,
 * together with the phone number and password saved in the app's preferences. On unregistration it
 * removes the id there only when the library records the device as registered on the server. A
 * pushed message's "message" extra is passed to CommonUtilities.displayServiceMessage.
 */
package com.evriro.kiroco;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * Push service the push library's receiver starts: registers the device's push id with the
 * server for the stored phone number and hands a pushed message to the common message handling.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "KIROCO";
	EsdacLogging el = new EsdacLogging(TAG);

	public GCMIntentService() {
		// The base service is built with the app's sender id from CommonUtilities.
		super(CommonUtilities.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		el.LogDebug("Device registered: regId = " + registrationId);
		CommonUtilities.displayServerMessage(context, getString(R.string.gcm_registered));
		// When no phone number or password has been saved yet, register is called with empty
		// strings for them.
		SharedPreferences prefs = context.getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
		ServerUtilities.register(context, prefs.getString("phone_number", ""), registrationId, prefs.getString("password", ""));
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		el.LogDebug("Device unregistered");
		CommonUtilities.displayServerMessage(context, getString(R.string.gcm_unregistered));
		// When the device isn't recorded as registered on the server, nothing is removed and the
		// callback is only logged.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
		} else {
			el.LogDebug("Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		el.LogDebug("Received message");
		// If the push has no "message" extra, getStringExtra gives null, and that null is passed
		// on.
		CommonUtilities.displayServiceMessage(context, intent.getStringExtra("message"), true);
	}
}
