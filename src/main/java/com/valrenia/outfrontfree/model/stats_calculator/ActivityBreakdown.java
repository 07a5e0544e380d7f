/*
 * Holds one time period's label and its per-activity totals, and renders them as text: the label,
 * a blank line, then one "type (count) => distance, calories" line per total.
 */
package com.valrenia.outfrontfree.model.stats_calculator;

import java.util.ArrayList;

public class ActivityBreakdown {
	public ArrayList<ActivityTotal> activities = new ArrayList<ActivityTotal>();
	public String time_label;

	@Override
	public String toString() {
		String breakdown = "";

		breakdown += time_label + "\n\n";

		for (int i = 0; i < activities.size(); i++) {
			ActivityTotal at = activities.get(i);
			breakdown += at.activity_type + " (" + at.activity_count + ") => " + at.distance + ", " + at.calories + "\n";
		}

		return breakdown;
	}
}
