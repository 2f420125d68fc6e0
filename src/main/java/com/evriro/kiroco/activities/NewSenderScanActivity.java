package com.evriro.kiroco.activities;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.evriro.kiroco.EsdacLogging;
import com.evriro.kiroco.NdefReader;
import com.evriro.kiroco.NfcDetectorActivity;
import com.evriro.kiroco.R;
import com.evriro.kiroco.db.JewelleryModel;

import java.math.BigInteger;

/* 
 * Receiver Activity that handles NFC tag detection and checks to see if the scanned NFC tag
 * has a matching NFC tag
 * 
 */
public class NewSenderScanActivity extends NfcDetectorActivity implements NdefReader.NdefReaderListener {

	// Logging tag
	private static final String TAG = "KIROCO";
	EsdacLogging el;
	
	// Jewellery data passed into this activity
	private long jewelleryId;
	private String nfcid;
	private String senderNickname;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_treasure_chest_scan);
		
		WebView webView = (WebView) findViewById(R.id.webView1);
		//must be files within the assets folder 
		webView.loadUrl("file:///android_asset/new_message_300x300.gif");
		
		// Handle the activity being destroyed
		if (savedInstanceState == null) {
			// Get data from the calling activity
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				// With no extras, jewelleryId is 0 and nfcid is null.
				jewelleryId = 0L;
				nfcid = null;
				senderNickname = null;
			} 
			else {
				jewelleryId = extras.getLong("jewelleryId");
				nfcid = extras.getString("nfcid");
				senderNickname = extras.getString("senderNickname");
			}
		} 
		else {
			// Retrieve data from the previous activity
			jewelleryId = (Long) savedInstanceState.getSerializable("jewelleryId");
			nfcid = (String) savedInstanceState.getSerializable("nfcid");
			senderNickname = (String) savedInstanceState.getSerializable("senderNickname");
		}
		
		// Instantiate the Esdac Logging Class
		el = new EsdacLogging("KIROCO");
	}

	/* 
	 * Keeps the jewellery data for onCreate when the activity is recreated
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("jewelleryId", jewelleryId);
		outState.putSerializable("nfcid", nfcid);
		outState.putSerializable("senderNickname", senderNickname);
	}

	/* (non-Javadoc)
	 * @see com.evriro.kiroco.NdefReader.NdefReaderListener#readNdefMessages(android.nfc.NdefMessage[])
	 */
	@Override
	public void readNdefMessages(NdefMessage[] messages) {

	}

	/* (non-Javadoc)
	 * @see com.evriro.kiroco.NdefReader.NdefReaderListener#readNdefEmptyMessage()
	 */
	@Override
	public void readNdefEmptyMessage() {

	}

	/* (non-Javadoc)
	 * @see com.evriro.kiroco.NdefReader.NdefReaderListener#readNonNdefMessage()
	 */
	@Override
	public void readNonNdefMessage() {

	}

	/* (non-Javadoc)
	 * @see com.evriro.kiroco.NfcDetectorActivity#onNfcFeatureFound()
	 */
	@Override
	protected void onNfcFeatureFound() {

	}

	/* (non-Javadoc)
	 * @see com.evriro.kiroco.NfcDetectorActivity#onNfcFeatureNotFound()
	 */
	@Override
	protected void onNfcFeatureNotFound() {

	}

	/* (non-Javadoc)
	 * @see com.evriro.kiroco.NfcDetectorActivity#nfcIntentDetected(android.content.Intent, java.lang.String)
	 */
	@Override
	public void nfcIntentDetected(Intent intent, String action) {
		el.LogDebug("nfcIntentDetected: " + action);
		
		// EXTRA_ID carries the tag's UID bytes from the NFC dispatch intent.
		byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

		String uidScanned = toHex(id);
		el.LogDebug("UID From Tag == " + uidScanned);
		el.LogDebug("nfcid == " + nfcid);
		
		// Check if scanned JewelleryID matches the one attached to the sender
		JewelleryModel jwDb = new JewelleryModel(this);
		jwDb.open();
		// The scanned UID must first be known to the local database. Only then is it compared with
		// the nfcid passed in for the sender.
		boolean checkNfcId = jwDb.checkNfcId(uidScanned);
		jwDb.close();
		
		// Both failure branches return RESULT_CANCELED with an empty intent, so the caller can
		// only tell OK from cancelled, not which check failed.
		if (checkNfcId == false) {
			Toast t = Toast.makeText(this, "This piece of jewellery is not registered to the app. Please try again.", Toast.LENGTH_SHORT);
			t.show();
			
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		}
		else if (uidScanned.equals(nfcid) == false) {
			// Let the user know that this jewellery doesn't match the selected sender
			Toast t = Toast.makeText(this, "The piece of jewellery scanned does not match the piece selected to attach to the sender.", Toast.LENGTH_SHORT);
			t.show();
			
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		}
		else {
			el.LogDebug("Returning RESULT_OK");
			
			// Return the result to the calling activity
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	/**
	 * Converts byte array to hex string
	 */
	private static String toHex(byte[] bytes) {
		// Signum 1 reads the bytes as an unsigned magnitude, so a UID whose first byte has its top
		// bit set does not turn negative.
		BigInteger bi = new BigInteger(1, bytes);
		// Width is two hex digits per byte, zero-padded, so leading zero bytes survive: {0x04,
		// 0xA1} gives "04A1", not "4A1". %X gives uppercase, and equals below is case-sensitive.
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}

}
