package com.evriro.kiroco.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evriro.kiroco.R;
import com.evriro.kiroco.RequestMethod;
import com.evriro.kiroco.RestClient;
import com.evriro.kiroco.db.SafeModel;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up for the treasure chest tests (state the earlier jobs leave behind). */
final class ChestFixtures extends com.evriro.kiroco.ServerTest {

	private static final Random random = new Random();

	/** A sender account made on the server stand-in, its credentials stored where the app reads them; returns {username, password}. */
	static String[] account() throws Exception {
		String n = String.valueOf(1000000000L + random.nextInt(Integer.MAX_VALUE));
		String user = "chest" + n, password = "pw" + n;
		RestClient rc = call(RequestMethod.POST, "messages/userRegister", "username", user, "email", user + "@mail.example",
				"password", password, "mob_no", "07" + n);
		if (rc.getResponseCode() != 200) {
			throw new AssertionError("userRegister " + rc.getResponseCode());
		}
		prefs().edit().putString("web_username", user).putString("web_password", password).commit();
		return new String[] { user, password };
	}

	/** A local chest item (as the add screens or the safe sync store it). */
	static void item(String id, String nfcid, String type, String message, byte[] media, byte[] thumb) {
		SafeModel db = safe();
		db.create(id, null, nfcid, type, message, "", media, thumb);
		db.close();
	}

	static SafeModel safe() {
		SafeModel db = new SafeModel(app());
		db.open();
		return db;
	}

	/** The account's items on the server, as safeMessages answers them. */
	static JSONArray serverItems(String[] account) {
		try {
			return new JSONArray(call(RequestMethod.GET, "messages/safeMessages", "username", account[0], "password", account[1]).getResponse());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The message texts of the list's rows, laid out as shown. */
	static String rowText(ListView lv, int i) {
		View row = lv.getChildAt(i);
		return ((TextView) row.findViewById(R.id.tc_image_message)).getText().toString();
	}

	/** PNG bytes of a one-colour picture. */
	static byte[] png(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private ChestFixtures() {
	}
}
