/*
 * Robolectric tests of the overview screen's buttons. Each test first commits shared preferences
 * for a returning user, with firstRun false and the NFC alert disabled, then builds
 * OverviewActivity. It presses buttons by their labels and takes the started intents one at a time
 * from the activity's shadow. With a registered tag id, the shop and account buttons send
 * ACTION_VIEW with a URL, and the other buttons open their own screens. With jewelleryId "false",
 * the buttons lead to registration instead.
 */
package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.evriro.kiroco.activities.SelfSendMessageActivity;
import com.evriro.kiroco.activities.TreasureChestScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The overview's buttons. */
public class OverviewNavigationTest extends ServerTest {

	/** A returning user (no dialogs); with a registered piece when jewelleryId is a tag id. */
	private static OverviewActivity start(String jewelleryId) {
		// The preferences are committed before buildActivity, so they are already in place when
		// the screen is set up.
		prefs().edit().putBoolean("firstRun", false).putString("phone_number", "07550000001").putString("password", "pw")
				.putString("NFC_alert", "disabled").putString("jewelleryId", jewelleryId).commit();
		// "false" marks that no piece is registered, so only a real tag id gets a Ring piece.
		if (!jewelleryId.equals("false")) {
			jewellery("Ring", jewelleryId);
		}
		return Robolectric.buildActivity(OverviewActivity.class).setup().get();
	}

	private static String next(OverviewActivity a) {
		// Each call takes the next recorded launch off the queue, so consecutive presses are
		// checked in order.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void buttonsOpenTheirScreens() {
		OverviewActivity a = start("04A1B2C3");
		assertEquals(View.VISIBLE, a.findViewById(R.id.selfSendBut).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.getStartedBut).getVisibility());

		press(a, "Shop");
		Intent shop = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("http://www.shop.example", shop.getDataString());
		press(a, "My account");
		assertEquals("https://www.shop.example/customer/account/login/", shadowOf(a).getNextStartedActivity().getDataString());

		press(a, "Self send");
		assertEquals(SelfSendMessageActivity.class.getName(), next(a));
		// Send message opens the login screen until web_username and web_password are stored, and
		// the send screen after that.
		press(a, "Send message");
		assertEquals(SenderLoginActivity.class.getName(), next(a));
		prefs().edit().putString("web_username", "hE_nav").putString("web_password", "pw").commit();
		press(a, "Send message");
		assertEquals(SendMessageActivity.class.getName(), next(a));
		press(a, "Treasure chest");
		assertEquals(TreasureChestScanActivity.class.getName(), next(a));
		press(a, "Timeline");
		assertEquals(LaunchTimelineActivity.class.getName(), next(a));
	}

	@Test
	public void withoutJewelleryButtonsLeadToRegistration() {
		OverviewActivity a = start("false");
		assertEquals(View.GONE, a.findViewById(R.id.selfSendBut).getVisibility());
		String register = RegisterJewelleryActivity.class.getName();

		// Each of these three buttons must start registration exactly once, with the noJewellery
		// extra set; the null check catches a second launch.
		for (String button : new String[] { "Get started", "Treasure chest", "Timeline" }) {
			press(a, button);
			Intent intent = shadowOf(a).getNextStartedActivity();
			assertEquals(button, register, intent.getComponent().getClassName());
			assertTrue(intent.getBooleanExtra("noJewellery", false));
			assertNull(button + " started twice", shadowOf(a).getNextStartedActivity());
		}

		// Join explains first; OK starts the registration for a result.
		press(a, "Join");
		assertNull(shadowOf(a).getNextStartedActivity());
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		Button ok = info.getButton(AlertDialog.BUTTON_POSITIVE);
		ok.performClick();
		// The launch is made for a result, so it is queued as a for-result start and not as a
		// plain start.
		ShadowActivity.IntentForResult join = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(register, join.intent.getComponent().getClassName());
	}
}
