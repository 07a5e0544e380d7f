/*
 * Stand-in for the Play Billing library's PurchasesUpdatedListener, because the billing service
 * (the Play Store) cannot be had here. Written from the app's calls (PurchaseManager): told how a
 * purchase flow ended.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
