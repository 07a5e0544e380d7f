/*
 * Checks that every row of the More list starts the screen it names with the expected extras, and
 * that the Help and About rows in Settings open their pages. Before launching Dashboard, the test
 * writes a member id, the onboarded flag and a unit to the default preferences and starts the
 * service through AppHost. It then follows showMore into More and clicks each row in turn. Each
 * started intent is flattened into one string, so the whole list is compared in a single
 * assertion. The two helpers read a row's label from its view tree and click a row found by that
 * label.
 */
package com.valrenia.outfrontfree.view.dashboard.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrenia.outfrontfree.AppHost;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.view.dashboard.Dashboard;
import com.valrenia.outfrontfree.view.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** More, Help and About: each row opens what it names. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    /**
     * Depth-first search for the first non-empty text. A TextView returns its own text, and a
     * ViewGroup tries its children in order, stopping at the first that yields text. Any other
     * view gives an empty string. For a row holding an icon and then a label, the icon yields
     * nothing, so the label's text is returned.
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        String found = "";
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount() && found.isEmpty(); i++) found = text(((ViewGroup) view).getChildAt(i));
        return found;
    }

    /** Clicks the row with the given name and builds the screen it starts. */
    private static Activity open(Activity from, String name) {
        // Row views are built from the adapter only to read their labels. performItemClick with a
        // null view reaches the list's click listener, and AppHost.next then builds the activity
        // that the click started.
        ListView list = from.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list)).equals(name)) {
                list.performItemClick(null, i, i);
                return AppHost.next(from);
            }
        }
        // Reached only when no row's label equals the name exactly.
        throw new AssertionError("no row " + name);
    }

    @Test
    public void moreHelpAndAboutRowsOpenWhatTheyName() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously before anything is launched. Member 42 appears in every
        // member segment of the expected paths, and the miles unit becomes the Miles segment of
        // the Goals and Insights paths.
        app.getSharedPreferences("com.valrenia.outfrontfree_preferences", Context.MODE_MULTI_PROCESS).edit()
                .putInt("member_id", 42).putBoolean("__onboarded", true).putString("Units", "miles").commit();
        AppHost.startService();
        Dashboard dashboard = AppHost.launch(new Intent(app, Dashboard.class));
        dashboard.showMore(null);
        More more = (More) AppHost.next(dashboard);

        ListView list = more.findViewById(R.id.list);
        List<String> opened = new ArrayList<>();
        // getNextStartedActivity takes the intent off the shadow's queue, so each row reads only
        // the intent its own click started. The title id extra is turned back into its string, or
        // left empty when absent. Absent string extras print as null.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(more).getNextStartedActivity();
            opened.add(text(list.getAdapter().getView(i, null, list)) + " > " + intent.getComponent().getShortClassName() + " "
                    + (intent.hasExtra("__passed_title_id") ? app.getString(intent.getIntExtra("__passed_title_id", 0)) : "") + " "
                    + intent.getStringExtra("__passed_path") + " " + intent.getStringExtra("__member"));
        }
        // h is the expected segment that follows the member id in three of the paths. base is the
        // prefix shared by every remote page path.
        String h = "a1d0c6e83f027327d8461063f4ac58a6", base = "https://www.trailsite.example/iP/";
        // Order matters, since the list follows the adapter's rows from top to bottom. Activity
        // map carries the member id as __member instead of a path, and Routes carries neither
        // extra, so both have an empty title field and null path fields.
        assertEquals(List.of(
                "Activity insights > .view.remotepage.RemotePage Activity insights " + base + "ai_messages/en/42/" + h + "/10/0 null",
                "Calendar > .view.remotepage.RemotePage Calendar " + base + "calendar/en/42-" + h + " null",
                "My photos > .view.remotepage.RemotePage My photos " + base + "user_photos/en/42/42 null",
                "Collections > .view.remotepage.RemotePage Collections " + base + "collections/en/42/42/personal/android null",
                "Goals > .view.remotepage.RemotePage Goals " + base + "goals/en/42/42/Miles null",
                "Insights > .view.remotepage.RemotePage Insights " + base + "insights/en/42/42/Miles null",
                "Fitness > .view.remotepage.RemotePage Fitness " + base + "fitness/en/tab1/42 null",
                "Heat map > .view.remotepage.RemotePage Heat map " + base + "heatmap/en/42-" + h + " null",
                "Tags > .view.remotepage.RemotePage Tags " + base + "tags/en/42/42/android null",
                "Activity map > .view.activitymap.ActivityMap  null 42",
                "Weekly summary > .view.remotepage.RemotePage Weekly summary " + base + "summary/en/weekly/42/42 null",
                "Discover friends > .view.remotepage.RemotePage Discover friends " + base + "who_to_follow/en/42 null",
                "Routes > .view.tracking.Routes  null null"), opened);

        // Settings is launched on its own. open clicks its Help row, and the started screen's
        // WebView must have loaded the user guide page.
        Settings settings = AppHost.launch(new Intent(app, Settings.class));
        Activity help = open(settings, app.getString(R.string.help));
        assertEquals("https://www.trailsite.example/user-guide/android", ((WebView) help.findViewById(R.id.web_view)).getUrl());
        Activity about = open(settings, app.getString(R.string.about));
        // The first text found in About's decor view is its title, and the version field reads
        // 1.0.
        assertEquals("About", text(about.getWindow().getDecorView()));
        assertEquals("1.0", ((TextView) about.findViewById(R.id.info_version)).getText().toString());
    }
}
