/*
 * Holds Bluetooth GATT service, characteristic and descriptor UUIDs as strings, plus one parsed
 * UUID and one hex data string, for other code to look up. Entries of the form
 * 0000xxxx-0000-1000-8000-00805f9b34fb are 16-bit ids placed on the Bluetooth base UUID.
 */
package com.zenverex.ota.sdk;

import java.util.UUID;

public class GattUuids {
    /**
     * 0x180A is the standard Device Information service; 0x2A23 to 0x2A29 below are its standard
     * characteristics.
     */
    public static final String DEVICE_INFO_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String SYSTEM_ID_CHARACTERISTIC = "00002a23-0000-1000-8000-00805f9b34fb";
    public static final String MODEL_NUMBER_CHARACTERISTIC = "00002a24-0000-1000-8000-00805f9b34fb";
    public static final String SERIAL_NUMBER_CHARACTERISTIC = "00002a25-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_REVISION_CHARACTERISTIC = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String HARDWARE_REVISION_CHARACTERISTIC = "00002a27-0000-1000-8000-00805f9b34fb";
    public static final String SOFTWARE_REVISION_CHARACTERISTIC = "00002a28-0000-1000-8000-00805f9b34fb";
    public static final String MANUFACTURER_NAME_CHARACTERISTIC = "00002a29-0000-1000-8000-00805f9b34fb";
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, which is written to
     * turn notifications or indications on.
     */
    public static final String CLIENT_CONFIG_DESCRIPTOR_ID = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String OTA_SERVICE = "f000ffc0-0451-4000-b000-000000000000";
    public static final String OTA_CHARACTERISTIC_1 = "f000ffc1-0451-4000-b000-000000000000";
    public static final String OTA_CHARACTERISTIC_2 = "f000ffc2-0451-4000-b000-000000000000";
    public static final String NULL_UUID = "00000000-0000-1000-8000-00805f9b34fb";

    public static final String SERIAL_CHARACTERISTIC = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String SERIAL_WRITE_CHARACTERISTIC = "0000ffe2-0000-1000-8000-00805f9b34fb";

    public static final String VENDOR_SERVICE_8650 = "00008650-0000-1000-8000-00805f9b34fb";
    public static final String VENDOR_CHARACTERISTIC_8655 = "00008655-0000-1000-8000-00805f9b34fb";
    public static final String VENDOR_CHARACTERISTIC_8651 = "00008651-0000-1000-8000-00805f9b34fb";
    public static final String VENDOR_CHARACTERISTIC_865F = "0000865f-0000-1000-8000-00805f9b34fb";
    public static final String VENDOR_CHARACTERISTIC_8656 = "00008656-0000-1000-8000-00805f9b34fb";

    public static final String SECURE_DFU_SERVICE = "0000fe59-0000-1000-8000-00805f9b34fb";

    public static final  String UART_SERVICE = "8e400001-f315-4f60-9fb8-838830daea50";

    /**
     * Holds the same value as UART_SERVICE.
     */
    public static final String UART_SERVICE_2 = "8e400001-f315-4f60-9fb8-838830daea50";

    public static final String CUSTOM_SERVICE_A = "01020304-0506-7373-2d69-6a6f61697812";
    public static final String CUSTOM_SERVICE_B = "01020304-0506-6363-2d69-6a6f61697812";

    /**
     * Parsed once when the class loads; an invalid string here would make class initialization
     * fail.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString(CLIENT_CONFIG_DESCRIPTOR_ID);
    /**
     * These four are not final, so any code can reassign them at run time. 0x1800 and 0x1801 are
     * the standard Generic Access and Generic Attribute services.
     */
    public static String GENERIC_ACCESS_SERVICE = "00001800-0000-1000-8000-00805f9b34fb";
    public static String GENERIC_ATTRIBUTE_SERVICE = "00001801-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_INFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    /**
     * 0x1812 is the standard HID service.
     */
    public static String HID_SERVICE = "00001812-0000-1000-8000-00805f9b34fb";

    /**
     * A mutable public string of hex digits, two per byte; this class does not interpret its
     * contents.
     */
    public static String DEVICE_DATA_HEX = "0319C403020106030312180B0947616D657369722D4735000000000000000000000000000000000000000000000000000000000000000000000000000000";
}
