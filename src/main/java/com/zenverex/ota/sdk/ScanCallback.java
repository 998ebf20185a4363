/*
 * Declares one callback that delivers scan results as FoundDevice objects.
 */
package com.zenverex.ota.sdk;

import java.util.ArrayList;

public interface ScanCallback {
    public void onDevicesFound(ArrayList<FoundDevice> foundDevices);
}
