/*
 * Declares callbacks for a float progress value, integer state changes and integer error codes.
 */
package com.zenverex.ota.sdk;

public interface ProgressListener {

    public void onProgressFloat(float progress);

    public void onStateChanged(int state);

    public void onErrorCode(int code);
}
