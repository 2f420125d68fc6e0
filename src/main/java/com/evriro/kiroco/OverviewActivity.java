package com.evriro.kiroco;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evriro.kiroco.activities.SelfSendMessageActivity;
import com.evriro.kiroco.activities.TreasureChestScanActivity;
import com.evriro.kiroco.db.DatabaseModel;
import com.evriro.kiroco.db.JewelleryModel;
import com.evriro.kiroco.db.PendingNewSendersModel;
import com.evriro.kiroco.db.SafeModel;
import com.evriro.kiroco.db.SenderJewelleryModel;
import com.evriro.kiroco.util.KirocoUtil;
import com.google.android.gcm.GCMRegistrar;
import com.testflightapp.lib.TestFlight;
import com.util.IabHelper;
import com.util.IabResult;
import com.util.Inventory;
import com.util.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverviewActivity extends EsdacActivity
{
	EsdacLogging el;
	@SuppressWarnings("unused")
	private String fromIntent;
	private static final int JOIN_KIROCO_BUT_RETURN = 10;
	private static final int REGISTER_JEWELLERY_TAKE_PHOTO = 8;
	private static final int REGISTER_JEWELLERY_SELECT_PHOTO = 9;
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context,
				Intent intent)
		{
			el.LogDebug("Push Message has been received-----------------------");
		}
	};
	static final String messagesBaseUrl = KirocoProperties.getInstance().apiUrl
			+ "messages/";
	FrameLayout jewelleryIcon = null;
	static Handler handler;
	LinearLayout profile;
	Activity self;
	ProgressDialog loadingDialog;

	protected static final String TAG = "KIROCO";
	IabHelper mHelper;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_overview_new);

		mHelper = new IabHelper(this,
				KirocoProperties.getInstance().base64EncodedPublicKey);
		self = this;
		profile = (LinearLayout) this.findViewById(R.id.ovProfile);
		jewelleryIcon = (FrameLayout) LayoutInflater.from(self).inflate(
				R.layout.jewellery_item, null);

		JewelleryModel jDb = new JewelleryModel(self);
		jDb.open();

		// If this is the user's first piece of jewellery, hide the send message
		// button.
		if (jDb.findAll().getCount() == 0)
		{
			// Show the get started button only and hide the self send button.
			Button selfSendBut = (Button) this.findViewById(R.id.selfSendBut);
			selfSendBut.setVisibility(View.GONE);

		}
		else
		{
			// Show the self send button only and hide the get started button.
			Button getStartedBut = (Button) this
					.findViewById(R.id.getStartedBut);
			getStartedBut.setVisibility(View.GONE);
		}

		jDb.close();
		el = new EsdacLogging("KIROCO");
		// Look up a stored timeline purchase once billing is set up.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				if (!result.isSuccess())
				{
					el.LogDebug("In-app Billing setup failed: " + result);
				}
				else
				{
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// get data via the key
			fromIntent = extras.getString("fromIntent");

			el.LogDebug("fromIntent == " + fromIntent);
		}
		else
		{
			fromIntent = "";
		}

		// Check the 'fromIntent' variable to see where this activity has been
		// launched. If it has been launched from Register
		if (fromIntent != null && fromIntent.equals("registerJewellery"))
		{
			KirocoUtil ku = new KirocoUtil(this);
			long dbid = extras.getLong("dbid");
			boolean showSelfSendMessagePopup = extras.getBoolean(
					"firstPieceOfJewellery", false);
			el.LogDebug("tc1 : ADDING JEWELLERY IN ONCREATE()");
			ku.addNewJewelleryNickname(dbid, true, showSelfSendMessagePopup);
		}

		TestFlight.takeOff(this.getApplication(),
				"YOUR_TESTFLIGHT_APP_TOKEN");

		// Started at boot: move the task to the background.
		if (getIntent().getBooleanExtra("boot", false))
		{
			this.moveTaskToBack(true);
		}

		// Check if it is the users first run of the app.
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.evriro.kiroco", Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		boolean firstRun = prefs.getBoolean("firstRun", true);

		final String mob_no;

		// Check if the user has been asked about NFC yet.
		if (prefs.getString("NFC_alert", "enabled").equals("enabled"))
		{
			// check for nfc support
			NfcManager nfcManager = (NfcManager) this
					.getSystemService(Context.NFC_SERVICE);
			NfcAdapter adapter = nfcManager.getDefaultAdapter();

			// Show an alert explaining that NFC needs to be enabled in order to
			// use the app.
			if (adapter == null || !adapter.isEnabled())
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Enable NFC");

				alert.setMessage("NFC is not enabled, in order to use all the features of this app you must enable it in your Android device's settings");

				alert.setPositiveButton("Continue",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								prefsEditor.putString("NFC_alert", "enabled");
								prefsEditor.commit();
							}
						});

				alert.setNegativeButton("Do not show this message again.",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								prefsEditor.putString("NFC_alert", "disabled");
								prefsEditor.commit();
							}
						});

				alert.show();
			}
		}

		if (firstRun)
		{
			el.LogDebug("This is the first run...");

			// This is the first time the app has been run,
			// Prompt the user for their mobile number and password to sync nfc
			// data
			// with Kiroco (use as a redundancy).

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("");
			alert.setMessage("Please Enter The Phone Number And Password To Associate With Your Kiroco Account");

			// Set an EditText view to get user input
			GridLayout userInput = new GridLayout(this);
			userInput.setColumnCount(1);
			final EditText numberInput = new EditText(this);
			final EditText secondNumberInput = new EditText(this);
			final EditText usernameInput = new EditText(this);
			final EditText passwordInput = new EditText(this);

			usernameInput.setHint("Username");
			numberInput.setHint("Mobile no");
			numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
			secondNumberInput.setHint("Confirm Mobile no");
			secondNumberInput.setInputType(InputType.TYPE_CLASS_PHONE);
			passwordInput.setHint("Password");
			userInput.addView(usernameInput);
			userInput.addView(numberInput);
			userInput.addView(secondNumberInput);
			userInput.addView(passwordInput);
			alert.setView(userInput);

			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							// Get input from boxes

							String phone_no_in = numberInput.getText()
									.toString();
							String phone_no_in2 = secondNumberInput.getText()
									.toString();
							final String phone_no = phone_no_in.replace(" ",
									"");
							final String phone_no2 = phone_no_in2.replace(" ",
									"");
							final String username = usernameInput.getText()
									.toString();
							final String password = passwordInput.getText()
									.toString();

							// Reset the account preferences to their defaults.
							prefsEditor.putString("jewelleryId", "false"); // jewelleryId
																			// ==
																			// false
																			// identifies
																			// no
																			// nfcid
																			// associated
																			// with
																			// mobile
																			// no.
							prefsEditor.putBoolean("is_timeline_enabled", false);
							prefsEditor.putString("timeline_expiry_date", "");
							prefsEditor.putString("nickname", "Nickname not set");
							prefsEditor.commit();

							if (validatePhoneNumber(phone_no, phone_no2))
							// Valid phone number, check if already registered
							// on server
							{
								prefsEditor.putString("phone_number", phone_no);
								prefsEditor.putString("password", password);
								prefsEditor.putString("web_username", username);
								prefsEditor.putString("web_password", password);
								prefsEditor.putBoolean("firstRun", false);
								prefsEditor.putBoolean("serialSubmitted", false);
								prefsEditor.commit();

								loadingDialog = ProgressDialog.show(self, "",
										"Contacting Server...", true);

								new checkPhoneNoTask(phone_no, password)
										.execute();

								if (KirocoProperties.getInstance().buildForChina)
								{
									el.LogDebug("Starting service for China build 1");
									startService(new Intent(
											OverviewActivity.this,
											MessageService.class));
								}
								else
								{
									try
									{
										GCMRegistrar.checkDevice(self);
									}
									catch (UnsupportedOperationException e)
									{
										startService(new Intent(
												OverviewActivity.this,
												MessageService.class));
									}
								}

								GCMRegistrar.checkManifest(self);

								registerReceiver(
										mHandleMessageReceiver,
										new IntentFilter(
												"com.evriro.kiroco.DISPLAY_MESSAGE"));

								// Get GCM registration id
								if (!KirocoProperties.getInstance().buildForChina)
								{
									final String regid = GCMRegistrar
											.getRegistrationId(self);

									// Check if regid already present
									if (regid.equals(""))
									{
										// Register with GCM
										GCMRegistrar.register(self, "YOUR_GCM_SENDER_ID");
									}
									else
									{
										// Device is already registered on GCM
										// Check if it is registered on our
										// server as well.
										if (GCMRegistrar
												.isRegisteredOnServer(self))
										{

											// Skips registration.
										}
										else
										{
											// Try to register again, but not on
											// the UI Thread.
											final Context context = self;
											AsyncTask<Void, Void, Void> mRegisterTask = new AsyncTask<Void, Void, Void>()
											{

												@Override
												protected Void doInBackground(
														Void... params)
												{
													// Register on our server
													ServerUtilities
															.register(context,
																	phone_no,
																	regid,
																	prefs.getString(
																			"password",
																			""));

													return null;
												}

												@Override
												protected void onPostExecute(
														Void result)
												{

												}

											};

											mRegisterTask.execute(null, null,
													null);
										}
									}
								}
							}
							else
							{
								Toast.makeText(
										self,
										"Invalid phone number, or phone numbers don't match.",
										Toast.LENGTH_LONG).show();
								showNumberInputAlert(phone_no, phone_no2);
							}
						}
					});

			alert.show();
		}
		else
		{
			// It is not the first run of the app.
			mob_no = prefs.getString("phone_number", "");

			String password = prefs.getString("password", "");

			if (password.equals(""))
			{
				// If the password has not been recorded on the Phone, prompt
				// the user to input their password.
				showPasswordEntry();
			}

			// Register the device for GCM messages.
			if (KirocoProperties.getInstance().buildForChina)
			{
				el.LogDebug("Starting service for China build 2");
				startService(new Intent(OverviewActivity.this,
						MessageService.class));
			}
			else
			{
				try
				{
					GCMRegistrar.checkDevice(self);
				}
				catch (UnsupportedOperationException e)
				{
					startService(new Intent(OverviewActivity.this,
							MessageService.class));
				}
			}

			GCMRegistrar.checkManifest(this);

			registerReceiver(mHandleMessageReceiver, new IntentFilter(
					"com.evriro.kiroco.DISPLAY_MESSAGE"));

			// Get GCM registration id
			if (!KirocoProperties.getInstance().buildForChina)
			{
				final String regid = GCMRegistrar.getRegistrationId(this);

				// Check if regid already present
				if (regid.equals(""))
				{
					// Register with GCM

					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");

				}
				else
				{

					// Device is already registered on GCM
					// Check if it is registered on our server as well.
					if (GCMRegistrar.isRegisteredOnServer(this))
					{
						GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
					}
					else
					{
						// Try to register again, but not on the UI Thread.
						final Context context = this;
						AsyncTask<Void, Void, Void> mRegisterTask = new AsyncTask<Void, Void, Void>()
						{

							@Override
							protected Void doInBackground(Void... params)
							{
								// Register on our server
								ServerUtilities.register(context, mob_no,
										regid, prefs.getString("password", ""));

								return null;
							}

							@Override
							protected void onPostExecute(Void result)
							{

							}

						};

						mRegisterTask.execute(null, null, null);
					}
				}

			}
			// Start service to handle notifications for new message senders.
			startSendersService();
		}

		// Check for any senders that have sent messages to the timeline whilst
		// the service was not running.
		el.LogDebug("STARTING SINGLE CHECK SERVICE FROM OVERVIEW PROCESS !__!__!__!__");
		Intent singleCheck = new Intent(this, SenderSingleCheck.class);
		startService(singleCheck);

		// Add the on click listener for the timeline button
		Button timelineButton = (Button) this
				.findViewById(R.id.timeline_button);
		timelineButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// Start the timeline launch activity
				Intent intent;
				if (prefs.getString("jewelleryId", "false").equals("false"))
				{
					// The user has not yet added a piece of jewellery, send
					// them to the RegisterJewelleryActivity screen
					el.LogDebug("Launching RegisterJewellery from here");
					intent = new Intent(getApplicationContext(),
							RegisterJewelleryActivity.class);
					intent.putExtra("noJewellery", true);
					startActivity(intent);
				}
				else if (KirocoProperties.getInstance().buildForChina)
				{
					// China build.
					intent = new Intent(getApplicationContext(),
							LaunchTimelineActivity.class);
				}
				else
				{
					// Normal, international build.
					intent = new Intent(getApplicationContext(),
							LaunchTimelineActivity.class);
				}

				startActivity(intent);
			}

		});

		updateJewellery();
	}

	private void startSendersService()
	{
		// Start Senders Service to handle notifications for new Message
		// Senders.
		el.LogDebug("STARTING SENDERS SERVICE!__!__!__!__ -- TEST STRING");
		try
		{
			Intent sendersServiceIntent = new Intent(this,
					SendersService.class);
			sendersServiceIntent.putExtra("runOnce", false);
			startService(sendersServiceIntent);
		}
		catch (Exception e)
		{
			el.LogException(e);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		ActionBarUtil abu = new ActionBarUtil();
		Menu newMenu = abu.ProcessOnCreateOptionsMenu(menu, this);

		return super.onCreateOptionsMenu(newMenu);
	}

	/*
	 * Used to handle the selection of items from the ActionBar.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		ActionBarUtil abu = new ActionBarUtil();

		return abu.ProcessOnOptionItemSelected(item, this);
	}

	public void buyKirocoButClicked(View v)
	{
		// Opens the shop web site in the browser.
		String buyKirocoUrl = "http://www.shop.example";
		Intent buyKirocoIntent = new Intent(android.content.Intent.ACTION_VIEW);
		buyKirocoIntent.setData(Uri.parse(buyKirocoUrl));
		startActivity(buyKirocoIntent);

	}

	public void myKirocoButClicked(View v)
	{
		String myKirocoUrl = "https://www.shop.example/customer/account/login/";
		Intent myKirocoIntent = new Intent(android.content.Intent.ACTION_VIEW);
		myKirocoIntent.setData(Uri.parse(myKirocoUrl));
		startActivity(myKirocoIntent);
	}

	public void selfSendButClicked(View v)
	{
		Intent intent = new Intent(getApplicationContext(),
				SelfSendMessageActivity.class);
		startActivity(intent);
	}

	public void getStartedButClicked(View v)
	{
		// The button is showing when there are no registered pieces of jewellery so calling this method is the same as clicking
		// the addNewJewellery button.
		noJewelleryRegisteredAddNew();
	}

	public void treasureChestButClicked(View v)
	{
		// Get an instance of the Preferences
		SharedPreferences prefs = this.getSharedPreferences(
				"com.evriro.kiroco", Context.MODE_PRIVATE);

		if (prefs.getString("jewelleryId", "false").equals("false"))
		{
			// The user has not yet added a piece of jewellery, send them to the
			// RegisterJewelleryActivity screen
			el.LogDebug("Launching RegisterJewellery from here");
			noJewelleryRegisteredAddNew();
		}
		else
		{
			Intent intent = new Intent(getApplicationContext(),
					TreasureChestScanActivity.class);
			startActivity(intent);
		}
	}

	private void noJewelleryRegisteredAddNew()
	{
		Intent intent = new Intent(getApplicationContext(),
				RegisterJewelleryActivity.class);
		intent.putExtra("noJewellery", true);
		startActivity(intent);
	}

	public void joinKirocoButClicked(View v)
	{
		// Explain the jewellery registration before starting it.
		showRegisterJewelleryInfoPopup();

	}

	public void sendMessageClicked(View v)
	{
		// Check whether the user has registered their phone no with Kiroco Web
		// site.
		SharedPreferences prefs = self.getSharedPreferences(
				"com.evriro.kiroco", Context.MODE_PRIVATE);

		String webUsername = prefs.getString("web_username", "null");
		String webPassword = prefs.getString("web_password", "null");

		if (!webUsername.equals("null") && !webPassword.equals("null"))
		{
			// Username and password wasn't null, open the send message activity
			Intent intent = new Intent(getApplicationContext(),
					SendMessageActivity.class);
			startActivity(intent);
		}
		else
		{
			// Username or password was null, they must login or register
			// first.
			Intent intent = new Intent(getApplicationContext(),
					SenderLoginActivity.class);
			startActivity(intent);
		}
	}

	/** Handles the result of the in-app purchase inventory query. */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory)
		{
			if (mHelper == null)
				return;

			if (result.isFailure())
			{
				el.LogDebug("Failed to query inventory: " + result);
				return;
			}
			else
			{

				boolean timelineOwned = false;

				Purchase timelinePurchase = inventory
						.getPurchase(KirocoProperties.getInstance().TIMELINE_SKU);

				timelineOwned = (timelinePurchase != null && verifyDeveloperPayload(timelinePurchase));

				if(!timelineOwned)
				{
					// check to see if they own the previous SKU
					timelinePurchase = inventory
							.getPurchase(KirocoProperties.getInstance().OLD_TIMELINE_SKU);

					timelineOwned = (timelinePurchase != null && verifyDeveloperPayload(timelinePurchase));
				}

				el.LogDebug("timelineOwned == " + timelineOwned);

				if (timelineOwned)
				{
					// update the is_timeline_enabled variable in prefs.
					onResume();
					SharedPreferences prefs = self.getSharedPreferences(
							"com.evriro.kiroco", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = prefs.edit();

					prefsEditor.putBoolean("is_timeline_enabled", true);
					prefsEditor.commit();
				}
				else
				{
					// update the is_timeline_enabled variable in prefs.
					SharedPreferences prefs = self.getSharedPreferences(
							"com.evriro.kiroco", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = prefs.edit();

					prefsEditor.putBoolean("is_timeline_enabled", false);
					prefsEditor.commit();
				}
			}
		}
	};

	// Verifies the developer payload of a purchase; currently every purchase
	// is accepted.
	boolean verifyDeveloperPayload(Purchase p)
	{
		String payload = p.getDeveloperPayload();

		/*
		 * TODO: verify that the developer payload of the purchase is correct.
		 * It will be the same one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 * 
		 * So a good developer payload has these characteristics:
		 * 
		 * 1. If two different users purchase an item, the payload is different
		 * between them, so that one user's purchase can't be replayed to
		 * another user.
		 * 
		 * 2. The payload must be such that you can verify it even when the app
		 * wasn't the one who initiated the purchase flow (so that items
		 * purchased by the user on one device work on other devices owned by
		 * the user).
		 * 
		 * Using your own server to store and verify developer payloads across
		 * app installations is recommended.
		 */

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			unregisterReceiver(mHandleMessageReceiver);
		}
		catch (Exception e)
		{
			// Exception can occur (handle it quietly)
		}
	}

	@Override
	public void onBackPressed()
	{
		// Move background
		OverviewActivity.this.moveTaskToBack(true);
	}

	public boolean validatePhoneNumber(String phone_number, String phone_number2)
	{
		boolean valid = true;
		if (phone_number == null)
		{
			valid = false;
		}
		else
		{
			// Check length: between 10 and 15 digits
			if (phone_number.length() > 15 || phone_number.length() < 10)
			{
				valid = false;
			}
			// Check that the phone numbers match
			else if (!phone_number.equals(phone_number2))
			{
				valid = false;
			}
			// Check for periods
			else if (phone_number.contains("."))
			{
				valid = false;
			}
			else
			{
				// Check to see if number is actually numeric
				try
				{
					Double.parseDouble(phone_number);
				}
				catch (NumberFormatException e)
				{
					valid = false;
				}
			}

			return valid;

		}

		return valid;
	}

	@Override
	protected void onResume()
	{
		// Add the on click listener for the timeline button
		Button timelineButton = (Button) this
				.findViewById(R.id.timeline_button);
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.evriro.kiroco", Context.MODE_PRIVATE);
		timelineButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// Start the timeline launch activity

				if (prefs.getString("jewelleryId", "false").equals("false"))
				{
					// The user has not yet added a piece of jewellery, send
					// them to the RegisterJewelleryActivity screen
					el.LogDebug("Launching RegisterJewellery from here 2");
					noJewelleryRegisteredAddNew();
				}
				else
				{
					Intent intent = new Intent(getApplicationContext(),
							LaunchTimelineActivity.class);
					startActivity(intent);
				}
			}

		});
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;

	}

	/**
	 * Gets Password from user and starts server authentication thread.
	 */
	private void showPasswordEntry()
	{
		// Shows an alert dialog for the user to enter a password for the
		// stored phone number.
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.evriro.kiroco", Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = prefs.edit();

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("");
		alert.setMessage("Please enter a password to associate with this phone number");

		// Set an EditText view to get user input

		final EditText passwordInput = new EditText(this);
		passwordInput.setHint("Password");
		alert.setView(passwordInput);

		alert.setPositiveButton("Ok",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{

						String password = passwordInput.getText().toString();
						String phone_no = prefs.getString("phone_number", "");

						prefsEditor.putString("password", password);
						prefsEditor.commit();

						loadingDialog = ProgressDialog.show(self, "",
								"Contacting Server...", true);
						new checkPhoneNoTask(phone_no, password).execute();
					}
				});

		alert.show();
	}

	private void showNumberInputAlert(String phone_no, String phone_no2)
	{
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.evriro.kiroco", Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		// Shows an alert dialog for the user to enter their phone number, as
		// this is the first time the app has run, or, has been run
		// after a data wipe.

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("");
		alert.setMessage("Please Enter The Phone Number And Password To Associate With Your K-Touch Account");

		// Set an EditText view to get user input
		GridLayout userInput = new GridLayout(this);
		userInput.setColumnCount(1);
		final EditText numberInput = new EditText(this);
		final EditText confirmNumberInput = new EditText(this);

		final EditText passwordInput = new EditText(this);
		numberInput.setText(phone_no);
		confirmNumberInput.setText(phone_no2);

		numberInput.setHint("Mobile no");
		confirmNumberInput.setHint("Confirm mobile no");
		passwordInput.setHint("Password");
		userInput.addView(numberInput);
		userInput.addView(confirmNumberInput);
		userInput.addView(passwordInput);
		alert.setView(userInput);

		alert.setPositiveButton("Ok",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Get input from boxes

						String phone_no_in = numberInput.getText().toString();
						String confirm_phone_no_in = confirmNumberInput
								.getText().toString();
						String phone_no = phone_no_in.replace(" ", "");
						String confirm_phone_no = confirm_phone_no_in.replace(
								" ", "");
						String password = passwordInput.getText().toString();

						if (validatePhoneNumber(phone_no, confirm_phone_no))
						{
							// Store phone number in preferences.
							prefsEditor.putString("phone_number", phone_no);
							prefsEditor.putBoolean("firstRun", false);
							prefsEditor.putBoolean("serialSubmitted", false);
							prefsEditor.putString("password", password);
							prefsEditor.putBoolean("serialSubmitted", false);
							prefsEditor.putBoolean("is_timeline_enabled", false);
							prefsEditor.commit();

							loadingDialog = ProgressDialog.show(self, "",
									"Contacting Server...", true);
							new checkPhoneNoTask(phone_no, password).execute();
						}
						else
						{
							Toast.makeText(
									self,
									"Invalid phone number, or phone numbers don't match.",
									Toast.LENGTH_LONG).show();
							showNumberInputAlert(phone_no, confirm_phone_no);
						}
					}
				});

		alert.show();

	}

	public class checkPhoneNoTask extends AsyncTask<String, String, JSONArray>
	{

		String mob_no;
		private boolean number_exists = false;
		String password;

		public checkPhoneNoTask(String mob_no_in, String password_in)
		{
			mob_no = mob_no_in;
			password = password_in;
		}

		@Override
		protected JSONArray doInBackground(String... url)
		{
			// Contact Kiroco Server to confirm valid log in details and store
			// new user details if not found to already exist.
			RestClient client = new RestClient(messagesBaseUrl
					+ "check_mobile_no_device/format/json/");
			client.setContext(OverviewActivity.this);

			try
			{
				client.addParam("mob_no", mob_no);
				client.addParam("password", password);
				client.execute(RequestMethod.GET);

				el.LogDebug("Checking Mobile Number -- " + mob_no);
				el.LogDebug("Response == " + client.getResponse());

				if (client.getResponseCode() != 200)
				{
					number_exists = true;
					Toast.makeText(self,
							"Client response code:" + client.getResponseCode(),
							Toast.LENGTH_LONG).show();
					el.LogDebug("Error - Mobile number already registered with the server");
				}
				else
				{
					String response = "";
					boolean validJson = true;
					// Check to see if response == "ExistingAccount", this means
					// that the number already exists on the server and the
					// password matched.
					try
					{
						JSONObject jsonResp = new JSONObject(client.getResponse());

						response = jsonResp.getString("code");
						el.LogDebug("JSON Response == " + response);
					}
					catch (JSONException e)
					{
						validJson = false;
					}

					if(validJson && response.equals(new String("ExistingAccount")))
					{
						el.LogDebug("Number not added as already exists and passwords matched");

						Intent intent = new Intent(getApplicationContext(),
								RegisterJewelleryActivity.class);

						new getSafeMessagesTask().execute();

						startActivityForResult(intent, 2);

					}
					else
					{
						el.LogDebug("Successfully Added Mobile Number, Response == "
								+ client.getResponse());
						new getSafeMessagesTask().execute();
						Intent intent = new Intent(getApplicationContext(),
								RegisterJewelleryActivity.class);
						startActivityForResult(intent, 2);
					}
				}
			}
			catch (Exception e)
			{
				// TODO: Handle server errors
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONArray ja)
		{
			if (loadingDialog.isShowing())
			{
				loadingDialog.dismiss();
			}
			if (number_exists == true)
			{
				showNumberInputAlert("", "");
				Toast.makeText(
						self,
						"Sorry, this number has already been registered with Kiroco.\nPlease try another number or if you have already registered this number enter the correct password.",
						Toast.LENGTH_LONG).show();
			}
		}

	}

	public class getSenderTask extends AsyncTask<String, String, JSONArray>
	{

		String mNfcid;
		String mMobNo;
		ArrayList<String> senders = new ArrayList<String>();
		long mDbid;

		public getSenderTask(long dbid, String nfcid, String mobNo)
		{
			mNfcid = nfcid;
			mDbid = dbid;
			mMobNo = mobNo;
		}

		@Override
		protected JSONArray doInBackground(String... url)
		{
			el.LogDebug("STARTING THE GET SENDER ASYNC TASK.................................");
			RestClient client = new RestClient(
					KirocoProperties.getInstance().apiUrl
							+ "jewellery/getSender/format/json/");
			client.setContext(OverviewActivity.this);

			try
			{
				client.addParam("mob_no", mMobNo);
				client.execute(RequestMethod.GET);

				el.LogDebug("---------------------------------------------RESPONSE FROM GET SENDER == "
						+ client.getResponse());

				String strippedUsername = (client.getResponse()
						.replace("\"", "").replace("\r", "")
						.replace("\n", "")).replace("\r\n", "");
				SenderJewelleryModel sjmDb = new SenderJewelleryModel(
						self);
				sjmDb.open();

				// Adding jewellery - ID, NFC ID, Username
				el.LogDebug("Attempting to add SENDER/JEWELLERY model entry with dbid == "
						+ mDbid
						+ ", nfcid == "
						+ mNfcid
						+ " and username == " + strippedUsername);
				long sjdbid = sjmDb.create(mDbid, mNfcid,
						strippedUsername);
				el.LogDebug("RETURN VAL FROM ABOVE ATTEMPT == " + sjdbid);
				sjmDb.close();

			}
			catch (Exception e)
			{
				el.LogException(e);
			}
			return null;
		}
	}

	public class getNewSendersTask extends AsyncTask<String, String, JSONArray>
	{

		String phone_number;
		ArrayList<String> senders = new ArrayList<String>();

		public getNewSendersTask(String phone_number)
		{
			this.phone_number = phone_number;
		}

		@Override
		protected JSONArray doInBackground(String... url)
		{
			String messagesBaseUrl = KirocoProperties.getInstance().apiUrl
					+ "messages/";
			RestClient client = new RestClient(messagesBaseUrl
					+ "getNewSenders/format/json/");
			client.setContext(OverviewActivity.this);

			try
			{
				client.addParam("phone_number", phone_number);
				client.execute(RequestMethod.GET);

				JSONArray array = new JSONArray(client.getResponse());

				for (int i = 0; i < array.length(); i++)
				{
					senders.add(array.getString(i));
				}

			}
			catch (Exception e)
			{
				// TODO: Handle server errors
			}
			return null;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent)
	{
		SharedPreferences prefs = this.getSharedPreferences(
				"com.evriro.kiroco", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode)
		{


		case 2:
			el.LogDebug("tc1 : BACK FROM JOIN KIROCO REGISTRATION ACTIVITY, CASE 2, RESULT CODE == "
					+ resultCode);

			if (resultCode == RESULT_OK)
			{
				long dbid = imageReturnedIntent.getLongExtra("dbid", 0);
				el.LogDebug("DB ID HERE ==  " + dbid);
				addNewJewelleryNickname(dbid, true);
			}
			break;
		case REGISTER_JEWELLERY_TAKE_PHOTO:
			// Start camera
			if (resultCode == RESULT_OK)
			{
				Bitmap thumbnail = (Bitmap) imageReturnedIntent.getExtras()
						.get("data");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

				// Save the photo as "image.jpg" in external storage.
				File f = new File(Environment.getExternalStorageDirectory()
						+ File.separator + "image.jpg");
				try
				{
					f.createNewFile();
					// write the bytes in file
					FileOutputStream fo;
					fo = new FileOutputStream(f);

					fo.write(bytes.toByteArray());
					fo.close();

					prefsEditor.putString(
							"imagePath",
							Environment.getExternalStorageDirectory()
									+ File.separator + "image.jpg");
					prefsEditor.commit();

				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

			}
			break;

		case REGISTER_JEWELLERY_SELECT_PHOTO:
			// Try to configure photo

			if (resultCode == RESULT_OK)
			{
				Uri selectedImage = imageReturnedIntent.getData();
				String[] filePathColumn =
				{ MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver()
						.query(selectedImage, filePathColumn, null, null,
								null);
				cursor.moveToFirst();
				int columnIndex = cursor
						.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close();

				prefsEditor.putString("imagePath", filePath);
				prefsEditor.commit();
			}
			break;
			
		case JOIN_KIROCO_BUT_RETURN:
			el.LogDebug("tc1 : BACK FROM JOIN KIROCO REGISTRATION ACTIVITY, RESULT CODE == "
					+ resultCode);

			if (resultCode == RESULT_OK)
			{
				long dbid = imageReturnedIntent.getLongExtra("dbid", 0);
				el.LogDebug("tc1 : DB ID HERE ==  " + dbid);
				addNewJewelleryNickname(dbid, false);
			}
			break;
		}
		updateJewellery();

	}

	public void showRegisterJewelleryInfoPopup()
	{
		// Explain the registration and start it if the user agrees.

		new AlertDialog.Builder(self)
				.setMessage(
						"This will register your new jewellery to use as a safe and allow you to receive messages that have been sent to it.")
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{

							public void onClick(
									DialogInterface dialog,
									int which)
							{
								// Continue with register Jewellery actions.
								Intent intent = new Intent(
										getApplicationContext(),
										RegisterJewelleryActivity.class);
								startActivityForResult(intent,
										JOIN_KIROCO_BUT_RETURN);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
									DialogInterface dialog,
									int which)
							{
								dialog.dismiss();
							}
						}).setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	public class authoriseSenderTask extends AsyncTask<String, String, JSONArray>
	{

		String auth;
		String sender;
		String phone_number;
		public authoriseSenderTask(String sender, String auth, String phone_number)
		{
			this.phone_number = phone_number;
			this.auth = auth;
			this.sender = sender;
		}

		@Override
		protected JSONArray doInBackground(String... url)
		{
			String messagesBaseUrl = KirocoProperties.getInstance().apiUrl
					+ "messages/";
			RestClient client = new RestClient(messagesBaseUrl
					+ "authoriseSender/format/json/");
			client.setContext(OverviewActivity.this);
			try
			{
				client.addParam("phone_number", phone_number);
				client.addParam("auth", auth);
				client.addParam("sender", sender);
				client.execute(RequestMethod.GET);
				
				if(client.getResponseCode() != 200)
				{
					el.LogDebug("Error - Problem authorising sender");
				}
				else
				{
					el.LogDebug("Success");
				}
				
			}
			catch (Exception e)
			{

			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONArray ja)
		{

		}

	}

	public void setNickname()
	{
		// Shows an alert dialog for the user to choose a nickname for their
		// piece of Registered jewellery.

		final SharedPreferences prefs = this.getSharedPreferences(
				"com.evriro.kiroco", Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = prefs.edit();

		el.LogDebug("CALLING FROM WITHIN setNickname().......................................");

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("");
		alert.setMessage("Please enter a nickname to associate with this piece of jewellery");

		// Set an EditText view to get user input
		final EditText nickNameInput = new EditText(this);
		nickNameInput.setHint("Nickname");
		alert.setView(nickNameInput);

		alert.setPositiveButton("Ok",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Get input from boxes
						final String nickName = nickNameInput.getText()
								.toString();

						prefsEditor.putString("nickname", nickName);
						prefsEditor.commit();

						/*
						 * If this is the first piece of registered jewellery
						 * then nickname cannot be saved immediately to the
						 * local DB. This is because the DB ID has not yet been
						 * created. To solve this, all that must be done is to
						 * relaunch the home page.
						 */
						Intent i = getBaseContext().getPackageManager()
								.getLaunchIntentForPackage(
										getBaseContext().getPackageName());
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);

					}
				});

		alert.show();

		// Show the stored nickname on the jewellery icon.

		((TextView) jewelleryIcon.getChildAt(0)).setText(prefs.getString(
				"nickname", "error"));
	}

	public class getSafeMessagesTask extends
			AsyncTask<String, String, JSONArray>
	{

		@Override
		protected JSONArray doInBackground(String... url)
		{
			RestClient client = new RestClient(messagesBaseUrl
					+ "safeMessages/format/json/");
			client.setContext(OverviewActivity.this);

			try
			{
				SharedPreferences prefs = self.getSharedPreferences(
						"com.evriro.kiroco", Context.MODE_PRIVATE);
				String webUsername = prefs.getString("web_username", "null");
				String webPassword = prefs.getString("web_password", "null");
				client.addParam("username", webUsername);
				client.addParam("password", webPassword);
				client.execute(RequestMethod.GET);

				el.LogDebug("username == " + webUsername);

				if (client.getResponseCode() != 200)
				{
					el.LogDebug("Error - could not retrieve safe messages, response code == "
							+ client.getResponseCode());
				}
				else
				{
					el.LogDebug("Safe messages response == "
							+ client.getResponse());
					JSONArray safeMessages = new JSONArray(client.getResponse());

					SafeModel safeDb = new SafeModel(
							getApplicationContext());
					safeDb.open();

					for (int i = 0; i < safeMessages.length(); i++)
					{
						el.LogDebug("Fetching safe message");

						JSONObject messageObject = safeMessages
								.getJSONObject(i);

						String id = messageObject.getString("id");
						messageObject.getString("date_created");
						String jewellery_id = messageObject
								.getString("jewellery_id");
						String type = messageObject.getString("type");
						String message = messageObject.getString("message");
						String media_url = messageObject
								.getString("media_url");
						if (!media_url.equals("null"))
						{
							// Fetch the image, scale it and add it and its
							// thumbnail to the local database.

							// Open a stream from the URL

							URL url2 = new URL(media_url);

							InputStream in = url2.openStream();

							Bitmap latestImage = BitmapFactory
									.decodeStream(in);
							readBytes(in);
							in.close();

							int origWidth = latestImage.getWidth();
							int origHeight = latestImage.getHeight();

							// Scale to a width of 800, keeping the aspect
							// ratio.
							Bitmap newBmp = Bitmap.createScaledBitmap(
									latestImage, 800, origHeight
											* 800 / origWidth, false);

							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							newBmp.compress(Bitmap.CompressFormat.JPEG, 100,
									stream);
							byte[] media = stream.toByteArray();

							// Now for the thumbnail...

							int origWidth2 = latestImage.getWidth();
							int origHeight2 = latestImage.getHeight();

							// Scale to a width of 80, keeping the aspect
							// ratio.
							Bitmap newBmp2 = Bitmap.createScaledBitmap(
									latestImage, 80, origHeight2
											* 80 / origWidth2, false);

							ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
							newBmp2.compress(Bitmap.CompressFormat.JPEG, 100,
									stream2);
							byte[] mediaThumb = stream2.toByteArray();

							safeDb.create(id, null, jewellery_id, "image",
									message, media_url, media,
									mediaThumb);

							try
							{
								stream.close();
							}
							catch (IOException e)
							{
								el.LogException(e);
							}
						}
						else
						{
							// Simply add to the DB and leave the image and
							// thumb byte array null.
							safeDb.create(id, null, jewellery_id, type,
									message, media_url, null, null);
						}
					}
					safeDb.close();
				}
			}
			catch (Exception e)
			{
				el.LogException(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(JSONArray ja)
		{

		}
	}

	public void addNewJewelleryNickname(final long dbid,
			final boolean startSendersServiceFlag)
	{
		// This is used to get the customer to name their piece of jewellery.

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("");
		alert.setMessage("Please enter a nickname to associate with this piece of jewellery");
		alert.setCancelable(false);

		// Set an EditText view to get user input
		final EditText nickNameInput = new EditText(this);
		nickNameInput.setHint("Nickname");
		alert.setView(nickNameInput);

		alert.setPositiveButton("Ok",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{

						// Get input from boxes
						final String nickname = nickNameInput.getText()
								.toString();

						JewelleryModel database = new JewelleryModel(self);
						database.open();


						database.addJewelleryNickname(dbid, nickname);

						database.close();

						// Check if the new jewellery has already received
						// messages whilst it wasn't registered. If they do
						// exist then get the user to
						// authorise the senders.
						el.LogDebug("DOING THE DB CHECK");
						PendingNewSendersModel pnsdb = new PendingNewSendersModel(
								self);
						pnsdb.open();

						int count = pnsdb.count();

						el.LogDebug("PNSDB COUNT == " + count);

						if (count > 0)
						{
							// There are pending senders of this messages.
							// Authorise them.
							Cursor cursor = pnsdb.findAll();

							ArrayList<String> senders = new ArrayList<String>();

							if (cursor == null)
							{
								el.LogDebug("CURSOR == NULL...........................");
							}

							if (cursor != null)
							{
								el.LogDebug("BEFORE MOVE TO FIRST IN CURSOR");

								if (cursor.moveToFirst())
								{
									el.LogDebug("AFTER MOVE TO FIRST IN CURSOR");
									do
									{
										el.LogDebug("IN THE DO-WHILE LOOP");
										// Add user name returned to array of new
										// Senders.
										final String senderUsername = cursor.getString(cursor
												.getColumnIndex("sender_username"));
										int senderId = cursor.getInt(cursor
												.getColumnIndex("sender_id"));

										el.LogDebug("Adding user with username "
												+ senderUsername
												+ " to senders array list");
										try
										{

											JSONObject sender = new JSONObject();
											sender.put("sender_username",
													senderUsername);
											sender.put("sender_id", senderId);

											senders.add(sender.toString());
										}
										catch (Exception e)
										{
											el.LogException(e);
										}

									}
									while (cursor.moveToNext());

								}// end moveToFirst if
							}// end cursor != null if

							// Clear the Database of Pending New Senders
							// This now involves showing all new senders.
							pnsdb.truncate();
							Intent intent = new Intent(self,
									NewSenderActivity.class);

							intent.setAction(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.putExtra("senders", senders);
							intent.putExtra("launch", true);
							self.startActivity(intent);
						}// end count if

						// Start SenderService to check senders service to check
						// for new Messages.
						if (startSendersServiceFlag) {
							startSendersService();
				    	}
					} // End on click
				});

		alert.show();

	}

	public void updateJewellery()
	{
		SharedPreferences prefs = this.getSharedPreferences(
				"com.evriro.kiroco", Context.MODE_PRIVATE);
		prefs.edit();

		DatabaseModel dbm = new DatabaseModel(this);
		dbm.open();
		dbm.close();
		File file = new File(prefs.getString("imagePath",
				"/sdcard/jewellery.png"));
		JewelleryModel database = new JewelleryModel(self);
		database.open();

		SenderJewelleryModel sjmDb = new SenderJewelleryModel(
				self);
		sjmDb.open();

		el.LogDebug("NICKNAME FROM PREFS == "
				+ prefs.getString("nickname", "null"));

		if (!prefs.getString("nickname", "null").equals("null"))
		{
			long dbid;
			// Check if User has selected a profile picture,
			if (file.exists())
			{
				Bitmap bm = BitmapFactory.decodeByteArray(
						getBAFromFile(file), 0, getBAFromFile(file).length);
				int width = 150;

				// resize the bit map
				Bitmap thumb = Bitmap.createScaledBitmap(bm, width, width,
						false);

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				thumb.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
				el.LogDebug("ATTEMPTING TO ADD THE CAMERA IMAGE TO THE DB");
				byte[] imageBa = bytes.toByteArray();
				dbid = database.create(prefs.getString("nickname", "null"),
						imageBa, prefs.getString("jewelleryId", ""));

				prefs.edit().remove("imagePath").commit();

			}
			else
			{
				dbid = database.create(prefs.getString("nickname", "null"),
						null, prefs.getString("jewelleryId", ""));
			}
			prefs.edit().remove("nickname").commit();

			// Now get the senders from the server and add them to the local
			// db.
			String jewelleryId = prefs.getString("jewelleryId", "");
			el.LogDebug("Attempting to add sender/jewellery info, DB ID == "
					+ dbid);
			new getSenderTask(dbid, jewelleryId, prefs.getString(
					"phone_number", "")).execute("");

		}

		// Debug logging of the stored jewellery.
		try
		{
			Cursor c = database.findAll();

			if (c != null)
			{
				if (c.moveToFirst())
				{
					do
					{
						String nickname = c.getString(c
								.getColumnIndex("nickname"));
						String nfcid = c.getString(c.getColumnIndex("nfcid"));

						el.LogDebug("{}{}{}{}{}{}{}{}{}{}{}{}{}{}{}{}{}{}{}{}{}{}{}{}{}{}NICKNAME HERE == "
								+ nickname + ", NFC ID == " + nfcid);
					}
					while (c.moveToNext());
				}
			}
		}
		catch (Exception e)
		{
			el.LogException(e);
		}

		database.close();

		try
		{
			Cursor c2 = sjmDb.findAll();

			if (c2 != null)
			{
				if (c2.moveToFirst())
				{
					do
					{
						String dbid = c2.getString(c2
								.getColumnIndex("jewellery_db_id"));
						String nfcid = c2.getString(c2
								.getColumnIndex("jewellery_nfc_id"));
						String username = c2.getString(c2
								.getColumnIndex("sender_username"));

						el.LogDebug("DB ID == " + dbid + ", NFC ID == " + nfcid
								+ ", username == " + username);
					}
					while (c2.moveToNext());
				}
			}
		}
		catch (Exception e)
		{
			el.LogException(e);
		}

		sjmDb.close();
	}

	private byte[] getBAFromFile(File f)
	{
		byte[] byteArray = null;

		try
		{
			InputStream is = new FileInputStream(f);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			int bytesRead;
			byte[] b = new byte[8192];
			while ((bytesRead = is.read(b)) != -1)
			{
				bos.write(b, 0, bytesRead);
			}

			byteArray = bos.toByteArray();
			is.close();

		}
		catch (IOException e)
		{
			el.LogException(e);
		}

		return byteArray;
	}

	private static byte[] readBytes(InputStream inputStream)
			throws IOException
	{
		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		// we need to know how may bytes were read to write them to the
		// byteBuffer
		int len = 0;
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		while ((len = inputStream.read(buffer)) != -1)
		{
			byteBuffer.write(buffer, 0, len);
		}

		// and then we can return your byte array.
		return byteBuffer.toByteArray();
	}
}
