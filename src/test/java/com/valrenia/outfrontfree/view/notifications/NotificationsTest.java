package com.valrenia.outfrontfree.view.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.valrenia.outfrontfree.AppHost;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.dashboard.Dashboard;

import java.net.HttpURLConnection;
import java.net.URL;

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
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        JSONObject me = new JSONObject(call("", "register", "username=m" + System.nanoTime() + "&password=pw"));
        prefs.edit().putString("oauth_token", me.getString("oauth_token")).putString("oauth_token_secret", "x")
                .putInt("member_id", me.getInt("member_id")).putString("ScreenName", me.getString("screen_name")).commit();
        JSONObject follower = new JSONObject(call("", "register", "username=f" + System.nanoTime() + "&password=pw"));
        call(follower.getString("oauth_token"), "startFollowing", "member_id=" + me.getInt("member_id"));
        AppHost.startService();

        Dashboard dashboard = AppHost.launch(new Intent(app, Dashboard.class));
        AppHost.waitFor(() -> "1".equals(((TextView) dashboard.findViewById(R.id.notifications_label)).getText().toString()));
        dashboard.showNotifications(null);
        Notifications notifications = (Notifications) AppHost.next(dashboard);
        PullToRefreshWebView pull = notifications.findViewById(R.id.web_view);
        WebView page = pull.getRefreshableView();
        String loaded = "https://www.outdoor-service.example/notifications/mobile-swipe/android/" + me.getString("screen_name");
        assertEquals(loaded, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        String token = me.getString("oauth_token");
        AppHost.waitFor(() -> "0".equals(call(token, "getNotificationCount", "")));

        page.loadUrl("about:blank");
        long t = SystemClock.uptimeMillis();
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) step[0], 10, step[1], 0));
        }
        assertEquals(loaded, shadowOf(page).getLastLoadedUrl());
        assertNotNull(shadowOf(page).getWebViewClient());

        Dashboard again = AppHost.launch(new Intent(app, Dashboard.class));
        AppHost.waitFor(() -> "0".equals(((TextView) again.findViewById(R.id.notifications_label)).getText().toString()));
    }

    /** A call straight to the server stand-in with the given member token. */
    private static String call(String token, String method, String params) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Util.getAPIURL("https://www.service.example/api2/" + method)).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "OAuth oauth_token=\"" + token + "\"");
            c.getOutputStream().write(params.getBytes());
            return new String(c.getInputStream().readAllBytes());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
