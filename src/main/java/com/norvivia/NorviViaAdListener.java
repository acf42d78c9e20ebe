package com.norvivia;

/**
 * Implemented by the host app to hear of ad events. Called on the main thread.
 */
public interface NorviViaAdListener {
	/**
	 * @param adView the view the event is for, or null for the full-screen ad screen's own events
	 * @param code what happened
	 */
	public void onAdEvent(AdView adView, NorviViaEventCode code);
}
