/*
 * Forwards every client and chrome callback to the replaceable listener field. That field starts
 * as an empty BrowserListener, so forwarding needs no null check. When the view is built with an
 * ad, a finished page calls showAd. An up-touch asks the listener, through markTouched, whether
 * the web view should run the click itself. That run happens at most once per web view.
 */
package com.norvivia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view that passes its page events to a BrowserListener. With an ad it shows the ad once
 * the page has finished and runs the ad's click action on the first tap.
 */
class AdWebView extends WebView {
	public BrowserListener listener = new BrowserListener() {
	};
	private AdData ad;
	private boolean clicked = false;

	AdWebView(Context context, AttributeSet attrs, AdData ad, int mode) {
		super(context, attrs);
		this.ad = ad;
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				listener.onPageStarted();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				listener.onPageFinished();
				// Pages loaded without an ad never report showAd.
				if (AdWebView.this.ad != null)
					listener.showAd();
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				listener.onPageUpdated();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				listener.onError(description);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// True cancels the link and keeps the current page; false lets the web view follow
				// it.
				return listener.isNavigationBlocked();
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				listener.onProgressChanged(progress);
				listener.onProgress(progress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				listener.onReceivedTitle(title);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The page gets the touch first, so the ad content still sees every tap.
		boolean handled = super.onTouchEvent(event);
		// markTouched is called on every up-touch before clicked is checked, so the listener sees
		// each tap even after the first click has run.
		if (this.ad != null && event.getAction() == MotionEvent.ACTION_UP
				&& this.listener.markTouched() && !this.clicked) {
			this.clicked = true;
			if (this.ad.clickTarget != null)
				this.ad.clickTarget.perform((Activity) getContext(), this.ad);
			// No view is passed, because this path runs from the web view alone.
			NorviViaAdView.sendClickAdLog(null, this.ad);
		}
		return handled;
	}
}
