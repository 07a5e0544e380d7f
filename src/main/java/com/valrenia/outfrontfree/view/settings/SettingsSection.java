/*
 * Shows one page of settings as a list of SettingsRow entries, with the page picked by the
 * "__settings_section" intent extra, and lets the user act on those rows. onStart binds the
 * background service, and the list is built only when that connection arrives, once per activity
 * instance thanks to screen_setup. setupScreen also loads the shared preferences that the Twitter,
 * heart-rate and weight handlers read later, so those handlers rely on it having run first. The
 * public View-taking methods and list clicks open other activities or change preferences, then
 * call notifyDataSetChanged so the rows redraw. Results from launched activities return through
 * onActivityResult, which can close this screen too.
 */
package com.valrenia.outfrontfree.view.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.bluetooth_heart_rate_monitor.BluetoothHeartRateMonitor;
import com.valrenia.outfrontfree.model.bluetooth_heart_rate_monitor.BluetoothHeartRateMonitorRequester;
import com.valrenia.outfrontfree.model.oauth.LoginLogout;
import com.valrenia.outfrontfree.model.twitter.TwitterLoginLogout;
import com.valrenia.outfrontfree.model.twitter.TwitterLoginLogoutRequester;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.util.ConfirmationRequester;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;
import com.valrenia.outfrontfree.view.component.advertising.Advert;
import com.valrenia.outfrontfree.view.component.numberpicker.NumberPicker;
import com.valrenia.outfrontfree.view.remotepage.RemotePage;
import com.valrenia.outfrontfree.view.upgrade.Upgrade;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsSection extends ActivityWithTransitions implements ConfirmationRequester, TwitterLoginLogoutRequester, BluetoothHeartRateMonitorRequester, AdapterView.OnItemClickListener {

    /**
     * Set from the binder in onServiceConnected and cleared on disconnect; setupScreen passes
     * whatever it holds at that moment to the adapter.
     */
    private IOutFrontBackgroundService outfrontBackgroundService;
    /**
     * Request codes 1, 2 and 4 tag activities started for a result. 3 is used both as a request
     * code and, in onActivityResult, as a result code that closes this screen.
     */
    private final int LOGIN_RESULT_CODE = 1;
    private final int TWITTER_LOGIN_RESULT_CODE = 2;
    private final int SETTINGS_RESULT_CODE = 3;
    private final int DELETE_ACCOUNT_REQUEST_CODE = 4;
    /**
     * Public so the activity that opened this screen can tell that the account was deleted and the
     * user logged out.
     */
    public final static int  DELETE_ACCOUNT_RESULT_CODE = 5;
    APIRequestReturnedReceiver apiRequestReturnedReceiver;
    Advert advert;
    SharedPreferences prefs;
    /**
     * Guards setupScreen so a second onServiceConnected, for example after onStart binds again,
     * does not rebuild the layout and rows.
     */
    boolean screen_setup = false;
    ArrayList<SettingsRow> rows;
    SettingsRowAdapter adapter = null;

    /**
     * Lets unbind skip unbindService when no bind was made. It is set as soon as bindService is
     * called, whatever that call returns.
     */
    private boolean outfrontBackgroundServiceBound = false;

    public SettingsSection()
    {
        // The connection is created here, not as a field initializer, because the anonymous class
        // calls setupScreen and reads screen_setup on this instance.
        outfrontBackgroundServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                outfrontBackgroundService = IOutFrontBackgroundService.Stub.asInterface(service);
                // the screen is built once the background service is available
                if (screen_setup == false) {
                    setupScreen();
                    screen_setup = true;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                outfrontBackgroundService = null;
            }
        };
    }

    private ServiceConnection outfrontBackgroundServiceConnection;

    public void bind()
    {
        Intent intent = new Intent(this, OutFrontBackgroundService.class);
        // BIND_AUTO_CREATE starts the service if it is not running, so onServiceConnected can fire
        // even on a fresh start.
        bindService(intent, outfrontBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
        outfrontBackgroundServiceBound = true;
    }

    public void unbind()
    {
        // The flag stops a second unbindService on an already released connection, since onDestroy
        // always calls unbind.
        if (outfrontBackgroundServiceBound)
        {
            unbindService(outfrontBackgroundServiceConnection);
            outfrontBackgroundServiceBound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Heart-rate status flags. connected, unableToConnect and the connect or disconnect handler
     * set them in pairs, and each change is followed by an adapter refresh.
     */
    boolean bluetooth_heart_rate_connected = false;
    boolean bluetooth_heart_rate_failed = false;
    BluetoothHeartRateMonitor bluetooth_heart_rate_monitor;

    public void setupScreen()
    {
        setContentView(R.layout.settings_section);

        // Kept in a field because setupTwitterControls, connected and the weight dialog listeners
        // read it after setup.
        prefs = getSharedPreferences(this.getPackageName() + "_preferences", MODE_MULTI_PROCESS);

        // The section defaults to 0, the user details page, when the extra is missing. A value
        // that matches none of the branches below leaves the list empty.
        int section = getIntent().getIntExtra("__settings_section", 0);

        TextView title = (TextView)findViewById(R.id.title);

        String bluetooth_heart_rade_addr = null;

        rows = new ArrayList<>();

        if (section == 0)
        {
            title.setText(getResources().getString(R.string.user_details));

            // Each SettingsRow pairs a kind with a row code. The adapter renders rows by these
            // codes, and onItemClick matches the codes 29, 30 and 10001 to 10003.
            rows.add(new SettingsRow(2, 1));
            rows.add(new SettingsRow(2, 2));
            rows.add(new SettingsRow(2, 120));
            rows.add(new SettingsRow(2, 0));
            rows.add(new SettingsRow(2, 121));
        }

        if (section == 1)
        {
            title.setText(getResources().getString(R.string.display));

            rows.add(new SettingsRow(2, 4));
            rows.add(new SettingsRow(2, 3));
            rows.add(new SettingsRow(2, 31));
            rows.add(new SettingsRow(2, 5));
            rows.add(new SettingsRow(2, 6));
            rows.add(new SettingsRow(2, 62));
            rows.add(new SettingsRow(2, 119));
            rows.add(new SettingsRow(2, 118));
        }

        if (section == 2)
        {
            title.setText(getResources().getString(R.string.preferences));

            rows.add(new SettingsRow(2, 7));
            rows.add(new SettingsRow(2, 8));
            rows.add(new SettingsRow(2, 9));
            rows.add(new SettingsRow(2, 11));
            rows.add(new SettingsRow(2, 25));
            rows.add(new SettingsRow(2, 301));
            rows.add(new SettingsRow(2, 26));
        }

        if (section == 5)
        {
            title.setText(getResources().getString(R.string.alerts));

            rows.add(new SettingsRow(2, 12));
            rows.add(new SettingsRow(2, 13));
            rows.add(new SettingsRow(2, 14));
            rows.add(new SettingsRow(2, 27));
        }

        if (section == 13)
        {
            title.setText(getResources().getString(R.string.permissions));

            rows.add(new SettingsRow(2, 201));
        }

        if (section == 12)
        {
            title.setText(getResources().getString(R.string.notifications));

            rows.add(new SettingsRow(0, 100));
            rows.add(new SettingsRow(2, 102));
            rows.add(new SettingsRow(2, 103));
            rows.add(new SettingsRow(2, 104));
            rows.add(new SettingsRow(2, 105));
            rows.add(new SettingsRow(2, 106));
            rows.add(new SettingsRow(2, 107));
            rows.add(new SettingsRow(2, 108));
            rows.add(new SettingsRow(2, 109));
            rows.add(new SettingsRow(2, 110));
            rows.add(new SettingsRow(0, 111));
            rows.add(new SettingsRow(2, 113));
            rows.add(new SettingsRow(2, 114));
            rows.add(new SettingsRow(0, 115));
            rows.add(new SettingsRow(2, 117));
        }

        if (section == 6)
        {
            title.setText(getResources().getString(R.string.sharing));

            // The two posting rows are only built here. setupTwitterControls inserts them into the
            // list when a Twitter screen name is stored.
            int row = 0;

            rows.add(row, new SettingsRow(2, 15));
            rows.add(row+1, new SettingsRow(2, 18));

            tweet_track_start = new SettingsRow(2, 16);
            tweet_track_stop = new SettingsRow(2, 17);

            setupTwitterControls();
        }

        if (section == 10)
        {
            title.setText(getResources().getString(R.string.services));

            rows.add(new SettingsRow(2, 28));
            rows.add(new SettingsRow(2, 30));
            rows.add(new SettingsRow(2, 29));
            rows.add(new SettingsRow(2, 10001));
            rows.add(new SettingsRow(2, 10002));
            rows.add(new SettingsRow(2, 10003));
        }

        if (section == 7)
        {
            title.setText(getResources().getString(R.string.sensors));

            rows.add(new SettingsRow(2, 23));
            rows.add(new SettingsRow(2, 19));

            // A stored address means a monitor was paired before. It is checked after the list
            // exists so the monitor reconnects automatically.
            bluetooth_heart_rade_addr = prefs.getString("bluetoothHeartRadeAddr", null);

            bluetooth_heart_rate_monitor = new BluetoothHeartRateMonitor(this);
        }

        ListView lv = (ListView)findViewById(R.id.list);
        // The adapter receives this activity and the service bound at this point. Rows are drawn
        // from the shared rows list, so later edits to that list only show after
        // notifyDataSetChanged.
        adapter = new SettingsRowAdapter(SettingsSection.this, R.layout.settings_list_item_text, rows, outfrontBackgroundService);
        lv.setAdapter(adapter);

        lv.setTextFilterEnabled(true);
        lv.setDividerHeight(0);
        lv.setOnItemClickListener(this);
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setVerticalFadingEdgeEnabled(false);

        if (bluetooth_heart_rade_addr != null)
        {
            bluetooth_heart_rate_monitor.connect(null, true);
        }

        advert = (Advert)findViewById(R.id.advert);

        // Drawables are flushed first, so a refresh starts from an empty banner.
        advert.flushDrawables();

        OutFrontApp free = (OutFrontApp) getApplication();
        if (free.showAds())
        {
            lv.setClipToPadding(false);
            // The 50 bottom padding and disabled clipping let the last rows scroll clear of the
            // banner that overlays the list.
            lv.setPadding(0, 0, 0, 50);

            advert.setVisibility(View.VISIBLE);
            advert.refresh(this);
        }

        if (section == 12)
        {
            // The notifications page binds again here. Because of the bound flag, one unbind in
            // onDestroy releases it.
            bind();
        }
    }

    public void loginOut(View v)
    {
        SharedPreferences prefs = getSharedPreferences(this.getPackageName()+"_preferences", MODE_MULTI_PROCESS);
        // A stored screen name decides the action: absent means log in, present means log out.
        String screen_name = prefs.getString("ScreenName", null);

        if (screen_name == null)
        {
            // login
            LoginLogout.login(this, LOGIN_RESULT_CODE, false);
        }
        else
        {
            // logout
            LoginLogout.logout(this);

            // Logout changes what the account rows show, so the list redraws right away, and the
            // app is flagged to refresh its settings.
            adapter.notifyDataSetChanged();

            OutFrontApp app = (OutFrontApp)getApplication();
            app.setNeedsSettingsUpdate(true);
        }
    }

    public void deleteAccount(View v)
    {
        Intent intent = new Intent(this, RemotePage.class);
        intent.putExtra("__passed_title_id", R.string.delete_account);

        // Logs the same path that is passed to RemotePage below.
        Log.v("OutFront", "https://www.vendor.example/settings/account-billing");

        intent.putExtra("__passed_path", "https://www.vendor.example/settings/account-billing");

        // Started for a result. Any return from this page, whatever its result, runs the logout
        // branch in onActivityResult.
        startActivityForResult(intent, DELETE_ACCOUNT_REQUEST_CODE);
    }

    @Override
    public void notifyTwitterStateChanged() {
        // Rebuilds the posting rows from the stored Twitter screen name before redrawing.
        setupTwitterControls();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        // Binds before super.onStart. On the first start, the screen is built only after this
        // connection succeeds.
        bind();
        super.onStart();
    }


    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // This check runs before any request code is looked at, so any activity that returns
        // result code 3 closes this screen as well. A chain of settings screens opened through the
        // authorise button can unwind this way.
        if (resultCode == SETTINGS_RESULT_CODE)
        {
            finish();
            return;
        }

        // Checked before resultCode, so cancelling the delete page still logs the user out and
        // passes DELETE_ACCOUNT_RESULT_CODE back to the caller.
        if (requestCode == DELETE_ACCOUNT_REQUEST_CODE)
        {
            LoginLogout.logout(this);

            adapter.notifyDataSetChanged();

            OutFrontApp app = (OutFrontApp) getApplication();
            app.setNeedsSettingsUpdate(true);

            setResult(DELETE_ACCOUNT_RESULT_CODE);
            finish();
            return;
        }

        OutFrontApp free = (OutFrontApp) getApplication();

        // advert is null until setupScreen has run. The ad state is checked on every return
        // because an upgrade made elsewhere may now hide ads.
        if (advert != null)
        {
            if (free.showAds())
            {
                advert.refresh(this);
            }
            else
            {
                advert.setVisibility(View.GONE);
            }
        }

        // Only successful login and Twitter results go past this point.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == LOGIN_RESULT_CODE)
        {
            // The adapter is refreshed on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }

            });
        }

        if (requestCode == TWITTER_LOGIN_RESULT_CODE)
        {
            notifyTwitterStateChanged();
        }
    }

    public void twitterLoginOut(View v)
    {
        TwitterLoginLogout.loginLogout(this, TWITTER_LOGIN_RESULT_CODE);
    }


    ///////////////////////////
    // Twitter initialize and config

    SettingsRow tweet_track_start, tweet_track_stop;

    /**
     * Uses the prefs and rows fields, so it needs setupScreen to have run. Without a screen name,
     * both posting rows are removed; remove on an absent object does nothing. With a name, the
     * rows go in before the last row, once only. For example, [15, 18] becomes [15, 16, 18] and
     * then [15, 16, 17, 18].
     */
    public void setupTwitterControls()
    {
        // handle Twitter users
        String twitter_account_name = prefs.getString("TwitterScreenName", null);
        if (twitter_account_name == null) {
            rows.remove(tweet_track_start);
            rows.remove(tweet_track_stop);
        } else {
            if (!rows.contains(tweet_track_start)) {
                rows.add(rows.size()-1, tweet_track_start);
                rows.add(rows.size()-1, tweet_track_stop);
            }
        }
    }


    ///////////////////////////
    // Bluetooth heart rate config

    public void bluetoothHeartRateConnectDisconnect(View v)
    {
        SharedPreferences prefs = getSharedPreferences(this.getPackageName() + "_preferences", MODE_MULTI_PROCESS);
        boolean has_sensors = prefs.getBoolean("com.valrenia.outfrontfree.sensors", false);
        boolean has_upgraded = prefs.getBoolean("com.valrenia.outfrontfree.upgrade", false);
        boolean has_temporary_upgrade = prefs.getBoolean("temp_upgrade_to_pro", false);
        // The feature is open if any of the sensors purchase, the full upgrade or the temporary
        // upgrade flag is set. Otherwise the user is asked to upgrade, and confirmedOK handles a
        // yes.
        if (!has_sensors && !has_upgraded && (has_temporary_upgrade == false))
        {
            Util.showConfirmationDialog(this, "This feature is not enabled in OutFront FREE. Upgrade now?", 1);
        }
        else
        {
            String bluetooth_heart_rade_addr = prefs.getString("bluetoothHeartRadeAddr", null);

            // The stored address is the toggle. With none stored, a connection is attempted, and
            // connected or unableToConnect reports the outcome. With one stored, the monitor is
            // released and the address is cleared, so the next tap connects again.
            if (bluetooth_heart_rade_addr == null) {
                bluetooth_heart_rate_connected = false;
                bluetooth_heart_rate_failed = false;

                // bluetooth_heart_rate_monitor is only created in setupScreen for the sensors
                // page, where this handler is expected to be reached.
                bluetooth_heart_rate_monitor.connect(null, true);
            } else {
                bluetooth_heart_rate_monitor.disconnect();

                SharedPreferences.Editor e = prefs.edit();
                e.putString("bluetoothHeartRadeAddr", null);
                e.putString("bluetoothHeartRadeName", null);
                e.commit();

                bluetooth_heart_rate_connected = false;
                bluetooth_heart_rate_failed = false;

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The id is not read, so every confirmation that reaches here logs an upgrade view event and
     * opens the Upgrade screen.
     */
    public void confirmedOK(int id)
    {
        // ok to upgrade
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "upgrade");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "section_entered_from_settings");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        Intent intent = new Intent(this, Upgrade.class);
        startActivity(intent);
    }

    public void confirmedCancel(int id)
    {

    }

    /**
     * Saving the address and name lets setupScreen reconnect on a later visit. The flags are set
     * before the redraw so the rows show the connected state.
     */
    public void connected(String address, String name)
    {
        SharedPreferences.Editor e = prefs.edit();
        e.putString("bluetoothHeartRadeAddr", address);
        e.putString("bluetoothHeartRadeName", name);
        e.commit();

        bluetooth_heart_rate_connected = true;
        bluetooth_heart_rate_failed = false;
        adapter.notifyDataSetChanged();

        // The permission prompt appears after each successful connect until
        // "heart_rate_permission" is true.
        boolean hr_permission_given = prefs.getBoolean("heart_rate_permission", false);
        if (hr_permission_given == false)
        {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View bView = LayoutInflater.from(this).inflate(R.layout.confirmation_dialog, null);
            dialog.setContentView(bView);

            Rect displayRectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            // The dialog is at least 80% of the visible window width. For example, a 1080 px frame
            // gives 864.
            bView.setMinimumWidth((int) (displayRectangle.width() * 0.8f));

            TextView tv = (TextView)bView.findViewById(R.id.message);
            tv.setText(getResources().getString(R.string.hr_permission_required));

            Button b = (Button)bView.findViewById(R.id.ok);
            b.setText(R.string.authorise);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Intent intent = new Intent(SettingsSection.this, SettingsSection.class);
                    // Opens the permissions page, section 13, as a new settings screen. Its
                    // request code is 3, the same value that onActivityResult treats as a result
                    // code that closes this screen.
                    intent.putExtra("__settings_section", 13);
                    startActivityForResult(intent, SETTINGS_RESULT_CODE);
                }
            });

            b = (Button)bView.findViewById(R.id.cancel);
            b.setText(R.string.not_now);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    @Override
    public void disconnected()
    {

    }

    public void unableToConnect()
    {
        Util.showMessageDialog(this, "Unable to connect to your heart rate monitor. Please check that the monitor is paired to your phone and active.");

        bluetooth_heart_rate_connected = false;
        // Marking the attempt as failed lets the rows show the failure after the redraw.
        bluetooth_heart_rate_failed = true;

        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateHeartRate(int bpm) {

    }

    public void showWeightPopup(View v)
    {
        LayoutInflater li = LayoutInflater.from(this);
        View bView = li.inflate(R.layout.weight_dialog, null);

        // Both values are committed separately. The unit radio buttons save "KG" the moment they
        // change, while the number is saved only when OK is pressed.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(bView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        NumberPicker np = (NumberPicker) bView.findViewById(R.id.value);

                        SharedPreferences.Editor e = prefs.edit();
                        e.putFloat("Weight", np.getCurrent());
                        e.commit();

                        OutFrontApp app = (OutFrontApp)getApplication();
                        // Stats are invalidated because they can depend on the stored weight.
                        app.invalidateStats();

                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                })
                .create();

        SharedPreferences prefs = getSharedPreferences(this.getPackageName()+"_preferences", MODE_MULTI_PROCESS);

        // A stored value of 0 counts as unset, so the picker keeps its own default in that case.
        float weight_in_kg = prefs.getFloat("Weight", 0);
        if (weight_in_kg != 0)
        {
            NumberPicker p = (NumberPicker) bView.findViewById(R.id.value);
            p.changeCurrent(weight_in_kg);
        }

        RadioButton rb;

        // With no "KG" entry stored, kilograms is preselected.
        boolean kg = prefs.getBoolean("KG", true);
        if (kg)
        {
            rb = (RadioButton)bView.findViewById(R.id.kg);
        }
        else
        {
            rb = (RadioButton)bView.findViewById(R.id.lbs);
        }
        // toggle runs before the change listener is attached, so preselecting the button does not
        // write "KG" back.
        rb.toggle();
        RadioGroup rg = (RadioGroup) bView.findViewById(R.id.type);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("KG", checkedId == R.id.kg);
                e.commit();

            }
        });


        dialog.show();
    }

    @Override
    protected void onPause()
    {
        // The monitor exists only on the sensors page, so other pages skip this. Because
        // screen_setup stays true, the automatic reconnect in setupScreen does not run again after
        // a pause.
        if (bluetooth_heart_rate_monitor != null)
        {
            bluetooth_heart_rate_monitor.disconnect();
        }
        super.onPause();
    }

    /**
     * Returning false blocks the search UI on this screen.
     */
    public boolean onSearchRequested() { return false; }

    public void bannerClicked(View v)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.vendor.example"));
        startActivity(i);
    }

    public void back(View v)
    {
        finish();
    }

    public void manageAccount(View v)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Opens this app's store listing through the market: scheme.
        i.setData(Uri.parse("market://details?id=com.valrenia.outfrontfree"));
        startActivity(i);
    }

    public void upgrade(View v)
    {
        Intent intent = new Intent(this, Upgrade.class);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only the rows checked below start an activity. A click on any other row does nothing
        // here.
        SettingsRow clickedRow = this.adapter.getItem(position);

        if (clickedRow.value == 30)
        {
            Intent intent = new Intent(this, RemotePage.class);
            intent.putExtra("__passed_title_id", R.string.fitbit);

            SharedPreferences prefs = getSharedPreferences(this.getPackageName()+"_preferences", MODE_MULTI_PROCESS);
            // member_id falls back to -1 when none is stored, and that value is still hashed and
            // sent. The path ends in the locale language, the id and its hash, for example
            // ".../en/42/" followed by the hash of 42.
            int member_id = prefs.getInt("member_id", -1);
            String hashed_mid = Util.getHashedMID(member_id);

            intent.putExtra("__passed_path", "https://www.vendor.example/iP/fitbit/" + Locale.getDefault().getLanguage() + "/" + member_id + "/" + hashed_mid);
            startActivity(intent);
        }

        if (clickedRow.value == 29)
        {
            Intent intent = new Intent(this, RemotePage.class);
            intent.putExtra("__passed_title_id", R.string.garmin_connect);

            SharedPreferences prefs = getSharedPreferences(this.getPackageName()+"_preferences", MODE_MULTI_PROCESS);
            int member_id = prefs.getInt("member_id", -1);
            String hashed_mid = Util.getHashedMID(member_id);

            intent.putExtra("__passed_path", "https://www.vendor.example/iP/garmin_connect/" + Locale.getDefault().getLanguage() + "/" + member_id + "/" + hashed_mid);
            startActivity(intent);
        }

        if (clickedRow.value == 10001)
        {
            Intent intent = new Intent(this, RemotePage.class);
            intent.putExtra("__passed_title_id", R.string.polar);

            SharedPreferences prefs = getSharedPreferences(this.getPackageName()+"_preferences", MODE_MULTI_PROCESS);
            int member_id = prefs.getInt("member_id", -1);
            String hashed_mid = Util.getHashedMID(member_id);

            intent.putExtra("__passed_path", "https://www.vendor.example/iP/polar/" + Locale.getDefault().getLanguage() + "/" + member_id + "/" + hashed_mid);
            startActivity(intent);
        }

        if (clickedRow.value == 10002)
        {
            Intent intent = new Intent(this, RemotePage.class);
            intent.putExtra("__passed_title_id", R.string.coros);

            SharedPreferences prefs = getSharedPreferences(this.getPackageName()+"_preferences", MODE_MULTI_PROCESS);
            int member_id = prefs.getInt("member_id", -1);
            String hashed_mid = Util.getHashedMID(member_id);

            intent.putExtra("__passed_path", "https://www.vendor.example/iP/coros/" + Locale.getDefault().getLanguage() + "/" + member_id + "/" + hashed_mid);
            startActivity(intent);
        }

        if (clickedRow.value == 10003)
        {
            Intent intent = new Intent(this, RemotePage.class);
            intent.putExtra("__passed_title_id", R.string.hammerhead);

            SharedPreferences prefs = getSharedPreferences(this.getPackageName()+"_preferences", MODE_MULTI_PROCESS);
            int member_id = prefs.getInt("member_id", -1);
            String hashed_mid = Util.getHashedMID(member_id);

            intent.putExtra("__passed_path", "https://www.vendor.example/iP/hammerhead/" + Locale.getDefault().getLanguage() + "/" + member_id + "/" + hashed_mid);
            startActivity(intent);
        }
    }

    public void clearCache(View v)
    {
        OutFrontApp free = (OutFrontApp) getApplication();
        // The list is redrawn after clearing, for rows that reflect the cache.
        free.getFileManager().clearCache();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // adapter stays null if the service never connected and setupScreen never ran, so the
        // guard avoids a null call.
        if (adapter != null)
        {
            adapter.unRegister();
        }

        unbind();
    }
}
