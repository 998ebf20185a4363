/*
 * Stand-in for a Bluetooth gamepad or keyboard/mouse adapter (host side: tests and the start
 * command under Robolectric). Not a device model: it answers what the app's BLE code asks, through
 * Robolectric's Bluetooth shadows. Given a name and an address it is bonded, HID-connected and
 * advertising; it serves the GATT services the app looks up for that name, the CCCD writes, the
 * firmware version read, key-map reads and writes (on the VX also the multi-config write of
 * newer firmware), mode and sensitivity echoes, key presses on request, and the acknowledgements
 * of the firmware-update steps that the app drives itself (the G5 IAP blocks; for the G6 and T6
 * it restarts under its update name so that the app hands the zip to Nordic's DFU service, whose
 * transfer is not stood in for).
 */
package com.zenverex.ota.stubs.pad;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenverex.ota.sdk.BluetoothBLeService;
import com.zenverex.ota.sdk.OTAUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class StandInPad {
    /** HID host profile, as BleScanner finds it (BluetoothProfile.HID_HOST). */
    private static final int HID_HOST = 4;
    private static final List<StandInPad> PADS = new CopyOnWriteArrayList<>();
    private static Application installedUnder;

    enum Family { G5, G6, T6, X1, VX }

    final String address;
    final Family family;
    final BluetoothDevice device;
    final List<BluetoothGattService> services = new ArrayList<>();
    final Set<String> notifying = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, byte[]> readValues = new HashMap<>();
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    private final Map<Integer, byte[]> keyMaps = new HashMap<>();
    private int writeCursor;
    /** VX: configs of the multi-config write by (type, slot, cfg), and the one being written. */
    private final Map<List<Integer>, byte[]> vxConfigs = new HashMap<>();
    private byte[] configWrite = new byte[0];
    private boolean multiConfig;
    private volatile int mode;
    private volatile int sensitivity = 10;
    private byte[] sensitivities = new byte[]{10, 20, 30, 40, 50, 60};
    private volatile String mouseName = "GameMouse";
    private volatile int mouseReportRate = 1000;
    private volatile PadLink link;
    private volatile boolean advertising = true;
    private final Thread advertiser;

    /**
     * Switches a pad on. The first pad of a test (a new Application) also starts the app's BLE
     * layer afresh: its static state from an earlier test is cleared and BluetoothBLeService is
     * made bindable, as the system would do. Install pads before the app's BLE code runs.
     */
    public static synchronized StandInPad install(String name, String address) {
        Application app = RuntimeEnvironment.getApplication();
        if (installedUnder != app) {
            for (StandInPad pad : PADS) {
                pad.remove();
            }
            PADS.clear();
            installedUnder = app;
            freshBleLayer(app);
        }
        StandInPad pad = new StandInPad(name, address);
        PADS.add(pad);
        return pad;
    }

    private StandInPad(String name, String address) {
        this.address = address;
        this.family = name.contains("Gamesir-G5") ? Family.G5 : name.contains("Gamesir-G6") ? Family.G6
                : name.contains("T6") ? Family.T6 : name.contains("Gamesir-VX") ? Family.VX : Family.X1;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setGattConnectionInterceptor(gatt -> link = new PadLink(this, gatt));
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        // Paired gamepads are HID devices, and HID over GATT shows them GATT-connected too.
        ShadowBluetoothManager shadowManager = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE));
        shadowManager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        buildServices();
        int mapSize = family == Family.T6 || family == Family.X1 ? 120 : family == Family.VX ? 42 : 180;
        byte[] map = new byte[mapSize];
        for (int i = 0; i < mapSize; i++) {
            map[i] = (byte) (4 + i % 40);
        }
        keyMaps.put(0, map);
        advertiser = new Thread(this::advertise, "pad-advertiser");
        advertiser.setDaemon(true);
        advertiser.start();
    }

    // ---- what tests and the start command use -------------------------------------------------

    /**
     * The firmware version the pad reports ("major.minor"), for the start command. A G5 also takes
     * "USB-FW" (as "3.10-3.05"); given the FW part alone, its USB part is 1.08.
     */
    public synchronized void setVersion(String version) {
        readValues.put(uuid16("2a26"), version.getBytes(StandardCharsets.UTF_8));
        String[] parts = version.split("-");
        String[] fw = parts[parts.length - 1].split("\\.");
        String[] usb = (parts.length > 1 ? parts[0] : "1.08").split("\\.");
        if (family == Family.G5 || family == Family.G6) {
            readValues.put(uuid16("865f"), infoRecord(Integer.parseInt(fw[0]), Integer.parseInt(fw[1]),
                    Integer.parseInt(usb[0]), Integer.parseInt(usb[1])));
        }
    }

    /** VX: the mouse plugged into the adapter, its model name and report rate (Hz). */
    public void setMouse(String name, int reportRate) {
        mouseName = name;
        mouseReportRate = reportRate;
    }

    /** The app connects to the pad as the device tab does and waits until notifications are on. */
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        boolean[] ready = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ready[0] = true;
            }
        }, new IntentFilter("ACTION_HAS_ADD_NOTIFI"));
        OTAUtils.getInstance().onCreate(app);
        OTAUtils.getInstance().connectToDevice(app, device);
        if (!await(() -> ready[0], 5000)) {
            throw new AssertionError("the pad's notifications never came on");
        }
    }

    public BluetoothDevice device() {
        return device;
    }

    public String name() {
        return device.getName();
    }

    /** The key map the pad holds for a mode (the mode byte of the app's frames; 0 for X1 pads). */
    public synchronized byte[] keyMap(int mode) {
        return Arrays.copyOf(map(mode), map(mode).length);
    }

    public int mode() {
        return mode;
    }

    public int sensitivity() {
        return sensitivity;
    }

    /**
     * VX adapters with newer firmware: config cfg (0..4) of the multi-config write for console
     * type and slot, or null if none came.
     */
    public synchronized byte[] vxConfig(int type, int slot, int cfg) {
        byte[] config = vxConfigs.get(Arrays.asList(type, slot, cfg));
        return config == null ? null : config.clone();
    }

    /** VX adapters: the six sensitivity bytes last written. */
    public synchronized byte[] sensitivities() {
        return sensitivities.clone();
    }

    /**
     * A user presses and releases buttons. bits: G6/T6 report byte 8 (0x01 A, 0x02 B, 0x08 X,
     * 0x10 Y); G5 report byte 9; X1-family and VX: mouse buttons (0x01 left, 0x02 right).
     */
    public void pressButton(int bits) {
        sendReport(bits);
        sendReport(0);
    }

    /** The pad is switched off: no advertising, no link. */
    public void remove() {
        advertising = false;
        advertiser.interrupt();
        PadLink l = link;
        if (l != null) {
            l.close();
        }
    }

    /** Runs the main looper (broadcasts, AsyncTask results) until the condition holds. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    // ---- the system side ------------------------------------------------------------------------

    private static void freshBleLayer(Application app) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileProxy(HID_HOST, new HidProxy());
        // The app keeps its BLE state in statics; a new test is a new process for it.
        setStatic(OTAUtils.class, "instance", null);
        setStatic(OTAUtils.class, "bluetoothAdapter", adapter);
        setStatic(OTAUtils.class, "writeAck", false);
        setStatic(OTAUtils.class, "updateMode", 0);
        setStatic(OTAUtils.class, "sendFlag", false);
        setStatic(OTAUtils.class, "upgrading", false);
        setStatic(BluetoothBLeService.class, "mDeviceAddress", null);
        setStatic(BluetoothBLeService.class, "mBluetoothGatt", null);
        setStatic(BluetoothBLeService.class, "mCanWrite", true);
        // ... and its own LocalBroadcastManager, without the receivers of screens an earlier test left open.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // Robolectric binds a service only when told which binder answers.
        BluetoothBLeService service = Robolectric.setupService(BluetoothBLeService.class);
        IBinder binder = service.onBind(new Intent(app, BluetoothBLeService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, BluetoothBLeService.class),
                new ComponentName(app, BluetoothBLeService.class), binder);
    }

    private static void setStatic(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The HID host profile proxy: every installed pad is connected. */
    static class HidProxy implements BluetoothProfile {
        @Override
        public List<BluetoothDevice> getConnectedDevices() {
            List<BluetoothDevice> devices = new ArrayList<>();
            for (StandInPad pad : PADS) {
                devices.add(pad.device);
            }
            return devices;
        }

        @Override
        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            return getConnectedDevices();
        }

        @Override
        public int getConnectionState(BluetoothDevice device) {
            return getConnectedDevices().contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED;
        }

        public void onServiceConnected(IBinder service) {
        }

        public void onServiceDisconnected() {
        }

        public BluetoothAdapter getAdapter() {
            return BluetoothAdapter.getDefaultAdapter();
        }
    }

    /** Advertises every 100 ms to the app's LE scans while no app is connected. */
    private void advertise() {
        while (advertising) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            PadLink l = link;
            if (l != null && l.connected) {
                continue;
            }
            byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
            byte[] record = new byte[31];
            record[0] = (byte) (name.length + 1);
            record[1] = 0x09;
            System.arraycopy(name, 0, record, 2, Math.min(name.length, 29));
            List<BluetoothAdapter.LeScanCallback> scans;
            try {
                scans = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
            } catch (RuntimeException e) {
                continue;
            }
            for (BluetoothAdapter.LeScanCallback scan : scans) {
                // Android hands scan results to the app on its main thread.
                new Handler(Looper.getMainLooper()).post(() -> scan.onLeScan(device, -50, record));
            }
        }
    }

    // ---- GATT layout by name -------------------------------------------------------------------

    private static String uuid16(String shortId) {
        return "0000" + shortId + "-0000-1000-8000-00805f9b34fb";
    }

    private void buildServices() {
        String version = family == Family.T6 ? "1.20" : family == Family.X1 ? "3316" : "1.30";
        switch (family) {
            case G5:
                service(uuid16("8650"), uuid16("8651"), uuid16("865f"), uuid16("8656"));
                readValues.put(uuid16("865f"), infoRecord(3, 10, 1, 8));
                break;
            case G6:
                service(uuid16("8650"), uuid16("8651"), uuid16("865f"), uuid16("8655"));
                readValues.put(uuid16("865f"), infoRecord(2, 1, 1, 5));
                break;
            case T6:
                service(uuid16("8650"), uuid16("865f"), uuid16("8655"));
                service("8e400001-f315-4f60-9fb8-838830daea50", "8e400001-f315-4f60-9fb8-838830daea50");
                service(uuid16("180a"), uuid16("2a26"));
                break;
            case X1:
                service("f000ffc0-0451-4000-b000-000000000000", "f000ffc1-0451-4000-b000-000000000000",
                        "f000ffc2-0451-4000-b000-000000000000");
                service(uuid16("0000"), uuid16("ffe1"), uuid16("ffe2"));
                service(uuid16("180a"), uuid16("2a26"));
                break;
            case VX:
                service(uuid16("0000"), uuid16("ffe1"), uuid16("ffe2"));
                service("01020304-0506-7373-2d69-6a6f61697812", "01020304-0506-6363-2d69-6a6f61697812");
                service(uuid16("180a"), uuid16("2a26"));
                break;
        }
        readValues.put(uuid16("2a26"), version.getBytes(StandardCharsets.UTF_8));
    }

    private void service(String uuid, String... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                    UUID.fromString(c),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(uuid16("2902")),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            characteristic.setValue(new byte[]{0});
            service.addCharacteristic(characteristic);
            readValues.put(c, new byte[]{0});
        }
        services.add(service);
    }

    BluetoothGattCharacteristic characteristic(String uuid) {
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if (c.getUuid().toString().equals(uuid)) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The 19-byte device record of the G5/G6 (MAC, HW, FW and USB versions, date, battery). */
    private byte[] infoRecord(int fwMajor, int fwMinor, int usbMajor, int usbMinor) {
        return new byte[]{1, 2, 3, 4, 5, 6, 1, 1, (byte) fwMinor, (byte) fwMajor, (byte) usbMinor,
                (byte) usbMajor, (byte) 0xe8, 0x07, 1, 1, 12, 0, 90};
    }

    // ---- the protocol ----------------------------------------------------------------------------

    /** A read returns the next queued reply (VX answers on ffe1), else the characteristic's value. */
    synchronized byte[] onRead(String uuid) {
        if (uuid.equals(uuid16("ffe1")) && !replies.isEmpty()) {
            return replies.size() > 1 ? replies.poll() : replies.peek();
        }
        byte[] value = readValues.get(uuid);
        return value == null ? new byte[]{0} : value;
    }

    synchronized void onWrite(String uuid, byte[] b) {
        if (b.length == 0) {
            return;
        }
        int b0 = b[0] & 0xff;
        if (uuid.equals(uuid16("865f")) && b0 == 0x0a && b.length >= 4) {
            onPadFrame(b);
        } else if (uuid.equals(uuid16("865f")) && family == Family.G6 && b0 == 0x03 && b.length == 2) {
            restartForUpdate("Gamesir-G6_OTA");
        } else if (uuid.startsWith("8e400001") && b0 == 0x01 && b.length == 1) {
            restartForUpdate("Gamesir-DFU-T6");
        } else if (uuid.equals(uuid16("8651")) && b0 == 0xa9 && b.length >= 6 && (b[1] & 0xff) == 0x9a) {
            int command = b[2] & 0xff;
            if (command >= 0x80 && command <= 0x83) {
                // IAP steps (program, erase, verify, exit): the pad echoes the step and address.
                notifyApp(uuid16("8651"), b.clone());
            } else if (command == 0x97 && (b[3] & 0xff) == 0x53) {
                // End of calibration: calibrated.
                notifyApp(uuid16("8651"), frame(20, 0xa9, 0x9a, 0x97, 0x0d, 0x53, 0, 0, 1));
            }
        } else if (uuid.equals(uuid16("ffe1")) && b0 == 0xa5 && b.length >= 4) {
            onX1Frame(b);
        } else if (uuid.equals(uuid16("ffe1")) && family == Family.VX && b0 == 0x0a && b.length >= 4) {
            onVxFrame(b);
        } else if (uuid.equals(uuid16("ffe1")) && family == Family.VX && b0 == 0xa1 && (b[1] & 0xff) == 0xc7) {
            sendMouseData();
        }
    }

    /**
     * VX: the mouse's record (33 03 .. .. .. .. rate-high rate-low, name[64]) in frames
     * A1 C7 02 len off data[<=14] sum on ffe2, ended by A1 C7 02 06 off sum.
     */
    private void sendMouseData() {
        byte[] record = new byte[72];
        record[0] = 0x33;
        record[1] = 0x03;
        record[6] = (byte) (mouseReportRate >> 8);
        record[7] = (byte) mouseReportRate;
        byte[] name = mouseName.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, record, 8, Math.min(name.length, 64));
        for (int off = 0; off < record.length; off += 14) {
            int n = Math.min(14, record.length - off);
            byte[] f = frame(20, 0xa1, 0xc7, 0x02, 6 + n, off);
            System.arraycopy(record, off, f, 5, n);
            notifyApp(uuid16("ffe2"), sumAt(f, 5 + n));
        }
        notifyApp(uuid16("ffe2"), sumAt(frame(20, 0xa1, 0xc7, 0x02, 0x06, record.length), 5));
    }

    /** G5, G6, T6: frames 0A .. on 865f, answered by notifications on 865f. */
    private void onPadFrame(byte[] b) {
        int m = b[3] & 0xff;
        switch (b[1]) {
            case 0x04:
                notifyApp(uuid16("865f"), withSum(0x0a, 0x04, 0x05, 0xc5));
                break;
            case 0x05: {
                byte[] map = map(m);
                for (int off = 0; off < map.length; off += 14) {
                    int n = Math.min(14, map.length - off);
                    byte[] f = new byte[6 + n];
                    f[0] = 0x0a; f[1] = 0x05; f[2] = (byte) (6 + n); f[3] = (byte) m; f[4] = (byte) off;
                    System.arraycopy(map, off, f, 5, n);
                    notifyApp(uuid16("865f"), sum(f));
                }
                break;
            }
            case 0x06: {
                int off = b[4] & 0xff;
                store(map(m), off, b, 5, (b[2] & 0xff) - 6);
                notifyApp(uuid16("865f"), withSum(0x0a, 0x06, 0x07, m, off, 0));
                break;
            }
            case 0x07:
                if (b[4] != 0) {
                    sensitivity = b[4] & 0xff;
                }
                notifyApp(uuid16("865f"), withSum(0x0a, 0x07, 0x06, m, sensitivity));
                break;
            case 0x08:
                mode = m;
                notifyApp(uuid16("865f"), withSum(0x0a, 0x08, 0x05, m));
                break;
        }
    }

    /**
     * X1 family: frames A5 .. on ffe1, answered on ffe2. The app sends the VX its key-map read,
     * sensitivity and mode in this form too; a VX answers with the map of its current mode.
     */
    private void onX1Frame(byte[] b) {
        switch (b[2]) {
            case 0x05: {
                byte[] map = Arrays.copyOf(map(family == Family.VX ? mode : 0), 120);
                for (int off = 0; off < map.length; off += 15) {
                    byte[] f = new byte[20];
                    f[0] = (byte) 0xa5; f[1] = 20; f[2] = 0x05; f[3] = (byte) off;
                    System.arraycopy(map, off, f, 4, 15);
                    notifyApp(uuid16("ffe2"), sum(f));
                }
                break;
            }
            case 0x06:
                store(map(0), b[3] & 0xff, b, 4, 15);
                break;
            case 0x07:
                if (b[3] != 0) {
                    sensitivity = b[3] & 0xff;
                }
                notifyApp(uuid16("ffe2"), withSum(0xa5, 0x05, 0x07, sensitivity));
                break;
            case 0x08:
                mode = b[3] & 0xff;
                notifyApp(uuid16("ffe2"), withSum(0xa5, 0x05, 0x08, mode));
                break;
        }
    }

    /** VX adapter: frames 0A .. on ffe1; the answers are read back from ffe1, 20 bytes each. */
    private void onVxFrame(byte[] b) {
        int m = b[3] & 0xff;
        replies.clear();
        switch (b[1]) {
            case 0x04:
                // The app asks this before each config of a multi-config write.
                multiConfig = true;
                replies.add(sumAt(frame(20, 0x0a, 0x04, 0x05, mode), 4));
                break;
            case 0x05: {
                byte[] map = map(m);
                for (int off = 0; off < map.length; off += 14) {
                    int n = Math.min(14, map.length - off);
                    byte[] f = new byte[20];
                    f[0] = 0x0a; f[1] = 0x05; f[2] = (byte) (6 + n); f[3] = (byte) m; f[4] = (byte) off;
                    System.arraycopy(map, off, f, 5, n);
                    replies.add(sumAt(f, 5 + n));
                }
                replies.add(sumAt(frame(20, 0x0a, 0x05, 0x06, m, map.length), 5));
                break;
            }
            case 0x06: {
                if (multiConfig) {
                    storeConfig(b);
                    break;
                }
                mode = m;
                int off = b[4] & 0xff;
                int n = (b[2] & 0xff) - 6;
                if (off == 0) {
                    keyMaps.put(m, new byte[0]);
                    writeCursor = 0;
                } else if (off != 0xff) {
                    writeCursor = off;
                }
                byte[] grown = Arrays.copyOf(map(m), Math.max(map(m).length, writeCursor + n));
                System.arraycopy(b, 5, grown, writeCursor, n);
                writeCursor += n;
                keyMaps.put(m, off == 0xff ? Arrays.copyOf(grown, writeCursor) : grown);
                replies.add(sumAt(frame(20, 0x0a, 0x06, 0x07, m, off, 0), 6));
                break;
            }
            case 0x07:
                mode = m;
                // All zeros is the app's query: the pad answers with what it holds.
                if (b.length >= 11 && !Arrays.equals(Arrays.copyOfRange(b, 4, 10), new byte[6])) {
                    sensitivities = Arrays.copyOfRange(b, 4, 10);
                }
                byte[] f = frame(20, 0x0a, 0x07, 0x0b, m);
                System.arraycopy(sensitivities, 0, f, 4, 6);
                replies.add(sumAt(f, 10));
                break;
            case 0x09:
                replies.add(sumAt(frame(20, 0x0a, 0x09, 0x05, m), 4));
                break;
        }
    }

    /**
     * A frame of the multi-config write: 0A 06 len type slot cfg off data[<=12] sum; the end frame
     * 0A 06 08 type slot cfg FF sum keeps what came as config (type, slot, cfg).
     */
    private void storeConfig(byte[] b) {
        int off = b[6] & 0xff;
        if (off == 0xff) {
            vxConfigs.put(Arrays.asList(b[3] & 0xff, b[4] & 0xff, b[5] & 0xff), configWrite);
            configWrite = new byte[0];
            multiConfig = false;
            return;
        }
        int n = (b[2] & 0xff) - 8;
        configWrite = Arrays.copyOf(configWrite, Math.max(configWrite.length, off + n));
        System.arraycopy(b, 7, configWrite, off, n);
    }

    /** The pad restarts into its update mode: the link drops and it advertises its update name. */
    private void restartForUpdate(String updateName) {
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(updateName);
        PadLink l = link;
        if (l != null) {
            l.drop();
        }
    }

    private void sendReport(int bits) {
        switch (family) {
            case G6:
            case T6:
                notifyApp(uuid16("8655"), frame(16, 0xa1, 0xc4, 0x80, 0x80, 0x80, 0x80, 0, 0, bits));
                break;
            case G5:
                notifyApp(uuid16("8656"), frame(20, 0xa1, 0xc5, 0x80, 0x20, 0x08, 0x20, 0x08, 0, 0, bits));
                break;
            default:
                notifyApp(uuid16("ffe2"), sum(frame(20, 0xa5, 20, 0x01, bits)));
                break;
        }
    }

    private void notifyApp(String uuid, byte[] value) {
        PadLink l = link;
        if (l != null) {
            l.notify(uuid, value);
        }
    }

    private byte[] map(int m) {
        byte[] map = keyMaps.get(m);
        if (map == null) {
            map = keyMaps.get(0).clone();
            keyMaps.put(m, map);
        }
        return map;
    }

    private static void store(byte[] map, int off, byte[] src, int from, int n) {
        for (int i = 0; i < n && off + i < map.length && from + i < src.length - 1; i++) {
            map[off + i] = src[from + i];
        }
    }

    private static byte[] frame(int length, int... head) {
        byte[] f = new byte[length];
        for (int i = 0; i < head.length; i++) {
            f[i] = (byte) head[i];
        }
        return f;
    }

    /** The bytes given, then their checksum (low byte of the sum). */
    private static byte[] withSum(int... bytes) {
        return sum(frame(bytes.length + 1, bytes));
    }

    private static byte[] sum(byte[] f) {
        return sumAt(f, f.length - 1);
    }

    private static byte[] sumAt(byte[] f, int at) {
        int s = 0;
        for (int i = 0; i < at; i++) {
            s += f[i];
        }
        f[at] = (byte) s;
        return f;
    }
}
