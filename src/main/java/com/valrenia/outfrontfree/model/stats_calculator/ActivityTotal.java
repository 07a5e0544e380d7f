/*
 * Plain data holder for one activity type's count, distance, calories and time, plus change fields
 * filled by other code.
 */
package com.valrenia.outfrontfree.model.stats_calculator;

public class ActivityTotal {
	public String activity_type;
	public double distance;
	public int calories;
	public int activity_count;
	public int time;
	public double speed_change;
	public double pace_change;
	public double calories_change;
	public double distance_change;
	public double time_change;
	public double acitivty_count_change;
}
