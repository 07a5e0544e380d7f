/*
 * Callback that receives one fully loaded activity, or is told that its load was cancelled.
 */
package com.valrenia.outfrontfree.model.activity.loader;

import com.valrenia.outfrontfree.model.activity.MMTActivity;

public interface ActivityLoadRequester {
    public void activityLoaded(MMTActivity activity);

    public void activityLoadCancelled();
}
