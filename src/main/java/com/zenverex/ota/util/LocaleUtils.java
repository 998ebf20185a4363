package com.zenverex.ota.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.zenverex.ota.MyApplication;

import java.util.Locale;

/**
 * The language chosen on the language screen: "auto" (follow the system, also meant by ""),
 * "zh", "en", or a resource-style code with a region such as "ja-rJP".
 */
public class LocaleUtils {
    private static final String KEY_LANGUAGE = "app_language";

    /** The saved choice; "auto" until one is saved. */
    public static String getSavedLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LANGUAGE, "auto");
    }

    /** Saves the choice and makes it MyApplication.channel, which every screen applies on create. */
    public static void saveLanguage(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_LANGUAGE, language).apply();
        MyApplication.channel = language;
    }

    /** The locale of the saved choice (the system's for "auto"). */
    public static Locale getLocale(Context context) {
        return toLocale(getSavedLanguage(context));
    }

    /** Whether context already shows language (same language code). */
    public static boolean isSameLanguage(Context context, String language) {
        Locale current = context.getResources().getConfiguration().locale;
        return current != null && current.getLanguage().equals(toLocale(language).getLanguage());
    }

    /** Switches context's resources to language. */
    @SuppressWarnings("deprecation")
    public static void setLocale(Context context, String language) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(toLocale(language));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private static Locale toLocale(String language) {
        if (language == null || language.length() == 0 || "auto".equals(language)) {
            return Resources.getSystem().getConfiguration().locale;
        }
        String[] parts = language.split("-r");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
