/*
 * Hub screen for one piece of jewellery, identified by an NFC id. It gets the id from the
 * launching intent or from saved state, and keeps it across recreation. Its image, SMS and note
 * buttons pass the id on as the "nfcid" extra to the matching screen. The email button only shows
 * a centred toast, and the view-safe button closes this screen. Options menu creation and
 * selection are handed to ActionBarUtil.
 */
package com.evriro.kiroco.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evriro.kiroco.ActionBarUtil;
import com.evriro.kiroco.EsdacLogging;
import com.evriro.kiroco.R;

/**
 * This activity lets the user add images, SMS messages and notes to a
 * particular piece of NFC enabled jewellery.
 * 
 */
public class TreasureChestActivity extends Activity
{
	EsdacLogging el;
	private String nfcid;
	private String TAG = "KIROCO";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_treasure_chest);
		el = new EsdacLogging(TAG);

		// A fresh launch reads the id from the intent extras, while a recreated activity reads the
		// value that onSaveInstanceState stored. If there are no extras, nfcid stays null and is
		// still forwarded as null.
		if (savedInstanceState == null)
		{
			Bundle extras = getIntent().getExtras();
			if (extras == null)
			{
				nfcid = null;
			} else
			{
				nfcid = extras.getString("nfcid");
			}
		} else
		{
			nfcid = (String) savedInstanceState.getSerializable("nfcid");
		}

		el.LogDebug("NFC ID IN TREASURE CHEST ACTIVITY == " + nfcid);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Uses the same "nfcid" key that onCreate reads back, so the id survives recreation.
		outState.putSerializable("nfcid", nfcid);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		ActionBarUtil abu = new ActionBarUtil();
		Menu newMenu = abu.ProcessOnCreateOptionsMenu(menu, this);
		return super.onCreateOptionsMenu(newMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		ActionBarUtil abu = new ActionBarUtil();
		return abu.ProcessOnOptionItemSelected(item, this);
	}

	public void addImageButClicked(View v)
	{
		Intent i = new Intent(this.getApplicationContext(), TcImageActivity.class);
		i.putExtra("nfcid", nfcid);
		startActivity(i);
	}

	public void addSMSButClicked(View v)
	{
		Intent i = new Intent(this.getApplicationContext(), TcSMSActivity.class);
		i.putExtra("nfcid", nfcid);
		startActivity(i);
	}

	public void addEmailButClicked(View v)
	{
		Toast messageToast = Toast.makeText(this, "Feature coming soon\nBut for now you can copy and paste\nyour email into the notes section", Toast.LENGTH_SHORT);
		// The toast's view may not contain this TextView, so it is null-checked before the
		// multi-line text is centred.
		TextView textView = (TextView) messageToast.getView().findViewById(android.R.id.message);
		if (textView != null)
			textView.setGravity(Gravity.CENTER);
		messageToast.show();
	}

	public void addNoteButClicked(View v)
	{
		Intent i = new Intent(this.getApplicationContext(), TcNoteActivity.class);
		i.putExtra("nfcid", nfcid);
		startActivity(i);
	}

	public void viewSafeButClicked(View v)
	{
		finish();
	}
}
