/*
 * Binds a list of MMTActivity items to rows of the Explore screen. Items whose type is a "__"
 * sentinel give placeholder rows, "__header" gives a member's profile header, "__history_header"
 * gives a row of navigation links, and any other item gives a full activity card. getView queues
 * API requests on the background service or starts AsyncImageLoader jobs, keying the target
 * ImageView, ProgressBar and activity by the request URL in shared maps. callReturned, callFailed,
 * imageLoaded and imageLoadFailed post Runnables that look those views up by the same URL, rekey
 * them when a reply yields a second URL, and draw the result. Built rows are cached by position,
 * so a changed item shows only after invalidateRow or invalidateRows, and clear recycles every
 * tracked bitmap and empties all maps.
 */
package com.valrenia.outfrontfree.view.explore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.Constants;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.MMTLocation;
import com.valrenia.outfrontfree.model.async_image_loader.AsyncImageLoader;
import com.valrenia.outfrontfree.model.async_image_loader.AsyncImageLoaderRequester;
import com.valrenia.outfrontfree.model.clickdetector.ClickDetector;
import com.valrenia.outfrontfree.model.clickdetector.ClickDetectorCallback;
import com.valrenia.outfrontfree.model.comment.Comment;
import com.valrenia.outfrontfree.model.db.Database;
import com.valrenia.outfrontfree.model.file_manager.FileManager;
import com.valrenia.outfrontfree.model.member.Member;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncImageLoaderRequester so image loaders report back through imageLoaded and
 * imageLoadFailed, and APIRequester so the shared receiver routes replies to callReturned and
 * callFailed by the id from getAPIRequestId.
 */
public class ActivityAdapter extends ArrayAdapter<MMTActivity> implements AsyncImageLoaderRequester, APIRequester {
    /**
     * The hosting Explore screen: the source of the inflater, resources and preferences, the
     * context for receiver registration, and the target of every click action wired in getView.
     */
    Explore activity;
    /**
     * Each Handler is built without a Looper argument, so it posts to the thread that constructed
     * the adapter; every loader and API callback goes through one of these before it touches a
     * view.
     */
    final Handler imageLoadHandler = new Handler();
    final Handler imageLoadFailedHandler = new Handler();
    final Handler getMapURLFailedHandler = new Handler();
    final Handler getMapURLReturnedHandler = new Handler();
    final Handler getAvatarReturnedHandler = new Handler();
    final Handler getMemberInfoHandler = new Handler();
    final Handler getMemberIDHandler = new Handler();

    /**
     * Anti-aliased, bitmap-filtering paint, set up in the constructor and shared by every scaled
     * draw: icons, avatars, maps, photo copies and the fallback map.
     */
    Paint paint;

    /**
     * Set to 36 scaled pixels whenever a header or activity row is built; ImageLoadedHandler and
     * GetMemberInfoProcess read it later, so it stays zero until getView has built one of those
     * rows.
     */
    int avatar_size;
    /**
     * Map dimensions from the most recent activity row; ImageLoadFailed reads them to size the
     * shared fallback map, and draws no fallback while map_width is still zero.
     */
    int map_width;
    int map_height;
    int photo_width;
    int photo_height;
    /**
     * True when the list shows activities stored on this device. Together with activity_id == -1
     * (not yet on the server) it decides whether a map or photo is shown, whether the live badge
     * appears and whether metadata is requested.
     */
    boolean local;
    private IOutFrontBackgroundService outfrontBackgroundService;
    /**
     * Created in the constructor with this adapter's class; register adds this adapter as a
     * requester and registers the receiver for the returned and failed actions.
     */
    APIRequestReturnedReceiver apiRequestReturnedReceiver;

    /**
     * Target image view for each in-flight request, keyed by the exact URL passed to the loader or
     * API. An entry is removed once its image lands or fails, and rekeyed when a URL-returning
     * request resolves to the real image URL.
     */
    HashMap<String, ImageView> imageViews;
    /**
     * Spinner to hide when the image keyed by the same URL arrives or fails; only large images and
     * fetched maps register one here.
     */
    HashMap<String, ProgressBar> progressBars;
    /**
     * Activity that owns a pending request, needed when the image lands to build the file name it
     * is cached under (author id for avatars, local id or activity id for maps).
     */
    HashMap<String, MMTActivity> mmtactivities;
    /**
     * Filled only for rows whose metadata has loaded, at the same moment as likesButtons, so
     * updateLikeButton can restyle a row after the Explore screen records a like.
     */
    HashMap<MMTActivity, LinearLayout> likeButtons;
    HashMap<MMTActivity, LinearLayout> likesButtons;
    HashMap<String, TextView> photoImageCounts;
    HashMap<String, FrameLayout> photoButtonImages;
    HashMap<String, LinearLayout> photoButtons;
    HashMap<String, ImageView> photoImages;

    /**
     * Built row views keyed by list position. getView returns a cached entry without rebuilding
     * and ignores convertView, so new data for a position appears only after invalidateRow,
     * invalidateRows or clear.
     */
    HashMap<Integer, View> views;

    /**
     * Reloaded at the start of each getView call; setAvatar and GetMemberInfoProcess read it, so
     * they rely on getView having run at least once.
     */
    SharedPreferences prefs;

    /**
     * Bitmaps handed to views by this adapter, so clear can recycle them all together.
     */
    ArrayList<Bitmap> bitmaps;

    /**
     * Item most recently passed through getView, GetMemberInfoProcess or the activity-data reply.
     * setAvatar compares its author_id with the signed-in member to decide whether the avatar
     * opens the profile image options.
     */
    MMTActivity globalAct;

    static Bitmap avatar_fail;
    /**
     * Static, so it is built once by ImageLoadFailed at the map size current at that moment and
     * then reused by every later instance. It is never added to bitmaps, so clear does not recycle
     * it.
     */
    static Bitmap map_fail;

    /**
     * Header views captured when the "__header" row is built; GetMemberInfoProcess later writes
     * the member counts and last-seen text into them, so that reply must follow the header's
     * construction.
     */
    TextView activities;
    TextView followers;
    TextView following;
    LinearLayout photos_button;
    TextView photos;
    TextView follow_button;
    TextView unfollow_button;

    TextView last_seen;
    ImageView header_avatar;
    ImageView cameraButton;
    ImageView cameraMask;

    ImageView map_sub_button;
    ImageView photos_sub_button;
    ImageView followers_sub_button;
    ImageView following_sub_button;
    ImageView insights_sub_button;

    int max_cache_size = 10;

    /**
     * Both steps are needed: the receiver delivers broadcasts only to requesters it knows, and it
     * receives nothing until registered with the returned and failed actions.
     */
    public void register(){
        apiRequestReturnedReceiver.registerRequester(this);
        IntentFilter f = new IntentFilter();
        f.addAction("com.valrenia.outfrontfree.apicall.returned");
        f.addAction("com.valrenia.outfrontfree.apicall.failed");
        // The three-argument registerReceiver overload that takes a flag exists only from API 26,
        // so older versions fall back to the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.registerReceiver(apiRequestReturnedReceiver,f,Context.RECEIVER_EXPORTED);
        }
        else activity.registerReceiver(apiRequestReturnedReceiver,f);
    }

    /**
     * Removes the requester first. The unregisterReceiver failure for a receiver that is not
     * registered is swallowed, so calling this twice or before register does not throw.
     */
    public void unRegister(){
        apiRequestReturnedReceiver.unregisterRequester(this);
        try{
            activity.unregisterReceiver(apiRequestReturnedReceiver);
        } catch (Exception e){
            //not registered
        }
    }

    /**
     * tvresid is only passed to ArrayAdapter; getView never calls the superclass and inflates its
     * own layouts. register runs here, so replies can be routed as soon as any request is queued.
     */
    public ActivityAdapter(Explore a, int tvresid, ArrayList<MMTActivity> activities, boolean local, IOutFrontBackgroundService outfrontBackgroundService){
        super(a,tvresid,activities);

        this.local = local;
        activity = a;
        this.outfrontBackgroundService = outfrontBackgroundService;
        apiRequestReturnedReceiver = new APIRequestReturnedReceiver(getClass());
        register();

        imageViews = new HashMap<String, ImageView>();
        progressBars = new HashMap<String, ProgressBar>();
        mmtactivities = new HashMap<String, MMTActivity>();
        likeButtons = new HashMap<MMTActivity, LinearLayout>();
        likesButtons = new HashMap<MMTActivity, LinearLayout>();

        photoImageCounts = new HashMap<String, TextView>();
        photoButtonImages = new HashMap<String, FrameLayout>();
        photoButtons = new HashMap<String, LinearLayout>();
        photoImages = new HashMap<String, ImageView>();

        bitmaps = new ArrayList<Bitmap>();
        views = new HashMap<Integer, View>();

        // The paint is configured once, before any bitmap is drawn through setAvatar, setMap or
        // the icon compositing in getView.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }

    /**
     * Chooses a layout from act.type. Sentinel rows are inflated fresh on every call, the two
     * header kinds and activity cards are cached in views, and every image or remote data load is
     * started here and completed asynchronously by the handler classes below.
     */
    @Override public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView;
        // Opened with MODE_MULTI_PROCESS under the "<package>_preferences" name, so member_id,
        // DefaultActivity and Weight are read from the same default-preferences file on each call.
        prefs = activity.getSharedPreferences(activity.getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
        // Unit labels and conversion factors are fetched once per call and used in every stat
        // below: conversion scales distances and speeds, and elevationConversion scales ascent,
        // descent and elevations.
        final String distanceID = Util.getDistanceIdentifier(activity);
        final String speedID = Util.getSpeedIdentifier(activity);
        final String elevationID = Util.getElevationIdentifier(activity);

        final double conversion = Util.getConversionFactor(activity);
        final double elevationConversion = Util.getElevationConversionFactor(activity);

        final MMTActivity act = getItem(position);
        // Recorded before any branch so setAvatar, called further down, compares the author of
        // this exact item with the signed-in member.
        globalAct = act;

        // Building the loading placeholder also asks the Explore screen to load activities, so
        // reaching this sentinel row is what triggers the next fetch; these rows are never cached.
        if (act.type.equals("__loading")){
            rowView = inflater.inflate(R.layout.activities_loading, parent, false);
            activity.loadActivities();
        }
        else if (act.type.equals("__more")){
            rowView = inflater.inflate(R.layout.activities_more, parent, false);
        }
        else if (act.type.equals("__none")){
            rowView = inflater.inflate(R.layout.activities_none, parent, false);
        }
        else if (act.type.equals("__no_friends")){
            rowView = inflater.inflate(R.layout.activities_no_friends, parent, false);
        }
        else if (act.type.equals("__error")){
            rowView = inflater.inflate(R.layout.activities_error, parent, false);
        }
        else if (act.type.equals("__history_header")) {
            // The history header is built once per position and then returned from the cache, so
            // its four click targets are wired only once.
            if (views.get(position)!=null) return views.get(position);

            rowView = inflater.inflate(R.layout.history_header, parent, false);

            LinearLayout show_insights = (LinearLayout) rowView.findViewById(R.id.show_insights);
            // Each link uses a ClickDetector as a touch listener rather than a click listener, and
            // forwards to the matching Explore method.
            show_insights.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                @Override
                public void action() {
                    activity._showInsights();
                }
            }));

            LinearLayout show_goals = (LinearLayout) rowView.findViewById(R.id.show_goals);
            show_goals.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                @Override public void action() {
                    activity.showGoals();
                }
            }));

            LinearLayout show_fitness = (LinearLayout) rowView.findViewById(R.id.show_fitness);
            show_fitness.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                @Override public void action() {
                    activity.showFitness();
                }
            }));

            LinearLayout show_heat_map = (LinearLayout) rowView.findViewById(R.id.show_heat_map);
            show_heat_map.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                @Override public void action() {
                    activity.showHeatMap();
                }
            }));

            views.put(position, rowView);
        }
        else if (act.type.equals("__header")){

            // Profile header: the cached copy is returned if present, which also prevents the
            // member-info request below from being sent again.
            if (views.get(position)!=null) return views.get(position);

            rowView = inflater.inflate(R.layout.profile_header, parent, false);

            views.put(position, rowView);

            FileManager fileManager = ((OutFrontApp)activity.getApplication()).getFileManager();
            // Avatars are cached on disk under "avatar-<author_id>"; on a miss the bundled
            // placeholder is shown, and the real avatar is requested later by
            // GetMemberInfoProcess.
            Bitmap avatar_bitmap = fileManager.getImage("avatar-" + act.author_id);
            avatar_size = Util.getScaledPixels(36, activity);

            header_avatar = (ImageView)rowView.findViewById(R.id.header_avatar);

            cameraButton = (ImageView)rowView.findViewById(R.id.profile_camera_button);
            cameraMask = (ImageView)rowView.findViewById(R.id.profile_header_camera);

            if (avatar_bitmap == null){

                Bitmap avatar_placeholder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_temp);

                setAvatar(avatar_placeholder, avatar_size, header_avatar);
            }
            else setAvatar(avatar_bitmap, avatar_size, header_avatar);

            TextView member_name = (TextView)rowView.findViewById(R.id.profile_name);

            member_name.setText(act.author);

            activities = (TextView)rowView.findViewById(R.id.activities);

            followers = (TextView)rowView.findViewById(R.id.followers);

            following = (TextView)rowView.findViewById(R.id.following);

            photos = (TextView)rowView.findViewById(R.id.photos);

            photos_button = (LinearLayout)rowView.findViewById(R.id.photos_button);
            // The author id is stored as the tag so whatever handles the photos button can tell
            // whose photos to open.
            photos_button.setTag(new Integer(act.author_id));

            last_seen = (TextView)rowView.findViewById(R.id.last_seen);
            // The follow and unfollow buttons belong to the Explore screen's own layout, not to
            // this row; GetMemberInfoProcess toggles them once the member's data arrives.
            follow_button = activity.findViewById(R.id.follow_button);
            unfollow_button = activity.findViewById(R.id.unfollow_button);
            header_avatar = 		(ImageView)rowView.findViewById(R.id.header_avatar);
            cameraButton = 		(ImageView)rowView.findViewById(R.id.profile_camera_button);
            cameraMask = (ImageView)rowView.findViewById(R.id.profile_header_camera);

            ArrayList<String> keys = new ArrayList<>();
            ArrayList values = new ArrayList();

            // With a known author id, member info is requested directly. With author_id == -1 only
            // the screen name is known, so the member id is requested first and GetMemberIDProcess
            // then sets author_id and queues the member-info request.
            if (act.author_id!=-1) {
                keys.add("member_id");
                values.add("" + act.author_id);
                try {
                    outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.routes.example/api2/getMemberInfo"), keys, values, 3);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            else {

                keys.add("screen_name");
                values.add("" + act.author);

                try {
                    outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.routes.example/api2/getMemberID"), keys, values, 3);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        }
        else {

            // Activity card: returned from the cache if already built. Otherwise it is tagged with
            // its item so invalidateRow can find it by identity, and cached before the fields are
            // filled.
            if (views.get(position)!=null) return views.get(position);

            rowView = inflater.inflate(R.layout.activity, parent, false);
            rowView.setTag(act);
            views.put(position, rowView);

            FileManager fileManager = ((OutFrontApp)activity.getApplication()).getFileManager();

            // The avatar comes from the file cache first. Otherwise the placeholder is shown, and
            // a remote load starts only once the activity's metadata is loaded or it is a local,
            // unsynced activity.
            Bitmap avatar_bitmap = fileManager.getImage("avatar-" + act.author_id);
            avatar_size = Util.getScaledPixels(36, activity);

            ImageView avatar = 		(ImageView)rowView.findViewById(R.id.avatar);

            cameraButton = 		(ImageView)rowView.findViewById(R.id.profile_camera_button);
            cameraMask = (ImageView)rowView.findViewById(R.id.profile_header_camera);

            if (avatar_bitmap == null){

                Bitmap avatar_placeholder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_temp);

                setAvatar(avatar_placeholder, avatar_size, avatar);

                if ((local && act.activity_id==-1) || act.metadata_loaded){

                    if (act.author_avatar != null) {
                        // Appending the row position keeps the imageViews key unique, so two rows
                        // with the same avatar URL do not overwrite each other's target view.
                        String query = act.author_avatar + "?position=" + position;
                        imageViews.put(query, avatar);
                        mmtactivities.put(query, act);
                        // No method is called on the loader; the adapter depends on it answering
                        // through imageLoaded or imageLoadFailed with query as the URL, which is
                        // how the view stored above is found.
                        AsyncImageLoader i = new AsyncImageLoader(this, query);
                    } else {

                        // Unsynced activities have activity_id == -1, so their local id is sent as
                        // uid instead.
                        int uid = act.activity_id == -1 ? act.id : act.activity_id;

                        // The reply to this request is an image URL, not an image;
                        // GetAvatarReturnedProcess moves the stored view and activity from this
                        // query key to that URL and starts the image load.
                        String query = Util.getAPIURL("https://www.routes.example/api2/getAvatar") + "?member_id=" + act.author_id + "&uid=" + uid;

                        imageViews.put(query, avatar);
                        mmtactivities.put(query, act);

                        try {
                            outfrontBackgroundService.addAPIRequest(getAPIRequestId(), query, null, null, 1);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else setAvatar(avatar_bitmap, avatar_size, avatar);

            // The Member tag carries name, avatar and id, so showAuthor can open the author from
            // the tapped view alone.
            avatar.setTag(new Member(act.author, act.author_avatar, act.author_id));

            avatar.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                @Override public void action() {
                    activity.showAuthor(avatar);
                }}));

            TextView title = (TextView)rowView.findViewById(R.id.author);

            title.setText(act.author);

            // A null, empty or "Unknown" start area hides the whole location section; otherwise
            // area and country become links to their own screens.
            if (act.start_area == null || act.start_area.equals("Unknown") || act.start_area.equals("")){
                LinearLayout where = (LinearLayout)rowView.findViewById(R.id.where);
                where.setVisibility(LinearLayout.GONE);
            }
            else {

                final TextView area = (TextView)rowView.findViewById(R.id.area);
                final TextView country = (TextView)rowView.findViewById(R.id.country);

                area.setText(act.start_area);

                area.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                    @Override
                    public void action() {
                        activity.showArea(area);
                    }
                }));

                // Area gets the activity id as a String tag, and country gets a two-element list
                // of name and code, which showArea and showCountry read back.
                area.setTag(""+act.activity_id);

                country.setText(act.start_country);

                ArrayList<String> tag = new ArrayList<String>();
                tag.add(act.start_country);
                tag.add(act.start_country_code);

                country.setTag(tag);

                country.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                    @Override
                    public void action() {
                        activity.showCountry(country);
                    }
                }));
            }

            // A timestamp of 0 means no time is known, so the clock icon is hidden instead of
            // showing an age.
            if (act.timestamp != 0)
            {
                TextView t = (TextView)rowView.findViewById(R.id.ago);
                t.setText(formatTimeSince(act.timestamp));
            }
            else {
                ImageView clock =  (ImageView)rowView.findViewById(R.id.clock);
                clock.setVisibility(ImageView.GONE);
            }

            String image_url;
            // A map is the large image for local activities and for activities without a photo
            // preview; otherwise the preview photo takes the large slot and the map may move to
            // the small button further down.
            boolean map_shown = true;
            if (act.photo_preview.equals("") || local) map_shown = true;
            else map_shown = false;

            ImageView large_image;
            ProgressBar large_loading;
            large_image = (ImageView)rowView.findViewById(R.id.large_action_image);
            large_loading = (ProgressBar)rowView.findViewById(R.id.large_action_loading);

            // Both images span the screen width: photos are square (width by width) and maps are
            // 191 scaled pixels tall. On a 1080-pixel-wide screen a photo is 1080 by 1080.
            int pixel_width = activity.getResources().getDisplayMetrics().widthPixels;

            map_width = pixel_width;
            map_height = Util.getScaledPixels(191, activity);
            photo_width = pixel_width;
            photo_height = pixel_width;

            if (!map_shown){
                large_image.getLayoutParams().width = photo_width;
                large_image.getLayoutParams().height = photo_height;
            } else {
                large_image.getLayoutParams().width = map_width;
                large_image.getLayoutParams().height = map_height;
            }

            image_url = act.photo_preview;
            String map_url = null;
            String file_name;

            // Maps are cached as "map-local-<id>" for unsynced activities and
            // "map-entry-id-<activity_id>" for server ones; ImageLoadedHandler saves under the
            // same names.
            Bitmap map_bitmap = fileManager.getImage((act.activity_id==-1)?"map-local-"+act.id:"map-entry-id-"+act.activity_id);

            // An unsynced local activity has its route sent as a point list. A local activity
            // without locations gets a pin map at its latitude and longitude.
            if (act.activity_id==-1) {

                if (act.locations.size()>0) {

                    int count = act.locations.size();
                    // Every skip-th point is sent, where skip is count / 100 rounded down and at
                    // least 1. 250 points give skip 2 and 125 points sent; 80 points give skip 1
                    // and all 80; the count sent never exceeds 199.
                    int skip = (int) Math.floor((double)count / 100);
                    if (skip == 0) skip = 1;

                    int decimal_places = 5;
                    // Coordinates are rounded to five decimals: 51.507351 times 100000 rounds to
                    // 5150735, which divides back to 51.50735.
                    int dp = (int) Math.pow(10, decimal_places);
                    String points = "";

                    for (int r = 0; r < act.locations.size(); r += skip) {
                        MMTLocation l = act.locations.get(r);
                        String lat = Math.round(l.lat * dp) / (double) dp + "";
                        String lng = Math.round(l.lng * dp) / (double) dp + "";
                        points += lat + "," + lng + ",";
                    }

                    // Drops the trailing comma; the list is non-empty here because
                    // locations.size() > 0 was checked above.
                    points = points.substring(0, points.length() - 1);

                    map_url = Util.getAPIURL("https://www.routes.example/api2/getMapURL") + "?width=" + map_width + "&height=" + map_height + "&points=" + points;
                }
                else {
                    map_url = Util.getAPIURL("https://www.routes.example/api2/getPinMapURL")+"?width="+map_width+"&height="+map_height+"&lat="+act.latitude+"&lng="+act.longitude;
                }
            } else {

                // A server activity gets a map URL only after its metadata has loaded. Until then
                // map_url stays null and no map request is made for it.
                if (act.metadata_loaded)
                    map_url = Util.getAPIURL("https://www.routes.example/api2/getMapURL") + "?width=" + map_width + "&height=" + map_height + "&activity_id=" + act.activity_id;
            }

            if (map_shown) {

                // A zero-duration activity gets no map, and the spinner is left as the layout
                // defines it.
                if (act.duration!=0) {

                    if (map_bitmap == null) {

                        if (map_url != null) {
                            imageViews.put(map_url, large_image);
                            progressBars.put(map_url, large_loading);
                            mmtactivities.put(map_url, act);

                            try {
                                // The reply is an image URL. GetMapURLReturnedProcess moves the
                                // view, spinner and activity from map_url to that URL and starts
                                // the load, and ImageLoadedHandler then saves and draws it.
                                outfrontBackgroundService.addAPIRequest(getAPIRequestId(), map_url, null, null, 0);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        large_loading.setVisibility(ProgressBar.GONE);

                        setMap(map_bitmap, map_width, map_height, large_image);
                    }
                }

            }
            else
            {
                // The full photo URL is the photo-store prefix plus photo_preview. The cache file
                // name strips that prefix and turns every "/" into "_", so "12/a.jpg" is stored as
                // "12_a.jpg", the same name ImageLoadedHandler saves under.
                image_url = "https://s3-eu-west-1.amazonaws.com/activity-photos/activity_photos/"+image_url;
                file_name = image_url.replace("https://s3-eu-west-1.amazonaws.com/activity-photos/activity_photos/", "");
                file_name = file_name.replace("/", "_");
                Bitmap image_bitmap = fileManager.getImage(file_name);
                if (image_bitmap == null) {
                    imageViews.put(image_url, large_image);
                    progressBars.put(image_url, large_loading);
                    AsyncImageLoader i = new AsyncImageLoader(this, image_url);
                }
                else {
                    large_loading.setVisibility(ProgressBar.GONE);
                    setPhoto(image_bitmap, large_image);
                }
            }

            // A map with no distance or with the -999 latitude sentinel hides the replay arrow,
            // and the large image then gets no touch listener; every other row opens doLargeAction
            // for its position.
            if ((map_shown && act.distance == 0.0) || (map_shown &&act.latitude==-999.0)){
                LinearLayout large_arrow = (LinearLayout)rowView.findViewById(R.id.replay_arrow);
                large_arrow.setVisibility(LinearLayout.GONE);
            }
            else {
                FrameLayout large_button = (FrameLayout)rowView.findViewById(R.id.large_action_button);
                large_button.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                    @Override
                    public void action() {
                        activity.doLargeAction(position);
                    }
                }));
            }

            // Only server activities that are not complete show the live badge; its bitmap is
            // tracked so clear can recycle it.
            if (!act.complete && !local){

                ImageView live = 		(ImageView)rowView.findViewById(R.id.live);

                Bitmap live_temp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.live);

                live.setBackgroundDrawable(new BitmapDrawable(live_temp));
                bitmaps.add(live_temp);

                live.setVisibility(ImageView.VISIBLE);
            }

            // The activity icon is drawn into a 58-scaled-pixel square filled with the keyline
            // colour. The drawable name is the type lower-cased, with spaces removed and "130"
            // appended, so "Mountain biking" looks up "mountainbiking130".
            int icon_size = Util.getScaledPixels(58, activity);
            Bitmap canvas_temp = Bitmap.createBitmap(icon_size, icon_size, Bitmap.Config.ARGB_8888);
            canvas_temp.setDensity(Bitmap.DENSITY_NONE);
            Canvas canvas = new Canvas(canvas_temp);

            int keyline_color = getContext().getResources().getColor(R.color.keyline);

            canvas.drawColor(keyline_color);

            Bitmap source = null;
            int source_id;
            if (act.activity_type==null){
                source_id = activity.getResources().getIdentifier("miscellaneous130", "drawable", activity.getPackageName());
            } else {
                String icon_name = act.activity_type.toLowerCase().replaceAll(" ", "");
                icon_name += "130";
                // getIdentifier returns 0 for an unknown name rather than throwing. A missing icon
                // is therefore caught by the try around decoding and drawing below, which falls
                // back to the miscellaneous icon.
                try {
                    source_id = activity.getResources().getIdentifier(icon_name, "drawable", activity.getPackageName());
                } catch (Exception e){
                    source_id = activity.getResources().getIdentifier("miscellaneous130", "drawable", activity.getPackageName());
                }
            }

            try{
                source = BitmapFactory.decodeResource(activity.getResources(), source_id);
                canvas.drawBitmap(source, null, new RectF(0, 0, icon_size, icon_size), paint);
            } catch (Exception e) {
                source = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("miscellaneous130", "drawable", activity.getPackageName()));
                canvas.drawBitmap(source, null, new RectF(0, 0, icon_size, icon_size), paint);
            }

            // Only the decoded source is recycled; the composited canvas_temp is kept by the view
            // and tracked in bitmaps.
            source.recycle();

            ImageView activity_icon = 		(ImageView)rowView.findViewById(R.id.activity_icon);

            activity_icon.setBackgroundDrawable(new BitmapDrawable(canvas_temp));
            bitmaps.add(canvas_temp);
            activity_icon.setTag(act.activity_type);
            activity_icon.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                @Override public void action() {
                    activity.showActivity(activity_icon);
                }}));

            View keyline = rowView.findViewById(R.id.keyline);
            if (keyline!=null){

                if (act.activity_type != null) {

                    // Coloured stripe per activity type. Walking and Hiking share one colour, and
                    // any other type or a null type gets the neutral grey.
                    if (act.activity_type.equals("Cycling")) keyline.setBackgroundColor(0xFF59BCD5);
                    else if (act.activity_type.equals("Running")) keyline.setBackgroundColor(0xFF8464B5);
                    else if (act.activity_type.equals("Mountain biking")) keyline.setBackgroundColor(0xFFA89461);
                    else if (act.activity_type.equals("Indoor cycling")) keyline.setBackgroundColor(0xFFE59732);
                    else if (act.activity_type.equals("Walking")) keyline.setBackgroundColor(0xFF36C091);
                    else if (act.activity_type.equals("Hiking")) keyline.setBackgroundColor(0xFF36C091);
                    else keyline.setBackgroundColor(0xFFC8C8B7);

                } else {
                    keyline.setBackgroundColor(0xFFC8C8B7);
                }
            }

            TextView distance_label = (TextView)rowView.findViewById(R.id.distance_label);
            distance_label.setText(activity.getResources().getString(R.string.distance)+" ("+distanceID+")");

            TextView distance_unit = (TextView)rowView.findViewById(R.id.distance_value);

            // Precision drops as the distance grows: below 10 two decimals, below 100 one decimal,
            // otherwise the integer part truncated, so 7.456 is rounded to two places and 123.9
            // shows as "123".
            double distance = (conversion * act.distance);

            distance_unit.setText(distance < 10.0 ? Util.round(distance, 2) : (distance < 100.0? Util.round(distance, 1) : (int)distance+""));

            TextView avg_activity_speed_label = (TextView)rowView.findViewById(R.id.average_activity_speed_label);
            avg_activity_speed_label.setText(activity.getResources().getString(R.string.activity_speed)+" ("+speedID+")");

            TextView avg_activity_speed = (TextView)rowView.findViewById(R.id.average_activity_speed_value);
            // Moving speed is distance over duration in hours: 10 distance in 3600 seconds gives
            // 10 / 1.0 = 10, then conversion is applied. Below 100 one decimal is shown, otherwise
            // the truncated integer.
            double avg_kmph = act.distance/((double)act.duration/60.0/60.0);
            double avg_conv = (conversion * avg_kmph);
            avg_activity_speed.setText(avg_conv < 100.0 ? Util.round(avg_conv, 1) : (int)avg_conv+"");

            FrameLayout speed_button = (FrameLayout)rowView.findViewById(R.id.speed);
            speed_button.setTag(new Integer(position));
            final FrameLayout _speed_button = speed_button;
            speed_button.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                @Override public void action() {
                    activity.showSpeedData(_speed_button);
                }}));

            TextView a_time_label = (TextView)rowView.findViewById(R.id.activity_time_label);
            a_time_label.setText(activity.getResources().getString(R.string.activity_time));

            TextView a_time = (TextView)rowView.findViewById(R.id.activity_time_value);
            a_time.setText(Util.formatTime(act.duration));

            TextView pace_label = (TextView)rowView.findViewById(R.id.pace_label);
            pace_label.setText(activity.getResources().getString(R.string.pace)+" ("+activity.getResources().getString(R.string.min)+"/"+distanceID+")");

            TextView pace = (TextView)rowView.findViewById(R.id.pace_value);
            // Pace is the seconds per unit at that speed: 12 units per hour gives 3600 / 12 = 300
            // seconds. A zero duration forces 0 instead of the value derived from an undefined
            // speed.
            int head_sec = (int)(3600.0 * (1.0 / avg_conv));
            if (act.duration == 0) head_sec = 0;
            String avg_conv_pretty = Util.formatShortTime(head_sec);
            pace.setText(avg_conv_pretty);

            final LinearLayout more_button = (LinearLayout)rowView.findViewById(R.id.more_button);
            // Once full data is loaded the "more" button is hidden; its position tag lets loadMore
            // find which item to expand.
            if (act.data_loaded) more_button.setVisibility(LinearLayout.GONE);
            more_button.setTag(new Integer(position));
            more_button.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                @Override public void action() {
                    activity.loadMore(more_button);
                }}));

            // One fade-in animation object is shared by every section revealed on this row.
            Animation _anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);

            // Calories and elevation appear once metadata has loaded, or immediately for a local,
            // unsynced activity whose data is on the device.
            if (act.metadata_loaded || (local&&(act.activity_id==-1))) {

                LinearLayout calories =  (LinearLayout) rowView.findViewById(R.id.activity_calories);
                LinearLayout elevation =  (LinearLayout) rowView.findViewById(R.id.activity_elevation);

                calories.setVisibility(LinearLayout.VISIBLE);
                elevation.setVisibility(LinearLayout.VISIBLE);

                calories.startAnimation(_anim);
                elevation.startAnimation(_anim);
            }

            // The heart rate, cadence and power indicators need both a positive sample count from
            // the metadata and metadata_loaded.
            if (act.heart_rate_count > 0 && act.metadata_loaded){

                LinearLayout heart_rate =  (LinearLayout) rowView.findViewById(R.id.activity_heart_rate_present);

                heart_rate.setVisibility(LinearLayout.VISIBLE);

                heart_rate.startAnimation(_anim);
            }

            if (act.cadence_count > 0 && act.metadata_loaded){

                LinearLayout cadence =  (LinearLayout) rowView.findViewById(R.id.activity_cadence_present);

                cadence.setVisibility(LinearLayout.VISIBLE);

                cadence.startAnimation(_anim);
            }

            if (act.power_count > 0 && act.metadata_loaded){

                LinearLayout power =  (LinearLayout) rowView.findViewById(R.id.activity_power_present);

                power.setVisibility(LinearLayout.VISIBLE);

                power.startAnimation(_anim);
            }

            LinearLayout share_button = (LinearLayout)rowView.findViewById(R.id.share_button);
            share_button.setTag(new Integer(position));
            share_button.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                @Override public void action() {
                    activity.share(share_button);
                }}));

            // Extended stats are filled only after data_loaded; until then the section keeps the
            // visibility its layout gives it.
            if (act.data_loaded){

                LinearLayout extended_stats = (LinearLayout)rowView.findViewById(R.id.extended_stats);
                extended_stats.setVisibility(LinearLayout.VISIBLE);

                TextView e_time_label = (TextView)rowView.findViewById(R.id.elapsed_time_label);
                e_time_label.setText(activity.getResources().getString(R.string.elapsed_time));

                TextView e_time = (TextView)rowView.findViewById(R.id.elapsed_time_value);
                e_time.setText(Util.formatTime(act.duration+act.paused_time));

                TextView f_pace_label = (TextView)rowView.findViewById(R.id.fastest_pace_label);
                f_pace_label.setText(activity.getResources().getString(R.string.fastest_pace)+" ("+activity.getResources().getString(R.string.min)+"/"+distanceID+")");

                TextView f_pace_unit = (TextView)rowView.findViewById(R.id.fastest_pace_value);

                // Fastest pace uses top speed converted to display units, with the same 3600 /
                // speed rule as pace; a zero duration shows "00:00".
                head_sec = (int)(3600.0 * (1.0 / (act.top_speed * conversion)));

                f_pace_unit.setText(act.duration == 0 ? "00:00" : Util.formatShortTime(head_sec));

                TextView t_speed_label = (TextView)rowView.findViewById(R.id.top_speed_label);
                t_speed_label.setText(activity.getResources().getString(R.string.top_speed)+" ("+speedID+")");

                TextView t_speed_unit = (TextView)rowView.findViewById(R.id.top_speed_value);
                double top_speed = act.top_speed * conversion;

                // Without recorded locations the top speed, ascent, elevation change and
                // start/finish figures show "-" instead of values.
                if (act.locations.size()>0) t_speed_unit.setText(top_speed < 100.0 ? Util.round(top_speed, 1) : (int)Math.round(top_speed)+"");
                else t_speed_unit.setText("-");

                TextView a_speed_label = (TextView)rowView.findViewById(R.id.average_speed_label);
                a_speed_label.setText(activity.getResources().getString(R.string.speed)+" ("+speedID+")");

                TextView a_speed_unit = (TextView)rowView.findViewById(R.id.average_speed_value);
                // This average includes paused time, unlike the moving speed above: 20 distance
                // with 3600 seconds moving and 1800 paused gives 20 / 1.5, about 13.3.
                double avg_speed = act.distance/((double)(act.duration+act.paused_time)/60.0/60.0);
                avg_speed = (conversion * avg_speed);
                a_speed_unit.setText(avg_speed < 100.0 ? Util.round(avg_speed,1) : (int)Math.round(avg_speed)+"");
                TextView ta_label = (TextView)rowView.findViewById(R.id.total_ascent_descent_label);
                ta_label.setText(activity.getResources().getString(R.string.total_ascent_descent)+" ("+elevationID+")");

                TextView ta_unit = (TextView)rowView.findViewById(R.id.total_ascent_descent_value);

                String asc_des_str;
                if (act.locations.size()>0) {
                    // Ascent and descent are converted, then rounded separately and shown as
                    // "ascent/descent".
                    int ascent = (int)Math.round(act.ascent * elevationConversion);
                    int descent = (int)Math.round(act.descent * elevationConversion);
                    asc_des_str = ascent+"/"+descent;
                    ta_unit.setText(asc_des_str);
                }
                else ta_unit.setText("-");

                int start_elev = (int)Math.round(act.getStartElevation() * elevationConversion);
                int end_elev =  (int)Math.round(act.getEndElevation() * elevationConversion);

                TextView eg_label = (TextView)rowView.findViewById(R.id.elevation_gain_loss_label);
                eg_label.setText(activity.getResources().getString(R.string.elevation_gain_loss)+" ("+elevationID+")");

                TextView eg_unit = (TextView)rowView.findViewById(R.id.elevation_gain_loss_value);

                String eg_str;
                if (act.locations.size()>0) {
                    // The change is finish minus start, and only positive values get a "+": start
                    // 120 and finish 150 show "+30", while finish 100 shows "-20".
                    int diff = end_elev - start_elev;
                    eg_str = diff > 0 ? "+"+diff : ""+diff;
                    eg_unit.setText(eg_str);
                }
                else eg_unit.setText("-");

                TextView sf_label = (TextView)rowView.findViewById(R.id.elevation_start_finish_label);
                sf_label.setText(activity.getResources().getString(R.string.elevation_start_finish)+" ("+elevationID+")");

                TextView sf_unit = (TextView)rowView.findViewById(R.id.elevation_start_finish_value);

                String sf_str;
                if (act.locations.size()>0) {
                    sf_str = start_elev+"/"+end_elev;
                    sf_unit.setText(sf_str);
                }
                else sf_unit.setText("-");

                final FrameLayout _elevation_button = (FrameLayout)rowView.findViewById(R.id.elevation);

                _elevation_button.setTag(new Integer(position));
                _elevation_button.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                    @Override public void action() {
                        activity.showElevation(_elevation_button);
                    }}));

                TextView c_label = (TextView)rowView.findViewById(R.id.calories_label);
                c_label.setText(activity.getResources().getString(R.string.calories));

                TextView c_unit = (TextView)rowView.findViewById(R.id.calories_value);

                // A calorie figure of 0 shows "-". For local activities the info icon also appears
                // when the default activity is still "miscellaneous" or no weight is stored.
                if (act.calories != 0) c_unit.setText(act.calories+"");
                else {

                    if (local && (prefs.getString("DefaultActivity", "miscellaneous").equals("miscellaneous") || prefs.getFloat("Weight", 0f)==0f)){
                        ImageView ci = (ImageView)rowView.findViewById(R.id.calories_info);
                        ci.setVisibility(ImageView.VISIBLE);
                    }
                    c_unit.setText("-");

                }

                // Heart rate details need samples in heart_rates, and show rounded max/min and the
                // rounded average in bpm.
                if (act.heart_rates.size()>0){

                    LinearLayout heart_rate_container = (LinearLayout)rowView.findViewById(R.id.heart_rate_container);
                    heart_rate_container.setVisibility(LinearLayout.VISIBLE);

                    TextView hrc_label = (TextView)rowView.findViewById(R.id.max_min_heart_rate_label);
                    hrc_label.setText(activity.getResources().getString(R.string.heart_rate_max_min)+" ("+activity.getResources().getString(R.string.bpm)+")");

                    TextView hrc_unit = (TextView)rowView.findViewById(R.id.max_min_heart_rate_value);

                    String hr_str;
                    hr_str = (int)Math.round(act.max_heart_rate)+"/"+(int)Math.round(act.min_heart_rate);
                    hrc_unit.setText(hr_str);

                    TextView hra_label = (TextView)rowView.findViewById(R.id.average_heart_rate_label);
                    hra_label.setText(activity.getResources().getString(R.string.heart_rate_avg)+" ("+activity.getResources().getString(R.string.bpm)+")");

                    TextView hra_unit = (TextView)rowView.findViewById(R.id.average_heart_rate_value);

                    String hra_str;
                    hra_str = (int)Math.round(act.getAverageHeartRate())+"";
                    hra_unit.setText(hra_str);
                }

                // Non-empty cadence or power samples also force the matching presence indicator
                // visible, whatever the counts checked earlier said.
                if (act.cadences.size()>0){

                    LinearLayout cadence = (LinearLayout)rowView.findViewById(R.id.activity_cadence_present);
                    cadence.setVisibility(LinearLayout.VISIBLE);

                    LinearLayout cadence_container = (LinearLayout)rowView.findViewById(R.id.cadence_container);
                    cadence_container.setVisibility(LinearLayout.VISIBLE);

                    TextView cc_label = (TextView)rowView.findViewById(R.id.max_cadence_label);
                    cc_label.setText(activity.getResources().getString(R.string.cadence_max)+" ("+activity.getResources().getString(R.string.rpm)+")");

                    TextView cc_unit = (TextView)rowView.findViewById(R.id.max_cadence_value);

                    String cadence_str = (int)Math.round(act.max_cadence)+"";
                    cc_unit.setText(cadence_str);

                    TextView ca_label = (TextView)rowView.findViewById(R.id.average_cadence_label);
                    ca_label.setText(activity.getResources().getString(R.string.cadence_avg)+" ("+activity.getResources().getString(R.string.rpm)+")");

                    TextView ca_unit = (TextView)rowView.findViewById(R.id.average_cadence_value);

                    String cadence_avg_str = (int)Math.round(act.getAverageCadence())+"";
                    ca_unit.setText(cadence_avg_str);
                }

                if (act.powers.size()>0){

                    LinearLayout power = (LinearLayout)rowView.findViewById(R.id.activity_power_present);
                    power.setVisibility(LinearLayout.VISIBLE);

                    LinearLayout power_container = (LinearLayout)rowView.findViewById(R.id.power_container);
                    power_container.setVisibility(LinearLayout.VISIBLE);

                    TextView pn_label = (TextView)rowView.findViewById(R.id.norm_power_label);
                    pn_label.setText(activity.getResources().getString(R.string.power_norm)+" ("+activity.getResources().getString(R.string.watts)+")");

                    TextView pn_unit = (TextView)rowView.findViewById(R.id.norm_power_value);

                    String power_str = (int)Math.round(act.power_norm)+"";
                    pn_unit.setText(power_str);

                    TextView pa_label = (TextView)rowView.findViewById(R.id.average_power_label);
                    pa_label.setText(activity.getResources().getString(R.string.power_avg)+" ("+activity.getResources().getString(R.string.watts)+")");

                    TextView pa_unit = (TextView)rowView.findViewById(R.id.average_power_value);

                    String power_avg_str = (int)Math.round(act.getAveragePower())+"";
                    pa_unit.setText(power_avg_str);
                }

                // The heart rate, cadence and power buttons get listeners whether or not their
                // data exists; each carries the row position as its tag.
                final FrameLayout _heart_rate_button = (FrameLayout)rowView.findViewById(R.id.heart_rate);

                _heart_rate_button.setTag(new Integer(position));
                _heart_rate_button.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                    @Override public void action() {
                        activity.showHeartRateData(_heart_rate_button);
                    }}));

                final FrameLayout _cadence_button = (FrameLayout)rowView.findViewById(R.id.cadence);

                _cadence_button.setTag(new Integer(position));
                _cadence_button.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                    @Override public void action() {
                        activity.showCadenceData(_cadence_button);
                    }}));

                final FrameLayout _power_button = (FrameLayout)rowView.findViewById(R.id.power);

                _power_button.setTag(new Integer(position));
                _power_button.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                    @Override public void action() {
                        activity.showPowerData(_power_button);
                    }}));

            }

            // An unsynced local activity has no like, comment or segment row. Its small button
            // instead offers to add photos, and no listener is attached to it here.
            if ((local && (act.activity_id==-1))){

                LinearLayout buttons = (LinearLayout)rowView.findViewById(R.id.activity_button_row);
                buttons.setVisibility(LinearLayout.GONE);

                TextView small_action_button_text = (TextView)rowView.findViewById(R.id.small_action_button_text);
                small_action_button_text.setText(activity.getResources().getString(R.string.add_photos));

                final LinearLayout small_image_button = (LinearLayout)rowView.findViewById(R.id.small_action_button);
                small_image_button.setTag(new Integer(position));
                small_image_button.setVisibility(LinearLayout.VISIBLE);
            }

            else {

                if (local && !act.metadata_loaded){

                    //activity uploaded from this device: like/comment buttons
                    //cannot be enabled until its metadata is returned by the API

                    String query = Util.getAPIURL( "https://www.routes.example/api2/getActivityData")+"?activity_id="+act.activity_id+"&width="+map_width+"&height="+map_height;

                    try {
                        outfrontBackgroundService.addAPIRequest(getAPIRequestId(), query, null, null, 1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                else if (map_shown){

                    // With no photo preview the small button shows a photo count. It reads "add
                    // photos" for the signed-in member's own activity with none, and is hidden on
                    // other members' activities with no photos.
                    if (act.photo_preview.equals("")) {

                        TextView small_action_button_text = (TextView) rowView.findViewById(R.id.small_action_button_text);

                        int memberID = prefs.getInt("member_id", -1);

                        if (act.photo_count == 0 && act.author_id == memberID)
                            small_action_button_text.setText(activity.getResources().getString(R.string.add_photos));
                        else
                            small_action_button_text.setText(act.photo_count + "");

                        final LinearLayout small_image_button = (LinearLayout) rowView.findViewById(R.id.small_action_button);
                        small_image_button.setTag(new Integer(position));

                        if (!(act.photo_count == 0 && act.author_id != memberID))
                            small_image_button.setVisibility(LinearLayout.VISIBLE);
                        else small_image_button.setVisibility(LinearLayout.GONE);
                    }

                    else {

                        TextView small_action_image_button_text = (TextView) rowView.findViewById(R.id.small_action_image_button_text);

                        // With one photo the overlay text is empty, and with more it counts the
                        // rest: 3 photos show "+ 2".
                        if (act.photo_count == 1) small_action_image_button_text.setText("");
                        else small_action_image_button_text.setText("+ " + (act.photo_count - 1));

                        FrameLayout small_image_button = (FrameLayout) rowView.findViewById(R.id.small_action_image_button);
                        small_image_button.setTag(new Integer(position));
                        small_image_button.setVisibility(LinearLayout.VISIBLE);

                        ImageView small_image = (ImageView) rowView.findViewById(R.id.small_action_image_button_image);

                        // Thumbnails live under the activity_thumbs path. A failed thumbnail is
                        // left blank by ImageLoadFailed rather than given the fallback map.
                        image_url = "https://s3-eu-west-1.amazonaws.com/activity-photos/activity_photos/activity_thumbs/" + act.photo_preview;

                        Bitmap image_bitmap = fileManager.getImage(image_url.replace("https://s3-eu-west-1.amazonaws.com/activity-photos/activity_photos/", "").replace("/", "_"));

                        if (image_bitmap == null) {
                            imageViews.put(image_url, small_image);
                            AsyncImageLoader i = new AsyncImageLoader(this, image_url);
                        } else {
                            setPhoto(image_bitmap, small_image);
                        }
                    }

                }

                else if (act.duration!=0 && (act.location_count>0 || act.has_locations)) {

                    // Here the photo fills the large slot, so the route map goes to the small
                    // button when there is a duration and any location data; no spinner is
                    // registered for it.
                    FrameLayout small_image_button = (FrameLayout)rowView.findViewById(R.id.small_action_image_button);
                    small_image_button.setTag(new Integer(position));
                    small_image_button.setVisibility(LinearLayout.VISIBLE);

                    ImageView small_image = (ImageView)rowView.findViewById(R.id.small_action_image_button_image);

                    if (map_bitmap == null) {

                        if (map_url != null) {

                            imageViews.put(map_url, small_image);
                            mmtactivities.put(map_url, act);

                            try {
                                outfrontBackgroundService.addAPIRequest(getAPIRequestId(), map_url, null, null, 0);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        setMap(map_bitmap, map_width, map_height, small_image);
                    }
                }

                LinearLayout likes_button = (LinearLayout)rowView.findViewById(R.id.likes_button);
                final LinearLayout like_button = (LinearLayout)rowView.findViewById(R.id.like_button);
                likes_button.setTag(new Integer(position));
                like_button.setTag(new Integer(position));

                final TextView like_button_label = (TextView)rowView.findViewById(R.id.like_button_label);
                final ImageView like_button_icon = (ImageView)rowView.findViewById(R.id.like_button_icon);
                final TextView likes_label = (TextView)rowView.findViewById(R.id.likes_label);

                // Only server activities show the like button, and it reacts to taps only after
                // metadata loads. A tap also reveals the likes count button with a fade-in if it
                // was hidden.
                if (act.activity_id!=-1) {

                    like_button.setVisibility(LinearLayout.VISIBLE);

                    if (act.metadata_loaded){
                        like_button.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                            @Override
                            public void action() {
                                activity.like(like_button);
                                if (likes_button.getVisibility() == LinearLayout.GONE) {
                                    likes_button.setVisibility(LinearLayout.VISIBLE);
                                    Animation _anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                                    likes_button.startAnimation(_anim);
                                }
                            }
                        }));

                        // Registered together so updateLikeButton can always find the likes button
                        // for any activity it finds a like button for.
                        likeButtons.put(act, like_button);
                        likesButtons.put(act, likes_button);
                    }

                    // Activities the Explore screen reports as liked start in the filled,
                    // white-text liked style.
                    if (activity.liked(act)){
                        like_button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.blue_background));
                        like_button_icon.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.baseline_thumb_up_white_14));
                        like_button_label.setTextColor(0xFFFFFFFF);
                        like_button_label.setText(R.string.liked);
                    }
                }

                if (act.likers.size() > 0) {

                    likes_button.setVisibility(LinearLayout.VISIBLE);

                    likes_button.startAnimation(_anim);

                    likes_label.setText(act.likers.size()+"");
                }

                final LinearLayout comments_button = (LinearLayout)rowView.findViewById(R.id.comments_button);
                comments_button.setTag(new Integer(position));
                final LinearLayout comment_button = (LinearLayout)rowView.findViewById(R.id.comment_button);
                comment_button.setTag(new Integer(position));

                // The comment button appears for every server activity, but opens the comment
                // screen only after metadata loads; the count button below follows the same rule.
                if (act.activity_id!=-1) {

                    comment_button.setVisibility(LinearLayout.VISIBLE);

                    comment_button.startAnimation(_anim);

                    if (act.metadata_loaded){
                        comment_button.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                            @Override
                            public void action() {
                                activity.comment(comment_button);
                            }
                        }));
                    }
                }

                if (act.comments.size() > 0) {

                    comments_button.setVisibility(LinearLayout.VISIBLE);

                    comments_button.startAnimation(_anim);

                    if (act.metadata_loaded){
                        comments_button.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                            @Override
                            public void action() {
                                activity.comment(comments_button);
                            }
                        }));
                    }

                    TextView comments_label = (TextView)rowView.findViewById(R.id.comments);
                    comments_label.setText(act.comments.size()+"");

                    LinearLayout comments_list = (LinearLayout)rowView.findViewById(R.id.commentsListContainer);
                    int member_id;
                    member_id = prefs.getInt("member_id", -1);

                    // Each comment gets a WebView created in code and appended to the container.
                    // Cached rows are not rebuilt, so the list changes only after the row is
                    // invalidated.
                    for (int r=0; r<act.comments.size(); r++){

                        Comment c = act.comments.get(r);

                        WebView wv = new WebView(activity);

                        try {
                            // setLayerType is looked up by reflection and every failure is
                            // ignored, so a platform lacking it keeps the view's default layer.
                            Method method = wv.getClass().getMethod("setLayerType", int.class, Paint.class);
                            method.invoke(wv, android.view.View.LAYER_TYPE_SOFTWARE, null);
                        } catch (Exception e) { }

                        wv.setBackgroundColor(Color.TRANSPARENT);
                        // JavaScript is enabled and the Explore screen is exposed as "host"
                        // because the generated links call host.showTagFromJS,
                        // host.showAuthorFromJS and host.showCommentFromJS.
                        wv.getSettings().setJavaScriptEnabled(true);
                        wv.addJavascriptInterface(activity, "host");

                        // The reply link appears only on comments by other members, and carries
                        // this row position so the reply is attached to the right activity.
                        String content = createAuthorCommentBlockHTML(c.author, c.author_id, c.comment, c.author_id != member_id, position, true);
                        wv.loadDataWithBaseURL("", content, "text/html", "utf-8", "");

                        comments_list.addView(wv);
                    }
                }
                else {

                    LinearLayout commentsContainer =  (LinearLayout) rowView.findViewById(R.id.commentsContainer);
                    commentsContainer.setVisibility(LinearLayout.GONE);
                }

                LinearLayout segments_button = (LinearLayout)rowView.findViewById(R.id.segments_button);

                segments_button.setTag(new Integer(position));
                if (act.segment_count > 0) {

                    segments_button.setVisibility(LinearLayout.VISIBLE);

                    segments_button.startAnimation(_anim);

                    TextView segments_label = (TextView)rowView.findViewById(R.id.segments);
                    segments_label.setText(act.segment_count+"");
                }
            }

            // The public/private and on-device status is shown only on the signed-in member's own
            // activities.
            int member_id = prefs.getInt("member_id", -1);
            if (act.author_id != member_id){

                LinearLayout sc = (LinearLayout) rowView.findViewById(R.id.status_container);
                sc.setVisibility(LinearLayout.GONE);
            }
            else {
                ImageView offline_status_icon   = (ImageView)rowView.findViewById(R.id.offline_status_icon);
                ImageView online_status_icon 				= (ImageView)rowView.findViewById(R.id.online_status_icon);
                TextView status = (TextView)rowView.findViewById(R.id.status);

                // Server activities show a public or private icon from _public, and unsynced ones
                // the offline icon. The second icon shows whether the activity is stored on the
                // device.
                if (act.activity_id != -1){

                    if (act._public){
                        online_status_icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_public));
                        status.setText(activity.getResources().getString(R.string._public));
                    }
                    else {
                        online_status_icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_private));
                        status.setText(activity.getResources().getString(R.string._private));
                    }
                }
                else {

                    online_status_icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_offline));
                    status.setText(activity.getResources().getString(R.string.offline));
                }

                if (act.downloaded){
                    offline_status_icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_device));
                } else {

                    offline_status_icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_device_off));
                }
            }

            TextView _when = (TextView)rowView.findViewById(R.id.when);
            _when.setText(Util.formatShortDate(act.timestamp));

            LinearLayout action_button = (LinearLayout)rowView.findViewById(R.id.action_button);
            // The action button is registered for a context menu and also opens
            // showActivityActions on tap through its position tag.
            activity.registerForContextMenu(action_button);

            final LinearLayout _action_button = action_button;
            action_button.setTag(new Integer(position));
            action_button.setOnTouchListener(new ClickDetector(new ClickDetectorCallback() {
                @Override
                public void action() {
                    activity.showActivityActions(_action_button);
                }
            }));

            // Notes reuse the comment template with show_author_link false, so they are labelled
            // with the "notes" string and get no reply link.
            if (act.notes == null || act.notes.equals("")) {

                LinearLayout notesContainer = (LinearLayout) rowView.findViewById(R.id.notesContainer);
                notesContainer.setVisibility(LinearLayout.GONE);
            }
            else {

                WebView notes_wv = (WebView) rowView.findViewById(R.id.notes);

                notes_wv.setBackgroundColor(Color.TRANSPARENT);
                notes_wv.getSettings().setJavaScriptEnabled(true);

                String content = createAuthorCommentBlockHTML(act.author, act.author_id, act.notes, false, -1, false);

                notes_wv.loadDataWithBaseURL("", content, "text/html", "utf-8", "");
                notes_wv.addJavascriptInterface(activity, "host");
            }

            // Tags are rendered as one paragraph of links by createTagBlockHTML; an empty tag list
            // hides the container instead.
            if (act.tags.size() == 0){
                LinearLayout tag_box = (LinearLayout)rowView.findViewById(R.id.tagsContainer);
                tag_box.setVisibility(LinearLayout.GONE);
            }
            else {

                WebView tags_wv = (WebView)rowView.findViewById(R.id.tags_webview);
                tags_wv.setBackgroundColor(Color.TRANSPARENT);
                tags_wv.getSettings().setJavaScriptEnabled(true);

                String tags_html = createTagBlockHTML(act.tags);
                tags_wv.loadData(tags_html, "text/html", "utf-8");
                tags_wv.addJavascriptInterface(activity, "host");
            }
        }

        return rowView;
    }

    /**
     * Finds the cached card tagged with this exact item (identity, not equals) and drops it, so
     * the next getView rebuilds it. Headers carry no tag and never match.
     */
    public void invalidateRow(MMTActivity activity){
        Iterator<Integer> keys = views.keySet().iterator();
        while(keys.hasNext()){
            Integer key = keys.next();
            View v = views.get(key);
            // Breaking right after the removal matters: advancing this keySet iterator after the
            // map has been modified would throw ConcurrentModificationException.
            if (v.getTag()==activity) {
                views.remove(key);
                break;
            }
        }
    }

    /**
     * Drops every cached row without touching the items or bitmaps, so the next layout pass
     * rebuilds all rows.
     */
    public void invalidateRows(){
        views.clear();
    }

    /**
     * Switches an existing row to the liked style and refreshes the likes count from a.likers. It
     * does nothing when the row never registered a like button, which happens before metadata
     * loads.
     */
    public void updateLikeButton(MMTActivity a){

        LinearLayout like_button = likeButtons.get(a);

        if (like_button != null) {
            like_button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.blue_background));
            TextView like_button_label = (TextView) like_button.findViewById(R.id.like_button_label);
            like_button_label.setTextColor(0xFFFFFFFF);
            like_button_label.setText(R.string.liked);

            TextView likes_label = (TextView)likesButtons.get(a).findViewById(R.id.likes_label);
            likes_label.setText(a.likers.size()+"");

            ImageView like_button_icon = (ImageView)like_button.findViewById(R.id.like_button_icon);
            like_button_icon.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.baseline_thumb_up_white_14));
        }
    }

    /**
     * Builds a standalone HTML page with one link per tag, each calling host.showTagFromJS. Inside
     * the href the tag is JS-escaped first and then HTML-escaped, because the attribute is
     * HTML-decoded before the javascript: URL runs.
     */
    public String createTagBlockHTML(ArrayList<String> tags){

        String content = "";

        for (int r=0; r<tags.size(); r++){

            String tag = tags.get(r);
            content += "<a href=\"javascript:host.showTagFromJS('"+escapeHTML(escapeJS(tag))+"')\">"+escapeHTML(tag)+"</a> ";
        }

        String html = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head><style type=\"text/css\">* { margin:0; border:0; padding:0; -webkit-tap-highlight-color: rgba(0, 0, 0, 0);} body {font-family:sans-serif; font-size: 14px; color: rgb(140, 140, 140); background-color: transparent; line-height:18pt; } a:link{ color:rgb(140, 140, 140); text-decoration:none; }a:visited{ color:rgb(140, 140, 140); text-decoration:none; }</style></head><body><p>";
        html += content;
        html += "</p></body></html>";

        return html;
    }

    public String createAuthorCommentBlockHTML(String author, int author_id, String comment, boolean show_reply_button, int position, boolean show_author_link){

        // A space is put before each newline so a word directly before a line break is split off
        // cleanly: "#hill\nnext" becomes "#hill \nnext", yielding the word "#hill".
        String body = escapeHTML(comment.replaceAll("\n", " \n"));

        // Punctuation is blanked only in the copy used to find words, so body keeps it. "Nice
        // ride, @sam!" splits into words including "@sam", with empty strings where the
        // punctuation was.
        char[] separators = {'.', ',', '!', ';', ':', '|', ')', '('};

        String res = ""+body;

        for (int r=0; r<separators.length; r++)
            res = res.replace(""+separators[r], " ");

        String[] words = res.split(" ");

        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> tags = new ArrayList<String>();

        for (int r=0; r<words.length; r++){
            String word = words[r];

            // A bare "@" or "#" is ignored; any longer word with one of those prefixes becomes a
            // name or tag to link.
            if (word.startsWith("@") && !word.equals("@")) names.add(word);
            if (word.startsWith("#") && !word.equals("#")) tags.add(word);
        }

        for (int r=0; r<tags.size(); r++){
            String tag = tags.get(r);

            // The link passes the tag without its leading "#" to showTagFromJS, while the visible
            // text keeps it.
            String replacement = "<a href=\"javascript:host.showTagFromJS('"+escapeJS(tag.substring(1, tag.length()))+"')\">"+tag+"</a>";

            body = body.replace(tag, replacement);
        }

        body = body.replaceAll("\n", "<br />");

        for (int r=0; r<names.size(); r++){
            String _name = names.get(r);
            // Name links pass the name without its "@" to showAuthorFromJS.
            String _replacement = "<a href=\"javascript:host.showAuthorFromJS('"+escapeJS(_name.substring(1, _name.length()))+"')\">"+_name+"</a>";

            body = body.replace(_name, _replacement);
        }

        String string_notes = activity.getString(R.string.notes);

        String begin =  "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head><style type=\"text/css\">* { margin:0; border:0; -webkit-tap-highlight-color: rgba(0, 0, 0, 0);\t} body {font-family:sans-serif; font-size: 16px; color: rgb(58,58,58); background-color: transparent; line-height:18pt; } a:link{ color:rgb(78,178,204); text-decoration:none; } a:visited{ color:rgb(78,178,204); text-decoration:none; } .reply a { color:#8c8c8c; padding-right: 14px } .reply {text-align: right; font-size: 14px; font-weight: 400; }</style></head><body><p>";
        // In author mode the link passes both the escaped name and the numeric id to
        // showAuthorFromJS. In notes mode a bold "notes" label replaces it.
        String author_part = show_author_link ? "<a href=\"javascript:host.showAuthorFromJS('"+escapeHTML(escapeJS(author))+"', "+author_id+")\" style=\"font-weight:600\";>"+escapeHTML(author)+"</a>" : "<span style=\"font-weight:600\";>"+string_notes+"</span>";
        String mid = " - "+body+"</p>";

        String reply = show_reply_button ? "<p class=\"reply\"><a href=\"javascript:host.showCommentFromJS("+position+", '"+escapeHTML(escapeJS(author))+"')\">Reply</a></p>" : "";
        String end   = "</body></html>";

        String html = begin+author_part+mid+reply+end;

        return html;
    }

    // Escapes text placed into the HTML shown in the web views
    private static String escapeHTML(String text){
        // String.valueOf turns null into the text "null" instead of throwing. "&" is replaced
        // first so the entities added by the later replacements are not escaped again.
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // Escapes text placed inside a single-quoted JavaScript string
    private static String escapeJS(String text){
        // Backslashes are doubled before quotes are escaped, so the backslash added before each
        // quote is not doubled as well.
        return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * A null bitmap goes straight to the failure path. Otherwise the result is posted to the
     * adapter's thread, since loaders may call back from elsewhere.
     */
    @Override
    public void imageLoaded(String url, Bitmap bm) {

        if (bm == null) imageLoadFailed(url);
        else {
            ImageLoadedHandler r = new ImageLoadedHandler(url, bm);
            imageLoadHandler.post(r);
        }
    }

    /**
     * Draws a loaded image into the view stored under its URL. The URL prefix decides the
     * handling: the no-data placeholder, an activity photo, an avatar on the service's http host,
     * or otherwise a map.
     */
    class ImageLoadedHandler implements Runnable {
        private String url;
        private Bitmap bm;

        public ImageLoadedHandler(String url, Bitmap bm){
            this.url = url;
            this.bm = bm;
        }

        public void run() {

            ImageView imageView =  imageViews.get(url);
            Animation _anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);

            if (imageView!=null){
                // The no-data image, which GetMapURLReturnedProcess substitutes for the server's
                // no-data reply, is shown with rounded corners as a background and is not saved to
                // the cache.
                if (!url.equals("http://www.routes.example/images/nodata_app.png") && !url.equals("https://www.routes.example/images/nodata_app.png")) {

                    // Photos are copied into a new bitmap, because bm is recycled at the end of
                    // run. The original is saved under the same prefix-stripped,
                    // slash-to-underscore name that getView reads back.
                    if (url.startsWith("https://s3-eu-west-1.amazonaws.com/activity-photos/activity_photos/")){

                        int w = bm.getWidth();
                        int h = bm.getHeight();

                        Bitmap canvas_temp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(canvas_temp);

                        canvas.drawBitmap(bm, null, new RectF(0, 0, w, h), paint);

                        ProgressBar large_loading = progressBars.get(url);
                        if (large_loading != null){
                            large_loading.setVisibility(ProgressBar.GONE);
                            progressBars.remove(url);
                        }

                        FileManager file_manager = ((OutFrontApp)activity.getApplication()).getFileManager();
                        String file_name = url.replace("https://s3-eu-west-1.amazonaws.com/activity-photos/activity_photos/", "");
                        file_name = file_name.replace("/", "_");
                        file_manager.saveImage(bm, file_name);

                        setPhoto(canvas_temp, imageView);
                    }
                    else if (url.startsWith("http://www.routes.example")) {
                        // Avatars are saved as "avatar-<author_id>" of the requesting activity.
                        // URLs ending in "?header", a suffix added by GetAvatarReturnedProcess,
                        // are drawn at 75 scaled pixels instead of avatar_size.
                        FileManager file_manager = ((OutFrontApp)activity.getApplication()).getFileManager();
                        MMTActivity a = mmtactivities.get(url);
                        file_manager.saveImage(bm, "avatar-" + a.author_id);

                        int size = url.endsWith("?header") ? Util.getScaledPixels(75, activity) : avatar_size;

                        setAvatar(bm, size, imageView);

                        mmtactivities.remove(url);

                    }
                    else {

                        // Everything else is treated as a map. An activity missing from
                        // mmtactivities makes the lookup fail, and the catch below then skips the
                        // save and the draw.
                        try {
                            ProgressBar progressBar = progressBars.get(url);
                            if (progressBar != null) {
                                progressBar.setVisibility(ProgressBar.GONE);
                                progressBars.remove(url);
                            }

                            // Every map is cached under its activity's map file name except the
                            // minimark image.
                            if (!url.contains("http://routes.example/images/minimark2x.png") && !url.contains("https://routes.example/images/minimark2x.png")) {
                                FileManager file_manager = ((OutFrontApp)activity.getApplication()).getFileManager();
                                MMTActivity a = mmtactivities.get(url);
                                file_manager.saveImage(bm, (a.activity_id==-1)?"map-local-"+a.id:"map-entry-id-"+a.activity_id);
                            }

                            // The map is scaled to full screen width and 191 scaled pixels, the
                            // same size getView uses for map slots.
                            int pixel_width = activity.getResources().getDisplayMetrics().widthPixels;
                            int map_height = Util.getScaledPixels(191, activity);

                            setMap(bm, pixel_width, map_height, imageView);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    Bitmap canvas_temp = Util.getRoundedCornerBitmap(bm, Util.getScaledPixels(4, activity));
                    canvas_temp.setDensity(Bitmap.DENSITY_NONE);
                    imageView.setBackgroundDrawable(new BitmapDrawable(canvas_temp));
                    bitmaps.add(canvas_temp);

                    imageView.invalidate();

                    ProgressBar progressBar = progressBars.get(url);
                    if (progressBar != null) {
                        progressBar.setVisibility(ProgressBar.GONE);
                        progressBars.remove(url);
                    }
                }

                // The fade-in runs whenever a target view was found, in every branch.
                imageView.startAnimation(_anim);
            }

            // The key is removed even if no view was found. Recycling bm afterwards is possible
            // because the photo, avatar and map branches drew it into new bitmaps.
            imageViews.remove(url);
            bm.recycle();
        }
    }

    /**
     * Handles a failed image or map-URL request by putting the shared fallback map in the target
     * view. forceMap is true only when the map-URL request itself failed.
     */
    class ImageLoadFailed implements Runnable {
        private String url;
        private boolean forceMap;

        public ImageLoadFailed(String url, boolean forceMap){
            this.url = url;
            this.forceMap = forceMap;
        }

        public void run() {

            // Anything that is not an http or https URL is ignored, and its imageViews entry is
            // left in place.
            if (!url.startsWith("http://") && !url.startsWith("https://")) return;

            ImageView imageView =  imageViews.get(url);

            if (imageView != null) {

                // Thumbnails never get the fallback. URLs on the service's https host get it only
                // when forceMap is set, so a failed avatar there keeps its placeholder.
                if (!url.startsWith("https://s3-eu-west-1.amazonaws.com/activity-photos/activity_photos/activity_thumbs/") && (!url.startsWith("https://www.routes.example") || forceMap)) {

                    if (map_width != 0){

                        if (map_fail==null) {

                            Bitmap temp = Bitmap.createBitmap(map_width, map_height, Bitmap.Config.ARGB_8888);
                            temp.setDensity(Bitmap.DENSITY_NONE);

                            Canvas canvas = new Canvas(temp);
                            Bitmap source = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_map);
                            source.setDensity(Bitmap.DENSITY_NONE);

                            // The no-map drawable is centred on the map size: an 800-wide source
                            // on a 1080-wide map gives left = -(800 - 1080) / 2 = 140, and a
                            // source larger than the map gets a negative offset that crops it
                            // evenly.
                            int top = 0 - (source.getHeight() - map_height) / 2;
                            int left = 0 - (source.getWidth() - map_width) / 2;

                            canvas.drawBitmap(source, left, top, paint);

                            // The rounded result becomes the shared static fallback, and the
                            // intermediate temp and the decoded source are recycled.
                            map_fail = Util.getRoundedCornerBitmap(temp, Util.getScaledPixels(4, activity));

                            temp.recycle();
                            source.recycle();
                        }

                        imageView.setBackgroundDrawable(new BitmapDrawable(map_fail));

                        imageView.invalidate();
                    }

                    // The spinner and activity entries are removed even when no spinner was
                    // registered.
                    ProgressBar progressBar = progressBars.get(url);

                    if (progressBar != null) progressBar.setVisibility(ProgressBar.GONE);
                    progressBars.remove(url);
                    mmtactivities.remove(url);
                }
            }

            imageViews.remove(url);
        }
    }

    @Override
    public void imageLoadFailed(String url) {

        ImageLoadFailed r = new ImageLoadFailed(url, false);
        imageLoadFailedHandler.post(r);
    }

    /**
     * Only map-URL failures get a visible response. They are matched with startsWith because those
     * requests carry query strings, and the other branches do nothing.
     */
    @Override
    public void callFailed(String url) {

        if (url.startsWith(Util.getAPIURL("https://www.routes.example/api2/getMapURL")) || url.startsWith(Util.getAPIURL( "https://www.routes.example/api2/getPinMapURL")))
        {
            GetMapURLFailedHandler process = new GetMapURLFailedHandler(url);
            getMapURLFailedHandler.post(process);
        }
        else if (url.equals(Util.getAPIURL("https://www.routes.example/api2/getAvatar"))){

        }

        else if (url.equals(Util.getAPIURL("https://www.routes.example/api2/getMemberInfo"))){

        }
        else if (url.equals(Util.getAPIURL("https://www.routes.example/api2/getMemberID"))){

        }

        else if (url.startsWith(Util.getAPIURL("https://www.routes.example/api2/getActivityData"))) {

        }

    }

    /**
     * Posts an ImageLoadFailed with forceMap true, because the failed map-URL request is on the
     * service's own host, which the failure handler otherwise skips.
     */
    class GetMapURLFailedHandler implements Runnable {

        String url;

        public GetMapURLFailedHandler(String url){

            this.url = url;
        }

        public void run() {

            ImageLoadFailed r = new ImageLoadFailed(url, true);
            imageLoadFailedHandler.post(r);
        }
    }

    /**
     * Receives the image URL that a map-URL request returned. It moves the view, spinner and
     * activity from the request URL to that image URL, then starts the image load under the new
     * key.
     */
    class GetMapURLReturnedProcess implements Runnable {

        String url;
        String result;
        ActivityAdapter adapter;

        public GetMapURLReturnedProcess(String url, String result, ActivityAdapter adapter){

            this.url = url;

            // The server's no-data image is swapped for the app variant, which ImageLoadedHandler
            // recognises and shows without caching it as a map.
            if (result.startsWith("http://www.routes.example/images/nodata.png") || result.startsWith("https://www.routes.example/images/nodata.png")) this.result = "https://www.routes.example/images/nodata_app.png";
            else this.result = result;

            this.adapter = adapter;
        }

        public void run() {

            ImageView imageView =  imageViews.get(url);

            if (imageView != null) {

                imageViews.remove(url);
                imageViews.put(result, imageView);
                ProgressBar progressBar = progressBars.get(url);
                progressBars.remove(url);
                progressBars.put(result, progressBar);
                MMTActivity a = mmtactivities.get(url);
                mmtactivities.remove(url);
                mmtactivities.put(result, a);
                AsyncImageLoader i = new AsyncImageLoader(adapter, result);
            }

            imageViews.remove(url);
        }

    }

    /**
     * Receives the image URL that an avatar request returned, rekeys the stored view and activity
     * to it, and starts the load. Unlike the map case, no spinner is moved.
     */
    class GetAvatarReturnedProcess implements Runnable {
        private String url;
        private String p;

        ActivityAdapter adapter;

        public GetAvatarReturnedProcess(String url, String p, ActivityAdapter adapter){
            this.url = url;
            this.p = p;
            this.adapter = adapter;
        }

        public void run() {

            ImageView imageView =  imageViews.get(url);

            if (imageView != null) {

                imageViews.remove(url);

                // Header avatar requests end with "&header"; adding "?header" to the image URL
                // carries that marker through, so ImageLoadedHandler draws the larger header size.
                if (url.endsWith("&header")) p = p + "?header";

                imageViews.put(p, imageView);

                MMTActivity user = mmtactivities.get(url);
                mmtactivities.remove(url);
                mmtactivities.put(p, user);

                AsyncImageLoader i = new AsyncImageLoader(adapter, p);
            }
        }
    }

    /**
     * Fills the profile header from a member-info reply, sets the follow buttons, and shows or
     * requests the header avatar; the header row must already have been built.
     */
    class GetMemberInfoProcess implements Runnable {

        JSONObject json;

        public GetMemberInfoProcess(JSONObject j){

            json = j;
        }

        public void run() {

            try {
                // Counts and the followed flag are read by casting to Integer; the block flags on
                // the Explore screen are read as booleans.
                Integer activity_count = (Integer)json.get("activities");
                Integer follower_count = (Integer)json.get("followers");
                Integer following_count = (Integer)json.get("following");
                Integer photo_count = (Integer)json.get("photos");
                Integer is_following = (Integer)json.get("followed");

                String last_area;

                activity.user_is_following = json.getBoolean("is_following");
                activity.user_is_blocked = json.getBoolean("is_blocked");
                activity.user_has_blocked = json.getBoolean("has_blocked");

                String last_activity = (String)json.get("last_activity");
                try {
                    // last_area may arrive as a string or an integer, and anything else becomes
                    // the empty string.
                    last_area = (String)json.get("last_area");
                } catch (Exception e){
                    try {
                        last_area = ((Integer)json.get("last_area"))+"";
                    } catch (Exception e2){
                        last_area = "";
                    }
                }

                Log.v("MMT", "last_area = "+last_area);

                // Last-seen text follows the last activity. For "miscellaneous" only the area is
                // shown; otherwise it reads the last-seen label, the type in lower case and " in "
                // plus the area when there is one. An empty last activity shows the not-yet-seen
                // string.
                if (!last_activity.equals("")){

                    if (last_activity.toLowerCase().equals("miscellaneous")){

                        if (last_area.equals("")) last_seen.setText("");
                        else {
                            last_seen.setText(getContext().getResources().getString(R.string.last_seen)+" " + last_area);
                        }
                    }
                    else {
                        if (last_area.equals(""))
                            last_seen.setText(getContext().getResources().getString(R.string.last_seen)+" " + last_activity.toLowerCase());
                        else
                            last_seen.setText(getContext().getResources().getString(R.string.last_seen)+" " + last_activity.toLowerCase() + " in " + last_area);
                    }
                }
                else last_seen.setText(getContext().getResources().getString(R.string.not_yet_seen));

                int _member_id = prefs.getInt("member_id", -1);
                // Item 0 is taken to be the header item whose member was requested.
                MMTActivity act = getItem(0);

                globalAct = act;

                // Follow controls appear only when viewing another member, with both ids known and
                // neither block flag set; followed == 1 shows unfollow and anything else shows
                // follow.
                if (act.author_id != _member_id && act.author_id != -1 && _member_id != -1){

                    if (!activity.user_has_blocked &&! activity.user_is_blocked){

                        if (is_following==1){

                            unfollow_button.setVisibility(TextView.VISIBLE);
                            follow_button.setVisibility(TextView.GONE);
                        }
                        else{
                            unfollow_button.setVisibility(TextView.GONE);
                            follow_button.setVisibility(TextView.VISIBLE);
                        }

                    }
                    else {

                        follow_button.setVisibility(TextView.GONE);
                        unfollow_button.setVisibility(TextView.GONE);
                    }

                }
                else {

                    follow_button.setVisibility(TextView.GONE);
                    unfollow_button.setVisibility(TextView.GONE);
                }

                activities.setText(activity_count+"");
                followers.setText(follower_count+"");
                following.setText(following_count+"");
                photos.setText(photo_count+"");

                FileManager file_manager = ((OutFrontApp)activity.getApplication()).getFileManager();
                Bitmap avatar = file_manager.getImage("avatar-"+act.author_id);

                if (avatar!=null)
                    setAvatar(avatar, avatar_size, header_avatar);
                else {

                    // The "&header" suffix marks this as a header request, which
                    // GetAvatarReturnedProcess and ImageLoadedHandler use to pick the larger
                    // avatar size.
                    String query = Util.getAPIURL("https://www.routes.example/api2/getAvatar")+"?member_id="+act.author_id+"&header";

                    imageViews.put(query, header_avatar);
                    mmtactivities.put(query, act);
                    try {
                        outfrontBackgroundService.addAPIRequest(getAPIRequestId(), query, null, null, 1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }

                // The Explore screen is told only after the counts, buttons and avatar request are
                // handled; a parse failure skips the notification.
                activity.memberInfoLoaded();

            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves a screen name to a member id: the id is written into item 0 and the Explore
     * screen's chosen column, then member info is requested. Any failure, including a missing key
     * or a remote error, sends the screen back.
     */
    class GetMemberIDProcess implements Runnable {

        JSONObject json;

        public GetMemberIDProcess(JSONObject j){

            json = j;
        }

        public void run() {

            try {

                Integer member_id = (Integer)json.get("member_id");
                MMTActivity act = getItem(0);
                act.author_id = member_id;
                activity.chosenColumn.id = member_id;

                ArrayList<String> keys = new ArrayList<>();
                ArrayList values = new ArrayList();

                keys.add("member_id");
                values.add(""+member_id);

                outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.routes.example/api2/getMemberInfo"), keys, values, 3);

            }
            catch (Exception e){
                e.printStackTrace();

                activity.back(null);
            }
        }
    }

    /**
     * Scales the avatar into a square of avatar_size and rounds its corners by 4 scaled pixels.
     * The result is set as the view's background and tracked for clear.
     */
    public void setAvatar(Bitmap avatar, int avatar_size, ImageView imageRef){

        Bitmap canvas_temp = Bitmap.createBitmap(avatar_size, avatar_size, Bitmap.Config.ARGB_8888);
        canvas_temp.setDensity(Bitmap.DENSITY_NONE);

        Canvas canvas = new Canvas(canvas_temp);

        canvas.drawBitmap(avatar, null, new RectF(0, 0, avatar_size, avatar_size), paint);

        Bitmap rounded = Util.getRoundedCornerBitmap(canvas_temp, Util.getScaledPixels(4, activity));
        rounded.setDensity(Bitmap.DENSITY_NONE);

        imageRef.setBackgroundDrawable(new BitmapDrawable(rounded));
        imageRef.invalidate();

        // The incoming bitmap is recycled here, so callers must pass one they no longer need, such
        // as a freshly decoded placeholder or a file-cache result.
        avatar.recycle();
        canvas_temp.recycle();

        getContext().getPackageManager();

        bitmaps.add(rounded);

        int member_id = prefs.getInt("member_id", -1);
        // When globalAct belongs to the signed-in member, the camera overlay (if the row has one)
        // and the avatar itself open the profile image options.
        if (globalAct.author_id == member_id){

            if (cameraButton!= null){

                cameraButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.profile_header_camera));
                cameraButton.setVisibility(ImageView.VISIBLE);
                cameraMask.setVisibility(ImageView.VISIBLE);

                cameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        onProfileHeaderClick();
                    }
                });
            }
            imageRef.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    onProfileHeaderClick();
                }
            });
        }
    }

    /**
     * Shows the profile image options from Constants.PROFILE_IMAGE_OPTIONS; the tapped index
     * selects the Explore screen action.
     */
    private void onProfileHeaderClick(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(Constants.PROFILE_IMAGE_OPTIONS, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // Gallery
                        activity.launchGallery();
                        break;
                    case 1: // Camera
                        activity.launchCamera();
                        break;
                    case 2: // Remove avatar
                        activity.deleteAvatar();
                        break;
                }
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Scales the map into a new bitmap of the given size and sets it as the image, not the
     * background. The input is recycled and the copy tracked for clear.
     */
    public void setMap(Bitmap map, int map_width, int map_height, ImageView small_image){

        Bitmap b = Bitmap.createBitmap(map_width, map_height, Bitmap.Config.ARGB_8888);
        b.setDensity(Bitmap.DENSITY_NONE);
        Canvas canvas = new Canvas(b);
        canvas.drawBitmap(map, null, new RectF(0, 0, map_width, map_height), paint);
        small_image.setImageDrawable(new BitmapDrawable(b));
        small_image.invalidate();
        map.recycle();
        bitmaps.add(b);
    }

    /**
     * No copy is made: the given bitmap is displayed and tracked as it is, so clear recycles that
     * same object.
     */
    public void setPhoto(Bitmap p, ImageView large_image){

        large_image.setImageDrawable(new BitmapDrawable(p));
        large_image.invalidate();
        bitmaps.add(p);
    }

    /**
     * Empties the items and recycles every tracked bitmap. The row cache and all request maps are
     * cleared too, so no cached view that shows a recycled bitmap is reused, and late replies find
     * no target view.
     */
    @Override
    public void clear() {

        super.clear();

        likeButtons.clear();

        for (int r=0; r<bitmaps.size(); r++){

            Bitmap bm = bitmaps.get(r);
            bm.recycle();
        }

        bitmaps.clear();

        views.clear();

        imageViews.clear();
        progressBars.clear();
        likeButtons.clear();
        likesButtons.clear();
        mmtactivities.clear();
        System.gc();
    }

    //---------- API Requester interface methods ---------------------

    @Override
    public void callUnauthorised(String s) {

    }

    /**
     * The adapter's toString is the request id, so every request this adapter queues shares one
     * id, and replies are told apart only by URL.
     */
    @Override
    public String getAPIRequestId() {
        return this.toString();
    }

    /**
     * Fetches the stored reply from the background service and dispatches it by URL. Map and
     * avatar requests are matched with startsWith because of their query strings, while member
     * info and member id were sent with key-value lists and match exactly.
     */
    @Override
    public void callReturned(String url, String requestId) {
        String reply;
        try {
            reply = outfrontBackgroundService.getAPIRequestReply(requestId);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (url.startsWith(Util.getAPIURL("https://www.routes.example/api2/getMapURL")) || url.startsWith(Util.getAPIURL("https://www.routes.example/api2/getPinMapURL"))) {
            GetMapURLReturnedProcess r = new GetMapURLReturnedProcess(url, reply, this);
            getMapURLReturnedHandler.post(r);
        } else if (url.startsWith(Util.getAPIURL("https://www.routes.example/api2/getAvatar"))) {
            GetAvatarReturnedProcess r = new GetAvatarReturnedProcess(url, reply, this);
            getAvatarReturnedHandler.post(r);
        } else if (url.equals(Util.getAPIURL("https://www.routes.example/api2/getMemberInfo"))) {
            try {
                JSONObject res_jobj = new JSONObject(reply);
                GetMemberInfoProcess process = new GetMemberInfoProcess(res_jobj);
                getMemberInfoHandler.post(process);
            } catch (JSONException e) {
                e.printStackTrace();
                // A member-info reply that is not valid JSON goes to callFailed, which takes no
                // action for that URL.
                callFailed(url);
            }
        } else if (url.equals(Util.getAPIURL("https://www.routes.example/api2/getMemberID"))) {
            try {
                JSONObject res_jobj = new JSONObject(reply);
                GetMemberIDProcess r = new GetMemberIDProcess(res_jobj);
                getMemberIDHandler.post(r);
            } catch (JSONException e) {
                e.printStackTrace();
                callFailed(url);
            }
        } else if (url.startsWith(Util.getAPIURL("https://www.routes.example/api2/getActivityData"))) {
            try {
                JSONObject res_jobj = new JSONObject(reply);
                // The reply's track_id is matched against each item's activity_id, and a reply for
                // an activity no longer listed is dropped.
                MMTActivity act = getActivity(res_jobj.getInt("track_id"));

                if (act == null) return;

                // globalAct is assigned only once a row matches.
                globalAct = act;

                // Likers and comments are appended to the activity's existing lists.
                JSONArray likers = (JSONArray) res_jobj.get("likers");

                for (int r = 0; r < likers.length(); r++) {

                    JSONObject liker = (JSONObject) likers.get(r);

                    String author = liker.getString("member");
                    String author_avatar = liker.getString("avatar_url");
                    int author_id = liker.getInt("member_id");

                    Member m = new Member(author, author_avatar, author_id);
                    act.likers.add(m);
                }

                JSONArray comments = (JSONArray) res_jobj.get("comments");

                for (int r = 0; r < comments.length(); r++) {

                    JSONObject comment = (JSONObject) comments.get(r);

                    String author = comment.getString("author");
                    String author_avatar = comment.getString("author_avatar");
                    String comment_text = comment.getString("comment");
                    int author_id = comment.getInt("author_id");
                    long timestamp = comment.getLong("timestamp");

                    Comment c = new Comment(author, author_avatar, author_id, comment_text, timestamp, act.activity_id);
                    act.comments.add(c);
                }

                act.segment_count = res_jobj.getInt("segment_count");

                int photo_count = res_jobj.getInt("photos");
                String preview = res_jobj.getString("photo_preview");

                act.photo_preview = preview;
                act.photo_count = photo_count;

                act.cadence_count = res_jobj.getInt("cad_count");
                act.power_count = res_jobj.getInt("pwr_count");
                act.heart_rate_count = res_jobj.getInt("hr_count");

                // Each field taken from the reply is set on the activity and also written to the
                // local database under act.id, the local row id.
                Database db = ((OutFrontApp) activity.getApplication()).getDatabase();

                Log.v("OutFront", "notes = " + res_jobj.getString("notes"));
                act.notes = res_jobj.getString("notes");
                act.activity_type = res_jobj.getString("activity_type");
                db.updateActivityNotes(act.id, act.notes);

                String status = res_jobj.getString("status").toLowerCase();

                // Only a status of "open", in any case, counts as public.
                act._public = status.toLowerCase().equals("open");

                db.updateActivityPublic(act.id, act._public);

                act.start_area = res_jobj.getString("start_area");
                act.start_country = res_jobj.getString("start_country");
                act.start_country_code = res_jobj.getString("start_country_code");

                act.end_area = res_jobj.getString("end_area");
                act.end_country = res_jobj.getString("end_country");
                act.end_country_code = res_jobj.getString("end_country_code");

                db.updateActivityStart(act.id, act.start_area, act.start_country, act.start_country_code);
                db.updateActivityEnd(act.id, act.end_area, act.end_country, act.end_country_code);

                double lat, lng, distance;

                // Latitude and longitude accept a double or an integer, and fall back to -999, the
                // sentinel getView checks to hide the replay arrow.
                try {
                    lat = res_jobj.getDouble("latitude");
                } catch (Exception e) {
                    try {
                        lat = res_jobj.getInt("latitude");
                    } catch (Exception e2) {
                        lat = -999.0;
                    }
                }

                try {
                    lng = res_jobj.getDouble("longitude");
                } catch (Exception e) {
                    try {
                        lng = res_jobj.getInt("longitude");
                    } catch (Exception e2) {
                        lng = -999.0;
                    }
                }

                act.latitude = lat;
                act.longitude = lng;

                db.setActivityLocation(act.latitude, act.longitude, act.id);

                // A missing or non-numeric distance becomes 0.0, which also hides the replay arrow
                // on map rows.
                try {
                    distance = res_jobj.getDouble("distance");
                } catch (Exception e) {
                    try {
                        distance = res_jobj.getInt("distance");
                    } catch (Exception e2) {
                        distance = 0.0;
                    }
                }

                act.distance = distance;
                db.updateActivityDistance(act.distance, act.id);

                // These are whole seconds, the unit formatTimeSince compares against the current
                // time.
                int timestamp = res_jobj.getInt("timestamp");
                int paused_time = res_jobj.getInt("paused_time");
                int duration = res_jobj.getInt("duration");

                act.timestamp = timestamp;
                act.paused_time = paused_time;
                act.duration = duration;

                db.setActivityTimestamp(act.timestamp, act.id);
                db.updateActivityPausedTime(act.id, act.paused_time);
                db.updateActivityDuration(act.duration, act.id);

                // Tags are kept as a list on the activity and stored comma-joined: ["hills",
                // "rain"] becomes "hills,rain".
                JSONArray tags = res_jobj.getJSONArray("tags");

                act.tags = new ArrayList<String>();
                String tags_list = "";

                for (int r = 0; r < tags.length(); r++) {

                    String tag = tags.getString(r);
                    act.tags.add(tag);

                    tags_list += tag;

                    if (r != tags.length() - 1) tags_list += ",";
                }

                db.updateActivityTags(act.id, tags_list);

                String title = res_jobj.getString("title");

                act.title = title;

                db.updateActivityTitle(act.id, act.title);

                String activity_type = res_jobj.getString("activity_type");

                act.activity_type = activity_type;

                db.updateActivityActivityType(act.id, act.activity_type);

                try {
                    act.calories = res_jobj.getInt("calories");
                } catch (Exception e) {
                    act.calories = 0;
                }

                db.updateActivityCalories(act.id, act.calories);

                // Marking metadata as loaded, dropping the cached row and notifying the list makes
                // getView rebuild the card with its like, comment, map and avatar behaviour
                // enabled.
                act.metadata_loaded = true;

                invalidateRow(act);
                notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
                callFailed(url);
            }
        }
    }

    /**
     * Linear search over the current items that returns the first whose activity_id matches, or
     * null when none does.
     */
    public MMTActivity getActivity(int activity_id){

        for (int r=0; r<getCount(); r++){

            MMTActivity act = getItem(r);
            if (act.activity_id == activity_id) return act;
        }

        return null;
    }

    /**
     * Formats the age of a seconds timestamp in the largest unit whose whole count is non-zero,
     * rounding up when the remainder is over half: 100 seconds is 1.67 minutes, so "2m"; 5400
     * seconds is exactly 1.5 hours, so "1h".
     */
    public String formatTimeSince(long created) {

        String s1 = "", s2 = "";
        int[] times = {31536000, 2592000, 604800, 86400, 3600, 60};
        // Months and minutes share the suffix "m".
        String[] names = {"y", "m", "w", "d", "h", "m"};
        long t_now = System.currentTimeMillis()/1000;
        long difference = t_now - created;
        // A future timestamp is treated as zero seconds ago.
        if (difference < 0) difference = 0;
        int time_value = 0;
        int t_index = 0;
        int r;
        for (r = 0; r < times.length; r++){
            t_index = r;
            long div = times[r];
            double _rem = (double)difference/(double)div;
            time_value = (int)Math.floor(_rem);
            // If no unit gives a non-zero count, as for anything under 60 seconds, the loop ends
            // on minutes with value 0 and the result is "0m".
            if (time_value != 0) {
                double r1 = _rem - Math.floor(_rem);
                if (r1 > 0.5) time_value++;
                break;
            }
        }

        s1 = time_value+"";
        s2 = names[t_index];

        return s1+s2;
    }
}
