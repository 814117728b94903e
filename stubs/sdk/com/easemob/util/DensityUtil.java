// Stand-in for the EaseMob chat SDK's util package (no registry serves it): converts
// density-independent pixels to pixels for the current screen.
package com.easemob.util;

import android.content.Context;

public class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
