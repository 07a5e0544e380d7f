/*
 * Forwards heart-rate broadcasts to one static listener shared by all instances and set through
 * setActivity.
 */
package com.valrenia.outfrontfree.receivers.hr_update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HRUpdateReceiver extends BroadcastReceiver
{
    static HRMonitoringActivity activity;

    public void setActivity(HRMonitoringActivity act)
    {
        activity = act;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals("com.valrenia.outfrontfree.hr.update"))
        {
            // Each missing extra defaults to 0, and updates that arrive before a listener is set
            // are dropped.
            int hr = intent.getIntExtra("__hr", 0);
            int maxHR = intent.getIntExtra("__max_hr", 0);
            int avgHR = intent.getIntExtra("__avg_hr", 0);

            if (activity != null)
                activity.updateHR(hr, maxHR, avgHR);
        }
    }
}
