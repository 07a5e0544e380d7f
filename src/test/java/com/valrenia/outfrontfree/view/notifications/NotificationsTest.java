/*
 * Checks the notifications page reached from the Dashboard badge. A second member follows the test
 * member to create one notification, so the badge reads "1". Opening the page loads a
 * member-specific URL, and the finished-page callback clears the count on the server. A pull
 * gesture then reloads the same URL, and a fresh Dashboard shows "0".
 */
package com.valrenia.outfrontfree.view.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.valrenia.outfrontfree.AppHost;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.view.dashboard.Dashboard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notifications page from the Dashboard's badge: it loads, clears the count on the server, and pull to refresh reloads it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void pageLoadsClearsTheCountAndReloadsOnPull() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject me = AppHost.member("m" + System.nanoTime());
        // The follower is registered directly on the server and is never logged into the app.
        JSONObject follower = new JSONObject(AppHost.server(null, "register", "username", "f" + System.nanoTime(), "password", "pw"));
        AppHost.server(follower.getString("oauth_token"), "startFollowing", "member_id", "" + me.getInt("member_id"));
        // The service is started only after the follow, so the count the app fetches already
        // includes it.
        AppHost.startService();

        Dashboard dashboard = AppHost.launch(new Intent(app, Dashboard.class));
        // The badge is filled asynchronously, so wait for the count before opening the page.
        AppHost.waitFor(() -> "1".equals(((TextView) dashboard.findViewById(R.id.notifications_label)).getText().toString()));
        dashboard.showNotifications(null);
        Notifications notifications = (Notifications) AppHost.next(dashboard);
        PullToRefreshWebView pull = notifications.findViewById(R.id.web_view);
        WebView page = pull.getRefreshableView();
        String loaded = "https://www.outdoor-service.example/notifications/mobile-swipe/android/" + me.getString("screen_name");
        assertEquals(loaded, shadowOf(page).getLastLoadedUrl());
        // Robolectric does not call the client itself; calling onPageFinished by hand is what
        // triggers clearing the count.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        String token = me.getString("oauth_token");
        AppHost.waitFor(() -> "0".equals(AppHost.server(token, "getNotificationCount")));

        // Blanking the page first means the next URL check passes only if the pull really reloads.
        page.loadUrl("about:blank");
        long t = SystemClock.uptimeMillis();
        // The gesture goes down at y 0, moves to 200 and 600, and lifts at 600, a 600-pixel drag
        // down the view that pull to refresh acts on.
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) step[0], 10, step[1], 0));
        }
        assertEquals(loaded, shadowOf(page).getLastLoadedUrl());
        assertNotNull(shadowOf(page).getWebViewClient());

        // A new Dashboard fetches the count again, so "0" here comes from the server.
        Dashboard again = AppHost.launch(new Intent(app, Dashboard.class));
        AppHost.waitFor(() -> "0".equals(((TextView) again.findViewById(R.id.notifications_label)).getText().toString()));
    }
}
