/*
 * Screen that shows an animated new-message image and waits for an NFC tag. When nfcIntentDetected
 * receives a tag intent, the tag's ID is turned into an uppercase hex string and passed as
 * jewelleryId to ViewMessageActivityV2. The NDEF and NFC feature callbacks do nothing, menu clicks
 * go to ActionBarUtil, and the back key sends the task to the background and finishes this screen.
 */
package com.evriro.kiroco;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import java.math.BigInteger;

public class NewMessageActivity extends NfcDetectorActivity implements NdefReader.NdefReaderListener
{

    private static final String TAG = "KIROCO";

    /**
     * Created in onCreate; the key and NFC handlers below rely on onCreate having run first.
     */
    EsdacLogging el;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        ActionBarUtil abu = new ActionBarUtil();

        // ActionBarUtil decides whether the item was handled, and its answer is returned
        // unchanged.
        boolean optionsSelected = abu.ProcessOnOptionItemSelected(item, this);

        return optionsSelected;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);

        WebView wv = (WebView) findViewById(R.id.webView1);
        // The GIF is loaded from the app's assets into a WebView, which plays the animation.
        wv.loadUrl("file:///android_asset/new_message_300x300.gif");

        el = new EsdacLogging(TAG);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // NfcDetectorActivity builds the menu with ActionBarUtil
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            el.LogDebug("Moving Activity To Back");

            // Moving the task back and then finishing leaves the app running in the background
            // without this screen; returning true stops the default back handling.
            moveTaskToBack(true);

            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNfcFeatureFound() {
        // Nothing here
    }

    @Override
    protected void onNfcFeatureNotFound() {
        // Nothing here
    }

    @Override
    public void nfcIntentDetected(Intent intent, String action) {
        el.LogDebug("nfcIntentDetected: " + action);

        el.LogDebug("Boom");

        // Attempt to read the UID (Serial Number) of the NFC tag
        byte[] extraID = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        // EXTRA_ID holds the tag's identifier bytes.
        String uid = toHex(extraID);
        el.LogDebug("UID From Tag == " + uid);


        Intent newIntent = new Intent();
        newIntent.setClass(NewMessageActivity.this, ViewMessageActivityV2.class);

        // The hex UID is passed under the jewelleryId extra.
        newIntent.putExtra("jewelleryId", uid);

        // Go start this activity
        startActivity(newIntent);
    }


    private static String toHex(byte[] bytes) {
        // Signum 1 reads the bytes as an unsigned number, and a width of two digits per byte keeps
        // leading zeros: the bytes 04 A1 give 1185, which %04X formats as 04A1.
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }

    @Override
    public void readNdefMessages(NdefMessage[] msgs) {
        // nothing
    }

    @Override
    public void readNdefEmptyMessage() {
        // nothing
    }

    @Override
    public void readNonNdefMessage() {
        // nothing
    }
}
