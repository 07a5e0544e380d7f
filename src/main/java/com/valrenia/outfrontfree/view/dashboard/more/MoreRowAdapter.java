/*
 * Shows each MoreRow of the More screen as a single text row. The title comes from a switch on the
 * row's type code. The codes and strings match the RemotePage titles chosen for the same codes in
 * More.onItemClick, for example 0 is goals, 4 is routes and 12 is activity insights.
 */
package com.valrenia.outfrontfree.view.dashboard.more;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrenia.outfrontfree.R;

import java.util.ArrayList;

public class MoreRowAdapter extends ArrayAdapter<MoreRow> {

	Activity activity;
	
	public MoreRowAdapter(Context context, int resource, ArrayList<MoreRow> sections) {
		super(context, resource, sections);
		// The context must be an Activity, because its layout inflater and resources are used; any
		// other Context makes this cast throw ClassCastException.
		activity = (Activity)context;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MoreRow section = getItem(position);
		LayoutInflater layoutInflater = activity.getLayoutInflater();

		// convertView is ignored, so every call inflates a new row view.
		View view = layoutInflater.inflate(R.layout.settings_list_section, parent, false);
		
		TextView text = (TextView) view.findViewById(R.id.name);
		
		// A code outside 0 to 12 matches no case and leaves the text the layout itself provides.
		switch (section.type) {
		case 0:
			text.setText( activity.getResources().getString( R.string.goals ) );
			break;
		case 1:
			text.setText( activity.getResources().getString( R.string.insights ) );
			break;
		case 2:
			text.setText( activity.getResources().getString( R.string.weekly_summary ) );
			break;
		case 3:
			text.setText( activity.getResources().getString( R.string.discover_friends ) );
			break;
		case 4:
			text.setText( activity.getResources().getString( R.string.routes ) );
			break;
		case 5:
			text.setText( activity.getResources().getString( R.string.activity_map ) );
			break;
		case 6:
			text.setText( activity.getResources().getString( R.string.my_photos ) );
			break;
		case 7:
			text.setText( activity.getResources().getString( R.string.tags ) );
			break;
		case 8:
			text.setText( activity.getResources().getString( R.string.collections ) );
			break;
		case 9:
			text.setText( activity.getResources().getString( R.string.heat_map ) );
			break;
		case 10:
			text.setText( activity.getResources().getString( R.string.fitness ) );
			break;
		case 11:
			text.setText( activity.getResources().getString( R.string.calendar ) );
			break;
		case 12:
			text.setText( activity.getResources().getString( R.string.activity_insights ) );
			break;
		}		
		
		return view;

	}

}
