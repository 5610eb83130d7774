package com.valmelia.maknin.algerie;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every interval while running. The owner starts it by posting
 * runnable once and setting running; stop() ends it.
 */
public class RepeatingTimer {
	
	/**
	 * Bound to the main looper, so the task runs on the main thread whichever thread made the
	 * timer.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	
	public final Runnable runnable;
	
	/** Milliseconds between two runs. */
	public long interval = 500;
	
	public boolean running;
	
	public RepeatingTimer(final Runnable task) {
		runnable = new Runnable() {
			public void run() {
				// Checked on each run, so clearing running without stop() ends the loop after the
				// post already queued.
				if (running) {
					task.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
	
	public void stop() {
		running = false;
		handler.removeCallbacks(runnable);
	}
}
