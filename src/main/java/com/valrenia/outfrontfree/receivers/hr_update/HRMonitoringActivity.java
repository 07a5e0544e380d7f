package com.valrenia.outfrontfree.receivers.hr_update;

public interface HRMonitoringActivity
{
    /**
     * Values missing from the broadcast arrive as 0.
     */
    void updateHR(int hr, int maxHR, int avgHR);
}
