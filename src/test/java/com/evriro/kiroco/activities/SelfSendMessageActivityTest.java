package com.evriro.kiroco.activities;

import static com.evriro.kiroco.SendMessageActivityTest.press;
import static com.evriro.kiroco.SendMessageActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evriro.kiroco.RequestMethod;
import com.evriro.kiroco.ServerTest;
import com.evriro.kiroco.db.JewelleryModel;
import com.evriro.kiroco.db.SenderJewelleryModel;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SelfSendMessageActivityTest extends ServerTest {

	@Test
	public void selfSendGoesToOwnNumberOnFirstJewelleryAndLinksSenderOnce() throws Exception {
		String me = "4478" + String.format("%09d", System.nanoTime() % 1000000000L), user = "hdself" + System.nanoTime();
		assertEquals(200, call(RequestMethod.POST, "messages/userRegister", "username", user, "email", user + "@mail.example",
				"password", "pw", "mob_no", me).getResponseCode());
		prefs().edit().putString("phone_number", me).putString("web_username", user).putString("web_password", "pw").commit();
		JewelleryModel jewellery = new JewelleryModel(RuntimeEnvironment.getApplication());
		jewellery.open();
		jewellery.create("Ring", null, "04BB0001");
		jewellery.create("Pendant", null, "04BB0002");
		jewellery.close();

		for (String text : new String[] { "Note to self", "Another note" }) {
			SelfSendMessageActivity a = Robolectric.buildActivity(SelfSendMessageActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), SelfSendMessageActivity.class)).setup().get();
			type(a, text);
			press(a, "Send");
			idleUntil(a::isFinishing);
		}

		List<Map<String, Object>> landed = server.messagesFor(me);
		assertEquals(2, landed.size());
		assertEquals("04BB0001", landed.get(0).get("jewellery_id"));
		assertEquals(user, landed.get(1).get("from"));
		assertTrue(call(RequestMethod.GET, "messages/latest_message_by_mob_no", "mob_no", me).getResponse().contains("\"Another note\""));
		SenderJewelleryModel links = new SenderJewelleryModel(RuntimeEnvironment.getApplication());
		links.open();
		assertEquals(1, links.count());
		assertEquals(1, links.noRowsFromNFCIDandUsername("04BB0001", user));
		links.close();
	}
}
