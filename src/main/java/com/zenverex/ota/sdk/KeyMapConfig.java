/*
 * Static lookup tables and helpers for a key-mapping screen. They turn hex key-code strings into
 * display text or drawable ids, fold duplicate keyboard codes onto one code, hand out fixed preset
 * beans, and build string keys for stored settings. Devices are recognised by testing whether a
 * device name contains one of the DEVICE_ constants, and the branch order in getKeyLabels decides
 * which table wins. Three tables (refresh rates, action labels, key icons) are built lazily on
 * first call and then reused as the same instances. keyLabels is instead cleared and refilled on
 * every getKeyLabels call, so each call overwrites the map that earlier callers got back.
 * mapKeyCode and the full keyboard branch of getKeyLabels use the same device test, which keeps
 * folded codes and their labels in step.
 */
package com.zenverex.ota.sdk;

import android.content.Context;

import com.zenverex.ota.R;
import com.zenverex.ota.entity.KeyBoardMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static, so callers use the class without an instance, and the cached tables
 * below persist for as long as the class stays loaded.
 */
public class KeyMapConfig {
    public static final String EXTRA_KEY_CODE = "KEY_CODE";
    public static final String EXTRA_KEY_3D = "KEY_3D";
    public static final String EXTRA_KEY_TOUCH = "KEY_TOUCH";
    public static final String EXTRA_KEY_MAC = "KEY_MAC";
    public static final String EXTRA_KEY_INDEX = "KEY_INDEX";
    public static final String EXTRA_KEY_CODE_FROM_SERVICE = "KEY_CODE_FROM_SERVICE";
    /**
     * Holds the same string as EXTRA_KEY_CODE_FROM_SERVICE, so wherever these are used as keys the
     * two constants address one and the same entry.
     */
    public static final String EXTRA_KEY_CODE_SERVICE = "KEY_CODE_FROM_SERVICE";
    public static final String EXTRA_KEY_CODE_STATE_DATA = "KEY_CODE_FROM_SERVICE_STATE_DATA";
    public static final String EXTRA_STATE_VERSION = "STATE_VERSION";
    /**
     * Device names are matched in this class with String.contains rather than equality, so each
     * constant works as a substring of a longer name; a name that has DEVICE_Z1 anywhere inside it
     * takes the Z1 branch of getKeyLabels.
     */
    public static final String DEVICE_G5 = "Gamesir-G5";
    /**
     * DEVICE_G6 is a prefix of DEVICE_G6_A and DEVICE_G6_OTA, so a contains test against DEVICE_G6
     * also matches names that carry either of those values.
     */
    public static final String DEVICE_G6 = "Gamesir-G6";
    public static final String DEVICE_G6_A = "Gamesir-G6_A_";
    public static final String DEVICE_G6_OTA = "Gamesir-G6_OTA";
    public static final String DEVICE_X1 = "Gamesir-X1";
    public static final String DEVICE_FPS_DOCK = "FPS-DOCK_";
    public static final String DEVICE_FPS_DOCK1 = "FPS-DOCK1_";
    public static final String DEVICE_FPS_DOCK2 = "FPS-DOCK2_";
    public static final String DEVICE_S2_DOCK = "S2-DOCK";
    public static final String DEVICE_Z1 = "Gamesir-Z1";
    public static final String DEVICE_Z2 = "Gamesir-Z2";
    public static final String DEVICE_T6 = "Gamesir-T6";
    public static final String DEVICE_VX = "Gamesir-VX";
    /**
     * DEVICE_DFU_T6 does not contain DEVICE_T6 as a substring, so a name holding only
     * DEVICE_DFU_T6 does not reach the T6 branch of getKeyLabels.
     */
    public static final String DEVICE_DFU_T6 = "Gamesir-DFU-T6";
    public static final String DEVICE_DELUX_S2 = "DELUX-S2";
    public static final String DEVICE_GS_B05 = "GS-B05";
    public static final String BRAND_GAMESIR = "Gamesir";
    /**
     * Nine names; the suffixed G6 names, the dock names and DEVICE_DFU_T6 are not listed, although
     * names containing DEVICE_G6_A or DEVICE_G6_OTA still match DEVICE_G6 in a contains test.
     */
    public static final String[] SUPPORTED_DEVICES = {
            DEVICE_X1,
            DEVICE_GS_B05,
            DEVICE_G5,
            DEVICE_G6,
            DEVICE_T6,
            DEVICE_Z1,
            DEVICE_Z2,
            DEVICE_DELUX_S2,
            DEVICE_VX
    };

    //手柄映射布局
    public static final int LAYOUT_XBOX = 1;
    /**
     * Layout ids 1 to 4, together with LAYOUT_XBOX above, are the cases of getGamepadLabels and
     * the keys of the icon table; the icon table also holds a keyboard layout under the bare id
     * 23, which has no constant here.
     */
    public static final int LAYOUT_PLAYSTATION = 2;
    public static final int LAYOUT_SWITCH = 3;
    public static final int LAYOUT_PLAYSTATION_ALT = 4;
    public static final String VENDOR_PICO = "PICO";

    //refresh rate
    private static LinkedHashMap<Integer,String> refreshRateOptions;
    /**
     * Builds the table on the first call and returns that same mutable instance afterwards. Only
     * entry 0 is localized, so its text comes from whichever Context made the first call and is
     * not resolved again for later callers. Because the map is a LinkedHashMap, iteration runs 0,
     * 1, 2 in insertion order.
     */
    public static LinkedHashMap<Integer,String> getRefreshRateOptions(Context context){
        if(refreshRateOptions == null){
            refreshRateOptions = new LinkedHashMap<>();
            refreshRateOptions.put(0,context.getString(R.string.Default_60HZ));
            refreshRateOptions.put(1,"30HZ");
            refreshRateOptions.put(2,"60HZ");
        }
        return refreshRateOptions;
    }

    //手柄键值字典
    private static LinkedHashMap<Integer,String> labelCache;
    /**
     * Returns a new map on every call, keyed by the same code strings as getKeyIconMap uses for
     * layouts 1 to 4, so one code finds both a label and an icon. Any other layout id, including
     * 23, matches no case and returns the empty map made on the first line, never null.
     */
    public static Map<String,String> getGamepadLabels(Context context, int layout){
        Map<String,String> labels = new HashMap<>();
        // b2 and b5 are absent in every layout, and only layouts 2 and 3 define bf, so looking up
        // any of those codes where it is missing returns null.
        switch (layout){
            case LAYOUT_XBOX:
                labels = new HashMap<>();
                labels.put("b0", "A");
                labels.put("b1", "B");
                labels.put("b3", "X");
                labels.put("b4", "Y");
                labels.put("b6", "LB");
                labels.put("b7", "RB");
                labels.put("b8", "LT");
                labels.put("b9", "RT");
                labels.put("ba", "Select");
                labels.put("bb", "START");
                labels.put("bc", "HOME");
                labels.put("bd", "L3");
                labels.put("be", "R3");
                labels.put("c0", "UP");
                labels.put("c1", "RIGHT");
                labels.put("c2", "LEFT");
                labels.put("c3", "DOWN");
                // Only the stick directions c4 to c7 come from string resources; all other labels
                // are fixed text that does not change with the Context's language.
                labels.put("c4", context.getString(R.string.Joystick_upwards));
                labels.put("c5", context.getString(R.string.Joystick_downwards));
                labels.put("c6", context.getString(R.string.Joystick_to_left));
                labels.put("c7", context.getString(R.string.Joystick_to_right));
                break;
            case LAYOUT_PLAYSTATION:
                labels = new HashMap<>();
                labels.put("b0", "X");
                labels.put("b1", "○");
                labels.put("b3", "□");
                labels.put("b4", "△");
                labels.put("b6", "L1");
                labels.put("b7", "R1");
                labels.put("b8", "L2");
                labels.put("b9", "R2");
                labels.put("ba", "OPTIONS");
                labels.put("bb", "Touchpad");
                labels.put("bc", "PS");
                labels.put("bd", "L3");
                labels.put("be", "R3");
                labels.put("bf", "SHARE");
                labels.put("c0", "UP");
                labels.put("c1", "RIGHT");
                labels.put("c2", "LEFT");
                labels.put("c3", "DOWN");
                labels.put("c4", context.getString(R.string.Joystick_upwards));
                labels.put("c5", context.getString(R.string.Joystick_downwards));
                labels.put("c6", context.getString(R.string.Joystick_to_left));
                labels.put("c7", context.getString(R.string.Joystick_to_right));
                break;
            // Uses the same codes as layout 1 but different shoulder, trigger and ba/bb text, and
            // adds bf.
            case LAYOUT_SWITCH:
                labels = new HashMap<>();
                labels.put("b0", "A");
                labels.put("b1", "B");
                labels.put("b3", "X");
                labels.put("b4", "Y");
                labels.put("b6", "L");
                labels.put("b7", "R");
                labels.put("b8", "ZL");
                labels.put("b9", "ZR");
                labels.put("ba", "-");
                labels.put("bb", "+");
                labels.put("bc", "Home");
                labels.put("bd", "L3");
                labels.put("be", "R3");
                labels.put("bf", "Capture");
                labels.put("c0", "UP");
                labels.put("c1", "RIGHT");
                labels.put("c2", "LEFT");
                labels.put("c3", "DOWN");
                labels.put("c4", context.getString(R.string.Joystick_upwards));
                labels.put("c5", context.getString(R.string.Joystick_downwards));
                labels.put("c6", context.getString(R.string.Joystick_to_left));
                labels.put("c7", context.getString(R.string.Joystick_to_right));
                break;
            // Face and shoulder text match layout 2, but ba/bb read SELECT/START and there is no
            // bf entry.
            case LAYOUT_PLAYSTATION_ALT:
                labels = new HashMap<>();
                labels.put("b0", "X");
                labels.put("b1", "○");
                labels.put("b3", "□");
                labels.put("b4", "△");
                labels.put("b6", "L1");
                labels.put("b7", "R1");
                labels.put("b8", "L2");
                labels.put("b9", "R2");
                labels.put("ba", "SELECT");
                labels.put("bb", "START");
                labels.put("bc", "PS");
                labels.put("bd", "L3");
                labels.put("be", "R3");
                labels.put("c0", "UP");
                labels.put("c1", "RIGHT");
                labels.put("c2", "LEFT");
                labels.put("c3", "DOWN");
                labels.put("c4", context.getString(R.string.Joystick_upwards));
                labels.put("c5", context.getString(R.string.Joystick_downwards));
                labels.put("c6", context.getString(R.string.Joystick_to_left));
                labels.put("c7", context.getString(R.string.Joystick_to_right));
               break;
        }
        return labels;
    }

    /**
     * Fills the single shared keyLabels map and returns that same map, so a caller that keeps the
     * result from one call sees it replaced by the next call's entries. Branches are tested top to
     * bottom and the first match wins. model matters only for a DEVICE_G5 name: 198 selects the
     * full keyboard table, and any other value selects the gamepad table. A name matching no
     * branch returns an empty map.
     */
    public static Map<String, String> getKeyLabels(String deviceName, Context context, int model) {
        // The map is cleared before any device test, so even a call that matches nothing, or that
        // throws NullPointerException on a null deviceName at the first contains call, leaves an
        // earlier caller's map empty.
        if (keyLabels != null) {
            keyLabels.clear();
        } else {
            keyLabels = new HashMap<>();
        }
        // Z1 puts G1 to G4 on codes 25, 26, 4b and 4e, while VX uses 24 to 27 for G1 to G4 and Z2
        // uses 24 to 27 for the digits 7 to 0, so the same code shows different text depending on
        // the device.
        if (deviceName.contains(DEVICE_Z1)) {
            keyLabels.put("29", "Esc");
            keyLabels.put("1e", "1");
            keyLabels.put("1f", "2");
            keyLabels.put("20", "3");
            keyLabels.put("21", "4");
            keyLabels.put("22", "5");
            keyLabels.put("25", "G1");
            keyLabels.put("26", "G2");
            keyLabels.put("2e", "=");
            keyLabels.put("4b", "G3");
            keyLabels.put("2b", "Tab");
            keyLabels.put("14", "Q");
            keyLabels.put("1a", "W");
            keyLabels.put("08", "E");
            keyLabels.put("15", "R");
            keyLabels.put("17", "T");
            keyLabels.put("4e", "G4");
            keyLabels.put("04", "A");
            keyLabels.put("16", "S");
            keyLabels.put("07", "D");
            keyLabels.put("09", "F");
            keyLabels.put("0a", "G");
            keyLabels.put("2c", "SPACE");
            keyLabels.put("1d", "Z");
            keyLabels.put("1b", "X");
            keyLabels.put("06", "C");
            keyLabels.put("19", "V");
            keyLabels.put("05", "B");
            keyLabels.put("10", "M");
            keyLabels.put("e0", "Ctrl");
            keyLabels.put("e1", "Shift");
            keyLabels.put("e2", "Alt");
            // Mouse entries f0 to f7 are localized from resources; in this and every later branch
            // that has them, f6 is the wheel-up text and f5 the wheel-down text.
            keyLabels.put("f0", context.getString(R.string.Mouse_left_button));
            keyLabels.put("f1", context.getString(R.string.Mouse_right_button));
            keyLabels.put("f2", context.getString(R.string.Mouse_middle_button));
            keyLabels.put("f3", context.getString(R.string.Mouse_four_button));
            keyLabels.put("f4", context.getString(R.string.Mouse_five_button));
            keyLabels.put("f6", context.getString(R.string.Mouse_wheel_button_up));
            keyLabels.put("f5", context.getString(R.string.Mouse_wheel_button_down));
            keyLabels.put("f7", context.getString(R.string.Mouse_eight_button));
        } else if (deviceName.contains(DEVICE_VX)) {
            //F1-F5
            keyLabels.put("3a", "F1");
            keyLabels.put("3b", "F2");
            keyLabels.put("3c", "F3");
            keyLabels.put("3d", "F4");
            keyLabels.put("3e", "F5");
            //~
            keyLabels.put("35", "~");
            //一排数字
            keyLabels.put("29", "Esc");
            keyLabels.put("1e", "1");
            keyLabels.put("1f", "2");
            keyLabels.put("20", "3");
            keyLabels.put("21", "4");
            keyLabels.put("22", "5");
            //G1-G4
            keyLabels.put("24", "G1");
            keyLabels.put("25", "G2");
            keyLabels.put("26", "G3");
            keyLabels.put("27", "G4");
            //=
            keyLabels.put("2e", "=");

            //QWERT
            keyLabels.put("2b", "Tab");
            keyLabels.put("14", "Q");
            keyLabels.put("1a", "W");
            keyLabels.put("08", "E");
            keyLabels.put("15", "R");
            keyLabels.put("17", "T");

            //ASDFG
            keyLabels.put("04", "A");
            keyLabels.put("16", "S");
            keyLabels.put("07", "D");
            keyLabels.put("09", "F");
            keyLabels.put("0a", "G");

            //SPACE
            keyLabels.put("2c", "SPACE");
            keyLabels.put("1d", "Z");
            keyLabels.put("1b", "X");
            keyLabels.put("06", "C");
            keyLabels.put("19", "V");
            keyLabels.put("05", "B");
            keyLabels.put("10", "M");
            keyLabels.put("e0", "Ctrl");
            keyLabels.put("e1", "Shift");
            keyLabels.put("e2", "alt");
            keyLabels.put("f0", context.getString(R.string.Mouse_left_button));
            keyLabels.put("f1", context.getString(R.string.Mouse_right_button));
            keyLabels.put("f2", context.getString(R.string.Mouse_middle_button));
            keyLabels.put("f3", context.getString(R.string.Mouse_four_button));
            keyLabels.put("f4", context.getString(R.string.Mouse_five_button));
            keyLabels.put("f6", context.getString(R.string.Mouse_wheel_button_up));//滚轮上滚
            keyLabels.put("f5", context.getString(R.string.Mouse_wheel_button_down));//滚轮下滚
            keyLabels.put("f7", context.getString(R.string.Mouse_eight_button));
        } else if (deviceName.contains(DEVICE_Z2)) {
            //F1-F5
            keyLabels.put("3a", "F1");
            keyLabels.put("3b", "F2");
            keyLabels.put("3c", "F3");
            keyLabels.put("3d", "F4");
            keyLabels.put("3e", "F5");
            //~
            keyLabels.put("35", "~");
            //一排数字
            keyLabels.put("29", "Esc");
            keyLabels.put("1e", "1");
            keyLabels.put("1f", "2");
            keyLabels.put("20", "3");
            keyLabels.put("21", "4");
            keyLabels.put("22", "5");
            //7-0
            keyLabels.put("24", "7");
            keyLabels.put("25", "8");
            keyLabels.put("26", "9");
            keyLabels.put("27", "0");
            //=
            keyLabels.put("2e", "=");

            //QWERT
            keyLabels.put("2b", "Tab");
            keyLabels.put("14", "Q");
            keyLabels.put("1a", "W");
            keyLabels.put("08", "E");
            keyLabels.put("15", "R");
            keyLabels.put("17", "T");

            //ASDFG
            keyLabels.put("04", "A");
            keyLabels.put("16", "S");
            keyLabels.put("07", "D");
            keyLabels.put("09", "F");
            keyLabels.put("0a", "G");

            //SPACE
            keyLabels.put("2c", "SPACE");
            keyLabels.put("1d", "Z");
            keyLabels.put("1b", "X");
            keyLabels.put("06", "C");
            keyLabels.put("19", "V");
            keyLabels.put("05", "B");
            keyLabels.put("10", "M");
            keyLabels.put("e0", "Ctrl");
            keyLabels.put("e1", "Shift");
            keyLabels.put("e2", "Alt");
            keyLabels.put("f0", context.getString(R.string.Mouse_left_button));
            keyLabels.put("f1", context.getString(R.string.Mouse_right_button));
            keyLabels.put("f2", context.getString(R.string.Mouse_middle_button));
            keyLabels.put("f3", context.getString(R.string.Mouse_four_button));
            keyLabels.put("f4", context.getString(R.string.Mouse_five_button));
            keyLabels.put("f6", context.getString(R.string.Mouse_wheel_button_up));//滚轮上滚
            keyLabels.put("f5", context.getString(R.string.Mouse_wheel_button_down));//滚轮下滚
            keyLabels.put("f7", context.getString(R.string.Mouse_eight_button));
        } else if (deviceName.contains(DEVICE_X1) || deviceName.contains(DEVICE_GS_B05) || deviceName.contains(DEVICE_G5) && model == 198
                || deviceName.contains(DEVICE_DELUX_S2)) {
            // Java's && binds tighter than ||, so the condition above reads X1, or GS_B05, or (G5
            // with model 198), or DELUX_S2. mapKeyCode repeats exactly this test, and its folded
            // codes only land on keys of this table while both conditions are edited together.
            keyLabels.put("29", "Esc");
            keyLabels.put("3a", "F1");
            keyLabels.put("3b", "F2");
            keyLabels.put("3c", "F3");
            keyLabels.put("3d", "F4");
            keyLabels.put("3e", "F5");
            keyLabels.put("3f", "F6");
            keyLabels.put("40", "F7");
            keyLabels.put("41", "F8");
            keyLabels.put("42", "F9");
            keyLabels.put("43", "F10");
            keyLabels.put("44", "F11");
            keyLabels.put("45", "F12");
            keyLabels.put("46", "PrtScn");
            keyLabels.put("47", "Scroll");
            keyLabels.put("48", "Pause");
            keyLabels.put("35", "~");
            keyLabels.put("1e", "1");
            keyLabels.put("1f", "2");
            keyLabels.put("20", "3");
            keyLabels.put("21", "4");
            keyLabels.put("22", "5");
            keyLabels.put("23", "6");
            keyLabels.put("24", "7");
            keyLabels.put("25", "8");
            keyLabels.put("26", "9");
            keyLabels.put("27", "0");
            // Codes 59 to 62 form a second digit row with the same text as 1e to 27; mapKeyCode
            // folds each one onto its partner, for example 5c becomes 21, and both are labelled 4.
            keyLabels.put("59", "1");
            keyLabels.put("5a", "2");
            keyLabels.put("5b", "3");
            keyLabels.put("5c", "4");
            keyLabels.put("5d", "5");
            keyLabels.put("5e", "6");
            keyLabels.put("5f", "7");
            keyLabels.put("60", "8");
            keyLabels.put("61", "9");
            keyLabels.put("62", "0");

            keyLabels.put("2d", "_");
            keyLabels.put("2e", "=");
            keyLabels.put("2a", "Backspace");
            keyLabels.put("49", "Insert");
            keyLabels.put("4a", "Home");
            keyLabels.put("4b", "PgUp");
            keyLabels.put("54", "/");
            keyLabels.put("55", "*");
            keyLabels.put("56", "-");
            keyLabels.put("57", "+");

            //QWERT
            keyLabels.put("2b", "Tab");
            keyLabels.put("14", "Q");
            keyLabels.put("1a", "W");
            keyLabels.put("08", "E");
            keyLabels.put("15", "R");
            keyLabels.put("17", "T");
            keyLabels.put("1c", "Y");
            keyLabels.put("18", "U");
            keyLabels.put("0c", "I");
            keyLabels.put("12", "O");
            keyLabels.put("13", "P");
            keyLabels.put("2f", "[");
            keyLabels.put("30", "]");

            //ASDFG
            keyLabels.put("4c", "Delete");
            keyLabels.put("4d", "End");
            keyLabels.put("4e", "PgDn");
            keyLabels.put("39", "CapsLock");
            keyLabels.put("04", "A");
            keyLabels.put("16", "S");
            keyLabels.put("07", "D");
            keyLabels.put("09", "F");
            keyLabels.put("0a", "G");
            keyLabels.put("0b", "H");
            keyLabels.put("0d", "J");
            keyLabels.put("0e", "K");
            keyLabels.put("0f", "L");
            keyLabels.put("33", ";");
            keyLabels.put("34", "'");
            keyLabels.put("32", "\\");
            keyLabels.put("28", "Enter");
            // 58 repeats the Enter text of 28 and is folded onto 28 by mapKeyCode.
            keyLabels.put("58",  "Enter");

            //SPACE
            keyLabels.put("2c", "SPACE");
            keyLabels.put("1d", "Z");
            keyLabels.put("1b", "X");
            keyLabels.put("06", "C");
            keyLabels.put("19", "V");
            keyLabels.put("05", "B");
            keyLabels.put("11", "N");
            keyLabels.put("10", "M");
            keyLabels.put("36", "<");
            keyLabels.put("37", ">");
            keyLabels.put("38", "?");
            keyLabels.put("52", "\u2191");
            keyLabels.put("51", "\u2193");
            keyLabels.put("4f", "\u2192");
            keyLabels.put("50", "\u2190");

            keyLabels.put("63", ".");
            // Apart from the mouse entries, 65 is the only entry in this table whose text comes
            // from a string resource.
            keyLabels.put("65", context.getString(R.string.List));

            keyLabels.put("e0", "Ctrl");
            keyLabels.put("e1", "Shift");
            keyLabels.put("e2", "Alt");
            keyLabels.put("e3", "GUI");
            // e4 to e6 and e8 repeat the text of e0 to e2 and e3, and mapKeyCode folds them onto
            // those codes; this table has no e7 entry.
            keyLabels.put("e4", "Ctrl");
            keyLabels.put("e5", "Shift");
            keyLabels.put("e6", "Alt");
            keyLabels.put("e8", "GUI");
            keyLabels.put("f0", context.getString(R.string.Mouse_left_button));
            keyLabels.put("f1", context.getString(R.string.Mouse_right_button));
            keyLabels.put("f2", context.getString(R.string.Mouse_middle_button));
            keyLabels.put("f3", context.getString(R.string.Mouse_four_button));
            keyLabels.put("f4", context.getString(R.string.Mouse_five_button));
            keyLabels.put("f6", context.getString(R.string.Mouse_wheel_button_up));//滚轮上滚
            keyLabels.put("f5", context.getString(R.string.Mouse_wheel_button_down));//滚轮下滚
            keyLabels.put("f7", context.getString(R.string.Mouse_eight_button));
        } else if (deviceName.contains(DEVICE_G5)) {
            // Reached for a DEVICE_G5 name only when model is not 198. These codes follow a
            // different assignment from getGamepadLabels: b0 is an arrow here but a face button
            // there, so the two maps must not be mixed for one device.
            keyLabels.put("b0", "↑");
            keyLabels.put("b1", "↓");
            keyLabels.put("b2", "←");
            keyLabels.put("b3", "→");
            keyLabels.put("b4", "a");
            keyLabels.put("b5", "B");
            keyLabels.put("b6", "C");
            keyLabels.put("b7", "X");
            keyLabels.put("b8", "Y");
            keyLabels.put("b9", "Z");
            keyLabels.put("ba", "L1");
            keyLabels.put("bb", "R1");
            keyLabels.put("bc", "SELECT");
            keyLabels.put("bd", "START");
            keyLabels.put("be", "L2");
            keyLabels.put("bf", "R2");
            keyLabels.put("c0", "L3");
            keyLabels.put("c1", "R3");
            keyLabels.put("c2", "HOME");
            keyLabels.put("c3", "A+");
            keyLabels.put("c4", "X+");
            keyLabels.put("c5", "Y+");
            keyLabels.put("c6", "B+");
            keyLabels.put("c7", "1");
            keyLabels.put("c8", "2");
            keyLabels.put("c9", "3");
            keyLabels.put("ca", "4");
            keyLabels.put("cb", "L4");
            keyLabels.put("cc", "R4");
            keyLabels.put("cd", "L5");
            keyLabels.put("ce", "R5");
            keyLabels.put("cf", "POWER");
            keyLabels.put("d0", "MODE");
            keyLabels.put("d1", "TURBO");
            keyLabels.put("d2", "MOUSE");
        } else if (deviceName.contains(DEVICE_G6)) {
            // Also reached for names containing DEVICE_G6_A or DEVICE_G6_OTA, since both contain
            // DEVICE_G6; the code range b0 to d2 is the same as in the G5 branch.
            keyLabels.put("b0", "↑");
            keyLabels.put("b1", "↓");
            keyLabels.put("b2", "←");
            keyLabels.put("b3", "→");
            keyLabels.put("b4", "A");
            keyLabels.put("b5", "B");
            keyLabels.put("b6", "C");
            keyLabels.put("b7", "X");
            keyLabels.put("b8", "Y");
            keyLabels.put("b9", "Z");
            keyLabels.put("ba", "L1");
            keyLabels.put("bb", "R1");
            keyLabels.put("bc", "C");
            keyLabels.put("bd", "Z");
            keyLabels.put("be", "L2");
            keyLabels.put("bf", "R2");
            keyLabels.put("c0", "L3");
            keyLabels.put("c1", "R3");
            keyLabels.put("c2", "HOME");
            keyLabels.put("c3", "A+");
            keyLabels.put("c4", "X+");
            keyLabels.put("c5", "Y+");
            keyLabels.put("c6", "B+");
            keyLabels.put("c7", "1");
            keyLabels.put("c8", "2");
            keyLabels.put("c9", "3");
            keyLabels.put("ca", "4");
            keyLabels.put("cb", "L4");
            keyLabels.put("cc", "R4");
            keyLabels.put("cd", "L5");
            keyLabels.put("ce", "R5");
            keyLabels.put("cf", "POWER");
            keyLabels.put("d0", "MODE");
            keyLabels.put("d1", "TURBO");
            keyLabels.put("d2", "MOUSE");
        } else if (deviceName.contains(DEVICE_T6)) {
            // Only four codes are defined, so any other code looked up for a T6 name returns null.
            keyLabels.put("b4", "A");
            keyLabels.put("b5", "B");
            keyLabels.put("ba", "LB");
            keyLabels.put("be", "LT");
        }
        return keyLabels;
    }

    /**
     * Created on the first getKeyLabels call and reused rather than replaced afterwards, so every
     * returned reference points to the entries of the most recent call.
     */
    private static Map<String, String> keyLabels;

    /**
     * Uses the same device test as the full keyboard branch of getKeyLabels and folds each
     * duplicate code of that table onto its primary code, so both report under one key. For a
     * DEVICE_X1 name, "5c" returns "21" and "e8" returns "e3". For any other device, and for codes
     * with no case, the input is returned unchanged. On the matching devices a null keyCode throws
     * NullPointerException from the string switch, and a null deviceName throws at the first
     * contains call.
     */
    public static String mapKeyCode(String deviceName, int model, String keyCode) {
        if (deviceName.contains(DEVICE_X1) || deviceName.contains(DEVICE_GS_B05) || deviceName.contains(DEVICE_G5) && model == 198
                || deviceName.contains(DEVICE_DELUX_S2)) {
            switch (keyCode) {
                case "59":
                    keyCode = "1e";
                    break;
                case "5a":
                    keyCode = "1f";
                    break;
                case "5b":
                    keyCode = "20";
                    break;
                case "5c":
                    keyCode = "21";
                    break;
                case "5d":
                    keyCode = "22";
                    break;
                case "5e":
                    keyCode = "23";
                    break;
                case "5f":
                    keyCode = "24";
                    break;
                case "60":
                    keyCode = "25";
                    break;
                case "61":
                    keyCode = "26";
                    break;
                case "62":
                    keyCode = "27";
                    break;
                case "58":
                    keyCode = "28";
                    break;
                case "e4":
                    keyCode = "e0";
                    break;
                case "e5":
                    keyCode = "e1";
                    break;
                case "e6":
                    keyCode = "e2";
                    break;
                case "e8":
                    keyCode = "e3";
                    break;
                default:
                    break;
            }
        }
        return keyCode;
    }

    /**
     * Built from the first Context passed in and then returned as the same map on every call, so
     * the localized text stays in the language of that first call. Keys are decimal strings "0" to
     * "43", 44 entries in all, unlike the hex codes in the other tables; any key outside that
     * range returns null.
     */
    public static Map<String, String> getActionLabels(Context context) {
        if (actionLabels != null) {
            return actionLabels;
        }
        actionLabels = new HashMap<>();
        actionLabels.put("0", context.getString(R.string.Move));
        actionLabels.put("1", context.getString(R.string.Jump));
        actionLabels.put("2", context.getString(R.string.Crouch));
        actionLabels.put("3", context.getString(R.string.Prone));
        actionLabels.put("4", context.getString(R.string.sprint));
        actionLabels.put("5", context.getString(R.string.Turn));
        actionLabels.put("6", context.getString(R.string.ADS));
        actionLabels.put("7", context.getString(R.string.Shoot));
        actionLabels.put("8", context.getString(R.string.Reload));
        actionLabels.put("9", context.getString(R.string.Single_burst));
        actionLabels.put("10", context.getString(R.string.Map_on_off));
        actionLabels.put("11", context.getString(R.string.Turn_of_system_settings));
        actionLabels.put("12", context.getString(R.string.Pull_out_put_away_main_weapon_1));
        actionLabels.put("13", context.getString(R.string.Pull_out_put_away_main_weapon_2));
        actionLabels.put("14", context.getString(R.string.Overhead_underarm_throw));
        actionLabels.put("15", context.getString(R.string.Open_close_door));
        actionLabels.put("16", context.getString(R.string.Auto_sprint));
        actionLabels.put("17", context.getString(R.string.Switch_current_missile));
        actionLabels.put("18", context.getString(R.string.Use_current_medicine));
        actionLabels.put("19", context.getString(R.string.Float_when_swimming));
        actionLabels.put("20", context.getString(R.string.Submerge_when_swimming));
        actionLabels.put("21", context.getString(R.string.Vehicle_going_forward));
        actionLabels.put("22", context.getString(R.string.Brake_back));
        actionLabels.put("23", context.getString(R.string.Turn_left));
        actionLabels.put("24", context.getString(R.string.Turn_right));
        actionLabels.put("25", context.getString(R.string.Motorcycle_front_clip));
        actionLabels.put("26", context.getString(R.string.Motorcycle_back_clip));
        actionLabels.put("27", context.getString(R.string.Get_off));
        actionLabels.put("28", context.getString(R.string.Seat_swap));
        actionLabels.put("29", context.getString(R.string.Rocket_launchers));
        actionLabels.put("30", context.getString(R.string.Trumpet));
        actionLabels.put("31", context.getString(R.string.Peek_Shrink));
        actionLabels.put("32", context.getString(R.string.Parachuting));
        actionLabels.put("33", context.getString(R.string.Open_chute));
        actionLabels.put("34", context.getString(R.string.Pistol));
        actionLabels.put("35", context.getString(R.string.Left_peek));
        actionLabels.put("36", context.getString(R.string.Right_peek));
        actionLabels.put("37", context.getString(R.string.Get_on_passenger));
        actionLabels.put("38", context.getString(R.string.Eye_icon));
        actionLabels.put("39", context.getString(R.string.On_off_backpack));
        actionLabels.put("40", context.getString(R.string.On_off_box));
        actionLabels.put("41", context.getString(R.string.Pick_up_first_object));
        actionLabels.put("42", context.getString(R.string.Drive));
        actionLabels.put("43", context.getString(R.string.On_off_pick_list));

        return actionLabels;
    }

    /**
     * Null until the first getActionLabels call and never cleared afterwards.
     */
    private static Map<String, String> actionLabels;

    /**
     * Returns a new list on each call with six entries: index 0 is the not-assigned entry, and
     * indices 1 to 5 are the five save slots, each a localized name followed by a fixed suffix.
     */
    public static List<String> getMacroSlotNames(Context context) {
        List<String> macroSlotNames = new ArrayList<>();
        macroSlotNames.add(context.getString(R.string.Not_assign));
        macroSlotNames.add(context.getString(R.string.save_1) + "-(Game#1)");
        macroSlotNames.add(context.getString(R.string.save_2) + "-(Game#2)");
        macroSlotNames.add(context.getString(R.string.save_3) + "-(Game3#)");
        macroSlotNames.add(context.getString(R.string.save_4) + "-(Game4#)");
        macroSlotNames.add(context.getString(R.string.save_5) + "-(Game5#)");
        return macroSlotNames;
    }

    /**
     * Plain distinct string values; nothing in this class reads them.
     */
    public static final String ACTION_USER_VX_UPLOAD = "user_vx_upload";
    public static final String ACTION_VX_USER_SHARE_LIST = "vx_user_share_list";
    public static final String ACTION_CHECK_MY_REMOVED = "check_my_removed";
    public static final String ACTION_GET_MY_REMOVED_LIST = "get_my_removed_list";
    public static final String ACTION_USER_VX_DELETE = "user_vx_delete";
    public static final String ACTION_VTOUCH_REVOKE = "vtouch_revoke";
    public static final String ACTION_USER_INFO = "userinfo";
    public static final String ACTION_UNBIND_MOBILE = "unbind_mobile";
    public static final String ACTION_CHECK_SMS_CODE = "checksmscode";
    public static final String ACTION_BIND_MOBILE = "bind_mobile";
    public static final String ACTION_FIND_PASSWORD = "findpassword";
    public static final String ACTION_REGISTER = "register";
    public static final String ACTION_MODIFY_NICKNAME = "modifynickname";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_VTOUCH_GET_CLOUD_CONFIG_LIST = "vtouch_getcloudconfiglist";
    public static final String ACTION_VTOUCH_UPLOAD_CONFIG = "vtouch_uploadconfig";
    public static final String ACTION_VTOUCH_DEL_CONFIG = "vtouch_delconfig";
    public static final String ACTION_BIND_LOGIN = "bindlogin";
    public static final String ACTION_SET_PASSWORD = "set_password";
    public static final String ACTION_SET_USERNAME = "set_username";
    public static final String ACTION_SEND_MAIL = "send_mail";

    /**
     * Neither 134 nor 130 is the value 198 that getKeyLabels and mapKeyCode test for a DEVICE_G5
     * name, so with either model a G5 name stays on the gamepad table and its codes are not
     * folded.
     */
    public static final int MODEL_CODE_134 = 134;
    public static final int MODEL_CODE_130 = 130;

    public static final boolean ENABLED_DEFAULT = false;//false-关

    /**
     * Both channel constants hold the same value, so comparing a channel with either one gives the
     * same result.
     */
    public static final String APP_CHANNEL = "A001";
    public static final String APP_CHANNEL_DEFAULT = "A001";

    /**
     * Request codes run consecutively from 17 to 25, and each one is distinct from the others.
     */
    public static final int REQUEST_CODE_F = 17;
    public static final int REQUEST_CODE_G = 18;
    public static final int REQUEST_CODE_H = 19;
    public static final int REQUEST_CODE_I = 20;
    public static final int REQUEST_CODE_J = 21;
    public static final int REQUEST_CODE_K = 22;
    public static final int REQUEST_CODE_L = 23;
    public static final int REQUEST_CODE_M = 24;
    public static final int REQUEST_CODE_N = 25;

    public static final String MODEL_SKY = "SKY-001";
    /**
     * The preset strings are handed out verbatim as json_config, and nothing in this class parses
     * or checks them. KEY_MAP_DATA_A feeds getX1Maps, _B feeds getZ1Maps, _C feeds getZ2Maps,
     * GAMEPAD_MAP_DATA_A feeds getG5Maps, _B feeds getG6Maps, _C feeds getT6Maps, and
     * KEY_MAP_DATA_D feeds getG5X1Maps.
     */
    private static final String KEY_MAP_DATA_A = "2c 01 06 02 1d 03 35 04 f1 06 f0 07 15 08 05 09 10 0a 29 0b 1e 0c 1f 0d 15 0e 09 0f e1 10 26 11 21 12 1d 13 06 14 1a 15 16 16 04 17 07 18 08 19 14 1a 1b 1b 1d 1c e1 1d 2c 1e 2c 1f 2e 20 2e 21 20 22 14 23 08 24 0b 25 e2 26 2b 27 3b 28 22 29 0a 2a 3a 2b 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
    private static final String KEY_MAP_DATA_B = "f1 06 f0 07 2c 01 06 02 1d 03 e0 04 15 08 05 09 10 0a 29 0b 1e 0c 1f 0d 15 0e 4b 0f e1 10 19 11 22 12 1d 13 06 14 1a 15 16 16 04 17 07 18 08 19 14 1a 1b 1b 1d 1c e1 1d 2c 1e 2c 1f 4e 20 4e 21 20 22 14 23 08 24 17 25 e2 26 2b 27 26 28 09 29 0a 2a 25 2b 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
    private static final String KEY_MAP_DATA_C = "2c 01 06 02 1d 03 e0 04 f1 06 f0 07 15 08 05 09 10 0a 29 0b 1e 0c 1f 0d 15 0e 19 0f e1 10 21 11 22 12 1d 13 06 14 1a 15 16 16 04 17 07 18 08 19 14 1a 1b 1b 1d 1c e1 1d 2c 1e 2c 1f 24 20 24 21 20 22 14 23 08 24 17 25 e2 26 2b 27 3a 28 09 29 0a 2a 3b 2b 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
    private static final String GAMEPAD_MAP_DATA_A = "ce 00 01 cd 00 02 cb 00 03 bb b0 04 be 00 06 bf 00 07 cc 00 08 ca 00 09 bd 00 0a ba b1 0b c3 00 0c c4 00 0d cc 00 0e c0 00 0f ba bb 10 bb 00 11 c6 00 12 be bb 13 be bf 14 b0 00 15 b1 00 16 b2 00 17 b3 00 18 be b0 19 be b1 1a c9 00 1b cb 00 1c bf 00 1d ce 00 1e ce 00 1f c6 00 20 bf 00 21 c5 00 22 ba b2 23 ba b3 24 c8 00 25 ba 00 26 bc 00 27 bb b2 28 c7 00 29 c7 00 2a bb b3 2b 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
    private static final String GAMEPAD_MAP_DATA_B = "ba 00 01 bd 00 02 bc 00 03 c0 00 04 be 00 06 bb 00 07 b7 00 08 b8 00 0c b4 00 0d b0 00 15 b1 00 16 b2 00 17 b3 00 18 b5 00 27 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
    // 键盘
    private static final String KEY_MAP_DATA_D = "2c 00 01 06 00 02 1d 00 03 35 00 04 f1 00 06 f0 00 07 15 00 08 05 00 09 10 00 0a 29 00 0b 1e 00 0c 1f 00 0d 15 00 0e 09 00 0f e1 00 10 26 00 11 21 00 12 1d 00 13 06 00 14 1a 00 15 16 00 16 04 00 17 07 00 18 08 00 19 14 00 1a 1b 00 1b 1d 00 1c e1 00 1d 2c 00 1e 2c 00 1f 2e 00 20 2e 00 21 20 00 22 14 00 23 08 00 24 0b 00 25 e2 00 26 2b 00 27 3b 00 28 22 00 29 0a 00 2a 3a 00 2b 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
    // 手柄
    private static final String GAMEPAD_MAP_DATA_C = "ba 00 06 be 00 07 b5 00 12 b4 00 27 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";

    /**
     * Each getter builds a new one-element list holding a new bean on every call, so a caller can
     * change its result without affecting later calls; the getters differ only in the preset
     * string they pass.
     */
    public static List<KeyBoardMap.DataBean> getX1Maps(){
        return wrapPreset(KEY_MAP_DATA_A);
    }
    public static List<KeyBoardMap.DataBean> getZ1Maps(){
        return wrapPreset(KEY_MAP_DATA_B);
    }
    public static List<KeyBoardMap.DataBean> getZ2Maps(){
        return wrapPreset(KEY_MAP_DATA_C);
    }
    public static List<KeyBoardMap.DataBean> getG5Maps(){
        return wrapPreset(GAMEPAD_MAP_DATA_A);
    }
    public static List<KeyBoardMap.DataBean> getG6Maps(){
        return wrapPreset(GAMEPAD_MAP_DATA_B);
    }
    public static List<KeyBoardMap.DataBean> getT6Maps(){
        return wrapPreset(GAMEPAD_MAP_DATA_C);
    }
    public static List<KeyBoardMap.DataBean> getG5X1Maps(){
        return wrapPreset(KEY_MAP_DATA_D);
    }
    /**
     * Wraps exactly one bean in an ArrayList, so the result can be appended to.
     */
    private static List<KeyBoardMap.DataBean> wrapPreset(String presetData){
        List<KeyBoardMap.DataBean> list = new ArrayList<>();
        list.add(buildPubgBean(presetData));
        return list;
    }
    /**
     * Every preset gets the same id "1", the same package and game name, and device "not_vx", so
     * presets from different getters can be told apart only by json_config.
     */
    private static KeyBoardMap.DataBean buildPubgBean(String presetData){
        return newDataBean("1","com.tencent.tmgp.pubgmhd","绝地求生 刺激战场","not_vx",presetData,null);
    }
    /**
     * DataBean has no category field, so category is not stored.
     */
    private static KeyBoardMap.DataBean newDataBean(String id,String pkg,String gameName,String device,String json,String category){
        // Only these five fields are set; any other field of the bean keeps whatever its
        // constructor leaves in it.
        KeyBoardMap.DataBean bean = new KeyBoardMap.DataBean();
        bean.setId(id);
        bean.setPackageX(pkg);
        bean.setGame_name(gameName);
        bean.setDevice(device);
        bean.setJson_config(json);
        return bean;
    }

    /**
     * Null until the first getKeyIconMap call, then filled once with five layouts and reused.
     */
    private static Map<Integer,LinkedHashMap<String,Integer>> keyIconsByLayout;
    /**
     * Returns the shared inner map for the layout rather than a copy, so a change one caller makes
     * is seen by every later caller. An id other than 1 to 4 or 23 gives null here, unlike
     * getGamepadLabels, which returns an empty map.
     */
    public static Map<String,Integer> getKeyIconMap(int layout){
        return buildKeyIconTable().get(layout);
    }
    /**
     * Builds all five tables in one pass on the first call. Each inner map is a LinkedHashMap, so
     * iterating it follows the order of the put calls below, which gives callers a stable order.
     */
    private static Map<Integer,LinkedHashMap<String,Integer>> buildKeyIconTable(){
        if (keyIconsByLayout == null) {
            keyIconsByLayout = new HashMap<>();
            // 预定义布局选项
            LinkedHashMap<String,Integer> xboxIcons = new LinkedHashMap<>();
            // Some drawables serve several tables: R.drawable.a is b0 here and 04 in the keyboard
            // table, and R.drawable.x is b3 here, b0 in layouts 2 and 4, and 1b in the keyboard
            // table.
            xboxIcons.put("b0", R.drawable.a);
            xboxIcons.put("b1", R.drawable.b);
            xboxIcons.put("b3", R.drawable.x);
            xboxIcons.put("b4", R.drawable.y);
            xboxIcons.put("b6", R.drawable.lb);
            xboxIcons.put("b7", R.drawable.rb);
            xboxIcons.put("b8", R.drawable.lt);
            xboxIcons.put("b9", R.drawable.rt);
            xboxIcons.put("ba", R.drawable.select);
            xboxIcons.put("bb", R.drawable.start);
            xboxIcons.put("bc", R.drawable.home);
            xboxIcons.put("bd", R.drawable.l3);
            xboxIcons.put("be", R.drawable.r3);
            xboxIcons.put("c0", R.drawable.up1);
            xboxIcons.put("c1", R.drawable.right1);
            xboxIcons.put("c2", R.drawable.left1);
            xboxIcons.put("c3", R.drawable.down1);
            xboxIcons.put("c4", R.drawable.rocker_up);
            xboxIcons.put("c5", R.drawable.rocker_down);
            xboxIcons.put("c6", R.drawable.rocker_left);
            xboxIcons.put("c7", R.drawable.rocker_right);
            LinkedHashMap<String,Integer> playstationIcons = new LinkedHashMap<>();
            playstationIcons.put("b0", R.drawable.x);
            playstationIcons.put("b1", R.drawable.round);
            playstationIcons.put("b3", R.drawable.square);
            playstationIcons.put("b4", R.drawable.triangle);
            playstationIcons.put("b6", R.drawable.l1);
            playstationIcons.put("b7", R.drawable.r1);
            playstationIcons.put("b8", R.drawable.l2);
            playstationIcons.put("b9", R.drawable.r2);
            playstationIcons.put("ba", R.drawable.options);
            playstationIcons.put("bb", R.drawable.touchpad);
            playstationIcons.put("bc", R.drawable.ps);
            playstationIcons.put("bd", R.drawable.l3);
            playstationIcons.put("be", R.drawable.r3);
            playstationIcons.put("bf", R.drawable.btn_share);
            playstationIcons.put("c0", R.drawable.up1);
            playstationIcons.put("c1", R.drawable.right1);
            playstationIcons.put("c2", R.drawable.left1);
            playstationIcons.put("c3", R.drawable.down1);
            playstationIcons.put("c4", R.drawable.rocker_up);
            playstationIcons.put("c5", R.drawable.rocker_down);
            playstationIcons.put("c6", R.drawable.rocker_left);
            playstationIcons.put("c7", R.drawable.rocker_right);
            LinkedHashMap<String,Integer> switchIcons = new LinkedHashMap<>();
            switchIcons.put("b0", R.drawable.a);
            switchIcons.put("b1", R.drawable.b);
            switchIcons.put("b3", R.drawable.x);
            switchIcons.put("b4", R.drawable.y);
            switchIcons.put("b6", R.drawable.l);
            switchIcons.put("b7", R.drawable.r);
            switchIcons.put("b8", R.drawable.zl);
            switchIcons.put("b9", R.drawable.zr);
            switchIcons.put("ba", R.drawable.subtract);
            switchIcons.put("bb", R.drawable.add);
            switchIcons.put("bc", R.drawable.home);
            switchIcons.put("bd", R.drawable.l3);
            switchIcons.put("be", R.drawable.r3);
            switchIcons.put("bf", R.drawable.capture);
            switchIcons.put("c0", R.drawable.up1);
            switchIcons.put("c1", R.drawable.right1);
            switchIcons.put("c2", R.drawable.left1);
            switchIcons.put("c3", R.drawable.down1);
            switchIcons.put("c4", R.drawable.rocker_up);
            switchIcons.put("c5", R.drawable.rocker_down);
            switchIcons.put("c6", R.drawable.rocker_left);
            switchIcons.put("c7", R.drawable.rocker_right);
            // 类型4
            LinkedHashMap<String,Integer> playstationAltIcons = new LinkedHashMap<>();
            playstationAltIcons.put("b0", R.drawable.x);
            playstationAltIcons.put("b1", R.drawable.round);
            playstationAltIcons.put("b3", R.drawable.square);
            playstationAltIcons.put("b4", R.drawable.triangle);
            playstationAltIcons.put("b6", R.drawable.l1);
            playstationAltIcons.put("b7", R.drawable.r1);
            playstationAltIcons.put("b8", R.drawable.l2);
            playstationAltIcons.put("b9", R.drawable.r2);
            playstationAltIcons.put("ba", R.drawable.select);
            playstationAltIcons.put("bb", R.drawable.start);
            playstationAltIcons.put("bc", R.drawable.ps);
            playstationAltIcons.put("bd", R.drawable.l3);
            playstationAltIcons.put("be", R.drawable.r3);
            // 默认箭头
            playstationAltIcons.put("c0", R.drawable.up1);
            playstationAltIcons.put("c1", R.drawable.right1);
            playstationAltIcons.put("c2", R.drawable.left1);
            playstationAltIcons.put("c3", R.drawable.down1);
            // 摇杆方向
            playstationAltIcons.put("c4", R.drawable.rocker_up);//up
            playstationAltIcons.put("c5", R.drawable.rocker_down);//down
            playstationAltIcons.put("c6", R.drawable.rocker_left);//left
            playstationAltIcons.put("c7", R.drawable.rocker_right);//right
            // 键盘, 类型23
            LinkedHashMap<String,Integer> keyboardIcons = new LinkedHashMap<>();
            // The keys of this table are exactly those of the DEVICE_VX branch of getKeyLabels,
            // including G1 to G4 on 24 to 27 rather than the Z1 codes, so icon and label lookups
            // agree for that device.
            keyboardIcons.put("3a", R.drawable.f1);
            keyboardIcons.put("3b", R.drawable.f2);
            keyboardIcons.put("3c", R.drawable.f3);
            keyboardIcons.put("3d", R.drawable.f4);
            keyboardIcons.put("3e", R.drawable.f5);
            keyboardIcons.put("35", R.drawable.waves);
            keyboardIcons.put("29", R.drawable.esc);
            keyboardIcons.put("1e", R.drawable.pad1);
            keyboardIcons.put("1f", R.drawable.pad2);
            keyboardIcons.put("20", R.drawable.pad3);
            keyboardIcons.put("21", R.drawable.pad4);
            keyboardIcons.put("22", R.drawable.pad5);
            keyboardIcons.put("24", R.drawable.g1);
            keyboardIcons.put("25", R.drawable.g2);
            keyboardIcons.put("26", R.drawable.g3);
            keyboardIcons.put("27", R.drawable.g4);
            keyboardIcons.put("2e", R.drawable.equals_sign);
            keyboardIcons.put("2b", R.drawable.tab);
            keyboardIcons.put("14", R.drawable.q);
            keyboardIcons.put("1a", R.drawable.w);
            keyboardIcons.put("08", R.drawable.e);
            keyboardIcons.put("15", R.drawable.r);
            keyboardIcons.put("17", R.drawable.t);
            keyboardIcons.put("04", R.drawable.a);
            keyboardIcons.put("16", R.drawable.s);
            keyboardIcons.put("07", R.drawable.d);
            keyboardIcons.put("09", R.drawable.f);
            keyboardIcons.put("0a", R.drawable.g);
            keyboardIcons.put("2c", R.drawable.space);
            keyboardIcons.put("1d", R.drawable.z);
            keyboardIcons.put("1b", R.drawable.x);
            keyboardIcons.put("06", R.drawable.c);
            keyboardIcons.put("19", R.drawable.v);
            keyboardIcons.put("05", R.drawable.b);
            keyboardIcons.put("10", R.drawable.m);
            keyboardIcons.put("e0", R.drawable.ctrl);
            keyboardIcons.put("e1", R.drawable.shift);
            keyboardIcons.put("e2", R.drawable.alt);
            keyboardIcons.put("f0", R.drawable.mouse_left);
            keyboardIcons.put("f1", R.drawable.mouse_right);
            keyboardIcons.put("f2", R.drawable.mouse_mid);
            keyboardIcons.put("f3", R.drawable.mouse_4);
            keyboardIcons.put("f4", R.drawable.mouse_5);
            keyboardIcons.put("f5", R.drawable.roler_down);//滚轮下滚
            keyboardIcons.put("f6", R.drawable.roler_up);//滚轮上滚
            keyboardIcons.put("f7", R.drawable.mouse_8);
            // Only these five ids are stored; the keyboard table goes in under the literal 23.
            keyIconsByLayout.put(LAYOUT_XBOX, xboxIcons);
            keyIconsByLayout.put(LAYOUT_PLAYSTATION, playstationIcons);
            keyIconsByLayout.put(LAYOUT_SWITCH, switchIcons);
            keyIconsByLayout.put(LAYOUT_PLAYSTATION_ALT, playstationAltIcons);
            keyIconsByLayout.put(23, keyboardIcons);
        }
        return keyIconsByLayout;
    }

    /**
     * Joins the three parts with '-' and appends "-remark"; user 7, config 3 and name "Pro" give
     * "7-3-Pro-remark", and a null name becomes the text "null" through string concatenation.
     */
    public static String buildRemarkKey(int userId, int configId, String configName) {
        return userId + "-" + configId + "-" + configName + "-remark";
    }

    /**
     * Index 2 gives "vx_machine_config_2"; a negative index keeps its sign, so -1 gives
     * "vx_machine_config_-1".
     */
    public static String buildMachineConfigKey(int index) {
        return "vx_machine_config_" + index;
    }

    /**
     * Joins four parts with '&', replacing a null or empty device, model or mac with "00". ("Dev",
     * "130", "", "G") gives "Dev&130&00&G", while ("Dev", "130", "", null) gives "00&130&00&null",
     * because the game name is concatenated as given.
     */
    public static String buildCompositeKey(String deviceName, String model, String mac, String gameName) {
        // Emptiness is tested with equals(""), so a value made only of spaces is kept as it is
        // rather than replaced by "00".
        String safeDevice = (deviceName != null && !deviceName.equals("")) ? deviceName : "00";
        String safeModel = (model == null || model.equals("")) ? "00" : model;
        String safeMac = (mac == null || mac.equals("")) ? "00" : mac;
        // without a game name the device part falls back to "00"; the game name itself is appended as given
        return ((gameName == null || gameName.equals("")) ? "00" : safeDevice) + "&" + safeModel + "&" + safeMac + "&" + gameName;
    }
}
