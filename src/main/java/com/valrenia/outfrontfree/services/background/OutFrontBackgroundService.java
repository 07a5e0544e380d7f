package com.valrenia.outfrontfree.services.background;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.Constants;
import com.valrenia.outfrontfree.model.DeviceInfo;
import com.valrenia.outfrontfree.model.activity.Cadence;
import com.valrenia.outfrontfree.model.activity.HeartRate;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.MMTLocation;
import com.valrenia.outfrontfree.model.activity.Power;
import com.valrenia.outfrontfree.model.api.APICall;
import com.valrenia.outfrontfree.model.api.APICallQueue;
import com.valrenia.outfrontfree.model.bluetooth_heart_rate_monitor.BluetoothHeartRateMonitor;
import com.valrenia.outfrontfree.model.bluetooth_heart_rate_monitor.BluetoothHeartRateMonitorRequester;
import com.valrenia.outfrontfree.model.caloriecounter.CalorieCounter;
import com.valrenia.outfrontfree.model.db.Database;
import com.valrenia.outfrontfree.model.db.Incrementable;
import com.valrenia.outfrontfree.model.twitter.Tweet;
import com.valrenia.outfrontfree.model.twitter.TweetRequester;
import com.valrenia.outfrontfree.model.weather.WeatherRequester;
import com.valrenia.outfrontfree.model.weather.WeatherRetriever;
import com.valrenia.outfrontfree.receivers.activity_transition.ActivityTransitionReceiver;
import com.valrenia.outfrontfree.util.AudioUtil;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.tracking.Tracking;
import com.valrenia.outfrontfree.widgets.OutFrontWidget;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is its own sensor listener, heart-rate monitor requester, tweet requester and
 * weather requester, and its run() is the upload loop started on a separate Thread for online
 * tracks.
 */
public class OutFrontBackgroundService extends Service implements SensorEventListener, BluetoothHeartRateMonitorRequester, TweetRequester, WeatherRequester, Runnable, Incrementable
{
	/**
	 * Hands in-process callers this service instance itself. onBind returns the
	 * IOutFrontBackgroundService stub, not this binder.
	 */
	public class LocalBinder extends Binder {
		public OutFrontBackgroundService getService() {
			return OutFrontBackgroundService.this;
		}
	}
	
	private static final int MIN_TIME = 1000 * 30; // 30 seconds
	private static final int MIN_DISTANCE = 10; // 10 metres
	/**
	 * True once the tracking notification has been posted through startForeground.
	 * onLocationChanged posts it with startForeground while this is false and afterwards only
	 * updates it through NotificationManager. _stopTracking and onDestroy clear it after
	 * stopForeground.
	 */
	boolean tracking_notification_onscreen = false;
	LocationRequest locationRequest;
	LocationCallback locationCallback;
	
	private FusedLocationProviderClient fusedLocationClient;

	/**
	 * Static, so the sensor handles are shared by every instance of the service. startTracking()
	 * fills them in, and stopUpdating and onSensorChanged read them.
	 */
	private static SensorManager sensorMgr = null;
	private static Sensor sensorPressure = null;
	private static List<Sensor> sensors;
	private static Sensor sensorGrav;
	private static Sensor sensorMag;
	private static CalorieCounter cc;
	
	/**
	 * Latest gravity and magnetic readings. Both must be non-null before onSensorChanged can build
	 * a rotation matrix and work out the bearing.
	 */
	private float[] grav;
	private float[] mag;

	/**
	 * Stays null below Android P or without the activity-recognition permission, and then
	 * startTracking skips all transition watching.
	 */
	ActivityRecognitionClient activityRecognitionClient;
	
	ActivityTransitionReceiver activityTransitionReceiver;
	
	private static GeomagneticField gmf;
	
	/**
	 * Guards startUpdating so a second start does not request location updates and sensor
	 * listeners twice. stopUpdating clears it.
	 */
	boolean updating = false;
	boolean updating_heart_rate = false;

	/**
	 * Reset to 0 by startTracking(). onLocationChanged gives the first fix after each reset an
	 * accuracy of 1000 so that fix is never added to the track.
	 */
	int location_count = 0;
	
	/**
	 * Raw previous fix, kept only for the inter-point speed check. It is replaced even when the
	 * new fix is later rejected for accuracy.
	 */
	Location last_acquired_location;
	
	/**
	 * Time in milliseconds of the last fix that passed the time gate in onLocationChanged; 0 means
	 * no fix has passed yet.
	 */
	long last_time = 0;
	
	/**
	 * Seconds that the device clock is ahead of the server clock, set from a getTime reply and
	 * subtracted by getAugmentedTimestamp.
	 */
	int server_time_offset = 0;
	boolean got_time = false;
	
	/**
	 * Raw timestamp in seconds of the last point that updateTrack worked on. An older point
	 * arriving later is refused so that every calculation has a previous point.
	 */
	double last_point_system_timestamp = 0;
	
	boolean paused = false; // user has paused tracking
	double paused_at; // the time when the user paused tracking
	/**
	 * Total paused seconds so far in the current track, counting manual and auto pauses. Point and
	 * heart-rate timestamps have it subtracted so they hold moving time only.
	 */
	double paused_time;
	
	boolean auto_paused = false; // will be true if the app paused tracking
	
	int just_unpaused = 0; // number of locations still to be skipped after unpausing
	
	boolean tracking = false;
	boolean online_tracking_stopped = false; // did the server return an error telling us to stop tracking?
	double last_location_sent_timestamp = 0;
	/**
	 * Timestamp of the last location in the upload now in flight. On success it is copied into
	 * last_location_sent_timestamp, and on failure the same points are picked up again.
	 */
	double sending_locations_up_to_timestamp = 0;
	double last_heart_rate_sent_timestamp = 0;
	double sending_heart_rates_up_to_timestamp = 0;
	boolean track_started = false;
	/**
	 * True while an upload call is queued or running, so run() does not queue a second one.
	 * callReturned and callFailed clear it.
	 */
	boolean calling_server = false;
	/**
	 * Made once per online track and sent with each startActivity attempt. startTracking resets it
	 * to null before an online start.
	 */
	String start_track_token = null;
	
	boolean track_from_widget = false; // will be set true if track started from widget
	boolean acquiring; // will be set true when acquiring location from tracking from widget

	Thread thread;
	MMTActivity activity;
	String activity_status;
	double start_time;
	
	int TRACKING_NOTIFICATION_ID = 11443322;

	/**
	 * Holds at most five recent tracked points, oldest first. updateTrack measures speed from the
	 * oldest one, and resume or leaving auto-pause clears it so speed never spans a pause.
	 */
	ArrayList<MMTLocation> location_cache; // cache of locations for auto_pause
	MMTLocation last_location;
	/**
	 * startTracking resets it to null, and continueTracking seeds it from the stored points.
	 */
	MMTLocation first_location; // the first usable location (not the first acquired location). Used for altitudes
	/**
	 * Rewritten on each tracked point while AutoPause is on. During auto-pause, speed is measured
	 * from it instead of from the cache.
	 */
	MMTLocation paused_location; // location where we paused
	
	/**
	 * Set by activity-transition events. While false, onLocationChanged drops every fix and only
	 * rebroadcasts the pause state.
	 */
	boolean moving = true; // is the user moving?
	
	APICallQueue queue; // holds API requests waiting to be called

	WeatherRetriever weather_retriever;

	/**
	 * Made with new Handler(), so each is tied to the looper of the thread that built the service.
	 * Start and stop requests from binder calls are posted here and run on that thread.
	 */
	final Handler startMonitoringHeartRateHandler = new Handler();
	final Handler stopMonitoringHeartRateHandler = new Handler();
	
	final Handler stopMonitoringLocationHandler = new Handler();
	final Handler startMonitoringLocationHandler = new Handler();

	/**
	 * -1 means no reference pressure from the weather yet, and until one arrives onSensorChanged
	 * computes no barometric altitude.
	 */
	private float reference_pressure = -1.0f;
	/**
	 * -1.0E8 means no barometric altitude yet, and onLocationChanged then keeps the fix's own
	 * altitude.
	 */
	private float barometric_altitude = -1.0E8f;
	private boolean failed_to_retrieve_weather = false;	

	/**
	 * Wall-clock milliseconds of the last bearing broadcast, used to keep bearing broadcasts at
	 * least 50 ms apart.
	 */
	long last_bearing_notified = 0;
	
	BluetoothHeartRateMonitor bluetooth_heart_rate_monitor;
	
	ArrayList<Double> bearing_history = new ArrayList<>();
	
	/**
	 * Whole converted distance units at which the last distance beep played. A new beep needs more
	 * than one further unit.
	 */
	int last_notified_distance = 0;
	
	/**
	 * Replies to API calls made for other components, stored under ids such as "Call-1" until the
	 * stub's getAPIRequestReply takes them out.
	 */
	HashMap<String, String> api_call_replys = new HashMap<>();
	
	int reply_num = 0;

	boolean processing = false;
	
	/**
	 * Wall-clock milliseconds of the last heart-rate reading accepted, used to space readings at
	 * least 2000 ms apart.
	 */
	long last_heart_rate_aquired = 0;
	
	// highest hr this activity
	int max_hr = 0;
	
	/**
	 * Running sum and count used for the average heart rate in each broadcast. Only startTracking
	 * resets them.
	 */
	int total_hr = 0;
	int hr_count = 0;

	final Handler outputToLogHandler = new Handler();
	

	/**
	 * Expects a Float under "weather_pressure". Once this is stored, pressure-sensor events start
	 * producing barometric altitudes that replace the altitudes of fixes.
	 */
	@Override
	public void weatherRetrieved(HashMap<String, Object> weather)
	{
		Log.v("OutFront", "Weather retrieved. Pressure = " + weather.get("weather_pressure"));
		
		reference_pressure = (Float) weather.get("weather_pressure");
	}
	
	@Override
	public void failedToRetrieveWeather()
	{
		Log.v("OutFront", "Failed to retrieve weather");
		
		failed_to_retrieve_weather = true;
	}

	/**
	 * The location client and the (optional) recognition client are made first. location_cache and
	 * queue are created here so they exist before any binder call or intent action uses them.
	 */
	@Override
	public void onCreate()
	{
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
				activityRecognitionClient = ActivityRecognition.getClient(this);
			}
		}

		showForegroundNotification();
		
		OutFrontApp app = (OutFrontApp) getApplication();

		location_cache = new ArrayList<MMTLocation>();
		
		queue = new APICallQueue();

		super.onCreate();
	}

    /**
     * Handles activity-transition events and the notification's pause and stop buttons. A null
     * intent, which a START_STICKY restart can deliver, or a null action is ignored.
     */
    @Override  
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        Log.v("OutFront", "onStartCommand = " + startId);

		if(intent == null)
			return START_STICKY;

		if(intent.getAction() == null)
			return START_STICKY;

        Log.v("OutFront", "action = " + intent.getAction());
        
        if(intent.getAction().equals(Constants.ACTION_ACTIVITY_TRANSITION))
        {
	        // Extras filled in by whatever sends ACTION_ACTIVITY_TRANSITION. A missing type reads
	        // as UNKNOWN and is only logged.
	        int activity_type = intent.getIntExtra("activityType", DetectedActivity.UNKNOWN);
	        int transition_type = intent.getIntExtra("transitionType",  -1);
	        
	        Log.v("OutFront", "activityType = " + activity_type + ", transitionType = " + transition_type);
	        
	        switch(activity_type)
            {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.WALKING:
                case DetectedActivity.RUNNING:
                    Log.d("OutFront", "User is moving");
                    moving = true;
                    break;

                // STILL is ignored unless a track is running, so moving keeps its old value
                // between tracks.
                case DetectedActivity.STILL:
                    if(!tracking)
                        break;

                    Log.d("OutFront", "User is at rest");
                    moving = false;

                    // Same "<package>_preferences" file that the rest of the service reads, opened
                    // in multi-process mode.
                    SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences",  Context.MODE_MULTI_PROCESS);

                    // if we are to auto-pause
                    if(prefs.getBoolean("AutoPause", true))
                    {
                        // paused_at is set only on entry into auto-pause, so a repeated STILL
                        // event does not restart the pause clock.
                        if(!auto_paused)
                            paused_at = System.currentTimeMillis() / 1000.0; // convert ms to seconds
                        auto_paused = true;

                        if (prefs.getBoolean("AutoPauseAlert", false))
                            AudioUtil.beep(0, this);

                        Log.v("OutFront", "Setting paused notification!!!");

                        // pass paused notification
                        Intent broadcast_intent = new Intent();

                        // Same extras that onLocationChanged sends when it drops a fix, so
                        // listeners show the paused state without waiting for a fix.
                        broadcast_intent.putExtra("__paused", auto_paused);
                        broadcast_intent.putExtra("__passed_paused_notification", true);
                        broadcast_intent.putExtra("__auto_paused", auto_paused);
                        broadcast_intent.putExtra("__moving", moving);
                        broadcast_intent.putExtra("__paused_time", paused_time);

                        broadcast_intent.setAction("com.valrenia.outfrontfree.location.update");
                        broadcast_intent.setPackage("com.valrenia.outfrontfree");

                        sendBroadcast(broadcast_intent);
                    }

                    break;
                default:
                    Log.d("OutFront", "Unknown activity: " + activity_type);
                    break;
            }
    		
    		return START_STICKY;
        }
                
		// An exception from the pause or stop handling is printed, and the command still returns
		// START_STICKY.
		try
		{
	        // The button toggles. Resuming restarts location and heart-rate monitoring before
	        // _resumeTracking, and pausing records the pause before monitoring stops.
	        if(intent.getAction().equals(Constants.ACTION_PAUSE_TRACKING))
	        {
        		if(_isPaused())
        		{
        			Log.v("OutFront", "Resuming");
        			
        			_startMonitoringLocation();
        			_startMonitoringHeartRate();
        			
        			_resumeTracking(true);
        		}
        		else
        		{
        			Log.v("OutFront", "Pausing");

					_pauseTracking(true);
        			_stopMonitoringLocation();
        			_stopMonitoringHeartRate();
        		}
	        }
	
	        if(intent.getAction().equals(Constants.ACTION_STOP_TRACKING))
	        {
				Log.v("OutFront", "Stop tracking!");
	        	// The server track id is read before stopping so it can be passed to the results
	        	// screen.
	        	int track_id = activity.activity_id;
	        	
	        	_stopMonitoringLocation();
				_stopMonitoringHeartRate();
				track_from_widget = false;
				acquiring = false;
	
	        	int activity_id = _stopTracking();
	        	
	        	Log.v("OutFront", "Will show results");
				// NEW_TASK is needed because the screen is started from a service context.
				// CLEAR_TOP reuses an existing Tracking screen.
				Intent i = new Intent(this, Tracking.class);
				i.putExtra("__stop_from_widget", true);
				i.putExtra("__id", activity_id);
				i.putExtra("__track_id",  track_id);

				// Set the pending intent flags
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
	        }	
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return START_STICKY;
    }	
    
    @Override 
    public void onTaskRemoved(Intent rootIntent) {
		hideForegroundNotification();
    }
    
    /**
     * Lists running tasks and returns true when any task's base activity belongs to this package,
     * comparing names without case. Otherwise it returns false.
     */
    public boolean isActivityRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > taskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
        Iterator< ActivityManager.RunningTaskInfo > it = taskInfo.iterator();
  
        while (it.hasNext())
        {
                ActivityManager.RunningTaskInfo task = it.next();
                if (context.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                    return true;
  
        }
        return false;
  }

	@Override
	public IBinder onBind(Intent intent) {

		// Each bind gets a new stub, but every stub reads and writes the same service fields, so
		// all clients see one tracking state.
		return new IOutFrontBackgroundService.Stub() {

			public void init() {
				
				// isTracking() returns -1 when no track is running.
				if(isTracking() == -1) // don't show notification when resumed from widget if already tracking
					showForegroundNotification();
				else
					Log.v("OutFront", "Am tracking, not showing notification");
			}

			public void destroy() {
				
				hideForegroundNotification();
			}

			public void startMonitoringLocation() throws RemoteException {
				
				_startMonitoringLocation();
			}

			public void stopMonitoringLocation() throws RemoteException {

				_stopMonitoringLocation();
			}

			public void startMonitoringHeartRate() throws RemoteException {

				_startMonitoringHeartRate();
			}

			public void stopMonitoringHeartRate() throws RemoteException {
				
				_stopMonitoringHeartRate();
			}

			// Starts a new recorded track and returns its start time in seconds. It reports the
			// start on a side thread, resets per-track state, creates the activity in the
			// database, starts the upload thread for online statuses, goes to the foreground and
			// watches activity transitions when it can.
			public double startTracking(String activity_type, String status, String tags)
			{
		    	SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences",  Context.MODE_MULTI_PROCESS);
		    	String screen_name = prefs.getString("ScreenName", null);
		    	int member_id = prefs.getInt("member_id", -1);


				// reports to the server that tracking has started
				Thread t1 = new Thread(){
					// Runs off the calling thread because it opens a network connection. Failures,
					// including a missing version name, are only printed.
					public void run() {

						String result = "";

						String version = "";
						try {
							version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						}
						catch(Exception e) {

						}

						String url = "https://www.service.example/assets/php3/tracking/handler/tracking_started.php?mid=" + member_id + "&status=" + status + "&activity_type=" + activity_type + "&os=android" + "&app=outfrontfree&version=" + version;

						InputStream iStream = null;
						try {
						URL url1 = new URL(url);
						iStream = url1.openStream();
							// Convert the response stream to a string
							BufferedReader inputStream = new BufferedReader(new InputStreamReader(iStream));
							String inputLine;
							while ((inputLine = inputStream.readLine()) != null) {
								result += inputLine;
							}

							inputStream.close();

							iStream.close();

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					};
				t1.start();

		    	if(prefs.getBoolean("StartStopAlert", true))
					AudioUtil.beep(1, OutFrontBackgroundService.this);
				
				tracking = true;
				online_tracking_stopped = false;

				// per-track state: a new track starts from its own first point and readings
				first_location = null;
				location_cache.clear();
				max_hr = 0;
				total_hr = 0;
				hr_count = 0;
				
				OutFrontApp app = (OutFrontApp) getApplication();
				
				activity_status = status;
				
				activity = new MMTActivity("__tracked");		

		    	activity.author = screen_name;
		    	activity.author_id = member_id;
		    	activity.title = "Activity " + DateFormat.format("dd-MM-yy kk:mm", new Date());
				// Capitalises the first letter and turns underscores into spaces, e.g.
				// "sea_kayaking" becomes "Sea kayaking". activity_type must be non-empty or
				// substring throws.
				String activity_type_first_char = activity_type.substring(0, 1);
				String activity_type_rest = activity_type.substring(1, activity_type.length());
				String formatted_activity_type = activity_type_first_char.toUpperCase() + activity_type_rest;
				formatted_activity_type = formatted_activity_type.replace('_', ' ');
		    	activity.activity_type = formatted_activity_type;
		    	// Only "online_public" makes the activity public. "online_private" and offline
		    	// statuses stay private.
		    	activity._public = status.equals("online_public");
		    	activity.complete = false;

				// A comma list such as "hill, sunny ,run" gives three trimmed tags. A blank string
				// adds none, and tags must not be null.
				if(!tags.trim().equals("")) {
					String[] tagsArray = tags.split(",");
					for (int i = 0; i < tagsArray.length; ++i) {
						String tag = tagsArray[i];
						tag = tag.trim();
						activity.tags.add(tag);
					}
				}

		    	activity.createInDB((OutFrontApp) getApplication());

				activity.locations_loaded = true;
				activity.data_loaded = true;
				activity.setDownloaded(app);
		    	
				start_time = System.currentTimeMillis() / 1000.0;

				// Only online statuses queue getTime and start the upload thread. run() sends
				// nothing until the time reply sets got_time, and _stopTracking clears got_time so
				// each online track fetches it again.
				if(status.equals("online_public") || status.equals("online_private"))
		    		if(!got_time)
					{
						start_track_token = null;
						getTime();

						thread = new Thread(OutFrontBackgroundService.this);
						thread.start();
					}
				
				last_notified_distance = 0;

				Notification notification = getTrackingNotification(0, 0);

				// From Android Q on, the foreground service has to declare the location type.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					OutFrontBackgroundService.this.startForeground(TRACKING_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
				}
				else {
					OutFrontBackgroundService.this.startForeground(TRACKING_NOTIFICATION_ID, notification);
				}

				tracking_notification_onscreen = true;

				// If we have activity recognition permission then watch for activity transitions
				Log.v("OutFront", "activityRecognitionClient");
				// moving is set to true so the track starts as moving until a STILL transition
				// says otherwise.
				if(activityRecognitionClient != null) {
					moving = true;
					Log.v("OutFront", "Setting up activityRecognitionClient");

					activityTransitionReceiver = new ActivityTransitionReceiver();

					IntentFilter filter =
							new IntentFilter(Constants.ACTION_ACTIVITY_TRANSITION);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						registerReceiver(activityTransitionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
					} else {
						registerReceiver(activityTransitionReceiver, filter);
					}

					// Watch for entering any of the moving activities
					List<ActivityTransition> transitions = new ArrayList<>();

					// Only ENTER transitions are requested, into walking, running, vehicle or
					// bicycle, plus STILL below. Each one reaches onStartCommand as an
					// activity-transition action.
					int activity_types[] = {DetectedActivity.WALKING, DetectedActivity.RUNNING, DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE};
					for (int idx = 0; idx < 4; ++idx) {
						int act_type = activity_types[idx];
						transitions.add(
								new ActivityTransition.Builder()
										.setActivityType(act_type)
										.setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
										.build());
					}

					// We need to track when we stop tracking others activities
					transitions.add(
							new ActivityTransition.Builder()
									.setActivityType(DetectedActivity.STILL)
									.setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
									.build());

					// Create an ActivityTransitionRequest (block) holding details
					// of the desired transition events
					ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

					Intent activityRecognitionIntent = new Intent(OutFrontBackgroundService.this, ActivityTransitionReceiver.class);
					// Request code 1 and the same explicit intent are rebuilt in _stopTracking to
					// remove these updates, so the two must match. FLAG_MUTABLE lets the platform
					// attach the transition result.
					PendingIntent activityRecognitionPendingIntent = PendingIntent.getBroadcast(OutFrontBackgroundService.this, 1, activityRecognitionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

					Task<Void> task = activityRecognitionClient.requestActivityTransitionUpdates(request, activityRecognitionPendingIntent);

					String TAG = "ActivityRecog";
					task.addOnSuccessListener(
							new OnSuccessListener<Void>() {
								@Override
								public void onSuccess(Void result) {
									// Handle success
									Log.d(TAG, "Registered");
								}
							}
					);
					task.addOnFailureListener(
							new OnFailureListener() {
								@Override
								public void onFailure(Exception e) {
									// Handle error
									Log.e(TAG, "Failed", e);
								}
							}
					);
				}

				return start_time;
			}
			
			public void setAcquiringForTrackFromWidget(boolean _acquiring)
			{
				acquiring = _acquiring;
			}
			
			public boolean isAcquiringForTrackFromWidget()
			{
				return acquiring;
			}
			
			public void setTrackFromWidget(boolean _track_from_widget)
			{
				track_from_widget = _track_from_widget;
			}
			
			public boolean isTrackFromWidget()
			{
				return track_from_widget;
			}
			
			// Resumes a stored track by local id: it reloads the activity with its locations,
			// heart rates, cadences and powers, keeps its original start time, and marks it
			// started on the server so uploads go to updateActivity. It returns that start time.
			public double continueTracking(int activity_id) {

				tracking = true;
				online_tracking_stopped = false;
				
				OutFrontApp app = (OutFrontApp) getApplication();
				
				Database db = app.getDatabase();
				
				activity = db.getActivity(activity_id);
				
				// Get previously tracked data and add
				ArrayList<MMTLocation> locations = db.getActivityLocations(activity, OutFrontBackgroundService.this);
				activity.addLocations(locations, true, (OutFrontApp) getApplication());
				
				ArrayList<HeartRate> heart_rates = db.getActivityHeartRates(activity, OutFrontBackgroundService.this);
				activity.addHeartRates(heart_rates, (OutFrontApp) getApplication());
				
				ArrayList<Cadence> cadences = db.getActivityCadences(activity, OutFrontBackgroundService.this);
				activity.addCadences(cadences, (OutFrontApp) getApplication());
				
				ArrayList<Power> powers = db.getActivityPowers(activity, OutFrontBackgroundService.this);
				activity.addPowers(powers, (OutFrontApp) getApplication());

				activity.locations_loaded = true;
				activity.data_loaded = true;
				activity.setCreating();

				// Set the start time
				start_time = activity.timestamp;

				track_started = true;
				
				failed_to_retrieve_weather = false;
				
				reference_pressure = -1.0f;
				barometric_altitude = -1.0E8f;
				weather_retriever = null;
				
				// An activity_id of -1 means it was never created on the server, so no upload
				// thread starts.
				if(activity.activity_id != -1)
				{
					getTime();
					
					thread = new Thread(OutFrontBackgroundService.this);
					thread.start();
				}
				
				if(activity.locations.size() > 0)
				{
					first_location = activity.locations.get(0);
					last_location = activity.locations.get(activity.locations.size() - 1);
					
					// Seeds the speed cache with up to the last six points, e.g. ten points give
					// indexes 4 to 9. updateTrack trims the cache back to five on its next add.
					int i = activity.locations.size() - 1;
					int index = 0;
					if(i - 5 >= 0)
						index = i - 5;

					while(index <= i)
					{
						location_cache.add(activity.locations.get(index));
						index++;
					}
					
					// restore the paused time of the activity
					paused_time = activity.paused_time;
					
					// Both sent markers start at the last stored point, so the upload thread sends
					// only points recorded after the resume.
					last_location_sent_timestamp = last_location.timestamp;
					last_heart_rate_sent_timestamp = last_location.timestamp;
				}
				
				return start_time;
			}
			
			// moving is forced back to true so fixes are not dropped after this track ends.
			public int stopTracking() {
				
				moving = true;

				return _stopTracking();
			}
			
			public void pauseTracking(boolean alert)
			{
				_pauseTracking(alert);
			}
			
			public double resumeTracking(boolean alert)
			{
				return _resumeTracking(alert);
			}
			
			public boolean getPaused()
			{
				return _isPaused();
			}
			
			public boolean getAutoPaused()
			{
				return auto_paused;
			}
			
			public double getPausedTime()
			{
				return paused_time;
			}
			
			public boolean getMoving()
			{
				return moving;
			}
			
			public double getStartTime()
			{
				return start_time;
			}
			
			// Returns the local database id, while getTrackId returns the server id. Both give -1
			// when no track is running.
			public int isTracking() // -1 for not currently tracking
			{
				if(!tracking)
					return -1;
				
				if(activity == null)
					return -1;
				
				
				return activity.id;
			}
			
			public int getTrackId() // -1 for not currently tracking
			{
				if(!tracking)
					return -1;
				
				if(activity == null)
					return -1;
				
				
				return activity.activity_id;
			}
			
			public String getTitle()
			{
				if(activity == null)
					return null;
				
				return activity.title;			
			}
			
			public String getActivityType()
			{
				if(activity == null)
					return null;
				
				return activity.activity_type;							
			}
			
			public String getActivityStatus()
			{
				if(activity == null)
					return null;
				
				return activity_status;											
			}
			
			public String[] getTags()
			{
				if(activity == null)
					return null;
				
				// Copies the tag collection into a String array, which is empty when the activity
				// has no tags.
				String tags[] = new String[activity.tags.size()];
				
				Object strings[] = activity.tags.toArray();
				
				for(int i = 0; i < strings.length; ++i)
					tags[i] = (String) strings[i];
				
				return tags;
			}
			
			public double getDistance()
			{
				if(activity == null)
					return 0;
				
				return activity.distance;
			}
			
			public double getLatitude()
			{
				if(last_location == null)
					return 0;
				
				return last_location.lat;
			}
			
			public double getLongitude()
			{
				if(last_location == null)
					return 0;
				
				return last_location.lng;
			}
			
			public double getAltitude()
			{
				if(last_location == null)
					return 0;
				
				return last_location.smoothed_ele;
			}
			
			public double getFirstAltitude()
			{
				if(first_location == null)
					return 0;
				
				return first_location.smoothed_ele;
			}
			
			public double getTimestamp()
			{
				if(last_location == null)
					return 0;
				
				return last_location.timestamp;
			}
			
			public double getSpeed()
			{
				if(last_location == null)
					return 0;
				
				return last_location.speed;
			}
			
			public double getTopSpeed()
			{
				if(activity == null)
					return 0;
				
				return activity.top_speed;
			}
			
			public double getAscent()
			{
				if(activity == null)
					return 0;
				
				return activity.ascent;
			}
			
			public double getDescent()
			{
				if(activity == null)
					return 0;
				
				return activity.descent;
			}
			
			public double getDirection()
			{
				if(last_location == null)
					return 0;
				
				return last_location.direction;
			}
			
			// Estimates calories per hour from the average speed so far. A weight of 0, a
			// "Miscellaneous" type or no activity gives 0.
			public int getCaloriesPerHour()
			{
				if(activity == null)
					return 0;
				
				double weight = getSharedPreferences(getPackageName() + "_preferences",  Context.MODE_MULTI_PROCESS).getFloat("Weight", 0f);
				if(!getSharedPreferences(getPackageName() + "_preferences",  Context.MODE_MULTI_PROCESS).getBoolean("KG", true))
					weight = weight * 0.453592; // stored in pounds
				
				int calories = 0;
				
				String acitvity_type = getActivityType();
			
				if(acitvity_type == null)
					return 0;
				
				if (weight != 0 && !acitvity_type.equals("Miscellaneous"))
				{
					if(cc == null)
						cc = new CalorieCounter();
					
					// Hours of moving time: e.g. 1800 s since start with 600 s paused gives
					// 1200/3600 = 0.333 h, and a distance of 4 then gives an average speed of 12.
					double hours = (System.currentTimeMillis() / 1000.0 - start_time - paused_time) / 60.0 / 60.0;
							
					double speed = activity.distance / hours;	
					
					double MET = cc.getMETRate(activity.activity_type, speed);
					
					// The MET rate applied over 3600 seconds gives the figure for one hour.
					calories = (int) cc.getCaloriesBurnedDoingMET(MET, 60 * 60, weight);
				}
				
				return calories;
			}
			
			public int getCalories()
			{
				if(activity == null)
					return 0;				
				
				return activity.calories;
			}
			
			public int getActivityLocationCount()
			{
				return _getActivityLocationCount();
			}

			public void addAPIRequest(String id, String url, List<String> keys, List<String> values, int type) {
				_addAPIRequest(id, url, keys, values, type);
			}
			
			// The reply is taken out of the map as it is read, so a second read with the same id
			// returns null.
			public String getAPIRequestReply(String id) {
				String reply = api_call_replys.get(id);
				api_call_replys.remove(id);
				return reply;
			}

			public void removeAPIRequestsOfType(int type) {
				_removeAPIRequestsOfType(type);
			}
		};
	}

	/**
	 * Records a manual pause. If an auto-pause is running, its span is first added to paused_time
	 * and saved, so the manual pause starts a new interval and no span is counted twice.
	 */
	public void _pauseTracking(boolean alert) {
		OutFrontApp app = (OutFrontApp) getApplication();

		if(auto_paused)
		{
			auto_paused = false;
			// e.g. auto-paused at 100.0 s and paused by hand at 160.0 s adds 60.0 s, then
			// paused_at becomes 160.0.
			paused_time = paused_time + (System.currentTimeMillis() / 1000.0 - paused_at);
			activity.updatePausedTime((int) paused_time, (OutFrontApp) getApplication());
		}

		paused = true;
		paused_at = System.currentTimeMillis() / 1000.0; // convert ms to seconds

		if(alert)
			if(getSharedPreferences(getPackageName() + "_preferences",  Context.MODE_MULTI_PROCESS).getBoolean("PauseResumeAlert", true))
				AudioUtil.beep(0, OutFrontBackgroundService.this);

		Intent intent = new Intent(OutFrontBackgroundService.this, OutFrontWidget.class);
		intent.setAction(OutFrontWidget.SHOW_PAUSED);
		sendBroadcast(intent);

		// The notification is rebuilt so its button now reads Resume. Without a tracked point it
		// shows zero distance and speed.
		Notification notification = last_location != null ? getTrackingNotification(last_location.distance, last_location.speed) : getTrackingNotification(0, 0);

		NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.notify(TRACKING_NOTIFICATION_ID, notification);
	}

	/**
	 * Ends a manual pause and returns the total paused seconds. When not paused it changes nothing
	 * and returns the current total.
	 */
	public double _resumeTracking(boolean alert) {
		if(!paused)
			return paused_time;

		paused = false;
		// e.g. paused_at 1000.0 and now 1090.5 adds 90.5 s to the total.
		paused_time = paused_time + (System.currentTimeMillis() / 1000.0 - paused_at);

		OutFrontApp app = (OutFrontApp) getApplication();

		// Cleared so the first speeds after the pause are not measured from points taken before
		// it.
		location_cache.clear();

		// The database copy gets the total truncated to whole seconds.
		activity.updatePausedTime((int) paused_time, (OutFrontApp) getApplication());

		if(alert)
			if(getSharedPreferences(getPackageName() + "_preferences",  Context.MODE_MULTI_PROCESS).getBoolean("PauseResumeAlert", true))
				AudioUtil.beep(1, OutFrontBackgroundService.this);

		Intent intent = new Intent(OutFrontBackgroundService.this, OutFrontWidget.class);
		intent.setAction(OutFrontWidget.SHOW_TRACKING);
		sendBroadcast(intent);

		Notification notification = last_location != null ? getTrackingNotification(last_location.distance, last_location.speed) : getTrackingNotification(0, 0);

		NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.notify(TRACKING_NOTIFICATION_ID, notification);

		return paused_time;
	}

	/**
	 * Ends the current track and returns its local id, or -1 when there is none. It removes the
	 * tracking notification, disconnects the heart-rate monitor, stops transition updates, queues
	 * the server stop and end-place lookup, marks the activity complete and resets the per-track
	 * fields.
	 */
	public int _stopTracking() {

		OutFrontApp app = (OutFrontApp) getApplication();

		tracking_notification_onscreen = false;
		stopForeground(true);

		showForegroundNotification();

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences",  Context.MODE_MULTI_PROCESS);

		if(prefs.getBoolean("StartStopAlert", true))
			AudioUtil.beep(0, this);

		Intent intent = new Intent(OutFrontBackgroundService.this, OutFrontWidget.class);
		intent.setAction(OutFrontWidget.RESET);
		sendBroadcast(intent);

		if(bluetooth_heart_rate_monitor != null)
			bluetooth_heart_rate_monitor.disconnect();

		if(activityTransitionReceiver != null)
		{
			unregisterReceiver(activityTransitionReceiver);
			activityTransitionReceiver = null;
		}

		if(activityRecognitionClient != null)
		{
			Intent activityRecognitionIntent = new Intent(OutFrontBackgroundService.this, ActivityTransitionReceiver.class);
			PendingIntent activityRecognitionPendingIntent = PendingIntent.getBroadcast(OutFrontBackgroundService.this, 1, activityRecognitionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			// Rebuilds the same request-code-1 PendingIntent used at start so the platform can
			// match and remove the transition updates.
			activityRecognitionClient.removeActivityTransitionUpdates(activityRecognitionPendingIntent);
		}

		String twitter_screen_name = null;
		if(activity != null)
		{
			String verb = "";
			// Only a track that has a server id needs stopActivity. Method type 4 is used as in
			// the other calls here.
			if(activity.activity_id != -1)
			{
				ArrayList<String> keys = new ArrayList<String>();
				keys.add("activity_id");

				ArrayList<String> values = new ArrayList<String>();
				values.add("" + activity.activity_id);

				_addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.service.example/api2/stopActivity"), keys, values, 4);
			}

			activity.setComplete((OutFrontApp) getApplication());

			// tweet if enabled
			if(activity._public)
			{
				twitter_screen_name = prefs.getString("TwitterScreenName", null);
				if(twitter_screen_name != null && prefs.getBoolean("TweetStop", false))
				{
					String activity_url = "https://www.service.example/explore/activity/" + activity.activity_id;
					String tweet = "";

					verb = app.getActivityVerb(activity.activity_type);

					String distance;

					// Distance text: below 10 units it uses two decimals (3.456 becomes 3.46),
					// below 100 one decimal, otherwise whole units.
					double a = activity.distance * Util.getConversionFactor(this);

					if(a < 10.0)
						distance = Util.round(a, 2) + "" + Util.getDistanceIdentifier(this);
					else if(a < 100.0)
						distance = Util.round(a, 1) + "" + Util.getDistanceIdentifier(this);
					else
						distance = ((int) a) + "" + Util.getDistanceIdentifier(this);

					// Average speed is distance divided by activity.duration over 3600, e.g.
					// distance 10 over duration 3600 gives 10, then scaled by the conversion
					// factor and truncated.
					String speed = "" + (int) ((activity.distance/ (((double) activity.duration)/60.0/60.0))  * Util.getConversionFactor(this)) + Util.getSpeedIdentifier(this);

					if(verb.equals("tracked"))
						tweet = "I have finished an activity of " + distance + " at " + speed + " " + activity_url + " @serviceexample";
					else
						tweet = "I have finished #" + activity.activity_type.replaceAll(" ", "").toLowerCase() + " " + distance + " at " + speed + " " + activity_url + " @serviceexample";

					new Tweet(tweet, this);
				}
			}
		}

		// callReturned stores a getLocation reply as the end place when tracking is false, which
		// it is from the end of this method.
		if(last_location != null)
		{
			// get the location
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("latitude", "" + last_location.lat);
			parameters.put("longitude", "" + last_location.lng);
			APICall call = new APICall(OutFrontBackgroundService.this, getAPIRequestId(), Util.getAPIURL("https://www.service.example/api2/getLocation"), parameters, 4);
			queue.addToQueue(call);
		}

		tracking = false;
		online_tracking_stopped = false;
		// Cleared so the next online track asks the server for the time again.
		got_time = false;

		last_location_sent_timestamp = 0;
		sending_locations_up_to_timestamp = 0;
		last_heart_rate_sent_timestamp = 0;
		sending_heart_rates_up_to_timestamp = 0;

		calling_server = false;
		track_started = false;

		paused = false;
		paused_time = 0;
		failed_to_retrieve_weather = false;

		reference_pressure = -1.0f;
		barometric_altitude = -1.0E8f;
		weather_retriever = null;

		auto_paused = false;
		last_location = null;

		int activity_id = -1;
		if(activity != null)
			activity_id = activity.id;

		return activity_id;
	}

	/**
	 * Wraps a client request as an APICall and queues it. The key and value lists are cast to
	 * ArrayList, so other List types make the cast fail.
	 */
	public void _addAPIRequest(String id, String url, List<String> param_keys, List<String> param_values, int method) {
		APICall my_call = new APICall(OutFrontBackgroundService.this, id, url, Util.buildHashMap((ArrayList<String>) param_keys, (ArrayList<String>) param_values), method);
		queue.addToQueue(my_call);
	}

	public void _removeAPIRequestsOfType(int type) {
		queue.removeFromQueue(type);
	}

	/**
	 * Posts to the handler rather than calling startUpdating directly, so location registration
	 * runs on the handler's thread.
	 */
	public void _startMonitoringLocation() throws RemoteException {
		StartMonitoringLocationProcess process = new StartMonitoringLocationProcess();
		startMonitoringLocationHandler.post(process);
	}

	class StartMonitoringLocationProcess implements Runnable {
		public void run() {
			startUpdating();
		}
	}

	public void _stopMonitoringLocation() throws RemoteException {
		StopMonitoringLocationProcess process = new StopMonitoringLocationProcess();
		stopMonitoringLocationHandler.post(process);
	}

	class StopMonitoringLocationProcess implements Runnable {
		public void run() {
			stopUpdating();
		}
	}

	/**
	 * Does nothing unless the "heart_rate_permission" preference is set, and otherwise posts the
	 * connect step to the handler.
	 */
	public void _startMonitoringHeartRate() throws RemoteException {
		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences",  Context.MODE_MULTI_PROCESS);

		// we do nothing if the user doesn't have heart rate set up
		if(!prefs.getBoolean("heart_rate_permission", false))
			return;

		StartMonitoringHeartRateProcess process = new StartMonitoringHeartRateProcess();
		startMonitoringHeartRateHandler.post(process);
	}

	class StartMonitoringHeartRateProcess implements Runnable {
		public void run() {
			// The flag is set before the address check, so with no stored address it stays true
			// and later starts return early until a stop clears it.
			if(updating_heart_rate)
				return;

			updating_heart_rate = true;

			SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences",  Context.MODE_MULTI_PROCESS);
			String addr = prefs.getString("bluetoothHeartRadeAddr", null);

			if(addr == null)
				return;

			bluetooth_heart_rate_monitor = new BluetoothHeartRateMonitor(OutFrontBackgroundService.this);
			bluetooth_heart_rate_monitor.connect(addr, true);
		}
	}

	public void _stopMonitoringHeartRate() throws RemoteException {
		StopMonitoringHeartRateProcess process = new StopMonitoringHeartRateProcess();
		stopMonitoringHeartRateHandler.post(process);
	}

	/**
	 * Clears the flag first so a later start can connect again.
	 */
	class StopMonitoringHeartRateProcess implements Runnable {
		public void run() {
			updating_heart_rate = false;

			if (bluetooth_heart_rate_monitor != null)
				bluetooth_heart_rate_monitor.disconnect();
		}
	}

	/**
	 * Counts the tracked points of the current activity, or returns 0 when there is none.
	 */
	public int _getActivityLocationCount() {

		Log.v("OutFront", "activity = " + activity);

		if (activity == null)
			return 0;

		Log.v("OutFront", "activity.locations.size() = " + activity.locations.size());

		return activity.locations.size();

	}

	public boolean _isPaused() {
		return paused;
	}

	/**
	 * Drops the foreground state and stops location and sensor updates before the service is torn
	 * down.
	 */
	@Override
	public void onDestroy() {

		OutFrontApp app = (OutFrontApp) getApplication();

		tracking_notification_onscreen = false;
		stopForeground(true);

		stopUpdating();

		super.onDestroy();
	}

	/**
	 * Builds location Criteria with fine or coarse accuracy, high power, cost allowed, and no
	 * altitude, bearing or speed required.
	 */
	private Criteria createCriteria(boolean fine) {

		Criteria criteria = new Criteria();

		if(fine)
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
		else
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);

		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);

		return criteria;
	}

	/**
	 * Starts location and sensor updates once. Later calls return at once until stopUpdating
	 * clears the flag.
	 */
	public void startUpdating()
	{
		if(updating)
		{
			return;
		}

		updating = true;

		startTracking();
	}
	
	/**
	 * Removes the fused-location callback and every sensor listener. Clearing updating lets the
	 * next startUpdating register again.
	 */
	public void stopUpdating()
	{
		updating = false;

		if (fusedLocationClient != null && locationCallback != null) {
			fusedLocationClient.removeLocationUpdates(locationCallback);
		}

		if(sensorMgr != null) {
			sensorMgr.unregisterListener(this, sensorGrav);
			sensorMgr.unregisterListener(this, sensorMag);

			if(sensorPressure != null)
				sensorMgr.unregisterListener(this, sensorPressure);
		}
	}
	
	/**
	 * Builds the ongoing tracking notification with distance and speed text, a Pause or Resume
	 * button and a Stop button. activity must be non-null, since its type is read for the text.
	 */
	public Notification getTrackingNotification(double distance, double speed)
	{
		// From Android O on, the channel is created once with low importance and no sound, and
		// later calls reuse it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Check if notification channel exists and if not create one
			NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = notificationMgr.getNotificationChannel("mmt_tracking_channel");
			Log.v("OutFront", "channel = " + notificationChannel);
			if (notificationChannel == null) {
				Log.v("OutFront", "Creating notification channel");

				notificationChannel = new NotificationChannel("mmt_tracking_channel", "Activity Tracking", NotificationManager.IMPORTANCE_LOW);
				// Configure the notification channel.
				notificationChannel.setDescription("Activity Tracking");
				notificationChannel.setShowBadge(true);
				notificationChannel.setSound(null, null);

				notificationMgr.createNotificationChannel(notificationChannel);
			}
		}

		OutFrontApp app = (OutFrontApp) getApplication();

     	String verb = app.getActivityVerb(activity.activity_type);
		
		String distance_text = "";

		double a = distance * Util.getConversionFactor(this);
		
		if(a < 10.0)
			distance_text = Util.round(a, 2) + "" + Util.getDistanceIdentifier(this);
		else if(a < 100.0)
			distance_text = Util.round(a, 1) + "" + Util.getDistanceIdentifier(this);
		else
			distance_text = ((int) a) + "" + Util.getDistanceIdentifier(this);
		
		String speed_text = "";

		// Speed text: below 10 units it uses one decimal (7.25 becomes about 7.3), otherwise whole
		// units.
		a = speed * Util.getConversionFactor(this);
		
		if(a < 10.0)
			speed_text = Util.round(a, 1) + "" + Util.getSpeedIdentifier(this);
		else
			speed_text = "" + ((int) a) + "" + Util.getSpeedIdentifier(this);

		String text = "";
		if(verb.equals("tracked"))
			text = "Tracking - Distance: " + distance_text + " - Speed: " + speed_text;
		else
			text = activity.activity_type + " - Distance: " + distance_text + " - Speed: " + speed_text;

		// The button receiver is registered the first time a notification is built and is reused
		// afterwards.
		if(notification_button_reciever == null)
		{
			Log.v("OutFront", "Creating notification_button_reciever");

			notification_button_reciever = new NotificationButtonReceiver();
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction(Constants.ACTION_PAUSE_TRACKING);
			intentFilter.addAction(Constants.ACTION_STOP_TRACKING);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				registerReceiver(notification_button_reciever, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(notification_button_reciever, intentFilter);
			}
		}

		// Both buttons use request code 0, but their intents differ by action, so they give two
		// separate PendingIntents.
		Intent intentPause = new Intent(this, NotificationButtonReceiver.class);
		intentPause.setAction(Constants.ACTION_PAUSE_TRACKING);
		PendingIntent pausePending = PendingIntent.getBroadcast(this, 0, intentPause, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent intentStop = new Intent(this, NotificationButtonReceiver.class);
		intentStop.setAction(Constants.ACTION_STOP_TRACKING);
		PendingIntent stopPending = PendingIntent.getBroadcast(this, 0, intentStop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// Create an explicit intent for an Activity in your app
		Intent intent = new Intent(this, Tracking.class);
		PendingIntent pending_intent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		
		String pause_label = "Pause";
		if(_isPaused())
			pause_label = "Resume";
		
		NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(this, "mmt_tracking_channel")
						.setContentTitle(getText(R.string.app_name))
						.setContentText(text)
		                .setSmallIcon(R.drawable.icon_stat_notify)
						.setContentIntent(pending_intent)
						.addAction(0, pause_label, pausePending)
						.addAction(0, "Stop", stopPending)
						.setCategory(NotificationCompat.CATEGORY_SERVICE);

		Notification notification = mBuilder.build();
		
		return notification;
	}

	/**
	 * Filters each fix and, while tracking, feeds accepted ones into updateTrack. It then
	 * broadcasts position and track figures, refreshes the notification and updates the widget.
	 */
	public void onLocationChanged(Location location)
	{
		Log.v("OutFront", "onLocationChanged in OutFrontBackgroundService: (" + location.getLatitude() + ", " + location.getLongitude() + ") " + this);

		// A fix is dropped before any state changes, so last_time, location_count and
		// last_acquired_location stay as they were.
		if(!moving)
		{
			Log.v("OutFront", "User isn't moving. Ignoring location change");
			Log.v("OutFron", "Passing moving = " + moving);

			Intent intent = new Intent();
			intent.putExtra("__paused", auto_paused);
			intent.putExtra("__passed_paused_notification", true);
			intent.putExtra("__auto_paused", auto_paused);
			intent.putExtra("__moving", moving);
			intent.putExtra("__paused_time", paused_time);
			intent.setAction("com.valrenia.outfrontfree.location.update");
			intent.setPackage("com.valrenia.outfrontfree");
			sendBroadcast(intent);

			return;
		}

		gmf = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());

		double altitude = location.getAltitude();

		// prefer the barometric altitude once we have one
		if(barometric_altitude != -1.0E8f)
		{
			Log.v("OutFront", "Using " + barometric_altitude + " rather than " + altitude);
			altitude = barometric_altitude;
		}

		long time = location.getTime();

		// Fixes not newer than the last accepted one are dropped. With an activity, fixes must
		// also be spaced by a minimum set by activity type.
		if(last_time != 0)
		{
			if(time <= last_time)
			{
				Log.v("OutFront", "time <= last_time OutFrontBackgroundService");
				return;
			}

			if(activity != null)
			{
				// minimum time between locations depends on the activity type
				int time_threshold;

				if(activity.activity_type.equals("Sea kayaking")
						|| activity.activity_type.equals("Kayaking")
						|| activity.activity_type.equals("Canoeing")
						|| activity.activity_type.equals("Orienteering")
						|| activity.activity_type.equals("Horse riding"))
					time_threshold = 4000;
				else if(activity.activity_type.equals("Miscellaneous")
						|| activity.activity_type.equals("Walking")
						|| activity.activity_type.equals("Hiking")
						|| activity.activity_type.equals("Stand up paddle boarding")
						|| activity.activity_type.equals("Nordic walking")
						|| activity.activity_type.equals("Snowshoeing")
						|| activity.activity_type.equals("Mountaineering")
						|| activity.activity_type.equals("Hot air ballooning"))
					time_threshold = 8000;
				else
					time_threshold = 2000;

				// e.g. Walking (8000 ms) with last_time 10000: a fix at 17000 gives 9000 < 10000
				// and is dropped, one at 18000 passes. last_time changes only for fixes that pass.
				if(time - time_threshold < last_time)
				{
					Log.v("OutFront", "time - time_threshold < last_time OutFrontBackgroundService");
					return;
				}
			}
		}

		last_time = time;

		// the first location is never accurate enough to be tracked
		double accuracy;
		// The first fix after startTracking() gets accuracy 1000, and a fix without accuracy
		// counts as 50. Only fixes at 50 or better are tracked below.
		if(++location_count > 1)
		{
			if(!location.hasAccuracy())
				accuracy = 50.0;
			else
				accuracy = location.getAccuracy();
		}
		else
			accuracy = 1000.0;

		Log.v("OutFront", "accuracy = " + accuracy);

		double interpoint_distance;
		double interpoint_time;

		if(last_acquired_location != null)
		{
			// Distance is measured only when both latitude and longitude changed. A fix that
			// changes just one of them counts as zero distance.
			if(location.getLatitude() != last_acquired_location.getLatitude() && location.getLongitude() != last_acquired_location.getLongitude())
				interpoint_distance = Util.distanceBetween(last_acquired_location.getLatitude(), last_acquired_location.getLongitude(), location.getLatitude(), location.getLongitude());
			else
				interpoint_distance = 0.0;

			interpoint_time = location.getTime() / 1000.0 - last_acquired_location.getTime() / 1000.0;
		}
		else
		{
			// With no previous fix the time is taken as 2 s and the distance as 0, so the speed
			// check passes.
			interpoint_time = 2.0;
			interpoint_distance = 0.0;
		}

		// Distance per hour, e.g. 0.1 over 10 s gives 0.1 / (10/3600) = 36.
		double interpoint_speed = interpoint_distance / (interpoint_time / 60.0 / 60.0);

		last_acquired_location = location;

		double max_interpoint_speed;
		// Flying, Gliding and the no-activity case use the higher fast-activity limit.
		if(activity != null && !activity.activity_type.equals("Flying") && !activity.activity_type.equals("Gliding"))
			max_interpoint_speed = Constants.MAX_INTERPOINT_SPEED;
		else
			max_interpoint_speed = Constants.MAX_FAST_ACTIVITY_INTERPOINT_SPEED;

		if(interpoint_speed > max_interpoint_speed)
		{
			Log.v("OutFront", "Moved too fast!");
			return;
		}

		// A null point from updateTrack ends processing, so nothing is broadcast for this fix.
		if(tracking && accuracy <= 50.0)
		{
			last_location = updateTrack(location.getLatitude(), location.getLongitude(), altitude, time / 1000.0);

			if(last_location == null)
				return;
		}

		Intent intent = new Intent();
		intent.putExtra("__lat", location.getLatitude());
		intent.putExtra("__lng", location.getLongitude());

		// While tracking, the smoothed elevation of tracked points is sent. Otherwise it is the
		// raw or barometric altitude of this fix.
		if(tracking)
		{
			if(last_location != null)
				intent.putExtra("__altitude", last_location.smoothed_ele);

			if(first_location != null)
				intent.putExtra("__first_altitude", first_location.smoothed_ele);
		}
		else
			intent.putExtra("__altitude", altitude);

		intent.putExtra("__accuracy", accuracy);
		intent.putExtra("__time", time / 1000.0);

		if(tracking)
		{
			if(last_location != null)
				intent.putExtra("__distance", last_location.distance);

			if(last_location != null)
				intent.putExtra("__speed", last_location.speed);

			// activity is read unguarded here, so tracking must never be true without an activity.
			intent.putExtra("__top_speed", activity.top_speed);
			intent.putExtra("__ascent", activity.ascent);
			intent.putExtra("__descent", activity.descent);

			if(last_location != null)
				intent.putExtra("__direction", last_location.direction);

			double weight = getSharedPreferences(getPackageName() + "_preferences",  Context.MODE_MULTI_PROCESS).getFloat("Weight", 0f);
			if(!getSharedPreferences(getPackageName() + "_preferences",  Context.MODE_MULTI_PROCESS).getBoolean("KG", true))
				weight = weight * 0.453592; // stored in pounds

			if(weight != 0 && !activity.activity_type.equals("Miscellaneous"))
			{
				if(cc == null)
					cc = new CalorieCounter();

				double hours = (System.currentTimeMillis() / 1000.0 - start_time - paused_time) / 60.0 / 60.0;

				double speed = activity.distance / hours;

				double MET = cc.getMETRate(activity.activity_type, speed);

				// Total calories use activity.duration, and the per-hour figure uses 3600 seconds
				// with the same MET rate.
				int calories = cc.getCaloriesBurnedDoingMET(MET, activity.duration, weight);

				intent.putExtra("__calories", calories);
				intent.putExtra("__calories_per_hour", cc.getCaloriesBurnedDoingMET(MET, 60 * 60, weight));

				activity.updateCalories(calories, (OutFrontApp) getApplication());
			}

			intent.putExtra("__paused", paused || auto_paused);
			intent.putExtra("__auto_paused", auto_paused);
			intent.putExtra("__moving", moving);
			intent.putExtra("__paused_time", paused_time);
		}

		intent.setAction("com.valrenia.outfrontfree.location.update");
		intent.setPackage("com.valrenia.outfrontfree");
		sendBroadcast(intent);

		if(tracking)
		{
			// The first fix of a track posts the notification through startForeground. Later ones
			// only replace its text.
			if(!tracking_notification_onscreen)
			{
				Notification notification = getTrackingNotification(0, 0);

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					startForeground(TRACKING_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
				else
					startForeground(TRACKING_NOTIFICATION_ID, notification);

				tracking_notification_onscreen = true;
			}
			else if(last_location != null)
			{
				Notification notification = getTrackingNotification(last_location.distance, last_location.speed);

				NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNM.notify(TRACKING_NOTIFICATION_ID, notification);
			}
		}

		// Widget-started tracks get widget updates even before tracking has begun.
		if(tracking || track_from_widget)
		{
			Intent widget_intent = new Intent(this, OutFrontWidget.class);
			widget_intent.setAction(OutFrontWidget.UPDATE_TRACK);

			if(last_location != null)
			{
				widget_intent.putExtra("__distance", last_location.distance);
				widget_intent.putExtra("__speed", last_location.speed);
			}

			sendBroadcast(widget_intent);
		}
	}

	public void onStatusChanged(String s, int i, Bundle b){

	}

	public void onProviderEnabled(String provider) {

	}

	public void onProviderDisabled(String provider) {

	}

	/**
	 * Requests high-accuracy fused updates every second on the main looper and registers the
	 * gravity, magnetic and pressure sensors that exist. This is distinct from the binder's
	 * startTracking, which starts a recorded track.
	 */
	public void startTracking()
	{
		Log.v("OutFront", "Start Tracking");

		locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(1000);
		locationRequest.setFastestInterval(0);

		locationCallback = new LocationCallback(){
			@Override
			public void onLocationResult(LocationResult locationResult) {
				if (locationResult == null) {
					return;
				}

				// A batched result can hold several fixes, and each non-null one is handled in
				// order.
				for (Location location : locationResult.getLocations()) {
					if (location != null) {
						onLocationChanged(location);
					}
				}
			}
		};

		fusedLocationClient.requestLocationUpdates(locationRequest,
				locationCallback,
				Looper.getMainLooper());

		// Reset so the first fix of this session is treated as too inaccurate to track.
		location_count = 0;

		sensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);

		sensorGrav = sensorMgr.getDefaultSensor(Sensor.TYPE_GRAVITY);
		Log.v("OutFront", "sensorGrav = " + sensorGrav);

		sensorMag = sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Log.v("OutFront", "sensorMag = " + sensorMag);

		sensorPressure = sensorMgr.getDefaultSensor(Sensor.TYPE_PRESSURE);
		Log.v("OutFront", "sensorPressure = " + sensorPressure);

		if(sensorGrav != null) {
			sensorMgr.registerListener(this, sensorGrav, SensorManager.SENSOR_DELAY_NORMAL);
		}
		if(sensorMag != null) {
			sensorMgr.registerListener(this, sensorMag, SensorManager.SENSOR_DELAY_NORMAL);
		}
		if(sensorPressure != null) {
			sensorMgr.registerListener(this, sensorPressure, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	public void showForegroundNotification()
	{
	}
	
	public void hideForegroundNotification()
	{
	}
	
	/**
	 * Queues a setAvatar call (method type 11) for a non-empty image string. It returns false in
	 * every case.
	 */
	public Boolean updateAvatar(String image_data_string)
	{
		Boolean return_code = false;

		if(!image_data_string.isEmpty()) {

			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("image", "" + image_data_string);
			APICall call = new APICall(OutFrontBackgroundService.this, getAPIRequestId(), Util.getAPIURL("https://www.service.example/api2/setAvatar"), parameters, 11);
			queue.addToQueue(call);
		}

		return return_code;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Pressure readings update the barometric altitude once a reference pressure exists. Gravity
	 * and magnetic readings give a compass bearing that is broadcast at most every 50 ms.
	 */
	public void onSensorChanged(SensorEvent event)
	{
		if(event.sensor == sensorPressure)
		{
			float values[] = event.values;

			if(reference_pressure == -1)
				return;


			// SensorManager.getAltitude gives metres above the level where the reference pressure
			// applies.
			barometric_altitude = SensorManager.getAltitude(reference_pressure, values[0]);
		}
		else
		{
			// If we don't have a magnetic senor then return
			if(sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null)
			{
				return;
			}


			float R[] = new float[9];

			// Values are copied because the event array belongs to the framework and can be
			// reused.
			if (event.sensor.getType() == Sensor.TYPE_GRAVITY)
				grav = event.values.clone();
			else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				mag = event.values.clone();

			// once there are values in both arrays
			if (grav != null && mag != null) {

				boolean success = SensorManager.getRotationMatrix(R, null, grav, mag);

				if (success) {
					float orientation[] = new float[3];
					SensorManager.getOrientation(R, orientation);

					// orientation contains: azimuth, pitch and roll
					double degrees = 0 - orientation[0] * 180.0f / Math.PI;

					// don't broadcast the bearing more often than every 50 ms
					if(System.currentTimeMillis() > last_bearing_notified + 50)
					{
						Intent intent = new Intent();
						// Rounded to the nearest even degree, e.g. 37.3 becomes round(18.65) * 2 =
						// 38.
						intent.putExtra("__bearing", (int) (Math.round(degrees / 2.0) * 2));
						intent.setAction("com.valrenia.outfrontfree.bearing.update");

						sendBroadcast(intent);

						last_bearing_notified = System.currentTimeMillis();
					}
				}
			}
		}
	}

	/**
	 * Adds one point to the current track and returns the newest point, or null during the unpause
	 * skip without a point. It works out cumulative distance, speed from the cache, auto-pause
	 * entry and exit, and bearing. Points taken while auto-paused are kept as last_location but
	 * not added to the activity.
	 */
	public MMTLocation updateTrack(double lat, double lng, double ele, double timestamp)
	{
		if(activity == null)
		{
			return last_location;
		}

		double activity_time = 0.0;

		// While paused by hand, nothing is added. Only the first point is kept if none exists,
		// otherwise speed is set to zero.
		if(paused)
		{
			if(last_location == null)
			{
				last_location = new MMTLocation(timestamp, activity_time, lat, lng, ele);
			}
			else
			{
				last_location.speed = 0.0;
			}
		}
		else
		{
			if(just_unpaused != 0)
			{
				if(last_location == null)
					return null;

				// no speed for the first point after unpausing
				just_unpaused--;
				last_location.speed = 0;
			}
			else
			{
				// if the last point didn't get calculated yet then don't let this one be calculated. We must get the last one
				// first so we have a previous location for calculations below.
				if(last_point_system_timestamp > timestamp)
					return last_location;
				
				last_point_system_timestamp = timestamp;
				
				double distance = 0;

				// Moves the time to the server clock and then removes paused seconds, e.g. 1000 s
				// with offset 5 and 120 s paused gives 875.
				timestamp = getAugmentedTimestamp(timestamp);
				
				// we need to subtract paused_time so we don't include paused time in this location
				timestamp = timestamp - paused_time;
							
				// Distance builds up from the previous tracked point, and the first point starts
				// at 0.
				if(last_location != null)
					distance = last_location.distance + Util.distanceBetween(last_location.lat, last_location.lng, lat, lng);
				
				activity.distance = distance;
			
				SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences",  Context.MODE_MULTI_PROCESS);
				
				if(prefs.getBoolean("DistanceAlert", false))
				{
					double converted_distance = distance * Util.getConversionFactor(this);
									
					// e.g. last beep at 0 and 1.2 units beeps and stores 1, then 2.05 beeps (1.05
					// > 1) and stores 2.
					if(converted_distance - last_notified_distance > 1.0)
					{
						AudioUtil.beep(1, this);

						last_notified_distance = (int) converted_distance;
					}
				}
				
				// speed from the oldest cached location to this point
				double speed = 0;
				
				if(location_cache.size() > 0)
				{
					// get the oldest location								
					MMTLocation oldest_location = location_cache.get(0);
					
					double diff_distance = 0;
					
					double diff_time = 0;
									
					// During auto-pause, speed covers only the step from the point recorded on the
					// previous call.
					if(auto_paused)
					{
						diff_distance = Util.distanceBetween(lat, lng, paused_location.lat, paused_location.lng);
						diff_time = timestamp - paused_location.timestamp;
					}
					else
					{
						// e.g. oldest point at distance 1.0 and time 100, new one at 1.5 and 460,
						// gives 0.5 / (360/3600) = 5. No forward distance leaves speed at 0.
						diff_distance = distance - oldest_location.distance;
						diff_time = timestamp - oldest_location.timestamp;						
					}
					
					if(diff_distance > 0)					
						speed = diff_distance/ (diff_time / 60.0 / 60.0);
				}
				
				if(prefs.getBoolean("AutoPause", true))
				{
					paused_location = new MMTLocation(timestamp, activity_time, lat, lng, ele);

					// first fix needs to be excluded
					if(location_cache.size() > 1 && speed < 2.41402)
					{							
						if(!auto_paused)
						{
							// we've become auto paused
							auto_paused = true;
							paused_at = System.currentTimeMillis() / 1000.0; // convert ms to seconds
							
							if(prefs.getBoolean("AutoPauseAlert", false))
								AudioUtil.beep(0, this);
						}
					}
					else
					if(auto_paused && speed >= 2.41402)
					{
						// we've come out of auto pause
						auto_paused = false;
						// The auto-pause span joins paused_time, and the timestamp is recomputed
						// so this point also excludes that span.
						paused_time = paused_time + (System.currentTimeMillis() / 1000.0 - paused_at);
						
						location_cache.clear();
						
						activity.updatePausedTime((int) paused_time, (OutFrontApp) getApplication());
						
						if(prefs.getBoolean("AutoPauseAlert", false))
							AudioUtil.beep(1, this);

						// re-calculating timestamp
						timestamp = getAugmentedTimestamp(last_point_system_timestamp) - paused_time;
					}
				}

				double bearing = 0.0;

				if(location_cache.size() > 0 && last_location != null) {
					Location new_location = new Location("");
					new_location.setLongitude(lng);
					new_location.setLatitude(lat);

					Location last_location = new Location("");
					last_location.setLongitude(this.last_location.lng);
					last_location.setLatitude(this.last_location.lat);

					// bearingTo gives -180 to 180 degrees. It is negated and moved into 0 to 360,
					// e.g. 90 becomes -90 and then 270.
					bearing = last_location.bearingTo(new_location);

					bearing = 0.0f - bearing;

					if (bearing < 0) {
						bearing = bearing + 360.0;
					}

					// ensure bearing isn't over 360 degrees
					if (bearing > 360.0) {
						bearing = bearing - 360.0;
					}
				}
				
				// request the place name for the first location
				if(last_location == null)
				{
					// get the location
					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("latitude", "" + lat);
					parameters.put("longitude", "" + lng);
					APICall call = new APICall(OutFrontBackgroundService.this, getAPIRequestId(), Util.getAPIURL("https://www.service.example/api2/getLocation"), parameters, 4);
					queue.addToQueue(call);
				}
				
				last_location = new MMTLocation(timestamp, activity_time, lat, lng, ele);			
				last_location.distance = distance;
				last_location.speed = speed;
				last_location.direction = bearing;

				if(first_location == null)
					first_location = last_location;
				
				location_cache.add(last_location);
				
				// The location cache is used to get speed
				if(location_cache.size() > 5)
					location_cache.remove(0);									
				
				if(!auto_paused)
					activity.addLocation(last_location, (OutFrontApp) getApplication(), true);
			}
		}

		return last_location;
	}
	
	/**
	 * Handles replies to the service's own API calls by URL. A reply that cannot be parsed is
	 * passed to callFailed, so getTime is retried and upload flags are cleared.
	 */
	public void callReturned(String url, String result)
	{
		if(url.equals(Util.getAPIURL("https://www.service.example/api2/getTime")))
		{
			try
			{
				//Everything went ok and we got the server time
				JSONObject json_object = new JSONObject(result);
				
				// e.g. local time 1,000,010 s and server time 1,000,000 s give an offset of 10.
				server_time_offset = (int)(System.currentTimeMillis() / 1000.0) - json_object.getInt("time"); // number of seconds the local device time is ahead of server time
			
				got_time = true;
			} 
			catch (JSONException e)
			{
				callFailed(url);
			}
		}
		else if(url.equals(Util.getAPIURL("https://www.service.example/api2/startActivity")))
		{
			
			try {
				Log.v("OutFront", "reply = " + result);
				JSONObject json_object = new JSONObject(result);
				if(json_object.has("error"))
				{
					// Error 5 sets online_tracking_stopped, which ends the upload loop. Any other
					// error falls through to reading activity_id, and if that is missing the
					// JSONException goes to callFailed.
					if(json_object.getInt("error") == 5)
					{
						Log.v("OutFront", "User not PLUS. Stopping live tracking");
						online_tracking_stopped = true;
						
						return;
					}
				}
					//Everything went ok and we started this activity on the server
					int activity_id = json_object.getInt("activity_id");
                
					activity.setActivityId(activity_id, (OutFrontApp) getApplication());

					// as activity start. we're just going to assume that all of the locations up to this point were received
					last_location_sent_timestamp = sending_locations_up_to_timestamp;
					last_heart_rate_sent_timestamp = sending_heart_rates_up_to_timestamp;

					activity.successfullySent();
					
					if(activity._public)
					{
						SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences",  Context.MODE_MULTI_PROCESS);
					
						String twitter_screen_name = prefs.getString("TwitterScreenName", null);

						if(twitter_screen_name != null && prefs.getBoolean("TweetStart", false))
						{
							String activity_url = "https://www.service.example/explore/activity/" + activity.activity_id;
							String tweet = "";
							
							OutFrontApp app = (OutFrontApp) getApplication();
	
				        	String verb = app.getActivityVerb(activity.activity_type);
							
							if(verb.equals("tracked"))
								tweet = "|LIVE NOW| I am tracking right now. Follow live " + activity_url + " @serviceexample";
							else							
								tweet = "|LIVE NOW| I am #" + activity.activity_type.replaceAll(" ", "").toLowerCase() + " right now. Follow live " + activity_url + " @serviceexample";
							
							new Tweet(tweet, this);		        
						}
					}

					// From now on run() sends data through updateActivity with the server id.
					track_started = true;
				} 
			catch (JSONException e)
			{
				callFailed(url);
			}
			
			calling_server = false;
		}
		else if(url.equals(Util.getAPIURL("https://www.service.example/api2/updateActivity")))
		{
			// Any reply to updateActivity counts as success and moves both sent markers forward.
			last_location_sent_timestamp = sending_locations_up_to_timestamp;
			last_heart_rate_sent_timestamp = sending_heart_rates_up_to_timestamp;

			activity.successfullySent();
			calling_server = false;
		}
		else if(url.equals(Util.getAPIURL("https://www.service.example/api2/stopActivity")))
		{
			// nothing to do
		}
		else if(url.equals(Util.getAPIURL("https://www.service.example/api2/getLocation")))
		{
			try
			{				
				JSONObject json_object = new JSONObject(result);
				
				String country = json_object.getString("country_code");
				country = ((OutFrontApp) getApplication()).getCountry(country);
				String area = json_object.getString("area");
				String country_code = json_object.getString("country_code");

				// The same reply fills the start place while tracking and the end place once
				// tracking has stopped.
				if(tracking)
					activity.setStartLocation(area, country, country_code, (OutFrontApp) getApplication());
				else
					activity.setEndLocation(area, country, country_code, (OutFrontApp) getApplication());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears calling_server so run() sends the same unsent points again on a later pass, and the
	 * sent markers stay unchanged. A failed getTime is queued again at once.
	 */
	public void callFailed(String url)
	{
		if(url.equals(Util.getAPIURL("https://www.service.example/api2/startActivity")))
		{
			calling_server = false;
		}
		else if(url.equals(Util.getAPIURL("https://www.service.example/api2/updateActivity")))
		{
			calling_server = false;
		}
		else if(url.equals(Util.getAPIURL("https://www.service.example/api2/stopActivity")))
		{
			// nothing to do
		}
		else if(url.equals(Util.getAPIURL("https://www.service.example/api2/getTime")))
		{
			getTime();
		}

		calling_server = false;
	}

	public void getTime() { // also called again when the call fails
		APICall call = new APICall(OutFrontBackgroundService.this, getAPIRequestId(), Util.getAPIURL("https://www.service.example/api2/getTime"), null, 4);
		queue.addToQueue(call);
	}
	
	/**
	 * Turns device seconds into server seconds by subtracting the measured offset.
	 */
	public double getAugmentedTimestamp(double timestamp)
	{
		return timestamp - server_time_offset;
	}

	public void increment()
	{
		
	}
	
	public void log(String message)
	{
	}
	
	/**
	 * Carries one message so that log() can be run later through a handler.
	 */
	class OutputToLogProcess implements Runnable
	{
		String message;
		
		public OutputToLogProcess(String message)
		{
			this.message = message;
		}
		
        public void run()
        {
			log(message);
    	}
	}

	/**
	 * Calls made by this service carry its own request id and are handled here. Other replies are
	 * stored under a new id such as "Call-1" and announced by broadcast so the caller can fetch
	 * them through getAPIRequestReply.
	 */
	public void callReturned(String id, String url, String response)
	{
		if(id.equals(getAPIRequestId()))
			callReturned(url, response);
		else
		{
			reply_num++;
			String reply_id = "Call-" + reply_num;
			
			api_call_replys.put(reply_id, response);
			
		    Intent intent = new Intent();
			intent.putExtra("__id", id);
			intent.putExtra("__url", url);
			intent.putExtra("__reply_id", reply_id);
			intent.setAction("com.valrenia.outfrontfree.apicall.returned");
			intent.setPackage("com.valrenia.outfrontfree");
			OutFrontBackgroundService.this.sendBroadcast(intent);
		}
	}

	/**
	 * This service's own failures go to callFailed(url). Other callers get a failure broadcast
	 * with their id and URL.
	 */
	public void callFailed(String id, String url)
	{
		if(id.equals(getAPIRequestId()))
			callFailed(url);
		else
		{
		    Intent intent = new Intent();
			intent.putExtra("__id", id);
			intent.putExtra("__url", url);
			intent.setAction("com.valrenia.outfrontfree.apicall.failed");
			intent.setPackage("com.valrenia.outfrontfree");
			sendBroadcast(intent);
		}
	}

	public void callUnauthorised(String id, String url)
	{
	    Intent intent = new Intent();
		intent.putExtra("__id", id);
		intent.putExtra("__url", url);
		intent.setAction("com.valrenia.outfrontfree.apicall.unauthorised");
		sendBroadcast(intent);
	}
	

	// need to be able to uniquely identify this request for the receiver
	public String getAPIRequestId()
	{
		return toString();
	}

	/**
	 * Upload loop for online tracks. Every 100 ms, once server time is known and no call is in
	 * flight, it gathers points newer than the sent markers and queues either startActivity or
	 * updateActivity.
	 */
	public void run()
	{	
		// upload new data to the server while tracking online
		while(tracking && !online_tracking_stopped)
		{
			try
			{
				if(!calling_server && got_time)
				{
					ArrayList<MMTLocation> locations = activity.getLocationsFrom(last_location_sent_timestamp, this);
					ArrayList<HeartRate> heart_rates = activity.getHeartRatesFrom(last_heart_rate_sent_timestamp);

					// Until the server has created the track, only new locations trigger a call.
					// Heart rates alone wait until track_started.
					if(locations.size() > 0 || (track_started && heart_rates.size() > 0))
					{
						calling_server = true;
						
						// if here we create the new track if one hasn't already been created and we pass the data up to it
						JSONObject data = new JSONObject();
						
						if(locations.size() > 0)
						{
							// The newest timestamp in this batch is recorded and becomes the sent
							// marker once the reply confirms delivery.
							sending_locations_up_to_timestamp = locations.get(locations.size() - 1).timestamp;
							
							try
							{
								JSONArray json_array = new JSONArray();
								
								for(int i = 0; i < locations.size(); ++i)
								{
									MMTLocation location = locations.get(i);
									
									JSONObject temp = new JSONObject();
									
									temp.put("lat", location.lat);
									temp.put("lon", location.lng);
									temp.put("ele", location.detected_ele);
									// Timestamps are sent as whole seconds, and elevation is the
									// detected value rather than the smoothed one.
									temp.put("timestamp", (int) location.timestamp);

									json_array.put(temp);
								}
								
	
								data.put("loc", json_array);
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
						}
						
						if(heart_rates.size() > 0)
						{
							sending_heart_rates_up_to_timestamp = heart_rates.get(heart_rates.size() - 1).timestamp;
							
							try
							{
								JSONArray json_array = new JSONArray();
								
								for(int i = 0; i < heart_rates.size(); ++i)
								{
									HeartRate heart_rate = heart_rates.get(i);
									
									JSONObject temp = new JSONObject();

									temp.put("hr", heart_rate.hr);									
									temp.put("timestamp", (int) heart_rate.timestamp);

									json_array.put(temp);
								}

								data.put("hr", json_array);
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
						}					
						
						if(!track_started) // go straight to server and upload new activity data to create the activity
						{
							// The token is kept across retries so repeated startActivity calls
							// carry the same value for this track.
							if(start_track_token == null)
								start_track_token = "OutFrontAndroid" + System.currentTimeMillis();
	
							HashMap<String, String> parameters = new HashMap<String, String>();
							parameters.put("token", "" + start_track_token);
	
							parameters.put("activity_title", "" + Util.removeAccents(activity.title));
							parameters.put("tags", Util.removeAccents(activity.getTagString()));
							
							if(activity._public)
								parameters.put("status", "public");
							else
								parameters.put("status", "private");
	
							parameters.put("activity_type", activity.activity_type);

							String app_version = "";
							try {
								app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
							}
							catch(Exception e) {

							}
							parameters.put("version", app_version);

							parameters.put("data", data.toString());
							parameters.put("paused_time", "" + paused_time);

							String manufacturer = DeviceInfo.getManufacturer();
							String device = DeviceInfo.getModel();
							String version = DeviceInfo.getOSVersion();

							parameters.put("manufacturer", manufacturer);
							parameters.put("device", device);
							parameters.put("os_version", version);
	
							APICall call = new APICall(OutFrontBackgroundService.this, getAPIRequestId(), Util.getAPIURL("https://www.service.example/api2/startActivity"), parameters, 4);
							queue.addToQueue(call);
						}
						else
						{
							HashMap<String, String> parameters = new HashMap<String, String>();
							parameters.put("activity_id", "" + activity.activity_id);
							parameters.put("data", "" + data.toString());
							parameters.put("paused_time", "" + paused_time);

							APICall call = new APICall(OutFrontBackgroundService.this, getAPIRequestId(), Util.getAPIURL("https://www.service.example/api2/updateActivity"), parameters, 4);
							queue.addToQueue(call);
						}
					}
				}
				
				Thread.sleep(100);


			}
			catch(InterruptedException e)
			{
				// An interrupt is printed and the loop keeps running while tracking continues.
				e.printStackTrace();			
			}
		}
	}

	/**
	 * Takes one reading at most every 2 seconds while not paused by hand, updates max and average,
	 * stores the reading on the track when tracking, and broadcasts all three.
	 */
	@Override
	public void updateHeartRate(int hr)
	{

		if(paused)
			return;
		
		long time = System.currentTimeMillis();
		
		// accept at most one reading every two seconds
		if(time < last_heart_rate_aquired + 2000)
			return;

		hr_count++;
		total_hr += hr;
		// Running mean rounded to the nearest integer, e.g. 120, 130 and 131 give 381 / 3 = 127.
		int avg_hr = (int) Math.round((double) total_hr / (double) hr_count);

		if(max_hr < hr)
			max_hr = hr;

		if(tracking)
		{
			// Seconds since epoch from integer division, minus paused seconds, so the stored time
			// lines up with moving time.
			HeartRate heart_rate = new HeartRate(time / 1000 - paused_time, 0, hr);
			activity.addHeartRate(heart_rate, (OutFrontApp) getApplication());
		}

		last_heart_rate_aquired = time;
		
		// pass the change in intent
	    Intent intent = new Intent();
		intent.putExtra("__hr", hr);
		intent.putExtra("__max_hr", max_hr);
		intent.putExtra("__avg_hr", avg_hr);

		intent.setAction("com.valrenia.outfrontfree.hr.update");
		intent.setPackage("com.valrenia.outfrontfree");

        sendBroadcast(intent);
	}

	@Override
	public void connected(String name, String address) {

	}

	@Override
	public void disconnected() {

	}

	@Override
	public void unableToConnect() {

	}

	@Override
	public void tweeted()
	{
	}
	
	@Override
	public void tweetFailed()
	{
	}

	/**
	 * Forwards the pause or stop button's action to the service with startService, where
	 * onStartCommand handles it.
	 */
	public static final class NotificationButtonReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.v("OutFront", "action = " + action);

			Intent startEntryIntent = new Intent(context, OutFrontBackgroundService.class);
			startEntryIntent.setAction(action);
			context.startService(startEntryIntent);
		}
	}

	/**
	 * Null until the first tracking notification is built, which registers it once for the pause
	 * and stop actions.
	 */
	NotificationButtonReceiver notification_button_reciever;
}
