/*
 * Callback through which a bearing broadcast receiver pushes a new bearing value.
 */
package com.valrenia.outfrontfree.receivers.bearing_update;

public interface BearingMonitoringActivity
{
    void updateBearing(float bearing);
}
