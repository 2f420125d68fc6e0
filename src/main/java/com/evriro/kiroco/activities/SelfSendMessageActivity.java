/*
 * Lets the user write a message of up to 140 characters, optionally attach one photo (from the
 * gallery or the camera) or one video, and post it as a multipart request addressed to their own
 * stored phone number, tagged with the NFC id of local jewellery row 1. Button handlers start
 * child activities. onActivityResult records the chosen attachment in shared fields
 * (outputFileUri, vidFile, containsImage, containsVideo), and SendMessageTask later reads those
 * fields to build the request. ReceiverInfoTask fills the recipient spinner after jewellery is
 * added. SentMessagesTask fetches sent messages and posts the JSON to a main-thread Handler, which
 * shows it in a dialog. Each task's onPostExecute dismisses a progress dialog, so that dialog must
 * be shown before the task is executed.
 */
package com.evriro.kiroco.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evriro.kiroco.ActionBarUtil;
import com.evriro.kiroco.EsdacLogging;
import com.evriro.kiroco.ExifMetaDataUtil;
import com.evriro.kiroco.ImageUtility;
import com.evriro.kiroco.KirocoProperties;
import com.evriro.kiroco.R;
import com.evriro.kiroco.ReceiverDropdownData;
import com.evriro.kiroco.RequestMethod;
import com.evriro.kiroco.RestClient;
import com.evriro.kiroco.SenderAddJewelleryActivity;
import com.evriro.kiroco.SentMessagesListData;
import com.evriro.kiroco.VideoCapture;
import com.evriro.kiroco.adapters.SentMessagesAdapter;
import com.evriro.kiroco.db.JewelleryModel;
import com.evriro.kiroco.db.SenderJewelleryModel;
import com.evriro.kiroco.util.KirocoUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

/**
 * Each network call runs in one of three inner AsyncTasks. Their results come back through
 * onPostExecute or the sentMessagesHandler.
 */
public class SelfSendMessageActivity extends Activity {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them, so each
	 * must be distinct.
	 */
	private static final int SELECT_PHOTO = 100;	
	private static final int TAKE_PHOTO = 101;
	private static final int TAKE_VIDEO = 102;
	private static final int ADD_JEWELLERY = 103;
	
	private static final int VIDEO_ATTACHED = 1;
	private static final int IMAGE_ATTACHED = 0;
	
	
	/**
	 * Computed once at class load from the properties singleton; each task appends its own
	 * endpoint, e.g. messagesBaseUrl + "sendMessage/format/json/".
	 */
	static final String messagesBaseUrl = KirocoProperties.getInstance().apiUrl + "messages/";
    
	
	EsdacLogging el;
	File f;
	private Activity self;
	byte[] mediaFile = null;
    InputStream fileStream = null;
    File photoFile;
    /**
     * Points at the image file to send. It is set by takeImageButClicked and by the SELECT_PHOTO
     * result, and read by rotate, resizeAndSave and SendMessageTask; being non-null also satisfies
     * the attachment check in SendMessageTask.
     */
    private Uri outputFileUri;
    File vidFile = null;
    /**
     * Cleared when sending starts and set again only if sending fails; onBackPressed ignores the
     * back key while it is false.
     */
    boolean backButtonEnabled = true;
    private String fromIntent;
    /**
     * Every branch that sets one of these flags to true sets the other to false, so at most one
     * attachment type is sent.
     */
    private boolean containsVideo = false;
    private boolean containsImage = false;
    /**
     * Created in onCreate on the main thread, so handleMessage runs there even though
     * SentMessagesTask sends to it from a background thread.
     */
    private Handler sentMessagesHandler;
    
    
    /**
     * Shared by the send flow and the recipient-fetch flow; SendMessageTask and ReceiverInfoTask
     * both dismiss it in onPostExecute. smLoadingDialog belongs to SentMessagesTask alone.
     */
    ProgressDialog loadingDialog;
    ProgressDialog smLoadingDialog;
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ActionBarUtil abu = new ActionBarUtil();
		return abu.ProcessOnOptionItemSelected(item, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		setContentView(R.layout.activity_self_send_message);
		
		el = new EsdacLogging("KIROCO");
		
		self = this;
		
		// The 140 limit here and the 140 in the watcher below are separate literals and must be
		// changed together.
		EditText messageET = (EditText) findViewById(R.id.smMessageET);
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(140);
		messageET.setFilters(filterArray);		
		
		// Check here if we came from an intent
		Bundle extras = getIntent().getExtras();
		// With no extras, fromIntent becomes "" so the equals checks below never run on null.
		if(extras != null) {
			fromIntent = extras.getString("fromIntent");
			el.LogDebug("fromIntent == " + fromIntent);
		}
		else
		{
			fromIntent = "";
		}		
		
		
		// Coming from registration, the user must add jewellery first; the ADD_JEWELLERY result
		// then loads the recipient list.
		if(fromIntent.equals("senderRegister"))
		{
			Intent i = new Intent(this, SenderAddJewelleryActivity.class);
		    startActivityForResult(i, ADD_JEWELLERY);
		}
		else if(fromIntent.equals("registerJewellery")) {
			KirocoUtil ku = new KirocoUtil(this);
			
			// extras is non-null here because fromIntent was read from it; Bundle.getLong returns
			// 0 if "dbid" is absent.
			long dbid = extras.getLong("dbid");
			boolean showSelfSendMessagePopup = extras.getBoolean("firstPieceOfJewellery", false);			
			
			ku.addNewJewelleryNickname(dbid, true, showSelfSendMessagePopup);		
			
		}
		
		
		final TextView mTextView = (TextView) findViewById(R.id.smCharCountTV);
		
		TextWatcher mTextEditorWatcher = new TextWatcher() {           
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, int start, int before, int count) 
		    {
		    	// Example: 135 typed characters leave 5, which shows red; 125 leave 15, which uses
		    	// the second colour; 100 leave 40, which uses the default colour.
		    	int remainingChars = 140 - s.length();
		    	
		    	// CHANGE COLOR OF TEXT TO RED IF CLOSE TO LIMIT
		    	if(remainingChars < 10)
		    	{
		    		mTextView.setTextColor(Color.parseColor("#ff0000"));
		    	}
		    	else if(remainingChars < 20)
		    	{
		    		mTextView.setTextColor(Color.parseColor("#ff9900"));
		    	}
		    	else
		    	{
		    		mTextView.setTextColor(Color.parseColor("#000000"));
		    	}
		    	
		    	
		        mTextView.setText(remainingChars+" Characters Remaining");
		    }

		    public void afterTextChanged(Editable s) {}
		};
		messageET.addTextChangedListener(mTextEditorWatcher);
		
		sentMessagesHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	
	        	// Expects a JSON array whose objects each have "read", "contains_image", "id",
	        	// "image_url" and "message". A missing key or bad JSON throws, the exception is
	        	// logged, and no dialog is shown.
	        	List <SentMessagesListData> smld = new ArrayList<SentMessagesListData>();
	            String sentMessagesString = msg.getData().getString("sent_messages");
   
	            try {
	            	JSONArray sentMessages = new JSONArray(sentMessagesString);
	            	for(int i = 0; i < sentMessages.length(); i ++)
	            	{
	            		JSONObject sentMessage = sentMessages.getJSONObject(i);
	            		
	            		boolean read = boolFromString(sentMessage.getString("read"));
	            		
	            		boolean containsImage = boolFromString(sentMessage.getString("contains_image"));
	            		smld.add(new SentMessagesListData(sentMessage.getString("id"), read, containsImage, sentMessage.getString("image_url"), sentMessage.getString("message")));
	            	}
	            	
	            	// A new dialog and adapter are built on every fetch, so the list always
	            	// reflects the latest response.
	            	final Dialog smDialog = new Dialog(SelfSendMessageActivity.this);
	                

	            	SentMessagesAdapter dataAdapter = new SentMessagesAdapter(self,smld);
	            	
	            	// Sizes the dialog content to 90% of the visible window, e.g. a 1080x1920
	            	// frame gives a minimum of 972x1728.
	            	Rect displayRectangle = new Rect();	
	            	self.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
	            	LayoutInflater inflater = (LayoutInflater) self.getSystemService(LAYOUT_INFLATER_SERVICE);
	            	View layout = inflater.inflate(R.layout.dialog_sent_messages, null);
	            	layout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
	            	layout.setMinimumHeight((int)(displayRectangle.height() * 0.9f));
	            	
	                smDialog.setContentView(layout);
	                smDialog.setTitle("Sent Messages");
	                
	                ListView smListView = (ListView) smDialog.findViewById(R.id.sentMessagesDialogList);
	                
	                smListView.setAdapter(dataAdapter);
	                smDialog.show();

	            	
	            } catch (Exception e) {
	            	el.LogException(e);
	            }
	        }
	        
	        // Only the exact string "0" maps to false; "1", "", "false" and anything else map to
	        // true, and null throws into the catch above.
	        private boolean boolFromString(String input)
	        {
	        	if(input.equals("0"))
	        	{
	        		return false;
	        	}
	        	else
	        	{
	        		return true;
	        	}
	        }
	    };
		
		
	}

	/**
	 * The result comes back to the ADD_JEWELLERY case, which refetches recipients on RESULT_OK.
	 */
	public void registerNewJewelleryButClicked(View v) {
		Intent i = new Intent(this, SenderAddJewelleryActivity.class);
	    startActivityForResult(i, ADD_JEWELLERY);
	}
	
	public void sentMessagesButClicked(View v) {
		
		// Shown before the task starts because SentMessagesTask.onPostExecute dismisses it; the
		// execute arguments are not read by doInBackground.
		smLoadingDialog = ProgressDialog.show(self, "", "Retrieving Your Sent Messages...", true);
		new SentMessagesTask().execute("", null, "");   	    	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		ActionBarUtil abu = new ActionBarUtil();
		Menu newMenu = abu.ProcessOnCreateOptionsMenu(menu, this);
		return super.onCreateOptionsMenu(newMenu);
	}
	
	/**
	 * When the send message button is clicked
	 * 
	 */
	public void sendMessageClicked(View v){
    	// The text is not trimmed, so a message of only spaces still counts as non-empty;
    	// SendMessageTask reads the field again when it builds the request.
    	EditText smMessageET = (EditText) findViewById(R.id.smMessageET);		
		
		String message = smMessageET.getText().toString();
		if(message.length() > 0)
		{
			loadingDialog = ProgressDialog.show(self, "", "Sending Message...", true);
			new SendMessageTask().execute("", null, "");
		}
		else
		{
			KirocoUtil ku = new KirocoUtil(this);
			ku.showNoMessagePopup();
		}
    }
    
    /**
     * Launches the photo gallery to select an existing image to use
     * 
     */
	public void pickImageButClicked(View v) {
    	// The chooser returns a content URI in the SELECT_PHOTO result, which is then copied to a
    	// private file before resizing.
    	Intent intent = new Intent();
    	intent.setType("image/*");
    	intent.setAction(Intent.ACTION_GET_CONTENT);
    	startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PHOTO);
    }
	
	/**
     * Launches the camera to take a photo.
     * 
     */
	public void takeImageButClicked(View v) {
    	// The camera writes to one fixed file name, so each capture overwrites the last; mkdir
    	// creates only the final directory level.
    	File directory= new File(Environment.getExternalStorageDirectory() + "/Kiroco/");
		if(!directory.exists())
		{
			directory.mkdir();
		}
		String filename = "kirocopic.jpg";
		photoFile = new File(directory,filename);
		
    	outputFileUri = Uri.fromFile(photoFile);
    	
    	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // If no camera app can handle the intent, nothing happens and the user gets no feedback.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
	        startActivityForResult(takePictureIntent, TAKE_PHOTO);
        }
    }
	
	/**
     * Launches the video camera to take a video.
     * 
     */
    public void takeVideoButClicked(View v) {    	    		
		el.LogDebug("Starting custom video capture intent");
		// An explicit intent to the in-app capture screen; the TAKE_VIDEO result then points
		// vidFile at a fixed file path.
		Intent takeVideoIntent = new Intent(getApplicationContext(), VideoCapture.class);
    	startActivityForResult(takeVideoIntent, TAKE_VIDEO);	
	}	
    
	/**
	 * Reads in 1024-byte chunks until read returns -1, e.g. 2500 bytes arrive as 1024, 1024 and
	 * 452. The stream is not closed here, so the caller still owns it.
	 */
	public byte[] readBytes(InputStream inputStream) throws IOException {
		  // this dynamically extends to take the bytes you read
		  ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		 
		  // this is storage overwritten on each iteration with bytes
		  int bufferSize = 1024;
		  byte[] buffer = new byte[bufferSize];
		 
		  // we need to know how may bytes were read to write them to the byteBuffer
		  int len = 0;
		  while ((len = inputStream.read(buffer)) != -1) {
		    byteBuffer.write(buffer, 0, len);
		  }
		 
		  // and then we can return your byte array.
		  return byteBuffer.toByteArray();
	}
    
    private Bitmap rotate(String path, Bitmap image)
    {    	
    	// Orientation is read from outputFileUri, not from the path argument, so outputFileUri
    	// must already name the file that image came from.
    	int actualOrientation = ExifMetaDataUtil.getExifMetaDataInt(outputFileUri.getPath(), ExifInterface.TAG_ORIENTATION);
    	int degrees = 0;

    	// Only the three rotation tags change the angle; normal, flipped or missing orientation
    	// values leave 0 degrees.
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
    	
    	Matrix matrix = new Matrix();

    	matrix.postRotate(degrees);

    	// Produces a new bitmap rotated about the origin, with filtering on to smooth the result.
    	Bitmap scaledRotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
    	
    	return scaledRotated;
    }
    
    /**
     * Does nothing when outputFileUri is null. Otherwise it downscales to fit within 800 by 600
     * ((int)(0.75 * 800) = 600), rotates, and overwrites the same file as a JPEG at quality 90.
     */
    private void resizeAndSave(String path) throws Exception
    {		
    	if(outputFileUri != null)
    	{
	    	int actualOrientation = ExifMetaDataUtil.getExifMetaDataInt(outputFileUri.getPath(), ExifInterface.TAG_ORIENTATION);
			ExifMetaDataUtil.getTrueValue(actualOrientation);
			int largestDimension = 800;
			Bitmap image = ImageUtility.scale(outputFileUri.getPath(), largestDimension, (int) (0.75 * largestDimension));
			// rotate is evaluated as an argument before saveImage runs, so the original EXIF
			// orientation is read before the file is overwritten.
			ImageUtility.saveImage(rotate(outputFileUri.getPath(),image), outputFileUri.getPath(), 90, CompressFormat.JPEG);
	    	
			// Ensure saved image always has ExifInterface.ORIENTATION_NORMAL
	    	ExifMetaDataUtil.setExifMetaData(outputFileUri.getPath(), ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_NORMAL));
    	}
    }
    
    /**
     * Resolves a MediaStore content URI to a file path through the DATA column of the first row.
     */
    public String getPath(Uri uri) {
        
    	Cursor cursor = null;
    	int column_index = 0;
    	try
    	{
	    	String[] projection = { MediaStore.Images.Media.DATA };
	    	cursor = managedQuery(uri, projection, null, null, null);
	    	column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    	cursor.moveToFirst();
    	}
    	catch(Exception e)
    	{
    		el.LogException(e);    		
    	}    	
    	 return cursor.getString(column_index);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        
        TextView smAttachmentTV = (TextView) findViewById(R.id.smAttachmentTV);
        
        // Only RESULT_OK outcomes change state; a cancelled child activity leaves the attachment
        // label and flags as they were.
        switch(requestCode) { 
        
        	case ADD_JEWELLERY:
            	try
            	{
            		if(resultCode == RESULT_OK)
            		{
            			Toast toast = Toast.makeText(self, "Recipient successfully added.", Toast.LENGTH_LONG);
        				toast.show();
        				
        				// Shown before ReceiverInfoTask starts because that task's onPostExecute
        				// dismisses it.
        				loadingDialog = ProgressDialog.show(self, "", "Retrieving Kiroco Account Information...", true);
        				new ReceiverInfoTask().execute("", null, "");         				
            		}
            	}
            	catch(Exception e)
            	{
            		el.LogException(e);       		
            	}
            	break;
        	case TAKE_VIDEO:
        		try 
        		{	        			
	        			
		            if (resultCode == Activity.RESULT_OK) {
		            	smAttachmentTV.setText("Video Attached");
		            	containsVideo = true;
		            	containsImage = false;
		            	el.LogDebug("GOT RESULT FOR VIDEO ACTIVITY");
		            	// The file's existence is not checked here; a missing file would only
		            	// surface when SendMessageTask attaches it.
		            	vidFile = new File("/sdcard/kirocovideo.3gp");	            	
		            }
		            
        		} catch (Exception e) {
            		el.LogException(e);
            	}
        		break;
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) { 
                    
                	try 
                	{
                		Uri selectedImageUri = imageReturnedIntent.getData();
                		el.LogDebug("selectedImageUri == " + selectedImageUri);
                		
                		// The picked content is copied to a fixed app-private file (overwritten on
                		// each pick) so it can be resized in place by path.
                		String fileName = "kt.jpg";

                		InputStream is = getContentResolver().openInputStream(selectedImageUri);
						String outputfile = getFilesDir() + File.separator + fileName; 
						KirocoUtil ku = new KirocoUtil(self);
						File f = ku.createFileFromInputStream(is,outputfile);
						outputFileUri = Uri.fromFile(f);
						
						// If resizing throws, the label and flags stay unchanged, but
						// outputFileUri already points at the copied file.
						resizeAndSave(outputFileUri.getPath());
						smAttachmentTV.setText("Photo From Phone Gallery Attached");
						containsVideo = false;
		            	containsImage = true;
						
                	} catch (Exception e) {
                		el.LogException(e);
                	}
                }
                break;
            case TAKE_PHOTO:
    			if (resultCode == RESULT_OK) {  

                	try 
                	{
						// photoFile was chosen in takeImageButClicked; the camera has written the
						// full image to it.
						outputFileUri = Uri.fromFile(photoFile);
						resizeAndSave(outputFileUri.getPath());
						smAttachmentTV.setText("Photo From Phone Gallery Attached");
						containsVideo = false;
		            	containsImage = true;
                	} catch (Exception e) {
                		el.LogException(e);
                	}
                }               
                break;
        }
    }
    
    
    /**
     * Copies the file at the URI's path to the external storage root under filename, replacing any
     * existing file. An IOException ends the copy without any signal to the caller, and the
     * finally block still closes both streams.
     */
    void saveFile(Uri sourceuri,String filename)
    {
        String sourceFilename= sourceuri.getPath();
        String destinationFilename = android.os.Environment.getExternalStorageDirectory().getPath()+File.separatorChar+filename;

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
        bis = new BufferedInputStream(new FileInputStream(sourceFilename));
        bos = new BufferedOutputStream(new FileOutputStream(destinationFilename, false));
        byte[] buf = new byte[1024];
        int len = bis.read(buf);
        while(len != -1) {
           bos.write(buf, 0, len);
           len = bis.read(buf);
        }
        } catch (IOException e) {

        } finally {
          try  {
            if (bis != null) bis.close();
            if (bos != null) bos.close();
          } catch (IOException e) {

          }
        }
    }
    
    @Override
    public void onBackPressed() {    	
    	// While a send is running, back presses are dropped so the activity stays open until the
    	// task finishes.
    	if(backButtonEnabled)
        	super.onBackPressed();		
    }
	  
	/**
	 * Fetches the user's jewellery recipients with the stored credentials; the string "null" is
	 * sent if none are stored.
	 */
	private class ReceiverInfoTask extends AsyncTask <String, Void, Boolean> {		
		private JSONArray receiverInfo;
		
		protected Boolean doInBackground(String... usernames) {		

			RestClient client = new RestClient(messagesBaseUrl + "getUserJewelleryRecipients/format/json/");
	        client.setContext(SelfSendMessageActivity.this);		        
	        try {            
	            SharedPreferences prefs = self.getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
	           	 String webUsername = prefs.getString("web_username", "null");
	           	 String webPassword = prefs.getString("web_password", "null");
	            
	            client.addParam("username", webUsername);
	            client.addParam("password", webPassword);            
	            
	            client.execute(RequestMethod.GET);
	            
	            if(client.getResponseCode() != 200)
	            {
	            	Toast toast = Toast.makeText(self, "There was an error retrieving your information from Kiroco. Please make sure you have a working Internet connection and try again.", Toast.LENGTH_LONG);
					toast.show();
					el.LogDebug("Failed to retrieve receiver info");	
	        		self.finish();
	            	return false;
	            }
	            else
	            {
	            	// Parsed here in the background; onPostExecute reads receiverInfo only when
	            	// the result is true, so it is non-null there.
	            	receiverInfo =  new JSONArray(client.getResponse());	            		            
	            	
	            	el.LogDebug("Response in get receivers == " + client.getResponse());
	            	
	            	return true;
	            }     
   
	        } catch (Exception e) {
	        	// Any exception, whether network or JSON, returns false, which onPostExecute
	        	// treats as failure and answers by closing the screen.
	        	return false;
	        }           

	    }

	    protected void onPostExecute(Boolean result) {
	    	
	    	if(result)
	    	{
    			Spinner receiverSpin = (Spinner) findViewById(R.id.smReceiverSPIN);
    			List <ReceiverDropdownData> receivers = new ArrayList<ReceiverDropdownData>();
    			
    			el.LogDebug("receiverInfo == " + receiverInfo.toString());
    			
    			try {
					
    				// An empty list sends the user back to add jewellery; a RESULT_OK from there
    				// starts this fetch again through the ADD_JEWELLERY case.
    				if(receiverInfo.length() != 0)
    				{
						for (int i = 0; i < receiverInfo.length(); i++) {
							JSONObject receiver = receiverInfo.getJSONObject(i);        
							
							// Each receiver needs "name", "nickname", "owner_mobile_number" and
							// "serial_no"; a missing key throws, is logged, and leaves the spinner
							// without an adapter.
							receivers.add(new ReceiverDropdownData(receiver.getString("name"), receiver.getString("nickname"), receiver.getString("owner_mobile_number"), receiver.getString("serial_no")));
						}
	    				
	  
						// ArrayAdapter shows each item using its toString.
						ArrayAdapter <ReceiverDropdownData> dataAdapter = new ArrayAdapter <ReceiverDropdownData> (self, android.R.layout.simple_spinner_item, receivers);
						dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						
						receiverSpin.setAdapter(dataAdapter);
    				}
    				else
    				{
    					el.LogDebug("No receivers found registered on the server");
    					Intent i = new Intent(self, SenderAddJewelleryActivity.class);
    					i.putExtra("noReceivers", true);
					    startActivityForResult(i, ADD_JEWELLERY);
    				}						
					
				} catch (Exception e) {
					el.LogException(e);
				}
	    	}
	    	else
	    	{
	    		Toast toast = Toast.makeText(self, "There was an error retrieving your information from Kiroco. Please make sure you have a working Internet connection and try again.", Toast.LENGTH_LONG);
				toast.show();	
        		self.finish();
	    	}
	    	
	    	// Runs on every path, so the dialog is always dismissed after the fetch.
	    	if(loadingDialog.isShowing())
	    	{
	    		loadingDialog.dismiss();
	    	}	    	
	     }
	}
	
	/***
	 * Sends the composed message, with any attached image or video, to the server
	 */
	private class SendMessageTask extends AsyncTask <String, Void, Boolean> {		
		private JSONArray receiverInfo;
		
		protected Boolean doInBackground(String... usernames) {		
			// Set from the background thread at the start of sending; on success the activity
			// finishes, so it is restored only on failure.
			backButtonEnabled = false;
			RestClient client = new RestClient(messagesBaseUrl + "sendMessage/format/json/");
			el.LogDebug(messagesBaseUrl + "sendMessage/format/json/");
	        client.setContext(SelfSendMessageActivity.this);        
	        try {   
	        	
	        	String jDbNfcId = "";
	        	
	        	// Only jewellery row 1 is used. If find returns null, jDbNfcId stays "" and is
	        	// sent as an empty jewellery_id.
	        	JewelleryModel jDb = new JewelleryModel(self);
	        	jDb.open();
	        	Cursor jDbCursor = jDb.find(1L);
	        	if(jDbCursor != null)
	        	{
	        		jDbNfcId = jDbCursor.getString(jDbCursor.getColumnIndex("nfcid"));		    		
		    		el.LogDebug("NFC ID FROM JDB == " + jDbNfcId);				    		

		    		SharedPreferences tempPrefs = self.getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
				    String senderUsername = tempPrefs.getString("web_username", "null");

				    // Add jewellery to senders jewellery database table
		    		SenderJewelleryModel sjmDb = new SenderJewelleryModel(self);
		        	sjmDb.open();
		        	// Inserts the (nfcid, username) pair only when no such row exists, so repeated
		        	// sends do not duplicate it.
		        	long senderCount = sjmDb.noRowsFromNFCIDandUsername(jDbNfcId, senderUsername);
		        	
		        	el.LogDebug("Number of rows in SenderJewelleryModel == " + senderCount);
		        	
		        	if(senderCount == 0)
		        	{
		        		int jDbId = jDbCursor.getInt(jDbCursor.getColumnIndex("_id"));
		        		
		        		el.LogDebug("Attempting to add sender/receiver with jDbId == " + jDbId + ", jDbNfcId == " + jDbNfcId 
		        				+ ", senderUsername == " + senderUsername);
		        		
		        		// Add nfc id to SenderJewelleryModel
		        		sjmDb.create(jDbId, jDbNfcId, senderUsername);
		        	}
		        	sjmDb.close();
	        	}		        	    	
		    	jDb.close();
		    	
		    	EditText smMessageET = (EditText) findViewById(R.id.smMessageET); 		    	
	        	
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                // Browser-compatible mode writes part headers in the simple form that HTML form
                // uploads use.
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        	        	
	    		SharedPreferences prefs = self.getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
	    		String webUsername = prefs.getString("web_username", "null");
	    		String webPassword = prefs.getString("web_password", "null");
	    		String phoneNo = prefs.getString("phone_number", "error");
	    		 
	    		// Credentials go both as client parameters and as multipart text fields.
	    		client.addParam("username", webUsername);
	    		client.addParam("password", webPassword);
	    		
	    		builder.addTextBody("username", webUsername);
	    		builder.addTextBody("password", webPassword);
	    		// Both "to" and "from_mob_no" carry the user's own number, which addresses the
	    		// message back to its sender; "error" is sent if no number is stored.
	    		builder.addTextBody("to", phoneNo);
	    		builder.addTextBody("message", smMessageET.getText().toString());
	    		builder.addTextBody("from_mob_no", phoneNo);
	    		builder.addTextBody("jewellery_id", jDbNfcId);
	    		
	    		if(containsVideo)
	    		{
	    			el.LogDebug("Setting contains video to 1");
	    			// Flags are sent as "1" or "0", the same convention that boolFromString reads
	    			// back from sent messages.
	    			builder.addTextBody("contains_video", "1");
	    		}
	    		else
	    		{
	    			builder.addTextBody("contains_video", "0");
	    		}
	    		
	    		if(containsImage)
	    		{
	    			el.LogDebug("Setting contains image to 1");
	    			builder.addTextBody("contains_image", "1");
	    		}
	    		else
	    		{
	    			builder.addTextBody("contains_image", "0");
	    		}
	    		
	    		// The outer check passes if any media field is set, but the flags decide what is
	    		// attached, with video taking precedence. If both flags are false, no file is
	    		// sent.
	    		if (mediaFile != null || vidFile != null || outputFileUri != null) {
	    			if(containsVideo)
	    			{
	    				el.LogDebug("ADDING VIDEO FILE AS BINARY BODY");	    				
	    				// The part is always named "userfile" and given the fixed filename
	    				// test.3gp or test.jpg, whatever the real file is called.
	    				builder.addBinaryBody("userfile", vidFile, ContentType.APPLICATION_FORM_URLENCODED, "test.3gp");
	    			}
	    			else if(containsImage)
	    			{
	    				el.LogDebug("ADDING IMAGE FILE AS BINARY BODY");
	    				el.LogDebug("IMAGE FILE PATH == " + outputFileUri.getPath());
	    				el.LogDebug("ORIENTATION WHEN SENDING == " + ExifMetaDataUtil.getExifMetaDataInt(outputFileUri.getPath(), ExifInterface.TAG_ORIENTATION));
	    				builder.addBinaryBody("userfile", new File(outputFileUri.getPath()), ContentType.APPLICATION_FORM_URLENCODED, "test.jpg");
	    			}
	    		
	    		}    		            

				HttpEntity entity =  builder.build();
				
	            client.executeWithHTTPE(RequestMethod.POST,entity);
	            
	            // Only status 200 counts as success; any other code returns false and the message
	            // stays in the editor.
	            if(client.getResponseCode() != 200)
	            {
	            	el.LogDebug("Failed to send message - " + client.getErrorMessage() + ", Response == " + client.getResponse() + ", Response Code == " + client.getResponseCode());
	            	Toast.makeText(self, "There was an error sending your message. Please make sure you have a working Internet connection and try again.", Toast.LENGTH_LONG).show();
	        		return false;
	            } else {
	            	el.LogDebug("Response from sending message == " + client.getResponse());
	            	return true;
	            }
	            
	        } catch (Exception e) {
	        	el.LogException(e);
	        	return false;
	        }           

	    }

	    protected void onPostExecute(Boolean result) {
	    	
	    	// On success the activity closes, which is why backButtonEnabled is left false on this
	    	// path.
	    	if(result)
	    	{
    			Toast toast = Toast.makeText(self, "Your message has been successfully sent.", Toast.LENGTH_LONG);
				toast.show();
				self.finish();
	    	}
	    	else
	    	{
	    		Toast toast = Toast.makeText(self, "There was an error sending the message. Please check you have an Internet connection and try again.", Toast.LENGTH_LONG);
				toast.show();
				
				// Sending is over, so allow the back button again.
				backButtonEnabled = true;
	    	}
	    	
	    	// Runs on every path, so the "Sending Message..." dialog never outlives the task.
	    	if(loadingDialog.isShowing())
	    	{
	    		loadingDialog.dismiss();
	    	}	    	
	     }
	}
	
	/**
	 * Fetches the user's sent messages and hands the raw JSON to sentMessagesHandler, which builds
	 * the dialog on the main thread.
	 */
	private class SentMessagesTask extends AsyncTask <String, Void, Boolean> {		
		private JSONArray sentMessages;
		
		protected Boolean doInBackground(String... usernames) {		
			
			RestClient client = new RestClient(messagesBaseUrl + "sentMessages/format/json/");
	        client.setContext(SelfSendMessageActivity.this);		        
	        try {            
	            SharedPreferences prefs = self.getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
	           	 String webUsername = prefs.getString("web_username", "null");
	           	 String webPassword = prefs.getString("web_password", "null");
	            
	            client.addParam("username", webUsername);
	            client.addParam("password", webPassword);            
	            
	            client.execute(RequestMethod.GET);
	            
	            if(client.getResponseCode() != 200)
	            {
	            	Toast toast = Toast.makeText(self, "There was an error retrieving your information from Kiroco. Please make sure you have a working Internet connection and try again.", Toast.LENGTH_LONG);
					toast.show();
					el.LogDebug("Failed to retrieve receiver info");	
	        		self.finish();
	            	return false;
	            }
	            else
	            {
	            	// Parsing first means invalid JSON throws before sendMessage, so the handler
	            	// only ever receives text that parsed as an array.
	            	sentMessages =  new JSONArray(client.getResponse());	            			            	
	            	
	            	el.LogDebug("Response in get receivers == " + client.getResponse());
	            	
	            	Message conMsg = new Message(); 
	            	Bundle conBundle = new Bundle(); 
	            	conBundle.putString("sent_messages", client.getResponse());
	            	conMsg.setData(conBundle);
	            	
	            	// The handler's dialog and this task's onPostExecute are both queued on the
	            	// main thread, and either may run first.
	            	sentMessagesHandler.sendMessage(conMsg);
	            	
	            	return true;
	            }     
   
	        } catch (Exception e) {
	        	return false;
	        }             

	    }

	    /**
	     * On success only the progress dialog is dismissed, because the handler shows the results;
	     * on failure the activity is closed.
	     */
	    protected void onPostExecute(Boolean result) {
	    	
	    	if(result)
	    	{
	    		try
	    		{
	    			el.LogDebug("DO WE GET HERE?");
	    			
	    		} catch (Exception e) {
	    			el.LogException(e);
	    		}
	    	}
	    	else
	    	{	    		
	    		Toast toast = Toast.makeText(self, "There was an error retrieving your information from Kiroco. Please make sure you have a working Internet connection and try again.", Toast.LENGTH_LONG);
				toast.show();	
        		self.finish();
	    	}
	    	
	    	if(smLoadingDialog.isShowing())
	    	{
	    		smLoadingDialog.dismiss();
	    	}	    	
	     }
		
		private boolean boolFromString(String input)
        {
        	if(input.equals("0"))
        	{
        		return false;
        	}
        	else
        	{
        		return true;
        	}
        }
	}
}
