/*
 * Unpacks location-update broadcasts and forwards them to a static LocationMonitoringActivity
 * shared by every instance. Each intent takes one of two paths, chosen by
 * "__passed_paused_notification". A pause notification calls paused with the pause flags and
 * paused time. Otherwise the full set of position and workout statistics goes to updateLocation.
 */
package com.valrenia.outfrontfree.receivers.location_update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocationUpdateReceiver extends BroadcastReceiver
{
    static LocationMonitoringActivity activity;

    public void setActivity(LocationMonitoringActivity act)
    {
        activity = act;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals("com.valrenia.outfrontfree.location.update"))
        {
            // Returning before reading any extras means updates that arrive with no listener are
            // discarded, not queued.
            if (activity == null)
                return;

            boolean passedPausedNotification = intent.getBooleanExtra("__passed_paused_notification", false);

            // Pause and motion flags are read before the branch because both callbacks take them.
            boolean paused = intent.getBooleanExtra("__paused", false);
            boolean autoPaused = intent.getBooleanExtra("__auto_paused", false);
            boolean moving = intent.getBooleanExtra("__moving", false);
            double pausedTime = intent.getDoubleExtra("__paused_time", 0);

            if (passedPausedNotification)
            {
                activity.paused(paused, autoPaused, pausedTime, moving);
            }
            else
            {
                // -999 lies outside valid latitude (-90 to 90) and longitude (-180 to 180), so it
                // marks absent coordinates; calories use -1 the same way below.
                double lat = intent.getDoubleExtra("__lat", -999);
                double lng = intent.getDoubleExtra("__lng", -999);
                double altitude = intent.getDoubleExtra("__altitude", 0);
                // The "__first_altitude" extra is passed to the listener as nominalAltitude, next
                // to the current altitude.
                double nominalAltitude = intent.getDoubleExtra("__first_altitude", 0);
                double accuracy = intent.getDoubleExtra("__accuracy", 0);
                double time = intent.getDoubleExtra("__time", 0);
                double distance = intent.getDoubleExtra("__distance", 0);
                double speed = intent.getDoubleExtra("__speed", 0);
                double topSpeed = intent.getDoubleExtra("__top_speed", 0);
                double ascent = intent.getDoubleExtra("__ascent", 0);
                double descent = intent.getDoubleExtra("__descent", 0);
                double direction = intent.getDoubleExtra("__direction", 0);
                int calories = intent.getIntExtra("__calories", -1);
                int caloriesPerHour = intent.getIntExtra("__calories_per_hour", -1);

                activity.updateLocation(lat, lng, altitude, nominalAltitude, accuracy, time,
                        distance, speed, topSpeed, ascent, descent, direction, calories,
                        caloriesPerHour, paused, autoPaused, pausedTime, moving);
            }
        }
    }
}
