/*
 * Loads dashboard statistics off the calling thread. The constructor starts a thread on itself,
 * and that thread reads the app's database for the overall stats and their breakdown, then hands
 * both to the dashboard's setStats.
 */
package com.valrenia.outfrontfree.model.stats_calculator;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.model.db.Database;
import com.valrenia.outfrontfree.view.dashboard.Dashboard;

public class StatsCalculator implements Runnable {

	Dashboard activity;
	Thread thread;

	public StatsCalculator(Dashboard activity) {
		this.activity = activity;

		this.thread = new Thread(this);
		thread.start();
	}

	public void run() {
		Database database = ((OutFrontApp) activity.getApplication()).getDatabase();

		// Get all the stats and the breakdown
		activity.setStats(database.getActivityStats(activity), database.getActivityStatsBreakdown(activity));
	}
}
