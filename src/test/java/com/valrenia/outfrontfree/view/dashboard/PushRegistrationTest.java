/*
 * Launching Dashboard without POST_NOTIFICATIONS must request that permission with request code
 * 99999. Once the permission is granted and the result delivered, the test waits until the current
 * Parse installation has an object id.
 */
package com.valrenia.outfrontfree.view.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.parse.ParseInstallation;

import com.valrenia.outfrontfree.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Dashboard registers for pushes: without the notification permission it asks for it first, and registers once granted. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Test
    public void withoutThePermissionTheDashboardAsksForItThenRegisters() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.startService();
        Dashboard dashboard = AppHost.launch(new Intent(app, Dashboard.class));
        assertEquals(99999, shadowOf(dashboard).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(dashboard).getLastRequestedPermission().requestedPermissions[0]);

        // Granted in the shadow app before the result is delivered by hand, so the app's
        // permission state matches the result array.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        dashboard.onRequestPermissionsResult(99999, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Registration completes in the background, so the test polls until the installation has
        // an object id.
        AppHost.waitFor(() -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
    }
}
