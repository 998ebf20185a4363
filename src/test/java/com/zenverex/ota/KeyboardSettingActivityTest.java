package com.zenverex.ota;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenverex.ota.Views.Custom;
import com.zenverex.ota.sdk.KeyMapConfig;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.stubs.pad.StandInPad;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The key-map editor for gamepads, on a stand-in G5 (model C5, the mode byte of its map). */
@RunWith(RobolectricTestRunner.class)
public class KeyboardSettingActivityTest {
    private static final int G5_MODEL = 0xC5;
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInPad pad;

    /** Connected and ready as the device tab leaves it, model asked as the key-mapping tab does. */
    @Before
    public void connectPad() {
        pad = StandInPad.install("Gamesir-G5", "AA:BB:CC:00:06:01");
        pad.connect();
        OTAUtils.getInstance().requestVersion();
        assertTrue(StandInPad.await(() -> OTAUtils.getInstance().getProtocolValue() == G5_MODEL, 5000));
    }

    /** Opened as the official-config list opens it (DefaultSettingFragment). */
    private KeyboardSettingActivity open(String keyboardAction) {
        Intent intent = new Intent(app, KeyboardSettingActivity.class);
        intent.putExtra("keyboard_action", keyboardAction);
        intent.putExtra("mouseSensity", 10);
        intent.putExtra("config_model", 1);
        intent.putExtra("deviceModel", OTAUtils.getInstance().getProtocolValue());
        return Robolectric.buildActivity(KeyboardSettingActivity.class, intent).setup().get();
    }

    private static String preset() {
        return KeyMapConfig.getG5Maps().get(0).getJson_config();
    }

    /** The map as the pad holds it: the hex entries, filled up with 00 to its 180 bytes. */
    private static byte[] padBytes(String spacedHex) {
        String[] parts = spacedHex.trim().split(" ");
        byte[] bytes = new byte[180];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    private static String keyText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_keyboard_name)).getText().toString();
    }

    @Test
    public void withoutMapQueriesPadAndListsIt() {
        KeyboardSettingActivity activity = open(null);
        Dialog loading = ShadowDialog.getLatestDialog();   // the query's loading dialog, closed by the answer
        assertTrue(StandInPad.await(() -> !loading.isShowing(), 5000));
        Custom sensitivity = activity.findViewById(R.id.et_rl_mouseSensity_number);
        assertEquals(pad.sensitivity(), sensitivity.getProgress());
        ListView list = activity.findViewById(R.id.lv_keyboard);
        assertEquals(1 + 0x2c, list.getAdapter().getCount());  // sensitivity header + actions 00..2b
    }

    @Test
    public void keyPressedOnPadIsBoundAndApplyWritesItToPad() {
        KeyboardSettingActivity activity = open(preset());
        ListView list = activity.findViewById(R.id.lv_keyboard);
        list.performItemClick(null, 2, 2);  // action 01 (position 0 is the header)
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView pressed = (TextView) ((ViewGroup) dialog.findViewById(R.id.rl_keyboard)).getChildAt(0);
        pad.pressButton(0x01);
        assertTrue(StandInPad.await(() -> pressed.getText().length() > 0, 5000));
        dialog.findViewById(R.id.btn_save_keyboard_setting).performClick();
        assertTrue(keyText(list, 2).contains(pressed.getText()));

        activity.findViewById(R.id.tv_keyboard_setting).performClick();
        byte[] expected = padBytes(preset());
        expected[0] = (byte) 0xb4;  // action 01's record now starts with the pressed key's code
        assertTrue(StandInPad.await(() -> Arrays.equals(expected, pad.keyMap(G5_MODEL)), 5000));
        // The map read back to check the write holds hidden (empty) literals in place of the hex
        // entries (OTAUtils), so the comparison after the write reports failure.
        assertTrue(StandInPad.await(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals(activity.getString(R.string.keyboard_setting_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreWritesTheMapItOpenedWith() {
        KeyboardSettingActivity activity = open(preset());
        activity.findViewById(R.id.tv_restore_keyboard_setting).performClick();
        assertTrue(StandInPad.await(() -> Arrays.equals(padBytes(preset()), pad.keyMap(G5_MODEL)), 5000));
    }

    @Test
    public void questionIconOpensHelp() {
        KeyboardSettingActivity activity = open(preset());
        activity.findViewById(R.id.iv_question).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        assertEquals(help.getString(R.string.help_key_mapping),
                ((TextView) help.findViewById(R.id.tv_help)).getText().toString());
    }
}
