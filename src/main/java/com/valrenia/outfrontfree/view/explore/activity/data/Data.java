/*
 * Shows the summary screen for one recorded activity, one data type at a time: speed, heart rate,
 * cadence or power, chosen by data_type 1 to 4. onCreate takes the activity from the application
 * object, works out the power extras (work and time above threshold, zone average, left/right
 * averages), writes their text once and sets the show flags. showData then uses those flags and
 * data_type to set titles, labels, visibility and row backgrounds, and onNext and onPrevious
 * change data_type and call it again. For power activities, onStart binds the background service,
 * whose connection callback queues a peaks request; callReturned stores the "pwr" JSON and
 * redraws, and showPeaks fills the peaks table, whose row tags decide where showDetail goes.
 */
package com.valrenia.outfrontfree.view.explore.activity.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.Power;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.util.ConfirmationRequester;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;
import com.valrenia.outfrontfree.view.component.advertising.Advert;
import com.valrenia.outfrontfree.view.explore.Column;
import com.valrenia.outfrontfree.view.explore.Explore;
import com.valrenia.outfrontfree.view.remotepage.RemotePage;
import com.valrenia.outfrontfree.view.upgrade.Upgrade;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Activity screen that also receives the upgrade confirmation and the peaks reply, as a
 * confirmation target and an API requester. Its fields hold one activity, the selected data type
 * and the flags that record which power rows have values. All view work stays on the main thread,
 * and callReturned moves there before it touches any view.
 */
public class Data extends ActivityWithTransitions implements ConfirmationRequester, APIRequester {

    /**
     * The activity being shown, taken from the application object in onCreate. Every later method
     * reads it without a null check, and that relies on onCreate finishing the screen when it is
     * null.
     */
    MMTActivity activity;
    /**
     * Selected data type: 1 speed, 2 heart rate, 3 cadence, 4 power, as the titles set in showData
     * show. It starts from the "__data_type" extra (-1 when missing, which matches no branch),
     * onNext and onPrevious move it, and the graph screens receive it as an extra.
     */
    int data_type;
    Advert advert;
    /**
     * A new receiver is created in each bind call and released in unbind; this screen registers
     * with it as a requester.
     */
    APIRequestReturnedReceiver apiRequestReturnedReceiver;

    /**
     * Row flags. Each is true only when the matching value is present: a non-zero value, or the
     * samples and settings the row needs. onCreate sets them, and showData reads them to choose
     * visibility and which row gets the bottom background. This first flag serves two types: for
     * power it means power_norm is non-zero, for heart rate it means heart rate zones are set.
     */
    boolean show_power_norm_heart_rate_zone_avg =  false;
    boolean show_power_vi = false;
    boolean show_power_ae = false;
    boolean show_power_wpk = false;
    boolean show_power_w = false;
    boolean show_power_if = false;
    boolean show_power_tl = false;
    boolean show_power_ad = false;
    boolean show_work_above_ftp = false;
    boolean show_time_above_ftp = false;
    boolean show_power_zone_avg = false;
    boolean show_left_right_balance = false;
    boolean show_left_right_torque_effectiveness = false;
    boolean show_left_right_pedal_smoothness = false;

    /**
     * The "pwr" object from the peaks reply, null until callReturned stores it. While it is null,
     * onStart keeps binding the service and showData leaves the peaks cells unfilled.
     */
    JSONObject pwr_peaks = null;

    boolean screen_setup = false;

    /**
     * Service interface, set in onServiceConnected and cleared in onServiceDisconnected;
     * getPeaksData and callReturned both go through it.
     */
    private IOutFrontBackgroundService outfrontBackgroundService;
    /**
     * Set to true as soon as bindService is called, before the connection callback arrives, and
     * cleared only in unbind. onStart and onStop check it so that binding and unbinding each
     * happen once.
     */
    private boolean outfrontBackgroundServiceBound = false;
    private ServiceConnection outfrontBackgroundServiceConnection = new ServiceConnection() {

        // Called when the connection with the background service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is turned into the service interface first, because getPeaksData returns
            // without queuing while the reference is null. The request made here is the one that
            // each new binding produces.
            outfrontBackgroundService = IOutFrontBackgroundService.Stub.asInterface(service);

            getPeaksData();
        }

        // Called when the connection with the background service is disconnected
        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is dropped. The bound flag stays true, so a later onStop still
            // unbinds.
            outfrontBackgroundService = null;
        }
    };

    /**
     * Binds the background service and registers for the API reply broadcasts. onStart calls it
     * only for activities with power samples and no peaks yet. unbind must follow before the
     * screen goes away, and onStop does that for the same activities.
     */
    public void bind() {

        // BIND_AUTO_CREATE creates the service if it is not running; the connection object above
        // receives the interface later, on its own callback.
        Intent mService = new Intent(this, OutFrontBackgroundService.class);
        bindService(mService, outfrontBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
        outfrontBackgroundServiceBound = true;

        // This screen is added as a requester before the receiver starts listening, so it is
        // already registered by the time any broadcast can reach the receiver.
        this.apiRequestReturnedReceiver = new APIRequestReturnedReceiver();
        this.apiRequestReturnedReceiver.registerRequester(this);

        // Both actions go to the same receiver through one filter.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valrenia.outfrontfree.apicall.returned");
        intentFilter.addAction("com.valrenia.outfrontfree.apicall.failed");
        // The registerReceiver overload that takes flags exists from API 26, so older versions use
        // the two-argument form. Where the flag is honoured, RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps away from the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(this.apiRequestReturnedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.apiRequestReturnedReceiver, intentFilter);
        }
    }

    /**
     * Undoes bind. The flag guards the service unbinding, but the receiver steps run on every
     * call, so unbind must run only after bind has set apiRequestReturnedReceiver. onStop ensures
     * this by checking the same flag.
     */
    public void unbind() {

        if (outfrontBackgroundServiceBound == true) {
            unbindService(outfrontBackgroundServiceConnection);
            outfrontBackgroundServiceBound = false;
        }

        // The requester is removed before the receiver is unregistered. unregisterReceiver throws
        // IllegalArgumentException when the receiver is not registered, and the catch turns that
        // into a logged stack trace.
        this.apiRequestReturnedReceiver.unregisterRequester(this);
        try {
            unregisterReceiver(this.apiRequestReturnedReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Results from screens started here are not used, and the empty body leaves out the super
     * call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Queues a getPeaks request for this activity on the background service. The reply comes back
     * through callReturned, matched by getAPIRequestId. While the service reference is null nothing
     * is queued, and onServiceConnected asks again. If queuing throws, the request is made again
     * at once.
     */
    public void getPeaksData() {

        // A null reference means the service has not connected yet, or has disconnected.
        // onServiceConnected calls this method again once a connection is made.
        if (this.outfrontBackgroundService == null) {
            return;
        }

        try {

            // The request carries one field, activity_id, as parallel name and value lists.
            // Entries at the same index belong together, so a new field must be added to both
            // lists at the same position.
            ArrayList<String> field_names = new ArrayList<String>();
            field_names.add("activity_id");

            ArrayList<String> field_values = new ArrayList<String>();
            field_values.add("" + activity.activity_id);

            // getAPIRequestId tags the request so that the reply can be matched back to this
            // instance.
            this.outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.activity-host.example/api2/getPeaks"), field_names, field_values, 3);

        } catch(Exception e) {
            e.printStackTrace();
            getPeaksData();
        }
    }

    /**
     * Unauthorised replies are ignored. There is no retry and pwr_peaks stays null, so the peaks
     * cells stay unfilled.
     */
    @Override
    public void callUnauthorised(String apiRequestId) {
    }

    /**
     * A failed call queues the same request again through getPeaksData. If the service reference
     * is null by then, it returns without queuing.
     */
    @Override
    public void callFailed(String apiRequestId) {
        getPeaksData();
    }

    /**
     * Runs when the reply for this requester's id is ready. The reply id is used to fetch the text
     * from the service, so the service must still be connected. If the reference is null, the
     * exception that follows is caught by the outer handler and nothing changes.
     */
    @Override
    public void callReturned(final String apiRequestId, final String apiRequestReplyId) {
        // For View updates, the following MUST be run in the UI thread
        runOnUiThread(new Runnable() {
            public void run() {

                try {
                    // Two nested handlers separate the failures: the outer one covers fetching the
                    // reply from the service (the remote call, or a null service), and the inner
                    // one covers parsing.
                    String data = outfrontBackgroundService.getAPIRequestReply(apiRequestReplyId);

                    try {
                        JSONObject r = new JSONObject(data);

                        // Only the "pwr" object is kept. If it is missing, getJSONObject throws,
                        // pwr_peaks keeps its old value and showData is skipped.
                        pwr_peaks = r.getJSONObject("pwr");

                        // Redrawing the whole screen lets showData see the new pwr_peaks; for the
                        // power type it then fills the peaks table through showPeaks.
                        showData();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The request id is the instance's toString text, so the same screen object gives the same id
     * for the request it queued and for the reply it receives.
     */
    @Override
    public String getAPIRequestId() {
        return this.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before any findViewById below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data);

        // The activity is handed over through the application object, not the intent. If none is
        // set, the screen finishes at once.
        activity = ((OutFrontApp) getApplication()).getPassedActivity();
        data_type = getIntent().getIntExtra("__data_type", -1);

        // Calling finish inside onCreate makes Android go straight to onDestroy without onStart or
        // onStop. Those methods read activity without a check, and this is why they never see
        // null.
        if (activity == null) {
            finish();
            return;
        }

        if (activity != null) {
            if ((activity.heart_rates.size() == 0) && (activity.cadences.size() == 0) && (activity.powers.size() == 0)) {
                // With no heart rate, cadence or power samples, speed is the only type to show, so
                // the row of switching buttons is hidden.
                LinearLayout data_buttons = (LinearLayout) findViewById(R.id.data_buttons);
                data_buttons.setVisibility(View.GONE);
            }
        }

        // The first flag means different things by data type. This early value matters only until
        // showData works it out again for types 4 and 2; for other types it stays false.
        if (data_type == 4) {
            show_power_norm_heart_rate_zone_avg = activity.power_norm == 0.0 ? false : true;
        } else if (data_type == 2) {
            Log.v("OutFront", "heart_rate_zones");
            if (activity.heart_rate_zones != null) {
                Log.v("OutFront", "heart_rate_zones count = " + activity.heart_rate_zones.length);
                // A first zone of 0 counts as no zones set, even when the array is not empty.
                if ((activity.heart_rate_zones.length > 0) && (activity.heart_rate_zones[0] != 0)) {
                    show_power_norm_heart_rate_zone_avg = true;
                }
            }
        }

        // Each power extra follows the same pattern. A value of exactly 0.0 means absent, so the
        // flag is false and the text is left alone. Otherwise the value goes through Util.round
        // (two places, or none for w and tl) and is written once here, because these values do not
        // change with the data type.
        show_power_vi = activity.power_vi == 0.0 ? false : true;
        if (show_power_vi == true) {
            TextView vi_value = (TextView) findViewById(R.id.vi_value);
            vi_value.setText("" + Util.round(activity.power_vi, 2));
        }

        show_power_ae = activity.power_ae == 0.0 ? false : true;
        if (show_power_ae == true) {
            TextView ae_value = (TextView) findViewById(R.id.ae_value);
            ae_value.setText("" + Util.round(activity.power_ae, 2));
        }

        show_power_wpk = activity.power_wpk == 0.0 ? false : true;
        if (show_power_wpk == true) {
            TextView wpk_value = (TextView) findViewById(R.id.wpk_value);
            wpk_value.setText("" + Util.round(activity.power_wpk, 2));
        }

        show_power_w = activity.power_w == 0.0 ? false : true;
        if (show_power_w == true) {
            TextView w_value = (TextView) findViewById(R.id.w_value);
            w_value.setText("" + Util.round(activity.power_w, 0));
        }

        show_power_if = activity.power_if == 0.0 ? false : true;
        if (show_power_if == true) {
            TextView if_value = (TextView) findViewById(R.id.if_value);
            if_value.setText("" + Util.round(activity.power_if, 2));
        }

        show_power_tl = activity.power_tl == 0.0 ? false : true;
        if (show_power_tl == true) {
            TextView tl_value = (TextView) findViewById(R.id.tl_value);
            tl_value.setText("" + Util.round(activity.power_tl, 0));
        }

        show_power_ad = activity.power_ad == 0.0 ? false : true;
        if (show_power_ad == true) {
            TextView ad_value = (TextView) findViewById(R.id.ad_value);
            ad_value.setText("" + Util.round(activity.power_ad, 2));
        }

        // The threshold, zone and left/right extras all need power samples, and each has its own
        // further condition below.
        if ((activity.powers != null) && (activity.powers.size() > 0)) {
            if (activity.power_threshold != 0.0) {
                show_work_above_ftp = true;
                show_time_above_ftp = true;

                // One pass over the samples. time_above_ftp counts samples above threshold,
                // power_points counts all samples, and work adds (power − threshold) × the time
                // since the previous sample for each sample above threshold. Example with
                // threshold 250 and samples (t=0, 300), (t=1, 300), (t=2, 200): the first sample
                // counts but adds no work because it has no previous sample, the second adds 50 ×
                // 1 = 50, and the third is below threshold. Result: work 50, and 2 of 3 points
                // above threshold.
                double work_above_ftp = 0.0;
                int time_above_ftp = 0;
                int power_points = 0;

                Power last_power = null;
                for (int i=0; i<activity.powers.size(); i++) {
                    Power p = activity.powers.get(i);
                    if (p.pwr > activity.power_threshold) {
                        time_above_ftp++;
                        if (last_power != null) {
                            // The gap runs back to the previous sample whether or not that sample
                            // was above threshold, so a sample that crosses upward gets credit for
                            // the whole gap before it.
                            double period = p.activity_time - last_power.activity_time;
                            work_above_ftp += (p.pwr - activity.power_threshold) * period;
                        }
                    }
                    power_points++;
                    last_power = p;
                }

                TextView work_above_ftp_value = (TextView) findViewById(R.id.work_above_ftp_value);
                // Work is divided by 1000 and rounded to a whole number: 50 from the example shows
                // as 0, 1,499 as 1, and 1,500 as 2.
                work_above_ftp_value.setText("" + (int) Math.round(work_above_ftp / 1000.0));

                TextView time_above_ftp_value = (TextView) findViewById(R.id.time_above_ftp_value);
                // Time above threshold is a share of samples, not of elapsed time: 2 of 3 gives
                // round(66.67) = 67. power_points is at least 1 here because the list is not
                // empty, so the division is defined.
                time_above_ftp_value.setText("" + (int) Math.round((((double) time_above_ftp) / ((double) power_points)) * 100.0));
            }

            // Zone average is the position of the average power within the zone table, as a
            // fractional zone number. power_zones holds each zone's upper bound in order. A 0
            // entry ends the table, and a first entry of 0 means no zones are set.
            if ((activity.power_zones != null) && (activity.power_zones.length > 0) && (activity.power_zones[0] != 0)) {
                show_power_zone_avg = true;

                double average_power = activity.getAveragePower();
                // top_last is the previous bound, or -1 before the first one. Example with zones
                // {150, 200, 250, 0}: an average of 100 hits the first branch as 100/150 + 1 =
                // 1.67. An average of 220 passes 150 and 200, then at i=2 gives 3 + (220 −
                // 200)/(250 − 200) = 3.4. An average of 260 reaches the 0 at i=3 and gives 4.
                int top_last = -1;
                double zone_avg = -1.0;
                for (int i=0; i<activity.power_zones.length; i++) {

                    int top = activity.power_zones[i];

                    // The first zone is measured from 0, with no lower bound, which is why it uses
                    // average/top.
                    if ((top_last == -1) && (average_power < top)) {
                        zone_avg = (average_power / (double) top) + 1.0;
                        break;
                    }
                    // Both comparisons are strict, so an average exactly equal to a bound matches
                    // neither range and falls through to the next entries.
                    if ((top_last != -1) && (average_power > top_last) && (average_power < top)) {
                        zone_avg = (i+1) + ((average_power - top_last) / ((double) (top - top_last)));
                        break;
                    }
                    // A 0 bound means the table has ended and the average was above every real
                    // bound. The result is the next zone number as a whole value.
                    if (top == 0) {
                        zone_avg = (i+1);
                        break;
                    }

                    top_last = top;
                }
                // If the loop never matched (no 0 entry, and the average at or above the last
                // bound), the value shown is the last entry of the table.
                if (zone_avg == -1.0) {
                    zone_avg = activity.power_zones[activity.power_zones.length - 1];
                }

                TextView zone_avg_value = (TextView) findViewById(R.id.zone_avg_value);
                zone_avg_value.setText("" + Util.round(zone_avg, 2));
            }

            // Left/right figures are shown only when the first sample's balance is non-zero, and
            // that single check turns on all three rows together.
            if (activity.powers.get(0).left_right_balance != 0.0) {
                show_left_right_balance = true;
                show_left_right_pedal_smoothness = true;
                show_left_right_torque_effectiveness = true;

                ArrayList<Double> left_balances = new ArrayList<Double>();
                ArrayList<Double> right_balances = new ArrayList<Double>();

                ArrayList<Double> left_torque_effectivenesses = new ArrayList<Double>();
                ArrayList<Double> right_torque_effectivenesses = new ArrayList<Double>();

                ArrayList<Double> left_pedal_smoothnesses = new ArrayList<Double>();
                ArrayList<Double> right_pedal_smoothnesses = new ArrayList<Double>();

                // Each sample adds one value to every list, so all six lists are as long as powers
                // and none is empty. This keeps the averages below defined.
                for (int i = 0; i< activity.powers.size(); i++) {
                    Power p = activity.powers.get(i);

                    double lb = p.left_right_balance;
                    double rb;

                    // A balance of 128 or more is read as the right share plus 128, and anything
                    // lower as the left share; the other side is whatever is left to reach 100.
                    // Examples: 178 gives right 50 and left 50, 130 gives right 2 and left 98, and
                    // 45 gives left 45 and right 55.
                    if (lb >= 128.0) {
                        rb = lb - 128.0;
                        lb = 100 - rb;
                    } else {
                        rb = 100 - lb;
                    }

                    left_balances.add(new Double(lb));
                    right_balances.add(new Double(rb));

                    left_torque_effectivenesses.add(new Double(p.left_torque_effectiveness));
                    right_torque_effectivenesses.add(new Double(p.right_torque_effectiveness));

                    left_pedal_smoothnesses.add(new Double(p.left_pedal_smoothness));
                    right_pedal_smoothnesses.add(new Double(p.right_pedal_smoothness));
                }

                // Each side is summed, averaged and rounded on its own, so the two numbers shown
                // as "left/right" need not add up to 100.
                double left_balance_total = 0.0;
                for (double l : left_balances) {
                    left_balance_total += l;
                }
                double right_balance_total = 0.0;
                for (double r : right_balances) {
                    right_balance_total += r;
                }

                int left_balance_avg = (int) Math.round(left_balance_total / left_balances.size());
                int right_balance_avg = (int) Math.round(right_balance_total / right_balances.size());

                TextView left_right_balance_value = (TextView) findViewById(R.id.left_right_balance_value);
                left_right_balance_value.setText("" + left_balance_avg + "/" + right_balance_avg);

                // Torque effectiveness and pedal smoothness are plain per-side averages of the
                // sample values, with no conversion, rounded to whole numbers.
                double left_torque_effectiveness_total = 0.0;
                for (double l : left_torque_effectivenesses) {
                    left_torque_effectiveness_total += l;
                }
                double right_torque_effectiveness_total = 0.0;
                for (double r : right_torque_effectivenesses) {
                    right_torque_effectiveness_total += r;
                }

                int left_torque_effectiveness_avg = (int) Math.round(left_torque_effectiveness_total / left_torque_effectivenesses.size());
                int right_torque_effectiveness_avg = (int) Math.round(right_torque_effectiveness_total / right_torque_effectivenesses.size());

                TextView left_right_torque_effectiveness_value = (TextView) findViewById(R.id.left_right_torque_effectiveness_value);
                left_right_torque_effectiveness_value.setText("" + left_torque_effectiveness_avg + "/" + right_torque_effectiveness_avg);

                double left_pedal_smoothness_total = 0.0;
                for (double l : left_pedal_smoothnesses) {
                    left_pedal_smoothness_total += l;
                }
                double right_pedal_smoothness_total = 0.0;
                for (double r : right_pedal_smoothnesses) {
                    right_pedal_smoothness_total += r;
                }

                int left_pedal_smoothness_avg = (int) Math.round(left_pedal_smoothness_total / left_pedal_smoothnesses.size());
                int right_pedal_smoothness_avg = (int) Math.round(right_pedal_smoothness_total / right_pedal_smoothnesses.size());

                TextView left_right_pedal_smoothness_value = (TextView) findViewById(R.id.left_right_pedal_smoothness_value);
                left_right_pedal_smoothness_value.setText("" + left_pedal_smoothness_avg + "/" + right_pedal_smoothness_avg);
            }
        }

        // Set up Power Norm, Heart Rate Zone Avg label
        TextView power_norm_heart_rate_zone_avg_label = (TextView) findViewById(R.id.power_norm_heart_rate_zone_avg_label);
        if (data_type == 4) {
            power_norm_heart_rate_zone_avg_label.setText(getResources().getString(R.string.power_norm) + " (" + getResources().getString(R.string.watts) + ")");
        } else {
            power_norm_heart_rate_zone_avg_label.setText(getResources().getString(R.string.zone_avg));
        }


        // Draws the first state. For power activities the peaks have not arrived yet, so the table
        // shows without peak values until callReturned redraws.
        showData();
    }

    /**
     * Starts the peaks request only for activities with power samples and no peaks yet. Once a
     * reply has set pwr_peaks, later starts skip binding, and the flag check prevents a second
     * bind.
     */
    @Override
    public void onStart() {

        if ((activity.powers.size() > 0) && (pwr_peaks == null)) {
            if (outfrontBackgroundServiceBound == false) {
                bind();
            }
        }

        super.onStart();
    }

    /**
     * Unbinds under the same power-sample condition as onStart. Activities without power samples
     * never bind, so they never reach unbind, whose receiver steps need bind to have run.
     */
    @Override
    public void onStop() {

        if (activity.powers.size() > 0) {
            if (outfrontBackgroundServiceBound == true) {
                unbind();
            }
        }

        super.onStop();
    }

    /**
     * Redraws everything that depends on data_type: the first flag and its value, the row
     * backgrounds, the peaks table, the title, the top and average rows, each extra row's
     * visibility and the max row's background. onCreate, callReturned, onNext and onPrevious call
     * it. The extra values' text comes from onCreate, so only their visibility changes here.
     */
    public void showData() {
        TextView title = (TextView) findViewById(R.id.title);

        showButtons();

        if (data_type == 4) {
            // For power, the first row shows power_norm cut to a whole number, so 245.9 shows as
            // 245.
            show_power_norm_heart_rate_zone_avg = activity.power_norm == 0.0 ? false : true;
            if (show_power_norm_heart_rate_zone_avg) {
                TextView power_norm_heart_rate_zone_avg_value = (TextView) findViewById(R.id.power_norm_heart_rate_zone_avg_value);
                power_norm_heart_rate_zone_avg_value.setText("" + ((int) activity.power_norm));
            }
        } else if (data_type == 2) {
            // The flag is reset first so that a heart rate activity without zones hides the row,
            // even if an earlier pass set the flag.
            show_power_norm_heart_rate_zone_avg = false;
            Log.v("OutFront", "heart_rate_zones");
            if (activity.heart_rate_zones != null) {
                Log.v("OutFront", "heart_rate_zones count = " + activity.heart_rate_zones.length);
                if ((activity.heart_rate_zones.length > 0) && (activity.heart_rate_zones[0] != 0)) {
                    show_power_norm_heart_rate_zone_avg = true;

                    // Same zone-position calculation as the power zone average in onCreate, using
                    // the average heart rate and heart_rate_zones. With zones {120, 140, 160, 0},
                    // an average of 150 gives 3 + (150 − 140)/(160 − 140) = 3.5, 60 gives 60/120 +
                    // 1 = 1.5, and 170 gives 4.
                    double average_heart_rate = activity.getAverageHeartRate();
                    int top_last = -1;
                    double zone_avg = -1.0;
                    for (int i=0; i<activity.heart_rate_zones.length; i++) {

                        int top = activity.heart_rate_zones[i];

                        if ((top_last == -1) && (average_heart_rate < top)) {
                            zone_avg = (average_heart_rate / (double) top) + 1.0;
                            break;
                        }
                        if ((top_last != -1) && (average_heart_rate > top_last) && (average_heart_rate < top)) {
                            zone_avg = (i+1) + ((average_heart_rate - top_last) / ((double) (top - top_last)));
                            break;
                        }
                        if (top == 0) {
                            zone_avg = (i+1);
                            break;
                        }

                        top_last = top;
                    }
                    // With no match the value stays −1.0, and the last table entry is shown
                    // instead.
                    if (zone_avg == -1.0) {
                        zone_avg = activity.heart_rate_zones[activity.heart_rate_zones.length - 1];
                    }

                    TextView power_norm_heart_rate_zone_avg_value = (TextView) findViewById(R.id.power_norm_heart_rate_zone_avg_value);
                    power_norm_heart_rate_zone_avg_value.setText("" + Util.round(zone_avg, 2));
                }
            }
        }

        // Set up Power Norm, Heart Rate Zone Avg label
        TextView power_norm_heart_rate_zone_avg_label = (TextView) findViewById(R.id.power_norm_heart_rate_zone_avg_label);
        if (data_type == 4) {
            power_norm_heart_rate_zone_avg_label.setText(getResources().getString(R.string.power_norm) + " (" + getResources().getString(R.string.watts) + ")");
        } else {
            power_norm_heart_rate_zone_avg_label.setText(getResources().getString(R.string.zone_avg));
        }

        // In the power card, a row gets the bottom-corner background only when every row that can
        // follow it is hidden, so the last visible row closes the card. Each condition drops one
        // flag from the previous one, following the order norm, tl, if, vi, ae, ad, wpk, w, time
        // above threshold, zone average.
        if (data_type == 4) {
            LinearLayout power_norm_heart_rate_zone_avg = (LinearLayout) findViewById(R.id.power_norm_heart_rate_zone_avg);
            if ((show_power_tl == false) && (show_power_if == false) && (show_power_vi == false) &&(show_power_ae == false) &&(show_power_ad == false) && (show_power_wpk == false) && (show_power_w == false) && (show_work_above_ftp == false) && (show_power_zone_avg == false) && (show_left_right_balance == false)) {
                // These branches only ever assign the bottom drawable and never switch a row back
                // to middle; the norm row is handled again at the end of the method.
                power_norm_heart_rate_zone_avg.setBackground(getResources().getDrawable(R.drawable.stat_background_bottom));
            }
            LinearLayout power_tl = (LinearLayout) findViewById(R.id.power_tl);
            if ((show_power_if == false) && (show_power_vi == false) &&(show_power_ae == false) &&(show_power_ad == false) && (show_power_wpk == false) && (show_power_w == false) && (show_work_above_ftp == false) && (show_power_zone_avg == false) && (show_left_right_balance == false)) {
                power_tl.setBackground(getResources().getDrawable(R.drawable.stat_background_bottom));
            }
            LinearLayout power_if = (LinearLayout) findViewById(R.id.power_if);
            if ((show_power_vi == false) &&(show_power_ae == false) &&(show_power_ad == false) && (show_power_wpk == false) && (show_power_w == false) && (show_work_above_ftp == false) && (show_power_zone_avg == false) && (show_left_right_balance == false)) {
                power_if.setBackground(getResources().getDrawable(R.drawable.stat_background_bottom));
            }
            LinearLayout power_vi = (LinearLayout) findViewById(R.id.power_vi);
            if ((show_power_ae == false) &&(show_power_ad == false) && (show_power_wpk == false) && (show_power_w == false) && (show_work_above_ftp == false) && (show_power_zone_avg == false) && (show_left_right_balance == false)) {
                power_vi.setBackground(getResources().getDrawable(R.drawable.stat_background_bottom));
            }
            LinearLayout power_ae = (LinearLayout) findViewById(R.id.power_ae);
            if ((show_power_ad == false) && (show_power_wpk == false) && (show_power_w == false) && (show_work_above_ftp == false) && (show_power_zone_avg == false) && (show_left_right_balance == false)) {
                power_ae.setBackground(getResources().getDrawable(R.drawable.stat_background_bottom));
            }
            LinearLayout power_ad = (LinearLayout) findViewById(R.id.power_ad);
            if ((show_power_wpk == false) && (show_power_w == false) && (show_work_above_ftp == false) && (show_power_zone_avg == false) && (show_left_right_balance == false)) {
                power_ad.setBackground(getResources().getDrawable(R.drawable.stat_background_bottom));
            }
            LinearLayout power_wpk = (LinearLayout) findViewById(R.id.power_wpk);
            if ((show_power_w == false) && (show_work_above_ftp == false) && (show_power_zone_avg == false) && (show_left_right_balance == false)) {
                power_wpk.setBackground(getResources().getDrawable(R.drawable.stat_background_bottom));
            }
            LinearLayout power_w = (LinearLayout) findViewById(R.id.power_w);
            if ((show_work_above_ftp == false) && (show_power_zone_avg == false) && (show_left_right_balance == false)) {
                power_w.setBackground(getResources().getDrawable(R.drawable.stat_background_bottom));
            }
            LinearLayout time_above_ftp = (LinearLayout) findViewById(R.id.time_above_ftp);
            if ((show_power_zone_avg == false) && (show_left_right_balance == false)) {
                time_above_ftp.setBackground(getResources().getDrawable(R.drawable.stat_background_bottom));
            }
            LinearLayout zone_avg = (LinearLayout) findViewById(R.id.zone_avg);
            Log.v("OutFront", "show_left_right_balance = " + show_left_right_balance);
            if (show_left_right_balance == false) {
                zone_avg.setBackground(getResources().getDrawable(R.drawable.stat_background_bottom));
            }
        } else if (data_type == 2) {
            // For heart rate with zones, the zone row follows the max row, so max gets the middle
            // background and the zone row closes the card.
            if (show_power_norm_heart_rate_zone_avg) {
                LinearLayout max_stat = (LinearLayout) findViewById(R.id.max_stat);
                max_stat.setBackground(getResources().getDrawable(R.drawable.stat_background_middle));
                LinearLayout power_norm_heart_rate_zone_avg = (LinearLayout) findViewById(R.id.power_norm_heart_rate_zone_avg);
                power_norm_heart_rate_zone_avg.setBackground(getResources().getDrawable(R.drawable.stat_background_bottom));
            }
        }

        // Hidden for every type here, then shown again only in the power branch below.
        LinearLayout pwr_peaks_table = (LinearLayout) findViewById(R.id.pwr_peaks_table);
        pwr_peaks_table.setVisibility(View.GONE);

        // Empty defaults. A data_type outside 1 to 4 leaves both rows with " ()" labels and empty
        // values, and the title unchanged.
        String top_label = "";
        String average_label = "";
        String speed_identifier = "";
        String top_value = "";
        String average_value = "";

        if (data_type == 1) {
            top_label = getResources().getString(R.string.top_speed);
            average_label = getResources().getString(R.string.average_speed);
            speed_identifier = Util.getSpeedIdentifier(this);
            // top_speed and the average are multiplied by the unit conversion factor from Util.
            // Values under 100 go through Util.round with one place, and larger ones are cut to
            // whole numbers, so 123.9 shows as 123.
            double top_speed = activity.top_speed * Util.getConversionFactor(this);
            top_value = top_speed < 100.0 ? "" + Util.round(top_speed, 1) : "" + ((int) top_speed);
            // Average speed is distance over duration in hours, with duration divided by 3600: a
            // distance of 30 over 5400 gives 30 / 1.5 = 20 before conversion. Because this is
            // double arithmetic, a duration of 0 does not throw. It gives infinity, which is not
            // under 100 and casts to Integer.MAX_VALUE, or NaN with a distance of 0, which casts
            // to 0.
            double average_speed = (activity.distance / (activity.duration / 60.0 / 60.0)) * Util.getConversionFactor(this);
            average_value = average_speed < 100.0 ? "" + Util.round(average_speed, 1) : "" + ((int) average_speed);
            title.setText(getResources().getString(R.string.speed));
        } else if (data_type == 2) {
            top_label = getResources().getString(R.string.heart_rate_max_min);
            average_label = getResources().getString(R.string.heart_rate_avg);
            speed_identifier = getResources().getString(R.string.bpm);
            // The heart rate top row shows max and min together as "max/min", both cut to whole
            // numbers.
            top_value = ((int) activity.max_heart_rate) + "/" + ((int) activity.min_heart_rate);
            average_value = "" + ((int) Math.round(activity.getAverageHeartRate()));
            title.setText(getResources().getString(R.string.heart_rate));
        }
        else if (data_type == 3) {
            top_label = getResources().getString(R.string.cadence_max);
            average_label = getResources().getString(R.string.cadence_avg);
            // Cadence units depend on the activity type, through Util.
            speed_identifier = Util.getCadenceUnits(this, activity.activity_type);
            // Max cadence and max power are rounded to whole numbers, and the averages come from
            // the activity's own average methods and are rounded too.
            top_value = "" + Math.round(activity.max_cadence);
            average_value = "" + ((int) Math.round(activity.getAverageCadence()));
            title.setText(getResources().getString(R.string.cadence));
        }
        else if (data_type == 4) {
            top_label = getResources().getString(R.string.power_max);
            average_label = getResources().getString(R.string.power_avg);
            speed_identifier = getResources().getString(R.string.watts);
            top_value = "" + Math.round(activity.max_power);
            average_value = "" + ((int) Math.round(activity.getAveragePower()));
            title.setText(getResources().getString(R.string.power));

            // Power Curve
            pwr_peaks_table.setVisibility(View.VISIBLE);
            // The peaks cells are filled only after the reply has arrived. The switch is hidden
            // when the activity has no per-kilogram value, and flipping it redraws the table in
            // the other unit.
            if (pwr_peaks != null) {
                Switch w_per_kg_switch = (Switch) findViewById(R.id.w_per_kg_switch);
                if (show_power_wpk == false) {
                    w_per_kg_switch.setVisibility(View.GONE);
                }
                // The listener is set again on every redraw; each call replaces the previous
                // listener, so only one is active.
                w_per_kg_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        showPeaks();
                    }
                });
                showPeaks();
            }
        }

        LinearLayout power_norm_heart_rate_zone_avg = (LinearLayout) findViewById(R.id.power_norm_heart_rate_zone_avg);
        LinearLayout power_vi = (LinearLayout) findViewById(R.id.power_vi);
        LinearLayout power_ae = (LinearLayout) findViewById(R.id.power_ae);
        LinearLayout power_wpk = (LinearLayout) findViewById(R.id.power_wpk);
        LinearLayout power_w = (LinearLayout) findViewById(R.id.power_w);
        LinearLayout power_if = (LinearLayout) findViewById(R.id.power_if);
        LinearLayout power_tl = (LinearLayout) findViewById(R.id.power_tl);
        LinearLayout power_ad = (LinearLayout) findViewById(R.id.power_ad);

        LinearLayout work_above_ftp = (LinearLayout) findViewById(R.id.work_above_ftp);
        LinearLayout time_above_ftp = (LinearLayout) findViewById(R.id.time_above_ftp);

        LinearLayout zone_avg = (LinearLayout) findViewById(R.id.zone_avg);

        LinearLayout left_right_balance = (LinearLayout) findViewById(R.id.left_right_balance);
        LinearLayout left_right_torque_effectiveness = (LinearLayout) findViewById(R.id.left_right_torque_effectiveness);
        LinearLayout left_right_pedal_smoothness = (LinearLayout) findViewById(R.id.left_right_pedal_smoothness);

        Log.v("OutFront", "show_power_norm_heart_rate_zone_avg = " + show_power_norm_heart_rate_zone_avg);
        // Every extra row needs its flag, and every row except the first also needs data_type 4;
        // the first row also shows for heart rate. Rows whose text was never set stay hidden
        // because their flags are false.
        power_norm_heart_rate_zone_avg.setVisibility(((show_power_norm_heart_rate_zone_avg) && ((data_type == 4) || (data_type == 2))) ? View.VISIBLE : View.GONE);
        power_vi.setVisibility((show_power_vi == true) && (data_type == 4) ? View.VISIBLE : View.GONE);
        power_ae.setVisibility((show_power_ae == true) && (data_type == 4) ? View.VISIBLE : View.GONE);
        power_wpk.setVisibility((show_power_wpk == true) && (data_type == 4) ? View.VISIBLE : View.GONE);
        power_w.setVisibility((show_power_w == true) && (data_type == 4) ? View.VISIBLE : View.GONE);
        power_if.setVisibility((show_power_if == true) && (data_type == 4) ? View.VISIBLE : View.GONE);
        power_tl.setVisibility((show_power_tl == true) && (data_type == 4) ? View.VISIBLE : View.GONE);
        power_ad.setVisibility((show_power_ad == true) && (data_type == 4) ? View.VISIBLE : View.GONE);
        work_above_ftp.setVisibility((show_work_above_ftp == true) && (data_type == 4) ? View.VISIBLE : View.GONE);
        time_above_ftp.setVisibility((show_time_above_ftp == true) && (data_type == 4) ? View.VISIBLE : View.GONE);
        zone_avg.setVisibility((show_power_zone_avg == true) && (data_type == 4) ? View.VISIBLE : View.GONE);
        left_right_balance.setVisibility((show_left_right_balance == true) && (data_type == 4) ? View.VISIBLE : View.GONE);
        left_right_torque_effectiveness.setVisibility((show_left_right_torque_effectiveness == true) && (data_type == 4) ? View.VISIBLE : View.GONE);
        left_right_pedal_smoothness.setVisibility((show_left_right_pedal_smoothness == true) && (data_type == 4) ? View.VISIBLE : View.GONE);

        TextView top_label_tv = (TextView) findViewById(R.id.top_label);
        top_label_tv.setText(top_label + " (" + speed_identifier + ")");

        TextView top_value_tv = (TextView) findViewById(R.id.top_value);
        top_value_tv.setText(top_value);

        TextView average_label_tv = (TextView) findViewById(R.id.average_label);
        average_label_tv.setText(average_label + " (" + speed_identifier + ")");

        TextView average_value_tv = (TextView) findViewById(R.id.average_value);
        average_value_tv.setText(average_value);

        LinearLayout max_stat = (LinearLayout) findViewById(R.id.max_stat);

        // For power, the max row is followed by another row when the first row or any of the tl to
        // w rows is visible, and then takes the middle background. The norm row closes the card
        // when nothing follows it.
        if ((data_type == 4) && ((show_power_norm_heart_rate_zone_avg == true) || (show_power_tl == true) || (show_power_if == true) || (show_power_vi == true) || (show_power_ae == true) || (show_power_ad == true) || (show_power_wpk == true) || (show_power_w == true))) {
            max_stat.setBackground(getResources().getDrawable(R.drawable.stat_background_middle));
            if ((show_power_tl == false) && (show_power_if == false) && (show_power_vi == false) &&(show_power_ae == false) &&(show_power_ad == false) && (show_power_wpk == false) && (show_power_w == false) && (show_work_above_ftp == false) && (show_power_zone_avg == false) && (show_left_right_balance == false)) {
                power_norm_heart_rate_zone_avg.setBackground(getResources().getDrawable(R.drawable.stat_background_bottom));
            } else {
                power_norm_heart_rate_zone_avg.setBackground(getResources().getDrawable(R.drawable.stat_background_middle));
            }
        } else if ((data_type == 2) && (show_power_norm_heart_rate_zone_avg)) {
            max_stat.setBackground(getResources().getDrawable(R.drawable.stat_background_middle));
            power_norm_heart_rate_zone_avg.setBackground(getResources().getDrawable(R.drawable.stat_background_bottom));
        } else {
            max_stat.setBackground(getResources().getDrawable(R.drawable.stat_background_bottom));
        }
    }

    /**
     * Fills the peaks table from pwr_peaks, with one row per duration from 5 seconds to 2 hours.
     * Each row holds this activity's value, the value from the matching best_ object, and either
     * the personal-best marker or the percentage against it. Any exception, such as a missing key,
     * an unparseable number or a null object, is caught at the end and stops the remaining rows
     * from being filled.
     */
    public void showPeaks() {

        // member_id is read from the default preferences file and is -1 when absent. For each row
        // it decides what the row's tag holds, which showDetail then reads.
        int member_id = getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS).getInt("member_id", -1);

        try {

            // The activity's weight is read first. If it is missing, getValueFromPeaks returns an
            // empty string, parseDouble throws, and no row is filled.
            String mmp_weight = getValueFromPeaks(pwr_peaks, "weight");

            double weight = Double.parseDouble(mmp_weight);

            // The switch state sets the unit for the whole table, and showPeaks reads it each time
            // it runs.
            boolean weight_kg = ((Switch) findViewById(R.id.w_per_kg_switch)).isChecked();

            TextView power_table_units_1 = (TextView) findViewById(R.id.power_table_units_1);
            TextView power_table_units_2 = (TextView) findViewById(R.id.power_table_units_2);

            // Both unit labels get the same text.
            if (weight_kg) {
                power_table_units_1.setText("(AVG W/KG)");
                power_table_units_2.setText("(AVG W/KG)");
            } else {
                power_table_units_1.setText("(AVG W)");
                power_table_units_2.setText("(AVG W)");
            }

            // Every row follows the same steps, shown here for 5 seconds. A value of "0" means
            // none for this duration and gives dashes, with the arrow made invisible. Otherwise
            // the best value comes from the nested best_5s object, the cells get watts or
            // per-kilogram values, the tag is set, and either the personal-best marker or the
            // percentage is shown.
            String mmp5s = getValueFromPeaks(pwr_peaks, "mmp_5s");
            LinearLayout pwr_peaks_5s_row = (LinearLayout) findViewById(R.id.pwr_peaks_5s_row);
            TextView pwr_peaks_5s = (TextView) findViewById(R.id.pwr_peaks_5s);
            TextView pwr_peaks_best_5s = (TextView) findViewById(R.id.pwr_peaks_best_5s);
            // The check compares text, so only a string equal to "0" means missing. An empty
            // string from a missing key enters the branch, parseInt throws, and the outer catch
            // ends the method.
            if (!mmp5s.equals("0")) {
                String best5s = getValueFromPeaks(pwr_peaks.getJSONObject("best_5s"), "best_5s");
                double best5s_value = Integer.parseInt(best5s);
                double mmp_5s_value = Integer.parseInt(mmp5s);

                if (weight_kg) {
                    // Per kilogram, this activity's value is divided by the activity weight, and
                    // the best value by the weight stored in its own best_ object: 600 W at 75 kg
                    // gives 8.0 before rounding to two places.
                    pwr_peaks_5s.setText(Util.round(mmp_5s_value / weight, 2));
                    double best_weight = Double.parseDouble(getValueFromPeaks(pwr_peaks.getJSONObject("best_5s"), "weight"));
                    pwr_peaks_best_5s.setText(Util.round(best5s_value / best_weight, 2));
                } else {
                    pwr_peaks_5s.setText(mmp5s);
                    pwr_peaks_best_5s.setText(best5s);
                }

                // When the viewer is the author, the tag is the timeframe text used to build the
                // fitness peaks page; otherwise it is the best effort's track id as an Integer.
                // showDetail repeats the same member check, so each of its branches casts the tag
                // to the type set here.
                if (member_id == activity.author_id) {
                    pwr_peaks_5s_row.setTag("5 sec");
                } else {
                    pwr_peaks_5s_row.setTag(new Integer(getValueFromPeaks(pwr_peaks.getJSONObject("best_5s"), "track_id")));
                }

                TextView pwr_peaks_perc_5s = (TextView) findViewById(R.id.pwr_peaks_perc_5s);

                // Text equality decides the personal-best case: when this activity's value equals
                // the best, the marker row shows and the percentage is hidden.
                if (best5s.equals(mmp5s)) {
                    LinearLayout pwr_peaks_5s_pb = (LinearLayout) findViewById(R.id.pwr_peaks_5s_pb);
                    pwr_peaks_5s_pb.setVisibility(View.VISIBLE);
                    pwr_peaks_perc_5s.setVisibility(View.GONE);
                } else {
                    // Set percentage
                    double perc_of_best = ((Math.round(mmp_5s_value) - best5s_value) / best5s_value) * 100.0;
                    pwr_peaks_perc_5s.setText((double) Math.round(perc_of_best) + "%");
                }
            } else {
                // In the no-value case only the two cells and the arrow are written; the marker
                // and percentage views keep whatever state the layout or an earlier run left.
                pwr_peaks_5s.setText("-");
                pwr_peaks_best_5s.setText("-");
                ImageView pwr_peaks_best_5s_arrow = (ImageView) findViewById(R.id.pwr_peaks_best_5s_arrow);
                pwr_peaks_best_5s_arrow.setVisibility(View.INVISIBLE);
            }

            // The 10-second row follows the same steps, with the mmp_10s and best_10s keys and the
            // "10 sec" timeframe tag.
            String mmp10s = getValueFromPeaks(pwr_peaks, "mmp_10s");
            LinearLayout pwr_peaks_10s_row = (LinearLayout) findViewById(R.id.pwr_peaks_10s_row);
            TextView pwr_peaks_10s = (TextView) findViewById(R.id.pwr_peaks_10s);
            TextView pwr_peaks_best_10s = (TextView) findViewById(R.id.pwr_peaks_best_10s);
            if (!mmp10s.equals("0")) {
                String best10s = getValueFromPeaks(pwr_peaks.getJSONObject("best_10s"), "best_10s");
                double best10s_value = Integer.parseInt(best10s);
                double mmp_10s_value = Integer.parseInt(mmp10s);

                if (weight_kg) {
                    pwr_peaks_10s.setText(Util.round(mmp_10s_value / weight, 2));
                    double best_weight = Double.parseDouble(getValueFromPeaks(pwr_peaks.getJSONObject("best_10s"), "weight"));
                    pwr_peaks_best_10s.setText(Util.round(best10s_value / best_weight, 2));
                } else {
                    pwr_peaks_10s.setText(mmp10s);
                    pwr_peaks_best_10s.setText(best10s);
                }

                if (member_id == activity.author_id) {
                    pwr_peaks_10s_row.setTag("10 sec");
                } else {
                    pwr_peaks_10s_row.setTag(new Integer(getValueFromPeaks(pwr_peaks.getJSONObject("best_10s"), "track_id")));
                }

                TextView pwr_peaks_perc_10s = (TextView) findViewById(R.id.pwr_peaks_perc_10s);

                if (best10s.equals(mmp10s)) {
                    LinearLayout pwr_peaks_10s_pb = (LinearLayout) findViewById(R.id.pwr_peaks_10s_pb);
                    pwr_peaks_10s_pb.setVisibility(View.VISIBLE);
                    pwr_peaks_perc_10s.setVisibility(View.GONE);
                } else {
                    // Set percentage
                    double perc_of_best = ((Math.round(mmp_10s_value) - best10s_value) / best10s_value) * 100.0;
                    pwr_peaks_perc_10s.setText((double) Math.round(perc_of_best) + "%");
                }

            } else {
                pwr_peaks_10s.setText("-");
                pwr_peaks_best_10s.setText("-");
                ImageView pwr_peaks_best_10s_arrow = (ImageView) findViewById(R.id.pwr_peaks_best_10s_arrow);
                pwr_peaks_best_10s_arrow.setVisibility(View.INVISIBLE);
            }

            String mmp20s = getValueFromPeaks(pwr_peaks, "mmp_20s");
            LinearLayout pwr_peaks_20s_row = (LinearLayout) findViewById(R.id.pwr_peaks_20s_row);
            TextView pwr_peaks_20s = (TextView) findViewById(R.id.pwr_peaks_20s);
            TextView pwr_peaks_best_20s = (TextView) findViewById(R.id.pwr_peaks_best_20s);
            if (!mmp20s.equals("0")) {
                String best20s = getValueFromPeaks(pwr_peaks.getJSONObject("best_20s"), "best_20s");
                double best20s_value = Integer.parseInt(best20s);
                double mmp_20s_value = Integer.parseInt(mmp20s);

                if (weight_kg) {
                    pwr_peaks_20s.setText(Util.round(mmp_20s_value / weight, 2));
                    double best_weight = Double.parseDouble(getValueFromPeaks(pwr_peaks.getJSONObject("best_20s"), "weight"));
                    pwr_peaks_best_20s.setText(Util.round(best20s_value / best_weight, 2));
                } else {
                    pwr_peaks_20s.setText(mmp20s);
                    pwr_peaks_best_20s.setText(best20s);
                }

                if (member_id == activity.author_id) {
                    pwr_peaks_20s_row.setTag("20 sec");
                } else {
                    pwr_peaks_20s_row.setTag(new Integer(getValueFromPeaks(pwr_peaks.getJSONObject("best_20s"), "track_id")));
                }

                TextView pwr_peaks_perc_20s = (TextView) findViewById(R.id.pwr_peaks_perc_20s);

                if (best20s.equals(mmp20s)) {
                    LinearLayout pwr_peaks_20s_pb = (LinearLayout) findViewById(R.id.pwr_peaks_20s_pb);
                    pwr_peaks_20s_pb.setVisibility(View.VISIBLE);
                    pwr_peaks_perc_20s.setVisibility(View.GONE);
                } else {
                    // Set percentage
                    double perc_of_best = ((Math.round(mmp_20s_value) - best20s_value) / best20s_value) * 100.0;
                    pwr_peaks_perc_20s.setText((double) Math.round(perc_of_best) + "%");
                }

            } else {
                pwr_peaks_20s.setText("-");
                pwr_peaks_best_20s.setText("-");
                ImageView pwr_peaks_best_20s_arrow = (ImageView) findViewById(R.id.pwr_peaks_best_20s_arrow);
                pwr_peaks_best_20s_arrow.setVisibility(View.INVISIBLE);
            }

            String mmp30s = getValueFromPeaks(pwr_peaks, "mmp_30s");
            LinearLayout pwr_peaks_30s_row = (LinearLayout) findViewById(R.id.pwr_peaks_30s_row);
            TextView pwr_peaks_30s = (TextView) findViewById(R.id.pwr_peaks_30s);
            TextView pwr_peaks_best_30s = (TextView) findViewById(R.id.pwr_peaks_best_30s);
            if (!mmp30s.equals("0")) {
                String best30s = getValueFromPeaks(pwr_peaks.getJSONObject("best_30s"), "best_30s");
                double best30s_value = Integer.parseInt(best30s);
                double mmp_30s_value = Integer.parseInt(mmp30s);

                if (weight_kg) {
                    pwr_peaks_30s.setText(Util.round(mmp_30s_value / weight, 2));
                    double best_weight = Double.parseDouble(getValueFromPeaks(pwr_peaks.getJSONObject("best_30s"), "weight"));
                    pwr_peaks_best_30s.setText(Util.round(best30s_value / best_weight, 2));
                } else {
                    pwr_peaks_30s.setText(mmp30s);
                    pwr_peaks_best_30s.setText(best30s);
                }

                if (member_id == activity.author_id) {
                    pwr_peaks_30s_row.setTag("30 sec");
                } else {
                    pwr_peaks_30s_row.setTag(new Integer(getValueFromPeaks(pwr_peaks.getJSONObject("best_30s"), "track_id")));
                }

                TextView pwr_peaks_perc_30s = (TextView) findViewById(R.id.pwr_peaks_perc_30s);

                if (best30s.equals(mmp30s)) {
                    LinearLayout pwr_peaks_30s_pb = (LinearLayout) findViewById(R.id.pwr_peaks_30s_pb);
                    pwr_peaks_30s_pb.setVisibility(View.VISIBLE);
                    pwr_peaks_perc_30s.setVisibility(View.GONE);
                } else {
                    // Set percentage
                    double perc_of_best = ((Math.round(mmp_30s_value) - best30s_value) / best30s_value) * 100.0;
                    pwr_peaks_perc_30s.setText((double) Math.round(perc_of_best) + "%");
                }

            } else {
                pwr_peaks_30s.setText("-");
                pwr_peaks_best_30s.setText("-");
                ImageView pwr_peaks_best_30s_arrow = (ImageView) findViewById(R.id.pwr_peaks_best_30s_arrow);
                pwr_peaks_best_30s_arrow.setVisibility(View.INVISIBLE);
            }

            // The minute rows start here and follow the same steps. Their tags switch to "min"
            // text, while the keys use an "m" suffix.
            String mmp1m = getValueFromPeaks(pwr_peaks, "mmp_1m");
            LinearLayout pwr_peaks_1m_row = (LinearLayout) findViewById(R.id.pwr_peaks_1m_row);
            TextView pwr_peaks_1m = (TextView) findViewById(R.id.pwr_peaks_1m);
            TextView pwr_peaks_best_1m = (TextView) findViewById(R.id.pwr_peaks_best_1m);
            if (!mmp1m.equals("0")) {
                String best1m = getValueFromPeaks(pwr_peaks.getJSONObject("best_1m"), "best_1m");
                double best1m_value = Integer.parseInt(best1m);
                double mmp_1m_value = Integer.parseInt(mmp1m);

                if (weight_kg) {
                    pwr_peaks_1m.setText(Util.round(mmp_1m_value / weight, 2));
                    double best_weight = Double.parseDouble(getValueFromPeaks(pwr_peaks.getJSONObject("best_1m"), "weight"));
                    pwr_peaks_best_1m.setText(Util.round(best1m_value / best_weight, 2));
                } else {
                    pwr_peaks_1m.setText(mmp1m);
                    pwr_peaks_best_1m.setText(best1m);
                }

                if (member_id == activity.author_id) {
                    pwr_peaks_1m_row.setTag("1 min");
                } else {
                    pwr_peaks_1m_row.setTag(new Integer(getValueFromPeaks(pwr_peaks.getJSONObject("best_1m"), "track_id")));
                }

                TextView pwr_peaks_perc_1m = (TextView) findViewById(R.id.pwr_peaks_perc_1m);

                if (best1m.equals(mmp1m)) {
                    LinearLayout pwr_peaks_1m_pb = (LinearLayout) findViewById(R.id.pwr_peaks_1m_pb);
                    pwr_peaks_1m_pb.setVisibility(View.VISIBLE);
                    pwr_peaks_perc_1m.setVisibility(View.GONE);
                } else {
                    // Set percentage
                    double perc_of_best = ((Math.round(mmp_1m_value) - best1m_value) / best1m_value) * 100.0;
                    pwr_peaks_perc_1m.setText((double) Math.round(perc_of_best) + "%");
                }

            } else {
                pwr_peaks_1m.setText("-");
                pwr_peaks_best_1m.setText("-");
                ImageView pwr_peaks_best_1m_arrow = (ImageView) findViewById(R.id.pwr_peaks_best_1m_arrow);
                pwr_peaks_best_1m_arrow.setVisibility(View.INVISIBLE);
            }

            String mmp2m = getValueFromPeaks(pwr_peaks, "mmp_2m");
            LinearLayout pwr_peaks_2m_row = (LinearLayout) findViewById(R.id.pwr_peaks_2m_row);
            TextView pwr_peaks_2m = (TextView) findViewById(R.id.pwr_peaks_2m);
            TextView pwr_peaks_best_2m = (TextView) findViewById(R.id.pwr_peaks_best_2m);
            if (!mmp2m.equals("0")) {
                String best2m = getValueFromPeaks(pwr_peaks.getJSONObject("best_2m"), "best_2m");
                double best2m_value = Integer.parseInt(best2m);
                double mmp_2m_value = Integer.parseInt(mmp2m);

                if (weight_kg) {
                    pwr_peaks_2m.setText(Util.round(mmp_2m_value / weight, 2));
                    double best_weight = Double.parseDouble(getValueFromPeaks(pwr_peaks.getJSONObject("best_2m"), "weight"));
                    pwr_peaks_best_2m.setText(Util.round(best2m_value / best_weight, 2));
                } else {
                    pwr_peaks_2m.setText(mmp2m);
                    pwr_peaks_best_2m.setText(best2m);
                }

                if (member_id == activity.author_id) {
                    pwr_peaks_2m_row.setTag("2 min");
                } else {
                    pwr_peaks_2m_row.setTag(new Integer(getValueFromPeaks(pwr_peaks.getJSONObject("best_2m"), "track_id")));
                }

                TextView pwr_peaks_perc_2m = (TextView) findViewById(R.id.pwr_peaks_perc_2m);

                if (best2m.equals(mmp2m)) {
                    LinearLayout pwr_peaks_2m_pb = (LinearLayout) findViewById(R.id.pwr_peaks_2m_pb);
                    pwr_peaks_2m_pb.setVisibility(View.VISIBLE);
                    pwr_peaks_perc_2m.setVisibility(View.GONE);
                } else {
                    // Set percentage
                    double perc_of_best = ((Math.round(mmp_2m_value) - best2m_value) / best2m_value) * 100.0;
                    pwr_peaks_perc_2m.setText((double) Math.round(perc_of_best) + "%");
                }

            } else {
                pwr_peaks_2m.setText("-");
                pwr_peaks_best_2m.setText("-");
                ImageView pwr_peaks_best_2m_arrow = (ImageView) findViewById(R.id.pwr_peaks_best_2m_arrow);
                pwr_peaks_best_2m_arrow.setVisibility(View.INVISIBLE);
            }

            String mmp5m = getValueFromPeaks(pwr_peaks, "mmp_5m");
            LinearLayout pwr_peaks_5m_row = (LinearLayout) findViewById(R.id.pwr_peaks_5m_row);
            TextView pwr_peaks_5m = (TextView) findViewById(R.id.pwr_peaks_5m);
            TextView pwr_peaks_best_5m = (TextView) findViewById(R.id.pwr_peaks_best_5m);
            if (!mmp5m.equals("0")) {
                String best5m = getValueFromPeaks(pwr_peaks.getJSONObject("best_5m"), "best_5m");
                double best5m_value = Integer.parseInt(best5m);
                double mmp_5m_value = Integer.parseInt(mmp5m);

                if (weight_kg) {
                    pwr_peaks_5m.setText(Util.round(mmp_5m_value / weight, 2));
                    double best_weight = Double.parseDouble(getValueFromPeaks(pwr_peaks.getJSONObject("best_5m"), "weight"));
                    pwr_peaks_best_5m.setText(Util.round(best5m_value / best_weight, 2));
                } else {
                    pwr_peaks_5m.setText(mmp5m);
                    pwr_peaks_best_5m.setText(best5m);
                }

                if (member_id == activity.author_id) {
                    pwr_peaks_5m_row.setTag("5 min");
                } else {
                    pwr_peaks_5m_row.setTag(new Integer(getValueFromPeaks(pwr_peaks.getJSONObject("best_5m"), "track_id")));
                }

                TextView pwr_peaks_perc_5m = (TextView) findViewById(R.id.pwr_peaks_perc_5m);

                if (best5m.equals(mmp5m)) {
                    LinearLayout pwr_peaks_5m_pb = (LinearLayout) findViewById(R.id.pwr_peaks_5m_pb);
                    pwr_peaks_5m_pb.setVisibility(View.VISIBLE);
                    pwr_peaks_perc_5m.setVisibility(View.GONE);
                } else {
                    // Set percentage
                    double perc_of_best = ((Math.round(mmp_5m_value) - best5m_value) / best5m_value) * 100.0;
                    pwr_peaks_perc_5m.setText((double) Math.round(perc_of_best) + "%");
                }

            } else {
                pwr_peaks_5m.setText("-");
                pwr_peaks_best_5m.setText("-");
                ImageView pwr_peaks_best_5m_arrow = (ImageView) findViewById(R.id.pwr_peaks_best_5m_arrow);
                pwr_peaks_best_5m_arrow.setVisibility(View.INVISIBLE);
            }

            String mmp10m = getValueFromPeaks(pwr_peaks, "mmp_10m");
            LinearLayout pwr_peaks_10m_row = (LinearLayout) findViewById(R.id.pwr_peaks_10m_row);
            TextView pwr_peaks_10m = (TextView) findViewById(R.id.pwr_peaks_10m);
            TextView pwr_peaks_best_10m = (TextView) findViewById(R.id.pwr_peaks_best_10m);
            if (!mmp10m.equals("0")) {
                String best10m = getValueFromPeaks(pwr_peaks.getJSONObject("best_10m"), "best_10m");
                double best10m_value = Integer.parseInt(best10m);
                double mmp_10m_value = Integer.parseInt(mmp10m);

                if (weight_kg) {
                    pwr_peaks_10m.setText(Util.round(mmp_10m_value / weight, 2));
                    double best_weight = Double.parseDouble(getValueFromPeaks(pwr_peaks.getJSONObject("best_10m"), "weight"));
                    pwr_peaks_best_10m.setText(Util.round(best10m_value / best_weight, 2));
                } else {
                    pwr_peaks_10m.setText(mmp10m);
                    pwr_peaks_best_10m.setText(best10m);
                }

                if (member_id == activity.author_id) {
                    pwr_peaks_10m_row.setTag("10 min");
                } else {
                    pwr_peaks_10m_row.setTag(new Integer(getValueFromPeaks(pwr_peaks.getJSONObject("best_10m"), "track_id")));
                }

                TextView pwr_peaks_perc_10m = (TextView) findViewById(R.id.pwr_peaks_perc_10m);

                if (best10m.equals(mmp10m)) {
                    LinearLayout pwr_peaks_10m_pb = (LinearLayout) findViewById(R.id.pwr_peaks_10m_pb);
                    pwr_peaks_10m_pb.setVisibility(View.VISIBLE);
                    pwr_peaks_perc_10m.setVisibility(View.GONE);
                } else {
                    // Set percentage
                    double perc_of_best = ((Math.round(mmp_10m_value) - best10m_value) / best10m_value) * 100.0;
                    pwr_peaks_perc_10m.setText((double) Math.round(perc_of_best) + "%");
                }

            } else {
                pwr_peaks_10m.setText("-");
                pwr_peaks_best_10m.setText("-");
                ImageView pwr_peaks_best_10m_arrow = (ImageView) findViewById(R.id.pwr_peaks_best_10m_arrow);
                pwr_peaks_best_10m_arrow.setVisibility(View.INVISIBLE);
            }

            String mmp20m = getValueFromPeaks(pwr_peaks, "mmp_20m");
            LinearLayout pwr_peaks_20m_row = (LinearLayout) findViewById(R.id.pwr_peaks_20m_row);
            TextView pwr_peaks_20m = (TextView) findViewById(R.id.pwr_peaks_20m);
            TextView pwr_peaks_best_20m = (TextView) findViewById(R.id.pwr_peaks_best_20m);
            if (!mmp20m.equals("0")) {
                String best20m = getValueFromPeaks(pwr_peaks.getJSONObject("best_20m"), "best_20m");
                double best20m_value = Integer.parseInt(best20m);
                double mmp_20m_value = Integer.parseInt(mmp20m);

                if (weight_kg) {
                    pwr_peaks_20m.setText(Util.round(mmp_20m_value / weight, 2));
                    double best_weight = Double.parseDouble(getValueFromPeaks(pwr_peaks.getJSONObject("best_20m"), "weight"));
                    pwr_peaks_best_20m.setText(Util.round(best20m_value / best_weight, 2));
                } else {
                    pwr_peaks_20m.setText(mmp20m);
                    pwr_peaks_best_20m.setText(best20m);
                }

                if (member_id == activity.author_id) {
                    pwr_peaks_20m_row.setTag("20 min");
                } else {
                    pwr_peaks_20m_row.setTag(new Integer(getValueFromPeaks(pwr_peaks.getJSONObject("best_20m"), "track_id")));
                }

                TextView pwr_peaks_perc_20m = (TextView) findViewById(R.id.pwr_peaks_perc_20m);

                if (best20m.equals(mmp20m)) {
                    LinearLayout pwr_peaks_20m_pb = (LinearLayout) findViewById(R.id.pwr_peaks_20m_pb);
                    pwr_peaks_20m_pb.setVisibility(View.VISIBLE);
                    pwr_peaks_perc_20m.setVisibility(View.GONE);
                } else {
                    // Set percentage
                    double perc_of_best = ((Math.round(mmp_20m_value) - best20m_value) / best20m_value) * 100.0;
                    pwr_peaks_perc_20m.setText((double) Math.round(perc_of_best) + "%");
                }

            } else {
                pwr_peaks_20m.setText("-");
                pwr_peaks_best_20m.setText("-");
                ImageView pwr_peaks_best_20m_arrow = (ImageView) findViewById(R.id.pwr_peaks_best_20m_arrow);
                pwr_peaks_best_20m_arrow.setVisibility(View.INVISIBLE);
            }

            String mmp30m = getValueFromPeaks(pwr_peaks, "mmp_30m");
            LinearLayout pwr_peaks_30m_row = (LinearLayout) findViewById(R.id.pwr_peaks_30m_row);
            TextView pwr_peaks_30m = (TextView) findViewById(R.id.pwr_peaks_30m);
            TextView pwr_peaks_best_30m = (TextView) findViewById(R.id.pwr_peaks_best_30m);
            if (!mmp30m.equals("0")) {
                String best30m = getValueFromPeaks(pwr_peaks.getJSONObject("best_30m"), "best_30m");
                double best30m_value = Integer.parseInt(best30m);
                double mmp_30m_value = Integer.parseInt(mmp30m);

                if (weight_kg) {
                    pwr_peaks_30m.setText(Util.round(mmp_30m_value / weight, 2));
                    double best_weight = Double.parseDouble(getValueFromPeaks(pwr_peaks.getJSONObject("best_30m"), "weight"));
                    pwr_peaks_best_30m.setText(Util.round(best30m_value / best_weight, 2));
                } else {
                    pwr_peaks_30m.setText(mmp30m);
                    pwr_peaks_best_30m.setText(best30m);
                }

                if (member_id == activity.author_id) {
                    pwr_peaks_30m_row.setTag("30 min");
                } else {
                    pwr_peaks_30m_row.setTag(new Integer(getValueFromPeaks(pwr_peaks.getJSONObject("best_30m"), "track_id")));
                }

                TextView pwr_peaks_perc_30m = (TextView) findViewById(R.id.pwr_peaks_perc_30m);

                if (best30m.equals(mmp30m)) {
                    LinearLayout pwr_peaks_30m_pb = (LinearLayout) findViewById(R.id.pwr_peaks_30m_pb);
                    pwr_peaks_30m_pb.setVisibility(View.VISIBLE);
                    pwr_peaks_perc_30m.setVisibility(View.GONE);
                } else {
                    // Set percentage
                    double perc_of_best = ((Math.round(mmp_30m_value) - best30m_value) / best30m_value) * 100.0;
                    pwr_peaks_perc_30m.setText((double) Math.round(perc_of_best) + "%");
                }

            } else {
                pwr_peaks_30m.setText("-");
                pwr_peaks_best_30m.setText("-");
                ImageView pwr_peaks_best_30m_arrow = (ImageView) findViewById(R.id.pwr_peaks_best_30m_arrow);
                pwr_peaks_best_30m_arrow.setVisibility(View.INVISIBLE);
            }

            // The key mmp_60m pairs with the "1 hr" timeframe tag, so the tag text does not repeat
            // the key's number here.
            String mmp60m = getValueFromPeaks(pwr_peaks, "mmp_60m");
            LinearLayout pwr_peaks_60m_row = (LinearLayout) findViewById(R.id.pwr_peaks_60m_row);
            TextView pwr_peaks_60m = (TextView) findViewById(R.id.pwr_peaks_60m);
            TextView pwr_peaks_best_60m = (TextView) findViewById(R.id.pwr_peaks_best_60m);
            if (!mmp60m.equals("0")) {
                String best60m = getValueFromPeaks(pwr_peaks.getJSONObject("best_60m"), "best_60m");
                double best60m_value = Integer.parseInt(best60m);
                double mmp_60m_value = Integer.parseInt(mmp60m);

                if (weight_kg) {
                    pwr_peaks_60m.setText(Util.round(mmp_60m_value / weight, 2));
                    double best_weight = Double.parseDouble(getValueFromPeaks(pwr_peaks.getJSONObject("best_60m"), "weight"));
                    pwr_peaks_best_60m.setText(Util.round(best60m_value / best_weight, 2));
                } else {
                    pwr_peaks_60m.setText(mmp60m);
                    pwr_peaks_best_60m.setText(best60m);
                }

                if (member_id == activity.author_id) {
                    pwr_peaks_60m_row.setTag("1 hr");
                } else {
                    pwr_peaks_60m_row.setTag(new Integer(getValueFromPeaks(pwr_peaks.getJSONObject("best_60m"), "track_id")));
                }

                TextView pwr_peaks_perc_60m = (TextView) findViewById(R.id.pwr_peaks_perc_60m);

                if (best60m.equals(mmp60m)) {
                    LinearLayout pwr_peaks_60m_pb = (LinearLayout) findViewById(R.id.pwr_peaks_60m_pb);
                    pwr_peaks_60m_pb.setVisibility(View.VISIBLE);
                    pwr_peaks_perc_60m.setVisibility(View.GONE);
                } else {
                    // Set percentage
                    double perc_of_best = ((Math.round(mmp_60m_value) - best60m_value) / best60m_value) * 100.0;
                    pwr_peaks_perc_60m.setText((double) Math.round(perc_of_best) + "%");
                }

            } else {
                pwr_peaks_60m.setText("-");
                pwr_peaks_best_60m.setText("-");
                ImageView pwr_peaks_best_60m_arrow = (ImageView) findViewById(R.id.pwr_peaks_best_60m_arrow);
                pwr_peaks_best_60m_arrow.setVisibility(View.INVISIBLE);
            }

            // The last row: mmp_120m and best_120m with the "2 hr" tag.
            String mmp120m = getValueFromPeaks(pwr_peaks, "mmp_120m");
            LinearLayout pwr_peaks_120m_row = (LinearLayout) findViewById(R.id.pwr_peaks_120m_row);
            TextView pwr_peaks_120m = (TextView) findViewById(R.id.pwr_peaks_120m);
            TextView pwr_peaks_best_120m = (TextView) findViewById(R.id.pwr_peaks_best_120m);
            if (!mmp120m.equals("0")) {
                String best120m = getValueFromPeaks(pwr_peaks.getJSONObject("best_120m"), "best_120m");
                double best120m_value = Integer.parseInt(best120m);
                double mmp_120m_value = Integer.parseInt(mmp120m);

                if (weight_kg) {
                    pwr_peaks_120m.setText(Util.round(mmp_120m_value / weight, 2));
                    double best_weight = Double.parseDouble(getValueFromPeaks(pwr_peaks.getJSONObject("best_120m"), "weight"));
                    pwr_peaks_best_120m.setText(Util.round(best120m_value / best_weight, 2));
                } else {
                    pwr_peaks_120m.setText(mmp120m);
                    pwr_peaks_best_120m.setText(best120m);
                }

                if (member_id == activity.author_id) {
                    pwr_peaks_120m_row.setTag("2 hr");
                } else {
                    pwr_peaks_120m_row.setTag(new Integer(getValueFromPeaks(pwr_peaks.getJSONObject("best_120m"), "track_id")));
                }

                TextView pwr_peaks_perc_120m = (TextView) findViewById(R.id.pwr_peaks_perc_120m);

                if (best120m.equals(mmp120m)) {
                    LinearLayout pwr_peaks_120m_pb = (LinearLayout) findViewById(R.id.pwr_peaks_120m_pb);
                    pwr_peaks_120m_pb.setVisibility(View.VISIBLE);
                    pwr_peaks_perc_120m.setVisibility(View.GONE);
                } else {
                    // Set percentage
                    double perc_of_best = ((Math.round(mmp_120m_value) - best120m_value) / best120m_value) * 100.0;
                    pwr_peaks_perc_120m.setText((double) Math.round(perc_of_best) + "%");
                }

            } else {
                pwr_peaks_120m.setText("-");
                pwr_peaks_best_120m.setText("-");
                ImageView pwr_peaks_best_120m_arrow = (ImageView) findViewById(R.id.pwr_peaks_best_120m_arrow);
                pwr_peaks_best_120m_arrow.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a key as text, whatever its JSON type. getInt is tried first, so any value it accepts
     * comes back as whole-number text; getDouble and then getString are tried only when the
     * earlier call throws. A missing key, or a null p, ends in an empty string, which callers
     * treat as a value rather than as "0".
     */
    private String getValueFromPeaks(JSONObject p, String key) {
        try {
            return p.getInt(key) + "";
        } catch(Exception e) {
            try {
                return p.getDouble(key) + "";
            } catch(Exception f) {
                try {
                    return p.getString(key);
                } catch(Exception g) {
                    return "";
                }
            }
        }
    }

    /**
     * Moves to the next data type. It skips heart rate, cadence or power when the activity has no
     * such samples, and after power it wraps back to speed, which is never skipped. The checks run
     * once, in order, so one call can skip several types: from speed with no heart rate or cadence
     * but with power, 2 and 3 are skipped and 4 is shown; from cadence with no power, 4 is skipped
     * and 5 wraps to 1.
     */
    public void onNext(View v) {
        data_type++;

        if ((data_type == 2) && (activity.heart_rate_count == 0)) {
            data_type++;
        }
        if ((data_type == 3) && (activity.cadence_count == 0)) {
            data_type++;
        }
        if ((data_type == 4) && (activity.power_count == 0)) {
            data_type++;
        }
        // Starting from -1 (no extra), the first call gives 0, which matches none of the checks,
        // so 0 is kept.
        if (data_type > 4) {
            data_type = 1;
        }

        showData();

        showButtons();
    }

    /**
     * Reverse of onNext. From speed it wraps to power, then steps down past any type with no
     * samples, in the order power, cadence, heart rate. Example: from speed with only heart rate
     * samples, 0 becomes 4, then 4 and 3 are skipped and 2 is shown.
     */
    public void onPrevious(View v) {
        data_type--;

        if (data_type == 0) {
            data_type = 4;
        }
        if ((data_type == 4) && (activity.power_count == 0)) {
            data_type--;
        }
        if ((data_type == 3) && (activity.cadence_count == 0)) {
            data_type--;
        }
        if ((data_type == 2) && (activity.heart_rate_count == 0)) {
            data_type--;
        }

        showData();

        showButtons();
    }

    /**
     * Opens the graph screen for the current data type, or offers the upgrade when the feature is
     * locked. Any one of the three preference flags unlocks it. With all three false, the
     * confirmation dialog appears and confirmedOK handles the answer.
     */
    public void showGraph(View v) {
        SharedPreferences sharedPreferences = getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        boolean graphs = sharedPreferences.getBoolean("com.valrenia.outfrontfree.graphs", false);
        boolean upgrade = sharedPreferences.getBoolean("com.valrenia.outfrontfree.upgrade", false);
        boolean temp_upgrade_to_pro = sharedPreferences.getBoolean("temp_upgrade_to_pro", false);
        if ((graphs == false) && (upgrade == false) && (temp_upgrade_to_pro == false)) {
            Util.showConfirmationDialog(this, "This feature is not enabled in OutFront FREE. Upgrade now?", 11);
            return;
        }

        // The activity is passed to the next screen through the application object, the same way
        // it reached this one. The data type goes as an extra so that the graph matches what is
        // shown here.
        Intent i = new Intent(this, DataGraph.class);
        ((OutFrontApp) this.getApplication()).setPassedActivity(activity);
        i.putExtra("__graph_type", 0);
        i.putExtra("__data_type", data_type);
        startActivity(i);
    }

    /**
     * Same gate and hand-over as showGraph; only the "__graph_type" extra differs, 1 here.
     */
    public void showDistribution(View v) {
        SharedPreferences sharedPreferences = getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        boolean graphs = sharedPreferences.getBoolean("com.valrenia.outfrontfree.graphs", false);
        boolean upgrade = sharedPreferences.getBoolean("com.valrenia.outfrontfree.upgrade", false);
        boolean temp_upgrade_to_pro = sharedPreferences.getBoolean("temp_upgrade_to_pro", false);
        if ((graphs == false) && (upgrade == false) && (temp_upgrade_to_pro == false)) {
            Util.showConfirmationDialog(this, "This feature is not enabled in OutFront FREE. Upgrade now?", 11);
            return;
        }

        Intent i = new Intent(this, DataGraph.class);
        ((OutFrontApp) this.getApplication()).setPassedActivity(activity);
        i.putExtra("__graph_type", 1);
        i.putExtra("__data_type", data_type);
        startActivity(i);
    }

    /**
     * Same as showGraph, with "__graph_type" 2. Its button is visible only for speed, as
     * showButtons sets.
     */
    public void showSplits(View v) {
        SharedPreferences sharedPreferences = getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        boolean graphs = sharedPreferences.getBoolean("com.valrenia.outfrontfree.graphs", false);
        boolean upgrade = sharedPreferences.getBoolean("com.valrenia.outfrontfree.upgrade", false);
        boolean temp_upgrade_to_pro = sharedPreferences.getBoolean("temp_upgrade_to_pro", false);
        if ((graphs == false) && (upgrade == false) && (temp_upgrade_to_pro == false)) {
            Util.showConfirmationDialog(this, "This feature is not enabled in OutFront FREE. Upgrade now?", 11);
            return;
        }

        Intent i = new Intent(this, DataGraph.class);
        ((OutFrontApp) this.getApplication()).setPassedActivity(activity);
        i.putExtra("__graph_type", 2);
        i.putExtra("__data_type", data_type);
        startActivity(i);
    }

    /**
     * Every confirmation this screen shows uses id 11, so the id is not checked. An OK logs a
     * Firebase Analytics view_item event with category "upgrade", then opens the upgrade screen.
     */
    @Override
    public void confirmedOK(int id) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "upgrade");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "section_entered_from_data");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        startActivity(new Intent(this, Upgrade.class));
    }

    /**
     * Cancelling leaves the screen as it is.
     */
    @Override
    public void confirmedCancel(int id) {

    }

    /**
     * Returning false means no search is started from this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Splits apply only to speed, so that option shows for data type 1 and is hidden otherwise.
     * The distribution option takes the bottom background when it becomes the last row, and the
     * middle one when splits follow it.
     */
    public void showButtons() {
        LinearLayout splits_option = (LinearLayout) findViewById(R.id.splits_option);
        LinearLayout distribution_option = (LinearLayout) findViewById(R.id.distribution_option);

        if (data_type == 1) {
            splits_option.setVisibility(View.VISIBLE);
            distribution_option.setBackground(getResources().getDrawable(R.drawable.stat_background_middle));
        } else {
            splits_option.setVisibility(View.GONE);
            distribution_option.setBackground(getResources().getDrawable(R.drawable.stat_background_bottom));
        }
    }



    /**
     * Button handler that closes the screen.
     */
    public void back(View v) {
        finish();
    }

    /**
     * Click handler for peaks table rows; the tag set in showPeaks decides where to go. For the
     * author, the timeframe text opens a remote fitness peaks page built from the language, the
     * author id and the timeframe. For anyone else, the best effort's track id opens the Explore
     * screen on that single activity. A row with no tag, because it had no value or the table was
     * not yet filled, does nothing.
     */
    public void showDetail(View v) {
        if (v.getTag() == null) {
            return;
        }
        // This member check must match the one in showPeaks, because each branch casts the tag to
        // the type that branch stored. If member_id changes between the two calls, the cast throws
        // ClassCastException.
        int member_id = getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS).getInt("member_id", -1);
        if (member_id == activity.author_id) {
            String timeframe = (String) v.getTag();

            Intent i = new Intent(this, RemotePage.class);
            i.putExtra("__passed_title_id", R.string.fitness_peaks);
            int author_id = activity.author_id;
            i.putExtra("__passed_path", "https://www.activity-host.example/iP/fitness_peaks/" + Locale.getDefault().getLanguage() + "/" + author_id + "/all/all/pwr-avg/" + timeframe);
            startActivity(i);
        } else {
            int track_id = ((Integer) v.getTag()).intValue();
            // The column is a "single_activity" column keyed by the track id text, and Explore
            // receives it with "__local" set to false.
            Column c = new Column("single_activity", "" + track_id);

            Intent a = new Intent(this, Explore.class);
            a.putExtra("__local", false);
            a.putExtra("__column", c);

            startActivity(a);
        }
    }
}
