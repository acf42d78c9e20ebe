/*
 * A FrameLayout that hands every touch event to its activity's onTouchEvent and returns that
 * method's result as its own.
 */
package com.norvivia;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

final class FullScreenFrameLayout extends FrameLayout {
	private FullScreenAdActivity activity;

	FullScreenFrameLayout(FullScreenAdActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}

	public final boolean onTouchEvent(MotionEvent event) {
		return activity.onTouchEvent(event);
	}
}
