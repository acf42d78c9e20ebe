/*
 * A web ad view for full-screen ads that records clicks on its activity: with a NoOpAction click
 * target, clicked mirrors the base view's touch result, otherwise any touch counts; it always
 * consumes the event.
 */
package com.norvivia;

import android.content.Context;
import android.view.MotionEvent;

final class FullScreenTouchAdView extends AdWebView {
	private FullScreenAdActivity activity;

	FullScreenTouchAdView(FullScreenAdActivity activity, Context context,
			AdData ad) {
		super(context, null, ad, 1);
		this.activity = activity;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		boolean result = super.onTouchEvent(event);
		if (this.activity.adInfo.clickTarget instanceof NoOpAction)
			this.activity.clicked = result;
		else
			this.activity.clicked = true;
		return true;
	}
}
