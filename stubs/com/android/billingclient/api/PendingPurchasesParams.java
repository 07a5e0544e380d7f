/*
 * Stand-in for the Play Billing library's PendingPurchasesParams, because the billing service (the
 * Play Store) cannot be had here. Written from the app's calls (PurchaseManager). The stand-in
 * never has a pending purchase, so enabling them changes nothing here.
 */
package com.android.billingclient.api;

public class PendingPurchasesParams {

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {

		public Builder enableOneTimeProducts() {
			return this;
		}

		public PendingPurchasesParams build() {
			return new PendingPurchasesParams();
		}
	}
}
