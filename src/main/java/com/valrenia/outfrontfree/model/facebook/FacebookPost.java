/*
 * Shares a fitness activity on Facebook. On the UI thread it logs a Firebase "sharing" event,
 * builds a Facebook client and restores any saved session into it. With no valid session, a
 * confirmation dialog offers to open the settings screen so the user can log in. Otherwise it
 * composes a story from the activity's distance, speed, pace and start and end areas, and opens
 * the "stream.publish" dialog. When that dialog returns a post id, FacebookDialogListener requests
 * the post through the static runner that post last created.
 */
package com.valrenia.outfrontfree.model.facebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.settings.SettingsSection;

public class FacebookPost {

    /**
     * Shared with FacebookDialogListener, which uses it for the follow-up request; it is replaced
     * on every call to post.
     */
    private static AsyncFacebookRunner mAsyncRunner;
    static Facebook mFacebook;

    /**
     * All work is wrapped in runOnUiThread because it creates dialogs and views, so callers may
     * invoke this from a background thread.
     */
    public void post(final Activity activity, final MMTActivity mmt_activity) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OutFrontApp myapp = (OutFrontApp)activity.getApplication();

                FirebaseAnalytics mFirebaseAnalytics;
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "sharing");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "facebook");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

                // A fresh client is built on each call, and SessionStore.restore loads stored
                // credentials into it, so isSessionValid reflects a login made earlier in
                // settings.
                mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
                mAsyncRunner = new AsyncFacebookRunner(mFacebook);
                SessionStore.restore(mFacebook, activity);

                if (!mFacebook.isSessionValid()) {

                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    final View view = inflater.inflate(R.layout.confirmation_dialog, null);
                    dialog.setContentView(view);

                    Rect displayRectangle = new Rect();
                    Window window = activity.getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                    // The dialog is made at least 80% as wide as the visible display frame; for
                    // example, a 1080 px frame gives an 864 px minimum width.
                    view.setMinimumWidth((int)(displayRectangle.width() * 0.8f));

                    ((TextView)view.findViewById(R.id.message)).setText(activity.getResources().getString(R.string.facebook_not_logged_in));

                    ((Button)view.findViewById(R.id.ok)).setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // Open the settings on the social section to log in
                                    Intent intent = new Intent(activity, SettingsSection.class);
                                    intent.putExtra("__settings_section", 6);
                                    activity.startActivity(intent);

                                }
                            });

                    ((Button)view.findViewById(R.id.cancel)).setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                    dialog.show();

                }
                else {

                    // The distance is converted into the user's unit and then printed with less
                    // precision as it grows. Below 10 it keeps two decimals, below 100 one
                    // decimal, and otherwise it is cut to an integer, so 123.9 becomes "123".
                    double conv_factor = Util.getConversionFactor(activity);
                    double distance = mmt_activity.distance * conv_factor;

                    String distance_str = "";
                    if (distance < 10.0) distance_str = Util.round(distance, 2) + Util.getDistanceIdentifier(activity);
                    else if (distance < 100.0) distance_str = Util.round(distance, 1) + Util.getDistanceIdentifier(activity);
                    else distance_str = (int)distance + Util.getDistanceIdentifier(activity);

                    // The phrase is chosen in order. An empty or "Unknown" start gives no phrase.
                    // An incomplete activity or a missing end area gives "starting at". An end
                    // area equal to the start, or a null end country, gives "around". A matching
                    // country gives "from A to B, country". Otherwise each area gets its own
                    // country.
                    String location_str = "";
                    if ((mmt_activity.start_area == null) ||
                            (mmt_activity.start_area.equals("")) ||
                            (mmt_activity.start_area.equals("Unknown")))
                        location_str = "";
                    else if (!mmt_activity.complete || (mmt_activity.end_area == null) || mmt_activity.end_area.equals(""))
                        location_str = "starting at " + mmt_activity.start_area + ", " + mmt_activity.start_country;
                    else if (mmt_activity.start_area.equals(mmt_activity.end_area) || (mmt_activity.end_country == null))
                        location_str = "around " + mmt_activity.start_area + ", " + mmt_activity.start_country;
                    else if (mmt_activity.start_country.equals(mmt_activity.end_country))
                        location_str = "from " + mmt_activity.start_area + " to " + mmt_activity.end_area + ", " + mmt_activity.start_country;
                    else
                        location_str = "from " + mmt_activity.start_area + ", " + mmt_activity.start_country + " to " + mmt_activity.end_area + ", " + mmt_activity.end_country;

                    // Duration is divided by 3600 to get hours, so the speed is in units per hour.
                    // For example, a distance of 5 over 1800 gives 10 before the conversion factor
                    // is applied.
                    double speed = (mmt_activity.distance / ((double)mmt_activity.duration / 60.0 / 60.0)) * conv_factor;

                    String speed_str;
                    // Below 100 the speed keeps one decimal; from 100 up it is rounded to the
                    // nearest whole number.
                    if (speed < 100.0) speed_str = Util.round(speed, 1);
                    else speed_str = (int)Math.round(speed) + "";

                    speed_str += Util.getSpeedIdentifier(activity);

                    // Pace is 3600 divided by the speed, in seconds per unit; for example, a speed
                    // of 10 gives 360 seconds, which formatShortTime renders.
                    String pace_str = Util.formatShortTime((int)(1.0 / speed * 3600.0)) + " mins/" + Util.getDistanceIdentifier(activity);

                    String name =
                            mmt_activity.author + " " +
                                    myapp.getActivityPresentContinuousVerb(mmt_activity.activity_type,
                                            activity).toLowerCase() + " " + location_str;

                    String link;
                    // The link points to the activity's own page only when it has an id other than
                    // -1 and is marked public; otherwise it points to the author's page.
                    if ((mmt_activity.activity_id != -1) && (mmt_activity._public)) {
                        link = "https://www.share.example/explore/activity/"
                                + mmt_activity.activity_id;
                    }
                    else {
                        link = "https://www.share.example/" + mmt_activity.author;
                    }

                    String caption =
                            "Distance: " + distance_str +
                                    " - Speed: " + speed_str +
                                    " - Pace: " + pace_str;

                    // The attachment is a JSON object assembled by string concatenation, with
                    // name, link and caption placed directly between the quotes.
                    String attachment =
                            "{\"name\":\"" + name + "\",\"href\":\"" + link + "\",\"caption\":\"" + caption + "\"}";

                    Bundle post_params = new Bundle();
                    post_params.putString("attachment", attachment);
                    post_params.putString("href", link);

                    // The result of the publish dialog goes to FacebookDialogListener.
                    mFacebook.dialog(activity, "stream.publish", post_params, new FacebookDialogListener());
                }

            }
        });

    }

    /**
     * Receives the response to the follow-up request for the new post and takes no action on it.
     */
    public class WallPostRequestListener extends BaseRequestListener {

        @Override
        public void onComplete(final String response, final Object state) {
        }
    }

    public class FacebookDialogListener extends BaseDialogListener {

        @Override
        public void onComplete(Bundle values) {

            // The follow-up request is made only when the dialog result carries a post_id, and it
            // relies on the runner that post stored.
            final String postId = values.getString("post_id");
            if (postId != null) {
                mAsyncRunner.request(postId,
                        new WallPostRequestListener());
            }
        }
    }

}
