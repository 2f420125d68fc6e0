package com.evriro.kiroco.activities;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.evriro.kiroco.R;
import com.evriro.kiroco.db.SafeModel;

/**
 * Shows a treasure chest image (the full picture stored locally) and its message.
 * The item is the SafeModel row whose id is the extra messageId.
 */
public class TreasureChestViewImageActivity extends TreasureChestViewSmsActivity {

	public TreasureChestViewImageActivity() {
		layoutId = R.layout.activity_treasure_chest_view_image;
		messageViewId = R.id.tcViewImageMessageTV;
	}

	@Override
	protected void showMedia(Cursor cursor) {
		byte[] media = cursor.getBlob(cursor.getColumnIndex(SafeModel.KEY_MEDIA));
		if (media != null) {
			ImageView imageIV = (ImageView) findViewById(R.id.tcViewImageImageIV);
			imageIV.setImageBitmap(BitmapFactory.decodeByteArray(media, 0, media.length));
		}
	}
}
