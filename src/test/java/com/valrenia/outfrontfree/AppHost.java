package com.valrenia.outfrontfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.FileProvider;

import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.component.slidingmenu.MMTSlidingMenu;
import com.valrenia.outfrontfree.view.dashboard.Dashboard;
import com.valrenia.outfrontfree.view.notifications.Notifications;
import com.valrenia.outfrontfree.view.tracking.Tracking;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part that Robolectric leaves out: it creates the service that OutFrontApp starts,
 * hands its binder to every bindService, builds the activities the app starts, and lets the
 * main looper run while the app's worker threads and the server stand-in answer.
 */
public final class AppHost {
    static {
        // As on Android, URLConnection.getContent() gives the stream of a reply whatever its type
        // (the desktop JVM would turn images into AWT image sources).
        try {
            // The factory can be set only once per JVM; a later class in the same JVM gets an
            // Error, which the catch drops because the handler already in place does the same
            // thing.
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySetInThisJvm) {
        }
    }

    private AppHost() {
    }

    public static OutFrontBackgroundService startService() {
        // each test is a new process on a device: the screens' shared API receivers of an earlier
        // test (which still hold that test's screens) and FileProvider's folders of its files
        // are not carried over
        try {
            // Nulling each static field drops the receiver, and the screens it holds, left by an
            // earlier test.
            for (Class<?> screen : new Class<?>[] {Dashboard.class, MMTSlidingMenu.class, Notifications.class, Tracking.class}) {
                Field receiver = screen.getDeclaredField("apiRequestReturnedReceiver");
                receiver.setAccessible(true);
                receiver.set(null, null);
            }
            // Clearing this static map drops the path roots built for an earlier test's files.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field means the reflection no longer matches these classes, so the test
            // stops here.
            throw new AssertionError(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate; only its binder is used after that.
        ServiceController<OutFrontBackgroundService> controller = Robolectric.buildService(OutFrontBackgroundService.class).create();
        Intent intent = new Intent(app, OutFrontBackgroundService.class);
        // Robolectric hands this binder to bindService calls naming the service component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OutFrontBackgroundService.class), controller.get().onBind(intent));
        return controller.get();
    }

    /** Builds the activity that the given one started last, as Android would. */
    public static Activity next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each start is built at most
        // once; null when nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : launch(intent);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            // The class comes from the intent's component, so the intent must be explicit.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // the launched screen tops the app's task, as ActivityManager reports it on a device
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = intent.getComponent();
            Application app = RuntimeEnvironment.getApplication();
            // Replaces the task list with this single entry, so code asking for running tasks sees
            // the launched screen on top.
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
            // setup() takes the activity through create, start and resume before the looper is
            // drained.
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's calls go over real sockets). */
    public static void waitFor(BooleanSupplier condition) {
        // Twenty seconds of wall-clock time, since the wait is for real threads and sockets.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle();
            // SystemClock.sleep moves Robolectric's clock forward so delayed main-looper messages
            // come due; Thread.sleep gives the real threads time to finish.
            SystemClock.sleep(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last drain runs anything posted when the condition turned true.
        idle();
    }

    /**
     * A call straight to the server stand-in, as another client of the member makes it: the params
     * are name, value pairs sent as a form, the token (if not null) goes in the OAuth header; the reply's text.
     */
    public static String server(String token, String method, String... params) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Util.getAPIURL("https://www.tracker-app.example/api2/" + method)).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            if (token != null) c.setRequestProperty("Authorization", "OAuth oauth_token=\"" + token + "\"");
            StringBuilder body = new StringBuilder();
            // params must have an even length: names at even indices with their values right
            // after; only the values are URL-encoded.
            for (int i = 0; i < params.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // An error status makes getInputStream throw, which ends as an AssertionError.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A new member (password "pw") through the server's register call, logged in here as LoginLogout stores it. */
    public static JSONObject member(String name) {
        try {
            JSONObject m = new JSONObject(server(null, "register", "username", name, "password", "pw"));
            Application app = RuntimeEnvironment.getApplication();
            // The same default preferences file the app reads; commit returns only after the
            // values are written.
            app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS).edit()
                    .putString("oauth_token", m.getString("oauth_token")).putString("oauth_token_secret", m.getString("oauth_token_secret"))
                    .putInt("member_id", m.getInt("member_id")).putString("ScreenName", m.getString("screen_name")).commit();
            return m;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
