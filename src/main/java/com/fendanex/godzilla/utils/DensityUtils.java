/*
 * Converts dp to whole pixels: at density 2.75, 10dp gives 27.5, plus 0.5 is 28.0, truncated to
 * 28.
 */
package com.fendanex.godzilla.utils;

import android.content.Context;

public class DensityUtils {

    /**
     * dp to pixels at the screen's density, rounded.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
