/*
 * Stand-in for the Play Billing library's AcknowledgePurchaseParams, because the billing service
 * (the Play Store) cannot be had here. Written from the app's calls (PurchaseManager): the
 * purchase (by its token) being acknowledged.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

	final String purchaseToken;

	private AcknowledgePurchaseParams(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private String purchaseToken;

		public Builder setPurchaseToken(String purchaseToken) {
			this.purchaseToken = purchaseToken;
			return this;
		}

		public AcknowledgePurchaseParams build() {
			return new AcknowledgePurchaseParams(purchaseToken);
		}
	}
}
