/*
 * Forwards bearing-update broadcasts to one listener held in a static field, so setActivity on any
 * instance changes the target for all of them.
 */
package com.valrenia.outfrontfree.receivers.bearing_update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BearingUpdateReceiver extends BroadcastReceiver
{
    static BearingMonitoringActivity activity;

    public void setActivity(BearingMonitoringActivity act)
    {
        activity = act;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals("com.valrenia.outfrontfree.bearing.update"))
        {
            // The bearing arrives as an int defaulting to 0 and is widened to float for the
            // callback.
            int bearing = intent.getIntExtra("__bearing", 0);

            if (activity != null)
                activity.updateBearing(bearing);
        }
    }
}
