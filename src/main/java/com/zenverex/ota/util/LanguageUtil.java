/*
 * Detects a change of the device locale between launches by comparing it with the value saved in
 * the default SharedPreferences, and restarts the app when it differs.
 */
package com.zenverex.ota.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zenverex.ota.sdk.Logger;

import java.util.Locale;

public class LanguageUtil {
    private static final String LOG_TAG = "LanguageUtil";
    private static final String PREF_LAST_LANGUAGE = "lastLanguage";
    private static boolean isRestarting = false;

    /**
     * The first call only records the locale and returns false. On a change, the new key is saved
     * before restarting, so the relaunched process finds a match and does not restart again.
     */
    public static boolean restartIfLanguageChanged(Activity activity, Class<?> launcher) {
        Locale locale = Locale.getDefault();
        if (locale != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String lastLan = prefs.getString(PREF_LAST_LANGUAGE, "");
            String current = getLocaleKey(locale);
            if (TextUtils.isEmpty(lastLan)) {
                prefs.edit().putString(PREF_LAST_LANGUAGE, current).commit();
            } else if (!lastLan.equals(current)) {
                // commit writes synchronously, so the value is stored before restartApp kills the
                // process.
                prefs.edit().putString(PREF_LAST_LANGUAGE, current).commit();
                //restart
                restartApp(activity, launcher);
                return true;
            }
        }
        return false;
    }

    private static String getLocaleKey(Locale locale) {
        // Country comes before language, so an en-US locale gives "USen".
        return locale == null ? "" : (locale.getCountry() + locale.getLanguage());
    }

    public static void restartApp(Activity activity, Class<?> launcher) {
        Logger.log("LanguageUtil", "正在重启app");
        Intent intent = new Intent(activity, launcher);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid()); //结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
        System.exit(0);
    }
}
