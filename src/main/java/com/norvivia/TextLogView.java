/*
 * Paints the activity's debugLog lines over what the base View draws, in the activity's
 * logTextColor with 18-pixel anti-aliased text and a 3-pixel left margin. Line j has its baseline
 * at 18 + j × 21, so the third line (j = 2) sits at 60.
 */
package com.norvivia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class TextLogView extends View {
	private FullScreenAdActivity activity;

	TextLogView(FullScreenAdActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}

	@Override
	public final void draw(Canvas canvas) {
		super.draw(canvas);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(18.0F);
		paint.setColor(this.activity.logTextColor);
		for (int j = 0; j < this.activity.debugLog.size(); j++) {
			String str = this.activity.debugLog.get(j);
			canvas.drawText(str, 3.0F, paint.getTextSize() + j * (paint.getTextSize() + 3.0F),
					paint);
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
