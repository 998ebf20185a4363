/*
 * Checks what the start screen does at launch and when the user leaves. This covers the two tab
 * labels, the case of no Bluetooth adapter, the app-update offer built from files in stub.apkDir,
 * and the two-press back exit. serverApk writes an apk and its update.properties before start
 * launches the activity. The update tests then read the dialog, the started DownloadService and
 * the install intent. The back test puts in a SecurityManager so that the app's exit call throws
 * instead of ending the test JVM.
 */
package com.zenverex.ota.sample;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zenverex.ota.DownloadService;
import com.zenverex.ota.R;
import com.zenverex.ota.activitys.PersonalCenterActivity;
import com.zenverex.ota.broadsetting.BroadSettingFragment;
import com.zenverex.ota.stubs.pad.StandInPad;
import com.zenverex.ota.stubs.server.StubServerRule;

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
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: StartActivity launched as the app starts, with the stand-in server and a stand-in pad. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<StartActivity> controller;

    @Before
    public void padOn() {
        // Every test gets the same pad, installed before any activity is built.
        StandInPad.install("Gamesir-G5", "AA:BB:CC:00:20:01");
    }

    @After
    public void close() {
        // A null controller means start was never called, and an activity already destroyed is
        // left alone.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private StartActivity start() throws Exception {
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        // A condition that holds at once is used here as a settling point after launch, before the
        // caller reads dialogs or toasts.
        StubServerRule.await(() -> true);
        return controller.get();
    }

    private void serverApk(String name, String properties) throws Exception {
        // The apk body is plain text; the tests show the version is compared by file name, as
        // app-1.1.apk is offered while app-1.0.apk is not, and update.properties supplies force
        // and message.
        Files.write(new File(stub.apkDir, name).toPath(), ("apk " + name).getBytes("UTF-8"));
        Files.write(new File(stub.apkDir, "update.properties").toPath(), properties.getBytes("UTF-8"));
    }

    private static String label(FragmentTabHost tabs, String tag) {
        // The first shadowOf gives the TabHost's shadow, which finds the spec by tag; the second
        // gives the spec's shadow, whose indicator view holds the label text.
        View indicator = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorAsView();
        return ((TextView) indicator.findViewById(R.id.textview)).getText().toString();
    }

    @Test
    public void startShowsBothTabsWithKeyMappingSelected() throws Exception {
        StartActivity start = start();
        FragmentTabHost tabs = start.findViewById(android.R.id.tabhost);
        // Robolectric's TabHost keeps the indicators with the tab specs instead of a TabWidget.
        assertEquals(app.getString(R.string.My_key), label(tabs, "我的键位"));
        assertEquals(app.getString(R.string.device_management), label(tabs, "设备管理"));
        assertEquals(StartActivity.TAB_KEYBOARD, tabs.getCurrentTab());
        assertTrue(start.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag()) instanceof BroadSettingFragment);
    }

    @Test
    public void withoutBluetoothAdapterTheScreenClosesWithItsMessage() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create runs: with the adapter reported as unsupported, the activity must already be
        // finishing there and show the toast.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
        assertTrue(start.isFinishing());
        assertEquals(app.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerApkIsOfferedDownloadedCheckedAndInstalled() throws Exception {
        serverApk("app-1.1.apk", "force=0\nmessage=Faster key mapping\n");
        start();
        AlertDialog dialog = StubServerRule.await(ShadowAlertDialog::getLatestAlertDialog);
        // The dialog text is the message line from update.properties, and force=0 keeps the
        // negative button visible.
        assertEquals("Faster key mapping", shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubServerRule.await(() -> true);
        // Robolectric only records the start, so the service is built by hand to run its download.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(DownloadService.class).create();   // the system brings the service up
        Intent install = StubServerRule.await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent points at the apk inside a folder named after the version, 1.1, and
        // the success toast follows.
        assertTrue(install.getData().getPath().endsWith("/1.1/app-1.1.apk"));
        assertEquals(app.getString(R.string.download_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forcedUpdateHasNoNoButton() throws Exception {
        serverApk("app-2.0.apk", "force=1\nmessage=Required\n");
        start();
        AlertDialog dialog = StubServerRule.await(ShadowAlertDialog::getLatestAlertDialog);
        // force=1 hides the negative button, so the offer cannot be declined.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void sameVersionGetsNoDialogAndPersonalCenterSaysLatest() throws Exception {
        serverApk("app-1.0.apk", "force=0\nmessage=Same\n");
        start();
        // The sleep gives the launch check time to answer before asserting that no dialog was
        // built for the same version.
        Thread.sleep(300);
        StubServerRule.await(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A manual check from PersonalCenterActivity answers with the latest-version toast.
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        center.findViewById(R.id.tv_checkUpApk).performClick();
        String latest = app.getString(R.string.Currently_the_latest_version);
        StubServerRule.await(() -> latest.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aScreenLeftBeforeTheUpdateReplyShowsNoDialogAndADownloadEndNeedsNoProgressShown() throws Exception {
        StartActivity start = start();
        Thread.sleep(300);   // its own check at start finds nothing newer
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        // The download-finished broadcast is sent synchronously with no download under way, and
        // the success toast must still show.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("android.intent.action.download.finish"));
        assertEquals(app.getString(R.string.download_successful), ShadowToast.getTextOfLatestToast());

        serverApk("app-1.1.apk", "force=0\nmessage=Later\n");
        // Both checks start and then each screen finishes before any reply; after the wait, no
        // alert dialog exists, even though app-1.1.apk is newer.
        start.checkUpdate(true);
        start.finish();
        center.findViewById(R.id.tv_checkUpApk).performClick();
        center.finish();
        Thread.sleep(300);
        StubServerRule.await(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backShowsTheExitHintThenASecondPressCloses() throws Exception {
        StartActivity start = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed: it returns true, shows the hint and leaves the activity
        // running.
        assertTrue(start.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(app.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(start.isFinishing());

        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so restoring the earlier manager is permitted; only
        // checkExit throws, carrying the status.
        System.setSecurityManager(new SecurityManager() {   // the app ends its process: keep the test JVM
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The second press is expected to reach an exit with status 0, caught here as the
            // SecurityException; finally restores the earlier manager whatever happens.
            start.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(start.isFinishing());
    }
}
