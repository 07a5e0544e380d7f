/*
 * Checks the three ways a queued API request can end. Each test gets the background service's
 * binder through AppHost.startService, registers a receiver for the returned, failed and
 * unauthorised broadcasts with this test as its requester, queues one request and runs the main
 * looper until a callback sets event. The callbacks record which path fired and for which URL; on
 * success the reply text is also fetched from the service.
 */
package com.valrenia.outfrontfree.model.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.IntentFilter;

import com.valrenia.outfrontfree.AppHost;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A request goes through the service's queue to the server stand-in and back to its requester. */
@RunWith(RobolectricTestRunner.class)
public class APIRequestPathTest implements APIRequester {
    private IOutFrontBackgroundService service;
    private String event;
    private String reply;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Stub.asInterface wraps the binder so the calls below go through the service's AIDL
        // interface.
        service = IOutFrontBackgroundService.Stub.asInterface(AppHost.startService().onBind(null));
        APIRequestReturnedReceiver receiver = new APIRequestReturnedReceiver();
        receiver.registerRequester(this);
        IntentFilter filter = new IntentFilter("com.valrenia.outfrontfree.apicall.returned");
        filter.addAction("com.valrenia.outfrontfree.apicall.failed");
        filter.addAction("com.valrenia.outfrontfree.apicall.unauthorised");
        // Registered for all three actions so that whichever path the request takes, a callback
        // sets event.
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void replyReachesTheRequester() throws Exception {
        String url = Util.getAPIURL("https://www.service.example/api2/getTime");
        service.addAPIRequest(getAPIRequestId(), url, null, null, 0);
        AppHost.waitFor(() -> event != null);
        assertEquals("returned " + url, event);
        long time = new JSONObject(reply).getLong("time");
        // The server's time is in seconds; a minute's margin allows for slow runs.
        assertTrue(Math.abs(time - System.currentTimeMillis() / 1000) < 60);
    }

    @Test
    public void unknownTokenReachesTheUnauthorisedPath() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.valrenia.outfrontfree_preferences", Context.MODE_MULTI_PROCESS)
                .edit().putString("oauth_token", "not-a-token").putString("oauth_token_secret", "x").commit();
        String url = Util.getAPIURL("https://www.service.example/api2/checkUser");
        service.addAPIRequest(getAPIRequestId(), url, null, null, 0);
        AppHost.waitFor(() -> event != null);
        assertEquals("unauthorised " + url, event);
    }

    @Test
    public void unreachableServerReachesCallFailed() throws Exception {
        // The .invalid top-level domain is reserved and never resolves, so the request cannot
        // reach any server.
        service.addAPIRequest(getAPIRequestId(), "https://unknown.invalid/api2/getTime", null, null, 0);
        AppHost.waitFor(() -> event != null);
        assertEquals("failed https://unknown.invalid/api2/getTime", event);
    }

    @Override
    public String getAPIRequestId() {
        return "APIRequestPathTest";
    }

    @Override
    public void callReturned(String url, String replyId) {
        event = "returned " + url;
        try {
            // The callback gets only an id; the reply text is fetched from the service with it.
            reply = service.getAPIRequestReply(replyId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void callFailed(String url) {
        event = "failed " + url;
    }

    @Override
    public void callUnauthorised(String url) {
        event = "unauthorised " + url;
    }
}
