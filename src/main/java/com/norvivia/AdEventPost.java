/*
 * Delivers one ad event on the main thread to the listener that matches the sending view.
 */
package com.norvivia;

/**
 * Runs on the main thread and hands an event to a banner view's listener, or else to the
 * full-screen listener.
 */
final class AdEventPost implements Runnable {
	private AdView target;
	private NorviViaEventCode code;

	AdEventPost(AdView target, NorviViaEventCode code) {
		this.target = target;
		this.code = code;
	}

	public final void run() {
		NorviViaAdListener listener = NorviViaAdView.fullscreenListener;
		// Only a banner view uses its own listener; a full-screen view or any other AdView goes to
		// the shared static fullscreenListener. When that listener is null, the event is dropped.
		if (this.target instanceof NorviViaAdView
				&& ((NorviViaAdView) this.target).adType == NorviViaAdType.BANNER)
			listener = ((NorviViaAdView) this.target).listener;
		if (listener != null)
			listener.onAdEvent(this.target, this.code);
	}
}
