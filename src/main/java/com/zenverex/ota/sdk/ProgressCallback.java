/*
 * Declares one callback, onStatusChanged, which receives an integer progress value.
 */
package com.zenverex.ota.sdk;

public interface ProgressCallback {
    public void onStatusChanged(int progress);
}
