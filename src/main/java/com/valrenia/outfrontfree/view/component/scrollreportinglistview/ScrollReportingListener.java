/*
 * Receives scroll direction reports from ScrollReportingListView.
 */
package com.valrenia.outfrontfree.view.component.scrollreportinglistview;

public interface ScrollReportingListener {
	
	public void onUpScrolling();
	public void onDownScrolling();

}
