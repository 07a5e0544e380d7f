/*
 * Lists the More screen's sections and opens the matching page when one is tapped. Each row holds
 * only a type code; MoreRowAdapter turns that code into a title, and onItemClick turns it into an
 * Intent. Most codes open RemotePage with a title string id and a path. The path is built from the
 * device language and the member id stored in shared preferences. Some paths also add a hashed id
 * or distance units. Code 4 opens Routes and code 5 opens ActivityMap directly.
 */
package com.valrenia.outfrontfree.view.dashboard.more;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.Constants;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;
import com.valrenia.outfrontfree.view.activitymap.ActivityMap;
import com.valrenia.outfrontfree.view.remotepage.RemotePage;
import com.valrenia.outfrontfree.view.tracking.Routes;

import java.util.ArrayList;
import java.util.Locale;

public class More extends ActivityWithTransitions implements OnItemClickListener {
	
	ArrayList<MoreRow> sections;
	MoreRowAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.more);
		
		// Row types, in display order (see MoreRowAdapter for their titles)
		sections = new ArrayList<MoreRow>();
		// Each code from 0 to 12 appears exactly once. These are the same codes that onItemClick
		// branches on, so a new row needs a new branch there too.
		sections.add( new MoreRow( 12 ) );
		sections.add( new MoreRow( 11 ) );
		sections.add( new MoreRow( 6 ) );
		sections.add( new MoreRow( 8 ) );
		sections.add( new MoreRow( 0 ) );
		sections.add( new MoreRow( 1 ) );
		sections.add( new MoreRow( 10 ) );
		sections.add( new MoreRow( 9 ) );
		sections.add( new MoreRow( 7 ) );
		sections.add( new MoreRow( 5 ) );
		sections.add( new MoreRow( 2 ) );
		sections.add( new MoreRow( 3 ) );
		sections.add( new MoreRow( 4 ) );
		
		ListView list_view = (ListView)findViewById(R.id.list);
		// The adapter is kept in a field so onItemClick can get a row by its position.
		list_view.setAdapter( adapter = new MoreRowAdapter(this, R.layout.settings_list_section, sections) ); 
		list_view.setDividerHeight(0);              
		list_view.setCacheColorHint(0);
		list_view.setSelector(R.color.list_selected);
		list_view.setOnItemClickListener(this);
		list_view.setVerticalFadingEdgeEnabled(false);
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	
		// Codes that no branch handles make the tap do nothing.
		MoreRow row = adapter.getItem(position);
		
		// Activity insights page, which also passes a second remote path, title, icon and help
		// anchor for RemotePage. With language "en" and member 42, the path starts
		// ".../ai_messages/en/42/" and is followed by the hashed id and "/10/0".
		if (row.type == 12) {

	        Intent intent = new Intent(this,RemotePage.class);
	        
	        // Every branch reads the same preferences file, named after the package plus
	        // "_preferences". A missing "member_id" gives -1.
	        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
	        int member_id = prefs.getInt("member_id", -1);
	        String hashed_mid= Util.getHashedMID(member_id);

	        intent.putExtra("__passed_path", "https://www.trailsite.example/iP/ai_messages/" + Locale.getDefault().getLanguage() + "/" + member_id  + "/"  + hashed_mid+"/10/0");		
	        intent.putExtra("__passed_title_id", R.string.activity_insights);
	        intent.putExtra("__passed_remote_path", "https://www.trailsite.example/iP/activity_insights/" + Locale.getDefault().getLanguage() + "/" + member_id  + "/"  + hashed_mid);		
	        intent.putExtra("__passed_remote_title", R.string.activity_insights_settings);
	        intent.putExtra("__passed_remote_icon", R.drawable.filters_ai);
	        intent.putExtra("__passed_remote_help_anchor", "a6941029");	        
	        
	        startActivity(intent);

        } else if (row.type == 11) {

            Intent intent = new Intent(this,RemotePage.class);

        	// Calendar page; the path ends in a credential of the form "42-" followed by the
        	// hashed id.
        	intent.putExtra("__passed_title_id", R.string.calendar);
   		
	        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
	        int member_id = prefs.getInt("member_id", -1);
	        // With no stored member id, this branch starts nothing, so the tap is ignored.
	        if (member_id!=-1){
	        	String hashed_credential = member_id + "-" + Util.getHashedMID(member_id);
		        intent.putExtra("__passed_path", "https://www.trailsite.example/iP/calendar/" + Locale.getDefault().getLanguage() + "/" + hashed_credential);	        	
		        startActivity(intent);
	        }
		        
        } else if (row.type == 6) {

            Intent intent = new Intent(this,RemotePage.class);

        	// Photos page; the member id fills both path segments.
        	intent.putExtra("__passed_title_id", R.string.my_photos);
   		
	        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
	        String units = prefs.getString("Units", Util.getDefaultDistanceUnit());		
	        int member_id = prefs.getInt("member_id", -1);

	        intent.putExtra("__passed_path", "https://www.trailsite.example/iP/user_photos/" + Locale.getDefault().getLanguage() + "/" + member_id  + "/"  + member_id);		
	        intent.putExtra("__passed_help_anchor", "a2199086");
		        
	        startActivity(intent);
		        
        } else if (row.type == 8) {

	        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

	        Intent intent = new Intent(this,RemotePage.class);

        	// Collections page; the path ends ".../42/42/personal/android" for member 42.
        	intent.putExtra("__passed_title_id", R.string.collections);
   		
	        int member_id = prefs.getInt("member_id", -1);

        	intent.putExtra("__passed_path", 
        			"https://www.trailsite.example/iP/collections/" +
        					Locale.getDefault().getLanguage() +
        					"/" + member_id + "/" + member_id + "/personal/android" );
		        
        	intent.putExtra("__passed_help_anchor", "a4933187");

        	startActivity(intent);
		        
        } else if (row.type == 0) {

            Intent intent = new Intent(this,RemotePage.class);

        	// Goals page, with units named in the path.
        	intent.putExtra("__passed_title_id", R.string.goals);
   		
	        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
	        String units = prefs.getString("Units", Util.getDefaultDistanceUnit());		
	        // Only a value equal to Constants.KILOMETRES gives "Kilometres". Any other stored or
	        // default value gives "Miles".
	        if (units.equals(Constants.KILOMETRES)){
	        	units = "Kilometres";
	        } else {
	        	units = "Miles";
	        }
	        	
	        int member_id = prefs.getInt("member_id", -1);

	        intent.putExtra("__passed_path", 
	        		"https://www.trailsite.example/iP/goals/" +
	        				Locale.getDefault().getLanguage() +
	        				"/" + member_id + "/" + member_id + "/" + units );

	        intent.putExtra("__passed_help_anchor", "a2588078");
		        
	        startActivity(intent);
    	  
        } else if (row.type == 1) {

	        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

	        Intent intent = new Intent(this,RemotePage.class);

        	// Insights page, with the units preference formatted for the path.
        	intent.putExtra("__passed_title_id", R.string.insights);
   		
	        String units = prefs.getString("Units", Util.getDefaultDistanceUnit());		
	        // Underscores become spaces and the first letter is upper-cased, so "ab_cd" becomes
	        // "Ab cd". An empty units string would throw here.
	        units = units.replaceAll("_", " ");
	        units = units.substring(0, 1).toUpperCase() + units.substring(1);
	        int member_id = prefs.getInt("member_id", -1);
	        	
        	intent.putExtra("__passed_path", 
        			"https://www.trailsite.example/iP/insights/" +
        					Locale.getDefault().getLanguage() +
        					"/" + member_id + "/" + member_id + "/" + units );

        	intent.putExtra("__passed_help_anchor", "a2200727");
        	
        	startActivity(intent);

        } else if (row.type == 9) {

            Intent intent = new Intent(this,RemotePage.class);

        	// Heat map page; the path uses a member-hash credential.
        	intent.putExtra("__passed_title_id", R.string.heat_map);
   		
	        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
	        int member_id = prefs.getInt("member_id", -1);
	        String hashed_credential = member_id + "-" + Util.getHashedMID(member_id);

	        // With no member id, the credential is the plain string "-1" instead of "-1-" followed
	        // by a hash.
	        if (member_id==-1) hashed_credential = -1+""; 
	        
	        intent.putExtra("__passed_path", "https://www.trailsite.example/iP/heatmap/" + Locale.getDefault().getLanguage() + "/" + hashed_credential);
	        intent.putExtra("__passed_help_anchor", "a6834727");
		        
	        startActivity(intent);
		        
        } else if (row.type == 10) {

        	SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

	        Intent intent = new Intent(this,RemotePage.class);

        	// Fitness page; the path holds only the language, "tab1" and the member id, and no
        	// help anchor is passed.
        	intent.putExtra("__passed_title_id", R.string.fitness);
   		
	        String units = prefs.getString("Units", Util.getDefaultDistanceUnit());		
	        units = units.replaceAll("_", " ");
	        units.substring(0, 1).toUpperCase();
	        units.substring(1);
	        int member_id = prefs.getInt("member_id", -1);
	        	
	        // Writes the fitness path to the verbose log under the tag "OutFront".
	        Log.v("OutFront",		
	        		"https://www.trailsite.example/iP/fitness/" +
	    					Locale.getDefault().getLanguage() +
	    					"/tab1/" + member_id );
	        
        	intent.putExtra("__passed_path", 
	        		"https://www.trailsite.example/iP/fitness/" +
	    					Locale.getDefault().getLanguage() +
	    					"/tab1/" + member_id );

        	startActivity(intent);
    	  
        } else if (row.type == 7) {

        	SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

        	Intent intent = new Intent(this,RemotePage.class);

        	// Tags page; the path ends ".../42/42/android" for member 42.
        	intent.putExtra("__passed_title_id", R.string.tags);
   		
	        int member_id = prefs.getInt("member_id", -1);
	        
	        intent.putExtra("__passed_path", 
	        		"https://www.trailsite.example/iP/tags/" +
	    					Locale.getDefault().getLanguage() +
	    					"/" + member_id + "/" + member_id+ "/android" );

	        intent.putExtra("__passed_help_anchor", "a4933178");

	        startActivity(intent);
    	  
        } else if (row.type == 2) {

        	SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

        	Intent intent = new Intent(this,RemotePage.class);

	        // Weekly summary page; the path is ".../weekly/42/42" for member 42.
	        intent.putExtra("__passed_title_id", R.string.weekly_summary);
   		
	        int member_id = prefs.getInt("member_id", -1);
	        
	        intent.putExtra("__passed_path", 
	        		"https://www.trailsite.example/iP/summary/" +
	    					Locale.getDefault().getLanguage() +
	    					"/weekly/" + member_id + "/" + member_id);

	        intent.putExtra("__passed_help_anchor", "a2200727");
	        
        	startActivity(intent);
    	  
        } else if (row.type == 3) {

        	Intent intent = new Intent(this,RemotePage.class);

	        // Friend discovery page; the path ends with the member id alone.
	        intent.putExtra("__passed_title_id", R.string.discover_friends);
   		
        	SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
	        int member_id = prefs.getInt("member_id", -1);
	        
	        intent.putExtra("__passed_path", 
	        		"https://www.trailsite.example/iP/who_to_follow/" +
	        				Locale.getDefault().getLanguage() +
	        				"/" + member_id );
	        
        	startActivity(intent);
    	  
        } else if (row.type == 4) {

        	// Routes opens with no extras.
        	startActivity( new Intent(this,Routes.class) );
        	
        } else if (row.type == 5) {

        	SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
        	int member_id = prefs.getInt("member_id", -1);
         	Intent intent = new Intent(this,ActivityMap.class);
        	// ActivityMap gets the profile type and the member id as a string, which is "-1" when
        	// none is stored.
        	intent.putExtra("__type", ActivityMap.PROFILE_TYPE);
        	intent.putExtra("__member", member_id + "");
        	startActivity(intent);
    	  
        }

	}
	
	/**
	 * Click handler that closes the screen.
	 */
	public void back(View view){
		finish();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false turns off the search key for this screen.
		return false;
	}
	
	
}
