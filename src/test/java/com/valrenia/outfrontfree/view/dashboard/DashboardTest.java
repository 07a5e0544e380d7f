/*
 * Drives Dashboard the way a user does: the first-run page through its JavaScript interface,
 * sign-up and sign-in through LoginLogout, the logged-out and plain message dialogs, the local
 * stats pages and their swipe, the sync on start, and the sliding menu. Tests share state through
 * the package preferences file and OutFrontApp, such as stats validity and downloaded ids, so each
 * seeds what it needs before launch. loginAndReturn passes LoginLogout's result back by hand,
 * because Robolectric does not route results between activities. api() calls the server directly
 * to set up members, activities, settings and follows, and waitFor polls until the background sync
 * has applied them.
 */
package com.valrenia.outfrontfree.view.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenia.outfrontfree.AppHost;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.db.Database;
import com.valrenia.outfrontfree.model.oauth.LoginLogout;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.component.PageScroller;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen from a user's start: first-run page, sign-in, and the logged-out dialog. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private OutFrontApp app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (OutFrontApp) RuntimeEnvironment.getApplication();
        // The same package-named file the app reads ScreenName, member_id, oauth_token and Units
        // from.
        prefs = app.getSharedPreferences("com.valrenia.outfrontfree_preferences", Context.MODE_MULTI_PROCESS);
        AppHost.startService();
    }

    private Dashboard launch(Intent intent) {
        return AppHost.launch(intent);
    }

    private Dashboard launch() {
        return launch(new Intent(app, Dashboard.class));
    }

    /**
     * Asserts that the first-run WebView is visible and has loaded dashboard.html before returning
     * the "app" JavaScript interface. Calls made through that interface stand for the page's own
     * buttons.
     */
    private static Dashboard.WebViewJavaScriptInterface page(Dashboard dashboard) {
        WebView web = dashboard.findViewById(R.id.first_run_web_view);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("file:///android_asset/dashboard.html", shadowOf(web).getLastLoadedUrl());
        return (Dashboard.WebViewJavaScriptInterface) shadowOf(web).getJavascriptInterface("app");
    }

    /** Types the credentials into the login screen and presses its button. */
    private static void submit(LoginLogout login, String name, String password) {
        ((EditText) login.findViewById(R.id.login_user_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Hands the login screen's result back to the activity that asked for it, as Android would. */
    private static Activity loginAndReturn(Activity from, String name, String password) {
        // The request is peeked before next() consumes it, because receiveResult needs the
        // original request intent to find its request code.
        Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
        LoginLogout login = (LoginLogout) AppHost.next(from);
        submit(login, name, password);
        // The login reply comes back asynchronously, so the result code is only read once the
        // screen is finishing.
        AppHost.waitFor(login::isFinishing);
        shadowOf(from).receiveResult(request, shadowOf(login).getResultCode(), null);
        AppHost.idle();
        return login;
    }

    @Test
    public void signUpFromFirstRunPageLogsIn() {
        Dashboard dashboard = launch();
        // Marked valid first, so the later check shows that logging in invalidates the stats.
        app.setStatsValid();
        page(dashboard).register();
        AppHost.idle();
        // A name unique to each run, so sign-up always creates a new member.
        String name = "u" + System.nanoTime();
        loginAndReturn(dashboard, name, "secret");

        assertEquals(name, prefs.getString("ScreenName", null));
        assertTrue(prefs.getInt("member_id", -1) > 0);
        assertNotNull(prefs.getString("oauth_token", null));
        assertFalse(app.areStatsValid());
        // After login, Dashboard finishes and starts a fresh copy that no longer shows the
        // first-run page.
        assertTrue(dashboard.isFinishing());
        Dashboard again = (Dashboard) AppHost.next(dashboard);
        assertEquals(View.GONE, again.findViewById(R.id.first_run_web_view).getVisibility());
    }

    @Test
    public void emptyOrRefusedCredentialsStoreNothingAndSkipLeavesThePage() {
        Dashboard dashboard = launch();
        page(dashboard).login();
        AppHost.idle();
        LoginLogout login = (LoginLogout) AppHost.next(dashboard);
        TextView message = login.findViewById(R.id.login_message);

        // Empty fields are rejected at once, with no server call, so no wait is needed.
        submit(login, "", "");
        assertEquals(app.getString(R.string.login_missing_fields), message.getText().toString());
        // An unknown name is refused by the server asynchronously, hence the wait for the "Wrong"
        // message.
        submit(login, "nobody" + System.nanoTime(), "wrong");
        AppHost.waitFor(() -> message.getText().toString().contains("Wrong"));
        assertFalse(login.isFinishing());
        // The -1 default and null mean the refused login stored nothing.
        assertEquals(-1, prefs.getInt("member_id", -1));
        assertNull(prefs.getString("oauth_token", null));

        page(dashboard).skip();
        AppHost.idle();
        assertTrue(dashboard.isFinishing());
        Dashboard again = (Dashboard) AppHost.next(dashboard);
        assertEquals(View.GONE, again.findViewById(R.id.first_run_web_view).getVisibility());
    }

    @Test
    public void unauthorisedCheckUserLogsOut() {
        // Seeds a logged-in member whose token the server refuses. The user check at start then
        // shows the logged-out dialog.
        prefs.edit().putInt("member_id", 4242).putString("ScreenName", "gone").putString("oauth_token", "revoked")
                .putString("oauth_token_secret", "x").commit();
        Dashboard dashboard = launch();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You have been logged out"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Set just before OK, so the later check shows that the dialog's button clears the stats.
        app.setStatsValid();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertEquals(-1, prefs.getInt("member_id", -1));
        assertNull(prefs.getString("ScreenName", null));
        assertNull(prefs.getString("oauth_token", null));
        assertFalse(app.areStatsValid());
        assertTrue(dashboard.isFinishing());
        // Logging out restarts into a new Dashboard.
        assertEquals(Dashboard.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void plainMessageDialogDoesNotLogOut() {
        // the upgrade deep link while logged out shows a message; its OK must not log out and restart
        prefs.edit().putBoolean("__onboarded", true).commit();
        Dashboard dashboard = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("mmtpage://upgrade"), app, Dashboard.class));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(dashboard.isFinishing());
        // The message dialog's OK leaves the onboarding flag alone, unlike the logout path.
        assertTrue(prefs.getBoolean("__onboarded", false));
    }

    private MMTActivity addLocalActivity(int member, String type, double km, int seconds) {
        MMTActivity a = new MMTActivity("__tracked");
        a.author_id = member;
        a.activity_type = type;
        a.complete = true;
        a.distance = km;
        a.duration = seconds;
        // A minute before now, so the activity falls on the today page.
        a.timestamp = System.currentTimeMillis() / 1000 - 60;
        // Written straight to the local database. A later launch reads it from there without any
        // server call.
        a.createInDB(app);
        return a;
    }

    @Test
    public void theNextStartKeepsTheStoredFiguresOfAnActivity() {
        MMTActivity ride = addLocalActivity(77, "Cycling", 30, 3600);
        // its track spans 5000 s, with a pause that the stored duration leaves out
        app.getDatabase().insertLocation(ride.id, 51.5, -0.1, 0, 0, 0, ride.timestamp, "");
        app.getDatabase().insertLocation(ride.id, 51.6, -0.2, 0, 30, 0, ride.timestamp + 5000, "");
        new Database(app); // opened as the next start opens it
        assertEquals(3600, app.getDatabase().getActivity(ride.id).duration);
    }

    /** The texts of every row of a stats page, as its adapter draws them. */
    private static List<String> texts(ListView page) {
        List<String> texts = new ArrayList<>();
        // Passing a null convertView makes the adapter build every row afresh, including rows not
        // on screen.
        for (int i = 0; i < page.getAdapter().getCount(); i++) collect(page.getAdapter().getView(i, null, page), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Walks depth-first and keeps only non-empty texts, so the list order follows the layout
        // order of each row.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Lets the page animation run its frames (a PageScroller page only turns when drawn). */
    private static void draw(Activity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        View root = activity.getWindow().getDecorView();
        // The window must already be laid out, because createBitmap rejects a width or height of
        // 0.
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void statsPagesShowTheMembersActivitiesByType() {
        // Units are set to miles, so distances are shown converted from the kilometres stored.
        prefs.edit().putInt("member_id", 77).putBoolean("__onboarded", true).putString("Units", "miles").commit();
        addLocalActivity(77, "Running", 10, 3600);
        addLocalActivity(77, "Cycling", 30, 3600);
        // Belongs to another member, so it must be left out. Its 5 km would show as 3.1mi.
        addLocalActivity(78, "Walking", 5, 3600);
        Dashboard dashboard = launch();
        AppHost.waitFor(() -> dashboard.all_stats.getAdapter() != null);
        List<String> today = texts(dashboard.todays_stats);
        // Member 77 has 10 km plus 30 km, which is 40 km or about 24.86 mi, shown as 24.9. The
        // rows show 30 km as 18.6mi and 10 km as 6.2mi.
        assertTrue(today.toString(), today.containsAll(List.of("24.9", "Distance (mi)", "18.6mi", "6.2mi")));
        assertFalse(today.contains("3.1mi"));
        dashboard.showDuration(null);
        // After switching to durations, the all-time total is two 3600 s activities, 2:00,
        // followed by 1:00 each. The indices depend on the row order of the all-time page.
        assertEquals(List.of("2:00", "1:00", "1:00"), texts(dashboard.all_stats).subList(19, 22));

        PageScroller scroller = dashboard.findViewById(R.id.dashboard_scroller);
        int page = scroller.getCurrentScreen();
        ListView shown = (ListView) scroller.getChildAt(page);
        draw(dashboard);
        long t = SystemClock.uptimeMillis();
        // A swipe from x 800 to x 200 in 60 ms, with the page drawn before and after, must move
        // the scroller on by one page.
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 800, 500, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 500, 505, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, 510, 0));
        draw(dashboard);
        assertEquals(page + 1, scroller.getCurrentScreen());
    }

    /** The server stand-in's reply to a call as JSON (a plain-text reply as {"text": ...}). */
    private static JSONObject api(String token, String method, String... params) throws Exception {
        String reply = AppHost.server(token, method, params);
        // A plain-text reply is wrapped so every caller can read a JSONObject.
        return new JSONObject(reply.startsWith("{") ? reply : "{\"text\":\"" + reply + "\"}");
    }

    /** A new member on the server, logged in here as LoginLogout would store it. */
    private JSONObject member() throws Exception {
        JSONObject m = AppHost.member("u" + System.nanoTime());
        // Marked onboarded, so launches skip the first-run page.
        prefs.edit().putBoolean("__onboarded", true).commit();
        return m;
    }

    private static boolean avatarShown(Dashboard dashboard) {
        ImageView icon = dashboard.findViewById(R.id.toolbar_profile_icon);
        // The avatar counts as shown once the icon is no longer the profile_icon placeholder.
        return shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.profile_icon;
    }

    @Test
    public void startSyncsTheMemberWithTheServer() throws Exception {
        JSONObject me = member();
        String token = me.getString("oauth_token");
        // 21 runs of 5 km each on the server, 105 km in all, which is about 65.2 mi.
        for (int i = 0; i < 21; i++) api(token, "syncActivitySegmented", "activity_title", "run " + i, "activity_type", "Running", "dist", "5", "tracking_duration", "1800", "overall_duration", "1800");
        // gone is created, stored locally under its server id, and then deleted on the server, so
        // the sync on start must remove it locally.
        int gone = api(token, "syncActivitySegmented", "activity_title", "gone", "dist", "1").getInt("activity_id");
        MMTActivity old = new MMTActivity("__tracked");
        old.author_id = me.getInt("member_id");
        old.activity_id = gone;
        old.createInDB(app);
        api(token, "deleteActivity", "activity_id", "" + gone);
        // Server-side settings that the start must copy into preferences: weight 70 kg and the
        // heart-rate permission.
        api(token, "updateSettings", "weight_units", "metric", "weight_in_kg", "70", "heart_rate_permission", "1", "heart_rate_permission_timestamp", "1700000000");
        // A recorded subscription must set the plus preference on start.
        api(token, "recordSubscription", "product_id", "com.valrenia.outfrontfree.monthly_plus_subscription");
        JSONObject fan = api(null, "register", "username", "f" + System.nanoTime(), "password", "pw");
        // A second member follows me, which must give the notifications label a count of 1.
        api(fan.getString("oauth_token"), "startFollowing", "member_id", "" + me.getInt("member_id"));
        // Local Units is miles, and the start must push it to the server, as the retrieveSettings
        // check shows.
        prefs.edit().putString("Units", "miles").putString("DownloadOnline", "any").commit();

        Dashboard dashboard = launch();
        // Each part of the sync finishes on its own, so all of them are polled together before any
        // assert.
        AppHost.waitFor(() -> app.getDownloadedActivityIds().size() == 21 && prefs.getFloat("Weight", 0) > 0 && !app.needsSettingsUpdate()
                && prefs.getBoolean("com.valrenia.outfrontfree.plus", false) && avatarShown(dashboard) && app.areStatsValid());
        assertFalse(app.getDownloadedActivityIds().contains(gone));
        assertEquals(70f, prefs.getFloat("Weight", 0), 0);
        assertTrue(prefs.getBoolean("heart_rate_permission", false));
        assertEquals("1", ((TextView) dashboard.findViewById(R.id.notifications_label)).getText().toString());
        assertEquals("miles", api(token, "retrieveSettings").getString("units"));
        // Reads as the count, then the header, then distance: 21 activities and 105 km, about 65.2
        // mi.
        assertEquals(List.of("21", "All time achievements", "65.2"), texts(dashboard.all_stats).subList(1, 4));

        api(token, "deleteActivity", "activity_id", "" + app.getDownloadedActivityIds().get(0));
        Dashboard again = launch(); // deleted on another device: this start's sync only deletes
        AppHost.waitFor(() -> app.getDownloadedActivityIds().size() == 20 && app.areStatsValid()); // recounted on its thread
        // One 5 km run fewer leaves 20 runs and 100 km, about 62.1 mi.
        assertEquals(List.of("20", "All time achievements", "62.1"), texts(again.all_stats).subList(1, 4));
    }

    @Test
    public void slidingMenuShowsTheMemberAndOpensEachItem() throws Exception {
        JSONObject me = member();
        int id = me.getInt("member_id");
        api(api(null, "register", "username", "f" + System.nanoTime(), "password", "pw").getString("oauth_token"), "startFollowing", "member_id", "" + id);
        prefs.edit().putString("Units", "miles").commit();
        Dashboard dashboard = launch();
        View menu = dashboard.getSlidingMenu().getMenu();
        ImageView banner = menu.findViewById(R.id.banner);
        // Placeholders are kept, so the wait can tell when the banner and avatar have been
        // replaced by loaded images.
        android.graphics.drawable.Drawable placeholder = menu.findViewById(R.id.avatar).getBackground();
        android.graphics.drawable.Drawable noBanner = banner.getDrawable();
        AppHost.waitFor(() -> banner.getDrawable() != noBanner && menu.findViewById(R.id.avatar).getBackground() != placeholder
                && prefs.contains("com.valrenia.outfrontfree.plus"));

        dashboard.toggleMenu(null);
        // Lets the opening slide animation run through.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.dashboard_mask).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.profile_header).getVisibility());
        assertEquals(me.getString("screen_name"), ((TextView) menu.findViewById(R.id.name)).getText().toString());
        ListView list = menu.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        list.setSelection(list.getAdapter().getCount() - 1); // scrolls down to the notifications row
        draw(dashboard);
        collect(list, rows);
        // Only rows drawn as children are collected. The "1" is the notifications badge from the
        // follower added above.
        assertEquals(List.of("Collections", "Events", "Clubs", "Routes", "Notifications", "1", "Settings"), rows);

        List<String> opened = new ArrayList<>();
        // The adapter has more items than the drawn rows, so clicks go by position with a null
        // view. Each click records the started screen and its __passed_path, which is null for
        // native screens.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            opened.add(intent.getComponent().getShortClassName() + " " + intent.getStringExtra("__passed_path"));
        }
        // The hashed member id appears in the manual-activity, clubs and routes paths.
        String hash = Util.getHashedMID(id);
        // The paths carry the member id, and the Miles or imperial segments follow the Units
        // preference.
        assertEquals(List.of(".view.upgrade.Upgrade null", ".view.tracking.Tracking null",
                ".view.remotepage.RemotePage https://www.trailapp.example/iP/create_manual_activity/en/" + id + "/Miles/" + hash + "/OutFront Android/1.2.3",
                ".view.remotepage.RemotePage https://www.trailapp.example/ip/leaderboard/all/month/imperial/en/tab1/" + id,
                ".view.explore.Explore null", ".view.activitymap.ActivityMap null",
                ".view.remotepage.RemotePage https://www.trailapp.example/iP/collections/en/" + id + "/" + id + "/public/android",
                ".view.remotepage.RemotePage https://www.trailapp.example/ip/events/en/" + id + "/Miles",
                ".view.remotepage.RemotePage https://clubs.trailapp.example/app/clubs/en/" + id + "/" + hash,
                ".view.remotepage.RemotePage https://routes.trailapp.example/app/explore/en/" + id + "/" + hash,
                ".view.notifications.Notifications null", ".view.settings.Settings null"), opened);
        // A second toggle closes the menu, and the mask is hidden once the animation has run.
        dashboard.toggleMenu(null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, dashboard.findViewById(R.id.dashboard_mask).getVisibility());
    }
}
