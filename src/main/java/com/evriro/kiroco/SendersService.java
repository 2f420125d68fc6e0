/*
 * A long-running service that polls the new-senders endpoint about every five minutes. onCreate
 * starts getNewSendersThread. On each pass where a network is reported, the thread sends a GET
 * with the stored phone number and collects the JSON array of sender strings. If any arrive, it
 * launches NewSenderActivity through a pending intent and also posts a notification that uses it.
 * onStartCommand sets runOnce and self, which the thread reads after each network pass; when
 * runOnce is true, the loop ends and the service stops itself. onDestroy clears the loop flag and
 * interrupts the thread to end its sleep.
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

import com.evriro.kiroco.db.JewelleryModel;
import com.evriro.kiroco.db.SenderJewelleryModel;

import java.util.ArrayList;

import org.json.JSONArray;

public class SendersService extends Service {

	private NotificationManager nm;
	private Thread getNewSendersThread=null; 
	EsdacLogging el;
	private static final String TAG = "KIROCO";
	/**
	 * Read by the polling thread; if an intent lacks the extra, the exception below leaves the
	 * previous value, false at first.
	 */
	private boolean runOnce;
	private Service self;
	
	@Override
	public void onCreate(){
		super.onCreate();
		el = new EsdacLogging("KIROCO");
		el.LogDebug("Senders Service Started");
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		getNewSendersThread = new getNewSendersThread();
		getNewSendersThread.start();
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		self = this;
		try {
			// A null intent or missing extras throws here; the exception is caught and only
			// logged.
			runOnce = intent.getExtras().getBoolean("runOnce");
			el.LogDebug("-----------------------------------------Starting senders service and runOnce == " + runOnce);
		} catch(Exception e) {
			el.LogException(e);
		}
		// START_STICKY asks the system to recreate the service after it is killed, in which case
		// the intent passed here may be null.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	

	private boolean isNetworkAvailable() {
    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
    
    @Override
    public void onDestroy(){
		super.onDestroy();
		// Ends the polling loop; the interrupt cuts its sleep short.
		((getNewSendersThread) getNewSendersThread).runThread = false;
		getNewSendersThread.interrupt();
	}
    
    
    private  class getNewSendersThread extends Thread{
    	/**
    	 * Field initialisers run when onCreate constructs the thread, so the outer service
    	 * supplies the preferences and the URL.
    	 */
    	SharedPreferences prefs = getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
		ArrayList<String> senders = new ArrayList<String>();
		final String messagesBaseUrl = KirocoProperties.getInstance().apiUrl + "messages/"; 
		RestClient client = new RestClient(messagesBaseUrl + "getNewSenders/format/json/");
		/**
		 * volatile because onDestroy writes it on the main thread while run reads it on this
		 * thread.
		 */
		volatile boolean runThread = true;
		
		/**
		 * Counts passes and wraps back to 10 at 500000; nothing else in this class reads it.
		 */
		int iterations = 0;
		
		@Override
		public void run(){
			while(runThread) {
			// With no network, the request and the runOnce check are skipped and the thread just
			// sleeps until the next pass.
			boolean networkchecker = isNetworkAvailable();
			if(networkchecker == true){
			try {
				// A new client each pass, so the parameters don't pile up in the request
				client = new RestClient(messagesBaseUrl + "getNewSenders/format/json/");
				String phone_number = prefs.getString("phone_number", "");
				el.LogDebug("GETTING NEW SENDERS FOR " + phone_number);
				client.addParam("phone_number", phone_number);
				client.execute(RequestMethod.GET);						
				JSONArray array = new JSONArray(client.getResponse());
				el.LogDebug("Phone Number == " + phone_number);
				el.LogDebug("Response == " + client.getResponse());
				// Each element is added as a string; a non-array reply throws before this loop and
				// leaves the list empty.
				for (int i = 0; i < array.length(); i++) {
				   senders.add(array.getString(i));
				}									
			} catch (Exception e) {
				System.out.println(e);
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
		        // matching earlier ones.
		        int requestID = (int)System.currentTimeMillis();
		        intent.putExtra("senders", senders);
		        PendingIntent pi = PendingIntent.getActivity(context, requestID, intent, 0); 
		        try {
		        	// Opens NewSenderActivity immediately, besides the notification posted below.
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
		        nm.notify(35179, notifyDetails);
	        }
	        // Cleared on every pass so senders from one poll are not shown again on the next.
	        senders.clear();
	        
	        // stopSelf leads to onDestroy, which also clears runThread and interrupts this thread.
	        if(runOnce) {
	        	runThread = false;
	        	self.stopSelf();
	        }
			}
	        
	        try{
				// 300000 ms is five minutes; an interrupt from onDestroy ends the sleep early, and
				// the loop then exits because runThread is false.
				Thread.sleep(300000);
			}catch(InterruptedException e){
				e.printStackTrace();
			}			
			iterations++;
			if(iterations == 500000){
				iterations = 10;
			}
			}
		}
    }
}
