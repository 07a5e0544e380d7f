/*
 * Downloads one activity's metadata and recorded streams from a remote API on a worker thread,
 * fills the given activity object with them, then reports either completion or cancellation to the
 * requester. The constructor registers a broadcast receiver on the requester's Activity,
 * optionally shows a cancellable progress dialog and starts the thread. In run, the worker fetches
 * metadata first if the location count is still -1, then pages through each stream type. For each
 * page it queues a request and polls the calling flag every 100 ms until a callback clears it.
 * callReturned parses each reply into the activity and updates the shared counters and timestamp
 * that run reads to build its next request.
 */
package com.valrenia.outfrontfree.model.activity.loader.remote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.activity.Cadence;
import com.valrenia.outfrontfree.model.activity.HeartRate;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.MMTLocation;
import com.valrenia.outfrontfree.model.activity.Photo;
import com.valrenia.outfrontfree.model.activity.Power;
import com.valrenia.outfrontfree.model.activity.loader.ActivityLoadRequester;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the worker, the dialog's cancel listener and the API callback target; the worker sleeps
 * while a callback on another thread writes results and clears the calling flag.
 */
public class RemoteActivityLoader implements Runnable, DialogInterface.OnCancelListener, APIRequester {

    /**
     * Cast to Activity for the receiver, the dialog, the wake lock and the application object, so
     * it must be an Activity subclass.
     */
    ActivityLoadRequester requester;

    /**
     * Null when show_progress was false; every use checks for null first.
     */
    ProgressDialog dialog;
    /**
     * Running total across all stream types, shown as dialog progress; unlike elements_recieved it
     * is never reset.
     */
    int all_elements_recieved = 0;

    Thread thread;

    /**
     * Cleared by cancel; every loop in run checks it, so the worker stops once the request in
     * flight has returned.
     */
    boolean running;
    /**
     * Set only by cancel; when true, run neither marks the activity loaded nor calls
     * activityLoaded.
     */
    boolean cancelled;
    /**
     * Handshake flag: run sets it before each request and sleeps until callReturned, callFailed or
     * callUnauthorised clears it.
     */
    boolean calling;
    /**
     * Set by callReturned when a page comes back empty, which ends paging for the current stream
     * type even if fewer elements than expected arrived.
     */
    boolean override = false;
    /**
     * The object being filled; metadata and streams are written into it by callReturned.
     */
    MMTActivity activity;

    /**
     * Stream codes to fetch, in the order run adds them; each is sent as the data_type parameter.
     */
    ArrayList<String> data_types;
    /**
     * Elements received for the current stream type; reset per type and compared with that type's
     * count to decide whether another page is needed.
     */
    int elements_recieved;
    boolean only_locations;

    /**
     * Timestamp of the last element parsed; run sends it as from_time so each request continues
     * from the end of the previous page.
     */
    int current_timestamp;
    double last_elevation;

    /**
     * Queues API requests and holds their replies, which callReturned looks up by reply id.
     */
    private IOutFrontBackgroundService outfrontBackgroundService;
    APIRequestReturnedReceiver apiRequestReturnedReceiver;

    /**
     * Starts loading at once; the thread is started last so requester, activity and the dialog are
     * all set before run reads them.
     */
    public RemoteActivityLoader(ActivityLoadRequester r, MMTActivity a, IOutFrontBackgroundService outfrontBackgroundService, boolean only_locations, boolean show_progress){

        this.only_locations = only_locations;
        this.outfrontBackgroundService = outfrontBackgroundService;
        // Registering this loader lets the receiver route callbacks for its requests here.
        this.apiRequestReturnedReceiver = new APIRequestReturnedReceiver(getClass());
        apiRequestReturnedReceiver.registerRequester(this);
        // The receiver listens for these app-internal actions, so on Android O and later it is
        // registered as not exported, which stops other apps from sending them to it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valrenia.outfrontfree.apicall.returned");
        intentFilter.addAction("com.valrenia.outfrontfree.apicall.failed");
        intentFilter.addAction("com.valrenia.outfrontfree.apicall.unauthorised");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((Activity)r).registerReceiver(apiRequestReturnedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else ((Activity)r).registerReceiver(apiRequestReturnedReceiver, intentFilter);


        requester = r;
        activity = a;
        data_types = new ArrayList<>();


        // Progress counts elements; its maximum is set in run once metadata is known, and
        // cancelling the dialog calls onCancel and so cancel.
        if (show_progress) {
            dialog = new ProgressDialog((Activity)r);
            dialog.setMessage(((Activity)r).getResources().getString(R.string.downloading_from_map_my_tracks));
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(this);
            dialog.show();
        }

        // running is set before start so the worker's loops begin with it true.
        thread = new Thread(this);
        running = true;
        cancelled = false;
        thread.start();
    }

    /**
     * Detaches from the receiver registered in the constructor; exceptions from
     * unregisterReceiver, such as when it is already unregistered, are ignored so this can be
     * called more than once.
     */
    public void unRegister() {
        this.apiRequestReturnedReceiver.unregisterRequester(this);
        try {
            ((Activity) requester).unregisterReceiver(apiRequestReturnedReceiver);
        } catch (Exception e) {}}

    /**
     * Tags requests queued with the background service; the inherited Object.toString includes the
     * identity hash, so separate loaders get distinct ids.
     */
    public String getAPIRequestId() {
        return this.toString();
    }

    public void run(){

        // A full wake lock keeps the device and screen awake for the whole download; both exit
        // paths below release it.
        PowerManager pm = (PowerManager) ((Activity)requester).getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "wake_lock");

        wl.acquire();

            // -1 means metadata has not been fetched yet. The loop repeats the metadata request
            // until a reply sets location_count, so a failed call or an unparsed reply leads to
            // another request; cancel ends it.
            if (activity.location_count == -1){

                try {
                    while (activity.location_count == -1 && running) {

                        // Set before queueing, so a reply that arrives quickly cannot clear it
                        // before the wait starts.
                        calling = true;

                        ArrayList<String> param_name = new ArrayList<String>();
                        ArrayList<String> param_value = new ArrayList<String>();
                        param_name.add("activity_id");
                        param_value.add("" + activity.activity_id);
                        outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.service.example/api2/getActivityMetadata"), param_name, param_value, 3);

                        // Sleeps in 100 ms steps; the callbacks clear calling only after writing
                        // their results, so counts are current when this wait ends.
                        while (calling)
                            Thread.sleep(100);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Cancelled while fetching metadata: stop without loading any stream.
            if (!running) {
                wl.release();
                return;
            }

            // Location, speed and distance streams are fetched only if locations were not loaded
            // earlier; sensor streams only when only_locations is false; photos whenever any
            // exist.
            if (!activity.locations_loaded) {
                if (activity.location_count > 0)
                    data_types.add("loc");
                if (activity.speed_count > 0)
                    data_types.add("spe");
                if (activity.distance_count > 0)
                    data_types.add("dis");
            }

            if (!only_locations) {
                if (activity.heart_rate_count > 0)
                    data_types.add("hr");
                if (activity.power_count > 0)
                    data_types.add("pwr");
                if (activity.cadence_count > 0)
                    data_types.add("cad");
            }

            if (activity.photo_count > 0)
                data_types.add("img");

            // Example: 100 locations, 100 speeds, 100 distances, 50 heart rates and 2 photos,
            // nothing loaded and only_locations false, gives a dialog maximum of 352.
            int elements_to_recieve = activity.photo_count;

            if (!activity.locations_loaded)
                elements_to_recieve += activity.location_count + activity.speed_count + activity.distance_count;
            if (!activity.data_loaded && !only_locations)
                elements_to_recieve += activity.heart_rate_count + activity.power_count + activity.cadence_count;

            if (dialog != null)
                dialog.setMax(elements_to_recieve);

            try {

                for (int i = 0; i < data_types.size(); i++) {

                    String data_type = data_types.get(i);

                    // Per-type state is reset so paging for each type starts from time 0 and with
                    // the empty-page flag cleared.
                    elements_recieved = 0;
                    current_timestamp = 0;

                    override = false;

                    int elements = 0;

                    // Expected count for this type; the paging loop below ends once that many
                    // elements have arrived.
                    if (data_type.equals("loc"))
                        elements = activity.location_count;
                    else if (data_type.equals("spe"))
                        elements = activity.speed_count;
                    else if (data_type.equals("dis"))
                        elements = activity.distance_count;
                    else if (data_type.equals("hr"))
                        elements = activity.heart_rate_count;
                    else if (data_type.equals("pwr"))
                        elements = activity.power_count;
                    else if (data_type.equals("cad"))
                        elements = activity.cadence_count;
                    else if (data_type.equals("img"))
                        elements = activity.photo_count;

                    // Each pass requests one page starting at current_timestamp. A failed call
                    // leaves elements_recieved and current_timestamp unchanged, so the same page
                    // is requested again.
                    while (elements_recieved < elements && running) {

                        // Progress shows the total received before this page.
                        if (dialog != null)
                            dialog.setProgress(all_elements_recieved);

                            ArrayList<String> param_name = new ArrayList<String>();
                            ArrayList<String> param_value = new ArrayList<String>();
                            param_name.add("activity_id");
                            param_value.add("" + activity.activity_id);
                            param_name.add("data_type");
                            param_value.add(data_type);
                            param_name.add("from_time");
                            param_value.add(current_timestamp + "");
                            calling = true;
                            outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.service.example/api2/getActivity"), param_name, param_value, 3);

                            while (calling)
                                Thread.sleep(100);

                        // An empty page means no more data for this type, so stop rather than
                        // request the same range again.
                        if (override) {

                            break;
                        }
                    }

                    // Cancelled: skip the remaining types.
                    if (!running)
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Also reached when paging was cut short by empty pages, so locations_loaded is set
            // whenever the load was not cancelled.
            if (!cancelled) {

                activity.locations_loaded = true;

                // data_loaded is true when the activity has no sensor streams at all; otherwise
                // only when they were requested in this load.
                if (activity.heart_rate_count == 0 && activity.power_count == 0 && activity.cadence_count == 0)
                    activity.data_loaded = true;
                else activity.data_loaded = !only_locations;

                requester.activityLoaded(activity);
            }

        // Closes the dialog on this exit path whether or not the load was cancelled.
        if (dialog != null)
            dialog.dismiss();

        wl.release();

    }

    /**
     * Stops the worker's loops at their next check and notifies the requester; a request already
     * in flight still completes and its reply is still parsed into activity.
     */
    public void cancel(){

        running = false;
        cancelled = true;

        requester.activityLoadCancelled();
    }

    /**
     * Called when the user cancels the progress dialog.
     */
    public void onCancel(DialogInterface dialog){

        cancel();
    }

    /**
     * Only releases the wait; since no state changed, run then repeats the same request.
     */
    @Override
    public void callFailed(String url) {

        calling = false;
    }

    /**
     * Dispatches on the request URL and clears calling only at the end, so run resumes after the
     * activity and counters have been updated.
     */
    public void callReturned(String url, String replyId) {

        String result;

        try {

            // If the reply cannot be fetched, release the wait without changing state, so run
            // repeats the request.
            result = this.outfrontBackgroundService.getAPIRequestReply(replyId);

        } catch (Exception e) {

            e.printStackTrace();
            calling = false;
            return;
        }

           if (url.equals(Util.getAPIURL("https://www.service.example/api2/getActivity"))) {

                Log.v("OutFront", "reply = " + result);

                try {

                    JSONObject json = new JSONObject(result);

                    // Holds the last array parsed in this reply; read after all keys for the
                    // running total.
                    JSONArray arr = null;

                    // Local to one reply, so the first location of every page gets direction 0.
                    MMTLocation last_loc = null;

                    if (json.has("locs")) {

                        arr = (JSONArray) json.get("locs");

                        if (arr.length()==0){

                            override = true;

                        } else {


                            // Counted before the elements are parsed; if one fails, the outer
                            // catch abandons the rest of the reply but the count has already
                            // risen.
                            elements_recieved += arr.length();

                            for (int i = 0; i < arr.length(); i++) {

                                JSONObject loc_json = (JSONObject) arr.get(i);

                                // current_timestamp ends at the last element's timestamp, which
                                // run sends as from_time for the next page.
                                current_timestamp = (Integer) loc_json.get("timestamp");
                                int activity_time = (Integer) loc_json.get("activity_time");

                                // org.json yields Integer for whole numbers and Double otherwise,
                                // so each value tries Double first and falls back to Integer;
                                // absent coordinates default to 0.
                                double lat = 0;
                                if (loc_json.has("lat")) {
                                    try {
                                        lat = (Double) loc_json.get("lat");
                                    } catch (ClassCastException cce) {
                                        lat = (Integer) loc_json.get("lat");
                                    }
                                }

                                double lng = 0;
                                if (loc_json.has("lng")) {
                                    try {
                                        lng = (Double) loc_json.get("lng");
                                    } catch (ClassCastException cce) {
                                        lng = (Integer) loc_json.get("lng");
                                    }
                                }

                                double ele = 0;
                                if (loc_json.has("ele")) {
                                    try {
                                        ele = (Double) loc_json.get("ele");
                                    } catch (ClassCastException cce) {

                                        try {
                                            ele = (Integer) loc_json.get("ele");
                                        } catch (ClassCastException cce2) {

                                            // Elevation may also arrive as a string; parseInt only
                                            // accepts whole numbers, so a decimal string throws
                                            // and the outer catch ends parsing of this reply.
                                            ele = Integer.parseInt((String) loc_json.get("ele"));
                                        }
                                    }
                                }

                                double direction = 0;

                                // bearingTo gives degrees clockwise from north in the range -180
                                // to 180, from the previous point to this one; it is negated and
                                // wrapped into 0 to 360. Example: bearing 90 (due east) becomes
                                // -90, then 270; bearing -45 becomes 45.
                                if (last_loc != null) {

                                    Location l1 = new Location("");
                                    l1.setLatitude(lat);
                                    l1.setLongitude(lng);
                                    Location l2 = new Location("");
                                    l2.setLatitude(last_loc.lat);
                                    l2.setLongitude(last_loc.lng);
                                    direction = l2.bearingTo(l1);
                                    direction = 0 - direction;
                                    if (direction < 0)
                                        direction = direction + 360;
                                    if (direction > 360)
                                        direction = direction - 360;
                                }

                                last_loc = new MMTLocation(current_timestamp, activity_time, lat, lng, ele);
                                last_loc.direction = direction;

                                activity.addLocation(last_loc, (OutFrontApp)((Activity)requester).getApplication(), false);
                            }
                        }
                    }

                    if (json.has("spes")) {

                        arr = (JSONArray) json.get("spes");

                        if (arr.length()==0){

                            override = true;

                        } else {

                            elements_recieved += arr.length();

                            for (int i = 0; i < arr.length(); i++){

                                JSONObject spe_json = (JSONObject) arr.get(i);

                                // Speeds update existing locations by time instead of adding
                                // entries; the spe value is read without a presence check, so a
                                // missing key throws and ends parsing of this reply.
                                int activity_time = (Integer) spe_json.get("activity_time");
                                current_timestamp = (Integer) spe_json.get("timestamp");
                                double spe = 0;

                                try {
                                    spe = (Double) spe_json.get("spe");
                                } catch (ClassCastException cce) {
                                    spe = (Integer) spe_json.get("spe");
                                }

                                activity.setLocationSpeed(current_timestamp, activity_time, spe, (OutFrontApp)((Activity)requester).getApplication());
                            }
                        }
                    }

                    if (json.has("diss")) {

                        arr = (JSONArray) json.get("diss");

                        if (arr.length()==0){

                            override = true;

                        } else {

                            elements_recieved += arr.length();

                            for (int i = 0 ; i< arr.length(); i++){

                                JSONObject dis_json = (JSONObject) arr.get(i);

                                int activity_time = (Integer) dis_json.get("activity_time");
                                current_timestamp = (Integer) dis_json.get("timestamp");

                                // A distance is applied only where a location exists at that
                                // activity time.
                                if (activity.getLocationAt(activity_time)!=null) {
                                    double dis = 0;

                                    try {
                                        dis = (Double) dis_json.get("dis");
                                    } catch (ClassCastException cce) {
                                        dis = (Integer) dis_json.get("dis");
                                    }

                                    activity.setLocationDistance(current_timestamp, activity_time, dis, (OutFrontApp) ((Activity) requester).getApplication());
                                }
                            }

                            // Once the final distance page has arrived (the count equals the
                            // metadata distance_count), all location distances are scaled so the
                            // last one matches the activity's total. Example: last location 9.8,
                            // activity 10.0, correction about 1.0204, so 4.9 becomes 5.0.
                            if (activity.locations.size() > 0 && elements_recieved == activity.distance_count) {

                                double distance_from_loc = activity.locations.get(activity.locations.size() - 1).distance;
                                double distance_from_activity = activity.distance;
                                double correction = distance_from_activity / distance_from_loc;

                                for (int i = 0; i < activity.locations.size(); i++) {
                                   activity.locations.get(i).distance = activity.locations.get(i).distance * correction;
                                }
                            }
                        }
                    }

                    if (json.has("hrs")) {

                        arr = (JSONArray) json.get("hrs");

                        if (arr.length()==0){

                            override = true;

                        } else {

                            elements_recieved += arr.length();

                            for (int i = 0; i < arr.length(); i++) {

                                JSONObject hr_json = (JSONObject) arr.get(i);

                                // Heart rate, cadence and power values default to 0 when their
                                // field is absent, but timestamp and activity_time are required.
                                current_timestamp = (Integer) hr_json.get("timestamp");
                                int activity_time = (Integer) hr_json.get("activity_time");

                                double hr = 0;
                                if (hr_json.has("hr")) {
                                    try {
                                        hr = (Double) hr_json.get("hr");
                                    } catch (ClassCastException cce) {
                                        hr = (Integer) hr_json.get("hr");
                                    }
                                }

                                activity.addHeartRate(new HeartRate(current_timestamp, activity_time, hr), null);
                            }
                        }
                    }

                    if (json.has("cads")) {

                        arr = (JSONArray) json.get("cads");

                        if (arr.length()==0){

                            override = true;

                        } else {

                            elements_recieved += arr.length();

                            for (int i = 0; i < arr.length(); i++){

                                JSONObject cad_json = (JSONObject) arr.get(i);

                                current_timestamp = (Integer) cad_json.get("timestamp");
                                int activity_time = (Integer) cad_json.get("activity_time");

                                double cad = 0;
                                if (cad_json.has("cad")) {
                                    try {
                                        cad = (Double) cad_json.get("cad");
                                    } catch (ClassCastException cce) {
                                        cad = (Integer) cad_json.get("cad");
                                    }
                                }

                                activity.addCadence(new Cadence(current_timestamp, activity_time, cad), null);
                            }
                        }
                    }

                    if (json.has("pwrs")) {

                        arr = (JSONArray) json.get("pwrs");

                        if (arr.length()==0){

                            override = true;

                        } else {

                            elements_recieved += arr.length();

                            for (int i = 0; i < arr.length(); i++){

                                JSONObject pwr_json = (JSONObject) arr.get(i);

                                current_timestamp = (Integer) pwr_json.get("timestamp");
                                int activity_time = (Integer) pwr_json.get("activity_time");

                                double pwr = 0;
                                if (pwr_json.has("pwr")) {
                                    try {
                                        pwr = (Double) pwr_json.get("pwr");
                                    } catch (ClassCastException cce) {
                                        pwr = (Integer) pwr_json.get("pwr");
                                    }
                                }

                                // The optional power detail fields each default to 0 when absent.
                                double lrb = 0;
                                if (pwr_json.has("lrb")) {
                                    try {
                                        lrb = (Double) pwr_json.get("lrb");
                                    } catch (ClassCastException cce) {
                                        lrb = (Integer) pwr_json.get("lrb");
                                    }
                                }

                                double lte = 0;
                                if (pwr_json.has("lte")) {
                                    try {
                                        lte = (Double) pwr_json.get("lte");
                                    } catch (ClassCastException cce) {
                                        lte = (Integer) pwr_json.get("lte");
                                    }
                                }

                                double rte = 0;
                                if (pwr_json.has("rte")) {
                                    try {
                                        rte = (Double) pwr_json.get("rte");
                                    } catch (ClassCastException cce) {
                                        rte = (Integer) pwr_json.get("rte");
                                    }
                                }

                                double lps = 0;
                                if (pwr_json.has("lps")) {
                                    try {
                                        lps = (Double) pwr_json.get("lps");
                                    } catch (ClassCastException cce) {
                                        lps = (Integer) pwr_json.get("lps");
                                    }
                                }

                                double rps = 0;
                                if (pwr_json.has("rps")) {
                                    try {
                                        rps = (Double) pwr_json.get("rps");
                                    } catch (ClassCastException cce) {
                                        rps = (Integer) pwr_json.get("rps");
                                    }
                                }

                                activity.addPower(new Power(current_timestamp, activity_time, pwr, lrb, lte, rte, lps, rps), (OutFrontApp)((Activity)requester).getApplication());
                            }

                        }
                    }

                    if (json.has("imgs")) {

                        arr = (JSONArray) json.get("imgs");

                        if (arr.length()==0){

                            override = true;

                        } else {

                            elements_recieved += arr.length();

                            for (int i = 0; i < arr.length(); i++){

                                JSONObject ph_json = (JSONObject) arr.get(i);

                                // Photo id and coordinates have no presence check, so a missing
                                // key throws and ends parsing of this reply.
                                int id = (Integer) ph_json.get("id");
                                double lat = 0;
                                try {
                                    lat = (Double) ph_json.get("lat");
                                } catch (ClassCastException cce) {
                                    lat = (Integer) ph_json.get("lat");
                                }
                                double lng = 0;
                                try {
                                    lng = (Double) ph_json.get("lng");
                                } catch (ClassCastException cce) {
                                    lng = (Integer) ph_json.get("lng");
                                }

                                activity.addPhoto(new Photo(id, lat, lng));
                            }

                        }
                    }

                    // Only the length of the last array parsed in this reply is added. With no
                    // recognised key, arr is null and the resulting exception is caught below,
                    // leaving the total unchanged.
                    all_elements_recieved += arr.length();


                } catch (Exception e) {

                    e.printStackTrace();
                }

            } else if (url.equals(Util.getAPIURL("https://www.service.example/api2/getActivityMetadata"))) {

                try {

                    Log.v("OutFront", "METADATA reply = " + result);

                    // The fields are assigned in order; an exception aborts the rest silently in
                    // the outer catch and keeps the values already assigned, including
                    // location_count.
                    JSONObject json = new JSONObject(result);

                    activity.location_count = json.getInt("location_count");
                    activity.speed_count = json.getInt("speed_count");
                    activity.distance_count = json.getInt("distance_count");
                    activity.heart_rate_count = json.getInt("heart_rate_count");
                    activity.power_count = json.getInt("power_count");
                    activity.cadence_count = json.getInt("cadence_count");
                    activity.title = json.getString("title");
                    activity.author = json.getString("author");
                    activity.activity_type = json.getString("activity");
                    // Public only when status is exactly "public".
                    activity._public = json.getString("status").equals("public");

                    // The int cast truncates to whole seconds; for example, 3600.7 becomes 3600.
                    try {
                        activity.duration = (int) json.getDouble("duration_s");
                    } catch (Exception e) {
                        activity.duration = json.getInt("duration_s");
                    }

                    try {
                        activity.distance = json.getDouble("distance_km");
                    } catch (Exception e) {
                        activity.distance = json.getInt("distance_km");
                    }

                    // Optional power summary fields keep their previous values when absent.
                    if (json.has("power_norm"))
                        try {
                            activity.power_norm = json.getDouble("power_norm");
                        } catch (Exception e) {
                            activity.power_norm = json.getInt("power_norm");
                        };
                    if (json.has("power_avg"))
                        try {
                            activity.power_avg = json.getDouble("power_avg");
                        } catch (Exception e) {
                            activity.power_avg = json.getInt("power_avg");
                        };
                    if (json.has("power_variability"))
                        try {
                            activity.power_vi = json.getDouble("power_variability");
                        } catch (Exception e) {
                            activity.power_vi = json.getInt("power_variability");
                        };
                    if (json.has("power_aerobic_efficiency"))
                        try {
                            activity.power_ae = json.getDouble("power_aerobic_efficiency");
                        } catch (Exception e) {
                            activity.power_ae = json.getInt("power_aerobic_efficiency");
                        };
                    if (json.has("power_watts_kilo"))
                        try {
                            activity.power_wpk = json.getDouble("power_watts_kilo");
                        } catch (Exception e) {
                            activity.power_wpk = json.getInt("power_watts_kilo");
                        };
                    if (json.has("power_work"))
                        try {
                            activity.power_w = json.getDouble("power_work");
                        } catch (Exception e) {
                            activity.power_w = json.getInt("power_work");
                        };
                    if (json.has("power_intensity"))
                        try {
                            activity.power_if = json.getDouble("power_intensity");
                        } catch (Exception e) {
                            activity.power_if = json.getInt("power_intensity");
                        };
                    if (json.has("power_training_load"))
                        try {
                            activity.power_tl = json.getDouble("power_training_load");
                        } catch (Exception e) {
                            activity.power_tl = json.getInt("power_training_load");
                        };
                    if (json.has("power_aerobic_decoupling"))
                        try {
                            activity.power_ad = json.getDouble("power_aerobic_decoupling");
                        } catch (Exception e) {
                            activity.power_ad = json.getInt("power_aerobic_decoupling");
                        };
                    if (json.has("power_threshold"))
                        try {
                            activity.power_threshold = json.getDouble("power_threshold");
                        } catch (Exception e) {
                            activity.power_threshold = json.getInt("power_threshold");
                        };
                    // Zones arrive as comma-separated integers; for example, "120,140,160" becomes
                    // {120, 140, 160}. A non-integer entry throws and leaves the previous zones in
                    // place.
                    if (json.has("power_zones"))
                        try {
                            String s = json.getString("power_zones");
                            String[] z = s.split(",");
                            int[] zz = new int[z.length];
                            for (int i = 0; i < z.length; i++)
                                zz[i] = Integer.valueOf(z[i]);
                            activity.power_zones = zz;
                        } catch (Exception e) { System.out.println(e); };

                    if (json.has("heart_rate_threshold"))
                        try {
                            activity.heart_rate_threshold = json.getDouble("heart_rate_threshold");
                        } catch (Exception e) {
                            activity.heart_rate_threshold = json.getInt("heart_rate_threshold");
                    }
                    if (json.has("heart_rate_zones"))
                        try {
                            String s = json.getString("heart_rate_zones");
                            String[] z = s.split(",");
                            int[] zz = new int[z.length];
                            for (int i = 0; i < z.length; i++)
                                zz[i] = Integer.valueOf(z[i]);
                            activity.heart_rate_zones = zz;
                        } catch (Exception e) { System.out.println(e); };

                } catch (Exception e) {
                }
            }

        // Runs for every URL, including unrecognised ones, so the worker is always released once a
        // call returns.
        calling = false;
    }

    @Override
    public void callUnauthorised(String url) {
        // An unauthorised call cancels the whole load, then releases the wait so run sees running
        // is false and finishes.
        cancel();
        calling = false;
    }

}
