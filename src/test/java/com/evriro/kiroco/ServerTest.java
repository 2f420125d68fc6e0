package com.evriro.kiroco;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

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
}
