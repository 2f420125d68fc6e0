/*
 * Registers a new sender with the messages API. onCreate reads an optional "buttonClicked" extra.
 * It also makes a touch on the phone field show a mobile-number popup and keep the soft keyboard
 * visible. The register button shows a progress dialog and starts RegisterTask, which reads six
 * form fields, checks them locally and posts username, email, password and mobile number. A 200
 * reply saves the details to shared preferences and finishes the activity. Statuses 400, 401 and
 * 204 get their own toasts on the UI thread, and any false result makes onPostExecute show a
 * generic error toast.
 */
package com.evriro.kiroco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

public class SenderRegisterActivity extends Activity
{
	ProgressDialog loadingDialog;
	EsdacLogging el;
	Activity self;
	/**
	 * Stays null when the intent carries no extras; in this class it is only logged.
	 */
	String buttonClicked;
	static final String messagesBaseUrl = KirocoProperties.getInstance().apiUrl + "messages/"; 
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sender_register);
		el = new EsdacLogging("KIROCO");
		self = this;
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			this.buttonClicked = extras.getString("buttonClicked");
			el.LogDebug("buttonClicked == " + this.buttonClicked);
		}
		
		final EditText phoneNumberET = (EditText)findViewById(R.id.inu_register_phone_no);
		phoneNumberET.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	EditText phoneNumberET = (EditText)findViewById(R.id.inu_register_phone_no);
		    	// getActionMasked drops the pointer-index bits, so the switch compares only the
		    	// bare action.
		    	int action = event.getActionMasked();
		    	switch (action) {
		        	// Acting only on the down event shows the popup once per tap, not again on
		        	// move or up events.
		        	case MotionEvent.ACTION_DOWN:
		        		KirocoUtil ku = new KirocoUtil(self);
		        		ku.showMobileNumberPopup();
		        		if (phoneNumberET.requestFocus()) {
		        			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        		}
		            break;
		    	}
		        // Returning false leaves the event unconsumed, so the EditText still gets its
		        // normal touch handling.
		        return false; 
		    }
		});
	}
	     
       
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	ActionBarUtil abu = new ActionBarUtil();
    	Menu newMenu = abu.ProcessOnCreateOptionsMenu(menu, this);
        return super.onCreateOptionsMenu(newMenu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	ActionBarUtil abu = new ActionBarUtil();
    	return abu.ProcessOnOptionItemSelected(item, this);
    }
    
    public void registerClicked(View v)
    {	
		loadingDialog = ProgressDialog.show(self, "", "Contacting Kiroco...", false);
		new RegisterTask().execute("", null, "");
    }
    
    
    
	private class RegisterTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Sets b to true and returns it in every case; it does no other work.
		 */
		private Boolean addOwnJewellery()
		{
			Boolean b;
			{
				b = true;
			}
			return b;
		}
	
		@Override
		protected Boolean doInBackground(String... params)
		{
			Boolean b;
			
			EditText usernameET = (EditText)findViewById(R.id.register_username);
			EditText emailET = (EditText)findViewById(R.id.register_email);
			EditText emailConfirmationET = (EditText)findViewById(R.id.register_email_confirmation);
			EditText phoneNumberET = (EditText)findViewById(R.id.inu_register_phone_no);
			EditText passwordET = (EditText)findViewById(R.id.register_password);
			EditText passwordConfirmationET = (EditText)findViewById(R.id.register_password_confirmation);
			
			String username = usernameET.getText().toString();
			String email = emailET.getText().toString();
			String emailConfirmation = emailConfirmationET.getText().toString();
			String phoneNo = phoneNumberET.getText().toString();
			String password = passwordET.getText().toString();
			String passwordConfirmation = passwordConfirmationET.getText().toString();
			
			// Do some validation
			if(username == null || email == null || password == null)
			{
				// Any early return false here skips the request and leads to the generic error
				// toast in onPostExecute.
				return false;
			}
			
			if(!email.equals(emailConfirmation) || !password.equals(passwordConfirmation))
			{
				return false;
			}
			if(!(email.contains("@") && email.contains(".")))
			{
				return false;
			}
			
			el.LogDebug("URL == " + messagesBaseUrl + "userRegister/format/json/");
			
			// Declared final because the Runnable in the 400 case reads its response.
			final RestClient client = new RestClient(messagesBaseUrl + "userRegister/format/json/");
			client.setContext(SenderRegisterActivity.this);
			try {
				client.addParam("username", username);
				client.addParam("email", email);
				client.addParam("password", password);
				client.addParam("mob_no", phoneNo);
				client.execute(RequestMethod.POST);
				// The 400, 401 and 204 cases set b to true because they already showed their own
				// toast, which keeps onPostExecute from adding the generic one; 404 and every
				// other status return false.
				if(client.getResponseCode() != 200) {
					el.LogDebug("Failed to register, error code == " + client.getResponseCode());
					el.LogDebug("Failed to register, response == " + client.getResponse());
					
					int responseCode = client.getResponseCode();
					switch(responseCode)
					{
						case 400:
							// Toasts must be shown on the UI thread, while doInBackground runs on
							// a worker thread.
							runOnUiThread(new Runnable() {
							    public void run() {
							    		String customResponse = client.getResponse();
							    		// Strips every double quote from the response body, so a
							    		// JSON string reply such as "\"Name taken\"" is shown as
							    		// Name taken.
							    		customResponse = customResponse.replace("\"", "");
							    		Toast toast = Toast.makeText(self, customResponse, Toast.LENGTH_LONG);
							    		toast.show();
							    	}
							});
							b = true;
						break;
						case 401:
							runOnUiThread(new Runnable() {
							    public void run() {
							    	Toast toast = Toast.makeText(self, "The mobile phone number you have entered has already been used. Please try again.", Toast.LENGTH_LONG);
									toast.show();
							    }
							});
							b = true;
						break;
						case 204:
							runOnUiThread(new Runnable() {
							    public void run() {
							    	Toast toast = Toast.makeText(self, "The mobile number you have entered is not valid. Please Try Again.", Toast.LENGTH_LONG);
							    	toast.show();
							    }
							});
							b = true;
						break;
						case 404:
							b = false;
						break;
						default:
							b = false;
					}
	    		} else {
	    			el.LogDebug("userRegister response == " + client.getResponse());
	    			// The same preferences file is used by login; the password is stored under
	    			// both "web_password" and "password", and firstRun is cleared.
	    			SharedPreferences prefs = self.getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
	    			SharedPreferences.Editor prefsEditor = prefs.edit();
	    			prefsEditor.putBoolean("firstRun", false);
	    			prefsEditor.putString("phone_number", phoneNo);
	    			prefsEditor.putString("web_username", username);
	    			prefsEditor.putString("web_email", email);
	    			prefsEditor.putString("web_password", password);
	    			prefsEditor.putString("password", password);
	    			prefsEditor.commit();
	    			
					// Closes this screen once the details are saved; b is still returned so
					// onPostExecute can dismiss the dialog.
					self.finish();
	    			b = true;
	    		}
			} catch(Exception e) {
				el.LogException(e);
				b = false;
			}
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// Checked first so a dialog that is no longer showing is not dismissed again.
			if(loadingDialog.isShowing()) loadingDialog.dismiss();
			
			if(!result) {
				//There was an error during registration
				Toast toast = Toast.makeText(self, "There was an error registering with Kiroco. Please check your internet connection and try again.", Toast.LENGTH_LONG);
    			toast.show();
			}
		}
	}
}
