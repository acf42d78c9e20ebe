package com.norvivia;

final class FullScreenAdListener implements BrowserListener {
	private FullScreenAdActivity activity;

	FullScreenAdListener(FullScreenAdActivity activityPtr) {
		this.activity = activityPtr;
	}

	@Override
	public final void showAd() {
		// 0 is View.VISIBLE.
		this.activity.rootLayout.setVisibility(0);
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
