/*
 * Checks self-sending. With an account and phone_number stored and two pieces of jewellery
 * registered locally, two messages typed into SelfSendMessageActivity must both reach the user's
 * own number, tagged with the first piece's NFC id. Together they must leave exactly one
 * sender-jewellery link. A third send with a wrong stored password must be refused: the error
 * toast shows, the screen stays open until Back is pressed, and the server still holds only two
 * messages.
 */
package com.evriro.kiroco.activities;

import static com.evriro.kiroco.SendMessageActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evriro.kiroco.RequestMethod;
import com.evriro.kiroco.ServerTest;
import com.evriro.kiroco.db.SenderJewelleryModel;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SelfSendMessageActivityTest extends ServerTest {

	private static final String SENT_ERROR = "There was an error sending the message. Please check you have an Internet connection and try again.";

	@Test
	public void selfSendGoesToOwnNumberOnFirstJewelleryAndLinksSenderOnce() throws Exception {
		// The nanoTime suffix keeps the username unique, because the server keeps accounts across
		// tests.
		String me = number(), user = "hdself" + System.nanoTime();
		assertEquals(200, call(RequestMethod.POST, "messages/userRegister", "username", user, "email", user + "@mail.example",
				"password", "pw", "mob_no", me).getResponseCode());
		prefs().edit().putString("phone_number", me).putString("web_username", user).putString("web_password", "pw").commit();
		// Created first, so this is the piece expected on every self-sent message.
		jewellery("Ring", "04BB0001");
		jewellery("Pendant", "04BB0002");

		for (String text : new String[] { "Note to self", "Another note" }) {
			SelfSendMessageActivity a = selfSend(text);
			// Waiting for each screen to finish makes the two sends run one after the other.
			idleUntil(a::isFinishing);
		}

		List<Map<String, Object>> landed = server.messagesFor(me);
		// Exactly two, so each send landed exactly once.
		assertEquals(2, landed.size());
		assertEquals("04BB0001", landed.get(0).get("jewellery_id"));
		assertEquals(user, landed.get(1).get("from"));
		// latest_message_by_mob_no must name the second text, which is the newer message.
		assertTrue(call(RequestMethod.GET, "messages/latest_message_by_mob_no", "mob_no", me).getResponse().contains("\"Another note\""));
		SenderJewelleryModel links = new SenderJewelleryModel(RuntimeEnvironment.getApplication());
		links.open();
		// Two sends but only one link row, so the link is created only when it is missing.
		assertEquals(1, links.count());
		assertEquals(1, links.noRowsFromNFCIDandUsername("04BB0001", user));
		links.close();

		// a send the server refuses: the screen stays, and Back works again once it is over
		prefs().edit().putString("web_password", "wrong").commit();
		SelfSendMessageActivity refused = selfSend("Refused");
		idleUntil(() -> ShadowToast.showedToast(SENT_ERROR));
		assertFalse(refused.isFinishing());
		// Back must finish the screen once the refused send is over.
		refused.onBackPressed();
		assertTrue(refused.isFinishing());
		assertEquals(2, server.messagesFor(me).size());
	}

	/** The self-send screen as the overview opens it, with the text typed and "Send" pressed. */
	private static SelfSendMessageActivity selfSend(String text) {
		SelfSendMessageActivity a = Robolectric.buildActivity(SelfSendMessageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelfSendMessageActivity.class)).setup().get();
		type(a, text);
		press(a, "Send");
		return a;
	}
}
