package com.valrenia.outfrontfree.view.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.valrenia.outfrontfree.AppHost;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.purchasemanager.PurchaseManager;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Upgrade and PurchaseManager against the billing stand-in (unpaid unless the test sets a purchase) and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private static final String MONTHLY = "com.valrenia.outfrontfree.monthly_plus_subscription";
    private Application app;
    private SharedPreferences prefs;
    private IOutFrontBackgroundService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        service = IOutFrontBackgroundService.Stub.asInterface(AppHost.startService().onBind(null));
        AppHost.member("p" + System.nanoTime());
        PurchaseManager.last_check = 0;
    }

    @After
    public void tearDown() {
        BillingClient.setTestPurchases(BillingClient.ProductType.SUBS);
    }

    @Test
    public void plansAreListedAndAPurchaseStaysUnpaid() throws Exception {
        Upgrade upgrade = AppHost.launch(new Intent(app, Upgrade.class));
        assertEquals(4, upgrade.adapter.getCount());
        View monthly = upgrade.adapter.getView(1, null, upgrade.lv);
        assertEquals(app.getString(R.string.try_plus), ((TextView) monthly.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) monthly.findViewById(R.id.description)).getText().toString().startsWith("monthly plus subscription"));
        assertTrue(((TextView) upgrade.adapter.getView(2, null, upgrade.lv).findViewById(R.id.name)).getText().toString().contains("1.99"));

        upgrade.onItemClick(upgrade.lv, null, 1, 1);
        AppHost.idle();
        new PurchaseManager((OutFrontApp) app).checkPurchases(service);
        AppHost.idle();
        assertFalse(prefs.getBoolean("com.valrenia.outfrontfree.plus", false));
        assertFalse(prefs.getBoolean("com.valrenia.outfrontfree.historical_monthly_subscription", false));
        assertFalse(upgrade.isFinishing());
        assertFalse(new JSONObject(AppHost.server(prefs.getString("oauth_token", null), "checkUser")).getBoolean("plus"));
    }

    @Test
    public void aPurchaseSetThroughTheStandInUnlocksPlus() throws Exception {
        Upgrade upgrade = AppHost.launch(new Intent(app, Upgrade.class));
        BillingClient.setTestPurchases(BillingClient.ProductType.SUBS, MONTHLY);
        upgrade.onItemClick(upgrade.lv, null, 1, 1);
        AppHost.idle();
        assertTrue(prefs.getBoolean("com.valrenia.outfrontfree.plus", false));
        assertTrue(upgrade.isFinishing());
        AppHost.waitFor(() -> {
            try {
                return new JSONObject(AppHost.server(prefs.getString("oauth_token", null), "checkUser")).getBoolean("plus");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        new PurchaseManager((OutFrontApp) app).checkPurchases(service);
        AppHost.idle();
        assertTrue(prefs.getBoolean("com.valrenia.outfrontfree.historical_monthly_subscription", false));
        assertTrue(PurchaseManager.monthly_subscription_purchased);
    }
}
