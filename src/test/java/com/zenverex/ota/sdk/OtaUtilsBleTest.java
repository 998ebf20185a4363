/*
 * Robolectric tests that drive the OTAUtils singleton through scanning, connecting, key-map reads
 * and writes, mode and sensitivity changes, key input, the hand-off to DfuService and checks of a
 * picked firmware file, each against a StandInPad installed for that test. Most tests go through
 * connect, which installs the pad, calls onCreate and then connectToDevice, and waits until the
 * link is ready and a version has been read before sending any command. Callbacks arrive off the
 * test thread, so results go into CopyOnWriteArrayList fields or the Events recorder and are
 * polled with StandInPad.await. Listeners are set on the shared singleton, so each test sets the
 * listener it needs before starting its job.
 */
package com.zenverex.ota.sdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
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
import java.nio.file.Files;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device jobs as the screens run them through OTAUtils, against the stand-in pad. */
@RunWith(RobolectricTestRunner.class)
public class OtaUtilsBleTest {
    /**
     * The Robolectric application is the context for every OTAUtils call and supplies the files
     * folder the zip helpers write into.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so every test starts with empty
     * Events lists.
     */
    private final Events events = new Events();

    @Test
    public void scanFindsTheAdvertisingPad() {
        StandInPad.install("Gamesir-X1_5A21", "AA:BB:CC:00:00:01");
        List<String> names = new CopyOnWriteArrayList<>();
        // The callback can fire several times with device lists, so names accumulate and the await
        // below polls for the wanted name instead of checking a single call.
        OTAUtils.getInstance().startScan(app, devices -> {
            for (FoundDevice device : devices) {
                names.add(device.getDevice().getName());
            }
        }, "");
        // await returns whether the condition held within the given limit, which is why its result
        // is asserted.
        assertTrue(StandInPad.await(() -> names.contains("Gamesir-X1_5A21"), 3000));
        // The scan is stopped so it does not keep running after this test ends.
        OTAUtils.getInstance().stopScan();
    }

    @Test
    public void connectReachesReadyAndReadsTheFirmwareVersion() {
        StandInPad pad = StandInPad.install("Gamesir-X1_5A21", "AA:BB:CC:00:00:02");
        List<String> seen = new CopyOnWriteArrayList<>();
        // Both actions go through one receiver, so the seen list records the order in which
        // OTAUtils broadcasts them.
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
        // The wait needs both broadcasts and the version the pad reports, since either can arrive
        // last.
        assertTrue(StandInPad.await(() -> seen.size() == 2 && "3316".equals(ota.getVersion()), 5000));
        // The connected broadcast must come before the one sent once notifications are added.
        assertEquals(Arrays.asList(BluetoothBLeService.ACTION_GATT_CONNECTED, "ACTION_HAS_ADD_NOTIFI"), seen);
        assertTrue(ota.isBleReady());

        // a device whose name the system does not know yet
        ota.connectToDevice(app, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:00:12"));
    }

    @Test
    public void theVxModeCheckAsksTheAdapterForItsMouse() {
        StandInPad pad = connect("Gamesir-VX", "AA:BB:CC:00:00:13");
        // The mouse name is not returned directly; Events.onError records the error text into
        // mice, and that is where the check below looks for it.
        pad.setMouse("G7Mouse", 500);
        ota().setKeyboardListener(events);
        ota().checkVxMode();
        assertTrue(StandInPad.await(() -> events.mice.contains("G7Mouse"), 5000));
    }

    @Test
    public void bytesToLongReadsAllEightBytesOnEveryCall() {
        // bytesToLong reads all eight bytes as a big-endian value: only the last two are set, so
        // the result is 0x01 << 8 | 0x02 = 0x0102, or 258.
        byte[] value = {0, 0, 0, 0, 0, 0, 1, 2};
        assertEquals(0x0102L, OTAUtils.bytesToLong(value));
        // The second call with the same array must give the same value, so no state may be carried
        // from one call to the next.
        assertEquals(0x0102L, OTAUtils.bytesToLong(value));
    }

    @Test
    public void padKeyMapIsReadChangedAndReadBack() {
        StandInPad pad = connect("Gamesir-G5", "AA:BB:CC:00:00:03");
        ota().setKeyboardListener(events);
        // The first argument true starts a read, which reaches the listener as one onResult list;
        // the test expects 180 entries.
        ota().sendInitialSettings(true, 197);
        assertTrue(StandInPad.await(() -> events.maps.size() == 1, 5000));
        assertEquals(180, events.maps.get(0).size());

        // The hex list holds 180 two-digit lowercase strings built from bytes 7 to 56 repeated; 12
        // is the sensitivity that must reach both the pad and onStep.
        ota().sendMouseMap((byte) 12, hexList(180, 7), 197);
        // This job signals its end through onComplete, and the steps must include 12, the value
        // passed as the first argument.
        assertTrue(StandInPad.await(() -> events.completed && events.steps.contains(12), 8000));
        // The pad stores the written map under the same number that was passed as the last
        // argument.
        assertArrayEquals(bytes(180, 7), pad.keyMap(197));
        assertEquals(12, pad.sensitivity());

        // With false the map is read again, giving a second onResult list of the same size.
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
        // The test waits on the pad's stored map itself; the onFinish(true) check below runs once
        // that has landed.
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
        // On this device the write is awaited through onFinish(true) rather than onComplete as in
        // the G5 case, and the first argument again shows up as a step.
        ota().sendMouseMap((byte) 7, hexList(120, 2), 0);
        assertTrue(StandInPad.await(() -> events.finished.contains(true), 8000));
        assertEquals(7, pad.sensitivity());
        assertTrue(events.steps.contains(7));

        // sendVxMode reports back through onMode, and the pad must hold the same mode afterwards.
        ota().sendVxMode(1);
        assertTrue(StandInPad.await(() -> events.modes.contains(1), 3000));
        assertEquals(1, pad.mode());
    }

    @Test
    public void keyPressReachesTheInputListener() {
        StandInPad pad = connect("Gamesir-G6", "AA:BB:CC:00:00:06");
        List<InputKeyState> states = new CopyOnWriteArrayList<>();
        ota().setInputKeyStateListener(states::add);
        // One press produces two states, the press with BTN_A at 1 and then the release with BTN_A
        // at 0, in that order.
        pad.pressButton(0x01);
        assertTrue(StandInPad.await(() -> states.size() == 2, 3000));
        assertEquals(1, states.get(0).BTN_A);
        assertEquals(0, states.get(1).BTN_A);
    }

    @Test
    public void t6ZipIsHandedToDfuServiceAfterThePadRestartsForUpdate() throws Exception {
        StandInPad pad = connect("Gamesir-T6", "AA:BB:CC:00:00:07");
        File zip = zip("t6-firmware-1.21.zip");
        // The update mode for the model is set before startUpdate, since startUpdate chooses its
        // path from it.
        OTAUtils.setUpdateModeForModel("Gamesir-T6", 0);
        ota().startUpdate(app, zip.getPath(), "1.21", "Gamesir-T6", "1.20");
        List<Intent> dfu = new ArrayList<>();
        assertTrue(StandInPad.await(() -> {
            // getNextStartedService removes each started intent from Robolectric's queue, so every
            // poll drains the queue and keeps only DfuService intents in dfu across polls.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (DfuService.class.getName().equals(started.getComponent().getClassName())) {
                    dfu.add(started);
                }
            }
            return !dfu.isEmpty();
        }, 5000));
        // The zip path must reach DfuService unchanged as its file extra.
        assertEquals(zip.getPath(), dfu.get(0).getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // The pad's new name shows that it restarted into update mode before the hand-off.
        assertEquals("Gamesir-DFU-T6", pad.name());
    }

    @Test
    public void aPickedFirmwareZipThatIsBrokenOrReachesOutsideItsFolderLeavesNoFileAndNoVersion() throws Exception {
        // Three bad files are checked in turn: one that is not a zip, one whose entry climbs out
        // of the target folder, and one whose compressed data cannot be inflated.
        connect("Gamesir-X1_5A21", "AA:BB:CC:00:00:14");
        File dir = new File(app.getFilesDir(), "picked");
        File notAZip = new File(app.getFilesDir(), "notes.zip");
        Files.write(notAZip.toPath(), "not a zip".getBytes("UTF-8"));
        assertEquals(Arrays.asList((String) null), fileVersions(notAZip, dir));

        File escaping = zip("escaping.zip", "../escaped.bin", new byte[64]);
        assertEquals(Arrays.asList((String) null), fileVersions(escaping, dir));
        // The escaping entry must not be written beside the target folder.
        assertFalse(new File(app.getFilesDir(), "escaped.bin").exists());

        File damaged = zip("damaged.zip", "Gamesir-X1_fw.bin", new byte[4096]);
        try (RandomAccessFile file = new RandomAccessFile(damaged, "rw")) {
            file.seek(26);   // the local header's name and extra lengths, then its data
            // readShort is big-endian while zip header fields are little-endian, hence
            // reverseBytes; the first read takes the name length at 26 and advances to the extra
            // length at 28, and the data starts at 30 plus both lengths.
            file.seek(30 + Short.reverseBytes(file.readShort()) + Short.reverseBytes(file.readShort()));
            file.write(0xff);   // block type 3, which does not exist
        }
        assertEquals(Arrays.asList((String) null), fileVersions(damaged, dir));
        // dir.list() would be null if the folder were missing, so this also requires the folder to
        // exist and to be empty after all three failures.
        assertEquals(0, dir.list().length);
    }

    /** What the device tab is told of a firmware file the user picks. */
    private List<String> fileVersions(File zip, File dir) {
        // Each call registers a fresh firmware listener on the singleton, so versions hold only
        // what this check reports.
        List<String> versions = new CopyOnWriteArrayList<>();
        ota().setFirmwareListener(new DeviceScanner() {
            @Override public void onFileVersion(String version) { versions.add(version); }
            @Override public void onVersion(String version) { }
            @Override public void onOtaState(int step) { }
            @Override public void onImageInfo(OTAUtils.ImageInfo imageInfo) { }
        });
        ota().checkFirmwareFile(zip.getPath(), dir.getPath(), "Gamesir-X1");
        // The wait ends at the first report; callers then compare the whole list, so exactly one
        // null version must arrive.
        assertTrue(StandInPad.await(() -> !versions.isEmpty(), 5000));
        return versions;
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
        // No await is used, so error 3 must be delivered on the calling thread before startUpdate
        // returns.
        assertEquals(Arrays.asList(3), errors);
    }

    // ---- helpers ----

    /** The instance the screens use; the pad's install starts the BLE layer afresh. */
    private OTAUtils ota() {
        return OTAUtils.getInstance();
    }

    private StandInPad connect(String name, String address) {
        // The order is fixed: install the pad, then onCreate, then connect, then wait until the
        // link is ready and a version is known.
        StandInPad pad = StandInPad.install(name, address);
        ota().onCreate(app);
        ota().connectToDevice(app, pad.device());
        assertTrue(StandInPad.await(() -> ota().isBleReady() && ota().getVersion() != null, 5000));
        return pad;
    }

    private static List<String> hexList(int size, int seed) {
        List<String> list = new ArrayList<>();
        for (byte b : bytes(size, seed)) {
            // Masking with 0xff keeps bytes above 127 from printing as negative numbers.
            list.add(String.format("%02x", b & 0xff));
        }
        return list;
    }

    private static byte[] bytes(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            // % binds tighter than +, so each value is seed + (i % 50): for seed 7 it runs 7, 8,
            // …, 56 and then starts again at 7.
            b[i] = (byte) (seed + i % 50);
        }
        return b;
    }

    private File zip(String name) throws Exception {
        // The default entry holds 64 zero bytes.
        return zip(name, "app.bin", new byte[64]);
    }

    private File zip(String name, String entry, byte[] content) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // try-with-resources closes the stream, which writes the zip's central directory before
        // the file is used.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content);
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
        final List<String> mice = new CopyOnWriteArrayList<>();
        /**
         * volatile because onComplete sets it on a callback thread while await reads it on the
         * test thread.
         */
        volatile boolean completed;

        @Override public void onProgress(int length) { }
        @Override public void onData(int length, int[] data) { }
        @Override public void onInfo(String keyCode, String label) { }
        @Override public void onListReceived(HashMap<Integer, List<String>> map) { }
        @Override public void onError(int type, String error, int length) { mice.add(error); }
        /**
         * A copy is stored, so the recorded entries do not change if OTAUtils later alters the
         * list it passed.
         */
        @Override public void onResult(List<String> rs, boolean isCurrent) { maps.add(new ArrayList<>(rs)); }
        @Override public void onFinish(boolean success) { finished.add(success); }
        @Override public void onComplete() { completed = true; }
        @Override public void onCancel() { }
        @Override public void onStep(int step) { steps.add(step); }
        @Override public void onState(int state) { }
        @Override public void onMode(int mode) { modes.add(mode); }
    }
}
