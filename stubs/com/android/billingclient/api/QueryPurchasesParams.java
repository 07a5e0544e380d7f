/*
 * Stand-in for the Play Billing library's QueryPurchasesParams, because the billing service (the
 * Play Store) cannot be had here. Written from the app's calls (PurchaseManager): the product type
 * whose purchases are asked for.
 */
package com.android.billingclient.api;

public class QueryPurchasesParams {

	final String productType;

	private QueryPurchasesParams(String productType) {
		this.productType = productType;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private String productType;

		public Builder setProductType(String productType) {
			this.productType = productType;
			return this;
		}

		public QueryPurchasesParams build() {
			return new QueryPurchasesParams(productType);
		}
	}
}
