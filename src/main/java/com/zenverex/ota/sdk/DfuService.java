/*
 * The Nordic DFU service that OTAUtils starts for its zip firmware updates. Its progress
 * notification opens the start screen.
 */
package com.zenverex.ota.sdk;

import android.app.Activity;

import com.zenverex.ota.sample.StartActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return StartActivity.class;
    }
}
