/*
 * Drives the Settings screen and its sections through their list rows, checking the preferences
 * each row writes, the screens each row opens and what reaches the server. Rows are found by each
 * adapter item's `value` rather than by position, drawn fresh through the adapter, and spinners
 * are driven by calling their listener with the matching entry of the raw string array. Paid rows
 * are tried first without and then with a test purchase, and tearDown clears purchases between
 * tests. Results from child screens are fed back by hand with receiveResult.
 */
package com.valrenia.outfrontfree.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.valrenia.outfrontfree.AppHost;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.oauth.LoginLogout;
import com.valrenia.outfrontfree.model.purchasemanager.PurchaseManager;
import com.valrenia.outfrontfree.model.twitter.TwitterLoginLogout;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.util.LocaleHelper;
import com.valrenia.outfrontfree.view.dashboard.Help;
import com.valrenia.outfrontfree.view.dashboard.Info;
import com.valrenia.outfrontfree.view.remotepage.RemotePage;
import com.valrenia.outfrontfree.view.upgrade.Upgrade;
import com.valrenia.outfrontfree.widgets.OutFrontWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings and its sections, from the Settings screen to the stored preferences and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private SharedPreferences prefs;
    private IOutFrontBackgroundService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app's default preferences file; multi-process mode keeps reads in step with writes
        // from the code under test.
        prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        // The bound service is needed by PurchaseManager.checkPurchases.
        service = IOutFrontBackgroundService.Stub.asInterface(AppHost.startService().onBind(null));
    }

    @After
    public void tearDown() {
        // Clears the in-app test purchases so the sensors purchase does not carry into other
        // tests.
        BillingClient.setTestPurchases(BillingClient.ProductType.INAPP);
    }

    @Test
    public void sectionsWriteThePreferencesTheAppReads() throws Exception {
        SettingsSection display = open(1);
        assertEquals(app.getString(R.string.display), ((TextView) display.findViewById(R.id.title)).getText().toString());
        // Section value 1 is expected to show eight rows.
        assertEquals(8, display.adapter.getCount());
        select(display, 4, "miles");
        assertEquals("miles", prefs.getString("Units", null));
        // Changing units also marks the settings as needing an update.
        assertTrue(prefs.getBoolean("NEEDS_SETTINGS_UPDATE", false));
        select(display, 31, "course_up");
        assertEquals("course_up", prefs.getString("MapOrientation", null));
        toggle(display, 5);
        // The default read here is true, so false proves the toggle wrote the value.
        assertFalse(prefs.getBoolean("DisplayTimesOut", true));
        File cached = new File(app.getFilesDir(), "ValreNia/x.jpg");
        cached.getParentFile().mkdirs();
        // A 4096-byte file under the app's files directory gives the clear row something to
        // delete.
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        // The row's shown size still starts with "0" with this file present.
        assertTrue(((TextView) row(display, 118).findViewById(R.id.current)).getText().toString().startsWith("0"));
        row(display, 118).findViewById(R.id.button).performClick();
        assertFalse(cached.exists());
        select(display, 119, "Deutsch");
        assertEquals("de", LocaleHelper.getSavedLanguage(app));
        // Changing the language restarts the app through its launch intent.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(display).getNextStartedActivity().getComponent());

        SettingsSection preferences = open(2);
        ((EditText) row(preferences, 8).findViewById(R.id.text)).setText("morning");
        assertEquals("morning", prefs.getString("DefaultTags", null));
        select(preferences, 9, "hiking");
        assertEquals("hiking", prefs.getString("DefaultActivity", null));
        // Choosing the default activity also broadcasts the widget's SETUP action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> OutFrontWidget.SETUP.equals(i.getAction())));
        toggle(preferences, 26);
        assertFalse(prefs.getBoolean("EnablePushNotifications", true));
        select(preferences, 7, "online_public");
        // Choosing "online_public" leaves TrackStatus reading "offline" here.
        assertEquals("offline", prefs.getString("TrackStatus", "offline"));

        SettingsSection alerts = open(5);
        toggle(alerts, 27);
        assertTrue(prefs.getBoolean("DistanceAlert", false));
    }

    @Test
    public void weightDialogStoresWeightAndUnit() {
        ((OutFrontApp) app).setStatsValid();
        SettingsSection details = open(0);
        row(details, 2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((com.valrenia.outfrontfree.view.component.numberpicker.NumberPicker) dialog.findViewById(R.id.value)).changeCurrent(154.5f);
        dialog.findViewById(R.id.lbs).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Weight and unit are stored separately: the number as a float, and KG false for pounds.
        assertEquals(154.5f, prefs.getFloat("Weight", 0), 0);
        assertFalse(prefs.getBoolean("KG", true));
        assertFalse(((OutFrontApp) app).areStatsValid());
        // The redrawn row joins the value and the unit string with no space.
        assertEquals("154.5" + app.getString(R.string.lbs), ((TextView) row(details, 2).findViewById(R.id.current)).getText().toString());
    }

    @Test
    public void accountRowLogsInAndOutAndDeletesTheAccount() throws Exception {
        String name = "u" + System.nanoTime();
        AppHost.member(name);
        // The member exists on the server, but the cleared preferences start the app logged out,
        // shown as "Guest".
        prefs.edit().clear().commit();
        Settings settings = AppHost.launch(new Intent(app, Settings.class));
        SettingsSection details = open(settings, 0);
        assertEquals("Guest", accountType(details));
        row(details, 0).findViewById(R.id.button).performClick();
        AppHost.idle();
        LoginLogout login = (LoginLogout) AppHost.next(details);
        ((EditText) login.findViewById(R.id.login_user_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText("pw");
        login.submit(null);
        AppHost.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The section's pending request is fed back with OK so it redraws as logged in.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.logged_in_as) + " " + name, text(details, 0, R.id.logged_in));
        assertEquals("Basic", accountType(details));
        // The account type is read from the preferences when the row is drawn, so setting the flag
        // alone changes it to PLUS.
        prefs.edit().putBoolean("com.valrenia.outfrontfree.plus", true).commit();
        assertEquals("PLUS", accountType(details));

        row(details, 0).findViewById(R.id.button).performClick();
        assertNull(prefs.getString("ScreenName", null));
        assertEquals(-1, prefs.getInt("member_id", -1));
        assertEquals(app.getString(R.string.log_in), text(details, 0, R.id.button));

        // A name and member id are put back so the billing row acts as if logged in.
        prefs.edit().putString("ScreenName", name).putInt("member_id", 1).commit();
        row(details, 121).performClick();
        Intent page = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(RemotePage.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("__passed_path").endsWith("/settings/account-billing"));
        // A cancelled result from the billing page logs out and finishes the section.
        shadowOf(details).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertNull(prefs.getString("ScreenName", null));
        assertTrue(details.isFinishing());
        // Passing the section's result code to Settings makes Settings finish as well.
        shadowOf(settings).receiveResult(new Intent(app, SettingsSection.class), shadowOf(details).getResultCode(), null);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void twitterRowLinksAndUnlinksAnAccount() throws Exception {
        SettingsSection sharing = open(6);
        // Unlinked, the sharing section has two rows.
        assertEquals(2, sharing.adapter.getCount());
        row(sharing, 15).findViewById(R.id.button).performClick();
        Intent link = shadowOf(sharing).getNextStartedActivityForResult().intent;
        TwitterLoginLogout twitter = AppHost.launch(link);
        // The login screen's WebView is not looked up by id, so it is searched for in the decor
        // view.
        WebView view = findWebView(twitter.getWindow().getDecorView());
        AppHost.waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
        // the authorise step: the member answers and the server redirects to the callback
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl() + "&screen_name=tw" + System.nanoTime()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // True means the client took the callback URL itself rather than letting the WebView load
        // it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, c.getHeaderField("Location")));
        AppHost.waitFor(twitter::isFinishing);
        assertTrue(prefs.getString("TwitterScreenName", "").startsWith("tw"));
        shadowOf(sharing).receiveResult(link, shadowOf(twitter).getResultCode(), null);
        // Once linked, two more rows appear, with the row of value 17 at index 2.
        assertEquals(4, sharing.adapter.getCount());
        assertEquals(17, sharing.adapter.getItem(2).value);
        toggle(sharing, 16);
        assertTrue(prefs.getBoolean("TweetStart", false));

        row(sharing, 15).findViewById(R.id.button).performClick();
        assertNull(prefs.getString("TwitterScreenName", null));
        // Unlinking removes the extra rows again and clears the stored screen name at once.
        assertEquals(2, sharing.adapter.getCount());
        assertEquals(app.getString(R.string.logged_out), text(sharing, 15, R.id.logged_in));
    }

    @Test
    public void heartRateRowNeedsTheSensorsPurchaseThenPairsAStrap() throws Exception {
        AppHost.member("h" + System.nanoTime());
        SettingsSection sensors = open(7);
        // Without the sensors purchase the button shows a dialog that leads to Upgrade.
        row(sensors, 19).findViewById(R.id.button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Upgrade.class.getName(), shadowOf(sensors).getNextStartedActivity().getComponent().getClassName());

        BillingClient.setTestPurchases(BillingClient.ProductType.INAPP, "com.valrenia.outfrontfree.sensors");
        // last_check is zeroed so the new check is not skipped as recent.
        PurchaseManager.last_check = 0;
        PurchaseManager purchases = new PurchaseManager((OutFrontApp) app);
        // Idling after construction lets the manager finish its setup before checkPurchases runs.
        AppHost.idle();
        purchases.checkPurchases(service);
        AppHost.idle();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice strap = adapter.getRemoteDevice("00:07:80:12:34:56");
        shadowOf(strap).setName("HXM012345");
        // A single bonded device with a name and an enabled adapter let the row pair it without a
        // scan.
        shadowOf(adapter).setBondedDevices(Collections.singleton(strap));
        shadowOf(adapter).setEnabled(true);
        row(sensors, 19).findViewById(R.id.button).performClick();
        // The preference keys are spelled as the app stores them.
        assertEquals("00:07:80:12:34:56", prefs.getString("bluetoothHeartRadeAddr", null));
        assertEquals("HXM012345", prefs.getString("bluetoothHeartRadeName", null));
        assertEquals(app.getString(R.string.connected), text(sensors, 19, R.id.connected));

        // Pairing leaves a dialog whose ok button opens the permissions section.
        Dialog permission = ShadowDialog.getLatestDialog();
        permission.findViewById(R.id.ok).performClick();
        SettingsSection permissions = (SettingsSection) AppHost.next(sensors);
        toggle(permissions, 201);
        assertTrue(prefs.getBoolean("heart_rate_permission", false));
        // The server is updated in the background, so poll its settings until the value is 1.
        AppHost.waitFor(() -> settingOnServer("heart_rate_permission") == 1);
    }

    @Test
    public void notificationSettingsShowAndSendTheServersValues() throws Exception {
        AppHost.member("n" + System.nanoTime());
        SettingsSection section = open(12);
        // The row is drawn once before waiting for the adapter's notification_settings to be
        // filled.
        row(section, 103);
        AppHost.waitFor(() -> section.adapter.notification_settings != null);
        // The rows are drawn again after loading so the checkboxes show the server's values.
        CheckBox follow = (CheckBox) row(section, 103).findViewById(R.id.toggleswitch);
        CheckBox newsletter = (CheckBox) row(section, 117).findViewById(R.id.toggleswitch);
        assertTrue(follow.isEnabled() && follow.isChecked());
        assertFalse(newsletter.isChecked());
        follow.performClick();
        newsletter.performClick();
        // Unchecking follow and checking the newsletter are sent to the server as "No" and "Yes".
        AppHost.waitFor(() -> "No".equals(notificationSetting("followemails")) && "Yes".equals(notificationSetting("get_mmt_newsletter")));
    }

    @Test
    public void servicesHelpAndAboutOpen() throws Exception {
        AppHost.member("s" + System.nanoTime());
        SettingsSection services = open(10);
        ListView list = services.findViewById(R.id.list);
        // Section value 10 is clicked through its own onItemClick at the row's position.
        services.onItemClick(list, null, position(services, 30), 0);
        Intent fitbit = shadowOf(services).getNextStartedActivity();
        assertEquals(RemotePage.class.getName(), fitbit.getComponent().getClassName());
        assertTrue(fitbit.getStringExtra("__passed_path").contains("/iP/fitbit/"));
        // The started intent is launched to check that RemotePage can be built from it.
        assertEquals(RemotePage.class, AppHost.launch(fitbit).getClass());

        Settings settings = AppHost.launch(new Intent(app, Settings.class));
        click(settings, 14);
        assertEquals(Help.class, AppHost.next(settings).getClass());
        click(settings, 15);
        assertEquals(Info.class, AppHost.next(settings).getClass());
    }

    // ---- helpers: the rows of a screen, as the list shows and clicks them

    private SettingsSection open(int value) {
        // A fresh Settings screen is launched for every section opened this way.
        return open(AppHost.launch(new Intent(app, Settings.class)), value);
    }

    private SettingsSection open(Settings settings, int value) {
        click(settings, value);
        return (SettingsSection) AppHost.next(settings);
    }

    private void click(Settings settings, int value) {
        ListView list = settings.findViewById(R.id.list);
        for (int i = 0; i < settings.adapter.getCount(); i++) {
            // There is no break, so every item carrying the value is clicked.
            if (settings.adapter.getItem(i).value == value) settings.onItemClick(list, null, i, 0);
        }
    }

    private int position(SettingsSection section, int value) {
        for (int i = 0; i < section.adapter.getCount(); i++) {
            if (section.adapter.getItem(i).value == value) return i;
        }
        // A missing value fails the test instead of returning an index.
        throw new AssertionError("no row " + value);
    }

    private View row(SettingsSection section, int value) {
        // A null convertView builds a new row each call, so views from earlier calls do not
        // reflect later changes.
        return section.adapter.getView(position(section, value), null, section.findViewById(R.id.list));
    }

    private String text(SettingsSection section, int value, int id) {
        return ((TextView) row(section, value).findViewById(id)).getText().toString();
    }

    private String accountType(SettingsSection section) {
        // Row value 1 holds the account type text.
        return text(section, 1, R.id.account_type);
    }

    private void toggle(SettingsSection section, int value) {
        row(section, value).findViewById(R.id.toggleswitch).performClick();
    }

    private void select(SettingsSection section, int value, String shown) {
        Spinner spinner = row(section, value).findViewById(R.id.value);
        // The choice is matched against the raw array the listener was built with, not against the
        // spinner's displayed adapter.
        String[] raw = section.getResources().getStringArray(((SettingsRowAdapter.SelectionListener) spinner.getOnItemSelectedListener()).resID);
        for (int i = 0; i < raw.length; i++) {
            if (raw[i].equals(shown)) {
                // The listener is called directly with the matching index as both position and id.
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
                return;
            }
        }
        // A choice missing from the array fails the test.
        throw new AssertionError("no choice " + shown);
    }

    private static WebView findWebView(View view) {
        // Depth-first search of the view tree; the first WebView found is returned, or null if
        // there is none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private int settingOnServer(String key) {
        try {
            // Any failure, including a missing key or bad JSON, becomes an AssertionError, so
            // callers declare no checked exception.
            return new JSONObject(AppHost.server(prefs.getString("oauth_token", null), "retrieveSettings")).getInt(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String notificationSetting(String key) {
        try {
            // The server returns each notification setting as a string value.
            return new JSONObject(AppHost.server(prefs.getString("oauth_token", null), "retrieveNotificationSettings")).getString(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
