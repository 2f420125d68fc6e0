/*
 * Base for screens that react to NFC tags. onCreate builds an NfcDetector, with this activity as
 * its listener, only when the device reports the NFC feature, and tells the subclass which case
 * applies through the two abstract hooks. The detector's foreground dispatch is enabled in
 * onResume and disabled in onPause. intentProcessed ensures each intent is handed to processIntent
 * once: onNewIntent stores the new intent and clears the flag, and the next onResume processes it.
 */
package com.evriro.kiroco;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public abstract class NfcDetectorActivity extends Activity implements NfcDetector.NfcIntentListener {

    private static final String TAG = "KIROCO";

    /**
     * Stays null on devices without NFC, which is why onResume and onPause check it before use.
     */
    protected NfcDetector detector;

    protected boolean intentProcessed = false;
    EsdacLogging el;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		el = new EsdacLogging(TAG);
		el.LogDebug("onCreate");
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            onNfcFeatureNotFound();
        } else {
            detector = new NfcDetector(this);
            detector.setListener(this);
            onNfcFeatureFound();
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ActionBarUtil abu = new ActionBarUtil();
		return abu.ProcessOnOptionItemSelected(item, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBarUtil abu = new ActionBarUtil();
		menu = abu.ProcessOnCreateOptionsMenu(menu, this);
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        if (detector != null) {
            detector.enableForeground();

            if (!intentProcessed) {
                intentProcessed = true;
                detector.processIntent();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (detector != null)
            detector.disableForeground();
    }

    @Override
    public void onNewIntent(Intent intent) {
		el.LogDebug("onNewIntent");
        intentProcessed = false;
        setIntent(intent);
    }

    protected abstract void onNfcFeatureFound();
    protected abstract void onNfcFeatureNotFound();

}
