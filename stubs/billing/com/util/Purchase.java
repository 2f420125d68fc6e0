// Plain stand-in for the in-app billing helper's Purchase (com.util), which no registry serves.
// Only the members the app calls.
package com.util;

public class Purchase {
	private final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return "";
	}
}
