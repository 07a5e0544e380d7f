/*
 * Shows a feed of recorded activities plus a member's follower and following lists, in a mode
 * picked from the launching intent: one just-recorded activity (standalone), activities stored on
 * the device (local), a remote feed described by a Column, or the list of Columns itself when none
 * is given. onStart binds the background service, and the first onServiceConnected runs
 * setupScreen, because adapters and loaders need the service handle. Server calls are queued on
 * that service and answered through callReturned and callFailed. Loader callbacks post Runnables
 * to Handlers so list changes happen on the main thread. Actions that need an activity's full data
 * set a flag, call loadMore, and finish in RefreshActivitiesProcess once activityLoaded fires.
 */
package com.valrenia.outfrontfree.view.explore;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.Layout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.Constants;
import com.valrenia.outfrontfree.model.activity.ActivityDownloader;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.loader.ActivitiesLoadRequester;
import com.valrenia.outfrontfree.model.activity.loader.ActivityLoadRequester;
import com.valrenia.outfrontfree.model.activity.loader.local.LocalActivitiesLoader;
import com.valrenia.outfrontfree.model.activity.loader.local.LocalActivityLoader;
import com.valrenia.outfrontfree.model.activity.loader.remote.RemoteActivitiesLoader;
import com.valrenia.outfrontfree.model.activity.loader.remote.RemoteActivityLoader;
import com.valrenia.outfrontfree.model.async_image_loader.AsyncImageLoader;
import com.valrenia.outfrontfree.model.async_image_loader.AsyncImageLoaderRequester;
import com.valrenia.outfrontfree.model.comment.Comment;
import com.valrenia.outfrontfree.model.db.Database;
import com.valrenia.outfrontfree.model.email.EmailActivity;
import com.valrenia.outfrontfree.model.file_manager.FileManager;
import com.valrenia.outfrontfree.model.member.Member;
import com.valrenia.outfrontfree.model.member.loader.FollowerFollowingLoader;
import com.valrenia.outfrontfree.model.oauth.LoginLogout;
import com.valrenia.outfrontfree.model.photo_manager.PhotoManagingActivity;
import com.valrenia.outfrontfree.model.sharer.Sharer;
import com.valrenia.outfrontfree.model.sync.ActivitySyncRequester;
import com.valrenia.outfrontfree.model.sync.SyncActivity;
import com.valrenia.outfrontfree.model.twitter.Tweet;
import com.valrenia.outfrontfree.model.twitter.TweetRequester;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.receivers.location_update.LocationMonitoringActivity;
import com.valrenia.outfrontfree.receivers.location_update.LocationUpdateReceiver;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.util.ConfirmationRequester;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;
import com.valrenia.outfrontfree.view.activitymap.ActivityMap;
import com.valrenia.outfrontfree.view.component.PageScroller;
import com.valrenia.outfrontfree.view.component.advertising.Advert;
import com.valrenia.outfrontfree.view.component.scrollreportinglistview.ScrollReportingListView;
import com.valrenia.outfrontfree.view.component.scrollreportinglistview.ScrollReportingListener;
import com.valrenia.outfrontfree.view.dashboard.more.More;
import com.valrenia.outfrontfree.view.explore.activity.Edit;
import com.valrenia.outfrontfree.view.explore.activity.Replay;
import com.valrenia.outfrontfree.view.explore.activity.data.Data;
import com.valrenia.outfrontfree.view.explore.activity.data.DataGraph;
import com.valrenia.outfrontfree.view.remotepage.RemotePage;
import com.valrenia.outfrontfree.view.settings.Settings;
import com.valrenia.outfrontfree.view.tracking.Tracking;
import com.valrenia.outfrontfree.view.upgrade.Upgrade;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements many callback interfaces because loaders, the API broadcast receiver, the sharer, the
 * sync and tweet helpers and the location receiver all report back into this one object. A good
 * share of its state is therefore set in one callback and read in another.
 */
public class Explore extends ActivityWithTransitions implements APIRequester, AdapterView.OnItemClickListener, ConfirmationRequester, ActivitySyncRequester, ActivityLoadRequester, ActivitiesLoadRequester, TweetRequester, LocationMonitoringActivity, AsyncImageLoaderRequester {

	/**
	 * The first two flags decide which entries the profile context menu offers (remove from
	 * followers, block or unblock). callReturned updates them when a removeFollower, blockUser or
	 * unblockUser reply arrives.
	 */
	public boolean user_is_following = false;
	public boolean user_is_blocked = false;
	public boolean user_has_blocked = false;
	
	/**
	 * Stays false until updateLocation receives a fix. loadActivities returns early for the nearby
	 * column while it is false, so that feed is never requested without coordinates.
	 */
	boolean acquired_location = false;
	
	/**
	 * Request code handed to LoginLogout.login. A RESULT_OK with this code in onActivityResult
	 * restarts the screen with its original intent, so it is rebuilt for the logged-in user.
	 */
	private final int LOGIN_RESULT_CODE = 999;
	
	Advert advert;
	
	Dialog activity_dialog;
	
	View selectedView;
	
	Database db;
	
	/**
	 * Decides what the screen shows. It comes from the "__column" extra, or is built from an
	 * mmtuser or mmtactivity deep link. Null means the list of Columns is shown. Many methods
	 * dereference it without a check, so they are only reachable when a Column view is open.
	 */
	Column chosenColumn;
	
	/**
	 * Absolute path of the temporary JPEG made by createImageFile. The camera writes into it, the
	 * crop step edits it in place, and the crop result is decoded from it before it is deleted and
	 * reset to an empty string.
	 */
	String imageFilePath;
	/**
	 * Request codes for startActivityForResult. onActivityResult tells the camera, gallery and
	 * avatar-delete results apart by comparing against them.
	 */
	int REQUEST_CAMERA = 134;
	int REQUEST_GALLERY = 234;
	int REQUEST_AVATAR_DELETE = 456;
	int DELETE_AVATAR = 678;
	int camera_resolution = 1024;
	
	SharedPreferences prefs;

	/**
	 * bind runs on every onStart, so onServiceConnected can fire many times in one activity's
	 * life. This flag makes setupScreen run only on the first connection, so the lists are not
	 * rebuilt after each return to the screen.
	 */
	boolean screen_setup = false;
	
	APIRequestReturnedReceiver apiRequestReturnedReceiver;
	private boolean outfrontBackgroundServiceBound = false;
	private IOutFrontBackgroundService outfrontBackgroundService;
	
	//Columns
	ColumnAdapter columnAdapter;
	/**
	 * Sentinel rows put into columnAdapter to show a spinner or an error row. onItemClick
	 * recognises them by identity, not by content.
	 */
	Column columnLoading, columnError;
	Column columnMyActivities, columnRoutes;
	
	//Activities
	ActivityAdapter activitiesAdapter;
	ArrayList<MMTActivity> activities;
	/**
	 * Placeholder rows told apart by their type string: loading, empty, empty home feed, error,
	 * and profile header. They are added and removed by object identity, so the instance held in
	 * the field must be the one placed in the adapter.
	 */
	MMTActivity activitiesLoading, activitiesNone, activitiesNoFriends, activitiesError, activitiesProfileHeader, activitiesHistoryHeader;
	
	//Followers
	FollowersFollowingAdapter followers_adapter;
	ArrayList<Member> followers;

	//Following
	FollowersFollowingAdapter following_adapter;
	ArrayList<Member> following;
	
	/**
	 * Placeholder members told apart only by negative ids: -1 and -2 are the loading rows, -5 and
	 * -6 the empty rows. onItemClick ignores taps on these ids.
	 */
	Member followers_loading, followers_none, followers_error;
	Member following_loading, following_none, following_error;
	
	TextView follow_button;
	TextView unfollow_button;
	
	/**
	 * Read from the "__follow" extra. When set, memberInfoLoaded sends a follow request as soon as
	 * the profile has loaded, without the user pressing the button.
	 */
	boolean start_following = false;
	
	/**
	 * Pending-action flags. Each is set when an action has to wait for loadMore to fetch an
	 * activity's data, and is read in RefreshActivitiesProcess, activitySynced or the sync dialog
	 * to finish that action afterwards. activityLoadCancelled clears them all.
	 */
	boolean using_route, showing_speed, showing_moments, syncing_public, syncing_private, emailing, showing_photos, showing_activity_insights, showing_edit, sharing, replaying, saving;
	/**
	 * Chooses which menu onCreateContextMenu builds: 0 for the activity actions, 1 for sharing
	 * targets, 2 for profile actions.
	 */
	int context_menu;
	MMTActivity selectedActivity = null;
	
	/**
	 * standalone shows one just-recorded activity passed in by extras. local lists activities held
	 * on the device instead of asking the server.
	 */
	boolean standalone;
	boolean local;
	/**
	 * Endpoint and parallel name/value lists sent for each page of the remote feed. Index i of the
	 * names always pairs with index i of the values, so every add must touch both lists.
	 */
	String getActivitiesURL;
	String activity_map_member;
	int activity_map_type = ActivityMap.EVERYONE_TYPE;
	ArrayList<String> activitiesParamNames, activitiesParamValues;
	/**
	 * Paging cursor. The first loadActivities call sends start 0, and each later call first adds
	 * load_limit, giving 0, 5, 10 and so on. Deleting a row moves it back by one.
	 */
	int offset = 0, load_limit = 5;
	
	ScrollReportingListView activities_list;
	ListView followers_list;
	ListView following_list;

	LinearLayout followers_page;
	LinearLayout following_page;
	
	View followers_selected, following_selected, activities_selected;
	
	/**
	 * The current loaders are kept so each can be unregistered before it is replaced, and in
	 * onDestroy, stopping stale callbacks into a finished screen.
	 */
	RemoteActivityLoader remoteActivityLoader;
	RemoteActivitiesLoader remoteActivitiesLoader;
	LocalActivitiesLoader localActivitiesLoader;
	LocalActivityLoader localActivityLoader;
	
	LocationUpdateReceiver location_update_receiver;

	Bitmap icon_bitmap;
	
	/**
	 * Set by deleteAvatar. While true, setIconBitmap and ImageLoadedHandler route the next avatar
	 * image into the profile header. Once applied it goes back to false.
	 */
	Boolean deletedAvatar = false;
	
	/**
	 * Returns true only when fine location is already granted. Otherwise it starts the permission
	 * flow and returns false, and monitoring is then started from onRequestPermissionsResult.
	 */
	public boolean hasLocationPermission() {
		final OutFrontApp app = (OutFrontApp)getApplication();
		// Until the app records that its own explanation popup has been shown, a missing
		// permission opens that popup instead of the system prompt.
		if (app.hasShownLocationPopup() == false) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				LayoutInflater inflater = LayoutInflater.from(this);
				View view = inflater.inflate(R.layout.pre_location_access_dialog,null);

				dialog.setContentView(view);

				// However the popup closes, it is marked as shown and this method runs again. The
				// second run takes the other branch and asks the system for permission.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface arg0) {
						app.locationPopupShown();
						hasLocationPermission();
					}		
				});

				Rect displayRectangle = new Rect();
				Window window = getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
				// The dialog is sized to 80% of the visible window width, so a 1080-pixel-wide
				// frame gives a minimum width of 864 pixels.
				view.setMinimumWidth((int)(displayRectangle.width() * 0.8f));
				
				Button okButton = (Button)view.findViewById(R.id.ok);
				okButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						app.locationPopupShown();
						hasLocationPermission();
						dialog.dismiss();
					}
				});

				dialog.show();

				return false;
			} else {
				return true;
			}
		} else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				// Asks for coarse and fine location together. Code 955 is what
				// onRequestPermissionsResult matches to resume.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, 955);
				return false;
			}
		}
	}

	/**
	 * Only applies the bitmap while an avatar deletion is pending. It draws the bitmap into the
	 * header avatar at a 36dp-scaled size and clears the flag. At any other time the bitmap is not
	 * shown.
	 */
	public void setIconBitmap(Bitmap b) {
		if (deletedAvatar) {
			ImageView view = (ImageView)findViewById(R.id.header_avatar);
			setAvatar(b, Util.getScaledPixels(36,this), view);
			deletedAvatar = false;
		} 
	}
	
	/**
	 * Frees the pixels of the last composed icon bitmap. The field still refers to the recycled
	 * bitmap afterwards, so it must not be drawn again until it is replaced.
	 */
	public void clearIconBitmap() {
		if (icon_bitmap == null) return;
		
		icon_bitmap.recycle();
	}
	
	@Override
	public void onDestroy() {
		// The location receiver exists only for the nearby column, so it is unregistered only when
		// it was created.
		if (location_update_receiver != null) {
			unregisterReceiver(location_update_receiver);
		}
		if (localActivityLoader != null) localActivityLoader.unRegister();
		if (remoteActivityLoader != null) remoteActivityLoader.unRegister();

		if (remoteActivitiesLoader != null) remoteActivitiesLoader.unRegister();
		if (activitiesAdapter != null) activitiesAdapter.unRegister();
		
		if (followers_loader != null) followers_loader.unRegister();
		if (following_loader != null) following_loader.unRegister();
		
		clearIconBitmap();
		
		super.onDestroy();
	}

	/**
	 * Re-registers the adapters and redraws the member lists, then binds the service again. On
	 * later starts setupScreen does not rerun, because screen_setup is already true.
	 */
	@Override
	public void onStart() {
		if (columnAdapter != null) columnAdapter.register();
		if (activitiesAdapter != null) activitiesAdapter.register();
		if (followers_adapter != null) followers_adapter.notifyDataSetChanged();
		if (following_adapter != null) following_adapter.notifyDataSetChanged();
		bind();
		super.onStart();
	}

	@Override
	public void onStop() {

		// Releases what onStart took: the column adapter registration, the single-activity loader
		// and the service binding with its API receiver.
		if (columnAdapter != null) columnAdapter.unRegister();
		if (remoteActivityLoader != null) remoteActivityLoader.unRegister();

		unbind();
		super.onStop();
	}
	
	/**
	 * setupScreen waits for this callback because standalone mode reads the tracked activity from
	 * the service, and the adapters and loaders it creates are given the service handle.
	 */
	private ServiceConnection outfrontBackgroundServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			outfrontBackgroundService = IOutFrontBackgroundService.Stub.asInterface(service);

			if (screen_setup == false) {
				setupScreen();
				screen_setup = true;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			outfrontBackgroundService = null;
		}
	};

	/**
	 * Binds the background service and registers a receiver for the returned and failed broadcasts
	 * of API calls. These are routed to callReturned and callFailed. unbind is the matching
	 * teardown.
	 */
	public void bind() {
		bindService(new Intent(this, OutFrontBackgroundService.class),outfrontBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
		outfrontBackgroundServiceBound = true;
		
		// The receiver is told this class and this requester, so replies queued under this screen
		// reach this instance.
		apiRequestReturnedReceiver = new APIRequestReturnedReceiver(this.getClass());
		apiRequestReturnedReceiver.registerRequester(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.valrenia.outfrontfree.apicall.returned");
		intentFilter.addAction("com.valrenia.outfrontfree.apicall.failed");

		// On the newer platform branch the receiver is registered as not exported, so broadcasts
		// from other apps are not delivered to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(apiRequestReturnedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(apiRequestReturnedReceiver, intentFilter);
		}
	}

	/**
	 * Undoes bind. The service is unbound only when the flag says it was bound, and then the API
	 * receiver and its requester are unregistered.
	 */
	public void unbind() {
		if (outfrontBackgroundServiceBound == true) {
			unbindService(outfrontBackgroundServiceConnection);
			outfrontBackgroundServiceBound = false;
		} 
		
		apiRequestReturnedReceiver.unregisterRequester(this);		
		unregisterReceiver(apiRequestReturnedReceiver);
	}
	
	/**
	 * Only decides what to show. The layout is built later by setupScreen, once the background
	 * service is connected.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		OutFrontApp application = (OutFrontApp)getApplication();
		db = application.getDatabase();
		
		if (getIntent().getData() != null) {
			Uri uri = getIntent().getData();
			String [] uri_parts = uri.toString().split("/");

			standalone = false;
			local = false;
			
			if (uri.toString().startsWith("mmtuser")) {
				String username = uri_parts[2];
				username = username.replaceAll("%20", " ");
				int id = Integer.valueOf(uri_parts[3]);
				chosenColumn = new Column("user",username,id,"");
			}
			
			if (uri.toString().startsWith("mmtactivity")) {
				chosenColumn = new Column("single_activity",uri_parts[2]);
			}
		} else {
			// An in-app launch may come from a notification, so that notification is dismissed
			// before the extras are read.
			application.cancelNotification(getIntent());
			
			standalone = getIntent().getBooleanExtra("__standalone",false);
			local = getIntent().getBooleanExtra("__local", false);
			chosenColumn = (Column)getIntent().getParcelableExtra("__column");
			start_following = getIntent().getBooleanExtra("__follow", false);
		}
	}

	public void setIcon(int iconResource) {
	}
	
	/**
	 * Builds the whole screen once the service is connected. It creates three pages, the
	 * activities list plus the followers and following lists, and then sets up one mode:
	 * standalone, remote feed, list of Columns, or local list. Each mode sets the title, visible
	 * toolbar buttons, request parameters and the adapter with its first placeholder row.
	 */
	public void setupScreen() {
		
		OutFrontApp application = (OutFrontApp)getApplication();
		
		// Read in multi-process mode, so values written by another process are reloaded instead of
		// served from a stale cache. A null ScreenName means nobody is logged in.
		prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
		String screenName = prefs.getString("ScreenName", null);
		
		setContentView(R.layout.explore);
		
		PageScroller scroller = (PageScroller) findViewById(R.id.explore_scroller);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Page order fixes the indexes used by showSection and back: 0 activities, 1 followers, 2
        // following.
        ArrayList<View> pages = new ArrayList<View>();
        
        LinearLayout activities_page = (LinearLayout)inflater.inflate(R.layout.explore_list, null);
		activities_list = (ScrollReportingListView) activities_page.findViewById(R.id.list);
        pages.add(activities_page);
		
		followers_page = (LinearLayout)inflater.inflate(R.layout.explore_list, null);

		// Tapping the failure panel of a member page resets it to the loading state through
		// reloadFollowers or reloadFollowing.
		LinearLayout followers_failed_to_load = (LinearLayout) followers_page.findViewById(R.id.failed_to_load);
		followers_failed_to_load.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				reloadFollowers();
			}
		});

		followers_list = (ListView) followers_page.findViewById(R.id.list);
		followers_list.setOnItemClickListener(this);
		followers_list.setCacheColorHint(0x00000000);
		followers_list.setDividerHeight(0);
		followers_list.setSelector(R.drawable.list_selected);
		
		following_page = (LinearLayout)inflater.inflate(R.layout.explore_list, null);

		LinearLayout following_failed_to_load = (LinearLayout) following_page.findViewById(R.id.failed_to_load);
		following_failed_to_load.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				reloadFollowing();
			}
		});

		following_list = (ListView) following_page.findViewById(R.id.list);
		following_list.setOnItemClickListener(this);
		following_list.setCacheColorHint(0x00000000);
		following_list.setDividerHeight(0);
		following_list.setSelector(R.drawable.list_selected);
        
        pages.add(followers_page);
        pages.add(following_page);
        
        scroller.addViews(pages,false,false);
        
		// Placeholder rows are created before any adapter uses them, because adapters later remove
		// them by identity.
		activitiesLoading = new MMTActivity("__loading");
		activitiesNone = new MMTActivity("__none");
		activitiesNoFriends = new MMTActivity("__no_friends");
		activitiesError = new MMTActivity("__error");
		activitiesProfileHeader = new MMTActivity("__header");
		activitiesHistoryHeader = new MMTActivity("__history_header");
		   	
        //Are we running standalone or in the master layout?
        if (standalone) {

    		// Standalone mode shows the activity just finished. It resets cached statistics,
    		// slides in the notes prompt and shows the delete button.
    		application.invalidateStats();
    		showNotePrompt(false);
	        
	        ImageView delete_standalone = (ImageView) findViewById(R.id.delete_standalone_button);
	        delete_standalone.setVisibility(View.VISIBLE);
	        setupTitle(getResources().getString(R.string.back));
	        
			boolean manual = getIntent().getBooleanExtra("__manual",false);
			Log.v("OutFront","manual = "+manual);
			
			// The "__manual" or "__tracked" type decides where the details come from. Manual
			// entries carry everything in extras; tracked ones read most details from the
			// background service.
			if (manual) {
				selectedActivity = new MMTActivity("__manual");
			} else {
				selectedActivity = new MMTActivity("__tracked");
			}
			
			
			// -1 is the default for a missing local id and for a missing server id. Other methods
			// treat activity_id -1 as "not yet on the server" and offer the public or private sync
			// choice in that case.
			selectedActivity.id = getIntent().getIntExtra("__id", -1);
			selectedActivity.activity_id = getIntent().getIntExtra("__track_id", -1);
			selectedActivity._public = getIntent().getBooleanExtra("__public", false);
			selectedActivity.author = screenName;
			selectedActivity.author_id = prefs.getInt("member_id", -1);
			selectedActivity.complete = true;

			selectedActivity.paused_time = getIntent().getIntExtra("__paused_time",0);
			selectedActivity.downloaded = true;
			
			if (manual) {
				selectedActivity.title = getIntent().getStringExtra("__title");
				selectedActivity.distance = getIntent().getDoubleExtra("__distance",0.0);
				selectedActivity.activity_type = getIntent().getStringExtra("__activity_type");
				selectedActivity.duration = getIntent().getIntExtra("__duration", 0);
				selectedActivity.calories = getIntent().getIntExtra("__calories", 0);
				
				// A manual entry's details all came from extras, so they count as loaded and no
				// fetch is needed for them.
				selectedActivity.metadata_loaded = true;
			} else {
				// These calls need a connected service, which holds here because setupScreen runs
				// from onServiceConnected. A RemoteException only logs and leaves those fields
				// unset.
				try {
					selectedActivity.title = outfrontBackgroundService.getTitle();
					selectedActivity.distance = outfrontBackgroundService.getDistance();
					selectedActivity.activity_type = outfrontBackgroundService.getActivityType();
					selectedActivity.calories = outfrontBackgroundService.getCalories();
					
					ArrayList<String> tags_arraylist = new ArrayList<String>();
					String [] tags = outfrontBackgroundService.getTags();
					if (tags != null) {
						for (int i  = 0; i < tags.length; i++) {
							tags_arraylist.add(tags[i]);
						}
					}
					
					selectedActivity.tags = tags_arraylist;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
				
			// The list starts with one loading row. In standalone mode loadActivities goes to
			// loadMore, and RefreshStandaloneActivityProcess then replaces the list with the
			// single activity.
			activities = new ArrayList<MMTActivity>();
			activitiesLoading = new MMTActivity("__loading");
			activities.add(activitiesLoading);
			
			activitiesAdapter = new ActivityAdapter(this,R.layout.column,activities,standalone, outfrontBackgroundService);
			activities_list.setAdapter(activitiesAdapter);
	        
		} else {
			
			if (!local) {
				
				// For a logged-in user the discover-friends button appears on the home feed, on
				// user and search columns, and on the list of Columns.
				if (screenName != null) {
					if (chosenColumn != null) {
						boolean is_user_column = false;

						if (chosenColumn.type != null) {
							if (chosenColumn.type.equals("user")) is_user_column = true;
							if (chosenColumn.type.equals("search")) is_user_column = true;
						}

						if (
							(chosenColumn.type != null && chosenColumn.value != null && chosenColumn.type.equals("special") && chosenColumn.value.equals("home")) 
								||
							is_user_column
						) {
							ImageView discover_friends = (ImageView) findViewById(R.id.discover_friends_toolbar_button);
							discover_friends.setVisibility(View.VISIBLE);
						}
					} else {
						ImageView discover_friends = (ImageView) findViewById(R.id.discover_friends_toolbar_button);
						discover_friends.setVisibility(View.VISIBLE);
					}
				}
				
				
				
				// A logged-out user with no Column is sent to the "latest" feed (special/all)
				// instead of the list of Columns, with search enabled.
				if (chosenColumn == null && screenName == null) {
					chosenColumn = new Column("special","all");
					setupSearch();
				}
				
				ImageView profile_menu_button = (ImageView)findViewById(R.id.profile_menu_button);
				ImageView calendar_button = (ImageView)findViewById(R.id.calendar_button);
				ImageView messages_button = (ImageView)findViewById(R.id.messages_button);

				if (chosenColumn != null) {
					// The home feed and own profile need an account, so a logged-out user gets a
					// login prompt in place of the content, and the system bars switch to dark
					// icons to suit it.
					if (chosenColumn.type.equals("special") && (chosenColumn.value.equals("home") || chosenColumn.value.equals("mytracks")) && screenName == null) {
						TextView title = (TextView) findViewById(R.id.title);
						if (chosenColumn.value.equals("home")) {
							title.setText(getResources().getString(R.string.activity_feed));
							setupTitle(getResources().getString(R.string.activity_feed));
						} else {
							title.setText(getResources().getString(R.string.profile));
							setupTitle(getResources().getString(R.string.profile));
						}

						FrameLayout login_button = (FrameLayout) findViewById(R.id.login_button);
						login_button.setVisibility(View.VISIBLE);
						FrameLayout content = (FrameLayout) findViewById(R.id.content);
						content.setVisibility(View.GONE);
						
						Window window = getWindow();
						WindowInsetsControllerCompat windowInsetsController =
							WindowCompat.getInsetsController(window, window.getDecorView());
						windowInsetsController.setAppearanceLightNavigationBars(true);
						windowInsetsController.setAppearanceLightStatusBars(true);
						
					} else {
						// getActivities is the default endpoint. The branches below either change
						// it or add one filter parameter, and every request starts with the page
						// size.
						getActivitiesURL = Util.getAPIURL("https://www.tracker-app.example/api2/getActivities");
						
						activitiesParamNames = new ArrayList<String>();
						activitiesParamValues = new ArrayList<String>();
	
						activitiesParamNames.add("limit");
						activitiesParamValues.add(""+load_limit);
						
						int mid = prefs.getInt("member_id",-1);
						
						// The nearby feed needs coordinates. It registers a receiver for location
						// updates and starts monitoring only if permission is already held;
						// updateLocation adds lat and lng and triggers the first load.
						if (chosenColumn.type.equals("special") && chosenColumn.value.equals("nearby")) {
							setupTitle(getResources().getString(R.string.nearby));
							location_update_receiver = new LocationUpdateReceiver();
							
							location_update_receiver.setActivity(this);

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								registerReceiver(location_update_receiver, new IntentFilter("com.valrenia.outfrontfree.location.update"), Context.RECEIVER_NOT_EXPORTED);
							} else {
								registerReceiver(location_update_receiver, new IntentFilter("com.valrenia.outfrontfree.location.update"));
							}
							
							try {
								if (hasLocationPermission()) {
									outfrontBackgroundService.startMonitoringLocation();
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							
						} else if (chosenColumn.type.equals("special")) {
							// Home is the only special feed with its own map type (people
							// followed) and its own endpoint. favourite and popular also change
							// the endpoint; all and nearby keep the default.
							if (chosenColumn.value.equals("home")) {
								getActivitiesURL = Util.getAPIURL("https://www.tracker-app.example/api2/getHomeActivities");
								setupTitle(getResources().getString(R.string.activity_feed));
								ImageView show_map = (ImageView) findViewById(R.id.show_map_button);
								show_map.setVisibility(View.VISIBLE);
								this.activity_map_type = ActivityMap.FOLLOWING_TYPE;
								
								FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
								Bundle bundle = new Bundle();
								bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
								bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "/activities/home");

								mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);	
								
							} else if (chosenColumn.value.equals("favourite")) {
								setupTitle(getResources().getString(R.string.favourites));
								getActivitiesURL = Util.getAPIURL("https://www.tracker-app.example/api2/getFavouriteActivities");
								FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
								Bundle bundle = new Bundle();
								bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
								bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "/activities/favourites");

								mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);	
							} else if (chosenColumn.value.equals("all")) {
								setupTitle(getResources().getString(R.string.latest));
								FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
								Bundle bundle = new Bundle();
								bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
								bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "/activities/latest");

								mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);	
							} else if (chosenColumn.value.equals("popular")) {
								setupTitle(getResources().getString(R.string.popular));
								getActivitiesURL = Util.getAPIURL("https://www.tracker-app.example/api2/getPopularActivities");
								FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
								Bundle bundle = new Bundle();
								bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
								bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "/activities/popular");

								mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);	
							} else if (chosenColumn.value.equals("nearby")) {
								setupTitle(getResources().getString(R.string.nearby));
								FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
								Bundle bundle = new Bundle();
								bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
								bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "/activities/nearby");

								mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);	
							} else if (chosenColumn.value.equals("mytracks")) {
								// The own profile filters by the stored member id and shows the
								// profile, calendar and messages buttons.
								activitiesParamNames.add("member_id");
								activitiesParamValues.add(""+mid);
								
								setupTitle(getResources().getString(R.string.profile));
								
								profile_menu_button.setVisibility(View.VISIBLE);
								calendar_button.setVisibility(View.VISIBLE);
								messages_button.setVisibility(View.VISIBLE);

								this.activity_map_type = ActivityMap.PROFILE_TYPE;
								this.activity_map_member = ""+mid;
								
								FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
								Bundle bundle = new Bundle();
								bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
								bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "/activities/myactivities");

								mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);	
							}
						} else if (chosenColumn.type.equals("activity")) {
							// The column value must match a string resource name once lowercased
							// with spaces turned into underscores. For "Trail Run" the title comes
							// from the resource trail_run, and the filter sent is "Trail Run".
							String slug = chosenColumn.value.toLowerCase().replace(" ", "_");
							int activity_name_id = getResources().getIdentifier(slug, "string", getPackageName());
							
							setupTitle(getResources().getString(activity_name_id));
							activitiesParamNames.add("activity_type");
							activitiesParamValues.add(""+chosenColumn.value.replace("_", " "));
							
							FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "/activities/activity/"+chosenColumn.value);

							mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);	
						} else if (chosenColumn.type.equals("single_activity")) {
							setupTitle(getResources().getString(R.string.activity));
							activitiesParamNames.add("activity_id");
							activitiesParamValues.add(""+chosenColumn.value);
							
							FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "/activities/activity/"+chosenColumn.value);

							mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);	
						} else if (chosenColumn.type.equals("area")) {
							setupTitle(chosenColumn.value);
							activitiesParamNames.add("area");
							activitiesParamValues.add(""+chosenColumn.value);
							
							FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "/activities/area/"+chosenColumn.value);

							mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);	
						} else if (chosenColumn.type.equals("country")) {
							setupTitle(chosenColumn.value);
							
							activitiesParamNames.add("country");
							// The country filter sends the column's code, while the title and
							// analytics use its display value.
							activitiesParamValues.add(""+chosenColumn.code);
							
							FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "/activities/country/"+chosenColumn.value);

							mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);	
						} else if (chosenColumn.type.equals("tag")) {
							setupTitle(chosenColumn.value);
							activitiesParamNames.add("tag");
							activitiesParamValues.add(""+chosenColumn.value);
							
							FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "/activities/tag/"+chosenColumn.value);

							mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);	
						} else if (chosenColumn.type.equals("user")) {
							setupTitle(getResources().getString(R.string.profile));
							// An id of -1 means only the name is known, as from
							// showAuthorFromJS(String), so the feed and map are keyed by member
							// name instead of id.
							if (chosenColumn.id == -1) {
								activitiesParamNames.add("member_name");
								activitiesParamValues.add(chosenColumn.name);
								
								this.activity_map_member = chosenColumn.name;
							} else {
								activitiesParamNames.add("member_id");
								activitiesParamValues.add(""+chosenColumn.id);	
								
								this.activity_map_member = ""+chosenColumn.id;
							}

							this.activity_map_type = ActivityMap.PROFILE_TYPE;
							
							FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "/activities/user/"+chosenColumn.value);

							mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);	
						} else if (chosenColumn.type.equals("search")) {
							setupTitle(chosenColumn.value);
							activitiesParamNames.add("keyword");
							activitiesParamValues.add(""+chosenColumn.value);
							
							FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "/activities/search/"+chosenColumn.value);

							mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);	
						}
						
						// The adapter is reused if it already exists and emptied.
						// setActivitiesLoading then makes the loading row its only entry.
						if (activitiesAdapter == null) {
							activities = new ArrayList<MMTActivity>();
							activitiesAdapter = new ActivityAdapter(this,R.layout.column,activities,local, outfrontBackgroundService);
						} else {
							activitiesAdapter.clear();
						}
						this.activities_list.setAdapter(activitiesAdapter);
						this.activities_list.setDividerHeight(0);

						setActivitiesLoading();
						
						// Each member list gets fresh placeholder members whose negative ids mark
						// them. Their adapters start empty until showSection fills in the loading
						// row.
						followers = new ArrayList<Member>();
						followers_loading = new Member("", "", -1);
						followers_none = new Member("", "", -5);

						followers_adapter = new FollowersFollowingAdapter(this,R.layout.race_list_item,followers);
						followers_list.setAdapter(followers_adapter);
						
						following = new ArrayList<Member>();
						following_loading = new Member("", "", -2);
						following_none = new Member("", "", -6);

						following_adapter = new FollowersFollowingAdapter(this,R.layout.race_list_item,following);
						following_list.setAdapter(following_adapter);
					}
				}
				
				// With no Column the list shows the available Columns, loaded from getWall. It
				// starts with a single loading row, and the map button opens the everyone map.
				if (chosenColumn == null) {
					setupTitle(getResources().getString(R.string.explore));
					activities_list.setDivider(new ColorDrawable(Color.LTGRAY));

					columnLoading = new Column("__loading");
					columnError = new Column("__error");

					
					if (columnAdapter == null) {
						ArrayList<Column> columns = new ArrayList<Column>();
						columnAdapter = new ColumnAdapter(this,R.layout.column,columns, outfrontBackgroundService);
					} else {
						columnAdapter.clear();
					}
					activities_list.setAdapter(columnAdapter);
					activities_list.setSelector(R.drawable.list_selected);

					
					setColumnsLoading();

					this.activities_list.setDividerHeight(0);
					
					ImageView show_map = (ImageView) findViewById(R.id.show_map_button);
					show_map.setVisibility(View.VISIBLE);
					this.activity_map_type = ActivityMap.EVERYONE_TYPE;
				}
				
				
				//No search on profile pages
				if (chosenColumn == null) {
					// Search is offered on the list of Columns and on every Column view except a
					// member profile and the own profile.
					setupSearch();
				} else if (chosenColumn.type != null && !chosenColumn.type.equals("user") && !(chosenColumn.type.equals("special") && chosenColumn.value.equals("mytracks"))) {
					setupSearch();
				}
				
			} else {

				// Local mode serves either the user's recent activities ("__my_activities") or
				// downloaded routes. Logged-out users see a matching empty message next to the
				// login prompt.
				if (chosenColumn.type.equals("__my_activities")) {
					setupTitle(getResources().getString(R.string.navbar_label_tab_three));
				} else {
					setupTitle(getResources().getString(R.string.routes));
				}
				
				if (screenName == null) {
					TextView text = (TextView) findViewById(R.id.text);
					if (chosenColumn.type.equals("__my_activities")) {
						text.setText(getResources().getString(R.string.you_have_no_recent_a));
					} else {
						text.setText(getResources().getString(R.string.you_have_no_download));
					}
					
					FrameLayout login_button = (FrameLayout) findViewById(R.id.login_button);
					login_button.setVisibility(View.VISIBLE);
					FrameLayout content = (FrameLayout) findViewById(R.id.content);
					content.setVisibility(View.GONE);
					
					Window window = getWindow();
					WindowInsetsControllerCompat windowInsetsController =
						WindowCompat.getInsetsController(window, window.getDecorView());
					windowInsetsController.setAppearanceLightNavigationBars(true);
					windowInsetsController.setAppearanceLightStatusBars(true);
				} else {
					// Fresh placeholders are made here, so the loading row added below is the same
					// instance that the local load callback removes.
					activitiesLoading = new MMTActivity("__loading");
					activitiesNone = new MMTActivity("__none");
					activitiesNoFriends = new MMTActivity("__no_friends");
					activitiesError = new MMTActivity("__error");

					if (activitiesAdapter == null) {
						activities = new ArrayList<MMTActivity>();
						activitiesAdapter = new ActivityAdapter(this,R.layout.column,activities,local, outfrontBackgroundService);
					} else {
						activitiesAdapter.clear();
					}
					this.activities_list.setAdapter(activitiesAdapter);
					this.activities_list.setDividerHeight(0);
					
					if (chosenColumn.type.equals("__my_activities")) {
						ImageView calendar_button = (ImageView) findViewById(R.id.calendar_button);
						calendar_button.setVisibility(View.VISIBLE);
						ImageView messages_button = (ImageView) findViewById(R.id.messages_button);
						messages_button.setVisibility(View.VISIBLE);
					}
					
					setActivitiesLoading();
				}
			}			
		}
		
		// Common list settings for every mode that created the activities list: transparent cache
		// hint, clicks sent to onItemClick, and no fading edge.
		if (activities_list != null){
			activities_list.setCacheColorHint(0x00000000);
			activities_list.setOnItemClickListener(this);
			activities_list.setVerticalFadingEdgeEnabled(false);
		}
	}

	/**
	 * Shows the search button and wires the search box. Enter on key-up hides the keyboard and
	 * clears the box. A non-empty term closes the search bar and opens a new Explore screen for a
	 * "search" Column.
	 */
	public void setupSearch() {
		ImageView search = (ImageView)findViewById(R.id.search);
		search.setVisibility(View.VISIBLE);

		final EditText search_box = (EditText) findViewById(R.id.search_box);
		search_box.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {

						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(search_box.getWindowToken(), 0);

						String term = search_box.getText().toString();
						search_box.setText("");
						if (!term.equals("")) {
							// The search bar is on screen at this point, so toggleSearch flips
							// back to the title bar before the new screen opens.
							toggleSearch(null);
							Column column = new Column("search",term);
							Intent i = new Intent(Explore.this, Explore.class);
							i.putExtra("__local", false);
							i.putExtra("__column", column);
							startActivity(i);
						}

						return true;
					}
					return false;
				}
				return false;
			}
		});
	}
	
	/**
	 * Sets the title text and picks an icon by comparing the title with known resource strings.
	 * Otherwise, for a non-profile Column, it composes a bitmap from the drawable that matches the
	 * Column type and hands it to setIconBitmap.
	 */
	public void setupTitle(String title) {
		TextView t = (TextView) findViewById(R.id.title);
		t.setText(title);
		
		if (title.equals(getResources().getString(R.string.explore))) {
			setIcon(R.drawable.sliding_explore);
		} else if (title.equals(getResources().getString(R.string.activity))) {
			setIcon(R.drawable.sliding_notifications);
		} else if (title.equals(getResources().getString(R.string.routes))) {
			setIcon(R.drawable.sliding_routes);
		} else if (title.equals(getResources().getString(R.string.history))) {
			setIcon(R.drawable.sliding_history);
		} else {
			if (chosenColumn != null) {
				if (chosenColumn.type.equals("user")) {
					setIcon(R.drawable.sliding_profile);
				} else if (chosenColumn.type.equals("special") && chosenColumn.value.equals("mytracks")) {
					setIcon(R.drawable.sliding_profile);
				} else {
					Paint icon_paint = new Paint(); 
					icon_paint.setAntiAlias(true);
					icon_paint.setFilterBitmap(true);

					int w = Util.getScaledPixels(29,this);

					// The icon canvas is 30 pixels wider than tall. If w is 58 pixels the bitmap
					// is 88×58; the logo rectangle spans x 5 to 83 and y -8 to 68, so the drawable
					// is stretched and 8 pixels are cut off at the top and 10 at the bottom.
					icon_bitmap = Bitmap.createBitmap(w + 30,w,Bitmap.Config.ARGB_8888);
					icon_bitmap.setDensity(Bitmap.DENSITY_NONE);
					Canvas c = new Canvas(icon_bitmap);
					
					Drawable drawable = null;
					
					if (chosenColumn.type.equals("special")) {
						if (chosenColumn.value.equals("home")) {
							drawable = this.getResources().getDrawable(R.drawable.all);			
						} else if (chosenColumn.value.equals("favourite")) {
							drawable = this.getResources().getDrawable(R.drawable.favourite);
						} else if (chosenColumn.value.equals("all")) {
							drawable = this.getResources().getDrawable(R.drawable.latest);
						} else if (chosenColumn.value.equals("popular")) {
							drawable = this.getResources().getDrawable(R.drawable.popular);
						}  else if (chosenColumn.value.equals("nearby")) {
							drawable = this.getResources().getDrawable(R.drawable.nearby);
						}
					} else if (chosenColumn.type.equals("activity")) {
						// Activity icons are looked up by name: underscores removed, lowercased,
						// with "130" appended, so "Trail_Run" looks for the drawable trailrun130.
						String name = chosenColumn.value.replace("_", "").toLowerCase();
						int id = getResources().getIdentifier(name+"130", "drawable", getPackageName());
						drawable = getResources().getDrawable(id);
					} else if (chosenColumn.type.equals("area")) {
						drawable = this.getResources().getDrawable(R.drawable.place);
					} else if (chosenColumn.type.equals("country")) {
						drawable = this.getResources().getDrawable(R.drawable.country);
					} else if (chosenColumn.type.equals("tag")) {
						drawable = this.getResources().getDrawable(R.drawable.tag);
					} else if (chosenColumn.type.equals("search")) {
						drawable = this.getResources().getDrawable(R.drawable.search);
					} 
					
					if (drawable != null) {
						// The cast assumes every drawable chosen above is a BitmapDrawable. A
						// Column type with no match leaves drawable null, and the canvas stays
						// blank.
						Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
						RectF logo_offsets = new RectF(5f,-8f,w+25,w+10);					
						c.drawBitmap(bitmap,null,logo_offsets,icon_paint);
					}
					
					setIconBitmap(icon_bitmap);
				}
			}
		}
	}

	/**
	 * Handles code 955 from the location requests. If the first result is denied and the platform
	 * wants a rationale, an explanation dialog asks again on OK or dismiss; if it is granted,
	 * location monitoring starts. A denial with no rationale is only logged.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		Log.v("OutFront","PERMISSION! onRequestPermissionsResult");
		
		if (requestCode == 955) {
			Log.v("OutFront","PERMISSION! FOREGROUND_LOCATION_REQUEST");
			// grantResults follows the order of the request, so index 0 is coarse location, the
			// first permission asked for.
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						Log.v("OutFront","PERMISSION! FOREGROUND_LOCATION_REQUEST needs explanation");
						final Dialog dialog = new Dialog(this);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						LayoutInflater inflater = LayoutInflater.from(this);
						View view = inflater.inflate(R.layout.location_access_dialog,null);
				
						dialog.setContentView(view);
				
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface arg0) {
								String [] permissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
								ActivityCompat.requestPermissions(Explore.this, permissions, 955);
							}		
						});
				
						Rect displayRectangle = new Rect();
						Window window = getWindow();
						window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
						view.setMinimumWidth((int)(displayRectangle.width() * 0.8f));
						
						Button okButton = (Button)view.findViewById(R.id.ok);
						okButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								String [] permissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
								ActivityCompat.requestPermissions(Explore.this, permissions, 955);
								
								dialog.dismiss();
							}
						});
				
						dialog.show();
					} else {
						Log.v("OutFront","PERMISSION! FOREGROUND_LOCATION_REQUEST Needs no explanation");
					} 
				} else {
					try {
						outfrontBackgroundService.startMonitoringLocation();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Back from a member page returns to the activities page; from the activities page it closes
	 * the screen.
	 */
	public void back(View view) {
		PageScroller scroller = (PageScroller) findViewById(R.id.explore_scroller);
		if (scroller.current_page == 0) {
			finish();
		} else {
			showSection(0);
		}
	}

	/**
	 * The map type and member were chosen in setupScreen: everyone, people followed, or one
	 * profile keyed by id or name.
	 */
	public void showMap(View view) {
		Intent i = new Intent(this, ActivityMap.class);
		i.putExtra("__type", this.activity_map_type);
		if (this.activity_map_member != null) {
			i.putExtra("__member", this.activity_map_member);
		}
		startActivity(i);
	}
	
	public void showActivities(View view) {
		showSection(0);
	}

	public void showFollowers(View view) {
		showSection(1);
	}

	public void showFollowing(View view) {
		showSection(2);
	}

	public void showUserPhotos(View view) {
		// The view's tag must hold the member id as an Integer.
		_showUserPhotos((Integer)view.getTag());
	}

	public void _showUserPhotos(int member_id) {
		Intent intent = new Intent(this, RemotePage.class);
		intent.putExtra("__passed_title_id", R.string.photos);
		int mid = prefs.getInt("member_id", -1);
		// The path carries the device language, the member whose photos are shown, and the
		// viewer's own id.
		intent.putExtra("__passed_path", "https://www.tracker-app.example/iP/user_photos/"+Locale.getDefault().getLanguage()+"/"+member_id+"/"+mid);
		intent.putExtra("__passed_help_anchor", "a2199086");
		startActivity(intent);
	}
	
	public void showActivityMap(View view) {
		Intent i = new Intent(this, ActivityMap.class);
		i.putExtra("__type", ActivityMap.PROFILE_TYPE);
		i.putExtra("__member", ""+(Integer)view.getTag());
		startActivity(i);
	}

	/**
	 * Opens the insights page for the profile being viewed. With no Column, or a Column id of 0,
	 * the logged-in member's id is used. The stored unit is capitalised with underscores turned
	 * into spaces, so "a_b" becomes "A b".
	 */
	public void showInsights() {
		Intent intent = new Intent(this, RemotePage.class);
		intent.putExtra("__passed_title_id", R.string.insights);
		
		String unit = prefs.getString("Units",Util.getDefaultDistanceUnit());
		unit = unit.replaceAll("_", " ");
		unit = unit.substring(0,1).toUpperCase() + unit.substring(1);
		
		int mid = prefs.getInt("member_id", -1);
		int member_id = chosenColumn == null ? prefs.getInt("member_id", -1) : (chosenColumn.id == 0 ? prefs.getInt("member_id", -1) : chosenColumn.id);
		
		Log.v("MEMBERID","https://www.tracker-app.example/iP/insights/"+Locale.getDefault().getLanguage()+"/"+member_id+"/"+mid+"/"+unit);
		intent.putExtra("__passed_path", "https://www.tracker-app.example/iP/insights/"+Locale.getDefault().getLanguage()+"/"+member_id+"/"+mid+"/"+unit);
		intent.putExtra("__passed_help_anchor", "a2200727");
		startActivity(intent);
		
	}

	/**
	 * Clearing chosenColumn makes showInsights use the logged-in member. The screen keeps a null
	 * Column afterwards.
	 */
	public void _showInsights() {
		chosenColumn = null;
		showInsights();
	}
	
	/**
	 * Scrolls the page scroller and, for the two member pages, resets the list to a lone loading
	 * row.
	 */
	public void showSection(int page) {
		PageScroller scroller = (PageScroller) findViewById(R.id.explore_scroller);
		scroller.setCurrentScreen(page);
		
		if (page == 1) setFollowersLoading();
		if (page == 2) setFollowingLoading();
	}

	/**
	 * Guard that drops overlapping follower loads. The loaded and failed callbacks clear it.
	 */
	boolean loading_followers = false;
	FollowerFollowingLoader followers_loader;
	
	public void setFollowersLoading() {
		followers_adapter.clear();
		followers_adapter.add(followers_loading);
		followers_adapter.notifyDataSetChanged();
	}

	public void loadFollowers() {
		if (loading_followers) return;

		loading_followers = true;
		
		int member_id;
		
		// A Column id of 0 is treated as the logged-in member, whose id comes from preferences.
		if (chosenColumn.id == 0) {
			member_id = prefs.getInt("member_id",-1);
		} else {
			member_id = chosenColumn.id;
		}
		
		// Unregistering the previous loader first means only the newest request can deliver
		// results to this screen.
		if (followers_loader != null) followers_loader.unRegister();
		followers_loader = new FollowerFollowingLoader(this, member_id, true, outfrontBackgroundService);
	}
			
	boolean loading_following = false;
	FollowerFollowingLoader following_loader;
	
	public void setFollowingLoading() {
		following_adapter.clear();
		following_adapter.add(following_loading);
		following_adapter.notifyDataSetChanged();
	}

	public void loadFollowing() {
		if (loading_following) return;

		loading_following = true;
		
		int member_id = 0;
		if (chosenColumn.id == 0) {
			member_id = prefs.getInt("member_id",-1);
		} else {
			member_id = chosenColumn.id;
		}
		
		if (following_loader != null) following_loader.unRegister();
		following_loader = new FollowerFollowingLoader(this, member_id, false, outfrontBackgroundService);
	}

	/**
	 * The loader may call back off the main thread, so the flag is cleared here and the list
	 * change is posted to a Handler built on the main thread along with this activity.
	 */
	public void followersLoaded(ArrayList<Member> members) {
		loading_followers = false;
		FollowersLoadedProcess process = new FollowersLoadedProcess(members);
		followersLoadedHandler.post(process);
	}

	public void followersLoadFailed() {
		loading_followers = false;
		FollowerLoadFailedProcess process = new FollowerLoadFailedProcess();
		followersLoadFailedHandler.post(process);
	}

	/**
	 * Hides the failure panel, shows the list again and puts back the loading row.
	 */
	public void reloadFollowers() {
		LinearLayout failed_to_load = (LinearLayout) followers_page.findViewById(R.id.failed_to_load);
		failed_to_load.setVisibility(View.GONE);
		followers_list.setVisibility(View.VISIBLE);
		setFollowersLoading();
	}

	public void followingLoaded(ArrayList<Member> members) {
		loading_following = false;
		FollowingLoadedProcess process = new FollowingLoadedProcess(members);
		followingLoadedHandler.post(process);
	}

	public void followingLoadFailed() {
		loading_following = false;
		FollowingLoadFailedProcess process = new FollowingLoadFailedProcess();
		followingLoadFailedHandler.post(process);
	}

	public void reloadFollowing() {
		LinearLayout failed_to_load = (LinearLayout) following_page.findViewById(R.id.failed_to_load);
		failed_to_load.setVisibility(View.GONE);
		following_list.setVisibility(View.VISIBLE);
		setFollowingLoading();
	}

	final Handler followersLoadedHandler = new Handler();
	class FollowersLoadedProcess implements Runnable {
		ArrayList<Member> followers;

		public FollowersLoadedProcess(ArrayList<Member> members) {
			followers = members;
		}

		@Override
		public void run() {
			// Both placeholders are removed first so a finished load never shows a stale spinner
			// or empty row. An empty result then adds the "none" row, and anything else is
			// appended in order.
			followers_adapter.remove(followers_loading);
			followers_adapter.remove(followers_none);
			if (followers.size() == 0) {
				followers_adapter.add(followers_none);
			} else {
				for (int i = 0; i < followers.size(); i++) {
					followers_adapter.add(followers.get(i));
				}
			}
			followers_adapter.notifyDataSetChanged();
		}
	}

	final Handler followersLoadFailedHandler = new Handler();
	class FollowerLoadFailedProcess implements Runnable {
		@Override
		public void run() {
			// On failure the list is swapped for the failure panel; tapping the panel calls
			// reloadFollowers.
			LinearLayout failed_to_load = (LinearLayout) followers_page.findViewById(R.id.failed_to_load);
			failed_to_load.setVisibility(View.VISIBLE);
			followers_list.setVisibility(View.GONE);
		}
	}

	final Handler followingLoadedHandler = new Handler();
	class FollowingLoadedProcess implements Runnable {
		ArrayList<Member> following;

		public FollowingLoadedProcess(ArrayList<Member> members) {
			following = members;
		}

		@Override
		public void run() {
			following_adapter.remove(following_loading);
			following_adapter.remove(following_none);
			if (following.size() == 0) {
				following_adapter.add(following_none);
			} else {
				for (int i = 0; i < following.size(); i++) {
					following_adapter.add(following.get(i));
				}
			}
			following_adapter.notifyDataSetChanged();
		}
	}

	final Handler followingLoadFailedHandler = new Handler();
	class FollowingLoadFailedProcess implements Runnable {
		@Override
		public void run() {
			LinearLayout failed_to_load = (LinearLayout) following_page.findViewById(R.id.failed_to_load);
			failed_to_load.setVisibility(View.VISIBLE);
			following_list.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps the title bar for the search bar or back. When showing search it focuses the box and
	 * asks for the soft keyboard.
	 */
	public void toggleSearch(View view) {

		final LinearLayout title_bar = (LinearLayout)findViewById(R.id.title_bar);
		final LinearLayout search_bar = (LinearLayout)findViewById(R.id.search_bar);

		if (title_bar.getVisibility() == View.GONE) {
			title_bar.setVisibility(View.VISIBLE);
			search_bar.setVisibility(View.GONE);
		} else {
			title_bar.setVisibility(View.GONE);
			search_bar.setVisibility(View.VISIBLE);
			final EditText search_box = (EditText) findViewById(R.id.search_box);
			search_box.requestFocus();

			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(search_box,InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Replaces whatever the list of Columns holds with the single loading row.
	 */
	public void setColumnsLoading() {
		columnAdapter.clear();
		columnAdapter.add(columnLoading);
		columnAdapter.notifyDataSetChanged();
	}

	boolean loadingColumns = false;

	/**
	 * Requests the list of Columns from getWall through the service. The guard stays set until
	 * callReturned or callFailed sees the getWall reply.
	 */
	public void loadColumns() {
		if (loadingColumns) return; //Already loading.
		
		loadingColumns = true;

        String url = Util.getAPIURL("https://www.tracker-app.example/api2/getWall");

		try {
			outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, null, null, 3);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void setActivitiesLoading() {
		activitiesAdapter.clear();
		activitiesAdapter.add(activitiesLoading);
		activitiesAdapter.notifyDataSetChanged();
	}
	
	boolean loading_activities = false;
	boolean first = true;

	/**
	 * Requests the next page of the current feed. Standalone mode loads its single activity
	 * instead. Local mode reads from the device database with mode 0 for recent activities and 1
	 * for downloads; remote mode sends the parameters with the new start offset.
	 */
	public void loadActivities() {

		if (standalone) {
			loadMore(selectedActivity,false);

			return;
		}

		//Nearby activities wait for a location fix
		if (chosenColumn != null) {
			if (chosenColumn.type.equals("special") && chosenColumn.value.equals("nearby") && acquired_location == false) {
				return;
			}
		}

		// Only one page request at a time. The loaded and failed callbacks clear this flag.
		if (loading_activities) return;
		loading_activities = true;

		// The first call keeps offset 0; each later one moves forward a page first, so calls fetch
		// starts 0, 5, 10 when load_limit is 5.
		if (first != true) offset += load_limit;

		first = false;

		if (local) {
			int mode = (chosenColumn != null && chosenColumn.type.equals("__my_activities")) ? 0 : 1;

			localActivitiesLoader = new LocalActivitiesLoader(this,mode,offset,load_limit,false);
		} else {

			ArrayList<String> kept_names = new ArrayList<String>();
			ArrayList<String> kept_values = new ArrayList<String>();

			//Drop any previous start offset
			for (int i = 0; i < activitiesParamNames.size(); i++) {
				String field = activitiesParamNames.get(i);
				String value = activitiesParamValues.get(i);
				if (!field.equals("start")) {
					kept_names.add(field);
					kept_values.add(value);
				}
			}

			// For names [limit, member_id, start] and values [5, 42, 0], the old start is dropped
			// and start 5 is appended on the second call.
			activitiesParamNames = kept_names;
			activitiesParamValues = kept_values;

			activitiesParamNames.add("start");
			activitiesParamValues.add(""+offset);

			remoteActivitiesLoader = new RemoteActivitiesLoader(this,getActivitiesURL,activitiesParamNames, activitiesParamValues, outfrontBackgroundService);
		}
	}

	/**
	 * The flag is cleared before posting so the next page can be requested as soon as this one is
	 * shown.
	 */
	public void localActivitiesLoaded(ArrayList<MMTActivity> acts) {
		loading_activities = false;

		LoadLocalActivitiesProcess process = new LoadLocalActivitiesProcess(acts);
		LoadLocalActivitiesHandler.post(process);
	}
	final Handler LoadLocalActivitiesHandler = new Handler();
	class LoadLocalActivitiesProcess implements Runnable {

		private ArrayList<MMTActivity> acts;

		public LoadLocalActivitiesProcess(ArrayList<MMTActivity> a) {
			acts = a;
		}

		public void run() {

			// The trailing loading row is removed, the new rows appended, and a loading row added
			// again only when this page had rows. An empty page ends paging, and an empty first
			// page shows the "none" row.
			activitiesAdapter.remove(activitiesLoading);
			if (acts.size() != 0 || activitiesAdapter.getCount() > 0) {
				for (int i = 0; i < acts.size(); i++) {
					activitiesAdapter.add(acts.get(i));
				}
				if (acts.size() != 0) activitiesAdapter.add(activitiesLoading);
			} else {
				if (offset == 0) activitiesAdapter.add(activitiesNone);
			}

			activitiesAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clears the paging guard and hands the rows to the main thread.
	 */
	public void remoteActivitiesLoaded(ArrayList<MMTActivity> acts) {
		loading_activities = false;
		RemoteActivitiesLoadedProcess process = new RemoteActivitiesLoadedProcess(acts);
		remoteActivitiesLoadedHandler.post(process);
	}

	final Handler remoteActivitiesLoadedHandler = new Handler();
	class RemoteActivitiesLoadedProcess implements Runnable {

		private ArrayList<MMTActivity> acts;

		public RemoteActivitiesLoadedProcess(ArrayList<MMTActivity> a) {
			acts = a;
		}

		public void run() {

			// The finished loader is unregistered first so it cannot deliver again.
			if (remoteActivitiesLoader != null) remoteActivitiesLoader.unRegister();
			activitiesAdapter.remove(activitiesLoading);
			activitiesAdapter.remove(activitiesError);

			// On the first page of a member's or the own profile, a header row carrying the author
			// name and id is placed above the activities.
			if (!local && offset == 0) {
				if (chosenColumn.type.equals("user") || chosenColumn.value.equals("mytracks")) {
					if (chosenColumn.value != null && chosenColumn.value.equals("mytracks")) {
						activitiesProfileHeader.author = prefs.getString("ScreenName", null);
						activitiesProfileHeader.author_id = prefs.getInt("member_id", -1);
					} else {
						activitiesProfileHeader.author = chosenColumn.name;
						activitiesProfileHeader.author_id = chosenColumn.id;
					}

					activitiesAdapter.add(activitiesProfileHeader);
				}
			}

			// An empty page on the home feed shows the no-friends row at any offset; other feeds
			// show "none" only when nothing came back on the first page.
			if (acts.size() == 0) {
				if (chosenColumn.type.equals("special") && chosenColumn.value.equals("home")) {
					activitiesAdapter.add(activitiesNoFriends);
				} else {
					if (offset == 0) activitiesAdapter.add(activitiesNone);
				}
			} else {
				for (int i = 0; i < acts.size(); i++) {
					activitiesAdapter.add(acts.get(i));
				}
				// Every non-empty page ends with a loading row that leads to the next page, except
				// the single-activity view, which has no further pages.
				if (chosenColumn.type.equals("single_activity") == false) {
					activitiesAdapter.add(activitiesLoading);
				}
			}

			activitiesAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on the main looper after an activity finishes loading. It redraws the list unless a
	 * pending action is about to open another screen, then carries out whichever pending actions
	 * are flagged. The share, route and edit flags are cleared here; the email, sync, replay and
	 * speed flags are cleared by their do methods.
	 */
	final Handler RefreshActivitiesHandler = new Handler(Looper.getMainLooper());
	class RefreshActivitiesProcess implements Runnable {
		public void run() {
		
			if (replaying == false && showing_speed == false && showing_moments == false && showing_photos == false && using_route == false && showing_edit == false && showing_activity_insights == false){
				activitiesAdapter.notifyDataSetChanged();
			}
		
			if (emailing) {
				doEmail();
			}

			if (syncing_public) {
				doSync(true);
			}
			if (syncing_private) {
				doSync(false);
			}

			if (replaying) {
				doShowReplay();
			}

			if (sharing) {
				sharing = false;
				Sharer.share(Explore.this, selectedActivity);
			}

			if (using_route) {
				using_route = false;
				OutFrontApp application = (OutFrontApp)getApplication();
				Intent i = new Intent(Explore.this, Tracking.class);
				i.putExtra("__activity_route", true);

				application.setPassedActivity(selectedActivity);
				startActivity(i);
			}

			if (showing_edit) {
				showing_edit = false;
				OutFrontApp application = (OutFrontApp)getApplication();

				Intent i = new Intent(Explore.this, Edit.class);

				application.setPassedActivity(selectedActivity);
				startActivityForResult(i,0);
			}

			if (showing_speed) {
				doShowSpeedData();
			}
		}
	}

	/**
	 * Follows the member automatically when the screen was opened with the "__follow" extra.
	 */
	public void memberInfoLoaded() {
		if (start_following) {
		 	follow(null);
		}
	}

	/**
	 * The buttons are switched at once, before the server answers, and the startFollowing request
	 * carries the Column's member id. unfollow mirrors this with stopFollowing.
	 */
	public void follow(View view) {
		TextView follow = (TextView) findViewById(R.id.follow_button);
		TextView unfollow = (TextView) findViewById(R.id.unfollow_button);
		unfollow.setVisibility(View.VISIBLE);
		follow.setVisibility(View.GONE);
		
		ArrayList<String> paramNames = new ArrayList<String>();
		paramNames.add("member_id");
		ArrayList<String> paramValues = new ArrayList<String>();
		paramValues.add(""+chosenColumn.id);
		
		String url = Util.getAPIURL("https://www.tracker-app.example/api2/startFollowing");
		
		try {
			outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, paramNames, paramValues, 3);
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
	}
	
	public void unfollow(View view) {
		TextView follow = (TextView) findViewById(R.id.follow_button);
		TextView unfollow = (TextView) findViewById(R.id.unfollow_button);
		unfollow.setVisibility(View.GONE);
		follow.setVisibility(View.VISIBLE);
		
		ArrayList<String> paramNames = new ArrayList<String>();
		paramNames.add("member_id");
		ArrayList<String> paramValues = new ArrayList<String>();
		paramValues.add(""+chosenColumn.id);
		
		String url = Util.getAPIURL("https://www.tracker-app.example/api2/stopFollowing");
		
		try {
			outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, paramNames, paramValues, 3);
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Clears the paging guard and shows the error row on the main thread.
	 */
	public void remoteActivitiesLoadFailed() {
		loading_activities = false;
		RemoteActivitiesLoadFailedProcess process = new RemoteActivitiesLoadFailedProcess();
		remoteActivitiesLoadFailedHandler.post(process);
	}

	final Handler remoteActivitiesLoadFailedHandler = new Handler();
	class RemoteActivitiesLoadFailedProcess implements Runnable {

		public void run() {
			// The error row is removed before it is added so repeated failures leave only one.
			activitiesAdapter.remove(activitiesLoading);
			activitiesAdapter.remove(activitiesError);
			activitiesAdapter.add(activitiesError);
			activitiesAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Back returns to the activities page first
		if (!standalone && keyCode == KeyEvent.KEYCODE_BACK) {
			if (chosenColumn == null) {
				return super.onKeyDown(keyCode, event);
			}
			PageScroller scroller = (PageScroller) findViewById(R.id.explore_scroller);
			if (scroller.getCurrentScreen() == 0) {
				return super.onKeyDown(keyCode, event);
			}
			showSection(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Ignored in standalone mode. On the list of Columns a real row opens a new Explore for that
	 * Column, the error row resets to loading, and the loading row does nothing. On member pages a
	 * real member opens that profile. Positions index the same lists that were given to the member
	 * adapters.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (standalone) return;

		parent.clearFocus();
		if(parent == activities_list) {
			if (chosenColumn == null && columnAdapter != null) {
				if (columnAdapter.getItem(position) == columnLoading) {
					return;
				} else if (columnAdapter.getItem(position) == columnError) {
					setColumnsLoading();
					columnAdapter.notifyDataSetChanged();
					return;
				} else {
					Column column = columnAdapter.getItem(position);
					Intent i = new Intent(this, Explore.class);
					i.putExtra("__local", local);
					i.putExtra("__column", column);
					startActivity(i);
				}
			}
		} else if(parent == followers_list) {
			Member member = followers.get(position);
			// Placeholder ids are ignored: -1 and -5 here, -3 as well; on the following page -2,
			// -6 and -4.
			if (member.member_id == -1 || member.member_id == -5) {
				return;
			} else if (member.member_id == -3) {
				return;
			} else {
				Column column = new Column("user",member.name, member.member_id,"");
				Intent i = new Intent(this, Explore.class);
				i.putExtra("__local", false);
				i.putExtra("__column", column);
				startActivity(i);
			}
		} else if (parent == following_list) {
			Member member = following.get(position);
			if (member.member_id == -2 || member.member_id == -6  || member.member_id == -4) {
				return;
			} else {
				Column column = new Column("user",member.name,  member.member_id,"");
				Intent i = new Intent(this, Explore.class);
				i.putExtra("__local", false);
				i.putExtra("__column", column);
				startActivity(i);
			}
		}
	}

	/**
	 * Fetches the stored reply for this screen's request id from the service. Any failure to fetch
	 * ends quietly. Avatar URLs are matched by prefix because they carry query strings; the rest
	 * are matched exactly. Replies that are not valid JSON go to callFailed.
	 */
	public void callReturned(String url, String id) {
		String reply = null;

		try {
			reply = outfrontBackgroundService.getAPIRequestReply(id);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		if (url.startsWith(Util.getAPIURL("https://www.tracker-app.example/api2/getAvatar"))) {
			GetAvatarProcess process = new GetAvatarProcess(reply);
			getAvatarHandler.post(process);
		} else if (url.startsWith(Util.getAPIURL("https://www.tracker-app.example/api2/setAvatar"))) {
			try {
				JSONObject json = new JSONObject(reply);

				if (json.has("delete")) {

					String delete = json.get("delete").toString();

					// A confirmed avatar deletion triggers a fresh fetch of the logged-in member's
					// header avatar. Its reply arrives through the getAvatar branch while
					// deletedAvatar is still true.
					if (delete.equals("true")) {
						try {
							int member_id = prefs.getInt("member_id",-1);
							url = Util.getAPIURL("https://www.tracker-app.example/api2/getAvatar")+"?member_id="+member_id+"&header";

							outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, null, null, 1);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				JSONObject json = new JSONObject(reply);

				// Clears the Columns load guard before posting the parse, so a retry is possible
				// right away.
				if (url.equals(Util.getAPIURL("https://www.tracker-app.example/api2/getWall"))) {
					loadingColumns = false;
					GetWallProcess process = new GetWallProcess(json);
					getWallHandler.post(process);
				} else if (url.equals(Util.getAPIURL("https://www.tracker-app.example/api2/likeActivity")) ||
							url.equals(Util.getAPIURL("https://www.tracker-app.example/api2/makeComment")) ||
							url.equals(Util.getAPIURL("https://www.tracker-app.example/api2/deleteActivity")) ||
							url.equals(Util.getAPIURL("https://www.tracker-app.example/api2/syncActivitySegmented"))) {
					//Nothing to do
				} else if (url.equals(Util.getAPIURL("https://www.tracker-app.example/api2/startFollowing"))) {
					SetFollowingProcess process = new SetFollowingProcess(true);
					setFollowingHandler.post(process);
				} else if (url.equals(Util.getAPIURL("https://www.tracker-app.example/api2/stopFollowing"))) {
					SetFollowingProcess process = new SetFollowingProcess(false);
					setFollowingHandler.post(process);
				} else if (url.equals(Util.getAPIURL("https://www.tracker-app.example/api2/updateNotes"))) {
					//Nothing to do
				} else if (url.equals(Util.getAPIURL("https://www.tracker-app.example/api2/removeFollower"))) {
					// These replies only update flags, buttons and a notice; the context menu
					// built next time reflects the new state.
					user_is_following = false;
					

					Util.showMessageDialog(this,"The user has been removed from your followers");
				} else if (url.equals(Util.getAPIURL("https://www.tracker-app.example/api2/blockUser"))) {
					user_is_blocked = true;
					
					TextView follow = (TextView) findViewById(R.id.follow_button);
					TextView unfollow = (TextView) findViewById(R.id.unfollow_button);
					follow.setVisibility(View.GONE);
					unfollow.setVisibility(View.GONE);

					Util.showMessageDialog(this,"The user has been blocked");
				} else if (url.equals(Util.getAPIURL("https://www.tracker-app.example/api2/unblockUser"))) {
					user_is_blocked = false;
					
					TextView follow = (TextView) findViewById(R.id.follow_button);
					follow.setVisibility(View.VISIBLE);

					Util.showMessageDialog(this,"The user has been unblocked");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				callFailed(url);
			}
		}
	}

	final Handler getAvatarHandler = new Handler();
	class GetAvatarProcess implements Runnable {
		private String reply;

		public GetAvatarProcess(String r) {
			reply = r;
		}

		/**
		 * The reply text is handed to AsyncImageLoader with this screen as requester; the image
		 * comes back through imageLoaded.
		 */
		public void run() {
			new AsyncImageLoader(Explore.this,reply);
		}
	}

	final Handler getWallHandler = new Handler();
	class GetWallProcess implements Runnable {
		JSONObject json;

		public GetWallProcess(JSONObject j) {
			json = j;
		}

		/**
		 * Rebuilds the list of Columns from the "wall" array. Each entry's type selects which keys
		 * are read and which Column constructor is used. Unknown types are skipped, and a missing
		 * key throws JSONException, which stops the parse and keeps the Columns added before it.
		 */
		public void run() {

			try {
				columnAdapter.clear();

				JSONArray wall = (JSONArray) json.get("wall");
				for (int i = 0; i < wall.length(); i++) {
					JSONObject item = (JSONObject) wall.get(i);
					String type = (String) item.get("type");

					if (type.equals("special") || type.equals("activity") || type.equals("area")) {

						String value = item.getString("value");
						Column column = new Column(type, value);
						// Only the own-profile Column carries an avatar field in the reply.
						if (value.equals("mytracks")) {
							column.avatar = item.getString("avatar");
						}

						columnAdapter.add(column);
					} else if (type.equals("user")) {
						String name = item.getString("name");
						int id = item.getInt("id");
						String avatar = item.getString("avatar");

						columnAdapter.add(new Column(type,name, id, avatar));
					} else if (type.equals("country")) {
						String value = item.getString("value");
						String code = item.getString("code");

						columnAdapter.add(new Column(type, value, code));
					} else if (type.equals("tag")) {
						String value = item.getString("value");

						columnAdapter.add(new Column(type, value));
					} else if (type.equals("search")) {
						String value = item.getString("value");

						columnAdapter.add(new Column(type, value));
					}
				}

				activities_list.setDividerHeight(0);
				columnAdapter.notifyDataSetChanged();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	final Handler setFollowingHandler = new Handler();
	class SetFollowingProcess implements Runnable {
		boolean following;
		
		public SetFollowingProcess(boolean b) {
			following = b;
		}
		public void run() {
			
		}

	}
	
	final Handler getWallFailedHandler = new Handler();
	class GetWallFailedProcess implements Runnable {

		/**
		 * A failed getWall replaces the list with the error row. Tapping it resets to loading in
		 * onItemClick.
		 */
		public void run() {
			columnAdapter.clear();
			columnAdapter.add(columnError);
			columnAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only getWall and avatar failures need handling. A getWall failure also clears the load guard
	 * so a retry can run.
	 */
	public void callFailed(String url) {
		if (url.equals(Util.getAPIURL("https://www.tracker-app.example/api2/getWall"))) {
			loadingColumns = false;
			GetWallFailedProcess process = new GetWallFailedProcess();
			getWallFailedHandler.post(process);
		} else if (url.startsWith(Util.getAPIURL("https://www.tracker-app.example/api2/getAvatar"))) {
			imageLoadFailed(url);
		}
	}

	/**
	 * A null bitmap is handled like a failed load.
	 */
	public void imageLoaded(String url, Bitmap b) {
		if (b == null) {
			imageLoadFailed(url);
		} else {
			ImageLoadedHandler handler = new ImageLoadedHandler(b);
			imageLoadHandler.post(handler);
		}
	}

	final Handler imageLoadHandler = new Handler();
	class ImageLoadedHandler implements Runnable {
		
		private Bitmap image;
		
		public ImageLoadedHandler(Bitmap b) {
			image = b;
		}
		
		/**
		 * With a pending avatar deletion, the new image is drawn into a 38dp square, rounded with
		 * a 4dp radius, and sent to the header through setIconBitmap. Otherwise it is scaled to w,
		 * rounded, and drawn 15 pixels in from the left of a bitmap w+30 wide; with w 58 that is
		 * an 88×58 bitmap with the avatar at x 15 to 73.
		 */
		public void run() {
			clearIconBitmap();
			if (deletedAvatar) {
				int w = Util.getScaledPixels(38,Explore.this);
				Bitmap background_bitmap = Bitmap.createBitmap(w,w,Bitmap.Config.ARGB_8888); 
				background_bitmap.setDensity(Bitmap.DENSITY_NONE);

				Canvas c = new Canvas(background_bitmap);
				Paint icon_paint = new Paint(); 

				c.drawBitmap(image,null,new RectF(0,0,w,w),icon_paint);
				Bitmap roundedImage = Util.getRoundedCornerBitmap(background_bitmap,Util.getScaledPixels(4,Explore.this));
				roundedImage.setDensity(Bitmap.DENSITY_NONE);

				setIconBitmap(roundedImage);
				// The decoded image is recycled once drawn, so it must not be used after this
				// point.
				image.recycle();
			} else {
				int w = Util.getScaledPixels(29,Explore.this);

				icon_bitmap = Bitmap.createBitmap(w + 30,w,Bitmap.Config.ARGB_8888);
				icon_bitmap.setDensity(Bitmap.DENSITY_NONE);
				Canvas c = new Canvas(icon_bitmap);

				Bitmap scaled = Util.scaleBitmap(image,w);
				Bitmap b = Util.getRoundedCornerBitmap(scaled,Util.getScaledPixels(4,Explore.this));
				scaled.recycle();

				Paint icon_paint = new Paint(); 
				icon_paint.setAntiAlias(true);
				icon_paint.setFilterBitmap(true);

				float w_offset;
				float h_offset;

				w_offset = 15;
				h_offset = 0;

				c.drawBitmap(b,null,new RectF(w_offset,h_offset,w + w_offset,w + h_offset),icon_paint);
				b.recycle();

				setIconBitmap(icon_bitmap);
				image.recycle();
			}
		}
	}

	public void imageLoadFailed(String url) {
		
	}

	/**
	 * The view's tag is the row index. A second like by the same member is skipped. The liker is
	 * added locally before the server answers so the button updates at once.
	 */
	public void like(View view) {
		int index = (Integer)view.getTag();
		MMTActivity activity = activitiesAdapter.getItem(index);

		if (liked(activity)) return;

		ArrayList<String> paramNames = new ArrayList<String>();
		paramNames.add("activity_id");
		ArrayList<String> paramValues = new ArrayList<String>();
		paramValues.add(""+activity.activity_id);

		String url = Util.getAPIURL("https://www.tracker-app.example/api2/likeActivity");
		try {
			outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, paramNames, paramValues, 2);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		String name = prefs.getString("ScreenName", null);
		int member_id = prefs.getInt("member_id", -1);

		Member liker = new Member(name,null,member_id);

		activity.likers.add(liker);

		activitiesAdapter.updateLikeButton(activity);
	}

	/**
	 * Linear scan of the likers for the stored member id. A logged-out user has id -1 and matches
	 * only a liker stored with -1.
	 */
	public boolean liked(MMTActivity activity) {
		int mid = prefs.getInt("member_id", -1);

		for (int i = 0; i < activity.likers.size(); i++) {
			Member liker = activity.likers.get(i);
			if (liker.member_id == mid) return true;
		}
		return false;
	}
	
	public void comment(View view) {
		int index = (Integer) view.getTag();
		comment(index,"");
 	}
	
	public void comment(int index, String prefill) {
		final MMTActivity activity = activitiesAdapter.getItem(index);

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.comment_dialog,null);

		dialog.setContentView(view);

		Rect displayRectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		view.setMinimumWidth((int)(displayRectangle.width() * 0.8f));

		TextView title = (TextView)view.findViewById(R.id.comment_title);
		final EditText comment_box = (EditText)view.findViewById(R.id.comment_box);
		
		comment_box.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus) {
		        	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        }
		    }
		});
		
		
		// An empty prefill, as sent by comment(View), leaves the box blank.
		if (!prefill.equals("")) {
			comment_box.setText("@" + prefill + " ");
		}

		Button cancelButton = (Button)view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		Button postButton = (Button)view.findViewById(R.id.post);
		postButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				// Whitespace-only text is not posted. The text sent to the server is the untrimmed
				// box content, while the local copy stores the trimmed text.
				final String text = (comment_box.getText()+"").trim();

				if (text.equals("")) return;

				ArrayList<String> paramNames = new ArrayList<String>();
				ArrayList<String> paramValues = new ArrayList<String>();

				paramNames.add("activity_id");
				paramValues.add(""+activity.activity_id);

				paramNames.add("comment");
				paramValues.add(""+comment_box.getText());

				callMakeCommentAPI(paramNames, paramValues);

				Log.v("OutFront","Commenting with: -");
				for (int i = 0; i < paramNames.size(); i++) {
					Log.v("OutFront",paramNames.get(i)+": "+paramValues.get(i));
				}

				String form_name = prefs.getString("ScreenName", null);
				int mid = prefs.getInt("member_id", -1);
				long ts = System.currentTimeMillis();

				// The comment is added to the activity locally with the current time, so the row
				// shows it without reloading.
				Comment comment = new Comment(form_name,null,mid,text,ts,activity.activity_id);
				activity.comments.add(comment);

				// The dialog is closed and the row redrawn from a main-looper post after the
				// request is queued.
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.post(new Runnable() {

					public void run() {
						dialog.dismiss();

						activitiesAdapter.invalidateRow(activity);
						activitiesAdapter.notifyDataSetChanged();

					}
				});
			}
		});
		dialog.show();
	}
	
	public void callMakeCommentAPI(ArrayList<String> params, ArrayList<String> values) {
		String url = Util.getAPIURL("https://www.tracker-app.example/api2/makeComment");
		try {
			outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, params, values, 2);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void tweet() {

		Tweet tweet = new Tweet();
		tweet.prompt(this, selectedActivity);
	}

	public void download() {
		loadMore(selectedActivity,false);
	}

	/**
	 * Stores the activity on the device through ActivityDownloader; activitySaved is then called
	 * to redraw its row.
	 */
	public void saveActivity() {
		new ActivityDownloader(this, selectedActivity);

		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "saving");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "saved");

		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
	}

	/**
	 * May be called off the main thread, so the redraw is moved onto the UI thread.
	 */
	public void activitySaved() {
		runOnUiThread(new Runnable() {
			public void run() {
				activitiesAdapter.invalidateRow(selectedActivity);
				activitiesAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Emailing needs the full activity data. If it is missing the flag is set, and
	 * RefreshActivitiesProcess calls doEmail after loadMore finishes.
	 */
	public void email() {
		if (!selectedActivity.data_loaded) {
			emailing = true;
			loadMore(selectedActivity,false);
		} else {
			doEmail();
		}
	}

	public void doEmail() {
		new EmailActivity(this, selectedActivity);
		emailing = false;

		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "sharing");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "email");

		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
	}

	/**
	 * p chooses public (true) or private (false). Without full data the choice is held in
	 * syncing_public or syncing_private until the load completes.
	 */
	public void sync(boolean p) {
		if (!selectedActivity.data_loaded) {
			if (p) {
				syncing_public = true;
			} else {
				syncing_private = true;
			}
			loadMore(selectedActivity,false);
		} else {
			doSync(p);
		}
	}

	public void doSync(boolean p) {
		// The fourth argument is true when the sync is only a step towards opening moments, photos
		// or insights. activitySynced then opens that page.
		new SyncActivity(this, selectedActivity, p, showing_photos || showing_moments || showing_activity_insights, outfrontBackgroundService);
		syncing_public = false;
		syncing_private = false;
	}

	/**
	 * id is the server id the activity now has. A moments, photos or insights request held back by
	 * the sync dialog is opened with it.
	 */
	public void activitySynced(final int id) {
		activitiesAdapter.invalidateRow(selectedActivity);
		activitiesAdapter.notifyDataSetChanged();

		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "syncing");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "synced");

		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

		if (showing_moments) {
			showMoments(id);
		}
		
		if (showing_photos) {
			showPhotosByActivityId(id);
		}
		
		if (showing_activity_insights) {
			showActivityInsights(id);
		}
	}

	/**
	 * Replay needs location points. Unless they are loaded, loadMore is asked for them and replay
	 * continues from RefreshActivitiesProcess.
	 */
	public void showReplay(int index) {
		selectedActivity = activitiesAdapter.getItem(index);

		if (selectedActivity.locations_loaded == false) {
			replaying = true;
			loadMore(selectedActivity,true);
		} else {
			doShowReplay();
		}
	}

	/**
	 * Activities with no points are not replayed, and the pending flag is cleared.
	 */
	public void doShowReplay() {
		if (selectedActivity.locations.size() == 0) {
			Log.v("OutFront","Activity has no points. Not replaying");
			replaying = false;
			return;
		}

		if (selectedActivity.locations_loaded && selectedActivity.data_loaded) {
			activitiesAdapter.notifyDataSetChanged();
		}

		Intent i = new Intent(this, Replay.class);

		OutFrontApp application = (OutFrontApp)getApplication();

		application.setPassedActivity(selectedActivity);
		startActivity(i);
		replaying = false;
	}

	/**
	 * Opens the activity context menu for the row in the view's tag. The view is registered only
	 * for this one opening, so long presses elsewhere do not show it.
	 */
	public void showActivityActions(View v) {
		int row_number = (Integer)v.getTag();

		selectedView = v;

		selectedActivity = activitiesAdapter.getItem(row_number);
		context_menu = 0;

		registerForContextMenu(selectedView);
		closeContextMenu();
		openContextMenu(selectedView);
		unregisterForContextMenu(selectedView);
	}

	/**
	 * Opens the calendar only for a logged-in member; the path holds the member id joined by "-"
	 * to its hashed form.
	 */
	public void showCalendar(View v) {
		Intent i = new Intent(this, RemotePage.class);
		i.putExtra("__passed_title_id", R.string.calendar);
		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

		int id = prefs.getInt("member_id", -1);
		if (id != -1) {
			String hash = Util.getHashedMID(id);
			String s = id +"-"+hash;
			i.putExtra("__passed_path", "https://www.tracker-app.example/iP/calendar/"+Locale.getDefault().getLanguage()+"/"+s);

			startActivity(i);
		}
	}

	public void showMessages(View v) {
		Intent i = new Intent(this, RemotePage.class);
		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

		int mid = prefs.getInt("member_id", -1);
		String hashed_mid = Util.getHashedMID(mid);
		i.putExtra("__passed_path", "https://www.tracker-app.example/iP/ai_messages/"+Locale.getDefault().getLanguage()+"/"+mid+"/"+hashed_mid+"/10/0");
		i.putExtra("__passed_title_id",R.string.activity_insights);
		i.putExtra("__passed_remote_path", "https://www.tracker-app.example/iP/activity_insights/"+Locale.getDefault().getLanguage()+"/"+mid+"/"+hashed_mid);
		i.putExtra("__passed_remote_title",R.string.activity_insights_settings);
		i.putExtra("__passed_remote_icon",R.drawable.filters_ai);
		i.putExtra("__passed_remote_help_anchor","a6941029");
		startActivity(i);
	}

	public void showProfileActions(View v) {
		Intent i = new Intent(this, More.class);
		startActivity(i);
	}



	/**
	 * Builds one of three menus chosen by context_menu. The item ids match the cases in
	 * onContextItemSelected and the third argument sets the order. Edit, sync, insights and photos
	 * appear only for the author's own activities.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int mid = prefs.getInt("member_id", -1);

		switch (context_menu) {
			case 0:
				//Activity menu
				if (selectedActivity.author_id == mid && selectedActivity.timestamp != 0) {
					// A timestamp of 0 leaves out edit and insights even for the author.
					menu.add(0,0,1,getResources().getString(R.string.edit));
					if ((local || standalone) && selectedActivity.downloaded) menu.add(0,7,2,getResources().getString(R.string.sync_with_website));
				}
				
				if (selectedActivity.author_id == mid && selectedActivity.timestamp != 0) {
					menu.add(0,31,3,getResources().getString(R.string.activity_insights));
				}
				
				menu.add(0,1,4,getResources().getString(R.string.share));
				menu.add(0,18,5,getResources().getString(R.string.moments));
				
				if (selectedActivity.author_id == mid) menu.add(0,19,6,"Add photos");
				
				//If this activity is on the cloud and hasn't been downloaded, give the option to download it.
				if (mid != -1 && selectedActivity.duration > 0 && !selectedActivity.downloaded) {
					// Download is offered to logged-in members for activities with a duration that
					// are not yet stored on the device.
					menu.add(0,2,7,getResources().getString(R.string.download_route));
				}
				
				if( local) menu.add(0,8,8,getResources().getString(R.string.use_route));

				//If the activity is in the journal or downloaded and belongs to someone else, give the option to delete it
				if (local && selectedActivity.author_id != mid) {
					// The two delete conditions are exclusive on the author, so at most one Delete
					// item is added. Order 9999 places it last.
					menu.add(0,3,9999,getResources().getString(R.string.delete));
				}
				
				//If the activity belongs to the user, give the option to delete it
				if (selectedActivity.author_id == mid && !standalone) {
					menu.add(0,3,9999,getResources().getString(R.string.delete));
				}
				
				if (!local) {
					menu.add(0,16,10,getResources().getString(R.string.view_likes));
					menu.add(0,14,11,getResources().getString(R.string.view_segments));
					menu.add(0,15,12,getResources().getString(R.string.view_photos));
				}

				if (selectedActivity.has_locations && selectedActivity.activity_id != -1) {
					menu.add(0,30,13,getResources().getString(R.string.suggest_route));
				}
				
				if (selectedActivity.author_id != mid) menu.add(0,20,14,getResources().getString(R.string.report));
				break;
			case 1:
				//Sharing menu
				menu.add(0,4,1,getResources().getString(R.string.facebook));
				menu.add(0,5,2,getResources().getString(R.string.twitter));
				menu.add(0,6,3,getResources().getString(R.string.share_with_other_apps));
				break;
			case 2:
				//Profile menu
				menu.add(0,23,1,getResources().getString(R.string.activity_map));
				menu.add(0,22,2,getResources().getString(R.string.insights));
				menu.add(0,24,3,getResources().getString(R.string.followers));
				menu.add(0,25,4,getResources().getString(R.string.following));
				menu.add(0,26,5,getResources().getString(R.string.photos));
				
				// A viewer looking at someone else's profile also gets remove-follower, block or
				// unblock, and report.
				boolean own_profile = chosenColumn.value != null && chosenColumn.value.equals("mytracks");
				if (chosenColumn.id != mid && !own_profile) {
					if (user_is_following) {
						menu.add(0,29,6,getResources().getString(R.string.remove_from_followers));
					}
					if (user_is_blocked) {
						menu.add(0,28,7,getResources().getString(R.string.unblock));
					} else {
						menu.add(0,27,7,getResources().getString(R.string.block));
					}
					menu.add(0,21,8,getResources().getString(R.string.report));
				}
				break;
		}
	}

	/**
	 * Runs the chosen menu action. Actions that need full data or a server id either set a pending
	 * flag and load or sync first, or open the target directly when the data is already there.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		OutFrontApp application = (OutFrontApp)getApplication();
		
		switch (item.getItemId()) {

			// Editing needs the activity stored on the device. Otherwise showing_edit defers it
			// until loadMore finishes. Request code 0 brings the result back to onActivityResult.
			case 0:
				//Edit
				if (selectedActivity.downloaded) {
					Intent e = new Intent(this, Edit.class);
					application.setPassedActivity(selectedActivity);
					startActivityForResult(e,0);
				} else {
					showing_edit = true;
					loadMore(selectedActivity,false);
				}
				return true;

			case 1:
				//Share
				if (prefs.getString("ScreenName", null) == null) {
					Util.showConfirmationDialog(Explore.this, "You must be logged in to your Tracker App account to share activities. Log in now?", 9);
				} else {

					// An activity not on the server is shared from its data through Sharer; one on
					// the server opens the remote share page for its id.
					if (selectedActivity.activity_id == -1) {
						if (!selectedActivity.data_loaded) {
							sharing = true;
							loadMore(selectedActivity,false);
						} else {
							Sharer.share(this, selectedActivity);
						}
					} else {
						int mid = prefs.getInt("member_id", -1);

						Intent intent = new Intent(this, RemotePage.class);
						intent.putExtra("__passed_title_id", R.string.SHARE);

						SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

						Util.getHashedMID(mid);
						String unit = prefs.getString("Units", Util.getDefaultDistanceUnit());
						// The stored unit gets a capital first letter for the path.
						unit = unit.substring(0,1).toUpperCase() + unit.substring(1);
						
						Log.v("OutFront","https://www.tracker-app.example/iP/share/"+Locale.getDefault().getLanguage()+"/"+selectedActivity.activity_id+"/"+mid+"/"+unit);
						intent.putExtra("__passed_path", "https://www.tracker-app.example/iP/share/"+Locale.getDefault().getLanguage()+"/"+selectedActivity.activity_id+"/"+mid+"/"+unit);
						startActivity(intent);
					}
				}
				return true;

			case 2:
				download();
				return true;

			case 3:
				// Confirmation code 3 is handled by confirmedOK, which deletes the activity.
				Util.showConfirmationDialog(this,"Delete this activity from all your devices?",3);
				return true;

			case 5:
				tweet();
				return true;

			case 6:
				//Share with other apps
				if (!selectedActivity.data_loaded) {
					sharing = true;
					loadMore(selectedActivity,false);
				} else {
					Sharer.share(this, selectedActivity);
				}
				return true;

			case 7:
				showSyncMenu(null,getResources().getString(R.string.public_or_private));
				return true;

			case 8:
				//Use as route
				if (!selectedActivity.data_loaded) {
					using_route = true;
					loadMore(selectedActivity,false);
				} else {
					Intent j = new Intent(this, Tracking.class);
					j.putExtra("__activity_route", true);
					application.setPassedActivity(selectedActivity);
					startActivity(j);
				}
				return true;

			case 13: {
				String path = "https://www.tracker-app.example/explore/activity/"+selectedActivity.activity_id;
				Intent browser = new Intent(Intent.ACTION_VIEW);
				browser.setData(Uri.parse(path));
				startActivity(browser);
				return true;
			}
				
			case 14:
				showSegments(selectedActivity.activity_id);
				return true;
				
			case 15:
				showPhotosByActivityId(selectedActivity.activity_id);
				return true;
				
			case 16:
				showLikers(selectedActivity.activity_id);
				return true;

			case 18:
				// The flag is set before the sync dialog so that, once the activity has a server
				// id, activitySynced opens moments. Cancel in the dialog clears it.
				showing_moments = true;
				if (selectedActivity.activity_id == -1) {
					showSyncMenu(null,getResources().getString(R.string.moments_public_or_private));
				} else {
					showMoments(selectedActivity.activity_id);
				}
				return true;
				
			case 19:
				showing_photos = true;

				if (selectedActivity.activity_id == -1) {
					showSyncMenu(null,getResources().getString(R.string.photos_public_or_private));
				} else {
					showPhotosByActivityId(selectedActivity.activity_id);
				}
				return true;
				
			case 20:
				reportActivity(selectedActivity.activity_id);
				return true;
				
			case 21:
				reportProfile();
				return true;
				
			case 22:
				showInsights();
				return true;
				
			case 23:
				showMap(null);
				return true;
				
			case 24:
				showFollowers(null);
				return true;
				
			case 25:
				showFollowing(null);
				return true;
				
			case 26:
				// The own profile shows the logged-in member's photos; any other profile uses the
				// Column's id.
				if (chosenColumn.value == null) {
					_showUserPhotos(chosenColumn.id);
				} else if (chosenColumn.value.equals("mytracks")) {
					_showUserPhotos(prefs.getInt("member_id", -1));
				} else {
					_showUserPhotos(chosenColumn.id);
				}
				return true;
				
			case 27:
				Util.showConfirmationDialog(this, "Blocking a user will...\n\n" +
						"Remove you from each other's activity feeds and list of followers.\n\n" +
						"Prevent them from following you.\n\n" +
						"Prevent them from viewing any of your activities.",27);
				return true;
				
			case 28:
				Util.showConfirmationDialog(this, "Unblock this user?",28);
				return true;
				
			// Queues removeFollower for the profile's member. callReturned then clears
			// user_is_following and shows a notice.
			case 29: {
				ArrayList<String> paramNames = new ArrayList<String>();
				paramNames.add("member_id");
				ArrayList<String> paramValues = new ArrayList<String>();
				paramValues.add(""+chosenColumn.id);
				
				String url = Util.getAPIURL("https://www.tracker-app.example/api2/removeFollower");
				
				try {
					outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, paramNames, paramValues, 3);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return true;
			}
				
			case 30:
				suggestRoute(selectedActivity.activity_id);
				return true;
				
			case 31:
				showing_activity_insights = true;
				if (selectedActivity.activity_id == -1) {
					showSyncMenu(null,getResources().getString(R.string.activity_insights_public_or_private));
				} else {
					showActivityInsights(selectedActivity.activity_id);
				}
				return true;

			default:
				return false;
		}
	}

	public void reportActivity(int activity_id) {
		// The "message/rfc822" type limits the chooser to mail apps. The subject carries the
		// activity id.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT,"Reporting activity - "+activity_id);
		intent.putExtra(Intent.EXTRA_EMAIL,new String[]{"support@tracker-app.example"});
		intent.setType("message/rfc822");
		startActivity(intent);
	}
	
	public void reportProfile() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT,"Reporting member "+chosenColumn.name+" ("+chosenColumn.id +")");
		intent.putExtra(Intent.EXTRA_EMAIL,new String[]{"support@tracker-app.example"});
		intent.setType("message/rfc822");
		startActivity(intent);
	}

	/**
	 * Asks whether to sync publicly or privately. A non-null view means the call came from the
	 * standalone layout, which takes the first row as the selected activity. Cancel drops the
	 * moments, photos and insights actions waiting for a server id.
	 */
	public void showSyncMenu(View view, String message) {
		// A dialog cannot be shown for a finishing activity, so none is built.
		if (isFinishing()) return;

		if (view != null) selectedActivity = activitiesAdapter.getItem(0);

	    final Dialog dialog = new Dialog(this);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    LayoutInflater inflater = LayoutInflater.from(this);
	    View menu = inflater.inflate(R.layout.public_private_dialog,null);

	    dialog.setContentView(menu);

	    Rect displayRectangle = new Rect();
	    Window window = getWindow();
	    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
	    menu.setMinimumWidth((int)(displayRectangle.width() * 0.8f));

	    TextView mess = (TextView)menu.findViewById(R.id.message);
		mess.setText(message);
		
	    Button public_button = (Button)menu.findViewById(R.id._public);
	    public_button.setOnClickListener(new View.OnClickListener() {

	    	public void onClick(View arg0) {
	    		sync(true);
	    		dialog.dismiss();
	    	}
	    });

	    Button private_button = (Button)menu.findViewById(R.id._private);
	    private_button.setOnClickListener(new View.OnClickListener() {

	    	public void onClick(View arg0) {
	    		sync(false);
	    		dialog.dismiss();
	    	}
	    });

	    Button cancel = (Button)menu.findViewById(R.id.cancel);
	    cancel.setOnClickListener(new View.OnClickListener() {

	    	public void onClick(View arg0) {
	    		showing_moments = showing_photos = showing_activity_insights = false;
	    		dialog.dismiss();
	    	}
	    });

	    dialog.show();
	}
	
	public void deleteStandalone(View view) {
		Util.showConfirmationDialog(this,"Delete this activity?",3);
	}

	/**
	 * Handles codes from Util.showConfirmationDialog: 11 opens the upgrade screen, 9 closes this
	 * one, 3 deletes the selected activity, and 27 and 28 block or unblock the profile's member.
	 */
	public void confirmedCancel(int code) {
		
	}

	public void confirmedOK(int code) {
		if (code == 11) {
			
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "upgrade");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "section_entered_from_explore");

			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);	
			
			Intent i = new Intent(this,Upgrade.class);
			startActivity(i);
		} else if (code == 9) {
			finish();
		} else if (code == 3) {
			activitiesAdapter.remove(selectedActivity);
			// Removing a row shifts later server rows back by one, so the offset drops too. From
			// offset 5 it becomes 4, and the next page starts at 9 instead of 10, so no activity
			// is skipped.
			offset--;
			activitiesAdapter.invalidateRows();
			activitiesAdapter.notifyDataSetChanged();
			db.deleteActivity(selectedActivity.id);

			
			OutFrontApp application = (OutFrontApp)getApplication();

			application.invalidateStats();
			application.removeDownloadedActivity(selectedActivity);
			//Delete from cloud
			int mid = prefs.getInt("member_id", -1);
			// The server copy is deleted only for the author's own activity that has a server id.
			// Others are only removed from the device.
			if (selectedActivity.author_id == mid && selectedActivity.activity_id != -1) {
				ArrayList<String> paramNames = new ArrayList<String>();
				paramNames.add("activity_id");
				ArrayList<String> paramValues = new ArrayList<String>();
				paramValues.add(""+selectedActivity.activity_id);

				String url = Util.getAPIURL("https://www.tracker-app.example/api2/deleteActivity");

				try {
					outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, paramNames, paramValues, 2);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			// Cached map images are keyed by server id and by local id, so each is removed when
			// that id exists.
			if (selectedActivity.activity_id != -1) application.getFileManager().deleteImage("map-entry-id-"+selectedActivity.activity_id);
			if (selectedActivity.id != -1) application.getFileManager().deleteImage("map-local-"+selectedActivity.id);
			
			if (standalone) {
				finish();
			}
		} else if (code == 27) {
			ArrayList<String> paramNames = new ArrayList<String>();
			paramNames.add("member_id");
			ArrayList<String> paramValues = new ArrayList<String>();
			paramValues.add(""+chosenColumn.id);
			
			String url = Util.getAPIURL("https://www.tracker-app.example/api2/blockUser");
			
			try {
				outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, paramNames, paramValues, 3);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if (code == 28) {
			ArrayList<String> paramNames = new ArrayList<String>();
			paramNames.add("member_id");
			ArrayList<String> paramValues = new ArrayList<String>();
			paramValues.add(""+chosenColumn.id);
			
			String url = Util.getAPIURL("https://www.tracker-app.example/api2/unblockUser");
			
			try {
				outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, paramNames, paramValues, 3);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void showLikers(View view) {
		int index = (Integer) view.getTag();
		selectedActivity = activitiesAdapter.getItem(index);

		showLikers(selectedActivity.activity_id);
	}
	
	/**
	 * The likers screen gets the server activity id.
	 */
	public void showLikers(int activity_id) {
		Intent intent = new Intent(this, Likers.class);
		intent.putExtra("__activity_id", activity_id);
		startActivity(intent);
	}

	/**
	 * Opens the author's profile from the Member in the view's tag; does nothing in local mode.
	 */
	public void showAuthor(View view) {
		if (local) return;
		
		Member user = (Member)view.getTag();
		
		Column column = new Column("user",user.name,user.member_id,"");
		Intent intent = new Intent(this, Explore.class);
		intent.putExtra("__local", local);
		intent.putExtra("__column", column);
		startActivity(intent);
	}

	/**
	 * Called from page script. It opens the named member's profile.
	 */
	@JavascriptInterface
	public void showAuthorFromJS(String name, int id) {
		Column column = new Column("user",name,id,"");
		Intent intent = new Intent(this, Explore.class);
		intent.putExtra("__local", false);
		intent.putExtra("__column", column);
		startActivity(intent);
	}

	@JavascriptInterface
	public void showCommentFromJS(final int pos,final String name) {
		runOnUiThread(new Runnable() {
			public void run() {
				comment(pos,name);
			}
		});
	}

	@JavascriptInterface
	public void showAuthorFromJS(String name) {
		Column column = new Column("user",name,-1,"");
		Intent intent = new Intent(this, Explore.class);
		intent.putExtra("__local", false);
		intent.putExtra("__column", column);
		startActivity(intent);
	}

	/**
	 * The view's tag holds the activity id. The gallery path includes the viewer's id and its
	 * hashed form.
	 */
	public void showActivity(View view) {
		if (local) return;

		int mid = prefs.getInt("member_id", -1);
		Intent intent = new Intent(this, RemotePage.class);
		intent.putExtra("__passed_title_id", R.string.EXPLORE);

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

		String hashed = Util.getHashedMID(mid);
		intent.putExtra("__passed_path", "https://www.tracker-app.example/iP/social_gallery/"+Locale.getDefault().getLanguage()+"/"+mid+"/activity/"+view.getTag()+"/"+hashed);
		startActivity(intent);
	}
	
	public void showArea(View view) {
		if (local) return;

		int mid = prefs.getInt("member_id", -1);
		Intent intent = new Intent(this, RemotePage.class);
		intent.putExtra("__passed_title_id", R.string.EXPLORE);

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

		// The area tag must be a String that parses as an integer.
		intent.putExtra("__passed_path", "https://www.tracker-app.example/iP/social_gallery/"+Locale.getDefault().getLanguage()+"/"+mid+"/area/"+Integer.parseInt((String)view.getTag()));
		startActivity(intent);
	}
	
	public void showCountry(View view) {
		if (local) return;

		int mid = prefs.getInt("member_id", -1);
		// The country tag is a list whose element at index 1 is the country code used in the path.
		ArrayList<String> data = (ArrayList<String>)view.getTag();
		
		Intent intent = new Intent(this, RemotePage.class);
		intent.putExtra("__passed_title_id", R.string.EXPLORE);

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

		String hashed = Util.getHashedMID(mid);
		intent.putExtra("__passed_path", "https://www.tracker-app.example/iP/social_gallery/"+Locale.getDefault().getLanguage()+"/"+mid+"/country/"+data.get(1)+"/"+hashed);
		startActivity(intent);
	}

	public void showTag(View view) {
		if (local) return;

		// The tag name is the text of the tapped TextView.
		String value = (String)((TextView)view).getText();
		Column column = new Column("tag",value);
		Intent intent = new Intent(this, Explore.class);
		intent.putExtra("__local", local);
		intent.putExtra("__column", column);
		startActivity(intent);
	}

	@JavascriptInterface
	public void showTagFromJS(String value) {
		Column column = new Column("tag",value);
		Intent intent = new Intent(this, Explore.class);
		intent.putExtra("__local", false);
		intent.putExtra("__column", column);
		startActivity(intent);
	}

	public void loadMore(View view) {
		int index = (Integer)view.getTag();
		MMTActivity activity = activitiesAdapter.getItem(index);

		loadMore(activity,false);
	}

	/**
	 * Makes act the selected activity and fetches what is missing: full data, or location points
	 * when get_locations is true. If it is already loaded, activityLoaded is called at once so any
	 * pending action still runs. Standalone and downloaded activities load from the device; others
	 * from the server. Each loader replaces the previous one.
	 */
	public void loadMore(MMTActivity act, boolean get_locations) {
		selectedActivity = act;
		if (!get_locations) {
			if (act.data_loaded) {
				activityLoaded(act);
				return;
			}
		} else {
			if (act.locations_loaded) {
				activityLoaded(act);
				return;
			}
		}

		OutFrontApp application = (OutFrontApp)getApplication();
		if (standalone) {
			if (localActivityLoader != null) localActivityLoader.unRegister();
			localActivityLoader = new LocalActivityLoader(this,act,false, outfrontBackgroundService);
		} else {
			if (act.downloaded) {
				if (localActivityLoader != null) localActivityLoader.unRegister();
				localActivityLoader = new LocalActivityLoader(this,act,true, outfrontBackgroundService);
			} else {
				if (remoteActivityLoader != null) remoteActivityLoader.unRegister();
				remoteActivityLoader = new RemoteActivityLoader(this,act, outfrontBackgroundService,get_locations,true);
			}
		}
	}

	/**
	 * A cancelled load abandons every pending action so none fires on a later load.
	 */
	public void activityLoadCancelled() {
		saving = false;
		emailing = false;
		syncing_public = false;
		syncing_private = false;
		replaying = false;
		sharing = false;
		showing_moments = false;
		showing_speed = false;
		showing_photos = false;
		using_route = false;
		showing_edit = false;
		showing_activity_insights = false;
	}

	/**
	 * Runs after a load. An activity with both points and data that is not yet on the device is
	 * saved automatically. The standalone screen redraws its single row; otherwise the row is
	 * invalidated and RefreshActivitiesProcess runs its pending actions.
	 */
	public void activityLoaded(MMTActivity activity) {

		Log.v("OutFront","a.locations_loaded = "+activity.locations_loaded+", a.data_loaded = "+activity.data_loaded+", !a.downloaded = "+!activity.downloaded);
		
		if (activity.locations_loaded && activity.data_loaded && !activity.downloaded) {
			saveActivity();
		}

		if (standalone) {
			RefreshStandaloneActivityProcess process = new RefreshStandaloneActivityProcess();
			RefreshStandaloneActivityHandler.post(process);
		} else {
			//Redraw the correct activity
			activitiesAdapter.invalidateRow(activity);
			RefreshActivitiesProcess process = new RefreshActivitiesProcess();
			RefreshActivitiesHandler.post(process);
		}
	}

	/**
	 * Insights need a server id. An activity without one gets the sync dialog first, and
	 * activitySynced opens insights afterwards.
	 */
	public void showActivityInsights(View view) {
		int index = (Integer) view.getTag();
		selectedActivity = activitiesAdapter.getItem(index);

		showing_activity_insights = true;

		if (selectedActivity.activity_id == -1) {
			showSyncMenu(null,getResources().getString(R.string.activity_insights_public_or_private));
		} else {
			showActivityInsights(selectedActivity.activity_id);
		}
	}

	/**
	 * Clears the pending flag and opens the insights page, with the messages page as the secondary
	 * link.
	 */
	public void showActivityInsights(int activity_id) {
		showing_activity_insights = false;

		Intent intent = new Intent(this, RemotePage.class);

		int mid = prefs.getInt("member_id", -1);
		String hashed_mid = Util.getHashedMID(mid);

		intent.putExtra("__passed_path", "https://www.tracker-app.example/iP/ai_activity_insights/"+Locale.getDefault().getLanguage()+"/"+mid+"/"+hashed_mid+"/"+activity_id);
		intent.putExtra("__passed_remote_path", "https://www.tracker-app.example/iP/ai_messages/"+Locale.getDefault().getLanguage()+"/"+mid+"/"+hashed_mid+"/10/0");
		intent.putExtra("__passed_remote_title",R.string.activity_insights);
		intent.putExtra("__passed_remote_icon",R.drawable.comment_ai);
		startActivity(intent);
	}

	public void showMoments(View view) {
		int index = (Integer) view.getTag();
		selectedActivity = activitiesAdapter.getItem(index);

		showing_moments = true;

		if (selectedActivity.activity_id == -1) {
			showSyncMenu(null,getResources().getString(R.string.moments_public_or_private));
		} else {
			showMoments(selectedActivity.activity_id);
		}
	}

	/**
	 * Clears the pending flag and opens moments with the capitalised unit in the path.
	 */
	public void showMoments(int activity_id) {
		showing_moments = false;

		Intent intent = new Intent(this, RemotePage.class);
		intent.putExtra("__passed_title_id", R.string.moments);
		intent.putExtra("__passed_help_anchor", "a2509039");

		int mid = prefs.getInt("member_id", -1);
		String unit = prefs.getString("Units", Util.getDefaultDistanceUnit());
		unit = unit.substring(0,1).toUpperCase() + unit.substring(1);

		intent.putExtra("__passed_path", "https://www.tracker-app.example/iP/moments/"+Locale.getDefault().getLanguage()+"/"+activity_id+"/"+mid+"/"+unit);
		startActivity(intent);
	}

	/**
	 * Same split as the share menu item: local-only activities go through Sharer after their data
	 * loads, and synced ones open the remote share page.
	 */
	public void share(View view) {
		int index = (Integer) view.getTag();
		selectedActivity = activitiesAdapter.getItem(index);

		if (selectedActivity.activity_id == -1) {
			if (!selectedActivity.data_loaded) {
				sharing = true;
				loadMore(selectedActivity,false);
			} else {
				Sharer.share(this, selectedActivity);
			}
		} else {
			int mid = prefs.getInt("member_id", -1);

			Intent intent = new Intent(this, RemotePage.class);
			intent.putExtra("__passed_title_id", R.string.SHARE);

			SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

			Util.getHashedMID(mid);
			String unit = prefs.getString("Units", Util.getDefaultDistanceUnit());
			unit = unit.substring(0,1).toUpperCase() + unit.substring(1);

			Log.v("OutFront","https://www.tracker-app.example/iP/share/"+Locale.getDefault().getLanguage()+"/"+selectedActivity.activity_id+"/"+mid+"/"+unit);
			intent.putExtra("__passed_path", "https://www.tracker-app.example/iP/share/"+Locale.getDefault().getLanguage()+"/"+selectedActivity.activity_id+"/"+mid+"/"+unit);
			startActivity(intent);
		}
	}

	/**
	 * Redraws the standalone list with the selected activity as its only row. A manual entry stops
	 * there. A tracked activity with zero duration gets a dialog whose OK deletes it and closes
	 * the screen. Any other tracked activity gets the sync dialog if it has no server id and a
	 * battery popup if the integrity check fails.
	 */
	final Handler RefreshStandaloneActivityHandler = new Handler(Looper.getMainLooper());
	class RefreshStandaloneActivityProcess implements Runnable {
		public void run() {
			activitiesAdapter.clear();
			activitiesAdapter.add(selectedActivity);
			activitiesAdapter.notifyDataSetChanged();
			if (selectedActivity.type.equals("__manual")) return;
			
			if (selectedActivity.duration == 0) {
				final Dialog dialog = new Dialog(Explore.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				LayoutInflater inflater = LayoutInflater.from(Explore.this);
				View view = inflater.inflate(R.layout.no_activity_dialog,null);

				dialog.setContentView(view);

				Rect displayRectangle = new Rect();
				Window window = getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
				view.setMinimumWidth((int)(displayRectangle.width() * 0.8f));

				Button okButton = (Button)view.findViewById(R.id.ok);
				okButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						dialog.dismiss();
						db.deleteActivity(selectedActivity.id);
						OutFrontApp application = (OutFrontApp)getApplication();
						
						application.invalidateStats();
						application.removeDownloadedActivity(selectedActivity);
						finish();
					}
				});
				dialog.show();
			} else {
				if (selectedActivity.activity_id == -1) showSyncMenu(null,getResources().getString(R.string.public_or_private));
				
				Log.v("OutFront","Checking data integrity");
				if (Util.checkActivityIntegrity(selectedActivity, Explore.this) == false) {
					Util.showBatteryPopup(Explore.this);
				}
			}
		}
	}

	/**
	 * Clears the pending flag and opens the data screen with data type 1 for the selected
	 * activity.
	 */
	public void doShowSpeedData() {
		showing_speed = false;

		Intent i = new Intent(this, Data.class);
		OutFrontApp application = (OutFrontApp)getApplication();
		
		application.setPassedActivity(selectedActivity);
		i.putExtra("__data_type", 1);
		startActivity(i);
	}

	public void tweeted(){
	
	}

	public void tweetFailed(){
	
	}

   //Activity menu
	public void showSpeedData(View view) {

		// Speed data needs the full activity. Without it, the flag defers opening until the load
		// completes.
		int index = (Integer)view.getTag();
		selectedActivity = activitiesAdapter.getItem(index);

		if (!selectedActivity.data_loaded) {
			showing_speed = true;
			loadMore(selectedActivity,false);
		} else {
			doShowSpeedData();
		}
	}

	//Activity menu
	public void showHeartRateData(View view) {
		// Heart rate, cadence and power open the same data screen with types 2, 3 and 4, without
		// loading first.
		Intent i = new Intent(this, Data.class);
		int index = (Integer)view.getTag();
		MMTActivity activity = activitiesAdapter.getItem(index);
		OutFrontApp application = (OutFrontApp)getApplication();
		
		application.setPassedActivity(activity);
		i.putExtra("__data_type", 2);
		startActivity(i);
	}

	//Activity menu
	public void showCadenceData(View view) {
		Intent i = new Intent(this, Data.class);
		int index = (Integer)view.getTag();
		MMTActivity activity = activitiesAdapter.getItem(index);

		OutFrontApp application = (OutFrontApp)getApplication();
		application.setPassedActivity(activity);
		i.putExtra("__data_type", 3);
		startActivity(i);
	}

	//Activity menu
	public void showPowerData(View view) {
		Intent i = new Intent(this, Data.class);
		int index = (Integer)view.getTag();
		MMTActivity activity = activitiesAdapter.getItem(index);

		OutFrontApp application = (OutFrontApp)getApplication();
		
		application.setPassedActivity(activity);
		i.putExtra("__data_type", 4);
		startActivity(i);
	}

	/**
	 * Elevation graphs need any one of three stored upgrade flags. Otherwise confirmation 11
	 * offers the upgrade screen.
	 */
	public void showElevation(View view) {

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
		boolean graphs = prefs.getBoolean("com.valrenia.outfrontfree.graphs",false);
		boolean upgrade = prefs.getBoolean("com.valrenia.outfrontfree.upgrade",false);
		boolean temp_upgrade = prefs.getBoolean("temp_upgrade_to_pro",false);

		if (!graphs && !upgrade && !temp_upgrade) {
			String message = "This feature is not enabled in OutFront FREE. Upgrade now?";
			Util.showConfirmationDialog(this, message, 11);
			return;
		}

		Intent i = new Intent(this, DataGraph.class);
		int index = (Integer)view.getTag();
		MMTActivity activity = activitiesAdapter.getItem(index);

		OutFrontApp application = (OutFrontApp)getApplication();
		application.setPassedActivity(activity);

		i.putExtra("__graph_type", 0);
		i.putExtra("__data_type", 0);
		startActivity(i);
	}

	/**
	 * Every request is queued under this object's string form, which is how replies for this
	 * screen are found again in callReturned.
	 */
	public String getAPIRequestId() {
		return this.toString();
	}

	/**
	 * Used only for the nearby feed. The first fix adds lat and lng to the request, marks the
	 * location acquired and loads the feed. Monitoring is then stopped, so one fix serves the
	 * screen. When no request parameters exist only the stop runs.
	 */
	@Override
	public void updateLocation(double latitude, double longitude, double altitude, double nominalAltitude,	double accuracy, double time, double distance, double speed, double topSpeed, double ascent,	double descent, double direction, int calories,	int caloriesPerHour, boolean paused, boolean autoPaused, double pausedTime,	boolean moving) {
		
		if (activitiesParamNames != null) {
			activitiesParamNames.add("lat");
			activitiesParamNames.add("lng");
	
			activitiesParamValues.add(""+latitude);
			activitiesParamValues.add(""+longitude);
	
			acquired_location = true;
	
			loadActivities();
		}
		
		try {
			outfrontBackgroundService.stopMonitoringLocation();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void paused(boolean paused, boolean autoPaused, double pausedTime, boolean moving) {
	
	}

	/**
	 * Sorts results by request code: login restarts the screen, 0 is the edit result, camera and
	 * gallery results go to cropping, the crop result becomes the new avatar, and the delete code
	 * removes the avatar.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// finish and then startActivity with the same intent rebuilds the screen for the logged-in
		// member.
		if (requestCode == LOGIN_RESULT_CODE && resultCode == RESULT_OK) {
			Intent callingIntent = getIntent();
			finish();
			startActivity(callingIntent);
		} else if (requestCode == 0) {
			// The edit screen reports changes through "__activity_modified"; only then are the
			// rows redrawn.
			boolean modified = data != null && data.getBooleanExtra("__activity_modified", false);
			if (modified) {
				activitiesAdapter.invalidateRows();
				activitiesAdapter.notifyDataSetChanged();
			}
		} else if ((requestCode == REQUEST_CAMERA || requestCode == REQUEST_GALLERY) && resultCode == RESULT_OK) {

			try {

				InputStream stream = null;
				Uri uri = null;

				// The camera already wrote to imageFilePath. A gallery pick is decoded and
				// re-encoded into a new local file so the cropper gets a file URI it can
				// overwrite.
				if (requestCode == REQUEST_CAMERA) {
					File imageFile = new File(imageFilePath);
					uri = Uri.fromFile(imageFile);
				} else {
					uri = data.getData();
					stream = getContentResolver().openInputStream(uri);
					Bitmap bmp = BitmapFactory.decodeStream(stream);
					stream.close();
					createImageFile(bmp);
					try {
						uri = Uri.fromFile(new File(imageFilePath));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Crops to a square, writing back into the same file.
				Crop.of(uri, uri).asSquare().start(this);	

			} catch(Exception e) {

			}	
			
		} else if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
			try {
				// The cropped file is decoded and rotated by its EXIF orientation (90, 180 or
				// 270), so the avatar is upright.
				final Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath);
				if (bitmap == null) return;

				ExifInterface exif;
				exif = new ExifInterface(imageFilePath);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

				Bitmap resized;

				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						resized = PhotoManagingActivity.rotateImage(bitmap, 90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						resized = PhotoManagingActivity.rotateImage(bitmap, 180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						resized = PhotoManagingActivity.rotateImage(bitmap, 270);
						break;
					default:
						resized = bitmap;
						break;
				}

				int w = Util.getScaledPixels(90,Explore.this);

				ImageView img = (ImageView) findViewById(R.id.header_avatar);

				Bitmap avatar = setAvatar(resized,w,img);

				//Save image locally
				OutFrontApp application = (OutFrontApp)getApplication();
				FileManager file_manager = application.getFileManager();

				// The avatar is cached locally under "avatar-" plus the header author's id, then
				// uploaded base64-encoded through setAvatar.
				String filename = "avatar-"+activitiesProfileHeader.author_id;
				file_manager.saveImage(avatar,filename, 100);

				//Upload image
				ArrayList<String> paramNames = new ArrayList<String> ();
				paramNames.add("member_id");
				paramNames.add("image");
				ArrayList<String> paramValues = new ArrayList<String> ();
				paramValues.add(""+activitiesProfileHeader.author_id);
				String encoded;
				encoded = Util.convertToBase64(avatar);

				paramValues.add(encoded);

				String url = Util.getAPIURL("https://www.tracker-app.example/api2/setAvatar");

				try {
					outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, paramNames, paramValues, 11);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				avatar.recycle();

				//Update view
				img.invalidate();

				//Delete the image file
				file_manager.deleteImage(imageFilePath);
				// The temp file has been deleted, so the path is cleared.
				imageFilePath = "";
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == REQUEST_AVATAR_DELETE) {
			// Deleting the avatar sends member_id and delete=true to setAvatar after removing the
			// cached file. Unlike deleteAvatar, this path does not set deletedAvatar.
			ArrayList<String> paramNames = new ArrayList<String> ();
			paramNames.add("member_id");
			paramNames.add("delete");
			ArrayList<String> paramValues = new ArrayList<String> ();
			paramValues.add(""+activitiesProfileHeader.author_id);
			paramValues.add("true");

			OutFrontApp application = (OutFrontApp)getApplication();
			FileManager file_manager = application.getFileManager();

			String filename = "avatar-"+activitiesProfileHeader.author_id;
			file_manager.deleteImage(filename);

			String url = Util.getAPIURL("https://www.tracker-app.example/api2/setAvatar");

			try {
				outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, paramNames, paramValues, 11);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} 
	}

	public Bitmap setAvatar(Bitmap bitmap, int w, ImageView avatar_view) {
		// Shows bitmap in avatar_view with rounded 4dp corners and returns a smaller copy for
		// saving and upload. The 256-pixel canvas is drawn into and then recycled.
		final int MAX_AVATAR_WIDTH = 256, MAX_AVATAR_HEIGHT = 256;

		Bitmap background_bitmap = Bitmap.createBitmap(MAX_AVATAR_WIDTH, MAX_AVATAR_HEIGHT,Bitmap.Config.ARGB_8888);
		background_bitmap.setDensity(Bitmap.DENSITY_NONE);

		Canvas c = new Canvas(background_bitmap);
		Paint icon_paint = new Paint(); 

		c.drawBitmap(bitmap,null,new RectF(0,0,w,w),icon_paint);
		Bitmap roundedImage = Util.getRoundedCornerBitmap(bitmap,Util.getScaledPixels(4,Explore.this));
		roundedImage.setDensity(Bitmap.DENSITY_NONE);

		avatar_view.setBackgroundDrawable(new BitmapDrawable(roundedImage));
		avatar_view.invalidate();
		background_bitmap.recycle();
		
		//Shrink large images before upload
		if (bitmap.getWidth() > 2000) {
			bitmap = Util.scaleBitmap(bitmap, bitmap.getWidth()/8);
		} else if (bitmap.getWidth() > 1000 && bitmap.getWidth() < 2000) {
			bitmap = Util.scaleBitmap(bitmap, bitmap.getWidth()/6);
		} else if (bitmap.getWidth() <= 1000) {
			bitmap = Util.scaleBitmap(bitmap, bitmap.getWidth()/4);
		}

		// The returned copy is scaled by a size derived from the source width: above 2000 divided
		// by 8, between 1000 and 2000 by 6, up to 1000 by 4. So 3000 gives 375 and 1200 or 800
		// give 200. A width of exactly 2000 fits no branch and is returned unscaled.
		return bitmap;
	}
	
	/**
	 * The same login flow serves both buttons; the boolean chooses sign-up.
	 */
	public void logIn(View view) {
		LoginLogout.login(this,LOGIN_RESULT_CODE, false);
	}
	
	public void signUp(View view) {
		LoginLogout.login(this,LOGIN_RESULT_CODE, true);
	}

	public void showHeatMap() {
		Intent intent = new Intent(this, RemotePage.class);
		intent.putExtra("__passed_title_id", R.string.heat_map);

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
		int mid = prefs.getInt("member_id", -1);

		// The path segment is the member id joined to its hash, or just "-1" when logged out.
		String hashed_mid = mid+"-"+Util.getHashedMID(mid);

		if (mid == -1) {
			hashed_mid = "-1";
		}
		
		Log.v("lang_code",Locale.getDefault().getLanguage());
		
		intent.putExtra("__passed_path", "https://www.tracker-app.example/iP/heatmap/"+Locale.getDefault().getLanguage()+"/"+hashed_mid);
		intent.putExtra("__passed_help_anchor", "a6834727");
		startActivity(intent);
	}

	public void showGoals() {
		Intent intent = new Intent(this, RemotePage.class);
		intent.putExtra("__passed_title_id", R.string.goals);

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

		String unit = prefs.getString("Units",Util.getDefaultDistanceUnit());
		// Any stored unit other than kilometres is sent as "Miles".
		unit = unit.equals(Constants.KILOMETRES) ? "Kilometres" : "Miles";
		int mid = prefs.getInt("member_id", -1);

		intent.putExtra("__passed_path", "https://www.tracker-app.example/iP/goals/"+Locale.getDefault().getLanguage()+"/"+mid+"/"+mid+"/"+unit);
		intent.putExtra("__passed_help_anchor", "a2588078");
		startActivity(intent);
	}

	@Override
	public void callUnauthorised(String url) {
	
	}

	/**
	 * Returning false stops the system search from opening on this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	public void showFitness(){
	
		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
	
		Intent intent = new Intent(this, RemotePage.class);
		intent.putExtra("__passed_title_id", R.string.fitness);
	
		String unit = prefs.getString("Units",Util.getDefaultDistanceUnit());
		unit = unit.replaceAll("_", " ");
		unit = unit.substring(0,1).toUpperCase() + unit.substring(1);
		int mid = prefs.getInt("member_id", -1);
	
		Log.v("OutFront","https://www.tracker-app.example/iP/fitness/"+Locale.getDefault().getLanguage()+"/tab1/"+mid);
		intent.putExtra("__passed_path", "https://www.tracker-app.example/iP/fitness/"+Locale.getDefault().getLanguage()+"/tab1/"+mid);
	
		startActivity(intent);
	
	}
	
	/**
	 * Keeps the prompt from sliding in or out twice. showNotePrompt and hideNotePrompt both check
	 * it before doing anything.
	 */
	boolean note_prompt_onscreen = false;
	
	/**
	 * Slides in the notes prompt, with the logged-in name in its hint. When called from setup
	 * (false) it also installs a scroll listener that shows the prompt on upward scrolls and hides
	 * it on downward ones; calls from that listener pass true and leave it as is.
	 */
	public void showNotePrompt(boolean loading_further_down) {
		
		if (note_prompt_onscreen) return;
		
		note_prompt_onscreen = true;
		
		prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
		String name = prefs.getString("ScreenName",null);
		
		EditText notes_text = (EditText) findViewById(R.id.notes_text);
		notes_text.setHint("How did it go, "+name+"?");
		
		final LinearLayout note_prompt = (LinearLayout)findViewById(R.id.note_prompt);
		
		note_prompt.clearAnimation();
        Animation animation= AnimationUtils.loadAnimation(getApplicationContext(),  R.anim.slide_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});

		note_prompt.startAnimation(animation);
		note_prompt.setVisibility(View.VISIBLE);
		
		if (!loading_further_down) {
			activities_list.setScrollReportingListener(new ScrollReportingListener() {
	
				public void onUpScrolling() {
					showNotePrompt(true);
				}
	
				public void onDownScrolling() {
					hideNotePrompt(true);
				}
				
			});
		}
	}
	
	/**
	 * Slides the prompt out and hides it when the animation ends. Passing false also removes the
	 * scroll listener, so the prompt stays hidden after a note is submitted.
	 */
	public void hideNotePrompt(boolean loading_further_down) {
		
		if (!note_prompt_onscreen) return;
		
		note_prompt_onscreen = false;
		
		final LinearLayout note_prompt = (LinearLayout)findViewById(R.id.note_prompt);
		
		note_prompt.clearAnimation();
        Animation animation= AnimationUtils.loadAnimation(getApplicationContext(),  R.anim.slide_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				note_prompt.setVisibility(View.GONE);
			}
		});

		note_prompt.startAnimation(animation);
		
		if (!loading_further_down) activities_list.setScrollReportingListener(null);
	}
	
	/**
	 * Saves a non-blank note on the selected activity. It is uploaded only when the activity has a
	 * server id, always stored in the local database, and the rows are redrawn before the prompt
	 * and keyboard close.
	 */
	public void submitNote(View view) {
		
		EditText text = (EditText)findViewById(R.id.notes_text);
		
		String notes = text.getText().toString();
		
		if (notes.trim().equals("")) return;
		
		selectedActivity.notes = notes;
		
		if (selectedActivity.activity_id != -1) {
			//Upload
			ArrayList<String> paramNames = new ArrayList<String>();
			paramNames.add("activity_id");
			paramNames.add("notes");
			ArrayList<String> paramValues = new ArrayList<String>();
			paramValues.add(""+selectedActivity.activity_id);
			paramValues.add(selectedActivity.notes);
			
			String url = Util.getAPIURL("https://www.tracker-app.example/api2/updateNotes");
			try {
				outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, paramNames, paramValues, 2);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		db.updateActivityNotes(selectedActivity.id, notes);
		
		activitiesAdapter.invalidateRows();
		activitiesAdapter.notifyDataSetChanged();
		
		hideNotePrompt(false);
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
	}
	
	public void showSegments(View view) {
		int index = (Integer) view.getTag();
		selectedActivity = activitiesAdapter.getItem(index);
		
		showSegments(selectedActivity.activity_id);
	}

	/**
	 * Opens the segments page for the activity, with the viewer's id and the formatted unit in the
	 * path.
	 */
	public void showSegments(int activity_id) {
		
		Intent intent = new Intent(this, RemotePage.class);
		intent.putExtra("__passed_title_id", R.string.segments);

		String unit = prefs.getString("Units",Util.getDefaultDistanceUnit());
		unit = unit.replaceAll("_", " ");
		unit = unit.substring(0,1).toUpperCase() + unit.substring(1);
		int mid = prefs.getInt("member_id", -1);

		intent.putExtra("__passed_path", "https://www.tracker-app.example/iP/activity_segments/"+Locale.getDefault().getLanguage()+"/"+mid+"/"+activity_id+"/"+unit);
		intent.putExtra("__passed_help_anchor", "a2199089");
		startActivity(intent);
	}
	
	/**
	 * The large and small actions are swapped by photo count. A remote activity with photos opens
	 * them on the large action and replays on the small one; without photos it is the reverse.
	 * Local mode always replays on large and shows photos on small.
	 */
	public void doLargeAction(int index) {
	
		selectedActivity = activitiesAdapter.getItem(index);
		
		if (local) {
			showReplay(index);
		} else {
			//If the activity has photos, show them
			if (selectedActivity.photo_count > 0) {
				showActivityPhotos(index);
			} else {
				showReplay(index);
			}
		}
	}
	
	public void doSmallAction(View v) {
		int index = (Integer) v.getTag();
		selectedActivity = activitiesAdapter.getItem(index);
		
		if (local) {
			showActivityPhotos(index);
		} else {
			//If the activity has photos, the large action shows them, so this one replays
			if (selectedActivity.photo_count > 0) {
				showReplay(index);
			} else {
				showActivityPhotos(index);
			}
		}
	}
	
	/**
	 * Photos need a server id. An activity without one gets the sync dialog first, and
	 * activitySynced opens the photos afterwards.
	 */
	public void showActivityPhotos(int index) {
		selectedActivity = activitiesAdapter.getItem(index);

		showing_photos = true;

		if (selectedActivity.activity_id == -1) {
			showSyncMenu(null,getResources().getString(R.string.photos_public_or_private));
		} else {
			showPhotosByActivityId(selectedActivity.activity_id);
		}
	}
	
	public void showPhotosByActivityId(int activity_id) {
		
		showing_photos = false;
		
		Intent intent = new Intent(this, RemotePage.class);
		intent.putExtra("__passed_title_id", R.string.photos);

		int mid = prefs.getInt("member_id", -1);

		intent.putExtra("__passed_path", "https://www.tracker-app.example/iP/activity_photos/"+Locale.getDefault().getLanguage()+"/"+activity_id+"/"+mid);
		intent.putExtra("__passed_help_anchor", "a2199086");
		startActivity(intent);
	}
	
	public void suggestRoute(int activity_id) {
		Intent intent = new Intent(this, RemotePage.class);
		intent.putExtra("__passed_title_id", R.string.suggest_route);

		int mid = prefs.getInt("member_id", -1);

		intent.putExtra("__passed_path", "https://www.tracker-app.example/iP/suggest_route/"+Locale.getDefault().getLanguage()+"/"+mid+"/"+activity_id);
		startActivity(intent);
	}
	
	public void showDiscoverFriends(View view) {
		
		Intent intent = new Intent(this, RemotePage.class);
		intent.putExtra("__passed_title_id", R.string.discover_friends);

		int mid = prefs.getInt("member_id", -1);

		intent.putExtra("__passed_path", "https://www.tracker-app.example/iP/who_to_follow/"+Locale.getDefault().getLanguage()+"/"+mid);
		startActivity(intent);
	}
	
	/**
	 * Shows the calories explanation with a button to Settings. On API 23 and above the simple
	 * line-break strategy is applied to its three texts through reflection; any failure only logs
	 * and the dialog still opens.
	 */
	public void showCaloriesPopup(View view) {
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View dial = inflater.inflate(R.layout.calories_dialog, null);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				TextView t = (TextView) dial.findViewById(R.id.calories_a);
				TextView u = (TextView) dial.findViewById(R.id.calories_b);
				TextView v = (TextView) dial.findViewById(R.id.calories_c);
				
			    Method method = t.getClass().getMethod("setBreakStrategy",new Class[] { int.class });
			    Field field = Layout.class.getDeclaredField("BREAK_STRATEGY_SIMPLE");
			    int value = field.getInt(null);
			    method.invoke(t,value);
			    method.invoke(u,value);
			    method.invoke(v,value);
		    } catch (Exception e) {
		        Log.v("OutFront", "Failed to set break strategy");
		    	e.printStackTrace();
		    }
		}
		
		new AlertDialog.Builder(this)
	    .setView(dial)
	    .setPositiveButton("Settings", new DialogInterface.OnClickListener()  {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	Intent i = new Intent(Explore.this,Settings.class);
	        	startActivity(i);
	        }
	    })
	    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {}
	    })
	    .create()
	    .show();
	}
	
	/**
	 * Asks for camera permission when it is missing, with a rationale dialog if the platform wants
	 * one. It then makes a new image file and starts the camera with a FileProvider URI for it, so
	 * the photo lands at imageFilePath for onActivityResult.
	 */
	public void launchCamera() {
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
			if (shouldProvideRationale) {
				AlertDialog dialog = new AlertDialog.Builder(this,android.R.style.Theme_Holo_Light_Dialog).
						setTitle("Camera access").
						setMessage("OutFront FREE needs to access your camera to take pictures").
						setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								String[] permissions = new String[] { Manifest.permission.CAMERA };

								ActivityCompat.requestPermissions(Explore.this, permissions, 999);
							}
						}).
						create();
				
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
					
				dialog.show();
			} else {
				String[] permissions = new String[] { Manifest.permission.CAMERA };

				ActivityCompat.requestPermissions(this, permissions, 999);
			}
		}
		
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			//Delete the old temp file
			String path = getExternalFilesDir(null).getAbsolutePath()+"/temp";
			File temp_dir = new File(path);
			if (!temp_dir.exists()) {
				temp_dir.mkdir();
			}
			
			// Creating and then deleting a temp file here leaves the temp folder in place but adds
			// no file to it.
			File temp_file = File.createTempFile("camera-picture", ".jpg", temp_dir);
			temp_file.delete();
			
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
	  
			// The FileProvider authority is the package name plus ".fileprovider", and read access
			// to the URI is granted to the camera app.
			cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", photoFile));
			cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	  
			startActivityForResult(cameraIntent, REQUEST_CAMERA);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens a picker for a single image. The result returns under REQUEST_GALLERY.
	 */
	public void launchGallery() {
		
		Intent i = new Intent();
		i.setType("image/*");
		i.setAction(Intent.ACTION_PICK);
		i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
		startActivityForResult(Intent.createChooser(i, "Select Pictures"), REQUEST_GALLERY);
	}
	
	/**
	 * Sets deletedAvatar so the avatar fetched after the server confirms deletion is drawn into
	 * the header. It then removes the cached file and sends member_id and delete=true to
	 * setAvatar.
	 */
	public void deleteAvatar() {
		
		deletedAvatar = true;
		
		ArrayList<String> paramNames = new ArrayList<String>();
		paramNames.add("member_id");
		paramNames.add("delete");
		ArrayList<String> paramValues = new ArrayList<String>();
		paramValues.add(""+activitiesProfileHeader.author_id);
		paramValues.add("true");
		
		//Delete local file
		OutFrontApp application = (OutFrontApp)getApplication();
		FileManager file_manager = application.getFileManager();
		
		String filename = "avatar-"+activitiesProfileHeader.author_id;
		file_manager.deleteImage(filename);
		
		String url = Util.getAPIURL("https://www.tracker-app.example/api2/setAvatar");
		
		try {
			outfrontBackgroundService.addAPIRequest(getAPIRequestId(), url, paramNames, paramValues, 11);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates an empty JPEG in the app's pictures folder named "IMG_", then a yyyyMMdd_HHmmss
	 * stamp, "_" and a random part from createTempFile. The path is stored in imageFilePath for
	 * the camera and crop steps.
	 */
	private File createImageFile() throws IOException {
		File image = null;
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String imageFileName = "IMG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		image = File.createTempFile(imageFileName  /* prefix */, ".jpg" /* suffix */, storageDir /* directory */);
		imageFilePath = image.getAbsolutePath();
		return image;
	}
	
	/**
	 * Writes b as a quality-100 JPEG to a new file named like createImageFile's and records its
	 * path. b is recycled afterwards, so the caller must not use it again.
	 */
	private File createImageFile(Bitmap b) throws IOException {
		File image = null;
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String imageFileName = "IMG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		image = File.createTempFile(imageFileName  /* prefix */, ".jpg" /* suffix */, storageDir /* directory */);
		FileOutputStream out = new FileOutputStream(image);
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.flush();
		out.close();
		b.recycle();
		imageFilePath = image.getAbsolutePath();
		return image;
	}

}
