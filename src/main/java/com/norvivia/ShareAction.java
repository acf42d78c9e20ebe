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
		for (Object entry : NorviViaAdView.adCache.entrySet()) {
			if (((Map.Entry) entry).getValue() == ad) {
				Intent intent = new Intent(activity, ShareActivity.class);
				intent.putExtra("SPACE_ID", (String) ((Map.Entry) entry).getKey());
				activity.startActivity(intent);
				return;
			}
		}
	}
}
