/*
 * Checks that a tapped NFC tag matches an expected ID and reports the outcome to the activity that
 * launched it. The expected ID comes from the "nfcid" extra or from saved state. When the
 * NfcDetectorActivity base delivers an NFC intent, the tag's EXTRA_ID bytes are turned into
 * uppercase hex and compared with it. The activity then finishes with RESULT_OK, carrying
 * "testedNfcid" and a "valid" flag.
 */
package com.evriro.kiroco.activities;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.webkit.WebView;

import com.evriro.kiroco.EsdacLogging;
import com.evriro.kiroco.NdefReader;
import com.evriro.kiroco.NfcDetectorActivity;
import com.evriro.kiroco.R;

import java.math.BigInteger;

public class TreasureChestTimelineScanActivity extends NfcDetectorActivity implements NdefReader.NdefReaderListener {

	private static final String TAG = "KIROCO";
	private String nfcid;
	EsdacLogging el;

	
	/**
	 * Create the activity and extract the passed in NFC ID
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treasure_chest_scan); 

		//Load the GIF
		WebView webView = (WebView)findViewById(R.id.webView1);
		String url = "file:///android_asset/new_message_300x300.gif";
		webView.loadUrl(url);        
		
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras(); 
            if(extras == null) {            	
            	nfcid= null;               
            } else {
            	nfcid = extras.getString("nfcid");
            }
        } else {
			// Restores the value written by onSaveInstanceState, so the expected ID survives
			// recreation such as rotation.
			nfcid = (String) savedInstanceState.getSerializable("nfcid");
		}
		
        el = new EsdacLogging(TAG);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("nfcid", nfcid);
	}


	@Override
	public void readNdefMessages(NdefMessage[] msgs) {
	}
	
	@Override
	protected void onNfcFeatureFound()
	{
	}

	@Override
	protected void onNfcFeatureNotFound()
	{
	}


	/**
	 * read the NFC ID on tap and validate the ID is the same as the jewellery item
	 */
	@Override
	public void nfcIntentDetected(Intent intent, String action) {
	    el.LogDebug("nfcIntentDetected: " + action);

	    byte[] extraID = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
	    String uid = toHex(extraID);
	    el.LogDebug("UID From Tag == " + uid);
	    
	    // The comparison is case-sensitive against uppercase hex, and a null nfcid counts as a
	    // mismatch.
	    if(uid.equals(nfcid)) {
			// Reuses the launching intent, so its original extras go back along with the result.
			Intent returnIntent = getIntent();
			returnIntent.putExtra("testedNfcid",nfcid);
			returnIntent.putExtra("valid",true);
			setResult(RESULT_OK,returnIntent);
			finish();
	    }
	    else {
			Intent returnIntent = getIntent();
			returnIntent.putExtra("testedNfcid",nfcid);
			returnIntent.putExtra("valid",false);
			// Both match and mismatch return RESULT_OK, so callers must read "valid" to tell them
			// apart.
			setResult(RESULT_OK,returnIntent);
			finish();
	    }
	}

	@Override
	public void readNonNdefMessage() {
	}

	@Override
	public void readNdefEmptyMessage() {
		//Do nothing for the moment
	}
	
	/**
	 * Return the passed in byte array as an hex string
	 * @param bytes
	 * @return
	 */
	private static String toHex(byte[] bytes) {
	    // Signum 1 reads the bytes as unsigned. A width of two digits per byte keeps leading
	    // zeros, so {0x04, 0xA1} gives "04A1", not "4A1".
	    BigInteger bi = new BigInteger(1, bytes);
	    return String.format("%0" + (bytes.length << 1) + "X", bi);
	}
}
