package com.zenverex.ota.device;

/**
 * The console types a VX config is made for, by number: 1 Xboxone, 2 PS4, 3 Switch, 4 PS3.
 */
public class DeviceTypes {
    private static final String[] NAMES = {"Xboxone", "PS4", "Switch", "PS3"};

    /** The name of type 1 to 4, or null for any other number. */
    public static String getName(int type) {
        return type >= 1 && type <= NAMES.length ? NAMES[type - 1] : null;
    }

    /** The number of a type name (any case), or -1 when the name is unknown or null. */
    public static int getType(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return -1;
    }
}
