package com.evriro.kiroco.activities;

import static com.evriro.kiroco.activities.ChestFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.evriro.kiroco.R;
import com.evriro.kiroco.RequestMethod;
import com.evriro.kiroco.RestClient;
import com.evriro.kiroco.StretchVideoView;
import com.evriro.kiroco.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The treasure chest timeline of one tag. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TreasureChestTimelineActivityTest extends ServerTest {

	/** The intent TreasureChestScanActivity builds for a registered tag. */
	private static TreasureChestTimelineActivity open(String nfcid) {
		Intent i = new Intent(app(), TreasureChestTimelineActivity.class).putExtra("nfcid", nfcid);
		TreasureChestTimelineActivity a = Robolectric.buildActivity(TreasureChestTimelineActivity.class, i).setup().get();
		// Runs the main looper so that work posted during setup finishes before the test inspects
		// the list.
		idle();
		return a;
	}

	@Test
	public void listsTheTagsItemsNewestFirstAndOpensTheViewerForTheirType() {
		jewellery("Ring", "0A0B0C01");
		item("img1", "0A0B0C01", "image", "a photo", null, null);
		// This item belongs to a different tag, so it must be missing from the list; that is why
		// the count below is 3 and not 4.
		item("other", "0A0B0C02", "note", "another tag's note", null, null);
		item("sms1", "0A0B0C01", "sms", "From : 123\nhello", null, null);
		item("note1", "0A0B0C01", "note", "a note", null, null);

		TreasureChestTimelineActivity a = open("0A0B0C01");

		ViewGroup main = a.findViewById(R.id.tcTimelineMainRL);
		// The intro video is the last child of the main layout, and it is visible until playback
		// completes.
		View intro = main.getChildAt(main.getChildCount() - 1);
		assertTrue(intro instanceof StretchVideoView);
		assertEquals(View.VISIBLE, intro.getVisibility());
		// Calling onCompletion directly stands in for the video finishing; after that the intro
		// must be hidden.
		shadowOf((StretchVideoView) intro).getOnCompletionListener().onCompletion(null);
		assertEquals(View.GONE, intro.getVisibility());

		a.findViewById(R.id.tcTimelineAddBut).performClick();
		Intent add = shadowOf(a).getNextStartedActivity();
		assertEquals(TreasureChestActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("0A0B0C01", add.getStringExtra("nfcid"));

		ListView lv = a.findViewById(R.id.tcTimelineListview);
		assertEquals(3, lv.getAdapter().getCount());
		// Rows come newest first, which reverses the insertion order of this tag's items: note1,
		// then sms1, then img1.
		String[][] expected = { { "a note", "note1", "TreasureChestViewNoteActivity" },
				{ "From : 123\nhello", "sms1", "TreasureChestViewSmsActivity" },
				{ "a photo", "img1", "TreasureChestViewImageActivity" } };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], rowText(lv, i));
			// Clicks each row in turn; the started intent must name the viewer for that row's type
			// and carry the row's id as messageId.
			lv.performItemClick(lv.getChildAt(i), i, lv.getItemIdAtPosition(i));
			Intent viewer = shadowOf(a).getNextStartedActivity();
			assertEquals("com.evriro.kiroco.activities." + expected[i][2], viewer.getComponent().getClassName());
			assertEquals(expected[i][1], viewer.getStringExtra("messageId"));
		}
	}

	@Test
	public void longPressDeletesOnTheServerThenLocally() throws Exception {
		// Deleting goes to the server with the credentials stored by account(), so this test needs
		// a real account.
		String[] account = account();
		jewellery("Ring", "0A0B0C03");
		// The server gets the note first, under the same id as the local row, so the delete can
		// succeed on both sides.
		RestClient rc = call(RequestMethod.POST, "messages/addSafeNote", "username", account[0], "password", account[1],
				"id", "del" + account[0], "note", "to delete", "jewellery_id", "0A0B0C03");
		assertEquals(200, rc.getResponseCode());
		item("del" + account[0], "0A0B0C03", "note", "to delete", null, null);
		TreasureChestTimelineActivity a = open("0A0B0C03");
		ListView lv = a.findViewById(R.id.tcTimelineListview);

		longPressAndConfirm(lv, 0);
		// The delete finishes in the background, so the test waits until the list is empty.
		idleUntil(() -> lv.getAdapter().getCount() == 0);

		assertEquals("Message Deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, serverItems(account).length());
		assertEquals(0, safe().findByUid("del" + account[0]).getCount());
	}

	private static void longPressAndConfirm(ListView lv, int pos) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos), pos, lv.getItemIdAtPosition(pos));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to delete this message?", shadowOf(dialog).getMessage().toString());
		// The neutral button confirms the delete in this dialog.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
	}

	@Test
	public void serverRefusingADeleteKeepsTheItem() {
		jewellery("Ring", "0A0B0C04");
		// This item was never sent to the server, so the server refuses the delete and the local
		// row and list entry must remain.
		item("neverUploaded", "0A0B0C04", "note", "kept", null, null);
		TreasureChestTimelineActivity a = open("0A0B0C04");
		ListView lv = a.findViewById(R.id.tcTimelineListview);

		longPressAndConfirm(lv, 0);
		// Waits for the error toast, because no change to the list signals that the refusal has
		// arrived.
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("There was an error deleting your message. Please try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, safe().findByUid("neverUploaded").getCount());
		assertEquals("kept", rowText(lv, 0));
	}

	/** Each row shows its type: a note or SMS its icon, an image its thumbnail. */
	@Test
	public void rowsShowTheirTypesIconOrThumbnail() {
		jewellery("Ring", "0A0B0C05");
		// An 80 by 60 picture is stored as the thumbnail, and the row must show it at its height
		// of 60.
		item("i", "0A0B0C05", "image", "img", null, png(80, 60, Color.BLUE));
		item("s", "0A0B0C05", "sms", "sms", null, null);
		item("n", "0A0B0C05", "note", "note", null, null);
		TreasureChestTimelineActivity a = open("0A0B0C05");
		ListView lv = a.findViewById(R.id.tcTimelineListview);

		// newest first
		assertEquals(R.drawable.note, icon(lv, 0));
		assertEquals(R.drawable.sms, icon(lv, 1));
		ImageView image = lv.getChildAt(2).findViewById(R.id.tc_image_thumb);
		assertEquals(60, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
	}

	private static int icon(ListView lv, int pos) {
		ImageView icon = lv.getChildAt(pos).findViewById(R.id.tc_image_thumb);
		// getCreatedFromResId tells which drawable resource the icon was loaded from.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void switchingJewelleryTakesEffectOnlyAfterItsTagIsScanned() {
		// The spinner path starts a scan screen that reads tags, so NFC has to be on.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		jewellery("Ring", "0A0B0C06");
		jewellery("Necklace", "0A0B0C07");
		item("ring", "0A0B0C06", "note", "ring note", null, null);
		item("neck", "0A0B0C07", "note", "necklace note", null, null);
		TreasureChestTimelineActivity a = open("0A0B0C06");
		ListView lv = a.findViewById(R.id.tcTimelineListview);
		Spinner spin = a.findViewById(R.id.jewellerySelectSpin);

		// the wrong tag: the spinner goes back, the list stays
		Intent result = scanAfterChoosing(a, spin, (byte) 0x0A, (byte) 0x0B, (byte) 0x0C, (byte) 0x06);
		// The default here is true, so a missing "valid" extra also fails the check; the assertion
		// at 1105 uses false for the same reason.
		assertFalse(result.getBooleanExtra("valid", true));
		assertEquals("The jewellery scanned does not match the piece picked from the list", ShadowToast.getTextOfLatestToast());
		// After a wrong scan the spinner returns to the ring at position 0.
		assertEquals(0, spin.getSelectedItemPosition());
		assertEquals("ring note", rowText(lv, 0));

		// its own tag: the list switches
		result = scanAfterChoosing(a, spin, (byte) 0x0A, (byte) 0x0B, (byte) 0x0C, (byte) 0x07);
		assertTrue(result.getBooleanExtra("valid", false));
		assertEquals(1, spin.getSelectedItemPosition());
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("necklace note", rowText(lv, 0));
	}

	/** A rotation keeps the timeline's tag, and the scan screen's while it waits for the tap. */
	@Test
	public void rotatingTheTimelineOrItsScanScreenKeepsTheTag() {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		jewellery("Ring", "0A0B0C08");
		item("rot", "0A0B0C08", "note", "kept", null, null);
		// recreate() simulates a rotation; the nfcid extra must still select this tag's items
		// afterwards.
		TreasureChestTimelineActivity a = Robolectric.buildActivity(TreasureChestTimelineActivity.class,
				new Intent(app(), TreasureChestTimelineActivity.class).putExtra("nfcid", "0A0B0C08")).setup().recreate().get();
		idle();
		assertEquals("kept", rowText((ListView) a.findViewById(R.id.tcTimelineListview), 0));

		ActivityController<TreasureChestTimelineScanActivity> scan = Robolectric.buildActivity(TreasureChestTimelineScanActivity.class,
				new Intent(app(), TreasureChestTimelineScanActivity.class).putExtra("nfcid", "0A0B0C08")).setup().recreate();
		// The tag arrives after the recreate, so the scan screen must still have the expected
		// nfcid when it compares the tag.
		scan.pause().newIntent(tagIntent((byte) 0x0A, (byte) 0x0B, (byte) 0x0C, (byte) 0x08)).resume();
		assertTrue(shadowOf(scan.get()).getResultIntent().getBooleanExtra("valid", false));
	}

	/** Touches the spinner and picks the second piece; runs the scan screen it asks for with this tag; hands its result back. */
	private static Intent scanAfterChoosing(TreasureChestTimelineActivity a, Spinner spin, byte... uid) {
		// A touch comes before the selection, the same order as when a user picks from the
		// spinner.
		spin.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		spin.setSelection(1);
		idle();
		// The spinner change must start the scan screen for a result, carrying the chosen piece's
		// nfcid, 0A0B0C07.
		ShadowActivity.IntentForResult check = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(TreasureChestTimelineScanActivity.class.getName(), check.intent.getComponent().getClassName());
		assertEquals("0A0B0C07", check.intent.getStringExtra("nfcid"));
		// Until a scan confirms the piece, the list still shows the ring's items.
		assertEquals("ring note", rowText((ListView) a.findViewById(R.id.tcTimelineListview), 0));

		ActivityController<TreasureChestTimelineScanActivity> scan = Robolectric.buildActivity(TreasureChestTimelineScanActivity.class, check.intent).setup();
		scan.pause().newIntent(tagIntent(uid)).resume();
		assertTrue(scan.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scan.get()).getResultCode());
		Intent result = shadowOf(scan.get()).getResultIntent();
		// Hands the scan screen's result back to the timeline, as Android delivers it through
		// onActivityResult, and then idles so the list can reload.
		shadowOf(a).receiveResult(check.intent, Activity.RESULT_OK, result);
		idle();
		return result;
	}
}
