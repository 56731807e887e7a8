/*
 * Repeats an action every 500 ms. The wrapper runnable runs the action and then posts itself again
 * on the handler only while running is true, so clearing running stops it after at most one more
 * run.
 */
package com.mivorio.dev603083.app646781;

import android.os.Handler;

/**
 * Runs an action every delay ms while running is set, e.g. to blink the elapsed time of a paused
 * track. The owner posts runnable on handler to start and removes it to stop, setting running to
 * match.
 */
public class BlinkTask {
	/**
	 * The handler is tied to the Looper of the thread that builds the task, and the action runs on
	 * that thread.
	 */
	public final Handler handler = new Handler();
	public final long delay = 500;
	public boolean running;
	public final Runnable runnable;

	public BlinkTask(final Runnable action) {
		runnable = new Runnable() {
			@Override
			public void run() {
				action.run();
				if (running) {
					handler.postDelayed(this, delay);
				}
			}
		};
	}
}
