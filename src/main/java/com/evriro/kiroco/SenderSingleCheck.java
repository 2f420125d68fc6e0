/*
 * A service that checks once, when it is created, whether any new senders want to message this
 * phone. onCreate relaxes the thread policy and, if a network is reported, starts a thread. That
 * thread sends a GET to the new-senders endpoint with the stored phone number and collects the
 * reply, a JSON array of strings, into a list. When the list is not empty, it opens and closes the
 * two database models and builds a pending intent to NewSenderActivity that carries the list. It
 * sends that intent right away and also posts a notification that uses it. onBind returns null, so
 * the service can only be started, not bound.
 */
package com.evriro.kiroco;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.StrictMode;

import com.evriro.kiroco.db.JewelleryModel;
import com.evriro.kiroco.db.SenderJewelleryModel;

import java.util.ArrayList;

import org.json.JSONArray;

public class SenderSingleCheck extends Service{
	
	private NotificationManager nm;
	EsdacLogging el;
	private static final String TAG = "KIROCO";
	
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		// Allow network access on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// These locals are created on the main thread and captured by the anonymous thread below.
		SharedPreferences prefs = getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
		ArrayList<String> senders = new ArrayList<String>();
		final String messagesBaseUrl = KirocoProperties.getInstance().apiUrl + "messages/"; 
		RestClient sscClient = new RestClient(messagesBaseUrl + "getNewSenders/format/json/");
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		el = new EsdacLogging("KIROCO");
		el.LogDebug("Senders Single Check Started-------------------------");
		boolean networkchecker = isNetworkAvailable();
		if(networkchecker == true){
		// The request and what its answer starts run off the main thread
		new Thread() {
		@Override
		public void run() {
		try {
			// Falls back to an empty string when no phone number has been stored; the request is
			// still sent.
			String phone_number = prefs.getString("phone_number", "");
			el.LogDebug("SSC : GETTING NEW SENDERS FOR " + phone_number);
			sscClient.addParam("phone_number", phone_number);
			sscClient.execute(RequestMethod.GET);
			// A reply that is not a JSON array throws here and skips the loop, leaving the list
			// empty so no notification follows.
			JSONArray array = new JSONArray(sscClient.getResponse());
			el.LogDebug("SSC : Phone Number == " + phone_number);
			el.LogDebug("SSC : Sender Single Check Response == " + sscClient.getResponse());
			for (int i = 0; i < array.length(); i++) {
			   senders.add(array.getString(i));
			}	   
		} catch (Exception e) {
			el.LogDebug("BLOOMING EXCEPTION........................................");
			el.LogException(e);
		}
		
		Context context = getApplicationContext();
		if(!senders.isEmpty()){
			JewelleryModel jdb = new JewelleryModel(context);
			SenderJewelleryModel sjdb = new SenderJewelleryModel(context);
	        jdb.open();
	        sjdb.open();
	        jdb.count();
	        sjdb.count();
	        jdb.close();
	        sjdb.close();
	        Intent intent = new Intent(context, NewSenderActivity.class);
	        // Milliseconds cast to int; a changing request code keeps this PendingIntent from
	        // matching one made earlier.
	        int requestID = (int)System.currentTimeMillis();
	        intent.putExtra("senders", senders);
	        PendingIntent pi = PendingIntent.getActivity(context, requestID, intent, 0);
	        try {
	        	// Sending the pending intent opens NewSenderActivity at once, in addition to the
	        	// notification posted below.
	        	pi.send();
	        } catch(Exception e) {
	        	el.LogException(e);
	        }
	        Notification notifyDetails = new Notification.Builder(context)
	 	   .setContentTitle("Someone wishes to send messages to you, this person will be the one you receive all future messages from. Do you wish to receive messages from them?")
	 	   .setContentText("Click to allow/disallow sender")
	 	   .setWhen(System.currentTimeMillis())
	 	   .setSmallIcon(R.drawable.ic_launcher)
	 	   .setAutoCancel(true)
	 	   .setContentIntent(pi)
	 	   .getNotification();
	        // A fixed id means a later post replaces this notification instead of adding another.
	        nm.notify(35179, notifyDetails);
		}
		// Emptied after each check so stale senders are not carried into any later use of the
		// list.
		senders.clear();
		}
		}.start();
		}
		}
		
		
		
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service.
		return null;
	}
	
	//method checking network availability
	   private boolean isNetworkAvailable() {
	    	// Only checks that an active network is reported; it does not test whether that
	    	// network can reach the server.
	    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        return activeNetworkInfo != null;
	    }
	   @Override
	   public void onDestroy(){
			super.onDestroy();
		}
	   
	}
