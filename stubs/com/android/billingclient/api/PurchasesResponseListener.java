/*
 * Stand-in for the Play Billing library's PurchasesResponseListener, because the billing service
 * (the Play Store) cannot be had here. Written from the app's calls (PurchaseManager).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

	void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
