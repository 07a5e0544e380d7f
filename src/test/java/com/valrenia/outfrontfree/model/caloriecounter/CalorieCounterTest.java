/*
 * Pins CalorieCounter's MET lookup by activity type and speed, and its calorie formula of MET,
 * duration and weight, using fixed inputs.
 */
package com.valrenia.outfrontfree.model.caloriecounter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalorieCounterTest {
    private final CalorieCounter counter = new CalorieCounter();

    @Test
    public void metRateTakesTheHighestThresholdAtOrBelowTheSpeed() {
        // A speed between thresholds takes the lower one's rate: 5.2 gets 9.0 while 6.5 already
        // gets 10.0.
        assertEquals(8.0, counter.getMETRate("Running", 3), 0);
        assertEquals(10.0, counter.getMETRate("Running", 6.5), 0);
        assertEquals(9.0, counter.getMETRate("Running", 5.2), 0);
        assertEquals(18.0, counter.getMETRate("Running", 12), 0);
        assertEquals(16.0, counter.getMETRate("Cycling", 25), 0);
        assertEquals(8.5, counter.getMETRate("Mountain biking", 30), 0);
    }

    @Test
    public void unknownTypeHasNoRateAndBurnsNothing() {
        // Type names match case-sensitively: lowercase running gets no rate.
        assertEquals(0.0, counter.getMETRate("running", 10), 0);
        assertEquals(0, counter.getCaloriesBurnedDoing("Juggling", 3600, 10, 70));
    }

    @Test
    public void caloriesAreMetTimesWeightOverWholeMinutes() {
        // running at 10 km/h: MET 16; 30 minutes x 16 x 3.5 x 70 / 200 = 588
        assertEquals(588, counter.getCaloriesBurnedDoing("Running", 1800, 10, 70));
        // 89 s rounds to one minute, 29 s to none
        assertEquals(12, counter.getCaloriesBurnedDoingMET(10, 89, 70));
        // The 12 above comes from one minute x 10 x 3.5 x 70 / 200 = 12.25; with zero minutes the
        // product is 0.
        assertEquals(0, counter.getCaloriesBurnedDoingMET(10, 29, 70));
    }
}
