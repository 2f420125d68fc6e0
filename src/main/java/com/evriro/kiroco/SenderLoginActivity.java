/*
 * Logs a sender in to the messages API. The login button shows a progress dialog and starts
 * LoginTask, which reads the username and password fields and posts them to the userLogin
 * endpoint. On a 200 reply the task saves both values to shared preferences and opens
 * SendMessageActivity. The task's boolean result goes to onPostExecute, which closes the dialog
 * and shows an error toast when the result is false. Options-menu building and item handling are
 * handed to ActionBarUtil, and the register button opens SenderRegisterActivity.
 */
package com.evriro.kiroco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class SenderLoginActivity extends Activity
{
	ProgressDialog loadingDialog;
	/**
	 * Built once, when the class loads, from the shared properties' apiUrl; endpoint paths are
	 * appended to it.
	 */
	static final String messagesBaseUrl = KirocoProperties.getInstance().apiUrl + "messages/"; 
	private Activity self;
	EsdacLogging el;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sender_login);
        self = this;
        el = new EsdacLogging("KIROCO");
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
    
    public void loginClicked(View v)
    {	
		// Kept in a field so onPostExecute can dismiss it after the task ends.
		loadingDialog = ProgressDialog.show(self, "", "Contacting Kiroco...", true);
		// doInBackground ignores these arguments and reads the form fields itself.
		new LoginTask().execute("", null, "");
    }
    
    public void registerClicked(View v)
    {
		Intent intent = new Intent(getApplicationContext(), SenderRegisterActivity.class);
		startActivity(intent);
    }
    
	private class LoginTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			Boolean b;
			EditText usernameET = (EditText)findViewById(R.id.slUsernameET);
			EditText passwordET = (EditText)findViewById(R.id.slPasswordET);
			String username = usernameET.getText().toString();
			String password = passwordET.getText().toString();
			RestClient client = new RestClient(messagesBaseUrl + "userLogin/format/json/");
			client.setContext(SenderLoginActivity.this);
			try {
				client.addParam("username", username);
				client.addParam("password", password);
				client.execute(RequestMethod.POST);
				// Any status other than 200 counts as a failed login, so the task returns false.
				if(client.getResponseCode() != 200) {
	    			Toast toast = Toast.makeText(self, "There was an error logging you in to Kiroco. Please check your username, password and Internet connection and try again.", Toast.LENGTH_LONG);
	    			toast.show();
					el.LogDebug("Failed to login");
	    			b = false;
	    		} else {
	    			// Uses the same preferences file and keys ("web_username", "web_password")
	    			// that registration writes.
	    			SharedPreferences prefs = self.getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
	    			SharedPreferences.Editor prefsEditor = prefs.edit();
	    			prefsEditor.putString("web_username", username);
	    			prefsEditor.putString("web_password", password);
	    			prefsEditor.commit();
	    			
	    			Intent intent = new Intent(getApplicationContext(), SendMessageActivity.class);  
	    		    startActivity(intent);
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
			// Checking isShowing first avoids dismissing a dialog that is already gone.
			if(loadingDialog.isShowing()) loadingDialog.dismiss(); 
			// A false result from either the non-200 branch or the exception branch ends up here.
			if(!result) {
				//There was an error during login
				Toast toast = Toast.makeText(self, "The username and password combination provided are incorrect. Please try again.", Toast.LENGTH_LONG);
    			toast.show();
			}
		}
	}
}
