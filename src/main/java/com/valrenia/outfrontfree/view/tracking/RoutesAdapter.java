package com.valrenia.outfrontfree.view.tracking;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.MMTLocation;
import com.valrenia.outfrontfree.model.async_image_loader.AsyncImageLoader;
import com.valrenia.outfrontfree.model.async_image_loader.AsyncImageLoaderRequester;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

// Code to show routes
public class RoutesAdapter extends ArrayAdapter<MMTActivity> implements AsyncImageLoaderRequester, APIRequester {

    /**
     * These dimensions are set in getView and read later by ImageLoadedHandler and activityLoaded,
     * so they always hold the values from the last route row built.
     */
    int avatar_width, avatar_height, map_width, map_height;

    HashMap<String, ImageView> imageViews;
    HashMap<MMTActivity, ImageView> maps;
    HashMap<MMTActivity, ProgressBar> progressBarsByActivity;
    HashMap<String, ProgressBar> progressBarsByURL;
    /**
     * Built row views are kept by position and returned directly, bypassing convertView.
     * Placeholder rows are never stored here.
     */
    HashMap<Integer, View> views;

    ArrayList<Bitmap> bitmaps;

    Paint paint;
    ArrayList<MMTActivity> loadQueue;
    boolean loading;

    // Keep a record of who called, so can get updated easily.
    Routes activity;
    ViewGroup parentView;

    MMTActivity current;

    // Register to OutFront background service.
    private boolean outfrontBackgroundServiceBound = false;
    private IOutFrontBackgroundService outfrontBackgroundService;

    // Receiver for calls to the API.
    APIRequestReturnedReceiver apiRequestReturnedReceiver;

    /**
     * Static counter appended as "?count=" to each avatar image URL, so two rows showing the same
     * avatar get separate keys in imageViews and neither overwrites the other's ImageView.
     */
    private static int avatar_count;

    public RoutesAdapter(Routes activity, int resource, ArrayList<MMTActivity> data, boolean isGarmin) {
        super(activity, resource, data);

        this.activity = activity;

        imageViews = new HashMap<String, ImageView>();
        maps = new HashMap<MMTActivity, ImageView>();
        progressBarsByActivity = new HashMap<MMTActivity, ProgressBar>();
        progressBarsByURL = new HashMap<String, ProgressBar>();

        bitmaps = new ArrayList<Bitmap>();
        views = new HashMap<Integer, View>();
        loadQueue = new ArrayList<MMTActivity>();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        loading = false;

        // Bind to background services.
        bind();
    }

    // Bind to the background service
    public void bind() {

        // Bind to background service.
        Intent backgroundServiceIntent = new Intent(activity, OutFrontBackgroundService.class);
        activity.bindService(backgroundServiceIntent, outfrontBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
        // The flag is set as soon as the bind is requested, before onServiceConnected runs.
        outfrontBackgroundServiceBound = true;

        // Register for broadcast messages.
        apiRequestReturnedReceiver = new APIRequestReturnedReceiver();
        apiRequestReturnedReceiver.registerRequester(this);

        IntentFilter apicallreturnedFilter = new IntentFilter();
        apicallreturnedFilter.addAction("com.valrenia.outfrontfree.apicall.returned");
        apicallreturnedFilter.addAction("com.valrenia.outfrontfree.apicall.failed");

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            activity.registerReceiver(apiRequestReturnedReceiver, apicallreturnedFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            activity.registerReceiver(apiRequestReturnedReceiver, apicallreturnedFilter);
    }

    // Release bindings to the background service
    public void unbind() {

        // Unbind to background service.
        if (outfrontBackgroundServiceBound) {
            activity.unbindService(outfrontBackgroundServiceConnection);
            outfrontBackgroundServiceBound = false;
        }

        // Unregister requester.
        apiRequestReturnedReceiver.unregisterRequester(this);

        // Tidy up the receiver
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered. Swallowing it lets unbind run more than once.
            activity.unregisterReceiver(apiRequestReturnedReceiver);
        } catch (Exception ex) {
        }
    }

    // Binder connecting
    private ServiceConnection outfrontBackgroundServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            outfrontBackgroundService = IOutFrontBackgroundService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            outfrontBackgroundService = null;
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = null;

        // Keep the parentview handy so we can invalidate it (force redraw)
        // whenever needed.
        parentView = parent;

        LayoutInflater inflater = activity.getLayoutInflater();

        MMTActivity route = getItem(position);

        // Deal with special items.
        if (route.type.equals("__loading")) {
            v = inflater.inflate(R.layout.activities_loading, parent, false);

            // Load the activities.
            activity.loadRoutes();

        } else if (route.type.equals("__none")) {
            v = inflater.inflate(R.layout.activities_none, parent, false);

        } else if (route.type.equals("__more")) {
            v = inflater.inflate(R.layout.activities_more, parent, false);

        } else {

            // If the view already exists, simply return it.
            if (views.get(position) != null)
                return views.get(position);

            v = inflater.inflate(R.layout.route, parent, false);
            v.setTag(route);
            // Store this view in case it gets called again (invalidated).
            views.put(position, v);

            // Start with the default avatar.
            avatar_width = Util.getScaledPixels(36, activity);
            avatar_height = avatar_width;
            Bitmap avatarBitmap = Bitmap.createBitmap(avatar_width, avatar_height, Bitmap.Config.ARGB_8888);
            avatarBitmap.setDensity(Bitmap.DENSITY_NONE);

            Canvas canvas = new Canvas(avatarBitmap);
            Bitmap defaultAvatar = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.avatar_temp);
            canvas.drawBitmap(defaultAvatar, null, new RectF(0, 0, avatar_width, avatar_height), paint);
            // The decoded resource is only needed for this draw. The rounded copy is kept in
            // bitmaps so clear can recycle it.
            defaultAvatar.recycle();
            Bitmap rounded_avatarBitmap = Util.getRoundedCornerBitmap(avatarBitmap,
                    Util.getScaledPixels(4, activity));
            avatarBitmap.recycle();
            rounded_avatarBitmap.setDensity(Bitmap.DENSITY_NONE);

            ImageView avatar = (ImageView) v.findViewById(R.id.avatar);
            avatar.setBackgroundDrawable(new BitmapDrawable(rounded_avatarBitmap));
            bitmaps.add(rounded_avatarBitmap);

            // Now, try to load the avatar from the API.
            String url = Util.getAPIURL("https://www.routes-service.example/api2/getAvatar") + "?member_id="
                    + route.author_id + "&position=" + position;
            imageViews.put(url, avatar);

            // Add this call to the service.
            try {
                outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, null,
                        null, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Load the basic text details into the route view.
            TextView author = (TextView) v.findViewById(R.id.author);
            author.setText(route.author);

            // Skip the area section if we have no area details.
            if (route.start_area == null || route.start_area.equals("Unknown")
                    || route.start_area.equals("")) {
                LinearLayout where = (LinearLayout) v.findViewById(R.id.where);
                where.setVisibility(View.GONE);

            } else {
                TextView area = (TextView) v.findViewById(R.id.area);
                TextView country = (TextView) v.findViewById(R.id.country);
                area.setText(route.start_area);
                country.setText(route.start_country);

            }

            String identifier = Util.getDistanceIdentifier(activity);
            double conversionFactor = Util.getConversionFactor(activity);
            TextView distance = (TextView) v.findViewById(R.id.distance);
            double convertedDistance = route.distance * conversionFactor;
            String distanceStr = "";

            // 3.456 shows with two decimals, 45.67 with one, and 123.9 as 123 because the int cast
            // truncates.
            if (convertedDistance < 10)
                distanceStr = Util.round(convertedDistance, 2) + identifier;
            else if (convertedDistance < 100)
                distanceStr = Util.round(convertedDistance, 1) + identifier;
            else
                distanceStr = (int) (convertedDistance) + identifier;
            distance.setText(distanceStr);

            // Schedule loading of map.
            ImageView map = (ImageView) v.findViewById(R.id.map);
            ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.map_loading);

            maps.put(route, map);
            progressBarsByActivity.put(route, progressBar);

            // Determine the map size to retrieve.
            map_width = activity.getResources().getDisplayMetrics().widthPixels;
            map_height = Util.getScaledPixels(191, activity);

            // Set the map's dimensions.
            map.getLayoutParams().width = map_width;
            map.getLayoutParams().height = map_height;

            // Queue it up for loading.
            loadQueue.add(route);
            // Only one load chain runs at a time. A non-downloaded route makes activityLoaded call
            // load again, so the whole queue drains in one pass; a downloaded route leaves loading
            // true until activityLoaded runs for it.
            if (!loading) {
                load();
            }
        }

        return v;
    }

    public void load() {

        loading = true;

        if (loadQueue.size() == 0) {
            loading = false;
            return;

        } else {
            // current stays at the head of the queue, and activityLoaded always removes index 0,
            // so it has to be called for the head item before anything else is queued ahead of it.
            current = loadQueue.get(0);

            // If downloaded, load its locations first, otherwise request
            // the map directly.
            if (current.downloaded) {

                activity.loadActivity(current);

            } else
                activityLoaded(current);
        }
    }

    // Force any view of the selected route to reload.
    public void invalidateRow(MMTActivity route) {
        for (Integer key : views.keySet()) {
            View v = views.get(key);
            if (v.getTag() == route) {
                // The break is needed: carrying on through keySet after remove would throw
                // ConcurrentModificationException. Only the first view tagged with this route,
                // compared by identity, is dropped.
                views.remove(key);
                break;
            }
        }
    }

    // Force all route views to reload.
    public void invalidateRows() {
        views.clear();
    }

    @Override
    public void imageLoaded(String url, Bitmap bitmap) {

        // A null bitmap counts as a failure. That does nothing, so the default avatar or an empty
        // map stays in place.
        if (bitmap == null) {
            imageLoadFailed(url);
        } else {
            // Image has loaded, but only perform on UI thread.
            ImageLoadedHandler imageLoadedHandler = new ImageLoadedHandler(url, bitmap);
            // The Handler was created without a Looper argument, so the post runs on the thread
            // that built the adapter.
            imageLoadHandler.post(imageLoadedHandler);
        }
    }

    @Override
    public void imageLoadFailed(String url) {
    }

    // Object to handle updating image on UI thread.
    final Handler imageLoadHandler = new Handler();

    class ImageLoadedHandler implements Runnable {

        private String url;
        private Bitmap image;

        public ImageLoadedHandler(String url, Bitmap image) {
            this.url = url;
            this.image = image;
        }

        @Override
        public void run() {

            // Convert the url into ImageView.
            ImageView imageView = imageViews.get(url);

            // It is still valid!
            if (imageView != null) {

                // Deal with avatars and maps differently
                if (url.contains("/avatars/")) {
                    // Place the image in a new bitmap - easier to make it round cornered.
                    Bitmap avatarBitmap = Bitmap.createBitmap(avatar_width, avatar_height, Bitmap.Config.ARGB_8888);
                    avatarBitmap.setDensity(Bitmap.DENSITY_NONE);
                    Canvas canvas = new Canvas(avatarBitmap);

                    // Draw avatar.
                    canvas.drawBitmap(image, null, new RectF(0, 0, avatar_width, avatar_height), paint);
                    Bitmap rounded_avatarBitmap = Util.getRoundedCornerBitmap(avatarBitmap,
                            Util.getScaledPixels(4, activity));
                    avatarBitmap.recycle();

                    rounded_avatarBitmap.setDensity(Bitmap.DENSITY_NONE);
                    imageView.setBackgroundDrawable(new BitmapDrawable(rounded_avatarBitmap));
                    parentView.invalidate();
                    bitmaps.add(rounded_avatarBitmap);

                } else {

                    // Scale the map into a new bitmap of the map's size.
                    Bitmap mapBitmap = Bitmap.createBitmap(map_width, map_height, Bitmap.Config.ARGB_8888);
                    mapBitmap.setDensity(Bitmap.DENSITY_NONE);
                    Canvas canvas = new Canvas(mapBitmap);

                    // Draw map to this canvas.
                    canvas.drawBitmap(image, null, new RectF(0, 0, map_width, map_height), paint);

                    // Stop progress bar.
                    ProgressBar progressBar = progressBarsByURL.get(url);
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    progressBarsByURL.remove(url);

                    imageView.setBackgroundDrawable(new BitmapDrawable(mapBitmap));
                    imageView.invalidate();
                    bitmaps.add(mapBitmap);
                }
            }

            // Don't keep listening for imageviews we don't know about.
            imageViews.remove(url);

            // Remove larger bitmap from memory
            image.recycle();

        }
    }

    // Define what to do when a call has returned
    @Override
    public void callReturned(String url, String returnArgument) {

        // Retrieve the reply to the call.
        String jsonReturn = "";

        try {
            // If the reply can't be fetched, the call is dropped and nothing is updated.
            jsonReturn = outfrontBackgroundService.getAPIRequestReply(returnArgument);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // What type of call was this
        if (url.startsWith(Util.getAPIURL("https://www.routes-service.example/api2/getAvatar"))) {
            GetAvatarReturnedProcess getAvatarReturnedProcess = new GetAvatarReturnedProcess(url, jsonReturn, this);
            getAvatarReturnedHandler.post(getAvatarReturnedProcess);

        } else if (url.startsWith(Util.getAPIURL("https://www.routes-service.example/api2/getMapURL"))) {
            GetMapURLReturnedProcess getMapURLReturnedProcess = new GetMapURLReturnedProcess(url, jsonReturn, this);
            getMapURLReturnedHandler.post(getMapURLReturnedProcess);
        }
    }

    // Define what to do when a call to the API has failed.
    @Override
    public void callFailed(String url) {
        // What type of call was this
        if (url.equals(Util.getAPIURL("https://www.routes-service.example/api2/getAvatar"))) {
            // Do nothing, we use the default image.
        }
    }

    // Define the unauthorised callback - unused.
    @Override
    public void callUnauthorised(String url) {
    }

    class GetAvatarReturnedProcess implements Runnable {

        private String url;
        private String jsonReturn;
        RoutesAdapter adapter;

        public GetAvatarReturnedProcess(String url, String jsonReturn,
                                        RoutesAdapter adapter) {
            this.url = url;
            this.jsonReturn = jsonReturn;
            this.adapter = adapter;
        }

        @Override
        public void run() {

            // If we managed to download an icon of the user, go
            // load it.
            ImageView imageView = imageViews.get(url);

            if (imageView != null) {
                imageViews.remove(url);
                // The reply is used as the avatar image URL. The ImageView is re-keyed from the
                // API URL to that image URL so ImageLoadedHandler can find it.
                imageViews.put(jsonReturn + "?count=" + avatar_count, imageView);
                new AsyncImageLoader(adapter, jsonReturn + "?count=" + avatar_count);
                avatar_count++;
            }

            // Mark this image as no longer requiring updating.
            imageViews.remove(url);
        }
    }

    // Object to handle updating avatar on UI thread.
    final Handler getAvatarReturnedHandler = new Handler();

    class GetMapURLReturnedProcess implements Runnable {

        private String url;
        private String jsonReturn;
        RoutesAdapter adapter;

        public GetMapURLReturnedProcess(String url, String jsonReturn,
                                        RoutesAdapter adapter) {
            this.url = url;
            this.jsonReturn = jsonReturn;
            this.adapter = adapter;
        }

        @Override
        public void run() {

            // Load this map into the imageview.
            ImageView imageView = imageViews.get(url);

            if (imageView != null) {
                imageViews.remove(url);
                imageViews.put(jsonReturn, imageView);

                // Update progress bar.
                ProgressBar progressBar = progressBarsByURL.get(url);
                progressBarsByURL.remove(url);
                // The progress bar moves to the new key together with the ImageView, so
                // ImageLoadedHandler can hide it once the map arrives.
                progressBarsByURL.put(jsonReturn, progressBar);

                new AsyncImageLoader(adapter, jsonReturn);
            }

            // Mark this map as no longer requiring updating.
            imageViews.remove(url);
        }
    }

    // Object to handle updating map on UI thread.
    final Handler getMapURLReturnedHandler = new Handler();

    // Format the time since title according to time ago.
    public String formatTimeSince(long date) {
        // Units go from largest to smallest, and "m" stands for both 30-day months and minutes.
        // For example, a diff of 90000 seconds gives "1d"; anything under 60 seconds falls through
        // to "0m".
        int[] sec = {31536000, 2592000, 604800, 86400, 3600, 60};
        String[] words = {"y", "m", "w", "d", "h", "m"};

        // Calc the time difference in seconds
        long last = System.currentTimeMillis() / 1000L;
        // date is in seconds since the epoch, matching last.
        double diff = (double) last - date;

        // Clamp future dates to zero.
        if (diff < 0) diff = 0;

        // Go through time periods
        String buffer = "";
        int count = 0;
        for (int a = 0; a < sec.length; a++) {
            int step = sec[a];
            buffer = words[a];
            count = (int) Math.floor(diff / (double) step);
            if (count != 0)
                break;
        }

        // Make the return string.
        String report = count + buffer;
        return report;
    }

    @Override
    public void clear() {

        // All held bitmaps are recycled here. views must be cleared too, because their drawables
        // point at those recycled bitmaps.
        super.clear();

        for (int a = 0; a < bitmaps.size(); a++)
            bitmaps.get(a).recycle();
        bitmaps.clear();
        views.clear();
        imageViews.clear();
        maps.clear();
        progressBarsByActivity.clear();
        progressBarsByURL.clear();

        System.gc();
    }

    public void activityLoaded(MMTActivity a) {

        String url;

        if (a.downloaded) {

            // This is a local db activity, so just load up points and send them in request.
            int interval = (int) Math.floor(a.locations.size() / 125);
            if (interval == 0) interval = 1;
            String points = "";
            for (int b = 0; b < a.locations.size(); b += interval) {
                MMTLocation p = a.locations.get(b);
                points += Util.round(p.lat, 4) + "," + Util.round(p.lng, 4) + ",";
            }
            // Strips the trailing comma. An empty list leaves the points empty.
            String the_points = points.length() > 0 ? points.substring(0, points.length() - 1) : "";
            url = Util.getAPIURL("https://www.routes-service.example/api2/getMapURL") + "?width=" + map_width + "&height="
                    + map_height + "&points=" + the_points;

        } else {
            // Otherwise just send the activity ID over the API.
            url = Util.getAPIURL("https://www.routes-service.example/api2/getMapURL") + "?width=" + map_width + "&height="
                    + map_height + "&activity_id=" + a.activity_id;
        }

        ImageView map = maps.get(a);
        ProgressBar progress = progressBarsByActivity.get(a);

        // The map view and progress bar are registered under the request URL so the reply can find
        // them.
        imageViews.put(url, map);
        progressBarsByURL.put(url, progress);

        try {
            outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, null,
                    null, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Remove this item from loading queue.
        loadQueue.remove(0);

        // Do the next item.
        load();
    }

    // Global parameter to identify what was asked.
    @Override
    public String getAPIRequestId() {
        // Every request from this adapter carries the same id, so the id identifies the adapter
        // rather than a single call.
        return toString();
    }
}
