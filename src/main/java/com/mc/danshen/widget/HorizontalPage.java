/*
 * HorizontalScrollView that, on each touch-down, asks its parent to stop intercepting touch
 * events, so an ancestor does not take over the horizontal drag.
 */
package com.mc.danshen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HorizontalPage extends HorizontalScrollView {

	public HorizontalPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HorizontalPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalPage(Context context) {
		super(context);
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent ev) {
		// The request is made only on the down event; it holds for the rest of that same gesture.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true); // 通知父view不要拦截
		}

		return super.onTouchEvent(ev);
	}

}
