/*
 * Text view that always reports itself as focused and passes only focus gains, for both the view
 * and the window, on to TextView. Behaviour that TextView ties to focus therefore stays active
 * after focus moves elsewhere.
 */
package com.mivorio.dev605259.app891864;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	   public ScrollingTextView(Context context) {
		        super(context);
		    }

		    public ScrollingTextView(Context context, AttributeSet attrs) {
		        super(context, attrs);
		    }

		    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		        super(context, attrs, defStyle);
		    }

			/**
			 * @see android.widget.TextView#isFocused()
			 */
			@Override
			public boolean isFocused() {
				// Reported true even when another view holds input focus.
				return true;
			}

			/**
			 * @see android.widget.TextView#onFocusChanged(boolean, int, android.graphics.Rect)
			 */
			@Override
			protected void onFocusChanged(boolean focused, int direction,
					Rect previouslyFocusedRect) {
				// Focus losses are dropped so TextView never sees focus leave.
				if (focused) {
					super.onFocusChanged(focused, direction, previouslyFocusedRect);
				}
			}

			/**
			 * @see android.widget.TextView#onWindowFocusChanged(boolean)
			 */
			@Override
			public void onWindowFocusChanged(boolean focused) {
				// A window focus loss is ignored in the same way; only gains reach TextView.
				if (focused) {
					super.onWindowFocusChanged(focused);
				}
			}
	}
