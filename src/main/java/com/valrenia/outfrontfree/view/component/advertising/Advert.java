package com.valrenia.outfrontfree.view.component.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.remotepage.RemotePage;
import com.valrenia.outfrontfree.view.upgrade.Upgrade;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.WeakHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Shows one advert image from the ad server. run() fetches it on a background thread, and
 * AdvertLoadedProcess puts the image on the view through AdvertLoadedHandler.
 */
public class Advert extends FrameLayout implements Runnable
{
	ImageView advert_image;
	Activity  activity;
	
	// URL to redirect to if advert is selected.
	private String url;
	private Thread   thread;
	
	
	
	// We preserve the ids so that we can track the click through rate 
	// on adverts.  If sid is -1 then an advert has not been loaded.
	private int sid = -1;
	private int aid;
	
	// This flag indicates if we are currently in the process of loading.
	boolean loading = false;
	
	/**
	 * The Handler is bound to the thread that builds this view, so work posted to it from run()
	 * runs on that thread, where views may be changed.
	 */
	final Handler AdvertLoadedHandler = new Handler(); 
	
	/**
	 * The map is static and keyed by image URL. Every Advert instance shares it, and it outlives
	 * any one panel.
	 */
	private static HashMap<String, BitmapDrawable> drawables;
	private static BitmapDrawable current_drawable;
	
	// The drawable each live panel shows, so flushDrawables leaves those bitmaps intact.
	private static final WeakHashMap<Advert, BitmapDrawable> shown_drawables = new WeakHashMap<Advert, BitmapDrawable>();
	
	/**
	 * Constructor.
	 * 
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public Advert(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Populate the drawables map if it's not already done.
		if (drawables == null){
			drawables = new HashMap<String, BitmapDrawable>();
		}

	}
	
	/**
	 * Initiated after inflation.
	 */
	@Override
	protected void onFinishInflate()
	{
	        super.onFinishInflate();
	        ((Activity)getContext()).getLayoutInflater().inflate(R.layout.advert, this);
	        
	        // Store a reference to the image view.
	        this.advert_image = (ImageView) this.findViewById(R.id.advert_image);
	        
	        // Put a placeholder image in while we wait for a new advert to load.
	        this.advert_image.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.mmt_ad_placeholder));
	        
	    }
	
	/**
	 * Flushes out any preloaded drawables.
	 */
	public void flushDrawables()
	{
		// Recycling frees the bitmap's pixels. Drawables shown by any panel are skipped because their
		// image views may still draw them. They are dropped from the map all the same.
		for (BitmapDrawable bd: drawables.values()){
			
			// Drawable is cached twice in the current_drawable and the hashmap.
			if (Advert.current_drawable != bd && !shown_drawables.containsValue(bd) && bd.getBitmap() != null){
				bd.getBitmap().recycle();
			}
		}
		
		// Clear the hashmap that maintains our preloaded images.
		drawables.clear();
	}
	
	/**
	 * Loads new content for this advert panel in the background.
	 * 
	 * @param activity Activity.
	 */
	public void refresh(Activity activity)
	{
		// If the advert panel is already in it's process of reloading
		// it should continue.
		if (this.loading)
			return;
		
		this.activity = activity;
		// This blocks a second fetch thread. It is cleared on the handler's thread once the fetch ends.
		this.loading = true;
		
		// Asynchronously handle the refresh.
		this.thread = new Thread(this);
		this.thread.start();
	}
	
	/**
	 * Called every time this view is touched.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only the finger-up acts. Returning true every time lets the view receive the whole
		// gesture, including that ACTION_UP.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			
			// Do not process this event if we have no content.
            if (this.sid == -1)
                return true;
            
            // We need to capture the case where the developer content
            // is routed to an upgrade page.
            if (this.url.equals("mmtpage://upgrade")) {           	
            	           		
            	// Upgrade to premium.
    			Intent intent = new Intent(activity, Upgrade.class);
    			activity.startActivity(intent);        
            	
            	return true;
            }         
            
            // Advertising driven to locations inside the application.
            if (this.url.startsWith("mmtremotepage://")) {
            	
                String title = url.split("/")[3].replaceAll("_", " ").replaceAll("-", " ");
                title = title.substring(0,1).toUpperCase() + title.substring(1);
                          	
            	String passed_path = "https://www.adserver.example/" + url.replace("mmtremotepage://", "");
            	
            	Intent intent = new Intent(activity, RemotePage.class);
    			intent.putExtra("__title", title);
            	intent.putExtra("__passed_path", passed_path);
            	activity.startActivity(intent);        
            	
            	return true;
            }            
            
            // Other targets go through the server link carrying sid and aid, so the click can be
            // counted before the redirect.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.adserver.example/advertising/link?sid=" + sid + "&aid=" + aid));  
        	activity.startActivity(intent);        	
		}
		
        return true;
	}
	
	/**
	 * Get an advert as a json object & details for the advert.
	 */
	public void run(){
		
		try
		{
		
			// Initial request of advertising.
			String url = "https://www.adserver.example/advertising/request?app=" + URLEncoder.encode("OutFront FREE Android","utf-8");
			
			// Applications version.
        	PackageInfo app_info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        	url +=  "&ver=" + URLEncoder.encode(app_info.versionName,"utf-8");
			
			// Device 
			url += "&dev=" + URLEncoder.encode(Build.MODEL,"utf-8");
			
			// OS version
			url += "&os=" + URLEncoder.encode(Build.VERSION.RELEASE,"utf-8");
			
			// Member id if available.
			SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
			int member_id = prefs.getInt("member_id", -1);
			// A stored value of -1 means no member, and mid is left out.
			if (member_id != -1)
			    url += "&mid=" + member_id;
			
			// Information from the application.
			OutFrontApp app = (OutFrontApp)activity.getApplication();
			
			// Activity information.
			String type = app.getLastActivityType();
			if (type != null){
				url += "&act=" + URLEncoder.encode(type, "utf-8");
			}
			
			// Latitude & longitude (each only if available).
			double latitude = app.getLastLatitude();
			double longitude = app.getLastLongitude();
			// -999 marks a missing coordinate. Each one is checked on its own, so a request can
			// carry one without the other.
			if (latitude != -999){
				url += "&lat=" + latitude;
			}
			if (longitude != -999){
				url += "&lng=" + longitude;
			}
	
			URL request = new URL(url);
		    HttpsURLConnection urlConnection = (HttpsURLConnection) request.openConnection();
		    urlConnection.setReadTimeout(15000);
		    urlConnection.setConnectTimeout(15000);
		    urlConnection.setDoInput(true);
		    urlConnection.setDoOutput(true);
		    urlConnection.setRequestMethod("GET");
		    
		    // A non-200 response throws to the outer catch, which logs it and clears loading,
		    // and the view keeps its current image.
		    if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK){
				
		    	try
		    	{
					InputStream in = new BufferedInputStream(urlConnection.getInputStream());
					
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					
					byte[] buffer = new byte[512];
					int len;
					while((len = in.read(buffer)) != -1){
						out.write(buffer, 0, len);
					}
					
					String sb = new String(out.toByteArray());
					
					// Create object
					JSONObject jsonObj = new JSONObject(sb);
	
					// Advert ids.
					this.sid = jsonObj.getInt("sid");
					this.aid = jsonObj.getInt("aid");
					
					// Redirect url.
					this.url = jsonObj.getString("url");
					
					// Image url.
					String image_url = jsonObj.getString("image");
					
					// Attempt to grab the advertising image.
					Advert.current_drawable = drawables.get(image_url);
					// On a cache hit, the image is not downloaded again.
					if (Advert.current_drawable == null){
						Bitmap bm = BitmapFactory.decodeStream((InputStream)new URL(image_url).getContent());
						// On displays narrower than 640 pixels, the image is scaled, and the
						// full-size bitmap is recycled after the scaled copy is wrapped.
						if (this.getResources().getDisplayMetrics().widthPixels < 640){
							Advert.current_drawable = new BitmapDrawable(Util.scaleBitmap(bm, 320));
							bm.recycle();
						}
						else{
							Advert.current_drawable = new BitmapDrawable(bm);
						}
						
						// Add the new advert to the cache.
					    Advert.drawables.put(image_url, Advert.current_drawable);
					}
				
				}
				catch(Exception e){
					e.printStackTrace();
				}
		    }
		    else{
		    	throw new RuntimeException("Advert failed to load");
		    }
			
			if (Advert.current_drawable != null){
				AdvertLoadedProcess loaded_process = new AdvertLoadedProcess(Advert.current_drawable);
				this.AdvertLoadedHandler.post(loaded_process);       
			}
			else{
				this.postLoadingCleared();
			}
		}
		catch(Exception e){
			e.printStackTrace();
			this.postLoadingCleared();
		}
	}
	
	/**
	 * Clears the loading flag on the handler's thread after a failed fetch.
	 */
	private void postLoadingCleared()
	{
		this.AdvertLoadedHandler.post(new Runnable(){
			public void run(){
				Advert.this.loading = false;
			}
		});
	}
	
	
	/**
	 * Used to load the image that's been cached.
	 */
	class AdvertLoadedProcess implements Runnable
	{
		/**
		 * Runs on the handler's thread and is where loading is cleared.
		 */
		BitmapDrawable bd;
		
		public AdvertLoadedProcess(BitmapDrawable bd)
		{
			this.bd = bd;
		}
		
		           
		// Shows the loaded advert image.
	    public void run(){
	    	
	    	// Loading complete.
	    	Advert.this.advert_image.setBackgroundDrawable(this.bd);
	    	Advert.shown_drawables.put(Advert.this, this.bd);
	    	Advert.this.loading = false;
	    }
	}
}
