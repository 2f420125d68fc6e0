/*
 * Collects a nickname, a name and a phone number entered twice, so the user can add a piece of
 * jewellery for someone else. The submit handler checks the entries, shows a progress dialog and
 * starts AddJewelleryTask. That task posts the stored web credentials and the form fields to the
 * jewellery "add" endpoint and counts only HTTP 200 as success. onPostExecute closes the dialog,
 * then either returns RESULT_OK and finishes, or shows an error toast. The action bar menu is
 * handled by ActionBarUtil.
 */
package com.evriro.kiroco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.evriro.kiroco.util.KirocoUtil;

import org.json.JSONArray;

public class SenderAddJewelleryActivity extends Activity {
	static final String messagesBaseUrl = KirocoProperties.getInstance().apiUrl + "messages/";
	/**
	 * AddJewelleryTask posts to this base plus "add/format/json/".
	 */
	static final String jewelleryBaseUrl = KirocoProperties.getInstance().apiUrl + "jewellery/";
	final String TAG = "KIROCO";
	private EsdacLogging el;

	private Activity self;

	ProgressDialog sendingDialog;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		ActionBarUtil abu = new ActionBarUtil();
		// All menu handling, including the return value, comes from ActionBarUtil.
		return abu.ProcessOnOptionItemSelected(item, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		ActionBarUtil abu = new ActionBarUtil();
		menu = abu.ProcessOnCreateOptionsMenu(menu, this);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check to see if you have been passed any data
		Bundle extras = getIntent().getExtras();

		el = new EsdacLogging(TAG);

		// Popup Windows & Error Messaging
		if (extras != null) {
			// Get the data that was passed
			boolean noReceivers = extras.getBoolean("noReceivers", false);

			el.LogDebug("noReceivers == " + noReceivers);

			// When the caller passes noReceivers=true, the KirocoUtil no-receivers popup is shown.
			if (noReceivers) {
				KirocoUtil ku = new KirocoUtil(this);
				ku.showNoReceiversPopup();
			}

		}
		setContentView(R.layout.activity_sender_add_jewellery);
		self = this;

		// Popup mobile number info window when the phone number field is
		// tapped
		EditText sajPhoneET = (EditText) findViewById(R.id.sajPhoneET);

		// Reacts only to ACTION_DOWN: it shows the mobile-number popup and, if the field takes
		// focus, asks for the soft keyboard to stay visible.
		sajPhoneET.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				EditText phoneNumberET = (EditText) findViewById(R.id.sajPhoneET);

				int action = event.getActionMasked();

				switch (action) {

				case MotionEvent.ACTION_DOWN:

					// show the mobile number popup window
					KirocoUtil ku = new KirocoUtil(self);
					ku.showMobileNumberPopup();

					// set focus for saving number
					if (phoneNumberET.requestFocus()) {
						getWindow()
								.setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
					break;

				}

				// Returning false leaves the touch unconsumed, so the EditText still handles it as
				// usual.
				return false;
			}
		});
	}

	/**
	 * The phone match is checked first, so a form with mismatched numbers and an empty nickname
	 * shows only the mismatch toast. The name is not checked, and two empty phone fields count as
	 * matching.
	 */
	public void sajSubmitClicked(View v) {

		EditText sajNicknameET = (EditText) findViewById(R.id.sajNicknameET);
		EditText saJNameET = (EditText) findViewById(R.id.sajNameET);
		EditText sajPhoneET = (EditText) findViewById(R.id.sajPhoneET);
		EditText sajPhoneConfirmET = (EditText) findViewById(R.id.sajPhoneConfirmET);

		String nickname = "";
		String name;
		String phone;
		String phoneConfirm;

		// basic validation
		nickname = sajNicknameET.getText().toString();
		name = saJNameET.getText().toString();
		phone = sajPhoneET.getText().toString();
		phoneConfirm = sajPhoneConfirmET.getText().toString();

		boolean isValid = true;
		if (!phone.equals(phoneConfirm)) {

			isValid = false;
			Toast.makeText(this, "The phone numbers entered do not match",
					Toast.LENGTH_LONG).show();
		} else if (nickname.equals("")) {
			isValid = false;
			Toast.makeText(this,
					"A nickname must be entered for the piece of jewellery",
					Toast.LENGTH_LONG).show();
		}

		if (isValid) {
			el.LogDebug("BUTTON CLICKED AND DATA VALIDATED");

			sendingDialog = ProgressDialog.show(SenderAddJewelleryActivity.this,
					"", "Adding New Jewellery...", true);
			// These arguments are not read; doInBackground reads the EditTexts itself.
			new AddJewelleryTask().execute("", null, "");

		}

	}

	private class AddJewelleryTask extends AsyncTask<String, Void, Boolean> {

		private JSONArray responseInfo;

		@Override
		protected Boolean doInBackground(String... params) {
			RestClient client = new RestClient(jewelleryBaseUrl
					+ "add/format/json/");

			client.setContext(self);
			el.LogDebug("\tattempting to add the jewellery!!!!!!!!!!!!!!!!!!!!!++++++++++++++++++++++!!!!!!!!!!!!!!!!!!!!!!!");
			try {
				SharedPreferences prefs = self.getSharedPreferences(
						"com.evriro.kiroco", MODE_PRIVATE);
				// A missing credential is sent as the literal string "null".
				String webUsername = prefs.getString("web_username", "null");
				String webPassword = prefs.getString("web_password", "null");

				
				EditText sajNicknameET = (EditText) findViewById(R.id.sajNicknameET);
				EditText sajPhoneET = (EditText) findViewById(R.id.sajPhoneET);
				EditText saJNameET = (EditText) findViewById(R.id.sajNameET);
				
				String nickname = sajNicknameET.getText().toString();
				String phone = sajPhoneET.getText().toString();
				String name = saJNameET.getText().toString();
				
				el.LogDebug("NAME == " + name);
				
			    
				client.addParam("username", webUsername);
				client.addParam("password", webPassword);
				
				client.addParam("mob_no", phone);
				client.addParam("nickname", nickname);
				client.addParam("name", name);

				client.execute(RequestMethod.POST);

				el.LogDebug("ADD JEWELLERY RESPONSE CODE == " + client.getResponseCode());
				el.LogDebug("ADD JEWELLERY RESPONSE == " + client.getResponse());
				// On any status other than 200 the activity is finished here and false is
				// returned, so onPostExecute also takes its error branch.
				if (client.getResponseCode() != 200) {

					Toast toast = Toast
							.makeText(
									self,
									"There was an error adding your jewellery. Please make sure you have a working Internet connection and try again.",
									Toast.LENGTH_LONG);
					toast.show();
					el.LogDebug("----------Failed to add new jewellery info");
					self.finish();
					return false;

				} else {
					el.LogDebug("----------Response from adding new jewellery == " + client.getResponse());
					return true;
				}

			} catch (Exception e) {
				// An exception returns false, and the activity stays open behind the error toast.
				el.LogException(e);
				return false;

			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			// The dialog is dismissed only if it is still showing.
			if ( sendingDialog.isShowing() ) {
				sendingDialog.dismiss();
			}

			if(result) {
				// The result intent carries no extras; the caller gets only RESULT_OK.
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				self.finish();				
			} else {
				Toast toast = Toast
						.makeText(
								self,
								"There was an error adding your jewellery. Please make sure you have a working Internet connection and try again.",
								Toast.LENGTH_LONG);
				toast.show();				
			}

		}
		
	}

}
