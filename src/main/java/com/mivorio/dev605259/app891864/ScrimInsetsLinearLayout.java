/*
 * Linear layout that paints one styled drawable over the border strips set by the system window
 * insets, reading the drawable from the ScrimInsetsFrameLayout styleable. Drawing is switched off
 * at construction and switched back on by fitSystemWindows only when a drawable was found. That
 * call also copies the insets and schedules a redraw, and draw then paints the top, bottom, left
 * and right strips over the children.
 */
package com.mivorio.dev605259.app891864;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	private Rect insets;
	private Drawable scrim;
	private Rect scrimBounds = new Rect();
	private ScrimInsetsLinearLayout.OnInsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs,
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
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			canvas.restoreToCount(state);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The insets are copied so later changes to the caller's Rect leave the stored insets
		// untouched.
		this.insets = new Rect(insets);
		// A null drawable keeps drawing off, so no scrim is ever painted.
		setWillNotDraw(scrim == null);
		// Redraw on the next animation frame so the strips match the new insets.
		ViewCompat.postInvalidateOnAnimation(this);

		// We did care about insets, so consume them
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			// Lets the drawable's own invalidation requests redraw this layout; detaching clears
			// the link again.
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
			ScrimInsetsLinearLayout.OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	/**
	 * Callback type for inset changes; it declares no methods.
	 */
	public static interface OnInsetsCallback {
	}
}
