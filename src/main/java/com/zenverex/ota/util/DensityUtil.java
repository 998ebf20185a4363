package com.zenverex.ota.util;

import android.content.Context;

public class DensityUtil {
    /** dp in pixels for the display of context, rounded. */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
