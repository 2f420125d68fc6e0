/*
 * Tests the screen where a logged-in sender adds a recipient's jewellery. loggedInSender registers
 * an account on the server and stores its web credentials; fill types the four fields and presses
 * Add. The first test opens the add screen from the send screen's "Add recipient", passes its
 * result back, and checks that the spinner gains the new entry. The second test checks that
 * mismatched numbers and an empty nickname are refused with toasts, and that nothing reaches the
 * server.
 */
package com.evriro.kiroco;

import static com.evriro.kiroco.SenderLoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class SenderAddJewelleryActivityTest extends ServerTest {

	/** A sender account made on the server and logged in on this phone. */
	private static void loggedInSender(String username, String mobNo) throws Exception {
		call(RequestMethod.POST, "messages/userRegister", "username", username, "email", username + "@x.example",
				"password", "pw", "mob_no", mobNo);
		prefs().edit().putString("web_username", username).putString("web_password", "pw").commit();
	}

	private static String recipientsOf(String username) throws Exception {
		return call(RequestMethod.GET, "messages/getUserJewelleryRecipients", "username", username, "password", "pw").getResponse();
	}

	private static void fill(Activity activity, String nickname, String name, String mobNo, String mobNoAgain) {
		type(activity, R.id.sajNicknameET, nickname);
		type(activity, R.id.sajNameET, name);
		type(activity, R.id.sajPhoneET, mobNo);
		type(activity, R.id.sajPhoneConfirmET, mobNoAgain);
		press(activity, "Add");
	}

	@Test
	public void addedRecipientAppearsInSendScreenSpinner() throws Exception {
		loggedInSender("add8a", "07700900801");
		SendMessageActivityTest.recipient("add8a", "07700900806", "Ring", "Ann", "04AA0801");
		SendMessageActivity send = SendMessageActivityTest.start();
		press(send, "Add recipient");
		IntentForResult started = shadowOf(send).getNextStartedActivityForResult();
		assertEquals(SenderAddJewelleryActivity.class.getName(), started.intent.getComponent().getClassName());
		SenderAddJewelleryActivity add = Robolectric.buildActivity(SenderAddJewelleryActivity.class, started.intent).setup().get();

		fill(add, "Gran's ring", "Gran", "07700900802", "07700900802");
		idleUntil(add::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The add screen's own result intent is handed to the send screen by hand, since each
		// screen was built separately.
		shadowOf(send).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		assertEquals("Recipient successfully added.", ShadowToast.getTextOfLatestToast());
		Spinner spinner = send.findViewById(R.id.smReceiverSPIN);
		// The send screen reloads its recipients, so the wait ends once two entries exist; the new
		// one is second.
		idleUntil(() -> spinner.getAdapter().getCount() == 2);
		assertEquals("Gran - Gran's ring (07700900802)", spinner.getItemAtPosition(1).toString());
		assertEquals("07700900802", ((ReceiverDropdownData) spinner.getItemAtPosition(1)).mobNo);
	}

	@Test
	public void differingNumbersThenEmptyNicknameAreRefused() throws Exception {
		loggedInSender("add8b", "07700900803");
		SenderAddJewelleryActivity add = Robolectric.buildActivity(SenderAddJewelleryActivity.class).setup().get();

		fill(add, "Ring", "Ann", "07700900804", "07700900805");
		assertEquals("The phone numbers entered do not match", ShadowToast.getTextOfLatestToast());
		fill(add, "", "Ann", "07700900804", "07700900804");
		assertEquals("A nickname must be entered for the piece of jewellery", ShadowToast.getTextOfLatestToast());

		// No sending dialog means no request was started for either refused input.
		assertNull(add.sendingDialog);
		assertFalse(add.isFinishing());
		// An empty JSON array means the server holds no recipients for this sender.
		assertEquals("[]", recipientsOf("add8b"));
	}
}
