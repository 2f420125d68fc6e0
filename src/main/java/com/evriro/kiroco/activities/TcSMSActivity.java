package com.evriro.kiroco.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evriro.kiroco.ActionBarUtil;
import com.evriro.kiroco.EsdacLogging;
import com.evriro.kiroco.KirocoProperties;
import com.evriro.kiroco.R;
import com.evriro.kiroco.RequestMethod;
import com.evriro.kiroco.RestClient;
import com.evriro.kiroco.adapters.TreasureChestSMSAdapter;
import com.evriro.kiroco.db.SafeModel;

import java.util.UUID;

/**
 * Lists the SMS inbox so the user can pick a message through the context menu; the message is
 * stored in the local safe and posted to the server under the current nfcid.
 */
public class TcSMSActivity extends Activity
{
	private static final String TAG = "KIROCO";
	EsdacLogging el;
	private Activity self;
	private String nfcid;
	/**
	 * Built once, when the class loads, from the configured API base URL.
	 */
	static final String messagesBaseUrl = KirocoProperties.getInstance().apiUrl + "messages/";
	/**
	 * Set when the context menu opens and read when an item in it is picked. It refers to the
	 * adapter's own cursor, which the list may move meanwhile, so it is moved back to the chosen
	 * row before it is read.
	 */
	private Cursor messageToSave = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tc_sms);
		el = new EsdacLogging(TAG);

		self = this;

		// First launch takes nfcid from the intent extras, which may be null. A recreated activity
		// takes it from the saved state.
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

		// Create a cursor over the SMS inbox to populate the listview
		Uri uri = Uri.parse("content://sms/inbox");
		// Column order matters: index 2 (address) and index 5 (body) are read by position when the
		// menu opens and when the message is saved.
		Cursor smsCursor = getContentResolver().query(uri, new String[]
		{ "_id", "thread_id", "address", "person", "date", "body" }, null, null, null);

		// If the query returns null, the list gets no adapter and no click handling, so nothing
		// can be saved.
		if (smsCursor != null)
		{
			// The activity deactivates it on stop, requeries it on restart and closes it on destroy.
			startManagingCursor(smsCursor);
			// Get a reference to the listview and attach the SMS adapter
			final ListView tcSmsTimelineLV = (ListView) findViewById(R.id.tcSmsListview);
			registerForContextMenu(tcSmsTimelineLV);
			tcSmsTimelineLV.setAdapter(new TreasureChestSMSAdapter(self, smsCursor, 0));

			tcSmsTimelineLV.setClickable(true);
			tcSmsTimelineLV.setTextFilterEnabled(true);

			// Open the context menu when an item is clicked
			tcSmsTimelineLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					el.LogDebug("ITEM CLICKED");
					// A tap opens the same context menu as a long press. This works because the
					// list was registered for context menus above.
					tcSmsTimelineLV.showContextMenuForChild(view);
				}
			});

			Handler handler = new Handler();
			handler.post(new Runnable()
			{
				public void run()
				{
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("nfcid", nfcid);
	}

	private void rlButClicked(View v)
	{

		el.LogDebug("TEST");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// find out which listview we have on the screen
		ListView lv = (ListView) v;
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

		super.onCreateContextMenu(menu, v, menuInfo);
		switch (v.getId())
		{
		case R.id.tcSmsListview:
			// Get a handle to the cursor at the selected row and remember it
			// as the message to save
			Cursor c = (Cursor) lv.getItemAtPosition(acmi.position);
			el.LogDebug("From == " + c.getString(2));
			el.LogDebug("Body == " + c.getString(5));
			messageToSave = c;

			getMenuInflater().inflate(R.menu.activity_treasure_chest_sms_context, menu);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId())
		{
		case R.id.activity_treasure_chest_context_add_but:
			// kick off action
			SafeModel db = new SafeModel(getApplicationContext());
			db.open();
			// A UUID string is 36 characters; removing the 4 hyphens leaves a 32-character hex id.
			String safeId = UUID.randomUUID().toString().replaceAll("-", "");

			// Saved text looks like "From : <address>\n<body>".
			messageToSave.moveToPosition(info.position);
			String message = "From : " + messageToSave.getString(2) + "\n" + messageToSave.getString(5);
			// The local row is written first, and the same safeId is sent to the server, so both
			// copies share one key.
			db.create(safeId, null, nfcid, "sms", message, "", null, null);
			db.close();
			// post the message out to the KIROCO server in the background
			new SubmitSafeSMS(message, safeId).execute(nfcid, null, "");
			break;
		}
		return super.onContextItemSelected(item);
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

	/**
	 * Posts one saved SMS to the server. The result is true only when the response code is 200.
	 */
	private class SubmitSafeSMS extends AsyncTask<String, String, Boolean>
	{
		private String uuid;
		private String message;

		public SubmitSafeSMS(String m, String id)
		{
			this.uuid = id;
			this.message = m;

		}

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			el.LogDebug("INSIDE THE ASYNC TASK TRYING TO SUBMIT SAFE SMS");
			RestClient rc = new RestClient(messagesBaseUrl + "addSafeSMS/format/json/");
			rc.setContext(TcSMSActivity.this);
			Boolean success = false;
			// This local nfcid hides the activity field and comes from the first execute argument.
			String nfcid = params[0];

			try
			{
				el.LogDebug("INSIDE THE try/catch");
				el.LogDebug("Adding an SMS with ID == " + uuid);

				SharedPreferences prefs = self.getSharedPreferences("com.evriro.kiroco", MODE_PRIVATE);
				// Missing credentials are sent as the literal text "null".
				String webUsername = prefs.getString("web_username", "null");
				String webPassword = prefs.getString("web_password", "null");

				rc.addParam("username", webUsername);
				rc.addParam("password", webPassword);
				rc.addParam("id", uuid);
				rc.addParam("message", message);
				rc.addParam("jewellery_id", nfcid);
				el.LogDebug("Before the execute");
				rc.execute(RequestMethod.POST);
				// Only exactly 200 counts as success. Any other code, or any exception, leaves the
				// result false.
				if (rc.getResponseCode() != 200)
				{
					el.LogDebug("Failed to send message - " + rc.getErrorMessage() + ", Response == " + rc.getResponse() + ", Response Code == " + rc.getResponseCode());
				} else
				{
					el.LogDebug("Response from sending message == " + rc.getResponse());
					success = true;
				}
			} catch (Exception e)
			{

			}

			return success;
		}

		@Override
		protected void onProgressUpdate(String... values)
		{

		}

		@Override
		protected void onPostExecute(Boolean result)
		{

		}

	}
}
