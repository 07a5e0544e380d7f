package com.valrenia.outfrontfree.model.activity.loader.local;

import com.valrenia.outfrontfree.model.activity.MMTActivity;

import java.util.ArrayList;

/**
 * Interface for requesters of local activities loading.
 */
public interface ActivitiesLoadRequester {

    /**
     * Called after local activities loading operation has finished.
     *
     * @param activities      Loaded activities
     */
    public void localActivitiesLoaded(ArrayList<MMTActivity> activities);

}
