/*
 * Runs the live tracking screen. It binds to the background tracking service, which owns the real
 * track state, and mirrors that state into two copies of each page (map, stats and optional heart
 * rate) inside a wrap-around page scroller. Broadcast receivers feed updateLocation, updateBearing
 * and updateHR, and each Stopwatch is created with this activity, whose tick updates the durations
 * and the periodic map-layer request. A start goes through _startTracking, __startTracking and
 * startTracking, and waits in a starting state until a reading with accuracy of 50 or better
 * arrives. A stop shows a confirmation overlay, then doStopTracking hands the track to the Explore
 * review screen. Most methods need onCreate to have passed its login check and the service to be
 * connected, which is why many of them test for a null service, map or status view first.
 */
package com.valrenia.outfrontfree.view.tracking;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.loader.ActivityLoadRequester;
import com.valrenia.outfrontfree.model.activity.loader.local.LocalActivityLoader;
import com.valrenia.outfrontfree.model.oauth.LoginLogout;
import com.valrenia.outfrontfree.model.photo_manager.PhotoManagingActivity;
import com.valrenia.outfrontfree.model.route.RouteLocation;
import com.valrenia.outfrontfree.model.stopwatch.Stopwatch;
import com.valrenia.outfrontfree.model.stopwatch.StopwatchListener;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.receivers.bearing_update.BearingMonitoringActivity;
import com.valrenia.outfrontfree.receivers.bearing_update.BearingUpdateReceiver;
import com.valrenia.outfrontfree.receivers.hr_update.HRMonitoringActivity;
import com.valrenia.outfrontfree.receivers.hr_update.HRUpdateReceiver;
import com.valrenia.outfrontfree.receivers.location_update.LocationMonitoringActivity;
import com.valrenia.outfrontfree.receivers.location_update.LocationUpdateReceiver;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.util.ConfirmationRequester;
import com.valrenia.outfrontfree.util.TextPromptRequester;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.activitymap.ActivityMap;
import com.valrenia.outfrontfree.view.component.PageScroller;
import com.valrenia.outfrontfree.view.component.iconlist.IconArrayAdapter;
import com.valrenia.outfrontfree.view.component.map.Map;
import com.valrenia.outfrontfree.view.component.map.MapListener;
import com.valrenia.outfrontfree.view.explore.Explore;
import com.valrenia.outfrontfree.view.settings.SettingsSection;
import com.valrenia.outfrontfree.view.upgrade.Upgrade;
import com.valrenia.outfrontfree.widgets.OutFrontWidget;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the listener and requester interfaces so that receivers, the stopwatch, the maps,
 * dialogs, the activity loader and the API receiver all call back into this one screen. Those
 * callbacks share state through the package-private fields below.
 */
public class Tracking extends PhotoManagingActivity implements TextPromptRequester, ConfirmationRequester, StopwatchListener, LocationMonitoringActivity, BearingMonitoringActivity, HRMonitoringActivity, MapListener, ActivityLoadRequester, APIRequester {
    /**
     * Request codes for startActivityForResult; onActivityResult acts on the login, review and
     * routes codes.
     */
    private final int LOGIN_RESULT_CODE = 999;
    private final int REVIEW_RESULT = 3;
    private final int ROUTES_RESULT = 4;
    private final int OPTIMISE_RESULT = 5;
    /**
     * Static, so the tiled loading background is built once from the first map created and reused
     * by every later instance of this screen.
     */
    private static BitmapDrawable checkerboard_background1;

    LinearLayout stop_pause_overlay;
    FrameLayout stop_pause_overlay_buttons;

    private static BitmapDrawable checkerboard_background2;

    String map_type;

    String activity_type;

    /**
     * Holds a status key such as offline or online_public; setStatus stores a non-offline value
     * only when the application allows live tracking.
     */
    String activity_status;

    BroadcastReceiver screenListener;
    LocationUpdateReceiver location_update_receiver;
    BearingUpdateReceiver bearing_update_receiver;
    HRUpdateReceiver hr_update_receiver;
    Sensor sensorMag;

    SharedPreferences prefs;

    MMTActivity route_activity;
    LocalActivityLoader localActivityLoader;
    /**
     * Set once updateLocation sees a reading with accuracy of 50 or less; __startTracking checks
     * it to choose between starting at once and waiting for a fix.
     */
    boolean got_gps = false;

    String activity_tags;

    /**
     * tracking is true once a track has begun or been reattached from the service; starting is
     * true only while a start waits for its first accurate fix.
     */
    boolean tracking = false;
    boolean starting = false;

    boolean paused;
    boolean auto_paused;
    double conversion_factor;
    double conversion_factor_not_nautical;
    double elevation_conversion_factor;

    boolean show_extended_stats;

    boolean added_start_marker = false;

    /**
     * stop_from_widget comes from the launching intent in onCreate. The static stopped_from_widget
     * outlives this instance and records that the review screen was already opened, so onResume
     * and the service connection don't open it a second time.
     */
    boolean stop_from_widget;
    static boolean stopped_from_widget;

    Stopwatch stopwatch;
    /**
     * While true, the next tick reloads the paused state, start time and paused time from the
     * service before computing durations; onCreate sets it so a recreated screen resyncs.
     */
    boolean stopwatch_invalidated = true;
    /**
     * Both are in seconds: start_time is the track start reported by the service, and paused_time
     * is the total time spent paused, which is subtracted to get the moving duration.
     */
    double start_time = 0;
    double paused_time = 0;

    /**
     * Created while the activity is constructed, so it is bound to the main thread; activityLoaded
     * posts through it so loader results update views on that thread.
     */
    final Handler activityLoadedHandler = new Handler();

    /**
     * Sixteen compass points, 22.5 degrees apart, indexed by the course calculation at the end of
     * updateLocation.
     */
    String[] course_identifiers = new String[]{"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    View tracking_map_page1;
    View tracking_stats_page;
    View tracking_hr_page1;
    View tracking_map_page2;
    View tracking_stats_page2;
    View tracking_hr_page2;

    Map map1;
    Map map2;

    TextView speed_stat;
    TextView avg_speed_stat;
    TextView max_speed_stat;
    TextView pace_stat;
    TextView fastest_pace_stat;
    TextView calories_stat;
    TextView elevation_stat;
    TextView distance_stat;

    TextView speed_stat2;
    TextView avg_speed_stat2;
    TextView max_speed_stat2;
    TextView pace_stat2;
    TextView fastest_pace_stat2;
    TextView calories_stat2;
    TextView elevation_stat2;
    TextView distance_stat2;

    /**
     * Each small scroller holds 32 value views: two copies of 8 rows, each with a left and a right
     * stat. Stat n is therefore at n and at n + 16.
     */
    PageScroller small_stats_scroller1;
    ArrayList<TextView> small_stats1;
    PageScroller small_stats_scroller2;
    ArrayList<TextView> small_stats2;

    String[] labels;

    /**
     * Main pager over the map, stats and optional heart-rate pages, each added twice, so both
     * copies of every page must be updated together.
     */
    PageScroller page_scroller;
    PageScroller large_stats_scroller;
    /**
     * Two copies of the 16 large stat values, so stat n is at n and at n + 16.
     */
    ArrayList<TextView> large_stats;

    TextView status_value;

    /**
     * Seconds timestamp taken when stopTracking showed the stop/pause overlay; tick hides the
     * overlay once the stopwatch time passes it by more than 5.
     */
    double overlay_shown_time = 0;
    boolean overlay_onscreen = false;

    /**
     * loading_route tells ActivityLoadedProcess to draw a loaded activity as a route rather than
     * as the track being continued. route_onscreen makes the next route load remove the previous
     * route first.
     */
    boolean loading_route = false;
    boolean route_onscreen = false;

    /**
     * Set as soon as bindService is called, not when the connection arrives, so doUnbindService
     * unbinds even if onServiceConnected never ran.
     */
    private boolean outfrontBackgroundServiceBound = false;
    private IOutFrontBackgroundService outfrontBackgroundService;

    View checkerboard1;
    View checkerboard2;

    /**
     * Every service call in this screen goes through outfrontBackgroundService, which stays null
     * until this callback runs and goes back to null on disconnect.
     */
    private ServiceConnection outfrontBackgroundServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            outfrontBackgroundService = IOutFrontBackgroundService.Stub.asInterface(binder);
            // Registered only once the service exists, because API replies are read from the
            // service by request id.
            registerForAPICalls();

            try {
                // Launched by the widget's stop action: monitoring is skipped and the Explore
                // review of the finished track opens at once, using the ids from the launching
                // intent.
                if (stop_from_widget) {
                    Intent i = new Intent(Tracking.this, Explore.class);
                    i.putExtra("__standalone", true);
                    i.putExtra("__id", getIntent().getIntExtra("__id", -1));
                    i.putExtra("__track_id", getIntent().getIntExtra("__track_id", -1));

                    boolean _public = false;
                    if (outfrontBackgroundService.getActivityStatus().equals("online_public")) {
                        _public = true;
                    }

                    i.putExtra("__public", _public);
                    i.putExtra("__paused_time", (int) paused_time);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The review's result reaches onActivityResult under REVIEW_RESULT, which then
                    // finishes this screen.
                    startActivityForResult(i, REVIEW_RESULT);

                    // Static flag, so onResume, which runs again when this screen regains focus,
                    // doesn't open a second review.
                    stopped_from_widget = true;
                } else {
                    stopped_from_widget = false;

                    // Location monitoring starts only when hasLocationPermission returns true.
                    // Otherwise that call shows a prompt or requests permissions, and monitoring
                    // waits for a later onResume.
                    if (hasLocationPermission()) {
                        outfrontBackgroundService.startMonitoringLocation();
                    }

                    outfrontBackgroundService.startMonitoringHeartRate();

                    // The service returns -1 when no track is running; any other value is the id
                    // of a live track to reattach to.
                    int track_id = outfrontBackgroundService.isTracking();
                    if (track_id != -1) {
                        continueTracking(track_id);
                    } else {
                        OutFrontApp application = (OutFrontApp) getApplication();
                        // A track left incomplete can be resumed; dialog type 12 routes the answer
                        // to confirmedOK or confirmedCancel.
                        if (application.hasIncompleteTrack()) {
                            Util.showConfirmationDialog(Tracking.this, getResources().getString(R.string.shutdown_message), 12);
                        }

                        // The widget began a track that is still waiting for a fix, so the
                        // acquiring layout is shown and updateLocation completes the start.
                        if (outfrontBackgroundService.isAcquiringForTrackFromWidget()) {
                            showCancel();
                            hideStart();
                            showCourse(true);
                            starting = true;
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect, the methods that check for a null service return early until the
            // service connects again.
            outfrontBackgroundService = null;
            unregisterForAPICalls();
        }
    };

    /**
     * Called near the end of onCreate; BIND_AUTO_CREATE creates the service if it isn't running.
     */
    void doBindService() {
        bindService(new Intent(this, OutFrontBackgroundService.class), outfrontBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
        outfrontBackgroundServiceBound = true;
    }

    /**
     * Checks the bound flag, so a second call, or a call after onCreate returned early for a
     * logged-out user, does nothing.
     */
    void doUnbindService() {
        if (outfrontBackgroundServiceBound) {
            unbindService(outfrontBackgroundServiceConnection);
            outfrontBackgroundServiceBound = false;
        }
    }

    /**
     * Reattaches the screen to a track the service is already recording. The loader reads the
     * stored points and calls activityLoaded. Because loading_route is false, that call redraws
     * the track and replays the service's latest values through updateLocation.
     */
    public void continueTracking(int track_id) {
        MMTActivity activity = ((OutFrontApp) getApplication()).getDatabase().getActivity(track_id);
        localActivityLoader = new LocalActivityLoader(Tracking.this, activity, false, outfrontBackgroundService);

        tracking = true;
        starting = false;
        stopped_from_widget = false;
        // Resets the start flags and creates a new Stopwatch, so tick resumes updating the
        // duration views.
        stopwatch = new Stopwatch(Tracking.this);

        try {
            // The pause state is read from the service, so the resume or stop button matches the
            // track's real state.
            if (outfrontBackgroundService.getPaused()) {
                showResume();
            } else {
                showStop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        hideCancel();
        hideStart();
        showCourse(true);

        // The photo buttons appear only once a track is running, on both copies of the map page.
        ImageView take_photo1 = (ImageView) tracking_map_page1.findViewById(R.id.take_photo);
        ImageView take_photo2 = (ImageView) tracking_map_page2.findViewById(R.id.take_photo);
        take_photo1.setVisibility(View.VISIBLE);
        take_photo2.setVisibility(View.VISIBLE);
    }

    /**
     * Marks every incomplete track in the database as complete and clears the application's record
     * of the incomplete id, where -1 means none.
     */
    public void completeIncompleteTracks() {
        OutFrontApp application = (OutFrontApp) getApplication();
        application.getDatabase().completeIncompleteTracks();
        application.setIncompleteTrackId(-1);
    }

    /**
     * Type 12 is the resume-incomplete-track dialog. Any other type, such as 11 from setStatus or
     * onCreate, is an upgrade prompt: it logs an analytics event and opens Upgrade.
     */
    @Override
    public void confirmedOK(int type) {
        if (type == 12) {
            try {
                OutFrontApp application = (OutFrontApp) getApplication();
                int incomplete_track_id = application.getIncompleteTrackId();
                // The service resumes recording and returns the track's start time. It is stored
                // before continueTracking so tick measures from the right moment.
                start_time = outfrontBackgroundService.continueTracking(incomplete_track_id);
                continueTracking(incomplete_track_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "upgrade");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "section_entered_from_tracking");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

            Intent i = new Intent(this, Upgrade.class);
            startActivity(i);
        }
    }

    @Override
    public void confirmedCancel(int type) {
        // Declining the resume offer marks the incomplete tracks complete.
        if (type == 12) {
            completeIncompleteTracks();
        }
    }

    /**
     * Undoes onCreate's registrations. Each receiver is null-checked because onCreate returns
     * before registering any of them when no user is logged in.
     */
    @Override
    protected void onDestroy() {
        if (screenListener != null) {
            unregisterReceiver(screenListener);
        }
        screenListener = null;

        Log.v("OutFront", "onStop in tracking. Unregistering recievers");

        if (location_update_receiver != null) {
            unregisterReceiver(location_update_receiver);
        }
        location_update_receiver = null;
        if (bearing_update_receiver != null) {
            unregisterReceiver(bearing_update_receiver);
        }
        bearing_update_receiver = null;
        if (hr_update_receiver != null) {
            unregisterReceiver(hr_update_receiver);
        }
        hr_update_receiver = null;

        // Removes this screen from the shared static API receiver before the service is unbound.
        unregisterForAPICalls();

        doUnbindService();

        super.onDestroy();
    }

    /**
     * Builds a square badge, 45 scaled pixels on each side, that draws the type's icon over the
     * mmt_blue colour. It is set as the background of the type view on both map pages.
     */
    public void setActivityType(String type) {
        activity_type = type;

        // draw the activity type icon on a coloured background
        int width = Util.getScaledPixels(45, this);
        int height = Util.getScaledPixels(45, this);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(Bitmap.DENSITY_NONE); // makes sure that the bitmap isn't scaled later
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(getResources().getColor(R.color.mmt_blue));

        // Resource names drop underscores and add 130, so mountain_biking looks up
        // mountainbiking130; getIdentifier returns 0 for a name it doesn't find.
        int iconId = getResources().getIdentifier(type.replaceAll("_", "") + "130", "drawable", getPackageName());
        Drawable icon;
        // getDrawable throws for id 0 or any missing resource, so an unknown type falls back to
        // the miscellaneous icon.
        try {
            icon = getResources().getDrawable(iconId);
        } catch (Exception e) {
            icon = getResources().getDrawable(R.drawable.miscellaneous130);
        }

        // The cast requires the icon to be a bitmap drawable; the bitmap is stretched to fill the
        // whole square.
        Bitmap bm = ((BitmapDrawable) icon).getBitmap();

        Paint myPaint = new Paint();
        myPaint.setAntiAlias(true);
        myPaint.setFilterBitmap(true);

        RectF rectF = new RectF(0, 0, width, height);
        canvas.drawBitmap(bm, null, rectF, myPaint);

        ImageView activity_type1 = (ImageView) tracking_map_page1.findViewById(R.id.activity_type);
        ImageView activity_type2 = (ImageView) tracking_map_page2.findViewById(R.id.activity_type);
        activity_type1.setBackgroundDrawable(new BitmapDrawable(bitmap));
        activity_type2.setBackgroundDrawable(new BitmapDrawable(bitmap));
    }

    /**
     * Only offline can be set without live-tracking rights. Any other status shows the upgrade
     * prompt (type 11) and calls this method again with offline. That call takes the first branch,
     * so the recursion stops after one level.
     */
    public void setStatus(String status) {
        OutFrontApp application = (OutFrontApp) getApplication();
        if (status.equals("offline") || application.canTrackLive()) {
            activity_status = status;

            // The status key doubles as a string resource name after lowercasing and turning
            // spaces into underscores, so online public looks up online_public.
            int id = getResources().getIdentifier(status.toLowerCase().replace(' ', '_'), "string", getPackageName());
            String status_text = getResources().getString(id);
            TextView status1 = (TextView) tracking_map_page1.findViewById(R.id.status);
            TextView status2 = (TextView) tracking_map_page2.findViewById(R.id.status);
            status1.setText(status_text);
            status2.setText(status_text);
        } else {
            Util.showConfirmationDialog(this, getResources().getString(R.string.mmt_plus_dialog_upgrade), 11);
            setStatus("offline");
        }
    }

    /**
     * Stores the full tags for startTracking and the tag prompt. It logs an analytics event on
     * every call, including the one made from onCreate.
     */
    public void setTags(String tags) {
        activity_tags = tags;

        TextView tags1 = (TextView) tracking_map_page1.findViewById(R.id.tags);
        TextView tags2 = (TextView) tracking_map_page2.findViewById(R.id.tags);
        // only the displayed text is shortened, the full tags are kept
        String shown_tags = tags;
        // For example, running,hills (13 characters) is shown as running..., while a string of
        // exactly 10 characters is shown whole.
        if (shown_tags.length() > 10) {
            shown_tags = shown_tags.substring(0, 7) + "...";
        }
        tags1.setText(shown_tags);
        tags2.setText(shown_tags);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "tracking");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "tags_added");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    /**
     * Button handlers that move the main pager by one screen.
     */
    public void navigateNext(View v) {
        page_scroller.nextScreen();
    }

    public void navigatePrevious(View v) {
        page_scroller.previousScreen();
    }

    /**
     * Back leaves the screen only when no track is running. In that case, if the service is bound,
     * it also stops location and heart-rate monitoring and drops any pending start.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!tracking) {
                // With no service bound there is nothing to stop, so the default handling applies.
                if (outfrontBackgroundService == null) {
                    return super.onKeyDown(keyCode, event);
                }
                // we're not tracking so we can navigate back to the previous activity

                try {
                    outfrontBackgroundService.stopMonitoringLocation();
                    outfrontBackgroundService.stopMonitoringHeartRate();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                starting = false;

                return super.onKeyDown(keyCode, event);
            } else {
                // While tracking, the key is not passed to the superclass, so the default back
                // handling is skipped and the track must be stopped first.
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void startTracking(View v) {
        _startTracking();
    }

    /**
     * On Android 10 and later, starting without background location permission first shows a
     * dialog that offers the app's settings page or starting anyway. Only the ignore button in
     * that dialog goes on to start the track.
     */
    public void _startTracking() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.v("OutFront", "Not got background in start tracking");
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View dialog_content = LayoutInflater.from(this).inflate(R.layout.secondary_background_location_access_dialog, null);
                dialog.setContentView(dialog_content);

                Rect displayRectangle = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                // The dialog width is set to 80% of the visible window frame; the other custom
                // dialogs here use the same sizing.
                dialog_content.setMinimumWidth((int) (displayRectangle.width() * 0.8f));

                Button open_settings = (Button) dialog_content.findViewById(R.id.open_settings);
                open_settings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                });
                Button ignore = (Button) dialog_content.findViewById(R.id.ignore);
                ignore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Ignoring the warning starts the track with foreground location only.
                        __startTracking();
                    }
                });
                dialog.show();
            } else {
                __startTracking();
            }
        } else {
            __startTracking();
        }
    }

    /**
     * Keeps the screen on for the track when the DisplayTimesOut preference is off; doStopTracking
     * clears the flag again.
     */
    public void __startTracking() {
        boolean display_times_out = prefs.getBoolean("DisplayTimesOut", true);
        if (!display_times_out) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // without a GPS fix, wait for one before starting
        if (!got_gps) {
            showCancel();
            hideStart();
            showCourse(true);
            // updateLocation checks this flag and calls startTracking when the first reading with
            // accuracy of 50 or less arrives.
            starting = true;

            // Tells the widget to show its cancel state too, so the widget and the screen agree
            // that a start is pending.
            Intent i = new Intent(Tracking.this, OutFrontWidget.class);
            i.setAction(OutFrontWidget.SHOW_CANCEL);
            sendBroadcast(i);
        } else {
            startTracking();
        }
    }

    /**
     * Returns without doing anything when the service isn't connected yet, leaving starting and
     * the layout as they are.
     */
    public void startTracking() {
        if (outfrontBackgroundService == null) {
            return;
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "tracking");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "start_track");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        // Clears the widget-stop flag so a later onResume treats this as a normal track.
        stopped_from_widget = false;

        tracking = true;
        starting = false;
        try {
            // A track begun from the widget already exists in the service, so only its start time
            // is read. Otherwise the service starts a new track with the chosen type, status and
            // tags and returns its start time.
            if (!outfrontBackgroundService.isTrackFromWidget()) {
                start_time = outfrontBackgroundService.startTracking(activity_type, activity_status, activity_tags);
            } else {
                start_time = outfrontBackgroundService.getStartTime();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // invoke the stopwatch
        stopwatch = new Stopwatch(Tracking.this);

        // change the start button to a stop button
        showStop();
        hideCancel();
        hideStart();
        showCourse(true);

        try {
            // Only app-started tracks send this broadcast to the widget; widget-started tracks
            // skip it.
            if (!outfrontBackgroundService.isTrackFromWidget()) {
                Intent i = new Intent(Tracking.this, OutFrontWidget.class);
                i.setAction(OutFrontWidget.START_TRACKING_IN_APP);
                sendBroadcast(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView take_photo1 = (ImageView) tracking_map_page1.findViewById(R.id.take_photo);
        ImageView take_photo2 = (ImageView) tracking_map_page2.findViewById(R.id.take_photo);
        take_photo1.setVisibility(View.VISIBLE);
        take_photo2.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps between the course display and the route chooser: the course shows while a start is
     * pending or a track runs, the route chooser otherwise.
     */
    public void showCourse(boolean show) {
        if (show) {
            LinearLayout course_container = (LinearLayout) findViewById(R.id.course_container);
            course_container.setVisibility(View.VISIBLE);
            FrameLayout route_container = (FrameLayout) findViewById(R.id.route_container);
            route_container.setVisibility(View.GONE);
        } else {
            LinearLayout course_container = (LinearLayout) findViewById(R.id.course_container);
            course_container.setVisibility(View.GONE);
            FrameLayout route_container = (FrameLayout) findViewById(R.id.route_container);
            route_container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes the pending start set up by __startTracking and tells the widget to cancel as well.
     */
    public void cancelStartTracking(View v) {
        starting = false;
        hideCancel();
        showCourse(false);
        showStart();

        Intent i = new Intent(Tracking.this, OutFrontWidget.class);
        i.setAction(OutFrontWidget.CANCEL_TRACKING);
        sendBroadcast(i);
    }

    /**
     * Pausing goes through the service with the make_sound setting. The overlay is hidden so the
     * large stats scroller comes back.
     */
    public void pauseTracking(View v) {
        if (outfrontBackgroundService == null) {
            return;
        }

        // pause the stopwatch
        try {
            outfrontBackgroundService.pauseTracking(make_sound);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        paused = true;
        status_value.setText(getResources().getString(R.string.paused));
        showResume();
        hideStop();

        showStopPauseOverlay(false);
    }

    /**
     * Resuming returns the updated total of paused seconds, which tick subtracts from the moving
     * duration.
     */
    public void resumeTracking(View v) {
        paused = false;
        try {
            paused_time = outfrontBackgroundService.resumeTracking(make_sound);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        status_value.setText(getResources().getString(R.string.tracking));

        hideResume();
        showStop();
    }

    /**
     * The stop button only reveals the stop/pause overlay with its confirm buttons; doStopTracking
     * performs the real stop. If neither button is chosen, tick hides the overlay after about 5
     * seconds.
     */
    public void stopTracking(View v) {
        overlay_shown_time = System.currentTimeMillis() / 1000.0;
        showStopPauseOverlay(true);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "tracking");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "stopped");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    /**
     * The overlay views are looked up on first use. Showing the overlay hides the large stats
     * scroller, and hiding it brings the scroller back.
     */
    public void showStopPauseOverlay(boolean show) {
        if (stop_pause_overlay == null) {
            stop_pause_overlay = (LinearLayout) findViewById(R.id.stop_pause_overlay);
            stop_pause_overlay_buttons = (FrameLayout) findViewById(R.id.stop_pause_overlay_buttons);
        }
        if (show) {
            stop_pause_overlay.setVisibility(View.VISIBLE);
            stop_pause_overlay_buttons.setVisibility(View.VISIBLE);
            large_stats_scroller.setVisibility(View.GONE);
        } else {
            stop_pause_overlay.setVisibility(View.GONE);
            stop_pause_overlay_buttons.setVisibility(View.GONE);
            large_stats_scroller.setVisibility(View.VISIBLE);
        }

        overlay_onscreen = show;
    }

    /**
     * Ends the track. For an app-started track it stops location monitoring, asks the service to
     * stop and opens Explore to review the result. For a widget-started track it only broadcasts
     * STOP_TRACKING to the widget.
     */
    public void doStopTracking(View v) {
        if (outfrontBackgroundService == null) {
            return;
        }

        OutFrontApp application = (OutFrontApp) getApplication();

        // Undoes the keep-screen-on flag that __startTracking may have set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        completeIncompleteTracks();

        if (stopwatch != null) {
            stopwatch.stop();
        }
        try {
            if (!outfrontBackgroundService.isTrackFromWidget()) {
                Intent i = new Intent(Tracking.this, OutFrontWidget.class);
                i.setAction(OutFrontWidget.RESET);
                sendBroadcast(i);
                // we're going to the review screen, so location monitoring is no longer needed
                outfrontBackgroundService.stopMonitoringLocation();

                // The running track's id is read before stopTracking, whose return value is the
                // temporary id of the stopped track; Explore receives both ids.
                int id_of_track_being_stopped = outfrontBackgroundService.getTrackId();
                int temporary_track_id = outfrontBackgroundService.stopTracking();

                // review the track
                Intent i2 = new Intent(this, Explore.class);
                i2.putExtra("__standalone", true);
                i2.putExtra("__id", temporary_track_id);
                i2.putExtra("__track_id", id_of_track_being_stopped);

                // Explore is told whether the track was public, and the paused seconds are passed
                // as a whole number.
                boolean _public = false;
                if (activity_status.equals("online_public")) {
                    _public = true;
                }

                i2.putExtra("__public", _public);
                i2.putExtra("__paused_time", (int) paused_time);
                startActivityForResult(i2, REVIEW_RESULT);
            } else {
                Intent i = new Intent(Tracking.this, OutFrontWidget.class);
                i.setAction(OutFrontWidget.STOP_TRACKING);
                sendBroadcast(i);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("OutFront", "request code in tracking onActivityResult = " + requestCode);
        if ((requestCode == LOGIN_RESULT_CODE) && (resultCode == RESULT_OK)) {
            // restart the tracking activity
            Intent i = getIntent();
            // Login succeeded, so this screen restarts with its original intent and onCreate runs
            // past the logged-out early return.
            finish();
            startActivity(i);
        } else if (requestCode == REVIEW_RESULT) {
            // Whatever the review returns, this screen reports OK to its caller and closes.
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == ROUTES_RESULT) {
            if (data != null) {
                if (resultCode == RESULT_OK) {
                    OutFrontApp application = (OutFrontApp) getApplication();
                    // The chosen route is handed over through the application object;
                    // loading_route makes activityLoaded draw it as a route.
                    MMTActivity activity = application.getPassedActivity();
                    if (activity != null) {
                        loading_route = true;
                        activityLoaded(activity);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stopwatch callback. time is compared with start_time and with seconds timestamps, so it is
     * in seconds. For example, start_time 1000, time 1600 and paused_time 120 give a moving
     * duration of 480 seconds and an elapsed time of 600.
     */
    @Override
    public void tick(double time) {
        if (outfrontBackgroundService == null) {
            return;
        }
        if (stopwatch_invalidated) {
            try {
                // The pause state is ORed with the service's state, so a local pause set before
                // the resync is kept.
                paused = paused || outfrontBackgroundService.getPaused();
                auto_paused = outfrontBackgroundService.getAutoPaused();
                if (paused) {
                    status_value.setText(getResources().getString(R.string.paused));
                }
                start_time = outfrontBackgroundService.getStartTime();
                paused_time = outfrontBackgroundService.getPausedTime();
                stopwatch_invalidated = false;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        double total_time = time - start_time;

        if (!paused) {
            // display the stopwatch value on the screen
            String time_str = Util.formatTime((int) (total_time - paused_time));

            // Stat 0 is the moving duration. It is not written while paused, so it freezes on
            // screen.
            TextView[] views = getStatViews(0);
            for (int i = 0; i < views.length; i++) {
                views[i].setText(time_str);
                views[i].invalidate();
            }
        }

        // the elapsed time includes paused time
        String elapsed_str = Util.formatTime((int) total_time);

        // Stat 15 is the elapsed time from the start, which keeps counting while paused.
        TextView[] views = getStatViews(15);
        for (int i = 0; i < views.length; i++) {
            views[i].setText(elapsed_str);
            views[i].invalidate();
        }

        if (overlay_onscreen) {
            // The overlay hides itself more than 5 seconds after stopTracking showed it.
            if (time > overlay_shown_time + 5) {
                showStopPauseOverlay(false);
            }
        }

        if (time - last_data_received > 60) {
            // it's been more than a minute since we last received data, so request some
            if (!requesting_data) {
                // requesting_data blocks another request until callReturned or callFailed clears
                // it. last_data_received starts at 0, so the first tick sends a request.
                requesting_data = true;
                ArrayList<String> keys = new ArrayList<String>();
                keys.add("lat");
                keys.add("lng");

                ArrayList<String> values = new ArrayList<String>();
                values.add("" + lat);
                values.add("" + lng);

                try {
                    // Asks the service to fetch map layers near the last centred position. The
                    // reply returns through callReturned and is matched by getAPIRequestId.
                    outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.tracks-service.example/api2/getMapLayers"), keys, values, 3);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If queuing the request fails, the flag is cleared so the next tick tries
                    // again.
                    requesting_data = false;
                }
            }
        }
    }


    /**
     * showStart and hideStart switch between the idle layout, with the start button and track
     * controls, and the running layout, with the small stats scrollers, on both map pages.
     */
    public void showStart() {
        TextView b = (TextView) findViewById(R.id.go_button);
        b.setVisibility(View.VISIBLE);

        small_stats_scroller1.setVisibility(View.GONE);
        small_stats_scroller2.setVisibility(View.GONE);

        tracking_map_page1.findViewById(R.id.track_controls).setVisibility(View.VISIBLE);
        tracking_map_page2.findViewById(R.id.track_controls).setVisibility(View.VISIBLE);
    }

    public void hideStart() {
        TextView b = (TextView) findViewById(R.id.go_button);
        b.setVisibility(View.GONE);

        small_stats_scroller1.setVisibility(View.VISIBLE);
        small_stats_scroller2.setVisibility(View.VISIBLE);

        tracking_map_page1.findViewById(R.id.track_controls).setVisibility(View.GONE);
        tracking_map_page2.findViewById(R.id.track_controls).setVisibility(View.GONE);
    }

    public void showCancel() {
        LinearLayout b = (LinearLayout) findViewById(R.id.cancel_button);
        b.setVisibility(View.VISIBLE);
    }

    public void hideCancel() {
        LinearLayout b = (LinearLayout) findViewById(R.id.cancel_button);
        b.setVisibility(View.GONE);
    }

    /**
     * These helpers toggle one button each; callers pair them, for example showResume with
     * hideStop.
     */
    public void showStop() {
        TextView b = (TextView) findViewById(R.id.stop_button);
        b.setVisibility(View.VISIBLE);
    }

    public void hideStop() {
        TextView b = (TextView) findViewById(R.id.stop_button);
        b.setVisibility(View.GONE);
    }

    public void showResume() {
        TextView b = (TextView) findViewById(R.id.resume_button);
        b.setVisibility(View.VISIBLE);
    }

    public void hideResume() {
        TextView b = (TextView) findViewById(R.id.resume_button);
        b.setVisibility(View.GONE);
    }

    /**
     * Service callback on pause changes. The fields are set directly, and the view update is
     * posted with runOnUiThread.
     */
    @Override
    public void paused(boolean paused, final boolean auto_paused, double paused_time, final boolean moving) {
        this.paused = paused;
        this.auto_paused = auto_paused;
        this.paused_time = paused_time;

        runOnUiThread(new Runnable() {
            public void run() {
                // status_value is null when onCreate returned early for a logged-out user.
                if (status_value == null) {
                    return;
                }
                Log.v("OutFront", "Setting status to " + getResources().getString(R.string.paused) + (moving ? "" : " \u2022"));
                if (tracking) {
                    if (paused) {
                        // A bullet is added after the paused text when the service reports that
                        // the user isn't moving.
                        status_value.setText(getResources().getString(R.string.paused) + (moving ? "" : " \u2022"));
                    } else {
                        status_value.setText(getResources().getString(R.string.tracking));
                    }
                }
            }
        });
    }

    /**
     * Location broadcast handler and the core of the live display. It copies the pause state from
     * the service, rejects readings with accuracy above 50, completes a pending start and
     * recentres the maps. While tracking, it also extends the path and refreshes every stat from
     * the totals passed in.
     */
    @Override
    public void updateLocation(double latitude, double longitude, double altitude, double original_altitude, double accuracy, double ts, double total_distance, double speed, double max_speed, double ascent, double descent, double compass_bearing, int calories, int calories_per_hour, boolean paused, boolean auto_paused, double paused_time, boolean moving) {
        Log.v("OutFront", "moving = " + moving);
        // Both checks cover the logged-out layout, where onCreate returns before these views
        // exist.
        if (status_value == null) {
            return;
        }
        if (map1 == null) {
            return;
        }

        this.paused = paused;
        this.auto_paused = auto_paused;
        this.paused_time = paused_time;

        // The reported bearing is used for course-up rotation only at speeds of 2.41402 or more;
        // slower readings keep the last direction.
        if (speed >= 2.41402) {
            last_point_direction = (float) compass_bearing;
        }

        if (tracking) {
            if (paused) {
                // While paused, R is added after the paused text when the user isn't moving.
                status_value.setText(getResources().getString(R.string.paused) + (moving ? "" : " R"));
            } else {
                status_value.setText(getResources().getString(R.string.tracking));
            }
        }

        // Before tracking starts, an inaccurate reading still moves the map so the user sees
        // roughly where they are. Such a reading never sets got_gps and never adds to the path.
        if (accuracy > 50) {
            // location not accurate enough
            if (!tracking) {
                // we're not actually tracking so we still need to centre the map on where we are
                centreMap(latitude, longitude);
                if (map1.getVisibility() == View.INVISIBLE) {
                    map1.setVisibility(View.VISIBLE);
                    map2.setVisibility(View.VISIBLE);
                    checkerboard1.setVisibility(View.INVISIBLE);
                    checkerboard2.setVisibility(View.INVISIBLE);
                }
            }
            return;
        }

        got_gps = true;

        // Completes a pending start. A widget start waits until the service reports a running
        // track; an app start calls startTracking at once. Exceptions are swallowed so the rest of
        // the update still runs.
        if (starting) {
            try {
                if (outfrontBackgroundService.isTrackFromWidget()) {
                    if (outfrontBackgroundService.isTracking() != -1) {
                        startTracking();
                    }
                } else {
                    OutFrontApp application = (OutFrontApp) getApplication();
                    startTracking();
                }
            } catch (Exception e) {
            }
        }

        // Ready means a usable fix is held but no track is running.
        if (!paused) {
            if (tracking) {
                status_value.setText(getResources().getString(R.string.tracking));
            } else {
                status_value.setText(getResources().getString(R.string.ready));
            }
        }

        centreMap(latitude, longitude);

        // The first usable reading reveals both maps and hides the checkerboard loading tiles.
        if (map1.getVisibility() == View.INVISIBLE) {
            map1.setVisibility(View.VISIBLE);
            map2.setVisibility(View.VISIBLE);
            checkerboard1.setVisibility(View.INVISIBLE);
            checkerboard2.setVisibility(View.INVISIBLE);
        }

        if (tracking) {
            // Course-up rotation needs rotating and centering both on, and enough speed for the
            // bearing to have been taken.
            if (rotating && centering && speed >= 2.41402) {
                map1.setOrientation((float) last_point_direction);
                map2.setOrientation((float) last_point_direction);
                setCompassOrientation((float) last_point_direction);
            }

            map1.addToPath(latitude, longitude);
            map2.addToPath(latitude, longitude);

            // and maybe add a start marker
            if (!added_start_marker) {
                // The start marker is added once. showExistingTrack sets the same flag, so a
                // reattached track doesn't get a second marker.
                map1.addStartMarker(latitude, longitude);
                map2.addStartMarker(latitude, longitude);
                added_start_marker = true;
            }

            // Distances show two decimals below 10, one decimal from 10 up to 100, and none from
            // 100 up: 5.678 gets two decimals, 45.6 gets one, and 123.4 shows as 123.
            double distance_in_selected_units = total_distance * conversion_factor;

            String distance_str = "";
            if (distance_in_selected_units >= 10 && distance_in_selected_units < 100) {
                distance_str = Util.round(distance_in_selected_units, 1);
            } else if (distance_in_selected_units < 10) {
                distance_str = Util.round(distance_in_selected_units, 2);
            } else {
                distance_str = "" + (int) distance_in_selected_units;
            }

            TextView[] views = getStatViews(1);
            for (int i = 0; i < views.length; i++) {
                views[i].setText(distance_str);
                views[i].invalidate();
            }

            // Current speed shows 0 while paused; values of 100 or more drop their decimals.
            String speed_str = "0";
            double ss = 0;
            if (!paused) {
                ss = speed * conversion_factor;
                if (ss >= 100) {
                    speed_str = "" + (int) ss;
                } else {
                    speed_str = Util.round(ss, 1);
                }
            }

            views = getStatViews(2);
            for (int i = 0; i < views.length; i++) {
                views[i].setText(speed_str);
                views[i].invalidate();
            }

            if (!paused) {
                // Average speed is the distance divided by the moving hours. For example, 5 units
                // over 1800 seconds with nothing paused is 5 / 0.5 = 10, which is then scaled by
                // conversion_factor.
                double avg_speed = total_distance / (((System.currentTimeMillis() / 1000.0) - start_time - paused_time) / 60.0 / 60.0);
                avg_speed = avg_speed * conversion_factor;
                String avg_speed_str = "0";
                if (avg_speed < 100) {
                    avg_speed_str = Util.round(avg_speed, 1);
                } else {
                    avg_speed_str = "" + (int) avg_speed;
                }

                views = getStatViews(3);
                for (int i = 0; i < views.length; i++) {
                    views[i].setText(avg_speed_str);
                    views[i].invalidate();
                }

                // Average pace is in seconds per unit: an average of 10 gives 3600 / 10 = 360
                // seconds. Both average values are skipped while paused, so the last ones stay on
                // screen.
                int pace = (int) ((1 / avg_speed) * 3600);
                String pace_str = Util.formatShortTime(pace);

                views = getStatViews(6);
                for (int i = 0; i < views.length; i++) {
                    views[i].setText(pace_str);
                    views[i].invalidate();
                }
            }

            // With ss at 0 (paused or standing still), pace is shown as 0:00.
            int pace = (ss > 0) ? (int) ((1 / ss) * 3600) : 0;
            // Current pace (stat 5) is computed from the already-converted speed: 12 per hour
            // gives 3600 / 12 = 300 seconds.
            String pace_str = Util.formatShortTime(pace);

            views = getStatViews(5);
            for (int i = 0; i < views.length; i++) {
                views[i].setText(pace_str);
                views[i].invalidate();
            }

            // max_speed is converted in place, then shown directly on the stats pages and through
            // stat 4.
            max_speed = max_speed * conversion_factor;
            String max_speed_str = "";
            if (max_speed < 100) {
                max_speed_str = Util.round(max_speed, 1);
            } else {
                max_speed_str = "" + (int) max_speed;
            }

            max_speed_stat.setText(max_speed_str);
            max_speed_stat2.setText(max_speed_str);

            views = getStatViews(4);
            for (int i = 0; i < views.length; i++) {
                views[i].setText(max_speed_str);
                views[i].invalidate();
            }

            // Fastest pace uses the converted maximum speed, so a maximum of 15 gives 240 seconds.
            pace = (int) ((1 / max_speed) * 3600);
            pace_str = Util.formatShortTime(pace);

            views = getStatViews(7);
            for (int i = 0; i < views.length; i++) {
                views[i].setText(pace_str);
                views[i].invalidate();
            }

            views = getStatViews(8);
            // Start elevation (stat 8) comes from the service's first altitude and finish
            // elevation (stat 9) from the current one. Both are rounded after unit conversion.
            int start_elevation_in_selected_units = (int) Math.round(original_altitude * elevation_conversion_factor);
            for (int i = 0; i < views.length; i++) {
                views[i].setText("" + start_elevation_in_selected_units);
                views[i].invalidate();
            }

            int finish_elevation_in_selected_units = (int) Math.round(altitude * elevation_conversion_factor);
            views = getStatViews(9);
            for (int i = 0; i < views.length; i++) {
                views[i].setText("" + finish_elevation_in_selected_units);
                views[i].invalidate();
            }

            // The gain is the difference of the two rounded values, so 120 and 135 give 15.
            views = getStatViews(10);
            // both elevations are already in the selected units
            int elevation_gain_loss_in_selected_units = finish_elevation_in_selected_units - start_elevation_in_selected_units;
            for (int i = 0; i < views.length; i++) {
                views[i].setText("" + elevation_gain_loss_in_selected_units);
                views[i].invalidate();
            }

            views = getStatViews(11);
            // Ascent and descent are rounded after conversion and shown as whole numbers.
            ascent = Math.round((ascent) * elevation_conversion_factor);
            for (int i = 0; i < views.length; i++) {
                views[i].setText("" + (int) ascent);
                views[i].invalidate();
            }
            views = getStatViews(12);
            descent = Math.round((descent) * elevation_conversion_factor);
            for (int i = 0; i < views.length; i++) {
                views[i].setText("" + (int) descent);
                views[i].invalidate();
            }

            // A calorie value of -1 means none is available. In that case both calorie stats keep
            // their old text, as they also do while paused.
            if ((!paused) && (calories != -1)) {
                views = getStatViews(13);
                for (int i = 0; i < views.length; i++) {
                    views[i].setText("" + calories);
                    views[i].invalidate();
                }

                views = getStatViews(14);
                for (int i = 0; i < views.length; i++) {
                    views[i].setText("" + calories_per_hour);
                    views[i].invalidate();
                }
            }

            TextView course = (TextView) findViewById(R.id.course);
            TextView course1 = (TextView) findViewById(R.id.course);
            // The course letter comes from 360 minus the bearing, split into 22.5-degree steps.
            // For example, bearing 10 gives angle 350 and position 15.56. The fraction above 0.5
            // raises that to 16.56, which is past 15 and wraps to 0, which is N.
            double angle = 360 - compass_bearing;
            double position = angle / 22.5;
            if (position - ((int) position) > 0.5) {
                position = position + 1;
            }
            if (position > 15) {
                position = 0;
            }
            course.setText(course_identifiers[(int) position]);
            course1.setText(course_identifiers[(int) position]);
        }
    }

    /**
     * Compass sensor handler: the maps get the raw bearing, while the needle is given the negated
     * bearing.
     */
    @Override
    public void updateBearing(float bearing) {
        if (map1 != null) {
            map1.updateBearing(bearing);
            map2.updateBearing(bearing);
            setCompassBearing(0 - bearing);
        }
    }

    /**
     * During a track, leaving the screen stops map recentring; onResume turns it back on when the
     * service is bound.
     */
    @Override
    public void onPause() {
        if (tracking) {
            updateMap = false;
        }
        super.onPause();
    }

    /**
     * Stores the new intent so onResume reads its extras, such as __stop_from_widget, instead of
     * those of the original launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    /**
     * Resyncs with the service each time the screen returns. The branches are checked in order and
     * each returns after super.onResume: widget stop to review, already reviewed, reattach to a
     * running track, widget acquiring, idle, paused, auto-paused and running.
     */
    @Override
    public void onResume() {
        // A local copy read from the current intent, which onNewIntent may have replaced; it
        // shadows the field set in onCreate.
        boolean stop_from_widget = getIntent().getBooleanExtra("__stop_from_widget", false);

        // When the service hasn't connected yet, none of this runs, and onServiceConnected covers
        // the same cases once it does.
        if (outfrontBackgroundService != null) {
            updateMap = true;
            if (centering) {
                centreMap();
            }

            try {
                // Opens the review only once, guarded by the static flag, with the ids carried by
                // the widget's intent.
                if (stop_from_widget && !stopped_from_widget) {
                    stopped_from_widget = true;
                    Log.v("OutFront", "Tracking: onResume - Showing result");
                    Intent i = new Intent(this, Explore.class);
                    i.putExtra("__standalone", true);

                    int explore_id = getIntent().getIntExtra("__id", -1);
                    int track_id = getIntent().getIntExtra("__track_id", -1);

                    i.putExtra("__id", explore_id);
                    i.putExtra("__track_id", track_id);


                    boolean _public = false;
                    if (outfrontBackgroundService.getActivityStatus().equals("online_public")) {
                        _public = true;
                    }

                    i.putExtra("__public", _public);
                    i.putExtra("__paused_time", (int) paused_time);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(i, REVIEW_RESULT);
                    super.onResume();
                    return;
                }

                if (stopped_from_widget) {
                    super.onResume();
                    return;
                }

                // Only fine location permission is checked here, while hasLocationPermission asks
                // for background location on Android 10 and later.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    outfrontBackgroundService.startMonitoringLocation();
                }

                outfrontBackgroundService.startMonitoringHeartRate();

                // A running track that this screen isn't showing yet is reattached, for example
                // after the screen was recreated.
                int track_id = outfrontBackgroundService.isTracking();
                if (track_id != -1 && !tracking) {
                    // This means that we haven't stopped tracking since last time we were in this activity
                    Log.v("OutFront", "Continue tracking");
                    continueTracking(track_id);
                    super.onResume();
                    return;
                } else if (outfrontBackgroundService.isAcquiringForTrackFromWidget()) {
                    showCancel();
                    hideStart();
                    showCourse(true);
                    super.onResume();
                    return;
                } else if (!tracking && !outfrontBackgroundService.isAcquiringForTrackFromWidget()) {
                    // we're not tracking and we don't need to get GPS
                    hideCancel();
                    // Idle: the start button and route chooser come back.
                    showCourse(false);
                    showStart();
                    super.onResume();
                    return;
                } else if (outfrontBackgroundService.getPaused()) {
                    // if the track is paused, show the resume button instead of the stop button
                    paused = true;
                    // Paused track: the resume button replaces the stop button.
                    status_value.setText(getResources().getString(R.string.paused));
                    showResume();
                    hideStop();
                    super.onResume();
                    return;
                } else if (outfrontBackgroundService.getAutoPaused()) {
                    // An auto-paused track keeps whatever status text updateLocation or paused
                    // last set.
                    super.onResume();
                    return;
                } else if (tracking) {
                    // if the track is running, show the stop button instead of the resume button
                    paused_time = outfrontBackgroundService.getPausedTime();
                    // Running track: the paused seconds are reloaded for tick and the stop button
                    // is shown.
                    paused = false;
                    if (!outfrontBackgroundService.getAutoPaused()) {
                        status_value.setText(getResources().getString(R.string.tracking));
                    }
                    hideResume();
                    showStop();
                    super.onResume();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached when the service isn't connected or one of the branches threw.
        super.onResume();
    }

    // the views showing stat "index": both copies in the large and the two small scrollers, plus the stats pages
    public TextView[] getStatViews(int index) {
        // Each list holds two copies, so the second copy of a stat sits half the list further on:
        // with 32 entries, stat 5 is at 5 and 21. Stats that also have a row on the stats pages
        // (1, 2, 3, 5, 7, 9 and 13) get those two views added.
        TextView large1 = large_stats.get(index);
        TextView large2 = large_stats.get(large_stats.size() / 2 + index);
        TextView small1 = small_stats1.get(index);
        TextView small1_2 = small_stats1.get(small_stats1.size() / 2 + index);
        TextView small2 = small_stats2.get(index);
        TextView small2_2 = small_stats2.get(small_stats2.size() / 2 + index);
        if (index == 2) {
            return new TextView[]{large1, large2, small1, small1_2, small2, small2_2, speed_stat, speed_stat2};
        }
        if (index == 3) {
            return new TextView[]{large1, large2, small1, small1_2, small2, small2_2, avg_speed_stat, avg_speed_stat2};
        }
        if (index == 5) {
            return new TextView[]{large1, large2, small1, small1_2, small2, small2_2, pace_stat, pace_stat2};
        }
        if (index == 7) {
            return new TextView[]{large1, large2, small1, small1_2, small2, small2_2, fastest_pace_stat, fastest_pace_stat2};
        }
        if (index == 13) {
            return new TextView[]{large1, large2, small1, small1_2, small2, small2_2, calories_stat, calories_stat2};
        }
        if (index == 9) {
            return new TextView[]{large1, large2, small1, small1_2, small2, small2_2, elevation_stat, elevation_stat2};
        }
        if (index == 1) {
            return new TextView[]{large1, large2, small1, small1_2, small2, small2_2, distance_stat, distance_stat2};
        }
        // Other indices, such as 0, 4 or 15, update only the scroller copies.
        return new TextView[]{large1, large2, small1, small1_2, small2, small2_2};
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Lists the popular activity types first, lowercased with underscores, then adds any standard
     * types not already present. They are offered in a single-choice dialog with the current type
     * checked.
     */
    public void changeActivityType(View v) {
        OutFrontApp application = (OutFrontApp) getApplication();
        ArrayList<String> popular_activities = application.getDatabase().getPopularActivities();
        ArrayList<String> activity_types = new ArrayList<String>();
        for (int i = 0; i < popular_activities.size(); i++) {
            activity_types.add(popular_activities.get(i).toLowerCase().replaceAll(" ", "_"));
        }
        String standard_activity_types[] = getResources().getStringArray(R.array.activities);
        for (int i = 0; i < standard_activity_types.length; i++) {
            String t = standard_activity_types[i];
            if (!activity_types.contains(t)) {
                activity_types.add(t);
            }
        }
        final String[] values = activity_types.toArray(new String[standard_activity_types.length]);
        final String[] display_list = Util.createLocalizedArrayFromArray(this, values);

        // Stays at values.length when the current type isn't in the list.
        int current_position = values.length;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(activity_type)) {
                current_position = i;
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(display_list, current_position, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                setActivityType(values[item]);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Offers the statuses from resources, localised for display. A choice goes through setStatus,
     * which may refuse values other than offline.
     */
    public void changeActivityStatus(View v) {
        // make a list dialog to choose from
        final String[] values = getResources().getStringArray(R.array.track_statuses);
        final String[] display_list = Util.createLocalizedArrayFromArray(this, values);

        int current_position = values.length;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(activity_status)) {
                current_position = i;
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(display_list, current_position, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                setStatus(values[item]);
            }
        });
        builder.show();
    }

    /**
     * The answer comes back through textPromptReturned, which calls setTags.
     */
    public void changeActivityTags(View v) {
        Util.showTextPromptDialog(this, "Add tags", activity_tags, "OK", false,false);
    }

    @Override
    public void textPromptReturned(String text) {
        setTags(text);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The stat rows on the stats pages are shown in portrait and hidden in landscape.
        showStats(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Shows or hides the speed row, the distance row and, on tall screens, the extended stat rows
     * on both stats pages. Returns early when the stats page doesn't exist, as in the logged-out
     * layout.
     */
    public void showStats(boolean show) {
        if (tracking_stats_page == null) {
            return;
        }
        LinearLayout speed_row = (LinearLayout) tracking_stats_page.findViewById(R.id.speed_row);
        LinearLayout extended_stats_row1 = (LinearLayout) tracking_stats_page.findViewById(R.id.extended_stats_row1);
        LinearLayout extended_stats_row1_2 = (LinearLayout) tracking_stats_page2.findViewById(R.id.extended_stats_row1);
        LinearLayout distance_row = (LinearLayout) tracking_stats_page.findViewById(R.id.distance_row);
        LinearLayout speed_row2 = (LinearLayout) tracking_stats_page2.findViewById(R.id.speed_row);
        LinearLayout extended_stats_row2 = (LinearLayout) tracking_stats_page.findViewById(R.id.extended_stats_row2);
        LinearLayout extended_stats_row2_2 = (LinearLayout) tracking_stats_page2.findViewById(R.id.extended_stats_row2);
        LinearLayout distance_row2 = (LinearLayout) tracking_stats_page2.findViewById(R.id.distance_row);
        if (show) {
            speed_row.setVisibility(View.VISIBLE);
            // The extended rows are touched only when show_extended_stats is set; otherwise
            // onCreate has already hidden them, and nothing here shows them again.
            if (show_extended_stats) {
                extended_stats_row1.setVisibility(View.VISIBLE);
                extended_stats_row1_2.setVisibility(View.VISIBLE);
            }
            distance_row.setVisibility(View.VISIBLE);

            speed_row2.setVisibility(View.VISIBLE);
            if (show_extended_stats) {
                extended_stats_row2.setVisibility(View.VISIBLE);
                extended_stats_row2_2.setVisibility(View.VISIBLE);
            }
            distance_row2.setVisibility(View.VISIBLE);
        } else {
            speed_row.setVisibility(View.GONE);
            if (show_extended_stats) {
                extended_stats_row1.setVisibility(View.GONE);
                extended_stats_row1_2.setVisibility(View.GONE);
            }
            distance_row.setVisibility(View.GONE);

            speed_row2.setVisibility(View.GONE);
            if (show_extended_stats) {
                extended_stats_row2.setVisibility(View.GONE);
                extended_stats_row2_2.setVisibility(View.GONE);
            }
            distance_row2.setVisibility(View.GONE);
        }
        speed_row.invalidate();
        if (show_extended_stats) {
            extended_stats_row1.invalidate();
            extended_stats_row1_2.invalidate();
        }
        distance_row.invalidate();

        speed_row2.invalidate();
        if (show_extended_stats) {
            extended_stats_row2.invalidate();
            extended_stats_row2_2.invalidate();
        }
        distance_row2.invalidate();
    }

    /**
     * Shows the map types with thumbnails. Picking street, satellite, opencyclemap or
     * osmoutdoormap when the application says an upgrade is possible opens the upgrade dialog
     * instead of switching.
     */
    public void toggleMap(View view) {
        final String[] map_type_names = getResources().getStringArray(R.array.map_types);
        IconArrayAdapter.NameIconTuple[] standard_items = new IconArrayAdapter.NameIconTuple[map_type_names.length];
        for (int i = 0; i < map_type_names.length; i++) {
            IconArrayAdapter.NameIconTuple t = new IconArrayAdapter.NameIconTuple();
            t.name = Util.getFriendlyMapType(this, map_type_names[i]);
            // Thumbnail resources are named map_thumb_ followed by the type key.
            t.icon = ContextCompat.getDrawable(this, getResources().getIdentifier("map_thumb_" + map_type_names[i], "drawable", getPackageName()));
            standard_items[i] = t;
        }

        MapTypeArrayAdapter adapter = new MapTypeArrayAdapter(this, standard_items);

        int current_position = map_type_names.length;
        for (int i = 0; i < map_type_names.length; i++) {
            if (map_type_names[i].equals(map_type)) {
                current_position = i;
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(adapter, current_position, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String selected_map_type = map_type_names[item];

                OutFrontApp application = (OutFrontApp) getApplication();
                // The same premium check that onCreate uses to reset a saved premium type to osm.
                if ((selected_map_type.equals("street") || selected_map_type.equals("satellite") || selected_map_type.equals("opencyclemap") || selected_map_type.equals("osmoutdoormap")) && application.canUpgrade()) {
                    String fm = Util.getFriendlyMapType(Tracking.this, selected_map_type);
                    dialog.dismiss();
                    Util.showUpgradeMapsDialog(Tracking.this, selected_map_type, fm);
                } else {
                    // The chosen type is kept only in this field and on the maps; it isn't written
                    // to preferences here.
                    map_type = selected_map_type;
                    map1.setMapType(map_type);
                    map2.setMapType(map_type);
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * rotating means course-up: the maps turn to last_point_direction, the last bearing reported
     * at speed. Its starting value comes from the MapOrientation preference in onCreate.
     */
    boolean rotating = false;
    double last_point_direction = 0;

    /**
     * Course-up can only be switched on during a track; outside one, this always resets both maps
     * and the dial to north-up.
     */
    public void toggleCompass(View view) {
        if (tracking) {
            rotating = !rotating;
            if (rotating) {
                map1.setOrientation((float) last_point_direction);
                map2.setOrientation((float) last_point_direction);
                setCompassOrientation((float) last_point_direction);
            } else {
                map1.resetOrientation();
                map2.resetOrientation();
                setCompassOrientation(0);
            }
        } else {
            map1.resetOrientation();
            map2.resetOrientation();
            setCompassOrientation(0);
        }
    }

    /**
     * centering keeps the maps following the user. Dragging a map (mapMoved) turns it off, and
     * centreOnMe toggles it, swapping the button icons on both pages.
     */
    boolean centering = true;
    ImageView centre_on_me1;
    ImageView centre_on_me2;

    public void centreOnMe(View v) {
        centering = !centering;
        if (centering) {
            centreMap();
            centre_on_me1.setImageResource(R.drawable.centre_on);
            centre_on_me2.setImageResource(R.drawable.centre_on);

            // Turning centring back on also restores the orientation: course-up if rotating,
            // otherwise north at 0.
            if (rotating) {
                map1.setOrientation((float) last_point_direction);
                map2.setOrientation((float) last_point_direction);
                setCompassOrientation((float) last_point_direction);
            } else {
                map1.setOrientation(0);
                map2.setOrientation(0);
                setCompassOrientation(0);
            }
        } else {
            centre_on_me1.setImageResource(R.drawable.centre);
            centre_on_me2.setImageResource(R.drawable.centre);
        }
    }

    @Override
    public void mapTouched() {

    }

    @Override
    public void mapReady() {

    }

    @Override
    public void mapMoved() {
        centering = false;
        centre_on_me1.setImageResource(R.drawable.centre);
        centre_on_me2.setImageResource(R.drawable.centre);
    }

    @Override
    public void mapReleased() {

    }

    /**
     * Keeps the two map copies and the compass dial in step when the user rotates one of the maps.
     */
    @Override
    public void orientationChanged(Map map) {
        float orientation = map.getMapOrientation();

        if (map == map1) {
            map2.setOrientation(orientation);
        } else if (map == map2) {
            map1.setOrientation(orientation);
        }

        setCompassOrientation(orientation);
    }

    /**
     * The last bearing given to setCompassBearing; it is reapplied whenever the dial rotates.
     */
    float last_compass_bearing = 0;

    /**
     * Rotates the dial image about its centre on both pages, with the pivot measured on the first
     * page's dial. It then redraws the needle against the new orientation.
     */
    public void setCompassOrientation(float orientation) {
        ImageView iv1 = (ImageView) tracking_map_page1.findViewById(R.id.compass_dial);
        ImageView iv2 = (ImageView) tracking_map_page2.findViewById(R.id.compass_dial);
        Matrix matrix = new Matrix();

        matrix.postRotate(orientation, iv1.getWidth() / 2, iv1.getHeight() / 2);

        iv1.setImageMatrix(matrix);
        iv2.setImageMatrix(matrix);

        iv1.setImageDrawable(getDrawable(R.drawable.compass_dial));
        iv2.setImageDrawable(getDrawable(R.drawable.compass_dial));

        setCompassBearing();
    }

    public void setCompassBearing() {
        setCompassBearing(last_compass_bearing);
    }

    public void setCompassBearing(float bearing) {
        last_compass_bearing = bearing;

        float orientation = map1.getMapOrientation();
        // The needle angle is the bearing plus the map's orientation. For example, a sensor
        // bearing of 30 arrives here as -30 from updateBearing, and with the map turned by 10 the
        // needle is drawn at -20.
        float bearing_vs_orientation = bearing + orientation;

        ImageView iv1 = (ImageView) tracking_map_page1.findViewById(R.id.compass_needle);
        ImageView iv2 = (ImageView) tracking_map_page2.findViewById(R.id.compass_needle);

        // The needle is made visible only on devices that have a magnetometer.
        if (sensorMag != null) {
            iv1.setVisibility(View.VISIBLE);
            iv2.setVisibility(View.VISIBLE);
        }

        Matrix matrix = new Matrix();

        matrix.postRotate(bearing_vs_orientation, iv1.getWidth() / 2, iv1.getHeight() / 2);

        iv1.setImageMatrix(matrix);
        iv2.setImageMatrix(matrix);

        iv1.setImageDrawable(getDrawable(R.drawable.compass_needle));
        iv2.setImageDrawable(getDrawable(R.drawable.compass_needle));
    }

    /**
     * The last position given to centreMap, used for recentring and for the map-layer request in
     * tick.
     */
    double lat;
    double lng;

    public void centreMap(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
        // When not following the user, only the current-location marker moves.
        if (!centering) {
            if (map1 != null) {
                map1.updateCurrentLocation(lat, lng);
                map2.updateCurrentLocation(lat, lng);
            }
            return;
        }

        centreMap();
    }

    /**
     * Does nothing while updateMap is off, which happens when the screen is left during a track.
     * The compass flag tells the maps whether a magnetometer exists.
     */
    public void centreMap() {
        if (!updateMap) {
            return;
        }
        if (map1 != null) {
            boolean compass = (sensorMag != null);
            map1.centreOn(lat, lng, true, compass);
            map2.centreOn(lat, lng, true, compass);
        }
    }

    boolean updateMap = true;

    /**
     * Turning updates back on recentres the maps at once.
     */
    public void setUpdateMap(boolean update) {
        this.updateMap = update;
        if (update) {
            centreMap();
        }
    }

    /**
     * Draws a list of route points on both maps, replacing any route already shown.
     */
    public void loadRoute(ArrayList<RouteLocation> locations) {
        if (route_onscreen) {
            map1.removeRoute();
            map2.removeRoute();
        }
        route_onscreen = true;
        map1.addRoute(locations);
        map2.addRoute(locations);
    }

    /**
     * Starts loading a stored activity's points for use as a route. The progress bar stays up
     * until ActivityLoadedProcess draws the route.
     */
    public void loadRouteFromActivity(MMTActivity activity) {

        loading_route = true;
        showRouteProgressBar(true);

        if (route_onscreen) {
            map1.removeRoute();
            map2.removeRoute();
        }

        localActivityLoader = new LocalActivityLoader(Tracking.this, activity, false, outfrontBackgroundService);
    }

    /**
     * Once loading ends, the route label changes to the change text.
     */
    public void showRouteProgressBar(boolean show) {
        LinearLayout cc = (LinearLayout) findViewById(R.id.route_content);
        ProgressBar pb = (ProgressBar) findViewById(R.id.route_progress);
        if (show) {
            pb.setVisibility(View.VISIBLE);
            cc.setVisibility(View.GONE);
        } else {
            pb.setVisibility(View.GONE);
            cc.setVisibility(View.VISIBLE);

            TextView route_label = (TextView) findViewById(R.id.route_label);
            route_label.setText(getResources().getText(R.string.change));
        }
    }

    @Override
    public void activityLoadCancelled() {

    }

    /**
     * Loader callback. Because the drawing touches views, it is posted to the main-thread handler.
     */
    @Override
    public void activityLoaded(MMTActivity a) {
        Log.v("OutFront", "Actvity loaded");
        route_activity = a;

        ActivityLoadedProcess alp = new ActivityLoadedProcess();
        activityLoadedHandler.post(alp);
    }

    /**
     * Draws the loaded activity either as a route, when loadRouteFromActivity or a Routes result
     * set loading_route, or as the track being continued. For a continued track it replays the
     * service's current values through updateLocation with accuracy 1, below the cut-off of 50, so
     * every stat fills in at once.
     */
    class ActivityLoadedProcess implements Runnable {
        public void run() {
            if (loading_route) {
                showRouteProgressBar(false);
                showRoute();
                loading_route = false;
            } else {
                showExistingTrack();
                try {
                    updateLocation(outfrontBackgroundService.getLatitude(), outfrontBackgroundService.getLongitude(), outfrontBackgroundService.getAltitude(), outfrontBackgroundService.getFirstAltitude(), 1, outfrontBackgroundService.getTimestamp(), outfrontBackgroundService.getDistance(), outfrontBackgroundService.getSpeed(), outfrontBackgroundService.getTopSpeed(), outfrontBackgroundService.getAscent(), outfrontBackgroundService.getDescent(), outfrontBackgroundService.getDirection(), outfrontBackgroundService.getCalories(), outfrontBackgroundService.getCaloriesPerHour(), false, false, outfrontBackgroundService.getPausedTime(), outfrontBackgroundService.getMoving());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws the loaded points as a route on both maps.
     */
    public void showRoute() {
        route_onscreen = true;
        map1.addRouteFromTrack(route_activity.locations, true);
        map2.addRouteFromTrack(route_activity.locations, true);
    }

    /**
     * Centres on the last recorded point, reveals the maps and draws the recorded path. Setting
     * the start-marker flag keeps updateLocation from adding another marker.
     */
    public void showExistingTrack() {
        if (route_activity.locations.size() > 0) {
            centreMap(route_activity.locations.get(route_activity.locations.size() - 1).lat, route_activity.locations.get(route_activity.locations.size() - 1).lng);
        }

        map1.setVisibility(View.VISIBLE);
        map2.setVisibility(View.VISIBLE);
        checkerboard1.setVisibility(View.INVISIBLE);
        checkerboard2.setVisibility(View.INVISIBLE);

        status_value.setText(getResources().getString(R.string.tracking));

        map1.addExistingTrack(route_activity.locations);
        map2.addExistingTrack(route_activity.locations);

        added_start_marker = true;
    }

    /**
     * Ignored while a route is still loading; Routes returns through onActivityResult with
     * ROUTES_RESULT.
     */
    public void chooseRoute(View v) {
        if (loading_route) {
            return;
        }
        Intent intent = new Intent(this, Routes.class);
        intent.putExtra("__passed_from_tracking", true);
        startActivityForResult(intent, ROUTES_RESULT);
    }

    /**
     * Static, so one receiver is shared by all instances of this screen; requesters register and
     * unregister with it.
     */
    static APIRequestReturnedReceiver apiRequestReturnedReceiver;

    public void registerForAPICalls() {
        if (apiRequestReturnedReceiver == null) {
            apiRequestReturnedReceiver = new APIRequestReturnedReceiver(getClass());
        }
        // Registers this screen as a requester each time the service connects.
        apiRequestReturnedReceiver.registerRequester(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valrenia.outfrontfree.apicall.returned");
        filter.addAction("com.valrenia.outfrontfree.apicall.failed");

        // On Android 8 and later the receiver is registered as not exported, for the returned and
        // failed actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(apiRequestReturnedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(apiRequestReturnedReceiver, filter);
        }
    }

    /**
     * Called on disconnect and in onDestroy. The first call clears the static field, so a later
     * call finds it null and skips the unregistering.
     */
    public void unregisterForAPICalls() {
        if (apiRequestReturnedReceiver != null) {
            apiRequestReturnedReceiver.unregisterRequester(this);
            unregisterReceiver(apiRequestReturnedReceiver);
        }
        apiRequestReturnedReceiver = null;
    }

    /**
     * This instance's toString serves as the requester id that replies are matched against.
     */
    @Override
    public String getAPIRequestId() {
        return this.toString();
    }

    /**
     * Throttle for the map-layer request in tick: a request is in flight while requesting_data is
     * set, and last_data_received holds the seconds timestamp of the last reply.
     */
    boolean requesting_data = false;
    double last_data_received = 0;

    @Override
    public void callFailed(String original_request_id) {
        requesting_data = false;
    }

    @Override
    public void callUnauthorised(String original_request_id) {

    }

    /**
     * Reads the reply body from the service by request id. A null or unreadable reply returns
     * early without touching the throttle fields.
     */
    @Override
    public void callReturned(String original_request_id, String request_id) {
        String search_result_str;
        try {
            search_result_str = outfrontBackgroundService.getAPIRequestReply(request_id);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (search_result_str == null) {
            return;
        }
        try {
            JSONObject search_result = new JSONObject(search_result_str);
            // Only active_followers is read. A non-empty array highlights the activity-map
            // buttons, and an empty one restores the normal icon.
            final JSONArray followers = search_result.getJSONArray("active_followers");

            runOnUiThread(new Runnable() {
                public void run() {
                    highlightActivityMap(followers.length() > 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The timer is reset even when parsing fails, so the next request waits another 60
        // seconds.
        last_data_received = System.currentTimeMillis() / 1000.0;
        requesting_data = false;
    }

    private void highlightActivityMap(boolean highlight) {
        ImageView iv1 = (ImageView) tracking_map_page1.findViewById(R.id.activity_map);
        ImageView iv2 = (ImageView) tracking_map_page2.findViewById(R.id.activity_map);
        if (highlight) {
            iv1.setImageResource(R.drawable.activity_map_tracking_highlighted);
            iv2.setImageResource(R.drawable.activity_map_tracking_highlighted);
        } else {
            iv1.setImageResource(R.drawable.activity_map_tracking);
            iv2.setImageResource(R.drawable.activity_map_tracking);
        }
    }

    /**
     * Heart-rate broadcast handler; writes the current, maximum and average bpm to both heart-rate
     * pages.
     */
    @Override
    public void updateHR(int hr, int max_hr, int avg_hr) {
        TextView hr_value1 = (TextView) tracking_hr_page1.findViewById(R.id.hr_value);
        TextView hr_value2 = (TextView) tracking_hr_page2.findViewById(R.id.hr_value);

        hr_value1.setText("" + hr);
        hr_value2.setText("" + hr);

        TextView max_hr_value1 = (TextView) tracking_hr_page1.findViewById(R.id.max_hr_value);
        TextView max_hr_value2 = (TextView) tracking_hr_page2.findViewById(R.id.max_hr_value);

        max_hr_value1.setText("" + max_hr);
        max_hr_value2.setText("" + max_hr);

        TextView avg_hr_value1 = (TextView) tracking_hr_page1.findViewById(R.id.avg_hr_value);
        TextView avg_hr_value2 = (TextView) tracking_hr_page2.findViewById(R.id.avg_hr_value);

        avg_hr_value1.setText("" + avg_hr);
        avg_hr_value2.setText("" + avg_hr);
    }

    /**
     * Saves each scroller's current page so onCreate can reopen them. In the logged-out layout,
     * where the scrollers don't exist, it skips everything, including super.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (page_scroller == null) {
            return; // hasn't actually been created yet
        }
        savedInstanceState.putInt("page_scroller_page", page_scroller.current_page);
        savedInstanceState.putInt("large_stats_scroller_page", large_stats_scroller.current_page);
        savedInstanceState.putInt("small_stats_scroller1_page", small_stats_scroller1.current_page);
        savedInstanceState.putInt("small_stats_scroller2_page", small_stats_scroller2.current_page);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Passed to the service on pause and resume.
     */
    boolean make_sound = true;

    /**
     * Builds the screen. A logged-out user gets only a login button. Otherwise it restores the
     * scroller pages, builds two copies of every page and stat view, and applies the type, status
     * and tags from the intent or preferences. It then binds the service, registers the receivers,
     * shows a GPS-disabled dialog when needed, loads any passed route and reads the map
     * orientation preference.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The package-named preferences file, opened with MODE_MULTI_PROCESS.
        prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        String logged_in_screen_name = prefs.getString("ScreenName", null);
        // Adjusts the system bar appearance for the logged-out layout.
        if (logged_in_screen_name == null) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, decorView);
            windowInsetsController.setAppearanceLightNavigationBars(true);
            windowInsetsController.setAppearanceLightStatusBars(false);
            decorView.invalidate();
        }

        // sensorMag is null when the device has no magnetometer; the compass needle and the maps'
        // compass mode depend on it.
        SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorMag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        setContentView(R.layout.tracking);

        stop_from_widget = getIntent().getBooleanExtra("__stop_from_widget", false);

        // No screen name means no user is logged in. Only the login button shows and none of the
        // fields below get set, which is why many methods null-check their views.
        if (logged_in_screen_name == null) {
            FrameLayout login_button_container = (FrameLayout) findViewById(R.id.login_button);
            login_button_container.setVisibility(View.VISIBLE);
            return;
        }

        int select_screen_page_to_show = 0;
        int select_large_stats_page_to_show = 0;
        int select_small_stats_page1_to_show = 0;
        int select_small_stats_page2_to_show = 0;
        // Pages saved by onSaveInstanceState; a fresh start opens page 0 on every scroller.
        if (savedInstanceState != null) {
            select_screen_page_to_show = savedInstanceState.getInt("page_scroller_page");
            select_large_stats_page_to_show = savedInstanceState.getInt("large_stats_scroller_page");
            select_small_stats_page1_to_show = savedInstanceState.getInt("small_stats_scroller1_page");
            select_small_stats_page2_to_show = savedInstanceState.getInt("small_stats_scroller2_page");
        }

        stopwatch_invalidated = true;

        OutFrontApp application = (OutFrontApp) getApplication();
        Display display = getWindowManager().getDefaultDisplay();

        // the extended stats rows only fit on tall screens
        show_extended_stats = (display.getHeight() - Util.getStatusBarHeight(this)) >= 1848;

        // set up the stats to be displayed
        conversion_factor = Util.getConversionFactor(this);
        // These factors scale the service's distance, speed and elevation values into the user's
        // units; every displayed number goes through them.
        conversion_factor_not_nautical = Util.getConversionFactorNotNautical(this);
        elevation_conversion_factor = Util.getElevationConversionFactor(this);

        TextView status_label = (TextView) findViewById(R.id.status_label);
        status_label.setText(getResources().getString(R.string.status));
        // Shows acquiring until updateLocation sets ready, tracking or paused.
        status_value = (TextView) findViewById(R.id.status_value);
        status_value.setText(getResources().getString(R.string.acquiring));

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ArrayList<View> view_list = new ArrayList<View>();
        // ************** Page scroller *****************
        page_scroller = (PageScroller) findViewById(R.id.page_scroller);
        page_scroller.setCurrentScreen(select_screen_page_to_show);

        tracking_map_page1 = inflater.inflate(R.layout.tracking_map_page, null);
        map1 = (Map) tracking_map_page1.findViewById(R.id.map);
        map1.setListener(this);
        // Both maps start at zoom 17 with pinch controls.
        map1.getController().setZoom(17);
        map1.setMultiTouchControls(true);

        map_type = prefs.getString("Map", "osm");

        // A saved premium map type is reset to osm in preferences when the application says an
        // upgrade is possible.
        if ((map_type.equals("street") || map_type.equals("satellite") || map_type.equals("opencyclemap") || map_type.equals("osmoutdoormap")) && application.canUpgrade()) {
            SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS).edit();
            editor.putString("Map", "osm");
            editor.commit();
            map_type = "osm";
        }
        map1.setMapType(map_type);

        TextView text_view = (TextView) tracking_map_page1.findViewById(R.id.track_status_label);
        text_view.setText(getResources().getString(R.string.status));

        text_view = (TextView) tracking_map_page1.findViewById(R.id.track_tags_label);
        text_view.setText(getResources().getString(R.string.tags));
        view_list.add(tracking_map_page1);

        // ************** Stats *****************

        tracking_stats_page = inflater.inflate(R.layout.tracking_stats_page, null);

        centre_on_me1 = (ImageView) tracking_map_page1.findViewById(R.id.centre_on_me);

        checkerboard1 = tracking_map_page1.findViewById(R.id.checkerboard);
        // The tile is built once from map1 and kept in the static field.
        if (checkerboard_background1 == null) {
            checkerboard_background1 = Util.getLoadingTile(map1);
            checkerboard_background1.setTileModeX(Shader.TileMode.REPEAT);
            checkerboard_background1.setTileModeY(Shader.TileMode.REPEAT);
        }
        checkerboard1.setBackgroundDrawable(checkerboard_background1);

        speed_stat = (TextView) tracking_stats_page.findViewById(R.id.stats_speed_value);
        avg_speed_stat = (TextView) tracking_stats_page.findViewById(R.id.stats_avg_speed_value);
        max_speed_stat = (TextView) tracking_stats_page.findViewById(R.id.stats_max_speed_value);
        pace_stat = (TextView) tracking_stats_page.findViewById(R.id.stats_pace_value);
        fastest_pace_stat = (TextView) tracking_stats_page.findViewById(R.id.stats_fastest_pace_value);
        calories_stat = (TextView) tracking_stats_page.findViewById(R.id.stats_calories_value);
        elevation_stat = (TextView) tracking_stats_page.findViewById(R.id.stats_elevation_value);
        distance_stat = (TextView) tracking_stats_page.findViewById(R.id.stats_distance_value);

        text_view = (TextView) tracking_stats_page.findViewById(R.id.stats_speed_label);
        text_view.setText(getResources().getString(R.string.speed) + " (" + Util.getSpeedIdentifier(this) + ")");
        text_view = (TextView) tracking_stats_page.findViewById(R.id.stats_avg_speed_label);
        text_view.setText(getResources().getString(R.string.average_speed) + " (" + Util.getSpeedIdentifier(this) + ")");
        text_view = (TextView) tracking_stats_page.findViewById(R.id.stats_max_speed_label);
        text_view.setText(getResources().getString(R.string.maximum_speed) + " (" + Util.getSpeedIdentifier(this) + ")");
        text_view = (TextView) tracking_stats_page.findViewById(R.id.stats_pace_label);
        text_view.setText(getResources().getString(R.string.pace) + " / " + Util.getDistanceIdentifier(this));
        text_view = (TextView) tracking_stats_page.findViewById(R.id.stats_fastest_pace_label);
        text_view.setText(getResources().getString(R.string.fastest_pace) + " / " + Util.getDistanceIdentifier(this));
        text_view = (TextView) tracking_stats_page.findViewById(R.id.stats_calories_label);
        text_view.setText(getResources().getString(R.string.calories));
        text_view = (TextView) tracking_stats_page.findViewById(R.id.stats_elevation_label);
        text_view.setText(getResources().getString(R.string.elevation) + " (" + Util.getElevationIdentifier(this) + ")");
        text_view = (TextView) tracking_stats_page.findViewById(R.id.stats_distance_label);
        text_view.setText(getResources().getString(R.string.distance) + " (" + Util.getDistanceIdentifier(this) + ")");

        // On short screens the extended stat rows are hidden for the life of the screen.
        if (!show_extended_stats) {
            LinearLayout extended_stats_row1 = (LinearLayout) tracking_stats_page.findViewById(R.id.extended_stats_row1);
            extended_stats_row1.setVisibility(View.GONE);
            LinearLayout extended_stats_row2 = (LinearLayout) tracking_stats_page.findViewById(R.id.extended_stats_row2);
            extended_stats_row2.setVisibility(View.GONE);
        }

        view_list.add(tracking_stats_page);

        // ************** Heart rate *****************
        String hrm_address = prefs.getString("bluetoothHeartRadeAddr", null);
        // Heart-rate pages exist only when a heart-rate monitor address is saved. Without the
        // saved permission flag, a dialog offers to open settings section 13, which also closes
        // this screen.
        if (hrm_address != null) {
            boolean had_hr_permission = prefs.getBoolean("heart_rate_permission", false);
            if (!had_hr_permission) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LayoutInflater inflate = LayoutInflater.from(this);
                View dialog_content = inflate.inflate(R.layout.confirmation_dialog, null);
                Rect displayRectangle = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                dialog_content.setMinimumWidth((int) (displayRectangle.width() * 0.8f));
                dialog.setContentView(dialog_content);
                TextView message = (TextView) dialog_content.findViewById(R.id.message);
                message.setText(getResources().getString(R.string.hr_permission_required));
                Button ok = (Button) dialog_content.findViewById(R.id.ok);
                ok.setText(R.string.authorise);
                ok.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                        Intent i = new Intent(Tracking.this, SettingsSection.class);
                        i.putExtra("__settings_section", 13);
                        startActivity(i);
                        finish();
                    }
                });
                Button cancel = (Button) dialog_content.findViewById(R.id.cancel);
                cancel.setText(R.string.not_now);
                cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            tracking_hr_page1 = inflater.inflate(R.layout.tracking_hr_page, null);
            TextView hr_label = (TextView) tracking_hr_page1.findViewById(R.id.hr_label);
            hr_label.setText(getResources().getString(R.string.heart_rate) + " (" + getResources().getString(R.string.bpm) + ")");
            hr_label = (TextView) tracking_hr_page1.findViewById(R.id.max_hr_label);
            hr_label.setText(getResources().getString(R.string.maximum) + " (" + getResources().getString(R.string.bpm) + ")");
            hr_label = (TextView) tracking_hr_page1.findViewById(R.id.avg_hr_label);
            hr_label.setText(getResources().getString(R.string.average) + " (" + getResources().getString(R.string.bpm) + ")");
            view_list.add(tracking_hr_page1);
        }

        // ********** Second page ************
        tracking_map_page2 = inflater.inflate(R.layout.tracking_map_page, null);
        // The second copy of the map page mirrors the first, and the code keeps the two in step.
        map2 = (Map) tracking_map_page2.findViewById(R.id.map);
        map2.setListener(this);
        map2.getController().setZoom(17);
        map2.setMultiTouchControls(true);
        map2.setMapType(map_type);

        text_view = (TextView) tracking_map_page2.findViewById(R.id.track_status_label);
        text_view.setText(getResources().getString(R.string.status));

        text_view = (TextView) tracking_map_page2.findViewById(R.id.track_tags_label);
        text_view.setText(getResources().getString(R.string.tags));
        view_list.add(tracking_map_page2);

        // ************** Stats *****************
        tracking_stats_page2 = inflater.inflate(R.layout.tracking_stats_page, null);

        centre_on_me2 = (ImageView) tracking_map_page2.findViewById(R.id.centre_on_me);

        checkerboard2 = tracking_map_page2.findViewById(R.id.checkerboard);
        if (checkerboard_background2 == null) {
            checkerboard_background2 = Util.getLoadingTile(map2);
            checkerboard_background2.setTileModeX(Shader.TileMode.REPEAT);
            checkerboard_background2.setTileModeY(Shader.TileMode.REPEAT);
        }
        checkerboard2.setBackgroundDrawable(checkerboard_background2);

        speed_stat2 = (TextView) tracking_stats_page2.findViewById(R.id.stats_speed_value);
        avg_speed_stat2 = (TextView) tracking_stats_page2.findViewById(R.id.stats_avg_speed_value);
        max_speed_stat2 = (TextView) tracking_stats_page2.findViewById(R.id.stats_max_speed_value);
        pace_stat2 = (TextView) tracking_stats_page2.findViewById(R.id.stats_pace_value);
        fastest_pace_stat2 = (TextView) tracking_stats_page2.findViewById(R.id.stats_fastest_pace_value);
        calories_stat2 = (TextView) tracking_stats_page2.findViewById(R.id.stats_calories_value);
        elevation_stat2 = (TextView) tracking_stats_page2.findViewById(R.id.stats_elevation_value);
        distance_stat2 = (TextView) tracking_stats_page2.findViewById(R.id.stats_distance_value);

        text_view = (TextView) tracking_stats_page2.findViewById(R.id.stats_speed_label);
        text_view.setText(getResources().getString(R.string.speed) + " (" + Util.getSpeedIdentifier(this) + ")");
        text_view = (TextView) tracking_stats_page2.findViewById(R.id.stats_avg_speed_label);
        text_view.setText(getResources().getString(R.string.average_speed) + " (" + Util.getSpeedIdentifier(this) + ")");
        text_view = (TextView) tracking_stats_page2.findViewById(R.id.stats_max_speed_label);
        text_view.setText(getResources().getString(R.string.maximum_speed) + " (" + Util.getSpeedIdentifier(this) + ")");
        text_view = (TextView) tracking_stats_page2.findViewById(R.id.stats_pace_label);
        text_view.setText(getResources().getString(R.string.pace) + " / " + Util.getDistanceIdentifier(this));
        text_view = (TextView) tracking_stats_page2.findViewById(R.id.stats_fastest_pace_label);
        text_view.setText(getResources().getString(R.string.fastest_pace) + " / " + Util.getDistanceIdentifier(this));
        text_view = (TextView) tracking_stats_page2.findViewById(R.id.stats_calories_label);
        text_view.setText(getResources().getString(R.string.calories));
        text_view = (TextView) tracking_stats_page2.findViewById(R.id.stats_elevation_label);
        text_view.setText(getResources().getString(R.string.elevation) + " (" + Util.getElevationIdentifier(this) + ")");
        text_view = (TextView) tracking_stats_page2.findViewById(R.id.stats_distance_label);
        text_view.setText(getResources().getString(R.string.distance) + " (" + Util.getDistanceIdentifier(this) + ")");

        if (!show_extended_stats) {
            LinearLayout extended_stats_row1 = (LinearLayout) tracking_stats_page2.findViewById(R.id.extended_stats_row1);
            extended_stats_row1.setVisibility(View.GONE);
            LinearLayout extended_stats_row2 = (LinearLayout) tracking_stats_page2.findViewById(R.id.extended_stats_row2);
            extended_stats_row2.setVisibility(View.GONE);
        }

        view_list.add(tracking_stats_page2);

        // ************** Heart rate *****************
        if (hrm_address != null) {
            tracking_hr_page2 = inflater.inflate(R.layout.tracking_hr_page, null);
            TextView hr_label = (TextView) tracking_hr_page2.findViewById(R.id.hr_label);
            hr_label.setText(getResources().getString(R.string.heart_rate) + " (" + getResources().getString(R.string.bpm) + ")");
            hr_label = (TextView) tracking_hr_page2.findViewById(R.id.max_hr_label);
            hr_label.setText(getResources().getString(R.string.maximum) + " (" + getResources().getString(R.string.bpm) + ")");
            hr_label = (TextView) tracking_hr_page2.findViewById(R.id.avg_hr_label);
            hr_label.setText(getResources().getString(R.string.average) + " (" + getResources().getString(R.string.bpm) + ")");
            view_list.add(tracking_hr_page2);
        }

        // Pages are added in the order map, stats, heart rate, then the same again.
        page_scroller.addViews(view_list, true, false);

        // ************** The stats *****************
        labels = new String[16];
        // Sixteen stat labels, whose index is the stat index used by getStatViews and
        // updateLocation: 0 duration, 1 distance, 2 speed, 3 average speed, 4 maximum speed, 5
        // pace, 6 average pace, 7 fastest pace, 8 to 12 the elevations, 13 and 14 calories, 15
        // elapsed time.
        labels[0] = getResources().getString(R.string.activity_duration);
        labels[1] = getResources().getString(R.string.distance) + " (" + Util.getDistanceIdentifier(this) + ")";
        labels[2] = getResources().getString(R.string.speed) + " (" + Util.getSpeedIdentifier(this) + ")";
        labels[3] = getResources().getString(R.string.average_speed) + " (" + Util.getSpeedIdentifier(this) + ")";
        labels[4] = getResources().getString(R.string.maximum_speed) + " (" + Util.getSpeedIdentifier(this) + ")";
        labels[5] = getResources().getString(R.string.pace) + " / " + Util.getDistanceIdentifier(this);
        labels[6] = getResources().getString(R.string.average_pace) + " / " + Util.getDistanceIdentifier(this);
        labels[7] = getResources().getString(R.string.fastest_pace) + " / " + Util.getDistanceIdentifier(this);
        labels[8] = getResources().getString(R.string.start_elevation) + " (" + Util.getElevationIdentifier(this) + ")";
        labels[9] = getResources().getString(R.string.finish_elevation) + " (" + Util.getElevationIdentifier(this) + ")";
        labels[10] = getResources().getString(R.string.elevation_gain) + " (" + Util.getElevationIdentifier(this) + ")";
        labels[11] = getResources().getString(R.string.total_ascent) + " (" + Util.getElevationIdentifier(this) + ")";
        labels[12] = getResources().getString(R.string.total_descent) + " (" + Util.getElevationIdentifier(this) + ")";
        labels[13] = getResources().getString(R.string.calories);
        labels[14] = getResources().getString(R.string.calories_per_hour);
        labels[15] = getResources().getString(R.string.elapsed_time);

        large_stats_scroller = (PageScroller) findViewById(R.id.large_stats_scroller);
        large_stats_scroller.setCurrentScreen(select_large_stats_page_to_show);
        large_stats = new ArrayList<TextView>();
        ArrayList<View> list = new ArrayList<View>();
        // the stats are added twice so the scroller can wrap around
        for (int j = 0; j < 2; j++) {
            for (int i = 0; i < labels.length; i += 1) {
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.large_stat, null);
                TextView tv = (TextView) view.findViewById(R.id.label);
                tv.setText(labels[i]);
                TextView stat = (TextView) view.findViewById(R.id.value);
                // Duration and elapsed time start at 00:00:00 and distance at 0.00; the other
                // stats stay blank until updated.
                if ((i == 0) || (i == 15)) {
                    stat.setText("00:00:00");
                }
                if (i == 1) {
                    stat.setText("0.00");
                }
                large_stats.add(stat);

                list.add(view);
            }
        }
        large_stats_scroller.addViews(list, true, false);

        // set the default display
        String default_display = prefs.getString("DefauDisplay", "speed");
        String[] default_tracking_displays = getResources().getStringArray(R.array.tracking_default_displays);
        // The default large stat is picked by its position in the tracking_default_displays array.
        // If the preference matches no entry, the restored or first page stays.
        for (int i = 0; i < default_tracking_displays.length; i++) {
            if (default_display.equals(default_tracking_displays[i])) {
                large_stats_scroller.setCurrentScreen(i);
                break;
            }
        }

        small_stats_scroller1 = (PageScroller) tracking_map_page1.findViewById(R.id.small_stats_scroller);
        small_stats_scroller1.setCurrentScreen(select_small_stats_page1_to_show);
        small_stats1 = new ArrayList<TextView>();
        ArrayList<View> list3 = new ArrayList<View>();
        for (int j = 0; j < 2; j++) {
            // Each small row pairs labels 2i and 2i + 1, so eight rows cover all 16 stats: row 0
            // holds duration and distance, and row 7 holds calories per hour and elapsed time.
            for (int i = 0; i < labels.length / 2; i++) {
                int k = i * 2;
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.small_stat, null);
                TextView tv = (TextView) view.findViewById(R.id.left_label);
                tv.setText(labels[k]);
                TextView stat1 = (TextView) view.findViewById(R.id.left_value);
                small_stats1.add(stat1);
                k++;
                tv = (TextView) view.findViewById(R.id.right_label);
                tv.setText(labels[k]);
                stat1 = (TextView) view.findViewById(R.id.right_value);
                small_stats1.add(stat1);
                list3.add(view);

                // Row 0 starts with duration 00:00:00 and distance 0.00, and row 7's right value,
                // the elapsed time, starts at 00:00:00.
                if (i == 0) {
                    stat1 = (TextView) view.findViewById(R.id.left_value);
                    stat1.setText("00:00:00");
                }
                if (i == 0) {
                    stat1 = (TextView) view.findViewById(R.id.right_value);
                    stat1.setText("0.00");
                }
                if (i == 7) {
                    stat1 = (TextView) view.findViewById(R.id.right_value);
                    stat1.setText("00:00:00");
                }
            }
        }
        small_stats_scroller1.addViews(list3, true, true);

        // The second map page's small scroller is built the same way.
        small_stats_scroller2 = (PageScroller) tracking_map_page2.findViewById(R.id.small_stats_scroller);
        small_stats_scroller2.setCurrentScreen(select_small_stats_page2_to_show);
        small_stats2 = new ArrayList<TextView>();
        ArrayList<View> list4 = new ArrayList<View>();
        for (int j = 0; j < 2; j++) {
            for (int i = 0; i < labels.length / 2; i++) {
                int k = i * 2;
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.small_stat, null);
                TextView tv = (TextView) view.findViewById(R.id.left_label);
                tv.setText(labels[k]);
                TextView stat1 = (TextView) view.findViewById(R.id.left_value);
                small_stats2.add(stat1);
                k++;
                tv = (TextView) view.findViewById(R.id.right_label);
                tv.setText(labels[k]);
                stat1 = (TextView) view.findViewById(R.id.right_value);
                small_stats2.add(stat1);
                list4.add(view);

                if (i == 0) {
                    stat1 = (TextView) view.findViewById(R.id.left_value);
                    stat1.setText("00:00:00");
                }
                if (i == 0) {
                    stat1 = (TextView) view.findViewById(R.id.right_value);
                    stat1.setText("0.00");
                }
                if (i == 7) {
                    stat1 = (TextView) view.findViewById(R.id.right_value);
                    stat1.setText("00:00:00");
                }
            }
        }
        small_stats_scroller2.addViews(list4, true, true);

        // The small stats stay hidden until hideStart shows them, when a start is pending or a
        // track is running.
        small_stats_scroller1.setVisibility(View.GONE);
        small_stats_scroller2.setVisibility(View.GONE);

        // Intent extras choose what the screen starts with: __route for a passed route,
        // __activity_route for a passed activity, and __public for a public activity type.
        boolean route = getIntent().getBooleanExtra("__route", false);

        // set up the activity type, status and tags from the intent, falling back to the defaults in the shared prefs
        String passed_activity_type = getIntent().getStringExtra("__activity_type");
        // A passed type has spaces turned into underscores and is lowercased before use.
        if (passed_activity_type != null) {
            passed_activity_type = passed_activity_type.replace(" ", "_");
            setActivityType(passed_activity_type.toLowerCase());
        } else {
            setActivityType(prefs.getString("DefaultActivity", "miscellaneous"));
        }

        // A passed route asks for online_public, subject to the live-tracking check in setStatus.
        if (route) {
            setStatus("online_public");
        } else {
            setStatus(prefs.getString("TrackStatus", "offline"));
        }
        String passed_tags = getIntent().getStringExtra("__tags");
        if (passed_tags != null) {
            setTags(passed_tags);
        } else {
            setTags(prefs.getString("DefaultTags", ""));
        }

        // The service is bound only after all views exist, because onServiceConnected may reattach
        // to a running track and update them.
        doBindService();

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // The screen on/off listener is registered as exported because those actions are sent by
        // the system.
        if (screenListener == null) {
            screenListener = new ScreenListener(this);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.registerReceiver(screenListener, screenStateFilter, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(screenListener, screenStateFilter);
        }

        // Location, bearing and heart-rate broadcasts arrive through receivers registered as not
        // exported on Android 8 and later, each pointed at this screen before it is registered.
        location_update_receiver = new LocationUpdateReceiver();
        location_update_receiver.setActivity(this);
        Log.v("OutFront", "onCreate in Tracking. registerReciever location_update_receiver");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(location_update_receiver, new IntentFilter("com.valrenia.outfrontfree.location.update"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(location_update_receiver, new IntentFilter("com.valrenia.outfrontfree.location.update"));
        }

        bearing_update_receiver = new BearingUpdateReceiver();
        bearing_update_receiver.setActivity(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(bearing_update_receiver, new IntentFilter("com.valrenia.outfrontfree.bearing.update"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(bearing_update_receiver, new IntentFilter("com.valrenia.outfrontfree.bearing.update"));
        }

        hr_update_receiver = new HRUpdateReceiver();
        hr_update_receiver.setActivity(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(hr_update_receiver, new IntentFilter("com.valrenia.outfrontfree.hr.update"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(hr_update_receiver, new IntentFilter("com.valrenia.outfrontfree.hr.update"));
        }

        // tell the user if GPS is disabled
        boolean gps_enabled = application.gpsEnabled();
        // Offers the location source settings when the application reports that GPS is disabled.
        if (!gps_enabled) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater layset = LayoutInflater.from(this);
            View dialog_content = layset.inflate(R.layout.message_dialog, null);
            dialog.setContentView(dialog_content);
            Rect displayRectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            dialog_content.setMinimumWidth((int) (displayRectangle.width() * 0.8f));
            TextView message = (TextView) dialog_content.findViewById(R.id.message);
            message.setText(getResources().getString(R.string.gps_disabled));
            Button ok = (Button) dialog_content.findViewById(R.id.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            dialog.show();
        }

        boolean activity_route = getIntent().getBooleanExtra("__activity_route", false);

        if (activity_route) {
            route_activity = application.getPassedActivity();
            if (route_activity != null) {
                // Points that are already loaded are drawn now; otherwise the loader fetches them
                // and ActivityLoadedProcess draws them.
                if (route_activity.locations_loaded) {
                    showRoute();
                } else {
                    loadRouteFromActivity(route_activity);
                }
            }
        }

        // The route points come from the application object and the route name from the intent.
        if (route) {
            ArrayList<RouteLocation> route_locations = application.getPassedRoute();
            loadRoute(route_locations);
            String route_name = getIntent().getStringExtra("__route_name");
            TextView route_label = (TextView) findViewById(R.id.route_label);
            route_label.setText(route_name);
        }

        showStats(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        // a public track passed in makes the track live if the user may track live
        boolean public_track = getIntent().getBooleanExtra("__public", false);
        // __public reuses the __activity_type extra, which is normalised the same way as above.
        String public_activity_type = getIntent().getStringExtra("__activity_type");
        if (public_track) {
            setActivityType(public_activity_type.replace(" ", "_").toLowerCase());
            // A public status needs live tracking. Without it, the upgrade prompt shows and the
            // status is set to offline.
            if (application.canTrackLive()) {
                setStatus("online_public");
            } else {
                Util.showConfirmationDialog(Tracking.this, getResources().getString(R.string.mmt_plus_dialog_upgrade), 11);
                setStatus("offline");
            }
        }

        // course_up makes the maps rotate with the direction of travel once a track is running.
        if (prefs.getString("MapOrientation", "north_up").equals("course_up")) {
            rotating = true;
        } else {
            rotating = false;
        }
        Log.v("OutFront", "rotating = " + rotating);
    }

    /**
     * Returns true only when the needed location permission is granted: background on Android 10
     * and later, fine otherwise. On Android 10 and later, activity recognition must be granted
     * too. Before the first prompt it shows an explanation dialog and returns false. Closing that
     * dialog marks the popup as shown and runs this check again, and that check requests the
     * permissions.
     */
    public boolean hasLocationPermission() {
        final OutFrontApp application = (OutFrontApp) getApplication();
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        }

        if (!application.hasShownLocationPopup() && (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater layset = LayoutInflater.from(this);
            View dialog_content = layset.inflate(R.layout.pre_location_access_dialog, null);
            dialog.setContentView(dialog_content);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    application.locationPopupShown();
                    hasLocationPermission();
                }
            });

            Rect displayRectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            dialog_content.setMinimumWidth((int) (displayRectangle.width() * 0.8f));

            Button ok = (Button) dialog_content.findViewById(R.id.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    application.locationPopupShown();
                    hasLocationPermission();
                    dialog.dismiss();
                }
            });
            dialog.show();

            // A false result means onServiceConnected won't start location monitoring now;
            // onResume starts it later once fine location is granted.
            return false;
        } else {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.v("OutFront", "checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) = " + checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION));
                    // Activity recognition is requested when it is missing, and location is
                    // treated as not ready until it is granted.
                    if (checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                        Log.v("OutFront", "Perm not granted for ACTIVITY_RECOGNITION");
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, ACTIVITY_RECOGNITION_REQUEST);
                        return false;
                    } else {
                        // activity recognition is allowed
                        Log.v("OutFront", "Perm granted for ACTIVITY_RECOGNITION");
                    }
                }

                return true;
            } else {
                // If fine location is granted but background isn't, only background is requested;
                // if fine location isn't granted, coarse and fine are requested together.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_REQUEST);
                    }
                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, FOREGROUND_LOCATION_REQUEST);
                }

                return false;
            }
        }
    }

    /**
     * Request codes for the permission requests; onRequestPermissionsResult acts on them.
     */
    public final static int ACTIVITY_RECOGNITION_REQUEST = 952;
    public final static int CAMERA_REQUEST = 953;
    public final static int STORAGE_REQUEST = 954;
    public final static int FOREGROUND_LOCATION_REQUEST = 955;
    public final static int BACKGROUND_LOCATION_REQUEST = 956;

    /**
     * Chains the permission flow. A denied foreground request is asked again, with an explanation
     * dialog first when the system says one should be shown. A granted one leads, on Android 10
     * and later, to a background-location dialog. A background result leads to the
     * activity-recognition request, and a granted camera permission retries takePhoto.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ACTIVITY_RECOGNITION_REQUEST && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Log.v("OutFront", "Perm denied");
            } else {
                Log.v("OutFront", "Perm allowed!");
            }
        }
        if (requestCode == FOREGROUND_LOCATION_REQUEST && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Whichever way the explanation dialog closes, foreground location is requested
                // again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    LayoutInflater layset = LayoutInflater.from(this);
                    View dialog_content = layset.inflate(R.layout.location_access_dialog, null);
                    dialog.setContentView(dialog_content);

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            ActivityCompat.requestPermissions(Tracking.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, FOREGROUND_LOCATION_REQUEST);
                        }
                    });

                    Rect displayRectangle = new Rect();
                    Window window = getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                    dialog_content.setMinimumWidth((int) (displayRectangle.width() * 0.8f));

                    Button ok = (Button) dialog_content.findViewById(R.id.ok);
                    ok.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(Tracking.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, FOREGROUND_LOCATION_REQUEST);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, FOREGROUND_LOCATION_REQUEST);
                }
            } else {
                // foreground-loc granted
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The dialog's OK button only dismisses it; the dismiss listener then requests
                    // background location.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        final Dialog dialog = new Dialog(this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        LayoutInflater layset = LayoutInflater.from(this);
                        View dialog_content = layset.inflate(R.layout.background_location_access_dialog, null);
                        dialog.setContentView(dialog_content);

                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                ActivityCompat.requestPermissions(Tracking.this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_REQUEST);
                            }
                        });

                        Rect displayRectangle = new Rect();
                        Window window = getWindow();
                        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                        dialog_content.setMinimumWidth((int) (displayRectangle.width() * 0.8f));

                        Button ok = (Button) dialog_content.findViewById(R.id.ok);
                        ok.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            }
        }
        // Runs whether background location was granted or not.
        if (requestCode == BACKGROUND_LOCATION_REQUEST) {
            if (checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                Log.v("OutFront", "Perm not granted for ACTIVITY_RECOGNITION!!!");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, ACTIVITY_RECOGNITION_REQUEST);
            }
        }

        // Looks for the camera entry by name among the results.
        if (requestCode == CAMERA_REQUEST) {
            boolean got_camera_permission = false;
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(android.Manifest.permission.CAMERA)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        got_camera_permission = true;
                    }
                }
            }
            if (got_camera_permission) {
                takePhoto(null);
            }
        }
    }

    /**
     * Both open the login flow with LOGIN_RESULT_CODE; the last argument selects sign-up.
     */
    public void logIn(View view) {
        LoginLogout.login(this, LOGIN_RESULT_CODE, false);
    }

    public void signUp(View view) {
        LoginLogout.login(this, LOGIN_RESULT_CODE, true);
    }

    /**
     * Opens the activity map in its following mode.
     */
    public void showMap(View view) {
        Intent i = new Intent(this, ActivityMap.class);
        i.putExtra("__type", ActivityMap.FOLLOWING_TYPE);
        startActivity(i);
    }

    /**
     * Takes a photo for the running track, or an unattached one when the service reports track id
     * -1. The photo counts as online when the track's status is online_public or online_private.
     */
    public void takePhoto(View v) {
        boolean has_camera_permission = Util.requestCameraPermissions(this);

        // Returns without a photo here; a granted CAMERA_REQUEST result calls this method again.
        if (!has_camera_permission) {
            return;
        }

        try {
            int activity_id = outfrontBackgroundService.getTrackId();
            if (activity_id == -1) {
                launchCamera(-1, false);
            } else {
                boolean activity_online = false;
                if (outfrontBackgroundService.getActivityStatus().equals("online_public") || outfrontBackgroundService.getActivityStatus().equals("online_private")) {
                    activity_online = true;
                }

                launchCamera(activity_id, activity_online);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning false keeps the search key from starting a search on this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public void photoUploaded() {

    }

    /**
     * Icon list adapter for the map-type dialog; it ticks the row of the current map type.
     */
    public class MapTypeArrayAdapter extends IconArrayAdapter {

        public MapTypeArrayAdapter(Context context, NameIconTuple[] nameIconTuples) {
            super(context, nameIconTuples);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // For each row, the current type is looked up in the map_types array, the same array
            // toggleMap builds its rows from, so the positions line up.
            String[] standard_items = Tracking.this.getResources().getStringArray(R.array.map_types);

            int current_position = standard_items.length;
            for (int i = 0; i < standard_items.length; i++) {
                if (standard_items[i].equals(map_type)) {
                    current_position = i;
                    break;
                }
            }
            if (current_position == position) {
                CheckedTextView checked_text_view = (CheckedTextView) view.findViewById(R.id.icon_text);
                checked_text_view.setChecked(true);
            }

            return view;
        }
    }
}
