package com.evriro.kiroco.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.evriro.kiroco.ActionBarUtil;
import com.evriro.kiroco.EsdacLogging;
import com.evriro.kiroco.KirocoProperties;
import com.evriro.kiroco.R;
import com.evriro.kiroco.RequestMethod;
import com.evriro.kiroco.RestClient;
import com.evriro.kiroco.db.SafeModel;

import java.util.UUID;

/**
 * Saves a note to the local database, then posts it to addSafeNote without waiting for the reply.
 */
public class TcNoteActivity extends Activity {

	// Logging tag
	private static final String TAG = "KIROCO";
	EsdacLogging el;
	
	private String nfcid;
	private Activity self;
	
	// Base URL required for all rest queries
	static final String messagesBaseUrl = KirocoProperties.getInstance().apiUrl + "messages/";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tc_note);
		
		el = new EsdacLogging("KIROCO");
		self = this;
		
		// Handle the activity being destroyed
		if (savedInstanceState == null) {
			// Get data from the calling activity
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				nfcid = null;
			} 
			else {
				nfcid = extras.getString("nfcid");
			}
		} 
		else {
			// Retrieve data from the previous activity
			nfcid = (String) savedInstanceState.getSerializable("nfcid");
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("nfcid", nfcid);
	}
	
	/**
	 * Save the note locally and send it to the server
	 */
	public void addNoteButClicked (View v) {
		
		EditText noteEt = (EditText) findViewById(R.id.tcNoteET);
		String note = noteEt.getText().toString();
		
		// Save the message to the local database so that the user can see it until it is synced online
		SafeModel safeDb = new SafeModel(getApplicationContext());
		safeDb.open();
		
		// Generate new unique ID to store in the local database until it is sync'd online
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		// The row type is "note" with an empty string and null media bytes where images store
		// data. The uuid links the local row to the server record.
		long ret = safeDb.create(uuid, null, nfcid, "note", note, "", null, null);

		// Send the note to the server
		new SubmitSafeNote(uuid).execute(nfcid, null, "");
			
		// Finishes without waiting, so the upload outcome is only logged.
		finish();
		
	}
	
	
	/**
	 * Let ActionBarUtil build the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		ActionBarUtil abu = new ActionBarUtil();
		menu = abu.ProcessOnCreateOptionsMenu(menu, this);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Let ActionBarUtil handle the selected menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ActionBarUtil abu = new ActionBarUtil();
		return abu.ProcessOnOptionItemSelected(item, this);
	}
	
	private class SubmitSafeNote extends AsyncTask<String,String,Boolean> {
		
		String uuid;
		
		private SubmitSafeNote(String uuid) {
			this.uuid = uuid;
		}
		
		@Override
		protected Boolean doInBackground(String ... params) {
		
			boolean b = false;
			
			el.LogDebug("INSIDE THE ASYNC TASK TRYING TO SUBMIT SAFE SMS");
			
			RestClient client = new RestClient(messagesBaseUrl + "addSafeNote/format/json/");
			client.setContext(TcNoteActivity.this);
			
			
			String nfcid = params[0];
			
				try {
					
					el.LogDebug("INSIDE THE try/catch");
					
					el.LogDebug("Adding a note with ID == " + uuid);
		
					// Get the API account details from SharedPreferences
					SharedPreferences settings = self.getSharedPreferences("com.evriro.kiroco",MODE_PRIVATE);
					// Without stored credentials, the literal string "null" is sent.
					String webUsername = settings.getString("web_username","null");
					String webPassword = settings.getString("web_password","null");
		
					// Get the note
					EditText noteEt = (EditText) findViewById(R.id.tcNoteET);
					String note = noteEt.getText().toString();
					
					client.addParam("username", webUsername);
					client.addParam("password", webPassword);
					client.addParam("id", uuid);
					client.addParam("note",note);
					client.addParam("jewellery_id",nfcid);
					
					el.LogDebug("Before the execute");
					client.execute(RequestMethod.POST);
					
					// Any status other than 200 gives false, and exceptions also give false.
					// onPostExecute ignores the result.
					if (client.getResponseCode() != 200) {
			            
						el.LogDebug("Failed to send message - " + client.getErrorMessage() + ", Response == " + client.getResponse() + ", Response Code == " + client.getResponseCode());
					}
					else {
						el.LogDebug("Response from sending message == " + client.getResponse());
						b = true;
					}
					
				} catch (Exception e) {
					b = false;
				}
				
				return b;
							 
		}

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected void onProgressUpdate(String... values) {

		}

		@Override
		protected void onPostExecute(Boolean b) {

		}	
		
	}

}
