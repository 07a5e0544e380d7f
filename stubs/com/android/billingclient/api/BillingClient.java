/*
 * Stand-in for the Play Billing library's BillingClient, because the billing service (the Play
 * Store) cannot be had here. Written from the app's calls (PurchaseManager), answering as an
 * account that has bought nothing: no purchases, and a purchase flow that ends USER_CANCELED
 * without completing. Product details are made for the products asked for (see ProductDetails).
 * Only a test's own call, setTestPurchases, makes the store hold a purchase (then a purchase flow
 * for it completes); nothing in the app calls it. Answers come on the main looper, as the
 * service's would.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

	public static class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
	}

	public static class ProductType {
		public static final String SUBS = "subs";
		public static final String INAPP = "inapp";
	}

	static final String TAG = "BillingClient";

	/** The purchases the store holds, by product type. */
	private static final Map<String, List<Purchase>> purchases = new HashMap<>();

	/**
	 * For tests only: the store holds these products of the type as bought from now on, in place
	 * of the ones it held; no ids, none.
	 */
	public static synchronized void setTestPurchases(String productType, String... productIds) {
		List<Purchase> held = new ArrayList<>();
		for (String productId : productIds) {
			held.add(new Purchase(productId));
		}
		purchases.put(productType, held);
	}

	private static synchronized List<Purchase> heldPurchases(String productType) {
		List<Purchase> held = purchases.get(productType);
		return held == null ? new ArrayList<>() : new ArrayList<>(held);
	}

	private final Handler handler;
	private final PurchasesUpdatedListener purchasesUpdatedListener;

	private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
		handler = new Handler(context.getMainLooper());
		this.purchasesUpdatedListener = purchasesUpdatedListener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public static class Builder {
		private final Context context;
		private PurchasesUpdatedListener listener;

		private Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		/** The stand-in never has a pending purchase, so this changes nothing. */
		public Builder enablePendingPurchases(PendingPurchasesParams params) {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(context, listener);
		}
	}

	public void startConnection(final BillingClientStateListener listener) {
		handler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
		final List<ProductDetails> details = new ArrayList<>();
		for (QueryProductDetailsParams.Product product : params.productList) {
			details.add(new ProductDetails(product.productId, product.productType));
		}
		handler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
				new QueryProductDetailsResult(details)));
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
		final List<Purchase> held = heldPurchases(params.productType);
		handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), held));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
		Log.v(TAG, "Acknowledged purchase " + params.purchaseToken);
		handler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
	}

	/**
	 * No store is here to pay in, so the flow ends as if the user had cancelled it, unless a test
	 * has set the product as bought (setTestPurchases): then it ends with that purchase.
	 */
	public void launchBillingFlow(Activity activity, BillingFlowParams params) {
		final List<Purchase> bought = new ArrayList<>();
		for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParamsList) {
			String productId = product.productDetails.getProductId();
			for (Purchase held : heldPurchases(ProductType.SUBS)) {
				if (held.getProducts().contains(productId)) bought.add(held);
			}
			if (bought.isEmpty()) {
				Log.v(TAG, "Purchase of " + productId + " (" + product.offerToken + ") not completed: no store here");
			}
		}
		handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
				new BillingResult(bought.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK), bought.isEmpty() ? null : bought));
	}
}
