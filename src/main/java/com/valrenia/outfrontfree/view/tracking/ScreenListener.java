/*
 * Turns screen-off and screen-on broadcasts into calls on the Tracking screen it was built with:
 * off stops map updates, on resumes them. Any other action is ignored.
 */
package com.valrenia.outfrontfree.view.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops the tracking map following each fix while the screen is off, and re-centres it when the
 * screen comes back on.
 */
public class ScreenListener extends BroadcastReceiver {

    private final Tracking tracking;

    public ScreenListener(Tracking tracking) {
        this.tracking = tracking;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            tracking.setUpdateMap(false);
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            tracking.setUpdateMap(true);
        }
    }
}
