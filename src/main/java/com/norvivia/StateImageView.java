/*
 * An ImageView that swaps bitmaps from stateBitmaps: index 0 is pressed, 1 is normal and 2 is
 * disabled. While clickable, touch down shows 0 and touch up shows 1. setEnabled also sets
 * clickability and shows 1 or 2 when there are three or more bitmaps, or 0 when there is only one.
 */
package com.norvivia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 根据setEnabled和点击状态来确定显示哪张图片.
 * 
 * 图片顺序：preread,read,disabled
 * 
 */
public final class StateImageView extends ImageView {
	/**
	 * This must be set before setEnabled or any touch, because both read it.
	 */
	Bitmap[] stateBitmaps;
	private Bitmap currentBitmap = null;

	public StateImageView(Context context) {
		super(context);
	}

	public final boolean onTouchEvent(MotionEvent event) {
		if (this.isClickable()) {
			// Down and up show the pressed and normal images, so when clickable stateBitmaps needs
			// at least two entries.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				showBitmap(stateBitmaps[0]);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				showBitmap(stateBitmaps[1]);
			}
		}
		return super.onTouchEvent(event);
	}

	public final void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		super.setClickable(enabled);
		// With exactly two bitmaps, neither branch runs, so the image stays as it was.
		if (stateBitmaps.length > 2) {
			if (enabled) {
				showBitmap(stateBitmaps[1]);
			} else {
				showBitmap(stateBitmaps[2]);
			}
		} else if (stateBitmaps.length == 1) {
			showBitmap(stateBitmaps[0]);
		}
	}

	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public final void draw(Canvas canvas) {
		super.draw(canvas);
	}

	/**
	 * The bitmap is stored in currentBitmap and then invalidate schedules a redraw.
	 */
	public final void showBitmap(Bitmap bitmap) {
		currentBitmap = bitmap;
		setImageBitmap(currentBitmap);
		invalidate();
	}
}
