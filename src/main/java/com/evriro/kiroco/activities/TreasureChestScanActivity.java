package com.evriro.kiroco.activities;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.Toast;

import com.evriro.kiroco.EsdacLogging;
import com.evriro.kiroco.NdefReader;
import com.evriro.kiroco.NfcDetectorActivity;
import com.evriro.kiroco.R;
import com.evriro.kiroco.db.JewelleryModel;

import java.math.BigInteger;

/**
 * This activity waits for the user to touch the NFC tag with the device. Once
 * touched they will be redirected through to the treasure chest timeline
 * 
 */
public class TreasureChestScanActivity extends NfcDetectorActivity implements NdefReader.NdefReaderListener
{
	private static final String TAG = "KIROCO";
	private String messageId;
	private String messageType;
	EsdacLogging el;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_treasure_chest_scan);

		WebView webView = (WebView) findViewById(R.id.webView1);
		// A WebView is used so the GIF plays as an animation.
		webView.loadUrl("file:///android_asset/new_message_300x300.gif");

		el = new EsdacLogging(TAG);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void nfcIntentDetected(Intent intent, String action)
	{
		el.LogDebug("nfcIntentDetected: " + action);
		// The tag's identifier bytes. The hex form built from them is both the lookup key and the
		// nfcid passed on.
		byte[] UID = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		String uidString = toHex(UID);
		el.LogDebug("UID From Tag == " + uidString);

		// See if the device is registered in the jewellery db
		JewelleryModel db = new JewelleryModel(this);
		db.open();
		Boolean nfcIdRegistered = db.checkNfcId(uidString);
		db.close();

		// If the nfcid doesn't exist in the local db then tell the user it
		// is not registered and close this screen
		if (!nfcIdRegistered)
		{
			Toast messageToast = Toast.makeText(this, "This piece of jewellery is not registered to the app", Toast.LENGTH_SHORT);
			messageToast.show();
			// Unregistered tags close this screen. Registered tags open the timeline and leave
			// this screen on the back stack.
			finish();
		} else
		{
			Intent i = new Intent();
			i.setClass(this, TreasureChestTimelineActivity.class);
			i.putExtra("nfcid", uidString);
			startActivity(i);
		}
	}

	private static String toHex(byte[] bytes)
	{

		// Signum 1 treats the bytes as an unsigned magnitude, so a leading byte with the high bit
		// set does not produce a minus sign.
		BigInteger bi = new BigInteger(1, bytes);

		// Width is twice the byte count and zero padded, so leading zero bytes survive. For
		// example, {0x04, 0xA1} gives "04A1", not "4A1".
		return String.format("%0" + (bytes.length << 1) + "X", bi);

	}

	@Override
	public void readNdefMessages(NdefMessage[] messages)
	{

	}

	@Override
	public void readNdefEmptyMessage()
	{

	}

	@Override
	public void readNonNdefMessage()
	{

	}

	@Override
	protected void onNfcFeatureFound()
	{

	}

	@Override
	protected void onNfcFeatureNotFound()
	{

	}
}
