/*
 * A TextView that consumes a touch only when it lands on a ClickableSpan, so taps elsewhere reach
 * the list row's item click. The inner LocalLinkMovementMethod does the hit test and sets linkHit
 * on the view. onTouchEvent clears that flag, lets the movement method run through super, and
 * returns it. The flag is meaningful only while super.onTouchEvent runs, so the reset must come
 * first.
 */
package com.mc.danshen.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView for list rows: a touch on a link runs the link, any other touch is left to the row.
 */
public class TextViewTouch extends TextView {
	/**
	 * Written by LocalLinkMovementMethod during super.onTouchEvent and read right after; it holds
	 * no state between events.
	 */
	boolean linkHit;

	public TextViewTouch(Context context) {
		super(context);
	}

	public TextViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Never focusable: setMovementMethod would make it so, which stops the list's item clicks.
	 */
	@Override
	public void setFocusable(int focusable) {
		super.setFocusable(NOT_FOCUSABLE);
	}

	/**
	 * Consumes the touch only when it hit a link.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		linkHit = false;
		super.onTouchEvent(event);
		// The return value of super is ignored; only the link hit decides whether the event is
		// consumed.
		return linkHit;
	}

	/**
	 * Runs the ClickableSpan under the touch and reports it; a touch elsewhere returns false.
	 */
	public static class LocalLinkMovementMethod extends LinkMovementMethod {
		private static LocalLinkMovementMethod sInstance;

		/**
		 * Lazily creates one shared instance for all views.
		 */
		public static LocalLinkMovementMethod getInstance() {
			if (sInstance == null) {
				sInstance = new LocalLinkMovementMethod();
			}
			return sInstance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				// Converts the touch point from view coordinates to layout coordinates by removing
				// padding and adding the current scroll.
				int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
				int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);
				ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
				if (link.length != 0) {
					// DOWN only selects the link's text as press feedback, and UP runs onClick. A
					// full tap on a link therefore fires it once.
					if (action == MotionEvent.ACTION_UP) {
						link[0].onClick(widget);
					} else {
						Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
					}
					if (widget instanceof TextViewTouch) {
						((TextViewTouch) widget).linkHit = true;
					}
					return true;
				}
				// Off a link, the selection is cleared and Touch still handles scrolling. The
				// false return lets the touch fall through to the row.
				Selection.removeSelection(buffer);
				Touch.onTouchEvent(widget, buffer, event);
				return false;
			}
			// Other actions, such as MOVE, go straight to Touch, and its result is returned.
			return Touch.onTouchEvent(widget, buffer, event);
		}
	}
}
