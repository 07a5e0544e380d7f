/*
 * Plain data holder pairing an activity type name with a distance value.
 */
package com.valrenia.outfrontfree.model.stats_calculator;

public class ActivityDistance {

    public String activity_type;
    public double distance;

}
