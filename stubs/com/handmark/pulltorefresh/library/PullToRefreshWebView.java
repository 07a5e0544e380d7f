/*
 * Stand-in for the PullToRefresh library's PullToRefreshWebView, because no package registry
 * serves that library. Written from the app's calls (Notifications, which declares it in a layout
 * by its full class name): a PullToRefreshBase around a WebView.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs, new WebView(context));
	}
}
