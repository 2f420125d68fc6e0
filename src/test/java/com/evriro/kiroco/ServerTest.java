package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evriro.kiroco.db.JewelleryModel;
import com.evriro.kiroco.db.SenderJewelleryModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/**
 * Base of the app's tests: starts the server stand-in once and points KirocoProperties at it
 * before any app class loads (several copy apiUrl into static fields). The server keeps its state
 * across tests, so each test uses its own phone numbers, names and tags.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	protected static final ApiServer server = startServer();

	static ApiServer startServer() {
		ApiServer started = ApiServer.start(0);
		System.setProperty("kiroco.server.url", started.baseUrl());
		return started;
	}

	/** The app's preferences file. */
	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds (background work such as AsyncTasks finishing), at most 10 s. */
	protected static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The intent Android delivers when a tag with this UID is tapped (the app reads it as upper-case hex). */
	protected static Intent tagIntent(byte... uid) {
		Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_ID, uid);
		return intent;
	}

	/** Calls the server stand-in through the app's RestClient: path under apiUrl, e.g. "messages/userLogin". */
	protected static RestClient call(RequestMethod method, String path, String... nameValues) throws IOException {
		RestClient client = new RestClient(KirocoProperties.getInstance().apiUrl + path + "/format/json/");
		for (int i = 0; i < nameValues.length; i += 2) {
			client.addParam(nameValues[i], nameValues[i + 1]);
		}
		client.execute(method);
		return client;
	}

	/** A phone number (11 digits) no other test uses. */
	protected static String number() {
		return String.valueOf(10_000_000_000L + System.nanoTime() % 89_999_999_999L);
	}

	/** A registered piece (a row as RegisterJewelleryActivity leaves it) and the senders linked to it, as NewSenderActivity links them. */
	protected static long jewellery(String nickname, String nfcid, String... senders) {
		JewelleryModel jDb = new JewelleryModel(RuntimeEnvironment.getApplication());
		jDb.open();
		long id = jDb.create(nickname, null, nfcid);
		jDb.close();
		SenderJewelleryModel sjDb = new SenderJewelleryModel(RuntimeEnvironment.getApplication());
		sjDb.open();
		for (String sender : senders) {
			sjDb.create(id, nfcid, sender);
		}
		sjDb.close();
		return id;
	}

	/** Presses the screen's button with exactly this text (runs its android:onClick). */
	public static void press(Activity a, String text) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (((TextView) v).getText().toString().equals(text)) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Sends a message as the send screens do (multipart sendMessage, password "pw"), with an optional file ("x.jpg" image, "x.3gp" video); returns its id. */
	protected static String send(String user, String to, String text, String fileName, byte[] file) throws IOException, JSONException {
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
		return new JSONObject(client.getResponse()).getString("id");
	}
}
