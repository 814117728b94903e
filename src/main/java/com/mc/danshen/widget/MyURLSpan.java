/*
 * Clickable text span styled like FeedURLSpan: link colour, no underline, and a background while
 * it is marked pressed. When clicked it opens ProfileActivity, with its url parsed as an integer
 * p_uid.
 */
package com.mc.danshen.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.mc.danshen.R;
import com.mc.danshen.ui.ProfileActivity;

public class MyURLSpan extends ClickableSpan {
	private String mUrl;
	private Context mContext;
	private int mPressedBackgroundColor;
	private boolean mIsPressed;

	public MyURLSpan(String url, Context cx) {
		this.mUrl = url;
		this.mContext = cx;
		mPressedBackgroundColor = mContext.getResources().getColor(
				R.color.bg_comment);
	}

	/**
	 * Read by updateDrawState on the next redraw; the span does not set this flag itself.
	 */
	public void setPressed(boolean isSelected) {
		mIsPressed = isSelected;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(mContext.getResources().getColor(R.color.link));
		ds.bgColor = mIsPressed ? mPressedBackgroundColor : mContext
				.getResources().getColor(R.color.transparent);
		ds.setUnderlineText(false);
	}

	@Override
	public void onClick(View widget) {
		Intent t = new Intent(mContext, ProfileActivity.class);
		// mUrl must be a plain integer: "42" is sent as p_uid 42, and anything else makes
		// Integer.valueOf throw before the activity starts.
		t.putExtra("p_uid", Integer.valueOf(mUrl));
		mContext.startActivity(t);
	}
}
