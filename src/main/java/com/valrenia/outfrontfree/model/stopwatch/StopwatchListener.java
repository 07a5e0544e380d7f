/*
 * Callback for Stopwatch ticks, receiving the current time in seconds.
 */
package com.valrenia.outfrontfree.model.stopwatch;

public interface StopwatchListener {
	public void tick(double now);
}
