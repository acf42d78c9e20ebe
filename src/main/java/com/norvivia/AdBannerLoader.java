/*
 * Builds a fresh AdWebView on the main thread for each ad shown. It loads either the unzipped Html
 * ad's entry page or the 1.txt template with the image path put in. It then swaps that web view
 * into the view's container and adds the banner logo. The web view's events go to listenerAdapter.
 */
package com.norvivia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

/**
 * Shows a banner's ad in the view's container: an image through the 1.txt page, or the entry
 * page of an unzipped Html ad. A cached ad handed to the constructor is shown at once.
 */
final class AdBannerLoader {
	private Context context;
	private NorviViaAdView view;
	private int mode;
	AdListenerAdapter listenerAdapter;

	AdBannerLoader(Context context, NorviViaAdView view, AdData cachedAd, int mode) {
		this.context = context;
		this.view = view;
		this.mode = mode;
		if (cachedAd != null)
			show(cachedAd);
	}

	/**
	 * Posted to the main thread, so it runs after the constructor's caller has set the
	 * listenerAdapter.
	 */
	final void show(final AdData ad) {
		this.view.handler.post(new Runnable() {
			public void run() {
				display(ad);
			}
		});
	}

	/**
	 * Html ads are folders under the ad directory, so the entry page is searched for below the
	 * ad's folder and loaded by file URL. Any other type is a single image file, whose path
	 * replaces every [IMAGE] in the template.
	 */
	private void display(AdData ad) {
		AdWebView webView = new AdWebView(this.context, null, ad, this.mode);
		webView.listener = this.listenerAdapter;
		AdFileManager files = AdFileManager.getInstance();
		String path = files.getAdDir(this.context) + "/" + ad.getFileName();
		if (ad.type == AdType.Html) {
			webView.loadUrl("file://" + path + "/" + files.findFile(path, ad.type.getEntryPage()));
		} else {
			try {
				String html = AdFileManager.readString(AdFileManager.openAsset(this.context, "1.txt"));
				webView.loadDataWithBaseURL("about:blank", html.replace("[IMAGE]", "file://" + path),
						"text/html", "utf-8", null);
			} catch (Exception e) {
				// A failed template read returns before the container is touched, so an earlier
				// banner stays in place while the view is marked as not loaded.
				this.listenerAdapter.onError(e.toString());
				return;
			}
		}
		// The old web view is removed first, so the container holds one ad at a time.
		this.view.adContainer.removeAllViews();
		this.view.adContainer.addView(webView, new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		NorviViaAdView.addBannerLogo(this.view);
		this.view.setVisibility(View.VISIBLE);
	}
}
