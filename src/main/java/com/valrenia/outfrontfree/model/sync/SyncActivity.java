/*
 * Uploads a recorded activity to a web API in segments of up to 500 samples per data list. The
 * constructor registers a broadcast receiver, shows a cancelable progress dialog and calls sync(),
 * which queues one request on the background service. Each reply reaches callReturned, which
 * stores the returned activity id, advances the segment and calls sync() again. After the last
 * segment, a scan request is queued and syncSucceeded saves the id and notifies the requester; a
 * failed call shows a failure message instead, and cancelling stops the chain.
 */
package com.valrenia.outfrontfree.model.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.model.DeviceInfo;
import com.valrenia.outfrontfree.model.activity.Cadence;
import com.valrenia.outfrontfree.model.activity.HeartRate;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.MMTLocation;
import com.valrenia.outfrontfree.model.activity.Power;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncActivity implements APIRequester, OnCancelListener {

	MMTActivity activity;
	boolean _public;
	ProgressDialog activity_dialog;
	APIRequestReturnedReceiver apiRequestReturnedReceiver;
	private IOutFrontBackgroundService outfrontBackgroundService;
	/**
	 * Each request carries at most this many samples from each list, and every list is sliced with
	 * the same current_index window.
	 */
	final int SEGMENT_SIZE = 500;
	/**
	 * current_segment counts segments the server has acknowledged; current_index is the first
	 * sample of the next window and stays equal to current_segment * SEGMENT_SIZE.
	 */
	int total_segments;
	int current_segment;
	int current_index;
	/**
	 * Zero means no segment has been accepted yet, so sync() sends the full metadata; after the
	 * first reply it holds the server id, which later requests send as track_id.
	 */
	int activity_id;
	double last_timestamp;
	/**
	 * Set by onCancel, after which sync() sends nothing more.
	 */
	boolean cancelled = false;
	boolean silently = false;
	ActivitySyncRequester requester;
	/**
	 * Both Handlers bind to the thread that constructs this object, so the posted dialog work runs
	 * there.
	 */
	final Handler syncActivityHandler = new Handler();
	final Handler syncActivityFailedHandler = new Handler();

	// Are we syncing this activity silently, or should we display messages
	// about the sync process
	public SyncActivity(ActivitySyncRequester requester, MMTActivity activity, boolean _public, boolean silently,
			IOutFrontBackgroundService outfrontBackgroundService) {
		// With no locations the constructor stops here: nothing is registered, no dialog appears
		// and no request is queued.
		if (activity.locations.size() == 0) {
			return;
		}
		this.outfrontBackgroundService = outfrontBackgroundService;
		// Register the receiver that allows this user to receive messages from background sync
		apiRequestReturnedReceiver = new APIRequestReturnedReceiver();
		apiRequestReturnedReceiver.registerRequester(this);

		// register the receiver
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.valrenia.outfrontfree.apicall.returned");
		filter.addAction("com.valrenia.outfrontfree.apicall.failed");

		// The registerReceiver overload with a flags argument exists from API 26, so older
		// versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
			((Activity) requester).registerReceiver(apiRequestReturnedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			((Activity) requester).registerReceiver(apiRequestReturnedReceiver, filter);
		}

		// The requester must also be an Activity, because it is cast to Activity for the dialog,
		// the receiver, the package info and the application.
		this.requester = requester;
		this.activity = activity;
		this._public = _public;
		this.silently = silently;

		// Initialise
		total_segments = (int) Math.ceil(Math.max(Math.max(activity.locations.size(), activity.heart_rates.size()),
				Math.max(activity.cadences.size(), activity.powers.size())) / (double) SEGMENT_SIZE);
		// total_segments comes from the longest of the data lists: 1200 locations and
		// 300 heart rates give ceil(1200/500) = 3.
		current_segment = 0;
		current_index = 0;
		activity_id = 0;
		// The end of the last location marks the end of tracking; the check above guarantees this
		// list is not empty.
		last_timestamp = activity.locations.get(activity.locations.size() - 1).timestamp;

		// showPopup must run after total_segments is set, because it uses that value as the
		// progress maximum.
		showPopup();

		// kick off the sync
		sync();
	}

	/**
	 * Detaches this object from the receiver and unregisters the receiver; errors are swallowed
	 * because unregisterReceiver throws if the receiver is no longer registered.
	 */
	public void unRegister() {
		apiRequestReturnedReceiver.unregisterRequester(this);
		try {
			((Activity) requester).unregisterReceiver(apiRequestReturnedReceiver);
		} catch (Exception e) {
			// lets ignore any errors here
		}
	}

	/**
	 * The default Object.toString, a class name and hash code, tags this instance's queued
	 * requests.
	 */
	public String getAPIRequestId() {
		return toString();
	}

	/**
	 * The horizontal bar runs from 0 to total_segments and is advanced in callReturned; cancelling
	 * the dialog calls onCancel.
	 */
	public void showPopup() {
		activity_dialog = new ProgressDialog((Activity) requester);
		activity_dialog.setMessage("Syncing activity");
		activity_dialog.setIndeterminate(false);
		activity_dialog.setMax(total_segments);
		activity_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		activity_dialog.setCancelable(true);
		activity_dialog.setOnCancelListener(this);
		activity_dialog.show();
	}

	/**
	 * Every request this class queues uses type 3, so this removes the pending ones. A reply
	 * already delivered still calls sync(), which then returns at once.
	 */
	public void onCancel(DialogInterface arg0) {
		cancelled = true;
		try {
			outfrontBackgroundService.removeAPIRequestsOfType(3);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call either finishes the sync or builds and queues exactly one segment request;
	 * callReturned calls it again after every reply.
	 */
	public void sync() {
		// Cancelled
		if (cancelled) {
			return;
		}

		// have we uploaded all segments?
		if (current_segment == total_segments) {
			// successful sync
			// Tell the server that we are done here and the sync completed
			try {
				ArrayList<String> keys = new ArrayList<String>();
				keys.add("track_id");

				ArrayList<String> values = new ArrayList<String>();
				values.add("" + activity_id);

				// Add api call to pending requests
				outfrontBackgroundService.addAPIRequest(getAPIRequestId(),
						Util.getAPIURL("https://www.routecloud.example/api2/scanActivity"), keys, values, 3);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			syncSucceeded();

			return;
		}

		// This isn't the final segment
		// Lets build and send the data array
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();

		// Let's get the data and add it to the values array
		String manufacturer = DeviceInfo.getManufacturer();
		String model = DeviceInfo.getModel();
		String os_version = DeviceInfo.getOSVersion();

		names.add("manufacturer");
		values.add(manufacturer);
		names.add("device");
		values.add(model);
		names.add("os_version");
		values.add(os_version);
		names.add("activity_title");
		values.add(activity.title);
		names.add("dist");
		values.add("" + activity.distance);
		names.add("activity_type");
		values.add(activity.activity_type);

		if (activity_id == 0) // first call
		{
			// Do the tags field
			String tagsString = "";
			for (int x = 0; x < activity.tags.size(); x++) {
				tagsString += activity.tags.get(x);
				if (x != activity.tags.size() - 1) {
					tagsString += ",";
				}
			}

			names.add("activity_tags");
			values.add(tagsString);

			try {
				names.add("activity_description");
				values.add(activity.notes);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// If the start timestamp is 1000, the last location is at 4600 and paused_time is 300,
			// tracking_duration is 3600 and overall_duration is 3900.
			names.add("tracking_duration");
			values.add("" + (last_timestamp - activity.timestamp));

			names.add("overall_duration");
			values.add("" + (activity.paused_time + (last_timestamp - activity.timestamp)));

			names.add("activity_status");
			if (_public) {
				values.add("public");
			} else {
				values.add("private");
			}

			// Add the version of the application

			String version = "";
			// If the package lookup fails, an empty version string is sent.
			try {
				PackageInfo pInfo = ((Activity) requester).getPackageManager().getPackageInfo(
						((Activity) requester).getPackageName(), 0);
				version = pInfo.versionName;
			} catch (Exception exc) {
			}

			names.add("version");
			values.add(version);

			// Check if this is the last one
			if (current_segment == total_segments - 1) {
				names.add("complete");
				values.add("true");
			}

		}
		// Not the first call
		else {
			names.add("track_id");
			values.add("" + activity_id);

			if (current_segment == total_segments - 1) {
				names.add("complete");
				values.add("true");
			}
		}

		// Now add the data

		JSONObject all_data = new JSONObject();
		try {
			JSONArray locations = new JSONArray();

			// Add the locations
			if (current_index < activity.locations.size()) {
				int from_index = current_index;
				int to_index = current_index + SEGMENT_SIZE;
				if (to_index > activity.locations.size()) {
					to_index = activity.locations.size();
				}

				int counter = 0;

				for (int i = from_index; i < to_index; i++) {
					MMTLocation location = activity.locations.get(i);
					JSONObject one_location = new JSONObject();
					one_location.put("lat", location.lat);
					one_location.put("lon", location.lng);
					one_location.put("ele", location.detected_ele);
					one_location.put("timestamp", location.timestamp);
					one_location.put("dis", location.distance);
					one_location.put("spe", location.speed);

					locations.put(one_location);

					counter++;
				}

				if (counter > 0) {
					all_data.put("loc", locations);
				}
			}

			JSONArray heart_rates = new JSONArray();

			// Add the heart rates
			if (current_index < activity.heart_rates.size()) {
				int from_index = current_index;
				int to_index = current_index + SEGMENT_SIZE;
				if (to_index > activity.heart_rates.size()) {
					to_index = activity.heart_rates.size();
				}

				int counter = 0;

				for (int i = from_index; i < to_index; i++) {
					HeartRate heart_rate = activity.heart_rates.get(i);
					JSONObject one_heart_rate = new JSONObject();
					one_heart_rate.put("hr", heart_rate.hr);
					one_heart_rate.put("timestamp", heart_rate.timestamp);

					heart_rates.put(one_heart_rate);
					counter++;
				}

				if (counter > 0) {
					all_data.put("hr", heart_rates);
				}
			}

			JSONArray cadences = new JSONArray();

			// Add the cadences
			if (current_index < activity.cadences.size()) {
				int from_index = current_index;
				int to_index = current_index + SEGMENT_SIZE;
				if (to_index > activity.cadences.size()) {
					to_index = activity.cadences.size();
				}

				int counter = 0;

				for (int i = from_index; i < to_index; i++) {
					Cadence cadence = activity.cadences.get(i);
					JSONObject one_cadence = new JSONObject();
					one_cadence.put("cad", cadence.cad);
					one_cadence.put("timestamp", cadence.timestamp);

					cadences.put(one_cadence);
					counter++;
				}

				if (counter > 0) {
					all_data.put("cad", cadences);
				}
			}

			JSONArray powers = new JSONArray();

			// Add the powers
			if (current_index < activity.powers.size()) {
				int from_index = current_index;
				int to_index = current_index + SEGMENT_SIZE;
				if (to_index > activity.powers.size()) {
					to_index = activity.powers.size();
				}

				int counter = 0;

				for (int i = from_index; i < to_index; i++) {
					Power power = activity.powers.get(i);
					JSONObject one_power = new JSONObject();
					one_power.put("pwr", power.pwr);
					one_power.put("timestamp", power.timestamp);

					powers.put(one_power);
					counter++;
				}

				if (counter > 0) {
					all_data.put("pwr", powers);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		// Upload that segment
		names.add("activity_data");
		values.add(all_data.toString());

		try {
			// Add api call to pending requests
			outfrontBackgroundService.addAPIRequest(getAPIRequestId(),
					Util.getAPIURL("https://www.routecloud.example/api2/syncActivitySegmented"), names, values, 3);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void callUnauthorised(String url) {
	}

	/**
	 * Any failed call ends the whole sync through syncFailed.
	 */
	public void callFailed(String url) {
		syncFailed();
	}

	/**
	 * The reply body is fetched from the service by requestTag. If that throws, the method returns
	 * without advancing or failing the sync.
	 */
	public void callReturned(String url, String requestTag) {
		String response = "";

		try {
			response = outfrontBackgroundService.getAPIRequestReply(requestTag);
		} catch (Exception e1) {
			// Log the error!
			e1.printStackTrace();
			return;
		}

		// Which call is this?
		if (url.equals(Util.getAPIURL("https://www.routecloud.example/api2/syncActivitySegmented"))) {
			// Get the activity id
			try {
				JSONObject jsonObject = new JSONObject(response);
				// A reply that is not JSON or lacks activity_id throws and is routed to callFailed
				// below.
				activity_id = jsonObject.getInt("activity_id");

				// Segment and index advance together, which keeps current_index equal to
				// current_segment * SEGMENT_SIZE for the next slice.
				current_segment++;
				current_index += SEGMENT_SIZE;

				activity_dialog.setProgress(current_segment);

				// send the next segment
				sync();
			} catch (Exception e) {
				// Log the exception!
				e.printStackTrace();

				callFailed(url);
			}
		}
	}

	/**
	 * Stores the server id and public flag on the activity and records it with the application
	 * directly. The dialog and callback work is posted to the Handler, and unRegister stops
	 * further replies.
	 */
	public void syncSucceeded() {
		// set the activity's id
		activity.setActivityId(activity_id, (OutFrontApp) ((Activity) requester).getApplication());

		// Set the activity's public status
		activity.setActivityPublic(_public, (OutFrontApp) ((Activity) requester).getApplication());

		// Add this activity to the list of downloaded activities
		((OutFrontApp) ((Activity) requester).getApplication()).addDownloadedActivityId(activity);

		SyncActivityProcess syncActivityProcess = new SyncActivityProcess();
		syncActivityHandler.post(syncActivityProcess);
		unRegister();
	}

	/**
	 * Dismisses the progress dialog, shows a confirmation unless the sync is silent, then passes
	 * the server id to the requester.
	 */
	class SyncActivityProcess implements Runnable {
		SyncActivityProcess() {
		}

		public void run() {
			activity_dialog.dismiss();

			// Display a message
			if (!silently) {
				Util.showMessageDialog((Activity) requester, "Activity synced to\nRoute Cloud");
			}

			requester.activitySynced(activity_id);
		}
	}

	/**
	 * Posts the failure message and unregisters; the requester's activitySynced is not called on
	 * this path.
	 */
	public void syncFailed() {
		SyncActivityFailedProcess syncActivityFailedProcess = new SyncActivityFailedProcess();
		syncActivityFailedHandler.post(syncActivityFailedProcess);
		unRegister();
	}

	/**
	 * The failure message appears even when syncing silently, because the silently flag is not
	 * checked here.
	 */
	class SyncActivityFailedProcess implements Runnable {
		SyncActivityFailedProcess() {
		}

		public void run() {
			activity_dialog.dismiss();

			// Display a message
			Util.showMessageDialog((Activity) requester, "Activity sync failed.\nPlease try again");
		}
	}
}
