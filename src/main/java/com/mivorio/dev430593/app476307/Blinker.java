/*
 * Runs a task repeatedly on the main looper: start() schedules the first tick half a second out,
 * and each tick runs the task and then posts itself again, so ticking goes on until stop() removes
 * the pending tick.
 */
package com.mivorio.dev430593.app476307;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop().
 */
public class Blinker {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Blinker(Runnable task) {
		this.task = task;
	}

	/**
	 * Starts ticking; a running blinker starts over.
	 */
	public void start() {
		// Removing first leaves at most one tick pending, so calling start() twice never doubles
		// the rate.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	/**
	 * Stops ticking. Whatever the last tick did stays.
	 */
	public void stop() {
		handler.removeCallbacks(tick);
	}
}
