/*
 * Saves first-run, phone number, password and NFC alert settings. It then broadcasts
 * BOOT_COMPLETED to the application and idles the main looper so the receiver runs. It checks that
 * OverviewActivity was started with the boot extra, and that the overview, built from that same
 * intent, moves its task to the back.
 */
package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** BOOT_COMPLETED starts the overview, which moves itself to the back. */
public class BootUpReceiverTest extends ServerTest {

	@Test
	public void bootStartsOverviewInTheBackground() {
		prefs().edit().putBoolean("firstRun", false).putString("phone_number", "07000000025").putString("password", "pw")
				.putString("NFC_alert", "disabled").commit();
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered on the main looper, so it has to be idled before asking what
		// was started.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(OverviewActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("boot", false));
		// Robolectric only records the started intent; building the activity from it runs onCreate
		// with those extras.
		Activity overview = Robolectric.buildActivity(OverviewActivity.class, started).setup().get();
		assertTrue(shadowOf(overview).isTaskMovedToBack());
	}
}
