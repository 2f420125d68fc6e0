/*
 * Drives GCMIntentService the way a device would. deliver broadcasts a push library intent, idles
 * the main looper so the library's receiver starts the service, checks that the started service is
 * GCMIntentService, and creates it from that intent. push then handles the intent on the test
 * thread. The server field and the number, allowedSender, send and appText helpers come from the
 * base class. They queue messages, look up registration ids and read the app's saved files.
 */
package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.evriro.kiroco.db.OfflineMessageModel;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** Push messages and push registration (GCMIntentService, started by the push library's receiver). */
public class GCMIntentServiceTest extends ReceiverServerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Delivers the push library's intent as the device would; the service the receiver started. */
	private IntentServiceController<GCMIntentService> deliver(Intent intent) {
		// The intent is sent with the app's package name as its category, then the receiver runs
		// when the main looper is idled.
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// create() only creates the service; the intent is handled later, either by push or by the
		// test on its own thread.
		return Robolectric.buildIntentService(GCMIntentService.class, started).create();
	}

	private void push(Intent intent) {
		deliver(intent).handleIntent();
	}

	@Test
	public void pushedMessageStoresUnreadMessagesSavesTheLatestAndNotifies() throws Exception {
		String mob = number();
		prefs().edit().putString("phone_number", mob).commit();
		String sender = allowedSender(mob);
		send(sender, mob, "First words", null, null);
		// Two messages, the second with a JPEG attachment, are queued on the server before any
		// push, so a single push has to lead to both being stored.
		send(sender, mob, "Then a picture", "p.jpg", jpeg());

		// The push carries only the "message" extra, not the message text; the queued messages are
		// expected in the local store afterwards.
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "true"));

		OfflineMessageModel db = new OfflineMessageModel(app);
		db.open();
		Cursor c = db.findAll();
		assertEquals(2, c.getCount());
		c.moveToLast();
		// Column indexes 4 and 9 are read as the message text and the media bytes of the last
		// stored row.
		assertEquals("Then a picture", c.getString(4));
		assertTrue(c.getBlob(9).length > 0);
		db.close();
		assertEquals("Then a picture", appText("latest_message"));
		assertEquals("Image", appText("latest_message_media_type"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the fixed id it is expected under.
		Notification n = shadowOf(nm).getNotification(35178);
		assertEquals(NewMessageActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The sound URI ends in a resource id, which is mapped back to its entry name to check it
		// is the app's own sound.
		assertEquals("kiroco_notification_sound", app.getResources().getResourceEntryName(Integer.parseInt(n.sound.getLastPathSegment())));

		// a second push stores no message twice
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "true"));
		db.open();
		// Still two rows after the second push: messages already stored are not stored again.
		assertEquals(2, db.findAll().getCount());
		db.close();
	}

	@Test
	public void registrationIdReachesTheServerAndUnregistrationRemovesIt() {
		String mob = number();
		prefs().edit().putString("phone_number", mob).putString("password", "secret").commit();

		// A REGISTRATION intent with registration_id leads to onRegistered, which sends the id
		// with the saved number and password.
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-" + mob));
		assertEquals("reg-" + mob, server.regIdFor(mob));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		// The "unregistered" extra leads to onUnregistered; the device is recorded as registered
		// on the server at this point, so the id is removed there.
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "true"));
		assertNull(server.regIdFor(mob));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void registrationTheServerRefusesIsTriedAgainAndNotMarkedDone() throws Exception {
		// no phone number stored yet, so the server refuses it; the service works on its own thread
		IntentServiceController<GCMIntentService> service =
				deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-none"));
		// The refused registration makes the service wait before trying again, so it runs on a
		// worker thread the test can watch and interrupt.
		Thread worker = new Thread(() -> service.get().onHandleIntent(service.getIntent()));
		worker.start();
		// TIMED_WAITING shows the worker is in its wait before retrying; the second condition ends
		// the loop if the worker stopped early.
		idleUntil(() -> worker.getState() == Thread.State.TIMED_WAITING || !worker.isAlive());
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		assertTrue(worker.isAlive()); // waiting to try again
		// Interrupting ends the worker's timed wait, and join waits for the worker to finish
		// before the test ends.
		worker.interrupt();
		worker.join();
	}
}
