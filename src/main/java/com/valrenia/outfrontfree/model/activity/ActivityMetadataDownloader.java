/*
 * Saves only an activity's metadata, with no sample streams, and does all the work synchronously
 * in the constructor on the caller's thread. It writes the activity row with its start and end
 * places, paused time and calories. It clears cached stats when the stored member is the author
 * and records the activity as downloaded. Finally it shows a dialog saying whether the activity
 * went to the member's activities or routes.
 */
package com.valrenia.outfrontfree.model.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.model.db.Database;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.explore.Explore;

public class ActivityMetadataDownloader {
    Database db;

    public ActivityMetadataDownloader(Explore explore, MMTActivity ract) {
        super();
        this.db = ((OutFrontApp)explore.getApplication()).getDatabase();

        ract.createInDB((OutFrontApp)explore.getApplication());
        ract.setStartLocation(ract.start_area, ract.start_country, ract.start_country_code, (OutFrontApp)explore.getApplication());
        ract.setEndLocation(ract.end_area,ract.end_country,ract.end_country_code,(OutFrontApp)explore.getApplication());
        ract.updatePausedTime(ract.paused_time,(OutFrontApp)explore.getApplication());
        ract.updateCalories(ract.calories,(OutFrontApp)explore.getApplication());

        // invalidate stats cache
        SharedPreferences prefs = explore.getSharedPreferences(explore.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        int user_id = prefs.getInt("member_id", -1);
        if (ract.author_id == user_id) {
            ((OutFrontApp) explore.getApplication()).invalidateStats();
        }

        ((OutFrontApp) explore.getApplication()).addDownloadedActivityId(ract);

        // The same author check picks the wording: the member's own activity goes to activities,
        // and anyone else's is saved as a route.
        if (ract.author_id == user_id) {
            Util.showMessageDialog(explore, "The activity has been saved to your activities");
        }
        else {
            Util.showMessageDialog(explore, "The activity has been saved to your routes");
        }

    }

}
