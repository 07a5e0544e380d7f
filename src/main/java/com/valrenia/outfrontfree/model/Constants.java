/*
 * Holds fixed values that other classes compare against or pass along: strings matched with
 * preferences, server replies and intents, numeric limits for tracking and paging, and view-type
 * codes for list adapters. It has no state or behaviour of its own, so changing a value changes
 * every place that reads it.
 */
package com.valrenia.outfrontfree.model;

/**
 * Values shared across the app.
 */
public class Constants
{

    /**
     * The raw "Units" value (an entry of R.array.units) for kilometres.
     */
    public static final String KILOMETRES = "kilometres";

    /**
     * The "status" of a public activity in the server's replies.
     */
    public static final String PUBLIC = "public";

    // Intent actions handled by the background service
    public static final String ACTION_ACTIVITY_TRANSITION = "com.valrenia.outfrontfree.activity.transition";
    /**
     * Each action string must stay distinct from the others, since the service tells the requests
     * apart by action alone.
     */
    public static final String ACTION_PAUSE_TRACKING = "com.valrenia.outfrontfree.tracking.pause";
    public static final String ACTION_STOP_TRACKING = "com.valrenia.outfrontfree.tracking.stop";

    // Local broadcasts of the sliding menu opening and closing
    public static final String NOTIFICATION_MENU_OPEN = "com.valrenia.outfrontfree.menu.open";
    public static final String NOTIFICATION_MENU_CLOSE = "com.valrenia.outfrontfree.menu.close";

    /**
     * Activities loaded per page of a list.
     */
    public static final int ACTIVITIES_PER_LOAD = 10;

    /**
     * Fixes implying a faster move than this, in km/h, are dropped as GPS jumps. Flying and
     * gliding use the higher limit.
     */
    public static final double MAX_INTERPOINT_SPEED = 400.0;
    /**
     * At 400 km/h two fixes one second apart may be at most about 111 m apart; the fast limit
     * triples that to about 333 m.
     */
    public static final double MAX_FAST_ACTIVITY_INTERPOINT_SPEED = 1200.0;

    /**
     * Preference key of the last time (ms) the PLUS popup was considered, and the seconds
     * between popups.
     */
    public static final String PLUS_POPUP_TIMESTAMP = "plus_popup_timestamp";
    /**
     * 7 × 24 × 60 × 60 = 604800 seconds, one week; the stored timestamp is in milliseconds, so it
     * must be divided by 1000 before comparing.
     */
    public static final long PLUS_POPUP_INTERVAL = 7 * 24 * 60 * 60;

    /**
     * The "__type" extra that opens Upgrade as the PLUS promo.
     */
    public static final String PLUS_UPGRADE_TYPE = "plus";

    /**
     * The profile picture choices, in this order.
     */
    public static final CharSequence[] PROFILE_IMAGE_OPTIONS = {"Gallery", "Camera", "Remove avatar"};

    // Row types of the dashboard stats lists
    public static final int STATS_OVERVIEW = 0;
    /**
     * The codes run 0 to 5 without gaps, so a ListView adapter returning them as view types must
     * report at least 6 types.
     */
    public static final int STATS_TIME_PERIOD = 1;
    public static final int STATS_ADVERT = 2;
    public static final int STATS_FOOTER = 3;
    public static final int STATS_NONE = 4;
    public static final int STATS_TYPE_CONTROLS = 5;

}
