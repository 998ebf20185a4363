package com.zenverex.ota.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UmengUtils {
    /** Counts event with the one attribute key = value. */
    public static void sendUmengEvent(Context context, String event, String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        MobclickAgent.onEvent(context, event, map);
    }

    /**
     * The model part of a device name: the text after the last '-' and before any '_', so
     * "Maker-G5_1A2B" gives "G5" and "FPS-DOCK1_07" gives "DOCK1"; null gives "unknown".
     */
    public static String getDeviceCode(String deviceName) {
        if (deviceName == null) {
            return "unknown";
        }
        String code = deviceName.substring(deviceName.lastIndexOf('-') + 1);
        int end = code.indexOf('_');
        return end < 0 ? code : code.substring(0, end);
    }
}
