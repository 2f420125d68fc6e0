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
import com.evriro.kiroco.db.SenderJewelleryModel;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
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

/** Job 19: the message timeline (sync, bubbles, view, delete, jewellery edit). */
public class MessagesActivityTest extends ServerTest {

	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
	private static int seq;

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A number (10-15 digits) or name no other test uses. */
	private static String unique(String prefix) {
		return prefix + String.format("%07d", (System.currentTimeMillis() / 10 + seq++) % 10000000);
	}

	/** A sender account that the number's owner has allowed, as jewellery/add and authoriseSender leave it. */
	private static String allowedSender(String mobNo) throws Exception {
		String name = unique("hE_");
		call(RequestMethod.POST, "messages/userRegister", "username", name, "email", name + "@mail.example", "password", "pw",
				"mob_no", unique("07561"));
		call(RequestMethod.POST, "jewellery/add", "username", name, "password", "pw", "mob_no", mobNo, "nickname", "Ring", "name", "Owner");
		JSONArray waiting = new JSONArray(call(RequestMethod.GET, "messages/getNewSenders", "phone_number", mobNo).getResponse());
		for (int i = 0; i < waiting.length(); i++) {
			JSONObject s = new JSONObject(waiting.getString(i));
			if (s.getString("sender_username").equals(name)) {
				call(RequestMethod.GET, "messages/authoriseSender", "phone_number", mobNo, "auth", "1", "sender", s.getString("sender_id"));
			}
		}
		return name;
	}

	/** sendMessage as the send screens post it; returns the message id. */
	private static String send(String from, String to, String text, byte[] png) throws Exception {
		MultipartEntityBuilder b = MultipartEntityBuilder.create().addTextBody("username", from).addTextBody("password", "pw")
				.addTextBody("to", to).addTextBody("message", text).addTextBody("jewellery_id", "")
				.addTextBody("contains_video", "0").addTextBody("contains_image", png == null ? "0" : "1");
		if (png != null) {
			b.addBinaryBody("userfile", png, ContentType.create("image/png"), "pic.png");
		}
		RestClient c = new RestClient(KirocoProperties.getInstance().apiUrl + "messages/sendMessage/format/json/");
		c.executeWithHTTPE(RequestMethod.POST, b.build());
		return new JSONObject(c.getResponse()).getString("id");
	}

	/** A registered piece and the senders linked to it, as registration and NewSenderActivity store them. */
	private static long jewellery(String nickname, String tag, String... senders) {
		JewelleryModel jDb = new JewelleryModel(app());
		jDb.open();
		long id = jDb.create(nickname, null, tag);
		jDb.close();
		SenderJewelleryModel sjDb = new SenderJewelleryModel(app());
		sjDb.open();
		for (String sender : senders) {
			sjDb.create(id, tag, sender);
		}
		sjDb.close();
		return id;
	}

	/** Background work runs when the test lets it, after the screen's first layout, as on a phone. */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void pauseBackground() {
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void stopBackground() {
		background.shutdownNow();
	}

	/** Runs the queued background work and the main looper until the condition holds. */
	private void settle(BooleanSupplier condition) {
		idleUntil(() -> {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			return condition.getAsBoolean();
		});
	}

	/** The timeline as the gate opens it once bought, after its first sync. */
	private MessagesActivity open(String mobNo) {
		prefs().edit().putString("phone_number", mobNo).putBoolean("is_timeline_enabled", true).commit();
		Activity launch = Robolectric.buildActivity(LaunchTimelineActivity.class).setup().get();
		MessagesActivity a = Robolectric.buildActivity(MessagesActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
		settle(() -> !a.loadingDialog.isShowing());
		return a;
	}

	private static LinearLayout timeline(Activity a) {
		return a.findViewById(R.id.timelineMainLl);
	}

	private static String text(ViewGroup bubble, int child) {
		return ((TextView) bubble.getChildAt(child)).getText().toString();
	}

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
		String mobNo = unique("07560"), ringSender = allowedSender(mobNo), otherSender = allowedSender(mobNo);
		String longText = "0123456789".repeat(7) + "abcde", sixty = "abcdefghij".repeat(6);
		String first = send(ringSender, mobNo, longText, PNG);
		send(ringSender, mobNo, sixty, null);
		send(otherSender, mobNo, "for the pendant", null);
		jewellery("Ring", "04E101", ringSender);
		jewellery("Pendant", "04E102", otherSender);

		MessagesActivity a = open(mobNo);
		TimelineDBHandler db = new TimelineDBHandler(app());
		assertEquals(3, db.getContactsCount());
		assertNotNull(db.getTimelineEntry(first).getThumb());

		// Only the Ring's sender, alternately left and right, text cut after 60 characters.
		LinearLayout ll = timeline(a);
		assertEquals(2, ll.getChildCount());
		FrameLayout left = (FrameLayout) ll.getChildAt(0), right = (FrameLayout) ll.getChildAt(1);
		assertEquals("0123456789".repeat(6) + "...", text(left, 1));
		assertEquals(sixty, text(right, 1));
		assertTrue(text(left, 0).matches("\\d{4}-\\d\\d-\\d\\d"));
		assertEquals(10, ((LinearLayout.LayoutParams) left.getLayoutParams()).leftMargin);
		assertEquals(100, ((LinearLayout.LayoutParams) right.getLayoutParams()).leftMargin);
		assertNotNull(((ImageView) left.findViewById(R.id.message_image)).getDrawable());
		assertNull(((ImageView) right.findViewById(R.id.message_image)).getDrawable());

		// A tap shows the whole message.
		left.performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(first, view.getStringExtra("msg_id"));
		Activity viewer = Robolectric.buildActivity(ViewMessageActivityV2.class, view).setup().get();
		assertEquals(longText, ((TextView) viewer.findViewById(R.id.message_TV)).getText().toString());
	}

	/** Long-press, "Delete Message", until the timeline has reloaded. */
	private void delete(MessagesActivity a, String message) {
		FrameLayout bubble = bubble(a, message);
		assertTrue(bubble.performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Message", shadowOf(menu).getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		settle(() -> !a.deletingDialog.isShowing());
	}

	@Test
	public void deleteGoesToTheServerFirst() throws Exception {
		String mobNo = unique("07562"), sender = allowedSender(mobNo);
		String stale = send(sender, mobNo, "stale", null), deleted = send(sender, mobNo, "deleted", null);
		// The newest message a second later, so that it stays the latest on both sides (no resync).
		String date = (String) server.messagesFor(mobNo).get(1).get("date_created");
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		idleUntil(() -> LocalDateTime.now().format(f).compareTo(date) > 0);
		String kept = send(sender, mobNo, "kept", null);
		jewellery("Ring", "04E201", sender);
		MessagesActivity a = open(mobNo);
		TimelineDBHandler db = new TimelineDBHandler(app());

		delete(a, "deleted");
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
		long id = jewellery("Ring", "04E301");
		MessagesActivity a = open(unique("07563"));
		Spinner spin = a.findViewById(R.id.jewellerySelectSpin);

		editItem(spin, 2); // Set Nickname
		AlertDialog nickname = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(nickname).getView()).setText("Bracelet");
		nickname.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "Bracelet".equals(((TextView) spin.getSelectedView().findViewById(R.id.sub_text_seen)).getText().toString()));

		editItem(spin, 0); // Take Photo
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

		JewelleryModel jDb = new JewelleryModel(app());
		jDb.open();
		Cursor c = jDb.find(id);
		assertEquals("Bracelet", c.getString(c.getColumnIndex("nickname")));
		assertNotNull(c.getBlob(c.getColumnIndex("image")));
		jDb.close();
	}

	/** The Edit button on the selected jewellery row, then an item of its menu. */
	private static void editItem(Spinner spin, int item) {
		ViewGroup row = (ViewGroup) spin.getSelectedView();
		((Button) row.getChildAt(row.getChildCount() - 1)).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}
}
