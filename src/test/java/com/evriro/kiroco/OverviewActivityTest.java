/*
 * Launches OverviewActivity as the launcher does and drives its dialogs against the test server
 * from ServerTest. First-run tests find the account dialog by its message and its fields by their
 * hints, then check preferences, the next started activity and the server's account.
 * Returning-start tests preload preferences (firstRun false, a phone number, and sometimes pending
 * jewellery and a password). They check the services started, the rows in JewelleryModel and
 * SenderJewelleryModel, and the password and NFC dialogs. The static helpers find dialogs and
 * fields, and clearPurchases resets any purchase a test registers.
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
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evriro.kiroco.db.JewelleryModel;
import com.evriro.kiroco.db.SafeModel;
import com.evriro.kiroco.db.SenderJewelleryModel;
import com.util.IabHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first run and the returning start, from the launcher. */
public class OverviewActivityTest extends ServerTest {

	/**
	 * Dialogs are matched by prefix. NUMBER_AGAIN is also a prefix of FIRST_RUN, so it matches the
	 * first-run dialog as well, and findDialog's newest-first search is what picks the dialog
	 * shown again.
	 */
	static final String FIRST_RUN = "Please Enter The Phone Number And Password To Associate With Your Kiroco Account";
	// the number dialog shown again after a mistake (its last words differ from the first-run one)
	static final String NUMBER_AGAIN = "Please Enter The Phone Number And Password To Associate With Your ";

	@After
	public void clearPurchases() {
		// Removes the purchase the returning-start test registers, so later tests see the timeline
		// as unpaid.
		IabHelper.clearPurchasesForTest();
	}

	@Test
	public void firstRunStoresAccountAndOpensRegistration() throws Exception {
		String no = number(), user = "hA-first-" + no;
		// The account and one safe note already exist on the server, so the first run logs into an
		// existing account and is expected to fetch the note.
		call(RequestMethod.POST, "messages/userRegister", "username", user, "email", user + "@x.example", "password", "pw1", "mob_no", no);
		call(RequestMethod.POST, "messages/addSafeNote", "username", user, "password", "pw1", "id", "note-" + no, "note", "hello", "jewellery_id", "04A1");

		Activity overview = launch();
		AlertDialog dialog = dialog(FIRST_RUN);
		type(dialog, "Username", user);
		type(dialog, "Mobile no", no);
		type(dialog, "Confirm Mobile no", no);
		type(dialog, "Password", "pw1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Both are awaited: the next activity is started and the server's note has been stored
		// locally by its id.
		idleUntil(() -> shadowOf(overview).peekNextStartedActivity() != null && safeItemStored("note-" + no));
		assertEquals(RegisterJewelleryActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
		assertEquals(no, prefs().getString("phone_number", ""));
		assertEquals("pw1", prefs().getString("password", ""));
		assertEquals(user, prefs().getString("web_username", ""));
		assertFalse(prefs().getBoolean("firstRun", true));
		// the server now knows the number with that password
		assertTrue(call(RequestMethod.GET, "messages/check_mobile_no_device", "mob_no", no, "password", "pw1").getResponse().contains("ExistingAccount"));
	}

	@Test
	public void phoneNumberRulesAndMismatchAskForTheNumberAgain() {
		OverviewActivity overview = (OverviewActivity) launch();
		// Ten digits that match pass. Nine and sixteen digits fail, as do a one-digit mismatch, a
		// dot, a letter and null.
		assertTrue(overview.validatePhoneNumber("0123456789", "0123456789"));
		assertFalse(overview.validatePhoneNumber("012345678", "012345678"));
		assertFalse(overview.validatePhoneNumber("0123456789012345", "0123456789012345"));
		assertFalse(overview.validatePhoneNumber("0123456789", "0123456788"));
		assertFalse(overview.validatePhoneNumber("01234.6789", "01234.6789"));
		assertFalse(overview.validatePhoneNumber("01234a6789", "01234a6789"));
		assertFalse(overview.validatePhoneNumber(null, null));

		AlertDialog dialog = dialog(FIRST_RUN);
		// The two numbers differ only in the last digit, and both contain a space.
		type(dialog, "Mobile no", "07123 456789");
		type(dialog, "Confirm Mobile no", "07123 456780");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the toast and the second number dialog appear before they are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Invalid phone number, or phone numbers don't match.", ShadowToast.getTextOfLatestToast());
		AlertDialog again = dialog(NUMBER_AGAIN);
		// The field is refilled with the spaces removed: "07123 456789" becomes "07123456789".
		assertEquals("07123456789", field(again, "Mobile no").getText().toString());
		// After the mistake firstRun stays true and no activity is started.
		assertTrue(prefs().getBoolean("firstRun", true));
		assertNull(shadowOf(overview).getNextStartedActivity());
	}

	@Test
	public void numberTakenWithAnotherPasswordAsksForTheNumberAgain() throws Exception {
		String no = number();
		// Calling check_mobile_no_device first ties the number to "theirs", so the app's later
		// attempt with "mine" is refused.
		call(RequestMethod.GET, "messages/check_mobile_no_device", "mob_no", no, "password", "theirs");

		Activity overview = launch();
		AlertDialog dialog = dialog(FIRST_RUN);
		type(dialog, "Mobile no", no);
		type(dialog, "Confirm Mobile no", no);
		type(dialog, "Password", "mine");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The refusal ends in the number dialog being shown again, with a toast that the number is
		// taken.
		idleUntil(() -> findDialog(NUMBER_AGAIN) != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, this number has already been registered"));
		assertNull(shadowOf(overview).getNextStartedActivity());
	}

	@Test
	public void returningStartAddsPendingJewelleryLinksSenderAndFindsPurchase() throws Exception {
		String no = number(), sender = "hA-sender-" + no, serial = "04A1" + no;
		// The sender account is registered under a different fresh number, then adds jewellery
		// addressed to no.
		call(RequestMethod.POST, "messages/userRegister", "username", sender, "email", sender + "@x.example", "password", "spw", "mob_no", number());
		call(RequestMethod.POST, "jewellery/add", "username", sender, "password", "spw", "mob_no", no, "nickname", "Ring", "name", "Ann");
		String waiting = new JSONArray(call(RequestMethod.GET, "messages/getNewSenders", "phone_number", no).getResponse()).getString(0);
		// The waiting sender's id is taken from getNewSenders and authorised with auth "1" before
		// the app starts.
		call(RequestMethod.GET, "messages/authoriseSender", "phone_number", no, "auth", "1", "sender", new JSONObject(waiting).getString("sender_id"));

		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pending.jpg");
		// A 40x40 JPEG in the cache directory serves as the pending jewellery photo named by
		// imagePath.
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// These keys describe a returning start with a pending jewellery piece. NFC_alert
		// "disabled" keeps the NFC dialog from being shown.
		prefs().edit().putBoolean("firstRun", false).putString("phone_number", no).putString("password", "pw")
				.putString("jewelleryId", serial).putString("nickname", "Ring").putString("imagePath", photo.getPath())
				.putString("NFC_alert", "disabled").commit();
		IabHelper.setPurchasedForTest(KirocoProperties.getInstance().TIMELINE_SKU);

		launch();

		List<String> services = new ArrayList<>();
		Application app = RuntimeEnvironment.getApplication();
		// Drains every queued service start. containsAll ignores their order and any extra starts,
		// and the message lists them if the check fails.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			services.add(i.getComponent().getClassName());
		}
		assertTrue(services.toString(), services.containsAll(List.of(MessageService.class.getName(),
				SendersService.class.getName(), SenderSingleCheck.class.getName())));

		JewelleryModel jewellery = new JewelleryModel(app);
		jewellery.open();
		Cursor row = jewellery.findAll();
		// The pending piece is stored as exactly one row with its nickname, nfcid and an image
		// blob. Its id is kept to check the link.
		assertTrue(row.moveToFirst());
		long dbid = row.getLong(0);
		assertEquals("Ring", row.getString(row.getColumnIndex("nickname")));
		assertEquals(serial, row.getString(row.getColumnIndex("nfcid")));
		assertNotNull(row.getBlob(row.getColumnIndex("image")));
		assertEquals(1, row.getCount());
		jewellery.close();
		// Once the row is written, the pending nickname and photo path are removed from
		// preferences.
		assertFalse(prefs().contains("nickname"));
		assertFalse(prefs().contains("imagePath"));

		SenderJewelleryModel links = new SenderJewelleryModel(app);
		links.open();
		// The sender link and the timeline flag are written later than the launch, so both are
		// polled for.
		idleUntil(() -> links.usernameFromNFCID(serial) != null && prefs().getBoolean("is_timeline_enabled", false));
		Cursor link = links.usernameFromNFCID(serial);
		assertEquals(sender, link.getString(link.getColumnIndex("sender_username")));
		// The link joins the authorised sender to the jewellery row created at launch.
		assertEquals(dbid, link.getLong(link.getColumnIndex("jewellery_db_id")));
		links.close();
	}

	@Test
	public void returningStartAsksForMissingPasswordAndNfcAlertCanBeSilenced() throws Exception {
		String no = number();
		call(RequestMethod.GET, "messages/check_mobile_no_device", "mob_no", no, "password", "pw2");
		// The timeline flag starts true, but no purchase is registered, so the launch is expected
		// to reset it.
		prefs().edit().putBoolean("firstRun", false).putString("phone_number", no).putBoolean("is_timeline_enabled", true).commit();

		Activity overview = launch();
		dialog("NFC is not enabled, in order to use all the features of this app you must enable it in your Android device's settings")
				.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("disabled", prefs().getString("NFC_alert", ""));

		// No password is stored for this number, so the app asks for one. "pw2" matches what the
		// server holds.
		AlertDialog password = dialog("Please enter a password to associate with this phone number");
		((EditText) shadowOf(password).getView()).setText("pw2");
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		idleUntil(() -> shadowOf(overview).peekNextStartedActivity() != null);
		assertEquals(RegisterJewelleryActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
		assertEquals("pw2", prefs().getString("password", ""));
		// billing answers unpaid: the timeline is not enabled
		assertFalse(prefs().getBoolean("is_timeline_enabled", true));

		// Clearing the shown dialogs means the check after the second launch sees only dialogs
		// from that launch.
		ShadowDialog.reset();
		launch();
		assertNull(findDialog("NFC is not enabled, in order to use all the features of this app you must enable it in your Android device's settings"));
	}

	static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity is built from the package's launch intent, and the main looper is idled so
		// that dialogs posted during startup are showing.
		Activity activity = Robolectric.buildActivity(OverviewActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The latest shown alert dialog with this message, or null. */
	static AlertDialog findDialog(String message) {
		// Searches newest first and takes only AlertDialogs that are showing. String.valueOf turns
		// a null message into "null" instead of throwing.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()
					&& String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage()).startsWith(message)) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	static AlertDialog dialog(String message) {
		AlertDialog dialog = findDialog(message);
		assertNotNull("no dialog: " + message, dialog);
		return dialog;
	}

	static void type(AlertDialog dialog, String hint, String text) {
		field(dialog, hint).setText(text);
	}

	/**
	 * Looks in the dialog's custom view and fails the test with the hint in the message if no
	 * field matches.
	 */
	static EditText field(AlertDialog dialog, String hint) {
		EditText found = find(shadowOf(dialog).getView(), hint);
		assertNotNull("no field " + hint, found);
		return found;
	}

	/**
	 * Depth-first search that returns the first EditText whose hint equals hint exactly, or null.
	 * A null hint compares as "null".
	 */
	private static EditText find(View view, String hint) {
		if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = find(((ViewGroup) view).getChildAt(i), hint);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Opens and closes SafeModel on every call, so it can be polled from idleUntil.
	 */
	private static boolean safeItemStored(String id) {
		SafeModel safe = new SafeModel(RuntimeEnvironment.getApplication());
		safe.open();
		boolean stored = safe.checkMessageExists(id);
		safe.close();
		return stored;
	}
}
