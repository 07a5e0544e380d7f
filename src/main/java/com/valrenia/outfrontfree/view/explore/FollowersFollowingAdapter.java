/*
 * Builds rows for a list of Member items, where negative member ids mark special rows: -1 and -2
 * are loading rows that ask the Explore activity for more members, -5 and -6 show empty-list
 * layouts, and any other id shows an avatar and a name. Each member row shows a rounded
 * placeholder avatar at once and starts an AsyncImageLoader. imageLoaded posts the result to a
 * Handler, which finds the waiting ImageView by URL, draws the rounded avatar and drops that
 * entry. Every rounded bitmap goes into bitmaps so that clear can recycle them.
 */
package com.valrenia.outfrontfree.view.explore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.async_image_loader.AsyncImageLoader;
import com.valrenia.outfrontfree.model.async_image_loader.AsyncImageLoaderRequester;
import com.valrenia.outfrontfree.model.member.Member;
import com.valrenia.outfrontfree.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class FollowersFollowingAdapter extends ArrayAdapter<Member> implements AsyncImageLoaderRequester {

    Explore activity;
    /**
     * Set in getView; ImageLoadedHandler reads them to size loaded avatars.
     */
    int avatar_width, avatar_height;
    HashMap<String, ImageView> avatar_image_views;
    /**
     * Every rounded avatar, placeholder or loaded, kept so clear can recycle it.
     */
    ArrayList<Bitmap> bitmaps;
    Paint paint;

    public FollowersFollowingAdapter(Context context, int textViewResourceId, ArrayList<Member> members) {

        super(context, textViewResourceId, members);
        // The cast means the context must be an Explore activity.
        this.activity = (Explore) context;
        bitmaps = new ArrayList<Bitmap>();
        avatar_image_views = new HashMap<String, ImageView>();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }

    /**
     * convertView is ignored, so each time a member row is shown it decodes the placeholder again,
     * adds another bitmap and starts another load.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater mInflater = activity.getLayoutInflater();

        Member member = getItem(position);

        View view = null;

        if (member.member_id == -1) {
            // Loading placeholder: fetch the next followers
            view = mInflater.inflate(R.layout.activities_loading, parent, false);
            activity.loadFollowers();
        }
        else if (member.member_id == -2) {
            // Loading placeholder: fetch the next followed members
            view = mInflater.inflate(R.layout.activities_loading, parent, false);
            activity.loadFollowing();
        }
        else if (member.member_id == -5) {
            // -5 and -6 show the empty-followers and empty-following layouts.
            view = mInflater.inflate(R.layout.followers_none, parent, false);
        }
        else if (member.member_id == -6) {
            view = mInflater.inflate(R.layout.following_none, parent, false);
        }
        else {
            view = mInflater.inflate(R.layout.member_list_item, parent, false);

            avatar_width = Util.getScaledPixels(50, activity);
            avatar_height = avatar_width;

            Bitmap bm = Bitmap.createBitmap(avatar_width, avatar_height, Bitmap.Config.ARGB_8888);
            bm.setDensity(Bitmap.DENSITY_NONE);
            Canvas canvas = new Canvas(bm);
            // Decoded fresh for each row and recycled below, together with the unrounded square,
            // once the rounded copy exists.
            Bitmap image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_temp);
            canvas.drawBitmap(image, null, new RectF(0, 0, avatar_width, avatar_height), paint);
            int corner_size = Util.getScaledPixels(4, activity);
            Bitmap rounded = Util.getRoundedCornerBitmap(bm, corner_size);
            rounded.setDensity(Bitmap.DENSITY_NONE);

            ImageView avatar = (ImageView)view.findViewById(R.id.avatar);
            avatar.setBackgroundDrawable(new BitmapDrawable(rounded));
            bitmaps.add(rounded);
            image.recycle();
            bm.recycle();

            // The same string is the load URL and the map key; for example an avatar_url of "a"
            // and id 42 give "a?member=_id42". A second row for the same member replaces the first
            // row's ImageView in the map.
            String url = member.avatar_url+"?member=_id"+member.member_id;
            avatar_image_views.put(url,avatar);
            new AsyncImageLoader(this,url);

            TextView name = (TextView)view.findViewById(R.id.name);
            name.setText(member.name);
        }
        return view;
    }

    public void imageLoadFailed(String requester) {

    }

    public void imageLoaded(String requester, Bitmap bm) {

        // A null bitmap goes to imageLoadFailed, which does nothing, so the placeholder stays.
        if (bm == null) imageLoadFailed(requester);
        else {
            ImageLoadedHandler imageLoadedHandler = new ImageLoadedHandler(requester,bm);
            imageLoadHandler.post(imageLoadedHandler);
        }
    }

    /**
     * Created with the adapter, so posted Runnables run on the looper of the thread that built it.
     */
    final Handler imageLoadHandler = new Handler();

    class ImageLoadedHandler implements Runnable {

        private String url;
        private Bitmap bm;

        public ImageLoadedHandler(String url, Bitmap bm) {
            this.url = url;
            this.bm = bm;
        }

        public void run() {

            ImageView imageView = avatar_image_views.get(url);
            // No view is waiting if this URL was already served, so a repeat result is only
            // recycled.
            if (imageView != null) {

                Bitmap roundedCornerBitmap = Bitmap.createBitmap(avatar_width, avatar_height, Bitmap.Config.ARGB_8888);
                roundedCornerBitmap.setDensity(Bitmap.DENSITY_NONE);

                Canvas canvas = new Canvas(roundedCornerBitmap);
                canvas.drawBitmap(bm, null, new RectF(0, 0, avatar_width, avatar_height), paint);

                int corner_size = Util.getScaledPixels(4, activity);

                Bitmap rounded = Util.getRoundedCornerBitmap(roundedCornerBitmap, corner_size);
                rounded.setDensity(Bitmap.DENSITY_NONE);

                imageView.setBackgroundDrawable(new BitmapDrawable(rounded));
                imageView.invalidate();

                bitmaps.add(rounded);
                roundedCornerBitmap.recycle();

                // Removed so a later result for the same URL is ignored unless getView registers
                // the view again.
                avatar_image_views.remove(url);
            }
            // The loader's bitmap is recycled in every case, since only the rounded copy is kept.
            bm.recycle();
        }
    }

    /**
     * Empties the items, then recycles every tracked avatar bitmap; avatar_image_views is left as
     * it is.
     */
    public void clear() {
        super.clear();
        for (int i=0;i<bitmaps.size();i++) {
            Bitmap bm = bitmaps.get(i);
            bm.recycle();
        }
        bitmaps.clear();
        System.gc();
    }
}
