/*
 * Turns Parse push broadcasts into local notifications. Each push passes three gates in order: the
 * opt-out preference, the RECEIVE action, and a duplicate check against unique ids stored in the
 * default SharedPreferences. Its JSON "type" then picks the text style, the action buttons and the
 * tap target. Finally it is posted under the static notification_id, which is then incremented.
 * The static notification_id and request_code are shared by every call in the process, so each
 * push gets its own notification and distinct PendingIntents.
 */
package com.valrenia.outfrontfree.receivers.push_notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.explore.Column;
import com.valrenia.outfrontfree.view.explore.Explore;
import com.valrenia.outfrontfree.view.remotepage.RemotePage;
import com.parse.ParsePushBroadcastReceiver;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An extended ParsePushBroadcastReceiver which turns incoming pushes into
 * local notifications, skipping duplicates and pushes the user opted out of.
 */
public class PushNotificationReceiver extends ParsePushBroadcastReceiver
{

    /**
     * Passed both to notify() and as the "__notification_id" extra of every Explore and event
     * intent, so the opened screen receives the id of the notification it came from. It is
     * incremented only after a successful post, so later pushes add notifications instead of
     * replacing earlier ones.
     */
    private static int notification_id = 1;

    /**
     * The cast keeps only the low 32 bits of the millisecond clock, so the seed may be negative.
     * Request codes only need to differ from one another.
     */
    private static int request_code = (int) System.currentTimeMillis();



    /**
     * Covers the deprecated PreferenceManager and single-argument Html.fromHtml calls used below.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent)
    {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());


        // Defaults to true, so a user who never touched the setting receives pushes. The check
        // runs before the action check, so opting out drops every broadcast this receiver gets.
        if( !prefs.getBoolean("EnablePushNotifications",true))
        {
            Log.v("OutFront", "Opted out of pushes");
            return;
        }


        Log.v("OutFront","Push notification recieved");



        String action = intent.getAction();

        // Only the RECEIVE action is handled. Since super.onReceive is never called, other actions
        // reaching this receiver do nothing.
        if (action.equals("com.parse.push.intent.RECEIVE"))
        {

            try {

                // The payload arrives as a JSON string extra. Every getString/getInt below throws
                // JSONException on a missing key, which is caught at the end, so no notification
                // is posted.
                Bundle bundle = intent.getExtras();
                String data = bundle.getString("com.parse.Data");
                JSONObject json = new JSONObject(data);

                String unique = json.getString("unique_id");

                // Store the list of previous unique notification ids so duplicate pushes are dropped.
                String uniques = prefs.getString("PREVIOUS_UNIQUE_IDS", null);
                boolean foundDupe = false;


                // The preference holds earlier ids joined by commas, for example "a1,b2". A push
                // with unique_id "b2" matches one split element and returns without posting
                // anything.
                if (uniques != null){
                    String[] uniques_split = uniques.split(",");
                    for (int i = 0; i < uniques_split.length;i++){
                        if (uniques_split[i].equals(unique)){
                            foundDupe = true;
                            break;

                        }
                    }
                    if (foundDupe){
                        // No need to store the dupe unique id, just return here
                        return;
                    } else {
                        // Example: stored "a1,b2" plus new id "c3" becomes "a1,b2,c3".
                        uniques+="," + unique;

                    }
                } else {
                    uniques = unique;

                }

                // Saved before any type-specific parsing. A push that later fails parsing or is
                // suppressed by the upgrade checks is still recorded, and a resend with the same
                // id is dropped. commit() writes synchronously.
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("PREVIOUS_UNIQUE_IDS", uniques);
                ed.commit();


                android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder builder;
                // Notification channels exist from API 26. On older versions the builder is given
                // the same channel id, which goes unused.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "mmt_channel";
                    builder = new NotificationCompat.Builder(context, channelId);
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, "Map My Tracks",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setDescription("Map My Tracks notifications");
                    notificationChannel.setShowBadge(true);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                } else {
                    builder= new NotificationCompat.Builder(context, "mmt_channel");
                }

                // Auto-cancel removes the notification when its content intent is tapped.
                builder.setSmallIcon(R.drawable.icon_stat_notify)
                .setContentTitle(context.getResources().getString(R.string.app_name) ).setAutoCancel(true);



                // Both "type" and "alert" are required for every push. The alert is the collapsed
                // text and also the first line of each HTML expanded style below.
                String type = json.getString("type");


                String alert = json.getString("alert");

                builder.setContentText(alert);

                // For a comment, "activity_id" and "member_id" must be integers. Two actions are
                // added, View profile and Reply, and tapping the body does the same as Reply.
                if (type.equals("comment")){



                    int activity_id = json.getInt("activity_id");
                    String comment = json.getString("comment");


                    int member_id = json.getInt("member_id");

                    String screen_name = json.getString("screen_name");

                    // Html.fromHtml renders markup in the alert and the comment, with "<br />"
                    // putting the comment on its own line.
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(new SpannableString (Html.fromHtml(alert + "<br />" + comment))));


                    // user

                    Column column = new Column("user",screen_name,member_id, "");

                    // Explore is opened with "__local" and "__standalone" false, and "__column"
                    // naming what to show. Here that is the commenter's user column.
                    Intent intent_both = new Intent(context.getApplicationContext(), Explore.class);
                    intent_both.putExtra("__local", false);
                    intent_both.putExtra("__standalone", false);
                    intent_both.putExtra("__column", column);
                    intent_both.putExtra("__notification_id", notification_id);

                    // The request code changes per call so that Explore intents differing only in
                    // extras are not merged into one PendingIntent (the clock can read the same
                    // millisecond for two calls, so it is counted on from the time the class loaded).
                    builder.addAction(R.drawable.icon_notify_user,"View profile", PendingIntent.getActivity(context, request_code++, intent_both,PendingIntent.FLAG_IMMUTABLE));





                    // activity


                    column = new Column("single_activity", "" + activity_id);


                    intent_both = new Intent(context.getApplicationContext(), Explore.class);
                    intent_both.putExtra("__local", false);
                    intent_both.putExtra("__standalone", false);
                    intent_both.putExtra("__column", column);
                    intent_both.putExtra("__notification_id", notification_id);

                    PendingIntent reply_intent = PendingIntent.getActivity(context, request_code++, intent_both,PendingIntent.FLAG_IMMUTABLE);




                    builder.addAction(R.drawable.icon_notify_reply,"Reply", reply_intent);


                    // Reusing reply_intent makes a tap on the body open the activity thread.
                    builder.setContentIntent(reply_intent);




                }

                // Here "activity_id" is read as a string and passed directly to Column, whereas
                // the comment branch reads it as an int and converts it. A like opens the activity
                // on tap; a favourite opens the profile.
                if (type.equals("like") || type.equals("favourite")){
                    // user

                    int member_id = json.getInt("member_id");
                    String screen_name = json.getString("screen_name");


                    Column column = new Column("user",screen_name,member_id, "");

                    Intent intent_both = new Intent(context.getApplicationContext(), Explore.class);
                    intent_both.putExtra("__local", false);
                    intent_both.putExtra("__standalone", false);
                    intent_both.putExtra("__column", column);
                    intent_both.putExtra("__notification_id", notification_id);

                    PendingIntent user_intent = PendingIntent.getActivity(context, request_code++, intent_both,PendingIntent.FLAG_IMMUTABLE);


                    builder.addAction(R.drawable.icon_notify_user,"View profile", user_intent);



                    // activity


                    String activity_ids = json.getString("activity_id");



                    column = new Column("single_activity", activity_ids);


                    intent_both = new Intent(context.getApplicationContext(), Explore.class);
                    intent_both.putExtra("__local", false);
                    intent_both.putExtra("__standalone", false);
                    intent_both.putExtra("__column", column);
                    intent_both.putExtra("__notification_id", notification_id);

                    PendingIntent activity_intent = PendingIntent.getActivity(context, request_code++, intent_both,PendingIntent.FLAG_IMMUTABLE);




                    builder.addAction(R.drawable.icon_notify_activity,"View activity", activity_intent);


                    // In the case of likes, jump to activity


                    if (type.equals("like")){
                        builder.setContentIntent(activity_intent);      

                    } else {
                        builder.setContentIntent(user_intent);

                    }

                    

                }

                // "you_follow" must be present as an int. When it is 0, a Follow action is added
                // whose intent equals the profile intent plus "__follow" true. Its own request
                // code keeps the two PendingIntents separate, because extras alone do not
                // distinguish them.
                if (type.equals("follow")){

                    int member_id = json.getInt("member_id");
                    String screen_name = json.getString("screen_name");

                    int you_follow = json.getInt("you_follow");

                    Column column = new Column("user",screen_name,member_id, "");

                    Intent intent_both = new Intent(context.getApplicationContext(), Explore.class);
                    intent_both.putExtra("__local", false);
                    intent_both.putExtra("__standalone", false);
                    intent_both.putExtra("__column", column);
                    intent_both.putExtra("__notification_id", notification_id);

                    PendingIntent user_intent = PendingIntent.getActivity(context, request_code++, intent_both,PendingIntent.FLAG_IMMUTABLE);


                    builder.addAction(R.drawable.icon_notify_user,"View profile", user_intent);


                    if (you_follow == 0){

                        intent_both = new Intent(context.getApplicationContext(), Explore.class);
                        intent_both.putExtra("__local", false);
                        intent_both.putExtra("__standalone", false);
                        intent_both.putExtra("__column", column);
                        intent_both.putExtra("__notification_id", notification_id);
                        intent_both.putExtra("__follow", true);

                        PendingIntent follow_intent = PendingIntent.getActivity(context, request_code++, intent_both,PendingIntent.FLAG_IMMUTABLE);


                        builder.addAction(R.drawable.icon_notify_user_follow,"Follow", follow_intent);

                    }

                    builder.setContentIntent(user_intent);




                }

                // "event" starts an if/else-if chain with "external_link" and "remote_page", while
                // the earlier types are separate ifs. A type matching none of them posts with only
                // the title and alert and no content intent.
                if (type.equals("event")){

                    int event_id = json.getInt("event_id");
                    // "news" is optional. Without it the notification keeps the plain single-line
                    // alert.
                    String news = null;
                    if (json.has("news")){
                        news = json.getString("news");
                    }

                    // Required field; the value itself is not used
                    json.getInt("you_follow");

                    if (news != null){
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(new SpannableString(Html.fromHtml(alert + "<br />" + news))));

                    }

                    Intent intent_both = new Intent(context.getApplicationContext(), RemotePage.class);






                    // The unit preference is formatted for the path: underscores become spaces and
                    // the first letter is upper-cased, so "abc_def" becomes "Abc def".
                    String units = prefs.getString("Units", Util.getDefaultDistanceUnit()).replaceAll("_", " ");

                    units = units.substring(0, 1).toUpperCase() + units.substring(1);


                    // -1 when no member is stored. The value is put into the path unchanged.
                    int member_id = prefs.getInt("member_id",-1);

                    // The page path is built from the device language code, member id, formatted
                    // units and event id, in that order.
                    intent_both.putExtra("__passed_path","https://www.valrenia.com/iP/event/" + Locale.getDefault().getLanguage() + "/" + member_id + "/"+ units  +"/" + event_id);

                    intent_both.putExtra("__title","Event");

                    intent_both.putExtra("__notification_id", notification_id);

                    PendingIntent event_intent = PendingIntent.getActivity(context, request_code++, intent_both,PendingIntent.FLAG_IMMUTABLE);
                    
                    builder.addAction(R.drawable.icon_notify_event,"View event", event_intent);

                    builder.setContentIntent(event_intent);  




                } else if (type.equals("external_link")){



                    String url = json.getString("url");


                    // The upgrade link is suppressed for users with the plus flag and when no
                    // member id is stored. Both returns happen after the unique id was already
                    // saved.
                    if (url.equals("mmtpage://upgrade")){




                        if (prefs.getBoolean("com.valrenia.outfrontfree.plus",false)){
                            // User is plus, won't show notification
                            Log.v("OutFront", "Won't show notification. User is already PLUS");
                            return;


                        } else {

                            int member_id = prefs.getInt("member_id",-1);

                            if (member_id == -1){

                                // No current user
                                Log.v("OutFront", "Won't show notification. No user is logged in");
                                return; 



                            }

                        }


                    }



                    String description = null;

                    if (json.has("description")){
                        description = json.getString("description");
                    }

                    if (description != null){

                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(new SpannableString(Html.fromHtml(alert + "<br />" + description))));

                    }

                    // Opens the raw url in whatever app handles ACTION_VIEW. NEW_TASK lets the
                    // activity start from outside an existing task.
                    Intent intent_side = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent_side.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    PendingIntent external_intent = PendingIntent.getActivity(context, request_code++, intent_side,PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(external_intent);  



                } else if (type.equals("remote_page")){

                    String description = null;

                    if (json.has("description")){
                        description = json.getString("description");
                    }

                    if (description != null){

                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(new SpannableString(Html.fromHtml(alert + "<br />" + description))));

                    }


                    String url = json.getString("url");
                    String title = url.split("/")[3].replaceAll("_", " ").replaceAll("-", " ");
                    title = title.substring(0, 1).toUpperCase() + title.substring(1);



                    String path = "https://www.valrenia.com/" + url.replace("mmtremotepage://", "");


                    Intent intent_side = new Intent("android.intent.action.MAIN");
                    intent_side.setClass(context.getApplicationContext(), RemotePage.class);
                    intent_side.putExtra("__title", title);
                    intent_side.putExtra("__passed_path", path);
                    intent_side.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);




                    PendingIntent remote_page_intent = PendingIntent.getActivity(context, request_code++, intent_side,PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(remote_page_intent);      


                }





                Notification noti = builder.build();

                // Adds the default sound on top of whatever the builder set.
                noti.defaults |= Notification.DEFAULT_SOUND;


                // Posted first and incremented after, so the id in this push's intents matches the
                // one it is shown under.
                mNotificationManager.notify(notification_id, noti);
                notification_id +=1;
            } catch (JSONException e)
            {


                // Only JSON errors are caught here. They are logged and nothing is posted, though
                // the unique id may already have been stored.
                Log.v("OutFront", "Error parsing push JSON: " + e);

            }
        }
    }
}
