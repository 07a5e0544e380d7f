/*
 * Drives PushNotificationReceiver directly with Parse-style intents and inspects what the shadow
 * NotificationManager received: the action titles for each push type, the intents behind each
 * notification, and which pushes are dropped. push() wraps receive(), adds a fresh unique_id and
 * compares the posted notifications before and after, so each call yields only the notification it
 * caused. The notification count builds up through a test, so each size assertion depends on the
 * pushes sent before it.
 */
package com.valrenia.outfrontfree.receivers.push_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.valrenia.outfrontfree.AppHost;
import com.valrenia.outfrontfree.view.dashboard.Dashboard;
import com.valrenia.outfrontfree.view.explore.Column;
import com.valrenia.outfrontfree.view.explore.Explore;
import com.valrenia.outfrontfree.view.remotepage.RemotePage;
import com.valrenia.outfrontfree.view.upgrade.Upgrade;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Parse hands each push to the receiver as an intent with the payload in the com.parse.Data extra. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationReceiverTest {
    private Application app;
    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The package-named preferences file. The second test writes EnablePushNotifications here
        // and expects later pushes to post nothing.
        prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        AppHost.startService();
    }

    @Test
    public void eachPushTypeShowsItsNotificationAndOpensItsScreen() throws Exception {
        Notification comment = push("{'type':'comment','alert':'Ann commented','activity_id':7,'comment':'Nice','member_id':3,'screen_name':'ann'}");
        assertEquals("[View profile, Reply]", titles(comment));
        // getSavedIntent unwraps the PendingIntent. Tapping a comment notification opens Explore
        // with a single_activity column.
        Intent reply = shadowOf(comment.contentIntent).getSavedIntent();
        assertEquals(Explore.class.getName(), reply.getComponent().getClassName());
        assertEquals("single_activity", ((Column) reply.getParcelableExtra("__column")).type);
        // activity_id is sent as a string here and as a number in the comment push, so the
        // receiver is exercised with both forms.
        assertEquals("[View profile, View activity]", titles(push("{'type':'like','alert':'a','member_id':3,'screen_name':'ann','activity_id':'7'}")));
        assertEquals("[View profile, View activity]", titles(push("{'type':'favourite','alert':'a','member_id':3,'screen_name':'ann','activity_id':'7'}")));
        // you_follow 0 adds a Follow action. With you_follow 1, only View profile remains.
        assertEquals("[View profile, Follow]", titles(push("{'type':'follow','alert':'a','member_id':3,'screen_name':'ann','you_follow':0}")));
        assertEquals("[View profile]", titles(push("{'type':'follow','alert':'a','member_id':3,'screen_name':'ann','you_follow':1}")));
        Notification link = push("{'type':'external_link','alert':'a','url':'https://www.valrenia.com/news'}");
        assertEquals("https://www.valrenia.com/news", shadowOf(link.contentIntent).getSavedIntent().getDataString());
        // A remote_page push with the custom-scheme path iP/club_news/1 must open a page titled
        // Club news, with the same path carried over onto the web host.
        Notification page = push("{'type':'remote_page','alert':'a','url':'mmtremotepage://iP/club_news/1'}");
        Intent remote = shadowOf(page.contentIntent).getSavedIntent();
        assertEquals("Club news", remote.getStringExtra("__title"));
        assertEquals("https://www.valrenia.com/iP/club_news/1", remote.getStringExtra("__passed_path"));

        Notification event = push("{'type':'event','alert':'Race day','event_id':12,'you_follow':1,'news':'Start 9am'}");
        assertEquals("[View event]", titles(event));
        // Counted before the event screen is opened, because opening it removes one notification,
        // as checked two lines below.
        int shown = notifications.size();
        RemotePage opened = AppHost.launch(shadowOf(event.contentIntent).getSavedIntent());
        // The passed path ends with the push's event_id, 12.
        assertTrue(opened.getIntent().getStringExtra("__passed_path").endsWith("/12"));
        assertEquals(shown - 1, notifications.size());
    }

    @Test
    public void duplicatesOptOutAndTheLoggedOutUpgradeLinkAreDroppedAndTheLinkOpensUpgrade() throws Exception {
        // A fixed unique_id is sent twice through receive() rather than push(), which would give
        // each call a fresh id. The second copy is dropped, so one notification stays.
        String payload = "{'unique_id':'same','type':'follow','alert':'a','member_id':3,'screen_name':'ann','you_follow':1}";
        receive(payload);
        receive(payload);
        assertEquals(1, notifications.size());
        // While logged out, the upgrade link push posts nothing, so the count stays at 1.
        push("{'type':'external_link','alert':'Go PLUS','url':'mmtpage://upgrade'}");
        assertEquals(1, notifications.size());
        // Once a member is logged in without PLUS, the same payload posts a notification, bringing
        // the count to 2.
        AppHost.member("u" + System.nanoTime()); // logged in, not PLUS
        Notification upgrade = push("{'type':'external_link','alert':'Go PLUS','url':'mmtpage://upgrade'}");
        assertEquals(2, notifications.size());
        // commit() writes synchronously, so the next push already sees notifications switched off.
        prefs.edit().putBoolean("EnablePushNotifications", false).commit();
        push("{'type':'follow','alert':'a','member_id':3,'screen_name':'ann','you_follow':1}");
        assertEquals(2, notifications.size());

        Intent link = shadowOf(upgrade.contentIntent).getSavedIntent();
        // Resolved through the manifest: the implicit upgrade link intent must resolve to
        // Dashboard.
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(Dashboard.class.getName(), target.activityInfo.name);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // as pushes are shown
        // setClassName makes the resolved intent explicit before the launch.
        Dashboard dashboard = AppHost.launch(link.setClassName(app, target.activityInfo.name));
        // Dashboard forwards the upgrade link by starting Upgrade.
        assertEquals(Upgrade.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    private void receive(String payload) throws Exception {
        // JSONObject accepts the single-quoted test payloads, and toString re-serialises them as
        // standard double-quoted JSON before they go into the com.parse.Data extra.
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", new JSONObject(payload).toString());
        new PushNotificationReceiver().onReceive(app, intent);
    }

    /** Sends a push with a fresh unique_id; returns the notification it posted, or null. */
    private Notification push(String payload) throws Exception {
        // A copy, so the later comparison is against the state before this push.
        List<Notification> before = new ArrayList<>(notifications.getAllNotifications());
        // Inserts the id after every brace. The payloads here hold one brace each, so
        // "{'type':..." becomes "{'unique_id':'<nanoTime>','type':...". nanoTime differs between
        // calls, so no push is taken for a duplicate.
        receive(payload.replace("{", "{'unique_id':'" + System.nanoTime() + "',"));
        List<Notification> after = new ArrayList<>(notifications.getAllNotifications());
        // Keeps only notifications absent before. A dropped push leaves the list empty, so the
        // method returns null.
        after.removeAll(before);
        return after.isEmpty() ? null : after.get(0);
    }

    /**
     * Formats action titles the way List.toString does, for example "[View profile, Reply]". A
     * notification with no actions gives "[]".
     */
    private static String titles(Notification notification) {
        List<String> titles = new ArrayList<>();
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        }
        return titles.toString();
    }
}
