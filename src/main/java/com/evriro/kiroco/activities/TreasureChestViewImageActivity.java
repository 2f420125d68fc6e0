package com.evriro.kiroco.activities;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriro.kiroco.ActionBarUtil;
import com.evriro.kiroco.EsdacLogging;
import com.evriro.kiroco.R;
import com.evriro.kiroco.db.SafeModel;

/**
 * Shows a treasure chest image (the full picture stored locally) and its message.
 * The item is the SafeModel row whose id is the extra messageId.
 */
public class TreasureChestViewImageActivity extends Activity {

	EsdacLogging el;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_treasure_chest_view_image);
		el = new EsdacLogging("KIROCO");

		String messageId = getIntent().getStringExtra("messageId");
		el.LogDebug("Viewing safe image " + messageId);

		SafeModel safeDb = new SafeModel(getApplicationContext());
		safeDb.open();
		Cursor cursor = safeDb.findByUid(messageId);
		if (cursor.getCount() > 0) {
			byte[] media = cursor.getBlob(cursor.getColumnIndex(SafeModel.KEY_MEDIA));
			if (media != null) {
				ImageView imageIV = (ImageView) findViewById(R.id.tcViewImageImageIV);
				imageIV.setImageBitmap(BitmapFactory.decodeByteArray(media, 0, media.length));
			}
			TextView messageTV = (TextView) findViewById(R.id.tcViewImageMessageTV);
			messageTV.setText(cursor.getString(cursor.getColumnIndex(SafeModel.KEY_MESSAGE)));
		}
		cursor.close();
		safeDb.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBarUtil abu = new ActionBarUtil();
		return super.onCreateOptionsMenu(abu.ProcessOnCreateOptionsMenu(menu, this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ActionBarUtil abu = new ActionBarUtil();
		return abu.ProcessOnOptionItemSelected(item, this);
	}
}
