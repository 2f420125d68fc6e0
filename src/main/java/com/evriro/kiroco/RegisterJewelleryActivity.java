/*
 * Registers a piece of jewellery from an NFC tag. Each tag's UID is turned into a hex string, kept
 * in nfcid, and posted with the stored phone number to the server. On HTTP 200 the UID is saved as
 * jewelleryId and a chooser offers the camera or the gallery. The chosen image is stored as JPEG
 * bytes in JewelleryModel together with nfcid; the new row id is returned to the caller and
 * OverviewActivity is opened. Two further tasks query the server for new messages and new senders,
 * and either show a dialog or start NewSenderActivity.
 */
package com.evriro.kiroco;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evriro.kiroco.db.JewelleryModel;
import com.evriro.kiroco.util.ImageManipulation;
import com.evriro.kiroco.util.KirocoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterJewelleryActivity extends NfcDetectorActivity implements NdefReader.NdefReaderListener {

	/**
	 * Set from the "noJewellery" extra; when true, onCreate shows the KirocoUtil no-jewellery
	 * popup.
	 */
	boolean noJewellery = false;

	private static final String TAG = "KIROCO";
	FrameLayout jewelleryIcon = null;
	/**
	 * Built once when the class loads, from the configured apiUrl; the serial check appends
	 * "check_jewellery_serial_no/format/json/" to it.
	 */
	static final String messagesBaseUrl = KirocoProperties.getInstance().apiUrl + "messages/";

	ProgressDialog contactingDialog;
	ProgressDialog loadingDialog;

	private Handler finishActivityHandler;

	/**
	 * Lets inner tasks and dialog listeners reach this activity, where a bare this would mean the
	 * inner object.
	 */
	private Activity self;

	EsdacLogging el;

	/**
	 * Hex UID of the last tag read by this instance. It is set in nfcIntentDetected and read in
	 * onActivityResult, so each photo row takes the most recent tag's UID. It is kept in the
	 * instance state, as the activity may be recreated while the camera or gallery is open.
	 */
	private String nfcid;

	/**
	 * Read from the extras, or "none" when there are none; in this class it is only logged.
	 */
	private String introButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;

		setContentView(R.layout.activity_register_jewellery);
		el = new EsdacLogging(TAG);
		// Restoring nfcid here means a camera or gallery result that arrives after recreation is
		// still stored under the tag that started it.
		if (savedInstanceState != null) {
			nfcid = savedInstanceState.getString("nfcid");
		}

		// Loads a GIF bundled in the app assets into the WebView.
		WebView myWebView = (WebView) this.findViewById(R.id.webView1);
		myWebView.loadUrl("file:///android_asset/new_message_300x300.gif");

		el.LogDebug("In RegisterJewellery");

		// Check to see if you have been passed any data
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// Get the data that was passed
			introButton = extras.getString("introButton");
			noJewellery = extras.getBoolean("noJewellery", false);

			el.LogDebug("introButton == " + introButton);

			if (noJewellery) {
				KirocoUtil ku = new KirocoUtil(this);
				ku.showNoJewelleryPopup();
			}

		} else {
			   // Without extras, noJewellery keeps its default false and no popup is shown.
			   introButton = "none";
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("nfcid", nfcid);
	}

	// NFC functions
	@Override
	protected void onNfcFeatureFound() {
	}

	@Override
	protected void onNfcFeatureNotFound() {
	}

	/**
	 * The contents of NDEF, empty and non-NDEF messages are all ignored, because registration uses
	 * only the tag UID read in nfcIntentDetected.
	 */
	@Override
	public void readNdefMessages(NdefMessage[] ndefMessages) {
	}

	@Override
	public void readNdefEmptyMessage() {
	}

	@Override
	public void readNonNdefMessage() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// NFC IDs passed from Base Activity via IntentFilters

	@Override
	public void nfcIntentDetected(Intent intent, String action) {
		// Runs for each tag delivered to this activity, and each one starts a new server check and,
		// if the server accepts the tag, an image chooser.
		el.LogDebug("nfcIntentDetected: " + action);

		el.LogDebug("Boom");
		// toHex needs a non-null array, so the intent must carry NfcAdapter.EXTRA_ID.
		byte[] myNFCID = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

		String myNFCIDStr = toHex(myNFCID);
		// Stored before the server check starts, because onActivityResult later writes this value
		// into the database row.
		nfcid = myNFCIDStr;
		el.LogDebug("UID From Tag == " + nfcid);

		// check if it is a valid piece of jewellery and then ask for its image
		new checkSerialTask().execute(myNFCIDStr);

	}

	/**
	 * Posts the UID with the stored phone number. The image chooser opens only when the server
	 * accepted the serial; a refusal or a failed request shows a toast instead.
	 */
	public class checkSerialTask extends AsyncTask<String, String, Void> {

		/**
		 * Starts false and becomes true only on a 200 response; any other code or an exception
		 * leaves it false, so onPostExecute shows the error toast.
		 */
		boolean serialValid;

		@Override
		protected Void doInBackground(String... uid) {

			SharedPreferences prefs = getSharedPreferences(
					"com.evriro.kiroco", Context.MODE_PRIVATE);
			// Empty string when no phone number has been saved yet; it is still sent as mobile_no.
			String phone_number = prefs.getString("phone_number", "");
			el.LogDebug("API URL == " + messagesBaseUrl
					+ "check_jewellery_serial_no/format/json/");
			RestClient client = new RestClient(messagesBaseUrl
					+ "check_jewellery_serial_no/format/json/");
			client.setContext(self);

			try {

				client.addParam("mobile_no", phone_number);
				client.addParam("serial_no", uid[0]);
				el.LogDebug("UID == " + uid[0]);
				// Sends mobile_no and serial_no as parameters of a POST.
				client.execute(RequestMethod.POST);

				if (client.getResponseCode() == 200) {
					SharedPreferences.Editor editor = prefs.edit();
					// jewelleryId in shared preferences is overwritten by each accepted tag.
					editor.putString("jewelleryId", uid[0]);
					editor.commit();
					serialValid = true;
					el.LogDebug("Successfully set serial number");

				} else {
					el.LogDebug("Error communicating with the REST API---------------------------");
					el.LogDebug("RESPONSE == " + client.getResponse());

				}
			} catch (Exception e) {
				el.LogDebug("EXCEPTION ----------------------------------------------");
				Log.e(TAG, "exception", e);

			}
			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground, so it can show the toast or the dialog.
		 */
		protected void onPostExecute(Void result) {
			if (!serialValid) {
				Toast.makeText(self, "This piece of jewellery could not be registered. Please make sure you have a working Internet connection and try again.", Toast.LENGTH_LONG).show();
				return;
			}
			AlertDialog.Builder menuAleart = new AlertDialog.Builder(
					RegisterJewelleryActivity.this);
			// The item index (0 for the camera, 1 for the gallery) is also used as the request
			// code that onActivityResult switches on.
			final CharSequence menuList[] = { "Take Photo",
					"Select From Gallery" };

			menuAleart.setTitle("Set Jewellery Image");
			menuAleart.setItems(menuList, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0: {
						Intent takePicture = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(takePicture, 0);
						break;
					}
					case 1: {
						Intent pickPhoto = new Intent(Intent.ACTION_PICK,
								android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(pickPhoto, 1);
						break;
					}

					}

				}
			});
			final AlertDialog menuDrop = menuAleart.create();

			menuDrop.show();
		} // end onPostExecute

	}

	// Image handling
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {

		SharedPreferences prefs = this.getSharedPreferences(
				"com.evriro.kiroco", Context.MODE_PRIVATE);

		prefs.edit();

		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		Intent intent = new Intent();
		long dbid;
		int dbCount;

		// Request code 0 is the camera and 1 is the gallery. Any other code, or a result other
		// than RESULT_OK, does nothing beyond the super call.
		switch (requestCode) {
		case 0:

			// if image is taken from camera
			if (resultCode == RESULT_OK) {

				// A capture intent without an output location returns a small bitmap in the "data"
				// extra, so no file is read.
				Bitmap photo = (Bitmap) imageReturnedIntent.getExtras().get(
						"data");

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// compress the photo as JPEG at full quality
				photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

				// file "image.jpg" on external storage (not written)
				File f = new File(Environment.getExternalStorageDirectory()
						+ File.separator + "image.jpg");

				try {

					el.LogDebug("ATTEMPTING TO ADD THE CAMERA IMAGE TO THE DB");

					// Get byte array of the photo bitmap
					byte[] imageBa = bytes.toByteArray();

					// Add the image to the database
					JewelleryModel database = new JewelleryModel(self);
					database.open();
					// The count is read before the insert, so 0 means this row is the first piece;
					// e.g. an empty table gives 0 and firstPieceOfJewellery true.
					dbCount = database.count();
					// The return value is passed on as dbid, both to the caller and to
					// OverviewActivity.
					dbid = database.createWithoutNickname(imageBa, nfcid);

					el.LogDebug("ADDED NEW IMAGE WITH ROW ID == " + dbid);
					
					el.LogDebug("ADDED NEW IMAGE WITH ROW ID == " + nfcid);
					database.close();

					// Make this data available by returning it to the
					// OverviewActivity
					intent = new Intent();
					intent.putExtra("dbid", dbid);
					// The result is set before finish so the calling activity receives dbid;
					// OverviewActivity is then started as well.
					setResult(RESULT_OK, intent);
					finish();
					Intent goToOverview = new Intent( getApplicationContext(),
							OverviewActivity.class );
					if(dbCount==0) {
						goToOverview.putExtra("firstPieceOfJewellery", true);
					} else {
						goToOverview.putExtra("firstPieceOfJewellery", false);
					}
							
					goToOverview.putExtra("fromIntent", "registerJewellery");
					goToOverview.putExtra("dbid", dbid);
					startActivity( goToOverview );

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
			break;
		case 1:
			// if image is taken from gallery
			if (resultCode == RESULT_OK) {

				Uri selectedImage = imageReturnedIntent.getData();

				try {

					ImageManipulation im = new ImageManipulation(this);

					// Unlike the camera branch, the gallery image goes through
					// ImageManipulation.getThumbnail with 400 before it is compressed.
					Bitmap photo = im.getThumbnail(selectedImage, 400);
					
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// compress the photo as JPEG at full quality
					photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

					el.LogDebug("ATTEMPTING TO ADD THE CAMERA IMAGE TO THE DB");

					// Get byte array of the photo bitmap
					byte[] imageBa = bytes.toByteArray();

					// Add the image to the database
					JewelleryModel database = new JewelleryModel(self);
					database.open();
					dbCount = database.count();
					dbid = database.createWithoutNickname(imageBa, nfcid);

					el.LogDebug("ADDED NEW IMAGE WITH ROW ID == " + dbid);

					el.LogDebug("ADDED NEW IMAGE WITH NFC ID == " + nfcid);
					database.close();

					// Make this data available by returning it to the
					// OverviewActivity
					intent = new Intent();
					intent.putExtra("dbid", dbid);
					setResult(RESULT_OK, intent);
					finish();
					Intent goToOverview = new Intent( getApplicationContext(),
							OverviewActivity.class );
					if(dbCount==0) {
						goToOverview.putExtra("firstPieceOfJewellery", true);
					} else {
						goToOverview.putExtra("firstPieceOfJewellery", false);
					}
							
					goToOverview.putExtra("fromIntent", "registerJewellery");
					goToOverview.putExtra("dbid", dbid);
					startActivity( goToOverview );

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * Shows the KirocoUtil self-send popup and then closes this activity.
	 */
	private void finishRegistration() {
		el.LogDebug("Finishing Registration++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		KirocoUtil ku = new KirocoUtil(this);
		ku.showSelfSendMessagePopup();
		self.finish();
	}

	/**
	 * Inflates jewellery_item into jewelleryIcon and fills its children by position: 0 with the
	 * nickname (default "error"), 2 with the phone number and 1 with the image. This method does
	 * not attach the view to any layout.
	 */
	public void updateJewellery() {

		jewelleryIcon = (FrameLayout) LayoutInflater.from(self).inflate(
				R.layout.jewellery_item, null);

		SharedPreferences prefs = this.getSharedPreferences(
				"com.evriro.kiroco", Context.MODE_PRIVATE);

		((TextView) jewelleryIcon.getChildAt(0)).setText(prefs.getString("nickname",
				"error"));

		TextView tv = ((TextView) jewelleryIcon.getChildAt(2));
		tv.setText("Phone No: " +  prefs.getString("phone_number", ""));


		// the image to be displayed
		File file = new File(prefs.getString("imagePath",
				"/sdcard/jewellery.png"));
		if (file.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Asks the decoder to subsample the file in each dimension, which keeps the bitmap
			// small in memory.
			options.inSampleSize = 6;

			Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
					options);

			ImageView myImage = (ImageView) jewelleryIcon.getChildAt(1);
			myImage.setImageBitmap(myBitmap);

		}
	} // end updateJewellery()

	/**
	 * Signum 1 makes BigInteger read the bytes as unsigned, and the width of two digits per byte
	 * keeps leading zeros; e.g. {0x04, 0xA1} gives "04A1".
	 */
	private static String toHex(byte[] bytes) {
		BigInteger bi = new BigInteger(1, bytes);
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}

	/**
	 * Sends a GET with mob_no and reads the "new_messages" boolean. When it is false, a dialog
	 * offers a restart; when it is true, checkNewSendersTask runs next.
	 */
	public class checkNewMessagesTask extends
			AsyncTask<String, String, JSONArray> {

		/**
		 * Stays false when the request, the JSON parsing or the key lookup throws, since the
		 * exception is swallowed; the "no messages" dialog then appears.
		 */
		boolean new_messages;

		protected JSONArray doInBackground(String... url) {

			String messagesBaseUrl = KirocoProperties.getInstance().apiUrl
					+ "messages/";
			RestClient client = new RestClient(messagesBaseUrl
					+ "check_new_messages_by_mobile_no_na/format/json/");
			client.setContext(RegisterJewelleryActivity.this);

			SharedPreferences prefs = getSharedPreferences(
					"com.evriro.kiroco", Context.MODE_PRIVATE);
			try {

				String phone_number = prefs.getString("phone_number", "");
				client.addParam("mob_no", phone_number);

				client.execute(RequestMethod.GET);

				JSONObject resp = new JSONObject(client.getResponse());

				new_messages = resp.getBoolean("new_messages");

				el.LogDebug("new_messages == " + new_messages);

			} catch (Exception e) {

			}
			return null;

		}

		protected void onPostExecute(JSONArray result) {
			if (!new_messages) {

				el.LogDebug("IN POST EXECUTE");

				AlertDialog.Builder alert = new AlertDialog.Builder(self);

				alert.setTitle("");

				alert.setMessage("No messages have been sent to this piece of jewellery yet");

				alert.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								dialog.dismiss();
								// Gets the launch intent of this app's own package. CLEAR_TOP
								// clears activities above it if it is already in the stack.
								Intent i = getBaseContext()
										.getPackageManager()
										.getLaunchIntentForPackage(
												getBaseContext()
														.getPackageName());
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();

							}

						});

				alert.show();

			} else {

				// Do the Send X from Y dialog
				new checkNewSendersTask().execute();

			}
		}

	}

	/**
	 * Runs entirely in doInBackground. It GETs getNewSenders for the stored phone number, expects
	 * a JSON array of strings, and opens NewSenderActivity when the list is not empty.
	 */
	public class checkNewSendersTask extends
			AsyncTask<String, String, JSONArray> {

		boolean new_messages;

		protected JSONArray doInBackground(String... url) {

			SharedPreferences prefs = getSharedPreferences(
					"com.evriro.kiroco", Context.MODE_PRIVATE);

			ArrayList<String> senders = new ArrayList<String>();

			String messagesBaseUrl = KirocoProperties.getInstance().apiUrl
					+ "messages/";
			RestClient sscClient = new RestClient(messagesBaseUrl
					+ "getNewSenders/format/json/");
			el.LogDebug("Senders Single Check Started In TASK-------------------------");
			try {

				String phone_number = prefs.getString("phone_number", "");
				el.LogDebug("SSC TASK : GETTING NEW SENDERS FOR " + phone_number);
				sscClient.addParam("phone_number", phone_number);

				sscClient.execute(RequestMethod.GET);

				JSONArray array = new JSONArray(sscClient.getResponse());
				el.LogDebug("SSC TASK : " + "Phone Number == " + phone_number);
				el.LogDebug("SSC TASK : Sender Single Check Response == "
						+ sscClient.getResponse());

				// get the senders from the json array and add them to an array
				// list
				for (int i = 0; i < array.length(); i++) {
					// Each array element is read as a string, in server order.
					senders.add(array.getString(i));
				}

			} catch (Exception e) {
				el.LogDebug("BLOOMING EXCEPTION........................................");
				el.LogException(e);
			}

			// check if there are any new senders
			if (!senders.isEmpty()) {

				el.LogDebug("SSC : NEW SENDER FOUND..........................");

				// create a context
				Context context = getApplication();

				// create an intent
				Intent myIntent = new Intent(context, NewSenderActivity.class);
				myIntent.setAction(Intent.ACTION_VIEW);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				int notificationId = (int) System.currentTimeMillis();
				// ArrayList<String> is Serializable, so the whole list is passed as one extra.
				myIntent.putExtra("senders", senders);
				myIntent.putExtra("launch", false);
				context.startActivity(myIntent);
				// Closes this activity once NewSenderActivity has been started.
				finish();
			}

			return null;

		}

	}

}
