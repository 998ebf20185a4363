/*
 * Declares callbacks for key state, named key-value pairs, and int-array messages tagged with a
 * name.
 */
package com.zenverex.ota.sdk;

import com.zenverex.ota.entity.InputKeyState;

public interface GamepadCallback {

    public void onKeyState(InputKeyState inputKeyState);

    public void onKeyPressed(String keyCode, String name);

    void onRawData(int[] data, String uuid);
}
