/*
 * A FrameLayout that disappears on the first touch it receives and takes that event, so views
 * beneath it do not get it.
 */
package com.pribevik.floatingapp.app5;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class TouchFrameLayout extends FrameLayout {
	public TouchFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public TouchFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchFrameLayout(Context context) {
		super(context);
	}

	/* Any touch hides this layout and consumes the event. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// GONE rather than INVISIBLE also frees the space it took in the parent's layout.
		setVisibility(View.GONE);
		return true;
	}
}
