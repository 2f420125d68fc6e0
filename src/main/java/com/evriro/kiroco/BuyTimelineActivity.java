package com.evriro.kiroco;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.util.IabHelper;
import com.util.IabResult;
import com.util.Inventory;
import com.util.Purchase;

public class BuyTimelineActivity extends Activity {
	private static final String TAG = "KIROCO";
	
	//SKU for the timeline product item.
	static final String ITEM_SKU = KirocoProperties.getInstance().TIMELINE_SKU;
	
	//Debugging instance.
	EsdacLogging el;
	
	//Variable for the current activity.
	Activity self = this;
	
	//Create instance of the in-app billing helper.
	IabHelper mHelper;
	
	@Override
	/* Handles item selection in the actionbar of the activity*/
	public boolean onOptionsItemSelected(MenuItem item)
	{
		ActionBarUtil abu = new ActionBarUtil();
		return abu.ProcessOnOptionItemSelected(item,this); 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		el = new EsdacLogging(TAG);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_timeline);
		
		// Create a new instance of the in-app billing helper.
		mHelper = new IabHelper(this,KirocoProperties.getInstance().base64EncodedPublicKey);
		
		//Start up the in-app billing process.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			   public void onIabSetupFinished(IabResult result) {
		      if (!result.isSuccess()) {
		         // Oh noes, there was a problem.
		         el.LogDebug("In-app Billing setup failed: " + result);
		      } else {
		         // Hooray, IAB is fully set up.
		    	  el.LogDebug("In-app Billing is set up OK");
		    	  //Start the process allowing the user to buy the item.
		          mHelper.launchSubscriptionPurchaseFlow(self, ITEM_SKU,10001,   
		   	      mPurchaseFinishedListener, "");
		      }
		   }
		});
		//Listener for when the purchase is completed.
		// Callback for when a purchase is finished
		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		   public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		      if (result.isFailure()) {
		    	  el.LogDebug("In-app Billing PURCHASE failed: " + result);
		    	  //Return home if the purchase fails
		    	  self.finish();
		      }
		      else if (purchase.getSku().equals(ITEM_SKU)) {
		         // We received the purchase. 
		    	  el.LogDebug("In-app Billing PURCHASE Success");
	            // Store in shared prefeerence that the timeline has been bought
	    		SharedPreferences prefs = self.getSharedPreferences(
	    			      "com.evriro.kiroco", MODE_PRIVATE);
	    		SharedPreferences.Editor prefsEditor = prefs.edit();
	    		prefsEditor.putBoolean("is_timeline_enabled",true);
	    		prefsEditor.commit();
	    		//Return home
	    		self.finish();	  
		     }
		   }
		};
		//Receive inventory list from the service.
		//Listener when inventory is received.
		mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		   public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		      if (result.isFailure()) {
		         // Handle failure
		    	  el.LogDebug("In-app Billing RECEIVED failed: " + result);
		      } else {
		         el.LogDebug("In-app Billing RECEIVED Success");
		         mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU),
		         mConsumeFinishedListener);
		      }
		      
		   }
		};
		
		
		//callback when the item is consumed by the in-app helper.
		// Callback for when a purchase is consumed.
		mConsumeFinishedListener =
		    new IabHelper.OnConsumeFinishedListener() {
		        public void onConsumeFinished(Purchase purchase, IabResult result) {
		            if (result.isSuccess()) {
		               el.LogDebug("In-app Billing CONSUME Success");
		            } else {
		               el.LogDebug("In-app Billing CONSUME failed: " + result);
		            }
		        }
		    };
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		MenuItem phone_number = menu.findItem(R.id.phone_number);
		phone_number.setTitle(self.getSharedPreferences("com.evriro.kiroco", MODE_PRIVATE).getString("phone_number", "error"));
		return super.onCreateOptionsMenu(menu);
	}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		   // Pass on the activity result to the helper for handling
		   if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
		      // not handled, so handle it ourselves
		      super.onActivityResult(requestCode, resultCode, data);
		 } 
		}
	
	public void consumeItem() {
		//Start the process for the inventory to be received.
		mHelper.queryInventoryAsync(mReceivedInventoryListener);
		     }

	@Override
	public void onDestroy() {
    super.onDestroy();
    
    //Dispose of the helper.
    if (mHelper != null) mHelper.dispose();
	    mHelper = null;
    
	}
    //Callback used for when response to task is received.
		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
		IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;
		IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener;
		IabHelper.QueryInventoryFinishedListener mGotInventoryListener;

	 
}
