/*
 * Checks that MessageService fetches waiting messages from the test server, saves them on the
 * device, marks them read and notifies the user. Each test commits a phone number to preferences,
 * queues messages with send, starts the service and waits with idleUntil for something it can see.
 * It then reads the saved text, media type and files through appText and appFile, and the read
 * flag through server.messagesFor. The tests cover a plain start that notifies, runOnce starts
 * where the service stops itself after one check, and a destroyed service whose polling thread
 * must end.
 */
package com.evriro.kiroco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/** Message polling (MessageService). */
public class MessageServiceTest extends ReceiverServerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every test reads posted notifications from this manager's shadow, either by count or by id.
	 */
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Creates the service and delivers one start command with startId 1. It returns the instance
	 * so that callers can poll shadowOf(service).isStoppedBySelf().
	 */
	private MessageService start(Intent intent) {
		return Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1).get();
	}

	@Test
	public void newMessageIsSavedMarkedReadAndNotified() throws Exception {
		String mob = number();
		// This is committed before the service starts, so that its check looks up messages for
		// this number.
		prefs().edit().putString("phone_number", mob).commit();
		send(allowedSender(mob), mob, "A picture for you", "p.jpg", jpeg());

		// started as OverviewActivity starts it when the device has no push service
		start(new Intent(app, MessageService.class));
		// The check finishes on the polling thread rather than at once, so the test idles until a
		// notification is posted before it reads any results.
		idleUntil(() -> shadowOf(nm).size() > 0);

		assertEquals("A picture for you", appText("latest_message"));
		assertEquals("Image", appText("latest_message_media_type"));
		assertTrue(appFile("latest_pic.jpg").length > 0);
		// A read flag of "1" on the server's copy shows that the service marked the message read
		// after saving it.
		assertEquals("1", server.messagesFor(mob).get(0).get("read"));
		// The notification with this id must open NewMessageActivity when it is tapped.
		Notification n = shadowOf(nm).getNotification(35178);
		assertEquals(NewMessageActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes pictures as a device does
	public void runOnceStopsAfterOneCheckAndTheMediaDecidesTheFiles() throws Exception {
		String mob = number();
		prefs().edit().putString("phone_number", mob).commit();
		String sender = allowedSender(mob);
		byte[] video = "a 3gp video".getBytes();
		send(sender, mob, "A video", "v.3gp", video);

		// started with runOnce as NewSenderActivity does: one check, no notification, then stopped
		MessageService service = start(new Intent(app, MessageService.class).putExtra("runOnce", true));
		// runOnce ends with the service stopping itself, so that stop is the signal that the
		// single check is done.
		idleUntil(() -> shadowOf(service).isStoppedBySelf());
		assertEquals("A video", appText("latest_message"));
		assertEquals("Video", appText("latest_message_media_type"));
		assertArrayEquals(video, appFile("latest_vid"));
		// A video writes only latest_vid, and a runOnce start posts no notification.
		assertNull(appFile("latest_pic.jpg"));
		assertEquals(0, shadowOf(nm).size());

		// text only: the message and type None; the older video file stays
		send(sender, mob, "Just words", null, null);
		MessageService again = start(new Intent(app, MessageService.class).putExtra("runOnce", true));
		idleUntil(() -> shadowOf(again).isStoppedBySelf());
		assertEquals("Just words", appText("latest_message"));
		assertEquals("None", appText("latest_message_media_type"));
		assertArrayEquals(video, appFile("latest_vid"));
		// The second queued message, at index 1, is read once it has been saved.
		assertEquals("1", server.messagesFor(mob).get(1).get("read"));

		// a picture that can't be decoded isn't saved, so it stays unread for the next check
		send(sender, mob, "A broken picture", "b.jpg", "not a picture".getBytes());
		MessageService third = start(new Intent(app, MessageService.class).putExtra("runOnce", true));
		idleUntil(() -> shadowOf(third).isStoppedBySelf());
		assertEquals("Just words", appText("latest_message"));
		// The undecodable picture leaves the earlier "Just words" as the latest message, and its
		// read flag at index 2 stays "0".
		assertEquals("0", server.messagesFor(mob).get(2).get("read"));
	}

	@Test
	public void stoppedServiceEndsItsPolling() {
		prefs().edit().putString("phone_number", number()).commit();
		// This snapshot of live threads lets the new poller be told apart from threads that were
		// already running.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		// The poller is found by the simple class name CheckMessagesThread; get() fails the test
		// if no such thread was started.
		Thread poller = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getClass().getSimpleName().equals("CheckMessagesThread")).findFirst().get();
		service.destroy();
		// Destroying the service must make the poller thread exit on its own.
		idleUntil(() -> !poller.isAlive());
	}
}
