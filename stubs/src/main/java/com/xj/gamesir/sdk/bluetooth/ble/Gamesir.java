/*
 * Stand-in for the device maker's BLE SDK class that sdk/BluetoothBLeService imports; no Maven
 * registry serves it. Written from the service's calls only, as a plain pass-through: the
 * adapter address is kept, and key and touch frames are returned unchanged (the stand-in pad
 * sends them unencrypted).
 */
package com.xj.gamesir.sdk.bluetooth.ble;

public class Gamesir {
    private static byte[] btMac;

    /** Keeps the phone adapter's address (six bytes). */
    public static void setBTMac(byte[] mac) {
        btMac = mac;
    }

    /** A 16-value key frame, returned as it came. */
    public static int[] decryJoyData(int[] data) {
        return data;
    }

    /** A touch frame, returned as it came. */
    public static int[] decryJoytouchDataG5(int[] data) {
        return data;
    }
}
