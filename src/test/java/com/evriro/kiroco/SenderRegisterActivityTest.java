/*
 * Drives the registration screen, opened the way the login screen's "Register" button opens it,
 * against the shared test server. open presses Register on a fresh SenderLoginActivity, checks
 * that the started intent names SenderRegisterActivity, and builds that screen from the same
 * intent. register fills the six fields, presses Register and waits until the loading dialog is
 * gone. Outcomes are checked three ways: whether the screen finishes, whether the server's
 * userLogin accepts the pair, and which preference keys were written.
 */
package com.evriro.kiroco;

import static com.evriro.kiroco.SenderLoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SenderRegisterActivityTest extends ServerTest {

	/**
	 * The toast text expected when the screen's own checks refuse the form.
	 */
	private static final String GENERIC = "There was an error registering with Kiroco. Please check your internet connection and try again.";

	/**
	 * Rebuilt by open before each test, so each test starts on a new screen.
	 */
	private SenderRegisterActivity activity;

	/** The registration screen as the sender login screen's "Register" button opens it. */
	@Before
	public void open() {
		SenderLoginActivity login = Robolectric.buildActivity(SenderLoginActivity.class).setup().get();
		press(login, "Register");
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SenderRegisterActivity.class.getName(), next.getComponent().getClassName());
		activity = Robolectric.buildActivity(SenderRegisterActivity.class, next).setup().get();
	}

	/** Fills the form and presses "Register", then waits for the answer. */
	private void register(String username, String email, String emailAgain, String mobNo, String password, String passwordAgain) {
		type(activity, R.id.register_username, username);
		type(activity, R.id.register_email, email);
		type(activity, R.id.register_email_confirmation, emailAgain);
		type(activity, R.id.inu_register_phone_no, mobNo);
		type(activity, R.id.register_password, password);
		type(activity, R.id.register_password_confirmation, passwordAgain);
		press(activity, "Register");
		// Returns once the dialog is no longer showing, or fails after 10 seconds.
		idleUntil(() -> !activity.loadingDialog.isShowing());
	}

	private static boolean accountExists(String username, String password) throws Exception {
		// A 200 from userLogin is the only proof that the pair exists; any other code counts as no
		// account.
		return call(RequestMethod.POST, "messages/userLogin", "username", username, "password", password).getResponseCode() == 200;
	}

	@Test
	public void registrationStoresPrefsAndCloses() throws Exception {
		register("reg7a", "r7a@x.example", "r7a@x.example", "07700900701", "pw7a", "pw7a");

		assertTrue(activity.isFinishing());
		assertTrue(accountExists("reg7a", "pw7a"));
		// The default passed is true, so this passes only if the screen actually wrote firstRun as
		// false.
		assertFalse(prefs().getBoolean("firstRun", true));
		assertEquals("07700900701", prefs().getString("phone_number", null));
		assertEquals("reg7a", prefs().getString("web_username", null));
		assertEquals("r7a@x.example", prefs().getString("web_email", null));
		assertEquals("pw7a", prefs().getString("web_password", null));
		// The same password must be written under both web_password and password.
		assertEquals("pw7a", prefs().getString("password", null));
	}

	@Test
	public void ownChecksRefuseBeforeAnyRequest() throws Exception {
		// The two emails differ in their domain, so the confirmation check fails.
		register("reg7b", "r7b@x.example", "r7b@y.example", "07700900702", "pw7b", "pw7b");
		assertEquals(GENERIC, ShadowToast.getTextOfLatestToast());
		// This email has no "@"; a toast count of 2 shows each of the two attempts toasted exactly
		// once.
		register("reg7b", "r7b.x.example", "r7b.x.example", "07700900702", "pw7b", "pw7b");
		assertEquals(2, ShadowToast.shownToastCount());
		// Neither attempt may create the account, finish the screen or store a username.
		assertFalse(accountExists("reg7b", "pw7b"));
		assertFalse(activity.isFinishing());
		assertFalse(prefs().contains("web_username"));
	}

	@Test
	public void serverRefusalsReachTheirToasts() throws Exception {
		// reg7c is registered first with the number ending 703, so the later attempts collide with
		// it on the username and then on the number.
		call(RequestMethod.POST, "messages/userRegister", "username", "reg7c", "email", "r7c@x.example",
				"password", "pw7c", "mob_no", "07700900703");

		// Same username as the existing account, with a new number and email, so the username
		// check is what refuses it.
		register("reg7c", "r7d@x.example", "r7d@x.example", "07700900704", "pw7d", "pw7d");
		assertEquals("That username is already taken, please choose another", ShadowToast.getTextOfLatestToast());
		// New username, but the number is the one reg7c already holds.
		register("reg7d", "r7d@x.example", "r7d@x.example", "07700900703", "pw7d", "pw7d");
		assertEquals("The mobile phone number you have entered has already been used. Please try again.",
				ShadowToast.getTextOfLatestToast());
		// A four-digit number is refused with the invalid-number toast.
		register("reg7d", "r7d@x.example", "r7d@x.example", "0770", "pw7d", "pw7d");
		assertEquals("The mobile number you have entered is not valid. Please Try Again.", ShadowToast.getTextOfLatestToast());
		// Three attempts gave three toasts, so no attempt toasted twice.
		assertEquals(3, ShadowToast.shownToastCount());
		assertFalse(accountExists("reg7d", "pw7d"));
		assertFalse(activity.isFinishing());
	}
}
