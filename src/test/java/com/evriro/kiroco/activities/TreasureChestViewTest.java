package com.evriro.kiroco.activities;

import static com.evriro.kiroco.activities.ChestFixtures.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriro.kiroco.R;
import com.evriro.kiroco.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The viewers the timeline opens with the extra messageId. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TreasureChestViewTest extends ServerTest {

	private static Activity view(Class<? extends Activity> viewer, String messageId) {
		return Robolectric.buildActivity(viewer, new Intent(app(), viewer).putExtra("messageId", messageId)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void eachViewerShowsItsItem() {
		item("vImg", "0C0C0C01", "image", "at the beach", png(64, 48, Color.RED), null);
		item("vSms", "0C0C0C01", "sms", "From : 555\ncall me", null, null);
		item("vNote", "0C0C0C01", "note", "a kept note", null, null);

		Activity image = view(TreasureChestViewImageActivity.class, "vImg");
		assertEquals("at the beach", text(image, R.id.tcViewImageMessageTV));
		Bitmap shown = ((BitmapDrawable) ((ImageView) image.findViewById(R.id.tcViewImageImageIV)).getDrawable()).getBitmap();
		assertEquals(64, shown.getWidth());
		assertEquals(Color.RED, shown.getPixel(10, 10));

		assertEquals("From : 555\ncall me", text(view(TreasureChestViewSmsActivity.class, "vSms"), R.id.tcViewSmsMessageTV));
		assertEquals("a kept note", text(view(TreasureChestViewNoteActivity.class, "vNote"), R.id.tcViewNoteMessageTV));
	}
}
