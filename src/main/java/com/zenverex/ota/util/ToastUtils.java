package com.zenverex.ota.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    /** Shows text for duration (Toast.LENGTH_SHORT or LENGTH_LONG). */
    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
