/*
 * Relays browser callbacks to a FullScreenAdActivity: showAd makes its root layout visible,
 * markTouched sets its clicked flag and returns true, and the other callbacks do nothing.
 */
package com.norvivia;

import android.view.View;

final class FullScreenAdListener implements BrowserListener {
	private FullScreenAdActivity activity;

	FullScreenAdListener(FullScreenAdActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void showAd() {
		this.activity.rootLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onAdReady() {
	}

	@Override
	public final boolean markTouched() {
		this.activity.clicked = true;
		return this.activity.clicked;
	}

	@Override
	public final void onAdClosed() {
	}

	@Override
	public final void onProgress(int progress) {
	}

	@Override
	public final void onError(String message) {
	}
}
