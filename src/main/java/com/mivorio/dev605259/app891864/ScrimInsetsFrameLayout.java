/*
 * Frame layout that stores the system window insets it is handed and paints one styled drawable
 * over the four border strips they define, leaving the centre clear. The constructors read the
 * drawable and switch drawing off. fitSystemWindows copies the insets, switches drawing back on
 * only when a drawable exists, and schedules a redraw. After that, draw paints the strips over the
 * children.
 */
package com.mivorio.dev605259.app891864;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws a scrim drawable over the areas covered by the
 * system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
	private Rect insets;
	private Drawable scrim;
	private Rect scrimBounds = new Rect();
	private ScrimInsetsFrameLayout.OnInsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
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
		// Index 0 is the first attribute of the styleable; the result is null when the layout
		// gives no drawable.
		scrim = a.getDrawable(0);
		a.recycle();
		// Drawing stays off until fitSystemWindows supplies insets, so no strips are painted
		// before then.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrim != null) {
			int state = canvas.save();
			// Shift by the scroll offset so the strips stay on the visible edges while the content
			// scrolls.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			// Bottom strip example: a height of 1000 and a bottom inset of 48 give rows 952 to
			// 1000.
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			// The side strips run only between the top and bottom insets, so the corners are not
			// painted twice.
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height
					- insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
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
			scrim.setCallback(null);
		}
	}

	/**
	 * Stores a callback for inset changes; it is not invoked by this layout.
	 */
	public void setOnInsetsCallback(
			ScrimInsetsFrameLayout.OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	/**
	 * Callback type for inset changes; it declares no methods.
	 */
	public static interface OnInsetsCallback {
	}
}
