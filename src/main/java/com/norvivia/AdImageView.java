/*
 * A plain ImageView built on the given context, with no behaviour of its own.
 */
package com.norvivia;

import android.content.Context;
import android.widget.ImageView;

/**
 * Shows the logo on a full-screen ad.
 */
final class AdImageView extends ImageView {
	AdImageView(FullScreenAdActivity activity, Context context) {
		super(context);
	}
}
