/*
 * Builds the rows of a member list: sentinel names pick fixed message layouts, while other members
 * get their name and a rounded placeholder avatar that is swapped out once their avatar image
 * loads. getView records each row's ImageView under its avatar request URL and starts an
 * AsyncImageLoader with this adapter as requester; imageLoaded posts the result to a handler,
 * whose runnable scales and rounds the image, sets it on the stored view and drops the URL from
 * the map. Every rounded bitmap made here is kept in a list so clear can recycle them all.
 */
package com.valrenia.outfrontfree.view.explore;

import android.app.Activity;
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
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class MemberAdapter extends ArrayAdapter<Member> implements AsyncImageLoaderRequester
{
	/**
	 * Avatar size in pixels, set in getView from 50 scaled units before any image load starts, and
	 * reused when loaded images are drawn.
	 */
	int avatar_width;
	int avatar_height;
	/**
	 * Every rounded bitmap created here, the placeholder included, recycled together in clear.
	 */
	ArrayList<Bitmap> bitmaps;
	/**
	 * Rows waiting for an avatar, keyed by request URL; an entry is removed once its image is
	 * drawn.
	 */
	HashMap<String, ImageView> avatar_image_views;
	final Handler imageLoadHandler = new Handler();
	Activity activity;
	/**
	 * Anti-aliased, filtering paint used when scaling images down or up to the avatar size.
	 */
	Paint p;
	Bitmap placeholder;
	
	public MemberAdapter(Context context, int layout, ArrayList<Member> like_list, IOutFrontBackgroundService outfrontBackgroundService)
	{
		super(context, layout, like_list);
		
		activity = (Activity)context;
				
		bitmaps = new ArrayList<Bitmap>();
		avatar_image_views = new HashMap<String, ImageView>();		
		
		p = new Paint();
		p.setAntiAlias(true);
        p.setFilterBitmap(true);		
	} 
    
	public View getView(int position, View convertView, ViewGroup parent)
	{				
		LayoutInflater inflater = activity.getLayoutInflater();		
		
		Member m = getItem(position);
		
		// Sentinel names stand for message rows and get their own layouts, with no avatar or name.
		if(m.name.equals("__error_followers"))
		{
			convertView = inflater.inflate(R.layout.events_followers_error, parent, false);
			return convertView;
		}
		else if(m.name.equals("__error_attendees"))
		{
			convertView = inflater.inflate(R.layout.events_attendees_error, parent, false);
			return convertView;
		}
		else if(m.name.equals("__no_likes"))
		{
			convertView = inflater.inflate(R.layout.likes_none, parent, false);
			return convertView;
		}
		
		// A new row is inflated on every call and convertView is never reused; the rounded
		// placeholder bitmap is built once and shared by all rows.
		convertView = inflater.inflate(R.layout.member_list_item, parent, false);		
		
		avatar_width = Util.getScaledPixels(50, activity);
		avatar_height = Util.getScaledPixels(50, activity);
		
		// The placeholder is rebuilt when missing or recycled by clear: avatar_temp is drawn
		// scaled into the avatar size, its corners rounded with a radius of 4 scaled units, and
		// both unrounded bitmaps recycled.
		if(placeholder==null || placeholder.isRecycled())
		{
		Bitmap extra = Bitmap.createBitmap(avatar_width, avatar_height, Bitmap.Config.ARGB_8888); 
		extra.setDensity(Bitmap.DENSITY_NONE);
		Canvas c_extra = new Canvas(extra);   
		Bitmap pic = BitmapFactory.decodeResource(activity.getResources(),R.drawable.avatar_temp);
        c_extra.drawBitmap(pic, null, new RectF(0,0,avatar_width,avatar_height), p);    
	    Bitmap rounded = Util.getRoundedCornerBitmap(extra, Util.getScaledPixels(4, activity));	
	    rounded.setDensity(Bitmap.DENSITY_NONE);
	    placeholder = rounded;
        bitmaps.add(rounded);
        pic.recycle();    
        extra.recycle();
		}
        
		ImageView avatar = (ImageView)convertView.findViewById(R.id.avatar);               
        avatar.setBackgroundDrawable(new BitmapDrawable(placeholder));    
        
        // The member id is appended so the key differs per member; for member 42 the URL ends in
        // "?member=_id42". Two rows with the same URL share one map entry, so only the latest
        // ImageView is kept.
        String url = m.avatar_url+"?member=_id"+m.member_id;

        avatar_image_views.put(url, avatar);
        new AsyncImageLoader(this, url);	        
           
        TextView name = (TextView)convertView.findViewById(R.id.name);
        name.setText(m.name);            

        return convertView; 
	}

	public void imageLoaded(String url, Bitmap bm)
	{
		// A null bitmap counts as a failure, and imageLoadFailed takes no action.
		if(bm==null) imageLoadFailed(url);
		else
		{
			ImageLoadedHandler ilh = new ImageLoadedHandler(url, bm);
			// Posting moves the view changes onto the thread that created the adapter.
			imageLoadHandler.post(ilh);
		}
	}

	public void imageLoadFailed(String url)
	{

	}
	
	class ImageLoadedHandler implements Runnable
	{		
		private Bitmap bm;
		private String url;
		
		public ImageLoadedHandler(String u, Bitmap b)
		{
			url = u;
			bm = b;
		}
		
		public void run() 
		{
			ImageView avatar = avatar_image_views.get(url);
			// A null view means this URL was already served or is not in the map, so only the
			// loaded bitmap is released.
			if(avatar!=null)
			{				
				Bitmap extra = Bitmap.createBitmap(avatar_width, avatar_height, Bitmap.Config.ARGB_8888); 
				extra.setDensity(Bitmap.DENSITY_NONE);
				
				Canvas c_extra = new Canvas(extra);   
				c_extra.drawBitmap(bm, null, new RectF(0,0,avatar_width,avatar_height), p); 						
			    Bitmap rounded = Util.getRoundedCornerBitmap(extra, Util.getScaledPixels(4, activity));
			    rounded.setDensity(Bitmap.DENSITY_NONE);
			    
				avatar.setBackgroundDrawable(new BitmapDrawable(rounded));  	
				avatar.invalidate();
				// The rounded copy stays in bitmaps for clear; the intermediate extra is no longer
				// needed once it has been rounded.
				bitmaps.add(rounded);
			    extra.recycle();
			    avatar_image_views.remove(url); 	
			}
			
			// The loaded bitmap is recycled in both branches, so nothing may use it after this
			// runnable.
			bm.recycle();
		}
	}

	//we need to free up the space from all the bitmaps we've created
	public void clear()
	{
		// super.clear empties the backing list, which the activity also holds, then each tracked
		// bitmap is recycled; the placeholder is among them, so getView rebuilds it on next use.
		super.clear();
		Bitmap bm;
		for(int i=0;i<bitmaps.size();i++)
		{
			bm = bitmaps.get(i);
			bm.recycle();
		}
		bitmaps.clear();
		// Only a request to the runtime to collect garbage, with no guarantee of when it runs.
		System.gc();
	}
}
