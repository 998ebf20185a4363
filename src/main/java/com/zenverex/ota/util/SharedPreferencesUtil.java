package com.zenverex.ota.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zenverex.ota.MyApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings file, reached through MyApplication's context. Strings, booleans and numbers
 * are stored as themselves; any other value (a map) is stored as its JSON and read back with
 * getMap, where nested maps come back as Gson LinkedTreeMaps and numbers as Doubles.
 */
public class SharedPreferencesUtil {
    private static final String FILE_NAME = "config";

    private static SharedPreferences prefs() {
        return MyApplication.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** Stores value under key; returns whether it was written. */
    public static boolean put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, new Gson().toJson(value));
        }
        return editor.commit();
    }

    /** The value under key, of the same type as defaultValue, or defaultValue when absent. */
    public static Object get(String key, Object defaultValue) {
        SharedPreferences sp = prefs();
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        return sp.getString(key, (String) defaultValue);
    }

    /** The map stored under key, or null when there is none. */
    @SuppressWarnings("unchecked")
    public static <K, V> HashMap<K, V> getMap(String key) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, HashMap.class);
    }

    public static boolean putMap(String key, Map<?, ?> map) {
        return put(key, map);
    }
}
