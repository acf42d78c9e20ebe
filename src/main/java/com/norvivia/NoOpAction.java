/*
 * A click action that ignores the tap; AdXmlTest expects it for clk types it does not know.
 */
package com.norvivia;

import android.app.Activity;

/**
 * A tap that does nothing.
 */
final class NoOpAction extends AdAction {
	@Override
	final void perform(Activity activity, AdData ad) {
	}
}
