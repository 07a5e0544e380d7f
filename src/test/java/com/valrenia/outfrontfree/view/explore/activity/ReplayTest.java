/*
 * Checks that opening an activity's large action from an Explore feed starts a Replay screen whose
 * map draws the activity's points. Each test registers members, syncs an activity through the
 * helpers shared with ExploreTest, then drives the feed row and counts the points of the first
 * non-empty TrackOverlay. The live test uploads more points after the screen is open and waits
 * until the drawn count grows, so it depends on Replay polling for new points.
 */
package com.valrenia.outfrontfree.view.explore.activity;

import static com.valrenia.outfrontfree.view.explore.ExploreTest.call;
import static com.valrenia.outfrontfree.view.explore.ExploreTest.register;
import static com.valrenia.outfrontfree.view.explore.ExploreTest.singleActivityFeed;
import static com.valrenia.outfrontfree.view.explore.ExploreTest.syncActivity;
import static com.valrenia.outfrontfree.view.explore.ExploreTest.tagged;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.valrenia.outfrontfree.AppHost;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.view.component.map.TrackOverlay;
import com.valrenia.outfrontfree.view.explore.Explore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

/** Replaying an activity on the map, from its row's large action in Explore. */
@RunWith(RobolectricTestRunner.class)
public class ReplayTest {

    @Before
    public void setUp() {
        // Each test needs the background service running before any feed or screen is built.
        AppHost.startService();
    }

    @Test
    public void completeActivityIsDrawnWhole() throws Exception {
        JSONObject other = register(false);
        register(true);
        // The activity is synced under `other`; the second registration's return value is not
        // kept.
        int id = syncActivity(other, "Round trip", "Running", "");
        // With 20 synced points and every third kept starting from the first, indices 0, 3, ...,
        // 18 give 7.
        Replay replay = replay(id, "Round trip");
        // the route takes every third of the 20 points
        assertEquals(7, points(replay));
    }

    @Test
    public void liveActivityIsPolledForNewPoints() throws Exception {
        JSONObject other = register(false);
        register(true);
        // Starting 100 s in the past keeps every timestamp before now: the last point, index 7, is
        // at start + 70, 30 s ago.
        long start = System.currentTimeMillis() / 1000 - 100;
        // Passing "complete" as "false" leaves the activity unfinished, so Replay treats it as
        // live; the five points are indices 0 to 4.
        int id = new JSONObject(call(other, "syncActivitySegmented", "activity_title", "Live run", "activity_type", "Running",
                "activity_status", "public", "complete", "false", "activity_data", locations(start, 0, 5).toString())).getInt("activity_id");
        Replay replay = replay(id, "Live run");
        assertEquals(5, points(replay));

        // Appending indices 5, 6 and 7 to the same track raises the total to 8, which the screen
        // can only show by fetching again.
        call(other, "syncActivitySegmented", "track_id", "" + id, "activity_data", locations(start, 5, 8).toString());
        AppHost.waitFor(() -> points(replay) == 8);
    }

    private Replay replay(int id, String title) {
        // The tag on the row's more button is the value doLargeAction expects for that row.
        Explore feed = singleActivityFeed(id, title);
        feed.doLargeAction((Integer) tagged(feed, title, R.id.more_button).getTag());
        // The replay screen starts asynchronously, so wait until the feed has started it before
        // taking it.
        AppHost.waitFor(() -> shadowOf(feed).peekNextStartedActivity() != null);
        return (Replay) AppHost.next(feed);
    }

    /** Points of the drawn line (the route, or the live track). */
    private static int points(Replay replay) {
        // Overlays with no points are skipped so that an empty one added first does not hide the
        // drawn line; returning 0 lets waitFor keep polling.
        for (Overlay overlay : replay.map.getOverlays()) {
            if (overlay instanceof TrackOverlay && ((TrackOverlay) overlay).getActualPoints().size() > 0) {
                return ((TrackOverlay) overlay).getActualPoints().size();
            }
        }
        return 0;
    }

    /** Locations from index `from` up to `to`, 10 s apart, as the live upload sends them. */
    private static JSONObject locations(long start, int from, int to) throws Exception {
        JSONArray locs = new JSONArray();
        // Latitude rises by 0.001 per index while longitude and elevation stay fixed; for example
        // from 5 to 8 yields indices 5, 6 and 7.
        for (int i = from; i < to; i++) {
            locs.put(new JSONObject().put("lat", 51.5 + i * 0.001).put("lon", -0.12).put("ele", 10).put("timestamp", start + i * 10));
        }
        // The list is wrapped under "loc", the key the segmented sync reads.
        return new JSONObject().put("loc", locs);
    }
}
