package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Server set-up shared by the receiver-side tests (messages, senders, push). */
public abstract class ReceiverServerTest extends ServerTest {

	/** Registers a new sender account (password "pw") and asks to send to mobNo; the owner has not answered yet. */
	protected static String pendingSender(String mobNo) throws IOException {
		String user = "s" + System.nanoTime();
		assertEquals(200, call(RequestMethod.POST, "messages/userRegister", "username", user, "email", user + "@x.example",
				"password", "pw", "mob_no", number()).getResponseCode());
		assertEquals(200, call(RequestMethod.POST, "jewellery/add", "username", user, "password", "pw", "mob_no", mobNo,
				"nickname", "Nick", "name", "Name").getResponseCode());
		return user;
	}

	/** The waiting senders' entries as getNewSenders answers them (JSON texts). */
	protected static String[] newSenders(String mobNo) throws Exception {
		JSONArray array = new JSONArray(call(RequestMethod.GET, "messages/getNewSenders", "phone_number", mobNo).getResponse());
		String[] entries = new String[array.length()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = array.getString(i);
		}
		return entries;
	}

	/** A sender whose messages reach mobNo (allowed on the server). */
	protected static String allowedSender(String mobNo) throws Exception {
		String user = pendingSender(mobNo);
		for (String entry : newSenders(mobNo)) {
			JSONObject sender = new JSONObject(entry);
			if (sender.getString("sender_username").equals(user)) {
				call(RequestMethod.GET, "messages/authoriseSender", "phone_number", mobNo, "auth", "1", "sender",
						sender.getString("sender_id"));
			}
		}
		return user;
	}

	/** A small JPEG picture. */
	protected static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A file in the app's private files, or null when there is none. */
	protected static byte[] appFile(String name) {
		try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput(name)) {
			return in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	protected static String appText(String name) {
		byte[] bytes = appFile(name);
		return bytes == null ? null : new String(bytes);
	}
}
