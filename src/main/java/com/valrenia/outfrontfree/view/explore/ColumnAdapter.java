/*
 * Builds list rows for Column items, with the layout chosen by the column's type: a loading row,
 * an error row, fixed rows for the user's own activities and for saved routes, and icon-plus-name
 * rows for every other type. Icons are drawn into square bitmaps 50 scaled pixels wide, rounded
 * with 4-pixel corners and cached by a key string. Inflated own-activities and general rows are
 * cached by position. Avatars arrive later: an API call through the background service returns the
 * own avatar's image URL, AsyncImageLoader fetches images, and both replies are posted to Handlers
 * that find the waiting ImageView in avatarImageViews. The constructor registers the broadcast
 * receiver, unRegister detaches it, and clear recycles the cached bitmaps.
 */
package com.valrenia.outfrontfree.view.explore;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.async_image_loader.AsyncImageLoader;
import com.valrenia.outfrontfree.model.async_image_loader.AsyncImageLoaderRequester;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class ColumnAdapter extends ArrayAdapter<Column>  implements AsyncImageLoaderRequester, APIRequester {

    Context context;

    /**
     * Maps a request key to the ImageView waiting for an avatar; the key is the getAvatar API URL
     * for the own row, or an image URL for user columns and after an API reply has been rekeyed.
     */
    HashMap<String, ImageView> avatarImageViews;
    private IOutFrontBackgroundService outfrontBackgroundService;
    APIRequestReturnedReceiver apiRequestReturnedReceiver;
    /**
     * Loaded avatars keyed by image URL, so getView draws them directly instead of the placeholder
     * and starting another load.
     */
    HashMap<String, Bitmap> avatarBitmaps;
    Explore activity;
    /**
     * Set in getView before any icon is drawn; ImageLoadedHandler reads it to size loaded avatars.
     */
    int iconSize;
    Paint paint;

    /**
     * Both Handlers are created with the adapter, so posted updates run on the looper of the
     * thread that built it.
     */
    final Handler imageLoadHandler = new Handler();
    final Handler getAvatarReturnedHandler = new Handler();

    /**
     * Last parent passed to getView, invalidated when an avatar arrives.
     */
    ViewGroup parent;

    /**
     * Cached inflated rows: the own-activities row is keyed by its position and general columns by
     * position plus 2.
     */
    HashMap<Integer, View> views;
    HashMap<String, Bitmap> icons;

    /**
     * Own-activities placeholder and routes icon, each drawn once on first use and then reused for
     * every later row.
     */
    Bitmap my_activities_temp_avatar;
    Bitmap routes;

    public ColumnAdapter(Context context, int textViewResourceId, ArrayList<Column> columns, IOutFrontBackgroundService outfrontBackgroundService) {

        super(context, textViewResourceId, columns);

        this.context = context;
        this.outfrontBackgroundService = outfrontBackgroundService;

        apiRequestReturnedReceiver = new APIRequestReturnedReceiver(getClass());
        // The cast means the context must be an Explore activity, or construction throws
        // ClassCastException.
        activity = (Explore) context;

        // Must follow the two lines above, because register uses both apiRequestReturnedReceiver
        // and activity.
        register();

        avatarImageViews = new HashMap<String, ImageView>();

        avatarBitmaps = new HashMap<String, Bitmap>();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        views = new HashMap<Integer, View>();
        icons = new HashMap<String, Bitmap>();
    }

    /**
     * convertView is ignored; a row is served from views when cached, otherwise inflated afresh.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        this.parent = parent;

        LayoutInflater mInflater = activity.getLayoutInflater();

        Column column = getItem(position);

        View view = null;

        if (column.type.equals("__loading")) {
            view = mInflater.inflate(R.layout.column_loading, parent, false);
            // Each time the loading row is shown it asks the activity for more columns.
            activity.loadColumns();
        }
        else if (column.type.equals("__error")) {
            view = mInflater.inflate(R.layout.wall_error, parent, false);
        }
        else if (column.type.equals("__my_activities")) {

            // A cached row is returned at once, so the avatar request and bitmap drawing below run
            // only the first time this position is built.
            if (views.get(position) != null) return views.get(position);

            view = mInflater.inflate(R.layout.history_column, parent, false);

            views.put(position, view);

            iconSize = Util.getScaledPixels(50,activity);
            ImageView icon = (ImageView)view.findViewById(R.id.icon);

            // Reads the package's default preferences file; member_id falls back to -1 when it is
            // absent.
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

            String url = Util.getAPIURL("https://www.tracker.example/api2/getAvatar")+"?member_id="+settings.getInt("member_id",-1);
            // The full URL, query included, is the key that GetAvatarReturnedProcess looks up when
            // the reply's requester comes back.
            avatarImageViews.put(url,icon);

            try {
                // The request carries this adapter's id, the same one getAPIRequestId returns, so
                // the receiver can route the reply here.
                outfrontBackgroundService.addAPIRequest(getAPIRequestId(),url,null,null, 1);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }

            if (my_activities_temp_avatar == null) {
                // The placeholder drawable is scaled into an iconSize square and then rounded; the
                // unrounded square is recycled and only the rounded copy is kept.
                Bitmap bm = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                bm.setDensity(Bitmap.DENSITY_NONE);
                Canvas canvas = new Canvas(bm);
                canvas.drawBitmap(((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.avatar_temp)).getBitmap(), null, new RectF(0, 0, iconSize, iconSize), paint);
                my_activities_temp_avatar = Util.getRoundedCornerBitmap(bm, Util.getScaledPixels(4, activity));
                bm.recycle();
            }
            icon.setBackgroundDrawable(new BitmapDrawable(my_activities_temp_avatar));

            TextView name = (TextView)view.findViewById(R.id.name);
            name.setText(getContext().getResources().getString(R.string.my_activities));

            TextView description = (TextView)view.findViewById(R.id.description);
            description.setText(getContext().getResources().getString(R.string.track_and_analyse_yo));
        }
        else if (column.type.equals("__routes")) {
            // The routes row is not stored in views, so it is inflated on every call, though its
            // icon bitmap is drawn only once.
            view = mInflater.inflate(R.layout.history_column, parent, false);

            iconSize = Util.getScaledPixels(50,activity);

            if (routes == null) {
                Bitmap bm = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                bm.setDensity(Bitmap.DENSITY_NONE);
                Canvas canvas = new Canvas(bm);
                canvas.drawColor(getContext().getResources().getColor(R.color.mmt_blue));
                canvas.drawBitmap(((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.saved)).getBitmap(), null, new RectF(0, 0, iconSize, iconSize), paint);
                routes = Util.getRoundedCornerBitmap(bm,Util.getScaledPixels(4,activity));
                bm.recycle();
            }

            ImageView icon = (ImageView)view.findViewById(R.id.icon);
            icon.setBackgroundDrawable(new BitmapDrawable(routes));

            TextView name = (TextView)view.findViewById(R.id.name);
            name.setText(getContext().getResources().getString(R.string.routes));

            TextView description = (TextView)view.findViewById(R.id.description);
            description.setText(getContext().getResources().getString(R.string.follow_routes_downlo));
        }
        else {
            // General columns use position plus 2 as their views key.
            if (views.get(position+2) != null) return views.get(position+2);

            view = mInflater.inflate(R.layout.column, parent, false);

            views.put(position+2,view);

            ImageView icon = (ImageView)view.findViewById(R.id.icon);
            TextView name = (TextView)view.findViewById(R.id.name);

            iconSize = Util.getScaledPixels(50,activity);

            // Builds the icon cache key; for example type "special" with no name and value
            // "nearby" gives "special/nearby", while a user column gives "user/" plus its name.
            String key = column.type;
            if (column.name != null) key+="/"+column.name;
            if (column.type.equals("activity") || column.type.equals("special")) key+="/"+column.value;

            Bitmap bm = icons.get(key);

            if (bm == null) {
                Bitmap iconBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                iconBitmap.setDensity(Bitmap.DENSITY_NONE);
                Canvas canvas = new Canvas(iconBitmap);

                // User columns and the special "mytracks" column show an avatar rather than a blue
                // square with a symbol.
                if (column.type.equals("user") || (column.type.equals("special") && column.value.equals("mytracks"))) {

                    Bitmap avatarBitmap = avatarBitmaps.get(column.avatar);
                    // If the avatar is not loaded yet, the placeholder is drawn and a load starts;
                    // the icon cached under key keeps the placeholder, and the loaded image
                    // reaches only the ImageView registered here.
                    if (avatarBitmap == null) {
                        avatarImageViews.put(column.avatar, icon);
                        avatarBitmap = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.avatar_temp)).getBitmap();
                        new AsyncImageLoader(this, column.avatar);
                    }
                    canvas.drawBitmap(avatarBitmap, null, new RectF(0, 0, iconSize, iconSize), paint);
                }
                else {
                    canvas.drawColor(getContext().getResources().getColor(R.color.mmt_blue));

                    Drawable drawable = null;

                    if (column.type.equals("special")) {
                        if (column.value.equals("home")) drawable = getContext().getResources().getDrawable(R.drawable.all);
                        else if (column.value.equals("favourite")) drawable = getContext().getResources().getDrawable(R.drawable.favourite);
                        else if (column.value.equals("all")) drawable = getContext().getResources().getDrawable(R.drawable.latest);
                        else if (column.value.equals("popular")) drawable = getContext().getResources().getDrawable(R.drawable.popular);
                        else if (column.value.equals("nearby")) drawable = getContext().getResources().getDrawable(R.drawable.nearby);
                    }
                    else if (column.type.equals("activity")) {
                        // Finds the activity icon by name: the value without underscores,
                        // lowercased, plus "130", so "MOUNTAIN_BIKE" looks up "mountainbike130";
                        // getIdentifier returns 0 when no such drawable exists, and getDrawable
                        // then throws.
                        int resource_id = activity.getResources().getIdentifier((column.value.replace("_","")).toLowerCase() + "130", "drawable", activity.getPackageName());
                        drawable = getContext().getResources().getDrawable(resource_id);
                    }
                    else if (column.type.equals("area")) {
                        drawable = getContext().getResources().getDrawable(R.drawable.place);
                    }
                    else if (column.type.equals("country")) {
                        drawable = getContext().getResources().getDrawable(R.drawable.country);
                    }
                    else if (column.type.equals("tag")) {
                        drawable = getContext().getResources().getDrawable(R.drawable.tag);
                    }
                    else if (column.type.equals("search")) {
                        drawable = getContext().getResources().getDrawable(R.drawable.search);
                    }

                    // A special value with no matching branch leaves drawable null, so the icon is
                    // just the rounded blue square.
                    if (drawable != null) {
                        canvas.drawBitmap(((BitmapDrawable)drawable).getBitmap(), null, new RectF(0, 0, iconSize, iconSize), paint);
                    }
                }
                // The rounded copy is cached under key, and the unrounded square it was drawn from
                // is recycled.
                bm = Util.getRoundedCornerBitmap(iconBitmap,Util.getScaledPixels(4,activity));
                icons.put(key,bm);
                iconBitmap.recycle();
            }

            icon.setBackgroundDrawable(new BitmapDrawable(bm));

            if (column.type.equals("user")) {
                name.setText(column.name);
            }
            else if (column.type.equals("special")) {
                if (column.value.equals("mytracks")) {
                    name.setText(getContext().getResources().getString(R.string.profile));
                }
                else if (column.value.equals("home")) {
                    name.setText(getContext().getResources().getString(R.string.activity_feed));
                }
                else if (column.value.equals("favourite")) {
                    name.setText(getContext().getResources().getString(R.string.favourites));
                }
                else if (column.value.equals("all")) {
                    name.setText(getContext().getResources().getString(R.string.latest));
                }
                else if (column.value.equals("popular")) {
                    name.setText(getContext().getResources().getString(R.string.popular));
                }
                else if (column.value.equals("nearby")) {
                    name.setText(getContext().getResources().getString(R.string.nearby));
                }
            }
            else if (column.type.equals("activity")) {
                // The activity label is looked up as a string resource named by the lowercased
                // value with its underscores kept, so "MOUNTAIN_BIKE" looks up "mountain_bike".
                int resource_id = activity.getResources().getIdentifier(column.value.toLowerCase(), "string", activity.getPackageName());
                name.setText(activity.getResources().getString(resource_id));
            }
            else if (column.type.equals("area")) {
                name.setText(column.value);
            }
            else if (column.type.equals("country")) {
                name.setText(column.value);
            }
            else if (column.type.equals("tag")) {
                name.setText(column.value);
            }
            else if (column.type.equals("search")) {
                name.setText(column.value);
            }
        }
        return view;
    }

    /**
     * Does nothing, so the placeholder icon stays.
     */
    public void imageLoadFailed(String requester) {

    }

    /**
     * Passes the result to imageLoadHandler, so the ImageView is changed on the adapter's thread
     * and not in the loader's callback.
     */
    public void imageLoaded(String requester, Bitmap bm) {

        ImageLoadedHandler imageLoadedHandler = new ImageLoadedHandler(requester,bm);
        imageLoadHandler.post(imageLoadedHandler);
    }

    /**
     * Scales the loaded avatar to iconSize, rounds it and sets it on the waiting ImageView; its
     * entry stays in avatarImageViews.
     */
    class ImageLoadedHandler implements Runnable {

        private String url;
        private Bitmap bm;

        public ImageLoadedHandler(String url, Bitmap bm) {
            this.url = url;
            this.bm = bm;
        }

        public void run() {

            ImageView imageView = avatarImageViews.get(url);
            // No ImageView is registered for this URL after clear or after an unmatched reply, and
            // the image is then dropped.
            if (imageView != null) {

                Bitmap roundedCornerBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                try {
                    roundedCornerBitmap.setDensity(Bitmap.DENSITY_NONE);
                    Canvas canvas = new Canvas(roundedCornerBitmap);
                    canvas.drawBitmap(bm, null, new RectF(0, 0, iconSize, iconSize), paint);

                    Bitmap rounded = Util.getRoundedCornerBitmap(roundedCornerBitmap, Util.getScaledPixels(4, activity));

                    imageView.setBackgroundDrawable(new BitmapDrawable(rounded));

                    parent.invalidate();

                    // Stored only after drawing succeeds; any exception in the block is swallowed
                    // and leaves the previous icon in place.
                    avatarBitmaps.put(url, bm);
                } catch (Exception e) {

                }
                // The unrounded square is recycled whether or not drawing succeeded.
                roundedCornerBitmap.recycle();
            }
        }
    }

    public void callFailed(String requester) {
        if (requester.equals(Util.getAPIURL("https://www.tracker.example/api2/getAvatar"))) {

        }
    }

    /**
     * Fetches the reply text from the background service by request id; if that throws, the reply
     * is dropped.
     */
    public void callReturned(String requester,String requestId) {

        String response = null;
        try {
            response = outfrontBackgroundService.getAPIRequestReply(requestId);
        }
        catch(Exception e) {
            e.printStackTrace();
            return;
        }

        // Matched by prefix, because the requester carries the member_id query after the base
        // getAvatar URL.
        if (requester.startsWith(Util.getAPIURL("https://www.tracker.example/api2/getAvatar"))) {
            GetAvatarReturnedProcess getAvatarReturnedProcess = new GetAvatarReturnedProcess(requester, response);
            getAvatarReturnedHandler.post(getAvatarReturnedProcess);
        }
    }

    /**
     * Treats the reply as the avatar image URL and moves the waiting ImageView from the API URL
     * key to that URL, so imageLoaded can find it, before starting the image load.
     */
    class GetAvatarReturnedProcess implements Runnable {

        private String response;
        private String requester;

        public GetAvatarReturnedProcess(String requester, String response) {
            this.response = response;
            this.requester = requester;
        }

        public void run() {
            ImageView imageView = avatarImageViews.get(requester);
            if (imageView != null) {
                avatarImageViews.remove(requester);
                avatarImageViews.put(response, imageView);
                new AsyncImageLoader(ColumnAdapter.this, response);
            }
            // Runs even when no view was found; in that case it has nothing left to remove.
            avatarImageViews.remove(requester);
        }
    }
    @Override
    public void callUnauthorised(String requester) {
    }
    @Override
    public String getAPIRequestId() {
        return this.toString();
    }

    /**
     * Registers this adapter with the receiver and the receiver with the activity for API returned
     * and failed broadcasts; from Android O on, the overload taking flags passes
     * RECEIVER_NOT_EXPORTED.
     */
    public void register() {
        apiRequestReturnedReceiver.registerRequester(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valrenia.outfrontfree.apicall.returned");
        filter.addAction("com.valrenia.outfrontfree.apicall.failed");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.registerReceiver(apiRequestReturnedReceiver, filter,Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            activity.registerReceiver(apiRequestReturnedReceiver,filter);
        }
    }

    /**
     * Exceptions from unregistering are ignored, so calling this when the receiver is not
     * registered does no harm.
     */
    public void unRegister() {
        apiRequestReturnedReceiver.unregisterRequester(this);
        try {
            context.unregisterReceiver(apiRequestReturnedReceiver);
        }
        catch(Exception e) {

        }
    }

    /**
     * Besides the items, this recycles every bitmap in avatarBitmaps and icons and empties the
     * view and pending-avatar maps; loads still in flight then find no ImageView and are dropped.
     * my_activities_temp_avatar and routes are kept.
     */
    public void clear() {
        super.clear();

        for (String key : avatarBitmaps.keySet()) {
            Bitmap bm = avatarBitmaps.get(key);
            bm.recycle();
        }
        avatarBitmaps.clear();

        for (String key : icons.keySet()) {
            Bitmap bm = icons.get(key);
            bm.recycle();
        }
        icons.clear();
        
        avatarImageViews.clear();
        views.clear();
        System.gc();
    }
}
