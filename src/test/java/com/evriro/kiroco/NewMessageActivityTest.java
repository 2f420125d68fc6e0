package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The new message screen, opened from the notification; a tag tap shows the message. */
public class NewMessageActivityTest extends ReceiverServerTest {

	@Test
	public void tagTapOpensTheMessage() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// the notification's intent, as MessageService and CommonUtilities build it
		ActivityController<NewMessageActivity> screen = Robolectric.buildActivity(NewMessageActivity.class,
				new Intent(app, NewMessageActivity.class)).setup();
		assertEquals(null, shadowOf(screen.get()).peekNextStartedActivity());
		// the action bar's four items, once each
		assertEquals(4, shadowOf(screen.get()).getOptionsMenu().size());

		screen.newIntent(tagIntent((byte) 0x04, (byte) 0x0A, (byte) 0xFF)).resume();
		Intent started = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(ViewMessageActivityV2.class.getName(), started.getComponent().getClassName());
		assertEquals("040AFF", started.getStringExtra("jewelleryId"));
	}
}
