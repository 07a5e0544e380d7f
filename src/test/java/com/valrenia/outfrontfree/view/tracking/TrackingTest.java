/*
 * Runs tracking end to end under Robolectric. Each test signs up a new member, then either opens
 * the tracking screen or drives the background service through its binder. It feeds in GPS fixes,
 * sensor events, strap packets or notification presses, and AppHost.idle runs the looper after
 * each input so the service has handled it before the next assertion. Results are read back from
 * the screen's views, the app's database, posted notifications, started intents and the server's
 * answers. Robolectric only records the startService calls that receivers make, so
 * deliverStartedServices must follow any path that starts the service.
 */
package com.valrenia.outfrontfree.view.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrenia.outfrontfree.AppHost;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.DetectedActivity;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.receivers.activity_transition.ActivityTransitionReceiver;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.bluetooth_heart_rate_monitor.BluetoothHeartRateMonitor;
import com.valrenia.outfrontfree.model.oauth.LoginLogout;
import com.valrenia.outfrontfree.model.twitter.TwitterLoginLogout;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.view.dashboard.Dashboard;
import com.valrenia.outfrontfree.view.explore.Explore;

import com.android.billingclient.api.BillingClient;
import com.valrenia.outfrontfree.model.purchasemanager.PurchaseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;

import zephyr.android.HxMBT.BTClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Recording an activity from the tracking screen, with positions fed through the GPS provider. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private OutFrontApp app;
    /**
     * Set in setUp; the restart test replaces it, and binder() always wraps the current one.
     */
    private OutFrontBackgroundService service;
    /**
     * Fix times start from the wall clock and only grow, by 10 s per fix, so every speed the
     * service derives is a distance over 10 s.
     */
    private long time = System.currentTimeMillis();

    @Before
    public void setUp() {
        app = (OutFrontApp) RuntimeEnvironment.getApplication();
        // Every test begins with a running service that already has location permission and an
        // enabled GPS provider.
        service = startWithGps(app);
    }

    /** The location permissions granted, the GPS on, and the service started (also for the widget's tests). */
    public static OutFrontBackgroundService startWithGps(OutFrontApp app) {
        // Background location and activity recognition are granted too, covering the service's own
        // tracking and the activity-transition broadcasts used below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        // The GPS provider is switched on; every fix below is sent through it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // AppHost.startService hands back the service object itself, so tests can call onBind and
        // onStartCommand on it directly.
        return AppHost.startService();
    }

    @After
    public void tearDown() {
        // Called with no product, after startLiveTrack listed the monthly PLUS subscription, so
        // the next test starts as a free member.
        BillingClient.setTestPurchases(BillingClient.ProductType.SUBS);
    }

    private IOutFrontBackgroundService binder() {
        // Wraps the service's binder in its AIDL interface, giving tests the calls the screens
        // make. isTracking gives the local track id, or -1 once stopped. getTrackId gives the
        // server's id of a live track.
        return IOutFrontBackgroundService.Stub.asInterface(service.onBind(null));
    }

    private SharedPreferences prefs() {
        // The default preference file's name, where the flags set below (plus, heart rate, tweets,
        // alerts) are kept.
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    /** Signs a new member up through the app's sign-up screen against the server stand-in. */
    public static void register() {
        // The user name carries System.nanoTime, so each call signs up a different member and no
        // test depends on another's account.
        LoginLogout login = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), LoginLogout.class).putExtra("__register", true));
        ((EditText) login.findViewById(R.id.login_user_name)).setText("u" + System.nanoTime());
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.submit(null);
        // Waiting for the screen to finish keeps later steps from running before the sign-up is
        // done.
        AppHost.waitFor(login::isFinishing);
    }

    /** A GPS fix as the device gives it, 10 s after the last one. */
    private void fix(double lat, double lng, double ele) {
        time += 10000;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(ele);
        location.setAccuracy(5);
        location.setTime(time);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the main looper so the service and the screen have handled the fix before the
        // caller goes on.
        AppHost.idle();
    }

    private Tracking openTracking() {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Dashboard dashboard = AppHost.launch(new Intent(app, Dashboard.class));
        dashboard.showTracking(null);
        // The Dashboard's showTracking starts the tracking screen; AppHost.next launches the
        // activity it started, and the cast fails if that was any other.
        return (Tracking) AppHost.next(dashboard);
    }

    /** The host's part: hands the service the start Robolectric recorded (receivers call startService). */
    private void deliverStartedServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Only intents for the background service reach the test's service, through
            // onStartCommand; other services' intents are taken off the queue and dropped, and the
            // loop ends when Robolectric's queue is empty.
            if (started.getComponent().getClassName().equals(OutFrontBackgroundService.class.getName())) service.onStartCommand(started, 0, 1);
        }
        AppHost.idle();
    }

    @Test
    public void recordsAnActivityFromTheDashboard() throws Exception {
        register();
        Tracking tracking = openTracking();
        tracking.changeActivityType(null);
        // The item is picked by its value in R.array.activities, not by a fixed position.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(indexOf(R.array.activities, "running"));
        tracking.changeActivityTags(null);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("park, loop");
        // Pressing the positive button applies the tags typed into the dialog's edit box.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tracking.startTracking(null);
        for (int i = 0; i < 6; i++) fix(51.5 + i * 0.0005, -0.1 + i * 0.0005, 10 + i * 2);
        assertEquals("Tracking", tracking.status_value.getText().toString());
        // 0.12 mi matches three segments of about 65 m each (0.0005° of latitude is about 56 m,
        // and of longitude at 51.5° N about 35 m). So four of the six fixes are track points, the
        // same four found stored at the end.
        assertEquals("0.12", tracking.getStatViews(1)[0].getText().toString());

        tracking.stopTracking(null);
        tracking.pauseTracking(null);
        assertEquals("Paused", tracking.status_value.getText().toString());
        // A fix about 11 km north, sent while paused; the final count of four shows it is not
        // stored.
        fix(51.6, -0.1, 20);
        tracking.resumeTracking(null);
        assertEquals("Tracking", tracking.status_value.getText().toString());

        tracking.stopTracking(null);
        // doStopTracking ends the track and starts Explore to review it, passing the local
        // database id as __id.
        tracking.doStopTracking(null);
        Intent review = shadowOf(tracking).getNextStartedActivity();
        assertEquals(Explore.class.getName(), review.getComponent().getClassName());
        assertTrue(review.getBooleanExtra("__standalone", false));
        MMTActivity track = app.getDatabase().getActivity(review.getIntExtra("__id", -1));
        assertTrue(track.complete);
        // The list item "running" is stored as "Running".
        assertEquals("Running", track.activity_type);
        assertEquals(4, app.getDatabase().getActivityLocations(track, null).size());
    }

    private int indexOf(int array, String value) {
        // Position of a value in a string-array resource, so dialog items are clicked by value; -1
        // when the value is absent.
        return java.util.Arrays.asList(app.getResources().getStringArray(array)).indexOf(value);
    }

    @Test
    public void autoPausesBySpeedAndByActivityRecognition() throws Exception {
        register();
        Tracking tracking = openTracking();
        tracking.startTracking(null);
        // 0.0001° of latitude is about 11 m per 10 s, roughly 2.5 mph, fast enough to keep
        // tracking.
        for (int i = 0; i < 4; i++) fix(51.5 + i * 0.0001, -0.1, 10);
        fix(51.5003, -0.1, 10); // standing: below 1.5 mph over the cached points
        // The fifth fix repeats the fourth position (i = 3 gives 51.5003), so the speed over the
        // cached points is zero.
        assertEquals("Paused", tracking.status_value.getText().toString());
        int track = binder().isTracking();
        assertEquals(2, app.getDatabase().getActivityLocations(app.getDatabase().getActivity(track), null).size());
        // Moving 0.0005° (about 56 m) in 10 s, roughly 12 mph, lifts the speed pause, and this fix
        // becomes the third stored location.
        fix(51.5008, -0.1, 10);
        assertEquals("Tracking", tracking.status_value.getText().toString());
        assertEquals(3, app.getDatabase().getActivityLocations(app.getDatabase().getActivity(track), null).size());

        // An explicit broadcast to the receiver with one transition, STILL entered, given as the
        // two parallel arrays of activity types and transition types.
        Intent still = new Intent(app, ActivityTransitionReceiver.class)
                .putExtra("activity_transition_activity_types", new int[] {DetectedActivity.STILL})
                .putExtra("activity_transition_transition_types", new int[] {ActivityTransition.ACTIVITY_TRANSITION_ENTER});
        app.sendBroadcast(still);
        AppHost.idle();
        // The receiver answers with startService, which Robolectric only records, so the intent is
        // handed to the service here.
        deliverStartedServices();
        // The bullet marks a pause from activity recognition, unlike the plain "Paused" of the
        // speed pause above.
        assertEquals("Paused \u2022", tracking.status_value.getText().toString());
        fix(51.5013, -0.1, 10);
        // Unlike the speed pause, a 56 m move does not lift this pause, so the count stays at
        // three.
        assertEquals(3, app.getDatabase().getActivityLocations(app.getDatabase().getActivity(track), null).size());
    }

    /** A notification button: its explicit broadcast reaches the manifest's receiver, which starts the service. */
    private void press(Notification.Action action) {
        // The notification's PendingIntent is unwrapped to the intent it holds, and that intent
        // goes straight to the receiver's onReceive in place of a system broadcast.
        new OutFrontBackgroundService.NotificationButtonReceiver().onReceive(app, shadowOf(action.actionIntent).getSavedIntent());
        deliverStartedServices();
    }

    @Test
    public void notificationFollowsTheTrackAndItsButtonsPauseAndStop() throws Exception {
        register();
        Tracking tracking = openTracking();
        tracking.startTracking(null);
        for (int i = 0; i < 4; i++) fix(51.5 + i * 0.0005, -0.1, 10);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // 0.03 mi is one segment of about 56 m (0.0005° of latitude), so two of the four fixes are
        // track points; the content text doubles as the failure message.
        assertTrue(shadowOf(notification).getContentText().toString(), shadowOf(notification).getContentText().toString().contains("Distance: 0.03mi"));

        // The first action pauses; the notification is then rebuilt and must be read again to see
        // its relabelled button.
        press(notification.actions[0]);
        assertTrue(binder().getPaused());
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Resume", notification.actions[0].title.toString());

        // The second action ends the track, and the service starts the tracking screen flagged
        // __stop_from_widget.
        press(notification.actions[1]);
        assertEquals(-1, binder().isTracking());
        Intent stopped = shadowOf(app).getNextStartedActivity();
        assertTrue(stopped.getBooleanExtra("__stop_from_widget", false));
        // Launching that intent lets the tracking screen forward the stopped track to Explore.
        Tracking review = AppHost.launch(stopped);
        Intent explore = shadowOf(review).getNextStartedActivity();
        assertEquals(stopped.getIntExtra("__id", -2), explore.getIntExtra("__id", -1));
        // -1 as __track_id: this offline track has no server id, unlike the live track in the test
        // below.
        assertEquals(-1, explore.getIntExtra("__track_id", 0));
        assertTrue(app.getDatabase().getActivity(explore.getIntExtra("__id", -1)).complete);
    }

    @Test
    public void incompleteTrackIsContinuedAfterTheAppWasKilled() throws Exception {
        register();
        Tracking tracking = openTracking();
        tracking.startTracking(null);
        for (int i = 0; i < 4; i++) fix(51.5 + i * 0.0005, -0.1, 10);
        int id = binder().isTracking();

        // Stopping location monitoring on the old service keeps it from also taking the later
        // fixes once a new service replaces it.
        binder().stopMonitoringLocation();
        service = AppHost.startService(); // the process was killed: a new service knows no track
        // Clearing the cached stats and the incomplete-track id makes the Dashboard look for the
        // unfinished track again, as after a restart; waitFor polls until it has found it.
        app.invalidateStats();
        app.setIncompleteTrackId(-1);
        Dashboard dashboard = AppHost.launch(new Intent(app, Dashboard.class));
        AppHost.waitFor(app::hasIncompleteTrack);
        dashboard.showTracking(null);
        Tracking again = (Tracking) AppHost.next(dashboard);
        // The tracking screen asks whether to continue the unfinished track; the positive button
        // continues it, and the new service takes up the old id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(id, binder().isTracking());
        fix(51.5025, -0.1, 10);
        fix(51.503, -0.1, 10);
        // The new fixes are added to the old track rather than to a new one, bringing its stored
        // locations to three.
        assertEquals(3, app.getDatabase().getActivityLocations(app.getDatabase().getActivity(id), null).size());
    }

    /** What the server stand-in answers to a call (public calls need no member). */
    private JSONObject server(String method, String... params) throws Exception {
        // The parameters are name and value pairs, as in getActivity's activity_id; the answer is
        // parsed as a single JSON object.
        return new JSONObject(AppHost.server(null, method, params));
    }

    private int serverLocations(int id) {
        try {
            // Counts the points of the track as the server holds it; any failure becomes an
            // AssertionError, so the test fails where the count is polled.
            return server("getActivity", "activity_id", "" + id).getJSONArray("locs").length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A PLUS member's live public track, known to the server stand-in. */
    private Tracking startLiveTrack() throws Exception {
        // Makes the store report the monthly PLUS subscription; tearDown takes it back.
        BillingClient.setTestPurchases(BillingClient.ProductType.SUBS, "com.valrenia.outfrontfree.monthly_plus_subscription");
        PurchaseManager.last_check = 0; // as in a new process: the store is asked again
        Tracking tracking = openTracking(); // the Dashboard records the subscription and learns the plus flag
        // Waits for the Dashboard's purchase check to set the plus flag, since without it the live
        // status is refused.
        AppHost.waitFor(() -> prefs().getBoolean("com.valrenia.outfrontfree.plus", false));
        tracking.changeActivityStatus(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(indexOf(R.array.track_statuses, "online_public"));
        tracking.startTracking(null);
        // Five fixes, so three track points reach the server.
        for (int i = 0; i < 5; i++) fix(51.5 + i * 0.0005, -0.1, 10);
        int local = binder().isTracking();
        // The track is live once the local record holds the server's activity id in place of -1
        // and a non-empty start area.
        AppHost.waitFor(() -> app.getDatabase().getActivity(local).activity_id != -1 && !app.getDatabase().getActivity(local).start_area.isEmpty());
        return tracking;
    }

    @Test
    public void tracksLiveForAPlusMemberAndShowsThePromptOtherwise() throws Exception {
        register();
        Tracking free = AppHost.launch(new Intent(app, Tracking.class));
        free.changeActivityStatus(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(indexOf(R.array.track_statuses, "online_public"));
        // For a free member the choice is refused: the upgrade message shows and activity_status
        // keeps its offline value.
        assertEquals(app.getString(R.string.mmt_plus_dialog_upgrade), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("offline", free.activity_status);

        Tracking tracking = startLiveTrack();
        // getTrackId is the server's id, not the local one that isTracking returns.
        int id = binder().getTrackId();
        AppHost.waitFor(() -> serverLocations(id) == 3); // startActivity, then updateActivity with the rest

        // The second action of the active notification stops the track, as in the notification
        // test.
        press(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()[0].getNotification().actions[1]);
        Tracking review = AppHost.launch(shadowOf(app).getNextStartedActivity());
        Intent explore = shadowOf(review).getNextStartedActivity();
        assertEquals(id, explore.getIntExtra("__track_id", -1));
        // A public live track hands Explore the server id and the __public flag.
        assertTrue(explore.getBooleanExtra("__public", false));
        AppHost.waitFor(() -> app.getDatabase().getActivity(explore.getIntExtra("__id", -1)).end_area != null);
        // The last of the five fixes is at 51.5 + 4 × 0.0005 = 51.502, so the stored end area must
        // equal the server's area for that point.
        assertEquals(server("getLocation", "latitude", "51.502", "longitude", "-0.1").getString("area"), app.getDatabase().getActivity(explore.getIntExtra("__id", -1)).end_area);
    }

    @Test
    public void followsARouteChosenFromTheLocalTracks() throws Exception {
        register();
        // Drives the service through its binder with no screen open: location monitoring first,
        // then an offline walk.
        binder().startMonitoringLocation();
        binder().startTracking("walking", "offline", "");
        for (int i = 0; i < 4; i++) fix(51.5 + i * 0.001, -0.1, 10);
        // stopTracking returns the local id of the finished walk, which becomes the only route on
        // offer.
        MMTActivity walk = app.getDatabase().getActivity(binder().stopTracking());

        Tracking tracking = openTracking();
        tracking.chooseRoute(null);
        // Peeking leaves the request in place and keeps its intent, so the result can be delivered
        // to it later.
        Intent chooser = shadowOf(tracking).peekNextStartedActivityForResult().intent;
        Routes routes = (Routes) AppHost.next(tracking);
        ListView list = routes.findViewById(R.id.list);
        AppHost.waitFor(() -> {
            // ListView creates rows only during layout, so each poll measures and lays it out at
            // 1080×1920. It then checks whether the first row's map_loading view has gone, which
            // marks that row's map as loaded.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.map_loading) != null
                    && list.getChildAt(0).findViewById(R.id.map_loading).getVisibility() == View.GONE;
        });
        assertEquals(1, list.getAdapter().getCount()); // the only route, and no "more" row
        // Clicking the row picks the route and finishes Routes with a result.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.waitFor(routes::isFinishing);
        // Robolectric does not pass results between activities by itself, so Routes' code and
        // intent are delivered to the tracking screen here.
        shadowOf(tracking).receiveResult(chooser, shadowOf(routes).getResultCode(), shadowOf(routes).getResultIntent());
        AppHost.idle();
        // Once a route is chosen, the label offers to change it.
        assertEquals(app.getString(R.string.change), ((TextView) tracking.findViewById(R.id.route_label)).getText().toString());
        assertEquals(walk.id, tracking.route_activity.id);
        assertEquals(2, tracking.route_activity.locations.size()); // the first fix only starts the GPS
    }

    /** The strap sends a heart-rate packet (message 0x26, heart rate at byte 9 of its payload). */
    private void strap(int hr) throws Exception {
        Thread.sleep(2100); // the service takes at most one reading every 2 s
        // Reflection reaches the service's private monitor and its _bt client, whose comms take a
        // raw frame as if it had come from the strap.
        Field monitor = OutFrontBackgroundService.class.getDeclaredField("bluetooth_heart_rate_monitor");
        monitor.setAccessible(true);
        Field client = BluetoothHeartRateMonitor.class.getDeclaredField("_bt");
        client.setAccessible(true);
        byte[] frame = new byte[64];
        frame[0] = 0x02;
        frame[1] = 0x26;
        frame[2] = 55;
        // The payload starts at index 3, so its byte 9 is index 12; rates above 127 become
        // negative bytes but keep their bit pattern.
        frame[3 + 9] = (byte) hr;
        frame[3 + 55 + 1] = 0x03;
        ((BTClient) client.get(monitor.get(service))).getComms().receive(frame);
        // Lets the service pass the reading on to the screen.
        AppHost.idle();
    }

    @Test
    public void showsAndStoresTheHeartRateOfTheTrackOnly() throws Exception {
        register();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // One bonded device whose address matches the one saved under bluetoothHeartRadeAddr, with
        // heart-rate permission set, so the service can connect to it.
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(adapter.getRemoteDevice("00:07:80:9D:8A:E8")));
        prefs().edit().putBoolean("heart_rate_permission", true).putString("bluetoothHeartRadeAddr", "00:07:80:9D:8A:E8").commit();
        Tracking tracking = openTracking();
        strap(190); // before the track starts
        tracking.startTracking(null);
        for (int i = 0; i < 3; i++) fix(51.5 + i * 0.0005, -0.1, 10);
        strap(150);
        strap(170);
        assertEquals("170", ((TextView) tracking.tracking_hr_page1.findViewById(R.id.hr_value)).getText().toString());
        assertEquals("170", ((TextView) tracking.tracking_hr_page1.findViewById(R.id.max_hr_value)).getText().toString());
        // 160 is the mean of 150 and 170, and the maximum is 170 rather than 190: the reading
        // taken before the start counts toward neither.
        assertEquals("160", ((TextView) tracking.tracking_hr_page2.findViewById(R.id.avg_hr_value)).getText().toString());
        MMTActivity track = app.getDatabase().getActivity(binder().stopTracking());
        // Likewise, only the two readings taken during the track are stored.
        assertEquals(2, app.getDatabase().getActivityHeartRates(track, null).size());
    }

    private void sense(SensorManager manager, int type, float... values) {
        // The event carries the given values for the default sensor of that type and goes to every
        // listener registered with the manager.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(type), values).build());
        AppHost.idle();
    }

    private static float rotation(ImageView view) {
        float[] m = new float[9];
        view.getImageMatrix().getValues(m);
        // For a rotation by θ with uniform scale s, MSCALE_X is s·cos θ and MSKEW_Y is s·sin θ, so
        // atan2 gives θ whatever the scale. A quarter turn gives atan2(s, 0) = 90°.
        return Math.round(Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])));
    }

    @Test
    public void compassFollowsTheSensorsAndTheMapTurnsCourseUp() throws Exception {
        register();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors exist before the screen opens, so it finds them when it registers its
        // listeners.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        Tracking tracking = openTracking();
        // Gravity lies straight along z, so the phone is flat and face up.
        sense(sensors, Sensor.TYPE_GRAVITY, 0, 0, 9.81f);
        sense(sensors, Sensor.TYPE_MAGNETIC_FIELD, -20, 0, -40); // the top of the phone points east
        ImageView needle = tracking.tracking_map_page1.findViewById(R.id.compass_needle);
        assertEquals(View.VISIBLE, needle.getVisibility());
        // Only the size of the turn is checked; its sign depends on the direction the needle image
        // is turned.
        assertEquals(90, Math.abs(rotation(needle)), 0); // a quarter turn from the phone's top

        tracking.startTracking(null);
        // Longitude rises by 0.001° per fix at a constant latitude, so the course is due east.
        for (int i = 0; i < 3; i++) fix(51.5, -0.1 + i * 0.001, 10); // heading east
        tracking.toggleCompass(null);
        fix(51.5, -0.097, 10);
        // The orientation is brought into the range 0 to 360 before comparing: 270 within 1° (that
        // is, -90) puts the eastward course at the top.
        assertEquals(270, (tracking.map1.getMapOrientation() + 360) % 360, 1); // east at the top
        tracking.toggleCompass(null);
        AppHost.idle();
        // A second toggle returns the map to north up.
        assertEquals(0, tracking.map1.getMapOrientation(), 0);
    }

    @Test
    public void freeMapTypesSwitchAndPlusTypesOfferTheUpgrade() throws Exception {
        register();
        Tracking tracking = openTracking();
        tracking.toggleMap(null);
        // os_uk is a free type, so both map_type and the tile source change.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(indexOf(R.array.map_types, "os_uk"));
        assertEquals("os_uk", tracking.map_type);
        // The tile source name is kept to show that the next, refused choice leaves the map alone.
        String osUk = tracking.map1.getTileProvider().getTileSource().name();
        tracking.toggleMap(null);
        // For this free member, choosing satellite leaves map_type and the tiles unchanged and
        // opens a dialog instead.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(indexOf(R.array.map_types, "satellite"));
        assertEquals("os_uk", tracking.map_type);
        assertEquals(osUk, tracking.map1.getTileProvider().getTileSource().name());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // If the newest dialog is also the newest alert dialog, it must still be showing, so the
        // offer was not closed along with the chooser.
        assertTrue(ShadowDialog.getLatestDialog() != ShadowAlertDialog.getLatestAlertDialog() || ShadowAlertDialog.getLatestAlertDialog().isShowing());

        tracking.centreOnMe(null); // stops following the position
        fix(51.6, -0.2, 10);
        fix(51.6001, -0.2, 10);
        // Two fixes about 11 km away leave the centre more than 0.01° from 51.6 while following is
        // off.
        assertNotEquals(51.6, tracking.map1.getMapCenter().getLatitude(), 0.01);
        tracking.centreOnMe(null);
        // Turning following back on recentres the map on the last fix, 51.6001.
        assertEquals(51.6001, tracking.map1.getMapCenter().getLatitude(), 0.001);
    }

    @Test
    public void aPhotoTakenWhileTrackingIsAttachedToTheLiveTrack() throws Exception {
        register();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Tracking tracking = startLiveTrack();
        tracking.takePhoto(null);
        // The capture request is only recorded; the test plays the camera app's part.
        Intent camera = shadowOf(tracking).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes the photo where it was asked to
        File[] taken = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // A 40×30 PNG is written into the first file found in the app's Pictures folder.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(taken[0])) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // RESULT_OK with no data intent: the photo is taken from the file.
        shadowOf(tracking).receiveResult(camera, Activity.RESULT_OK, null);
        int id = binder().getTrackId();
        // The upload is done when the server lists one image for the live track.
        AppHost.waitFor(() -> serverPhotos(id) == 1);
    }

    private int serverPhotos(int id) {
        try {
            // data_type img asks getActivity for the track's images, which are counted from imgs.
            return server("getActivity", "activity_id", "" + id, "data_type", "img").getJSONArray("imgs").length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Links a Twitter account through the app's link screen, answering the stand-in's authorise page; its name. */
    private String linkTwitter() throws Exception {
        TwitterLoginLogout twitter = AppHost.launch(new Intent(app, TwitterLoginLogout.class));
        // The link screen's content view holds the WebView as its first child.
        WebView view = (WebView) ((ViewGroup) twitter.findViewById(android.R.id.content)).getChildAt(0);
        // Waits until the WebView has been asked to load the authorise page.
        AppHost.waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
        String name = "tw" + System.nanoTime();
        // Requests that page as a browser would, with the screen name added, and keeps the
        // redirect instead of following it.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl() + "&screen_name=" + name).openConnection();
        c.setInstanceFollowRedirects(false);
        // Hands the redirect's Location to the screen's WebViewClient, as the WebView would on
        // being redirected, so the screen completes the link.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, c.getHeaderField("Location"));
        AppHost.waitFor(twitter::isFinishing);
        return name;
    }

    private JSONArray timeline(String name) {
        try {
            // Reads the account's posts as a JSON array from the user-timeline endpoint; a failure
            // becomes an AssertionError, so a polling test fails.
            return new JSONArray(new String(new URL("https://api.twitter.com/1.1/statuses/user_timeline.json?screen_name=" + name).openStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void beepsAtStartPauseResumeStopAndTweetsTheStartAndStop() throws Exception {
        register();
        // Both beep sounds are registered with ShadowMediaPlayer, so players made for them can be
        // prepared and started.
        for (int raw : new int[] {R.raw.low, R.raw.high})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw), new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is recorded, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String name = linkTwitter();
        prefs().edit().putBoolean("TweetStart", true).putBoolean("TweetStop", true).commit();

        Tracking tracking = startLiveTrack();
        tracking.stopTracking(null);
        tracking.pauseTracking(null);
        tracking.resumeTracking(null);
        // Turning PauseResumeAlert off silences the second pause and resume.
        prefs().edit().putBoolean("PauseResumeAlert", false).commit();
        tracking.pauseTracking(null);
        tracking.resumeTracking(null);
        tracking.stopTracking(null);
        tracking.doStopTracking(null);
        // Four sounds, for the start, the first pause, the first resume and the stop. Players that
        // never started are filtered out by state, and each is named by its raw resource.
        assertEquals(List.of(R.raw.high, R.raw.low, R.raw.high, R.raw.low), players.stream()
                .filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED || p.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED || p.getState() == ShadowMediaPlayer.State.END)
                .map(ShadowMediaPlayer::getSourceResId).toList());
        // The timeline lists the newest post first, so index 1 is the start tweet and index 0 the
        // finish tweet.
        AppHost.waitFor(() -> timeline(name).length() == 2);
        assertTrue(timeline(name).getJSONObject(1).getString("text").startsWith("|LIVE NOW|"));
        assertTrue(timeline(name).getJSONObject(0).getString("text").startsWith("I have finished"));
    }
}
