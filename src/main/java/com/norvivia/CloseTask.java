/*
 * When run off the main thread, the task posts itself to the activity's handler; that second run
 * is on the main thread and finishes the activity.
 */
package com.norvivia;

import android.os.Looper;

/**
 * Ends the full-screen ad when its display time is over. Scheduled on a pool thread, it finishes
 * the activity on the main thread.
 */
final class CloseTask implements Runnable {
	private FullScreenAdActivity activity;

	CloseTask(FullScreenAdActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		if (Looper.myLooper() == Looper.getMainLooper())
			this.activity.finish();
		else
			this.activity.handler.post(this);
	}
}
