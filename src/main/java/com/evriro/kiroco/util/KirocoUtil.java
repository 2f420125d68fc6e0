/*
 * Shows the app's dialogs from one Context and runs the flow that follows registering jewellery.
 * addNewJewelleryNickname asks for a nickname and saves it through JewelleryModel. It then reads
 * every pending new sender into a list of JSON strings, empties that table and opens
 * NewSenderActivity with the list. When no senders are pending, it can instead offer the self-send
 * message dialog. The remaining members show one-button notices, start SendersService and copy an
 * InputStream to a file.
 */
package com.evriro.kiroco.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.evriro.kiroco.EsdacLogging;
import com.evriro.kiroco.NewSenderActivity;
import com.evriro.kiroco.SendersService;
import com.evriro.kiroco.activities.SelfSendMessageActivity;
import com.evriro.kiroco.db.JewelleryModel;
import com.evriro.kiroco.db.PendingNewSendersModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class KirocoUtil {
	
	/**
	 * Every dialog, intent, service start and database model in this class is built from this
	 * context.
	 */
	Context ctx;
	EsdacLogging el;
	
	private static final String TAG = "KIROCO";
	
	public KirocoUtil(Context c) {
		ctx = c;
		el = new EsdacLogging(TAG);
	}
	
	/**
	 * Takes the jewellery row id to label, plus flags that decide whether the senders service
	 * starts and whether the self-send offer may appear.
	 */
	public void addNewJewelleryNickname(final long dbid, final boolean startSendersServiceFlag, final boolean showSelfSendMessagePopup) {
		
		final Context fCtx = ctx;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(fCtx);

		alert.setTitle("");
		alert.setMessage("Please enter a nickname to associate with this piece of jewellery");

		// Set an EditText view to get user input 
		final EditText nickNameInput = new EditText(fCtx);
		nickNameInput.setHint("Nickname");
		
		alert.setView(nickNameInput);

		// All the work happens in this OK handler. alert.show returns at once, so this method
		// returns before the user has typed anything.
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Start the senders service aswell after the user has entered a nickname
			if (startSendersServiceFlag) {
				// The service starts before the nickname is saved, whatever the nickname is.
				startSendersService();
			}
			// Blank input is saved as an empty string; nothing is checked.
			String nickname = nickNameInput.getText().toString();
			JewelleryModel database = new JewelleryModel(fCtx);
			database.open();
			database.addJewelleryNickname(dbid, nickname);
			database.close();
			
			// Check the pending new senders table
			el.LogDebug("DOING THE DB CHECK");
			// Pending senders are checked only after the nickname has been stored and its model
			// closed.
			PendingNewSendersModel pnsdb = new PendingNewSendersModel(fCtx);
			pnsdb.open();
			
			// If there are records..
			int count = pnsdb.count();
			el.LogDebug("PNSDB COUNT == " + count);
			if (count > 0) {
				// Collect each pending sender as a JSON string for the new sender screen
				Cursor cursor = pnsdb.findAll();
				ArrayList<String> senders = new ArrayList<String>();
				if (cursor == null) {
					el.LogDebug("CURSOR == NULL...........................");
				}
				if (cursor != null) {
					el.LogDebug("BEFORE MOVE TO FIRST IN CURSOR");
					if (cursor.moveToFirst()) {
						el.LogDebug("AFTER MOVE TO FIRST IN CURSOR");
						do {
							el.LogDebug("IN THE DO-WHILE LOOP");
							// Columns are looked up by name on each row, and sender_id is read as
							// an int.
							String senderUsername = cursor.getString(cursor.getColumnIndex("sender_username"));
							int senderId = cursor.getInt(cursor.getColumnIndex("sender_id"));
							el.LogDebug("Adding user with username " + senderUsername + " to senders array list");
							try {
								JSONObject sender = new JSONObject();
								sender.put("sender_username", senderUsername);
								sender.put("sender_id", senderId);
								// For example, username "ann" with id 3 becomes
								// {"sender_username":"ann","sender_id":3}. If building one entry
								// throws, only that sender is skipped and the loop goes on.
								senders.add(sender.toString());
							} catch (Exception e) {
								el.LogException(e);
							}
						} while(cursor.moveToNext());
					}
					cursor.close();
				}
				
				// Truncate the new senders table
				pnsdb.truncate();
				
				// By this point the pending table has already been truncated, so the list in the
				// extra is the only copy of those senders. NEW_TASK allows the launch from a
				// non-activity context, and REORDER_TO_FRONT brings a running NewSenderActivity
				// forward instead of stacking a new one.
				Intent intent = new Intent(fCtx, NewSenderActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("senders", senders);
				intent.putExtra("launch", true);
				ctx.startActivity(intent);
			} else {
				// No new senders
				if (showSelfSendMessagePopup) {
					// The self-send offer appears only when no senders were pending and the caller
					// asked for it.
					showSelfSendMessagePopup();
				}
			}
			// The pending-senders model is closed on both branches.
			pnsdb.close();
			
		}
		});

		// Display the AlertDialog
		alert.show();
	}
	
	private void startSendersService() {
		el.LogDebug("STARTING SENDERS SERVICE!__!__!__!__ -- TEST STRING");
		// A failure to start the service is logged and swallowed, so saving the nickname still
		// goes ahead.
		try {
	    	Intent sendersServiceIntent = new Intent(ctx, SendersService.class);
	    	sendersServiceIntent.putExtra("runOnce", false);
	    	ctx.startService(sendersServiceIntent);
    	} catch (Exception e) {
        	el.LogException(e);
        }
	}
	
	/**
	 * This notice and the others like it have a single neutral button whose only action is to
	 * dismiss.
	 */
	public void showMobileNumberPopup() {
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
		alertDialog.setMessage("Do not include country codes or prefix's, such as: +44, 1, #, *,  or any other symbols other than the actual 7-11 digit phone number");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
	
	public void showNoReceiversPopup() {
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
		alertDialog.setMessage("You haven't yet set up anyone to send messages to. Enter the details of the person you are sending a message to here.");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
	
	public void showNoJewelleryPopup() {
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
		alertDialog.setMessage("You haven't registered any jewellery yet. You can do that here.");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
	
	public void showInternetRequiredPopup() {
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
		alertDialog.setMessage("You need to have an internet connection or wifi to register with Kiroco");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
	
	public void showSelfSendMessagePopup () {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// setCancelable(false) stops back-press from dismissing the dialog, so the user must
		// choose Yes or No. Yes starts the activity without FLAG_ACTIVITY_NEW_TASK, unlike the
		// nickname flow.
		builder.setMessage("Would you like to put a message on to your jewellery now?")
		.setCancelable(false)
		.setPositiveButton("Yes Please", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(ctx, SelfSendMessageActivity.class);
				ctx.startActivity(intent);
			}
		})
		.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void showNoMessagePopup() {
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
		alertDialog.setMessage("Please enter a message to send");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
	
	/**
	 * Copies the stream to the given path in 1024-byte chunks. It returns the File on success or
	 * null after an IOException.
	 */
	public File createFileFromInputStream(InputStream inputStream, String path) {

		try {
			File f = new File(path);
			f.setWritable(true, false);
			OutputStream outputStream = new FileOutputStream(f);
			byte buffer[] = new byte[1024];
			int length = 0;

			// read returns -1 at end of stream, which ends the loop because of the > 0 test.
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}

			outputStream.close();
			// The caller's input stream is closed here too, so it cannot be reused after a
			// successful copy.
			inputStream.close();

			return f;
		} catch (IOException e) {
			//Logging exception
			System.out.println("error in creating a file");
			e.printStackTrace();
		}

		// A null return means the copy failed, and a partly written file may already exist at the
		// path.
		return null;
	}

}
