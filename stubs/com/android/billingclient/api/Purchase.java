/*
 * Stand-in for the Play Billing library's Purchase, because the billing service (the Play Store)
 * cannot be had here. Written from the app's calls (PurchaseManager): a product the store holds as
 * bought. The stand-in holds one only when a test sets it (BillingClient.setTestPurchases).
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class Purchase {

	public static class PurchaseState {
		public static final int PURCHASED = 1;
	}

	private final ArrayList<String> products;
	private final long purchaseTime;
	private final String purchaseToken;
	private final String orderId;

	Purchase(String productId) {
		products = new ArrayList<>(Collections.singletonList(productId));
		purchaseTime = System.currentTimeMillis();
		purchaseToken = UUID.randomUUID().toString();
		orderId = "order-" + UUID.randomUUID();
	}

	public int getPurchaseState() {
		return PurchaseState.PURCHASED;
	}

	public ArrayList<String> getProducts() {
		return products;
	}

	public ArrayList<String> getSkus() {
		return products;
	}

	/** In milliseconds since the epoch. */
	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public String getOrderId() {
		return orderId;
	}

	@Override
	public String toString() {
		return "Purchase " + products + " at " + purchaseTime + " token " + purchaseToken;
	}
}
