/*
 * Finds the space id by scanning the static adCache for the entry holding this very AdData object
 * (compared by identity), then opens ShareActivity for that space; with no match it does nothing.
 */
package com.norvivia;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

/**
 * Opens the share form for the space the ad was downloaded for.
 */
final class ShareAction extends AdAction {
	@Override
	final void perform(Activity activity, AdData ad) {
		for (Map.Entry<String, AdData> entry : NorviViaAdView.adCache.entrySet()) {
			if (entry.getValue() == ad) {
				Intent intent = new Intent(activity, ShareActivity.class);
				intent.putExtra("SPACE_ID", entry.getKey());
				activity.startActivity(intent);
				return;
			}
		}
	}
}
