/*
 * The controller test screen that OtaUpdateFragment opens for a G5 (extra deviceType names the
 * model): shows the pad's buttons and sticks live from OTAUtils' input key state. The G6 and T6
 * test screens are this screen.
 */
package com.zenverex.ota;

import android.os.Bundle;
import android.widget.TextView;

import com.zenverex.ota.entity.InputKeyState;
import com.zenverex.ota.sdk.InputKeyListener;
import com.zenverex.ota.sdk.OTAUtils;

public class G5GamepadTestActivity extends BaseActivity implements InputKeyListener {

    private static final String[] NAMES = {"A", "B", "X", "Y", "C", "Z", "L1", "R1", "L2", "R2", "L3", "R3",
            "SELECT", "START", "HOME", "TOUCH", "UP", "DOWN", "LEFT", "RIGHT"};

    private TextView keysText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamepad_test);
        ((TextView) findViewById(R.id.tv_gamepad_test_title)).setText(getString(R.string.gamepad_test_title, getIntent().getStringExtra("deviceType")));
        keysText = (TextView) findViewById(R.id.tv_gamepad_test_keys);
        keysText.setText(describe(new InputKeyState()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        OTAUtils.getInstance().setInputKeyStateListener(this);
    }

    @Override
    protected void onPause() {
        OTAUtils.getInstance().setInputKeyStateListener(null);
        super.onPause();
    }

    /**
     * Comes on the BLE thread with one state object that the next report changes, so the text is
     * made here and only shown on the UI thread.
     */
    @Override
    public void onKeyState(InputKeyState keyState) {
        final String text = describe(keyState);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                keysText.setText(text);
            }
        });
    }

    private String describe(InputKeyState s) {
        int[] pressed = {s.BTN_A, s.BTN_B, s.BTN_X, s.BTN_Y, s.BTN_C, s.BTN_Z, s.BTN_L1, s.BTN_R1, s.BTN_L2, s.BTN_R2,
                s.BTN_L3, s.BTN_R3, s.BTN_SELECT, s.BTN_START, s.BTN_HOME, s.BTN_TOUCH,
                s.DPAD_UP, s.DPAD_DOWN, s.DPAD_LEFT, s.DPAD_RIGHT};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            text.append(NAMES[i]).append(pressed[i] != 0 ? " \u25cf  " : " \u25cb  ");
        }
        return text + "\n\n" + getString(R.string.gamepad_test_sticks, s.AXIS_LX, s.AXIS_LY, s.AXIS_RX, s.AXIS_RY);
    }
}
