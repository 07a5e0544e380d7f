/*
 * Fetches one member's followers, or the members they follow, depending on the followers flag, and
 * delivers them to Explore as Member objects. The constructor registers a broadcast receiver for
 * the API returned and failed actions and enrolls this loader with it. It then queues the request
 * on the background service under getAPIRequestId. Results come back through the APIRequester
 * methods, and callReturned pulls the reply text from the service by reply id. unRegister undoes
 * both registrations.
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
import com.valrenia.outfrontfree.view.explore.Explore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowerFollowingLoader implements APIRequester {

    APIRequestReturnedReceiver apiRequestReturnedReceiver;

    Explore explore;
    boolean running;
    Thread thread;
    IOutFrontBackgroundService outfrontBackgroundService;
    int member_id;
    boolean followers;

    @Override
    public String getAPIRequestId() {
        // Object.toString gives the class name with an identity hash, so the id belongs to this
        // instance and is the same on every call.
        return this.toString();
    }

    public void unRegister() {
        apiRequestReturnedReceiver.unregisterRequester(this);
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The exception is swallowed here, so unRegister can be called more than
            // once.
            explore.unregisterReceiver(apiRequestReturnedReceiver);
        } catch (Exception e) {
        }
    }


    public FollowerFollowingLoader(Explore explore, int member_id, boolean followers, IOutFrontBackgroundService outfrontBackgroundService) {
        this.outfrontBackgroundService = outfrontBackgroundService;
        apiRequestReturnedReceiver = new APIRequestReturnedReceiver();
        // Registration happens before the request is queued, so a quick reply cannot be broadcast
        // before anything is listening.
        apiRequestReturnedReceiver.registerRequester(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valrenia.outfrontfree.apicall.returned");
        intentFilter.addAction("com.valrenia.outfrontfree.apicall.failed");
        // The flags overload exists from API 26. RECEIVER_NOT_EXPORTED stops other apps from
        // delivering these actions to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            explore.registerReceiver(apiRequestReturnedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            explore.registerReceiver(apiRequestReturnedReceiver, intentFilter);
        }

        this.member_id = member_id;
        this.followers = followers;

        this.explore = explore;
        ArrayList<String> field_names = new ArrayList<>();
        ArrayList<String> params = new ArrayList<>();

        field_names.add("member_id");
        params.add("" + member_id);

        try {
            // The flag chooses the endpoint here, the JSON key in callReturned, and the Explore
            // callback on both the success and failure paths.
            if (followers)
                outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.routeshare.example/api2/getFollowers"), field_names, params, 6);
            else
                outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.routeshare.example/api2/getFollowing"), field_names, params, 6);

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
            e.printStackTrace();
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(reply);
            ArrayList<Member> members = new ArrayList<>();
            JSONArray jsonArray;

            if (followers) {
                jsonArray = (JSONArray) jsonObject.get("followers");
            } else {
                jsonArray = (JSONArray) jsonObject.get("following");
            }

            // An empty array still reaches Explore as an empty list. A missing key or a
            // non-numeric member_id raises JSONException and is reported as a failure.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject row = (JSONObject) jsonArray.get(i);
                // screen_name must be a string, or the cast throws. A member without an avatar
                // has a JSON null there.
                int member_id = row.getInt("member_id");
                String screen_name = (String) row.get("screen_name");
                String avatar_url = row.isNull("avatar") ? null : row.getString("avatar");
                Member member = new Member(screen_name, avatar_url, member_id);
                members.add(member);
            }

            if (followers) {
                explore.followersLoaded(members);
            } else {
                explore.followingLoaded(members);
            }

        } catch (
                JSONException e) {
            e.printStackTrace();
            callFailed(request_id);
        }
    }

    @Override
    public void callFailed(String request_id) {
        if (followers) {
            explore.followersLoadFailed();
        } else {
            explore.followingLoadFailed();
        }
    }

    /**
     * Unauthorised replies are ignored, so Explore gets neither a result nor a failure.
     */
    @Override
    public void callUnauthorised(String request_id) {
    }

}
