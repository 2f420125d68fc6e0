/*
 * Asks the user to allow or deny each sender passed in the launching intent, sends that choice to
 * the server, and for an allowed sender links them to a piece of jewellery stored on the device.
 * onCreate opens one dialog per sender. A choice starts authoriseSenderTask, which sends the
 * request on its own thread and then handles the answer on the UI thread. After a successful allow
 * the user picks jewellery from a spinner and a sender–jewellery record is saved. When launch is
 * true, getMessageTask then opens NewSenderScanActivity for result 111, and onActivityResult turns
 * that result into the message view or a finish.
 */
package com.evriro.kiroco;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evriro.kiroco.activities.NewSenderScanActivity;
import com.evriro.kiroco.adapters.SenderJewelleryAdaptor;
import com.evriro.kiroco.db.JewelleryModel;
import com.evriro.kiroco.db.SenderJewelleryModel;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewSenderActivity extends Activity {
	private Activity self;
	/**
	 * Holds whichever progress dialog is showing while a request or step runs; the step that
	 * follows dismisses it or replaces it with a new one.
	 */
	ProgressDialog enablingDialog;
	EsdacLogging el;
	/**
	 * When true (the default if the intent has no "launch" extra), a linked sender goes on to the
	 * jewellery scan screen; when false the activity finishes right after linking.
	 */
	boolean launch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_sender);
		self = this;
		el = new EsdacLogging("KIROCO");
		// Allows network access on the UI thread (authoriseSenderTask and getMessageTask send their
		// requests from background threads).
		StrictMode.ThreadPolicy policy = 
		        new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		Bundle b = getIntent().getExtras();
		// Each entry is a JSON object as text with sender_username and sender_id; an entry that
		// cannot be parsed or lacks either key is logged by the catch below and skipped, and the
		// loop goes on.
		ArrayList<String> senders = b.getStringArrayList("senders");
		if(getIntent().hasExtra("launch")){
			launch = b.getBoolean("launch");
		} else {
			launch = true;
		}
		// Ask the user to authorise each pending sender
		for (int i = 0; i < senders.size(); i++) {
			try {
				JSONObject senderInfo = new JSONObject(senders.get(i));
				String newUser = senderInfo.getString("sender_username");
				int senderId = senderInfo.getInt("sender_id");
				// Each call shows its own dialog, so several senders give several dialogs stacked
				// on top of each other.
				authoriseSender(newUser, senderId);
			} catch (Exception e) {
				el.LogException(e);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		MenuItem phone_number = menu.findItem(R.id.phone_number);
		// Shows the stored phone number as the item's title, or the text "error" if none has been
		// saved.
		phone_number.setTitle(self.getSharedPreferences(
						"com.evriro.kiroco", Context.MODE_PRIVATE)
						.getString("phone_number", "error"));
		return super.onCreateOptionsMenu(menu);
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// Only tests that some active network exists; whether it is actually connected is not
		// checked.
		return activeNetworkInfo != null;
	}

	/**
	 * Removes the notification with the given id; it is called below with id 35179 once the server
	 * has accepted the choice.
	 */
	public static void CancelNotification(Context ctx, int notifyId) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) ctx
				.getSystemService(ns);
		nMgr.cancel(notifyId);
	}

	public void authoriseSender(String sender, int senderId) {
		
		// Empty string when no phone number is stored; the value is sent as the phone_number
		// parameter as it is.
		final String phone_number = getSharedPreferences(
				"com.evriro.kiroco", Context.MODE_PRIVATE).getString(
				"phone_number", "");
		
		el.LogDebug("AUTHORISE SENDER LAUNCHING DIALOG");
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("");
		alert.setMessage("The following person would like to send messages to you, do you choose to accept? \n\n"
				+ sender);

		alert.setPositiveButton("Allow",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						enablingDialog = ProgressDialog.show(self, "",
								"Enabling New Sender...", true);
						// start() sends the request off the UI thread; the Toasts and dialogs
						// of its answer are then shown on the UI thread.
						new authoriseSenderTask(sender, "1", phone_number, senderId)
								.start();
					}
				});

		alert.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				enablingDialog = ProgressDialog.show(self, "",
						"Denying New Sender...", true);
				new authoriseSenderTask(sender, "0", phone_number, senderId).start();
			}
		});

		// Not cancelable, so Back or a tap outside cannot dismiss it; the user has to pick Allow
		// (auth "1") or Deny (auth "0").
		alert.setCancelable(false);
		alert.show();
	}

	/**
	 * Sends the allow/deny decision to the authoriseSender endpoint. On success an allowed sender is
	 * linked to the jewellery the user picks; a denied one just closes the screen.
	 */
	public class authoriseSenderTask extends Thread {
		/**
		 * The request URL is the configured apiUrl followed by
		 * messages/authoriseSender/format/json/; the three query values are added in run.
		 */
		final String messagesBaseUrl = KirocoProperties.getInstance().apiUrl + "messages/";

		RestClient client = new RestClient(messagesBaseUrl
				+ "authoriseSender/format/json/");
		String sender, auth, phone_number, senderNickname;

		/**********************************************************************************************************
		 * Constructor - First thing that is done is check if the network is
		 * running.
		 **********************************************************************************************************/
		
		public authoriseSenderTask(String sender, String auth,
				String phone_number, int senderId) {

			// Without a network the user is told and the activity is asked to finish; the fields
			// below are still set either way.
			if (!isNetworkAvailable()) {
				Toast.makeText(getApplicationContext(),
						"Network Connection Required", Toast.LENGTH_SHORT)
						.show();
				// CMD: finishes activity
				self.finish();
			}
			this.phone_number = phone_number;
			this.auth = auth;
			// The server gets the numeric id as text (senderId 42 gives "42"), while the display
			// name is kept in senderNickname for the jewellery link.
			this.sender = Integer.toString(senderId);
			this.senderNickname = sender;

		}

		public void run() {
			// On the started thread: send the request, then run again on the UI thread for the answer.
			if (currentThread() == this) {
				try {
					client.addParam("phone_number", phone_number);
					client.addParam("auth", auth);
					client.addParam("sender", sender);

					client.execute(RequestMethod.GET);
				} catch (Exception e) {
					// A failed request leaves the response code at 0, handled below as an error
					el.LogException(e);
				}
				// Posts this same object to the UI thread, where currentThread() is the main
				// thread rather than this one, so run takes the branch below that reads the
				// response.
				runOnUiThread(this);
				return;
			}
			try {
				// Any code other than 200, including the 0 left by a failed request, shows an
				// error and closes the screen.
				if (client.getResponseCode() != 200) {
					el.LogDebug("Response == "+ client.getResponse());
					el.LogDebug("Error - Problem authorising sender");
					Toast.makeText(getApplicationContext(),
							"Error Enabling Sender", Toast.LENGTH_SHORT).show();
					enablingDialog.dismiss();
					self.finish();
				} else if (auth.equals("0")) {
					// Sender denied - nothing to enable or link, so just close
					CancelNotification(getApplicationContext(), 35179);
					enablingDialog.dismiss();
					self.finish();
				} else {
						Toast.makeText(getApplicationContext(),
								"Sender Enabled", Toast.LENGTH_SHORT).show();
						
						/******************************************************
						 * CMD: Sender enabled - starts MessageService
						 ******************************************************/
	
						CancelNotification(getApplicationContext(), 35179);
	
						Intent serviceIntent = new Intent(self,
								MessageService.class);
	
						serviceIntent.putExtra("runOnce", true);
						startService(serviceIntent);
						
						/******************************************************
						 * Sender Enabled - Select the Jewellery Ring
						 *****************************************************/
	
						Rect displayRectangle = new Rect();
						Window window = self.getWindow();
						window.getDecorView().getWindowVisibleDisplayFrame(
								displayRectangle);
	
						LayoutInflater inflater = (LayoutInflater) self
								.getSystemService(LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(
								R.layout.dialog_sender_select_jewellery,
								null);
	
						// Makes the dialog content at least 90% of the visible window width; for
						// example, a 1080-pixel frame gives (int)(1080 * 0.9f) = 972.
						layout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
	
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								self);
						alertDialogBuilder.setView(layout);
						alertDialogBuilder.setTitle("Select Jewellery");
	
						Spinner mySpinner = (Spinner) layout
								.findViewById(R.id.newSenderJewellerySelectSpin);
	
						JewelleryModel database = new JewelleryModel(self);
						database.open();
						Cursor c = database.findAll();
						mySpinner
								.setAdapter(new SenderJewelleryAdaptor(self, c, 0));
						// The cursor c is left open for the spinner's adapter here and is only
						// closed in the OK handler, after the choice has been saved.
						database.close();
						final Spinner mySpinnerFin = mySpinner;
						alertDialogBuilder
								.setCancelable(false)
								.setPositiveButton(
										"OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
												SenderJewelleryModel sjmDb = new SenderJewelleryModel(self);
												sjmDb.open();
	
												// The selected row's sub_text_seen view carries the
												// jewellery's row id and NFC id as view tags; both
												// values are read from there rather than from the
												// cursor.
												TextView tv = ((TextView) mySpinnerFin
														.getSelectedView()
														.findViewById(R.id.sub_text_seen));
	
												// The row id tag is stored as an Integer and is
												// widened to long for the database call and the
												// intent extra.
												Integer jewelleryIdInt = (Integer) tv.getTag(R.id.id_jewellery_rowid);
												long jewelleryId = jewelleryIdInt.longValue();
												
												String nfcid = (String) tv.getTag(R.id.id_jewellery_nfcid);
												
												el.LogDebug("STRING HERE SHOULD BE RIGHT (NewSenderActivity) - "+tv.getText().toString());
												el.LogDebug("ID OF PARENT VIEWS JEWELLERY == "+ tv.getTag(R.id.id_jewellery_rowid));
												el.LogDebug("NFC ID OF PARENT VIEWS JEWELLERY == "+ tv.getTag(R.id.id_jewellery_nfcid));
												
												el.LogDebug("SENDER NICKNAME == "+senderNickname);	
												
												// Saves the link between the chosen jewellery, given
												// by its row id and NFC id, and the sender's
												// nickname.
												sjmDb.create(jewelleryId, nfcid, senderNickname);
												sjmDb.close();
												c.close();
												
												// With launch set, the progress dialog is replaced
												// by a new one and getMessageTask carries on to the
												// scan screen; otherwise the screen closes once the
												// link is saved.
												if(launch){
													el.LogDebug("");
													enablingDialog.dismiss();
													enablingDialog = ProgressDialog.show(self, "","Connecting sender to jewellery...", true);
													new getMessageTask(jewelleryId, nfcid, senderNickname).execute("");
												} else {
													enablingDialog.dismiss();
													self.finish();
												}
											}
										});
	
						AlertDialog nsjDialog = alertDialogBuilder.create();
						nsjDialog.show();
	
					} // AUTHORISE ELSE CLOSE
					
			} catch (Exception e) {
				el.LogException(e);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		el.LogDebug("onActivityResult()");

		// 111 is the request code getMessageTask uses when it starts NewSenderScanActivity.
		if (requestCode == 111) {
			el.LogDebug("requestCode == 111");

			if (resultCode == RESULT_OK) {
				el.LogDebug("Jewellery was matched");
	
				Intent viewMessageIntent = new Intent(getBaseContext(), ViewMessageActivityV2.class);
				startActivity(viewMessageIntent);
				finish();
			}
			// Result codes other than OK and CANCELED leave the activity open.
			if (resultCode == RESULT_CANCELED) {
				el.LogDebug("Intent returned RESULT_CANCELED");
				finish();
			}
		}
	}
	
	/**
	 * Calls CommonUtilities.displayServiceMessage off the UI thread, then on the UI thread opens
	 * the scan screen with the jewellery and sender details.
	 */
	private class getMessageTask extends AsyncTask<String, Void, String> {
		private long jewelleryId;
    	private String nfcid;
    	private String senderNickname;
        public getMessageTask(long jid, String nid, String sn){
        	this.jewelleryId = jid;
        	this.nfcid = nid;
        	this.senderNickname = sn;
        }
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
        	
        	CommonUtilities.displayServiceMessage(self, "true", false);
        	
        	return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        	enablingDialog.dismiss();
        	Intent newSenderScanIntent = new Intent(getBaseContext(), NewSenderScanActivity.class);
        	
        	newSenderScanIntent.putExtra("jewelleryId", this.jewelleryId);
        	newSenderScanIntent.putExtra("nfcid", this.nfcid);
        	newSenderScanIntent.putExtra("senderNickname", this.senderNickname);
        	
        	// The result comes back to onActivityResult under request code 111.
        	startActivityForResult(newSenderScanIntent, 111);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            return;
        }
    }

}
