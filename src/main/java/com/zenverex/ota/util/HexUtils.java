package com.zenverex.ota.util;

import com.zenverex.ota.sdk.Logger;

public class HexUtils {
    private static final String TAG = "HexUtils";

    /** Logs the bytes as colon-separated hex; null is logged as "null". */
    public static void printBytes(byte[] data) {
        Logger.debug(TAG, data == null ? "null" : ByteUtil.toHexString(data, data.length));
    }
}
