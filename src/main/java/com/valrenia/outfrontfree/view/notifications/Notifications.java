/*
 * Shows the service's notifications page in a pull-to-refresh web view once this activity is bound
 * to the background service. onStart binds. When the connection arrives, the activity gets the
 * service interface, registers for API broadcasts, configures the web view and runs the first
 * load. Each load picks an anonymous or per-user URL from shared preferences, or shows the error
 * panel when offline. When a page finishes loading, the web view client asks the service to clear
 * notifications and then detaches itself. onStop unbinds and wipes the web view cache.
 */
package com.valrenia.outfrontfree.view.notifications;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;
import com.valrenia.outfrontfree.view.component.smoothprogressbar.SmoothProgressBar;

public class Notifications extends ActivityWithTransitions implements APIRequester {

	/**
	 * Static, so it is shared by all instances of this activity; it is created lazily on
	 * registration and set back to null on unregistration.
	 */
	static APIRequestReturnedReceiver apiRequestReturnedReceiver;
	
	/**
	 * Built in onCreate and attached again on every refresh, because both of its callbacks detach
	 * it with setWebViewClient(null).
	 */
	WebViewClient webview_client;
	
	/**
	 * Stays true until refresh() first runs, so rebinding after onStop/onStart on the same
	 * instance does not reload the page by itself.
	 */
	boolean refresh = true;

	/**
	 * Tracks the bindService call, not the connection, so unbind() works even if
	 * onServiceConnected never fired.
	 */
	private boolean outfrontBackgroundServiceBound = false;
	
	private IOutFrontBackgroundService outfrontBackgroundService;

	private ServiceConnection outfrontBackgroundServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			outfrontBackgroundService = IOutFrontBackgroundService.Stub
					.asInterface(service);

			// Registration happens only here, so the receiver exists only while a connection is
			// live; both unregister paths mirror this.
			registerForAPICalls();

				final PullToRefreshWebView wv = ((PullToRefreshWebView) findViewById(R.id.web_view));
				
				wv.setVerticalScrollBarEnabled(false);
				wv.getRefreshableView().getSettings().setJavaScriptEnabled(true);
				
			// Only the first connection loads the page; later loads come from the refresh button
			// or the pull gesture.
			if(refresh) refresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			outfrontBackgroundService = null;
			unregisterForAPICalls();
		}
	};
	
	public void bind() {
		bindService(new Intent(this, OutFrontBackgroundService.class),
				outfrontBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
		outfrontBackgroundServiceBound = true;
	}

	public void unbind() {
		if (outfrontBackgroundServiceBound) {
			unbindService(outfrontBackgroundServiceConnection);
			outfrontBackgroundServiceBound = false;
			// A non-null service means onServiceConnected ran and registered the receiver; if
			// onServiceDisconnected already ran, it has both nulled the service and unregistered.
			if (outfrontBackgroundService != null) {
				outfrontBackgroundService = null;
				unregisterForAPICalls();
			}
		}
	}
	
	/**
	 * Button handler: it shows the progress bar first, which the pull gesture path does not do;
	 * onPageFinished or onReceivedError hides it again.
	 */
	public void refresh(View view){
		((SmoothProgressBar) this.findViewById(R.id.progress))
		.setVisibility(View.VISIBLE);
		refresh();
	}
	public void refresh(){
		
		((LinearLayout) this.findViewById(R.id.error)).setVisibility(View.GONE);
		
		refresh=false;
		final PullToRefreshWebView wv = ((PullToRefreshWebView) findViewById(R.id.web_view));
		
		// The client detaches itself after each load or error, so it must be attached again before
		// loading, or the clear-notifications request and error handling would not run.
		wv.getRefreshableView().setWebViewClient(webview_client);
		
		if (isNetworkAvailable()) {
			SharedPreferences settings = getSharedPreferences(
					getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
			// A member_id of -1 means no user is stored and the generic URL is used; otherwise
			// ScreenName is appended, e.g. "rider1" gives .../mobile-swipe/android/rider1.
			int member_id = settings.getInt("member_id", -1);
			String name = settings.getString("ScreenName", "");
			if (member_id == -1) {
				wv.getRefreshableView().loadUrl(
						"https://www.outdoor-service.example/notifications/mobile-swipe/android");
			
			} else {
				wv.getRefreshableView().loadUrl(
						"https://www.outdoor-service.example/notifications/mobile-swipe/android/"
								+ name);
			}
		} else {
			showError();
		}
	}
	@Override
	public void callUnauthorised(String id) {
	}
	public void registerForAPICalls() {
		if (apiRequestReturnedReceiver == null) {
			apiRequestReturnedReceiver = new APIRequestReturnedReceiver();
		}
		apiRequestReturnedReceiver.registerRequester(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.valrenia.outfrontfree.apicall.returned");
		intentFilter.addAction("com.valrenia.outfrontfree.apicall.failed");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(apiRequestReturnedReceiver,
					intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(apiRequestReturnedReceiver, intentFilter);
		}
	}

	public void unregisterForAPICalls() {
		if (apiRequestReturnedReceiver != null) {
			apiRequestReturnedReceiver.unregisterRequester(this);
			unregisterReceiver(apiRequestReturnedReceiver);
		}
		apiRequestReturnedReceiver = null;
	}
	
	@Override
	public String getAPIRequestId() {
		// Activity does not override toString, so the default class-name-plus-hash string tags the
		// requests this instance queues.
		return this.toString();
	}

	@Override
	public void callReturned(String api_request_id, String json) {
	}
	
	@Override
	public void callFailed(String api_request_id) {
	}
	
	@SuppressWarnings("unchecked")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications);
		((TextView) this.findViewById(R.id.title)).setText(this
				.getResources().getString(R.string.notifications));
		
		final PullToRefreshWebView wv = ((PullToRefreshWebView) findViewById(R.id.web_view));
		
		wv.getRefreshableView().setBackgroundColor(Color.TRANSPARENT);
		
		// Software layer, looked up reflectively so older platforms skip it
		try {
			
			wv.getClass().getMethod("setLayerType", Integer.TYPE, Paint.class).invoke(wv, View.LAYER_TYPE_SOFTWARE, null);

		} catch (Exception e) {
		}
		wv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				// The pull gesture reloads without showing the progress bar; the library's own
				// indicator covers it.
				refresh();
			}

		});
		
		this.webview_client = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				((SmoothProgressBar) Notifications.this.findViewById(R.id.progress))
						.setVisibility(View.GONE);
				try {
					// Runs after the page has been shown. If the service has disconnected, the
					// null reference throws and is caught here, so the page stays up but
					// notifications are not cleared.
					Notifications.this.outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://www.outdoor-service.example/api2/clearNotifications"), null, null, 8);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
				// Detaching stops later navigations from queuing the clear request again;
				// refresh() attaches the client again.
				view.setWebViewClient(null);
				super.onPageFinished(view, url);
				// Ends the pull-to-refresh indicator in the success path; onReceivedError does the
				// same in the failure path.
				wv.onRefreshComplete();
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				view.setWebViewClient(null);
				((SmoothProgressBar) Notifications.this.findViewById(R.id.progress))
						.setVisibility(View.GONE);
				wv.onRefreshComplete();
				// Replaces the failed page with the blank page and error panel; the next refresh()
				// hides the panel again.
				showError();
			}

		};
		
	}
	

public	void showError(){
	final PullToRefreshWebView wv = ((PullToRefreshWebView) findViewById(R.id.web_view));
	// Blank HTML clears any stale or failed content behind the error panel.
	wv.getRefreshableView().loadData("", "text/html", "utf-8");
				
				((LinearLayout) this.findViewById(R.id.error)).setVisibility(View.VISIBLE);
	
}
	
	public void back(View view) {

		finish();
	}
	

	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		bind();
		
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// Pairs with bind() in onStart, so the service and broadcast registration are held only
		// while the activity is visible.
		unbind();
		
		final PullToRefreshWebView wv = ((PullToRefreshWebView) findViewById(R.id.web_view));
		// Passing true also deletes disk cache files, so the next visit fetches the notifications
		// page fresh.
		wv.getRefreshableView().clearCache(true);
		
	}
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Returns false when there is no active network or it is not connected, and refresh() then
	    // shows the error panel.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

}
