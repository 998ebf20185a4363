/*
 * Started-only service: it reads a source path, a target path and a replace flag from the start
 * Intent and runs an OTAUtils ZipExtractTask with them. onBind returns null, so it cannot be bound.
 */
package com.zenverex.ota.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class UpdateService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int ids) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, ids);
        }
        String filePath = intent.getStringExtra("path");
        String toPath = intent.getStringExtra("topath");
        // replaceAll defaults to true when the extra is absent.
        boolean needReplace = intent.getBooleanExtra("replaceAll",true);
        OTAUtils.getInstance().new ZipExtractTask(filePath, toPath, needReplace, true).execute();
        return super.onStartCommand(intent, flags, ids);
    }
}
