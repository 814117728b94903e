/*
 * Clickable text span drawn in the link colour without an underline, with a background fill while
 * it is marked pressed. When clicked it opens FeedTopicActivity. Its url holds an integer id and a
 * name joined by a semicolon.
 */
package com.mc.danshen.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.mc.danshen.R;
import com.mc.danshen.ui.FeedTopicActivity;

public class FeedURLSpan extends ClickableSpan {
	private String mUrl;
	private Context mContext;
	private int mPressedBackgroundColor;
	private boolean mIsPressed;

	public FeedURLSpan(String url, Context cx) {
		this.mUrl = url;
		this.mContext = cx;
		mPressedBackgroundColor = mContext.getResources().getColor(
				R.color.bg_comment);
	}

	/**
	 * Nothing here tracks touches, so callers set this flag and the new background shows on the
	 * next redraw.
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
		Intent t = new Intent(mContext, FeedTopicActivity.class);
		// For "12;Cats", tid becomes 12 and topic_name becomes "Cats"; the url must have a numeric
		// first part and a semicolon, or these lines throw.
		String[] urls = mUrl.split(";");
		t.putExtra("tid", Integer.valueOf(urls[0]));
		t.putExtra("topic_name", urls[1]);
		mContext.startActivity(t);
	}
}
