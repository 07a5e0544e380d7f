/*
 * Ties this device's Parse installation to the logged-in member, and handles the notification
 * permission that Android 13 added. Callers check hasPermission and ask with requestPermission.
 * registerAPID copies member_id from the default preferences onto the installation, and
 * unregisterAPID removes it. Both go through getInstallation, which initialises Parse once per
 * process before it fetches the installation, so callers need no separate setup call.
 */
package com.valrenia.outfrontfree.model.push_manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.valrenia.outfrontfree.OutFrontApp;

/**
 * Registers this device for pushes. Pushes arrive through Parse (PushNotificationReceiver), and
 * the installation carries the member_id so the server can address the member's devices. The
 * Parse application id and client key come from the manifest's com.parse.APPLICATION_ID and
 * com.parse.CLIENT_KEY meta-data.
 */
public class PushManager {

    /**
     * Dashboard.onRequestPermissionsResult registers again only for this request code.
     */
    public static final int PERMISSION_REQUEST = 99999;

    /**
     * Parse may be initialised only once per process.
     */
    private static boolean parse_initialized = false;

    /**
     * The application Context, used to initialise Parse and to read the default preferences file.
     */
    OutFrontApp app;

    public PushManager(OutFrontApp app) {
        this.app = app;
    }

    /**
     * Notifications need the runtime permission from Android 13 on.
     */
    public boolean hasPermission(Context context) {
        // Below API 33 notifications need no runtime grant, so the check always passes there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(Activity activity) {
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
    }

    /**
     * Saves the installation with the logged-in member (-1 when logged out).
     */
    public void registerAPID() {
        ParseInstallation installation = getInstallation();
        // The id comes from the "<package>_preferences" file. With no member_id stored there, the
        // installation gets -1 instead of dropping the key.
        installation.put("member_id", app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS).getInt("member_id", -1));
        // The save runs asynchronously: both methods return before the server has the new value,
        // and errors are not reported here.
        installation.saveInBackground();
    }

    /**
     * Detaches the installation from the member, so no more pushes are addressed to this device.
     */
    public void unregisterAPID() {
        ParseInstallation installation = getInstallation();
        installation.remove("member_id");
        installation.saveInBackground();
    }

    private ParseInstallation getInstallation() {
        // Locking on the class stops two threads from both reading false and initialising Parse
        // twice.
        synchronized (PushManager.class) {
            if (!parse_initialized) {
                Parse.initialize(app);
                parse_initialized = true;
            }
        }
        return ParseInstallation.getCurrentInstallation();
    }
}
