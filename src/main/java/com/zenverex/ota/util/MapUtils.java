package com.zenverex.ota.util;

import java.util.Map;

public class MapUtils {
    /** One "key=value" line per entry, for logs; null gives "null". */
    public static String mapToString(Map<String, String> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return sb.toString();
    }
}
