/*
 * An OkHttp Callback that also receives a result string through onResult.
 */
package com.zenverex.ota.callback;

import okhttp3.Callback;

public interface ResultCallback extends Callback{
    void onResult(final String data);
}
