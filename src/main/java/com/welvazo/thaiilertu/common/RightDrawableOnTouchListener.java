package com.welvazo.thaiilertu.common;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Calls onDrawableTouch when a touch is released on the drawable shown at the right of an
 * EditText (the clear icon of the search fields).
 */
public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
	/**
	 * Slack in pixels around the icon. For example, with view width 300, right padding 10 and icon
	 * width 40, a touch counts from x = 300 − 10 − 40 − 10 = 240.
	 */
	private static final int FUZZ = 10;
	private EditText view;
	private Drawable drawable;

	public RightDrawableOnTouchListener(EditText view, Drawable drawable) {
		this.view = view;
		this.drawable = drawable;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && drawable != null) {
			// Bounds are empty until they are set; the intrinsic width stands in.
			int width = drawable.getBounds().width();
			if (width <= 0) {
				width = drawable.getIntrinsicWidth();
			}
			float x = event.getX(), y = event.getY();
			if (x >= view.getWidth() - view.getPaddingRight() - width - FUZZ
					&& y >= -FUZZ && y <= view.getHeight() + FUZZ) {
				return onDrawableTouch(event);
			}
		}
		// All other touches fall through to the view.
		return false;
	}

	/** Called when the drawable is touched; the result is the touch listener's result. */
	public abstract boolean onDrawableTouch(final MotionEvent event);
}
