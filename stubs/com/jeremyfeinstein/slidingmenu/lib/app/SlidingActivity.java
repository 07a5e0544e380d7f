/*
 * Stand-in for the SlidingMenu library's SlidingActivity, because no package registry serves that
 * library. Written from the app's calls (Dashboard, MMTSlidingMenu): an Activity whose content is
 * moved into a SlidingMenu once it has been created, so the menu set with setBehindContentView can
 * slide out from under it.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivity extends Activity {

	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	/** The content set in onCreate goes into the menu's content frame, and the menu in its place. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ViewGroup window_content = (ViewGroup) findViewById(android.R.id.content);
		while (window_content.getChildCount() > 0) {
			View view = window_content.getChildAt(0);
			window_content.removeViewAt(0);
			slidingMenu.getContent().addView(view);
		}
		window_content.addView(slidingMenu);
	}

	public void setBehindContentView(int layoutResId) {
		slidingMenu.setMenu(layoutResId);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}
}
