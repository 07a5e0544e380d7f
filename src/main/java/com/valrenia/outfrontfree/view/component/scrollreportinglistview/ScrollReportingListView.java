/*
 * Keeps a ListView's normal scroll callbacks and also reports whether the list is scrolling up or
 * down. At construction it installs one internal listener on the superclass. That listener
 * forwards every callback to the listener stored through setOnScrollListener. When a
 * ScrollReportingListener is set, it also compares the first visible position and the top child's
 * offset with the values from the previous callback to pick a direction. The overridden
 * setOnScrollListener only stores the caller's listener, so the internal one stays installed for
 * the life of the view.
 */
package com.valrenia.outfrontfree.view.component.scrollreportinglistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class ScrollReportingListView extends ListView {
	/**
	 * Caller's listener; it receives every callback only through the internal listener.
	 */
	private OnScrollListener onScrollListener;
	private ScrollReportingListener scrollReportingListener;

    public ScrollReportingListView(Context context) {
        super(context);
        onCreate(context, null, null);
    }

    public ScrollReportingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate(context, attrs, null);
    }

    public ScrollReportingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate(context, attrs, defStyle);
    }

    private void onCreate(Context context, AttributeSet attrs, Integer defStyle) {
        setListeners();
    }

    private void setListeners() {
        // Calls super directly because the override below only stores its argument and would leave
        // the list without this listener.
        super.setOnScrollListener(new OnScrollListener() {
            
            // Both fields start at 0 and are updated only while a reporting listener is set, so
            // the first report after setting one compares against stale values.
            private int oldTop;
            private int oldFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (onScrollListener != null) {
                	onScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
                if (onScrollListener != null) {
                	onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                
                if (scrollReportingListener != null){
                    onDetectedListScroll( view, firstVisibleItem );
                }
            }

			private void onDetectedListScroll(AbsListView view, int firstVisibleItem) {
				
				// Stays 0 when the list has no children, as for an empty adapter.
				int newTop = 0;
				final View topChild = view.getChildAt( 0 );
				
				if ( topChild != null ) {				
					newTop = topChild.getTop();
				}
				// Same first row: a top moving from -40 to -20 means content moved down and is
				// reported as up scrolling; an unchanged top reports nothing.
				if (firstVisibleItem == this.oldFirstVisibleItem) {
                    if (newTop > this.oldTop) {
                    	scrollReportingListener.onUpScrolling();
                    } else if (newTop < this.oldTop) {
                    	scrollReportingListener.onDownScrolling();
                    }
                } else {
                    // A different first row decides by index alone, for example 5 to 4 reports up
                    // and 4 to 5 reports down.
                    if (firstVisibleItem < this.oldFirstVisibleItem) {
                    	scrollReportingListener.onUpScrolling();
                    } else {
                    	scrollReportingListener.onDownScrolling();
                    }
                }
	            this.oldTop = newTop;
	            this.oldFirstVisibleItem = firstVisibleItem;
			}
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        this.onScrollListener = l;
    }
    
    public void setScrollReportingListener( ScrollReportingListener l ) {
    	this.scrollReportingListener = l;
    }
}
