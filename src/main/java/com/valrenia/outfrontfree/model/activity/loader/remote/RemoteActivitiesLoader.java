/*
 * Requests a list of activities from the server through the background service and turns the JSON
 * reply into MMTActivity objects for Explore. The constructor registers a broadcast receiver for
 * returned and failed calls with Explore, then queues the request, so the reply arrives later
 * through callReturned or callFailed. callReturned fetches the reply text by result id and skips
 * entries whose type is manual. It fills each remaining activity from required and optional
 * fields, records whether it is already in the local database, and hands the list to
 * explore.remoteActivitiesLoaded. A missing activities array, or a JSON or cast error, is reported
 * through callFailed.
 */
package com.valrenia.outfrontfree.model.activity.loader.remote;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteException;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.model.Constants;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.comment.Comment;
import com.valrenia.outfrontfree.model.db.Database;
import com.valrenia.outfrontfree.model.member.Member;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.view.explore.Explore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteActivitiesLoader implements APIRequester {
    IOutFrontBackgroundService outfrontBackgroundService;
    APIRequestReturnedReceiver apiRequestReturnedReceiver;
    Explore explore;
    Thread thread;
    String url;
    boolean running;

    /**
     * Undoes the constructor's registration; any exception from unregisterReceiver is ignored.
     */
    public void unRegister() {
        apiRequestReturnedReceiver.unregisterRequester(this);
        try {
            explore.unregisterReceiver(apiRequestReturnedReceiver);
        } catch (Exception e) {}
    }


    @Override
    public String getAPIRequestId() {
        // The default toString serves as the request id given to addAPIRequest below.
        return this.toString();
    }

    public RemoteActivitiesLoader(Explore explore, String url, ArrayList<String> keys, ArrayList<String> values, IOutFrontBackgroundService outfrontBackgroundService) {
        this.outfrontBackgroundService = outfrontBackgroundService;

        apiRequestReturnedReceiver = new APIRequestReturnedReceiver(this.getClass());
        apiRequestReturnedReceiver.registerRequester(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valrenia.outfrontfree.apicall.returned");
        // Only the returned and failed actions are registered here; the unauthorised action is
        // not.
        filter.addAction("com.valrenia.outfrontfree.apicall.failed");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            explore.registerReceiver(apiRequestReturnedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            explore.registerReceiver(apiRequestReturnedReceiver, filter);
        }

        this.explore = explore;
        this.url = url;

        // A RemoteException is only printed; Explore is not told.
        try {
            this.outfrontBackgroundService.addAPIRequest(this.getAPIRequestId(), url, keys, values, 3);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void callUnauthorised(String requestId) {
    }

    @Override
    public void callFailed(String requestId) {
        // Also called from callReturned when the reply lacks activities or cannot be parsed.
        explore.remoteActivitiesLoadFailed();
    }

    @Override
    public void callReturned(String requestId, String resultId) {
        String result = "";

        try {
            // If fetching the reply fails, the method returns without calling callFailed, so
            // Explore hears nothing.
            result = this.outfrontBackgroundService.getAPIRequestReply(resultId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        try {
            ArrayList<MMTActivity> activities = new ArrayList<MMTActivity>();
            JSONObject root = new JSONObject(result);

            if (!root.has("activities")) {
                callFailed(requestId);
                return;
            }

            JSONArray j_activities = (JSONArray) root.get("activities");

            for (int i = 0; i < j_activities.length(); i++) {
                JSONObject j_activity = (JSONObject) j_activities.get(i);

                // type is required: a missing key throws JSONException and fails the whole reply.
                // Manual entries are left out of the list entirely.
                if (!((String) j_activity.get("type")).equals("manual")) {
                    MMTActivity activity = new MMTActivity("__tracked");

                    try {
                        // has_locations is optional; a missing or non-numeric value makes it false
                        // instead of failing the reply.
                        activity.has_locations = (j_activity.getInt("has_locations") == 1);
                    } catch (Exception e) {
                        activity.has_locations = false;
                    }

                    // org.json yields Integer only for numbers that fit in an int, so these casts
                    // need int-sized values and non-null strings; any ClassCastException fails the
                    // whole reply.
                    int activity_id = (Integer) j_activity.get("activity_id");
                    activity.activity_id = activity_id;
                    activity.title = (String) j_activity.get("title");
                    activity.timestamp = (Integer) j_activity.get("timestamp");
                    activity.author = (String) j_activity.get("author");
                    activity.author_avatar = (String) j_activity.get("author_avatar");
                    activity.author_id = (Integer) j_activity.get("author_id");

                    // Optional place fields become text through + "", so a JSON null is stored as
                    // the string null.
                    if (j_activity.has("start_area"))
                        activity.start_area =j_activity.get("start_area") + "";

                    if (j_activity.has("end_area"))
                        activity.end_area =j_activity.get("end_area") + "";

                    if (j_activity.has("start_country"))
                        activity.start_country =j_activity.get("start_country") + "";

                    if (j_activity.has("end_country"))
                        activity.end_country =j_activity.get("end_country") + "";

                    if (j_activity.has("start_country_code"))
                        activity.start_country_code =j_activity.get("start_country_code") + "";

                    if (j_activity.has("end_country_code"))
                        activity.end_country_code =j_activity.get("end_country_code") + "";

                    // lat and lng arrive as Double, or as Integer for whole numbers; each cast
                    // falls back to Integer, so 51 becomes 51.0. lng is read only when lat exists.
                    if (j_activity.has("lat")) {
                        double lat;
                        double lng;
                        try {
                            lat = (Double) j_activity.get("lat");
                        } catch (ClassCastException e) {
                            Integer intlat = (Integer) j_activity.get("lat");
                            lat = (double) intlat.intValue();
                        }
                        try {
                            lng = (Double) j_activity.get("lng");
                        } catch (ClassCastException e) {
                            Integer intlng = (Integer) j_activity.get("lng");
                            lng = (double) intlng.intValue();
                        }
                        activity.latitude = lat;
                        activity.longitude = lng;
                    }

                    activity.activity_type = (String) j_activity.get("activity_type");
                    // complete must be the string true to set the flag; any other string gives
                    // false, and a non-string value fails the cast.
                    activity.complete = ((String) j_activity.get("complete")).equals("true") ? true: false;

                    double distance = 0;

                    try {
                        // getDouble accepts whole numbers and numeric strings; a missing distance
                        // throws JSONException and fails the reply.
                        distance = j_activity.getDouble("distance");
                    } catch (ClassCastException e) {
                        Integer dist = (Integer) j_activity.get("distance");
                        distance = (double) dist.intValue();
                    }

                    activity.distance = distance;

                    if (j_activity.has("calories"))
                        activity.calories = j_activity.getInt("calories");

                    if (j_activity.has("paused_time"))
                        activity.paused_time = j_activity.getInt("paused_time");

                    // duration is required, unlike calories and paused_time above.
                    activity.duration = j_activity.getInt("duration");

                    // Each liker needs member, avatar_url and member_id; a missing one fails the
                    // whole reply.
                    if (j_activity.has("likers")) {
                        JSONArray j_likers = (JSONArray) j_activity.get("likers");

                        for (int l = 0; l < j_likers.length(); l++) {
                            JSONObject j_liker = (JSONObject) j_likers.get(l);

                            String member = j_liker.getString("member");
                            String avatar_url = j_liker.getString("avatar_url");
                            int member_id = j_liker.getInt("member_id");

                            Member liker = new Member(member, avatar_url, member_id);
                            activity.likers.add(liker);

                        }
                    }

                    if (j_activity.has("comments")) {
                        JSONArray j_comments = (JSONArray) j_activity.get("comments");

                        for (int c = 0; c < j_comments.length(); c++) {
                            JSONObject j_comment = (JSONObject) j_comments.get(c);

                            String author = j_comment.getString("author");
                            String author_avatar = j_comment.getString("author_avatar");
                            String comment = j_comment.getString("comment");
                            int author_id = j_comment.getInt("author_id");
                            long timestamp = j_comment.getLong("timestamp");

                            // Each comment is given the activity id it belongs to.
                            Comment c_comment = new Comment(author, author_avatar, author_id, comment, timestamp, activity.activity_id);
                            activity.comments.add(c_comment);
                        }
                    }

                    if (j_activity.has("segment_count"))
                        activity.segment_count = j_activity.getInt("segment_count");

                    if (j_activity.has("photo_count"))
                        activity.photo_count = j_activity.getInt("photo_count");

                    if (j_activity.has("photo_preview"))
                        activity.photo_preview = j_activity.getString("photo_preview");

                    if (j_activity.has("notes")) {
                        activity.notes = j_activity.get("notes") + "";
                    }

                    if (j_activity.has("tags")) {
                        JSONArray j_tags = (JSONArray) j_activity.get("tags");

                        for (int t = 0; t < j_tags.length(); t++) {
                            // Tags are taken through toString, so numeric tags are kept as text.
                            String tag = j_tags.get(t).toString();
                            activity.tags.add(tag);
                        }
                    }

                    // status is required; only an exact match with Constants.PUBLIC marks the
                    // activity public.
                    activity._public = j_activity.getString("status").equals(Constants.PUBLIC) ? true : false;

                    // The per-type counts are optional and, when present, must be int-sized for
                    // the Integer cast.
                    if (j_activity.has("location_count"))
                        activity.location_count = (Integer)j_activity.get("location_count");

                    if (j_activity.has("speed_count"))
                        activity.speed_count = (Integer)j_activity.get("speed_count");

                    if (j_activity.has("distance_count"))
                        activity.distance_count = (Integer)j_activity.get("distance_count");

                    if (j_activity.has("cadence_count"))
                        activity.cadence_count = (Integer)j_activity.get("cadence_count");

                    if (j_activity.has("power_count"))
                        activity.power_count = (Integer)j_activity.get("power_count");

                    if (j_activity.has("heart_rate_count"))
                        activity.heart_rate_count = (Integer)j_activity.get("heart_rate_count");

                    OutFrontApp app = (OutFrontApp) explore.getApplication();
                    Database db = app.getDatabase();

                    // Each activity records whether the local database already holds it.
                    activity.downloaded = db.isActivitiyDownloaded(activity_id);

                    // Only metadata_loaded is set here; locations_loaded and data_loaded, which
                    // LocalActivityLoader sets, are not touched.
                    activity.metadata_loaded = true;

                    activities.add(activity);
                }
            }

            // Called once with the full list, which is empty if every entry was manual or the
            // array was empty.
            explore.remoteActivitiesLoaded(activities);

        } catch (JSONException | ClassCastException e) {
            // A parse or cast error discards the activities gathered so far and reports failure
            // instead.
            e.printStackTrace();
            callFailed(requestId);
        }

    }
}
