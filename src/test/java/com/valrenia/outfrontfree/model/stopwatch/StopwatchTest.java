/*
 * Checks that a Stopwatch calls its listener with the current time in seconds, at least 0.2 s
 * apart, on the thread that created it, and that the calls cease after stop(). The test sleeps and
 * then idles Robolectric's main looper in turns, because ticks posted to that looper only run when
 * it is idled.
 */
package com.valrenia.outfrontfree.model.stopwatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StopwatchTest {

    @Test
    public void ticksWithTheTimeInSecondsOnTheCreatingThreadUntilStopped() throws Exception {
        List<Double> ticks = new ArrayList<>();
        Thread main = Thread.currentThread();
        List<Thread> threads = new ArrayList<>();
        // Taken in seconds as a double, the unit the ticks use, so the first tick can be bounded
        // to the range from before to before plus 5.
        double before = System.currentTimeMillis() / 1000.0;
        Stopwatch stopwatch = new Stopwatch(now -> { ticks.add(now); threads.add(Thread.currentThread()); });

        long end = System.currentTimeMillis() + 5000;
        // The loop ends at three ticks or at the five-second deadline. If the deadline is hit, the
        // assert below prints the ticks that did arrive.
        while (ticks.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Called before the asserts, so the stopwatch is halted even when one of them fails.
        stopwatch.stop();
        assertTrue("ticks: " + ticks, ticks.size() >= 3);
        assertTrue(ticks.get(0) >= before && ticks.get(0) < before + 5);
        assertTrue(ticks.get(1) - ticks.get(0) >= 0.2);
        assertTrue(threads.stream().allMatch(t -> t == main));

        // The first sleep-and-idle drains any tick already queued before stop. The count taken
        // after it must then hold through a second 600 ms, which is longer than the 0.2 s gap
        // between ticks.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        int afterStop = ticks.size();
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ticks.size() == afterStop);
    }
}
