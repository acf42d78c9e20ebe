/*
 * A banner run that succeeds schedules a new task after updateInterval, so banner refreshes chain
 * until a run fails. A full-screen view is fetched once per run.
 */
package com.norvivia;

import java.io.IOException;

/**
 * Gets a view's ad: asks the server, downloads the file unless the cache has it, and keeps the ad
 * under the view's space id. A banner is then shown and the next refresh scheduled.
 */
final class AdRefreshTask implements Runnable {
	private NorviViaAdView view;

	AdRefreshTask(NorviViaAdView view) {
		this.view = view;
	}

	public final void run() {
		try {
			AdData ad = this.view.config.request();
			if (ad == null)
				throw new IOException("no ad for space " + this.view.spaceId);
			if (!ad.loadFromCache(this.view)) {
				this.view.config.download(ad);
				if (!AdCache.hasRoomFor(ad.dataSize) || !ad.saveToCache(this.view))
					throw new IOException("the ad could not be cached");
			}
			// Stored before the event and the show, because the banner's listener adapter reads
			// the ad back from adCache by space id.
			NorviViaAdView.adCache.put(this.view.spaceId, ad);
			NorviViaAdView.onEvent(this.view, NorviViaEventCode.adDownloaded);
			if (this.view.adType == NorviViaAdType.BANNER) {
				this.view.bannerLoader.show(ad);
				this.view.scheduleRefresh(new AdRefreshTask(this.view), this.view.updateInterval);
			}
		} catch (Exception e) {
			// Any failure, whether no ad, a failed download or no room in the cache, marks the
			// view not loaded and reports downloadFailed; nothing is rescheduled.
			e.printStackTrace();
			NorviViaAdView.markAdNotLoaded(this.view);
			NorviViaAdView.onEvent(this.view, NorviViaEventCode.downloadFailed);
		} finally {
			// Runs on success and on failure alike, so the view's loading state always ends.
			NorviViaAdView.stopLoading(this.view);
		}
	}
}
