package com.evriro.kiroco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {
		//Creates intent to open the overview activity
        Intent i = new Intent(context, OverviewActivity.class);
        //Adds extra to intent to determine the the application has booted
        i.putExtra("boot", true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //Starts the intent to the overview activity
        context.startActivity(i);
    }
}
