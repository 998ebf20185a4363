package com.zenverex.ota;

import android.app.Application;
import android.content.Context;

import com.zenverex.ota.util.LocaleUtils;

public class MyApplication extends Application {

    /** The saved language ("" = follow the system), applied by BaseActivity to every screen. */
    public static String channel = "";

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        channel = LocaleUtils.getSavedLanguage(this);
    }

    public static Context getContext() {
        return context;
    }
}
