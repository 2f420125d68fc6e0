package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** New senders (SenderSingleCheck once, SendersService every 5 minutes). */
public class SendersServiceTest extends ReceiverServerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * NewSenderActivity started and the notification opening it. (The "senders" list itself can't be read here: the
	 * service clears its list after sending, and Robolectric hands on the same object where Android copies the intent.)
	 */
	private void assertAsksAboutSenders() {
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(NewSenderActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.hasExtra("senders"));
		Notification n = shadowOf(nm).getNotification(35179);
		assertEquals(NewSenderActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void waitingSenderOpensNewSenderScreenAndNotifies() throws Exception {
		String mob = number();
		prefs().edit().putString("phone_number", mob).commit();
		pendingSender(mob);

		// the action bar's "check senders" and the returning start run the single check, off the main thread:
		// while the server is slow (busy for a second) the service has started and nothing is asked yet
		CountDownLatch busy = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (server) {
				busy.countDown();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}).start();
		busy.await();
		Robolectric.buildService(SenderSingleCheck.class, new Intent(app, SenderSingleCheck.class)).create().startCommand(0, 1);
		assertEquals(0, shadowOf(nm).size());
		idleUntil(() -> shadowOf(nm).size() > 0);
		assertAsksAboutSenders();

		// the returning start also starts the periodic service (runOnce false)
		nm.cancelAll();
		Robolectric.buildService(SendersService.class, new Intent(app, SendersService.class).putExtra("runOnce", false))
				.create().startCommand(0, 1);
		idleUntil(() -> shadowOf(nm).size() > 0);
		assertAsksAboutSenders();

		// answered, so the service's next pass in 5 minutes finds no one
		call(RequestMethod.GET, "messages/authoriseSender", "phone_number", mob, "auth", "0", "sender",
				new org.json.JSONObject(newSenders(mob)[0]).getString("sender_id"));
	}
}
