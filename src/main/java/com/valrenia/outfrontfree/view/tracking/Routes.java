/*
 * Shows a paged list of stored routes and lets the user pick one to follow during tracking.
 * Binding to the background service in onStart builds the screen on the first connection, and the
 * list then shows a loading row. Loaded pages arrive in localActivitiesLoaded and are posted to a
 * handler, which swaps the rows for routes plus a "more" row when a further page exists. A chosen
 * route is passed on at once if its locations are loaded. Otherwise its full data is loaded
 * locally or remotely first, and activityLoaded passes it on through the application object. Back
 * lowers the paging offset before it lets the screen close.
 */
package com.valrenia.outfrontfree.view.tracking;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.Constants;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.loader.ActivitiesLoadRequester;
import com.valrenia.outfrontfree.model.activity.loader.ActivityLoadRequester;
import com.valrenia.outfrontfree.model.activity.loader.local.LocalActivitiesLoader;
import com.valrenia.outfrontfree.model.activity.loader.local.LocalActivityLoader;
import com.valrenia.outfrontfree.model.activity.loader.remote.RemoteActivityLoader;
import com.valrenia.outfrontfree.model.db.Database;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;

import java.util.ArrayList;

public class Routes extends ActivityWithTransitions implements AdapterView.OnItemClickListener, ActivityLoadRequester,
        ActivitiesLoadRequester {

    Database db;

    ListView lv;
    ArrayList<MMTActivity> routes;
    RoutesAdapter routesAdapter;

    /**
     * Placeholder rows with fixed names; onItemClick tells them apart from real routes by identity
     * (==), not by content.
     */
    MMTActivity routesLoading;
    MMTActivity routesNone;
    MMTActivity routesMore;

    /**
     * Index of the first route on the current page; the "more" row raises it and the Back key
     * lowers it.
     */
    int offset = 0;
    int load_limit = 5;
    boolean from_tracking;

    /**
     * Lets setupScreen run only on the first connection, so a reconnect after onStop/onStart does
     * not rebuild the list.
     */
    boolean screen_setup = false;

    private IOutFrontBackgroundService outfrontBackgroundService;
    private boolean outfrontBackgroundServiceBound = false;
    private ServiceConnection outfrontBackgroundServiceConnection = new ServiceConnection() {

        // The list views are set up only here, so the screen has no rows until the service
        // connects.
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            outfrontBackgroundService = IOutFrontBackgroundService.Stub.asInterface(boundService);
            if (screen_setup == false) {
                setupScreen();
                screen_setup = true;
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            outfrontBackgroundService = null;
        }
    };

    public void bind() {
        // The flag is set right away, so onStop unbinds even if the connection callback has not
        // arrived yet.
        bindService(new Intent(this, OutFrontBackgroundService.class), outfrontBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
        outfrontBackgroundServiceBound = true;
    }

    public void unbind() {
        // The guard keeps unbindService from being called for a connection that is not bound,
        // which Android rejects with IllegalArgumentException.
        if (outfrontBackgroundServiceBound) {
            unbindService(outfrontBackgroundServiceConnection);
            outfrontBackgroundServiceBound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.routes);

        // returnRouteToTrack reads this to choose between returning a result and starting
        // Tracking.
        from_tracking = getIntent().getBooleanExtra("__passed_from_tracking", false);
    }

    public void setupScreen() {
        ((TextView) findViewById(R.id.title)).setText(R.string.routes);

        routesLoading = new MMTActivity("__loading");
        routesNone = new MMTActivity("__none");
        routesMore = new MMTActivity("__more");

        lv = (ListView) findViewById(R.id.list);
        lv.setDividerHeight(0);
        lv.setCacheColorHint(0);
        lv.setOnItemClickListener(this);
        lv.setVerticalFadingEdgeEnabled(false);

        // An adapter left from an earlier setup gives up its binding before it is replaced.
        if (routesAdapter != null) {
            routesAdapter.unbind();
        }

        routes = new ArrayList<MMTActivity>();
        routesAdapter = new RoutesAdapter(this, R.layout.column, routes, true);
        lv.setAdapter(routesAdapter);

        setRoutesLoading();
    }

    public void setRoutesLoading() {
        // Empties the adapter and the list it was built on, so the loading row is the only entry.
        routesAdapter.clear();
        routes.clear();
        routesAdapter.add(routesLoading);
        routesAdapter.notifyDataSetChanged();
    }

    boolean loading_routes = false;
    LocalActivitiesLoader activitiesLoader;

    public void loadRoutes() {
        // Drops repeat requests while a load is running; localActivitiesLoaded clears the flag.
        if (loading_routes) return;

        loading_routes = true;
        // one extra activity is requested to tell whether a further page exists
        activitiesLoader = new LocalActivitiesLoader(this, 2, offset,
                Constants.ACTIVITIES_PER_LOAD + 1, true);
    }

    final Handler LoadLocalActivitiesHandler = new Handler();

    @Override
    public void localActivitiesLoaded(ArrayList<MMTActivity> acts) {
        loading_routes = false;

        LoadLocalActivitiesProcess process = new LoadLocalActivitiesProcess(acts);
        // The row changes run through the handler created with the activity, on that handler's
        // thread, rather than inside the loader callback.
        LoadLocalActivitiesHandler.post(process);
    }

    class LoadLocalActivitiesProcess implements Runnable {
        ArrayList<MMTActivity> acts;

        public LoadLocalActivitiesProcess(ArrayList<MMTActivity> acts) {
            this.acts = acts;
        }

        public void run() {
            routesAdapter.clear();
            routes.clear();

            // An empty result gives a single "none" row. If ACTIVITIES_PER_LOAD were 10, 11
            // results would mean another page exists: the 11th is dropped, 10 are shown and the
            // "more" row follows. Ten or fewer are shown with no "more" row.
            if (acts.size() == 0) {
                routesAdapter.add(routesNone);
            } else {
                boolean more_activities = false;
                if (acts.size() == Constants.ACTIVITIES_PER_LOAD + 1) more_activities = true;
                if (more_activities) acts.remove(acts.size() - 1);
                for (int i = 0; i < acts.size(); i++) {
                    MMTActivity act = acts.get(i);
                    routesAdapter.add(act);
                }
                if (more_activities) routesAdapter.add(routesMore);
            }
            routesAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onStart() {
        bind();
        // the adapter's own binding was released in onStop
        if (routesAdapter != null) {
            routesAdapter.bind();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // The adapter is released before the service, the reverse of the order in onStart.
        if (routesAdapter != null) {
            routesAdapter.unbind();
        }
        unbind();
        super.onStop();
    }

    MMTActivity chosen_route;
    RemoteActivityLoader remoteActivityLoader;

    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        MMTActivity item = routesAdapter.getItem(pos);
        // Tapping any placeholder resets the list to the loading row; only "more" moves the
        // offset.
        if (item == routesMore || item == routesLoading || item == routesNone) {
            if (item == routesMore) {
                // Moves past the routes shown, which is the row count minus the "more" row. For
                // example, offset 0 with 10 routes plus "more" (11 rows) becomes 10.
                offset += routesAdapter.getCount() - 1;
            }
            setRoutesLoading();
            routesAdapter.notifyDataSetChanged();
        } else {
            chosen_route = routesAdapter.getItem(pos);
            // A route whose locations are already loaded is passed on at once; otherwise
            // loadActivity fetches it and activityLoaded continues.
            if (chosen_route.locations_loaded == true) {
                returnRouteToTrack();
            } else {
                loadActivity(chosen_route);
            }
        }
    }

    public void returnRouteToTrack() {
        ((OutFrontApp) getApplication()).setPassedActivity(chosen_route);

        // When opened from Tracking, RESULT_OK is returned with an empty intent and this screen
        // closes; otherwise Tracking is started with the route flag.
        if (from_tracking == true) {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
        } else {
            Intent intent = new Intent(this, Tracking.class);
            intent.putExtra("__activity_route", true);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With offset at zero, Back falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (offset > 0) {
                // Steps back one full page, clamped at zero; returning false keeps the screen open
                // instead of finishing it.
                offset -= Constants.ACTIVITIES_PER_LOAD;
                if (offset < 0) offset = 0;
                setRoutesLoading();
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void loadActivity(MMTActivity act) {
        // Downloaded routes are read locally. For other routes, any previous remote loader is
        // unregistered first, so only the newest remote request reports back.
        if (act.downloaded == true) {
            new LocalActivityLoader(this, act, false, null);
        } else {
            if (remoteActivityLoader != null) {
                remoteActivityLoader.unRegister();
            }
            remoteActivityLoader = new RemoteActivityLoader(this, act, outfrontBackgroundService, true, true);
        }
    }

    @Override
    public void activityLoaded(MMTActivity act) {
        // When the user has chosen a route, the load finishes that choice; otherwise the loaded
        // activity goes to the adapter.
        if (chosen_route != null) {
            returnRouteToTrack();
        } else {
            routesAdapter.activityLoaded(act);
        }
    }

    @Override
    public void activityLoadCancelled() {
    }

    /**
     * Closes without setting a result, so a caller that started this screen for a result gets
     * RESULT_CANCELED.
     */
    public void back(View v) {
        finish();
    }
}
