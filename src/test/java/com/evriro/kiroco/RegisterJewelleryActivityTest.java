/*
 * Tests registration of a piece of jewellery by NFC tag. A tag intent reaches
 * RegisterJewelleryActivity the way foreground dispatch delivers one: pause, new intent, resume.
 * The serial is then checked against the server. When the check succeeds, a photo chooser leads to
 * a camera result that stores the piece locally and returns to the overview, where a nickname
 * dialog completes the registration. The second test shows that a serial already claimed by
 * another number is refused with a toast, and that the preferences and the server's binding stay
 * unchanged. Tag UIDs use the low 16 bits of System.nanoTime, so serials differ from run to run.
 */
package com.evriro.kiroco;

import static com.evriro.kiroco.OverviewActivityTest.dialog;
import static com.evriro.kiroco.OverviewActivityTest.findDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.evriro.kiroco.db.JewelleryModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A tag tap and a photo register a piece of jewellery, then it gets its nickname. */
public class RegisterJewelleryActivityTest extends ServerTest {

	@Before
	public void deviceHasNfc() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	@Test
	public void tagAndPhotoRegisterJewelleryThenNicknameIsSaved() throws Exception {
		String no = number();
		prefs().edit().putBoolean("firstRun", false).putString("phone_number", no).putString("password", "pw")
				.putString("jewelleryId", "false").putString("NFC_alert", "disabled").commit();
		// Masking keeps n in 0..65535. For example, n = 0x1F2E gives the serial "04A11F2E", the
		// same hex as the UID bytes 04 A1 1F 2E.
		int n = (int) System.nanoTime() & 0xFFFF;
		String serial = String.format("04A1%04X", n);

		// (n >> 8) and (byte) n are the high and low bytes of n, matching the last four hex digits
		// of serial.
		ActivityController<RegisterJewelleryActivity> controller = tapTag(new Intent(RuntimeEnvironment.getApplication(), RegisterJewelleryActivity.class), (byte) 0x04, (byte) 0xA1, (byte) (n >> 8), (byte) n);
		AlertDialog chooser = chooser();
		shadowOf(chooser).clickOnItem(0); // Take Photo
		ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// the screen is recreated (rotation) while the camera is open
		Activity register = controller.recreate().get();
		// The result goes to the recreated instance, not to the one that started the camera, so
		// the photo must still be handled after recreation.
		shadowOf(register).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));

		assertEquals(serial, prefs().getString("jewelleryId", ""));
		// The server now refuses the same serial for another number, which shows it is bound to
		// this phone.
		assertNotEquals(200, call(RequestMethod.POST, "messages/check_jewellery_serial_no", "mobile_no", number(), "serial_no", serial).getResponseCode());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// The row is looked up by the dbid from the result intent; -1 is the default when the
		// extra is missing.
		long dbid = shadowOf(register).getResultIntent().getLongExtra("dbid", -1);
		JewelleryModel jewellery = new JewelleryModel(register);
		jewellery.open();
		Cursor row = jewellery.find(dbid);
		assertEquals(serial, row.getString(row.getColumnIndex("nfcid")));
		assertNotNull(row.getBlob(row.getColumnIndex("image")));

		Intent back = shadowOf(register).getNextStartedActivity();
		assertEquals(OverviewActivity.class.getName(), back.getComponent().getClassName());
		Robolectric.buildActivity(OverviewActivity.class, back).setup();
		AlertDialog nickname = dialog("Please enter a nickname to associate with this piece of jewellery");
		((EditText) shadowOf(nickname).getView()).setText("Ring");
		nickname.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that work queued by the OK click finishes before the row is
		// read again.
		shadowOf(Looper.getMainLooper()).idle();

		row = jewellery.find(dbid);
		assertEquals("Ring", row.getString(row.getColumnIndex("nickname")));
		jewellery.close();
		// first piece and no pending senders: the self-send offer
		assertNotNull(findDialog("Would you like to put a message on to your jewellery now?"));
	}

	@Test
	public void serialOfAnotherNumberIsNotStored() throws Exception {
		int n = (int) System.nanoTime() & 0xFFFF;
		String serial = String.format("0B0C%04X", n);
		String owner = number();
		// The owner claims the serial first. The same call still answers 200 for the owner at the
		// end, so ownership did not move.
		assertEquals(200, call(RequestMethod.POST, "messages/check_jewellery_serial_no", "mobile_no", owner, "serial_no", serial).getResponseCode());
		prefs().edit().putBoolean("firstRun", false).putString("phone_number", number()).putString("password", "pw")
				.putString("jewelleryId", "false").commit();

		// reached from an overview button while no jewellery is registered
		Intent start = new Intent(RuntimeEnvironment.getApplication(), RegisterJewelleryActivity.class).putExtra("noJewellery", true);
		tapTag(start, (byte) 0x0B, (byte) 0x0C, (byte) (n >> 8), (byte) n);
		assertNotNull(findDialog("You haven't registered any jewellery yet. You can do that here."));
		// refused: the user is told, and no photo chooser opens for the tag
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This piece of jewellery could not be registered."));
		// Only the no-jewellery info dialog is shown, so no chooser opened.
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// jewelleryId keeps its "false" marker.
		assertEquals("false", prefs().getString("jewelleryId", ""));
		assertEquals(200, call(RequestMethod.POST, "messages/check_jewellery_serial_no", "mobile_no", owner, "serial_no", serial).getResponseCode());
	}

	/** Starts the screen, then delivers the tag as Android's foreground dispatch does. */
	private static ActivityController<RegisterJewelleryActivity> tapTag(Intent start, byte... uid) {
		ActivityController<RegisterJewelleryActivity> controller = Robolectric.buildActivity(RegisterJewelleryActivity.class, start).setup();
		// Pausing before newIntent and resuming after it follows the order in which a resumed
		// activity receives a new intent.
		return controller.pause().newIntent(tagIntent(uid)).resume();
	}

	/** Waits for the serial check, which ends in the photo chooser. */
	private static AlertDialog chooser() {
		// String.valueOf turns a missing title into "null", so a dialog without a title never
		// matches.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Set Jewellery Image".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(chooser.isShowing());
		return chooser;
	}
}
