// Plain stand-in for the in-app billing helper IabHelper (com.util), which no registry serves.
// Only the members the app calls. There is no billing service: setup succeeds, a purchase flow
// fails (user cancelled) and the inventory holds no purchase, unless a test has called
// setPurchasedForTest(sku). Results come later on the main thread, as after the real helper's
// service binding.
package com.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;

	private static final Set<String> sPurchasedForTest = new HashSet<String>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Test hook only: from now on the SKU counts as bought. */
	public static void setPurchasedForTest(String sku) {
		sPurchasedForTest.add(sku);
	}

	/** Test hook only: nothing counts as bought any more. */
	public static void clearPurchasesForTest() {
		sPurchasedForTest.clear();
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
			}
		});
	}

	public void launchSubscriptionPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		post(new Runnable() {
			public void run() {
				if (sPurchasedForTest.contains(sku)) {
					listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), new Purchase(sku));
				} else {
					listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELED, "User canceled."), null);
				}
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				for (String sku : sPurchasedForTest) {
					inv.addPurchase(new Purchase(sku));
				}
				listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				if (purchase != null) {
					listener.onConsumeFinished(purchase, new IabResult(RESULT_OK, "Successful consume of sku " + purchase.getSku()));
				} else {
					listener.onConsumeFinished(purchase, new IabResult(RESULT_USER_CANCELED, "Nothing to consume."));
				}
			}
		});
	}

	/** No purchase screen is ever started, so no activity result belongs to the helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}

	private void post(Runnable r) {
		mHandler.post(r);
	}
}
