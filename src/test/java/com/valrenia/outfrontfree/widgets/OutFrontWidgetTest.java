package com.valrenia.outfrontfree.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.valrenia.outfrontfree.AppHost;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.view.explore.Explore;
import com.valrenia.outfrontfree.view.tracking.Tracking;
import com.valrenia.outfrontfree.view.tracking.TrackingTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget against the service, with positions fed through the GPS provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OutFrontWidgetTest.Launcher.class)
public class OutFrontWidgetTest {

    /**
     * The launcher's part: one home screen for the whole device (Robolectric keeps one per
     * context), and a partial update is applied onto the widget's shown views.
     */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        private static Launcher home() {
            return Shadow.extract(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        }

        @Implementation
        @Override
        protected int[] getAppWidgetIds(ComponentName provider) {
            return home() == this ? super.getAppWidgetIds(provider) : home().getAppWidgetIds(provider);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) views.reapply(RuntimeEnvironment.getApplication(), home().getViewFor(id));
        }
    }

    private OutFrontApp app;
    private OutFrontBackgroundService service;
    private IOutFrontBackgroundService binder;
    private int widget;
    private long time = System.currentTimeMillis();

    @Before
    public void setUp() {
        app = (OutFrontApp) RuntimeEnvironment.getApplication();
        service = TrackingTest.startWithGps(app);
        binder = IOutFrontBackgroundService.Stub.asInterface(service.onBind(null));
        TrackingTest.register();
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS).edit().putString("DefaultActivity", "running").commit();

        // the widget's state is static: a widget removed and placed again, as in a new process
        new OutFrontWidget().onDisabled(app);
        widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(OutFrontWidget.class, R.layout.widget);
        press(OutFrontWidget.RESET);
    }

    private void press(String action) {
        app.sendBroadcast(new Intent(app, OutFrontWidget.class).setAction(action));
        AppHost.idle();
    }

    private String text(int id) {
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(id)).getText().toString();
    }

    private void fix(double lat) {
        time += 10000;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(-0.1);
        location.setAccuracy(5);
        location.setTime(time);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        AppHost.idle();
    }

    @Test
    public void startPauseResumeAndStopFromTheWidget() throws Exception {
        press(OutFrontWidget.START_TRACKING);
        assertEquals("ACQUIRING GPS", text(R.id.status));
        for (int i = 0; i < 4; i++) fix(51.5 + i * 0.0005);
        assertEquals("TRACKING OFFLINE", text(R.id.status));
        assertEquals("Running", binder.getActivityType());
        assertFalse(binder.isAcquiringForTrackFromWidget());
        assertEquals("0.07", text(R.id.distance_value));
        assertEquals("4:49", text(R.id.pace_value));

        press(OutFrontWidget.PAUSE_TRACKING);
        assertEquals("PAUSED", text(R.id.status));
        assertEquals("RESUME", text(R.id.start_button));
        assertTrue(binder.getPaused());
        press(OutFrontWidget.START_TRACKING);
        assertFalse(binder.getPaused());
        assertEquals("TRACKING OFFLINE", text(R.id.status));

        int id = binder.isTracking();
        press(OutFrontWidget.STOP_TRACKING);
        assertEquals("START", text(R.id.start_button));
        Intent stopped = shadowOf(app).getNextStartedActivity();
        assertEquals(Tracking.class.getName(), stopped.getComponent().getClassName());
        assertEquals(id, stopped.getIntExtra("__id", -1));
        Tracking tracking = AppHost.launch(stopped);
        Intent review = shadowOf(tracking).getNextStartedActivity();
        assertEquals(Explore.class.getName(), review.getComponent().getClassName());
        assertEquals(id, review.getIntExtra("__id", -1));
        assertTrue(app.getDatabase().getActivity(id).complete);
    }

    @Test
    public void afterANotificationStopTheNextAppTrackIsRecordedAndShownOnTheWidget() throws Exception {
        press(OutFrontWidget.START_TRACKING);
        for (int i = 0; i < 3; i++) fix(51.5 + i * 0.0005);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        new OutFrontBackgroundService.NotificationButtonReceiver().onReceive(app, shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) service.onStartCommand(started, 0, 1);
        AppHost.idle();
        assertEquals(-1, binder.isTracking());
        assertEquals("START", text(R.id.start_button));

        Tracking tracking = AppHost.launch(new Intent(app, Tracking.class));
        tracking.startTracking(null);
        for (int i = 0; i < 4; i++) fix(51.51 + i * 0.0005);
        assertNotEquals(-1, binder.isTracking());
        assertEquals("TRACKING OFFLINE", text(R.id.status));
        assertEquals("0.03", text(R.id.distance_value));
    }
}
