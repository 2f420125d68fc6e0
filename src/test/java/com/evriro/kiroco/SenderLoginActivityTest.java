/*
 * Drives the sender login screen under Robolectric against the server that ServerTest starts. Each
 * test first registers an account directly through call. login then builds the screen, types the
 * pair, presses "Log in" and waits for the loading dialog to close. A right pair must leave
 * web_username and web_password in the app's preferences and start SendMessageActivity. A wrong
 * pair must show the failure toast, store no username and start nothing. Each test uses its own
 * username and number because the server keeps accounts across tests.
 */
package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SenderLoginActivityTest extends ServerTest {

	/**
	 * Also used by SenderRegisterActivityTest through a static import; the cast is unchecked, so
	 * the id must name an EditText on the activity's current layout.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The login screen as the overview's send button starts it, with the pair typed and "Log in" pressed. */
	private static SenderLoginActivity login(String username, String password) {
		SenderLoginActivity activity = Robolectric.buildActivity(SenderLoginActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SenderLoginActivity.class)).setup().get();
		type(activity, R.id.slUsernameET, username);
		type(activity, R.id.slPasswordET, password);
		press(activity, "Log in");
		// The login answer is handled off the main thread, so the test waits for the dialog to
		// close before asserting; idleUntil fails with an AssertionError after 10 seconds.
		idleUntil(() -> !activity.loadingDialog.isShowing());
		return activity;
	}

	@Test
	public void rightPairIsStoredAndOpensSendScreen() throws Exception {
		call(RequestMethod.POST, "messages/userRegister", "username", "login6a", "email", "l6a@x.example",
				"password", "pw6a", "mob_no", "07700900601");

		SenderLoginActivity activity = login("login6a", "pw6a");

		assertEquals("login6a", prefs().getString("web_username", null));
		assertEquals("pw6a", prefs().getString("web_password", null));
		// Only the queued start intent is read; the next screen is never built, so only its class
		// name is compared.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SendMessageActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void wrongPairShowsToastAndStoresNothing() throws Exception {
		call(RequestMethod.POST, "messages/userRegister", "username", "login6b", "email", "l6b@x.example",
				"password", "pw6b", "mob_no", "07700900602");

		SenderLoginActivity activity = login("login6b", "wrong");

		assertEquals("The username and password combination provided are incorrect. Please try again.",
				ShadowToast.getTextOfLatestToast());
		assertNull(prefs().getString("web_username", null));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
