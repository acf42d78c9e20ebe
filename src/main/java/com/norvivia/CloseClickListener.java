/*
 * Finishes the owning full-screen ad activity when the view it listens on is clicked.
 */
package com.norvivia;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
	private FullScreenAdActivity activity;

	CloseClickListener(FullScreenAdActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		this.activity.finish();
	}
}
