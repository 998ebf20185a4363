/*
 * Declares one callback that delivers a list of BluetoothDevice objects.
 */
package com.zenverex.ota.sdk;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface ConnectedDevicesCallback {
    public void onConnectedDevices(List<BluetoothDevice> devices);
}
