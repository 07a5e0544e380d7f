/*
 * Connects to the Play Billing service, loads the price and description of the monthly and yearly
 * subscriptions into static fields, and mirrors purchases the user owns into the app's default
 * shared preferences. The constructor starts the billing connection, and its setup callback sets
 * the setup flag. Until that flag is true, checkPurchases and purchase return early. Purchases
 * finished in the billing flow arrive through onPurchasesUpdated and handlePurchase, which call
 * recordSubscription to queue a server request through the background service and acknowledge the
 * purchase. Server replies come back through the registered broadcast receiver to callReturned,
 * which may ask the app to reload the user.
 */
package com.valrenia.outfrontfree.model.purchasemanager;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.upgrade.Upgrade;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives billing flow results as the billing client's PurchasesUpdatedListener, and receives
 * server replies as an APIRequester registered with an APIRequestReturnedReceiver.
 */
public class PurchaseManager implements APIRequester, PurchasesUpdatedListener {
    /**
     * Stay null until the product details query returns. purchase refuses to start while either
     * one is null.
     */
    private ProductDetails monthly_sku, yearly_sku;
    /**
     * Static, so every instance and any other code reading them share one value; the constructor
     * first seeds them from the historical flags stored in preferences.
     */
    public static boolean monthly_subscription_purchased = false, yearly_subscription_purchased = false;
    APIRequestReturnedReceiver apiRequestReturnedReceiver;
    private IOutFrontBackgroundService outfrontBackgroundService;
    /**
     * Measured in seconds, because checkPurchases compares it against a clock value divided by
     * 1000.
     */
    final int CHECK_TIMEOUT = 60;
    OutFrontApp app;
    /**
     * Stay null until the product details response sets them; each price is the formatted price of
     * the last pricing phase of the first offer.
     */
    public static String monthly_price, yearly_price;
    public static String monthly_description, yearly_description;
    Upgrade upgrade;
    private BillingClient billingClient;
    /**
     * Static, so the throttle is shared by all instances; 0 means the next check is never held
     * back.
     */
    public static long last_check = 0;


    /**
     * A failure to unregister the receiver is swallowed, for example when it was never registered
     * with the app.
     */
    public void unRegister() {
        apiRequestReturnedReceiver.unregisterRequester(this);
        try {
            app.unregisterReceiver(apiRequestReturnedReceiver);
       } catch (Exception e) {}
    }

    /**
     * Object's default toString gives the class name and identity hash, so the id is distinct per
     * instance. recordSubscription uses it to tag queued API requests.
     */
    @Override
    public String getAPIRequestId() {
        return this.toString();
}

    /**
     * Builds the billing client with this object as the purchase listener and enables pending
     * one-time purchases. The connection is asynchronous, so the historical flags read at the end
     * of the constructor are usually in place before setup finishes.
     */
    public PurchaseManager(OutFrontApp app) {
        this.app = app;
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // Both callbacks run later on the billing client's schedule; setup is false until
        // onBillingSetupFinished runs.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.v("OutFront", "Billing setup OK");
                }
                // Set whatever the response code is, so an unsuccessful setup also lets
                // checkPurchases and purchase go ahead.
                setup = true;

                // Get product details ready for later
                List<String> skuList = new ArrayList<> ();
                skuList.add("com.valrenia.outfrontfree.year_plus_subscription");
                skuList.add("com.valrenia.outfrontfree.monthly_plus_subscription");
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(
                                        ImmutableList.of(
                                                QueryProductDetailsParams.Product.newBuilder()
                                                        .setProductId("com.valrenia.outfrontfree.year_plus_subscription")
                                                        .setProductType(BillingClient.ProductType.SUBS)
                                                        .build(),
                                                QueryProductDetailsParams.Product.newBuilder()
                                                        .setProductId("com.valrenia.outfrontfree.monthly_plus_subscription")
                                                        .setProductType(BillingClient.ProductType.SUBS)
                                                        .build()))
                                .build();

                // Asks for both subscription products in one query; each returned product is
                // matched by id below, and ids other than the two shown are ignored.
                billingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult,
                                 QueryProductDetailsResult queryProductDetailsResult) {
                                // A null result leaves the prices, descriptions and ProductDetails
                                // fields as they were, so purchase keeps returning early.
                                if (queryProductDetailsResult == null) {
                                    return;
                                }
                                List<ProductDetails> productDetailsList  = queryProductDetailsResult.getProductDetailsList();
                                Log.v("OutFront", productDetailsList.toString());
                                for (ProductDetails productDetails : productDetailsList) {
                                    String product_id = productDetails.getProductId();
                                    // Takes the first subscription offer and the last phase of its
                                    // pricing; with a trial phase followed by a recurring phase,
                                    // the recurring price is the one stored.
                                    String price = productDetails.getSubscriptionOfferDetails()
                                            .get(0).getPricingPhases().getPricingPhaseList().getLast().getFormattedPrice();
                                    // Removes line breaks so the description stays on one line
                                    // wherever it is shown.
                                    String description = productDetails.getDescription().replace("\n", "").replace("\r","");
                                    if (product_id.equals("com.valrenia.outfrontfree.monthly_plus_subscription")) {
                                        monthly_sku = productDetails;
                                        monthly_price = price;
                                        monthly_description = description;
                                    }
                                    if (product_id.equals("com.valrenia.outfrontfree.year_plus_subscription")) {
                                        yearly_sku = productDetails;
                                        yearly_price = price;
                                        yearly_description = description;
                                    }
                                }
                                Log.v("OutFront", "monthly_price = " + monthly_price + ", monthly_description = " + monthly_description);
                                Log.v("OutFront", "yearly_price = " + yearly_price + ", yearly_description = " + yearly_description);
                            }
                        }
                );

                // If a service was supplied before setup finished, the checks made then returned
                // early on the setup flag, so the check runs here once setup is done.
                if (outfrontBackgroundService != null) {
                    Log.v("OutFront", "checkPurchase in OnIabSetupFinishedListener");
                    checkPurchases(outfrontBackgroundService);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.v("OutFront", "onBillingServiceDisconnected");
            }
        });
        // This is the default shared preferences file name; handlePurchase and both purchase
        // queries write their flags to the same file.
        SharedPreferences prefs= app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        monthly_subscription_purchased = prefs.getBoolean("com.valrenia.outfrontfree.historical_monthly_subscription", false);
        yearly_subscription_purchased = prefs.getBoolean("com.valrenia.outfrontfree.historical_year_subscription", false);
    }

    /**
     * Only stores the service; unlike checkPurchases and purchase, it does not create or register
     * the broadcast receiver.
     */
    public void setOutfrontBackgroundService(IOutFrontBackgroundService outfrontBackgroundService) {
        this.outfrontBackgroundService = outfrontBackgroundService;
    }

    /**
     * Becomes true in onBillingSetupFinished and gates checkPurchases and purchase.
     */
    boolean setup = false;

    /**
     * On the first call with no stored service, it keeps the given service and registers the
     * receiver for API call results. It then runs two independent async queries, one for
     * subscriptions and one for one-time products, each with its own preferences editor.
     */
    public void checkPurchases(IOutFrontBackgroundService outfrontBackgroundService) {
        if (this.outfrontBackgroundService == null) {
            this.outfrontBackgroundService = outfrontBackgroundService;
            apiRequestReturnedReceiver = new APIRequestReturnedReceiver(getClass());
            apiRequestReturnedReceiver.registerRequester(this);
            // Register broadcast receiver
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.valrenia.outfrontfree.apicall.returned");
            filter.addAction("com.valrenia.outfrontfree.apicall.failed");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.registerReceiver(apiRequestReturnedReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                app.registerReceiver(apiRequestReturnedReceiver, filter);
            }
        }
        Log.v("OutFront", "checkPurchases");
        // The receiver registration above still happens before setup; only the queries wait for
        // it.
        if (!setup) {
            Log.v("OutFront", "Not setup...");
            return;
        }
        // Example: with last_check 1000 and now 1061, 1061 > 1060, so it logs "over by 1" and
        // stores 1061. With now 1030 it logs a wait of 30 seconds and returns without querying.
        long now = (long)(System.currentTimeMillis() / 1000);
        // Only check if timeout 60 seconds has past
        if (now > last_check + CHECK_TIMEOUT) {
            Log.v("OutFront", "Timeout. Over by " + (now - (last_check + CHECK_TIMEOUT)) + " seconds");
            last_check = now;
        }
        else {
            Log.v("OutFront", "Not checking. Need to wait " + Math.abs(now - (last_check + CHECK_TIMEOUT)) + " seconds");
            return;
        }
        // Subscription purchases: a monthly or yearly product sets its historical flag and its
        // static field, then is reported to the server when a member is logged in.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                // A null list ends the callback with no preference change.
                if (purchases == null) {
                    return;
                }

                try {
                    SharedPreferences prefs= app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = prefs.edit();

                    for (Purchase purchase : purchases) {
                        Log.v("OutFront", "SUBS purcahse = " + purchase.toString());
                        // Pending or unspecified purchases are skipped, so only completed ones set
                        // flags.
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        // One purchase can list several product ids, so each id is matched
                        // separately.
                        List<String> skuList = purchase.getProducts();
                        for (String sku : skuList) {
                            if (sku.equals("com.valrenia.outfrontfree.monthly_plus_subscription")) {
                                Log.v("OutFront", "User has IN_APP_MONTHLY_SUBSCRIPTION - Purchased on " + purchase.getPurchaseTime() / 1000);
                                editor.putBoolean("com.valrenia.outfrontfree.historical_monthly_subscription", true);
                                monthly_subscription_purchased = true;
                                // A member_id of -1 is the default when none is stored, and is
                                // taken to mean no logged-in user.
                                if (prefs.getInt("member_id", -1) == -1) {
                                    // Do not record the subscription, because there is no user logged in
                                    Log.v("OutFront", "No logged in user. Not recording subscription and setting last_check to 0");
                                    // Resetting the throttle lets the next checkPurchases call run
                                    // a query at once. The return ends the whole callback,
                                    // including the remaining purchases and the commit.
                                    last_check = 0;
                                    return;
                                } else {
                                    recordSubscription(purchase.getPurchaseTime() / 1000, "com.valrenia.outfrontfree.monthly_plus_subscription", "", purchase.getPurchaseToken());
                                }
                            }
                            if (sku.equals("com.valrenia.outfrontfree.year_plus_subscription")) {
                                Log.v("OutFront", "User has IN_APP_YEARLY_SUBSCRIPTION - Purchased on " + purchase.getPurchaseTime() / 1000);
                                editor.putBoolean("com.valrenia.outfrontfree.historical_year_subscription", true);
                                yearly_subscription_purchased = true;
                                if (prefs.getInt("member_id", -1) == -1) {
                                    // Do not record the subscription, because there is no user logged in
                                    Log.v("OutFront", "No logged in user. Not recording subscription and setting last_check to 0");
                                    last_check = 0;
                                    return;
                                } else {
                                    recordSubscription(purchase.getPurchaseTime() / 1000, "com.valrenia.outfrontfree.year_plus_subscription", "", purchase.getPurchaseToken());
                                }
                            }
                        }
                    }
                    // commit writes synchronously on the callback's thread; any exception in the
                    // loop is caught and dropped.
                    editor.commit();
                } catch (Exception e) {

                }
            }
        });

        // One-time products: each known product id becomes a preference key of the same name set
        // to true. Keys are only ever set here, never cleared.
        QueryPurchasesParams queryPurchasesParams2 = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams2, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                if (purchases == null) {
                    return;
                }
                try {
                    SharedPreferences prefs= app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = prefs.edit();
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        List<String> skuList = purchase.getProducts();
                        for (String sku : skuList) {
                            // The four ids are checked separately, so a purchase listing several
                            // of them sets each key.
                            if (sku.equals("com.valrenia.outfrontfree.remove_ads")) {
                                Log.v("OutFront", "User has IN_APP_ADS_REMOVED");
                                editor.putBoolean("com.valrenia.outfrontfree.remove_ads", true);
                            }
                            if (sku.equals("com.valrenia.outfrontfree.graphs")) {
                                Log.v("OutFront", "User has IN_APP_GRAPHS_ENABLED");
                                editor.putBoolean("com.valrenia.outfrontfree.graphs", true);
                            }
                            if (sku.equals("com.valrenia.outfrontfree.sensors")) {
                                Log.v("OutFront", "User has IN_APP_SENSORS_ENABLED");
                                editor.putBoolean("com.valrenia.outfrontfree.sensors", true);
                            }
                            if (sku.equals("com.valrenia.outfrontfree.upgrade")) {
                                Log.v("OutFront", "User has IN_APP_UPGRADED_TO_PRO");
                                editor.putBoolean("com.valrenia.outfrontfree.upgrade", true);
                            }
                        }
                    }
                    editor.commit();
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Sends the purchase time in seconds, the product id, the order id and the purchase token to
     * the server as parallel lists. Then it acknowledges the purchase token with the billing
     * client, even when no background service is set and nothing was queued.
     */
    public void recordSubscription(final long purchase_time, final String product_id, final String order_id, final String purchase_token) {

        try {
            // fields and values must keep the same order, because each name pairs with the value
            // at the same index.
            ArrayList<String> fields = new ArrayList<String>();
            fields.add("purchase_time");
            fields.add("product_id");
            fields.add("order_id");
            fields.add("purchase_token");
            ArrayList<String> values = new ArrayList<String>();
            // String concatenation turns a null argument into the text "null" instead of throwing.
            values.add("" + purchase_time);
            values.add("" + product_id);
            values.add("" + order_id);
            values.add("" + purchase_token);
            if (outfrontBackgroundService != null) {
                // The request is tagged with this instance's id, so the reply comes back to
                // callReturned through the registered receiver.
                outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.tracker.example/api2/recordSubscription"), fields, values, 3);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // checkPurchases calls this on every query that finds a subscription, so the same token
        // can be acknowledged more than once.
        Log.v("OutFront", "Sending acknowledgement");
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase_token)
                        .build();
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

            }
        };
        // The acknowledgement result goes to an empty listener and is not checked.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    acknowledgePurchaseResponseListener);
    }

    /**
     * Starts the billing flow for one of the two subscriptions, using upgrade as the Activity that
     * hosts the flow. The outcome arrives later in onPurchasesUpdated, not as a return value.
     */
    public void purchase(String product_id, IOutFrontBackgroundService outfrontBackgroundService, Upgrade upgrade) {
        Log.v("OutFront", "Purchase product_id = " + product_id);
        // Both product details must have loaded, even though only one is bought.
        if (monthly_sku == null || yearly_sku == null) {
            return;
        }

        // Registers the reply receiver the first time a service is supplied, in the same way as
        // checkPurchases.
        if (this.outfrontBackgroundService == null) {
            this.outfrontBackgroundService = outfrontBackgroundService;
            apiRequestReturnedReceiver = new APIRequestReturnedReceiver();
            apiRequestReturnedReceiver.registerRequester(this);
            // Register broadcast receiver
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.valrenia.outfrontfree.apicall.returned");
            filter.addAction("com.valrenia.outfrontfree.apicall.failed");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.registerReceiver(apiRequestReturnedReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                app.registerReceiver(apiRequestReturnedReceiver, filter);
            }
        }

        if (!setup) {
            Log.v("OutFront", "Not setup");
            return;
        }

        // Kept so handlePurchase can tell this screen that the purchase finished.
        this.upgrade = upgrade;
        ProductDetails productDetails;
        // Any id other than the monthly one selects the yearly product.
        if (product_id.equals("com.valrenia.outfrontfree.monthly_plus_subscription")) {
            productDetails = monthly_sku;
        } else {
            productDetails = yearly_sku;
        }

        // Without a subscription offer there is no offer token to buy with, so the flow is not
        // started.
        List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
        if (offerDetails == null || offerDetails.isEmpty()) {
            return;
        }

        // Always buys the first offer, the same offer whose price the details query stored.
        String offerToken = offerDetails.get(0).getOfferToken();
        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                // for a list of offers that are available to the user
                                .setOfferToken(offerToken)
                                .build()
                );

        // The billing client shows its own purchase screen on top of the upgrade Activity.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        billingClient.launchBillingFlow(upgrade, billingFlowParams);
    }

    /**
     * Called by the billing client when a purchase flow ends; only an OK response passes the
     * purchases on.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.v("OutFront", "onPurchasesUpdated " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Each purchase is handled independently; pending ones are logged and skipped in
            // handlePurchase.
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            Log.v("OutFront", "handlePurchase failed");
        }
    }

    /**
     * For a completed purchase, each subscription id is reported to the server and sets the shared
     * plus flag. Any other id is stored as a preference key of its own name. Then the upgrade
     * screen is told.
     */
    public void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.v("OutFront", "Purchase of " + purchase.getSkus() + " not completed yet.");
            return;
        }
        Log.v("OutFront", "Purchase of " + purchase.getSkus() + " successful.");
        SharedPreferences prefs= app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        // Commit runs once per product id, so the flags for earlier ids are saved before later
        // ones are processed.
        for (String sku : purchase.getSkus()) {
            // Unlike checkPurchases, this path sends the real order id and sets the plus key, not
            // the historical subscription keys.
            if ((sku.equals("com.valrenia.outfrontfree.monthly_plus_subscription")) || (sku.equals("com.valrenia.outfrontfree.year_plus_subscription"))) {
                recordSubscription(purchase.getPurchaseTime() / 1000, sku, purchase.getOrderId(), purchase.getPurchaseToken());
                editor.putBoolean("com.valrenia.outfrontfree.plus", true);
            }
            else {
                // Gives the same key names that the one-time product query writes, for example the
                // remove_ads id.
                editor.putBoolean(sku, true);
            }
            editor.commit();
        }

        // Purchase successful so tell the Activity if available
        if (upgrade != null) {
            // Uses whichever screen last called purchase; a purchase with no screen stored skips
            // the notification.
            upgrade.purchased();
        }
    }

    /**
     * reply is resolved through the background service into the JSON text. A true "reload" value
     * makes the app check the user again. A missing key, bad JSON or a null service throws, and
     * the exception is swallowed.
     */
    @Override
    public void callReturned(String method, String reply) {
        try {
            reply = outfrontBackgroundService.getAPIRequestReply(reply);
            JSONObject reply_json = new JSONObject(reply);
            // getBoolean throws when the key is absent, so a reply without "reload" ends in the
            // catch and triggers no reload.
            if (reply_json.getBoolean("reload")) {
                app.checkUser();
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Failed and unauthorised calls are received but ignored, so a failed recordSubscription is
     * not retried here.
     */
    @Override
    public void callFailed(String method) {

    }

    @Override
    public void callUnauthorised(String method) {

    }

    /**
     * Holds no cleanup; unRegister is the method that releases the receiver.
     */
    public void dispose() {

    }
}
