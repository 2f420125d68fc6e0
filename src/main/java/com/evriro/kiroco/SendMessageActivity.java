/*
 * Lets the user write a message of at most 140 characters, pick a recipient from a spinner filled
 * by the messages web service, optionally attach a gallery photo, a camera photo or a recorded
 * video, and post it all as one multipart request. onCreate starts ReceiverInfoTask to load
 * recipients. onActivityResult records the attachment in outputFileUri or vidFile and sets the
 * containsImage/containsVideo flags, which SendMessageTask reads later to build the request.
 * SentMessagesTask fetches past messages and passes the raw JSON to sentMessagesHandler, which
 * builds a list dialog on the main thread. Adding jewellery goes through
 * SenderAddJewelleryActivity under the ADD_JEWELLERY request code, and the recipient list is
 * reloaded after it succeeds.
 */
package com.evriro.kiroco;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evriro.kiroco.adapters.SentMessagesAdapter;
import com.evriro.kiroco.util.KirocoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendMessageActivity extends Activity {
	
	/**
	 * Request codes passed to startActivityForResult. onActivityResult switches on them, so each
	 * value must stay distinct.
	 */
	private static final int SELECT_PHOTO = 100;
	private static final int TAKE_PHOTO = 101;
	private static final int TAKE_VIDEO = 102;
	private static final int ADD_JEWELLERY = 103;
	private static final int IMAGE_ATTACHED = 0;
	private static final int VIDEO_ATTACHED = 1;
	EsdacLogging el;
	byte[] mediaFile = null;
	InputStream fileStream = null;
	File vidFile = null;
	/**
	 * File URI of the image to upload. It is set by takeImageButClicked and by both photo results,
	 * then read by resizeAndSave, rotate and SendMessageTask.
	 */
	private Uri outputFileUri;
	private Activity self;
	private Handler sentMessagesHandler;
	private String fromIntent;
	File f;
	ProgressDialog loadingDialog;
	ProgressDialog smLoadingDialog;
	File photoFile;
	/**
	 * Number of recipients from the last successful ReceiverInfoTask. When it is zero, cancelling
	 * the add-jewellery screen closes this activity.
	 */
	int receiverCount = 0;
	/**
	 * Cleared while SendMessageTask runs so that onBackPressed ignores the back key. It is
	 * restored only on failure, because a successful send finishes the activity.
	 */
	boolean backButtonEnabled = true;
	
	/**
	 * onActivityResult sets at most one of these at a time, and both false means a text-only
	 * message. They decide the contains_video/contains_image fields and which file goes into the
	 * userfile part.
	 */
	private boolean containsVideo = false;
	private boolean containsImage = false;
	
	/**
	 * Shared base for all three endpoints. Each task appends its own action path, for example
	 * "sendMessage/format/json/".
	 */
	static final String messagesBaseUrl = KirocoProperties.getInstance().apiUrl + "messages/";

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu handling is delegated to ActionBarUtil, whose return value tells Android whether
		// the item was consumed.
		ActionBarUtil abu = new ActionBarUtil();
		return abu.ProcessOnOptionItemSelected(item, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_message_new);
		
		el = new EsdacLogging("KIROCO");
		
		self = this;
		
		// The LengthFilter caps input at 140 characters, the same limit the character counter
		// below subtracts from.
		EditText messageET = (EditText)findViewById(R.id.smMessageET);
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(140);
		messageET.setFilters(filterArray);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			fromIntent = extras.getString("fromIntent");
			el.LogDebug("fromIntent == " + fromIntent);
		}
		else
		{
			fromIntent = "";
		}
		
		// fromIntent picks an optional first step. "senderRegister" opens the add-jewellery screen
		// straight away, and "registerJewellery" uses the dbid and firstPieceOfJewellery extras.
		// Any other value, including "" when there were no extras, does neither.
		if(fromIntent.equals("senderRegister"))
		{
			Intent i = new Intent(this, SenderAddJewelleryActivity.class);
			startActivityForResult(i, ADD_JEWELLERY);
		}
		else if(fromIntent.equals("registerJewellery"))
		{
			KirocoUtil ku = new KirocoUtil(this);
			// extras is non-null in this branch, because fromIntent is only "" when no extras were
			// supplied.
			long dbid = extras.getLong("dbid");
			boolean showSelfSendMessagePopup = extras.getBoolean("firstPieceOfJewellery", false);
			ku.addNewJewelleryNickname(dbid, true, showSelfSendMessagePopup);
		}
		
		// Get receiver info from web service and populate spinner data.
		loadingDialog = ProgressDialog.show(self, "", "Retrieving Kiroco Account Information...", false);
		// Recipients load in the background. ReceiverInfoTask.onPostExecute fills the spinner and
		// dismisses loadingDialog.
		new ReceiverInfoTask().execute("",null,"");
		
		final TextView mTextView = (TextView) findViewById(R.id.smCharCountTV);
		TextWatcher mTextEditorWatcher = new TextWatcher() {
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		        }

		        public void onTextChanged(CharSequence s, int start, int before, int count) {
		           
		        	// Worked example: 135 typed characters leave 5, which is under 10, so the
		        	// counter turns red. 125 leave 15, which turns it orange. 100 leave 40, which
		        	// keeps it black.
		        	int remainingChars = (140 - (s.length()));
		        	if(remainingChars < 10) {
		        		mTextView.setTextColor(Color.parseColor("#ff0000"));
		        	}
		        	else if(remainingChars < 20) {
		        		mTextView.setTextColor(Color.parseColor("#ff9900"));
		        	}
		        	else {
		        		mTextView.setTextColor(Color.parseColor("#000000"));
		        	}
		        	mTextView.setText(remainingChars + " Characters Remaining");
		        }

		        public void afterTextChanged(Editable s) {
		        }
		};
		messageET.addTextChangedListener(mTextEditorWatcher);
		
		// The Handler is created on the main thread inside onCreate, so handleMessage runs on the
		// UI thread even though SentMessagesTask sends from doInBackground. That is why the dialog
		// is built here and not in the task.
		sentMessagesHandler = new Handler()
        {
        	private boolean boolFromString(String input)
            {
        		// Only the exact string "0" gives false. "1", "true" or any other text counts as
        		// true.
        		if(input.equals("0")) {
            		return false;
            	}
            	else {
            		return true;
            	}
            }
        	
			@Override
            public void handleMessage( Message msg )
            {
				List<SentMessagesListData> smld = new ArrayList<SentMessagesListData>();
				
				// This key must match the "sent_messages" key that SentMessagesTask puts in the
				// Bundle.
				String sentMessagesString = msg.getData().getString("sent_messages");
				try
				{
					JSONArray sentMessages = new JSONArray(sentMessagesString);
					for(int i = 0 ; i < sentMessages.length(); i++)
					{
						JSONObject sentMessage = sentMessages.getJSONObject(i);
						boolean read = boolFromString(sentMessage.getString("read"));
						boolean containsImage = boolFromString(sentMessage.getString("contains_image"));
						// Each JSON object must carry id, read, contains_image, image_url and
						// message. A missing key makes getString throw, the catch below logs it,
						// and no dialog is shown.
						SentMessagesListData sm = new SentMessagesListData(sentMessage.getString("id"),read,containsImage,sentMessage.getString("image_url"),sentMessage.getString("message"));
						smld.add(sm);
					}	
				
					final Dialog smDialog = new Dialog(SendMessageActivity.this);
				   
				   
					final SentMessagesAdapter dataAdapter = new SentMessagesAdapter(self, smld);
					
					
					// Sizes the dialog layout to at least 90% of the visible window frame. For
					// example, a 720x1184 frame gives a minimum of 648x1065.
					Rect displayRectangle = new Rect();
					Window window = self.getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
				    LayoutInflater inflater = (LayoutInflater) self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				    View layout = inflater.inflate(R.layout.dialog_sent_messages, null);
				    layout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
				    layout.setMinimumHeight((int)(displayRectangle.height() * 0.9f));
				   
					smDialog.setContentView(layout);
					smDialog.setTitle("Sent Messages");
	 					
					ListView smListView = (ListView)smDialog.findViewById(R.id.sentMessagesDialogList);
					smListView.setAdapter(dataAdapter);									
														   
					smDialog.show();
				}	
				catch(Exception e)
				{
					el.LogException(e);
				}
				
            
        	}
        };
	}
	
	/**
	 * Opens the same add-jewellery flow as the "senderRegister" start. The result comes back in
	 * the ADD_JEWELLERY case of onActivityResult.
	 */
	public void registerNewJewelleryButClicked(View v)
	{
		Intent i = new Intent(this, SenderAddJewelleryActivity.class);
		startActivityForResult(i, ADD_JEWELLERY);
	}
	
	public void sentMessagesButClicked(View v)
	{
		// SentMessagesTask.onPostExecute dismisses this dialog. The list itself appears through
		// sentMessagesHandler.
		smLoadingDialog = ProgressDialog.show(self, "", "Retrieving Your Sent Messages...", true);
		new SentMessagesTask().execute("",null,"");
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		ActionBarUtil abu = new ActionBarUtil();
		menu = abu.ProcessOnCreateOptionsMenu(menu, this);
       
		return super.onCreateOptionsMenu(menu);
    }
	
	public void sendMessageClicked(View v)
	{
		EditText smMessageET = (EditText)findViewById(R.id.smMessageET);
		String message = smMessageET.getText().toString();
		
		// An empty message is never sent, even with an attachment. A popup is shown instead.
		if(message.length() > 0)
		{		
			loadingDialog = ProgressDialog.show(self, "", "Sending Message...", true);
			// No arguments are needed, because the task reads the spinner, the text field and the
			// attachment fields itself.
			new SendMessageTask().execute("",null,"");
		}
		else {
			KirocoUtil ku = new KirocoUtil(this);
			ku.showNoMessagePopup();
		}
	}
	
	public void pickImageButClicked(View v)
	{
		// ACTION_GET_CONTENT returns a content URI. The SELECT_PHOTO case copies it into a private
		// file before resizing it.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PHOTO);
	}
	
	public void takeImageButClicked(View v)
	{
		// The camera writes to one fixed file in a folder on external storage, so each capture
		// overwrites the previous one. mkdir creates only the last directory level.
		File dir = new File(Environment.getExternalStorageDirectory() + "/Kiroco/");
		if (!dir.exists()) {
			dir.mkdir();
		}
		
		String filename = "kirocopic.jpg";
		photoFile = new File(dir, filename); 
		outputFileUri = Uri.fromFile(photoFile);
		
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		// The capture starts only if some app can handle the intent. Otherwise the tap does
		// nothing.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(takePictureIntent, TAKE_PHOTO);
		}
	}
	
	public void takeVideoButClicked(View v)
	{
		el.LogDebug("Starting custom video capture intent");
		// Video is recorded by the app's own VideoCapture activity rather than the system camera.
		// The TAKE_VIDEO result then points vidFile at a fixed path.
		Intent takeVideoIntent = new Intent(getApplicationContext(), VideoCapture.class);
		startActivityForResult(takeVideoIntent, TAKE_VIDEO);
	}
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1 and returns all bytes at once.
	 * Closing the stream is left to the caller.
	 */
	public byte[] readBytes(InputStream inputStream) throws IOException {
		  ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		  int bufferSize = 1024;
		  byte[] buffer = new byte[bufferSize];
		  int len = 0;
		  while ((len = inputStream.read(buffer)) != -1) {
		    byteBuffer.write(buffer, 0, len);
		  }
		  return byteBuffer.toByteArray();
	}		
	
	
	/**
	 * Reads the EXIF orientation of the file at outputFileUri and turns the bitmap upright. The
	 * 90, 180 and 270 tags map to those degrees. Any other value, including the mirrored or
	 * undefined orientations, leaves degrees at 0, so the result is an unrotated copy.
	 */
	private Bitmap rotate(String path, Bitmap image)
	{
		int actualOrientation = ExifMetaDataUtil.getExifMetaDataInt(outputFileUri.getPath(), ExifInterface.TAG_ORIENTATION);
		
		// Map the EXIF orientation value to degrees of rotation.
		int degrees = 0;
		switch(actualOrientation) {
	    	case ExifInterface.ORIENTATION_NORMAL:
		    	degrees = 0;
		    	break;
		    case ExifInterface.ORIENTATION_ROTATE_90:
		    	degrees = 90;
		    	break;
		    case ExifInterface.ORIENTATION_ROTATE_180:
		    	degrees = 180;
		    	break;
		    case ExifInterface.ORIENTATION_ROTATE_270:
		    	degrees = 270;
		    	break;
	    }
  		
    	
    	Bitmap scaledRotated = null;
		Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Applies the rotation with filtering enabled. A 90 or 270 degree turn swaps the
        // dimensions, for example 800x600 becomes 600x800.
        scaledRotated = Bitmap.createBitmap(
        		image, 
        		0, 
        		0, 
        		image.getWidth(), 
        		image.getHeight(), 
        		matrix, 
        		true
        );
        
        return scaledRotated;
	}
	
	/**
	 * Shrinks the photo, turns it upright and overwrites the same file. rotate is evaluated before
	 * saveImage runs, so the EXIF tag is read from the original file. Afterwards the orientation
	 * tag is set to normal, because the pixels are already upright and a viewer that honours the
	 * old tag would rotate them again.
	 */
	private void resizeAndSave(String path) throws Exception
	{
		if(outputFileUri != null)
		{
			int actualOrientation = ExifMetaDataUtil.getExifMetaDataInt(outputFileUri.getPath(), ExifInterface.TAG_ORIENTATION);
			ExifMetaDataUtil.getTrueValue(actualOrientation);
			
			int maxWidth = 800; // the height limit is three quarters of it.
			// The height limit is 800 * 0.75 = 600, giving a 4:3 bound of 800x600.
			int resizedHeight = (int)(maxWidth * 0.75);
			Bitmap image = ImageUtility.scale(outputFileUri.getPath(), maxWidth, resizedHeight);
			
			// The JPEG is saved at quality 90 over the same path, so the file later uploaded is
			// the resized one.
			ImageUtility.saveImage(rotate(outputFileUri.getPath(), image), outputFileUri.getPath(), 90, Bitmap.CompressFormat.JPEG);
			ExifMetaDataUtil.setExifMetaData(outputFileUri.getPath(), ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_NORMAL));
		}
	}

	/**
	 * Queries the MediaStore DATA column for the given URI and returns the file path from the
	 * first row.
	 */
	public String getPath(Uri uri) {
        Cursor cursor = null;
        int column_index = 0;
		try {
	        String[] projection = { MediaStore.Images.Media.DATA };
	        cursor = managedQuery(uri, projection, null, null, null);
	        column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
			
		} catch (Exception e) {
			String TAG = "Error";
			Log.e(TAG, "Exception Occured", e);
		}
        return cursor.getString(column_index);
        
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        
        TextView smAttachmentTV = (TextView)findViewById(R.id.smAttachmentTV);
        
        switch(requestCode) { 
        case SELECT_PHOTO:
            if(resultCode == RESULT_OK){
            	try {
            		Uri selectedImageUri = imageReturnedIntent.getData();
            		el.LogDebug("selectedImageUri == " + selectedImageUri);

            		// A gallery pick is copied into the app's private files directory as kt.jpg so
            		// that resizeAndSave can rewrite it in place. Each pick overwrites the
            		// previous copy.
            		String fileName = "kt.jpg";
            		InputStream is = getContentResolver().openInputStream(selectedImageUri);
                    String outputfile = getFilesDir() + File.separator + fileName;
                    
                    KirocoUtil ku = new KirocoUtil(self);
                    File f = ku.createFileFromInputStream(is, outputfile);
    				
    				// Pointing outputFileUri at the copy makes both resizeAndSave and
    				// SendMessageTask use the private file instead of the content URI.
    				outputFileUri = Uri.fromFile(f);
    				resizeAndSave(outputFileUri.getPath());
    				
    				smAttachmentTV.setText("Photo From Phone Gallery Attached");
    				containsVideo = false;
            		containsImage = true;
                }
            	catch (Exception e) {
            		el.LogException(e);
				}
            	break;
            }
            break;
        case TAKE_PHOTO:
            if (resultCode == RESULT_OK) {
            	try {            		
            		// photoFile was set in takeImageButClicked before the camera started. The URI
            		// is rebuilt from it here.
            		outputFileUri = Uri.fromFile(photoFile);
            		resizeAndSave(outputFileUri.getPath());
            		
            		smAttachmentTV.setText("Photo From Phone Gallery Attached");
            		containsVideo = false;
            		containsImage = true;
            		return;
            	}
            	catch (Exception e) {
            		el.LogException(e);
            	}
            }
            break;
                
        case TAKE_VIDEO:
        	try {
	            if (resultCode == RESULT_OK) {
	            	smAttachmentTV.setText("Video Attached");
	            	containsVideo = true;
	            	containsImage = false;
	            	
	            	el.LogDebug("GOT RESULT FOR VIDEO ACTIVITY");
	            	// The uploaded video is always read from this fixed path. SendMessageTask
	            	// attaches it whenever containsVideo is true.
	            	vidFile = new File("/sdcard/kirocovideo.3gp");
	            }
        	}
        	catch(Exception e) {
        		el.LogException(e);
        	}
            break;
        case ADD_JEWELLERY:
        	try {
	            // On success the recipient list is reloaded so that the new piece appears in the
	            // spinner.
	            if (resultCode == RESULT_OK) {
	            	// Display toast
	            	Toast toast = Toast.makeText(self, "Recipient successfully added.", Toast.LENGTH_LONG);
	    	    	toast.show();
		    		    	
	            	// Refresh the recipients list
		    		loadingDialog = ProgressDialog.show(self, "", "Retrieving Kiroco Account Information...", true);
		    		new ReceiverInfoTask().execute("", null, "");
	            }
	            else if(resultCode == RESULT_CANCELED) {
	            	// If activity is cancelled and receiver count is 0 then close activity.
	        		if(receiverCount == 0) {
	        			self.finish();
	        		}
	        	}
        	}
        	catch(Exception e) {
        		el.LogException(e);
        	}
    		break;
        }
	}
	
	@Override
	public void onBackPressed() {
		
		// The back button is disabled while a message is being sent.
		if(backButtonEnabled) {
			super.onBackPressed();
		}
	}
		
	private class ReceiverInfoTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Sends a GET with the stored credentials as parameters. A non-200 reply or any exception,
         * including a response that is not a JSON array, returns false. On success the parsed
         * array is kept in receiverInfo for onPostExecute.
         */
        protected Boolean doInBackground(String... param) {
    	        	
        	RestClient client = new RestClient(messagesBaseUrl + "getUserJewelleryRecipients/format/json/");
        	client.setContext(self);
        	
        	try
            {
        		// Get username and password from shared preferences.
        		SharedPreferences prefs = self.getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
        		// If nothing is stored, the literal text "null" is sent as the username and
        		// password.
        		String webUsername = prefs.getString("web_username", "null");
        		String webPassword = prefs.getString("web_password", "null");
        		        	
            	client.addParam("username", webUsername);
            	client.addParam("password", webPassword);
            	client.execute(RequestMethod.GET);
            	
            	if(client.getResponseCode() != 200) {
            		Toast toast = Toast.makeText(self, "There was an error retrieving your information from Kiroco. Please make sure you have a working Internet connection and try again.", Toast.LENGTH_LONG);
        	    	toast.show();
        	    	el.LogDebug("Failed to retrieve receiver info");
        	    	// Quit the activity
        			self.finish();
        			
        			return false;
            	}
            	else {
            		// Deserialize response to receiver info JSONArray
            		receiverInfo = new JSONArray(client.getResponse());
            		el.LogDebug("Response in get receivers == " + client.getResponse());
            		
            		return true;
            	}
            }
        	catch(Exception e)
            {
                return false;
            }    	
        }


        /**
         * Runs on the UI thread. It fills the spinner, or opens the add-jewellery screen with
         * noReceivers set when the list is empty. receiverCount is updated first, so a cancel from
         * that screen sees zero and closes this activity.
         */
        protected void onPostExecute(Boolean result) {
        	
    		if(result) {
    			Spinner receiverSpin = (Spinner)findViewById(R.id.smReceiverSPIN);
    			List<ReceiverDropdownData> receivers = new ArrayList<ReceiverDropdownData>();
        		el.LogDebug("receiverInfo == " + receiverInfo.toString());
        		receiverCount = receiverInfo.length();
        		
        		try
        		{
        			if(receiverInfo.length() != 0)
        			{
	        			for(int i = 0 ; i < receiverInfo.length(); i++)
	        			{
	        				JSONObject receiver = receiverInfo.getJSONObject(i);
	        				// Each recipient object needs name, nickname, owner_mobile_number and
	        				// serial_no. A missing key throws and is logged below, and the spinner
	        				// keeps whatever adapter it had.
	        				ReceiverDropdownData rdd = new ReceiverDropdownData(receiver.getString("name"), receiver.getString("nickname"), receiver.getString("owner_mobile_number"), receiver.getString("serial_no"));
	        				receivers.add(rdd);
	        			}
	        			
	        			// ArrayAdapter shows each ReceiverDropdownData through its toString in
	        			// both the closed spinner and the drop-down rows.
	        			ArrayAdapter<ReceiverDropdownData> dataAdapter = new ArrayAdapter<ReceiverDropdownData>(self, android.R.layout.simple_spinner_item, receivers);
	        			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        			receiverSpin.setAdapter(dataAdapter);
        			}
        			else
        			{
        				// There are 0 receivers. Send them to the add jewellery activity.
        				el.LogDebug("No receivers found registered on the server");
        				Intent i = new Intent(self, SenderAddJewelleryActivity.class);
        				i.putExtra("noReceivers", true);
    					startActivityForResult(i, ADD_JEWELLERY);
        			}
        		}
        		catch(Exception e)
        		{
        			el.LogException(e);
        		}
    		}
    		else {
    			Toast toast = Toast.makeText(self, "There was an error retrieving your information from Kiroco. Please make sure you have a working Internet connection and try again.", Toast.LENGTH_LONG);
    	    	toast.show();
    	    	
    			self.finish();
    		}
    		
    		// The dialog is dismissed on both branches. On the failure branch the activity is also
    		// finishing.
    		if(loadingDialog.isShowing())
    		{
    			loadingDialog.dismiss();
    		}
        }

        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs these in that order,
         * so the field is set before it is read on success.
         */
        private JSONArray receiverInfo;

    }
	
	private class SendMessageTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Builds a browser-compatible multipart body holding the credentials, the recipient's
         * mobile number as "to", the message, the jewellery serial as jewellery_id, both
         * attachment flags as "1" or "0", and an optional userfile part. It then POSTs the body.
         * Any exception gives false.
         */
        protected Boolean doInBackground(String... param) {
    	        	
        	RestClient client = new RestClient(messagesBaseUrl + "sendMessage/format/json/");
        	
        	// Set back button functionality to be disabled. 
        	backButtonEnabled = false;
        	el.LogDebug(messagesBaseUrl + "sendMessage/format/json/");
        	client.setContext(self);
        	
        	try
            {
        		// Get receiver/jewellery id from spinner
        		Spinner receiverSpin = (Spinner)findViewById(R.id.smReceiverSPIN);
        		// The recipient is the spinner's current item. If the spinner is empty,
        		// getSelectedItem returns null, the dereference throws, and the catch turns that
        		// into a false result.
        		ReceiverDropdownData rdd = (ReceiverDropdownData)receiverSpin.getSelectedItem();
        		el.LogDebug("SERIAL NUMBER FROM SPINNER == " + rdd.serialNo + " - MOB NO FROM SPINNER == " + rdd.mobNo);
        		
        		EditText smMessageET = (EditText)findViewById(R.id.smMessageET);
        		
        		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        		
        		// Get username and password from shared preferences.
        		SharedPreferences prefs = self.getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
        		String webUsername = prefs.getString("web_username", "null");
        		String webPassword = prefs.getString("web_password", "null");
        		        	
            	// The credentials are sent twice: as client parameters and as text parts inside
            	// the multipart body.
            	client.addParam("username", webUsername);
            	client.addParam("password", webPassword);
            	builder.addTextBody("username", webUsername);
            	builder.addTextBody("password", webPassword);
            	builder.addTextBody("to", rdd.mobNo);
            	builder.addTextBody("message", smMessageET.getText().toString());
            	builder.addTextBody("jewellery_id", rdd.serialNo);
            	
            	// Set the contains video flag in the request
            	if(containsVideo) {
            		el.LogDebug("Setting contains video to 1");
            		builder.addTextBody("contains_video", "1");
            	}
            	else {
            		builder.addTextBody("contains_video", "0");
            	}
            	
            	// Set the contains image flag in the request
            	if(containsImage) {
            		el.LogDebug("Setting contains image to 1");
            		builder.addTextBody("contains_image", "1");
            	}
            	else {
            		builder.addTextBody("contains_image", "0");
            	}
            	
            	
            	// Add the video/image file if we have one.
            	if(mediaFile != null || vidFile != null || outputFileUri != null)
            	{
            		if(containsVideo) {
		        	    el.LogDebug("ADDING VIDEO FILE AS BINARY BODY");
		        	    builder.addBinaryBody("userfile", vidFile, ContentType.APPLICATION_FORM_URLENCODED, "test.3gp");
		    	    
            		}
            		else if(containsImage) {
            			el.LogDebug("ADDING IMAGE FILE AS BINARY BODY");
            			el.LogDebug("IMAGE FILE PATH == " + outputFileUri.getPath());
            			el.LogDebug("ORIENTATION WHEN SENDING == " + ExifMetaDataUtil.getExifMetaDataInt(outputFileUri.getPath(), ExifInterface.TAG_ORIENTATION));
		    	    	
            			builder.addBinaryBody("userfile", new File(outputFileUri.getPath()), ContentType.APPLICATION_FORM_URLENCODED, "test.jpg");
            		}
            	}

        	    HttpEntity entity = builder.build();
            		
            	// Sends the built multipart entity as the POST body. The response code and body
            	// are read from the client afterwards.
            	client.executeWithHTTPE(RequestMethod.POST, entity);
            	
            	// Only HTTP 200 counts as sent. Any other code returns false, so onPostExecute
            	// re-enables the back key.
            	if(client.getResponseCode() != 200) {
            		Toast toast = Toast.makeText(self, "There was an error sending your message. Please make sure you have a working Internet connection and try again.", Toast.LENGTH_LONG);
        	    	toast.show();
        	    	el.LogDebug("Failed to send message - " + client.getErrorMessage() + ", Response == " + client.getResponse() + ", Response Code == " + client.getResponseCode());
        	    	
        			return false;
            	}
            	else {
            		el.LogDebug("Response from sending message == " + client.getResponse());
            		return true;
            	}
            }
        	catch(Exception e)
            {
                return false;
            }    	
        }


        /**
         * On success the activity finishes, so the back flag stays cleared. On failure the back
         * flag is restored so the user can retry or leave. The dialog is dismissed either way.
         */
        protected void onPostExecute(Boolean result) {
    		if(result) {
    			Toast toast = Toast.makeText(self, "Your message has been successfully sent.", Toast.LENGTH_LONG);
        	    toast.show();
        	    
    			self.finish();
    		}
    		else {
    			Toast toast = Toast.makeText(self, "There was an error sending the message. Please check you have an Internet connection and try again.", Toast.LENGTH_LONG);
        	    toast.show();
        	    
        	    // Sending is over, so allow the back button again.
        	    backButtonEnabled = true;
    		}
    		
    		if(loadingDialog.isShowing())
    		{
    			loadingDialog.dismiss();
    		}
        }
    }
	
	private class SentMessagesTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Sends a GET to sentMessages with the stored credentials. On a 200 reply the raw response
         * string travels in a Message to sentMessagesHandler. A non-200 reply or an exception
         * returns false, and onPostExecute then finishes the activity.
         */
        protected Boolean doInBackground(String... param) {
    	        	
        	RestClient client = new RestClient(messagesBaseUrl + "sentMessages/format/json/");
        	client.setContext(self);
        	
        	try
            {
        		// Get username and password from shared preferences.
        		SharedPreferences prefs = self.getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
        		String webUsername = prefs.getString("web_username", "null");
        		String webPassword = prefs.getString("web_password", "null");
        		        	
            	client.addParam("username", webUsername);
            	client.addParam("password", webPassword);
            	client.execute(RequestMethod.GET);
            	
            	if(client.getResponseCode() != 200) {
            		Toast toast = Toast.makeText(self, "There was an error retrieving your information from Kiroco. Please make sure you have a working Internet connection and try again.", Toast.LENGTH_LONG);
        	    	toast.show();
        	    	el.LogDebug("Failed to retrieve receiver info");
        	    	// Quit the activity
        			self.finish();
        			
        			return false;
            	}
            	else {
            		// Deserialize response to message info JSONArray
            		sentMessages = new JSONArray(client.getResponse());
            		el.LogDebug("Response in get receivers == " + client.getResponse());
            		
            		// Pass the sent messages to the handler, which shows them in a dialog
            		Message conMsg = new Message();
                    Bundle conBundle = new Bundle();
                    conBundle.putString( "sent_messages",client.getResponse() );
                    conMsg.setData(conBundle);

                    sentMessagesHandler.sendMessage(conMsg);
            		
            		return true;
            	}
            }
        	catch(Exception e)
            {
                return false;
            }    	
        }


        protected void onPostExecute(Boolean result) {
        	
    		if(result) {
    			try
        		{
        			el.LogDebug("DO WE GET HERE?");
        		}
        		catch(Exception e)
        		{
        			el.LogException(e);
        		}
    		}
    		else {
    			Toast toast = Toast.makeText(self, "There was an error retrieving your information from Kiroco. Please make sure you have a working Internet connection and try again.", Toast.LENGTH_LONG);
    	    	toast.show();
    	    	
    			self.finish();
    		}
    		
    		// smLoadingDialog is created in sentMessagesButClicked before this task starts, so it
    		// is non-null here.
    		if(smLoadingDialog.isShowing())
    		{
    			smLoadingDialog.dismiss();
    		}
        }
        
        /**
         * Returns false only for the exact string "0" and true for every other value.
         */
        private boolean boolFromString(String input)
        {
        	if(input.equals("0")) {
        		return false;
        	}
        	else {
        		return true;
        	}
        }
        
        private JSONArray sentMessages;

    }
}
