/*
 * Stand-in for the SMS SDK's page base class (com.mob.tools.FakeActivity): a page shown on top of
 * a real activity. Only the members the app and cn.smssdk.gui.CountryPage use.
 */
package com.mob.tools;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class FakeActivity {
    protected Context activity;
    private FakeActivity resultReceiver;
    private HashMap<String, Object> result;

    /** Shows this page over context; when it finishes, resultReceiver.onResult gets its result. */
    public void showForResult(Context context, Intent intent, FakeActivity resultReceiver) {
        this.activity = context;
        this.resultReceiver = resultReceiver;
        onCreate();
    }

    public void onCreate() {
    }

    public Context getContext() {
        return activity;
    }

    public void setResult(HashMap<String, Object> result) {
        this.result = result;
    }

    public void finish() {
        if (resultReceiver != null) {
            resultReceiver.onResult(result);
        }
    }

    public void onResult(HashMap<String, Object> data) {
    }
}
