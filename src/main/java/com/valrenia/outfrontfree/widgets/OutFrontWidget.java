/*
 * Runs a home-screen widget that lets the user start, pause, resume, stop or cancel a track
 * recorded by a bound background service, and shows duration, distance, pace and status. Button
 * clicks and other components send broadcasts with the string actions below; onReceive dispatches
 * them to the tracking methods and to the show methods, which push partial RemoteViews to every
 * instance through updateAppWidget. All state is static: the service binder, the context and the
 * tracking flags. A widget-started track first shows an acquiring screen, and the first
 * UPDATE_TRACK broadcast then starts the track on the service and a Stopwatch whose tick callbacks
 * refresh the duration. The static context must be set by onUpdate or onReceive before any view
 * method runs.
 */
package com.valrenia.outfrontfree.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashSet;
import java.util.Set;

import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.stopwatch.Stopwatch;
import com.valrenia.outfrontfree.model.stopwatch.StopwatchListener;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.dashboard.Dashboard;
import com.valrenia.outfrontfree.view.tracking.Tracking;
import com.valrenia.outfrontfree.view.upgrade.Upgrade;

public class OutFrontWidget extends AppWidgetProvider implements StopwatchListener {
    /**
     * True from showPausedState until showTrackingState or reset. While true, tick does nothing
     * and UPDATE_TRACK shows a speed of zero. startTracking reads it to choose between resuming
     * and starting fresh.
     */
    public static boolean paused;

    /**
     * Set by onUpdate and onReceive, and read by every view builder and by onServiceConnected to
     * rebroadcast; it is null until one of those has run.
     */
    static Context context;

    /**
     * Set only by startTracking, the widget's own start path. It decides whether UPDATE_TRACK
     * starts a track on the service and whether cancel stops the monitoring.
     */
    private static boolean widget_initiated = false;
    /**
     * True once a Stopwatch is running for a track. It selects which UPDATE_TRACK branch runs,
     * lets tick do work, and blocks SETUP from blanking the figures.
     */
    private static boolean tracking = false;
    private static boolean setup = false;
    /**
     * Widget ids whose click intents are already wired in this process; Set.add returns false for
     * a repeated id, so onUpdate skips it.
     */
    private static final Set<Integer> setup_ids = new HashSet<Integer>();
    /**
     * Stays true when startTracking returns early because the service is not bound yet, so
     * onServiceConnected rebroadcasts START_TRACKING once the binder arrives.
     */
    private static boolean starting = false;

    /**
     * Starts true so UPDATE_TRACK broadcasts are ignored until a start (widget or app) clears it.
     */
    private static boolean stopped = true;

    /**
     * Used both as the actions of the click PendingIntents and as the actions that onReceive
     * matches with equals, so a sender must use these exact values.
     */
    public static String
            START_TRACKING = "__start_tracking",
            START_TRACKING_IN_APP = "__start_tracking_in_app",
            CANCEL_TRACKING = "__cancel_tracking",
            SHOW_CANCEL = "__show_cancel",
            SHOW_TRACKING = "__show_tracking",
            STOP_TRACKING = "__stop_tracking",
            PAUSE_TRACKING = "__pause_tracking",
            SHOW_PAUSED = "__show_paused",
            RESET = "__reset",
            SETUP = "__setup",
            UPDATE_TRACK = "__update_track",
            LAUNCH_UPGRADE = "__launch_upgrade",
            LAUNCH_MMT = "__launch_mmt";

    /**
     * Calls tick on the receiver instance passed to it. It is replaced on each start and stopped
     * by reset.
     */
    private static Stopwatch stopwatch;

    /**
     * Null until onServiceConnected runs and again after a disconnect; most callers catch the
     * resulting exception instead of checking for null.
     */
    private static IOutFrontBackgroundService outfrontBackgroundService;
    private static boolean outfrontBackgroundServiceBound;
    /**
     * True while a bindService request is pending, so bind does not issue a second request before
     * the connection callback.
     */
    private static boolean outfrontBackgroundServiceBinding;
    /**
     * One shared connection object, so the same instance can later be passed to unbindService.
     */
    private static ServiceConnection outfrontBackgroundServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the raw binder in the service's Stub proxy so its calls can go across
            // processes.
            outfrontBackgroundService = IOutFrontBackgroundService.Stub.asInterface(service);
            outfrontBackgroundServiceBinding = false;
            outfrontBackgroundServiceBound = true;
            // A start request that arrived before the service was bound is re-sent now
            if (starting) {
                Intent i = new Intent(context, OutFrontWidget.class);
                i.setAction(START_TRACKING);
                context.sendBroadcast(i);
            }
        }
        // Clears the binder and rebinds at once, so later broadcasts find a service again without
        // waiting for onEnabled.
        public void onServiceDisconnected(ComponentName className) {
            outfrontBackgroundService = null;
            outfrontBackgroundServiceBound = false;
            outfrontBackgroundServiceBinding = false;
            bind(context);
        }
    };
    /**
     * Called when the last instance of this widget is removed.
     */
    @Override
    public void onDisabled(Context context) {
        unbind(context);
    }
    /**
     * Called when the first instance of this widget is added.
     */
    @Override
    public void onEnabled(Context context) {
        bind(context);
    }
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        log("onRestored");
    }
    /**
     * Does nothing if a binding exists or is pending. Binding goes through the application
     * context, because a receiver's own context cannot bind services.
     */
    public static void bind(Context context) {
        if (!outfrontBackgroundServiceBound && !outfrontBackgroundServiceBinding) {
            outfrontBackgroundServiceBinding = true;
            // bindService returns whether the request was accepted, and that value is stored as
            // bound before onServiceConnected has delivered the binder.
            outfrontBackgroundServiceBound = context.getApplicationContext().bindService(
                    new Intent(context, OutFrontBackgroundService.class),
                    outfrontBackgroundServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }
    /**
     * Only unbinds what bind registered; both flags are cleared so a later bind can run.
     */
    public void unbind(Context context){
        if (outfrontBackgroundServiceBound) {
            context.getApplicationContext().unbindService(outfrontBackgroundServiceConnection);
            outfrontBackgroundServiceBound = false;
            outfrontBackgroundServiceBinding = false;
        }
    }
    /**
     * Lists every instance of this provider on the home screen, using the static context.
     */
    public static int[] getAppWidgetIds() {
        // Get all ids
        ComponentName thisWidget = new ComponentName(context, OutFrontWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        return appWidgetManager.getAppWidgetIds(thisWidget);
    }
    public static void log(String log) {
    }
    /**
     * Remembers that PAUSED was already pushed for the current auto-pause, so tick does not
     * rebuild the view on every call.
     */
    private static boolean is_auto_paused = false;
    /**
     * Last whole second shown; the view is pushed only when the integer second changes.
     */
    int last_time;
    /**
     * Stopwatch callback. It shows PAUSED while the service reports an auto-pause and otherwise
     * shows elapsed time as time minus start time minus paused time, along with live or offline
     * status.
     */
    @Override
    public void tick(double time) {
        if (paused) return;
        if (tracking) {
            try {
                if (outfrontBackgroundService.getAutoPaused()) {
                    if (!is_auto_paused) {
                        is_auto_paused = true;
                        final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget);
                        widget.setTextViewText(R.id.status, "PAUSED");
                        updateAppWidget(widget);
                    }
                    return;
                }
                is_auto_paused = false;
                // Example: time 1000.7, start 400, paused 100 gives 500.7, shown as 500 until the
                // value reaches 501.
                double seconds = time - outfrontBackgroundService.getStartTime() - outfrontBackgroundService.getPausedTime();
                int seconds_int = (int) seconds;
                if (seconds_int != last_time) {
                    last_time = seconds_int;
                    String time_string = "";
                    // Only values strictly above 3600 use the hours-minutes format, so exactly
                    // 3600 seconds still uses the short format.
                    if (seconds > 3600) {
                        time_string = Util.formatShortTimeHoursMins(seconds_int);
                    } else {
                        time_string = Util.formatShortTime(seconds_int);
                    }
                    final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget);
                    widget.setTextViewText(R.id.duration_value, "" + time_string);
                    // A separate try, so if the status query fails the new duration is still
                    // pushed, with the generic TRACKING status.
                    try {
                        if (outfrontBackgroundService.getActivityStatus()!=null && outfrontBackgroundService.getActivityStatus().equals("offline")){
                            widget.setTextViewText(R.id.status, "TRACKING OFFLINE");
                        } else {
                            widget.setTextViewText(R.id.status, "TRACKING LIVE");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        widget.setTextViewText(R.id.status, "TRACKING");
                    }

                    updateAppWidget(widget);
                }
            } catch (Exception e) {
                // Any failing service call skips this tick's update; a null binder also triggers a
                // rebind attempt.
                if (outfrontBackgroundService == null) {
                    bind(context);
                }
            }
        }
    }
    /**
     * Called by the system with the instance ids to refresh. It wires each new id's buttons to
     * broadcasts back to this class.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        this.context = context;
        bind(context);
        // Click intents are registered once per widget id in each process; the figures are
        // blanked only on the first call.
        boolean first = !setup;
        setup = true;
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            // An id already wired in this process is skipped, so repeated updates do not rebuild
            // its click intents.
            if (!setup_ids.add(appWidgetIds[i])) continue;
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            Intent intent_start_tracking = new Intent(context, OutFrontWidget.class);
            intent_start_tracking.setAction(START_TRACKING);
            // Each PendingIntent uses request code 0 and an explicit intent to this class, and
            // they stay distinct because their actions differ.
            PendingIntent pendingIntent_start_tracking = PendingIntent.getBroadcast(
                    context, 0, intent_start_tracking, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.start_button, pendingIntent_start_tracking);

            Intent intent_cancel_tracking = new Intent(context, OutFrontWidget.class);
            intent_cancel_tracking.setAction(CANCEL_TRACKING);
            PendingIntent pendingIntent_cancel_tracking = PendingIntent.getBroadcast(
                    context, 0, intent_cancel_tracking, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.cancel_button, pendingIntent_cancel_tracking);

            Intent intent_pause_tracking = new Intent(context, OutFrontWidget.class);
            intent_pause_tracking.setAction(PAUSE_TRACKING);
            PendingIntent pendingIntent_pause_tracking = PendingIntent.getBroadcast(
                    context, 0, intent_pause_tracking, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.pause_button, pendingIntent_pause_tracking);

            Intent intent_stop_tracking = new Intent(context, OutFrontWidget.class);
            intent_stop_tracking.setAction(STOP_TRACKING);
            PendingIntent pendingIntent_stop_tracking = PendingIntent.getBroadcast(
                    context, 0, intent_stop_tracking, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.stop_button, pendingIntent_stop_tracking);

            Intent intent_launch_mmt = new Intent(context, OutFrontWidget.class);
            intent_launch_mmt.setAction(LAUNCH_MMT);
            PendingIntent pendingIntent_launch_mmt = PendingIntent.getBroadcast(
                    context, 0, intent_launch_mmt, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.icon, pendingIntent_launch_mmt);

            Intent intent_upgrade = new Intent(context, OutFrontWidget.class);
            intent_upgrade.setAction(LAUNCH_UPGRADE);
            PendingIntent pendingIntent_upgrade = PendingIntent.getBroadcast(
                    context, 0, intent_upgrade, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.upgrade, pendingIntent_upgrade);

            manager.updateAppWidget(appWidgetIds[i], views);
        }
        // Only the first onUpdate in a process blanks the figures through setup, so later updates
        // do not wipe a running display.
        if (first) setup(context);
    }
    /**
     * Entry point for every action broadcast. It keeps the service started and bound, records the
     * context, then handles the action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The service is also started, not just bound. The system may refuse a start from the
            // background with IllegalStateException, which is logged, and handling continues.
            context.startService(new Intent(context, OutFrontBackgroundService.class));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        this.context = context;
        bind(context);
        // Checked on its own; when it matches, none of the branches of the chain below match,
        // since the action differs from all of them.
        if (intent.getAction().equals(LAUNCH_MMT)) {
            Intent track_intent = new Intent(context, Dashboard.class);
            track_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(track_intent);
        }
        if (intent.getAction().equals(LAUNCH_UPGRADE)) {
            Intent track_intent = new Intent(context, Upgrade.class);
            track_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(track_intent);
        } else if (intent.getAction().equals(START_TRACKING)) {
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
            int member_id = sp.getInt("member_id", -1);
            // With no stored member_id, the Tracking screen is opened instead of starting from the
            // widget.
            if (member_id == -1) {
                Intent track_intent = new Intent(context, Tracking.class);
                track_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(track_intent);
            } else {
                startTracking();
            }
        } else if (intent.getAction().equals(SHOW_CANCEL)) {
            showCancelState();
        } else if (intent.getAction().equals(START_TRACKING_IN_APP)) {
            log("OutFrontWidget: START_TRACKING_IN_APP - starting stopwatch");
            // An app-started track skips the acquiring step: the stopwatch starts at once and
            // stopped is cleared so UPDATE_TRACK data is shown.
            stopwatch = new Stopwatch(this);
            tracking = true;
            stopped = false;
            showTrackingState();
        } else if (intent.getAction().equals(CANCEL_TRACKING)) {
            log("OutFrontWidget: CANCEL_TRACKING");
            try {
                // Only a widget-started acquisition has monitoring and widget flags set on the
                // service to undo; every cancel then resets the view.
                if (widget_initiated) {
                    outfrontBackgroundService.stopMonitoringLocation();
                    outfrontBackgroundService.stopMonitoringHeartRate();
                    outfrontBackgroundService.setAcquiringForTrackFromWidget(false);
                    outfrontBackgroundService.setTrackFromWidget(false);
                }
                reset(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getAction().equals(STOP_TRACKING)) {
            stopTracking();
        } else if (intent.getAction().equals(PAUSE_TRACKING)) {
            pauseTracking(true);
        } else if (intent.getAction().equals(SHOW_PAUSED)) {
            showPausedState();
        } else if (intent.getAction().equals(SHOW_TRACKING)) {
            showTrackingState();
        } else if (intent.getAction().equals(SETUP)) {
            // Ignored while tracking, so a running track's figures are not blanked.
            if (!tracking) setup(context);
        } else if (intent.getAction().equals(RESET)) {
            reset(context);
        } else if (intent.getAction().equals(UPDATE_TRACK)) {
            // A return here, or on an auto-pause, skips super.onReceive.
            if (stopped) return;
            try {
                // A failing or unbound service is ignored here, and handling carries on.
                if (outfrontBackgroundService.getAutoPaused()) return;
            } catch (Exception e) {}
            // The first UPDATE_TRACK after a widget start means location data is arriving, so the
            // track is started now, but only if the service's isTracking returns -1.
            if (!tracking) {
                try {
                    if (outfrontBackgroundService.isTracking()==-1) {
                        // If the start did not come from the widget, only the tracking layout is
                        // shown; no track or stopwatch is started here.
                        if (widget_initiated) {
                            SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
                            String defaultStatus = sp.getString("TrackStatus","offline");
                            // Upload is allowed by any one of three preference flags: upgrade,
                            // temp_upgrade_to_pro or plus.
                            boolean canUpload = sp.getBoolean("com.valrenia.outfrontfree.upgrade", false);
                            if (sp.getBoolean("temp_upgrade_to_pro", false)) {
                                canUpload = true;
                            }
                            if (sp.getBoolean("com.valrenia.outfrontfree.plus", false)) {
                                canUpload = true;
                            }
                            // Without an upgrade, tracks are always started offline
                            if (!canUpload) defaultStatus = "offline";
                            log("OutFrontWidget: backgournd->startTracking ??????????????????????");
                            // Uses the stored default activity, status and tags, with
                            // miscellaneous, offline and an empty string as fallbacks.
                            outfrontBackgroundService.startTracking(sp.getString("DefaultActivity", "miscellaneous"), defaultStatus, sp.getString("DefaultTags", ""));
                            outfrontBackgroundService.setAcquiringForTrackFromWidget(false);
                            stopwatch = new Stopwatch(this);
                            tracking = true;
                        }
                        showTrackingState();
                    } else {
                        log("OutFrontWidget: OutFront widget would have stated another track! *********************************");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                log("OutFrontWidget: UPDATE_TRACK - Updating widget data");
                // Extras that are absent count as zero. Both values are scaled by
                // Util.getConversionFactor into the user's unit before display.
                Double distance = intent.getDoubleExtra("__distance", 0);
                Double speed = intent.getDoubleExtra("__speed", 0);
                final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget);
                double conversion_factor = Util.getConversionFactor(context);
                distance = distance*conversion_factor;
                speed = (!paused)?(speed*conversion_factor):0;
                String distance_string = "";
                // Fewer digits as the distance grows: 7.456 is rounded to 2 places, 45.67 to 1
                // place, and 123.9 is cut by intValue to 123.
                if (distance < 10) {

                    distance_string = "" + Util.round(distance, 2);

                }
                else if (distance < 100) distance_string = "" + Util.round(distance, 1);
                else distance_string = "" + distance.intValue();
                widget.setTextViewText(R.id.distance_value, "" + distance_string);
                // Time per distance unit as 3600/speed, e.g. speed 12 gives 300, shown as 05:00.
                // At speed 0, including while paused, pace is shown as 00:00.
                double mpk = (speed > 0) ? ((1 / speed) * 3600.0) : 0;
                widget.setTextViewText(R.id.pace_value, "" + Util.formatShortTime((int) mpk));
                updateAppWidget(widget);
            }
        }
        super.onReceive(context, intent);
    }
    /**
     * The flags are set before the null check, so the rebroadcast in onServiceConnected and later
     * UPDATE_TRACK broadcasts still work when the service is not bound yet.
     */
    public void startTracking() {
        starting = true;
        stopped = false;
        widget_initiated = true;
        if (outfrontBackgroundService == null) return;
        try {
            log("OutFrontWidget: START_TRACKING - Starting location monitoring" + " - " + widget_initiated);
            outfrontBackgroundService.startMonitoringLocation();
            outfrontBackgroundService.startMonitoringHeartRate();
            outfrontBackgroundService.setAcquiringForTrackFromWidget(true);
            outfrontBackgroundService.setTrackFromWidget(true);
            // When paused, the existing track is resumed on the service and the tracking layout
            // shown; otherwise the widget shows acquiring until UPDATE_TRACK arrives.
            if (paused) {
                log("OutFrontWidget: START_TRACKING - Resuming tracking");
                outfrontBackgroundService.resumeTracking(true);
                showTrackingState();
            } else {
                showCancelState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after the catch too, so a failed start clears starting and does not loop through
        // reconnects.
        starting = false;
    }
    public void stopTracking() {
        log("OutFrontWidget: STOP_TRACKING");
        try {
            // Set first, so UPDATE_TRACK broadcasts that arrive during shutdown are dropped.
            stopped = true;
            outfrontBackgroundService.stopMonitoringLocation();
            outfrontBackgroundService.stopMonitoringHeartRate();
            outfrontBackgroundService.setTrackFromWidget(false);
            outfrontBackgroundService.setAcquiringForTrackFromWidget(false);
            int track_id = outfrontBackgroundService.stopTracking();
            // The Tracking screen is opened with the returned id only when at least one location
            // was recorded. Any exception in this sequence skips the rest, including reset.
            if (outfrontBackgroundService.getActivityLocationCount() > 0) {
                Intent track_intent = new Intent(context, Tracking.class);
                track_intent.putExtra("__stop_from_widget", true);
                track_intent.putExtra("__id", track_id);
                track_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(track_intent);
            }
            reset(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The paused layout is pushed before the service calls, so the widget shows PAUSED even if
     * they fail. The save flag is passed through unchanged.
     */
    public void pauseTracking(boolean save) {
        try {
            showPausedState();
            outfrontBackgroundService.pauseTracking(save);
            outfrontBackgroundService.stopMonitoringLocation();
            outfrontBackgroundService.stopMonitoringHeartRate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The start button is relabeled RESUME; clicking it sends START_TRACKING, which resumes
     * because paused is now true.
     */
    public void showPausedState() {
        paused = true;
        final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget);
        widget.setViewVisibility(R.id.start_button, View.VISIBLE);
        widget.setViewVisibility(R.id.cancel_button, View.GONE);
        widget.setViewVisibility(R.id.stop_button, View.VISIBLE);
        widget.setViewVisibility(R.id.pause_button, View.GONE);
        widget.setTextViewText(R.id.start_button, "RESUME");
        widget.setTextViewText(R.id.status, "PAUSED");
        updateAppWidget(widget);
    }
    /**
     * Acquiring state: only cancel is visible until the first UPDATE_TRACK switches to the
     * tracking layout.
     */
    public void showCancelState() {
        final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget);
        widget.setViewVisibility(R.id.start_button, View.GONE);
        widget.setViewVisibility(R.id.cancel_button, View.VISIBLE);
        widget.setViewVisibility(R.id.stop_button, View.GONE);
        widget.setViewVisibility(R.id.pause_button, View.GONE);
        widget.setTextViewText(R.id.status, "ACQUIRING GPS");
        updateAppWidget(widget);
    }
    /**
     * Clears paused and shows stop and pause. The upgrade view is shown when none of the three
     * purchase flags is set, and only reset hides it again.
     */
    public void showTrackingState() {
        paused = false;
        final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget);
        widget.setViewVisibility(R.id.start_button, View.GONE);
        widget.setViewVisibility(R.id.cancel_button, View.GONE);
        widget.setViewVisibility(R.id.stop_button, View.VISIBLE);
        widget.setViewVisibility(R.id.pause_button, View.VISIBLE);
        widget.setTextViewText(R.id.start_button, "PAUSE");
        try {
            if (outfrontBackgroundService.getActivityStatus()!=null && outfrontBackgroundService.getActivityStatus().equals("offline")){
                widget.setTextViewText(R.id.status, "TRACKING OFFLINE");
            } else {
                widget.setTextViewText(R.id.status, "TRACKING LIVE");
            }
        } catch (Exception e) {
            e.printStackTrace();
            widget.setTextViewText(R.id.status, "TRACKING");
        }
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
        boolean canUpload = sp.getBoolean("com.valrenia.outfrontfree.upgrade",false);
        if (sp.getBoolean("temp_upgrade_to_pro", false)) {
            canUpload = true;
        }
        boolean isPlus = sp.getBoolean("com.valrenia.outfrontfree.plus", false);
        if (!isPlus && !canUpload) {
            widget.setViewVisibility(R.id.upgrade, View.VISIBLE);
        }
        updateAppWidget(widget);
    }
    /**
     * Clears tracking flags and returns the widget to its start layout, then setup blanks the
     * figures. stopped is left unchanged.
     */
    public void reset(Context context) {
        // Stopping the stopwatch ends the tick calls, so the duration is not redrawn over the
        // blanked figures.
        if (stopwatch != null) stopwatch.stop();
        widget_initiated = false;
        tracking = false;
        paused = false;
        final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget);
        widget.setViewVisibility(R.id.start_button, View.VISIBLE);
        widget.setViewVisibility(R.id.cancel_button, View.GONE);
        widget.setViewVisibility(R.id.stop_button, View.GONE);
        widget.setViewVisibility(R.id.pause_button, View.GONE);
        widget.setTextViewText(R.id.start_button, "START");
        widget.setTextViewText(R.id.status, "");
        widget.setViewVisibility(R.id.upgrade, View.GONE);
        updateAppWidget(widget);
        setup(context);
    }
    /**
     * Blanks the figures and rebuilds the labels with the current distance unit and the default
     * activity's icon, read from the shared preferences.
     */
    public void setup(Context context) {
        final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget);
        widget.setTextViewText(R.id.status, "");
        widget.setTextViewText(R.id.duration_value, "00:00");
        widget.setTextViewText(R.id.distance_value, "0.0");
        widget.setTextViewText(R.id.pace_value, "00:00");
        String distance_label = (context.getResources().getString(R.string.distance) + " (" + Util.getDistanceIdentifier(context) + ")").toUpperCase();
        widget.setTextViewText(R.id.distance_label, distance_label);
        String pace_label = (context.getResources().getString(R.string.pace) + " (" + context.getResources().getString(R.string.min) + "/" + Util.getDistanceIdentifier(context) + ")").toUpperCase();
        widget.setTextViewText(R.id.pace_label, pace_label);
        widget.setTextViewText(R.id.duration_label, context.getResources().getString(R.string.duration).toUpperCase());
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
        String activity = sp.getString("DefaultActivity","miscellaneous");
        if (activity.equals("miscellaneous")) {
            widget.setViewVisibility(R.id.activity_icon, View.GONE);
        } else {
            widget.setViewVisibility(R.id.activity_icon, View.VISIBLE);
            // The icon's drawable name drops underscores and appends 130, so mountain_biking maps
            // to mountainbiking130. That drawable must exist: getIdentifier returns 0 for an
            // unknown name, and getDrawable then throws.
            int activity_icon_resource = context.getResources().getIdentifier(activity.replaceAll("_","")+"130", "drawable", context.getPackageName());
            Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(activity_icon_resource)).getBitmap();
            widget.setImageViewBitmap(R.id.activity_icon, bitmap);
        }
        updateAppWidget(widget);
    }
    /**
     * Applies one RemoteViews to every instance at once. A partial update merges only the
     * properties set on it, which is why each show method sets just what it changes.
     */
    public static void updateAppWidget(RemoteViews widget) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        try {
            appWidgetManager.partiallyUpdateAppWidget(getAppWidgetIds(), widget);
        } catch (NoSuchMethodError e) {
            // Fallback for Android versions without partiallyUpdateAppWidget
            appWidgetManager.updateAppWidget(getAppWidgetIds(), widget);
        }
    }
}
