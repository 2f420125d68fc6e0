/*
 * Lets the user take or pick a photo, preview it, and send it with a typed message as an image
 * entry for the jewellery id passed in as "nfcid". The image is chosen first:
 * selectImageButClicked or onActivityResult sets mImageCaptureUri, which is saved across
 * recreation and read later by addImageButClicked. That method scales the image into two JPEGs,
 * stores both in SafeModel and writes the larger one to the cache file "kspi.jpeg".
 * SubmitSafeImage then reads that same file and posts it as a multipart upload with the stored
 * credentials, so the file must be written before the task starts.
 */
package com.evriro.kiroco.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evriro.kiroco.ActionBarUtil;
import com.evriro.kiroco.EsdacLogging;
import com.evriro.kiroco.KirocoProperties;
import com.evriro.kiroco.R;
import com.evriro.kiroco.RequestMethod;
import com.evriro.kiroco.RestClient;
import com.evriro.kiroco.db.SafeModel;
import com.evriro.kiroco.util.ImageManipulation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class TcImageActivity extends Activity {

	// Request codes
	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_FILE = 2;

    // Base URL required for all rest queries
	static final String messagesBaseUrl = KirocoProperties.getInstance().apiUrl + "messages/";
	
	private String nfcid;
	private ImageView mImageView;
	private Activity self;
	Bitmap bitmap = null;
	/**
	 * Either the camera's output file or the content URI returned by the picker; both the preview
	 * and the final scaling decode from it.
	 */
	private Uri mImageCaptureUri;
	
	/**
	 * Shown just before the upload task starts and dismissed in the task's onPreExecute.
	 */
	ProgressDialog loadingDialog;

	/**
	 * Full-size and thumbnail JPEG bytes; a null media after scaling means nothing is stored or
	 * sent.
	 */
	byte[] media = null;
	byte[] mediaThumb = null;
	
	// Logging tag
	EsdacLogging el;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tc_image);
		
		// Inner and anonymous classes use this reference as their Context.
		self = this;
		
		el = new EsdacLogging("KIROCO");
		
		// Handle the activity being destroyed
		if (savedInstanceState == null) {
			// Get data from the calling activity
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				nfcid = null;
			} 
			else {
				nfcid = extras.getString("nfcid");
			}
		} 
		else {
			// Retrieve data from the previous activity
			nfcid = (String) savedInstanceState.getSerializable("nfcid");
			// A picker or the camera may still return to this recreated activity.
			mImageCaptureUri = savedInstanceState.getParcelable("imageCaptureUri");
			// On recreation the preview view is looked up here, because otherwise it is only found
			// when the select dialog opens and onActivityResult needs it.
			mImageView = (ImageView) findViewById( R.id.iv_pic );
		}
		
		el.LogDebug("NFC ID IN IMAGE ACTIVITY == " + nfcid);
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("nfcid", nfcid);
		// Keeping the URI lets a camera result that arrives after recreation find the file it
		// wrote.
		outState.putParcelable("imageCaptureUri", mImageCaptureUri);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		ActionBarUtil abu = new ActionBarUtil();
		// ActionBarUtil returns the menu it filled, which is then passed on to the superclass.
		menu = abu.ProcessOnCreateOptionsMenu(menu, this);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ActionBarUtil abu = new ActionBarUtil();
		return abu.ProcessOnOptionItemSelected(item, this);
	}
	
	/**
	 * Once the add image button is clicked try to add the image to the database and once thats added try to save the image to the SD card storage
	 */
	public void addImageButClicked (View v) {
		SafeModel safeDb = new SafeModel(getApplicationContext());
		safeDb.open();
		
		// Generate new unique ID
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		
		EditText tcImageMessageET = (EditText) findViewById(R.id.tcImageMessageET);
		String message = tcImageMessageET.getText().toString();
		
		// Scale the selected image to a full size version and a thumbnail
		try {
			
			ImageManipulation im = new ImageManipulation(self);
			// Two decodes of the same URI, with 800 for the stored image and 80 for the thumbnail.
			Bitmap newBmp = im.getThumbnail(mImageCaptureUri,800);
			Bitmap newBmpThumb = im.getThumbnail(mImageCaptureUri,80);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// JPEG quality 100, the highest.
			newBmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			media = stream.toByteArray();
			
			ByteArrayOutputStream streamThumb = new ByteArrayOutputStream();
			newBmpThumb.compress(Bitmap.CompressFormat.JPEG, 100, streamThumb);
			mediaThumb = streamThumb.toByteArray();
			
			try {
				stream.close();
			} catch (IOException e) {
				el.LogException(e);
			}
			
		} catch (Exception e) {
			el.LogException(e);
		}
		
		// If scaling throws before media is set, nothing is stored or sent, the user is told and
		// the activity stays open to pick an image.
		if (media != null) {
		
			// The row is written before the upload, so it exists locally whatever the network
			// result.
			long ret = safeDb.create(uuid, null, nfcid, "image", message, nfcid, media, mediaThumb);
			
			// Remove existing file and create new one
			File photo = new File(getCacheDir(), "kspi.jpeg");
			if (photo.exists()){
				photo.delete();
			}
			
			// Try and write the file
			try{
				FileOutputStream fos = new FileOutputStream(photo.getPath());
				fos.write(media);
				fos.close();
			} catch (IOException e){
				el.LogException(e);
			}
			
			el.LogDebug("DB RET == " + ret);
			
			el.LogDebug("TRYING TO LAUNCH THE ASYNC TASK");
			
			// Send the image to the server
			loadingDialog = ProgressDialog.show(self, "", "Sending Message...", true);
			// Only the first argument, the jewellery id, is read by the task.
			new SubmitSafeImage(uuid).execute(nfcid, null, "");
			
		}
		else {
			Toast.makeText(self, "The image could not be added. Please select an image and try again.", Toast.LENGTH_LONG).show();
			safeDb.close();
			return;
		}
		
		safeDb.close();
		// The activity finishes straight after the task starts; the task keeps its reference to
		// the activity.
		self.finish();
		
	}
	
	/**
	 * Let the user select the image from either the camera by saving the image temporarily or by choosing from the user's device
	 */
	public void selectImageButClicked(View v) {
		// Index 0 launches the camera and index 1 the content chooser.
		final String [] items			= new String [] {"Take A Photo", "From My Device"};				
		ArrayAdapter<String> adapter	= new ArrayAdapter<String> (this, android.R.layout.select_dialog_item,items);
		AlertDialog.Builder builder		= new AlertDialog.Builder(this);
		
		builder.setTitle("Select Image");
		builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int item ) { //pick from camera
				if (item == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					
					// The current time in the name gives each capture its own file in the external
					// storage root.
					File file = new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
					mImageCaptureUri = Uri.fromFile(file);

					try {
						// EXTRA_OUTPUT tells the camera to write the full image to that file,
						// which the camera branch of onActivityResult reads back through the same
						// URI.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
						intent.putExtra("return-data", true);
						startActivityForResult(intent, PICK_FROM_CAMERA);
					} 
					catch (Exception e) {
						e.printStackTrace();
					}

					dialog.cancel();
				} 
				else { //pick from file
					Intent intent = new Intent();
					
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					
					startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
				}
			}
		} );
		
		final AlertDialog dialog = builder.create();
		// Looked up here so that onActivityResult can show the preview.
		mImageView = (ImageView) findViewById( R.id.iv_pic );
		dialog.show();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        // Cancelled or failed results leave the preview unchanged.
        if (resultCode == RESULT_OK) {
        	
        	// If the image is loaded from the file
        	if (requestCode == PICK_FROM_FILE) {
        		// The picked URI replaces any earlier capture URI and becomes the source for
        		// addImageButClicked.
        		mImageCaptureUri = data.getData();
                // The path only decides whether to decode; decoding itself goes through the URI.
                String path = getRealPathFromURI(mImageCaptureUri); //from Gallery
                
                if (path == null)
                	path = mImageCaptureUri.getPath(); //from File Manager

                if (path != null) {
                	
                	ImageManipulation im = new ImageManipulation(self);
                    try {
						bitmap = im.getThumbnail(mImageCaptureUri,100);
					} catch (Exception e) {
						el.LogException(e);
					}
                }
        	} 
        	
        	// If the image is loaded from the camera
        	else {
                // Uses the URI set before the camera was launched, since the photo was written to
                // that file.
                String path = mImageCaptureUri.getPath();
                ImageManipulation im = new ImageManipulation(self);
                try {
					bitmap = im.getThumbnail(mImageCaptureUri,100);
				} catch (Exception e) {
					el.LogException(e);
				}
        	}

        	// If decoding threw, bitmap keeps its previous value, so the earlier preview stays.
        	mImageView.setImageBitmap(bitmap);
        }
    }
    
    /**
     * Looks up the MediaStore DATA column for a content URI; managedQuery ties the cursor to the
     * activity's lifecycle.
     */
    public String getRealPathFromURI(Uri contentUri) {
    	String result = null;
    	
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if (cursor != null) {
         int column_index = 
         cursor.getColumnIndex(MediaStore.Images.Media.DATA);
         // No data column or no row leaves result null, so the caller falls back to the path.
         if (column_index >= 0 && cursor.moveToFirst())
             result = cursor.getString(column_index);
        }
        
        return result;
    }
    
    /**
     * Reads the stream to its end in 1024-byte chunks and returns all bytes; the stream is left
     * open for the caller.
     */
    public byte [] getBytes(InputStream inputStream) throws IOException {
    	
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
	 * Uploads the cached image in the background and returns true only on an HTTP 200.
	 */
	private class SubmitSafeImage extends AsyncTask<String,String,Boolean> {
		
		String uuid;
		
		private SubmitSafeImage(String uuid) {
			this.uuid = uuid;
		}
		
		@Override
		protected Boolean doInBackground(String ... params) {
		
			boolean b = false;
			
			el.LogDebug("INSIDE THE ASYNC TASK TRYING TO SUBMIT SAFE IMAGE");
			
			RestClient client = new RestClient(messagesBaseUrl + "addSafeImage/format/json/");
			client.setContext(TcImageActivity.this);
			
			
			String nfcid = params[0];
			
				try {
					
					el.LogDebug("Adding an image with ID == " + uuid);
					
					MultipartEntityBuilder builder 	= MultipartEntityBuilder.create();
					builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		
					// The message is read again from the text field here instead of being passed
					// in as a parameter.
					EditText tcImageMessageET = (EditText) findViewById(R.id.tcImageMessageET);
					String message = tcImageMessageET.getText().toString();
					
					// Get the API account details from SharedPreferences
					SharedPreferences settings = self.getSharedPreferences("com.evriro.kiroco",MODE_PRIVATE);
					// When no account is stored, the literal string "null" is sent.
					String webUsername = settings.getString("web_username","null");
					String webPassword = settings.getString("web_password","null");
		
					// The same fields go to the client and into the multipart body;
					// executeWithHTTPE sends the built entity.
					client.addParam("username", webUsername);
					client.addParam("password", webPassword);
					client.addParam("id", uuid);
					client.addParam("message",message);
					client.addParam("jewellery_id",nfcid);
					
					builder.addTextBody("username", webUsername);
					builder.addTextBody("password", webPassword);
					builder.addTextBody("id", uuid);
					builder.addTextBody("message",message);
					builder.addTextBody("jewellery_id",nfcid);
					
					File photo = new File(getCacheDir(), "kspi.jpeg");
				
					// The cache file written in addImageButClicked is sent as the part "userfile"
					// with the file name "safeImage.jpeg".
					builder.addBinaryBody("userfile", photo, ContentType.APPLICATION_FORM_URLENCODED, "safeImage.jpeg");
					
					HttpEntity entity = builder.build();
					
					client.executeWithHTTPE(RequestMethod.POST,entity);
					
					// Any response code other than 200, or any exception, leaves the result false.
					if (client.getResponseCode() != 200) {
						el.LogDebug("Failed to send message - " + client.getErrorMessage() + ", Response == " + client.getResponse() + ", Response Code == " + client.getResponseCode());
					}
					else {
						el.LogDebug("Response from sending message == " + client.getResponse());
						b = true;
					}
					
				} catch (Exception e) {
					el.LogException(e);
					b = false;
				}
				
				return b;
							 
		}

		@Override
		protected void onPreExecute() {
			
			// Runs on the UI thread before doInBackground, so the progress dialog closes as the
			// upload begins.
			if (loadingDialog.isShowing())
				loadingDialog.dismiss();
		}

		@Override
		protected void onProgressUpdate(String... values) {

		}

		@Override
		protected void onPostExecute(Boolean b) {
			// The error is shown here, on the UI thread.
			if (!b) {
				Toast t = Toast.makeText(self, "There was an error sending your message. Please make sure you have a working Internet connection and try again.", Toast.LENGTH_LONG);
				t.show();
			}
		}	
		
	}

}
