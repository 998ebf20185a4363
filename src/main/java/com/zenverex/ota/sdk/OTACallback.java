/*
 * Declares listener callbacks for progress, raw int-array data, device info, an integer-keyed list
 * map, typed errors, results, finish, completion, cancellation, and step, state and mode changes.
 */
package com.zenverex.ota.sdk;

import java.util.HashMap;
import java.util.List;

public interface OTACallback {

    void onProgress(int length);

    void onData(int length, int[] data);

    void onInfo(String void_name, String device_name);

    void onListReceived(HashMap<Integer, List<String>> map);

    void onError(int type, String error, int length);

    void onResult(List<String> rs, boolean isCurrent);

    void onFinish(boolean isCurrent);

    void onComplete();

    void onCancel();

    void onStep(int step);

    void onState(int state);

    void onMode(int mode);
    
}
