/*
 * Opens a URL by starting an ACTION_VIEW intent with the given context; a null context does
 * nothing.
 */
package com.zenverex.ota.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UrlOpener {
    public static void openUrl(Context ctx, String url) {
        if (ctx != null) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ctx.startActivity(intent);
        }
    }
}
