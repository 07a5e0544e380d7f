/*
 * Fills one activity with its stored track and sensor data on a worker thread, then fetches the
 * activity's photo list through the background service. It can also show a cancellable progress
 * dialog. The constructor registers a broadcast receiver only when a service is given, counts the
 * items to load for the dialog's maximum, and starts the thread. run loads locations, heart rates,
 * cadences and powers in turn, and skips later stages once cancelled; the database calls receive
 * this object as their Incrementable. For the photo call, run polls the calling flag, which the
 * three API callbacks clear, so the thread waits until one of them fires.
 */
package com.valrenia.outfrontfree.model.activity.loader.local;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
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
import com.valrenia.outfrontfree.model.db.Database;
import com.valrenia.outfrontfree.model.db.Incrementable;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalActivityLoader  implements Runnable, DialogInterface.OnCancelListener, Incrementable, APIRequester {

    Thread thread;
    Database db;
    ActivityLoadRequester requester;
    /**
     * cancelled is set by cancel and checked between load stages in run; calling stays true while
     * the photo request is outstanding.
     */
    boolean show_progress, cancelled, calling;
    MMTActivity activity;
    ProgressDialog dialog;
    /**
     * total_elements sets the dialog maximum; elements_recieved counts increment calls plus any
     * photos returned.
     */
    int total_elements, elements_recieved;
    ArrayList<String> data_types;
    double last_elevation;
    private IOutFrontBackgroundService outfrontBackgroundService;
    APIRequestReturnedReceiver apiRequestReturnedReceiver;

    /**
     * Undoes the constructor's registration; any exception from unregisterReceiver, for example
     * when the receiver is not registered, is ignored.
     */
    public void unRegister() {
        apiRequestReturnedReceiver.unregisterRequester(this);
        try {
            ((Activity)requester).unregisterReceiver(apiRequestReturnedReceiver);
        } catch (Exception e) {}
    }

    @Override
    public String getAPIRequestId() {
        // Object's default toString (class name and hash code) is the id that run passes with its
        // request, tying replies to this instance.
        return this.toString();
    }

    public LocalActivityLoader(ActivityLoadRequester requester, MMTActivity activity, boolean show_progress, IOutFrontBackgroundService outfrontBackgroundService) {
        this.outfrontBackgroundService = outfrontBackgroundService;

        // The receiver only serves the photo request, which run makes only when a service exists.
        if (this.outfrontBackgroundService != null)
        {
            apiRequestReturnedReceiver = new APIRequestReturnedReceiver(this.getClass());
            apiRequestReturnedReceiver.registerRequester(this);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.valrenia.outfrontfree.apicall.returned");
            filter.addAction("com.valrenia.outfrontfree.apicall.failed");
            filter.addAction("com.valrenia.outfrontfree.apicall.unauthorised");

            // From Android O on, the three-argument form with RECEIVER_NOT_EXPORTED keeps other
            // apps from sending these broadcasts; older releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((Activity) requester).registerReceiver(apiRequestReturnedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ((Activity) requester).registerReceiver(apiRequestReturnedReceiver, filter);
            }
        }

        this.requester = requester;
        this.activity = activity;
        this.show_progress = show_progress;
        Activity act = (Activity) requester;
        OutFrontApp app = (OutFrontApp) act.getApplication();
        db = app.getDatabase();

        // Counted before the dialog is built because it becomes the dialog's maximum; for example,
        // 1200 items fill the bar at 1200.
        total_elements = db.getTotalNumberOfDataItems(activity);
        elements_recieved = 0;

        if (show_progress) {
            dialog = new ProgressDialog(act);
            dialog.setMessage(act.getResources().getString(R.string.loading));
            dialog.setIndeterminate(false);
            dialog.setMax(total_elements);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(this);
            dialog.show();
        }

        thread = new Thread(this);
        cancelled = false;
        thread.start();
    }

    @Override
    public void run() {

        // Locations load even if a cancel came first, because duration and location_count below
        // depend on them.
        ArrayList<MMTLocation> locations = db.getActivityLocations(activity,this);
        activity.addLocations(locations, false, (OutFrontApp)((Activity)requester).getApplication());

        // A stored duration of 0 is replaced by the span between the first and last location
        // timestamps; timestamps 1000 and 4600 give 3600. With zero or one location, it stays 0.
        if (activity.duration == 0) {
            int duration = 0;

            if (locations.size() > 1) {
                duration = (int)(locations.get(locations.size() - 1).timestamp - locations.get(0).timestamp);
            }

            activity.duration = duration;
        }

        activity.location_count = locations.size();

        // Each stage checks the flag separately, so a cancel from the dialog stops loading at the
        // next stage boundary.
        if (!cancelled) {
            ArrayList<HeartRate> heart_rates = db.getActivityHeartRates(activity,this);
            activity.addHeartRates(heart_rates, (OutFrontApp)((Activity)requester).getApplication());
        }

        if (!cancelled) {
            ArrayList<Cadence> cadences = db.getActivityCadences(activity,this);
            activity.addCadences(cadences, (OutFrontApp)((Activity)requester).getApplication());
        }

        if (!cancelled) {
            ArrayList<Power> powers = db.getActivityPowers(activity,this);
            activity.addPowers(powers, (OutFrontApp)((Activity)requester).getApplication());
            // The power and heart-rate summary values are read by activity id under the same
            // cancellation check as the power samples.
            activity.power_norm = db.getPowerNormByActivityId(activity.activity_id);
            activity.power_avg = db.getPowerAvgByActivityId(activity.activity_id);
            activity.power_vi = db.getPowerVariabilityIndexByActivityId(activity.activity_id);
            activity.power_ae = db.getPowerAerobicEfficiencyByActivityId(activity.activity_id);
            activity.power_wpk = db.getPowerWattsPerKiloByActivityId(activity.activity_id);
            activity.power_w = db.getPowerWorkByActivityId(activity.activity_id);
            activity.power_if = db.getPowerIntensityFactorByActivityId(activity.activity_id);
            activity.power_tl = db.getPowerTrainingLoadByActivityId(activity.activity_id);
            activity.power_ad = db.getPowerAerobicDecouplingByActivityId(activity.activity_id);
            activity.power_threshold = db.getPowerThreshold(activity.activity_id);
            activity.power_zones = db.getPowerZones(activity.activity_id);
            activity.heart_rate_threshold = db.getHeartRateThreshold(activity.activity_id);
            activity.heart_rate_zones = db.getHeartRateZones(activity.activity_id);
        }

        // Photos are requested only when activity_id is not -1 and a service was supplied, since
        // the receiver exists only then.
        if ((activity.activity_id != -1) && (this.outfrontBackgroundService != null))
        {
            try {

                Log.v("OutFront", "Calling API for imgs");
                ArrayList<String> keys = new ArrayList<>();
                ArrayList<String> values = new ArrayList<>();

                keys.add("activity_id");
                values.add("" + activity.activity_id);
                keys.add("data_type");
                values.add("img");

                // calling is set before addAPIRequest, so a reply that arrives quickly still ends
                // the wait loop.
                this.calling = true;
                this.outfrontBackgroundService.addAPIRequest(this.getAPIRequestId(), Util.getAPIURL("https://www.tracker.example/api2/getActivity"), keys, values, 3);

                // callReturned / callFailed clear the flag
                while (this.calling) {
                    // Polls every 100 ms; the loop ends only when a callback clears calling or an
                    // exception such as an interrupt jumps to the catch.
                    Thread.sleep(100);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Both flags are set even after a cancel, marking the activity loaded with whatever stages
        // completed.
        activity.locations_loaded = true;
        activity.data_loaded = true;

        // A cancelled load delivers nothing here, because cancel already reported
        // activityLoadCancelled.
        if (!cancelled) {
            requester.activityLoaded(activity);
        }

        // The dialog is dismissed whether or not the load was cancelled.
        if (show_progress) {
            dialog.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancel();
    }

    @Override
    public void increment() {
        elements_recieved++;
        if (show_progress) {
            if ((elements_recieved % 50) == 0) {
                dialog.setProgress(elements_recieved);
            }
        }
    }

    /**
     * Notifies the requester immediately, while run may still be in its current stage; run stops
     * only at the next check.
     */
    public void cancel() {
        cancelled = true;
        requester.activityLoadCancelled();
    }

    @Override
    public void callUnauthorised(String requestId) {
        this.calling = false;
    }

    @Override
    public void callFailed(String requestId) {
        this.calling = false;
    }

    @Override
    public void callReturned(String requestId, String resultId) {
        // Fetches the reply text by result id, then adds a Photo for each imgs entry, each needing
        // an integer id and double lat and lng; a cast failure stops the loop, photos already
        // added stay, and photo_count is left unchanged.
        String result = "";

        try {
            result = this.outfrontBackgroundService.getAPIRequestReply(resultId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // calling must be cleared on every exit, otherwise run never leaves its wait loop.
            this.calling = false;
            return;
        }

        try {
            JSONObject root = new JSONObject(result);

            if (root.has("imgs")) {
                JSONArray imgs = (JSONArray)root.get("imgs");
                // Each returned photo also counts toward elements_recieved.
                this.elements_recieved += imgs.length();
                int count = 0;

                for (int i = 0; i < imgs.length(); i++)
                {
                    JSONObject img = (JSONObject)imgs.get(i);
                    int img_id = (Integer)img.get("id");
                    double img_lat = (Double)img.get("lat");
                    double img_lng = (Double)img.get("lng");

                    this.activity.addPhoto(new Photo(img_id, img_lat, img_lng));
                    count++;
                }
                // photo_count is overwritten with the number parsed here, so an empty imgs array
                // sets it to 0.
                this.activity.photo_count = count;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared last, after parsing, so run resumes only once the photos are in the activity.
        this.calling = false;
    }
}
