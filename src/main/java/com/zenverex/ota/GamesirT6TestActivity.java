/*
 * The controller test screen that OtaUpdateFragment opens for a T6: the same live button and stick
 * view as the G5's.
 */
package com.zenverex.ota;

public class GamesirT6TestActivity extends G5GamepadTestActivity {
}
