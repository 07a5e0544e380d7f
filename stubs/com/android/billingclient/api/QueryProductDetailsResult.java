/*
 * Stand-in for the Play Billing library's QueryProductDetailsResult, because the billing service
 * (the Play Store) cannot be had here. Written from the app's calls (PurchaseManager): the details
 * of the products asked for.
 */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsResult {

	private final List<ProductDetails> productDetailsList;

	QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
		this.productDetailsList = productDetailsList;
	}

	public List<ProductDetails> getProductDetailsList() {
		return productDetailsList;
	}
}
