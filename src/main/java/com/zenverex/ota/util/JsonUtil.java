/*
 * Turns any object into its JSON text with a new Gson.
 */
package com.zenverex.ota.util;

import com.google.gson.Gson;

public class JsonUtil {
    public static String toJson(Object obj) {
        return new Gson().toJson(obj);
    }
}
