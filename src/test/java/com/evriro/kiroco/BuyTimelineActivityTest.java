package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Buying the timeline, and the purchase gate of LaunchTimelineActivity both ways. */
public class BuyTimelineActivityTest extends ServerTest {

	@After
	public void noPurchases() {
		IabHelper.clearPurchasesForTest();
	}

	/** Starts LaunchTimelineActivity and returns the screen it opened, after it closed itself. */
	private static Intent launchTimeline() {
		Activity launch = Robolectric.buildActivity(LaunchTimelineActivity.class).setup().get();
		assertTrue(launch.isFinishing());
		return shadowOf(launch).getNextStartedActivity();
	}

	/** Runs the buy screen as opened by the gate until the billing answers close it. */
	private static void buy(Intent intent) {
		assertEquals(BuyTimelineActivity.class.getName(), intent.getComponent().getClassName());
		Activity buy = Robolectric.buildActivity(BuyTimelineActivity.class, intent).setup().get();
		idleUntil(buy::isFinishing);
	}

	@Test
	public void unpaidBuyScreenClosesAndEnablesNothing() {
		buy(launchTimeline());
		assertFalse(prefs().getBoolean("is_timeline_enabled", false));
		assertEquals(BuyTimelineActivity.class.getName(), launchTimeline().getComponent().getClassName());
	}

	@Test
	public void purchaseEnablesTheTimeline() {
		IabHelper.setPurchasedForTest(KirocoProperties.getInstance().TIMELINE_SKU);
		buy(launchTimeline());
		assertTrue(prefs().getBoolean("is_timeline_enabled", false));
		assertEquals(MessagesActivity.class.getName(), launchTimeline().getComponent().getClassName());
	}
}
