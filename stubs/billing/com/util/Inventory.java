// Plain stand-in for the in-app billing helper's Inventory (com.util), which no registry serves.
// Only the members the app calls.
package com.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase p) {
		mPurchases.put(p.getSku(), p);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
