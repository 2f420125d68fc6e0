package com.evriro.kiroco.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evriro.kiroco.ActionBarUtil;
import com.evriro.kiroco.ConnectionDetector;
import com.evriro.kiroco.EsdacLogging;
import com.evriro.kiroco.KirocoProperties;
import com.evriro.kiroco.R;
import com.evriro.kiroco.RequestMethod;
import com.evriro.kiroco.RestClient;
import com.evriro.kiroco.StretchVideoView;
import com.evriro.kiroco.adapters.JewelleryListNoEditAdapter;
import com.evriro.kiroco.adapters.TreasureChestTimelineAdapter;
import com.evriro.kiroco.db.JewelleryModel;
import com.evriro.kiroco.db.SafeModel;

/**
 * Shows the locally stored messages for one NFC ID. Picking a different jewellery item only
 * changes the timeline after the matching tag has been tapped in
 * TreasureChestTimelineScanActivity.
 */
public class TreasureChestTimelineActivity extends Activity implements AdapterView.OnItemSelectedListener {
	
	private static final String TAG = "KIROCO";
	private Activity self;
	private String currentNfcid;
	/**
	 * Request code for the scan activity, matched again in onActivityResult.
	 */
	final static int CHECK_JEWELLERY_NFCID = 1;
	TreasureChestTimelineAdapter tcta;
	Handler updateCursorHandler;
	SpinnerInteractionListener listener;
	EsdacLogging el;
	
	/**
	 * Built once, when the class loads, from the API URL in KirocoProperties at that moment.
	 */
	static final String messagesBaseUrl = KirocoProperties.getInstance().apiUrl + "messages/";
	
	
	/**
	 * Create the activity, extract the NFC ID that was passed in from the 
	 * intent, and setup the UI interaction listeners
	 *
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treasure_chest_timeline);  
        showAnimation();
        
        el = new EsdacLogging(TAG);
        
        self = this;
        
        //Views
        Spinner jewellerySelectSpin = (Spinner)findViewById(R.id.jewellerySelectSpin);
        final ListView tcTimelineListviewLV = (ListView)findViewById(R.id.tcTimelineListview);
        
        //Spinner Interaction listener
        listener = new SpinnerInteractionListener();         
        jewellerySelectSpin.setOnTouchListener(listener);	    
        jewellerySelectSpin.setOnItemSelectedListener(listener);
        
        //currentNfcid
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras(); 
            if(extras == null) {            	
            	currentNfcid= null;               
            } else {
            	currentNfcid = extras.getString("nfcid");
            }
        } else {
			currentNfcid = (String) savedInstanceState.getSerializable("nfcid");
		}
        
        el.LogDebug("Current NFCID == " + currentNfcid);       

        //Setup add button listener        
        final Button tcTimelineAddBut = (Button) findViewById(R.id.tcTimelineAddBut);
        tcTimelineAddBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),TreasureChestActivity.class);
				el.LogDebug("PASSING NFC ID : " + currentNfcid);
				intent.putExtra("nfcid",
						currentNfcid);
				startActivity(intent);
			}
		});
        
        
        
        //Delete list view item
        tcTimelineListviewLV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View v, int pos,
					long id) {
				
				el.LogDebug("ITEM LONG..... CLICKED");
				
				//Show the confirmation dialog
				AlertDialog alertDialog = new AlertDialog.Builder(self).create();
				alertDialog.setMessage("Do you want to delete this message?");		
				
				// Only the OK button deletes. Dismissing the dialog any other way leaves the
				// message untouched.
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
						
						//Delete the selected message
						TextView messageTV = (TextView)v.findViewById(R.id.tc_image_message);
						// The message ID is kept as the tag of the message TextView, so the list
						// item must have set that tag or this line throws.
						String messageId = (messageTV.getTag().toString());
						
						DeleteMessageTask deleteMessageTask = new DeleteMessageTask();
						deleteMessageTask.execute(messageId);
				   }
				});

				alertDialog.show();				
				
				//Prevent further workflow
				return true;
			}
        	
        });
        
        //Set the item clicked listener
        tcTimelineListviewLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				el.LogDebug("ITEM CLICKED");
				TextView messageTV = (TextView)view.findViewById(R.id.tc_image_message);
				ImageView tcImageThumbIV = (ImageView)view.findViewById(R.id.tc_image_thumb);
				//For list item the ID is stored against the message view as its tag
				//The message type is stored against the thumb image

				String messageId = messageTV.getTag().toString();
				// Any type other than image, sms or note falls through every branch and opens
				// nothing.
				String messageType = tcImageThumbIV.getTag().toString();
				
				el.LogDebug("ID : " + messageId + ", TYPE : " + messageType);
				
				//IMAGE
				if(messageType.equals("image")) {
					Intent newIntent = new Intent();
					newIntent.setClass(self, TreasureChestViewImageActivity.class);
					//Set the current message id
					newIntent.putExtra("messageId", messageId);	
					
					startActivity(newIntent);
				}
				else if(messageType.equals("sms")) {
					Intent newIntent = new Intent();
					newIntent.setClass(self, TreasureChestViewSmsActivity.class);
					//Set the current message id
					newIntent.putExtra("messageId", messageId);	
					
					startActivity(newIntent);
				}
				else if(messageType.equals("note")) {
					Intent newIntent = new Intent();
					newIntent.setClass(self, TreasureChestViewNoteActivity.class);
					//Set the current message id
					newIntent.putExtra("messageId", messageId);	
					
					startActivity(newIntent);
				}
					
				
			}
		});                           
                
        //Update the spinner
        updateJewellerySpinner();
        //Set the current item based of the passed in NFC ID
        SetJewellerySpinnerByNfcid(jewellerySelectSpin, currentNfcid);
        
        //Update the ListView        
        updateSafeTimeline();
        //Create the handler for when the delete task returns
        updateCursorHandler = new Handler()
        {   
            // This handler is created in onCreate on the UI thread. That lets DeleteMessageTask
            // post to it from its background thread. A delete can only start from a long click,
            // which comes after onCreate, so the handler is always assigned by then.
            @Override
            public void handleMessage(Message msg)
            {
            	// Update UI - runs on the UI thread, not the background thread.
            	SafeModel safeDb = new SafeModel(getApplicationContext());
				safeDb.open();
				// Re-queries with whatever currentNfcid holds when the message arrives, which may
				// differ from the ID shown when the delete started.
				Cursor newSafeCursor = safeDb.findByNfcId(currentNfcid);
				
            	// swapCursor hands back the old cursor without closing it, so it is closed here.
            	// changeCursor closes the old one.
            	if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD)
            		tcta.swapCursor(newSafeCursor).close();
            	else
            		tcta.changeCursor(newSafeCursor);					
            	
				//Notify the listview adapter that the data has been changed
				tcta.notifyDataSetChanged();
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("nfcid", currentNfcid);
    }
    
    /**
     * Display the intro animation using a StretchVideoView
     */
	private void showAnimation() {
		
		RelativeLayout mainRl = (RelativeLayout)findViewById(R.id.tcTimelineMainRL);
		//Intro Video while the rest of the process carries on in the background
		final StretchVideoView animVV = new StretchVideoView(this);
		
		RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(
						   RelativeLayout.LayoutParams.MATCH_PARENT,
						   RelativeLayout.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);	

		animVV.setLayoutParams(params);
		
		Uri video = Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.timelinebg);
		animVV.setVideoURI(video);
		mainRl.addView(animVV);
		// Keeps the intro video above the list until it completes and is hidden.
		animVV.bringToFront();
		animVV.start();
		
		ConnectionDetector cd = new ConnectionDetector(this);
		cd.isConnectingToInternet();
		
		animVV.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer vmp) {
				//The intro has finished so hide the video view
				animVV.setVisibility(View.GONE);
			}
			
		});
		
	}

	/**
	 * Captures the response from the NFC ID check and validates the tapped ID is same as the selected jewellery item id
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as leaving the scan screen without tapping, changes neither
		// currentNfcid nor the spinner. The spinner stays on the newly picked item.
		if (requestCode == CHECK_JEWELLERY_NFCID ) {
			if ( resultCode == RESULT_OK ){
				// The scan activity always puts these extras when it returns RESULT_OK. Whether
				// the tag matched is carried in "valid", not in the result code.
				Bundle res = data.getExtras();
				String testedNfcid = res.getString("testedNfcid");
				boolean valid = res.getBoolean("valid");
				
				if(valid) {
					//Set the currentNfcid...Spinner will already have been set
					currentNfcid = testedNfcid;
					
					//Update the timeline
					updateSafeTimeline();
					
				} else {
					//Keep the Spinner on the same item
					Spinner jewellerySelectSpin = (Spinner)findViewById(R.id.jewellerySelectSpin);
					// Moves the spinner back to the previous ID. userSelect is false here, so this
					// selection does not start another scan.
					SetJewellerySpinnerByNfcid(jewellerySelectSpin, currentNfcid);
					
					Toast to = Toast.makeText(this, "The jewellery scanned does not match the piece picked from the list", Toast.LENGTH_LONG);
					to.show();
				}				
			}			
		}			
	}    
	
    
    /**
     * onCreate also calls updateSafeTimeline, so the first launch posts two rebuilds. Returning
     * from the add or view screens refreshes the list here.
     */
    public void onResume() {
        super.onResume();
        
        //Update UI to show any new messages
        updateSafeTimeline();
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
    
	/**
	 * Update the timeline with messages from the local db relating to the current NFC ID
	 */
	private void updateSafeTimeline() {
		
			try {
				// Posting defers the query and adapter build until the current UI-thread work has
				// finished. The catch only covers posting. Exceptions thrown inside run() happen
				// later and are not caught here.
				new Handler().post(new Runnable() {
		
					@Override
					public void run() {
						ListView tcTimelineLV = (ListView)findViewById(R.id.tcTimelineListview);
			
						SafeModel safeDb = new SafeModel(self);
						safeDb.open();
						Cursor safeCursor = safeDb.findByNfcId(currentNfcid);
			
						el.LogDebug("CURSOR COUNT == " + safeCursor.getCount());	
						
						
						// tcta is replaced on every refresh. The delete handler swaps the cursor
						// on whichever adapter was assigned last. The replaced adapter's cursor
						// is closed once the list no longer shows it.
						Cursor oldCursor = tcta == null ? null : tcta.getCursor();
						tcta = new TreasureChestTimelineAdapter(self, safeCursor, 0);
			
						tcTimelineLV.setAdapter(tcta);
						if (oldCursor != null)
							oldCursor.close();

					}});
				
			} catch(Exception e) {
				el.LogException(e);
			}		
			
		
	}    
    
	public class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

	    /**
	     * This flag is set only by a real touch. Selections made from code (the initial selection,
	     * SetJewellerySpinnerByNfcid) therefore never open the scan screen.
	     */
	    boolean userSelect = false;

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	el.LogDebug("SPINNER TOUCH");
	        userSelect = true;
	        // Returning false lets the spinner still handle the touch and open its dropdown.
	        return false;
	    }

	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	el.LogDebug("BEFORE IF STATEMENT IN ITEM SELECTED");
	        if (userSelect) {
	        	el.LogDebug("AFTER IF STATEMENT IN ITEM SELECTED");
	           	Cursor cursor = (Cursor) parent.getItemAtPosition(pos);
	        	final String cNfcid = cursor.getString(cursor.getColumnIndex("nfcid"));
	        	
	        	//Now show the scan activity and match nfc to item selected
	        	final Intent jewelleryCheckIntent = new Intent(self, TreasureChestTimelineScanActivity.class);
	        	jewelleryCheckIntent.putExtra("nfcid", cNfcid);
	        	
	            startActivityForResult(jewelleryCheckIntent, CHECK_JEWELLERY_NFCID);
	            
	            // Cleared after one scan launch, so the next programmatic selection is ignored
	            // until the user touches the spinner again.
	            userSelect = false;
	        }
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {
	    }
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		listener.onItemSelected(parent, view, pos, id);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}	
	
	/**
	 * Update the jewellery spinner with items from the local db
	 */
    private void updateJewellerySpinner() {       
    	Spinner mySpinner = (Spinner) findViewById(R.id.jewellerySelectSpin);
    	
    	JewelleryModel database = new JewelleryModel(self);
    	database.open();
    	Cursor c = database.findAll();
    	mySpinner.setAdapter(new JewelleryListNoEditAdapter(this, c, 0));
    	
    	database.close();	    	

    }	    
    
	/**
	 * Find and select the spinner item matching the passed in NFC ID
	 * @param spnr
	 * @param nfcid
	 */
    private void SetJewellerySpinnerByNfcid(Spinner spnr, String nfcid) {
    	// updateJewellerySpinner must have set the adapter first, or this cast and getCount fail.
    	JewelleryListNoEditAdapter adapter = (JewelleryListNoEditAdapter)spnr.getAdapter();
    	
		// Stops at the first matching row, so with duplicate IDs the earliest wins. A null or
		// unmatched nfcid leaves the current selection unchanged.
		for (int position = 0;position<adapter.getCount();position++){
			
			Cursor cursor = ((Cursor) adapter.getItem(position));
        	// A row with a null nfcid makes the equals call below throw.
        	String cNfcid = cursor.getString(cursor.getColumnIndex("nfcid"));
			
        	el.LogDebug("PASSED IN NFC ID == " + nfcid + ", CURSOR NFC ID == " + cNfcid);
        	
        	if(cNfcid.equals(nfcid)) {
        		el.LogDebug("Setting Spinner");
				spnr.setSelection(position);
				break;
        	}
					
		}     	
    }
    
    /**
	 * Delete the selected safe message
	 */
	private class DeleteMessageTask extends AsyncTask<String, Void, String> {


		@Override
		protected String doInBackground(String ... msgId) {
			// Only the last argument is used. With no arguments, an empty ID is posted.
			String msg_id = "";
			for(String id : msgId)
				msg_id = id;
			
			el.LogDebug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ Deleting in async task msg ID : " + msg_id);
			
			//Now delete the message on the server
    		final RestClient deleteClient = new RestClient(messagesBaseUrl + "safeMessageDelete/format/json/");

    		try {
    			/* Add Parameters */
    			deleteClient.addParam("msg_id", msg_id);
				
    			deleteClient.execute(RequestMethod.POST);
				
				/* CHECK STATUS CODE FROM SERVER */
    			if (deleteClient.getResponseCode() != 200) {
    				// Toasts must be shown from the UI thread, not from doInBackground.
    				runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						// Toast with the error message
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
    				
    				// The local row is removed only after the server confirms. The handler then
    				// re-queries so the list drops the item.
    				SafeModel db = new SafeModel(getApplicationContext());
    				db.open();
    				db.deleteSafeMessage(msg_id);
    				db.close();
    				//Update the ListView and Message count
    				updateCursorHandler.sendEmptyMessage(0);
    			}
			} catch (Exception e) {
					el.LogException(e);
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Toast with the error message
							Toast.makeText(getApplicationContext(), "There was an error deleting your message. Please try again.", Toast.LENGTH_SHORT).show();
		
						}
					});
				    			
			}
    				
    		
    		return null;
    	}

		@Override
    	protected void onPostExecute(String result) {		     	
		}
    }    
}
