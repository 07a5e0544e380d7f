/*
 * Holds the values for one sliding-menu row: an id, display name, icon and an activity class, with
 * selected starting false.
 */
package com.valrenia.outfrontfree.view.component.slidingmenu;

import android.graphics.drawable.Drawable;

public class MMTSlidingMenuItem {

	public String id;
	public String name;
	public Drawable icon;
	public Class activity_class;
	public boolean selected = false;
	
	public MMTSlidingMenuItem(String id, String name, Drawable icon, Class activity_class){
		this.id = id;
		this.name = name;
		this.icon = icon;
		this.activity_class = activity_class;
	}	
	
}
