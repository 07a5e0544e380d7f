/*
 * Stand-in for the Play Billing library's ProductDetailsResponseListener, because the billing
 * service (the Play Store) cannot be had here. Written from the app's calls (PurchaseManager).
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {

	void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult);
}
