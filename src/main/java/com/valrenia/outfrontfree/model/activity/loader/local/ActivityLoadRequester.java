/*
 * Callback for loading a single activity, reporting either the loaded activity or a cancellation.
 */
package com.valrenia.outfrontfree.model.activity.loader.local;

import com.valrenia.outfrontfree.model.activity.MMTActivity;

public interface ActivityLoadRequester {

    public void activityLoaded(MMTActivity activity);

    public void activityLoadCancelled();

}
