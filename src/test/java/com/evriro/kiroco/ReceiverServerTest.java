package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Server set-up shared by the receiver-side tests (messages, senders, push). */
public abstract class ReceiverServerTest extends ServerTest {

	/** A phone number (11 digits) no other test uses. */
	protected static String number() {
		return String.valueOf(10_000_000_000L + System.nanoTime() % 89_999_999_999L);
	}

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

	/** Sends a message as the send screens do (multipart sendMessage), with an optional file ("x.jpg" image, "x.3gp" video). */
	protected static void send(String user, String to, String text, String fileName, byte[] file) throws IOException {
		boolean video = fileName != null && fileName.endsWith(".3gp");
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.addTextBody("username", user);
		builder.addTextBody("password", "pw");
		builder.addTextBody("to", to);
		builder.addTextBody("message", text);
		builder.addTextBody("jewellery_id", "");
		builder.addTextBody("contains_video", video ? "1" : "0");
		builder.addTextBody("contains_image", file != null && !video ? "1" : "0");
		if (file != null) {
			builder.addBinaryBody("userfile", file, ContentType.APPLICATION_FORM_URLENCODED, fileName);
		}
		RestClient client = new RestClient(KirocoProperties.getInstance().apiUrl + "messages/sendMessage/format/json/");
		client.executeWithHTTPE(RequestMethod.POST, builder.build());
		assertEquals(200, client.getResponseCode());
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
