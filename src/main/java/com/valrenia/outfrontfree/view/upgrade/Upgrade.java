/*
 * Screen that sells the plus subscriptions, either as a single promo layout or as a list of
 * offers, depending on an intent extra. On start it binds to the background service, and once
 * connected it creates the purchase manager. List clicks and the promo button pass that manager
 * the service interface and this activity. onStop disposes the manager and unbinds, so purchases
 * can only start between connection and stop. purchased() refreshes the rows, then either closes
 * the screen or thanks the user, and finally refreshes the app's stats and user state.
 */
package com.valrenia.outfrontfree.view.upgrade;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.Constants;
import com.valrenia.outfrontfree.model.purchasemanager.PurchaseManager;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;

import java.util.ArrayList;

public class Upgrade extends ActivityWithTransitions implements AdapterView.OnItemClickListener {

    ArrayList<String> upgrades;
    UpgradeAdapter adapter;
    PurchaseManager purchase_manager;
    ListView lv;
    ProgressDialog contactingGooglePlayDialog;
    /**
     * True only when the "__type" extra equals the plus upgrade type; it picks the layout in
     * onCreate, and purchased uses it to tell whether a list adapter exists.
     */
    boolean popup=false;

    private IOutFrontBackgroundService outfrontBackgroundService;
    /**
     * Set as soon as binding is requested, so unbind knows whether unbindService must be called.
     */
    private boolean outfrontBackgroundServiceBound = false;

    public void bind() {
        Intent service = new Intent(this, OutFrontBackgroundService.class);
        bindService(service, outfrontBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
        outfrontBackgroundServiceBound = true;
    }

    public void unbind() {
        // The flag guard keeps a second unbind from calling unbindService again.
        if (outfrontBackgroundServiceBound == true) {
            unbindService(outfrontBackgroundServiceConnection);
            outfrontBackgroundServiceBound = false;
        }
    }

    private ServiceConnection outfrontBackgroundServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This converted interface is the reference every purchase call receives.
            outfrontBackgroundService = IOutFrontBackgroundService.Stub.asInterface(service);

            // onStop nulls the manager, so each reconnect after a restart builds a fresh one
            // instead of reusing a disposed one.
            if (purchase_manager == null) {
                OutFrontApp app = (OutFrontApp) getApplication();
                purchase_manager = new PurchaseManager(app);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            outfrontBackgroundService = null;
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        String value = i.getStringExtra("__type");

        // A missing extra leaves popup false, so the list layout is used.
        if (value != null)
            popup = value.equals(Constants.PLUS_UPGRADE_TYPE);

        if (popup) {
            setContentView(R.layout.plus_promo);

            TextView tv = (TextView) findViewById(R.id.free_plus);
            // The free-plus label appears only while the static monthly purchase flag is false.
            if (PurchaseManager.monthly_subscription_purchased == false)
                tv.setVisibility(View.VISIBLE);
        } else {
            setContentView(R.layout.upgrade);
            TextView tv = (TextView)findViewById(R.id.title);
            tv.setText(R.string.upgrade);

            // Insertion order fixes list positions: 0 banner, 1 monthly, 2 yearly, 3 terms, and
            // onItemClick depends on the terms row staying at index 3.
            upgrades = new ArrayList<String>();
            upgrades.add("__banner");
            upgrades.add("com.valrenia.outfrontfree.monthly_plus_subscription");
            upgrades.add("com.valrenia.outfrontfree.year_plus_subscription");
            upgrades.add("__tacs");

            lv=(ListView) findViewById(R.id.list);
            adapter = new UpgradeAdapter(this, R.layout.upgrade_list_item, upgrades);
            lv.setAdapter(adapter);
            lv.setDividerHeight(0);
            lv.setCacheColorHint(0);
            lv.setSelector(R.drawable.list_selected);
            lv.setOnItemClickListener(this);
            lv.setVerticalFadingEdgeEnabled(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The terms row opens a web page in a viewer instead of starting a purchase.
        if (position == 3) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.valrenia.com/term-service")));
            return;
        }

        // Each item string doubles as a preference key; a stored true means the item is already
        // owned, and the purchase call is skipped.
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
        String name = adapter.getItem(position);

        if (!prefs.getBoolean(name, false))
            purchase_manager.purchase(name, outfrontBackgroundService, this);
    }

    public void bannerClicked(View view) {
    }

    public void purchasePromo(View view) {
        // The promo button buys the monthly plan directly, without the owned-preference check the
        // list uses.
        purchase_manager.purchase("com.valrenia.outfrontfree.monthly_plus_subscription", outfrontBackgroundService, this);
    }

    public void purchased() {
        // In popup mode no adapter was created, so only the list mode redraws its rows with the
        // new purchase state.
        if (!popup)
            adapter.notifyDataSetChanged();

        OutFrontApp app = (OutFrontApp)getApplication();

        // When the app reports nothing left to upgrade, the screen closes; otherwise it stays open
        // behind a thank-you dialog.
        if (!app.canUpgrade()) {
            finish();
        } else {
            Util.showMessageDialog(this, "Thank you. Pro features have been enabled.");
        }

        // Runs in both branches, after the screen has been finished or the dialog shown.
        app.invalidateStats();
        app.checkUser();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from opening search on this screen.
        return false;
    }

    @Override
    protected void onStart() {
        // Binding here pairs with unbinding in onStop, so the service is held only while the
        // screen is visible.
        bind();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The manager is disposed before the service is unbound.
        if (purchase_manager != null) {
            purchase_manager.dispose();
            purchase_manager = null;
        }

        unbind();

        super.onStop();
    }

    /**
     * Click handler for the layout's back control; it just closes the screen.
     */
    public void back(View view) {
        finish();
    }
}
