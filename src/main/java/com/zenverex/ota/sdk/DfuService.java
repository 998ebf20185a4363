/*
 * The Nordic DFU service that OTAUtils starts for its zip firmware updates. Its progress
 * notification opens the start screen.
 */
package com.zenverex.ota.sdk;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Named, not linked: the start screen is built after this package.
        try {
            return Class.forName("com.zenverex.ota.sample.StartActivity").asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
