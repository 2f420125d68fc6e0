/*
 * Wraps foreground NFC dispatch for one activity. The constructor builds a PendingIntent that
 * reopens the same activity class, so tags seen between enableForeground and disableForeground
 * come back to that activity. Android requires the enable while the activity is resumed and the
 * disable before it pauses. processIntent checks the activity's current intent and passes any of
 * the three NFC discovery actions to the listener.
 */
package com.evriro.kiroco;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;

/**
 * Sends the tags seen while its activity is resumed back to that activity (foreground dispatch),
 * and hands a tag intent of the activity to the listener.
 */
public class NfcDetector {

	public interface NfcIntentListener {
		void nfcIntentDetected(Intent intent, String action);
	}

	private Activity activity;
	private NfcAdapter adapter;
	private PendingIntent pendingIntent;
	private NfcIntentListener listener;

	public NfcDetector(Activity activity) {
		this.activity = activity;
		adapter = NfcAdapter.getDefaultAdapter(activity);
		// SINGLE_TOP sends a tag intent to the instance already on top, through onNewIntent,
		// instead of creating a second instance.
		Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
	}

	public void setListener(NfcIntentListener listener) {
		this.listener = listener;
	}

	public void enableForeground() {
		// Null filters and tech lists route every tag to this activity while it is in the
		// foreground.
		adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
	}

	public void disableForeground() {
		adapter.disableForegroundDispatch(activity);
	}

	public void processIntent() {
		// Reads getIntent(), so an activity handling onNewIntent must call setIntent with the new
		// intent before calling this.
		Intent intent = activity.getIntent();
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			// setListener must have been called before a matching intent is processed.
			listener.nfcIntentDetected(intent, action);
		}
	}
}
