package com.zenverex.ota.util;

import android.os.SystemClock;

public class ClickUtils {
    private static long lastClickTime;

    /** True when this click comes within 500 ms of the previous one. */
    public static boolean isDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean doubleClick = now - lastClickTime < 500;
        lastClickTime = now;
        return doubleClick;
    }
}
