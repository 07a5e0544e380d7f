/*
 * Fetches the members who liked one activity and hands them to the Likers screen as Member
 * objects. It uses the same cycle as FollowerFollowingLoader: register a receiver for the API
 * returned and failed actions, enroll with it, queue the request under getAPIRequestId, and parse
 * the reply when it comes back.
 */
package com.valrenia.outfrontfree.model.member.loader;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteException;

import com.valrenia.outfrontfree.model.member.Member;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.explore.Likers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikersLoader implements APIRequester {

    APIRequestReturnedReceiver apiRequestReturnedReceiver;

    Likers likers;
    boolean running;
    Thread thread;
    IOutFrontBackgroundService outfrontBackgroundService;

    int activity_id;

    @Override
    public String getAPIRequestId() {
        return this.toString();
    }

    public void unRegister() {

        apiRequestReturnedReceiver.unregisterRequester(this);
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is already
            // unregistered. The exception is swallowed, so repeat calls do no harm.
            likers.unregisterReceiver(apiRequestReturnedReceiver);
        } catch (Exception e) {
        }
    }


    public LikersLoader(Likers likers, int activity_id, IOutFrontBackgroundService outfrontBackgroundService) {
        this.outfrontBackgroundService = outfrontBackgroundService;
        apiRequestReturnedReceiver = new APIRequestReturnedReceiver();
        apiRequestReturnedReceiver.registerRequester(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valrenia.outfrontfree.apicall.returned");
        intentFilter.addAction("com.valrenia.outfrontfree.apicall.failed");

        // Before API 26 no flags overload exists. From API 26 on, RECEIVER_NOT_EXPORTED stops
        // other apps from sending these actions to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            likers.registerReceiver(apiRequestReturnedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            likers.registerReceiver(apiRequestReturnedReceiver, intentFilter);
        }
        // The field is set after registration but before the request is queued, so the callbacks
        // that use it find it assigned.
        this.likers = likers;
        ArrayList<String> field_names = new ArrayList<>();
        ArrayList<String> params = new ArrayList<>();

        field_names.add("activity_id");
        params.add("" + activity_id);

        try {
            outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.routeshare.example/api2/getLikers"), field_names, params, 6);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void callReturned(String request_id, String reply_id) {
        String reply = null;
        try {
            reply = outfrontBackgroundService.getAPIRequestReply(reply_id);
        } catch (Exception e) {
            // If the reply cannot be fetched, the method ends quietly: Likers gets neither
            // likersLoaded nor likersLoadFailed.
            e.printStackTrace();
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(reply);
            ArrayList<Member> members = new ArrayList<>();
            JSONArray jsonArray;

            // These keys differ from the follower endpoint: the list is under likers, the name
            // under member, and the picture under avatar_url. A JSON null avatar_url becomes a
            // null URL.
            jsonArray = (JSONArray) jsonObject.get("likers");


            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject row = (JSONObject) jsonArray.get(i);
                int member_id = row.getInt("member_id");
                // A non-string member value makes this cast throw ClassCastException, which the
                // JSONException handler does not catch.
                String screen_name = (String) row.get("member");
                String avatar_url = row.isNull("avatar_url") ? null : row.getString("avatar_url");
                Member member = new Member(screen_name, avatar_url, member_id);
                members.add(member);
            }
            likers.likersLoaded(members);


        } catch (
                JSONException e) {
            e.printStackTrace();
            // Malformed JSON, a missing key or a non-numeric member_id ends up here and reaches
            // Likers as an ordinary load failure.
            callFailed(request_id);
        }
    }

    @Override
    public void callFailed(String request_id) {
        likers.likersLoadFailed();
    }

    /**
     * Ignored, so neither a result nor a failure reaches Likers.
     */
    @Override
    public void callUnauthorised(String request_id) {
    }

}
