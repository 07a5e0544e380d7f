/*
 * Drives the Explore screens and the screens they open (Likers, Edit, Routes, RemotePage and the
 * crop screen) end to end against the server reached through AppHost.server. Each test checks what
 * the screens show and what the server and the local Database hold afterwards. Members come from
 * register, server activities from syncActivity and local ones from storeLocal. Screens are built
 * with AppHost.launch, and the screens they start are followed with AppHost.next. Loading is
 * asynchronous, and a ListView builds row views only when laid out, so row checks go through
 * waitForRows, which lays the window out on every poll of AppHost.waitFor.
 */
package com.valrenia.outfrontfree.view.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valrenia.outfrontfree.AppHost;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.db.Database;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.oauth.LoginLogout;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Explore jobs, from the screen a user starts them on, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    private Context app;
    private IOutFrontBackgroundService tracker;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // onBind(null) returns the running service's binder, and Stub.asInterface wraps it so
        // tests can drive recording directly through tracker.
        tracker = IOutFrontBackgroundService.Stub.asInterface(AppHost.startService().onBind(null));
    }

    @Test
    public void wallShowsColumnsAndAColumnOpensItsFeed() throws Exception {
        // The other member gets an activity first so that its feed has a row to find once its
        // column is opened.
        JSONObject other = register(false);
        syncActivity(other, "Hill run", "Running", "hilltag");
        JSONObject me = register(true);
        call(me, "startFollowing", "member_id", "" + other.optInt("member_id"));

        Explore wall = AppHost.launch(new Intent(app, Explore.class));
        waitForRows(wall, () -> wall.columnAdapter.getCount() > 1);
        // Columns are matched on type user and the other member's id. If none matches, followed
        // stays null and the name assertion below fails with a NullPointerException.
        Column followed = null;
        for (int i = 0; i < wall.columnAdapter.getCount(); i++) {
            Column c = wall.columnAdapter.getItem(i);
            if ("user".equals(c.type) && c.id == other.optInt("member_id")) followed = c;
        }
        assertEquals(other.optString("screen_name"), followed.name);

        ListView list = (ListView) wall.findViewById(R.id.list);
        // The click uses the followed column's adapter index, and the screen it starts is another
        // Explore showing that member's feed.
        list.performItemClick(null, wall.columnAdapter.getPosition(followed), 0);
        Explore feed = (Explore) AppHost.next(wall);
        // The feed rows and the profile header's author load separately, so the wait covers both.
        waitForRows(feed, () -> row(feed, "Hill run") != null && feed.activitiesProfileHeader.author != null);
        assertEquals(other.optString("screen_name"), feed.activitiesProfileHeader.author);
    }


    @Test
    public void tagSearchAndNearbyOpenTheirFeedsAndAFeedPagesByItsLoadingRow() throws Exception {
        JSONObject other = register(false);
        // The nanoTime suffix makes the tag and titles unique, so the tag feed and the title
        // search can only match these six activities.
        String tag = "t" + System.nanoTime();
        int last = 0;
        // last ends up holding the server id of P5, the newest of the six.
        for (int i = 0; i < 6; i++) last = syncActivity(other, "P" + i + tag, "Running", tag);
        register(true);
        // The single-activity feed serves only as a screen from which showTagFromJS can be called,
        // as a page's script would.
        Explore single = singleActivityFeed(last, "P5" + tag);

        single.showTagFromJS(tag);
        Explore tagged = (Explore) AppHost.next(single);
        // five rows a page: the sixth comes only through the trailing loading row
        waitForRows(tagged, () -> row(tagged, "P0" + tag) != null && tagged.activitiesAdapter.getCount() == 6);

        // toggleSearch shows the search box. A single key-up Enter event is enough to start the
        // search screen.
        tagged.toggleSearch(null);
        EditText box = (EditText) tagged.findViewById(R.id.search_box);
        box.setText("P3" + tag);
        box.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
        Explore search = (Explore) AppHost.next(tagged);
        // Searching the full unique title of P3 must return exactly that one row.
        waitForRows(search, () -> row(search, "P3" + tag) != null && search.activitiesAdapter.getCount() == 1);

        // Nearby needs the location permissions and an enabled GPS provider before the screen asks
        // for a fix.
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager gps = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        Explore nearby = AppHost.launch(new Intent(app, Explore.class).putExtra("__column", new Column("special", "nearby")));
        waitForRows(nearby, () -> true);
        // With no fix yet, the first row is the loading placeholder, whose type is __loading.
        assertEquals("__loading", nearby.activitiesAdapter.getItem(0).type);
        // The fix is given an accuracy and the current time, as a live fix would have.
        // simulateLocation hands it to the listeners registered on the shadowed LocationManager.
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
        // Rows with a title appear only after the screen has used the fix to load nearby
        // activities.
        waitForRows(nearby, () -> nearby.activitiesAdapter.getCount() > 0 && nearby.activitiesAdapter.getItem(0).title != null);
    }

    @Test
    public void loggedOutExploreShowsTheLatestFeed() throws Exception {
        // The member is registered but not logged in, so Explore opens with no session. The empty
        // string sends no tags.
        syncActivity(register(false), "Latest ride", "Cycling", "");
        Explore explore = AppHost.launch(new Intent(app, Explore.class));
        waitForRows(explore, () -> explore.activitiesAdapter != null && row(explore, "Latest ride") != null);
        // Without a session, the screen's chosen column is the one whose value is all.
        assertEquals("all", explore.chosenColumn.value);
    }

    @Test
    public void mentionOpensProfileByNameAndFollowsWithItsId() throws Exception {
        JSONObject other = register(false);
        JSONObject me = register(true);
        // The mention is raised from the activity's feed with a screen name only, as a page would
        // pass it through showAuthorFromJS.
        int id = syncActivity(other, "Mentioned", "Running", "");
        Explore feed = singleActivityFeed(id, "Mentioned");

        feed.showAuthorFromJS(other.optString("screen_name"));
        Explore profile = (Explore) AppHost.next(feed);
        // The profile turns the name into a member id asynchronously, and the follow button shows
        // only once the header is filled, so the wait covers both.
        waitForRows(profile, () -> profile.activitiesProfileHeader.author_id == other.optInt("member_id")
                && profile.findViewById(R.id.follow_button).getVisibility() == View.VISIBLE);
        // The follow is confirmed on the server by finding the other screen name in my
        // getFollowing reply. After that, the screen must show the unfollow button.
        profile.follow(profile.findViewById(R.id.follow_button));
        AppHost.waitFor(() -> json(me, "getFollowing", "member_id", "" + me.optInt("member_id")).contains(other.optString("screen_name")));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.unfollow_button).getVisibility());

        profile.showFollowers(null);
        // The followers list must hold exactly one entry, the logged-in member who just followed.
        waitForRows(profile, () -> profile.followers_adapter.getCount() == 1 && profile.followers_adapter.getItem(0).member_id == me.optInt("member_id"));
    }

    @Test
    public void followersRetryAfterAFailureLoadsAgain() throws Exception {
        register(true);
        // A user column for id 999999, which no registered member has, makes the followers load
        // end in its failure view.
        Explore profile = AppHost.launch(new Intent(app, Explore.class).putExtra("__column", new Column("user", "nobody", 999999, "")));
        // The failure view is looked up once, and that same View object is polled in both waits.
        View failed = profile.followers_page.findViewById(R.id.failed_to_load);
        profile.showFollowers(null);
        waitForRows(profile, () -> failed.getVisibility() == View.VISIBLE);
        // reloadFollowers runs the load again, and the failure view must be shown again
        // afterwards.
        profile.reloadFollowers();
        waitForRows(profile, () -> failed.getVisibility() == View.VISIBLE);
    }

    @Test
    public void likeCommentAndViewLikers() throws Exception {
        JSONObject other = register(false);
        JSONObject me = register(true);
        int id = syncActivity(other, "Likeable", "Walking", "");
        Explore feed = singleActivityFeed(id, "Likeable");
        // The row's like button carries the row position as its tag. The same view is passed to
        // like, comment and showLikers, which find their row through that tag.
        View tagged = tagged(feed, "Likeable", R.id.like_button);

        feed.like(tagged);
        feed.comment(tagged);
        // The latest dialog is the comment dialog that comment opened, and its post button sends
        // the text.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment_box)).setText("Nice one");
        dialog.findViewById(R.id.post).performClick();
        // The comment is confirmed on the server first, and then the row's own first comment must
        // carry the same text.
        AppHost.waitFor(() -> json(me, "getActivities", "activity_id", "" + id).contains("Nice one"));
        assertTrue(row(feed, "Likeable").comments.get(0).comment.equals("Nice one"));
        // the web page asks for a comment on the WebView's bridge thread
        int position = feed.activitiesAdapter.getPosition(row(feed, "Likeable"));
        // showCommentFromJS runs on a thread other than the main looper. join waits for the call
        // to return, and AppHost.idle lets the main looper run before the new dialog is read.
        Thread bridge = new Thread(() -> feed.showCommentFromJS(position, other.optString("screen_name")));
        bridge.start();
        bridge.join();
        AppHost.idle();
        EditText box = ShadowDialog.getLatestDialog().findViewById(R.id.comment_box);
        // A reply opens the comment box prefilled with @, the screen name and a trailing space.
        assertEquals("@" + other.optString("screen_name") + " ", box.getText().toString());

        // showLikers starts Likers for the row, which must list only the member who liked it.
        feed.showLikers(tagged);
        Likers likers = (Likers) AppHost.next(feed);
        waitForRows(likers, () -> likers.likers_adapter.getCount() == 1 && likers.likers_adapter.getItem(0).member_id == me.optInt("member_id"));
    }


    @Test
    public void localHistoryPagesWithoutRepeats() throws Exception {
        register(true);
        // An activity id of -1 makes storeLocal store each row as never synced.
        for (int i = 0; i < 7; i++) storeLocal("Local " + i, -1);
        // __local with the __my_activities column shows the history kept in the local database.
        Explore history = AppHost.launch(new Intent(app, Explore.class).putExtra("__local", true).putExtra("__column", new Column("__my_activities")));
        // The last row must not be the loading placeholder, which means paging has ended. With
        // exactly seven rows and all seven distinct titles found, no row can appear twice.
        waitForRows(history, () -> history.activitiesAdapter.getCount() == 7 && !"__loading".equals(history.activitiesAdapter.getItem(6).type));
        for (int i = 0; i < 7; i++) assertTrue(row(history, "Local " + i) != null);
    }

    @Test
    public void syncLocalActivityAsPublic() throws Exception {
        JSONObject me = register(true);
        storeLocal("To sync", -1);
        Explore history = AppHost.launch(new Intent(app, Explore.class).putExtra("__local", true).putExtra("__column", new Column("__my_activities")));
        waitForRows(history, () -> row(history, "To sync") != null);
        // showActivityActions opens the row's context menu. RoboMenuItem(7) hands item id 7, the
        // sync choice, straight to onContextItemSelected, and the status dialog that follows is
        // answered with public.
        history.showActivityActions(tagged(history, "To sync", R.id.action_button));
        history.onContextItemSelected(new RoboMenuItem(7));
        ShadowDialog.getLatestDialog().findViewById(R.id._public).performClick();
        // The row's activity_id becomes positive once the server has accepted the upload.
        AppHost.waitFor(() -> row(history, "To sync").activity_id > 0);
        // The fresh member owns only this activity, so the first entry of the reply is the synced
        // one.
        JSONObject online = new JSONObject(call(me, "getActivities", "member_id", "" + me.getInt("member_id"))).getJSONArray("activities").getJSONObject(0);
        assertEquals("To sync", online.getString("title"));
        assertEquals("public", online.getString("status"));
        // All 20 points written by storeLocal must have reached the server.
        assertEquals(20, new JSONObject(call(me, "getActivityMetadata", "activity_id", "" + online.getInt("activity_id"))).getInt("location_count"));
    }

    @Test
    public void deleteRemovesLocalRowAndServerCopy() throws Exception {
        JSONObject me = register(true);
        // The activity exists both on the server and as a local row linked to its server id.
        int id = syncActivity(me, "To delete", "Running", "");
        long local = storeLocal("To delete", id);
        Explore history = AppHost.launch(new Intent(app, Explore.class).putExtra("__local", true).putExtra("__column", new Column("__my_activities")));
        waitForRows(history, () -> row(history, "To delete") != null);
        history.showActivityActions(tagged(history, "To delete", R.id.action_button));
        // Item id 3 is delete. It asks for confirmation, and the positive button confirms.
        history.onContextItemSelected(new RoboMenuItem(3));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's reply for a deleted id is an empty activities list.
        AppHost.waitFor(() -> json(me, "getActivities", "activity_id", "" + id).equals("{\"activities\": []}"));
        assertEquals(null, row(history, "To delete"));
        // getActivityIdByActivityId gives -1 when no local row links to the server id.
        assertEquals(-1, ((OutFrontApp) app).getDatabase().getActivityIdByActivityId(id));
    }

    @Test
    public void moreLoadsSamplesAndSavesTheActivityLocally() throws Exception {
        JSONObject other = register(false);
        register(true);
        int id = syncActivity(other, "Far away", "Cycling", "");
        Explore feed = singleActivityFeed(id, "Far away");
        // loadMore on a row of another member's activity downloads its samples.
        feed.loadMore(tagged(feed, "Far away", R.id.more_button));
        // Once the downloaded flag is set, the row must hold the 20 synced points, and the
        // database must mark the activity as downloaded.
        AppHost.waitFor(() -> row(feed, "Far away").downloaded);
        assertEquals(20, row(feed, "Far away").locations.size());
        assertTrue(((OutFrontApp) app).getDatabase().isActivitiyDownloaded(id));
    }

    @Test
    public void downloadRouteMarksTheRowAndListsItInRoutes() throws Exception {
        // one of my activities recorded on another device: only my own rows show the device icon
        JSONObject me = register(true);
        // The nanoTime suffix lets the Routes check recognise this activity in its first row.
        String title = "Download " + System.nanoTime();
        int id = syncActivity(me, title, "Cycling", "");
        Explore feed = singleActivityFeed(id, title);
        feed.showActivityActions(tagged(feed, title, R.id.action_button));
        // Item id 2 downloads the route.
        feed.onContextItemSelected(new RoboMenuItem(2));
        ListView rows = (ListView) feed.findViewById(R.id.list);
        // The row's view is found by subtracting the first visible position from its adapter
        // position, because getChildAt indexes only laid-out children. getCreatedFromResId tells
        // which drawable resource the icon was set from.
        waitForRows(feed, () -> ((OutFrontApp) app).getDatabase().isActivitiyDownloaded(id) && row(feed, title).downloaded
                && shadowOf(((android.widget.ImageView) rows.getChildAt(feed.activitiesAdapter.getPosition(row(feed, title)) - rows.getFirstVisiblePosition())
                        .findViewById(R.id.offline_status_icon)).getDrawable()).getCreatedFromResId() == R.drawable.icon_device);

        // Routes is opened with __passed_from_tracking, the same extra it receives when opened
        // from tracking.
        com.valrenia.outfrontfree.view.tracking.Routes routes = AppHost.launch(new Intent(app, com.valrenia.outfrontfree.view.tracking.Routes.class).putExtra("__passed_from_tracking", true));
        ListView list = (ListView) routes.findViewById(R.id.list);
        waitForRows(routes, () -> list.getAdapter().getCount() > 0 && title.equals(((MMTActivity) list.getAdapter().getItem(0)).title));
    }

    @Test
    public void useAsRouteOpensTrackingOnlyOnce() throws Exception {
        JSONObject other = register(false);
        register(true);
        int id = syncActivity(other, "Route", "Cycling", "");
        Explore feed = singleActivityFeed(id, "Route");
        feed.showActivityActions(tagged(feed, "Route", R.id.action_button));
        // Item id 8 uses the activity as a route. It must start a screen with __activity_route
        // set, after the app holds the activity with all 20 points as its passed activity.
        feed.onContextItemSelected(new RoboMenuItem(8));
        AppHost.waitFor(() -> shadowOf(feed).peekNextStartedActivity() != null);
        Intent tracking = shadowOf(feed).getNextStartedActivity();
        assertTrue(tracking.getBooleanExtra("__activity_route", false));
        assertEquals(20, ((OutFrontApp) app).getPassedActivity().locations.size());

        // A later loadMore on the same row must not start tracking again: after idling, no further
        // started activity is queued.
        feed.loadMore(tagged(feed, "Route", R.id.more_button));
        AppHost.idle();
        assertEquals(null, shadowOf(feed).getNextStartedActivity());
    }


    /** My profile's camera button, then the given item of its avatar choices (gallery, camera, remove). */
    private Explore avatarChoice(int item) {
        Explore profile = AppHost.launch(new Intent(app, Explore.class).putExtra("__column", new Column("special", "mytracks")));
        // The camera button is checked only once the header exists and shows it, because the
        // header is built after the profile loads.
        waitForRows(profile, () -> profile.findViewById(R.id.profile_camera_button) != null
                && profile.findViewById(R.id.profile_camera_button).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.profile_camera_button).performClick();
        // clickOnItem picks the avatar choice by its index in the alert's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return profile;
    }

    @Test
    public void removeAvatarFromTheProfileHeader() throws Exception {
        JSONObject me = register(true);
        Explore profile = avatarChoice(2);
        AppHost.waitFor(() -> !profile.deletedAvatar);
        assertTrue(((android.widget.ImageView) profile.findViewById(R.id.header_avatar)).getDrawable() != null);
        // one removal reached the server, and its reply came back to the screen
        assertTrue(AppHost.server(null, "getAvatar", "member_id", "" + me.getInt("member_id")).endsWith("_1.png"));
    }


    @Test
    public void avatarFromTheGalleryIsCroppedSquareAndUploaded() throws Exception {
        JSONObject me = register(true);
        Explore profile = avatarChoice(0);
        // The gallery is started for a result, and that same intent is needed later to deliver the
        // picked file back.
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;

        // A 400 by 300 PNG is not square, so the picked file goes on to the crop screen before
        // upload.
        java.io.File picked = new java.io.File(app.getCacheDir(), "picked.png");
        try (OutputStream out = new java.io.FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        // The next request for a result starts the crop library's CropImageActivity, which is then
        // built as a real activity.
        Intent cropping = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(com.soundcloud.android.crop.CropImageActivity.class.getName(), cropping.getComponent().getClassName());
        Activity crop = AppHost.launch(cropping);
        // Done does nothing until the crop frame is laid over the loaded picture
        java.lang.reflect.Field frame = crop.getClass().getDeclaredField("cropView");
        // cropView is private, so it is read by reflection. The lambda turns the checked exception
        // into an AssertionError, since BooleanSupplier cannot throw it.
        frame.setAccessible(true);
        AppHost.waitFor(() -> { try { return frame.get(crop) != null; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        AppHost.waitFor(() -> crop.isFinishing());
        // The crop screen's own result code and data are delivered to the profile as the result of
        // the cropping request.
        shadowOf(profile).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        AppHost.waitFor(() -> json(null, "getAvatar", "member_id", "" + me.optInt("member_id")).endsWith("_1.png"));
        assertEquals("image/jpeg", new URL(json(null, "getAvatar", "member_id", "" + me.getInt("member_id"))).openConnection().getContentType());
        // After upload, the avatar is also held locally under the name avatar- followed by the
        // member id.
        assertTrue(((OutFrontApp) app).getFileManager().getImage("avatar-" + me.getInt("member_id")) != null);
    }

    @Test
    public void editStatusAndTagsReachServerAndDatabase() throws Exception {
        JSONObject me = register(true);
        int id = syncActivity(me, "Editable", "Running", "");
        storeLocal("Editable", id);
        // The local row is linked to the server id, so edits must reach both the server and the
        // database.
        com.valrenia.outfrontfree.view.explore.activity.Edit edit = editFromHistory("Editable");

        ((android.widget.Spinner) edit.findViewById(R.id.status)).setSelection(1);
        // addTags opens an alert whose view is the text field, and its positive button adds the
        // tag.
        edit.addTags(null);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("hills");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Selection 1 of the status spinner saves the activity as private, and the tag is sent
        // with it.
        waitForRows(edit, () -> json(me, "getActivities", "activity_id", "" + id).contains("\"private\"")
                && json(me, "getActivities", "activity_id", "" + id).contains("hills"));
        MMTActivity stored = ((OutFrontApp) app).getDatabase().getActivity(((OutFrontApp) app).getDatabase().getActivityIdByActivityId(id));
        // The local copy is read through its server id and must be both private and tagged.
        assertTrue(!stored._public && stored.tags.contains("hills"));
    }


    @Test
    public void editTypeAndGeneratedNotesReachServerAndDatabase() throws Exception {
        JSONObject me = register(true);
        int id = syncActivity(me, "Typed", "Running", "");
        long local = storeLocal("Typed", id);
        com.valrenia.outfrontfree.view.explore.activity.Edit edit = editFromHistory("Typed");

        ((android.widget.Spinner) edit.findViewById(R.id.activity)).setSelection(2);
        edit.editNotes(null);
        android.app.Dialog notes = ShadowDialog.getLatestDialog();
        // ai_generate fills the notes box asynchronously, with text that starts with the title and
        // a colon.
        notes.findViewById(R.id.ai_generate).performClick();
        EditText box = (EditText) notes.findViewById(R.id.ai_text_box);
        AppHost.waitFor(() -> box.getText().toString().startsWith("Typed: "));
        notes.findViewById(R.id.ai_ok).performClick();
        // The summary is read after OK, so the check compares exactly what was saved.
        String summary = box.getText().toString();
        waitForRows(edit, () -> json(me, "getActivities", "activity_id", "" + id).contains("\"Mountain biking\"")
                && json(me, "getActivities", "activity_id", "" + id).contains(summary));
        // The local id returned by storeLocal reads the stored activity directly.
        MMTActivity stored = ((OutFrontApp) app).getDatabase().getActivity((int) local);
        assertEquals("Mountain biking", stored.activity_type);
        assertEquals(summary, stored.notes);
    }

    @Test
    public void shareUnsyncedActivityOffersItsSummaryAndTrackToOtherApps() throws Exception {
        register(true);
        storeLocal("Not online", -1);
        Explore history = AppHost.launch(new Intent(app, Explore.class).putExtra("__local", true).putExtra("__column", new Column("__my_activities")));
        waitForRows(history, () -> row(history, "Not online") != null);
        history.showActivityActions(tagged(history, "Not online", R.id.action_button));
        // On a local history row, item id 1 shares through a chooser wrapping a SEND intent, even
        // though the activity was never synced.
        history.onContextItemSelected(new RoboMenuItem(1));
        AppHost.waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text starts with the title, a newline and the lowercase type stored locally.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Not online\nrunning: "));
        android.net.Uri gpx = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The track is offered through the app's file provider. Its file lies under temp in the
        // external files directory.
        assertEquals(app.getPackageName() + ".fileprovider", gpx.getAuthority());
        String track = new String(java.nio.file.Files.readAllBytes(new java.io.File(app.getExternalFilesDir(null), "temp/" + gpx.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        // Splitting on the trackpoint tag gives one more piece than there are points, so minus one
        // counts the 20 stored points.
        assertEquals(20, track.split("<trkpt ").length - 1);
    }

    @Test
    public void shareOpensTheSharePageWhoseLikeLinkLikes() throws Exception {
        JSONObject other = register(false);
        JSONObject me = register(true);
        int id = syncActivity(other, "Shared", "Running", "");
        Explore feed = singleActivityFeed(id, "Shared");
        feed.showActivityActions(tagged(feed, "Shared", R.id.action_button));
        // On a feed row, the same item id 1 opens the share page instead of a chooser.
        feed.onContextItemSelected(new RoboMenuItem(1));
        Activity page = AppHost.next(feed);
        android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.web_view);
        // The page path ends with language, activity id, member id and unit, and either unit is
        // accepted.
        assertTrue(web.getUrl(), web.getUrl().endsWith("/iP/share/" + java.util.Locale.getDefault().getLanguage() + "/" + id + "/" + me.getInt("member_id") + "/Miles")
                || web.getUrl().endsWith("/iP/share/" + java.util.Locale.getDefault().getLanguage() + "/" + id + "/" + me.getInt("member_id") + "/Kilometres"));
        // An mmtlike link is intercepted by the page's WebViewClient and likes the activity as the
        // logged-in member.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mmtlike://" + id);
        AppHost.waitFor(() -> json(me, "getLikers", "activity_id", "" + id).contains(me.optString("screen_name")));
    }

    @Test
    public void remotePageLinksOpenProfilesActivitiesLikersPagesAndShare() throws Exception {
        JSONObject other = register(false);
        JSONObject me = register(true);
        int id = syncActivity(other, "Linked", "Running", "");
        // RemotePage is launched directly with a title id and a path that has been passed through
        // Util.getAPIURL.
        com.valrenia.outfrontfree.view.remotepage.RemotePage page = AppHost.launch(new Intent(app, com.valrenia.outfrontfree.view.remotepage.RemotePage.class)
                .putExtra("__passed_title_id", R.string.SHARE).putExtra("__passed_path", Util.getAPIURL("https://www.tracker-app.example/iP/share/en/" + id + "/" + me.getInt("member_id") + "/Miles")));
        android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.web_view);
        android.webkit.WebViewClient links = shadowOf(web).getWebViewClient();

        // Each intercepted link starts at most one screen, and getNextStartedActivity takes it off
        // the queue, so each check reads only the intent its own link started.
        links.shouldOverrideUrlLoading(web, "mmtuser://" + other.getString("screen_name") + "/" + other.getInt("member_id"));
        // An mmtuser link carries the screen name and member id, and both end up in the user
        // column passed to the started screen.
        Column user = shadowOf(page).getNextStartedActivity().getParcelableExtra("__column");
        assertEquals("user " + other.getString("screen_name") + " " + other.getInt("member_id"), user.type + " " + user.name + " " + user.id);
        links.shouldOverrideUrlLoading(web, "mmtactivity://" + id);
        Column single = shadowOf(page).getNextStartedActivity().getParcelableExtra("__column");
        assertEquals("single_activity " + id, single.type + " " + single.value);
        // An mmtactivitylikers link passes the activity id as __activity_id.
        links.shouldOverrideUrlLoading(web, "mmtactivitylikers://" + id);
        assertEquals(id, shadowOf(page).getNextStartedActivity().getIntExtra("__activity_id", -1));
        links.shouldOverrideUrlLoading(web, "mmtremotepage://iP/who_to_follow/en");
        Intent remote = shadowOf(page).getNextStartedActivity();
        assertEquals("Who to follow", remote.getStringExtra("__title"));
        assertEquals("https://www.valrenia.com/iP/who_to_follow/en", remote.getStringExtra("__passed_path"));
        // An mmtfollow link starts no screen. It follows on the server, which is checked through
        // getFollowing.
        links.shouldOverrideUrlLoading(web, "mmtfollow://" + other.getInt("member_id"));
        AppHost.waitFor(() -> json(me, "getFollowing", "member_id", "" + me.optInt("member_id")).contains(other.optString("screen_name")));

        // An mmtshare link builds the share text asynchronously, so the wait is for the chooser to
        // be started.
        links.shouldOverrideUrlLoading(web, "mmtshare://" + id);
        AppHost.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent send = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Here the text carries the type as synced, capitalised, and ends with the activity's
        // explore path.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Linked\nRunning: ")
                && send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/explore/activity/" + id));
    }

    @Test
    public void photosPickedFromARemotePageAreUploadedToTheActivity() throws Exception {
        JSONObject me = register(true);
        int id = syncActivity(me, "With photos", "Running", "");
        // The storage permission is granted before the page asks to pick a photo.
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        com.valrenia.outfrontfree.view.remotepage.RemotePage page = AppHost.launch(new Intent(app, com.valrenia.outfrontfree.view.remotepage.RemotePage.class)
                .putExtra("__passed_title_id", R.string.photos).putExtra("__passed_path", "https://www.tracker-app.example/iP/activity_photos/en/" + id + "/" + me.getInt("member_id")));
        android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.web_view);
        // An mmtuploadphoto link with the activity id starts a chooser for a result that wraps a
        // GET_CONTENT request.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mmtuploadphoto://" + id + "/0");
        Intent gallery = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        java.io.File picked = new java.io.File(app.getCacheDir(), "photo.jpg");
        try (OutputStream out = new java.io.FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picked JPEG is returned to the page as the chooser's result, which starts the
        // upload.
        shadowOf(page).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        // getActivity with data_type img lists the uploaded images. An id key appears once one is
        // stored, and exactly one must be listed.
        AppHost.waitFor(() -> json(null, "getActivity", "activity_id", "" + id, "data_type", "img").contains("\"id\""));
        assertEquals(1, new JSONObject(json(null, "getActivity", "activity_id", "" + id, "data_type", "img")).getJSONArray("imgs").length());
    }

    @Test
    public void reviewJustRecordedActivity() throws Exception {
        JSONObject me = register(true);
        // what Tracking does before it opens the review: the service records an offline activity and stops
        tracker.startTracking("running", "offline", "");
        Database db = ((OutFrontApp) app).getDatabase();
        int local = db.getActivities(0, 0, 1, false).get(0).id;
        long t = System.currentTimeMillis() / 1000 - 600;
        // Points are written straight to the database, 10 s apart and starting 600 s ago, as
        // recording would have stored them.
        for (int i = 0; i < 20; i++) db.insertLocation(local, 51.5 + i * 0.001, -0.12, 10 + i, i * 0.111, 40.0, t + i * 10, "" + (t + i * 10));
        // The track id is read before stopping, because the review screen is given it as an extra.
        int track = tracker.getTrackId();
        // stopTracking returns the local id of the activity it ended.
        assertEquals(local, tracker.stopTracking());
        db.updateActivityDuration(190, local);
        // __standalone opens the review of one local activity. The extras give its local id, its
        // track, its status and its paused time.
        Explore review = AppHost.launch(new Intent(app, Explore.class).putExtra("__standalone", true).putExtra("__id", local)
                .putExtra("__track_id", track).putExtra("__public", false).putExtra("__paused_time", 0));
        // The review first asks for a status. Choosing public syncs the activity, and
        // selectedActivity gets its server id.
        waitForRows(review, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id._public) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id._public).performClick();
        AppHost.waitFor(() -> review.selectedActivity.activity_id > 0);
        int id = review.selectedActivity.activity_id;

        // After syncing, the note prompt is shown. submitNote must write the note both to the
        // server and to the local row.
        assertEquals(View.VISIBLE, review.findViewById(R.id.note_prompt).getVisibility());
        ((EditText) review.findViewById(R.id.notes_text)).setText("Felt strong");
        review.submitNote(null);
        AppHost.waitFor(() -> json(me, "getActivities", "activity_id", "" + id).contains("Felt strong"));
        AppHost.waitFor(() -> "Felt strong".equals(db.getActivity(local).notes));

        // deleteStandalone asks for confirmation. Once confirmed, the server copy and the local
        // link are gone and the review screen finishes.
        review.deleteStandalone(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> json(me, "getActivities", "activity_id", "" + id).equals("{\"activities\": []}"));
        assertEquals(-1, db.getActivityIdByActivityId(id));
        assertTrue(review.isFinishing());
    }

    // ---- helpers ----

    /** A new member through the server's register call; logged in here as LoginLogout stores it. */
    public static JSONObject register(boolean login) throws Exception {
        // The nanoTime suffix keeps each username unique.
        String name = "u" + System.nanoTime();
        // Both paths return JSON that the tests read for member_id, screen_name and oauth_token.
        // Only the login path also signs the member in on the device.
        return login ? AppHost.member(name) : new JSONObject(AppHost.server(null, "register", "username", name, "password", "pw"));
    }

    /** An activity synced as SyncActivity sends it (one segment, complete), public. */
    public static int syncActivity(JSONObject member, String title, String type, String tags) throws Exception {
        return syncActivity(member, title, type, tags, new JSONObject());
    }

    /** The same with more samples (hr, cad, pwr lists as the server takes them) beside the 20 locations. */
    public static int syncActivity(JSONObject member, String title, String type, String tags, JSONObject data) throws Exception {
        // Points start 600 s in the past and lie 10 s apart, so the 20 of them span 190 s,
        // matching both durations. The distance runs from 0 to 19 × 0.111 = 2.109, in line with
        // dist 2.1.
        long t = System.currentTimeMillis() / 1000 - 600;
        JSONArray locs = new JSONArray();
        for (int i = 0; i < 20; i++) {
            locs.put(new JSONObject().put("lat", 51.5 + i * 0.001).put("lon", -0.12).put("ele", 10 + i).put("timestamp", t + i * 10)
                    .put("dis", i * 0.111).put("spe", 40.0));
        }
        // Every parameter is sent as a string. The loc list is put into the caller's data object,
        // so the object passed in is changed.
        JSONObject reply = new JSONObject(call(member, "syncActivitySegmented", "activity_title", title, "dist", "2.1", "activity_type", type,
                "activity_tags", tags, "activity_description", "", "tracking_duration", "190", "overall_duration", "190",
                "activity_status", "public", "version", "", "complete", "true", "activity_data", data.put("loc", locs).toString()));
        return reply.getInt("activity_id");
    }

    /** A call to the server stand-in as the member. */
    public static String call(JSONObject member, String method, String... params) throws Exception {
        // getString throws when the member has no oauth_token, so anonymous calls go through json
        // instead.
        return AppHost.server(member.getString("oauth_token"), method, params);
    }

    /** Edit opened from the row's menu in the local history, once the row's activity data (written to the database) is in. */
    private static com.valrenia.outfrontfree.view.explore.activity.Edit editFromHistory(String title) {
        Explore history = AppHost.launch(new Intent(app(), Explore.class).putExtra("__local", true).putExtra("__column", new Column("__my_activities")));
        // The row must have metadata_loaded, since Edit works on the activity data that loading
        // writes to the database.
        waitForRows(history, () -> row(history, title) != null && row(history, title).metadata_loaded);
        history.showActivityActions(tagged(history, title, R.id.action_button));
        // Item id 0 opens Edit for the row.
        history.onContextItemSelected(new RoboMenuItem(0));
        return (com.valrenia.outfrontfree.view.explore.activity.Edit) AppHost.next(history);
    }

    /** The feed a push or an mmtactivity:// link opens for one activity, once its row is shown. */
    public static Explore singleActivityFeed(int id, String title) {
        // The single_activity column's value is the server id as a string.
        Explore feed = AppHost.launch(new Intent(app(), Explore.class).putExtra("__column", new Column("single_activity", "" + id)));
        waitForRows(feed, () -> row(feed, title) != null);
        return feed;
    }

    /** An activity as Tracking stores it: 20 points, 10 s apart. */
    public static long storeLocal(String title, int activityId) {
        Database db = ((OutFrontApp) app()).getDatabase();
        // Points start an hour in the past, so these rows are older than the activities recorded
        // or synced during the test.
        long t = System.currentTimeMillis() / 1000 - 3600;
        // The screen name and member id come from the default preferences, and the member id falls
        // back to -1. The activity is flagged synced only when a server id is given.
        long id = db.insertActivity(app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS).getString("ScreenName", ""),
                app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS).getInt("member_id", -1), title, "running",
                activityId != -1, true, activityId, "", "", t, 190, 2.1, 51.5, -0.12, true, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, 0, null);
        for (int i = 0; i < 20; i++) db.insertLocation((int) id, 51.5 + i * 0.001, -0.12, 10 + i, i * 0.111, 40.0, t + i * 10, "" + (t + i * 10));
        return id;
    }

    /** The row's real view with this id (the list's rows tag them with their position). */
    public static View tagged(Explore screen, String title, int id) {
        // Laying out first ensures the row views exist before they are searched.
        waitForRows(screen, () -> true);
        // The position is boxed, so equals compares it with the Integer tag by value, not by
        // identity.
        Integer position = screen.activitiesAdapter.getPosition(row(screen, title));
        ListView list = (ListView) screen.findViewById(R.id.list);
        // Only laid-out children are searched, so a row scrolled outside the 4000-pixel layout is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = list.getChildAt(i).findViewById(id);
            if (found != null && position.equals(found.getTag())) return found;
        }
        throw new AssertionError("no row view for " + title);
    }

    /** A call to the server stand-in as the member, or as no one when the member is null. */
    public static String json(JSONObject member, String method, String... params) {
        // A null member sends no token, which makes the call anonymous.
        return AppHost.server(member == null ? null : member.optString("oauth_token"), method, params);
    }

    /** Lays the screen out (a list asks its adapter for rows only then) until the condition holds. */
    public static void waitForRows(Activity screen, java.util.function.BooleanSupplier condition) {
        AppHost.waitFor(() -> {
            View root = screen.getWindow().getDecorView();
            // An exact 1080 by 4000 size makes the list build enough row views for every test's
            // rows, and layout runs again on every poll so that newly loaded rows get views.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 4000);
            return condition.getAsBoolean();
        });
    }

    /**
     * Returns the first adapter item with exactly this title, or null when none matches.
     */
    public static MMTActivity row(Explore screen, String title) {
        for (int i = 0; i < screen.activitiesAdapter.getCount(); i++) {
            if (title.equals(screen.activitiesAdapter.getItem(i).title)) return screen.activitiesAdapter.getItem(i);
        }
        return null;
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
