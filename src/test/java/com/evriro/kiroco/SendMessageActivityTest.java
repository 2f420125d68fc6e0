/*
 * Robolectric tests of the message sending screens, run with real graphics so bitmaps hold real
 * pixels. Helpers register a sender on the server and store its web credentials, give it
 * recipients with tags, and build JPEGs with a red top-left quadrant and a chosen EXIF
 * orientation. After the app scales and rotates a picture, redAt can tell where that corner ended
 * up. The tests cover sending with a gallery photo, camera photos turned upright, the character
 * counter and empty message, the no-recipient path, and the sent-messages dialog on both send
 * screens. Media answers the scan_file call and serves the scanned file, so the camera flow can
 * turn a file Uri into a content Uri.
 */
package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evriro.kiroco.activities.SelfSendMessageActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes Bitmap, Canvas and JPEG compression produce real pixels, which the
 * colour and size checks depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendMessageActivityTest extends ServerTest {

	/** A sender account made on the server and logged in (prefs), its own number new. */
	static String sender() throws IOException {
		// The nanoTime suffix keeps each call's username distinct from earlier ones.
		String user = "hd" + System.nanoTime();
		assertEquals(200, call(RequestMethod.POST, "messages/userRegister", "username", user, "email", user + "@mail.example",
				"password", "pw", "mob_no", number()).getResponseCode());
		prefs().edit().putString("web_username", user).putString("web_password", "pw").commit();
		return user;
	}

	/** The sender's recipient: the owner of mobNo, with a tag registered to that number. */
	static void recipient(String user, String mobNo, String nickname, String name, String serial) throws IOException {
		// Binds the serial to mobNo before the sender adds the recipient; only jewellery/add has
		// its response code asserted.
		call(RequestMethod.POST, "messages/check_jewellery_serial_no", "mobile_no", mobNo, "serial_no", serial);
		assertEquals(200, call(RequestMethod.POST, "jewellery/add", "username", user, "password", "pw", "mob_no", mobNo,
				"nickname", nickname, "name", name).getResponseCode());
	}

	/** The send screen as the app opens it, once its recipients have arrived. */
	static SendMessageActivity start() {
		SendMessageActivity a = Robolectric.buildActivity(SendMessageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SendMessageActivity.class)).setup().get();
		Spinner spinner = a.findViewById(R.id.smReceiverSPIN);
		// The spinner has no adapter until the recipients arrive, so callers get a screen that is
		// ready to use.
		idleUntil(() -> spinner.getAdapter() != null);
		return a;
	}

	public static void type(Activity a, String message) {
		((EditText) a.findViewById(R.id.smMessageET)).setText(message);
	}

	/** A JPEG of w x h whose top-left quadrant is red (the rest blue), with this EXIF orientation. */
	static File jpeg(File file, int w, int h, int orientation) throws IOException {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// For a 2000x1000 picture, red covers x below 1000 and y below 500; everything else stays
		// blue.
		c.drawRect(0, 0, w / 2, h / 2, red);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		// Orientation is stored as a string tag, and saveAttributes rewrites the JPEG file in
		// place.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	/** Whether the pixel at the middle of quadrant (qx, qy) is the red one. */
	static boolean redAt(Bitmap b, int qx, int qy) {
		// The pixel is sampled at the quadrant's centre; for (1, 0) in a 400x800 bitmap that is x
		// = 3*400/4 = 300, y = 800/4 = 200. The loose thresholds allow for JPEG colour error.
		int p = b.getPixel((2 * qx + 1) * b.getWidth() / 4, (2 * qy + 1) * b.getHeight() / 4);
		return Color.red(p) > 200 && Color.blue(p) < 60;
	}

	static Bitmap fetch(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return BitmapFactory.decodeStream(in);
		}
	}

	@Test
	public void sendsMessageWithGalleryPhotoToChosenRecipient() throws Exception {
		String user = sender(), to = number(), other = number();
		recipient(user, to, "Nan's ring", "Mary", "04AA0901");
		recipient(user, other, "Bro's tag", "", "04AA0902");
		SendMessageActivity a = start();

		Spinner spinner = a.findViewById(R.id.smReceiverSPIN);
		// A recipient with a name is shown as "name - nickname (number)"; with an empty name, only
		// "nickname (number)".
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("Mary - Nan's ring (" + to + ")", spinner.getItemAtPosition(0).toString());
		assertEquals("Bro's tag (" + other + ")", spinner.getItemAtPosition(1).toString());

		// the gallery answers with a content Uri of a 2000x1000 photo taken sideways (EXIF 6)
		press(a, "Photo");
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		File photo = jpeg(new File(a.getCacheDir(), "gallery.jpg"), 2000, 1000, 6);
		Uri uri = Uri.parse("content://media/external/images/media/41");
		// The content resolver serves this Uri from the photo file, opening a new stream on each
		// request.
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(photo);
			} catch (FileNotFoundException e) {
				throw new UncheckedIOException(e);
			}
		});
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals("Photo From Phone Gallery Attached", ((TextView) a.findViewById(R.id.smAttachmentTV)).getText().toString());

		type(a, "Hello Nan");
		press(a, "Send");
		idleUntil(a::isFinishing);
		assertEquals("Your message has been successfully sent.", ShadowToast.getTextOfLatestToast());

		List<Map<String, Object>> landed = server.messagesFor(to);
		assertEquals(1, landed.size());
		Map<String, Object> m = landed.get(0);
		assertEquals(user, m.get("from"));
		assertEquals("Hello Nan", m.get("message"));
		assertEquals("04AA0901", m.get("jewellery_id"));
		assertEquals("1", m.get("contains_image"));
		// scaled into 800x600 (800x400), then turned upright: 400x800 with the red corner now top right
		Bitmap sent = fetch((String) m.get("image_url"));
		// The scale factor is min(800/2000, 600/1000) = 0.4, giving 800x400. EXIF 6 then turns the
		// picture a quarter turn clockwise, giving 400x800.
		assertEquals(400, sent.getWidth());
		assertEquals(800, sent.getHeight());
		assertTrue(redAt(sent, 1, 0));
		// Only the chosen recipient receives the message.
		assertTrue(server.messagesFor(other).isEmpty());
	}

	@Test
	public void cameraPhotoIsTurnedUprightByItsExifOrientation() throws Exception {
		String user = sender();
		recipient(user, number(), "Ring", "Ann", "04AA0903");
		SendMessageActivity a = start();
		// the device's camera app answers ACTION_IMAGE_CAPTURE, and its media provider turns the file Uri into a content Uri
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// Registered under the media authority so that the app's scan_file call and its writes
		// through the content Uri reach Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);

		// orientation -> quadrant where the red top-left corner of the stored picture must end up
		int[][] cases = { { 1, 0, 0 }, { 6, 1, 0 }, { 3, 1, 1 }, { 8, 0, 1 } };
		for (int[] c : cases) {
			press(a, "Camera");
			IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
			// the camera writes its picture to the Uri it was given
			File taken = jpeg(new File(a.getCacheDir(), "taken.jpg"), 1600, 1200, c[0]);
			// The picture is written to the EXTRA_OUTPUT Uri that the screen put in its capture
			// intent.
			try (OutputStream out = a.getContentResolver().openOutputStream(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
				Files.copy(taken.toPath(), out);
			}
			// The result has no data intent, so the screen must read the picture from the output
			// it supplied.
			shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);

			// scanned holds the path the app passed to scan_file; it is read here as the stored
			// picture.
			String path = Media.scanned.getPath();
			Bitmap b = BitmapFactory.decodeFile(path);
			boolean sideways = c[0] == 6 || c[0] == 8;
			// 1600x1200 fits 800x600 at half size; the sideways orientations swap this to 600x800.
			assertEquals("orientation " + c[0], sideways ? 600 : 800, b.getWidth());
			assertEquals("orientation " + c[0], sideways ? 800 : 600, b.getHeight());
			assertTrue("orientation " + c[0], redAt(b, c[1], c[2]));
			// After the pixels are turned upright, orientation must be 1 so that viewers do not
			// rotate the picture again.
			assertEquals(1, ExifMetaDataUtil.getExifMetaDataInt(path, ExifInterface.TAG_ORIENTATION));
		}
	}

	@Test
	public void counterColoursLengthLimitAndEmptyMessage() throws Exception {
		String user = sender(), to = number();
		recipient(user, to, "Ring", "Ann", "04AA0904");
		SendMessageActivity a = start();
		TextView counter = a.findViewById(R.id.smCharCountTV);

		// typed length -> counter colour: black down to 20 left, orange below 20, red below 10
		int[][] cases = { { 120, 0xff000000 }, { 121, 0xffff9900 }, { 131, 0xffff0000 } };
		for (int[] c : cases) {
			type(a, "x".repeat(c[0]));
			assertEquals((140 - c[0]) + " Characters Remaining", counter.getText().toString());
			assertEquals("length " + c[0], c[1], counter.getCurrentTextColor());
		}
		type(a, "x".repeat(150));
		// The field keeps only 140 of the 150 characters typed.
		assertEquals(140, ((EditText) a.findViewById(R.id.smMessageET)).length());
		assertEquals("0 Characters Remaining", counter.getText().toString());

		type(a, "");
		// An empty message shows an alert, keeps the screen open and sends nothing.
		press(a, "Send");
		assertEquals("Please enter a message to send",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(a.isFinishing());
		assertTrue(server.messagesFor(to).isEmpty());
	}

	@Test
	public void noRecipientsAndAddCancelledClosesSendScreen() throws Exception {
		sender();
		SendMessageActivity a = Robolectric.buildActivity(SendMessageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SendMessageActivity.class)).setup().get();
		// With no recipients, the screen itself opens the add-recipient screen for a result, with
		// noReceivers set.
		idleUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SenderAddJewelleryActivity.class.getName(), add.intent.getComponent().getClassName());
		assertTrue(add.intent.getBooleanExtra("noReceivers", false));

		// Cancelling that screen finishes the send screen, since there is no one to send to.
		shadowOf(a).receiveResult(add.intent, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void sentMessagesDialogOnBothSendScreens() throws Exception {
		String user = sender(), to = number();
		recipient(user, to, "Ring", "Ann", "04AA0905");
		File photo = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg"), 64, 48, 1);
		// Two messages go to the same recipient, one with an image; the plain one is then marked
		// read.
		send(user, to, "With photo", "p.jpg", Files.readAllBytes(photo.toPath()));
		String plainId = send(user, to, "Plain", null, null);
		call(RequestMethod.POST, "messages/mark_message_read", "message_id", plainId);

		// The same dialog is checked on SendMessageActivity and SelfSendMessageActivity.
		List<Activity> screens = List.of(start(), Robolectric.buildActivity(SelfSendMessageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelfSendMessageActivity.class)).setup().get());
		for (Activity a : screens) {
			// The previous dialog is remembered so the wait below only ends on a newly shown
			// dialog that contains the list.
			Dialog before = ShadowDialog.getLatestDialog();
			press(a, "Sent messages");
			idleUntil(() -> ShadowDialog.getLatestDialog() != before
					&& ShadowDialog.getLatestDialog().findViewById(R.id.sentMessagesDialogList) != null);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			ListView list = dialog.findViewById(R.id.sentMessagesDialogList);
			assertEquals(2, list.getAdapter().getCount());

			View photoRow = list.getAdapter().getView(0, null, list), plainRow = list.getAdapter().getView(1, null, list);
			assertEquals("With photo", ((TextView) photoRow.findViewById(R.id.sentMessageMessageTV)).getText().toString());
			// The message with a photo was left unread and the plain one was marked read, so their
			// icons differ.
			assertEquals(R.drawable.message_not_read, iconOf(photoRow));
			assertEquals("Plain", ((TextView) plainRow.findViewById(R.id.sentMessageMessageTV)).getText().toString());
			assertEquals(R.drawable.message_read, iconOf(plainRow));
			// the thumbnail is loaded from uploadThumbUrl + id + ".png"; a message without image gets none
			ImageView thumb = photoRow.findViewById(R.id.sentMessageThumbIV);
			idleUntil(() -> thumb.getDrawable() != null);
			// The thumbnail's width matches the 64-pixel-wide photo that was sent.
			assertEquals(64, thumb.getDrawable().getIntrinsicWidth());
			assertNull(((ImageView) plainRow.findViewById(R.id.sentMessageThumbIV)).getDrawable());
		}
	}

	/** The device's media provider, as far as ACTION_IMAGE_CAPTURE with a file Uri needs it: scan_file and writing. */
	public static class Media extends ContentProvider {
		/**
		 * Every scan answers with this single fixed Uri.
		 */
		static final Uri SCANNED = Uri.parse("content://media/external/images/media/1");
		/**
		 * Static so the test can read the last scanned path after the app's call.
		 */
		static File scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Only scan_file is answered; any other method returns null.
			if (!method.equals("scan_file")) {
				return null;
			}
			scanned = new File(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, SCANNED);
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Any Uri other than SCANNED fails as not found.
			if (!uri.equals(SCANNED)) {
				throw new FileNotFoundException(uri.toString());
			}
			// The scanned file is opened in the requested mode, so the app's writes land in it.
			return ParcelFileDescriptor.open(scanned, ParcelFileDescriptor.parseMode(mode));
		}

		public boolean onCreate() {
			return true;
		}

		/**
		 * The camera flow does not use these operations, so they return null or 0.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private static int iconOf(View row) {
		// getCreatedFromResId tells which drawable resource the row's sent icon was built from.
		return shadowOf(((ImageView) row.findViewById(R.id.sentMessageSentIV)).getDrawable()).getCreatedFromResId();
	}
}
