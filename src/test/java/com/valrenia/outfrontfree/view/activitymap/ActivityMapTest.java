/*
 * Exercises ActivityMap through the screens that open it: the home Explore feed's map button, and
 * a member profile's map button reached by tapping a member link inside the map's WebView.
 * ExploreTest helpers register members, sync an activity and follow a member on the server. page()
 * fetches the URL the WebView last loaded and checks the HTML for the expected links. The second
 * test runs with no active network and then refreshes.
 */
package com.valrenia.outfrontfree.view.activitymap;

import static com.valrenia.outfrontfree.view.explore.ExploreTest.call;
import static com.valrenia.outfrontfree.view.explore.ExploreTest.register;
import static com.valrenia.outfrontfree.view.explore.ExploreTest.row;
import static com.valrenia.outfrontfree.view.explore.ExploreTest.syncActivity;
import static com.valrenia.outfrontfree.view.explore.ExploreTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import com.valrenia.outfrontfree.AppHost;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.view.explore.Column;
import com.valrenia.outfrontfree.view.explore.Explore;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The last-location map: the followed members' map from the activity feed, a member's map from the profile. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppHost.startService();
    }

    @Test
    public void followingMapLinksToTheMemberWhoseMapShowsTheLastActivity() throws Exception {
        // other owns an activity titled Last seen, and me then follows other, so the home feed's
        // map must link to other.
        JSONObject other = register(false);
        int id = syncActivity(other, "Last seen", "Running", "");
        JSONObject me = register(true);
        call(me, "startFollowing", "member_id", "" + other.getInt("member_id"));
        String user = "mmtuser://" + other.getString("screen_name") + "/" + other.getInt("member_id");

        // The special/home column is the feed of followed members that the first map is opened
        // from.
        Explore home = AppHost.launch(new Intent(app, Explore.class).putExtra("__column", new Column("special", "home")));
        home.showMap(home.findViewById(R.id.show_map_button));
        ActivityMap following = (ActivityMap) AppHost.next(home);
        assertTrue(page(following).contains(user));

        WebView web = (WebView) following.findViewById(R.id.web_view);
        // Calling the WebViewClient directly stands for tapping the member link in the page, and
        // is expected to open that member's Explore profile.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, user);
        Explore profile = (Explore) AppHost.next(following);
        // Waits until the synced activity's row has loaded before opening the profile's map.
        waitForRows(profile, () -> row(profile, "Last seen") != null);
        profile.showMap(profile.findViewById(R.id.show_map_button));
        ActivityMap member = (ActivityMap) AppHost.next(profile);
        assertTrue(page(member).contains("mmtactivity://" + id));
    }

    @Test
    public void offlineShowsTheErrorAndRefreshLoadsAgain() throws Exception {
        // With no active network info, the map shows its error view at launch.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityMap map = AppHost.launch(new Intent(app, ActivityMap.class));
        assertEquals(View.VISIBLE, map.findViewById(R.id.error).getVisibility());
        // The network info is still null, yet refresh shows the WebView and loads a URL ending in
        // /everyone, as the launch intent carried no extras.
        map.refresh(null);
        assertEquals(View.VISIBLE, map.findViewById(R.id.web_view).getVisibility());
        assertTrue(shadowOf((WebView) map.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("/everyone"));
    }

    /** The page the map loaded, as the server stand-in serves it. */
    private static String page(ActivityMap map) throws Exception {
        // Requests the last loaded URL again and reads the whole body as UTF-8.
        try (InputStream in = new URL(shadowOf((WebView) map.findViewById(R.id.web_view)).getLastLoadedUrl()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
