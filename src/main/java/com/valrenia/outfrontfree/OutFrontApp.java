/*
 * Process-wide application object that keeps in-memory state shared between screens: a handed-over
 * activity and route, an incomplete track id, a cache of downloaded activity ids, a stats-valid
 * flag and the last known coordinates. It creates its database, file manager and calorie counter
 * lazily on first request. It reads purchase flags from the default preferences file to decide
 * live tracking, upgrades and ads, and it tracks whether account settings need resending after a
 * settings version or device language change. The constructor fills a country-code table. onCreate
 * then starts the background service and creates the push manager. It also registers a callback
 * that pads every activity's content clear of the system bars and paints a coloured strip behind
 * the status bar.
 */
package com.valrenia.outfrontfree;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.multidex.MultiDex;

import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.caloriecounter.CalorieCounter;
import com.valrenia.outfrontfree.model.db.Database;
import com.valrenia.outfrontfree.model.file_manager.FileManager;
import com.valrenia.outfrontfree.model.push_manager.PushManager;
import com.valrenia.outfrontfree.model.route.RouteLocation;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.view.dashboard.Dashboard;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Application class for OutFront.
 */
public class OutFrontApp extends Application {

    /**
     * Created in onCreate; registerAPID and unregisterAPID dereference it, so they must not run
     * before onCreate has finished.
     */
    PushManager push_manager;
    /**
     * Starts false, so areStatsValid reports stale until setStatsValid is called; invalidateStats
     * puts it back to false.
     */
    boolean stats_valid = false;
    /**
     * -999 lies outside the valid latitude range of -90 to 90, so callers can tell that no
     * position has been stored yet; the float literal widens to exactly -999.0 as a double.
     */
    double last_latitude = -999.0f;
    double last_longitude = -999.0f;
    CalorieCounter cc;
    HashMap<String, String> countries;
    String last_activity_type;

    /**
     * Null until the first call to getDownloadedActivityIds, addDownloadedActivityId or
     * removeDownloadedActivity, each of which loads it from the database.
     */
    ArrayList<Integer> downloaded_activity_ids; // used to cache which downloaded activities have been downloaded

    /**
     * The activity and route fields are hand-off slots: one screen stores an object and another
     * reads it back. They live only in memory, so they are lost if the process is killed.
     */
    MMTActivity passed_activity;
    ArrayList<RouteLocation> passed_route;

    /**
     * -1 means no incomplete track; hasIncompleteTrack compares against it, so -1 can never be
     * used as a real database id.
     */
    int incomplete_track_id = -1;

    String apid = null;

    FileManager file_manager;

    Database db;

    /**
     * Assigned from outside this class; while it is null, checkUser does nothing.
     */
    public Dashboard dashboard = null;

    /**
     * setupCountries touches no Context, which matters because the base context is not yet
     * attached when the constructor runs; getCountry therefore works from the moment the object
     * exists.
     */
    public OutFrontApp()
    {
        setupCountries();
    }

    /**
     * This sets off a check of the current logged in user by the dashboard.
     */
    public void checkUser()
    {
        if (dashboard == null) return;

        dashboard.checkUser();
    }

    public void cancelNotification(Intent intent)
    {
        // Intents that lack the "__notification_id" extra yield -1 and leave every notification in
        // place.
        int notification_id = intent.getIntExtra("__notification_id", -1);

        if (notification_id != -1)
        {
            NotificationManager notification_manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notification_manager.cancel(notification_id);
        }
    }

    @Override
    public void onCreate()
    {
        // From API 28 a WebView data directory may be used by only one process, so each process
        // gets its own directory named after it; this has to happen before any WebView is created
        // in the process, which is why it runs first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String process = Application.getProcessName();
            Log.v("OutFront","process = " + process);
            WebView.setDataDirectorySuffix(process);
        }


        // Start the background service
        Intent background_intent = new Intent(this, OutFrontBackgroundService.class);
        // Any exception from starting the background service is logged and startup continues
        // without the service.
        try
        {
            // On newer Android versions startService can throw when the app is not allowed to
            // start background work; the catch keeps application startup going.
            startService(background_intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Created before super.onCreate and before the lifecycle callback is registered.
        push_manager = new PushManager(this);

        super.onCreate();
        // The callback fires for every activity created in this process after registration; only
        // onActivityCreated does any work.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // The decor view is a FrameLayout on standard windows, which is what lets the
                // inset listener cast the strip's layout params to FrameLayout.LayoutParams.
                ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                // White fills any area that the padded content leaves uncovered, for example
                // behind the navigation bar.
                rootView.setBackgroundColor(Color.WHITE);

                // Coloured view sized to the status bar
                View dummyView = new View(activity);
                dummyView.setBackgroundColor(getResources().getColor(R.color.mmt_blue));
                // The height starts at 0 and stays there until the inset listener receives the
                // real status bar height.
                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0
                );
                // Added as the last child, so it is drawn above the existing content at the top
                // edge.
                rootView.addView(dummyView, params);

                ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
                    int topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                    // This cast holds because the strip was added with FrameLayout.LayoutParams.
                    FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) dummyView.getLayoutParams();
                    params1.height = topInset;
                    dummyView.setLayoutParams(params1);

                    // Every child except the strip gets padding equal to the combined status and
                    // navigation bar insets. With a 72 px status bar and a 126 px navigation bar,
                    // a child gets top padding 72 and bottom padding 126, while the strip is 72 px
                    // tall and fills the gap above. setPadding replaces any padding the child
                    // already had.
                    int count = rootView.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View child = rootView.getChildAt(i);
                        if (child != dummyView) {
                            Insets _insets = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
                            child.setPadding(_insets.left, _insets.top, _insets.right, _insets.bottom);
                        }
                    }

                    // Returning CONSUMED stops the insets from reaching descendants, so they are
                    // not applied a second time on top of this padding.
                    return WindowInsetsCompat.CONSUMED;
                });
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }


    /**
     * Function called to register the APID for push notifications, requesting permission first if needed
     *
     * @param activity Activity used to request the permission
     */
    public void registerAPID(Activity activity)
    {
        // Permission is checked against the application context, but the request needs an Activity
        // to show its prompt. When permission is missing, this call only requests it and registers
        // nothing.
        if (push_manager.hasPermission(this))
        {
            Log.v("OutFront","Has permission. Registering APID");
            push_manager.registerAPID();
        }
        else
        {
            Log.v("OutFront","Requesting permission ");
            push_manager.requestPermission(activity);
        }
    }

    /**
     * Function called to unregister the APID for push notifications
     */
    public void unregisterAPID()
    {
        push_manager.unregisterAPID();
    }

    /**
     * Function used to notify if an incomplete track needs to be filled
     *
     * @param track_id Database track id
     */
    public void setIncompleteTrackId(int track_id)
    {
        // No validation is done; passing -1 makes hasIncompleteTrack return false again.
        incomplete_track_id = track_id;
    }

    /**
     * Function used to retrieve database track id of incomplete track
     *
     * @return Track id
     */
    public int getIncompleteTrackId()
    {
        return incomplete_track_id;
    }

    /**
     * Function to check if an incomplete track id has been set
     *
     * @return true if an incomplete track exists, false otherwise.
     */
    public boolean hasIncompleteTrack()
    {
        return incomplete_track_id != -1;
    }

    /**
     * Function used to store an activity in the app class
     *
     * @param activity Activity object to be stored
     */
    public void setPassedActivity(MMTActivity activity)
    {
        // The same object reference is kept rather than a copy, so changes made by either screen
        // are visible to the other.
        passed_activity = activity;
    }

    /**
     * Function used to retrieve stored activity object
     *
     * @return Activity object
     */
    public MMTActivity getPassedActivity()
    {
        return passed_activity;
    }

    /**
     * Function used to store a route in the app class
     * @param route Route to be stored
     */
    public void setPassedRoute(ArrayList<RouteLocation> route)
    {
        passed_route = route;
    }

    /**
     * function used to return stored route
     * @return Stored route
     */
    public ArrayList<RouteLocation> getPassedRoute()
    {
        return passed_route;
    }

    /**
     * function used to reload the ids of downloaded activities from the database
     * @return ArrayList of activity ids
     */
    public ArrayList<Integer> getDownloadedActivityIds()
    {
        // Always re-reads the database and replaces the cache, whereas add and remove load it only
        // when it is still null.
        downloaded_activity_ids = getDatabase().getDownloadedActivityIds();
        return downloaded_activity_ids;
    }

    /**
     * function used to reset downloaded activity id list from the database.
     */
    public void resetDoownloadedActivityIds()
    {
        // Same database query as getDownloadedActivityIds, but without returning the list.
        downloaded_activity_ids = getDatabase().getDownloadedActivityIds();
    }

    public boolean canTrackLive()
    {
        // packageName + "_preferences" is the file Android uses for default shared preferences, so
        // these flags share storage with the app's preference screens.
        SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

        // Any one of the three keys grants live tracking; when all three are absent, the result is
        // false.
        boolean complete_upgrade = settings.getBoolean("com.valrenia.outfrontfree.upgrade", false);
        if (complete_upgrade) return true;

        boolean temporary_upgrade = settings.getBoolean("temp_upgrade_to_pro", false);
        if (temporary_upgrade)
        {
            return true;
        }

        boolean beta_tester_upgrade = settings.getBoolean("com.valrenia.outfrontfree.plus", false);
        if (beta_tester_upgrade) return true;

        return false;
    }

    public boolean canUpgrade()
    {
        SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        // A member_id of -1 means nobody is logged in; needsSettingsUpdate uses the same test.
        int member_id = settings.getInt("member_id", -1);

        if (member_id == -1) return false;

        // You can't upgrade if you have already upgraded.
        boolean complete_upgrade = settings.getBoolean("com.valrenia.outfrontfree.plus", false);
        // Only the "plus" key is checked here. For example, member_id 42 with "plus" false and
        // "upgrade" true gives true.
        return !complete_upgrade;
    }

    public boolean showAds()
    {
        // Ads are shown only when none of the four keys is set. The "remove_ads" key affects ads
        // alone; canTrackLive ignores it.
        SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

        boolean complete_upgrade = settings.getBoolean("com.valrenia.outfrontfree.upgrade", false);
        if (complete_upgrade) return false;

        boolean temporary_upgrade = settings.getBoolean("temp_upgrade_to_pro", false);
        if (temporary_upgrade)
        {
            return false;
        }

        boolean free_ad_upgrade = settings.getBoolean("com.valrenia.outfrontfree.remove_ads", false);
        if (free_ad_upgrade) return false;

        boolean beta_tester_upgrade = settings.getBoolean("com.valrenia.outfrontfree.plus", false);
        return !beta_tester_upgrade;
    }

    public void invalidateStats()
    {
        stats_valid = false;
    }

    public void setStatsValid()
    {
        stats_valid = true;
    }

    public boolean areStatsValid()
    {
        return stats_valid;
    }

    public void removeDownloadedActivity(MMTActivity activity)
    {
        // Lazily loads the cache from the database on first use.
        if (downloaded_activity_ids == null) downloaded_activity_ids = getDownloadedActivityIds();

        // The cast selects remove(Object), which removes by value; without it remove(int) would
        // remove by index. For id 5, the value 5 is removed, not the sixth element.
        downloaded_activity_ids.remove((Integer) activity.activity_id);
    }

    public void addDownloadedActivityId(MMTActivity activity)
    {
        // Lazily loads the cache from the database on first use, as removeDownloadedActivity does.
        if (downloaded_activity_ids == null) downloaded_activity_ids = getDownloadedActivityIds();

        Integer id = activity.activity_id;
        // The contains check keeps the list free of duplicates, so adding the same activity twice
        // stores its id once.
        if (!downloaded_activity_ids.contains(id)) downloaded_activity_ids.add(id);
    }

    public Database getDatabase()
    {
        // Created on first request and reused afterwards, so every caller shares one Database
        // instance.
        if (db == null) db = new Database(this);
        return db;
    }

    public void setLastActivityType(String last_activity_type)
    {
        this.last_activity_type = last_activity_type;
    }

    public String getLastActivityType()
    {
        return last_activity_type;
    }

    public void setLastLatitude(double d)
    {
        last_latitude = d;
    }

    public double getLastLatitude()
    {
        return last_latitude;
    }

    public void setLastLongitude(double d)
    {
        last_longitude = d;
    }

    public double getLastLongitude()
    {
        return last_longitude;
    }

    public FileManager getFileManager()
    {
        // Created on first request and then reused.
        if (file_manager == null) file_manager = new FileManager(this);

        return file_manager;
    }

    public CalorieCounter getCalorieCounter()
    {
        if (cc == null)
        {
            // Created on first request and then reused.
            cc = new CalorieCounter();
        }

        return cc;
    }

    public String getCountry(String country_code)
    {
        // The code is lowercased first, so "GB" finds "gb". An unknown code returns null, and a
        // null code throws NullPointerException.
        return countries.get(country_code.toLowerCase());
    }

    public void setupCountries()
    {
        // Every key is a lowercase two-character code, which getCountry relies on. A few entries
        // are regions or special values rather than countries, such as "eu", "ap" and "01".
        countries = new HashMap<String, String>();

        countries.put("af","Afghanistan");
        countries.put("ax","Aland Islands");
        countries.put("al","Albania");
        countries.put("dz","Algeria");
        countries.put("as","American Samoa");
        countries.put("ad","Andorra");
        countries.put("ao","Angola");
        countries.put("ai","Anguilla");
        countries.put("aq","Antarctica");
        countries.put("ag","Antigua and Barbuda");
        countries.put("ar","Argentina");
        countries.put("am","Armenia");
        countries.put("aw","Aruba");
        countries.put("ap","Asia-Pacific");
        countries.put("au","Australia");
        countries.put("at","Austria");
        countries.put("az","Azerbaijan");
        countries.put("bs","Bahamas");
        countries.put("bh","Bahrain");
        countries.put("bd","Bangladesh");
        countries.put("bb","Barbados");
        countries.put("by","Belarus");
        countries.put("be","Belgium");
        countries.put("bz","Belize");
        countries.put("bj","Benin");
        countries.put("bm","Bermuda");
        countries.put("bt","Bhutan");
        countries.put("bo","Bolivia");
        countries.put("ba","Bosnia and Herzegovina");
        countries.put("bw","Botswana");
        countries.put("bv","Bouvet Island");
        countries.put("br","Brazil");
        countries.put("io","British Indian Ocean Territory");
        countries.put("bn","Brunei Darussalam");
        countries.put("bg","Bulgaria");
        countries.put("bf","Burkina Faso");
        countries.put("mm","Burma (Myanmar)");
        countries.put("bi","Burundi");
        countries.put("kh","Cambodia");
        countries.put("cm","Cameroon");
        countries.put("ca","Canada");
        countries.put("cv","Cape Verde");
        countries.put("ky","Cayman Islands");
        countries.put("cf","Central African Republic");
        countries.put("td","Chad");
        countries.put("cl","Chile");
        countries.put("cn","China");
        countries.put("cx","Christmas Island");
        countries.put("cc","Cocos (Keeling) Islands");
        countries.put("co","Colombia");
        countries.put("km","Comoros");
        countries.put("cg","Congo");
        countries.put("ck","Cook Islands");
        countries.put("cr","Costa Rica");
        countries.put("hr","Croatia (Hrvatska)");
        countries.put("cu","Cuba");
        countries.put("cy","Cyprus");
        countries.put("cz","Czech Republic");
        countries.put("cs","Czechoslovakia (former)");
        countries.put("cd","Democratic Republic of Congo");
        countries.put("dk","Denmark");
        countries.put("dj","Djibouti");
        countries.put("dm","Dominica");
        countries.put("do","Dominican Republic");
        countries.put("tp","East Timor");
        countries.put("ec","Ecuador");
        countries.put("eg","Egypt");
        countries.put("sv","El Salvador");
        countries.put("gq","Equatorial Guinea");
        countries.put("er","Eritrea");
        countries.put("ee","Estonia");
        countries.put("et","Ethiopia");
        countries.put("eu","Europe");
        countries.put("fk","Falkland Islands (Malvinas)");
        countries.put("fo","Faroe Islands");
        countries.put("fj","Fiji");
        countries.put("fi","Finland");
        countries.put("fr","France");
        countries.put("gf","French Guiana");
        countries.put("pf","French Polynesia");
        countries.put("tf","French Southern Territories");
        countries.put("ga","Gabon");
        countries.put("gm","Gambia");
        countries.put("ge","Georgia");
        countries.put("de","Germany");
        countries.put("gh","Ghana");
        countries.put("gi","Gibraltar");
        countries.put("gb","Great Britain");
        countries.put("gr","Greece");
        countries.put("gl","Greenland");
        countries.put("gd","Grenada");
        countries.put("gp","Guadeloupe");
        countries.put("gu","Guam");
        countries.put("gt","Guatemala");
        countries.put("gn","Guinea");
        countries.put("gw","Guinea-Bissau");
        countries.put("gy","Guyana");
        countries.put("ht","Haiti");
        countries.put("hm","Heard and McDonald Islands");
        countries.put("hn","Honduras");
        countries.put("hk","Hong Kong");
        countries.put("hu","Hungary");
        countries.put("is","Iceland");
        countries.put("in","India");
        countries.put("id","Indonesia");
        countries.put("ir","Iran");
        countries.put("iq","Iraq");
        countries.put("ie","Ireland");
        countries.put("il","Israel");
        countries.put("it","Italy");
        countries.put("ci","Ivory Coast");
        countries.put("jm","Jamaica");
        countries.put("jp","Japan");
        countries.put("jo","Jordan");
        countries.put("kz","Kazakhstan");
        countries.put("ke","Kenya");
        countries.put("ki","Kiribati");
        countries.put("kp","Korea (North)");
        countries.put("kr","Korea (South)");
        countries.put("kw","Kuwait");
        countries.put("kg","Kyrgyzstan");
        countries.put("la","Laos");
        countries.put("lv","Latvia");
        countries.put("lb","Lebanon");
        countries.put("ls","Lesotho");
        countries.put("lr","Liberia");
        countries.put("ly","Libya");
        countries.put("li","Liechtenstein");
        countries.put("lt","Lithuania");
        countries.put("lu","Luxembourg");
        countries.put("mo","Macau");
        countries.put("mk","Macedonia");
        countries.put("mg","Madagascar");
        countries.put("mw","Malawi");
        countries.put("my","Malaysia");
        countries.put("mv","Maldives");
        countries.put("ml","Mali");
        countries.put("mt","Malta");
        countries.put("mh","Marshall Islands");
        countries.put("mq","Martinique");
        countries.put("mr","Mauritania");
        countries.put("mu","Mauritius");
        countries.put("yt","Mayotte");
        countries.put("mx","Mexico");
        countries.put("fm","Micronesia");
        countries.put("md","Moldova");
        countries.put("mc","Monaco");
        countries.put("mn","Mongolia");
        countries.put("ms","Montserrat");
        countries.put("ma","Morocco");
        countries.put("mz","Mozambique");
        countries.put("na","Namibia");
        countries.put("nr","Nauru");
        countries.put("np","Nepal");
        countries.put("nl","Netherlands");
        countries.put("an","Netherlands Antilles");
        countries.put("nt","Neutral Zone");
        countries.put("nc","New Caledonia");
        countries.put("nz","New Zealand (Aotearoa)");
        countries.put("ni","Nicaragua");
        countries.put("ne","Niger");
        countries.put("ng","Nigeria");
        countries.put("nu","Niue");
        countries.put("nf","Norfolk Island");
        countries.put("mp","Northern Mariana Islands");
        countries.put("no","Norway");
        countries.put("om","Oman");
        countries.put("pk","Pakistan");
        countries.put("ps","Palestinian Territory, Occupied");
        countries.put("pw","Palau");
        countries.put("pa","Panama");
        countries.put("pg","Papua New Guinea");
        countries.put("py","Paraguay");
        countries.put("pe","Peru");
        countries.put("ph","Philippines");
        countries.put("pn","Pitcairn");
        countries.put("pl","Poland");
        countries.put("pt","Portugal");
        countries.put("01","Private");
        countries.put("pr","Puerto Rico");
        countries.put("qa","Qatar");
        countries.put("re","Reunion");
        countries.put("rs","Republic of Serbia");
        countries.put("ro","Romania");
        countries.put("ru","Russia");
        countries.put("rw","Rwanda");
        countries.put("gs","S. Georgia and S. Sandwich Isls.");
        countries.put("kn","Saint Kitts and Nevis");
        countries.put("lc","Saint Lucia");
        countries.put("vc","Saint Vincent and the Grenadines");
        countries.put("ws","Samoa");
        countries.put("sm","San Marino");
        countries.put("st","Sao Tome and Principe");
        countries.put("sa","Saudi Arabia");
        countries.put("sn","Senegal");
        countries.put("sc","Seychelles");
        countries.put("sl","Sierra Leone");
        countries.put("sg","Singapore");
        countries.put("sk","Slovak Republic");
        countries.put("si","Slovenia");
        countries.put("sb","Solomon Islands");
        countries.put("so","Somalia");
        countries.put("za","South Africa");
        countries.put("es","Spain");
        countries.put("lk","Sri Lanka");
        countries.put("sh","St. Helena");
        countries.put("pm","St. Pierre and Miquelon");
        countries.put("sd","Sudan");
        countries.put("sr","Suriname");
        countries.put("sj","Svalbard and Jan Mayen Islands");
        countries.put("sz","Swaziland");
        countries.put("se","Sweden");
        countries.put("ch","Switzerland");
        countries.put("sy","Syria");
        countries.put("tw","Taiwan");
        countries.put("tj","Tajikistan");
        countries.put("tz","Tanzania");
        countries.put("th","Thailand");
        countries.put("tg","Togo");
        countries.put("tk","Tokelau");
        countries.put("to","Tonga");
        countries.put("tt","Trinidad and Tobago");
        countries.put("tn","Tunisia");
        countries.put("tr","Turkey");
        countries.put("tm","Turkmenistan");
        countries.put("tc","Turks and Caicos Islands");
        countries.put("tv","Tuvalu");
        countries.put("ug","Uganda");
        countries.put("ua","Ukraine");
        countries.put("ae","United Arab Emirates");
        countries.put("uk","United Kingdom");
        countries.put("us","United States");
        countries.put("uy","Uruguay");
        countries.put("uz","Uzbekistan");
        countries.put("vu","Vanuatu");
        countries.put("va","Vatican City State (Holy See)");
        countries.put("ve","Venezuela");
        countries.put("vn","Viet Nam");
        countries.put("vg","Virgin Islands (British)");
        countries.put("vi","Virgin Islands (U.S.)");
        countries.put("wf","Wallis and Futuna Islands");
        countries.put("eh","Western Sahara");
        countries.put("ye","Yemen");
        countries.put("yu","Yugoslavia");
        countries.put("zm","Zambia");
        countries.put("zw","Zimbabwe");


    }


    public String getActivityVerb(String name)
    {
        // The two resource arrays are read as parallel arrays: the verb at index ii belongs to the
        // activity at index ii, so they must keep the same order and length.
        String activities[] = getResources().getStringArray(R.array.activities);
        String activity_verbs[] = getResources().getStringArray(R.array.activity_verbs);

        for (int ii = 0; ii < activities.length; ++ii)
        {
            // Only the resource entry has underscores turned into spaces; the argument is just
            // lowercased. "Mountain Biking" matches an entry "mountain_biking", but the argument
            // "mountain_biking" does not. The first match wins, and null is returned when nothing
            // matches.
            if (activities[ii].toLowerCase().replaceAll("_", " ").equals(name.toLowerCase())) return activity_verbs[ii];
        }

        return null;
    }

    /**
     *  Returns the activity name with underscores replaced by spaces,
     *  e.g. "mountain_biking" -> "mountain biking"
     *
     * @param name activity name to convert
     */
    public String getActivityPresentContinuousVerb(String name, Activity activity)
    {
        return name.replaceAll("_", " ");
    }

    /**
     * Returns true if the GPS provider is enabled, false if it is not or cannot be queried.
     */
    public boolean gpsEnabled()
    {
        // Any exception from the query, for example an unavailable provider, is reported as false
        // instead of being thrown.
        LocationManager location_manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        try
        {
            return location_manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Needs the base context, so it must come after super.attachBaseContext. On API 21 and
        // above the platform loads multiple dex files itself, and this call does nothing.
        MultiDex.install(this);
    }

    public boolean hasShownLocationPopup()
    {
        SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
        // The flag is written only by locationPopupShown and is never cleared here, so once set it
        // stays true across restarts.
        return settings.getBoolean("LocationPopupShown", false);
    }

    public void locationPopupShown()
    {
        SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("LocationPopupShown", true);
        // commit writes synchronously on the calling thread, so the flag is on disk before the
        // method returns.
        editor.commit();
    }

    public void setNeedsSettingsUpdate(boolean needs_update)
    {
        SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        // Passing true only raises the flag. Passing false also records settings version 1 and the
        // current language, so needsSettingsUpdate returns false afterwards until the version or
        // the device language changes.
        editor.putBoolean("NEEDS_SETTINGS_UPDATE", needs_update);

        if (!needs_update)
        {
            // Update the settings version
            editor.putInt("SETTINGS_VERSION", 1);
            Log.v("OutFront", "Updating settings version to 1");

            // and the language
            String language = getResources().getConfiguration().locale.getISO3Language();
            editor.putString("SETTINGS_LANGUAGE", language);
            Log.v("OutFront", "Updating settings language to " + language);
        }
        editor.commit();
    }

    public boolean needsSettingsUpdate()
    {
        SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

        // A user who is not logged in never needs a settings update, whatever else is stored.
        boolean logged_in = settings.getInt("member_id", -1) != -1;
        if (!logged_in) return false;

        // A stored true flag is returned at once, and the version and language checks are skipped.
        boolean needs_update = settings.getBoolean("NEEDS_SETTINGS_UPDATE", false);

        if (!needs_update)
        {
            // First work over the version number to see if this has changed for an update
            int settings_version = settings.getInt("SETTINGS_VERSION", 0);

            // A version that was never stored reads as 0, so installs that have not recorded a
            // version yet also need an update.
            if (settings_version < 1)
            {
                Log.v("OutFront", "Settings version < CURRENT_SETTINGS_VERSION");
                needs_update = true;
            }
            else Log.v("OutFront", "Settings version >= CURRENT_SETTINGS_VERSION");

            // Then the language
            String current_language = settings.getString("SETTINGS_LANGUAGE", null);
            String language = getResources().getConfiguration().locale.getISO3Language();

            // A missing stored language also forces an update. For example, stored "eng" with the
            // device switched to French ("fra") returns true.
            if (current_language != null && current_language.equals(language))
            {
                Log.v("OutFront", "Settings language is current");
            }
            else
            {
                if (current_language != null) Log.v("OutFront", "Settings language needs updating");
                needs_update = true;
            }
        }
        return needs_update;
    }

    public void log(String message) {
    }
}
