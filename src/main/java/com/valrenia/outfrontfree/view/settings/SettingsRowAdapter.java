/*
 * Builds each row of a settings list from a SettingsRow's type and value, and binds checkboxes,
 * spinners and text fields to the app's default shared-preferences file so that user changes are
 * written back at once. Rows in the notification group depend on a settings object fetched from
 * the server through the background service. The first such row starts the fetch, those rows stay
 * disabled until the reply arrives, and the reply then forces the list to rebuild. Replies and
 * failures come back through a broadcast receiver registered in the constructor, and callReturned
 * and callFailed match them by request URL. The heart-rate toggle and all notification toggles
 * also push their changes to the server as queued API requests.
 */
package com.valrenia.outfrontfree.view.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.util.LocaleHelper;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.component.FillWidthImageView;
import com.valrenia.outfrontfree.widgets.OutFrontWidget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over SettingsRow items that is also an APIRequester, so it both draws the settings
 * screen and receives the results of the requests it queues. The hosting Context must be an
 * Activity, and several rows cast it further to SettingsSection, so the adapter only works inside
 * that screen.
 */
public class SettingsRowAdapter extends ArrayAdapter<SettingsRow> implements APIRequester
{
    /**
     * Receives the returned and failed broadcasts for queued calls. It is created only when a
     * background service was supplied and is null otherwise.
     */
    APIRequestReturnedReceiver  apiRequestReturnedReceiver;

    /**
     * The constructor's Context, cast once. Every preference read, inflation and resource lookup
     * goes through it.
     */
    Activity activity;
    /**
     * Queue for server requests and source of their reply bodies. It may be null, and in that case
     * no receiver is created or registered.
     */
    private IOutFrontBackgroundService outfrontBackgroundService;

    /**
     * Server-side notification preferences parsed from the retrieve reply. It stays null until a
     * reply parses, and whether it is null decides if the notification toggles are enabled.
     */
    JSONObject notification_settings = null;

    /**
     * Set before the first retrieve is queued, so the other notification rows built in the same
     * pass do not queue duplicates. It is not cleared afterwards, and any further attempts come
     * only from the retry in callFailed.
     */
    boolean retreiving_settings = false;

    /**
     * Last heart-rate consent sent to the server, 1 for checked and 0 for unchecked. It is kept in
     * a field so that updateSettings, and its retry, can read it without arguments.
     */
    int     heart_rate_permission;
    /**
     * Time of that consent change in whole seconds, paired with heart_rate_permission in every
     * updateSettings request.
     */
    long    heart_rate_permission_timestamp;

    /**
     * Casting the context to Activity means any other Context throws ClassCastException here. The
     * receiver is created and registered only with a non-null service, because without one no
     * request can be queued and no reply fetched.
     */
    public SettingsRowAdapter(final Context context, int resource, final ArrayList<SettingsRow> SettingsRowArrayList, IOutFrontBackgroundService outfrontBackgroundService)
    {
        super(context, resource, SettingsRowArrayList);

        this.activity = (Activity) context;
        this.outfrontBackgroundService = outfrontBackgroundService;

        if(outfrontBackgroundService != null)
        {
            apiRequestReturnedReceiver = new APIRequestReturnedReceiver();

            // Registration happens during construction, so each adapter built with a service holds
            // a live receiver until unRegister is called.
            register();
        }
    }

    /**
     * Adds this adapter as a requester on the receiver, then registers the receiver with the
     * activity for the two API result actions. It relies on apiRequestReturnedReceiver already
     * existing, which the constructor ensures only when a service was passed.
     */
    public void register()
    {
        apiRequestReturnedReceiver.registerRequester(this);

        IntentFilter intentFilter = new IntentFilter();
        // Both outcomes of a queued call arrive on this one receiver, the success action and the
        // failure action.
        intentFilter.addAction("com.valrenia.outfrontfree.apicall.returned");
        intentFilter.addAction("com.valrenia.outfrontfree.apicall.failed");

        // The overload with a flags argument exists from API 26. On those versions the receiver is
        // registered as not exported, and older versions use the plain two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            activity.registerReceiver(apiRequestReturnedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            activity.registerReceiver(apiRequestReturnedReceiver, intentFilter);
        }
    }

    /**
     * Undoes register in reverse order: the requester is removed from the receiver first, then the
     * receiver is unregistered from the activity.
     */
    public void unRegister()
    {
        apiRequestReturnedReceiver.unregisterRequester(this);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The exception is swallowed so that calling this twice does not crash.
        try
        {
            activity.unregisterReceiver(apiRequestReturnedReceiver);
        }
        catch (Exception ignored) { }
    }

    /**
     * Returns the default Object string form, made of the class name and identity hash code. It is
     * passed as the requester id with every request this adapter queues and is used again to fetch
     * replies.
     */
    @Override
    public String getAPIRequestId()
    {
        return toString();
    }

    /**
     * Picks and binds a layout from the row's type and value. Type 0 builds section headers, type
     * 1 builds description text, and any other type is a setting item keyed by value. A new view
     * is inflated on every call and the recycled view argument is ignored, so each rebuild
     * re-reads preferences and notification_settings, which is what lets notifyDataSetChanged show
     * fresh server data.
     */
    @Override
    public View getView(final int position, View view, final ViewGroup parent)
    {
        final LayoutInflater inflater = activity.getLayoutInflater();

        SettingsRow settingsRow = getItem(position);

        // The same value means different things under different types. For example, value 2 is the
        // preferences header under type 0, the activity-tracking description under type 1, and the
        // weight row otherwise.
        int type = settingsRow.type;
        int id = settingsRow.value;

        View v;

        // Section title
        if(type == 0)
        {
            // Value 11 among header rows inflates the advert-spacer layout and binds no title.
            if(id == 11)
            {
                v = inflater.inflate(R.layout.settings_list_section_advert_spacer, parent, false);
            }
            else
            {
                v = inflater.inflate(R.layout.settings_list_section, parent, false);

                TextView title = v.findViewById(R.id.name);
                TextView description = v.findViewById(R.id.description);

                float density = activity.getResources().getDisplayMetrics().density;

                // Padding is converted from dp to pixels and truncated by the int cast. At density
                // 2.0, pad10 is 20 px and pad50 is 100 px; at density 1.5, pad10 is 15 px.
                int pad10 = (int) (10 * density);
                int pad50 = (int) (50 * density);

                // Header values with no case below keep the section layout's default text.
                switch (id)
                {
                    case 0:
                    {
                        title.setText(activity.getResources().getString(R.string.user_details));
                        break;
                    }
                    case 1:
                    {
                        title.setText(activity.getResources().getString(R.string.display));
                        break;
                    }
                    case 2:
                    {
                        title.setText(activity.getResources().getString(R.string.preferences));
                        break;
                    }
                    case 5:
                    {
                        title.setText(activity.getResources().getString(R.string.alerts));
                        break;
                    }
                    case 6:
                    {
                        title.setText(activity.getResources().getString(R.string.sharing));
                        break;
                    }
                    case 10:
                    {
                        title.setText(activity.getResources().getString(R.string.services));
                        break;

                    }
                    case 7:
                    {
                        title.setText(activity.getResources().getString(R.string.sensors));
                        break;
                    }
                    case 9:
                    {
                        title.setText(activity.getResources().getString(R.string.discover_friends));
                        break;
                    }
                    case 12:
                    {
                        title.setText(activity.getResources().getString(R.string.notifications));
                        break;
                    }
                    case 15:
                    {
                        title.setText(activity.getResources().getString(R.string.about));
                        break;
                    }
                    case 16:
                    {
                        title.setText(activity.getResources().getString(R.string.activity_insights));
                        break;
                    }
                    case 13:
                    {
                        title.setText(activity.getResources().getString(R.string.permissions));
                        break;
                    }
                    case 14:
                    {
                        title.setText(activity.getResources().getString(R.string.help));
                        break;
                    }
                    // Headers 100, 111 and 115 also show a description. Only 111 and 115 get the
                    // 50 dp top padding; 100 keeps the layout's padding.
                    case 100:
                    {
                        title.setText(getContext().getResources().getString(R.string.notifications_receive));
                        description.setText(getContext().getResources().getString(R.string.notifications_received_info));
                        description.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 111:
                    {
                        title.setText(getContext().getResources().getString(R.string.notifications_send));
                        description.setText(getContext().getResources().getString(R.string.notifications_send_info));
                        description.setVisibility(View.VISIBLE);
                        title.setPadding(pad10,pad50,pad10,pad10);
                        break;
                    }
                    case 115:
                    {
                        title.setText(getContext().getResources().getString(R.string.news_letter));
                        description.setText(getContext().getResources().getString(R.string.newsletter_info));
                        description.setVisibility(View.VISIBLE);
                        title.setPadding(pad10,pad50,pad10,pad10);
                        break;
                    }
                }
            }
        }
        // Section description
        else if (type == 1)
        {
            v = inflater.inflate(R.layout.settings_list_description, parent, false);

            TextView description = v.findViewById(R.id.description);

            // Only values 2, 6 and 7 set text; any other description row shows the layout default.
            switch (id)
            {
                case 2:
                {
                    description.setText(activity.getResources().getString(R.string.set_activity_trackin));
                    break;
                }
                case 6:
                {
                    description.setText(activity.getResources().getString(R.string.enter_your_login_det));
                    break;
                }
                case 7:
                {
                    description.setText(activity.getResources().getString(R.string.set_up_ant_sensors_t));
                    break;
                }
            }
        }
        else
        {
            // The name packageName plus "_preferences" is the file the platform's default shared
            // preferences use, so these values are shared with code that reads the defaults. Every
            // helper and listener below opens the same file with the same mode.
            SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

            Button button;
            TextView name, current, logged_in;

            // A stored ScreenName counts as the signed-in state; rows 0 and 121 both depend on it.
            String user_str = prefs.getString("ScreenName", null);

            switch (id)
            {
                case 0:
                {
                    v = inflater.inflate(R.layout.settings_list_item_map_my_tracks, parent, false);

                    logged_in = v.findViewById(R.id.logged_in);
                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.map_my_tracks_account));
                    // The status text and the button label both follow ScreenName. A missing name
                    // shows the logged-out text and the log-in label; a present one shows the name
                    // after the logged-in prefix and a log-out label.
                    if (user_str != null)
                        logged_in.setText(activity.getResources().getString(R.string.logged_in_as) + " " + user_str);
                    else
                        logged_in.setText(activity.getResources().getString(R.string.logged_out));

                    button = v.findViewById(R.id.button);

                    if (user_str != null)
                        button.setText(activity.getResources().getString(R.string.log_out));
                    else
                        button.setText(activity.getResources().getString(R.string.log_in));
                    break;
                }
                case 1:
                {
                    v = inflater.inflate(R.layout.settings_list_item_account, parent, false);

                    // A member_id of -1, the default, means no stored member, and this check comes
                    // before the plus flag: a guest is shown as Guest even if the plus flag is
                    // true.
                    boolean is_plus = prefs.getBoolean("com.valrenia.outfrontfree.plus", false);
                    int member_id = prefs.getInt("member_id", -1);

                    TextView account_type = v.findViewById(R.id.account_type);
                    TextView account_name = v.findViewById(R.id.name);

                    account_name.setText(activity.getResources().getString(R.string.account_type));

                    if (member_id == -1)
                        account_type.setText("Guest");
                    else if (is_plus)
                        account_type.setText("PLUS");
                    else
                        account_type.setText("Basic");

                    // Button visibility changes only for members; for guests both buttons keep
                    // their layout defaults.
                    if (member_id != -1)
                    {
                        Button manage_button = v.findViewById(R.id.manage_button);
                        Button upgrade_button = v.findViewById(R.id.upgrade_button);

                        if (is_plus)
                        {
                            upgrade_button.setVisibility(View.GONE);
                            manage_button.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            upgrade_button.setVisibility(View.VISIBLE);
                            manage_button.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                case 4:
                {
                    v = inflater.inflate(R.layout.settings_list_item_selection, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.units));

                    // The units default comes from Util rather than a literal, and row 27 uses the
                    // same default when it builds its label.
                    setupSelection(v, R.array.units, "Units", Util.getDefaultDistanceUnit());
                    break;
                }
                case 3:
                {
                    OutFrontApp app = (OutFrontApp) activity.getApplication();

                    String default_map_type = prefs.getString("Map", "osm");

                    // When the stored map is one of four restricted types and the app still
                    // reports canUpgrade, the stored value is reset to osm before the spinner
                    // reads it. commit writes synchronously, so setupSelection below sees osm and
                    // selects it.
                    if ((default_map_type.equals("street") || default_map_type.equals("satellite") || default_map_type.equals("opencyclemap") || default_map_type.equals("osmoutdoormap")) && app.canUpgrade())
                    {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("Map", "osm");
                        edit.commit();
                    }

                    v = inflater.inflate(R.layout.settings_list_item_selection, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.map));

                    setupSelection(v, R.array.map_types, "Map", "osm");
                    break;
                }
                case 31:
                {
                    OutFrontApp app = (OutFrontApp) activity.getApplication();

                    String default_orientation = prefs.getString("MapOrientation", "north_up");

                    v = inflater.inflate(R.layout.settings_list_item_selection, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.map_orientation));

                    setupSelection(v, R.array.map_orientations, "MapOrientation", "north_up");
                    break;
                }
                case 6:
                {
                    v = inflater.inflate(R.layout.settings_list_item_selection, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.dashboard));

                    // Each spinner row passes its own key and default. The default applies only
                    // while the key is absent, because nothing writes it until the user picks an
                    // item.
                    setupSelection(v, R.array.dashboard_pages, "DashboardPage", "weeks_achievements");
                    break;
                }
                case 25:
                {
                    v = inflater.inflate(R.layout.settings_list_item_selection, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.default_display));

                    setupSelection(v, R.array.tracking_default_displays, "DefauDisplay", "speed");
                    break;
                }
                case 62:
                {
                    v = inflater.inflate(R.layout.settings_list_item_selection, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.dashboard_metric));

                    setupSelection(v, R.array.dashboard_metrics, "DashboardMetric", "distance");
                    break;
                }
                case 7:
                {
                    v = inflater.inflate(R.layout.settings_list_item_selection, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.default_track_status));

                    setupSelection(v, R.array.track_statuses, "TrackStatus", "offline");
                    break;
                }
                case 8:
                {
                    v = inflater.inflate(R.layout.settings_list_item_text, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.default_tags));

                    // store is true, so each edit is committed under DefaultTags, and the last
                    // argument plays no part in that mode.
                    setupText(v, "DefaultTags", true, null);
                    break;
                }
                case 9:
                {
                    v = inflater.inflate(R.layout.settings_list_item_selection, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.default_activity));

                    setupSelection(v, R.array.activities, "DefaultActivity", "miscellaneous");
                    break;
                }
                case 10:
                {
                    v = inflater.inflate(R.layout.settings_list_item_toggle, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.auto_resume));

                    TextView description = v.findViewById(R.id.description);
                    description.setVisibility(View.VISIBLE);
                    description.setText(activity.getResources().getString(R.string.continue_interrupted));

                    // AutoResume defaults to off and AutoPause below to on. The defaults apply
                    // only until the first click, which writes the real boolean.
                    setupToggle(v, "AutoResume", false);
                    break;
                }
                case 11:
                {
                    v = inflater.inflate(R.layout.settings_list_item_toggle, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.auto_pause));

                    TextView description = v.findViewById(R.id.description);
                    description.setVisibility(View.VISIBLE);
                    description.setText(activity.getResources().getString(R.string.pause_when_not_movin));

                    setupToggle(v, "AutoPause", true);
                    break;
                }
                case 12:
                {
                    v = inflater.inflate(R.layout.settings_list_item_toggle, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.start_stop));

                    setupToggle(v, "StartStopAlert", true);
                    break;
                }
                case 13:
                {
                    v = inflater.inflate(R.layout.settings_list_item_toggle, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.pause_resume));

                    setupToggle(v, "PauseResumeAlert", true);
                    break;
                }
                case 14:
                {
                    v = inflater.inflate(R.layout.settings_list_item_toggle, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.auto_pause));

                    setupToggle(v, "AutoPauseAlert", false);
                    break;
                }
                case 26:
                {
                    v = inflater.inflate(R.layout.settings_list_item_toggle, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.enable_push_notifications));

                    setupToggle(v, "EnablePushNotifications", true);
                    break;
                }
                case 27:
                {
                    v = inflater.inflate(R.layout.settings_list_item_toggle, parent, false);

                    name = v.findViewById(R.id.name);
                    // The label is derived from the stored unit. Underscores become spaces and the
                    // last character is dropped, so a stored value such as nautical_miles becomes
                    // "nautical miles", then "nautical mile", and the label ends " every nautical
                    // mile". The stored unit must not be empty, or substring would get an end
                    // index of -1 and throw.
                    String unit = prefs.getString("Units", Util.getDefaultDistanceUnit());
                    unit = unit.replaceAll("_", " ");
                    name.setText(activity.getResources().getString(R.string.distance) + " every " + unit.substring(0, unit.length() - 1));

                    setupToggle(v, "DistanceAlert", false);
                    break;
                }
                case 17:
                {
                    v = inflater.inflate(R.layout.settings_list_item_toggle, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.tweet_on_stop));

                    setupToggle(v, "TweetStop", false);
                    break;
                }
                case 15:
                {
                    v = inflater.inflate(R.layout.settings_list_item_twitter, parent, false);

                    logged_in = v.findViewById(R.id.logged_in);

                    // This row uses a separate screen-name key from row 0. The key is read again
                    // below for the button, so the status text and the label always agree.
                    String twitter_user_str = prefs.getString("TwitterScreenName", null);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.twitter_account));

                    if (twitter_user_str != null)
                        logged_in.setText(activity.getResources().getString(R.string.logged_in_as) + " " + twitter_user_str);
                    else
                        logged_in.setText(activity.getResources().getString(R.string.logged_out));

                    button = v.findViewById(R.id.button);

                    if (prefs.getString("TwitterScreenName", null) != null)
                        button.setText(activity.getResources().getString(R.string.log_out));
                    else
                        button.setText(activity.getResources().getString(R.string.log_in));
                    break;
                }
                case 16:
                {
                    v = inflater.inflate(R.layout.settings_list_item_toggle, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.tweet_on_start));

                    setupToggle(v, "TweetStart", false);
                    break;
                }
                case 23:
                {
                    v = inflater.inflate(R.layout.settings_list_item_banner, parent, false);

                    FillWidthImageView image = v.findViewById(R.id.image);
                    image.setImageDrawable(activity.getResources().getDrawable(R.drawable.promo_sensors));
                    image.setTag(23);
                    break;
                }
                case 119:
                {
                    v = inflater.inflate(R.layout.settings_list_item_selection, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(getContext().getResources().getString(R.string.language));

                    // The default is the saved language code; setupSelection turns it into a
                    // display name before it searches the list.
                    setupSelection(v, R.array.supported_language_names, "app_language", LocaleHelper.getSavedLanguage(activity));
                    break;
                }
                case 301:
                {
                    v = inflater.inflate(R.layout.settings_list_item_selection, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.download_online));

                    TextView description = v.findViewById(R.id.description);
                    description.setVisibility(View.VISIBLE);
                    description.setText(activity.getResources().getString(R.string.download_online_desc));

                    setupSelection(v, R.array.preferences_download_online, "DownloadOnline", "wifi");
                    break;
                }
                case 29:
                {
                    // Values 29, 30 and 10001 to 10003 are item rows drawn with the section
                    // layout; each shows only a name and has no control bound here.
                    v = inflater.inflate(R.layout.settings_list_section, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.garmin_connect));
                    break;
                }
                case 30:
                {
                    v = inflater.inflate(R.layout.settings_list_section, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.fitbit));
                    break;
                }
                case 10001:
                {
                    v = inflater.inflate(R.layout.settings_list_section, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.polar));
                    break;
                }
                case 10002:
                {
                    v = inflater.inflate(R.layout.settings_list_section, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.coros));
                    break;
                }
                case 10003:
                {
                    v = inflater.inflate(R.layout.settings_list_section, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.hammerhead));
                    break;
                }
                case 28:
                {
                    v = inflater.inflate(R.layout.settings_list_item_banner, parent, false);

                    FillWidthImageView image = v.findViewById(R.id.image);
                    image.setImageDrawable(activity.getResources().getDrawable(R.drawable.services_promo));
                    // Both banner rows set the same tag, 23, so the tag alone does not tell them
                    // apart.
                    image.setTag(23);
                    break;
                }
                case 118:
                {
                    v = inflater.inflate(R.layout.settings_list_item_cache, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(getContext().getResources().getString(R.string.cache));

                    TextView cache = v.findViewById(R.id.current);

                    OutFrontApp app = (OutFrontApp) activity.getApplication();

                    // The cache size is divided by 1024 twice to give megabytes: 3,145,728 gives
                    // 3.0 and 1,572,864 gives 1.5, rounded by Util.round to 2 places before "MB"
                    // is appended.
                    double size_in_meg = app.getFileManager().getCacheSize() / 1024.0 / 1024.0;
                    cache.setText(Util.round(size_in_meg, 2) + "MB");

                    // The delete button is shown only when the cache is not empty; otherwise it
                    // keeps the layout's visibility.
                    if (size_in_meg > 0.0)
                    {
                        Button delete_button =  v.findViewById(R.id.button);
                        delete_button.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 120:
                {
                    v = inflater.inflate(R.layout.settings_list_item_dropbox, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.dropbox));

                    TextView users_dropbox = v.findViewById(R.id.current);

                    // With an empty-string default, isEmpty covers both a missing key and a stored
                    // empty string.
                    String user_str2 = prefs.getString("DropboxEmail", "");

                    if(user_str2.isEmpty())
                    {
                        users_dropbox.setText(activity.getResources().getString(R.string.not_set));
                    }
                    else
                    {
                        users_dropbox.setText(user_str2);
                    }
                    break;
                }
                case 2:
                {
                    v = inflater.inflate(R.layout.settings_list_item_weight, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.weight));

                    TextView weight_value = v.findViewById(R.id.current);

                    float weight = prefs.getFloat("Weight", 0.0f);

                    // 0.0 is both the default and the not-set marker, so a stored weight of
                    // exactly zero shows as not set. Any other value is joined directly to the
                    // unit text: 72.5 with KG true shows "72.5" followed by the kg string.
                    if(weight == 0)
                    {
                        weight_value.setText(activity.getResources().getString(R.string.not_set));
                    }
                    else
                    {
                        // KG defaults to true, so the kg unit is used until the flag is stored as
                        // false.
                        boolean is_kg = prefs.getBoolean("KG", true);
                        int units = is_kg ? R.string.kg : R.string.lbs;
                        weight_value.setText(weight + activity.getResources().getString(units));
                    }
                    break;
                }
                case 19:
                {
                    v = inflater.inflate(R.layout.settings_list_item_bluetooth_heart_rate, parent, false);

                    button = v.findViewById(R.id.button);
                    current = v.findViewById(R.id.connected);

                    // The saved device address shows whether a monitor is set up. The live state
                    // comes from flags on the hosting SettingsSection, so this row needs that
                    // activity type.
                    String default_bluetooth_heart_rate_addr = prefs.getString("bluetoothHeartRadeAddr", null);
                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.bluetooth_heart_rate_monitor));

                    // With an address the row shows connected, or connect-failed when not
                    // connected and the failed flag is set, or otherwise connecting with the
                    // button hidden. Without an address it shows disconnected.
                    if(default_bluetooth_heart_rate_addr != null)
                    {
                        if(((SettingsSection)activity).bluetooth_heart_rate_connected)
                        {
                            current.setText(activity.getResources().getString(R.string.connected));
                        }
                        else if(!((SettingsSection)activity).bluetooth_heart_rate_connected)
                        {
                            if(((SettingsSection)activity).bluetooth_heart_rate_failed)
                            {
                                current.setText(activity.getResources().getString(R.string.connect_failed));
                            }
                            else
                            {
                                current.setText(activity.getResources().getString(R.string.connecting));

                                button.setVisibility(View.GONE);
                            }
                        }
                    }
                    else
                    {
                        current.setText(activity.getResources().getString(R.string.disconnected));
                    }

                    // The button label follows its own order: an address together with the failed
                    // flag gives forget, any other address gives disconnect, and no address gives
                    // connect. So a row that is connected and also flagged failed shows connected
                    // with forget.
                    if(default_bluetooth_heart_rate_addr != null && ((SettingsSection)activity).bluetooth_heart_rate_failed)
                    {
                        button.setText(activity.getResources().getString(R.string.forget));
                    }
                    else if(default_bluetooth_heart_rate_addr != null)
                    {
                        button.setText(activity.getResources().getString(R.string.disconnect));
                    }
                    else
                    {
                        button.setText(activity.getResources().getString(R.string.connect));
                    }
                    break;
                }
                case 201:
                {
                    v = inflater.inflate(R.layout.settings_list_item_toggle, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(getContext().getResources().getString(R.string.heart_rate));

                    TextView description = v.findViewById(R.id.description);
                    description.setVisibility(View.VISIBLE);
                    description.setText(getContext().getResources().getString(R.string.record_heart_rate_desc));

                    // Uses the generic toggle; ToggleListener has a branch for this key that also
                    // sends the choice to the server.
                    setupToggle(v, "heart_rate_permission", false);

                    break;
                }
                case 121:
                {
                    // Signed-in users get the delete-account layout. Others get an empty
                    // LinearLayout, so the position still returns a non-null view.
                    if(user_str != null)
                    {
                        v = inflater.inflate(R.layout.settings_list_item_delete_account, parent, false);
                    }
                    else
                    {
                        v = new LinearLayout(activity);
                    }

                    break;
                }
                case 5:
                {
                    v = inflater.inflate(R.layout.settings_list_item_toggle, parent, false);

                    name = v.findViewById(R.id.name);
                    name.setText(activity.getResources().getString(R.string.enable_screen_timeout));

                    setupToggle(v, "DisplayTimesOut", true);
                    break;
                }
                // All twelve notification values share the toggle layout and differ only in title,
                // description and the server key held in name1.
                case 114:
                case 113:
                case 110:
                case 109:
                case 108:
                case 107:
                case 106:
                case 105:
                case 104:
                case 103:
                case 102:
                case 117:
                {
                    // The first notification row built while no settings are held queues the
                    // retrieve and raises the flag. Later rows and later passes skip this block,
                    // either because the flag is set or because settings have arrived.
                    if (notification_settings == null && retreiving_settings == false)
                    {
                        retreiving_settings = true;
                        retreiveNotificationSettings();
                    }


                    // The empty defaults are replaced by exactly one of the blocks below, since
                    // each of the twelve case values matches exactly one id test.
                    String title = "";
                    String description1 = "";
                    String name1 = "";

                    if (id == 102)
                    {
                        title = getContext().getResources().getString(R.string.weekly_summary);
                        description1 = getContext().getResources().getString(R.string.weekly_summary_info);
                        name1 = "weeklyemail";
                    }
                    if (id == 103)
                    {
                        title = getContext().getResources().getString(R.string.follow_notifications);
                        description1 = getContext().getResources().getString(R.string.follow_notifications_info);
                        name1 = "followemails";
                    }

                    if (id == 104)
                    {
                        title = getContext().getResources().getString(R.string.event_notifications);
                        description1 = getContext().getResources().getString(R.string.event_notifications_info);
                        name1 = "geteventnotification";
                    }

                    if (id == 105)
                    {
                        title = getContext().getResources().getString(R.string.segment_notifications);
                        description1 = getContext().getResources().getString(R.string.segment_notifications_info);
                        name1 = "getsegmentnotification";
                    }
                    if (id == 106)
                    {
                        title = getContext().getResources().getString(R.string.PR_notifications);
                        description1 = getContext().getResources().getString(R.string.PR_notifications_info);
                        name1 = "personal_record_notifications";
                    }
                    if (id == 107)
                    {
                        title = getContext().getResources().getString(R.string.live_notifications);
                        description1 = getContext().getResources().getString(R.string.live_notifications_info);
                        name1 = "getlivenotification";
                    }
                    if (id == 108)
                    {
                        title = getContext().getResources().getString(R.string.comment_notifications);
                        description1 = getContext().getResources().getString(R.string.comment_notifications_info);
                        name1 = "getcommentnotification";
                    }
                    if (id == 109)
                    {
                        title = getContext().getResources().getString(R.string.like_notifications);
                        description1 = getContext().getResources().getString(R.string.like_notifications_info);
                        name1 = "getlikenotification";
                    }
                    if (id == 110)
                    {
                        title = getContext().getResources().getString(R.string.photo_notifications);
                        description1 = getContext().getResources().getString(R.string.photo_notifications_info);
                        name1 = "getphotonotification";
                    }


                    // Values 113 and 114 reuse the texts of 107 and 110 but carry the send-side
                    // server keys.
                    if (id == 113)
                    {
                        title = getContext().getResources().getString(R.string.live_notifications);
                        description1 = getContext().getResources().getString(R.string.live_notifications_info);
                        name1 = "sendlivenotification";
                    }
                    if (id == 114)
                    {
                        title = getContext().getResources().getString(R.string.photo_notifications);
                        description1 = getContext().getResources().getString(R.string.photo_notifications_info);
                        name1 = "sendphotonotification";
                    }

                    if (id == 117)
                    {
                        title = getContext().getResources().getString(R.string.MMT_newsletter);
                        description1 = getContext().getResources().getString(R.string.MMT_newsletter_info);
                        name1 = "get_mmt_newsletter";
                    }

                    v = inflater.inflate(R.layout.settings_list_item_toggle, parent, false);

                    TextView name2 = v.findViewById(R.id.name);
                    name2.setText(title);

                    TextView description = v.findViewById(R.id.description);
                    description.setVisibility(View.VISIBLE);
                    description.setText(description1);

                    // The toggle is enabled only once notification_settings is non-null; until
                    // then it is drawn disabled and gets no listener.
                    setupNotificationToggle(v, name1, notification_settings != null);

                    break;
                }
                default:
                {
                    // Unknown item values get the plain text layout with nothing bound, so the row
                    // shows only layout defaults.
                    v = inflater.inflate(R.layout.settings_list_item_text, parent, false);

                    break;
                }
            }
        }

        return v;
    }

    /**
     * Checks the box from the server's value for name. For get_mmt_newsletter only "Yes" counts as
     * on; for every other key an empty string also counts as on, so an unset choice shows as opted
     * in. If the key is missing, getString throws JSONException, the trace is printed, the box
     * keeps its layout state and the listener is still attached. When not enabled, the box is
     * disabled with no listener, so no update can be sent before the current values are known.
     */
    public void setupNotificationToggle(View v, String name, boolean is_enabled)
    {
        CheckBox checkbox_view = (CheckBox) v.findViewById(R.id.toggleswitch);

        if (is_enabled)
        {
            boolean setcheck = false;

            try
            {
                String state = notification_settings.getString(name);

                if (name.equals("get_mmt_newsletter"))
                {
                    if (state.equals("Yes")) setcheck = true;
                } else
                {
                    if (state.equals("Yes") || state.equals("")) setcheck = true;
                }

                checkbox_view.setChecked(setcheck);

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            checkbox_view.setEnabled(false);
        }

        if (is_enabled)
        {
            checkbox_view.setOnClickListener(new ToggleNotificationListener(name));
        }
    }

    /**
     * Shows the stored boolean, or default_val when the key is absent, and attaches a
     * ToggleListener that writes the key on every click. The default itself is not written, so the
     * key stays absent until the first click.
     */
    public void setupToggle(View v, String name, boolean default_val)
    {
        CheckBox checkbox_view = (CheckBox) v.findViewById(R.id.toggleswitch);

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        boolean checked = prefs.getBoolean(name, default_val);

        checkbox_view.setChecked(checked);
        checkbox_view.setOnClickListener(new ToggleListener(name));
    }

    /**
     * Saves the checkbox state under its key on each click. For the heart-rate key it also records
     * a 0/1 flag and a timestamp and sends both to the server.
     */
    class ToggleListener implements View.OnClickListener
    {
        String name;

        public ToggleListener(String _name)
        {
            this.name = _name;
        }

        @Override
        public void onClick(View view)
        {
            CheckBox ckbox = (CheckBox) view;

            SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor edit = prefs.edit();
            // commit writes synchronously, so the new value is stored before any later read of the
            // same key.
            edit.putBoolean(this.name, ckbox.isChecked());
            edit.commit();

            if(this.name.equals("heart_rate_permission"))
            {
                // The server receives this int form: 0 unless the box is checked after the click.
                heart_rate_permission = 0;
                boolean checked = ckbox.isChecked();

                if(checked)
                {
                    heart_rate_permission = 1;
                }

                // Milliseconds are divided down to whole seconds, with the remainder dropped:
                // 12,345,678 ms becomes 12,345. The value is also saved locally under its own key.
                heart_rate_permission_timestamp = System.currentTimeMillis() / 1000;
                edit = prefs.edit();
                edit.putLong("heart_rate_permission_timestamp", heart_rate_permission_timestamp);
                edit.commit();

                // Runs only after both fields are set, because updateSettings reads the fields
                // rather than taking arguments.
                updateSettings();
            }
        }
    }

    /**
     * Queues a request carrying the two heart-rate fields as parallel name and value lists. Index
     * 0 of names pairs with index 0 of values, so both lists must keep the same order. The values
     * are read from the fields at call time, so the immediate retry in callFailed resends whatever
     * the fields hold at that moment.
     */
    public void updateSettings()
    {
        List<String> names = new ArrayList<>();

        names.add("heart_rate_permission");
        names.add("heart_rate_permission_timestamp");

        List<String> values = new ArrayList<>();

        // Both numbers are sent as decimal strings, for example "1" and "12345".
        values.add("" + heart_rate_permission);
        values.add("" + heart_rate_permission_timestamp);

        try
        {
            String url = Util.getAPIURL("https://www.service.example/api2/updateSettings");

            outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, names, values, 10);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Sends one notification preference change per click, with the server key as type and Yes or
     * No as attr. It does not touch notification_settings, so the local object keeps the last
     * retrieved value until the next fetch.
     */
    class ToggleNotificationListener implements View.OnClickListener
    {
        String name;

        public ToggleNotificationListener(String _name)
        {
            this.name = _name;
        }

        @Override
        public void onClick(View view)
        {
            CheckBox ckbox = (CheckBox) view;

            // The value is No unless the box is checked after the click, and then it is Yes.
            String val = "No";
            if (ckbox.isChecked())
                val = "Yes";

            List<String> names = new ArrayList<>();

            names.add("type");
            names.add("attr");

            List<String> values = new ArrayList<>();

            values.add("" + this.name);
            values.add("" + val);

            try
            {
                // Replies to this URL take no action in callReturned or callFailed, so the
                // checkbox stays as the user left it whatever the server answers.
                String url = Util.getAPIURL("https://www.service.example/api2/updateNotificationSettings");

                outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, names, values, 10);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the EditText with the stored string, or an empty string when absent, and attaches a
     * TextListener. With store true, every edit is committed to preferences. With store false,
     * edits are kept inside the listener only, starting from text_store.
     */
    public void setupText(View v, String name, boolean store, String text_store)
    {
        EditText text_view = (EditText) v.findViewById(R.id.text);

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        String text = prefs.getString(name, "");

        // The text is set before the listener is added, so filling in the stored value does not
        // write it back.
        text_view.setText(text);

        if(store)
        {
            text_view.addTextChangedListener(new TextListener(name, store));
        }
        else
        {
            text_view.addTextChangedListener(new TextListener(name, text_store));
        }
    }

    /**
     * Fills the spinner with localized labels, but searches and stores with the raw array, so
     * positions in the two must line up. The stored string is looked up in the raw array, and the
     * spinner is set to the index of the first match, or to 0 when nothing matches. The listener
     * is attached after setSelection, so the initial selection is made before a SelectionListener
     * exists.
     */
    public void setupSelection(View v, final int resID, String name, String default_val)
    {
        Spinner spinner = (Spinner) v.findViewById(R.id.value);

        String[] data = activity.getResources().getStringArray(resID);
        // Localization produces only the labels users see; the raw entries stay the stored values.
        data = Util.createLocalizedArrayFromArray(activity, data);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // For example, with key Map and nothing stored, the default osm is looked up in the raw
        // map_types entries.
        String selected_item = prefs.getString(name, default_val);

        String[] _data = activity.getResources().getStringArray(resID);

        // The saved language is a code; map it to its display name to find the selection
        if(name.equals("app_language"))
        {
            String[] languageNames = activity.getResources().getStringArray(R.array.supported_language_names);
            String[] languageCodes = activity.getResources().getStringArray(R.array.supported_languages);

            // Codes and names are paired by index, so the two arrays must list languages in the
            // same order. An unknown code leaves selected_item as the code, which matches no name,
            // so index 0 is selected.
            for(int i = 0; i < languageCodes.length; i ++)
            {
                if(languageCodes[i].equals(selected_item))
                {
                    selected_item = languageNames[i];
                    break;
                }
            }

        }

        // Stays 0, the first entry, when no raw entry equals the stored string.
        int setTo = 0;
        for(int i = 0; i < _data.length; i ++)
        {
            if(_data[i].equals(selected_item))
            {
                setTo = i;
                break;
            }
        }

        spinner.setSelection(setTo);
        spinner.setOnItemSelectedListener(new SelectionListener(resID, name));
    }

    /**
     * Handles a spinner choice for one key. The language key and two gated keys may cancel or
     * redirect the choice; any other choice stores the raw entry at the chosen position and then
     * runs key-specific follow-ups.
     */
    class SelectionListener implements AdapterView.OnItemSelectedListener
    {
        int resID = 0;
        String name = "";

        public SelectionListener(int _resID, String _name)
        {
            super();
            this.resID = _resID;
            this.name = _name;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            // Raw, unlocalized entries; the value stored is the raw string at position i.
            String data[] = activity.getResources().getStringArray(this.resID);

            if(this.name.equals("app_language"))
            {
                String[] languageCodes = activity.getResources().getStringArray(R.array.supported_languages);
                // Position i indexes the codes array directly, which relies on it having the same
                // order as the names array shown in the spinner.
                String newLanguageCode = languageCodes[i];

                // Only a real change saves and relaunches; picking the language already saved does
                // nothing.
                if(!newLanguageCode.equals(LocaleHelper.getSavedLanguage(activity)))
                {
                    // Switch language
                    LocaleHelper.saveLanguage(activity, newLanguageCode);

                    // Restart the app to apply changes
                    Intent intent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                    // CLEAR_TOP with NEW_TASK starts the launch activity again and clears any
                    // activities above it in an existing task, so the screens are rebuilt with the
                    // new language.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }

                // Returns before the generic save, so putString below never writes an app_language
                // entry.
                return;
            }

            if(this.name.equals("TrackStatus"))
            {
                OutFrontApp app = (OutFrontApp) activity.getApplication();

                // Any status other than offline needs live tracking. Without it, the spinner is
                // moved to position 2, the upgrade prompt is shown, and nothing is saved, so the
                // stored status keeps its previous value.
                if(!data[i].equals("offline"))
                {
                    if(!app.canTrackLive())
                    {
                        adapterView.setSelection(2);

                        Util.showConfirmationDialog((SettingsSection) getContext(), "Upgrade to PLUS to activate live tracking. Upgrade now?", 1);

                        return;
                    }
                }
            }

            if(this.name.equals("Map"))
            {
                String chosen = data[i];

                OutFrontApp app = (OutFrontApp) activity.getApplication();

                // These are the same four restricted map types checked in getView. While the app
                // can still upgrade, the spinner is moved to position 1, the prompt names the map
                // by its friendly name, and the choice is not saved.
                if((chosen.equals("street") || chosen.equals("satellite") || chosen.equals("opencyclemap") || chosen.equals("osmoutdoormap")) && app.canUpgrade())
                {
                    String map_name = Util.getFriendlyMapType(activity, chosen);
                    adapterView.setSelection(1);
                    Util.showConfirmationDialog((SettingsSection) getContext(), map_name + " is a PLUS map. Try PLUS free and unlock all map types?", 1);

                    return;
                }
            }

            // Reached only when no branch above returned; commit finishes writing before the
            // follow-ups below run.
            SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(this.name, data[i]);
            edit.commit();

            // After a unit change, stats are invalidated on the app object and it is marked as
            // needing a settings update.
            if(this.name.equals("Units"))
            {
                OutFrontApp app = (OutFrontApp) activity.getApplication();
                app.invalidateStats();
                app.setNeedsSettingsUpdate(true);
            }

            // A new default activity triggers an explicit broadcast to OutFrontWidget with its
            // SETUP action.
            if(this.name.equals("DefaultActivity"))
            {
                OutFrontApp app = (OutFrontApp) activity.getApplication();

                Intent intent = new Intent(activity, OutFrontWidget.class);
                intent.setAction(OutFrontWidget.SETUP);
                activity.sendBroadcast(intent);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {

        }
    }

    /**
     * Tracks edits for one key. In store mode each change is committed to preferences; otherwise
     * only the latest text is kept in the text field.
     */
    class TextListener implements TextWatcher
    {
        String name = "";
        String text = "";
        boolean store = true;

        public TextListener(String name, boolean store)
        {
            this.name = name;
            this.store = store;
        }

        /**
         * This constructor always turns store off and starts text from the given value.
         */
        public TextListener(String name, String text)
        {
            this.name = name;
            this.store = false;
            this.text = text;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            // Runs after every edit, including each keystroke, so store mode commits once per
            // character typed.
            String text = editable.toString();

            if(store)
            {
                SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(name, text);
                edit.commit();
            }
            else
            {
                this.text = text;
            }
        }
    }

    /**
     * Queues a request with no parameters for the server's notification settings. The reply comes
     * later through callReturned, which parses it and rebuilds the list.
     */
    public void retreiveNotificationSettings()
    {
        try
        {
            Log.v("OutFront", "Calling retreiveNotificationSettings");

            String url = Util.getAPIURL("https://www.service.example/api2/retrieveNotificationSettings");
            this.outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, null, null, 10);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Routes a failure by comparing the URL with the same Util.getAPIURL results used when
     * queuing. A failed retrieve is retried one second later, again on each failure. A failed
     * notification update does nothing. A failed heart-rate update is resent at once from the
     * current field values.
     */
    @Override
    public void callFailed(String url)
    {
        if (url.equals(Util.getAPIURL("https://www.service.example/api2/retrieveNotificationSettings")))
        {
            // new Handler() binds to the looper of the thread running this callback, so the retry
            // runs on that thread after 1000 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    retreiveNotificationSettings();
                }
            }, 1000);
        }
        else if (url.equals(Util.getAPIURL("https://www.service.example/api2/updateNotificationSettings")))
        {

        }
        else if(url.equals(Util.getAPIURL("https://www.service.example/api2/updateSettings")))
        {
            updateSettings();
        }
    }

    /**
     * Unauthorised results are ignored for every URL.
     */
    @Override
    public void callUnauthorised(String url)
    {
    }

    /**
     * Fetches the reply body from the service by request id, then acts on it according to the URL.
     */
    @Override
    public void callReturned(String url, String requestId)
    {
        String reply;

        try
        {
            // If the reply cannot be fetched, the trace is printed and the result is dropped, with
            // no retry even for the retrieve call.
            reply = this.outfrontBackgroundService.getAPIRequestReply(requestId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        if (url.equals(Util.getAPIURL("https://www.service.example/api2/retrieveNotificationSettings")))
        {
            try
            {
                // Once this object is stored, every notification toggle is enabled on the next
                // rebuild, which notifyDataSetChanged starts at once.
                notification_settings = new JSONObject(reply);

                SettingsRowAdapter.this.notifyDataSetChanged();

            }
            catch (JSONException e)
            {
                // A reply that does not parse is handled like a failed call, so it enters the
                // one-second retry loop.
                callFailed(url);
            }
        }
        else if (url.equals(Util.getAPIURL("https://www.service.example/api2/updateNotificationSettings")))
        {

        }
        else if(url.equals(Util.getAPIURL("https://www.service.example/api2/updateSettings")))
        {

        }
    }
}
