/*
 * Produces a periodic tick. A background thread wakes about every 250 ms and posts the current
 * time in seconds to a Handler, so the listener's tick runs on the thread that built the
 * stopwatch; stop() ends the loop after its current sleep.
 */
package com.valrenia.outfrontfree.model.stopwatch;

import android.os.Handler;

public class Stopwatch implements Runnable {
	StopwatchListener activity;
	Thread thread;
	long previous_time = 0;
	final Handler tickHandler = new Handler();
	boolean running = true;

	public Stopwatch(StopwatchListener activity) {
		this.activity = activity;

		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		while (running) {
			try {
				Thread.sleep(250);
			} catch (Exception e) {
			}
			long ms = System.currentTimeMillis();
			if (ms > previous_time + 1) {
				// Milliseconds become seconds, so 1234567 ms is passed as 1234.567.
				TickProcess tickProcess = new TickProcess(((double) ms) / 1000.0);
				tickHandler.post(tickProcess);

				previous_time = ms;
			}
		}
	}

	public void stop() {
		running = false;
	}

	class TickProcess implements Runnable {
		double now;

		public TickProcess(double now) {
			this.now = now;
		}

		public void run() {
			activity.tick(now);
		}
	}
}
