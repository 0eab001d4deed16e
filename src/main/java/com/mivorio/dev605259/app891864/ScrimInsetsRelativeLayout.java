/*
 * Relative layout that draws a styled drawable over the margins given by the system window insets,
 * using the same ScrimInsetsFrameLayout styleable as the other scrim layouts. The constructors
 * read the drawable and disable drawing. fitSystemWindows stores a copy of the insets, re-enables
 * drawing when a drawable exists and requests a redraw. draw then fills four strips whose widths
 * are the inset values.
 */
package com.mivorio.dev605259.app891864;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	private Rect insets;
	private Drawable scrim;
	private Rect scrimBounds = new Rect();
	private ScrimInsetsRelativeLayout.OnInsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}
		scrim = a.getDrawable(0);
		a.recycle();
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrim != null) {
			int state = canvas.save();
			// The scroll offset is added back so the strips keep to the on-screen edges.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height
					- insets.bottom);
			// Right strip example: a width of 720 and a right inset of 0 give an empty strip from
			// 720 to 720.
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Restores the canvas saved above, undoing the translation before the method returns.
			canvas.restoreToCount(state);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		ViewCompat.postInvalidateOnAnimation(this);

		// We did care about insets, so consume them
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			// Cleared so a detached layout no longer receives the drawable's invalidation
			// requests.
			scrim.setCallback(null);
		}
	}

	/**
	 * Stores a callback for inset changes; it is not invoked by this layout.
	 */
	public void setOnInsetsCallback(
			ScrimInsetsRelativeLayout.OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	/**
	 * Callback type for inset changes; it declares no methods.
	 */
	public static interface OnInsetsCallback {
	}
}
