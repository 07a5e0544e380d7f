/*
 * Logs in and out from the account row of the user details section of Settings. The login screen
 * is started for a result, the member is created by a separate sign-up screen, and the stored
 * preferences are cleared before logging in so that only the login itself can have written the
 * name. The result is then fed back to the section by hand, and the row, preferences and stats
 * flag are checked after each step.
 */
package com.valrenia.outfrontfree.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrenia.outfrontfree.AppHost;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.oauth.LoginLogout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logging in and out from Settings' user details. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSectionTest {

    /** The account row of the user details section, as the list draws it now. */
    private static View accountRow(SettingsSection section) {
        // Each row is built fresh with a null convertView, so its text reflects the current state
        // rather than a reused view.
        ListView list = section.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The account row is recognised by holding a logged_in view, not by its position.
            if (row.findViewById(R.id.logged_in) != null) return row;
        }
        throw new AssertionError("no account row");
    }

    @Test
    public void logInAndOutFromUserDetails() {
        OutFrontApp app = (OutFrontApp) RuntimeEnvironment.getApplication();
        // The same preferences file the app writes, opened in multi-process mode so later reads
        // see its writes.
        SharedPreferences prefs = app.getSharedPreferences("com.valrenia.outfrontfree_preferences", Context.MODE_MULTI_PROCESS);
        AppHost.startService();
        SettingsSection section = AppHost.launch(new Intent(app, SettingsSection.class).putExtra("__settings_section", 0));
        assertEquals(app.getString(R.string.logged_out), ((TextView) accountRow(section).findViewById(R.id.logged_in)).getText().toString());

        section.loginOut(accountRow(section).findViewById(R.id.button));
        AppHost.idle();
        // The request is only peeked, so it stays queued and AppHost.next can still return the
        // login screen; the intent is kept for receiveResult.
        Intent request = shadowOf(section).peekNextStartedActivityForResult().intent;
        LoginLogout login = (LoginLogout) AppHost.next(section);
        String name = "s" + System.nanoTime();
        // a member signs up first; the login screen then logs in with the same name and password
        LoginLogout signUp = AppHost.launch(new Intent(app, LoginLogout.class).putExtra("__register", true));
        ((EditText) signUp.findViewById(R.id.login_user_name)).setText(name);
        ((EditText) signUp.findViewById(R.id.login_password)).setText("pw");
        signUp.findViewById(R.id.login_button).performClick();
        AppHost.waitFor(signUp::isFinishing);
        // Clearing the preferences removes whatever the sign-up stored, so the ScreenName asserted
        // below must come from the login.
        prefs.edit().clear().commit();

        ((EditText) login.findViewById(R.id.login_user_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText("pw");
        login.findViewById(R.id.login_button).performClick();
        AppHost.waitFor(login::isFinishing);
        // The shadow does not deliver results on its own, so the login's result code is passed
        // back to the section.
        shadowOf(section).receiveResult(request, shadowOf(login).getResultCode(), null);
        AppHost.idle();
        assertEquals(name, prefs.getString("ScreenName", null));
        assertEquals(app.getString(R.string.logged_in_as) + " " + name,
                ((TextView) accountRow(section).findViewById(R.id.logged_in)).getText().toString());

        // The stats flag is set first so that its being false afterwards shows logging out
        // invalidates it.
        app.setStatsValid();
        section.loginOut(accountRow(section).findViewById(R.id.button));
        // Logging out clears the screen name, member id and token at once, without a dialog or any
        // further idle.
        assertNull(prefs.getString("ScreenName", null));
        assertEquals(-1, prefs.getInt("member_id", -1));
        assertNull(prefs.getString("oauth_token", null));
        assertFalse(app.areStatsValid());
        assertEquals(app.getString(R.string.logged_out), ((TextView) accountRow(section).findViewById(R.id.logged_in)).getText().toString());
    }
}
