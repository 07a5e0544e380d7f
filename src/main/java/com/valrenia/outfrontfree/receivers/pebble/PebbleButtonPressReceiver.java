/*
 * Hands a Pebble button-press broadcast to each registered listener, passing along the intent's
 * "__button" string extra. Listeners are added through setActivity to a static list of weak
 * references shared by every instance. Both setActivity and onReceive remove entries whose targets
 * have been collected.
 */
package com.valrenia.outfrontfree.receivers.pebble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class PebbleButtonPressReceiver extends BroadcastReceiver {

    /**
     * Static, so shared by every receiver instance; held weakly so that destroyed activities can
     * be collected.
     */
    static ArrayList<WeakReference<PebbleButtonPressReceiverActivity>> activities;

    public void setActivity(PebbleButtonPressReceiverActivity _activity)
    {
        // Created lazily on first registration.
        if (activities == null) activities = new ArrayList<>();

        // A listener already registered is not added again.
        for (Iterator<WeakReference<PebbleButtonPressReceiverActivity>> it = activities.iterator(); it.hasNext(); ) {
            PebbleButtonPressReceiverActivity existing = it.next().get();
            if (existing == null) it.remove();
            else if (existing == _activity) return;
        }
        activities.add(new WeakReference<>(_activity));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
            // Any other action is ignored.
            if (intent.getAction().equals("com.valrenia.outfrontfree.pebble.button_press")) {
                // Null when the intent lacks this extra; it is passed on unchanged.
                String json = intent.getStringExtra("__button");
                // Nothing to notify if no listener was ever registered.
                if (activities!=null) {
                    for (Iterator<WeakReference<PebbleButtonPressReceiverActivity>> it = activities.iterator(); it.hasNext(); ) {
                        PebbleButtonPressReceiverActivity activity = it.next().get();
                        if (activity == null) {
                            it.remove();
                            continue;
                        }
                        activity.pebbleButtonPressed(json);
                    }
                }
            }
    }
}
