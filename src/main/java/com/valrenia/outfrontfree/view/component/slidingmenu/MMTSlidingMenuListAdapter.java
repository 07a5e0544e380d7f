/*
 * Builds sliding-menu rows from MMTSlidingMenuItem objects. Each row shows the item's name, with
 * its first letter upper-cased, and its icon. The item whose id is "sidebar_notifications" uses
 * its own layout, and that layout's notifications label is remembered. This lets
 * setNotificationsCount update the label that is on screen.
 */
package com.valrenia.outfrontfree.view.component.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.view.component.NotificationsLabel;

import java.util.ArrayList;

public class MMTSlidingMenuListAdapter extends ArrayAdapter<MMTSlidingMenuItem> {

	Activity activity;
	NotificationsLabel notifications_label;
	int notifications_count;
	
	public MMTSlidingMenuListAdapter(Context context, int resource, ArrayList<MMTSlidingMenuItem> items) {
		super(context, resource, items);
		// The context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity)context;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// m.name must be non-empty, because the row text is built with substring(0, 1). The
		// convertView argument is ignored, so a new view is inflated on every call.
		MMTSlidingMenuItem m = getItem(position);
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View view = null;

		// Only this row refreshes notifications_label. The label then shows the latest stored
		// count.
		if (m.id.equals("sidebar_notifications")){
			
			view = layoutInflater.inflate(R.layout.sliding_menu_notifications_item, parent, false);
			notifications_label = (NotificationsLabel) view.findViewById(R.id.menu_notifications_label);
			notifications_label.setNotificationsCount(notifications_count);
			
		} else {
			view = layoutInflater.inflate(R.layout.sliding_menu_item, parent, false);
		}
		
		((TextView)view.findViewById(R.id.name)).setText( m.name.substring(0, 1).toUpperCase() + m.name.substring(1) );
		((ImageView)view.findViewById(R.id.image)).setImageDrawable( m.icon );
		
		return view;

	}
	
	/**
	 * The count is kept for the notifications row's next label, since every getView makes a new one.
	 */
	public void setNotificationsCount( int count ) {
		notifications_count = count;
		// The label is null until the notifications row has been built once.
		if (notifications_label!=null){
			notifications_label.setNotificationsCount(count);
		}
	}	

}
