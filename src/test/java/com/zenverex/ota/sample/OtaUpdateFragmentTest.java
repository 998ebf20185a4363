/*
 * Exercises the device tab of StartActivity against firmware files that StubServerRule serves and
 * a pad that StandInPad installs. It covers connecting and disconnecting, Bluetooth off, version
 * comparison, server and local-file updates, a checksum mismatch, calibration, the gamepad test
 * screen and the back key. Each test writes any firmware files first. Then open installs the pad,
 * launches the activity, switches to the device tab and keeps its root view, and connect taps a
 * model's row and waits for the detail view. Later steps read the fragment's text views and the
 * services and activities Robolectric records, and close drives the activity to destroyed.
 */
package com.zenverex.ota.sample;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenverex.ota.FileActivity;
import com.zenverex.ota.G6GamepadTestActivity;
import com.zenverex.ota.R;
import com.zenverex.ota.sdk.DfuService;
import com.zenverex.ota.stubs.pad.StandInPad;
import com.zenverex.ota.stubs.server.StubServerRule;
import com.zenverex.ota.util.ClickUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import no.nordicsemi.android.dfu.DfuBaseService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device tab (tab 1 of the start screen) with the stand-in server and a stand-in pad. */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateFragmentTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Used for string lookups and for reading the services recorded as started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInPad pad;
    private ActivityController<StartActivity> controller;
    private StartActivity start;
    private View root;

    @Before
    public void freshProcess() throws Exception {
        // A new app process has no earlier click (ClickUtils keeps the time of the last one).
        Field last = ClickUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // setAccessible permits writing the private field, and null works as the target only
        // because the field is static; the negative time puts the last click long before the first
        // tap of any test.
        last.setLong(null, -1000L);
    }

    /** The app leaves: the fragment unregisters its receivers (LocalBroadcastManager outlives a test). */
    @After
    public void close() {
        // A test that ends before open leaves controller null, so there is nothing to close.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** The pad is switched on, then the app starts and the user opens tab 1. */
    private void open(String padName) {
        // Installing first means the pad already exists when the activity's setup runs; every test
        // uses the same address.
        pad = StandInPad.install(padName, "AA:BB:CC:00:10:01");
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        start = controller.get();
        // Robolectric's TabHost calls the change listener again for the tab already shown, where
        // StartActivity's listener selects it again; a real TabHost stops there.
        ((FragmentTabHost) start.findViewById(android.R.id.tabhost)).setOnTabChangedListener(null);
        // The tab is chosen by hand because the listener was cleared; idling the main looper lets
        // that tab's fragment transaction finish, or findFragmentByTag could return null and
        // getView would throw.
        start.selectTab(StartActivity.TAB_DEVICE);
        shadowOf(Looper.getMainLooper()).idle();
        root = start.getSupportFragmentManager().findFragmentByTag("设备管理").getView();
    }

    /**
     * Taps the pad model's row and waits until the detail view shows the pad's version and the
     * pad's footer row, which appears once its notifications are on (before that an update tap
     * only asks the user to wait).
     */
    private void connect(int rowId, String version) {
        root.findViewById(rowId).performClick();
        // Both conditions must hold within 5000 ms, because the version text can show before the
        // notifications that reveal the footer row.
        assertTrue(StandInPad.await(() -> text(R.id.tv_current_dfu_version).contains(version)
                && root.findViewById(R.id.rl_calibration_rocker).getVisibility() == View.VISIBLE, 5000));
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void serverFirmware(String path, String content) throws Exception {
        // Paths are relative to stub.firmwareDir, with the model folder first and an optional beta
        // folder under it; parent folders are made as needed and an existing file is overwritten.
        File file = new File(stub.firmwareDir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    private boolean awaitText(int id, int stringId, String suffix) {
        // The whole text must match, resource string plus suffix, so a can_update wait for "1.06"
        // waits for exactly that label followed by 1.06.
        return StandInPad.await(() -> text(id).equals(app.getString(stringId) + suffix), 5000);
    }

    private void back() {
        // Calls onKeyDown directly instead of dispatching through the window, so only the
        // activity's own key handling is exercised.
        start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The next service started for Nordic's DFU (other services, as BluetoothBLeService, are passed over). */
    private Intent nextDfuStart() {
        // Each getNextStartedService call removes an intent from Robolectric's record, so the
        // services passed over here are gone for later reads; an empty record ends the loop with
        // null.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(DfuService.class.getName())) {
                return started;
            }
        }
        return null;
    }

    /** "More": the dialog that lists the server's versions. */
    private ListView more() {
        root.findViewById(R.id.tv_more).performClick();
        // The list is found in the latest dialog, so it must be the one this tap just opened.
        return ShadowDialog.getLatestDialog().findViewById(R.id.listview_firmware);
    }

    private String awaitDfuZip() {
        // A one-slot array carries the intent out of the lambda, which can only capture
        // effectively final locals; the file path extra names the zip handed to the update.
        Intent[] dfu = new Intent[1];
        assertTrue(StandInPad.await(() -> (dfu[0] = nextDfuStart()) != null, 10000));
        return dfu[0].getStringExtra(DfuBaseService.EXTRA_FILE_PATH);
    }

    @Test
    public void connectShowsThePadAndDisconnectReturnsToTheList() {
        open("Gamesir-G6");
        connect(R.id.rl_g6_connect, "1.05");
        assertEquals("Gamesir-G6", text(R.id.tv_connected_gamesir_name));
        assertEquals(View.GONE, root.findViewById(R.id.rl_g5_connect).getVisibility());

        root.findViewById(R.id.tv_gamesir_disconnect).performClick();
        assertTrue(StandInPad.await(() -> root.findViewById(R.id.rl_g6_connect).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, root.findViewById(R.id.ll_dfu_version).getVisibility());
    }

    @Test
    public void withBluetoothOffConnectAsksToTurnItOn() {
        open("Gamesir-G6");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        root.findViewById(R.id.rl_g6_connect).performClick();
        Intent request = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void firmwareCheckComparesTheServerListWithThePad() throws Exception {
        // The pad reports 1.05 and the server holds 1.04, 1.06 and a beta 1.07; without beta, only
        // 1.06 is newer, so it is the one offered.
        serverFirmware("Gamesir-G6/1.04.zip", "old");
        serverFirmware("Gamesir-G6/1.06.zip", "new");
        serverFirmware("Gamesir-G6/beta/1.07.zip", "beta");
        open("Gamesir-G6");
        connect(R.id.rl_g6_connect, "1.05");
        assertTrue(awaitText(R.id.tv_new_dfu_version, R.string.can_update, "1.06"));

        // The beta box asks first, then checks again with the beta versions.
        root.findViewById(R.id.cb_isbeta).performClick();
        // Accepting the prompt is what triggers the second check, which now offers 1.07 from the
        // beta folder.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(awaitText(R.id.tv_new_dfu_version, R.string.can_update, "1.07"));

        // "More" lists the server's versions; an older one becomes a downgrade.
        ListView list = more();
        // All three versions are listed; the row at position 2 is 1.04, below the pad's 1.05, so
        // choosing it turns the label into the downgrade text.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        assertEquals(app.getString(R.string.reduce_the_version) + "1.04", text(R.id.tv_new_dfu_version));
    }

    @Test
    public void updateFromTheServerDownloadsChecksAndStartsTheUpdate() throws Exception {
        serverFirmware("Gamesir-G6/1.06.zip", "firmware 1.06");
        open("Gamesir-G6");
        connect(R.id.rl_g6_connect, "1.05");
        assertTrue(awaitText(R.id.tv_new_dfu_version, R.string.can_update, "1.06"));

        root.findViewById(R.id.tv_up_dfu).performClick();
        // The download is expected under the app's files directory, named after the version, and
        // the update must start with that exact path.
        File zip = new File(app.getFilesDir(), "gamesirUpFile/1.06.zip");
        assertEquals(zip.getAbsolutePath(), awaitDfuZip());
        assertTrue(zip.exists());
        assertTrue(root.findViewById(R.id.tv_up_dfu).isShown());   // the progress stays on screen

        // While updating the back key is refused.
        back();
        // The toast and the still-visible connection row show the back press changed nothing while
        // updating.
        assertEquals(app.getString(R.string.not_close_window), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, root.findViewById(R.id.rl_gameir_connect_state).getVisibility());
    }

    @Test
    public void aDownloadWithAWrongMd5IsRefused() throws Exception {
        serverFirmware("Gamesir-G6/1.06.zip", "firmware 1.06");
        open("Gamesir-G6");
        connect(R.id.rl_g6_connect, "1.05");
        assertTrue(awaitText(R.id.tv_new_dfu_version, R.string.can_update, "1.06"));
        // Rewriting the file after the listing was read changes its content but not what the
        // listing reported, so the download no longer matches its checksum.
        serverFirmware("Gamesir-G6/1.06.zip", "changed after the list was sent");

        root.findViewById(R.id.tv_up_dfu).performClick();
        // On the mismatch the toast shows, the downloaded file is removed and no DFU start appears
        // in the record.
        assertTrue(StandInPad.await(() -> app.getString(R.string.check_failure).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(new File(app.getFilesDir(), "gamesirUpFile/1.06.zip").exists());
        assertNull(nextDfuStart());
    }

    @Test
    public void updateFromALocalFileChosenInFileActivity() throws Exception {
        // Two files go into Downloads; the list must show one row, so notes.txt is left out and
        // only the zip is offered.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File zip = new File(downloads, "g6-firmware-1.06.zip");
        Files.write(zip.toPath(), new byte[]{1, 2, 3});
        Files.write(new File(downloads, "notes.txt").toPath(), new byte[]{1});
        open("Gamesir-G6");
        connect(R.id.rl_g6_connect, "1.05");

        root.findViewById(R.id.tv_local_file).performClick();
        Intent pick = shadowOf(start).getNextStartedActivityForResult().intent;
        // FileActivity is built from the intent the device tab started, so it gets the same extras
        // the app sends.
        FileActivity files = Robolectric.buildActivity(FileActivity.class, pick).setup().get();
        ListView list = files.findViewById(R.id.lv_files);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent chosen = shadowOf(files).getResultIntent();
        assertEquals(zip.getAbsolutePath(), chosen.getStringExtra(FileActivity.FILENAME));

        // receiveResult hands the chosen path back to StartActivity as if FileActivity had
        // finished with RESULT_OK; the label then shows 1.06, which only the file name carries.
        shadowOf(start).receiveResult(pick, android.app.Activity.RESULT_OK, chosen);
        assertTrue(awaitText(R.id.tv_new_dfu_version, R.string.can_update, "1.06"));
        root.findViewById(R.id.tv_up_dfu).performClick();
        assertEquals(zip.getAbsolutePath(), awaitDfuZip());
    }

    @Test
    public void aG5PickNewerAfterTheDashIsOfferedAndCalibrationEndsWithTheResult() throws Exception {
        // The pad reports 3.10 and the server file is 1.08-3.12; the parts after the dash compare
        // 3.12 against 3.10, so it is offered as an update.
        serverFirmware("Gamesir-G5/1.08-3.12.zip", "g5");
        open("Gamesir-G5");
        connect(R.id.rl_g5_connect, "3.10");
        assertTrue(awaitText(R.id.tv_new_dfu_version, R.string.can_update, "1.08-3.12"));

        // "More": a version that differs from the pad's (1.08-3.10) only after the dash.
        ListView list = more();
        // Choosing it from More keeps the update label instead of the downgrade text and leaves
        // the update button enabled.
        list.performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.can_update) + "1.08-3.12", text(R.id.tv_new_dfu_version));
        assertTrue(root.findViewById(R.id.tv_up_dfu).isEnabled());

        root.findViewById(R.id.tv_calibration_rocker).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Calibration answers through the pad, so the result icon gets 12000 ms, the longest wait
        // in these tests.
        assertTrue(StandInPad.await(() -> dialog.findViewById(R.id.iv_calibrate_result).getVisibility() == View.VISIBLE, 12000));

        dialog.findViewById(R.id.tv_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void gamepadTestShowsAButtonPressedOnThePad() {
        open("Gamesir-G6");
        connect(R.id.rl_g6_connect, "1.05");

        root.findViewById(R.id.tv_test_gamepad).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(G6GamepadTestActivity.class.getName(), intent.getComponent().getClassName());
        G6GamepadTestActivity test = Robolectric.buildActivity(G6GamepadTestActivity.class, intent).setup().get();
        assertEquals(test.getString(R.string.gamepad_test_title, "G6"), ((TextView) test.findViewById(R.id.tv_gamepad_test_title)).getText().toString());
        TextView keys = test.findViewById(R.id.tv_gamepad_test_keys);
        // A one-slot flag records that the text once started with A and the dot; |= keeps it true
        // when later updates replace the text.
        boolean[] shownA = new boolean[1];
        keys.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shownA[0] |= s.toString().startsWith("A \u25cf");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The press goes through the installed pad, not the view, so the text can only change by
        // way of the connection.
        pad.pressButton(0x01);
        assertTrue(StandInPad.await(() -> shownA[0], 5000));
    }

    @Test
    public void backReturnsFromTheDetailViewToTheList() {
        open("Gamesir-G6");
        connect(R.id.rl_g6_connect, "1.05");

        // From the detail view, back brings the model rows back while the search row stays gone.
        back();
        assertTrue(StandInPad.await(() -> root.findViewById(R.id.rl_g6_connect).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, root.findViewById(R.id.tv_search_gamesir).getVisibility());
    }
}
