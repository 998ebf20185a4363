/*
 * Declares callbacks for a float progress value, integer state changes and integer error codes.
 */
package com.zenverex.ota.sdk;

public interface ProgressListener {

    public void onProgress(float progress);

    public void onStep(int state);

    public void onError(int code);
}
