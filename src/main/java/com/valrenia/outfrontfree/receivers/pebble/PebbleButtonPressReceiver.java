package com.valrenia.outfrontfree.receivers.pebble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class PebbleButtonPressReceiver extends BroadcastReceiver {

    /**
     * Static, so shared by every receiver instance; entries are never removed.
     */
    static ArrayList<PebbleButtonPressReceiverActivity> activities;

    public void setActivity(PebbleButtonPressReceiverActivity _activity)
    {
        if (activities == null) activities = new ArrayList<>();

        // No duplicate check: adding a listener twice delivers each press to it twice.
        activities.add(_activity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.valrenia.outfrontfree.pebble.button_press")) {
                // May be null if the extra is absent; it is passed on unchanged, in registration
                // order.
                String json = intent.getStringExtra("__button");
                if (activities!=null) {
                    for (PebbleButtonPressReceiverActivity activity : activities) {
                        activity.pebbleButtonPressed(json);
                    }
                }
            }
    }
}
