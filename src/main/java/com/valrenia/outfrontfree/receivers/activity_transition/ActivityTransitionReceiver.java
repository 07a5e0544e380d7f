/*
 * Receives activity-recognition transition broadcasts and forwards each transition to the
 * background service. It first logs every extra in the intent. Then, if the intent carries an
 * ActivityTransitionResult, it starts OutFrontBackgroundService once per event with action
 * ACTION_ACTIVITY_TRANSITION and the event's activity and transition types as int extras.
 */
package com.valrenia.outfrontfree.receivers.activity_transition;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.valrenia.outfrontfree.model.Constants;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;

import java.util.List;

public class ActivityTransitionReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.v("OutFront", "ActivityTransitionReceiver onReceive!");

        // Extras are only logged here; nothing below reads them from this loop.
        Bundle extras = intent.getExtras();

        if (extras != null)
        {
            for (String key : extras.keySet())
            {
                Object value = extras.get(key);
                Log.v("OutFront", "Extra key: " + key + " value: " + value);
            }
        }

        if (ActivityTransitionResult.hasResult(intent))
        {
            Log.v("OutFront", "Has result!");
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);

            if (result != null)
            {
                Log.v("OutFront", "result is not null");
                List<ActivityTransitionEvent> events = result.getTransitionEvents();

                // One startService call per event, so a result with three events yields three
                // separate service starts, in event order.
                for (ActivityTransitionEvent event : events)
                {
                    Intent i = new Intent(context, OutFrontBackgroundService.class);
                    i.setAction(Constants.ACTION_ACTIVITY_TRANSITION);
                    i.putExtra("activityType", event.getActivityType());
                    i.putExtra("transitionType", event.getTransitionType());
                    context.startService(i);
                }
            }
        }
    }
}
