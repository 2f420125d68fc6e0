package com.evriro.kiroco;

import android.util.Log;

public class EsdacLogging {
	private String TAG;
	//Vairable to hold log status. True is logging is enabled. False is logging is not enabled.
	private boolean loggingEnabled = false;
	
	public EsdacLogging(String origin){	
		TAG = origin;
	}
	
	public void LogDebug(String message){
		if(loggingEnabled == true){
			Log.d(TAG , message);
		}
	}
	
	public void LogException(Exception e){
		if(loggingEnabled == true){
			Log.e(TAG, "exception", e);
		}
	}
}
