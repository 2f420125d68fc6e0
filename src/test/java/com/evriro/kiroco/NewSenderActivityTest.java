/*
 * Covers the sender approval flow. NewSenderActivity is started with the senders the server
 * reports as waiting and asks Allow or Deny in an alert dialog. The answer is sent while a
 * ProgressDialog shows. On Allow the screen also asks which jewellery to link and then starts
 * NewSenderScanActivity, whose tag tap must match the chosen piece. device runs before each test,
 * reporting NFC present and committing a fresh number. Results are checked through
 * jewellery/getSender, check_new_messages_by_mobile_no, SenderJewelleryModel links, toasts,
 * started services and activity results.
 */
package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.evriro.kiroco.activities.NewSenderScanActivity;
import com.evriro.kiroco.db.SenderJewelleryModel;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Allow or deny a sender (NewSenderActivity, then NewSenderScanActivity). */
public class NewSenderActivityTest extends ReceiverServerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set in device before each test and used for every server call and preference in that test.
	 */
	private String mob;

	@Before
	public void device() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		mob = number();
		prefs().edit().putString("phone_number", mob).commit();
	}

	/** NewSenderActivity as the senders services start it, with the senders the server has waiting. */
	private Activity newSenderScreen(String... senders) {
		// Each sender is a JSON string carried in an ArrayList under "senders". The denial test
		// shows its shape: sender_username and sender_id.
		Intent intent = new Intent(app, NewSenderActivity.class).putExtra("senders", new ArrayList<>(Arrays.asList(senders)));
		return Robolectric.buildActivity(NewSenderActivity.class, intent).setup().get();
	}

	/** Presses a dialog button: the request goes out while a progress dialog shows, its answer comes later. */
	private static void answer(int button) {
		// The button's listener is not run synchronously, so exactly one main-looper task is run.
		// That lets the assertion see the ProgressDialog while the request is still pending.
		// Idling fully first could let the answer dismiss it before the check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // the button's listener
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		// The answer has arrived once the latest dialog is no longer a showing ProgressDialog.
		idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
	}

	/** The scan screen as NewSenderActivity started it, with a tag tapped. */
	private static Activity scan(Intent started, byte... uid) {
		ActivityController<NewSenderScanActivity> scan = Robolectric.buildActivity(NewSenderScanActivity.class, started).setup();
		// The tag is delivered as a new intent followed by a resume, so the scan screen handles it
		// like a tap on a device that already shows it.
		scan.newIntent(tagIntent(uid)).resume();
		return scan.get();
	}

	/** The sender jewellery/getSender answers for this number ("" when none is allowed). */
	private String serverSender() throws Exception {
		// The response body is a JSON string, so nextValue returns the sender's name, or "" when
		// no sender is enabled.
		return (String) new JSONTokener(call(RequestMethod.GET, "jewellery/getSender", "mob_no", mob).getResponse()).nextValue();
	}

	@Test
	public void allowedSenderIsLinkedItsMessageFetchedAndTheMatchingTagOpensIt() throws Exception {
		long ring = jewellery("Ring", "04A1B2C3");
		String sender = pendingSender(mob);
		send(sender, mob, "Hello from a new sender", null, null);

		Activity screen = newSenderScreen(newSenders(mob));
		// The confirmation dialog's message ends with the waiting sender's name.
		assertTrue(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message))
				.getText().toString().endsWith(sender));
		answer(AlertDialog.BUTTON_POSITIVE); // Allow
		assertEquals("Sender Enabled", ShadowToast.getTextOfLatestToast());
		assertEquals(sender, serverSender());
		// Enabling a sender starts a service with runOnce true, a single check that fetches the
		// sender's message.
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("runOnce", false));

		// With one jewellery piece the selection dialog's OK links that piece, and the scan screen
		// is started next.
		answer(AlertDialog.BUTTON_POSITIVE); // OK on "Select Jewellery" (the only piece)
		idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		SenderJewelleryModel links = new SenderJewelleryModel(app);
		links.open();
		Cursor link = links.usernameFromNFCID("04A1B2C3");
		// Column 1 of the link row holds the jewellery id and column 3 holds the sender.
		assertEquals(ring, link.getLong(1));
		assertEquals(sender, link.getString(3));
		links.close();
		assertEquals("Hello from a new sender", appText("latest_message"));

		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(NewSenderScanActivity.class.getName(), started.getComponent().getClassName());
		// The bytes 04 A1 B2 C3 read as the hex id "04A1B2C3", which is the ring's nfcid, so the
		// scan ends with RESULT_OK.
		Activity scanned = scan(started, (byte) 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3);
		assertEquals(Activity.RESULT_OK, shadowOf(scanned).getResultCode());
		// The scan's result is handed back to the waiting screen by hand. It then opens
		// ViewMessageActivityV2 and finishes.
		shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent());
		assertEquals(ViewMessageActivityV2.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void deniedSenderIsKeptOutAndAnUnknownSenderEndsTheScreen() throws Exception {
		jewellery("Ring", "04A1B2C4");
		String sender = pendingSender(mob);
		send(sender, mob, "Let me in", null, null);

		Activity denied = newSenderScreen(newSenders(mob));
		// Deny sends its answer the same way, but afterwards the sender is neither enabled nor
		// linked.
		answer(AlertDialog.BUTTON_NEGATIVE); // Deny
		// nothing enabled or linked: no toast, no service, no jewellery dialog; the screen closes
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(denied.isFinishing());
		// The denied sender is no longer waiting, getSender returns "", and the number has no new
		// messages on the server.
		assertEquals(0, newSenders(mob).length);
		assertEquals("", serverSender());
		assertTrue(call(RequestMethod.GET, "messages/check_new_messages_by_mobile_no", "mob_no", mob).getResponse().contains("false"));

		// The server knows no sender with this id, so Allow fails with a toast and the screen
		// closes.
		Activity screen = newSenderScreen("{\"sender_username\":\"nobody\",\"sender_id\":-5}");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Error Enabling Sender", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void unknownTagOrAnotherPieceCancelsTheScan() {
		jewellery("Ring", "04A1");
		jewellery("Bracelet", "0B0C");
		// The selected piece is the one with nfcid "04A1". The other registered piece is 0B0C.
		Intent started = new Intent(app, NewSenderScanActivity.class).putExtra("jewelleryId", 1L).putExtra("nfcid", "04A1")
				.putExtra("senderNickname", "someone");

		// The tag 0D0E belongs to no registered piece, so the scan is cancelled with a toast.
		Activity unknown = scan(started, (byte) 0x0D, (byte) 0x0E);
		assertEquals("This piece of jewellery is not registered to the app. Please try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
		assertTrue(unknown.isFinishing());

		// The tag 0B0C is the Bracelet, which is registered but is not the selected 04A1, so this
		// scan is cancelled too.
		Activity other = scan(started, (byte) 0x0B, (byte) 0x0C);
		assertEquals("The piece of jewellery scanned does not match the piece selected to attach to the sender.",
				ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
		assertTrue(other.isFinishing());

		// the screen turned before the tap still knows the selected piece
		ActivityController<NewSenderScanActivity> turned = Robolectric.buildActivity(NewSenderScanActivity.class, started).setup().recreate();
		turned.newIntent(tagIntent((byte) 0x04, (byte) 0xA1)).resume();
		assertEquals(Activity.RESULT_OK, shadowOf(turned.get()).getResultCode());
	}
}
