/*
 * Callback that LocalActivitiesLoader invokes from its worker thread with the list of activities
 * it read.
 */
package com.valrenia.outfrontfree.model.activity.loader;

import com.valrenia.outfrontfree.model.activity.MMTActivity;

import java.util.ArrayList;

public interface ActivitiesLoadRequester {
    public void localActivitiesLoaded(ArrayList<MMTActivity> activities);
}
