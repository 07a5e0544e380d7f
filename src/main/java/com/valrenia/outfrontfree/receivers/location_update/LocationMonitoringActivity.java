/*
 * Two callbacks for screens that follow tracking. paused carries only the pause state.
 * updateLocation carries a fix with the running totals and repeats the same four pause values, so
 * either call can refresh the pause display.
 */
package com.valrenia.outfrontfree.receivers.location_update;

/**
 * A screen that LocationUpdateReceiver passes the service's location and pause updates to.
 */
public interface LocationMonitoringActivity
{
    public void paused(boolean paused, boolean autoPaused, double pausedTime, boolean moving);

    public void updateLocation(double lat, double lng, double altitude, double nominalAltitude,
            double accuracy, double time, double distance, double speed, double topSpeed,
            double ascent, double descent, double direction, int calories, int caloriesPerHour,
            boolean paused, boolean autoPaused, double pausedTime, boolean moving);
}
