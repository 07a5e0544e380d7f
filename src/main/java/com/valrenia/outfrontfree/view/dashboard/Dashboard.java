/*
 * Main screen activity. It binds to the background service, queues API requests through it and
 * reacts to their replies, and shows five swipeable stats pages built from the app's computed
 * statistics. Order matters: onStart binds, and then onServiceConnected registers the shared API
 * reply receiver before it queues any request, and goes on to check the user, settings, activity
 * metadata and purchases. Replies reach callReturned, keyed by API path, and update shared
 * preferences, the local activity database, the menu and the advert layout. Downloaded activities
 * invalidate the stats, showStats recomputes or reuses them, and setStats stores them in static
 * maps that SetStatsProcess turns into list adapters on the UI thread. Deep links, launch extras,
 * the first-run web page and battery optimisation handling are resolved in onCreate, onNewIntent
 * and onActivityResult.
 */
package com.valrenia.outfrontfree.view.dashboard;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.Constants;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.async_image_loader.AsyncImageLoader;
import com.valrenia.outfrontfree.model.async_image_loader.AsyncImageLoaderRequester;
import com.valrenia.outfrontfree.model.oauth.LoginLogout;
import com.valrenia.outfrontfree.model.purchasemanager.PurchaseManager;
import com.valrenia.outfrontfree.model.push_manager.PushManager;
import com.valrenia.outfrontfree.model.stats_calculator.ActivityBreakdown;
import com.valrenia.outfrontfree.model.stats_calculator.StatsCalculator;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.util.MessageRequester;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.component.NotificationsLabel;
import com.valrenia.outfrontfree.view.component.PageScroller;
import com.valrenia.outfrontfree.view.component.advertising.Advert;
import com.valrenia.outfrontfree.view.component.slidingmenu.MMTSlidingMenu;
import com.valrenia.outfrontfree.view.component.smoothprogressbar.SmoothProgressBar;
import com.valrenia.outfrontfree.view.dashboard.more.More;
import com.valrenia.outfrontfree.view.dashboard.stats.StatsRow;
import com.valrenia.outfrontfree.view.dashboard.stats.StatsRowAdapter;
import com.valrenia.outfrontfree.view.explore.Column;
import com.valrenia.outfrontfree.view.explore.Explore;
import com.valrenia.outfrontfree.view.notifications.Notifications;
import com.valrenia.outfrontfree.view.remotepage.RemotePage;
import com.valrenia.outfrontfree.view.tracking.Tracking;
import com.valrenia.outfrontfree.view.upgrade.Upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard extends SlidingActivity implements PageScroller.OnScreenSwitchListener, PageScroller.OnScreenScrollingListener, APIRequester, MessageRequester, AsyncImageLoaderRequester {
	/**
	 * Request code for LoginLogout.login launches. onActivityResult restarts the activity only
	 * when this code comes back with RESULT_OK; any other result for it falls through to the
	 * generic branch.
	 */
	private final int LOGIN_RESULT_CODE = 999;
	/**
	 * Request code for the battery optimisation exemption screen. When that screen returns,
	 * showTracking is retried if the user allowed it or the app is no longer optimised.
	 */
	private final int OPTIMIZATION_REQUEST_CODE = 998;
	/**
	 * Whole days since the Unix epoch at the last check, from integer division by 86,400,000 ms.
	 * onStart compares a fresh value against it to detect a day change and invalidate the stats.
	 */
	int days_since_epoch;
	Advert advert;
	ListView todays_stats, weeks_stats, months_stats, years_stats, all_stats;
	StatsRowAdapter today_stats_adapter, weeks_stats_adapter, months_stats_adapter, years_stats_adapter, all_stats_adapter;
	/**
	 * Static, so every Dashboard instance shares one receiver. registerForAPICalls creates it on
	 * first use, and unregisterForAPICalls unregisters it and sets it back to null.
	 */
	static APIRequestReturnedReceiver apiRequestReturnedReceiver;
	/**
	 * Guards against overlapping metadata requests. It is set when a request is queued and cleared
	 * on a reply, a failure, an exception or onPause, so the next call can go out.
	 */
	boolean calling_activities_metadata = false;
	MMTSlidingMenu menu;
	PurchaseManager purchase_manager;
	Dialog optimization_dialog;
	/**
	 * avatar_loading stops loadAvatar from queuing a second request until resetAvatar clears it.
	 * avatar_member_id records whose avatar is shown (-1 for none), so checkUser can reload it
	 * when the logged-in member changes.
	 */
	boolean avatar_loading = false;
	int avatar_member_id = -1;

	/**
	 * Proxy to the bound service. It is null until onServiceConnected and again after
	 * onServiceDisconnected, so checkUser, checkWidgetTracking and retrieveActivitiesMetadata test
	 * it first.
	 */
	private IOutFrontBackgroundService outfrontBackgroundService;
	/**
	 * Records that bindService was called, so unbind calls unbindService only once per bind.
	 */
	private boolean outfrontBackgroundServiceBound = false;

	/**
	 * Runs the dashboard's start-up sequence once the binding completes; every API request below
	 * depends on the proxy set in the first step.
	 */
	private ServiceConnection outfrontBackgroundServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			outfrontBackgroundService = IOutFrontBackgroundService.Stub.asInterface(service);

			try {
				// Failures of init are swallowed so the rest of the start-up still runs.
				outfrontBackgroundService.init();
			}
			catch(Exception e) {}

			menu.setUser(outfrontBackgroundService);

			// loadAvatar queues its request through the proxy, which is why it runs here rather
			// than in onCreate.
			loadAvatar();

			// The receiver must be registered before the first request below, so that its reply
			// broadcast is delivered to callReturned.
			registerForAPICalls();

			try {
				Log.v("OutFront", "GET_NOTIFICATION_COUNT_API_REQUEST");
				// Request type 8 is one of the types onPause removes, so a pending notification
				// count request is dropped when the screen is left.
				outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.trailhub.example/api2/getNotificationCount"), null, null, 8);
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			checkUser();

			checkWidgetTracking();

			try {
				// A value of -1 from isTracking means no recording is running. Any other value
				// sends the user straight to the Tracking screen, reordered to the front if it is
				// already in the task rather than started again.
				if(outfrontBackgroundService.isTracking() != -1) {
					Intent i = new Intent(Dashboard.this, Tracking.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}


			// The dashboard layout is only made visible once the service is connected.
			FrameLayout dashboard_layout = findViewById(R.id.dashboard_layout);
			dashboard_layout.setVisibility(View.VISIBLE);

			final OutFrontApp app = (OutFrontApp) getApplication();
			// Pending local settings are pushed to the server. The updateSettings reply clears the
			// app flag, so the push is not repeated on the next connection.
			if(app.needsSettingsUpdate()) {
				ArrayList<String> names = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
				// "_" is a sentinel default, so units are sent only when the user has stored a
				// value. The language is always sent, as a three-letter ISO 639-2 code such as
				// "eng".
				if(!prefs.getString("Units", "_").equals("_")) {
					names.add("units");
					values.add(prefs.getString("Units", Util.getDefaultDistanceUnit()) + "");
				}
				String lang = getResources().getConfiguration().locale.getISO3Language();
				names.add("language");
				values.add(lang);

				try {
					outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.trailhub.example/api2/updateSettings"), names, values, 10);
				}
				catch(RemoteException e) {
					e.printStackTrace();
				}
			}
			// Both calls return early when no member is logged in. The metadata call passes true
			// so the first page also asks for deleted ids.
			retrieveSettings();

			retrieveActivitiesMetadata(true);

			// onStop disposes the purchase manager and nulls it, so it is recreated here and in
			// onResume before purchases are checked.
			if(purchase_manager == null) {
				purchase_manager = new PurchaseManager(app);
			}
			purchase_manager.checkPurchases(outfrontBackgroundService);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			outfrontBackgroundService = null;
			menu.unRegister();
			unregisterForAPICalls();
		}
	};

	@Override
	public String getAPIRequestId() {
		return this.toString();
	}

	@Override
	public void callFailed(String apiCall) {
		if(apiCall.equals(Util.getAPIURL("https://www.trailhub.example/api2/retrieveSettings"))) { // try again
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					retrieveSettings();
				}
			}, 1000);
		}
		if(apiCall.equals(Util.getAPIURL("https://www.trailhub.example/api2/getActivitiesMetadata"))) { // try again
			// This must be cleared first, or retrieveActivitiesMetadata would see a request still
			// in flight and skip the retry.
			calling_activities_metadata = false;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					retrieveActivitiesMetadata(true);
				}
			}, 1000);
		}
	}

	@Override
	public void callUnauthorised(String apiCall) {
		if(apiCall.equals(Util.getAPIURL("https://www.trailhub.example/api2/checkUser"))) {
			Util.showMessageDialog(this, "You have been logged out. Please sign back in.", "OK");
		}
	}

	@Override
	public void confirmed() {
		LoginLogout.logout(this);
		resetAvatar();
		Intent i = getIntent();
		finish();
		startActivity(i);
	}

	/**
	 * Created while the activity is constructed on the main thread, so posted work runs on the UI
	 * thread.
	 */
	final Handler getAvatarReturnedHandler = new Handler();

	/**
	 * Runs on the UI thread after a getAvatar reply. It records which member the avatar belongs
	 * to, then hands the reply string to AsyncImageLoader, which reports back through imageLoaded
	 * or imageLoadFailed.
	 */
	class GetAvatarReturnedProcess implements Runnable {
		private String str;

		public GetAvatarReturnedProcess(String str) {
			this.str = str;
		}

		@Override
		public void run() {
			SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
			avatar_member_id = prefs.getInt("member_id", -1);
			new AsyncImageLoader(Dashboard.this, str);
		}
	}

	@Override
	public void callReturned(String apiCall, String id) {
		String response = null;
		try {
			response = outfrontBackgroundService.getAPIRequestReply(id);
		}
		catch(Exception e) {
			e.printStackTrace();
			return;
		}
		if(response == null) {
			return;
		}

		if(apiCall.equals(Util.getAPIURL("https://www.trailhub.example/api2/getUser"))) {
			try {
				JSONObject json = new JSONObject(response);
				SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
				SharedPreferences.Editor edit = prefs.edit();
				// Only a non-empty value is stored, so an empty field in the reply keeps the
				// previously saved one.
				if(json.has("dropbox_email")) {
					String dropbox_email = json.get("dropbox_email").toString();
					if(!dropbox_email.isEmpty()) {
						edit.putString("DropboxEmail", dropbox_email);
						edit.commit();
					}
				}
			}
			catch(JSONException e) {
				e.printStackTrace();
				callFailed(apiCall);
			}
		}

		if(apiCall.equals(Util.getAPIURL("https://www.trailhub.example/api2/retrieveSettings"))) {
			JSONObject json;
			try {
				json = new JSONObject(response);

				// The server sends the permission as an integer, and only 1 counts as granted.
				boolean heart_rate_permission = 1 == json.getInt("heart_rate_permission");

				// A missing or non-numeric timestamp leaves 0. Zero can never be newer than the
				// stored value, so the received permission is then not applied.
				long timestamp = 0;
				try {
					timestamp = json.getLong("heart_rate_permission_timestamp");
				}
				catch (Exception e) {}

				Log.v("OutFront", "Got heart_rate_permission = " + heart_rate_permission + ", heart_rate_permission_timestamp = " + timestamp);

				SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
				SharedPreferences.Editor edit = prefs.edit();
				long current_hr_permission_timestamp = prefs.getLong("heart_rate_permission_timestamp", 0);
				// The newer timestamp wins. For example, stored 1000 and received 2000 applies the
				// server value, while a received 1000 or less keeps the local one.
				if(current_hr_permission_timestamp < timestamp) {
					Log.v("OutFront", "Setting hr permission");
					edit.putBoolean("heart_rate_permission", heart_rate_permission);
					edit.putLong("heart_rate_permission_timestamp", timestamp);
					edit.commit();
				}
				else {
					Log.v("OutFront", "Not setting hr permission, current value is same or newer");
				}

				// Weight is taken from the server only while the local weight is unset (0), so a
				// weight already stored locally is not overwritten here.
				if (prefs.getFloat("Weight", 0) == 0){
					String weightUnit = json.getString("weight_units");
					double weightInKG;
					float weightThere;
					// getDouble is tried first, with getInt as the fallback. If both fail, the
					// JSONException reaches the outer catch and the settings call is retried
					// through callFailed.
					try {
						weightInKG = json.getDouble("weight_in_kg");
					} catch (Exception e) {
						weightInKG = json.getInt("weight_in_kg");
					}
					// Any unit other than "metric" is treated as pounds: kilograms are divided by
					// 0.453592, so 70 kg gives about 154.32 before Util.roundToHalf.
					if (!weightUnit.equals("metric")) {
						weightThere = (float) Util.roundToHalf(weightInKG / 0.453592);
					} else {
						weightThere = (float) weightInKG;
					}

					edit.putFloat("Weight", weightThere);

					if (weightUnit.equals("")){
						weightUnit = "kg";
					}
					// KG is true only when the server unit is exactly "metric", matching the
					// branch above that stored the kilograms unconverted.
					edit.putBoolean("KG", weightUnit.equals("metric"));
					edit.commit();
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				callFailed(apiCall);
			}
		}
		else if(apiCall.equals(Util.getAPIURL("https://www.trailhub.example/api2/updateSettings"))) {
			// Clearing the flag stops onServiceConnected from pushing the settings again.
			OutFrontApp app = (OutFrontApp) getApplication();
			app.setNeedsSettingsUpdate(false);
		}
		else if(apiCall.equals(Util.getAPIURL("https://www.trailhub.example/api2/getNotificationCount"))) {
			try {
				// The reply is a bare integer. Anything else is logged and both the toolbar badge
				// and the menu count stay as they were.
				int notifications_count = Integer.parseInt(response);
				NotificationsLabel label = findViewById(R.id.notifications_label);
				label.setNotificationsCount(notifications_count);

				menu.setNotificationsCount(notifications_count);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		else if(apiCall.equals(Util.getAPIURL("https://www.trailhub.example/api2/checkUser"))) {
			try {
				JSONObject json = new JSONObject(response.toString());

				SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
				SharedPreferences.Editor edit = prefs.edit();
				// Stamping the review time on every checkUser reply restarts the two-day wait that
				// SetStatsProcess applies before asking for a review.
				edit.putLong("__review_last_ask", System.currentTimeMillis());

				// A missing "plus" or "pro" field throws into the catch below, and nothing staged
				// in this editor is committed.
				boolean plus = json.getBoolean("plus");
				edit.putBoolean("com.valrenia.outfrontfree.plus", plus);

				if(plus) {
					menu.removeUpgrade();
				}
				else {
					menu.showUpgrade();
				}

				if(!plus) {
					// The stored popup time is in milliseconds. PLUS_POPUP_INTERVAL is multiplied
					// by 1000 before the comparison, so it is counted in seconds.
					double timestamp = prefs.getLong(Constants.PLUS_POPUP_TIMESTAMP, 0);
					// The first check for a non-plus user only records the time, so the upgrade
					// popup never appears on that first check.
					if(timestamp == 0) {
						Log.v("OutFront", "First time interrogating plus popup. Setting to now.");
						long now = System.currentTimeMillis();
						edit.putLong(Constants.PLUS_POPUP_TIMESTAMP, now);
					}
					else {
						double now = System.currentTimeMillis();
						// The timestamp is advanced before Upgrade opens, so the next popup waits
						// another full interval.
						if((now) > (timestamp + Constants.PLUS_POPUP_INTERVAL * 1000)) {
							edit.putLong(Constants.PLUS_POPUP_TIMESTAMP, (long) now);
							Log.v("OutFront", "Will show popup upgrade");

							FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "upgrade");
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "section_entered_from_upgrade_popup");
							mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

							Intent i = new Intent(this, Upgrade.class);
							i.putExtra("__type", Constants.PLUS_UPGRADE_TYPE);
							startActivityForResult(i, 0);
						}
						else {
							Log.v("OutFront", "Not showing plus popup. Too soon (Need to wait " + ((timestamp + Constants.PLUS_POPUP_INTERVAL * 1000) - now) / 1000 + "s)");
						}
					}
				}
				else {
					Log.v("OutFront", "User is PLUS");
				}

				String pro = json.getString("pro");
				// "permanent" stores the upgrade flag. The else below pairs only with "temporary",
				// so a permanent reply also clears any stored temporary flag.
				if(pro.equals("permanent")) {
					edit.putBoolean("com.valrenia.outfrontfree.upgrade", true);
					hideAd();
				}
				if(pro.equals("temporary")) {
					edit.putBoolean("temp_upgrade_to_pro", true);
					hideAd();
				}
				else {
					// A temporary upgrade that the server no longer reports is switched off, and
					// the advert layout is reset through hideAd.
					if(prefs.getBoolean("temp_upgrade_to_pro", false)) {
						edit.putBoolean("temp_upgrade_to_pro", false);
						hideAd();
					}
				}
				edit.commit();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		else if(apiCall.equals(Util.getAPIURL("https://www.trailhub.example/api2/getActivitiesMetadata"))) {
			try {
				JSONObject json = new JSONObject(response.toString());
				// Processes one page of the member's activities. Each activity is stored locally
				// inside one database transaction, listed deleted ids are removed, and the stats
				// are refreshed if anything changed.
				JSONArray activities = json.getJSONArray("activities");

				SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
				// Downloaded activities are attributed to the logged-in member from preferences,
				// not to anything in the reply.
				String screen_name = prefs.getString("ScreenName", null);
				int member_id = prefs.getInt("member_id", -1);

				boolean points_downloaded = false;

				final OutFrontApp app = (OutFrontApp) getApplication();
				// The transaction is ended in finally, so a JSON error part-way through the list
				// still closes it before the outer catch runs.
				app.getDatabase().beginTransaction();
				try {
				for(int i = 0; i < activities.length(); i++) {
					JSONObject activity = (JSONObject) activities.get(i);

					int entry_id = activity.getInt("entry_id");
					String activity_type = activity.getString("activity_type");
					// A blank or whitespace-only type is stored as "Miscellaneous".
					if(activity_type.trim().equals("")) {
						activity_type = "Miscellaneous";
					}
					JSONArray tags = activity.getJSONArray("tags");

					// Distance, duration, calories and paused_time default to 0 when missing or
					// non-numeric. The string fields, tags, entry_date and latitude/longitude have
					// no fallback: a missing one throws to the outer catch, skipping the remaining
					// activities and the deleted list.
					double distance = 0;
					try {
						distance = activity.getDouble("distance");
					}
					catch(Exception e) {
					}
					long entry_date = activity.getLong("entry_date");

					String title = activity.getString("title");
					String status = activity.getString("status");

					int duration = 0;
					try {
						duration = activity.getInt("duration");
					}
					catch(Exception e) {
					}

					String notes = activity.getString("notes");

					String start_area = activity.getString("start_area");
					// Html.fromHtml decodes markup and entities, so "Lake &amp; Hill" becomes
					// "Lake & Hill".
					start_area = Html.fromHtml(start_area).toString();

					String end_area = activity.getString("end_area");
					end_area = Html.fromHtml(end_area).toString();

					String start_country = activity.getString("start_country");
					String end_country = activity.getString("end_country");

					int calories = 0;
					try {
						calories = activity.getInt("calories");
					}
					catch(Exception e) {
					}

					double latitude = activity.getDouble("latitude");
					double longitude = activity.getDouble("longitude");

					int pause_time = 0;
					try {
						pause_time = activity.getInt("paused_time");
					}
					catch(Exception e) {
					}

					String start_country_code = activity.getString("start_country_code");
					String end_country_code = activity.getString("end_country_code");

					MMTActivity new_activity = new MMTActivity("__tracked");
					new_activity.author = screen_name;
					new_activity.author_id = member_id;

					new_activity.title = title;
					// Visibility comes from the status text, compared case-insensitively with
					// "open".
					new_activity._public = status.toLowerCase().equals("open");
					new_activity.complete = true;
					new_activity.activity_id = entry_id;
					for(int j = 0; j < tags.length(); j++) {
						new_activity.tags.add(tags.getString(j));
					}
					new_activity.notes = notes;
					new_activity.timestamp = entry_date;
					new_activity.duration = duration;
					new_activity.distance = distance;
					new_activity.latitude = latitude;
					new_activity.longitude = longitude;
					new_activity.activity_type = activity_type;

					// Each power metric is optional. getDouble is tried first and getInt is the
					// fallback; if both fail, the exception ends this page in the outer catch.
					if(activity.has("power_norm")) {
						try {
							new_activity.power_norm = activity.getDouble("power_norm");
						} catch (Exception e) {
							new_activity.power_norm = activity.getInt("power_norm");
						}
					}
					if(activity.has("power_avg")) {
						try {
							new_activity.power_avg = activity.getDouble("power_avg");
						} catch (Exception e) {
							new_activity.power_avg = activity.getInt("power_avg");
						}
					}
					if(activity.has("power_variability")) {
						try {
							new_activity.power_vi = activity.getDouble("power_variability");
						} catch (Exception e) {
							new_activity.power_vi = activity.getInt("power_variability");
						}
					}
					if(activity.has("power_aerobic_efficiency")) {
						try {
							new_activity.power_ae = activity.getDouble("power_aerobic_efficiency");
						} catch (Exception e) {
							new_activity.power_ae = activity.getInt("power_aerobic_efficiency");
						}
					}
					if(activity.has("power_watts_kilo")) {
						try {
							new_activity.power_wpk = activity.getDouble("power_watts_kilo");
						} catch (Exception e) {
							new_activity.power_wpk = activity.getInt("power_watts_kilo");
						}
					}
					if(activity.has("power_work")) {
						try {
							new_activity.power_w = activity.getDouble("power_work");
						} catch (Exception e) {
							new_activity.power_w = activity.getInt("power_work");
						}
					}
					if(activity.has("power_intensity")) {
						try {
							new_activity.power_if = activity.getDouble("power_intensity");
						} catch (Exception e) {
							new_activity.power_if = activity.getInt("power_intensity");
						}
					}
					if(activity.has("power_training_load")) {
						try {
							new_activity.power_tl = activity.getDouble("power_training_load");
						} catch (Exception e) {
							new_activity.power_tl = activity.getInt("power_training_load");
						}
					}
					if(activity.has("power_aerobic_decoupling")) {
						try {
							new_activity.power_ad = activity.getDouble("power_aerobic_decoupling");
						} catch (Exception e) {
							new_activity.power_ad = activity.getInt("power_aerobic_decoupling");
						}
					}
					// Unlike the metrics above, a threshold that is neither a double nor an int is
					// ignored instead of ending the page.
					if(activity.has("power_threshold")) {
						try {
							new_activity.power_threshold = activity.getDouble("power_threshold");
						} catch (Exception e) {
							try {
								new_activity.power_threshold = activity.getInt("power_threshold");
							} catch (Exception e2) {}
						}
					}
					if(activity.has("power_zones")) {
						try {
							// Zones arrive as a comma-separated string, so "120,140,160" becomes
							// {120, 140, 160}. Any non-integer entry is printed and leaves
							// power_zones unset.
							String[] bits2 = activity.getString("power_zones").split(",");
							int[] bits = new int[bits2.length];
							for(int k = 0; k < bits2.length; k++) {
								bits[k] = Integer.valueOf(bits2[k]);
							}
							new_activity.power_zones = bits;
						}
						catch(Exception e) {
							System.out.println(e);
						}
					}

					// Same double-then-int handling as power_threshold, with a value of neither
					// kind ignored.
					if(activity.has("heart_rate_threshold")) {
						try {
							new_activity.heart_rate_threshold = activity.getDouble("heart_rate_threshold");
						} catch (Exception e) {
							try {
								new_activity.heart_rate_threshold = activity.getInt("heart_rate_threshold");
							} catch (Exception e2) {}
						}
					}
					if(activity.has("heart_rate_zones")) {
						try {
							// Parsed the same way as power_zones.
							String[] bits2 = activity.getString("heart_rate_zones").split(",");
							int[] bits = new int[bits2.length];
							for(int k = 0; k < bits2.length; k++) {
								bits[k] = Integer.valueOf(bits2[k]);
							}
							new_activity.heart_rate_zones = bits;
						}
						catch(Exception e) {
							System.out.println(e);
						}
					}

					// The location, paused time and calories updates run only when createInDB
					// returns an id other than -1. Such an insert, or a deletion below, triggers the
					// stats refresh.
					long new_id = new_activity.createInDB((OutFrontApp) getApplication());
					if(new_id != -1) {
						new_activity.setStartLocation(start_area, start_country, start_country_code, app);
						new_activity.setEndLocation(end_area, end_country, end_country_code, app);
						new_activity.updatePausedTime(pause_time, app);
						new_activity.updateCalories(calories, app);

						points_downloaded = true;
					}
				}
				} finally {
					app.getDatabase().endTransaction();
				}

				try {
					// "deleted" is an optional comma-separated id list, so "12,15" deletes
					// activities 12 and 15. A missing field, an empty string or any non-integer
					// entry throws into the empty catch, and nothing is deleted.
					String deleted = json.getString("deleted");
					if(deleted != null) {
						String[] bits = deleted.split(",");
						int[] ints = new int[bits.length];

						for(int i = 0; i < ints.length; i++) {
							ints[i] = Integer.parseInt(bits[i]);
						}
						app.getDatabase().deleteActivities(ints);
						points_downloaded = true;
					}
				}
				catch(Exception e) {
				}

				// Any insert or deletion invalidates the app's stats. They are recomputed at once
				// only when this Dashboard is the top activity of its task; otherwise the
				// showStats in onStart picks them up later.
				if(points_downloaded) {
					app.resetDoownloadedActivityIds();
					app.invalidateStats();
					ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
					ComponentName componentInfo = taskInfo.get(0).topActivity;
					// getLocalClassName is relative to the package, so prefixing the package name
					// gives the full class name to compare with the top activity.
					if(componentInfo.getClassName().equals(getPackageName() + "." + this.getLocalClassName())) {
						showStats();
					}
				}
				// Cleared before a possible follow-up request, so the next page is not blocked by
				// the in-flight guard.
				calling_activities_metadata = false;

				// A "more" value of 1 asks for the next page with called_from_onstart false, so
				// include_deleted is not sent again for continuation pages.
				if(json.getInt("more") == 1) {
					retrieveActivitiesMetadata(false);
				}
			}
			catch(Exception e) {
				calling_activities_metadata = false;
				e.printStackTrace();
			}
		}

		// startsWith is used because loadAvatar appends "?member_id=" to this path, so an exact
		// comparison would never match.
		if(apiCall.startsWith(Util.getAPIURL("https://www.trailhub.example/api2/getAvatar"))) {
			GetAvatarReturnedProcess process = new GetAvatarReturnedProcess(response);
			getAvatarReturnedHandler.post(process);
		}
	}

	/**
	 * Adds this instance to the shared receiver and registers it for the returned, failed and
	 * unauthorised broadcasts. RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from
	 * within this app.
	 */
	public void registerForAPICalls() {
		if(apiRequestReturnedReceiver == null) {
			apiRequestReturnedReceiver = new APIRequestReturnedReceiver(this.getClass());
		}
		apiRequestReturnedReceiver.registerRequester(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.valrenia.outfrontfree.apicall.returned");
		intentFilter.addAction("com.valrenia.outfrontfree.apicall.failed");
		intentFilter.addAction("com.valrenia.outfrontfree.apicall.unauthorised");
		ContextCompat.registerReceiver(this, apiRequestReturnedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * The static field is nulled even when it was already null, so the next registerForAPICalls
	 * builds a fresh receiver.
	 */
	public void unregisterForAPICalls() {
		if(apiRequestReturnedReceiver != null) {
			apiRequestReturnedReceiver.unregisterRequester(this);
			unregisterReceiver(apiRequestReturnedReceiver);
		}
		apiRequestReturnedReceiver = null;
	}

	public void bind() {
		// BIND_AUTO_CREATE starts the service if needed. The connection callbacks arrive later on
		// the main thread, so the proxy is not usable when this method returns.
		bindService(new Intent(this, OutFrontBackgroundService.class), outfrontBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
		outfrontBackgroundServiceBound = true;
	}

	public void unbind() {
		if(outfrontBackgroundServiceBound) {
			unbindService(outfrontBackgroundServiceConnection);
			outfrontBackgroundServiceBound = false;
		}
	}

	@Override
	protected void onStart() {
		final OutFrontApp app = (OutFrontApp) getApplication();

		// Binding comes first so the connection request is under way before the rest of onStart
		// runs.
		bind();

		super.onStart();

 		// For example, 1,700,000,000,000 ms / 86,400,000 = 19675 after integer division. The day
 		// boundary is therefore in UTC, since the value comes straight from
 		// System.currentTimeMillis.
 		int days_since_epoch_now = (int) (System.currentTimeMillis() / (1000 * 60 * 60 * 24));
 		if(days_since_epoch_now != days_since_epoch) {
 			days_since_epoch = days_since_epoch_now;
 			app.invalidateStats();
 		}

		showStats();

		// On the first start the connection callback has not run yet, so this returns at its null
		// check; onServiceConnected makes the same call once the proxy exists.
		retrieveActivitiesMetadata(true);
	}

	@Override
	protected void onStop() {
		// The menu is closed so it is not left open when the screen returns. The purchase manager
		// is released here and rebuilt in onResume.
		menu.close();

		if(purchase_manager != null) {
			purchase_manager.dispose();
			purchase_manager = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Tells the service the dashboard is going away before unbinding. Errors are only logged,
		// so unbinding and menu cleanup still happen.
		try {
			if(outfrontBackgroundService != null) {
				outfrontBackgroundService.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		unbind();

		menu.unRegister();

		super.onDestroy();
	}

	/**
	 * Refreshes the menu, avatar and account state for the stored member. With no member it
	 * removes the upgrade and log-activity entries and resets the avatar without queuing anything.
	 * Otherwise it reloads the avatar when the member changed and queues checkUser and getUser,
	 * both answered in callReturned.
	 */
	public void checkUser() {
		if(outfrontBackgroundService == null) {
			return;
		}

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

		int member_id = prefs.getInt("member_id", -1);
		if(member_id == -1) {
			menu.removeUpgrade();
			menu.removeLogActivity();
			resetAvatar();
			return;
		}
		else {
			if(member_id != avatar_member_id) {
				resetAvatar();
				loadAvatar();
			}
		}

		menu.setUser(outfrontBackgroundService);
		menu.addLogActivity();

		prefs.getString("DropboxEmail", "");

		try {
			outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.trailhub.example/api2/checkUser"), null, null, 9);
			outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.trailhub.example/api2/getUser"), null, null, 12);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void resetAvatar() {
		// Clearing avatar_loading lets the next loadAvatar queue a new request, and the toolbar
		// icon falls back to the default drawable.
		avatar_loading = false;
		avatar_member_id = -1;
		ImageView icon = findViewById(R.id.toolbar_profile_icon);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.profile_icon));
	}

	public void loadAvatar() {
		// The loading flag is set even when no member is stored, so a later attempt first needs
		// resetAvatar. The reply travels through callReturned, GetAvatarReturnedProcess and
		// imageLoaded.
		if(avatar_loading) {
			return;
		}
		avatar_loading = true;

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
		int member_id = prefs.getInt("member_id", -1);
		if(member_id != -1) {
			String url = Util.getAPIURL("https://www.trailhub.example/api2/getAvatar") + "?member_id=" + member_id;
			try {
				outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, null, null, 1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void retrieveSettings() {
		// Asks the server for the member's settings; callReturned applies the heart-rate
		// permission and the weight from the reply. Nothing is queued when no member is stored.
		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
		int member_id = prefs.getInt("member_id", -1);
		if(member_id == -1) {
			return;
		}

		try {
			outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.trailhub.example/api2/retrieveSettings"), null, null, 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void retrieveActivitiesMetadata(boolean called_from_onstart) {
		// Queues one page request for activity metadata only if these gates pass, in order: a
		// bound service, DownloadOnline not "never" (default "wifi"), an active network, Wi-Fi
		// when the setting is "wifi", a logged-in member, and no request already in flight.
		if(outfrontBackgroundService == null) {
			return;
		}

		final SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
		String download_online = prefs.getString("DownloadOnline", "wifi");
		if(download_online.equals("never")) {
			return;
		}

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		if(activeNetwork == null) {
			return;
		}
		int networkType = activeNetwork.getType();
		boolean on_wifi = networkType == ConnectivityManager.TYPE_WIFI;

		if(download_online.equals("wifi") && !on_wifi) {
			return;
		}

		int member_id = prefs.getInt("member_id", -1);
		if(member_id == -1) {
			return;
		}

		if(!calling_activities_metadata) {
			try {
				calling_activities_metadata = true;

				final OutFrontApp outfrontApp = (OutFrontApp) getApplication();

				// Ids already downloaded are sent as "ignore", joined with commas, so [4, 7, 9]
				// becomes "4,7,9" and an empty list sends an empty value.
				ArrayList<Integer> existingActivityIds = outfrontApp.getDownloadedActivityIds();
				String existing = "";
				for(int i = 0; i < existingActivityIds.size(); i++) {
					existing += existingActivityIds.get(i);
					if(i != existingActivityIds.size() - 1) {
						existing += ",";
					}
				}

				ArrayList<String> names = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				names.add("ignore");
				values.add(existing);

				// Only first-page calls ask the server for deleted ids too. These come from
				// onStart, the service connection and the failure retry, and all pass true.
				if(called_from_onstart) {
					names.add("include_deleted");
					values.add("true");
				}

				outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.trailhub.example/api2/getActivitiesMetadata"), names, values, 3);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lays out the screen without an advert. The advert is hidden, the record button sits 3 scaled
	 * units from the bottom, the toolbar sits at the bottom, and the in-progress label is offset
	 * by 25 + 47 scaled units.
	 */
	public void hideAd() {
		Log.v("OutFront", "hideAd");
		Util.getNavigationBarHeight(this);

		advert.setVisibility(View.GONE);

		ImageView record = (ImageView) findViewById(R.id.start_track_button);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		params.setMargins(0, 0, 0, Util.getScaledPixels(3, this));
		record.setLayoutParams(params);

		LinearLayout toolbar_layout1 = (LinearLayout) findViewById(R.id.dashboard_toolbar);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		params2.setMargins(0, 0, 0, 0);

		toolbar_layout1.setLayoutParams(params2);

		TextView record_label = (TextView) findViewById(R.id.in_progress_label);
		FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		params3.setMargins(0, 0, Util.getScaledPixels(10, this), Util.getScaledPixels(25 + 47, this));
		record_label.setLayoutParams(params3);
	}

	/**
	 * Mirror of hideAd: the advert sits on top of the navigation bar, and the record button,
	 * toolbar and label are each raised by the navigation bar height plus 50 extra scaled units.
	 * For example, with a 48-pixel navigation bar, the toolbar's bottom margin becomes the scaled
	 * 50 plus 48.
	 */
	public void showAd() {
		Log.v("OutFront", "showAd");

		int navigation_bar = Util.getNavigationBarHeight(this);

		advert.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams adparams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		adparams.setMargins(0, 0, 0, navigation_bar);
		advert.setLayoutParams(adparams);

		ImageView record = (ImageView) findViewById(R.id.start_track_button);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		params.setMargins(0, 0, 0, Util.getScaledPixels(50 + 3, this) + navigation_bar);
		record.setLayoutParams(params);

		LinearLayout toolbar_layout1 = (LinearLayout) findViewById(R.id.dashboard_toolbar);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		params2.setMargins(0, 0, 0, Util.getScaledPixels(50, this) + navigation_bar);

		toolbar_layout1.setLayoutParams(params2);

		TextView record_label = (TextView) findViewById(R.id.in_progress_label);
		FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		params3.setMargins(0, 0, 0, Util.getScaledPixels(75 + 47, this) + navigation_bar);
		record_label.setLayoutParams(params3);
	}

	/**
	 * Scales a loaded avatar into a square of Util.getScaledPixels(56) pixels, rounds its corners
	 * with Util.getRoundedCornerBitmap and sets it on the toolbar icon. Images whose URL lacks
	 * "avatar" are ignored.
	 */
	class ImageLoadedHandler implements Runnable {
		private Bitmap bm;
		private String url;

		public ImageLoadedHandler(String url, Bitmap bm) {
			this.bm = bm;
			this.url = url;
		}

		@Override
		public void run() {
			if(url.contains("avatar")){
				ImageView icon = findViewById(R.id.toolbar_profile_icon);

				int resize = Util.getScaledPixels(56, Dashboard.this);

				Bitmap new_bm = Bitmap.createBitmap(resize, resize, Bitmap.Config.ARGB_8888);

				// Drawing errors are swallowed, so the icon keeps whatever it showed before.
				try {
					new_bm.setDensity(Bitmap.DENSITY_NONE);
					Canvas canvas = new Canvas(new_bm);
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);
					canvas.drawBitmap(bm, null, new RectF(0, 0, new_bm.getWidth(), new_bm.getHeight()), paint);

					Bitmap round = Util.getRoundedCornerBitmap(new_bm, Util.getScaledPixels(resize / 2, Dashboard.this));

					icon.setImageBitmap(round);

					bm.recycle();
				} catch (Exception e){

				}
				new_bm.recycle();

			}
		}
	}

	@Override
	public void imageLoadFailed(String url) {
	}

	/**
	 * Posting through this handler keeps the view update on the UI thread, whichever thread the
	 * loader calls from.
	 */
	final Handler imageLoadHandler = new Handler();
	@Override
	public void imageLoaded(String url, Bitmap bm) {
		ImageLoadedHandler imageLoadedHandler = new ImageLoadedHandler(url, bm);
		imageLoadHandler.post(imageLoadedHandler);
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = this.getWindow();

		// Seeded here, so the first onStart invalidates the stats only if the day changes between
		// creation and start.
		days_since_epoch = (int) (System.currentTimeMillis() / (1000 * 60 * 60 * 24));

		setContentView(R.layout.dashboard);

		SharedPreferences prefs = this.getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
		int member_id = prefs.getInt("member_id", -1);
		boolean onboarded = prefs.getBoolean("__onboarded", false);
		// nobody logged in and onboarding not yet done: show the first run page
		if(member_id == -1 && !onboarded) {
			WebView web_view = findViewById(R.id.first_run_web_view);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
			Util.getNavigationBarHeight(this); params.setMargins(0, 0, 0, 0);
			web_view.setLayoutParams(params);

			web_view.setVisibility(View.VISIBLE);
			web_view.getSettings().setJavaScriptEnabled(true);
			web_view.loadUrl("file:///android_asset/dashboard.html");
			// The page calls register, login or skip on the "app" object exposed here.
			web_view.addJavascriptInterface(new WebViewJavaScriptInterface(this), "app");

			// dark system bar icons over the light first run page
			WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
			windowInsetsController.setAppearanceLightNavigationBars(true);
			windowInsetsController.setAppearanceLightStatusBars(true);
		}

		menu = new MMTSlidingMenu(this);

		final OutFrontApp app = (OutFrontApp) getApplication();

		advert = (Advert) findViewById(R.id.advert);
		advert.flushDrawables();

		View advert_bg = advert.findViewById(R.id.advert_background);
		advert_bg.setBackgroundColor(getResources().getColor(R.color.white));

		if(app.showAds()) {
			showAd();
			advert.refresh(this);
		}

		PageScroller dashboard_scroller = (PageScroller) findViewById(R.id.dashboard_scroller);
		dashboard_scroller.setEnabled(false);

		int status_bar = Util.getStatusBarHeight(this);
		int navigation_bar = Util.getNavigationBarHeight(this);
		int title_bar_y = (int) getResources().getDimension(R.dimen.title_bar_height);

		hideAd();

		int total_height = getResources().getDisplayMetrics().heightPixels;

		ViewGroup.LayoutParams params = dashboard_scroller.getLayoutParams();
		// For example, a 2400-pixel display with a 168-pixel title bar, a 96-pixel status bar and
		// a 144-pixel navigation bar gives 2400 - 168 - 96 - 1 - 144 = 1991 pixels for the pager.
		params.height = total_height - title_bar_y - status_bar - 1 - navigation_bar;

		dashboard_scroller.setOnScreenSwitchListener(this);
		dashboard_scroller.setOnScrollListener(this);

		// Turns a mostly horizontal fling into a page change. A drag of more than 120 pixels at
		// over 200 px/s goes to the next screen when leftward and the previous one when rightward;
		// any fling drifting more than 250 pixels vertically is ignored. For example, x 500 to 300
		// at 800 px/s moves forward.
		class FlingRecogniser extends GestureDetector.SimpleOnGestureListener {
			private final static int SWIPE_MIN_DISTANCE = 120;
			private final static int SWIPE_MAX_OFF_PATH = 250;
			private final static int SWIPE_THRESHOLD_VELOCITY = 200;
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The first event of a fling can be null; the catch absorbs that along with any
				// scroller error.
				try {
					if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
						return false;
					}

					if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						dashboard_scroller.nextScreen();
					}
					else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						dashboard_scroller.previousScreen();
					}
				}
				catch(Exception e) {
				}
				// Always returns false, so the fling is never reported as consumed.
				return false;
			}
		}

		final GestureDetectorCompat fling_recogniser = new GestureDetectorCompat(this, new FlingRecogniser());

		// The five lists are inflated from one layout and configured alike. Their order in views
		// sets the page index that setStatsPage uses, from 0 for today to 4 for all time.
		ArrayList<View> views = new ArrayList<View>();
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		todays_stats = (ListView) layoutInflater.inflate(R.layout.dashboard_list, null);
		// Every touch goes to the fling recogniser first and then to the list itself.
		todays_stats.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				fling_recogniser.onTouchEvent(event);
				return todays_stats.onTouchEvent(event); // important to capture list view touch events
			}
		});
		todays_stats.setBackgroundColor(0x00000000);
		todays_stats.setDivider(null);
		todays_stats.setCacheColorHint(0x00000000); // stop black on worning scroll
		todays_stats.setVerticalFadingEdgeEnabled(false);
		todays_stats.setClickable(true);
		// A long press on any row opens the local activity history.
		todays_stats.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showHistory();
				return true;
			}
		});

		weeks_stats = (ListView) layoutInflater.inflate(R.layout.dashboard_list, null);
		weeks_stats.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				fling_recogniser.onTouchEvent(event);
				return weeks_stats.onTouchEvent(event); // important to capture list view touch events
			}
		});
		weeks_stats.setBackgroundColor(0x00000000);
		weeks_stats.setDivider(null);
		weeks_stats.setCacheColorHint(0x00000000); // stop black on worning scroll
		weeks_stats.setVerticalFadingEdgeEnabled(false);
		weeks_stats.setClickable(true);
		weeks_stats.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showHistory();
				return true;
			}
		});

		months_stats = (ListView) layoutInflater.inflate(R.layout.dashboard_list, null);
		months_stats.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				fling_recogniser.onTouchEvent(event);
				return months_stats.onTouchEvent(event); // important to capture list view touch events
			}
		});
		months_stats.setBackgroundColor(0x00000000);
		months_stats.setDivider(null);
		months_stats.setCacheColorHint(0x00000000); // stop black on worning scroll
		months_stats.setVerticalFadingEdgeEnabled(false);
		months_stats.setClickable(true);
		months_stats.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showHistory();
				return true;
			}
		});

		years_stats = (ListView) layoutInflater.inflate(R.layout.dashboard_list, null);
		years_stats.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				fling_recogniser.onTouchEvent(event);
				return years_stats.onTouchEvent(event); // important to capture list view touch events
			}
		});
		years_stats.setBackgroundColor(0x00000000);
		years_stats.setDivider(null);
		years_stats.setCacheColorHint(0x00000000); // stop black on worning scroll
		years_stats.setVerticalFadingEdgeEnabled(false);
		years_stats.setClickable(true);
		years_stats.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showHistory();
				return true;
			}
		});

		all_stats = (ListView) layoutInflater.inflate(R.layout.dashboard_list, null);
		all_stats.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				fling_recogniser.onTouchEvent(event);
				return all_stats.onTouchEvent(event); // important to capture list view touch events
			}
		});
		all_stats.setBackgroundColor(0x00000000);
		all_stats.setDivider(null);
		all_stats.setCacheColorHint(0x00000000); // stop black on worning scroll
		all_stats.setVerticalFadingEdgeEnabled(false);
		all_stats.setClickable(true);
		all_stats.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showHistory();
				return true;
			}
		});

		views.add(todays_stats);
		views.add(weeks_stats);
		views.add(months_stats);
		views.add(years_stats);
		views.add(all_stats);

		// Hands the five lists to the pager in the order they were added to views.
		dashboard_scroller.addViews(views, false, false);

		// Restores the page saved in preferences before any stats exist.
		setStatsPage();

		
		if(getIntent().getData() != null) {

			Uri data = getIntent().getData();
			String[] bits = data.toString().split("/");
			// A custom "mmtpage" link with "upgrade" in the host slot opens Upgrade, unless the
			// user is already plus or nobody is logged in.
			if(data.toString().startsWith("mmtpage") && bits[2].equals("upgrade")) {
				if(prefs.getBoolean("com.valrenia.outfrontfree.plus", false)) {
					Log.v("OutFront", "Won't show upgrade. User is already PLUS.");
				}
				else {
					if(member_id == -1) {
						Log.v("OutFront", "Won't show upgrade. No user is logged in.");
						Util.showMessageDialog(this, "You must be logged in to Upgrade");
					}
					else {
						Intent i = new Intent(this, Upgrade.class);
						startActivityForResult(i, 0);
					}
				}
			}
			
			if(data.getScheme().equals("http") || data.getScheme().equals("https")) {
				for(int i = 0; i < bits.length; i++) {
					Log.v("OutFront", "segment " + i + " = " + bits[i]);
				}
				// For example, ".../explore/activity/123" splits into six parts and opens the
				// remote Explore column for activity "123".
				if(bits.length == 6 && bits[3].equals("explore") && bits[4].equals("activity")) {
					Column column = new Column("single_activity", bits[5]);
					Intent intent = new Intent(this, Explore.class);
					intent.putExtra("__local", false);
					intent.putExtra("__column", column);
					startActivity(intent);
				}
				
				// With seven parts, the two segments after explore/collection go into the
				// collection page path, followed by the member id.
				if(bits.length == 7 && bits[3].equals("explore") && bits[4].equals("collection")) {
					Intent i = new Intent(this, RemotePage.class);
					i.putExtra("__passed_title_id", R.string.collection);
					
					String start_url = "https://www.trailhub.example/iP/collection/" + (Locale.getDefault().getLanguage()) + "/" + bits[5] + "/" + bits[6] + "/" + member_id;
					
					i.putExtra("__passed_path", start_url);
					startActivity(i);
				}

				if(bits.length == 5) {
					// event!
					Intent i = new Intent(this, RemotePage.class);
					i.putExtra("__passed_title_id", R.string.event);
					// Underscores in the stored unit name become spaces and the first letter is
					// capitalised, so "a_b" becomes "A b". An empty stored value would fail at
					// substring.
					String units = prefs.getString("Units", Util.getDefaultDistanceUnit()).replaceAll("_", " ");
					units = units.substring(0, 1).toUpperCase() + units.substring(1);
					String start_url = "https://www.trailhub.example/ip/event_url_title/" + (Locale.getDefault().getLanguage()) + "/" + member_id + "/" + units + "/" + bits[4];
					Log.v("OutFront", "start_url = " + start_url);
					i.putExtra("__passed_path", start_url);
					startActivity(i);
				}
			}
		}
		

		// A launch carrying "mmtlive" starts a public Tracking session with the given activity
		// type and optional tags.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			boolean mmtlive = extras.getBoolean("mmtlive");
			String activity = extras.getString("activity");
			String tag = extras.getString("tag");
			if(mmtlive) {
				Intent i = new Intent(this, Tracking.class);
				i.putExtra("__public", true);
				i.putExtra("__activity_type", activity);
				if(tag != null) {
					i.putExtra("__tags", tag);
				}
				startActivityForResult(i, 0);
			}
		}

		// The sliding menu announces opening and closing through local broadcasts; these two
		// receivers drive the dimming mask and the menu button icon.
		LocalBroadcastManager.getInstance(this).registerReceiver(menu_open_receiver, new IntentFilter(com.valrenia.outfrontfree.model.Constants.NOTIFICATION_MENU_OPEN));
		LocalBroadcastManager.getInstance(this).registerReceiver(menu_close_receiver, new IntentFilter(com.valrenia.outfrontfree.model.Constants.NOTIFICATION_MENU_CLOSE));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Same "mmtlive" handling as onCreate, for when an existing instance receives a new
		// intent.
		Bundle extras = intent.getExtras();
		if(extras != null) {
			boolean mmtlive = extras.getBoolean("mmtlive");
			String activity = extras.getString("activity");
			String tag = extras.getString("tag");
			if(mmtlive) {
				Intent i = new Intent(this, Tracking.class);
				i.putExtra("__public", true);
				i.putExtra("__activity_type", activity);
				if(tag != null) {
					i.putExtra("__tags", tag);
				}
				startActivityForResult(i, 0);
			}
		}
	}

	public void showHistory(View v) {
		showHistory();
	}

	public void showHistory() {
		// Opens Explore on the local "__my_activities" column. Both the long press on any stats
		// row and the view-click overload above lead here.
		Intent i = new Intent(this, Explore.class);
		i.putExtra("__column", new Column("__my_activities"));
		i.putExtra("__local", true);
		startActivity(i);
	}

	public void showMore(View view) {
		Intent i = new Intent(this, More.class);
		startActivity(i);
	}

	public void showHeatMap(View view) {
		Intent i = new Intent(this, RemotePage.class);
		i.putExtra("__passed_title_id", R.string.heat_map);

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
		int member_id = prefs.getInt("member_id", -1);
		// The heat map path ends in "id-hash" for a logged-in member, or "-1" when nobody is
		// logged in.
		String suffix = member_id + "-" + Util.getHashedMID(member_id);
		if(member_id == -1) {
			suffix = "-1";
		}
		Log.v("lang_code", Locale.getDefault().getLanguage());
		i.putExtra("__passed_path", "https://www.trailhub.example/iP/heatmap/" + Locale.getDefault().getLanguage() + "/" + suffix);
		i.putExtra("__passed_help_anchor", "a6834727");
		startActivity(i);
	}

	public void setStatsPage() {
		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
		// The "activities" and "achievements" values of a period map to the same page. The default
		// "weeks_achievements" gives page 1, and an unrecognised value gives page 0.
		String current_stats_page = prefs.getString("DashboardPage", "weeks_achievements");

		int screen = 0;
		if(current_stats_page.equals("todays_activities") || current_stats_page.equals("todays_achievements")) {
			screen = 0;
		}
		if(current_stats_page.equals("weeks_activities") || current_stats_page.equals("weeks_achievements")) {
			screen = 1;
		}
		if(current_stats_page.equals("months_activities") || current_stats_page.equals("months_achievements")) {
			screen = 2;
		}
		if(current_stats_page.equals("years_activities") || current_stats_page.equals("years_achievements")) {
			screen = 3;
		}
		if(current_stats_page.equals("all_activities") || current_stats_page.equals("all_achievements")) {
			screen = 4;
		}

		PageScroller dashboard_scroller = (PageScroller) findViewById(R.id.dashboard_scroller);
		dashboard_scroller.setCurrentScreen(screen);
	}

	public void toggleMenu(View view) {
		menu.toggle();
	}

	public void showTracking(View view) {
		// While the app is still under battery optimisation, the optimisation dialog is shown
		// instead of tracking, and openSettings continues from it. Only a direct start of Tracking
		// reaches the analytics event below.
		if(isBatteryOptimized()) {
			optimization_dialog = new Dialog(this);
			optimization_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = LayoutInflater.from(this);
			View view_to_inflate = inflater.inflate(R.layout.optimize_dialog, null);

			Rect displayRectangle = new Rect();
			Window window = this.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
			view_to_inflate.setMinimumWidth((int) (displayRectangle.width() * 0.8f));

			optimization_dialog.setContentView(view_to_inflate);
			optimization_dialog.show();
			return; // tracking is started from onActivityResult once battery optimisation is handled
		}
		else {
			Intent i = new Intent(this, Tracking.class);
			startActivityForResult(i, 0);
		}

		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "tracking");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "section_entered");
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
	}

	public void openSettings(View view) {
		// Relies on showTracking having created optimization_dialog. It requests the per-app
		// exemption, and the answer arrives in onActivityResult under OPTIMIZATION_REQUEST_CODE.
		optimization_dialog.dismiss();
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivityForResult(intent, OPTIMIZATION_REQUEST_CODE);
	}

	public boolean isBatteryOptimized() {
		// Below API 23 there is no battery optimisation to ignore, so this returns false.
		// Otherwise it returns true unless PowerManager reports the package as exempt.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		else {
			String packageName = getPackageName();
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if(pm.isIgnoringBatteryOptimizations(packageName)) {
				return false;
			}
			else {
				return true;
			}
		}
	}

	@Override
	public void onScreenSwitched(int screen) {

	}

	@Override
	public void onScreenScrolling(boolean scrolling) {
		menu.enable(!scrolling);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the home screen as a new task instead of finishing, so the dashboard stays in
		// its task.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent("android.intent.action.MAIN");
			i.addCategory("android.intent.category.HOME");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == OPTIMIZATION_REQUEST_CODE) {
			// RESULT_OK alone is not relied on; the exemption is also rechecked directly.
			if(resultCode == RESULT_OK || !isBatteryOptimized()) {
				showTracking(null);
			}
		}
		else if(requestCode == LOGIN_RESULT_CODE && resultCode == RESULT_OK) {
			SharedPreferences.Editor edit = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS).edit();
			// Marking onboarding as done keeps onCreate from showing the first-run page after the
			// restart.
			edit.putBoolean("__onboarded", true);
			edit.commit();

			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
		else {
			OutFrontApp app = (OutFrontApp) getApplication();
			app.registerAPID(this);
			hideAd();

			if(!app.canUpgrade()) {
				menu.removeUpgrade();
			}
		}
	}

	/**
	 * Shows the mask and cross-fades it in over 300 ms, then swaps the menu button for a back
	 * arrow.
	 */
	BroadcastReceiver menu_open_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			View mask = findViewById(R.id.dashboard_mask);
			mask.setVisibility(View.VISIBLE);

			TransitionDrawable d = (TransitionDrawable) mask.getBackground();
			d.setCrossFadeEnabled(true);
			d.startTransition(300);

			ImageView back_arrow = findViewById(R.id.dashboard_menu_button);
			back_arrow.setBackground(getResources().getDrawable(R.drawable.arrow_back));
		}
	};

	/**
	 * Reverses the fade over 300 ms. Hiding the mask and restoring the menu icon wait the same 300
	 * ms, so the fade finishes first.
	 */
	BroadcastReceiver menu_close_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final View mask = findViewById(R.id.dashboard_mask);
			TransitionDrawable d = (TransitionDrawable) mask.getBackground();
			d.reverseTransition(300);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mask.setVisibility(View.GONE);

					ImageView back_arrow = findViewById(R.id.dashboard_menu_button);
					back_arrow.setBackground(getResources().getDrawable(R.drawable.menu_icon));
				}
			}, 300);
		}
	};

	/**
	 * Builds the five page adapters from the static stats maps and shows the pager in place of the
	 * progress bar. It may then show the review dialog, and it refreshes the advert. It touches
	 * views, so it is always posted through setStatsHandler.
	 */
	class SetStatsProcess implements Runnable {
		@Override
		public void run() {
			OutFrontApp app = (OutFrontApp) getApplication();

			SmoothProgressBar progress = (SmoothProgressBar) findViewById(R.id.progress);
			progress.setVisibility(View.GONE);

			PageScroller dashboard_scroller = (PageScroller) findViewById(R.id.dashboard_scroller);
			dashboard_scroller.setVisibility(View.VISIBLE);

			ArrayList<StatsRow> list = new ArrayList<StatsRow>();

			// Rows pair every breakdown with the one after it. For example, breakdowns [A, B, C]
			// are reversed to [C, B, A] and give rows (C, null), (B, C), (A, B); reversing the
			// rows then yields [(A, B), (B, C), (C, null)].
			StatsRow rowHeader = new StatsRow(overview_stats.get("TODAY_BREAKDOWN"));

			ArrayList<ActivityBreakdown> breakdowns = breakdown_stats.get("TODAY_BREAKDOWN");
			ActivityBreakdown last = null;
			Collections.reverse(breakdowns);
			for(ActivityBreakdown breakdown : breakdowns) {
				list.add(new StatsRow(breakdown, last));
				last = breakdown;
			}
			// Puts breakdowns back in their original order in the shared map before the adapter
			// receives them.
			Collections.reverse(breakdowns);
			Collections.reverse(list);

			// Page layout: the header comes first. With rows, a type-controls row goes at index 1,
			// followed by the breakdowns, a footer and an advert row when ads are on; without rows
			// there is the header plus a "none" row. For example, three breakdowns give header,
			// controls, A, B, C, footer, advert.
			list.add(0, rowHeader);
			if(list.size() > 1) {
				// if no activities, don't show ads
				list.add(new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_FOOTER));
				if(app.showAds()) {
					list.add(new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_ADVERT));
				}
			}
			if(list.size() == 1) { // header only
				list.add(new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_NONE));
			}
			else {
				list.add(1, new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_TYPE_CONTROLS));
			}

			today_stats_adapter = new StatsRowAdapter(Dashboard.this, 0, list, "TODAY_BREAKDOWN", breakdowns);
			todays_stats.setAdapter(today_stats_adapter);

			list = new ArrayList<StatsRow>();

			// Same construction for the week page.
			rowHeader = new StatsRow(overview_stats.get("WEEK_BREAKDOWN"));

			breakdowns = breakdown_stats.get("WEEK_BREAKDOWN");
			last = null;
			Collections.reverse(breakdowns);
			for(ActivityBreakdown breakdown : breakdowns) {
				list.add(new StatsRow(breakdown, last));
				last = breakdown;
			}
			Collections.reverse(breakdowns);
			Collections.reverse(list);

			list.add(0, rowHeader);
			if(list.size() > 1) {
				// if no activities, don't show ads
				list.add(new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_FOOTER));
				if(app.showAds()) {
					list.add(new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_ADVERT));
				}
			}
			if(list.size() == 1) { // header only
				list.add(new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_NONE));
			}
			else {
				list.add(1, new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_TYPE_CONTROLS));
			}
			weeks_stats_adapter = new StatsRowAdapter(Dashboard.this, 0, list, "WEEK_BREAKDOWN", breakdowns);
			weeks_stats.setAdapter(weeks_stats_adapter);

			list = new ArrayList<StatsRow>();

			// Same construction for the month page.
			rowHeader = new StatsRow(overview_stats.get("MONTH_BREAKDOWN"));

			breakdowns = breakdown_stats.get("MONTH_BREAKDOWN");
			last = null;
			Collections.reverse(breakdowns);
			for(ActivityBreakdown breakdown : breakdowns) {
				list.add(new StatsRow(breakdown, last));
				last = breakdown;
			}
			Collections.reverse(breakdowns);

			Collections.reverse(list);
			list.add(0, rowHeader);
			if(list.size() > 1) {
				// if no activities, don't show ads
				list.add(new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_FOOTER));
				if(app.showAds()) {
					list.add(new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_ADVERT));
				}
			}
			if(list.size() == 1) { // header only
				list.add(new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_NONE));
			}
			else {
				list.add(1, new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_TYPE_CONTROLS));
			}
			months_stats_adapter = new StatsRowAdapter(Dashboard.this, 0, list, "MONTH_BREAKDOWN", breakdowns);
			months_stats.setAdapter(months_stats_adapter);

			list = new ArrayList<StatsRow>();

			// Same construction for the year page.
			rowHeader = new StatsRow(overview_stats.get("YEAR_BREAKDOWN"));

			breakdowns = breakdown_stats.get("YEAR_BREAKDOWN");
			last = null;
			Collections.reverse(breakdowns);
			for(ActivityBreakdown breakdown : breakdowns) {
				list.add(new StatsRow(breakdown, last));
				last = breakdown;
			}
			Collections.reverse(breakdowns);

			Collections.reverse(list);
			list.add(0, rowHeader);
			if(list.size() > 1) {
				// if no activities, don't show ads
				list.add(new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_FOOTER));
				if(app.showAds()) {
					list.add(new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_ADVERT));
				}
			}
			if(list.size() == 1) { // header only
				list.add(new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_NONE));
			}
			else {
				list.add(1, new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_TYPE_CONTROLS));
			}
			years_stats_adapter = new StatsRowAdapter(Dashboard.this, 0, list, "YEAR_BREAKDOWN", breakdowns);
			years_stats.setAdapter(years_stats_adapter);

			list = new ArrayList<StatsRow>();

			// Same construction for the all-time page, whose overview also drives the review
			// prompt below.
			rowHeader = new StatsRow(overview_stats.get("ALL_BREAKDOWN"));

			breakdowns = breakdown_stats.get("ALL_BREAKDOWN");
			last = null;
			Collections.reverse(breakdowns);
			for(ActivityBreakdown breakdown : breakdowns) {
				list.add(new StatsRow(breakdown, last));
				last = breakdown;
			}
			Collections.reverse(breakdowns);

			Collections.reverse(list);

			list.add(0, rowHeader);
			if(list.size() > 1) {
				// if no activities, don't show ads
				list.add(new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_FOOTER));
				if(app.showAds()) {
					list.add(new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_ADVERT));
				}
			}
			if(list.size() == 1) { // header only
				list.add(new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_NONE));
			}
			else {
				list.add(1, new StatsRow(com.valrenia.outfrontfree.model.Constants.STATS_TYPE_CONTROLS));
			}
			all_stats_adapter = new StatsRowAdapter(Dashboard.this, 0, list, "ALL_BREAKDOWN", breakdowns);
			all_stats.setAdapter(all_stats_adapter);

			// ask for a review once the total distance passes 0.5
			double total_distance = overview_stats.get("ALL_BREAKDOWN").get("STAT_DISTANCE");
			if(total_distance > 0.5) {
				final SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

				boolean ask = prefs.getBoolean("__review_ask", true);
				if(ask) {
					long timestamp = prefs.getLong("__review_last_ask", 0);
					// 1000 * 60 * 60 * 24 * 2 = 172,800,000 ms, that is two days since the last
					// ask, reminder or checkUser reply; a stored 0 means never asked.
					if((timestamp == 0) || System.currentTimeMillis() - timestamp >= 1000L * 60 * 60 * 24 * 2) {
						if(ask) {
							final Dialog dialog = new Dialog(Dashboard.this);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							LayoutInflater inflater = LayoutInflater.from(Dashboard.this);
							View view = inflater.inflate(R.layout.review_dialog, null);

							dialog.setContentView(view);

							Rect displayRectangle = new Rect();
							Window window = Dashboard.this.getWindow();
							window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
							view.setMinimumWidth((int) (displayRectangle.width() * 0.8f));

							final TextView line1 = (TextView) view.findViewById(R.id.review_line1);
							TextView line2 = (TextView) view.findViewById(R.id.review_line2);

							final Button remind_button = (Button) view.findViewById(R.id.remind);
							// "Remind" only restarts the two-day wait.
							remind_button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									SharedPreferences.Editor edit = prefs.edit();
									edit.putLong("__review_last_ask", System.currentTimeMillis());
									edit.commit();

									dialog.dismiss();
								}
							});

							Button yes_button = (Button) view.findViewById(R.id.yes);
							// "Yes" stops future asks, restarts the wait, and opens a market
							// search for this package name.
							yes_button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									SharedPreferences.Editor edit = prefs.edit();
									edit.putBoolean("__review_ask", false);
									edit.putLong("__review_last_ask", System.currentTimeMillis());
									edit.commit();

									String marketUrl = "market://search?q=pname:" + getPackageName();
									Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(marketUrl));
									startActivity(intent);

									dialog.dismiss();
								}
							});

							Button dont_button = (Button) view.findViewById(R.id.dont);
							// "Don't" stops future asks without opening the store.
							dont_button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									SharedPreferences.Editor edit = prefs.edit();
									edit.putBoolean("__review_ask", false);
									edit.commit();

									dialog.dismiss();
								}
							});

							// A dialog is not shown while the activity is finishing, since its
							// window is being torn down.
							if(!Dashboard.this.isFinishing()) {
								dialog.show();
							}
						}
					}
				}
			}

			// The advert is refreshed after each rebuild while ads are enabled.
			if(app.showAds()) {
				advert.refresh(Dashboard.this);
			}
		}
	}

	/**
	 * Created on the main thread during construction, so SetStatsProcess always runs on the UI
	 * thread.
	 */
	final Handler setStatsHandler = new Handler();

	public void setStats(HashMap<String, HashMap<String, Double>> overview_stats, HashMap<String, ArrayList<ActivityBreakdown>> breakdown_stats) {
		// The maps are kept in static fields shared with SetStatsProcess. They are marked valid in
		// the app, and the rebuild is posted to the UI thread.
		Dashboard.overview_stats = overview_stats;
		Dashboard.breakdown_stats = breakdown_stats;

		OutFrontApp app = (OutFrontApp) getApplication();
		app.setStatsValid();

		SetStatsProcess setStatsProcess = new SetStatsProcess();
		setStatsHandler.post(setStatsProcess);
	}

	public void onHeaderClicked(View view) {
		Intent intent = new Intent(this, Explore.class);
		intent.putExtra("__column", new Column("special", "mytracks"));
		intent.putExtra("__local", false);
		startActivity(intent);
	}

	public void showStats() {
		OutFrontApp app = (OutFrontApp) getApplication();

		// With invalid stats a new StatsCalculator is started for this activity. Otherwise the
		// lists are rebuilt straight away from the stored maps.
		if(!app.areStatsValid()) {
			stats_calculator = new StatsCalculator(this);
		}
		else {
			SetStatsProcess setStatsProcess = new SetStatsProcess();
			setStatsHandler.post(setStatsProcess);
		}
	}

	StatsCalculator stats_calculator;

	@Override
	protected void onResume() {
		OutFrontApp app = (OutFrontApp) getApplication();
		// The app holds this instance as its dashboard only while it is in the foreground; onPause
		// clears it.
		app.dashboard = this;

		super.onResume();

		// Until the service connects, checkUser and checkWidgetTracking return at their null
		// checks and the purchase check receives a null service.
		checkUser();

		checkWidgetTracking();

		if(purchase_manager == null) {
			purchase_manager = new PurchaseManager(app);
		}
		purchase_manager.checkPurchases(outfrontBackgroundService);

		app.registerAPID(this);
	}

	public void checkWidgetTracking() {
		// Only reveals the in-progress label when the service reports tracking started from a
		// widget. It returns early while the service is unbound.
		if(outfrontBackgroundService == null) {
			return;
		}
		try {
			boolean tracking = outfrontBackgroundService.isTrackFromWidget();
			if(tracking) {
				ImageView start = (ImageView) findViewById(R.id.start_track_button);

				LinearLayout in_progress_button = (LinearLayout) findViewById(R.id.in_progress_button);

				TextView in_progress_label = (TextView) findViewById(R.id.in_progress_label);
				in_progress_label.setVisibility(View.VISIBLE);
			}
			else {
				ImageView start = (ImageView) findViewById(R.id.start_track_button);

				LinearLayout in_progress_button = (LinearLayout) findViewById(R.id.in_progress_button);

				TextView in_progress_label = (TextView) findViewById(R.id.in_progress_label);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// Removes queued requests of types 8, 9, 12, 10 and 3, the types this class uses for the
		// notification count, checkUser, getUser, settings and metadata; avatar requests of type 1
		// stay queued. If the service is unbound the call throws into the catch, and the in-flight
		// flag is left unchanged.
		OutFrontApp app = (OutFrontApp) getApplication();
		app.dashboard = null;
		try {
			Log.v("OutFront", "Removing API request");
			outfrontBackgroundService.removeAPIRequestsOfType(8);
			outfrontBackgroundService.removeAPIRequestsOfType(9);
			outfrontBackgroundService.removeAPIRequestsOfType(12);
			outfrontBackgroundService.removeAPIRequestsOfType(10);
			outfrontBackgroundService.removeAPIRequestsOfType(3);

			calling_activities_metadata = false;
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		super.onPause();
	}

	public void showFriends(View view) {
		Intent intent = new Intent(this, Explore.class);
		intent.putExtra("__column", new Column("special", "home"));
		intent.putExtra("__local", false);
		startActivity(intent);
	}

	public void showGallery(View view) {
		// Opens the community page at the same path as showPhotos, ending in the member id and its
		// hash.
		Intent i = new Intent(this, RemotePage.class);
		i.putExtra("__passed_title_id", R.string.community);

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
		int member_id = prefs.getInt("member_id", -1);
		String hashed_mid = Util.getHashedMID(member_id);

		i.putExtra("__passed_path", "https://www.trailhub.example/iP/community/" + Locale.getDefault().getLanguage() + "/" + member_id + "/_/_/" + hashed_mid);
		i.putExtra("__passed_help_anchor", "a2093611");
		startActivity(i);
	}

	public void showGoals(View view) {
		Intent i = new Intent(this, RemotePage.class);
		i.putExtra("__passed_title_id", R.string.goals);

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
		// Any unit other than Constants.KILOMETRES is sent as "Miles".
		String unit_string = prefs.getString("Units", Util.getDefaultDistanceUnit()).equals(com.valrenia.outfrontfree.model.Constants.KILOMETRES) ? "Kilometres" : "Miles";

		int member_id = prefs.getInt("member_id", -1);
		i.putExtra("__passed_path", "https://www.trailhub.example/iP/goals/" + Locale.getDefault().getLanguage() + "/" + member_id + "/" + member_id + "/" + unit_string);
		i.putExtra("__passed_help_anchor", "a2588078");
		startActivity(i);
	}

	public void showEvents(View view) {
		Intent i = new Intent(this, RemotePage.class);
		i.putExtra("__passed_title_id", R.string.events);

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
		int member_id = prefs.getInt("member_id", -1);
		// Units are formatted as in the onCreate event link, with underscores turned into spaces
		// and the first letter capitalised.
		String units = prefs.getString("Units", Util.getDefaultDistanceUnit()).replaceAll("_", " ");
		units = units.substring(0, 1).toUpperCase() + units.substring(1);
		String start_url = "https://www.trailhub.example/ip/events/" + (Locale.getDefault().getLanguage()) + "/" + member_id + "/" + units;
		i.putExtra("__passed_path", start_url);

		startActivity(i);
	}

	public void showProgress(View view) {
		// Opens the progress page with the member id twice, the unit word and the hashed id; units
		// follow the same Kilometres/Miles rule as showGoals.
		Intent i = new Intent(this, RemotePage.class);
		i.putExtra("__passed_title_id", R.string.plus);

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
		String unit_string = prefs.getString("Units", Util.getDefaultDistanceUnit()).equals(com.valrenia.outfrontfree.model.Constants.KILOMETRES) ? "Kilometres" : "Miles";

		int member_id = prefs.getInt("member_id", -1);
		String hashed_mid = Util.getHashedMID(member_id);

		i.putExtra("__passed_path", "https://www.trailhub.example/iP/progress/" + Locale.getDefault().getLanguage() + "/" + member_id + "/" + member_id + "/" + unit_string + "/" + hashed_mid);
		i.putExtra("__passed_help_anchor", "a6833473");

		startActivity(i);
	}

	public void showProfile(View view) {
		Intent intent = new Intent(this, Explore.class);
		intent.putExtra("__column", new Column("special", "mytracks"));
		intent.putExtra("__local", false);
		startActivity(intent);
	}

	public void showNotifications(View view) {
		Intent intent = new Intent(this, Notifications.class);
		startActivity(intent);
	}

	public void showExplore(View v) {
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "/activities");
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

		Intent intent = new Intent(this, Explore.class);
		startActivity(intent);
	}

	public void showMessages(View view) {
		// Opens the insights message list and also passes a second remote page, with its own
		// title, icon and help anchor, for its settings.
		Intent intent = new Intent(this, RemotePage.class);

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
		int member_id = prefs.getInt("member_id", -1);
		String hash_mid = Util.getHashedMID(member_id);

		intent.putExtra("__passed_path", "https://www.trailhub.example/iP/ai_messages/" + Locale.getDefault().getLanguage() + "/" + member_id + "/" + hash_mid + "/10/0");
		intent.putExtra("__passed_title_id", R.string.activity_insights);

		intent.putExtra("__passed_remote_path", "https://www.trailhub.example/iP/activity_insights/" + Locale.getDefault().getLanguage() + "/" + member_id + "/" + hash_mid);
		intent.putExtra("__passed_remote_title", R.string.activity_insights_settings);
		intent.putExtra("__passed_remote_icon", R.drawable.filters_ai);

		intent.putExtra("__passed_remote_help_anchor", "a6941029");

		startActivity(intent);
	}

	public void showUpgrade(View view) {
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "upgrade");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "section_entered_from_banner");
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

		Intent intent = new Intent(this, Upgrade.class);
		startActivityForResult(intent, 0);
	}

	public void showDistance(View view) {
		// Each stats-type button passes its own code to reloadStats: distance 1, calories 2, pace
		// 3, speed 4, duration 5, activities 6.
		reloadStats(1);
	}

	public void showCalories(View view) {
		reloadStats(2);
	}

	public void showPace(View view) {
		reloadStats(3);
	}

	public void showSpeed(View view) {
		reloadStats(4);
	}

	public void showDuration(View view) {
		reloadStats(5);
	}

	public void showActivities(View view) {
		reloadStats(6);
	}

	public void reloadStats(int current_type) {
		// Sets the selected measure on all five adapters and redraws them. The adapters exist only
		// after SetStatsProcess has run once.
		today_stats_adapter.current_type = current_type;
		weeks_stats_adapter.current_type = current_type;
		months_stats_adapter.current_type = current_type;
		years_stats_adapter.current_type = current_type;
		all_stats_adapter.current_type = current_type;

		today_stats_adapter.notifyDataSetChanged();
		weeks_stats_adapter.notifyDataSetChanged();
		months_stats_adapter.notifyDataSetChanged();
		years_stats_adapter.notifyDataSetChanged();
		all_stats_adapter.notifyDataSetChanged();
	}

	/**
	 * Static, so computed stats outlive a single Dashboard instance; setStats writes these maps
	 * and SetStatsProcess reads them.
	 */
	static HashMap<String, HashMap<String, Double>> overview_stats;
	static HashMap<String, ArrayList<ActivityBreakdown>> breakdown_stats;

	public void showPhotos(View view) {
		// Same community page as showGallery.
		Intent i = new Intent(this, RemotePage.class);
		i.putExtra("__passed_title_id", R.string.community);

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
		int member_id = prefs.getInt("member_id", -1);
		String hashed_mid = Util.getHashedMID(member_id);

		i.putExtra("__passed_path", "https://www.trailhub.example/iP/community/" + Locale.getDefault().getLanguage() + "/" + member_id + "/_/_/" + hashed_mid);
		i.putExtra("__passed_help_anchor", "a2093611");
		startActivity(i);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// When push permission is granted, push registration runs through app.registerAPID; a
		// denial is only logged.
		if(requestCode == PushManager.PERMISSION_REQUEST) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.v("OutFront", "Push permission granted");
				OutFrontApp app = (OutFrontApp) getApplication();
				app.registerAPID(this);
			}
			else {
				Log.v("OutFront", "Push permission denied");
			}
		}
	}

	/**
	 * Bridge for the first-run page. Its annotated methods are called from JavaScript on a thread
	 * the WebView owns, not the UI thread.
	 */
	class WebViewJavaScriptInterface{

		private Context context;

		public WebViewJavaScriptInterface(Context context){
			this.context = context;
		}

		@JavascriptInterface
		public void register() {
			// register and login differ only in the boolean passed to LoginLogout.login; either
			// result returns under LOGIN_RESULT_CODE.
			LoginLogout.login(Dashboard.this, LOGIN_RESULT_CODE, true);
		}

		@JavascriptInterface
		public void login() {
			LoginLogout.login(Dashboard.this, LOGIN_RESULT_CODE, false);
		}

		@JavascriptInterface
		public void skip() {
			// Skipping marks onboarding as done and restarts the activity, so onCreate no longer
			// shows the first-run page.
			SharedPreferences.Editor edit = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS).edit();
			edit.putBoolean("__onboarded", true);
			edit.commit();

			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}
}
