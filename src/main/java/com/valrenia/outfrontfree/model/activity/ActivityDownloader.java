/*
 * Copies a fetched activity and all its sample streams into the local database on a background
 * thread that the constructor starts. run opens one database transaction and writes the activity
 * row with its start and end places, paused time and calories. It then inserts locations, heart
 * rates, cadences and power samples in that order. A shared count of saved elements drives
 * updateProgress, which is an empty hook here. After the transaction ends, it clears cached stats
 * if the stored member is the author, records the activity as downloaded and tells the Explore
 * screen it is saved.
 */
package com.valrenia.outfrontfree.model.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.model.db.Database;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.explore.Explore;

public class ActivityDownloader implements Runnable {
    Explore explore;
    MMTActivity activity;
    Database db;
    double last_elevation;
    Thread thread;
    boolean running;
    int total_elements;
    int elements_saved;

    public ActivityDownloader(Explore explore, MMTActivity ract) {
        super();
        this.explore = explore;
        this.activity = ract;
        this.db = ((OutFrontApp)explore.getApplication()).getDatabase();
        // Sum across all four streams, so progress can be read as elements_saved out of this
        // total.
        this.total_elements = ract.location_count + ract.heart_rate_count + ract.cadence_count + ract.power_count;
        this.elements_saved = 0;
        // The worker starts before the constructor returns, so a subclass's own fields may not be
        // set yet when run first calls updateProgress.
        this.thread = new Thread(this);
        this.running = true;
        this.thread.start();
    }

    public void run() {
        this.db.beginTransaction();

        // The activity row is written before any samples, which are all stored under
        // this.activity.id.
        this.activity.createInDB((OutFrontApp)explore.getApplication());
        this.activity.setStartLocation(this.activity.start_area,this.activity.start_country,this.activity.start_country_code, (OutFrontApp)explore.getApplication());
        this.activity.setEndLocation(this.activity.end_area,this.activity.end_country,this.activity.end_country_code,(OutFrontApp)explore.getApplication());
        this.activity.updatePausedTime(this.activity.paused_time,(OutFrontApp)explore.getApplication());
        this.activity.updateCalories(this.activity.calories,(OutFrontApp)explore.getApplication());

        // The loops run to the stored counts, not the list sizes, so each list must hold at least
        // that many entries.
        for (int i = 0; i < this.activity.location_count; i++) {
            MMTLocation loc = this.activity.locations.get(i);
            db.insertLocation(this.activity.id, loc.lat, loc.lng, loc.detected_ele, loc.distance, loc.speed, loc.timestamp, Util.formatSQLTime(loc.timestamp));
            elements_saved++;
            // Reports on every 100th element. For example, with 250 locations and 40 heart rates
            // it fires at 100 and 200, then at 250 below, then at 290 after the heart rates.
            if (elements_saved % 100 == 0) {
                updateProgress();
            }
        }
        // Sets the count to the exact stream boundary and reports it, so progress updates once per
        // stream even when the count is not a multiple of 100.
        elements_saved=this.activity.location_count;
        updateProgress();
        for (int i = 0; i < this.activity.heart_rate_count; i++) {
            HeartRate hr = this.activity.heart_rates.get(i);
            db.insertHeartRate(this.activity.id, hr.hr, hr.timestamp, Util.formatSQLTime(hr.timestamp));
            this.elements_saved ++;
            if (this.elements_saved % 100 == 0) {
                updateProgress();
            }
        }
        this.elements_saved=this.activity.location_count+this.activity.heart_rate_count;
        updateProgress();
        for (int i = 0; i < this.activity.cadence_count; i++) {
            Cadence cad = this.activity.cadences.get(i);
            db.insertCadence(this.activity.id, cad.cad, cad.timestamp, Util.formatSQLTime(cad.timestamp));
            this.elements_saved ++;
            if (this.elements_saved % 100 == 0) {
                updateProgress();
            }
        }
        this.elements_saved=this.activity.location_count+this.activity.heart_rate_count+this.activity.cadence_count;
        updateProgress();
        for (int i = 0; i < this.activity.power_count; i++) {
            Power pwr = this.activity.powers.get(i);
            db.insertPower(this.activity.id,
                    pwr.pwr, pwr.timestamp, Util.formatSQLTime(pwr.timestamp),
                    pwr.left_right_balance, pwr.left_torque_effectiveness, pwr.right_torque_effectiveness,
                    pwr.left_pedal_smoothness, pwr.right_pedal_smoothness);
            this.elements_saved ++;
            if (this.elements_saved % 100 == 0) {
                updateProgress();
            }
        }
        this.elements_saved=this.activity.location_count+this.activity.heart_rate_count+this.activity.cadence_count+this.activity.power_count;
        updateProgress();
        this.activity.setDownloaded((OutFrontApp)explore.getApplication());

        db.endTransaction();

        // invalidate stats cache
        SharedPreferences prefs = explore.getSharedPreferences(explore.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        // Gives -1 when no member id is stored, so in that case only an activity whose author_id
        // is -1 counts as the member's own.
        int user_id = prefs.getInt("member_id", -1);
        if (this.activity.author_id == user_id) {
            ((OutFrontApp) explore.getApplication()).invalidateStats();
        }
        ((OutFrontApp) explore.getApplication()).addDownloadedActivityId(this.activity);
        explore.activitySaved();
    }

    public void updateProgress() {
        // override to handle realtime display of progress
    }
}
