package com.evriro.kiroco;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

//Class used for setting up action bar.
public class ActionBarUtil {

	public Menu ProcessOnCreateOptionsMenu(Menu menu, Activity parentActivity){
		ActionBar ab = parentActivity.getActionBar();
		//Set home button to enabled. This enables the back button in the actionbar,
		ab.setHomeButtonEnabled(true);
		ab.show();
		
		parentActivity.getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		MenuItem phone_number = menu.findItem(R.id.phone_number);
		SharedPreferences prefs = parentActivity.getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
		phone_number.setTitle(prefs.getString("phone_number", "error"));
		return menu;
	}
	
	public boolean ProcessOnOptionItemSelected(MenuItem item, Activity parentActivity){
		//Find which item has been selected.
		boolean handledEvent = true;
		EsdacLogging el = new EsdacLogging("KIROCO");
		switch(item.getItemId())
		{
		//Handle any of the button events in the action bar.
		
		//If the back button is selected return the user to the overview page and reset the back stack.
		case android.R.id.home:
			el.LogDebug("Home button clicked");
			Intent homeIntent = new Intent(parentActivity, OverviewActivity.class);
			
	        // Reset the Activity back stack so that the OverviewActivity request view is at the root 
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        parentActivity.startActivity(homeIntent);
		break;
		
		case R.id.check_senders:
			Intent senderCheckIntent = new Intent(parentActivity,SenderSingleCheck.class);
			parentActivity.startService(senderCheckIntent);
		break;
		
		case R.id.log_out_of_sender_account:
			SharedPreferences prefs = parentActivity.getSharedPreferences(
				      "com.evriro.kiroco", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("web_username", "null");
			prefsEditor.putString("web_password", "null");
			prefsEditor.commit();
			Toast.makeText(parentActivity, "Successfully logged out",Toast.LENGTH_LONG).show();
		break;
		
		case R.id.help_contact:
			String helpUrl = "http://www.help-site.example/contact";
			Intent helpIntent = new Intent(Intent.ACTION_VIEW);
			helpIntent.setData(Uri.parse(helpUrl));
			parentActivity.startActivity(helpIntent);
		break;
		
		default: 
			handledEvent = false;
			break;
		}
		return handledEvent;
	}
}
