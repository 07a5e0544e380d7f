/*
 * Stand-in for the Play Billing library's BillingResult, because the billing service (the Play
 * Store) cannot be had here. Written from the app's calls (PurchaseManager): the response code an
 * answer carries.
 */
package com.android.billingclient.api;

public class BillingResult {

	private final int responseCode;

	BillingResult(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
