/*
 * Callback that SyncActivity calls with the server's activity id after a successful sync.
 */
package com.valrenia.outfrontfree.model.sync;

public interface ActivitySyncRequester {
	public void activitySynced(int activity_id);
}
