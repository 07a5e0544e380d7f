package com.valrenia.outfrontfree.view.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.valrenia.outfrontfree.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Dashboard registers for pushes: without the notification permission it asks for it first. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Test
    public void withoutThePermissionTheDashboardAsksForIt() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.startService();
        Dashboard dashboard = AppHost.launch(new Intent(app, Dashboard.class));
        assertEquals(99999, shadowOf(dashboard).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(dashboard).getLastRequestedPermission().requestedPermissions[0]);
    }
}
