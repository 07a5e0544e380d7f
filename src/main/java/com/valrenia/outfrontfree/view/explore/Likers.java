/*
 * Shows the members who liked an activity, identified by the "__activity_id" intent extra, in a
 * list whose rows open that member's Explore screen. The screen is built only once the background
 * service connects, because both the adapter and the loader are handed the service; the same
 * callback registers a broadcast receiver for API call results. likersLoaded and likersLoadFailed
 * take a loaded list or a failure and post to handlers, so the list, progress and error panels
 * change on the main thread. The service is bound in onStart and unbound in onStop, while the
 * receiver stays registered until finish.
 */
package com.valrenia.outfrontfree.view.explore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.member.Member;
import com.valrenia.outfrontfree.model.member.loader.LikersLoader;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;
import com.valrenia.outfrontfree.view.component.advertising.Advert;

import java.util.ArrayList;

public class Likers extends ActivityWithTransitions implements OnItemClickListener, APIRequester
{
	/**
	 * Activity whose likers are listed; -1 when the launching intent carries no "__activity_id"
	 * extra.
	 */
	int activity_id;
	LikersLoader likers_loader;
	ListView likers_list;
	/**
	 * Backing list of likers_adapter: ArrayAdapter keeps the list it is given, so adding to the
	 * adapter fills this list and onItemClick can index it by row position.
	 */
	ArrayList<Member> likers;	
	MemberAdapter likers_adapter;	
	boolean loading_likers;
	Advert advert;
	APIRequestReturnedReceiver apiRequestReturnedReceiver;	
	/**
	 * Guards setupScreen so a reconnect after stop and start does not rebuild the layout and
	 * reload the likers.
	 */
	boolean screen_setup=false;	
	
	private boolean outfrontBackgroundServiceBound = false;
	private IOutFrontBackgroundService outfrontBackgroundService;

	public void bind()
	{
		Intent intent = new Intent(this, OutFrontBackgroundService.class);
		bindService(intent, outfrontBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
		
		outfrontBackgroundServiceBound = true;
	}
	
	/*
	 * connection between activity and service to make asynchronous calls to listening service
	 */
	private ServiceConnection outfrontBackgroundServiceConnection = new ServiceConnection() 
	{
	    public void onServiceConnected(ComponentName className, IBinder service) 
	    {
	    	outfrontBackgroundService = IOutFrontBackgroundService.Stub.asInterface(service);
	    	
	    	// setupScreen must run after the service reference is set, since it passes the service
	    	// to the adapter and the loader.
	    	if(!screen_setup)
	    	{
	    		setupScreen();
	    		screen_setup = true; 
	    	}

	    	// The receiver stays registered across stop and start, so it is only registered once.
	    	if (apiRequestReturnedReceiver != null) return;

	    	apiRequestReturnedReceiver = new APIRequestReturnedReceiver();
	    	apiRequestReturnedReceiver.registerRequester(Likers.this);
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.valrenia.outfrontfree.apicall.returned");
			filter.addAction("com.valrenia.outfrontfree.apicall.failed");
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				registerReceiver(apiRequestReturnedReceiver,filter,Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(apiRequestReturnedReceiver, filter);
			}
		}

	    public void onServiceDisconnected(ComponentName className)
	    {
	    	// Stays null after an unexpected disconnect until the next connection sets it again.
	    	outfrontBackgroundService = null;
	    }
	};
	
	public void unbind()
	{
		// Guards against unbinding twice, such as onStop being reached without a matching bind.
		if (outfrontBackgroundServiceBound)
		{
			unbindService(outfrontBackgroundServiceConnection);
			outfrontBackgroundServiceBound = false;			
		}
	}
	
	public void unRegister()
	{		
		// There is nothing to undo when the service never connected, since the receiver is only
		// created in onServiceConnected.
		if (apiRequestReturnedReceiver == null) return;
		apiRequestReturnedReceiver.unregisterRequester(this);		
		unregisterReceiver(apiRequestReturnedReceiver);
	}
	
	public String getAPIRequestId() 
	{
		return this.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// No layout is set here; setupScreen sets it once the service connects.
		activity_id = getIntent().getIntExtra("__activity_id", -1);

	}    
	
	public void setupScreen()
	{		
		setContentView(R.layout.likers);
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText("Likes");		
		
		likers_list = (ListView)findViewById(R.id.participants);
		
		likers = new ArrayList<Member>();
		
		likers_adapter = new MemberAdapter(this, R.layout.race_list_item, likers, outfrontBackgroundService);
		likers_list.setAdapter(likers_adapter);
		likers_list.setCacheColorHint(0);
		likers_list.setDividerHeight(0);
		likers_list.setSelector(R.drawable.list_selected);
		likers_list.setOnItemClickListener(this);		
		
		loadLikers();
	}
	
	@Override 
	public void onStart() 
	{ 
		// Binding happens on every start, so the connection callback runs again each time, and
		// screen_setup limits the screen build to the first connection.
		bind();
		super.onStart();
	} 

    @Override
	public void onStop() 
    { 
    	unbind();
    	super.onStop();  
    } 
    	    
	public boolean onSearchRequested() 
	{
		// Returning false turns off the search request for this screen.
		return false;
	}	

	public void loadLikers()
	{		
		// The previous loader is unregistered before it is replaced, so it is not left registered
		// alongside the new one when reload runs.
		if(likers_loader!=null) likers_loader.unRegister();
		likers_loader = new LikersLoader(this, activity_id, outfrontBackgroundService);
	}

	public void likersLoaded(ArrayList<Member> likers)
	{
		loading_likers = false;		
		LikersLoadedProcess lehp = new LikersLoadedProcess(likers);			
		// Posting hands the UI work to the handler created with the activity on the main thread,
		// so this callback may be called from another thread.
		likersLoadedHandler.post(lehp);
	}
	
	final Handler likersLoadedHandler = new Handler();

	class LikersLoadedProcess implements Runnable
	{
		ArrayList<Member> likers;
		/**
		 * Sentinel row; MemberAdapter.getView shows the likes_none layout for the name
		 * "__no_likes".
		 */
		Member no_likes = new Member("__no_likes", null, -1);

		public LikersLoadedProcess(ArrayList<Member> ls) 
		{
			likers = ls;
		}

		public void run()
		{			
			LinearLayout progress = (LinearLayout)findViewById(R.id.progress);
			progress.setVisibility(View.GONE);
						
			likers_list.setVisibility(View.VISIBLE);
			
			// Here likers is the loaded list, which shadows the activity's field; with no results
			// the single sentinel row stands in for an empty list.
			if(likers.size()==0) likers_adapter.add(no_likes);
			
			// Each add also appends to the activity's likers list, which backs the adapter.
			for(int i=0;i<likers.size();i++) likers_adapter.add(likers.get(i));
			likers_adapter.notifyDataSetChanged();
		}
	}
	
	public void likersLoadFailed()
	{
		LikersLoadFailedProcess lehp = new LikersLoadFailedProcess();			
		// Posted for the same reason as in likersLoaded, so the panels change on the main thread.
		likersLoadFailedHandler.post(lehp);
	}
	
	final Handler likersLoadFailedHandler = new Handler();

	class LikersLoadFailedProcess implements Runnable
	{
		public void run()
		{			
			LinearLayout progress = (LinearLayout)findViewById(R.id.progress);
			progress.setVisibility(View.GONE);			
			likers_list.setVisibility(View.GONE);			
			LinearLayout failed_to_load = (LinearLayout)findViewById(R.id.failed_to_load);
			failed_to_load.setVisibility(View.VISIBLE);
		}
	}
			
	/**
	 * Returns the screen to its loading state, with only the progress panel visible, and starts a
	 * new load.
	 */
	public void reload(View v)
	{		
		LinearLayout failed_to_load = (LinearLayout)findViewById(R.id.failed_to_load);
		failed_to_load.setVisibility(View.GONE);			
		
		likers_list.setVisibility(View.GONE);		
		
		LinearLayout progress = (LinearLayout)findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);		
		
		loadLikers();
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		parent.clearFocus();
		
		// position indexes the adapter's backing list, which is this activity's likers field.
		Member m = likers.get(position);
				
		// The Explore screen receives a "user" column built from the member's name and id, with
		// __local set to false.
		Column column = new Column("user", m.name, m.member_id, "");					
		
		Intent explore = new Intent(Likers.this, Explore.class);
		explore.putExtra("__local", false);
		explore.putExtra("__column", column);			 		
		startActivity(explore);
	}
	
	@Override
	public void finish()
	{
		// The receiver outlives onStop, so finish is where it is unregistered.
		unRegister();
		super.finish();
	}	
	
	public void back(View v)
	{
		finish();		
	}

	/**
	 * API results are not acted on in this screen; the APIRequester interface still requires these
	 * callbacks.
	 */
	public void callReturned(String api_function, String response)
	{
		
	}

	public void callFailed(String response)
	{
				
	}

	public void callUnauthorised(String response) 
	{
		
	}
}
