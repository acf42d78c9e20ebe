/*
 * Bridges a banner's AdWebView to its NorviViaAdView, reading the current ad from the shared
 * adCache by the view's space id on every call.
 */
package com.norvivia;

import android.app.Activity;
import android.view.View;

/**
 * Turns a banner web view's ad events into its NorviViaAdView's.
 */
final class AdListenerAdapter implements BrowserListener {
	private NorviViaAdView view;

	AdListenerAdapter(NorviViaAdView view) {
		this.view = view;
	}

	private AdData getAd() {
		return NorviViaAdView.adCache.get(this.view.spaceId);
	}

	@Override
	public final void showAd() {
		this.view.setVisibility(View.VISIBLE);
		// Each finished banner page counts as one impression.
		NorviViaAdView.sendImpressAdLog(this.view, getAd());
	}

	/**
	 * Every tap on a banner is a click of its view's ad.
	 */
	@Override
	public final boolean markTouched() {
		// Runs the click action and sends the click log itself, then returns false so AdWebView
		// does not run them a second time.
		AdData ad = getAd();
		if (ad.clickTarget != null)
			ad.clickTarget.perform((Activity) this.view.getContext(), ad);
		NorviViaAdView.sendClickAdLog(this.view, ad);
		return false;
	}

	@Override
	public final void onError(String message) {
		NorviViaAdView.markAdNotLoaded(this.view);
	}
}
