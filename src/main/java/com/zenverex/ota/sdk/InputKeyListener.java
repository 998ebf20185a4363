/*
 * Declares one callback that receives an InputKeyState.
 */
package com.zenverex.ota.sdk;

import com.zenverex.ota.entity.InputKeyState;

public interface InputKeyListener {

    void onKeyState(InputKeyState keyState);

}
