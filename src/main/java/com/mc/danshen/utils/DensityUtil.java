/*
 * Converts dp to whole pixels for the screen's density, rounding to the nearest pixel.
 */
package com.mc.danshen.utils;

import android.content.Context;

public class DensityUtil {
	public static int dip2px(Context c, float dp) {
		return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
	}
}
