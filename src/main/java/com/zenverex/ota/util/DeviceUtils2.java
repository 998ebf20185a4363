package com.zenverex.ota.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceUtils2 {
    /** The phone's model name, as Build.MODEL. */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** The display size in pixels, as "widthxheight" (for example "1080x1920"). */
    public static String getScreenResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /** The language the app's resources are shown in, such as "zh", "en" or "ja". */
    public static String getAppLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
