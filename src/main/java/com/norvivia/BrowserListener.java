/*
 * Every method has an empty default, so each listener overrides only the callbacks it needs.
 * AdWebView calls both onProgressChanged and onProgress for each progress step, so a listener may
 * take either one.
 */
package com.norvivia;

/**
 * What an AdWebView tells of its pages. The in-app browser listens to the page callbacks, the
 * ad screens to the ad callbacks; each overrides only those it needs.
 */
interface BrowserListener {
	default void onPageStarted() {
	}

	default void onPageFinished() {
	}

	/** The history changed, so back and forward may have too. */
	default void onPageUpdated() {
	}

	default void onProgressChanged(int progress) {
	}

	default void onReceivedTitle(String title) {
	}

	/** True keeps the web view from following a link. */
	default boolean isNavigationBlocked() {
		// By default every link is followed inside the web view.
		return false;
	}

	/** An ad's page has finished loading. */
	default void showAd() {
	}

	default void onAdReady() {
	}

	/**
	 * An ad was tapped. True when the web view is to run the ad's click action and send its
	 * click URLs; false when the listener did that itself.
	 */
	default boolean markTouched() {
		// With this default, an AdWebView whose listener does not override markTouched never runs
		// the click action itself.
		return false;
	}

	default void onAdClosed() {
	}

	default void onProgress(int progress) {
	}

	default void onError(String message) {
	}
}
