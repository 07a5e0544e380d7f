/*
 * Stand-in for the Play Billing library's ProductDetails, because the billing service (the Play
 * Store) cannot be had here. Written from the app's calls (PurchaseManager): what the store offers
 * of a product. The store's catalogue is not here, so every subscription asked about is offered
 * once, at one stand-in price (STAND_IN_PRICE in the device's currency), and its description is
 * the last part of its id in words.
 */
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ProductDetails {

	static final double STAND_IN_PRICE = 1.99;

	private final String productId;
	private final String description;
	private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

	ProductDetails(String productId, String productType) {
		this.productId = productId;
		description = productId.substring(productId.lastIndexOf('.') + 1).replace('_', ' ');
		subscriptionOfferDetails = productType.equals(BillingClient.ProductType.SUBS)
				? Collections.singletonList(new SubscriptionOfferDetails(productId + "/offer",
						NumberFormat.getCurrencyInstance().format(STAND_IN_PRICE)))
				: null;
	}

	public String getProductId() {
		return productId;
	}

	public String getDescription() {
		return description;
	}

	/** The offers of a subscription; null for other products. */
	public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
		return subscriptionOfferDetails;
	}

	@Override
	public String toString() {
		return "ProductDetails " + productId;
	}

	public static class SubscriptionOfferDetails {
		private final String offerToken;
		private final PricingPhases pricingPhases;

		SubscriptionOfferDetails(String offerToken, String formattedPrice) {
			this.offerToken = offerToken;
			pricingPhases = new PricingPhases(formattedPrice);
		}

		public String getOfferToken() {
			return offerToken;
		}

		public PricingPhases getPricingPhases() {
			return pricingPhases;
		}
	}

	public static class PricingPhases {
		private final LinkedList<PricingPhase> pricingPhaseList = new LinkedList<>();

		PricingPhases(String formattedPrice) {
			pricingPhaseList.add(new PricingPhase(formattedPrice));
		}

		/** A LinkedList, so its last phase (the lasting price) is there as getLast() on Java 17. */
		public LinkedList<PricingPhase> getPricingPhaseList() {
			return pricingPhaseList;
		}
	}

	public static class PricingPhase {
		private final String formattedPrice;

		PricingPhase(String formattedPrice) {
			this.formattedPrice = formattedPrice;
		}

		public String getFormattedPrice() {
			return formattedPrice;
		}
	}
}
