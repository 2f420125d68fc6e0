/*
 * Tests the treasure chest scan screen by opening it as the overview does and then delivering a
 * simulated NFC tag tap. A tag stored as registered jewellery leads to its timeline, while the
 * screen stays open. An unknown tag shows a toast and closes the screen without starting anything.
 */
package com.evriro.kiroco.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.evriro.kiroco.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The treasure chest scan screen, reached from the overview's treasure chest button. */
public class TreasureChestScanActivityTest extends ServerTest {

	@Before
	public void nfcOn() {
		// Both tests deliver a tag through the NFC path, so the device is reported as having NFC
		// before each one.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	/** The overview's intent, then a tag tap delivered to the resumed screen. */
	private static ActivityController<TreasureChestScanActivity> scan(byte... uid) {
		ActivityController<TreasureChestScanActivity> c = Robolectric.buildActivity(TreasureChestScanActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TreasureChestScanActivity.class)).setup();
		// The tap arrives the way Android sends it to a screen that is already showing: pause, a
		// new intent, then resume.
		return c.pause().newIntent(tagIntent(uid)).resume();
	}

	@Test
	public void registeredTagOpensItsTimeline() {
		jewellery("Ring", "04A1B2C3");

		// The UID bytes 04 A1 B2 C3 are read as upper-case hex, "04A1B2C3", which matches the
		// registered piece.
		TreasureChestScanActivity activity = scan((byte) 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3).get();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TreasureChestTimelineActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("04A1B2C3", next.getStringExtra("nfcid"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void unknownTagToastsAndCloses() {
		// No jewellery row has been made for the UID "0FEE", so the screen treats the tag as
		// unknown.
		TreasureChestScanActivity activity = scan((byte) 0x0F, (byte) 0xEE).get();

		assertEquals("This piece of jewellery is not registered to the app", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
