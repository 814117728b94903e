/*
 * FrameLayout that inflates a layout containing a LinearLayout and fills that row with one view
 * per adapter item, built all at once with no recycling. Child width and margins are kept by
 * setters and read only when setAdapter builds each child's layout params. Set them before calling
 * setAdapter, because views already added keep the params they were given.
 */
package com.mc.danshen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mc.danshen.R;

public class HorizontalPageView extends FrameLayout {

	/**
	 * The row looked up by id in the inflated layout; every adapter view is added here.
	 */
	private LinearLayout horizontallistlayout;
	/**
	 * Margins in pixels for each child; all four are zero by default.
	 */
	private int mChildLeft = 0;
	private int mChildTop = 0;
	private int mChildRight = 0;
	private int mChildDown = 0;
	/**
	 * Starts as WRAP_CONTENT, so children size to their content until setChildWidth is called.
	 */
	private int mChildWidth = FrameLayout.LayoutParams.WRAP_CONTENT;

	public HorizontalPageView(Context context) {
		super(context);
		initView();
	}

	public HorizontalPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public HorizontalPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {

		LayoutInflater.from(getContext()).inflate(
				R.layout.layout_horizontal_page, this, true);
		horizontallistlayout = (LinearLayout) findViewById(R.id.harokLayout);

	}

	public void setChildWidth(int w) {
		mChildWidth = w;
	}

	public void setChildMargin(int l, int t, int r, int d) {
		mChildLeft = l;
		mChildTop = t;
		mChildRight = r;
		mChildDown = d;
	}

	/**
	 * Builds a new params object for each child, so no two children share one instance; height
	 * always matches the parent.
	 */
	private FrameLayout.LayoutParams getChildLayoutParams() {
		FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(
				mChildWidth, FrameLayout.LayoutParams.MATCH_PARENT);
		l.setMargins(mChildLeft, mChildTop, mChildRight, mChildDown);
		l.gravity = Gravity.CENTER;
		return l;
	}

	public void setAdapter(BaseAdapter adapter) {
		// Old children are removed first, so passing null leaves the row empty.
		horizontallistlayout.removeAllViews();

		if (adapter != null)
			for (int i = 0; i < adapter.getCount(); i++) {
				// Both convertView and parent are null, so each item is built fresh and the
				// adapter cannot rely on a parent view.
				View child = adapter.getView(i, null, null);
				horizontallistlayout.addView(child, getChildLayoutParams());
			}
	}

}
