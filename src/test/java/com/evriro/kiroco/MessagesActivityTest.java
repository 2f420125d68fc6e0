/*
 * Exercises MessagesActivity, the message timeline, against the test server. AsyncTask work is
 * routed to a PausedExecutorService, so it runs only when settle drains it together with the main
 * looper. open passes through the purchase gate (LaunchTimelineActivity, then BuyTimelineActivity)
 * to reach the timeline and waits for the first sync's loading dialog to close. Tests find bubbles
 * in the timeline layout by their message text, long-press them to delete, and use the Edit menu
 * of the jewellery spinner. They then compare TimelineDBHandler and JewelleryModel rows with the
 * server's message lists.
 */
package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evriro.kiroco.db.JewelleryModel;
import com.util.IabHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The message timeline (sync, bubbles, view, delete, jewellery edit). */
public class MessagesActivityTest extends ReceiverServerTest {

	/**
	 * These are the attachment bytes sent with the first message as pic.png. The sync is expected
	 * to store a thumbnail from them and give the bubble an image.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

	/**
	 * Application context for building the database helpers the assertions query.
	 */
	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Background work runs when the test lets it, after the screen's first layout, as on a phone. */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void pauseBackground() {
		// This must run before any activity is built, so that every AsyncTask in the test queues
		// on background instead of running on its own.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void stopBackground() {
		// Drops any work still queued and clears the purchase that open registers, so the next
		// test starts without either.
		background.shutdownNow();
		IabHelper.clearPurchasesForTest();
	}

	/** Runs the queued background work and the main looper until the condition holds. */
	private void settle(BooleanSupplier condition) {
		// Each poll runs all queued background tasks and then the main looper. A task's result is
		// posted to the main thread and can queue more background work, so the loop repeats until
		// the condition holds.
		idleUntil(() -> {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			return condition.getAsBoolean();
		});
	}

	/** The timeline as the gate opens it once bought through the billing stand-in, after its first sync. */
	private MessagesActivity open(String mobNo) {
		// The timeline's sync reads the number from preferences, so it is committed before any
		// screen is built.
		prefs().edit().putString("phone_number", mobNo).commit();
		IabHelper.setPurchasedForTest(KirocoProperties.getInstance().TIMELINE_SKU);
		// The first LaunchTimelineActivity starts BuyTimelineActivity. With the purchase marked,
		// that screen finishes by itself.
		Activity buy = Robolectric.buildActivity(BuyTimelineActivity.class,
				shadowOf(Robolectric.buildActivity(LaunchTimelineActivity.class).setup().get()).getNextStartedActivity()).setup().get();
		idleUntil(buy::isFinishing);
		// A second launch, after the purchase, starts MessagesActivity, which is then built from
		// that intent.
		Activity launch = Robolectric.buildActivity(LaunchTimelineActivity.class).setup().get();
		MessagesActivity a = Robolectric.buildActivity(MessagesActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
		// loadingDialog closes when the first sync is done, so the timeline and database are
		// complete after this.
		settle(() -> !a.loadingDialog.isShowing());
		return a;
	}

	private static LinearLayout timeline(Activity a) {
		return a.findViewById(R.id.timelineMainLl);
	}

	/**
	 * In a bubble, child 0 holds the date and child 1 the message text.
	 */
	private static String text(ViewGroup bubble, int child) {
		return ((TextView) bubble.getChildAt(child)).getText().toString();
	}

	/**
	 * Returns the first bubble whose shown text equals message exactly, or null. A message longer
	 * than 60 characters is shown cut short, so looking it up by its full text returns null.
	 */
	private static FrameLayout bubble(Activity a, String message) {
		LinearLayout ll = timeline(a);
		for (int i = 0; i < ll.getChildCount(); i++) {
			if (text((FrameLayout) ll.getChildAt(i), 1).equals(message)) {
				return (FrameLayout) ll.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void timelineShowsTheSelectedJewellerysMessages() throws Exception {
		String mobNo = number(), ringSender = allowedSender(mobNo), otherSender = allowedSender(mobNo);
		// longText is 75 characters, so it should appear as its first 60 plus "...". sixty is
		// exactly 60 characters and should appear whole.
		String longText = "0123456789".repeat(7) + "abcde", sixty = "abcdefghij".repeat(6);
		String first = send(ringSender, mobNo, longText, "pic.png", PNG);
		send(ringSender, mobNo, sixty, null, null);
		send(otherSender, mobNo, "for the pendant", null, null);
		jewellery("Ring", "04E101", ringSender);
		jewellery("Pendant", "04E102", otherSender);

		MessagesActivity a = open(mobNo);
		TimelineDBHandler db = new TimelineDBHandler(app());
		// All three messages are stored locally, including the pendant sender's, even though only
		// the ring's messages are drawn.
		assertEquals(3, db.getTimelineEntriesCount());
		assertNotNull(db.getTimelineEntry(first).getThumb());

		// Only the Ring's sender, alternately left and right, text cut after 60 characters.
		LinearLayout ll = timeline(a);
		// The spinner starts on the Ring, so only ringSender's two messages become bubbles: the
		// first on the left and the second on the right.
		assertEquals(2, ll.getChildCount());
		FrameLayout left = (FrameLayout) ll.getChildAt(0), right = (FrameLayout) ll.getChildAt(1);
		assertEquals("0123456789".repeat(6) + "...", text(left, 1));
		assertEquals(sixty, text(right, 1));
		assertTrue(text(left, 0).matches("\\d{4}-\\d\\d-\\d\\d"));
		// The alternating sides come from the left margins, 10 for the first bubble and 100 for
		// the second.
		assertEquals(10, ((LinearLayout.LayoutParams) left.getLayoutParams()).leftMargin);
		assertEquals(100, ((LinearLayout.LayoutParams) right.getLayoutParams()).leftMargin);
		assertNotNull(((ImageView) left.findViewById(R.id.message_image)).getDrawable());
		assertNull(((ImageView) right.findViewById(R.id.message_image)).getDrawable());

		// A tap shows the whole message.
		left.performClick();
		// A tap starts ViewMessageActivityV2 with the message's id under msg_id. The viewer then
		// shows the untruncated text.
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(first, view.getStringExtra("msg_id"));
		Activity viewer = Robolectric.buildActivity(ViewMessageActivityV2.class, view).setup().get();
		assertEquals(longText, ((TextView) viewer.findViewById(R.id.message_TV)).getText().toString());
	}

	@Test
	public void opensOfflineWithNoJewellery() {
		// A null active network makes the device look offline. open must still close its loading
		// dialog, and nothing is drawn.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MessagesActivity a = open(number());
		assertEquals(0, timeline(a).getChildCount());
	}

	/** Long-press, "Delete Message", until the timeline has reloaded. */
	private void delete(MessagesActivity a, String message) {
		FrameLayout bubble = bubble(a, message);
		// performLongClick returns true only if a listener handled the press, which here opens the
		// message menu.
		assertTrue(bubble.performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Message", shadowOf(menu).getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		// deletingDialog stays up until the delete and the reload that follows it have finished.
		settle(() -> !a.deletingDialog.isShowing());
	}

	@Test
	public void deleteGoesToTheServerFirst() throws Exception {
		String mobNo = number(), sender = allowedSender(mobNo);
		String stale = send(sender, mobNo, "stale", null, null), deleted = send(sender, mobNo, "deleted", null, null);
		// The newest message a second later, so that it stays the latest on both sides (no resync).
		String date = (String) server.messagesFor(mobNo).get(1).get("date_created");
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		idleUntil(() -> LocalDateTime.now().format(f).compareTo(date) > 0);
		String kept = send(sender, mobNo, "kept", null, null);
		jewellery("Ring", "04E201", sender);
		MessagesActivity a = open(mobNo);
		TimelineDBHandler db = new TimelineDBHandler(app());

		delete(a, "deleted");
		// The server deletion happens first: one of the three messages is gone there, and then
		// from the local table and the timeline.
		assertEquals(2, server.messagesFor(mobNo).size());
		assertFalse(db.checkMessageExists(deleted));
		assertTrue(db.checkMessageExists(kept));
		assertNull(bubble(a, "deleted"));

		// Gone from the server already: the server refuses, nothing is deleted here.
		call(RequestMethod.POST, "messages/deleteMessage", "msg_id", stale);
		delete(a, "stale");
		assertEquals("There was an error deleting your message. Please try again.", ShadowToast.getTextOfLatestToast());
		assertTrue(db.checkMessageExists(stale));
		assertNotNull(bubble(a, "stale"));
	}

	@Test
	public void editSetsTheJewellerysNicknameAndPhoto() {
		// jewellery returns the row id, which is used below to read the stored nickname and image
		// back.
		long id = jewellery("Ring", "04E301");
		MessagesActivity a = open(number());
		Spinner spin = a.findViewById(R.id.jewellerySelectSpin);

		editItem(spin, 2); // Set Nickname
		AlertDialog nickname = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(nickname).getView()).setText("Bracelet");
		nickname.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The spinner's selected row shows the nickname in sub_text_seen once the change has been
		// applied.
		idleUntil(() -> "Bracelet".equals(((TextView) spin.getSelectedView().findViewById(R.id.sub_text_seen)).getText().toString()));

		editItem(spin, 0); // Take Photo
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera result is faked with an 8x8 bitmap in the "data" extra, the key the capture
		// intent returns its thumbnail under.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

		JewelleryModel jDb = new JewelleryModel(app());
		jDb.open();
		Cursor c = jDb.find(id);
		// Both edits are written to the jewellery row: the nickname as text and the photo as a
		// blob.
		assertEquals("Bracelet", c.getString(c.getColumnIndex("nickname")));
		assertNotNull(c.getBlob(c.getColumnIndex("image")));
		jDb.close();
	}

	/** The Edit button on the selected jewellery row, then an item of its menu. */
	private static void editItem(Spinner spin, int item) {
		// The Edit button is taken to be the last child of the selected spinner row.
		ViewGroup row = (ViewGroup) spin.getSelectedView();
		((Button) row.getChildAt(row.getChildCount() - 1)).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}
}
