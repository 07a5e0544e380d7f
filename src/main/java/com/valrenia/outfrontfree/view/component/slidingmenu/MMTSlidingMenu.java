/*
 * Builds the left sliding navigation menu of a SlidingActivity and keeps its profile header and
 * item list in step with the login state. The constructor inflates the menu, draws a rounded
 * placeholder avatar and fills the list. It hides the header when no screen name is stored.
 * setUser queues avatar and banner API requests on the background service and registers for their
 * broadcasts. callReturned hands each reply URL to an AsyncImageLoader through a Handler, and
 * imageLoaded then draws the image: the avatar is rounded, the banner is blurred on a worker
 * thread. Item clicks start activities carrying per-item extras, and menu open and close are
 * rebroadcast locally.
 */
package com.valrenia.outfrontfree.view.component.slidingmenu;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.Constants;
import com.valrenia.outfrontfree.model.async_image_loader.AsyncImageLoader;
import com.valrenia.outfrontfree.model.async_image_loader.AsyncImageLoaderRequester;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.activitymap.ActivityMap;
import com.valrenia.outfrontfree.view.explore.Column;
import com.valrenia.outfrontfree.view.explore.Explore;
import com.valrenia.outfrontfree.view.notifications.Notifications;
import com.valrenia.outfrontfree.view.remotepage.RemotePage;
import com.valrenia.outfrontfree.view.settings.Settings;
import com.valrenia.outfrontfree.view.tracking.Tracking;
import com.valrenia.outfrontfree.view.upgrade.Upgrade;

import java.util.ArrayList;
import java.util.Locale;

public class MMTSlidingMenu implements AdapterView.OnItemClickListener,
		AsyncImageLoaderRequester, APIRequester, SlidingMenu.OnOpenListener,
		SlidingMenu.OnCloseListener {

	/**
	 * Host activity, used for resources, preferences, receiver registration and starting the
	 * chosen screens.
	 */
	SlidingActivity activity;
	SlidingMenu menu;
	ListView menu_list;
	/**
	 * Rounded placeholder avatar, kept so setUser can put it back when the user is logged out.
	 */
	Bitmap temp_rounded_avatar_bitmap;
	/**
	 * Items kept as fields so showUpgrade, removeUpgrade, addLogActivity and removeLogActivity can
	 * find them in the adapter by identity.
	 */
	MMTSlidingMenuItem start_item, log_item, upgrade_item;
	MMTSlidingMenuListAdapter menu_list_adapter;
	ImageView plus_icon;
	ImageView avatar;
	ImageView banner;
	/**
	 * Side length of the square avatar bitmaps; the constructor and ImageLoadedHandler both draw
	 * at this size.
	 */
	int avatar_size;
	/**
	 * Set to true only when a downloaded avatar is drawn; while it is false, setUser requests the
	 * images again even if the screen name has not changed.
	 */
	boolean avatar_loaded = false;
	/**
	 * Screen name that the header currently shows. It is null until setUser sees a stored name,
	 * because the constructor only reads the name into a local variable.
	 */
	String screen_name = null;

	IOutFrontBackgroundService outfrontBackgroundService;
	/**
	 * Static, so one receiver is shared by every instance; register creates it lazily, and
	 * unRegister unregisters it and clears it.
	 */
	static APIRequestReturnedReceiver apiRequestReturnedReceiver;

	/**
	 * Each Handler is created without a Looper, so it binds to the Looper of the thread that
	 * builds the menu and runs its posted work on that thread.
	 */
	final Handler imageLoadHandler = new Handler();
	final Handler getAvatarReturnedHandler = new Handler();
	final Handler getBannerReturnedHandler = new Handler();
	final Handler setBannerBitmapHandler = new Handler();

	public MMTSlidingMenu(SlidingActivity activity) {

		this.activity = activity;

		// The menu layout is inflated behind the content before the SlidingMenu is configured.
		activity.setBehindContentView(R.layout.sliding_menu);

		// configure the SlidingMenu
		menu = activity.getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		// With TOUCHMODE_NONE, touches on the content do not drag the menu open, so opening relies
		// on toggle().
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		menu.setMenu(R.layout.sliding_menu);
		menu.setSlidingEnabled(true);
		menu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
		// Starts with the menu closed and the content showing.
		menu.showContent();
		menu.setOnOpenListener(this);
		menu.setOnCloseListener(this);

		View sliding_menu_view;
		sliding_menu_view = menu.getMenu();

		// Make a temp avatar image
		avatar_size = Util.getScaledPixels(56, activity);
		Bitmap complete_bitmap = Bitmap.createBitmap(avatar_size, avatar_size,
				Bitmap.Config.ARGB_8888);
		// DENSITY_NONE stops Android from rescaling the bitmap for screen density, so it is drawn
		// at exactly avatar_size pixels.
		complete_bitmap.setDensity(Bitmap.DENSITY_NONE);
		Canvas avatar_canvas = new Canvas(complete_bitmap);
		Bitmap avatar = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.avatar_temp);
		Paint canvasPaint = new Paint();
		canvasPaint.setAntiAlias(true);
		canvasPaint.setFilterBitmap(true);
		// Passing a null source rect scales the whole placeholder image into the avatar_size
		// square.
		avatar_canvas.drawBitmap(avatar, null, new RectF(0, 0, avatar_size,
				avatar_size), canvasPaint);
		// The corner radius is Util.getScaledPixels(4, activity); ImageLoadedHandler uses the same
		// radius so the real avatar matches the placeholder.
		temp_rounded_avatar_bitmap = Util.getRoundedCornerBitmap(
				complete_bitmap, Util.getScaledPixels(4, activity));
		temp_rounded_avatar_bitmap.setDensity(Bitmap.DENSITY_NONE);
		this.avatar = (ImageView) sliding_menu_view.findViewById(R.id.avatar);
		this.avatar.setBackgroundDrawable(new BitmapDrawable(
				temp_rounded_avatar_bitmap));
		// The decoded resource and the unrounded square are no longer needed once the rounded
		// bitmap exists, so they are freed now.
		avatar.recycle();
		complete_bitmap.recycle();

		plus_icon = (ImageView) sliding_menu_view.findViewById(R.id.plus_icon);
		banner = (ImageView) sliding_menu_view.findViewById(R.id.banner);


		SharedPreferences preferences = activity.getSharedPreferences(
				activity.getPackageName() + "_preferences",
				android.content.Context.MODE_MULTI_PROCESS);
		// A stored ScreenName means the user is logged in; it decides below whether the log item
		// is listed and whether the profile header is shown.
		String screen_name = preferences.getString("ScreenName", null);

		menu_list = (ListView) sliding_menu_view.findViewById(R.id.list);

		ArrayList<MMTSlidingMenuItem> menu_items = new ArrayList<MMTSlidingMenuItem>();

		OutFrontApp app = (OutFrontApp) activity.getApplication();

		upgrade_item = new MMTSlidingMenuItem("sidebar_upgrade",
				Util.getStringResourceByName(activity, "sidebar_upgrade"),
				activity.getResources().getDrawable(R.drawable.loupe_24px),
				Upgrade.class);
		// The upgrade entry is added first, so when present it sits at position 0, which is also
		// where showUpgrade reinserts it.
		if (app.canUpgrade()) {
			menu_items.add(upgrade_item);
		}

		start_item = new MMTSlidingMenuItem(
				"sidebar_record_activity",
				Util.getStringResourceByName(activity,
						"sidebar_record_activity"), activity.getResources()
						.getDrawable(R.drawable.play_circle_24px),
				Tracking.class);
		menu_items.add(start_item);

		// The log item follows start_item and is listed only for a logged-in user; addLogActivity
		// later inserts it at this same place.
		log_item = new MMTSlidingMenuItem("sidebar_log_activity",
				Util.getStringResourceByName(activity, "sidebar_log_activity"),
				activity.getResources().getDrawable(
						R.drawable.list_alt_add_24px), RemotePage.class);
		if (screen_name != null) {
			menu_items.add(log_item);
		}

		MMTSlidingMenuItem leaderboard = new MMTSlidingMenuItem(
				"sidebar_leaderboard", Util.getStringResourceByName(activity,
						"sidebar_leaderboard"), activity.getResources()
						.getDrawable(R.drawable.social_leaderboard_24px),
				RemotePage.class);
		menu_items.add(leaderboard);

		MMTSlidingMenuItem explore = new MMTSlidingMenuItem("sidebar_explore",
				Util.getStringResourceByName(activity, "sidebar_explore"),
				activity.getResources().getDrawable(
						R.drawable.travel_explore_24dp), Explore.class);
		menu_items.add(explore);

		MMTSlidingMenuItem activity_map = new MMTSlidingMenuItem(
				"sidebar_activity_map",
				Util.getStringResourceByName(activity, "sidebar_activity_map"),
				activity.getResources().getDrawable(
						R.drawable.person_pin_circle_24px), ActivityMap.class);
		menu_items.add(activity_map);

		MMTSlidingMenuItem collections = new MMTSlidingMenuItem(
				"sidebar_collections",
				Util.getStringResourceByName(activity, "sidebar_collections"),
				activity.getResources().getDrawable(
						R.drawable.perm_media_24px), RemotePage.class);
		menu_items.add(collections);

		MMTSlidingMenuItem events = new MMTSlidingMenuItem("sidebar_events",
				Util.getStringResourceByName(activity, "sidebar_events"),
				activity.getResources().getDrawable(
						R.drawable.sports_score_24px), RemotePage.class);
		menu_items.add(events);

		MMTSlidingMenuItem clubs = new MMTSlidingMenuItem("sidebar_clubs",
				Util.getStringResourceByName(activity, "sidebar_clubs"),
				activity.getResources().getDrawable(R.drawable.clubs_24dp),
				RemotePage.class);
		menu_items.add(clubs);

		MMTSlidingMenuItem routes = new MMTSlidingMenuItem("sidebar_routes",
				Util.getStringResourceByName(activity, "sidebar_routes"),
				activity.getResources().getDrawable(R.drawable.route_24dp),
				RemotePage.class);
		menu_items.add(routes);

		MMTSlidingMenuItem notifications = new MMTSlidingMenuItem(
				"sidebar_notifications", Util.getStringResourceByName(activity,
						"sidebar_notifications"), activity.getResources()
						.getDrawable(R.drawable.notifications_24px),
				Notifications.class);
		menu_items.add(notifications);

		MMTSlidingMenuItem settings = new MMTSlidingMenuItem(
				"sidebar_settings",
				Util.getStringResourceByName(activity, "sidebar_settings"),
				activity.getResources().getDrawable(R.drawable.settings_24px),
				Settings.class);
		menu_items.add(settings);

		// The adapter owns the live item list. Later inserts and removes go through it, so list
		// positions shift, and those positions are the request codes used in onItemClick.
		menu_list_adapter = new MMTSlidingMenuListAdapter(activity,
				R.layout.sliding_menu_item, menu_items);
		menu_list.setAdapter(menu_list_adapter);
		// A cache color hint of 0 (transparent) keeps the list background from being painted over
		// with a solid colour while scrolling.
		menu_list.setCacheColorHint(0);
		menu_list.setOnItemClickListener(this);
		menu_list.setDivider(new ColorDrawable(activity.getResources()
				.getColor(R.color.sliding_menu_background)));
		menu_list.setDividerHeight(2);
		menu_list.setVerticalScrollBarEnabled(false);

		// Are we logged in?
		if (screen_name == null) {
			// With no screen name there is no profile to show, so the avatar, name and banner
			// header is collapsed.
			FrameLayout profile_header = (FrameLayout) menu.getMenu()
					.findViewById(R.id.profile_header);
			profile_header.setVisibility(View.GONE);
		}

	}

	/**
	 * Hooks this menu up to API-call broadcasts so that callReturned and callFailed are invoked.
	 * setUser calls it before queueing requests, so the replies have somewhere to go.
	 */
	public void register() {
		if (apiRequestReturnedReceiver == null) {
			apiRequestReturnedReceiver = new APIRequestReturnedReceiver(
					this.getClass());
		}
		apiRequestReturnedReceiver.registerRequester(this);
		// Register receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valrenia.outfrontfree.apicall.returned");
		filter.addAction("com.valrenia.outfrontfree.apicall.failed");
		// On Android O and later the receiver is registered with RECEIVER_NOT_EXPORTED, so only
		// broadcasts from inside the app reach it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			activity.registerReceiver(
					apiRequestReturnedReceiver,
					filter,
					android.content.Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(apiRequestReturnedReceiver, filter);
		}
	}

	// Unregister broadcast receiver
	public void unRegister() {
		if (apiRequestReturnedReceiver != null) {
			apiRequestReturnedReceiver.unregisterRequester(this);
			try {
				activity.unregisterReceiver(apiRequestReturnedReceiver);
			} catch (Exception ex) {

			}
		}
		// Nulling the static field makes the next register build a fresh receiver.
		apiRequestReturnedReceiver = null;
	}

	/**
	 * The request id is this object's toString. Every request this instance queues carries it,
	 * which ties the queued requests to this instance.
	 */
	@Override
	public String getAPIRequestId() {
		return this.toString();
	}

	/**
	 * Stores the background service used by later calls and brings the header into line with the
	 * stored login. On logout it resets to the placeholder and hides the header. When the name
	 * changed or no avatar has been drawn yet, it shows the header and fetches the images.
	 * Otherwise it does nothing.
	 */
	public void setUser(IOutFrontBackgroundService outfrontBackgroundService) {
		this.outfrontBackgroundService = outfrontBackgroundService;

		// Are we logged in?
		SharedPreferences preferences = activity.getSharedPreferences(
				activity.getPackageName() + "_preferences",
				android.content.Context.MODE_MULTI_PROCESS);
		String screen_name = preferences.getString("ScreenName", null);

		TextView name = (TextView) menu.getMenu().findViewById(R.id.name);
		FrameLayout profile_header = (FrameLayout) menu.getMenu().findViewById(
				R.id.profile_header);

		// Clearing avatar_loaded and screen_name ensures that a later login fetches the images
		// again.
		if (screen_name == null) {
			// Not logged in at all!
			name.setText("");
			this.avatar.setBackgroundDrawable(new BitmapDrawable(
					temp_rounded_avatar_bitmap));
			profile_header.setVisibility(View.GONE);

			avatar_loaded = false;
			this.screen_name = null;

		} else if (!screen_name.equals(this.screen_name) || !avatar_loaded) {

			// Recently logged in
			profile_header.setVisibility(View.VISIBLE);
			this.screen_name = screen_name;
			name.setText(screen_name);

			this.register();
			// Member exists
			int member_id = preferences.getInt("member_id", -1);
			// Without a member_id (the default is -1) there is nothing to ask the API for, so the
			// header shows the name but keeps the placeholder images.
			if (member_id != -1) {

				// Get the avatar
				String full_url = Util.getAPIURL("https://www.trailapp.example/api2/getAvatar")
						+ "?" + "member_id=" + member_id;
				try {
					outfrontBackgroundService.addAPIRequest(this
							.getAPIRequestId(), full_url, null, null, 1);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// Get the banner
				full_url = Util.getAPIURL("https://www.trailapp.example/api2/getBanner") + "?"
						+ "member_id=" + member_id;
				try {
					outfrontBackgroundService.addAPIRequest(this
							.getAPIRequestId(), full_url, null, null, 1);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds an Intent for the tapped item's activity class. Some item ids add extras such as a
	 * Column, a title resource or a page path, and the activity is started with the row position
	 * as its request code.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		MMTSlidingMenuItem menu_item = menu_list_adapter.getItem(position);
		@SuppressWarnings("rawtypes")
		Class c = menu_item.activity_class;
		// The analytics event is logged before the null-class check, so it is recorded for the
		// upgrade item whatever happens next.
		if (c == Upgrade.class) {
			// Analytics: upgrade section entered from the menu
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics
					.getInstance(activity);
			Bundle upgradebundle = new Bundle();
			upgradebundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,
					"upgrade");
			upgradebundle.putString(FirebaseAnalytics.Param.ITEM_NAME,
					"section_entered_from_menu");
			firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM,
					upgradebundle);
		}

		// An item with no activity class only closes the menu.
		if (c == null) {
			this.close();
			return;
		}

		// Check conditional options
		Intent intent = new Intent(activity, c);
		// Each id branch below adds its own extras; any id not matched here gets a plain Intent
		// for its class.
		if (menu_item.id.equals("sidebar_history")) {
			Column column = new Column("__my_activities");
			intent.putExtra("__column", column);
			intent.putExtra("__local", true);
		} else if (menu_item.id.equals("sidebar_activity_feed")) {
			Column column = new Column("special", "home");
			intent.putExtra("__column", column);
			intent.putExtra("__local", false);
		} else if (menu_item.id.equals("sidebar_profile")) {
			Column column = new Column("special", "mytracks");
			intent.putExtra("__column", column);
			intent.putExtra("__local", false);
		} else if (menu_item.id.equals("sidebar_log_activity")) {
			intent.putExtra("__passed_title_id", R.string.sidebar_log_activity);
			String distance_unit = "Kilometres";
			SharedPreferences preferences = activity.getSharedPreferences(
					activity.getPackageName() + "_preferences",
					android.content.Context.MODE_MULTI_PROCESS);
			String unit = preferences.getString("Units",
					Util.getDefaultDistanceUnit());
			// Any stored unit other than Constants.KILOMETRES is sent as "Miles".
			if (unit.equals(Constants.KILOMETRES) == false) {
				distance_unit = "Miles";
			}
			int member_id = preferences.getInt("member_id", -1);
			// Util.getHashedMID turns the member id into a path segment; with no member, -1 is
			// what gets passed in.
			String hashed_mmid = Util.getHashedMID(member_id);
			intent.putExtra("__passed_path", "https://www.trailapp.example/iP/"
					+ "create_manual_activity" + "/"
					+ Locale.getDefault().getLanguage() + "/" + member_id + "/"
					+ distance_unit + "/" + hashed_mmid + "/" + "OutFront Android"
					+ "/" + "1.2.3");
		} else if (menu_item.id.equals("sidebar_collections")) {
			intent.putExtra("__passed_title_id", R.string.collections);
			SharedPreferences preferences = activity.getSharedPreferences(
					activity.getPackageName() + "_preferences",
					android.content.Context.MODE_MULTI_PROCESS);
			int member_id = preferences.getInt("member_id", -1);
			// The member id appears twice in the path, and -1 is sent as-is when no member is
			// stored.
			intent.putExtra("__passed_path", "https://www.trailapp.example/iP/"
					+ "collections" + "/" + Locale.getDefault().getLanguage()
					+ "/" + member_id + "/" + member_id
					+ "/" + "public" + "/" + "android");
			intent.putExtra("__passed_help_anchor", "a4933187");
		} else if (menu_item.id.equals("sidebar_social_gallery")) {
			intent.putExtra("__passed_title_id", R.string.explore);
			SharedPreferences preferences = activity.getSharedPreferences(
					activity.getPackageName() + "_preferences",
					android.content.Context.MODE_MULTI_PROCESS);
			int member_id = preferences.getInt("member_id", -1);
			String hashed_mmid = Util.getHashedMID(member_id);
			intent.putExtra("__passed_path", "https://www.trailapp.example/iP/"
					+ "explore" + "/" + Locale.getDefault().getLanguage() + "/"
					+ member_id + "/" + "_" + "/" + "_" + "/" + hashed_mmid);
			intent.putExtra("__passed_help_anchor", "a2093611");
		} else if (menu_item.id.equals("sidebar_goals")) {
			intent.putExtra("__passed_title_id", R.string.goals);
			String distance_unit = "Kilometres";
			SharedPreferences preferences = activity.getSharedPreferences(
					activity.getPackageName() + "_preferences",
					android.content.Context.MODE_MULTI_PROCESS);
			String unit = preferences.getString("Units",
					Util.getDefaultDistanceUnit());
			if (unit.equals(Constants.KILOMETRES) == false) {
				distance_unit = "Miles";
			}
			int member_id = preferences.getInt("member_id", -1);
			intent.putExtra("__passed_path", "https://www.trailapp.example/iP/"
					+ "goals" + "/" + Locale.getDefault().getLanguage() + "/"
					+ member_id + "/" + member_id + "/" + distance_unit);
			intent.putExtra("__passed_help_anchor", "a2588078");
		} else if (menu_item.id.equals("sidebar_leaderboard")) {
			intent.putExtra("__passed_title_id", R.string.leaderboard);
			SharedPreferences preferences = activity.getSharedPreferences(
					activity.getPackageName() + "_preferences",
					android.content.Context.MODE_MULTI_PROCESS);
			int member_id = preferences.getInt("member_id", -1);
			String activity_type = preferences.getString("DefaultActivity",
					"miscellaneous");
			// "miscellaneous" is the default when nothing is stored, and it is mapped to "all".
			if (activity_type.equals("miscellaneous")) {
				activity_type = "all";
			}
			String period = "month";
			String pref_unit = preferences.getString("Units",
					Util.getDefaultDistanceUnit());
			String unit = "metric";
			// Only the exact stored value "miles" selects imperial; anything else, including the
			// default unit, gives metric.
			if (pref_unit.equals("miles")) {
				unit = "imperial";
			}
			String url = "https://www." + "trailapp.example" + "/ip"
					+ "/leaderboard" + "/" + activity_type + "/" + period + "/"
					+ unit + "/" + Locale.getDefault().getLanguage() + "/tab1";
			// Is this person logged in?
			if (member_id != -1) {
				url += "/" + member_id;
			}
			intent.putExtra("__passed_path", url);
		} else if (menu_item.id.equals("sidebar_events")) {
			intent.putExtra("__passed_title_id", R.string.events);
			SharedPreferences preferences = activity.getSharedPreferences(
					activity.getPackageName() + "_preferences",
					android.content.Context.MODE_MULTI_PROCESS);
			int member_id = preferences.getInt("member_id", -1);
			// Underscores become spaces and the first letter is upper-cased; for example, a stored
			// "a_b" becomes "A b" in the path.
			String distance_unit = preferences.getString("Units",
					Util.getDefaultDistanceUnit()).replaceAll("_", " ");
			distance_unit = distance_unit.substring(0, 1).toUpperCase()
					+ distance_unit.substring(1);
			String url = "https://www." + "trailapp.example" + "/ip" + "/"
					+ "events" + "/" + Locale.getDefault().getLanguage() + "/"
					+ member_id + "/" + distance_unit;
			intent.putExtra("__passed_path", url);
		} else if (menu_item.id.equals("sidebar_clubs")) {
			intent.putExtra("__passed_title_id", R.string.sidebar_clubs);
			SharedPreferences preferences = activity.getSharedPreferences(
					activity.getPackageName() + "_preferences",
					android.content.Context.MODE_MULTI_PROCESS);
			int member_id = preferences.getInt("member_id", -1);
			String hashed_mmid = Util.getHashedMID(member_id);
			// The logged path differs from the one passed in the extra; it goes to the verbose log
			// only.
			Log.v("OutFront", "https://www.trailapp.example/app/" + "clubs" + "/"
					+ Locale.getDefault().getLanguage() + "/" + member_id + "/"
					+ "_" + "/" + "_");
			intent.putExtra("__passed_path",
					"https://clubs.trailapp.example/app/" + "clubs" + "/"
							+ Locale.getDefault().getLanguage() + "/"
							+ member_id + "/" + hashed_mmid);
			intent.putExtra("__passed_help_anchor", "a6841226");
		} else if (menu_item.id.equals("sidebar_routes")) {
			intent.putExtra("__passed_title_id", R.string.sidebar_routes);
			SharedPreferences preferences = activity.getSharedPreferences(
					activity.getPackageName() + "_preferences",
					android.content.Context.MODE_MULTI_PROCESS);
			int member_id = preferences.getInt("member_id", -1);
			String hashed_mmid = Util.getHashedMID(member_id);
			Log.v("OutFront", "https://www.trailapp.example/app/" + "explore"
					+ "/" + Locale.getDefault().getLanguage() + "/" + member_id
					+ "/" + "_" + "/" + "_");
			intent.putExtra("__passed_path",
					"https://routes.trailapp.example/app/" + "explore" + "/"
							+ Locale.getDefault().getLanguage() + "/"
							+ member_id + "/" + hashed_mmid);
			intent.putExtra("__passed_help_anchor", "a6841224");
		}

		// Using the row position as the request code lets the host activity's onActivityResult
		// tell which item started the screen. It depends on the list order at the moment of the
		// click.
		activity.startActivityForResult(intent, position);
	}

	/**
	 * Animates the menu open or closed; with TOUCHMODE_NONE above, this is the way it gets opened.
	 */
	public void toggle() {
		menu.toggle(true);
	}

	public void close() {
		menu.showContent();
	}

	/**
	 * Runs on imageLoadHandler's thread and applies a finished download. A URL containing "avatar"
	 * is drawn into the rounded avatar; anything else is treated as the banner.
	 */
	class ImageLoadedHandler implements Runnable {

		private Bitmap bm;
		private String url;

		public ImageLoadedHandler(String url, Bitmap bm) {

			this.bm = bm;
			this.url = url;

		}

		public void run() {
			if (url.contains("avatar")) {

				// The flag is set before drawing, so even if drawing throws below, setUser no
				// longer re-requests the images while the name stays the same.
				avatar_loaded = true;

				Bitmap complete_bitmap = Bitmap.createBitmap(avatar_size,
						avatar_size, Bitmap.Config.ARGB_8888);
				// Any exception while drawing leaves the previous avatar in place. In that case bm
				// is not recycled, but complete_bitmap still is.
				try {
					complete_bitmap.setDensity(Bitmap.DENSITY_NONE);
					Canvas avatar_canvas = new Canvas(complete_bitmap);
					Paint canvasPaint = new Paint();
					canvasPaint.setAntiAlias(true);
					canvasPaint.setFilterBitmap(true);
					avatar_canvas.drawBitmap(bm, null, new RectF(0, 0,
							avatar_size, avatar_size), canvasPaint);

					Bitmap rounded = Util.getRoundedCornerBitmap(
							complete_bitmap, Util.getScaledPixels(4, activity));

					avatar.setBackgroundDrawable(new BitmapDrawable(rounded));
					bm.recycle();
				} catch (Exception ex) {

				}
				// Safe to free only because the drawable shows the rounded bitmap, not
				// complete_bitmap.
				complete_bitmap.recycle();
			} else {

				// Blur the banner off the UI thread
				new Thread(new Runnable() {
					public void run() {

						// The blur radius grows with screen density: density 2.0 gives floor(48.0)
						// = 48, and density 1.5 gives 36.
						int radius = (int) Math
								.floor(activity.getResources()
										.getDisplayMetrics().density * 24);
						Bitmap blurred = Util.fastblur(
								bm,
								activity.getResources()
										.getDisplayMetrics().density, radius);

						// The blurred bitmap is handed back through setBannerBitmapHandler,
						// because the ImageView may only be changed on the Handler's thread, not
						// on this worker.
						blurred.setDensity(Bitmap.DENSITY_NONE);

						SetBannerBitmapProcess setbanner = new SetBannerBitmapProcess(
								blurred);
						setBannerBitmapHandler.post(setbanner);

					}
				}).start();
			}
		}
	}

	/**
	 * Failed downloads are ignored, so the placeholder avatar or banner stays in place.
	 */
	@Override
	public void imageLoadFailed(String url) {

	}

	/**
	 * Called by AsyncImageLoader when a download finishes. The work is posted to imageLoadHandler
	 * so the view changes run on the thread that built the menu.
	 */
	@Override
	public void imageLoaded(String url, Bitmap bitmap) {
		ImageLoadedHandler loaded_image = new ImageLoadedHandler(url, bitmap);
		imageLoadHandler.post(loaded_image);

	}

	/**
	 * Starts loading the avatar image; the reply is passed to AsyncImageLoader as its URL, and
	 * results come back through imageLoaded or imageLoadFailed.
	 */
	class GetAvatarReturnedProcess implements Runnable {

		private String reply;

		public GetAvatarReturnedProcess(String reply) {

			this.reply = reply;

		}

		public void run() {

			new AsyncImageLoader(MMTSlidingMenu.this, reply);

		}
	}

	/**
	 * Same as GetAvatarReturnedProcess but for the banner reply. ImageLoadedHandler tells the two
	 * apart only by whether the URL contains "avatar".
	 */
	class GetBannerReturnedProcess implements Runnable {

		private String reply;

		public GetBannerReturnedProcess(String reply) {

			this.reply = reply;

		}

		public void run() {

			new AsyncImageLoader(MMTSlidingMenu.this, reply);

		}
	}

	/**
	 * Every branch is empty, so failed avatar or banner calls change nothing and the placeholders
	 * remain.
	 */
	@Override
	public void callFailed(String full_url) {
		if (full_url.equals(Util.getAPIURL("https://www.trailapp.example/api2/getAvatar"))) {
		} else if (full_url.equals(Util.getAPIURL("https://www.trailapp.example/api2/getBanner"))) {
		} else {
		}
	}

	@Override
	public void callUnauthorised(String full_url) {
	}

	/**
	 * Sets the blurred banner on the ImageView; it is posted to setBannerBitmapHandler from the
	 * blur thread.
	 */
	class SetBannerBitmapProcess implements Runnable {

		private Bitmap bitmap;

		public SetBannerBitmapProcess(Bitmap bitmap) {

			this.bitmap = bitmap;
		}

		public void run() {

			banner.setImageBitmap(bitmap);
		}
	}

	/**
	 * Fetches the reply text for the finished request id from the background service. A null
	 * reply, or an exception while fetching, leaves the header unchanged. Matching is by URL
	 * prefix, because full_url carries the member_id query string.
	 */
	@Override
	public void callReturned(String full_url, String id) {
		String reply = null;
		try {
			reply = outfrontBackgroundService.getAPIRequestReply(id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (reply != null) {
			if (full_url
					.startsWith(Util.getAPIURL("https://www.trailapp.example/api2/getAvatar"))) {

				GetAvatarReturnedProcess getavatarreturned = new GetAvatarReturnedProcess(
						reply);
				getAvatarReturnedHandler.post(getavatarreturned);

			}
			if (full_url
					.startsWith(Util.getAPIURL("https://www.trailapp.example/api2/getBanner"))) {

				// Any reply?
				if (reply.equals("")) {
					// No banner, show the placeholder
					banner.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.profile_bg_placeholder));
				} else {
					GetBannerReturnedProcess getbannerreturned = new GetBannerReturnedProcess(
							reply);
					getBannerReturnedHandler.post(getbannerreturned);
				}
			}
		}
	}

	/**
	 * Turning sliding off stops the menu from opening by drag; toggle still calls the SlidingMenu
	 * directly.
	 */
	public void enable(boolean enable) {
		menu.setSlidingEnabled(enable);
	}

	/**
	 * Removing the upgrade entry also reveals plus_icon, so the icon is visible exactly when the
	 * upgrade item is hidden.
	 */
	public void removeUpgrade() {
		if (menu_list_adapter.getPosition(upgrade_item) != -1) {
			menu_list_adapter.remove(upgrade_item);
			menu_list_adapter.notifyDataSetChanged();
		}
		plus_icon.setVisibility(View.VISIBLE);
	}

	public void showUpgrade() {

		// ArrayAdapter.getPosition returns -1 when the item is absent, which keeps the entry from
		// being inserted twice.
		if (menu_list_adapter.getPosition(upgrade_item) == -1) {
			menu_list_adapter.insert(upgrade_item, 0);
			menu_list_adapter.notifyDataSetChanged();
		}
		plus_icon.setVisibility(View.GONE);
	}

	public void addLogActivity() {
		Log.v("OutFront", "Add log activity");
		if (menu_list_adapter.getPosition(log_item) == -1) {

			Log.v("OutFront", "Adding");
			// Inserted just after start_item; if start_item were absent, getPosition would give -1
			// and the item would go in at index 0.
			int position = menu_list_adapter.getPosition(start_item);
			menu_list_adapter.insert(log_item, position + 1);
			menu_list_adapter.notifyDataSetChanged();
		} else {
			Log.v("OutFront", "No adding. Already in menu");
		}
	}

	public void removeLogActivity() {

		Log.v("OutFront", "Remove log activity?");

		if (menu_list_adapter.getPosition(log_item) != -1) {
			Log.v("OutFront", "Removing");
			menu_list_adapter.remove(log_item);
			menu_list_adapter.notifyDataSetChanged();
		} else {
			Log.v("OutFront", "Not removing. Not in menu");
		}
	}

	/**
	 * The count is kept by the adapter, which decides how it is shown on the notifications row.
	 */
	public void setNotificationsCount(int count) {
		menu_list_adapter.setNotificationsCount(count);
	}

	@Override
	public void onOpen() {
		// The broadcast is posted to the main Looper, so listeners get it on the main thread
		// whichever thread reports the open.
		Handler handler = new Handler(activity.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Broadcast that the menu is open
				Intent intent = new Intent(Constants.NOTIFICATION_MENU_OPEN);
				LocalBroadcastManager.getInstance(activity).sendBroadcast(
						intent);

			}
		});
	}

	@Override
	public void onClose() {
		// Mirrors onOpen with NOTIFICATION_MENU_CLOSE, so local listeners can track whether the
		// menu is showing.
		Handler handler = new Handler(activity.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Broadcast that the menu is closed
				Intent intent = new Intent(Constants.NOTIFICATION_MENU_CLOSE);
				LocalBroadcastManager.getInstance(activity).sendBroadcast(
						intent);

			}
		});

	}

}
