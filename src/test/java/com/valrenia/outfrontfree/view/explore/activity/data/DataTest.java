/*
 * Exercises the activity data screens opened from an Explore row: the power page with its peaks
 * and best-effort rows, paging between sample kinds, the finish-on-recreate rule and the paid
 * graph screens. Each test syncs an activity with generated samples, loads its row through
 * `loaded`, then opens Data or DataGraph and reads views or the HTML handed to the WebView.
 * Purchases are switched through the billing client's test hook and PurchaseManager, and tearDown
 * clears them so one test's purchase does not carry into the next.
 */
package com.valrenia.outfrontfree.view.explore.activity.data;

import static com.valrenia.outfrontfree.view.explore.ExploreTest.call;
import static com.valrenia.outfrontfree.view.explore.ExploreTest.register;
import static com.valrenia.outfrontfree.view.explore.ExploreTest.row;
import static com.valrenia.outfrontfree.view.explore.ExploreTest.singleActivityFeed;
import static com.valrenia.outfrontfree.view.explore.ExploreTest.syncActivity;
import static com.valrenia.outfrontfree.view.explore.ExploreTest.tagged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.valrenia.outfrontfree.AppHost;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.purchasemanager.PurchaseManager;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.view.explore.Column;
import com.valrenia.outfrontfree.view.explore.Explore;
import com.valrenia.outfrontfree.view.upgrade.Upgrade;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The data pages and graphs of an activity, opened from its row in Explore. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private OutFrontApp app;
    private IOutFrontBackgroundService service;

    @Before
    public void setUp() {
        app = (OutFrontApp) RuntimeEnvironment.getApplication();
        // The bound service interface is kept for PurchaseManager.checkPurchases in the graphs
        // test.
        service = IOutFrontBackgroundService.Stub.asInterface(AppHost.startService().onBind(null));
    }

    @After
    public void tearDown() {
        // Resetting the in-app test purchases to none undoes the graphs purchase made in a test.
        BillingClient.setTestPurchases(BillingClient.ProductType.INAPP);
    }

    @Test
    public void powerPageShowsPeaksAndABestRowOpensItsActivity() throws Exception {
        JSONObject other = register(false);
        register(true);
        // Power samples run from 200 to 219.
        int id = syncActivity(other, "Power ride", "Cycling", "", samples("pwr", 200));
        Explore feed = loaded(id, "Power ride");

        feed.showPowerData(tagged(feed, "Power ride", R.id.power));
        Data data = (Data) AppHost.next(feed);
        // The expected peak is read from the server's own answer rather than computed here.
        JSONObject peaks = new JSONObject(call(other, "getPeaks", "activity_id", "" + id)).getJSONObject("pwr");
        // Peaks arrive asynchronously, so the views are read only once pwr_peaks is set.
        AppHost.waitFor(() -> data.pwr_peaks != null);
        assertEquals(app.getString(R.string.power), text(data, R.id.title));
        assertEquals("" + peaks.getInt("mmp_5s"), text(data, R.id.pwr_peaks_5s));
        // this ride is the author's best, so the badge shows
        assertEquals(View.VISIBLE, data.findViewById(R.id.pwr_peaks_5s_pb).getVisibility());

        // Tapping a best row opens the activity that holds that best; here it is the same ride, so
        // the column value is its id.
        data.showDetail(data.findViewById(R.id.pwr_peaks_5s_row));
        Intent best = shadowOf(data).getNextStartedActivity();
        assertEquals("" + id, ((Column) best.getParcelableExtra("__column")).value);
    }

    @Test
    public void aScreenRecreatedWithoutItsActivityCloses() {
        // in a new process the application holds no passed activity
        Data data = Robolectric.buildActivity(Data.class, new Intent(app, Data.class).putExtra("__data_type", 1)).create().get();
        assertTrue(data.isFinishing());
    }

    @Test
    public void pagesSkipTheKindsWithoutSamples() throws Exception {
        JSONObject other = register(false);
        register(true);
        // Cadence samples run from 80 to 99, so the largest, 99, is the top value.
        int id = syncActivity(other, "Cadence run", "Running", "", samples("cad", 80));
        Explore feed = loaded(id, "Cadence run");

        feed.showSpeedData(tagged(feed, "Cadence run", R.id.speed));
        Data data = (Data) AppHost.next(feed);
        assertEquals(app.getString(R.string.speed), text(data, R.id.title));
        // Next from speed skips the kinds with no samples and lands on cadence; next again wraps
        // round to speed.
        data.onNext(null);
        assertEquals(app.getString(R.string.cadence), text(data, R.id.title));
        assertEquals("99", text(data, R.id.top_value));
        data.onNext(null);
        assertEquals(app.getString(R.string.speed), text(data, R.id.title));
        data.onPrevious(null);
        assertEquals(app.getString(R.string.cadence), text(data, R.id.title));
    }

    @Test
    public void graphsNeedThePurchaseElseTheUpgradePrompt() throws Exception {
        JSONObject other = register(false);
        register(true);
        int id = syncActivity(other, "Hilly", "Running", "");
        Explore feed = loaded(id, "Hilly");

        feed.showElevation(tagged(feed, "Hilly", R.id.elevation));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Upgrade.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());

        BillingClient.setTestPurchases(BillingClient.ProductType.INAPP, "com.valrenia.outfrontfree.graphs");
        PurchaseManager.last_check = 0; // the once-a-minute check, as in a fresh process
        new PurchaseManager(app).checkPurchases(service);
        // The purchase check runs in the background; the stored flag under the product id is what
        // the graph action reads.
        AppHost.waitFor(() -> app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getBoolean("com.valrenia.outfrontfree.graphs", false));

        feed.showElevation(tagged(feed, "Hilly", R.id.elevation));
        DataGraph graph = (DataGraph) AppHost.next(feed);
        String page = shadowOf((WebView) graph.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("chart = new Chart(this, \"graph\", \"" + app.getString(R.string.elevation) + "\""));
        // Splitting on the key gives one more piece than there are matches, so 20 means one
        // elevation entry per synced point.
        assertEquals(20, page.split("'ele':").length - 1);

        feed.showSpeedData(tagged(feed, "Hilly", R.id.speed));
        Data data = (Data) AppHost.next(feed);
        data.showSplits(null);
        // The splits table opens from the speed data page, not from the feed.
        DataGraph splits = (DataGraph) AppHost.next(data);
        String table = shadowOf((WebView) splits.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        // 2.1 km in 20 points: splits at each whole unit and the last point
        assertTrue(table, table.contains("outputSplits([{ 'split_distance':1.0"));
    }

    /** The row of a remote activity after "more" has loaded its samples. */
    private Explore loaded(int id, String title) {
        Explore feed = singleActivityFeed(id, title);
        // The row's samples are downloaded only after "more", and the data screens need them, so
        // wait for downloaded.
        feed.loadMore(tagged(feed, title, R.id.more_button));
        AppHost.waitFor(() -> row(feed, title).downloaded);
        return feed;
    }

    /** 20 samples of one kind, 10 s apart from the start of the synced locations, rising by 1. */
    private static JSONObject samples(String kind, int from) throws Exception {
        // Timestamps start 600 s ago and step by 10 s, so the 20 samples span 190 s.
        long t = System.currentTimeMillis() / 1000 - 600;
        JSONArray list = new JSONArray();
        for (int i = 0; i < 20; i++) list.put(new JSONObject().put(kind, from + i).put("timestamp", t + i * 10));
        return new JSONObject().put(kind, list);
    }

    private static String text(Data data, int id) {
        return ((TextView) data.findViewById(id)).getText().toString();
    }
}
