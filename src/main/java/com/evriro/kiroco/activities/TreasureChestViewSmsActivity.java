package com.evriro.kiroco.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.evriro.kiroco.ActionBarUtil;
import com.evriro.kiroco.EsdacLogging;
import com.evriro.kiroco.R;
import com.evriro.kiroco.db.SafeModel;

/**
 * Shows a text message kept in the treasure chest.
 * The item is the SafeModel row whose id is the extra messageId.
 */
public class TreasureChestViewSmsActivity extends Activity {

	EsdacLogging el;
	//The note and image viewers show their item the same way, in their own layouts.
	protected int layoutId = R.layout.activity_treasure_chest_view_sms;
	protected int messageViewId = R.id.tcViewSmsMessageTV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		el = new EsdacLogging("KIROCO");

		String messageId = getIntent().getStringExtra("messageId");
		el.LogDebug("Viewing safe item " + messageId);

		SafeModel safeDb = new SafeModel(getApplicationContext());
		safeDb.open();
		Cursor cursor = safeDb.findByUid(messageId);
		if (cursor.getCount() > 0) {
			TextView messageTV = (TextView) findViewById(messageViewId);
			messageTV.setText(cursor.getString(cursor.getColumnIndex(SafeModel.KEY_MESSAGE)));
			showMedia(cursor);
		}
		cursor.close();
		safeDb.close();
	}

	/**
	 * Shows the item's media beside its text; an SMS or a note has none.
	 */
	protected void showMedia(Cursor cursor) {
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
