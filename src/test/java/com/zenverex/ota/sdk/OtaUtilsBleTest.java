package com.zenverex.ota.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenverex.ota.entity.InputKeyState;
import com.zenverex.ota.stubs.pad.StandInPad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device jobs as the screens run them through OTAUtils, against the stand-in pad. */
@RunWith(RobolectricTestRunner.class)
public class OtaUtilsBleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();

    @Test
    public void scanFindsTheAdvertisingPad() {
        StandInPad.install("Gamesir-X1_5A21", "AA:BB:CC:00:00:01");
        List<String> names = new CopyOnWriteArrayList<>();
        OTAUtils.getInstance().startScan(app, devices -> {
            for (FoundDevice device : devices) {
                names.add(device.getDevice().getName());
            }
        }, "");
        assertTrue(StandInPad.await(() -> names.contains("Gamesir-X1_5A21"), 3000));
        OTAUtils.getInstance().stopScan();
    }

    @Test
    public void connectReachesReadyAndReadsTheFirmwareVersion() {
        StandInPad pad = StandInPad.install("Gamesir-X1_5A21", "AA:BB:CC:00:00:02");
        List<String> seen = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter(BluetoothBLeService.ACTION_GATT_CONNECTED);
        filter.addAction("ACTION_HAS_ADD_NOTIFI");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, filter);
        OTAUtils ota = OTAUtils.getInstance();
        ota.onCreate(app);
        ota.connectToDevice(app, pad.device());
        assertTrue(StandInPad.await(() -> seen.size() == 2 && "3316".equals(ota.getVersion()), 5000));
        assertEquals(Arrays.asList(BluetoothBLeService.ACTION_GATT_CONNECTED, "ACTION_HAS_ADD_NOTIFI"), seen);
        assertTrue(ota.isBleReady());
    }

    @Test
    public void padKeyMapIsReadChangedAndReadBack() {
        StandInPad pad = connect("Gamesir-G5", "AA:BB:CC:00:00:03");
        ota().setKeyboardListener(events);
        ota().sendInitialSettings(true, 197);
        assertTrue(StandInPad.await(() -> events.maps.size() == 1, 5000));
        assertEquals(180, events.maps.get(0).size());

        ota().sendMouseMap((byte) 12, hexList(180, 7), 197);
        assertTrue(StandInPad.await(() -> events.completed && events.steps.contains(12), 8000));
        assertArrayEquals(bytes(180, 7), pad.keyMap(197));
        assertEquals(12, pad.sensitivity());

        ota().sendInitialSettings(false, 197);
        assertTrue(StandInPad.await(() -> events.maps.size() == 2, 8000));
        assertEquals(180, events.maps.get(1).size());
    }

    @Test
    public void vxKeyMapIsWrittenAndReadBack() {
        StandInPad pad = connect("Gamesir-VX", "AA:BB:CC:00:00:04");
        ota().setKeyboardListener(events);
        byte[] sensitivities = {3, 4, 5, 6, 7, 8};
        ota().sendVxKeyboard((byte) 1, sensitivities, hexList(42, 9));
        assertTrue(StandInPad.await(() -> Arrays.equals(bytes(42, 9), pad.keyMap(1)), 8000));
        assertTrue(events.finished.contains(true));
        assertArrayEquals(sensitivities, pad.sensitivities());

        // The read goes out in the X1 form (see sendMouseValue), which carries 120 entries.
        ota().sendVxMouseMap(true, (byte) 1, sensitivities);
        assertTrue(StandInPad.await(() -> events.maps.size() == 1, 8000));
        assertEquals(120, events.maps.get(0).size());
    }

    @Test
    public void modeAndSensitivityChange() {
        StandInPad pad = connect("Gamesir-Z2_01", "AA:BB:CC:00:00:05");
        ota().setKeyboardListener(events);
        ota().sendMouseMap((byte) 7, hexList(120, 2), 0);
        assertTrue(StandInPad.await(() -> events.finished.contains(true), 8000));
        assertEquals(7, pad.sensitivity());
        assertTrue(events.steps.contains(7));

        ota().sendVxMode(1);
        assertTrue(StandInPad.await(() -> events.modes.contains(1), 3000));
        assertEquals(1, pad.mode());
    }

    @Test
    public void keyPressReachesTheInputListener() {
        StandInPad pad = connect("Gamesir-G6", "AA:BB:CC:00:00:06");
        List<InputKeyState> states = new CopyOnWriteArrayList<>();
        ota().setInputKeyStateListener(states::add);
        pad.pressButton(0x01);
        assertTrue(StandInPad.await(() -> states.size() == 2, 3000));
        assertEquals(1, states.get(0).BTN_A);
        assertEquals(0, states.get(1).BTN_A);
    }

    @Test
    public void t6ZipIsHandedToDfuServiceAfterThePadRestartsForUpdate() throws Exception {
        StandInPad pad = connect("Gamesir-T6", "AA:BB:CC:00:00:07");
        File zip = zip("t6-firmware-1.21.zip");
        OTAUtils.setUpdateModeForModel("Gamesir-T6", 0);
        ota().startUpdate(app, zip.getPath(), "1.21", "Gamesir-T6", "1.20");
        List<Intent> dfu = new ArrayList<>();
        assertTrue(StandInPad.await(() -> {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (DfuService.class.getName().equals(started.getComponent().getClassName())) {
                    dfu.add(started);
                }
            }
            return !dfu.isEmpty();
        }, 5000));
        assertEquals(zip.getPath(), dfu.get(0).getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEquals("Gamesir-DFU-T6", pad.name());
    }

    @Test
    public void updateWithAMissingFileReportsError3() {
        List<Integer> errors = new ArrayList<>();
        OTAUtils.setUpdateModeForModel("Gamesir-T6", 0);
        OTAUtils.getInstance().setProgressListener(new ProgressListener() {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onStep(int state) {
            }

            @Override
            public void onError(int code) {
                errors.add(code);
            }
        });
        OTAUtils.getInstance().startUpdate(app, app.getFilesDir() + "/missing.zip", "1.21", "Gamesir-T6", "1.20");
        assertEquals(Arrays.asList(3), errors);
    }

    // ---- helpers ----

    /** The instance the screens use; the pad's install starts the BLE layer afresh. */
    private OTAUtils ota() {
        return OTAUtils.getInstance();
    }

    private StandInPad connect(String name, String address) {
        StandInPad pad = StandInPad.install(name, address);
        ota().onCreate(app);
        ota().connectToDevice(app, pad.device());
        assertTrue(StandInPad.await(() -> ota().isBleReady() && ota().getVersion() != null, 5000));
        return pad;
    }

    private static List<String> hexList(int size, int seed) {
        List<String> list = new ArrayList<>();
        for (byte b : bytes(size, seed)) {
            list.add(String.format("%02x", b & 0xff));
        }
        return list;
    }

    private static byte[] bytes(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (seed + i % 50);
        }
        return b;
    }

    private File zip(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("app.bin"));
            out.write(new byte[64]);
            out.closeEntry();
        }
        return file;
    }

    /** What OTAUtils reports to a key-mapping screen. */
    static class Events implements OTACallback {
        final List<List<String>> maps = new CopyOnWriteArrayList<>();
        final List<Boolean> finished = new CopyOnWriteArrayList<>();
        final List<Integer> steps = new CopyOnWriteArrayList<>();
        final List<Integer> modes = new CopyOnWriteArrayList<>();
        volatile boolean completed;

        @Override public void onProgress(int length) { }
        @Override public void onData(int length, int[] data) { }
        @Override public void onInfo(String keyCode, String label) { }
        @Override public void onListReceived(HashMap<Integer, List<String>> map) { }
        @Override public void onError(int type, String error, int length) { }
        @Override public void onResult(List<String> rs, boolean isCurrent) { maps.add(new ArrayList<>(rs)); }
        @Override public void onFinish(boolean success) { finished.add(success); }
        @Override public void onComplete() { completed = true; }
        @Override public void onCancel() { }
        @Override public void onStep(int step) { steps.add(step); }
        @Override public void onState(int state) { }
        @Override public void onMode(int mode) { modes.add(mode); }
    }
}
