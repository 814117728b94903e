/*
 * Callback passing year, month, day, a time string and an int type code to the implementer.
 */
package com.mc.danshen.widget;

public interface TimeSelectListener {
	public void showTime(int type, int year, int month, int day, String time);
}
