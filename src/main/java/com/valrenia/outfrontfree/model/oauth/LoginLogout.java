/*
 * Runs the login or sign-up form. login() starts it for result, onCreate registers a receiver for
 * API call broadcasts, and onStart binds the background service. submit() then queues the
 * credentials on that service. callReturned fetches the reply text by id, stores the OAuth
 * credentials and screen name, clears the cached stats and finishes with RESULT_OK, while logout()
 * removes the same four keys. submit works only after the service connects and before onStop,
 * because outfrontBackgroundService is null outside that window.
 */
package com.valrenia.outfrontfree.model.oauth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The login screen (or, with "__register", the sign-up screen). A successful reply stores the
 * member's OAuth token, secret, member_id and ScreenName, which every signed API call and every
 * "logged in" check read, and the screen closes with RESULT_OK.
 */
public class LoginLogout extends ActivityWithTransitions implements APIRequester {

    /**
     * Read once from the intent in onCreate; it chooses both the button label and the URL returned
     * by getURL.
     */
    boolean register;
    APIRequestReturnedReceiver apiRequestReturnedReceiver;

    /**
     * Records that bindService was called, so onStop unbinds only what was bound.
     */
    private boolean outfrontBackgroundServiceBound = false;
    private IOutFrontBackgroundService outfrontBackgroundService;

    /**
     * Opens the login (register false) or sign-up (register true) screen for result. The start is
     * posted to the UI thread because the Dashboard's JavaScript bridge calls this on its own thread.
     */
    public static void login(final Activity activity, final int requestCode, boolean register) {
        final Intent intent = new Intent(activity, LoginLogout.class);
        intent.putExtra("__register", register);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * Forgets the member. commit() so that callers reading ScreenName straight afterwards see it gone.
     */
    public static void logout(Activity activity) {
        // getPackageName() + "_preferences" is the default shared-preferences file name, the same
        // file callReturned writes.
        SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS).edit();
        editor.remove("member_id");
        editor.remove("ScreenName");
        editor.remove("oauth_token");
        editor.remove("oauth_token_secret");
        editor.commit();

        // The cached stats belong to the member who has just gone.
        ((OutFrontApp) activity.getApplication()).invalidateStats();
    }

    private ServiceConnection outfrontBackgroundServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            outfrontBackgroundService = IOutFrontBackgroundService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            outfrontBackgroundService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra defaults to false, the login form.
        register = getIntent().getBooleanExtra("__register", false);

        setContentView(R.layout.login);
        ((Button) findViewById(R.id.login_button)).setText(register ? R.string.login_sign_up : R.string.login_log_in);

        apiRequestReturnedReceiver = new APIRequestReturnedReceiver();
        apiRequestReturnedReceiver.registerRequester(this);

        // Only these three API broadcasts reach this screen's receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valrenia.outfrontfree.apicall.returned");
        filter.addAction("com.valrenia.outfrontfree.apicall.failed");
        filter.addAction("com.valrenia.outfrontfree.apicall.unauthorised");

        // The three-argument registerReceiver exists from API 26; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(apiRequestReturnedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(apiRequestReturnedReceiver, filter);
        }
    }

    @Override
    public void onStart() {
        // Bound in onStart and unbound in onStop, so the service is reachable only while the
        // screen is visible; BIND_AUTO_CREATE starts it if it is not running.
        Intent intent = new Intent(this, OutFrontBackgroundService.class);
        bindService(intent, outfrontBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
        // Set straight after bindService without waiting for onServiceConnected, so
        // outfrontBackgroundService may still be null here.
        outfrontBackgroundServiceBound = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        if (outfrontBackgroundServiceBound) {
            unbindService(outfrontBackgroundServiceConnection);
            outfrontBackgroundServiceBound = false;
            // Cleared by hand because onServiceDisconnected is not called for a normal unbind.
            outfrontBackgroundService = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removes the requester and receiver registered in onCreate, keeping the two calls paired.
        apiRequestReturnedReceiver.unregisterRequester(this);
        unregisterReceiver(apiRequestReturnedReceiver);
        super.onDestroy();
    }

    /**
     * The button: sends the user name and password to the login or register call.
     */
    public void submit(View view) {
        // Only the name is trimmed; a password with leading or trailing spaces is sent exactly as
        // typed.
        String username = ((EditText) findViewById(R.id.login_user_name)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.login_password)).getText().toString();

        if (username.length() == 0 || password.length() == 0) {
            showMessage(getResources().getString(R.string.login_missing_fields));
            return;
        }

        // keys and values are parallel lists: the value at each index belongs to the key at the
        // same index.
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("username");
        keys.add("password");
        ArrayList<String> values = new ArrayList<String>();
        values.add(username);
        values.add(password);

        try {
            // The call is only queued; its outcome arrives later as a broadcast to the receiver,
            // matched by the request id.
            outfrontBackgroundService.addAPIRequest(getAPIRequestId(), getURL(), keys, values, 2);
        } catch (Exception e) {
            // Also reached while the service is not connected yet.
            e.printStackTrace();
            showMessage(getResources().getString(R.string.login_failed));
        }
    }

    String getURL() {
        // Util.getAPIURL receives the full register or login address before it is used.
        return Util.getAPIURL(register ? "https://www.valrenia.com/api2/register" : "https://www.valrenia.com/api2/login");
    }

    void showMessage(String message) {
        ((TextView) findViewById(R.id.login_message)).setText(message);
    }

    public String getAPIRequestId() {
        // Unless a superclass overrides toString, this is the class name with the identity hash,
        // distinct for each open screen, so replies meant for another screen are not taken.
        return this.toString();
    }

    /**
     * The reply is {"oauth_token","oauth_token_secret","member_id","screen_name"} when the member
     * is known (or has just been created), or {"error": message}.
     */
    public void callReturned(String url, String replyId) {
        try {
            // The reply text is fetched from the service by id; a non-JSON reply or a missing key
            // throws and lands in the catch below.
            JSONObject reply = new JSONObject(outfrontBackgroundService.getAPIRequestReply(replyId));

            // An error reply leaves stored credentials untouched and keeps the form open for
            // another try.
            if (reply.has("error")) {
                showMessage(reply.getString("error"));
                return;
            }

            // commit() returns only after the file is written, so the new credentials are stored
            // before the screen finishes.
            SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS).edit();
            editor.putString("oauth_token", reply.getString("oauth_token"));
            editor.putString("oauth_token_secret", reply.getString("oauth_token_secret"));
            // getInt throws if member_id is not a number; commit has not run yet, so nothing is
            // saved.
            editor.putInt("member_id", reply.getInt("member_id"));
            editor.putString("ScreenName", reply.getString("screen_name"));
            editor.commit();

            ((OutFrontApp) getApplication()).invalidateStats();

            // The caller's onActivityResult sees RESULT_OK only on this path; closing the screen
            // any other way leaves the default, RESULT_CANCELED.
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(getResources().getString(R.string.login_failed));
        }
    }

    /**
     * A failed call and an unauthorised one show the same generic message, and the form stays
     * open.
     */
    public void callFailed(String url) {
        showMessage(getResources().getString(R.string.login_failed));
    }

    public void callUnauthorised(String url) {
        showMessage(getResources().getString(R.string.login_failed));
    }
}
