/*
 * Holds one row of the stats dashboard: a kind code plus either overview figures or a current and
 * previous activity breakdown, with the two data constructors setting the kind to match the data
 * they take.
 */
package com.valrenia.outfrontfree.view.dashboard.stats;

import com.valrenia.outfrontfree.model.Constants;
import com.valrenia.outfrontfree.model.stats_calculator.ActivityBreakdown;

import java.util.HashMap;

public class StatsRow {
    public int type;

    public ActivityBreakdown activity_breakdown;
    public ActivityBreakdown previous_activity_breakdown;
    public HashMap<String,Double> overview_stats;

    /**
     * Sets only the kind and leaves all data fields null, so readers must check the kind before
     * using any of them.
     */
    public StatsRow(int type) {
        this.type = type;
    }

    public StatsRow(HashMap<String,Double> overview_stats) {
        this.type = Constants.STATS_OVERVIEW;
        this.overview_stats = overview_stats;
    }

    public StatsRow(ActivityBreakdown activity_breakdown, ActivityBreakdown previous_activity_breakdown) {
        this.type = Constants.STATS_TIME_PERIOD;
        this.activity_breakdown = activity_breakdown;
        this.previous_activity_breakdown = previous_activity_breakdown;
    }
}
