package com.evriro.kiroco.activities;

import static com.evriro.kiroco.activities.ChestFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evriro.kiroco.R;
import com.evriro.kiroco.ServerTest;
import com.evriro.kiroco.db.SafeModel;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding an image, an SMS or a note to a tag's chest from TreasureChestActivity; email is not there yet. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TreasureChestActivityTest extends ServerTest {

	/**
	 * Every test uses this tag; on the server, items are kept apart by each test's fresh account.
	 */
	private static final String TAG = "0D0E0F01";

	/** TreasureChestActivity as the timeline's add button opens it; clicks the button with this text; returns the screen it opens. */
	private static <T extends Activity> T openFromChest(String button, Class<T> screen) {
		TreasureChestActivity chest = Robolectric.buildActivity(TreasureChestActivity.class,
				new Intent(app(), TreasureChestActivity.class).putExtra("nfcid", TAG)).setup().get();
		press(chest, button);
		Intent next = shadowOf(chest).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The extra recreate means each add screen must keep working after a configuration change.
		return Robolectric.buildActivity(screen, next).setup().recreate().get(); // turned once, as a rotation does
	}

	/** Waits for the account's one item on the server. */
	private static JSONObject uploaded(String[] account, String type) throws Exception {
		// Polls the server until the background upload lands; the account is fresh, so item 0 is
		// the only item.
		idleUntil(() -> serverItems(account).length() > 0);
		JSONObject item = serverItems(account).getJSONObject(0);
		assertEquals(type, item.getString("type"));
		assertEquals(TAG, item.getString("jewellery_id"));
		return item;
	}

	/** The one local row the add stored. */
	private static Cursor stored() {
		// Exactly one row means the add stored once, with no duplicate left by the recreate; the
		// cursor and SafeModel are left open.
		Cursor c = safe().findByNfcId(TAG);
		assertEquals(1, c.getCount());
		return c;
	}

	private static File picture(File file, int w, int h) throws Exception {
		// The cache directory may not exist yet on the host.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), png(w, h, Color.BLUE));
		return file;
	}

	@Test
	public void addImagePickedFromTheDevice() throws Exception {
		String[] account = account();
		TcImageActivity a = openFromChest("Image", TcImageActivity.class);
		press(a, "Select image");
		// Item 1 of the source dialog picks from the device, which starts a chooser for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "From My Device"
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		// A 1600×1200 picture: the preview shows it 100 wide, and the stored copy is 800 wide with
		// an 80-wide thumbnail; the 300-wide camera photo in the next test is stored at 300.
		Uri picked = Uri.fromFile(picture(new File(a.getCacheDir(), "picked.jpg"), 1600, 1200));
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ImageView preview = a.findViewById(R.id.iv_pic);
		assertEquals(100, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

		((EditText) a.findViewById(R.id.tcImageMessageET)).setText("our day out");
		press(a, "Add image");
		assertTrue(a.isFinishing());

		Cursor c = stored();
		assertEquals("image", c.getString(c.getColumnIndex(SafeModel.KEY_TYPE)));
		assertEquals("our day out", c.getString(c.getColumnIndex(SafeModel.KEY_MESSAGE)));
		byte[] full = c.getBlob(c.getColumnIndex(SafeModel.KEY_MEDIA));
		byte[] thumb = c.getBlob(c.getColumnIndex(SafeModel.KEY_MEDIA_THUMB));
		assertEquals(800, BitmapFactory.decodeByteArray(full, 0, full.length).getWidth());
		assertEquals(80, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());

		JSONObject item = uploaded(account, "image");
		// The id stored locally and the id the server holds must match.
		assertEquals(c.getString(c.getColumnIndex(SafeModel.KEY_ID)), item.getString("id"));
		assertEquals("our day out", item.getString("message"));
		// Downloading media_url shows that the server received the 800-wide copy, not the
		// 1600-wide original.
		byte[] served = new java.net.URL(item.getString("media_url")).openStream().readAllBytes();
		assertEquals(800, BitmapFactory.decodeByteArray(served, 0, served.length).getWidth());
	}

	/** No sender account on this phone: stored here, refused by the server, and the user is told. */
	@Test
	public void addImageTakenWithTheCameraWithoutAnAccount() throws Exception {
		// No account() call, so no web username or password is stored and the server refuses the
		// upload.
		TcImageActivity a = openFromChest("Image", TcImageActivity.class);
		press(a, "Select image");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Take A Photo"
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent names the file it should write; the test writes the photo there
		// itself.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(output.getPath()), 300, 400); // the camera writes the photo there
		// An empty result intent: the screen must read the photo from the EXTRA_OUTPUT file, not
		// from the intent.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

		press(a, "Add image");

		Cursor c = stored();
		byte[] full = c.getBlob(c.getColumnIndex(SafeModel.KEY_MEDIA));
		// The item is stored locally even though the upload is then refused.
		assertEquals(300, BitmapFactory.decodeByteArray(full, 0, full.length).getWidth());
		idleUntil(() -> ShadowToast.showedToast(
				"There was an error sending your message. Please make sure you have a working Internet connection and try again."));
	}

	/** The phone's SMS inbox (content://sms/inbox) as this test fills it. */
	public static class Inbox extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query returns these same two rows, whatever the URI, projection or selection.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "thread_id", "address", "person", "date", "body" });
			c.addRow(new Object[] { 1, 1, "+447700900111", null, 0, "see you at eight" });
			c.addRow(new Object[] { 2, 2, "+447700900222", null, 0, "happy birthday" });
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void addSmsFromTheInboxThroughTheContextMenu() throws Exception {
		String[] account = account();
		Robolectric.setupContentProvider(Inbox.class, "sms");
		TcSMSActivity a = openFromChest("SMS", TcSMSActivity.class);
		ListView lv = a.findViewById(R.id.tcSmsListview);
		assertEquals(2, lv.getAdapter().getCount());

		// A click on the first row opens the menu whose item 0 adds that SMS to the chest.
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0); // "Add to treasure chest"

		// The stored text is "From : ", the address, a newline, then the body.
		String text = "From : +447700900111\nsee you at eight";
		Cursor c = stored();
		assertEquals("sms", c.getString(c.getColumnIndex(SafeModel.KEY_TYPE)));
		assertEquals(text, c.getString(c.getColumnIndex(SafeModel.KEY_MESSAGE)));
		JSONObject item = uploaded(account, "sms");
		assertEquals(text, item.getString("message"));
		assertEquals(c.getString(c.getColumnIndex(SafeModel.KEY_ID)), item.getString("id"));
	}

	/** Both screens rotated, and the list rebinds while the menu is open: the chosen SMS is kept under the tag. */
	@Test
	public void addSmsAfterRotatingBothScreens() throws Exception {
		String[] account = account();
		Robolectric.setupContentProvider(Inbox.class, "sms");
		// The chest screen is recreated before the SMS button is pressed, so the nfcid extra must
		// survive the recreate.
		TreasureChestActivity chest = Robolectric.buildActivity(TreasureChestActivity.class,
				new Intent(app(), TreasureChestActivity.class).putExtra("nfcid", TAG)).setup().recreate().get();
		press(chest, "SMS");
		TcSMSActivity a = Robolectric.buildActivity(TcSMSActivity.class, shadowOf(chest).getNextStartedActivity()).setup().recreate().get();
		ListView lv = a.findViewById(R.id.tcSmsListview);
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		Cursor c = stored();
		assertEquals("From : +447700900111\nsee you at eight", c.getString(c.getColumnIndex(SafeModel.KEY_MESSAGE)));
		uploaded(account, "sms");
	}

	/** Add without an image stays open; a picked item with no file path; the screen rotated while the camera is open. */
	@Test
	public void addImageAfterNoImageAPathlessPickAndARotation() throws Exception {
		String[] account = account();
		// The controller is kept so the same screen can be recreated later.
		ActivityController<TcImageActivity> c = Robolectric.buildActivity(TcImageActivity.class,
				new Intent(app(), TcImageActivity.class).putExtra("nfcid", TAG)).setup();
		TcImageActivity a = c.get();
		// Add with no image chosen keeps the screen open and shows the toast below.
		press(a, "Add image");
		assertFalse(a.isFinishing());
		assertEquals("The image could not be added. Please select an image and try again.", ShadowToast.getTextOfLatestToast());

		press(a, "Select image");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "From My Device"
		// Inbox now answers the picked URI, but its rows have no _data column, so the pick has no
		// file path; the screen must survive this and still accept a later photo.
		Robolectric.setupContentProvider(Inbox.class, "sms"); // its rows have no _data column
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://sms/1")));

		press(a, "Select image");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Take A Photo"
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 400);
		// Recreated while the camera is open, so the new instance must still know the output file
		// when the result arrives.
		a = c.recreate().get();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
		press(a, "Add image");

		assertTrue(a.isFinishing());
		stored();
		uploaded(account, "image");
	}

	@Test
	@Config(shadows = TextToastWithView.class)
	public void addNoteAndEmailIsComingSoon() throws Exception {
		String[] account = account();
		TcNoteActivity a = openFromChest("Note", TcNoteActivity.class);
		((EditText) a.findViewById(R.id.tcNoteET)).setText("remember the date");
		press(a, "Add note");
		assertTrue(a.isFinishing());

		Cursor c = stored();
		assertEquals("note", c.getString(c.getColumnIndex(SafeModel.KEY_TYPE)));
		assertEquals("remember the date", c.getString(c.getColumnIndex(SafeModel.KEY_MESSAGE)));
		assertEquals("remember the date", uploaded(account, "note").getString("message"));

		// Opened without an nfcid extra; the Email button needs none.
		TreasureChestActivity chest = Robolectric.buildActivity(TreasureChestActivity.class).setup().get();
		press(chest, "Email");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Feature coming soon"));
		// The toast's text view must be centred.
		assertEquals(Gravity.CENTER, ((TextView) ShadowToast.getLatestToast().getView()).getGravity());
		// Email starts no screen.
		assertEquals(null, shadowOf(chest).getNextStartedActivity());
	}

	/**
	 * For an app targeting SDK 19 Android's Toast.makeText gives the toast its text view
	 * (android.R.id.message, which addEmailButClicked centres); Robolectric's toast has no view.
	 */
	@Implements(Toast.class)
	public static class TextToastWithView extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			// Builds the toast as Robolectric's ShadowToast does, then attaches a text view
			// carrying the same text.
			Toast toast = ShadowToast.makeText(context, text, duration);
			TextView view = new TextView(context);
			// The id android.R.id.message is what lets the screen find this view and centre it.
			view.setId(android.R.id.message);
			view.setText(text);
			toast.setView(view);
			return toast;
		}
	}
}
