/*
 * Declares one callback, onProgress, which receives an integer progress value.
 */
package com.zenverex.ota.sdk;

public interface ProgressCallback {
    public void onProgress(int progress);
}
