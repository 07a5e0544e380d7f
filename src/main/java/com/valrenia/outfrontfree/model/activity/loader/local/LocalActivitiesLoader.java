/*
 * Reads a page of activities from the app database on a new thread and passes the list to the
 * requester. The constructor starts the thread at once, so creating the object is the whole call.
 * The requester must also be an Activity, because run casts it to reach the application's
 * database. The callback runs on the worker thread, not the UI thread.
 */
package com.valrenia.outfrontfree.model.activity.loader.local;

import android.app.Activity;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.loader.ActivitiesLoadRequester;
import com.valrenia.outfrontfree.model.db.Database;

import java.util.ArrayList;

public class LocalActivitiesLoader implements Runnable {

    Thread thread;
    boolean only_with_locations;
    int from,which,limit;
    boolean running;
    ActivitiesLoadRequester requester;

    public LocalActivitiesLoader(ActivitiesLoadRequester requester, int which, int from, int limit, boolean only_with_locations) {
        this.requester = requester;
        this.which = which;
        this.from = from;
        this.limit = limit;
        this.only_with_locations = only_with_locations;

        thread = new Thread(this);
        running = true;
        thread.start();
    }

    @Override
    public void run() {
        Activity act = (Activity) requester;
        OutFrontApp app = (OutFrontApp) act.getApplication();
        Database db = app.getDatabase();

        ArrayList<MMTActivity> activities = db.getActivities(which,from,limit,only_with_locations);

        requester.localActivitiesLoaded(activities);
    }

    public void cancel() {
        running = false;
    }
}
