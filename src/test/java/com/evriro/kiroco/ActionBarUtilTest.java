/*
 * Saves a phone number and a sender login in the app's preferences, then builds the message viewer
 * with Robolectric and checks the menu ActionBarUtil produces. The menu's title shows the saved
 * number. The items are then clicked in turn (home, check senders, log out, help), and each
 * click's effect is checked before the next.
 */
package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The action bar of the screens that use ActionBarUtil (here the message viewer). */
public class ActionBarUtilTest extends ServerTest {

	@Test
	public void actionBarShowsNumberAndHandlesItems() {
		prefs().edit().putString("phone_number", "07550000002").putString("web_username", "hE_bar")
				.putString("web_password", "pw").commit();
		// setup() runs the activity through create and resume, so the options menu exists when the
		// shadow is asked for it.
		Activity a = Robolectric.buildActivity(ViewMessageActivityV2.class).setup().get();

		Menu menu = shadowOf(a).getOptionsMenu();
		assertEquals("07550000002", menu.findItem(R.id.phone_number).getTitle().toString());

		assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
		Intent home = shadowOf(a).getNextStartedActivity();
		assertEquals(OverviewActivity.class.getName(), home.getComponent().getClassName());
		// CLEAR_TOP is expected so that home returns to an existing overview instead of stacking a
		// new one.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		shadowOf(a).clickMenuItem(R.id.check_senders);
		assertEquals(SenderSingleCheck.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		shadowOf(a).clickMenuItem(R.id.log_out_of_sender_account);
		// Logging out shows as the literal string "null" in both web login fields, and as a toast.
		assertEquals("null", prefs().getString("web_username", ""));
		assertEquals("null", prefs().getString("web_password", ""));
		assertEquals("Successfully logged out", ShadowToast.getTextOfLatestToast());

		shadowOf(a).clickMenuItem(R.id.help_contact);
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://www.help-site.example/contact", help.getDataString());
	}
}
