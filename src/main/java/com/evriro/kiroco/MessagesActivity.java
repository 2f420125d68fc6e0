/*
 * Shows a timeline of message bubbles for the jewellery item picked in a spinner. It also lets the
 * user set a photo or nickname for each item. getMessagesTask asks the server for the latest
 * message id and the full message list. If that id differs from the local one, it wipes and
 * refills the local timeline table, then stores a thumbnail per message. updateMessageList then
 * reads the entries for the selected item's senders from that table and posts them to two
 * main-thread Handlers, which inflate bubbles and attach thumbnails. Deleting a message from its
 * context menu calls the server, removes the local row and reruns the whole load. The shared
 * fields counter, frames, clickedMessageId and lastClickedJewelleryId carry state between these
 * callbacks.
 */
package com.evriro.kiroco;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evriro.kiroco.adapters.JewelleryListAdapter;
import com.evriro.kiroco.db.JewelleryModel;
import com.evriro.kiroco.db.SenderJewelleryModel;
import com.evriro.kiroco.util.ImageManipulation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the spinner's selection listener, so every change of selected jewellery rebuilds
 * the timeline through updateMessageList.
 */
public class MessagesActivity extends EsdacActivity implements AdapterView.OnItemSelectedListener {
	// CONSTANTS
	private static final String TAG = "KIROCO";
	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell a camera result
	 * from a gallery pick.
	 */
	private static final int UPDATE_JEWELLERY_TAKE_IMAGE = 200;
	private static final int UPDATE_JEWELLERY_SELECT_IMAGE = 201;
	
	/**
	 * Bubble counter whose parity picks the left or right bubble layout. It is never reset, so the
	 * side of the first bubble in a rebuild depends on how many were drawn before.
	 */
	private int counter = 0;
	private final String deleteMessageText = "Delete Message";
	private String username;
	
	/**
	 * Row id of the jewellery whose edit button was pressed last. It is kept here because
	 * onActivityResult arrives later without any row context.
	 */
	private long lastClickedJewelleryId;
	
	private ArrayList<Map> data;
	private Handler addMessageHandler;
	private Handler addImageHandler;
	
	/**
	 * Set when a bubble's context menu opens and read by onContextItemSelected to know which
	 * message to delete.
	 */
	private String clickedMessageId;
	
	// KIROCO SPECIFIC
	private int THUMBNAIL_SIZE = 300;
	/**
	 * Every other field here is overwritten on each timeline rebuild.
	 */
	private Handler displayMessagesHandler;
	
	
	ProgressDialog loadingDialog;
	ProgressDialog deletingDialog;
	private Activity self;
	/**
	 * Base of every server endpoint used below; each request appends an action path such as
	 * deleteMessage/format/json/.
	 */
	static final String messagesBaseUrl = KirocoProperties.getInstance().apiUrl + "messages/";
	
	TimelineDBHandler db;
	/**
	 * Maps message id to its inflated bubble so addImageHandler can find where a thumbnail
	 * belongs. Entries are overwritten by id, not cleared when views are removed.
	 */
	Map<String, FrameLayout> frames;
	EsdacLogging el;
	
	/**
	 * Menu building and item handling are both delegated to ActionBarUtil.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
	    ActionBarUtil abu = new ActionBarUtil();
	    Menu newMenu = abu.ProcessOnCreateOptionsMenu(menu, this);
	    return super.onCreateOptionsMenu(newMenu); 
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		ActionBarUtil abu = new ActionBarUtil();
	    return abu.ProcessOnOptionItemSelected(item, this);
	}
	
	/**
	 * While FLAG_NOT_TOUCHABLE is set the window ignores all touches, so each disableTouch needs a
	 * matching enableTouch.
	 */
	private void disableTouch()
	{
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}
	private void enableTouch()
	{
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		updateMessageList();
	}

	/**
	 * Rebuilds the timeline for the jewellery currently selected in the spinner. The selected
	 * row's sub_text_seen view must carry the NFC id tag set by the adapter. A null sender cursor
	 * clears the timeline. With no selected row yet (no jewellery, or the spinner not laid out)
	 * nothing is drawn; onItemSelected calls this again once a row is selected.
	 */
	public void updateMessageList()
	{
		Spinner jewellerySelectSpin = (Spinner)findViewById(R.id.jewellerySelectSpin);
		
		el.LogDebug("AN ITEM WAS SELECTED.....");
			
		if(jewellerySelectSpin.getSelectedView() == null) {
			return;
		}
		TextView tv = (TextView)jewellerySelectSpin.getSelectedView().findViewById(R.id.sub_text_seen);
		el.LogDebug("STRING HERE SHOULD BE RIGHT, MAYBE??? - " + tv.getText().toString());
		el.LogDebug("ID OF PARENT VIEWS JEWELLERY == "+tv.getTag(R.id.id_jewellery_rowid));
		el.LogDebug("NFC ID OF PARENT VIEWS JEWELLERY == "+tv.getTag(R.id.id_jewellery_nfcid));
		
		// The model is closed only after loadTimelineFromLocalDb has finished reading the sender
		// cursor, which it does synchronously.
		SenderJewelleryModel sjmDb = new SenderJewelleryModel(MessagesActivity.this);		
		sjmDb.open();
		
		String nfcid = (String)tv.getTag(R.id.id_jewellery_nfcid);
		Cursor sendersCursor = sjmDb.usernameFromNFCID(nfcid);
		
		if(sendersCursor != null) {
			loadTimelineFromLocalDb(sendersCursor);
		}
		else
		{
			final LinearLayout timelineMainLl = (LinearLayout)findViewById(R.id.timelineMainLl);
			
			el.LogDebug("REMOVING ALL VIEWS AS APPARENTLY THERE AREN't ANY MESSAGES.....");
			try {
				// Posted to the UI thread because this method is also called from
				// getMessagesTask.doInBackground; a failure here is only logged.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						timelineMainLl.removeAllViews();
				    }
				});
			}
			catch(Exception e){
				el.LogException(e);
			}
		}
		sjmDb.close();
		
		
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages_new);
				
		self = this;		
		// Local timeline store shared by the loading task, the delete task and the rebuild path.
		db = new TimelineDBHandler(self);
		el = new EsdacLogging("KIROCO");
		
		frames = new HashMap<String, FrameLayout>();
		
		// Falls back to the same default name whether there are no extras at all or no "username"
		// extra.
		if(getIntent().getExtras() != null) {
			if(getIntent().getExtras().getString("username") != null) {
				username = getIntent().getExtras().getString("username");
			}
			else {
				username = "Kiroco Test";
			}
		}
		else {
			username = "Kiroco Test";
		}
		
		el.LogDebug("Starting Messages Activity");
		
		data = new ArrayList<Map>();
		
		// Created here on the main thread, so both handlers run on the main looper. Background
		// code can therefore add views safely by sending them messages.
		addMessageHandler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		    	
		    	String from = msg.getData().getString("from");
		    	String firstDate = msg.getData().getString("date");
		    	String messageBeforeCut = msg.getData().getString("message");
		    	
		    	final String msg_id = msg.getData().getString("msg_id");	
		    	
		    	el.LogDebug("Adding message with ID == " + msg_id);
		    	
		    	int maxMsgLen = 60;
		    	String messageBody = messageBeforeCut;
		    	// Inside this branch the length is over 60, so the substring always takes exactly
		    	// 60 characters. A 75-character message becomes 60 characters plus "...", 63 in
		    	// all.
		    	if(messageBeforeCut.length() > maxMsgLen) {
		    		String messageBodyBefore = messageBeforeCut.substring(0, messageBeforeCut.length() < maxMsgLen ? messageBeforeCut.length() : maxMsgLen);
		    		messageBody = messageBodyBefore + "...";
		    	}
		    	// Keeps only the text before the first space; a value with no space is kept whole.
		    	String date = firstDate.split(" ")[0];
		    		
		    	final LinearLayout mainLl = (LinearLayout)findViewById(R.id.timelineMainLl);
		    	
		    	FrameLayout message;
		    	
		    	// Alternate between left and right aligned message bubbles
		    	if(counter % 2 == 0) {
			    	message = (FrameLayout) LayoutInflater.from(self).inflate(R.layout.message, null); 	
			    	((TextView)message.getChildAt(0)).setText(date);
			    	((TextView)message.getChildAt(1)).setText(messageBody);	    
			    	
			    	// Width and height are given in dp and converted to pixels. At density 2.0
			    	// each bubble is 600 by 200 pixels.
			    	float dp = self.getResources().getDisplayMetrics().density;
			    	
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							(int)(300.0F * dp),
							(int)(100.0F * dp)); 
					
					// Margins are raw pixels. The left bubble sits 10 px from the left edge and
					// the right-hand one 100 px.
					layoutParams.setMargins(10, 10, 0, 10);	
			    	mainLl.addView(message, layoutParams);
			    	
		    	}
		    	else {
		    		message = (FrameLayout) LayoutInflater.from(self).inflate(R.layout.message_right, null); 	
			    	((TextView)message.getChildAt(0)).setText(date);
			    	((TextView)message.getChildAt(1)).setText(messageBody);	    
			    	
			    	float dp = self.getResources().getDisplayMetrics().density;
			    	
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							(int)(300.0F * dp),
							(int)(100.0F * dp)); 
					
					layoutParams.setMargins(100, 10, 10, 10);
			    	
					mainLl.addView(message, layoutParams);
		    	}
		    	
		    	// Registered before any thumbnail message is handled. loadTimelineFromLocalDb
		    	// sends each image message right after its bubble message on the same looper, so
		    	// the lookup in addImageHandler finds this frame.
		    	frames.put(msg_id, message);
					
					// Tapping a bubble opens the full message view for this id with back_quits set
					// to false.
					message.setOnClickListener(new View.OnClickListener() {
				    	public void onClick(View v) {
				    		Intent intent = new Intent();
				    		intent.setClass(self, ViewMessageActivityV2.class);
				    		
				    		intent.putExtra("msg_id", msg_id);
				    		intent.putExtra("back_quits", false);
				    		
				    		startActivity(intent);
				    	}
				    });
					
					registerForContextMenu(message);
					
					message.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
						@Override
						public void onCreateContextMenu(ContextMenu menu, View v,
								ContextMenu.ContextMenuInfo menuInfo) {
							menu.setHeaderTitle("Select The Action");	
							// The item's id is the bubble view's id. onContextItemSelected
							// recognises the entry by its title instead.
							menu.add(0, v.getId(), 0, deleteMessageText);
							
							// The menu item carries no message id, so the id is remembered here
							// for the delete that follows.
							clickedMessageId = msg_id;
						}
					});
			    
				counter++;
		    }
		};
		
		// Sets a decoded thumbnail on the bubble registered under the same id. An id with no entry
		// in frames makes imgFl null here.
		addImageHandler = new Handler() {			
		    @Override
		    public void handleMessage(Message msg) {
		    	final String msgId = msg.getData().getString("msgId");
		    	
		    	el.LogDebug("MESSAGE ID == " + msgId);
		    	
		    	final FrameLayout imgFl = frames.get(msgId);
		    	final Bitmap imgBm = (Bitmap) msg.getData().getParcelable("img");	
		    	
		    	ImageView iv = (ImageView)imgFl.findViewById(R.id.message_image);
		    	iv.setImageBitmap(imgBm);
			}
		};

		Spinner jewellerySelectSpin = (Spinner) this.findViewById(R.id.jewellerySelectSpin);
		// The listener is attached before the adapter is set, so the first selection after
		// updateJewellerySpinner triggers a rebuild.
		jewellerySelectSpin.setOnItemSelectedListener(this);		
		
		updateJewellerySpinner();
		
		// First load of the timeline from the server, with a local fallback.
		new getMessagesTask().execute();
		
		
	}
	
	/**
	 * Reloads the spinner from every jewellery row, for example after an image or nickname change.
	 */
	private void updateJewellerySpinner()
	{
		Spinner mySpinner = (Spinner) findViewById(R.id.jewellerySelectSpin);  
		  
		JewelleryModel database = new JewelleryModel(self);
		database.open();
		// A fresh cursor is queried each time and handed to the new adapter, which uses it for as
		// long as it is shown.
		Cursor c = database.findAll();
		// The adapter being replaced, whose cursor is closed once the new one is shown.
		CursorAdapter oldAdapter = (CursorAdapter) mySpinner.getAdapter();
		
        mySpinner.setAdapter(new JewelleryListAdapter(
				this, // Context.
				c,
				0)
		);
		// The old cursor is closed only after the new adapter is in place, so the spinner never
		// reads a closed cursor.
		if(oldAdapter != null) {
			oldAdapter.getCursor().close();
		}
        
        database.close();
	}
	
	/**
	 * Called from the edit button inside a spinner row. The button's parent is that row, and its
	 * sub_text_seen view carries the row id and NFC id tags.
	 */
	public void jewelleryEditClicked(View v)
	{
		el.LogDebug("+++++++++++++++++ Edit button clicked +++++++++++++++++++++++++");
		
		final View parentView = (View)v.getParent();
		
		TextView tv = (TextView)parentView.findViewById(R.id.sub_text_seen);
		el.LogDebug("STRING HERE SHOULD BE RIGHT, MAYBE??? - " + tv.getText().toString());
		el.LogDebug("ID OF PARENT VIEWS JEWELLERY == "+tv.getTag(R.id.id_jewellery_rowid));
		el.LogDebug("NFC ID OF PARENT VIEWS JEWELLERY == "+tv.getTag(R.id.id_jewellery_nfcid));
		final Integer internalJewelleryID = (Integer)tv.getTag(R.id.id_jewellery_rowid);
		
		// Stored in the field because the camera and gallery choices finish later in
		// onActivityResult, which must know which row to update.
		lastClickedJewelleryId = (Integer)tv.getTag(R.id.id_jewellery_rowid);
		
		
		AlertDialog.Builder menuAleart = new AlertDialog.Builder(self);
 
		String[] menuList= {"Take Photo", "Select From Gallery", "Set Nickname"};
 
		menuAleart.setTitle("Set Image And Nickname");
		
		menuAleart.setItems(menuList, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Option index matches menuList: 0 camera, 1 gallery, 2 nickname. The first two
				// return through onActivityResult; the nickname opens its own dialog now.
				switch (item) {
				case 0:
					Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(takePicture, UPDATE_JEWELLERY_TAKE_IMAGE);
					break;
				case 1:
					Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                       android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(pickPhoto , UPDATE_JEWELLERY_SELECT_IMAGE);
					break;
				case 2:
					setNickname(internalJewelleryID);
					break;
				}

			}

		});
		
		AlertDialog menuDrop = menuAleart.create();
 
		menuDrop.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

	    switch(requestCode) { 
	    case UPDATE_JEWELLERY_TAKE_IMAGE:
	        if(resultCode == RESULT_OK){  
	            // The camera intent was started without an output location, so the image arrives
	            // as the bitmap in the "data" extra.
	            Bitmap thumbnail = (Bitmap) imageReturnedIntent.getExtras().get("data");
	            
	            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	            // JPEG at quality 100; the resulting bytes become the row's stored image.
	            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	            
	            try {
	            	el.LogDebug("ATTEMPTING TO ADD THE CAMERA IMAGE TO THE DB");
	            	
	            	byte[] imageBa = bytes.toByteArray(); 	            
		            JewelleryModel database = new JewelleryModel(self);
		    		database.open();     
		    		
		    		database.updateJewelleryImage(lastClickedJewelleryId, imageBa);
	                
	            	database.close();
	                
	                // Requeried so the spinner row shows the new image. Any failure in this block
	                // is only printed and the spinner is left as it was.
	                updateJewellerySpinner();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        break; 
	    case UPDATE_JEWELLERY_SELECT_IMAGE:
	        if(resultCode == RESULT_OK){  
	            final Uri imageUri = imageReturnedIntent.getData();
	            
	            try {
					// The picked image is read through ImageManipulation.getThumbnail before being
					// compressed and stored like the camera image.
					Bitmap thumbnail = new ImageManipulation(this).getThumbnail(imageUri, 400);
					
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		            
		            el.LogDebug("ATTEMPTING TO ADD THE CAMERA IMAGE TO THE DB");
					byte[] imageBa = bytes.toByteArray();
					
		            JewelleryModel database = new JewelleryModel(self);
		    		database.open();     
		    		
		    		database.updateJewelleryImage(lastClickedJewelleryId, imageBa);
	                
	            	database.close();
	                
	                updateJewellerySpinner();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }

	        break;    
	    }
	}
	
	/**
	 * Asks for a nickname in a dialog and saves it on OK. An empty entry is saved as an empty
	 * nickname, and dismissing the dialog saves nothing.
	 */
	public void setNickname(final int internalJewelleryID) {
		SharedPreferences prefs = getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
		prefs.edit();
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("");
		alert.setMessage("Please enter a nickname to associate with this piece of jewellery");

		// Set an EditText view to get user input 
		final EditText nickNameInput = new EditText(this);
		nickNameInput.setHint("Nickname");
		
		alert.setView(nickNameInput);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String nickname = nickNameInput.getText().toString();
			
			JewelleryModel database = new JewelleryModel(self);
    		database.open();     
    		
    		database.addJewelleryNickname(internalJewelleryID, nickname);
                
        	database.close();
            
            // Refreshes the spinner so the row shows the new nickname.
            updateJewellerySpinner();
		  }
		});

		alert.show();
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		// Only the delete entry is handled. The id comes from clickedMessageId, set when the menu
		// was built, not from the menu info.
		if(item.getTitle() == deleteMessageText)
		{
			el.LogDebug("Deleting Message with ID == " + clickedMessageId);
			
			// This dialog is dismissed by getMessagesTask.onPostExecute, which runs after the
			// delete task restarts the load.
			deletingDialog = ProgressDialog.show(MessagesActivity.this, "", "Deleting Message...", true);
			
			DeleteMessageTask deleteMessageTask = new DeleteMessageTask();
			deleteMessageTask.execute(clickedMessageId);
		}
		
		return true;
	}
	
	/**
	 * Clears the timeline, then sends one bubble message and one thumbnail message per entry to
	 * the main-thread handlers. A null cursor would load every entry; updateMessageList only
	 * passes a non-null one.
	 */
	private void loadTimelineFromLocalDb(Cursor users) {
		
		final LinearLayout timelineMainLl = (LinearLayout)findViewById(R.id.timelineMainLl);
		// Posted first, so from a background thread the clear reaches the main queue before the
		// bubble messages sent below. On the main thread it runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				timelineMainLl.removeAllViews();
		    }
		});
				
		List<TimelineEntry> tes;
		
		if(users == null) {
			tes = db.getAllTimelineEntries();
		}
		else {
			tes = db.getTimelineEntriesForUsers(users);
		}
		
		for (TimelineEntry te : tes) {
			Message conMsg = new Message();
			Bundle conBundle = new Bundle();
	    	
	    	conBundle.putString("date", te.getDate());
	    	conBundle.putString("message", te.getMessage());
	    	conBundle.putString("from", te.getFrom());
	    	conBundle.putString("msg_id", te.getMsgId());
	    	
			conMsg.setData(conBundle);    
			addMessageHandler.sendMessage(conMsg);
			
			Message imgConMsg = new Message();	    	
	    	Bundle imgConBundle = new Bundle();
				    	
	    	try {
				// Entries stored by getMessagesTask start with a null thumbnail; for those this
				// line throws, the catch logs it, and the bubble stays without an image.
				Bitmap imgBm = BitmapFactory.decodeByteArray(te.getThumb() , 0, te.getThumb().length);
				
				imgConBundle.putParcelable("img", imgBm);
				imgConBundle.putString("msgId", te.getMsgId());
				imgConMsg.setData(imgConBundle);    										
				addImageHandler.sendMessage(imgConMsg);
	    	}
			catch(Exception e) {
				el.LogException(e);
			}
			
		}		
	}
	
	/**
	 * True whenever there is an active network entry, whether or not it is connected yet.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;	    
	}
	
	/**
	 * Posts a delete for one message id, then reloads the whole timeline from the server.
	 */
	private class DeleteMessageTask extends AsyncTask<String, Void, String> {		  
		protected String doInBackground(String... msgIds) {
			String msgId = "";
			
			// Only the last id passed is used; with none, an empty id is sent.
			for(String id : msgIds) {
				msgId = id;
			}
			
			el.LogDebug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ Deleting in async task msg ID : " + msgId);;
			
			final RestClient deleteClient = new RestClient(messagesBaseUrl + "deleteMessage/format/json/");
			
			try {
				deleteClient.addParam("msg_id", msgId);
				deleteClient.execute(RequestMethod.POST);
				
				if(deleteClient.getResponseCode() != 200) {
					runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
				            Toast.makeText(getApplicationContext(), "There was an error deleting your message. Please try again.", Toast.LENGTH_SHORT).show();		            
				        	el.LogDebug("Error deleting message : " + deleteClient.getResponse());
				        }					        
				    });	
				}
				else {
					runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
				            Toast.makeText(getApplicationContext(), "Message Deleted.", Toast.LENGTH_SHORT).show();		            
				        }					        
				    });	
					
					// The local row is removed only when the server answered 200. On failure the
					// reload that follows still runs and shows the server's list.
					db.deleteTimelineEntryById(msgId);
					
				}
			}
			catch(Exception e) {
				runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			            Toast.makeText(getApplicationContext(), "There was an error deleting your message. Please try again.", Toast.LENGTH_SHORT).show();
			        }					        
			    });	
			}
			
			return null;
		}
		
		@Override
        protected void onPostExecute(String result) {
			final LinearLayout mainLl = (LinearLayout)MessagesActivity.this.findViewById(R.id.timelineMainLl);
			mainLl.removeAllViews();	
			new getMessagesTask().execute();
        }
  }

	
	/**
	 * Runs the full load: network check, latest-id query, message list, optional local refill with
	 * thumbnails, then a rebuild from the local table.
	 */
	public class getMessagesTask extends AsyncTask<String, String, JSONArray> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Cancelable, but the cancel listener does nothing, so cancelling only hides the
			// dialog while the task goes on.
			loadingDialog = ProgressDialog.show(MessagesActivity.this, "", "Loading Messages...", true, true, new DialogInterface.OnCancelListener() {					
				@Override
				public void onCancel(DialogInterface dialog) {
					
				}
			});
			
			LinearLayout timelineMainLl = (LinearLayout)findViewById(R.id.timelineMainLl);
			
			timelineMainLl.removeAllViews();
		}
		
		@Override
		protected JSONArray doInBackground(String... url) {
			SharedPreferences prefs = getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
			// The stored phone number identifies the user to the server; it defaults to an empty
			// string when none is saved.
			final String phone_number = prefs.getString("phone_number", "");		
			String latestMsgId = "";
			
			// Offline, the timeline is rebuilt from the local table alone. onPostExecute still
			// runs and dismisses the dialogs.
			if(!isNetworkAvailable()) {
				updateMessageList();
				return null;
			}
			else {
				RestClient latestMessageIdClient = new RestClient(messagesBaseUrl + "latest_message_id_by_mob_no/format/json/");
							
				try {
					latestMessageIdClient.addParam("mob_no", phone_number);			
					latestMessageIdClient.execute(RequestMethod.GET);
					
					// On any failure latestMsgId stays empty. That empty id will not equal a
					// stored id, so the local table is then refilled.
					if(latestMessageIdClient.getResponseCode() != 200) {
						runOnUiThread(new Runnable() {
					        @Override
					        public void run() {
					            Toast.makeText(getApplicationContext(), "There was an error retrieving your messages. Please try again.", Toast.LENGTH_SHORT).show();		 			            
					        }					        
					    });
					}
					else {
						JSONObject response = new JSONObject(latestMessageIdClient.getResponse());
						 
						latestMsgId = response.getString("id");
						el.LogDebug("------------------------------------ Latest message ID from server == " + latestMsgId);
					}
				}
				catch(Exception e) {
					el.LogException(e);
				}
							
				el.LogDebug("URL == " + messagesBaseUrl + "all_messages_by_mob_no/format/json/");
				RestClient client = new RestClient(messagesBaseUrl + "all_messages_by_mob_no/format/json/");
				
				ConnectionDetector cd = new ConnectionDetector(self);
		        
		        // Only warns; the request below is still attempted.
		        if(!cd.isConnectingToInternet()){
		        	runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
				            Toast.makeText(getApplicationContext(), "There was an error retrieving your messages. Please try again.", Toast.LENGTH_SHORT).show();		 			            
				        }					        
				    });
		        }
				
				try {
					client.addParam("mob_no", phone_number);			
					client.execute(RequestMethod.GET);
					
					if(client.getResponseCode() != 200) {
						el.LogDebug("RESPONSE CODE != 200");
						
						runOnUiThread(new Runnable() {
					        @Override
					        public void run() {
					            Toast.makeText(getApplicationContext(), "There was an error retrieving your messages. Please try again.", Toast.LENGTH_SHORT).show();		            
					        	
					        }					        
					    });
						
					}
					else {
						// Each element must have date_created, message, message_from and msg_id. A
						// missing key throws into the outer catch, which shows the error toast.
						JSONArray messages = new JSONArray(client.getResponse());
						el.LogDebug("ALL MESSAGES RESPONSE == " + client.getResponse());
						
						String localLatestMsgId;
						
						try {
							localLatestMsgId = db.getLatestMessageId();
						}
						catch(Exception e) {
							el.LogDebug("EXCEPTION GETTING THE LATEST MESSAGED ID");
							localLatestMsgId = "No Messages";
						}
						
						// Refill when the server's latest id differs from the local one, or when
						// no local id could be read. If both match, the local table is reused as
						// is.
						if(!localLatestMsgId.equals(latestMsgId) || localLatestMsgId.equals("No Messages")) {
							el.LogDebug("DO NEED TO REFRESH THE DATA-------------------------------------------------------------");
							el.LogDebug("latestMsgId == " + latestMsgId + ", localLatestMsgId == " + localLatestMsgId);
							
							////////////////////////////////////////////////////////////////////////////////
							
							try {
								// The table is emptied before refilling. If parsing fails partway
								// through the loop, only the entries added so far remain.
								db.deleteAllTimelineEntries();
							}
							catch(Exception e) {
								el.LogDebug("EXCEPTION THROWN DELETING TIMELINE ENTRIES");
							}
							
							// First pass stores every message with no thumbnail, so the second
							// pass can look each one up by id.
							for (int i = 0; i < messages.length(); i++) {
							
								JSONObject message = messages.getJSONObject(i);
							
								el.LogDebug(message.getString("message"));
								Message conMsg = new Message();
								
								Bundle conBundle = new Bundle();
								conBundle.putString("date", message.getString("date_created"));
								conBundle.putString("message", message.getString("message"));
								conBundle.putString("from", message.getString("message_from"));
								conBundle.putString("msg_id", message.getString("msg_id"));
						    	conMsg.setData(conBundle);
							    	
							    byte[] emptyBa = null;
						    	
						    	TimelineEntry te = new TimelineEntry(message.getString("msg_id"), message.getString("message_from"), message.getString("date_created"), message.getString("message"), emptyBa);
								db.addTimelineEntry(te);
							    	
							    el.LogDebug("Adding message : " + message.getString("message") + ", MESSAGE FROM == " + message.getString("message_from"));
							}
						
							// Second pass makes one thumbnail request per message and writes the
							// PNG bytes into the row stored above. A failure for one message is
							// logged and the loop moves on.
							for (int i = 0; i < messages.length(); i++) {
								JSONObject message = messages.getJSONObject(i);
								final String msgId = message.getString("msg_id");
								RestClient imgClient = new RestClient(messagesBaseUrl + "getMessageImageThumb/format/json/");
								
								try {
									imgClient.addParam("msg_id", msgId);			
									imgClient.execute(RequestMethod.GET);
		
									if(imgClient.getResponseCode() != 200) {	
										el.LogDebug("Error communicating with the REST API, response was : " + imgClient.getResponse());
									}
									else {							
										el.LogDebug("Successfully communicated, response ==  " + imgClient.getResponse());
										JSONObject imgJSO = new JSONObject(imgClient.getResponse());
										el.LogDebug("Successfully communicated, img path ==  " + imgJSO.getString("imgThumbPath"));
		
										Message imgConMsg = new Message();	    	
								    	Bundle imgConBundle = new Bundle();

								    	// A null bitmap from a failed download makes compress
								    	// throw, so that message keeps its null thumbnail.
								    	Bitmap imgBm = getBitmapFromURL(imgJSO.getString("imgThumbPath"));
								    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
								    	imgBm.compress(Bitmap.CompressFormat.PNG, 100, stream);
								    	byte[] imgBa = stream.toByteArray();
				
								    	TimelineEntry te = db.getTimelineEntry(msgId);
								    	te.setThumb(imgBa);
								    	db.updateTimelineEntry(te);
				    			
										imgConBundle.putParcelable("img", imgBm);
										el.LogDebug("Message ID inside thingy == " + msgId);
										imgConBundle.putString("msgId", msgId);
										imgConMsg.setData(imgConBundle);    										
									}
								}
									catch(Exception e) {
										el.LogException(e);
							    	}			
								
							}	
	
							// The timeline is drawn only once every thumbnail request has
							// finished.
							updateMessageList();
						}
						else {
							el.LogDebug("DON'T NEED TO REFRESH THE DATA-------------------------------------------------------------");
							updateMessageList();
						}
					}
				}
				catch(Exception e) {	    	
			    	e.printStackTrace();
			    	runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
				            Toast.makeText(getApplicationContext(), "There was an error retrieving your messages. Please try again.", Toast.LENGTH_SHORT).show();
				        }
				    });
			    }
				return new JSONArray();
			}
		}
		
		/**
		 * Downloads and decodes an image; returns null on an I/O error, or when the data is not a
		 * decodable image.
		 */
		public Bitmap getBitmapFromURL(String src) {
			Bitmap bitmap;

		    try {
		        URL url = new URL(src);
		        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		        connection.setDoInput(true);
		        connection.connect();
		        InputStream input = connection.getInputStream();
		        bitmap = BitmapFactory.decodeStream(input);
		        input.close();
		        connection.disconnect();
			}
			
			catch (IOException e) {
				e.printStackTrace();
				bitmap = null;
			}
		    
		    return bitmap;
		}
		
		@Override
	    protected void onPostExecute(JSONArray ja) {
			// Shifts the bubble parity once per load, so the next rebuild may start on the other
			// side.
			counter++;
			
			// Closes whichever dialogs are open, including the one opened for a delete.
			if(loadingDialog != null)
				if(loadingDialog.isShowing())
					loadingDialog.dismiss();
			
			if(deletingDialog != null)
				if(deletingDialog.isShowing())
					deletingDialog.dismiss();
			
		}
		
		
		/**
		 * Reads the whole stream in 1024-byte chunks until read returns -1. A 2500-byte stream
		 * takes reads of 1024, 1024 and 452 bytes. The stream is left open for the caller.
		 */
		public byte[] getBytes(InputStream inputStream) throws IOException {
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];

			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, len);
			}
			return byteBuffer.toByteArray();
		}
		
	
	}    
}
