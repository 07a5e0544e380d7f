/*
 * Lists settings rows and routes each tap by the row's value code. Codes 16 and 9 open remote web
 * pages built from the stored member id. Codes 14 and 15 open the help and info screens. Every
 * other code opens SettingsSection for a result. The discover-friends (9) and services (10) rows
 * are kept outside the list and are added or removed in onResume, depending on whether a member id
 * is stored. The advert row (11) is added only when the app reports that ads are shown.
 */
package com.valrenia.outfrontfree.view.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;
import com.valrenia.outfrontfree.view.component.advertising.Advert;
import com.valrenia.outfrontfree.view.dashboard.Help;
import com.valrenia.outfrontfree.view.dashboard.Info;
import com.valrenia.outfrontfree.view.remotepage.RemotePage;

import java.util.ArrayList;
import java.util.Locale;

public class Settings extends ActivityWithTransitions  implements AdapterView.OnItemClickListener {

	Advert advert;
	ArrayList<SettingsRow> sections;
	SettingsRowAdapter adapter;
	/**
	 * Held as fields so onResume can insert and later remove these exact objects; SettingsRow has
	 * no equals, so removal matches by identity.
	 */
	SettingsRow discover_friends;
	SettingsRow services;
	private final int SETTINGS_SECTION_REQUEST_CODE = 1;

	/**
	 * True while discover_friends and services are in the list, so onResume neither adds
	 * duplicates nor removes rows twice.
	 */
	boolean logged_in_sections_onscreen = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		((TextView) this.findViewById(R.id.title)).setText(this
				.getResources().getString(R.string.settings));

		sections = new ArrayList<>();
		
		sections.add(new SettingsRow(0, 0));
		SharedPreferences settings = getSharedPreferences(
				getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
		int member_id = settings.getInt("member_id", -1);
		
		// Not added here; onResume always runs after onCreate and inserts it if a member id is
		// stored.
		discover_friends = new SettingsRow(0, 9);
		sections.add(new SettingsRow(0, 1));
		
		sections.add(new SettingsRow(0, 2));
		sections.add(new SettingsRow(0, 16));
		sections.add(new SettingsRow(0, 12));
		sections.add(new SettingsRow(0, 5));
		sections.add(new SettingsRow(0, 7));
		sections.add(new SettingsRow(0, 6));

		sections.add(new SettingsRow( 0,13));

		services = new SettingsRow( 0,10);

		OutFrontApp app = (OutFrontApp)getApplication();
		
		sections.add(new SettingsRow( 0,14));
		sections.add(new SettingsRow( 0,15));
		// Appended last, after help (14) and info (15), only when ads are on.
		if (app.showAds())
		{
			sections.add(new SettingsRow( 0, 11));
		}
		
		ListView lv = (ListView)findViewById(R.id.list); 
         adapter = new SettingsRowAdapter(this,
				R.layout.settings_list_section, sections, null);
		
		lv.setAdapter(adapter);

		lv.setDividerHeight(0);

		lv.setCacheColorHint(0);
		lv.setSelector(R.color.list_selected);

		lv.setOnItemClickListener(this);
		lv.setVerticalFadingEdgeEnabled(false);

	
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		SettingsRow row = adapter.getItem(position);
		// Example: with language "en" and member 42, the path is .../activity_insights/en/42/
		// followed by Util.getHashedMID(42).
		if ( row.value == 16)
		{
			Intent i = new Intent(this, RemotePage.class);
    	
        	SharedPreferences settings = this.getSharedPreferences(getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
        	int member_id = settings.getInt("member_id", -1);
        	
        	String dn = Util.getHashedMID(member_id);
        	
        	i.putExtra("__passed_path", "https://www.outdoor-service.example/iP/activity_insights/"+Locale.getDefault().getLanguage()+"/" + member_id+"/" + dn);
        	
        	i.putExtra("__title", this.getString(R.string.activity_insights_settings));
        	i.putExtra("__passed_help_anchor", "a6941029");
        	
        	this.startActivity(i); 
		}else if (row.value == 9)
		{
			Intent i = new Intent(this, RemotePage.class);
			i.putExtra("__passed_title_id", R.string.discover_friends);
    	
        	SharedPreferences settings = this.getSharedPreferences(getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
        	int member_id = settings.getInt("member_id", -1);
        	
        	// Only the language and raw member id go into this path; there is no hashed segment as
        	// there is for code 16.
        	i.putExtra("__passed_path", "https://www.outdoor-service.example/iP/who_to_follow/"+Locale.getDefault().getLanguage()+"/" + member_id);
        	
        	this.startActivity(i); 
			
		} else if (row.value == 14) {
			Intent i = new Intent(this,Help.class);
			this.startActivity(i);
		} else if (row.value == 15) {
			Intent i = new Intent(this,Info.class);
			this.startActivity(i);
		} else {
			// Any other code, including 0 and the services row's 10, is passed on to
			// SettingsSection as its section number.
			parent.clearFocus();
			Intent i = new Intent(this, SettingsSection.class);
			i.putExtra("__settings_section", row.value);
			// The result comes back to onActivityResult, where only the delete-account code acts
			// on it.
			startActivityForResult(i,SETTINGS_SECTION_REQUEST_CODE);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	  // Switches on resultCode. A section returning DELETE_ACCOUNT_RESULT_CODE closes this screen
	  // too, and every other result is ignored.
	  switch (resultCode) {
	    case SettingsSection.DELETE_ACCOUNT_RESULT_CODE:
	    	finish();
	      break;
	    default:
	  }
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	
	@Override
	protected void onResume() {
		SharedPreferences settings = getSharedPreferences(
				getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
		int member_id = settings.getInt("member_id", -1);
		
		// A logout happened while the logged-in rows were showing, so both rows are taken out.
		if (member_id==-1 && this.logged_in_sections_onscreen){
			this.sections.remove(discover_friends);
			this.sections.remove(services);
			logged_in_sections_onscreen=false;
			 
			 adapter.notifyDataSetChanged();
			 
		} else if (member_id!=-1 && !this.logged_in_sections_onscreen){
			 
			 // With the rows from onCreate, index 1 is just after the first row, and after that
			 // insert index 8 falls between rows 7 and 6.
			 adapter.insert(discover_friends, 1);
			 adapter.insert(services, 8);
			 logged_in_sections_onscreen=true;
			 adapter.notifyDataSetChanged();
			 
		}
		super.onResume();
	}
	public void back(View view) {

		finish();
	}

}
