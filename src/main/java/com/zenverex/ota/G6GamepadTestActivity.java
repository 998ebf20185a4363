/*
 * The controller test screen that OtaUpdateFragment opens for a G6: the same live button and stick
 * view as the G5's.
 */
package com.zenverex.ota;

public class G6GamepadTestActivity extends G5GamepadTestActivity {
}
