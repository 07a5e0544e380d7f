/*
 * Stand-in for the Play Billing library's AcknowledgePurchaseResponseListener, because the billing
 * service (the Play Store) cannot be had here. Written from the app's calls (PurchaseManager).
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
