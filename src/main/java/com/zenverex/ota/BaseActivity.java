/*
 * Makes every activity that extends this class use the language chosen by LocaleUtils for
 * MyApplication.channel. onCreate applies it once, right after the base class has set up.
 * onConfigurationChanged applies it again, so a system language change does not leave the screen
 * in the wrong language. The locale is rewritten only when LocaleUtils reports that the current
 * language differs.
 */
package com.zenverex.ota;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.util.LocaleUtils;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    private final static String TAG = "BaseActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyLocale();
    }

    private void applyLocale(){
        // Skipping the call when the languages already match avoids resetting a locale that is
        // already correct.
        if(!LocaleUtils.isSameLanguage(this, MyApplication.channel)){
            LocaleUtils.setLocale(this, MyApplication.channel);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A mismatch replaces the incoming locale before logging, so the log shows the value that
        // will be applied.
        if(!LocaleUtils.isSameLanguage(this, MyApplication.channel)){
            Locale systemLocale = LocaleUtils.getLocale(this);
            newConfig.locale = systemLocale;
        }
        if (newConfig != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = newConfig.getLocales();
                Locale locale = newConfig.locale;
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < localeList.size(); i++) {
                    builder.append("\n" + localeList.get(i).toString());
                }
                Logger.info(TAG, "locale is:" + locale.toString() + " locales is:" + builder.toString());
            } else {
                Logger.info(TAG, "locale is:" + newConfig.locale.toString());
            }
        }
        // Reapplying before super passes the corrected locale on to the base class.
        applyLocale();
        super.onConfigurationChanged(newConfig);
    }
}
