/*
 * Runs the firmware-update screen for a Bluetooth controller. The ProgressListener turns state,
 * progress and error callbacks from the OTA SDK into view changes and updates to the fragment's
 * fields. The BroadcastReceiver reacts to new ACL connections: it fetches the HID-connected device
 * list and picks one device to pass to OTAUtils.connectToDevice. Both paths read and write the
 * same fields (gamesirState, onUpState, dfuUpState, autoConnect, deviceAddress and the version strings),
 * so the branch a callback takes depends on what the other path set earlier. Listener work is
 * posted to the UI thread, while receiver work runs on a Timer thread two seconds after the
 * broadcast.
 */
package com.zenverex.ota.sample;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zenverex.ota.R;
import com.zenverex.ota.Views.UpProgressView;
import com.zenverex.ota.util.UmengUtils;
import com.zenverex.ota.util.VersionComparer;
import com.zenverex.ota.entity.GameSirersionsState;
import com.zenverex.ota.sdk.BleScanner;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.sdk.ProgressListener;
import com.zenverex.ota.sdk.Logger;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import android.app.Dialog;
import android.util.Log;
import com.zenverex.ota.sdk.FoundDevice;
import com.zenverex.ota.sdk.ScanCallback;
import com.zenverex.ota.util.ToastUtils;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.Views.LoadingDialog;
import com.zenverex.ota.sdk.DeviceScanner;
import com.zenverex.ota.util.DeviceUtils;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import com.zenverex.ota.G5GamepadTestActivity;
import com.zenverex.ota.G6GamepadTestActivity;
import com.zenverex.ota.GamesirT6TestActivity;
import com.zenverex.ota.activitys.PersonalCenterActivity;
import java.util.List;
import android.provider.Settings;
import com.zenverex.ota.util.FileUtils;
import com.zenverex.ota.util.Md5Utils;
import java.io.File;
import java.io.IOException;
import android.app.Activity;
import android.widget.BaseAdapter;
import com.zenverex.ota.FileActivity;
import com.zenverex.ota.util.ClickUtils;
import com.zenverex.ota.util.DialogUtil;
import com.zenverex.ota.sdk.ConnectedDevicesCallback;
import com.zenverex.ota.sdk.InputKeyListener;
import com.zenverex.ota.entity.InputKeyState;

/**
 * OTA 更新主页面 Fragment
 *
 * The view fields are only usable once the fragment's views have been bound, which happens after
 * onCreate. Every listener registered in onCreate therefore relies on firing only after that
 * point.
 *
 * Implements View.OnClickListener so initViews can register this fragment itself as the listener
 * on every tappable row, icon and text.
 *
 * A single onClick handles every registered view, so each new clickable view needs its id added to
 * the switch in onClick.
 */
public class OtaUpdateFragment extends Fragment implements View.OnClickListener {

    public static final int REQUEST_PICK_FILE = 2;
    /**
     * Static, so the value is shared by every instance of this fragment. It is cleared on a fresh
     * connection and on a disconnect error, and is the first argument to needsMcuUpdate when the
     * finished update is reported.
     *
     * Version read from the device, shared statically. Cleared on disconnect and after an MCU
     * result, so no update decision runs on a stale version.
     *
     * Static, so the last reported device version outlives this fragment instance and is shared by
     * every instance. It holds the trimmed form of the reported version.
     *
     * Static, so the value outlives any one fragment instance; it is sent to checkFirmwareUpdate,
     * and onResume skips that request while it is still null.
     *
     * Static, so it is shared by every instance of this fragment. While it is null the firmware
     * list dialog only shows a toast.
     *
     * Static, so every instance of this fragment shares it; the timeout task reads it on the Timer
     * thread to decide whether to disconnect.
     *
     * Static and cleared on every connect click; startUpgrade passes its current value to
     * OTAUtils.startUpdate.
     */
    // Gamesir扳手当前固件版本
    private static String gamesirVersion;
    public static final String TAG = "UpFragment";
    public static final int STATE_CHECKING = 2;
    public static final int MODE_MCU = 2;
    public static final String DOWNLOAD_DIR = Environment.DIRECTORY_DOWNLOADS;
    private UpProgressView progressView;
    private RelativeLayout contentLayout;
    private RelativeLayout bottomLayout;
    private TextView deviceNameText;
    private OTAUtils.ImageInfo otaCallback;
    private View stateIndicator;
    private boolean uping;
    /**
     * Passed to needsMcuUpdate and compared by exact string in the mode-3 completion branch to
     * decide whether handleG5UpdateComplete runs.
     */
    // 渠道
    private String appChannel;
    /**
     * Last state delivered to onStep. The delayed sync check and onProgress read it
     * to learn what the SDK reported most recently.
     *
     * In update mode 5, a value of 8 keeps an updating-state disconnect out of the failure
     * handling.
     */
    private int onUpState;
    private boolean connectToHidSuccess;
    private int finishState;
    private BleScanner bleScanner;
    private TextView stateText;
    /**
     * Address of the device chosen last; the receiver's reconnect branches accept only a device
     * whose address equals it.
     */
    // 设备地址
    private String deviceAddress;
    /**
     * Matched as a substring against HID device names in the receiver's third branch; while it is
     * null that branch matches no device.
     *
     * Inserted into the give-up hint text after a failed scan.
     *
     * Model tag taken from the device name in onResume; canExitPage clears it when it resets the
     * session.
     *
     * Set from the clicked view's id; the switch has no default, so a null view or an unlisted id
     * keeps the filter from the previous click.
     */
    // 连接gamesir的过滤器
    private String connectFilter;
    private ImageView statusIcon;

    /**
     * Reset to 0 when the receiver's second branch reconnects.
     */
    public int retryCount = 0; //重连次数

    private int position = 0;

    /**
     * Receives callbacks from the OTA SDK and posts every view and field change through
     * runOnUiThread.
     */
    ProgressListener upListener = new ProgressListener() {

        @Override
        public void onStep(final int state) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only states 6, 11 and 8 get special handling here; every state, handled or
                    // not, is still stored into onUpState at the end.
                    if (state == 6) {
                        // Modes 1 and 5 share one completion path and mode 3 has its own; any
                        // other mode only records the state.
                        if (OTAUtils.updateMode == 1 || OTAUtils.updateMode == 5) {
                            String deviceName = null;
                            if (connectedDevice != null) {
                                deviceName = connectedDevice.getName();
                            }
                            // upgradeWay picks which version string is reported: 0 uses
                            // defaultFirmware, anything else uses upFileVersion.
                            if (upgradeWay == 0) {
                                // The event is sent only when needsMcuUpdate returns false for the
                                // current and new versions.
                                if (!VersionComparer.needsMcuUpdate(gamesirVersion, defaultFirmware, appChannel)) {
                                    UmengUtils.sendUmengEvent(getContext(), "update",
                                            UmengUtils.getDeviceCode(deviceName), defaultFirmware);
                                }
                            } else if (!VersionComparer.needsMcuUpdate(gamesirVersion, upFileVersion, appChannel)) {
                                UmengUtils.sendUmengEvent(getContext(), "update",
                                        UmengUtils.getDeviceCode(deviceName), upFileVersion);
                            }

                            progressView.setText(getString(R.string.firmware_updata_complete_hint1));
                            dfuUpState = 4;

                            dfuUpState = 5;
                            hintLine1.setText(getString(R.string.firmware_updata_complete_hint2));

                            hintLine2.setText("");
                            // Setting 11 arms the receiver's first branch, so a later ACL
                            // broadcast from the same address reconnects the device.
                            gamesirState = 11;
                            finishState = 1;

                            checkButton.setEnabled(true);
                        } else if (OTAUtils.updateMode == 3) {
                            // Unlike modes 1 and 5, mode 3 always sends the event with no version
                            // comparison, and it reads connectedDevice without a null check.
                            if (upgradeWay == 0) {
                                UmengUtils.sendUmengEvent(getContext(), "update",
                                        UmengUtils.getDeviceCode(connectedDevice.getName()), defaultFirmware);
                            } else {
                                UmengUtils.sendUmengEvent(getContext(), "update",
                                        UmengUtils.getDeviceCode(connectedDevice.getName()), upFileVersion);
                            }

                            progressView.setText(R.string.usb_updata_succesful);
                            hintLine1.setText(R.string.usb_update_hint);
                            dfuUpState = 4;
                            dfuUpState = 5;
                            hintLine2.setText("");
                            checkButton.setEnabled(true);

                            // The screen returns to state 2 only if BLE is still connected. The
                            // extra completion handler runs only when autoConnect is true and
                            // appChannel equals that one exact name.
                            if (OTAUtils.getInstance().isBleConnected()) {
                                gamesirState = 2;
                                if (autoConnect && appChannel != null && appChannel.equals("Gamesir-G5")) {
                                    handleG5UpdateComplete();
                                }
                            }
                        }
                    } else if (state == 11) {
                        handleUpdateEnd();
                    } else if (state == 8) {

                        // Starts a one-shot 10-second check that calls onSyncTimeout only if BLE
                        // is then disconnected and onUpState is still 8. Example: state 8 at 0 s
                        // followed by state 6 at 4 s sets onUpState to 6, so the check at 10 s
                        // does nothing.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Logger.info(TAG, "isNotConnected " + OTAUtils.getInstance().isBleDisconnected() +
                                        " onUpState is " + onUpState);
                                if (OTAUtils.getInstance().isBleDisconnected() && onUpState == 8) {
                                    onSyncTimeout();
                                }
                            }
                        }, 10000L);
                    }
                    // This runs after the branch above, so the delayed check started for state 8
                    // sees whatever state arrived most recently.
                    onUpState = state;
                }
            });
        }

        @Override
        public void onProgress(final float progress) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A progress of -1 marks a failed update rather than a percentage.
                    if (progress == -1.0F) {

                        dfuUpState = 4;
                        dfuUpState = 5;
                        // The controls are re-enabled and the views reset only while BLE is still
                        // connected; the error toast is shown in both cases.
                        if (!OTAUtils.getInstance().isBleDisconnected()) {
                            gamesirState = 2;
                            checkButton.setEnabled(true);
                            refreshByState();
                        }

                        Toast.makeText(getActivity(), getString(R.string.updata_error), Toast.LENGTH_SHORT).show();
                    } else {
                        // A last state of 5 always shows the USB wording, whatever updateMode is.
                        if (onUpState == 5) {

                            progressView.setProgress(progress);
                            // The float is concatenated as it is, so a progress of 42.5 shows as
                            // the label followed by "42.5%".
                            progressView.setText(getString(R.string.usb_isupdataing) + progress + "%");

                        } else {
                            progressView.setProgress(progress);

                            if (OTAUtils.updateMode == 1 || OTAUtils.updateMode == 5) {
                                progressView.setText(getString(R.string.dfu_is_uping) + progress + "%");

                            } else if (OTAUtils.updateMode == 3) {

                                progressView.setText(getString(R.string.usb_isupdataing) + progress + "%");
                            }

                        }

                    }
                }
            });
        }

        @Override
        public void onError(final int state) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Logger.error(TAG, "state: " + state + " dfuUpState: " + dfuUpState + " gamesirState " + gamesirState);
                    // Acts only when dfuUpState has been moved off 5. It puts the value back to 5
                    // straight away, so later error callbacks are ignored until it changes again.
                    if (dfuUpState != 5) {
                        dfuUpState = 4;
                        dfuUpState = 5;
                        // Connected and disconnected links get different recovery; any other
                        // connection state only resets dfuUpState.
                        if (OTAUtils.getInstance().getBleService().mConnectionState == BluetoothProfile.STATE_CONNECTED) {

                            progressView.setEnabled(true);
                            betaCheckBox.setEnabled(true);
                            checkButton.setEnabled(true);
                            gamesirState = 2;

                            statusText.setVisibility(View.GONE);
                            progressView.setVisibility(View.VISIBLE);
                            progressLayout.setVisibility(View.VISIBLE);
                            contentLayout.setVisibility(View.VISIBLE);
                            actionButton.setVisibility(View.VISIBLE);
                            statusIcon.setVisibility(View.VISIBLE);

                            actionButton.setText(R.string.disconneect);
                            statusIcon.setImageResource(R.mipmap.ok);
                            // Redraws the connected layout and refreshes from state 2 before the
                            // device-specific labels below are applied.
                            setTabHostHidden(true);
                            refreshByState();

                            bottomLayout.setVisibility(View.VISIBLE);
                            // Reads connectedDevice without a null check, so this branch relies on
                            // a device having been chosen earlier.
                            deviceNameText.setText(connectedDevice.getName());
                            hintLine1.setVisibility(View.GONE);
                            hintLine2.setVisibility(View.GONE);
                            stateIndicator.setBackgroundResource(R.drawable.view_gamesir_state_connected);
                            stateText.setText(R.string.gamesir_connect_state);
                            actionButton.setEnabled(true);

                            // Draw mode 0, the search background and the updfu text make the
                            // progress view act as a start button again.
                            progressView.setDrawMode(0);
                            progressView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                            progressView.setText(getString(R.string.updfu));
                            Toast.makeText(getActivity(), R.string.updata_fail_hint1, Toast.LENGTH_SHORT).show();
                        } else if (OTAUtils.getInstance().getBleService().mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                            // Clears every per-session field and the static version, so the next
                            // connection starts from state 0.
                            gamesirState = 0;
                            autoConnect = false;
                            connectToHidSuccess = false;
                            otaCallback = null;
                            upgradeWay = 0;
                            cachedVersion = null;
                            upFileVersion = null;
                            dfuUpState = 4;
                            dfuUpState = 5;
                            Logger.info("broadcast", "ACTION_GATT_DISCONNECTED");
                            defaultFirmware = null;
                            firmwareInfo = null;
                            refreshByState();
                            gamesirVersion = null;
                            Toast.makeText(getActivity(), R.string.updata_fail_hint2, Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            });

        }
    };

    /**
     * On an ACL-connected broadcast, picks one HID device from the list and connects to it over
     * BLE.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (bluetoothListening && BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Logger.info(TAG, "有新的蓝牙设备连接");
                // The HID list is requested two seconds after the broadcast rather than at once.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {

                        bleScanner.getHidConnectList(new BleScanner.ScanListener() {
                            @Override
                            public void onDevicesReceived(ArrayList<BluetoothDevice> devices) {
                                // 处理返回的设备列表
                                Logger.info(TAG, "get BluetoothDevice success " + devices.size());
                                // Each device is tested against three mutually exclusive branches.
                                // The third branch sets gamesirState to 1, so later devices in the
                                // same list fail its own state check and only the first match
                                // connects.
                                for (BluetoothDevice device : devices) {
                                    // First branch: after an update finished with state 11, it
                                    // reconnects to the same address, skipping any device whose
                                    // name contains the excluded string.
                                    if (gamesirState == 11
                                            && !TextUtils.isEmpty(device.getAddress())
                                            && !TextUtils.isEmpty(device.getName())
                                            && !device.getName().contains("Gamesir-G5")
                                            && device.getAddress().equals(deviceAddress)) {
                                        if (gamesirState != 2 && gamesirState != 1 && gamesirState != 3) {
                                            connectToHidSuccess = false;
                                            // Only this branch sets autoConnect to true before
                                            // connecting.
                                            autoConnect = true;
                                            statusText.setText(getString(R.string.is_connecting));
                                            OTAUtils.getInstance().stopScan();
                                            connectedDevice = device;
                                            deviceName2 = device.getName();
                                            deviceAddress = device.getAddress();
                                            detectDeviceType(device);

                                            Logger.info("dfuconnect", "connectToBle HID name" + device.getName() + " address " + device.getAddress());
                                            setTabHostHidden(true);
                                            OTAUtils.getInstance().connectToDevice(getActivity(), device);
                                        }
                                    } else if (gamesirState == 3
                                            && OTAUtils.updateMode == 5
                                            && onUpState == 8
                                            && !TextUtils.isEmpty(device.getAddress())
                                            && !TextUtils.isEmpty(device.getName())
                                            && device.getName().contains(deviceName2)
                                            && device.getAddress().equals(deviceAddress)) {

                                        // Marks the update as still running and restarts the
                                        // reconnect count, because this path resumes an update
                                        // rather than starting a new session.
                                        uping = true;
                                        retryCount = 0;

                                        if (gamesirState != 2 && gamesirState != 1) {
                                            autoConnect = false;
                                            OTAUtils.getInstance().stopScan();
                                            connectedDevice = device;
                                            deviceAddress = device.getAddress();
                                            deviceName2 = device.getName();
                                            detectDeviceType(device);
                                            Logger.info("dfuconnect", "connectToBle HID name" + device.getName() + " address " + device.getAddress());
                                            OTAUtils.getInstance().connectToDevice(getActivity(), device);
                                        }
                                    } else if (gamesirState != 11
                                            && !TextUtils.isEmpty(device.getAddress())
                                            && !TextUtils.isEmpty(device.getName())
                                            && connectFilter != null
                                            && (device.getName().contains(connectFilter)
                                            || (connectFilter.equals("DELUX-S2") && device.getName().contains("S2-DOCK"))
                                            || (connectFilter.equals("Gamesir-X1") && device.getName().contains("FPS-DOCK_"))
                                            || (connectFilter.equals("Gamesir-Z1") && device.getName().contains("FPS-DOCK1_"))
                                            || (connectFilter.equals("Gamesir-Z2") && device.getName().contains("FPS-DOCK2_"))
                                            || (connectFilter.equals("Gamesir-T6") && device.getName().equals("Gamesir-DFU-T6"))
                                            || (connectFilter.equals("Gamesir-G6") && device.getName().equals("Gamesir-G6_OTA")))
                                            && gamesirState != 2
                                            && gamesirState != 1
                                            && gamesirState != 3) {
                                        // Third branch: a new device whose name contains the
                                        // target, or one of the listed alternative names for
                                        // certain targets, and only when gamesirState is not 1, 2
                                        // or 3. All version and session fields are cleared before
                                        // connecting.
                                        connectToHidSuccess = false;
                                        gamesirVersion = null;
                                        defaultFirmware = null;
                                        autoConnect = false;
                                        upgradeWay = 0;
                                        cachedVersion = null;
                                        upFileVersion = null;
                                        // State 1 also keeps further broadcasts away from this
                                        // branch until another path changes it.
                                        gamesirState = 1;
                                        statusText.setText(getString(R.string.is_connecting));
                                        OTAUtils.getInstance().stopScan();
                                        Logger.info(TAG, "hid connect 2 set readyUp false");
                                        // readyUp is cleared before connectToDevice so that the
                                        // new connection does not start with the old ready flag.
                                        OTAUtils.getInstance().setReadyUp(false);
                                        connectedDevice = device;
                                        // The two special device names are stored under their
                                        // target names. For example, a device named
                                        // "Gamesir-DFU-T6" is saved with deviceName2
                                        // "Gamesir-T6".
                                        if (device.getName().equals("Gamesir-DFU-T6")) {//特殊处理T6
                                            deviceName2 = "Gamesir-T6";
                                        } else if (device.getName().equals("Gamesir-G6_OTA")) {//特殊处理G6
                                            deviceName2 = "Gamesir-G6";
                                        } else {
                                            deviceName2 = device.getName();
                                        }
                                        deviceAddress = device.getAddress();
                                        detectDeviceType(device);

                                        Logger.info("dfuconnect", "connectToBle HID name" + device.getName() + " address " + device.getAddress());
                                        setTabHostHidden(true);
                                        OTAUtils.getInstance().connectToDevice(getActivity(), device);
                                    }
                                    // Runs once per device inside the loop, not once per list.
                                    Logger.info(TAG, "get BluetoothDevice success " + devices.size());
                                }
                            }
                        });
                    }
                }, 2000L);
            }
        }
    };

    /*
     * Runs the firmware-update screen from BLE broadcast intents. One receiver reads each action and
     * moves the shared integer gamesirState, along with dfuUpState, bleState and flags such as
     * mcuUpdating, autoConnecting and activeDisconnect, between stages, then redraws widgets directly or
     * through refreshByState. Disconnect and scan-end actions either retry through onConnectClick2 up
     * to MAX_RETRY_COUNT2 times, show a reconnect prompt, or drop all cached firmware data. Once
     * notifications are enabled, the device version is compared with the chosen target to pick an MCU
     * update, a full upgrade through startUpgrade, or a calibration hint. MCU-result and
     * calibration-key actions finish the flow.
     */

    // 连接步骤
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_UPDATING = 3;
    /**
     * Resting value of dfuUpState. In update modes 0, 4 and 5, the disconnect handler runs its
     * main block only while dfuUpState holds this value.
     *
     * Used as the gamesirState value that marks a calibration in progress, and as dfuUpState's
     * starting value.
     */
    public static final int DFU_STATE_IDLE = 5;
    public static final int SCAN_TIMEOUT_STATE = 10;
    /**
     * Upper bound for bleState. Retries continue while bleState is at most 6, and each retry adds
     * one. Counting from 1, retries 1 through 6 run, and the next failure (bleState 7) shows the
     * give-up prompt.
     */
    //连接失败时最大重连次数
    public static final int MAX_RETRY_COUNT2 = 6;
    /**
     * Values set here are 0, 1 (connecting), 2 (checking), 3 (updating), 11 and 12. In state 11,
     * disconnects and scan ends trigger automatic reconnects. State 12 is set whenever the
     * reconnect prompt is shown after a drop.
     *
     * Shared screen state; the receiver's branches are selected by comparing it with 11, 3, 2 and
     * 1.
     *
     * Holds one of the STATE_* values or 11, which marks the reconnect phase after a DFU run ends.
     * scanCallback reads it to decide which matching branch applies.
     *
     * Public state flag. Both callbacks set it to 3 when they start an automatic MCU update.
     * onVersion ignores version reports while it is 3 and OTAUtils.updateMode is 5.
     *
     * Pad connection state: starts at 0 and onResume moves it to 2 on a live link. While it is 3
     * or 11, canExitPage only shows a toast, and onResume will not reset 3, 11 or 12 to idle.
     *
     * Gates most actions: the firmware list and calibration only work at 2, a calibration holds it
     * at DFU_STATE_IDLE, and starting an MCU update sets it to 3.
     *
     * Selects the layout built by refreshByState; onConnectClick also reads it and treats the
     * value 12 on its own.
     *
     * Compared against 0, 1, 2, 3, 11 and 12 across the class; startScan sets it to
     * STATE_CONNECTING when a name-matched device is about to be connected.
     */
    public int gamesirState = 0;
    private RelativeLayout bottomBarLayout;
    private TextView versionText;
    private ImageView calibrateImage;
    /**
     * Selects the comparison target. With 0 the notification handler compares against
     * defaultFirmware, and with 1 against upFileVersion. With any other value it makes no
     * decision.
     *
     * 0 selects defaultFirmware for reporting and is restored on a disconnect error or a fresh
     * connection.
     *
     * Chooses which target version counts as reached at 100% progress: 0 compares against
     * defaultFirmware, any other value against upFileVersion.
     *
     * 0 upgrades from the server entry in selectedFirmware and compares against defaultFirmware; 1
     * passes cachedVersion and upFileVersion straight to OTAUtils.
     */
    //0为默认升级
    // 升级方式 0网络升级, 1文件升级
    private int upgradeWay = 0;
    /**
     * Decides what a calibration key does while calibrateDialog is showing: dismiss it when true,
     * otherwise swap the rocker view for the calibration image.
     *
     * Written by startCalibration and stopCalibration, and read by the timer's UI runnable to
     * decide between dismissing the dialog and showing the result.
     */
    private boolean calibrationCanceled;
    /**
     * When true, a disconnect is treated as intended. The handler wipes cached firmware state
     * instead of prompting or retrying. Cleared on connect, on connecting, and after every
     * disconnect.
     *
     * Set true by canExitPage just before it sends the disconnect command, and cleared when
     * onResume picks up a connection.
     */
    //主动断开
    private boolean activeDisconnect;

    /** BLE 连接/断开广播接收器，驱动状态机转移 */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every action is ignored unless listening is on, including calibration keys and MCU
            // results.
            if (bluetoothListening) {
                //连接
                if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    Logger.info("broadcast", "ACTION_GATT_CONNECTED gamesirState is " + gamesirState + " updataMode is " + OTAUtils.updateMode);
                    // In update mode 5 while updating, a connect event must not overwrite the
                    // running update's state, so it is ignored.
                    if (bluetoothListening && !(gamesirState == STATE_UPDATING && OTAUtils.updateMode == 5)) {
                        mcuUpdating = false;
                        activeDisconnect = false;
                        betaCheckBox.setEnabled(true);
                        gamesirState =  STATE_CHECKING;
                        refreshByState();
                        // Timeout starts once checking begins. The disconnect branch cancels it.
                        startTimeout();
                    }
                } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                    if (bluetoothListening) {
                        activeDisconnect = false;
                        Logger.info("broadcast", "ACTION_GATT_ISCONNECTING gamesirState is " + gamesirState + " updataMode is " + OTAUtils.updateMode);
                        if (!(gamesirState == STATE_UPDATING && OTAUtils.updateMode == 5)) {
                            // State 11 is kept through a reconnect attempt so the disconnect and
                            // scan-end handlers still recognise the retry sequence.
                            if (gamesirState != 11) {
                                gamesirState = STATE_CONNECTING;
                            }
                            statusText.setText(getString(R.string.is_connecting));
                        }
                    }
                }
                //蓝牙断开连接
                 else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    mcuUpdating = false;
                    autoConnecting = false;
                    // Stops the timeout started on connect so it cannot fire against a dropped
                    // link.
                    cancelTimeout();
                    Logger.info(TAG, "cb_isbeta isChecked " + betaCheckBox.isChecked());
                    Logger.info(TAG, "gamesirState is " + gamesirState + " dfuUpState is " + dfuUpState + "searchTime is " + bleState + " active_disconnect " + activeDisconnect);

                    // Dropped while still connecting: show the reconnect prompt and the system
                    // Bluetooth button, and skip retries.
                    if (gamesirState == 1){
                        gamesirState = 12;
                        statusIcon.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.mipmap.wrong);
                        statusText.setEnabled(true);
                        statusText.setText(R.string.Reconnection);
                        statusText.setTextColor(getResources().getColor(R.color.colorwhite));
                        statusText.setBackgroundResource(R.drawable.btn_search_gamesir_shape);

                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(R.string.System_Bluetooth_conn);
                        actionButton.setEnabled(true);

                    }else if(((OTAUtils.updateMode == 0 || OTAUtils.updateMode == 4 || OTAUtils.updateMode == 5) && dfuUpState == DFU_STATE_IDLE) || ((OTAUtils.updateMode != 0 && OTAUtils.updateMode != 4 && OTAUtils.updateMode != 5) || (OTAUtils.updateMode == 5 && onUpState != 8 && gamesirState == STATE_UPDATING ))) {
                        // Automatic reconnect while the retry budget lasts, unless the user
                        // disconnected on purpose.
                        if (gamesirState == 11 && bleState <= MAX_RETRY_COUNT2 && !activeDisconnect){
                            // Mode 0 retries silently, with no screen change.
                            if(OTAUtils.updateMode == 0){
                                Logger.info(TAG, "连接失败，重连" + bleState);
                                onConnectClick2(null);
                                bleState ++;
                            }else{
                                // In other modes only the first retry (bleState 1) switches the
                                // screen to the not-connected look. Later retries just reconnect.
                                if(bleState == 1){
                                    stateText.setText(getString(R.string.is_not_connected));
                                    stateIndicator.setBackgroundResource(R.drawable.view_gamesir_state_disconnected);
                                    statusIcon.setImageResource(R.mipmap.wrong);
                                    hintLine1.setText(getString(R.string.reconnection_hint1));
                                    hintLine2.setText(getString(R.string.reconnection_hint2));
                                    progressView.setVisibility(View.INVISIBLE);
                                    statusText.setVisibility(View.VISIBLE);
                                    actionButton.setEnabled(false);
                                }

                                onConnectClick2(null);
                                bleState++;
                            }
                        }else if(gamesirState == 11 && bleState > MAX_RETRY_COUNT2 && !activeDisconnect){
                            statusIcon.setVisibility(View.VISIBLE);
                            statusIcon.setImageResource(R.mipmap.wrong);
                            statusText.setEnabled(true);
                            statusText.setText(R.string.Reconnection);
                            statusText.setTextColor(getResources().getColor(R.color.colorwhite));
                            statusText.setBackgroundResource(R.drawable.btn_search_gamesir_shape);

                            hintLine1.setText(R.string.dfu_upgraded_hint1);
                            if (deviceName2.contains("Gamesir-G5")) {
                                hintLine2.setText(R.string.g5_dfu_upgraded_hint_2);
                            } else {
                                hintLine2.setText(getString(R.string.x1_dfu_upgraded_hint_2_1) + deviceName2 + getString(R.string.x1_dfu_upgraded_hint_2_2));
                            }

                            bottomLayout.setVisibility(View.INVISIBLE);
                            progressView.setVisibility(View.INVISIBLE);
                            progressLayout.setVisibility(View.INVISIBLE);
                        }else{
                            if (!activeDisconnect) {
                                // A mode 5 update cut off before onUpState 8 during an
                                // auto-connect also gets the failure hint, before the ordinary
                                // reconnect prompt.
                                if (OTAUtils.updateMode == 5
                                        && onUpState != 8
                                        && gamesirState == STATE_UPDATING && autoConnecting){
                                    showVxUpFailHint();
                                }

                                //手机蓝牙断开
                                gamesirState = 12;
                                statusIcon.setVisibility(View.VISIBLE);
                                statusIcon.setImageResource(R.mipmap.wrong);
                                statusText.setEnabled(true);
                                dfuUpState = 4;
                                dfuUpState = DFU_STATE_IDLE;
                                betaCheckBox.setChecked(false);

                                statusText.setText(R.string.Reconnection);
                                statusText.setTextColor(getResources().getColor(R.color.colorwhite));
                                statusText.setBackgroundResource(R.drawable.btn_search_gamesir_shape);

                                actionButton.setVisibility(View.VISIBLE);
                                actionButton.setText(R.string.System_Bluetooth_conn);
                                actionButton.setEnabled(true);

                                hintLine1.setVisibility(View.INVISIBLE);
                                hintLine2.setVisibility(View.INVISIBLE);
                                bottomLayout.setVisibility(View.INVISIBLE);
                                progressView.setVisibility(View.INVISIBLE);
                                progressLayout.setVisibility(View.INVISIBLE);

                            } else {
                                // User-initiated disconnect: forget every cached target, version
                                // and filter and return to state 0, so the next connection starts
                                // from scratch.
                                connectFilter = null;
                                otaCallback = null;
                                upgradeWay = 0;
                                cachedVersion = null;
                                upFileVersion = null;

                                dfuUpState = 4;
                                dfuUpState = DFU_STATE_IDLE;
                                Logger.info("broadcast", "ACTION_GATT_DISCONNECTED");
                                gamesirState = 0;
                                defaultFirmware = null;
                                firmwareInfo = null;
                                refreshByState();
                            }
                        }
                        // Runs after every branch of the block above: hides both footers, stops
                        // calibration and drops the device version.
                        footerLayoutB.setVisibility(View.GONE);
                        bottomBarLayout.setVisibility(View.GONE);
                        stopCalibration();
                        gamesirVersion = null;
                    }

                    // Cleared whatever happened, so the flag only affects the one disconnect it
                    // was set for.
                    activeDisconnect = false;
                }
                //搜索结束
                 else if ("ACTION_GATT_SCANEND".equals(action) && (gamesirState == 0 || gamesirState == 12)) {
                    gamesirState = 0;
                    Logger.info(TAG, "ACTION_GATT_SCANEND gamesirState is " + gamesirState);
                    scanState = 0;
                    Logger.info("broadcast", "ACTION_GATT_SCANEND");
                    setTabHostHidden(false);
                    refreshByState();
                }else if ("ACTION_GATT_SCANEND".equals(action) && gamesirState == 11 && OTAUtils.getInstance().isBleDisconnected()) {
                    Logger.info(TAG, "ACTION_GATT_SCANEND gamesirState is " + gamesirState);
                    scanState = 0;
                    // Names without the second model string retry while the budget lasts. Names
                    // containing it never retry here.
                    if (bleState <= MAX_RETRY_COUNT2 && !deviceName2.contains("Gamesir-G6")) {
                        Logger.info(TAG, "搜索失败，重连" + bleState);
                        onConnectClick2(null);
                        bleState++;
                    } else if (bleState <= MAX_RETRY_COUNT2 && !deviceName2.contains("Gamesir-G6") || activeDisconnect) {
                        gamesirState = 0;
                        Log.i(TAG, "GATT_SCANEND And disconnected");
                        refreshByState();
                    } else {
                        // Matching names reset to state 0 before the prompt, so a later scan end
                        // takes the idle branch above.
                        if (deviceName2.contains("Gamesir-G6")){
                            gamesirState = 0;
                        }
                        //手机已断开，构造进行升级界面。
                        statusIcon.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.mipmap.wrong);
                        statusText.setEnabled(true);
                        statusText.setText(R.string.Reconnection);
                        statusText.setTextColor(getResources().getColor(R.color.colorwhite));
                        statusText.setBackgroundResource(R.drawable.btn_search_gamesir_shape);

                        hintLine1.setText(R.string.dfu_upgraded_hint1);

                        // The first model string gets a fixed hint and a failure dialog. Others
                        // get a hint that embeds connectFilter.
                        if (deviceName2.contains("Gamesir-G5")) {
                            hintLine2.setText(R.string.g5_dfu_upgraded_hint_2);
                            showReconnectionFailDialog();
                        } else{
                            hintLine2.setText(getString(R.string.x1_dfu_upgraded_hint_2_1) + connectFilter + getString(R.string.x1_dfu_upgraded_hint_2_2));}

                        bottomLayout.setVisibility(View.INVISIBLE);
                        progressView.setVisibility(View.INVISIBLE);
                        progressLayout.setVisibility(View.INVISIBLE);
                    }
                } else if ("ACTION_GATT_SCANEND".equals(action)) {
                    scanState = 0;
                }else if ("ACTION_X1_UPDATE".equals(action)) {
                    // Both state fields move to updating together, so the disconnect handler's
                    // update-mode checks see an update in progress.
                    gamesirState = STATE_UPDATING;
                    dfuUpState = STATE_UPDATING;
                    refreshByState();
                } else if ("ACTION_GETX1_INFOR_FAIL".equals(action)) {
                    // Failed info read returns the DFU state to idle, re-enabling the disconnect
                    // handling for modes 0, 4 and 5.
                    dfuUpState = DFU_STATE_IDLE;
                } else if ("ACTION_HAS_ADD_NOTIFI".equals(action)) {
                    // Notifications are now active. This is where the version comparison decides
                    // what to do next.
                    autoConnecting = true;
                    Logger.error(TAG, "set notifi successful");

                   updateDeviceViews();
                    Logger.info(TAG, "upgradeWay is " + upgradeWay + " isG5 " + isG5 +
                            " ver ==  " + (defaultFirmware == null ? "null" : defaultFirmware) +
                            " upFileVer ==  " + (upFileVersion == null ? "null" : upFileVersion) +
                            " gamesirversion == " + (gamesirVersion == null ? "null" : gamesirVersion) +
                            " isMcuUping " + mcuUpdating);

                    // Way 0 compares the device version with defaultFirmware.
                    if (upgradeWay == 0) {
                        // MCU path: needs a known target and device version, an MCU update that
                        // the comparer reports as needed, and none already running. The update
                        // mode is set to 1 before the probe is sent.
                        if (!isG5 && defaultFirmware != null && gamesirVersion != null &&
                                (VersionComparer.needsMcuUpdate(gamesirVersion, defaultFirmware, appChannel)) && !mcuUpdating) {
                            OTAUtils.setUpdateModeForModel(appChannel, 1);
                            versionText2.setTextColor(getResources().getColor(R.color.colorblack));
                            showLocalizedLabel(getString(R.string.can_update), defaultFirmware);
                            // Buttons are disabled so no other action can start during the MCU
                            // update.
                            progressView.setEnabled(false);
                            checkButton.setEnabled(false);
                            progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);

                            if (autoConnecting) {
                                mcuUpdating = true;
                                Logger.error(TAG, "isSetNotifi 正在进行MCU升级...");

                                progressView.setText(getString(R.string.is_updataing_MCU));
                                showUpHint(appChannel, getString(R.string.uphint2_mcu));
                                hintLine1.setVisibility(View.VISIBLE);
                                hintLine2.setVisibility(View.VISIBLE);
                                actionButton.setVisibility(View.INVISIBLE);

                                progressLayout.setVisibility(View.INVISIBLE);
                                gamesirState = STATE_UPDATING;
                                dfuUpState = STATE_UPDATING;
                                actionButton.setEnabled(false);
                                // Starts the MCU update. Its outcome comes back as the
                                // MCU_UPDATE_RESULT action handled below.
                                OTAUtils.getInstance().sendProbeRequest();
                                Logger.info(TAG, "正在进行mcu升级...");
                            }
                        } else if (autoConnect && isG5 && defaultFirmware != null && gamesirVersion != null && VersionComparer.compareSuffixVersion(gamesirVersion, defaultFirmware, appChannel) != 0) {
                            OTAUtils.setUpdateModeForModel(appChannel, 2);
                            startUpgrade();
                        } else if (autoConnect && (appChannel.equals("Gamesir-G5") || appChannel.equals("Gamesir-G6")) && defaultFirmware != null && gamesirVersion != null &&
                                VersionComparer.compareBluetoothVersion(gamesirVersion, defaultFirmware, appChannel) == 0 && VersionComparer.compareSuffixVersion(gamesirVersion, defaultFirmware, appChannel) == 0) {
                            showCalibrateHint();
                        }
                    } else if (upgradeWay == 1) {
                        if (!isG5 && upFileVersion != null && gamesirVersion != null && (VersionComparer.needsMcuUpdate(gamesirVersion, upFileVersion, appChannel)) && !mcuUpdating) {
                            OTAUtils.setUpdateModeForModel(appChannel, 1);
                            versionText2.setTextColor(getResources().getColor(R.color.colorblack));
                            showLocalizedLabel(getString(R.string.can_update), upFileVersion);
                            progressView.setEnabled(false);
                            checkButton.setEnabled(false);
                            progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);

                            if (autoConnecting) {
                                mcuUpdating = true;
                                Logger.error(TAG, "isSetNotifi 正在进行MCU升级...");
                                progressView.setText(getString(R.string.is_updataing_MCU));
                                showUpHint(appChannel, getString(R.string.uphint2_mcu));
                                hintLine1.setVisibility(View.VISIBLE);
                                hintLine2.setVisibility(View.VISIBLE);
                                actionButton.setEnabled(false);
                                actionButton.setVisibility(View.INVISIBLE);
                                progressLayout.setVisibility(View.INVISIBLE);
                                gamesirState = STATE_UPDATING;
                                dfuUpState = STATE_UPDATING;
                                OTAUtils.getInstance().sendProbeRequest();
                                Logger.info(TAG, "正在进行mcu升级...");
                            }
                        } else if (autoConnect && isG5 && upFileVersion != null && gamesirVersion != null && VersionComparer.compareSuffixVersion(gamesirVersion, upFileVersion, appChannel) != 0) {
                            OTAUtils.setUpdateModeForModel(appChannel, 2);
                            startUpgrade();
                        } else if (autoConnect && (appChannel.equals("Gamesir-G5") || appChannel.equals("Gamesir-G6")) && upFileVersion != null && gamesirVersion != null &&
                                VersionComparer.compareBluetoothVersion(gamesirVersion, upFileVersion, appChannel) == 0 && !VersionComparer.needsMcuUpdate(gamesirVersion, upFileVersion, appChannel) && VersionComparer.compareSuffixVersion(gamesirVersion, upFileVersion, appChannel) == 0) {
                            showCalibrateHint();
                        }
                    }
                } else if ("MCU_UPDATE_RESULT".equals(action)) {
                    actionButton.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.VISIBLE);
                    //判斷蓝牙状态，切换到已连接能用的状态
                    if(!OTAUtils.getInstance().isBleDisconnected()) {
                        gamesirState = STATE_CHECKING;
                    }
                    dfuUpState = DFU_STATE_IDLE;
                    mcuUpdating = false;
                    // A missing extra defaults to false, so it is reported as a failure.
                    boolean result = intent.getBooleanExtra("result", false);

                    // Label word order depends on the language suffix. language must be non-null
                    // here.
                    if (language.endsWith("zh")) {
                        versionText.setText(getString(R.string.is_getting) + appChannel + getString(R.string.version));
                    }else if(language.endsWith("ja")){
                        versionText.setText(appChannel + getString(R.string.is_getting) + getString(R.string.version));
                    } else {
                        versionText.setText(getString(R.string.is_getting_the_gamesir_version) + appChannel);
                    }
                    // Version cleared and link dropped, so no decision is taken on the pre-update
                    // version.
                    gamesirVersion = null;

                    hintLine1.setVisibility(View.GONE);
                    hintLine2.setVisibility(View.GONE);
                    OTAUtils.getInstance().disconnectBle();
                    actionButton.setEnabled(true);

                    if(language.endsWith("zh") || language.endsWith("ja")) {
                        progressView.setText(getString(R.string.updata_mcu_finish_hint));
                    } else {
                        progressView.setText(getString(R.string.updata_mcu_finish_hint) + appChannel);
                    }

                    // Success reports the version that was installed, chosen by upgradeWay the
                    // same way as the comparison above.
                    if (result) {
                        String name = connectedDevice == null ? null : connectedDevice.getName();
                        if (upgradeWay == 0) {
                            UmengUtils.sendUmengEvent(getContext(), "update", UmengUtils.getDeviceCode(name), defaultFirmware);
                        } else {
                            UmengUtils.sendUmengEvent(getContext(), "update", UmengUtils.getDeviceCode(name), upFileVersion);
                        }
                        Toast.makeText(context, getString(R.string.updata_mcu_successful), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.updata_mcu_failure, Toast.LENGTH_SHORT).show();
                    }
                } else if (action.contains("KEY_CODE_FROM_SERVICE")) {
                    // A missing calibration result (-1) leaves the screen untouched.
                    int result = intent.getIntExtra("CalibrateResult", -1);
                    if (result == -1) return;
                    // Only acts while the calibration dialog is visible. Otherwise just the state
                    // check below runs.
                    if (calibrateDialog != null && calibrateDialog.isShowing()) {
                        if (calibrationCanceled) {
                            calibrateDialog.dismiss();
                        } else {
                            rockerLayout.setVisibility(View.INVISIBLE);
                            calibrateImage.setVisibility(View.VISIBLE);
                            calibrateHintText.setVisibility(View.VISIBLE);
                        }
                    }
                    // A calibration key over a live link puts the screen back into the checking
                    // state.
                    if(OTAUtils.getInstance().isBleConnected()){
                        gamesirState = STATE_CHECKING;
                    }
                }
            }
        }
    };

    /*
     * Drives a firmware update over BLE for a controller, from picking the device out of scan results
     * through the DFU transfer to reconnecting afterwards. scanCallback gets scan results, matches a
     * device by name filter or saved address, and starts the connection through the OTAUtils
     * singleton. dfuListener then gets transfer callbacks, shows the progress and, on completion,
     * abort or some errors, sets gamesirState to 11 and bleState to 1. A timer then calls
     * onConnectClick2 on the UI thread after two seconds to reconnect. Both listeners share
     * gamesirState, deviceAddress, deviceName2, bleState and appChannel, and each one's branches
     * depend on the values the other has left there.
     */

    public static final int mode_mcu = 2;

    public static final int STATE_IDLE2 = 0;

    public static final int DEVICE_TYPE_HID = 8;
    /**
     * Set whenever a scan match is connected, and read later to get the device code for the
     * analytics event and to check the device's advertised name after DFU.
     *
     * Used only for its name when reporting a successful MCU update. A null device reports a null
     * name.
     */
    private BluetoothDevice connectedDevice; // 已连接上的设备
    private boolean deviceFound;
    private GameSirersionsState firmwareInfo; // 匹配到的固件信息
    private boolean isFirstLaunch;
    /**
     * Set to 1 when a DFU run ends and incremented after each reconnect attempt. The attempt with
     * value 1 also resets the UI to the disconnected look, and onDfuCompleted keeps retrying only
     * while it is at most 6.
     *
     * Reconnect attempt counter, compared against MAX_RETRY_COUNT2.
     */
    private int bleState; // 重连次数
    private int pendingState = 0;

    ScanCallback scanCallback = new ScanCallback() {

        // Walks the result list through up to three checks per device: update-mode rematch, manual
        // connect by name filter, and reconnect by address after DFU. The first two checks that
        // lead to a connect end the call with return.
        @Override
        public void onDevicesFound(final ArrayList<FoundDevice> temDeviceList) {
            // 状态为连接中(1)或2时，不处理扫描结果
            if (gamesirState == STATE_CHECKING || gamesirState == STATE_CONNECTING) {
                return;
            }

            for (FoundDevice foundDevice : temDeviceList) {
                Logger.info("dfu", "foundDevice" + foundDevice.getName());
                final BluetoothDevice device = foundDevice.getDevice();
                Logger.info("dfu", "gameSirNamefilter" + deviceName2 + " connectDevicefilter is " + connectFilter);
                // Only during an update with OTAUtils.updateMode 5 and onUpState 8. Here the
                // device must match both the remembered name (substring) and the exact saved
                // address, so a different unit with a similar name is skipped.
                if (gamesirState == STATE_UPDATING && OTAUtils.updateMode == 5 && onUpState == 8) { // 如果搜索到了GamesIR扳手就进行连接
                    if (!TextUtils.isEmpty(device.getAddress()) && !TextUtils.isEmpty(device.getName()) && (device.getName().contains(deviceName2)) && device.getAddress().equals(deviceAddress)) {
                        deviceFound = true;
                        scanState = 0;
                        if (gamesirState == STATE_CHECKING || gamesirState == STATE_CONNECTING) {
                            continue;
                        }
                        autoConnect = false;
                        // Scanning is stopped before connecting, and the device's current address
                        // and name are saved for the later address match.
                        OTAUtils.getInstance().stopScan();
                        connectedDevice = device;
                        deviceAddress = device.getAddress();
                        deviceName2 = device.getName();
                        detectDeviceType(device);
                        Logger.info("dfuconnect", "connectToBle HID name" + device.getName() + " address " + device.getAddress());
                        OTAUtils.getInstance().connectToDevice(getActivity(), device);
                        continue;
                    }
                }

                // 手动连接
                if (gamesirState != 11 && !TextUtils.isEmpty(device.getAddress()) && !TextUtils.isEmpty(device.getName()) && (device.getName().contains(connectFilter) ||
                        (connectFilter.equals("DELUX-S2") && device.getName().contains("S2-DOCK")) || // S2固件名称与Manager名称不一致
                        (connectFilter.equals("Gamesir-X1") && device.getName().contains("FPS-DOCK_")) || (connectFilter.equals("Gamesir-Z1") && device.getName().contains("FPS-DOCK1_")) || (connectFilter.equals("Gamesir-Z2") && device.getName().contains("FPS-DOCK2_")) || (connectFilter.equals("Gamesir-T6") && device.getName().equals("Gamesir-DFU-T6")) || (connectFilter.equals("Gamesir-G6") && device.getName().equals("Gamesir-G6_OTA")))) {
                    // The state is set to connecting before the scan stops, so callbacks still in
                    // flight hit the early return at the top of this method.
                    gamesirState = STATE_CONNECTING;// 连接中
                    statusText.setText(getString(R.string.is_connecting));
                    OTAUtils.getInstance().stopScan();
                    Logger.info(TAG, "ble connect set readyUp false");
                    OTAUtils.getInstance().setReadyUp(false);
                    autoConnect = false;
                    connectedDevice = device;
                    deviceAddress = device.getAddress();
                    // OTA-mode advertised names are mapped back to the model's normal name, so
                    // deviceName2 always holds the name used for later matching and not the
                    // temporary DFU name.
                    if (device.getName().equals("Gamesir-DFU-T6")) {
                        deviceName2 = "Gamesir-T6";
                    } else if (device.getName().equals("Gamesir-G6_OTA")) {
                        deviceName2 = "Gamesir-G6";
                    } else {
                        deviceName2 = device.getName();
                    }
                    detectDeviceType(device);
                    // Clears every version and firmware field from any earlier device, so the
                    // version checks for the new device start empty and the default upgrade path
                    // is chosen.
                    upgradeWay = 0; // 升级方式 0默认升级
                    cachedVersion = null;
                    upFileVersion = null;
                    defaultFirmware = null;
                    firmwareInfo = null;
                    Logger.info("dfuconnect", "connectToBle " + device.getName() + " " + foundDevice.getRssi());
                    OTAUtils.getInstance().connectToDevice(getActivity(), device);
                    // Returns after the first match, so at most one device from this batch is
                    // connected.
                    return;
                }
                // 扳手无模式重连
                if(gamesirState == 11 && !TextUtils.isEmpty(device.getAddress()) && !TextUtils.isEmpty(device.getName()) && device.getAddress().equals(deviceAddress)) {
                        statusText.setText(getString(R.string.is_connecting));

                        OTAUtils.getInstance().stopScan();
                    autoConnect = true;
                    connectedDevice = device;
                    deviceAddress = connectedDevice.getAddress();
                    autoConnecting = false;
                    gamesirVersion = null; // 重置gamesir版本
                    deviceName2 = device.getName();
                    detectDeviceType(connectedDevice);
                    Logger.info("dfuconnect", "connectToBle " + device.getName() + " " + foundDevice.getRssi());
                    OTAUtils.getInstance().connectToDevice(getActivity(), device);
                    return;
                }
            }
        }
    };
    /**
     * Receives callbacks from the DFU library. Most of them only log; progress, disconnecting,
     * completion, abort and error also change the UI and the shared state.
     */
    private final DfuProgressListener dfuListener = new DfuProgressListenerAdapter() {
        // Last percent reported in this run. It is reset when a DFU process starts, so a new run
        // does not count as going backwards.
        private int lastProgress;

        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Logger.info("dfu_up", "onDeviceConnecting" + deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            lastProgress = 0;
            Logger.info("dfu_up", "onDfuProcessStarting" + deviceAddress);
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            Logger.info("dfu_up", "onDeviceConnected");
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            Logger.info("dfu_up", "onDfuProcessStarted");
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            Logger.info("dfu_up", "onEnablingDfuMode");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            progressView.setProgress((float) percent);
            progressView.setText(getString(R.string.dfu_isupdataing) + percent + "%");
            // At 100% the one-shot isFirstLaunch flag is armed for the disconnecting callback. An
            // "update" analytics event is sent only if compareSuffixVersion returns 0 for the
            // device's current version against the chosen target.
            if (percent == 100) {
                isFirstLaunch = true;
                if (upgradeWay == 0){
                    if (VersionComparer.compareSuffixVersion(gamesirVersion, defaultFirmware,appChannel) == 0){
                        UmengUtils.sendUmengEvent(getContext(), "update", UmengUtils.getDeviceCode(connectedDevice.getName()), defaultFirmware);
                    }
                }else {
                    if (VersionComparer.compareSuffixVersion(gamesirVersion, upFileVersion,appChannel) == 0){
                        UmengUtils.sendUmengEvent(getContext(), "update", UmengUtils.getDeviceCode(connectedDevice.getName()), upFileVersion);
                    }
                }
            }
            // A percent lower than the previous one, for example 80 followed by 10, means the
            // transfer restarted, and an error toast is shown.
            if (lastProgress > percent) {
                ToastUtils.showToast(getContext(), getString(R.string.updata_Error_hint), 0);
            }
            lastProgress = percent;
            Logger.info("dfu_up", "onProgressChanged" + percent);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Logger.info("dfu_up", "onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Logger.info("dfu_up", "onDeviceDisconnecting");
            // Consumed on the first disconnect after reaching 100%, so the completion text and the
            // G5-specific hints are shown only once per run.
            if(isFirstLaunch){
                isFirstLaunch=false;
                progressView.setText("DFU" + getString(R.string.firmware_updata_complete_hint1_G5));
                if (appChannel!=null&&appChannel.contains("Gamesir-G5")){
                    hintLine1.setText(R.string.g5_reconnecte_hint1);
                    hintLine2.setText(R.string.g5_reconnecte_hint2);
                }
            }
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            Logger.info("dfu_up", "onDeviceDisconnected");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Logger.info("dfu_up", "onDfuCompleted");
            // Runs on the Timer's own thread, so all view changes are posted with runOnUiThread.
            // The two-second delay gives the device time to restart before the reconnect.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // For a G5 channel the reconnect continues only if gamesirState is still 11.
                    // G6 and T6 channels retry regardless, and bleState caps the attempts at 6.
                    if (((appChannel.contains("Gamesir-G5") && gamesirState == 11) || appChannel.contains("Gamesir-G6") || appChannel.contains("Gamesir-T6")) && bleState <= 6) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first attempt (bleState 1) resets the status views and
                                // disables the action button, so later retries do not redraw the
                                // same state.
                                if (bleState == 1){
                                    stateText.setText(getString(R.string.is_not_connected));
                                    stateIndicator.setBackgroundResource(R.drawable.view_gamesir_state_disconnected);
                                    statusIcon.setImageResource(R.mipmap.wrong);
                                    progressView.setVisibility(View.INVISIBLE);
                                    statusText.setVisibility(View.VISIBLE);
                                    actionButton.setEnabled(false);
                                    // A device still known by its OTA-mode name resets the state
                                    // to idle, so the manual-connect branch in scanCallback, which
                                    // skips state 11, can match the model's normal name again.
                                    if (connectedDevice != null && (connectedDevice.getName().equals("Gamesir-DFU-T6") || connectedDevice.getName().equals("Gamesir-G6_OTA"))) {
                                        gamesirState = STATE_IDLE2;
                                    }
                                }
                                onConnectClick2(null);
                                bleState++;
                            }
                        });
                    }
                }
            }, 2000);
            // This part runs right away, before the timer fires, so the delayed task already sees
            // gamesirState 11 and bleState 1.
            gamesirVersion = null;
            progressView.setText("DFU" + getString(R.string.firmware_updata_complete_hint1));
            dfuUpState = 4;
            dfuUpState = 5;
            if (appChannel!=null&&appChannel.contains("Gamesir-G5")){
                hintLine1.setText(R.string.g5_reconnecte_hint3);
                hintLine2.setText(R.string.g5_reconnecte_hint4);
            }
            // State 11 makes the next scan use the address-only reconnect branch.
            gamesirState = 11;
            bleState = 1;
            checkButton.setEnabled(true);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {

            Logger.info("dfu_up", "onDfuAborted");
            // An abort is acted on only when OTAUtils reports the BLE link as disconnected.
            // Otherwise it is only logged and the UI is left unchanged.
            if (OTAUtils.getInstance().isBleDisconnected()) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (connectedDevice != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bleState == 1){
                                        stateText.setText(getString(R.string.is_not_connected));
                                        stateIndicator.setBackgroundResource(R.drawable.view_gamesir_state_disconnected);
                                        statusIcon.setImageResource(R.mipmap.wrong);
                                        hintLine1.setText(getString(R.string.reconnection_hint1));
                                        hintLine2.setText(getString(R.string.reconnection_hint2));
                                        progressView.setVisibility(View.INVISIBLE);
                                        statusText.setVisibility(View.VISIBLE);
                                        actionButton.setEnabled(false);
                                    }
                                    // The T6 and G6 channels drop back to idle so their reconnect
                                    // can use the name-based branch. Other channels stay in 11 and
                                    // reconnect by address.
                                    if (appChannel.contains("Gamesir-T6")||appChannel.contains("Gamesir-G6")){
                                        gamesirState = STATE_IDLE2;
                                    }
                                    onConnectClick2(null);
                                    bleState++;
                                }
                            });
                        }
                    }
                }, 2000);
                gamesirVersion = null;
                progressView.setText("DFU" + getString(R.string.updata_fail_hint3));
                dfuUpState = 4;
                dfuUpState = 5;
                hintLine1.setText(getString(R.string.firmware_updata_complete_hint2));
                hintLine2.setText("");
                // Like completion, an abort leaves state 11 with bleState 1, and it shows the
                // failure text instead of the success text.
                gamesirState = 11;
                bleState = 1;
                checkButton.setEnabled(true);
                dfuUpState = 5;
            }
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            // Recovery runs only for errorType 0 or 2, and only when the link is down or the
            // device is still named as one of the two OTA-mode variants. Any other error is only
            // logged.
            if ((OTAUtils.getInstance().isBleDisconnected() || OTAUtils.getInstance().getDeviceName().contains("Gamesir-DFU-T6") || OTAUtils.getInstance().getDeviceName().contains("Gamesir-G6_OTA"))&&(errorType ==0||errorType ==2) ) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (connectedDevice != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bleState == 1){
                                        stateText.setText(getString(R.string.is_not_connected));
                                        stateIndicator.setBackgroundResource(R.drawable.view_gamesir_state_disconnected);
                                        statusIcon.setImageResource(R.mipmap.wrong);
                                        hintLine1.setText(getString(R.string.reconnection_hint1));
                                        hintLine2.setText(getString(R.string.reconnection_hint2));
                                        progressView.setVisibility(View.INVISIBLE);
                                        statusText.setVisibility(View.VISIBLE);
                                        actionButton.setEnabled(false);
                                    }
                                    if (appChannel.contains("Gamesir-T6")||appChannel.contains("Gamesir-G6")){
                                        gamesirState = STATE_IDLE2;
                                    }
                                    onConnectClick2(null);
                                    bleState++;
                                }
                            });
                        }
                    }
                }, 2000);
                gamesirVersion = null;
                progressView.setDrawMode(0);
                progressView.setText("DFU" + getString(R.string.updata_fail_hint3));
                dfuUpState = 4;
                dfuUpState = 5;
                hintLine1.setText(getString(R.string.firmware_updata_complete_hint2));
                hintLine2.setText("");
                // Same reconnect setup as after completion and abort: state 11, counter back to 1,
                // and the check button enabled again.
                gamesirState = 11;
                bleState = 1;
                checkButton.setEnabled(true);
                Logger.info("dfu_up", "onError error is " + error + "errorType" + errorType + " message " + message);
            }
            // Logged for every error, whether or not the recovery branch above ran.
            Logger.info("dfu_up", "onError error is " + error + "errorType" + errorType + " message " + message);
        }
    };

    // 日语环境下两段文字顺序颠倒
    private void showLocalizedLabel(String english, String japanese) {
        if (language.endsWith("ja")) {
            versionText2.setText(japanese + english);
        } else {
            versionText2.setText(english + japanese);
        }
    }

    /*
     * Drives the firmware-update screen for a Bluetooth controller: onCreate wires download-progress,
     * firmware-version and update-progress listeners, then registers two broadcast receivers. Two
     * callbacks do the deciding. onFileVersion runs when the user picks a firmware file, and onVersion
     * runs when the connected device reports its own version. Each compares the device version (kept
     * in the static gamesirVersion) against a target, either defaultFirmware for network mode or
     * upFileVersion for file mode. From that it picks an update mode in OTAUtils and sets the labels
     * and buttons. The two callbacks share fields such as upgradeWay, mcuUpdating and gamesirState, so
     * either can change how the other behaves.
     */

    public static final int RESULT_OK = 0;
    public static final int STATE_CONNECTED = 2;

    private BluetoothAdapter bluetoothAdapter;

    private String deviceName;
    /**
     * Target version for network mode. Every network-mode branch in onVersion checks it for null
     * first, so while it is null none of those branches changes the buttons.
     *
     * Version that is reported as the finished update when upgradeWay is 0; it is cleared
     * whenever a new device is chosen or the link drops.
     *
     * Target version when upgradeWay is 0. Cleared after a user-initiated disconnect.
     *
     * Trimmed version string of the entry last picked in the firmware list; it is the value
     * compared against gamesirVersion.
     *
     * The target version for upgradeWay 0; canUpgrade compares it with gamesirVersion and
     * startUpdate receives it.
     */
    // 匹配到的固件版本
    private String defaultFirmware;
    /**
     * Version string handed to onFileVersion for the chosen file. It is the target for all file-mode
     * comparisons in onVersion.
     *
     * Version that is reported instead of defaultFirmware when upgradeWay is non-zero.
     *
     * Target version when upgradeWay is 1.
     */
    private String upFileVersion;
    /**
     * Chooses which secondary comparison runs after the Bluetooth one. When true, the suffix
     * comparison runs (mode 2). When false, the MCU comparison runs (mode 1).
     *
     * Chooses between the MCU path (false) and the suffix-version full-upgrade path (true).
     *
     * When true, canUpgrade also runs the suffix comparison after the main version comparison.
     */
    private boolean isG5;
    /**
     * When true, onVersion skips the server version request. It also lets the network-mode
     * ladder run even if versionText2 does not show the new-version label.
     *
     * Must be true for the full-upgrade and calibration-hint branches. The MCU branch ignores it.
     */
    // 自动连接
    private boolean autoConnect;
    private LoadingDialog loadingDialog;

    private int workState = 0;
    /**
     * Starts idle at 5. The MCU branches move it to 3, together with gamesirState, when an
     * automatic MCU update begins.
     *
     * Starts at 5, which makes onError do nothing until this value is changed.
     *
     * Moves between DFU_STATE_IDLE and STATE_UPDATING. It gates which update modes let the
     * disconnect handler react.
     *
     * 5 is the idle DFU value; both onResume's idle reset and canExitPage's exit path require it.
     *
     * Set to 3 together with gamesirState when an MCU update is started from the firmware list.
     *
     * Starts at 5, and openFileChooser only opens the picker while it still equals 5 and
     * gamesirState is 2.
     */
    // 5: no upgrade running, ready to start one
    private int dfuUpState = OtaUpdateFragment.DFU_STATE_IDLE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "OTActivity be called");
        bleScanner = new BleScanner(getActivity());
        // 获取蓝牙适配器
        BluetoothManager bm = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bm.getAdapter();

        // 下载进度回调 用来更新UI
        HttpApi.getInstance().setDownloadCallback((status) -> {
            progressView.setText(getString(R.string.is_downloading_firmware) + status + "%");   // 下载进度百分比回调
        });

        // A single listener object carries all the firmware callbacks. onFileVersion is for a selected
        // file, onVersion is for the version the device reports, and onOtaState receives a
        // work-step number.
        OTAUtils.getInstance().setFirmwareListener(new DeviceScanner() {
            @Override
            public void onFileVersion(String s) {
                isFileLoading = false;
                // A null or empty version means the selected file could not be matched. That case
                // skips every comparison and only shows an error toast naming appChannel.
                if ((s != null)&&(!s.equals(""))) {
                    cachedVersion = deviceName;
                    // Selecting a file switches the fragment to file mode (1). After this,
                    // onVersion compares against upFileVersion rather than defaultFirmware.
                    upgradeWay = 1;
                    upFileVersion = s;
                    Toast.makeText(getActivity(), getString(R.string.selected_firmware_ver) + s, Toast.LENGTH_SHORT).show();
                    Logger.info("upFile_version",upFileVersion);
                    // Branch order matters. The "already latest" case needs all three comparisons
                    // to match and is tested first. After it, a Bluetooth-version difference wins
                    // over a suffix difference, and a suffix difference wins over an MCU
                    // difference. Each branch is guarded by a gamesirVersion null check, so before
                    // the device reports a version only the final else runs.
                    if (gamesirVersion != null &&(VersionComparer.compareBluetoothVersion(gamesirVersion, s, appChannel) == 0) && !VersionComparer.needsMcuUpdate(gamesirVersion, s, appChannel) && VersionComparer.compareSuffixVersion(gamesirVersion,s,appChannel)==0) {
                        versionText2.setText(getString(R.string.Is_the_latest_version));
                        progressView.setEnabled(false);
                        checkButton.setEnabled(true);
                        progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
                        progressView.setText(getString(R.string.dfu_not_update));
                        hintLine1.setVisibility(View.GONE);
                        hintLine2.setVisibility(View.GONE);
                    } else if (gamesirVersion!=null&&VersionComparer.compareBluetoothVersion(gamesirVersion,s, appChannel)!=0)  {   // 比蓝牙
                        OTAUtils.setUpdateModeForModel(appChannel, 0);
                        // A comparison result of exactly 1 shows the upgrade label. Any other
                        // non-zero result, for example -1, shows the downgrade label. Both append
                        // upFileVersion.
                        if (VersionComparer.compareBluetoothVersion(gamesirVersion, s, appChannel) == 1){
                            showLocalizedLabel(getString(R.string.can_update), upFileVersion);
                        } else {
                            showLocalizedLabel(getString(R.string.reduce_the_version), upFileVersion);
                        }
                        progressView.setEnabled(true);
                        checkButton.setEnabled(true);
                        progressView.setDrawMode(0);
                        progressView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                        progressView.setText(getString(R.string.updfu));
                        hintLine1.setVisibility(View.GONE);
                        hintLine2.setVisibility(View.GONE);
                    } else if (isG5&&gamesirVersion!=null&&VersionComparer.compareSuffixVersion(gamesirVersion,s,appChannel)!=0) {    // 比G5
                        OTAUtils.setUpdateModeForModel(appChannel, 2);
                        if (VersionComparer.compareSuffixVersion(gamesirVersion, s, appChannel) == 1){
                            showLocalizedLabel(getString(R.string.can_update), upFileVersion);
                        } else {
                            showLocalizedLabel(getString(R.string.reduce_the_version), upFileVersion);
                        }
                        progressView.setEnabled(true);
                        checkButton.setEnabled(true);
                        progressView.setDrawMode(0);
                        progressView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                        progressView.setText(getString(R.string.updfu));
                        hintLine1.setVisibility(View.GONE);
                        hintLine2.setVisibility(View.GONE);
                    } else if (!isG5&&gamesirVersion!=null&&VersionComparer.needsMcuUpdate(gamesirVersion,s, appChannel)&&!mcuUpdating) {    //比ＭＣＵ
                        OTAUtils.setUpdateModeForModel(appChannel, 1);
                        checkButton.setEnabled(true);
                        versionText2.setTextColor(getResources().getColor(R.color.colorblack));
                        showLocalizedLabel(getString(R.string.can_update), upFileVersion);
                        progressView.setEnabled(false);
                        progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
                        Logger.error(TAG, "get server version 正在进行MCU升级...");
                        if (autoConnecting) {
                            progressView.setText(getString(R.string.is_updataing_MCU));
                            checkButton.setEnabled(false);
                            mcuUpdating = true;
                            showUpHint(appChannel, getString(R.string.uphint2_mcu));
                            hintLine1.setVisibility(View.VISIBLE);
                            hintLine2.setVisibility(View.VISIBLE);
                            actionButton.setEnabled(false);
                            actionButton.setVisibility(View.INVISIBLE);
                            progressLayout.setVisibility(View.INVISIBLE);
                            gamesirState = 3;
                            dfuUpState = 3;
                            // Sent only after the UI and state fields have switched to
                            // MCU-updating. A version report that comes back while gamesirState is
                            // 3 and updateMode is 5 is then dropped by the early return in
                            // onVersion.
                            OTAUtils.getInstance().sendProbeRequest();
                        }
                    }else {
                        checkButton.setEnabled(true);
                        showLocalizedLabel(getString(R.string.can_update), upFileVersion);
                        progressView.setEnabled(false);
                        progressView.setDrawMode(0);
                        progressView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                        progressView.setText(getString(R.string.updfu));
                    }
                } else {
                    Logger.info(TAG, "upgradeWay:  " + upgradeWay);
                    Toast.makeText(getActivity(), getString(R.string.select_firmware_error_1) + " " + appChannel + " " + getString(R.string.select_firmware_error_2), Toast.LENGTH_SHORT).show();
                }
                // Runs on both the success path and the error path, so the loading dialog is
                // always dismissed once a selection result arrives.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onImageInfo(OTAUtils.ImageInfo mImageInfo) {
            }

            @Override
            public void onVersion(String rawVersion) {
                Logger.info(TAG, "versionCallback be called " +
                        "gamesirState is " + gamesirState + " updataMode is " + OTAUtils.updateMode);
                // Drops version reports during an automatic MCU update, so the UI set up for that
                // update is not overwritten.
                if (((gamesirState == 3) && (OTAUtils.updateMode == 5))) {
                    return;
                }
                // Because && binds tighter than ||, the first three checks form one group: a
                // non-empty version with a connected device. The alternative accepts a connected
                // device whose name is one of two fixed names, even when the version is empty.
                if ((rawVersion != null)&&(!"".equals(rawVersion))&&(connectedDevice!=null) ||
                        ((connectedDevice!=null) && (!"".equals(connectedDevice.getName()))&&((connectedDevice.getName().equals("Gamesir-DFU-T6")||connectedDevice.getName().equals("Gamesir-G6_OTA"))))) {
                    // The trimmed copy is what gets stored. The displayed text and several later
                    // comparisons use rawVersion as received.
                    gamesirVersion = rawVersion.trim();
                    Logger.info("version_gamesir",rawVersion.trim().replace(".",""));
                    // For names ending in zh or ja, the version is appended with no space. Every
                    // other language gets a single space before it.
                    if(language.endsWith("zh") || language.endsWith("ja")) {
                        versionText.setText(getString(R.string.at_present_dfu_version) + rawVersion);
                    } else {
                        versionText.setText(getString(R.string.at_present_dfu_version) + " " + rawVersion);
                    }
                    betaCheckBox.setEnabled(true);
                } else {
                    return;
                }
                // In network mode without auto-connect, each report triggers a server check. The
                // beta box maps to "1" when checked and "0" when not, and the reply goes to
                // messageHandler.
                if (upgradeWay == 0) {
                    if (!autoConnect) {
                        Logger.info("version_gamesir", "请求服务器版本号");
                        HttpApi.getInstance().checkFirmwareUpdate(messageHandler, gamesirVersion, (betaCheckBox.isChecked() ? "1" : "0"), appChannel, DeviceUtils.getVersionName(getActivity()));
                    }
                }
                Logger.info(TAG, "upgradeWay is " + upgradeWay + " isG5 " + isG5
                        + " ver ==  " + ((defaultFirmware == null) ? "null" : defaultFirmware)
                        + " upFileVer ==  " + ((upFileVersion == null) ? "null" : upFileVersion)
                        + " gamesirversion == " + ((gamesirVersion == null) ? "null" : gamesirVersion)
                        + " isMcuUping " + mcuUpdating);
                // In network mode the ladder runs only if versionText2 already shows the
                // new-version label, or if autoConnect is set. Otherwise the method returns and
                // leaves the buttons unchanged.
                if (upgradeWay == 0) {
                    if (versionText2.getText() == null || (!versionText2.getText().toString().contains(getString(R.string.new_dfu))&&!autoConnect))
                        return;
                    // Same decision ladder as onFileVersion, but against defaultFirmware, and the
                    // "already latest" case is tested last instead of first. Bluetooth differences
                    // still select mode 0, suffix differences mode 2 and MCU differences mode 1.
                    if ((defaultFirmware != null)&&(VersionComparer.compareBluetoothVersion(gamesirVersion, defaultFirmware, appChannel) != 0)){
                        checkButton.setEnabled(true);
                        Logger.error(TAG, "gamesir version is " + rawVersion + " is new version");
                        OTAUtils.setUpdateModeForModel(appChannel, 0);
                        if (VersionComparer.compareBluetoothVersion(rawVersion, defaultFirmware, appChannel) == 1){
                            showLocalizedLabel(getString(R.string.can_update), defaultFirmware);
                        } else {
                            showLocalizedLabel(getString(R.string.reduce_the_version), defaultFirmware);
                        }
                        progressView.setEnabled(true);
                        checkButton.setEnabled(true);
                        progressView.setDrawMode(0);
                        progressView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                        progressView.setText(getString(R.string.updfu));
                        hintLine1.setVisibility(View.GONE);
                        hintLine2.setVisibility(View.GONE);
                    }else if(isG5&&(defaultFirmware != null)&&((VersionComparer.compareSuffixVersion(gamesirVersion,defaultFirmware,appChannel) != 0))) {
                        OTAUtils.setUpdateModeForModel(appChannel, 2);
                        if (VersionComparer.compareSuffixVersion(rawVersion, defaultFirmware, appChannel) == 1){
                            showLocalizedLabel(getString(R.string.can_update), defaultFirmware);
                        } else {
                            showLocalizedLabel(getString(R.string.reduce_the_version), defaultFirmware);
                        }
                        checkButton.setEnabled(true);
                        Logger.error(TAG, "gamesir version is " + rawVersion + " is new version");
                        progressView.setEnabled(true);
                        checkButton.setEnabled(true);
                        progressView.setDrawMode(0);
                        progressView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                        progressView.setText(getString(R.string.updfu));
                        hintLine1.setVisibility(View.GONE);
                        hintLine2.setVisibility(View.GONE);
                    } else if (!isG5&&(defaultFirmware != null)&&(VersionComparer.needsMcuUpdate(rawVersion, defaultFirmware, appChannel))&&!mcuUpdating) {
                        OTAUtils.setUpdateModeForModel(appChannel, 1);
                        Logger.error(TAG, "gamesir version is " + rawVersion + " is new version");
                        versionText2.setTextColor(getResources().getColor(R.color.colorblack));
                        showLocalizedLabel(getString(R.string.can_update), defaultFirmware);
                        progressView.setEnabled(false);
                        progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
                        Logger.error(TAG, "version Callback 正在进行MCU升级...");
                        progressView.setText(getString(R.string.is_updataing_MCU));
                        if (autoConnecting) {
                            checkButton.setEnabled(false);
                            mcuUpdating = true;
                            showUpHint(appChannel,getString(R.string.uphint2_mcu));
                            hintLine1.setVisibility(View.VISIBLE);
                            hintLine2.setVisibility(View.VISIBLE);
                            actionButton.setEnabled(false);
                            actionButton.setVisibility(View.INVISIBLE);
                            progressLayout.setVisibility(View.INVISIBLE);
                            gamesirState = 3;
                            dfuUpState = 3;
                            OTAUtils.getInstance().sendProbeRequest();
                        }
                    } else if ((defaultFirmware != null)&&(VersionComparer.compareBluetoothVersion(rawVersion, defaultFirmware, appChannel) == 0) && !VersionComparer.needsMcuUpdate(rawVersion, defaultFirmware, appChannel) && VersionComparer.compareSuffixVersion(gamesirVersion,defaultFirmware,appChannel)==0) {//已经是最新版本
                        checkButton.setEnabled(true);
                        Logger.error(TAG, "gamesir version is " + rawVersion + " is new version");
                        versionText2.setTextColor(getResources().getColor(R.color.colorblack));
                        versionText2.setText(getString(R.string.Is_the_latest_version));
                        progressView.setEnabled(false);
                        progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
                        progressView.setText(getString(R.string.dfu_not_update));
                        hintLine1.setVisibility(View.GONE);
                        hintLine2.setVisibility(View.GONE);
                    }
                } else if (upgradeWay == 1) {
                    if ((versionText2.getText() == null)||(versionText2.getText().equals("")))
                        return;
                    if ((upFileVersion != null) && (VersionComparer.compareBluetoothVersion(rawVersion, upFileVersion, appChannel) != 0)) {
                        OTAUtils.setUpdateModeForModel(appChannel, 0);
                        checkButton.setEnabled(true);
                        Logger.error(TAG, "gamesir version is " + rawVersion + " is new version");
                        if (VersionComparer.compareBluetoothVersion(rawVersion, upFileVersion, appChannel) == 1){
                            showLocalizedLabel(getString(R.string.can_update),upFileVersion);
                        } else {
                            // The downgrade text here is set directly instead of through
                            // showLocalizedLabel. It is the only downgrade label in the file that
                            // uses plain concatenation.
                            versionText2.setText(getString(R.string.reduce_the_version) + upFileVersion);
                        }
                        progressView.setEnabled(true);
                        checkButton.setEnabled(true);
                        progressView.setDrawMode(0);
                        progressView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                        progressView.setText(getString(R.string.updfu));
                        hintLine1.setVisibility(View.GONE);
                        hintLine2.setVisibility(View.GONE);
                    } else if (isG5&&(upFileVersion != null) &&(VersionComparer.compareSuffixVersion(rawVersion,upFileVersion,appChannel)!=0)) {

                        checkButton.setEnabled(true);
                        OTAUtils.setUpdateModeForModel(appChannel, 2);
                        Logger.error(TAG, "gamesir version is " + rawVersion + " is new version");
                        if (VersionComparer.compareSuffixVersion(rawVersion,upFileVersion,appChannel) == 1){
                            showLocalizedLabel(getString(R.string.can_update),upFileVersion);
                        } else {
                            showLocalizedLabel(getString(R.string.reduce_the_version),upFileVersion);
                        }
                        progressView.setEnabled(true);
                        checkButton.setEnabled(true);
                        progressView.setDrawMode(0);
                        progressView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                        progressView.setText(getString(R.string.updfu));
                        hintLine1.setVisibility(View.GONE);
                        hintLine2.setVisibility(View.GONE);
                    } else if (!isG5&&(upFileVersion != null) && (VersionComparer.needsMcuUpdate(rawVersion, upFileVersion, appChannel))&&!mcuUpdating) {
                        OTAUtils.setUpdateModeForModel(appChannel, 1);
                        Logger.error(TAG, "gamesir version is " + rawVersion + " is new version");
                        versionText2.setTextColor(getResources().getColor(R.color.colorblack));
                        showLocalizedLabel(getString(R.string.can_update), upFileVersion);
                        progressView.setEnabled(false);
                        progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
                        Logger.error(TAG, "version Callback 正在进行MCU升级...");
                        progressView.setText(getString(R.string.is_updataing_MCU));
                        if (autoConnecting) {
                            checkButton.setEnabled(false);
                            mcuUpdating = true;
                            showUpHint(appChannel,getString(R.string.uphint2_mcu));
                            hintLine1.setVisibility(View.VISIBLE);
                            hintLine2.setVisibility(View.VISIBLE);
                            actionButton.setEnabled(false);
                            actionButton.setVisibility(View.INVISIBLE);
                            progressLayout.setVisibility(View.INVISIBLE);
                            gamesirState = 3;
                            dfuUpState = 3;
                            OTAUtils.getInstance().sendProbeRequest();
                        }

                    }else if ((upFileVersion != null)&&(VersionComparer.compareBluetoothVersion(rawVersion, upFileVersion, appChannel) == 0) && !VersionComparer.needsMcuUpdate(rawVersion, upFileVersion, appChannel) && VersionComparer.compareSuffixVersion(rawVersion,upFileVersion,appChannel)==0) {
                        checkButton.setEnabled(true);
                        Logger.error(TAG, "gamesir version is " + rawVersion + " is new version");
                        versionText2.setTextColor(getResources().getColor(R.color.colorblack));
                        versionText2.setText(getString(R.string.Is_the_latest_version));
                        progressView.setEnabled(false);
                        progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
                        progressView.setText(getString(R.string.dfu_not_update));
                        hintLine1.setVisibility(View.GONE);
                        hintLine2.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onOtaState(int mStep) {
                Logger.info(TAG,"vx workArea is " + mStep);
                if (OTAUtils.getInstance().getDeviceName().contains("Gamesir-VX")) {    // VX特殊处理
                    if (autoConnect && mStep == 1) {
                    }
                }
            }
        });

        // Update progress from OTAUtils is routed to upListener. It is registered after the
        // firmware listener, so both are in place before the receivers start delivering connection
        // events.
        OTAUtils.getInstance().setProgressListener(upListener);
        // GATT events come through the in-process LocalBroadcastManager. The second receiver is
        // registered with the activity so it can get system-wide broadcasts, which a local manager
        // never delivers.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gattReceiver, createConnectionFilter());
        getActivity().registerReceiver(bluetoothReceiver, createAclFilter());
    }

    /*
     * Runs the firmware-update screen for a Bluetooth gamepad and follows the connection state that
     * OTAUtils reports. It inflates one root view, caches it, and binds the rows, icons and
     * beta-firmware checkbox to click handlers. On resume it registers key-input and DFU progress
     * listeners. If a BLE link is already up while the screen still shows idle, it records the device,
     * sorts it by name, clears cached version data and asks HttpApi for firmware, with results
     * arriving on messageHandler. The integer fields gamesirState, scanState and dfuUpState form the
     * shared state that onResume, the checkbox listener and canExitPage test before acting.
     */

    /**
     * Named codes for the state fields; the code itself compares against literals, where
     * gamesirState 2 equals CONNECTED and dfuUpState 5 equals DFU_STATE_IDLE.
     */
    public static final int DISCONNECT = 1;
    public static final int STATE_IDLE = 0;
    public static final int CONNECTED = 2;
    /**
     * canExitPage treats 1 as a running scan and stops it; onResume resets the page to idle only
     * when this is 0.
     *
     * Reset to 0 on every scan-end broadcast, whatever branch handles it.
     *
     * Cleared to 0 when the post-update scan finds the device it was looking for.
     */
    public int scanState = 0;
    private ImageView connectStateIcon;
    private ImageView back_image;
    private ImageView backArrowIcon;
    private TextView calibrationRockerText;
    private ImageView footerImage;
    private TextView footerSubText;
    private ImageView mcuImage;
    private TextView titleText;
    private TextView aboutText;
    private TextView dfuTitleText;

    private TextView dfuPercentText;
    private TextView loadFileText;
    private TextView checkApkText;
    private TextView connectStateText;

    /**
     * Enabled in onResume once a connection is seen; its checked state sends "1" (beta) or "0"
     * (regular) in every firmware check.
     */
    private CheckBox betaCheckBox;
    // 摇杆区域和摇杆图标的半宽、半高，首次使用时测量
    private boolean rockerSizeMeasured;
    private int rockerCenterX;
    private int rockerCenterY;
    private int dotHalfWidth;
    private int dotHalfHeight;
    /**
     * Dialogs are created on first use and kept in these fields, so later calls reuse the same
     * instance.
     */
    private Dialog overButtonsDialog;

    private Dialog aboutDialog;
    private Button aboutEnterButton;
    private TextView softwareVersionText;

    /**
     * Layout params taken once in initViews from the version block and from the current and new
     * version texts.
     */
    private ViewGroup.LayoutParams lpDfuVersion;
    private ViewGroup.LayoutParams lpCurrentVersion;
    private ViewGroup.LayoutParams lpNewVersion;
    /**
     * Reset to 0 whenever a new version check starts, together with the cached version strings and
     * firmware info below.
     */
    private int versionInfoState = 0;
    private FirmwareListAdapter adapter;
    /**
     * Used only as a guard so initViews binds views and listeners on the first onActivityCreated
     * alone; the reused rootView keeps those bindings valid afterwards.
     */
    private boolean isFirmwareChecked;
    private boolean calibrationStarted;

    private Dialog calibrateHintDialog;
    private Dialog vxUpFailDialog;
    private TextView pcUpdateText;
    private TextView reconnectText;
    /**
     * true while resumed: onResume sets it and onPause clears it.
     */
    private boolean isPaused;

    /**
     * Kept across view recreation so onCreateView can hand back the same hierarchy instead of
     * inflating again.
     */
    private View rootView;

    private boolean hasConnected;

    /**
     * Resets calibrationStarted, then builds the hint dialog once. The dialog cannot be cancelled,
     * and its only button calls startCalibration before dismissing, so leaving the dialog always
     * starts calibration.
     */
    private void showCalibrateHint() {
        calibrationStarted = false;
        if (calibrateHintDialog == null) {
            View view;
            calibrateHintDialog = new Dialog(getActivity());
            view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_calibrate_hint, null);
            calibrateHintDialog.setContentView(view);
            calibrateHintDialog.setCancelable(false);
            view.findViewById(R.id.btn_dialog_enter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startCalibration();
                    calibrateHintDialog.dismiss();
                }
            });
        }

        // Keeps repeated calls from calling show() again on a dialog that is already visible.
        if (calibrateHintDialog != null && !calibrateHintDialog.isShowing()) {
            calibrateHintDialog.show();
        }
    }

    /**
     * Builds once a failure dialog that cannot be cancelled and offers two choices: the reconnect
     * text just dismisses it, and the PC-update text opens a help page through openUrl and then
     * dismisses.
     */
    private void showVxUpFailHint() {
        if (vxUpFailDialog == null) {
            View view;
            vxUpFailDialog = new Dialog(getActivity());
            view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_vx_up_fail_hint, null);
            pcUpdateText = (TextView) view.findViewById(R.id.tv_vx_pc_up);
            reconnectText = (TextView) view.findViewById(R.id.tv_vx_reconnect);
            reconnectText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    vxUpFailDialog.dismiss();
                }
            });
            pcUpdateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl("http://www.vendor.example/help/2104.html");
                    vxUpFailDialog.dismiss();
                }
            });
            vxUpFailDialog.setContentView(view);
            vxUpFailDialog.setCancelable(false);
        }

        if (vxUpFailDialog != null && !vxUpFailDialog.isShowing()) {
            vxUpFailDialog.show();
        }
    }

    /**
     * Moves the dot image inside the rocker area. newX and newY are scaled by half the area size,
     * so 0 centres the dot and ±1 puts its centre on an edge. Example: area 200×200, dot 20×20,
     * newX 0.5, newY -1 gives bounds left 140, top -10, right 160, bottom 10. Both arguments are
     * boxed Floats and get unboxed, so null throws a NullPointerException.
     */
    public void updateRockerPosition(Float newX, Float newY){
        // Sizes are read only here, so this first call must come after the rocker area and dot are
        // laid out; sizes read as 0 would stay cached.
        if (!rockerSizeMeasured){
            rockerCenterX = rockerLayout.getWidth()/2;
            rockerCenterY = rockerLayout.getHeight()/2;
            dotHalfWidth = mcuImage.getWidth()/2 ;
            dotHalfHeight = mcuImage.getHeight()/2;
            rockerSizeMeasured = true;
        }
        // Calls layout() directly, placing the dot by absolute bounds within its parent without
        // changing its LayoutParams.
        mcuImage.layout(rockerCenterX + roundPixel(rockerCenterX*newX) - dotHalfWidth,rockerCenterY + roundPixel(rockerCenterY*newY) - dotHalfHeight,rockerCenterX + roundPixel(rockerCenterX*newX) + dotHalfWidth,rockerCenterY + roundPixel(rockerCenterY*newY)+dotHalfHeight);
    }

    /**
     * Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
     */
    private static int roundPixel(float data){
        return Math.round(data);
    }

    // 返回一个配置好的IntentFilter
    private IntentFilter createConnectionFilter() {
        // Gathers the GATT connection lifecycle actions, the service's custom update,
        // info-failure, scan-end, notification, MCU-result and key-code broadcasts, and the
        // classic ACL-connected event, so one receiver can follow the whole session.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTING");
        intentFilter.addAction("ACTION_X1_UPDATE");
        intentFilter.addAction("ACTION_GETX1_INFOR_FAIL");
        intentFilter.addAction("ACTION_GATT_SCANEND");
        intentFilter.addAction("ACTION_HAS_ADD_NOTIFI");
        intentFilter.addAction("MCU_UPDATE_RESULT");
        intentFilter.addAction("KEY_CODE_FROM_SERVICE");
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        return intentFilter;
    }

    /*
    经典蓝牙
     */
    private IntentFilter createAclFilter() {
        // Holds only the ACL-connected event, for the classic Bluetooth path, where the link event
        // is all that matters.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        return intentFilter;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        Logger.info("UpFragmentlifeCycle","onCreateView be called "+ toString());
        // Reuses the view inflated the first time. It is detached from its old parent first,
        // because adding a view that still has a parent throws IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_up, container, false);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info("UpFragmentlifeCycle","onActivityCreated be called "+ toString());

        // The adapter is created once and survives view recreation, like rootView.
        if (adapter == null) {
            adapter = new FirmwareListAdapter(getActivity());
        }

        View view = getView();
        // initViews runs only on the first call; later calls get the same cached rootView, whose
        // views are already bound.
        if (!isFirmwareChecked) {
            initViews(view);

            isFirmwareChecked = true;
        }
    }

    @Override
    public void onResume() {
        isPaused = true;
        // 进入页面时设置按键监听
        OTAUtils.getInstance().setInputKeyStateListener(inputKeyListener);
        // 注册监听
        DfuServiceListenerHelper.registerProgressListener(getActivity(), dfuListener);

        // Falls back to idle state 0 only when the link is down, no DFU (5) or scan (0) is active,
        // and the state is not 3, 11 or 12, so those states survive a resume.
        if (OTAUtils.getInstance().isBleDisconnected() && dfuUpState==5 && scanState==0
                && gamesirState!=3 && gamesirState!=11 && gamesirState != 12) {
            gamesirState = 0;
            refreshByState();
        }

        // Acts only when the link is up but the screen still shows idle 0, for example a
        // connection made while the page was away. Once the state is 2, a later resume skips this
        // block.
        if (OTAUtils.getInstance().isBleConnected()) {
            if (gamesirState ==0) {
                mcuUpdating=false;
                activeDisconnect = false;
                hasConnected = true;
                betaCheckBox.setEnabled(true);
                gamesirState = 2; // 连接成功
                bluetoothListening = true;
                Logger.info(TAG,"ACTION_GATT_CONNECTED");
                calibrationStarted = false;
                connectedDevice = OTAUtils.getInstance().getDevice();

                deviceAddress = connectedDevice.getAddress();//获取设备的地址
                deviceName2 = connectedDevice.getName();//获取设备的名字
                // The first matching substring wins; a name that matches none of the tags leaves
                // connectFilter at its previous value.
                if (deviceName2.contains("Gamesir-G5")) {
                    connectFilter = "Gamesir-G5";
                } else if (deviceName2.contains("Gamesir-G6")) {
                    connectFilter = "Gamesir-G6";
                } else if (deviceName2.contains("Gamesir-T6")) {
                    connectFilter = "Gamesir-T6";
                } else if (deviceName2.contains("Gamesir-X1")) {
                    connectFilter = "Gamesir-X1";
                }else if (deviceName2.contains("GS-B05")) {
                    connectFilter = "GS-B05";
                } else if (deviceName2.contains("Gamesir-Z1")) {
                    connectFilter = "Gamesir-Z1";
                } else if (deviceName2.contains("Gamesir-Z2")) {
                    connectFilter = "Gamesir-Z2";
                } else if (deviceName2.contains("DELUX-S2")) {
                    connectFilter = "DELUX-S2";
                } else if (deviceName2.contains("Gamesir-VX")) {
                    connectFilter = "Gamesir-VX";
                }

                //获取设备类型
                detectDeviceType(connectedDevice);

                // Clears every cached version and firmware field so data from an earlier device
                // cannot show for the new one before the server answers.
                versionInfoState = 0;//获取版本信息的标识
                cachedVersion = null;
                upFileVersion = null;
                defaultFirmware = null;
                firmwareInfo = null;
                updateDeviceViews();

                // The server check needs the pad's firmware version, so no request is sent while
                // it is null. The checkbox maps to "1" for beta and "0" otherwise, and the app's
                // version name is sent along.
                if (gamesirVersion != null){
                    HttpApi.getInstance().checkFirmwareUpdate(messageHandler,
                            gamesirVersion, betaCheckBox.isChecked() ? "1" : "0",appChannel,
                            DeviceUtils.getVersionName(getActivity()));
                }
                refreshByState();
                startTimeout();
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        isPaused = false;
        super.onPause();
    }

    /**
     * Binds every view field and sets this fragment as the click listener on each tappable
     * element. The fields stay null until it runs, and onActivityCreated calls it before onResume
     * uses betaCheckBox.
     */
    private void initViews(View rootView) {
        connectStateIcon = (ImageView) rootView.findViewById(R.id.iv_my);
        connectStateIcon.setOnClickListener(this);
        statusText = (TextView) rootView.findViewById(R.id.tv_search_gamesir);
        back_image = (ImageView) rootView.findViewById(R.id.iv_title);

        footerLayoutA = (RelativeLayout) rootView.findViewById(R.id.rl_t6_connect);//连接t6
        g5Connect = (RelativeLayout) rootView.findViewById(R.id.rl_g5_connect);//gamesir-g5
        connectLayout = (RelativeLayout) rootView.findViewById(R.id.rl_g6_connect);
        itemLayoutB = (RelativeLayout) rootView.findViewById(R.id.rl_x1_connect);
        z1Connect = (RelativeLayout) rootView.findViewById(R.id.rl_x2_connect);
        itemLayoutC = (RelativeLayout) rootView.findViewById(R.id.rl_z1_connect);
        itemLayoutD = (RelativeLayout) rootView.findViewById(R.id.rl_z2_connect);
        dfuLayout = (RelativeLayout) rootView.findViewById(R.id.rl_vx_connect);
        delux_s2_connect = (RelativeLayout) rootView.findViewById(R.id.rl_delux_s2_connect);
        itemLayoutF = (RelativeLayout) rootView.findViewById(R.id.rl_questions);
        statusText.setOnClickListener(this);
        footerLayoutA.setOnClickListener(this);
        g5Connect.setOnClickListener(this);
        connectLayout.setOnClickListener(this);
        itemLayoutB.setOnClickListener(this);
        z1Connect.setOnClickListener(this);
        itemLayoutC.setOnClickListener(this);
        itemLayoutD.setOnClickListener(this);
        delux_s2_connect.setOnClickListener(this);
        dfuLayout.setOnClickListener(this);
        itemLayoutF.setOnClickListener(this);
        backArrowIcon = (ImageView) rootView.findViewById(R.id.iv_back);
        backArrowIcon.setOnClickListener(this);

        footerLayoutB = (RelativeLayout) rootView.findViewById(R.id.rl_calibration_rocker);//校准摇杆
        bottomBarLayout = (RelativeLayout) rootView.findViewById(R.id.rl_vx_updata_hint);
        calibrationRockerText = (TextView) rootView.findViewById(R.id.tv_calibration_rocker);//校准摇杆
        footerImage = (ImageView) rootView.findViewById(R.id.iv_update_questions);
        footerImage.setOnClickListener(this);
        footerSubText = (TextView) rootView.findViewById(R.id.tv_test_gamepad);
        calibrationRockerText.setOnClickListener(this);
        footerSubText.setOnClickListener(this);

        progressLayout = (RelativeLayout) rootView.findViewById(R.id.rl_up_other_version);
        statusIcon = (ImageView) rootView.findViewById(R.id.iv_connect_state);
        progressView = (UpProgressView) rootView.findViewById(R.id.tv_up_dfu);
        progressView.setOnClickListener(this);
        titleText = (TextView) rootView.findViewById(R.id.tv_head_id);

        connectHintText = (TextView) rootView.findViewById(R.id.tv_connect_hint);
        checkButton = (TextView) rootView.findViewById(R.id.tv_more);
        checkButton.setOnClickListener(this);
        dfuTitleText = (TextView) rootView.findViewById(R.id.tv_vx_updata);
        dfuPercentText = (TextView) rootView.findViewById(R.id.tv_vx_usb_updata);
        dfuTitleText.setOnClickListener(this);
        dfuPercentText.setOnClickListener(this);

        versionText = (TextView) rootView.findViewById(R.id.tv_current_dfu_version);//显示当前版本号
        stateText = (TextView) rootView.findViewById(R.id.tv_gamesir_connect_state);
        stateIndicator = rootView.findViewById(R.id.vi_gamesir_connect_state);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.ll_dfu_version);
        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.rl_gameir_connect_state);
        hintLine1 = (TextView) rootView.findViewById(R.id.tv_uphint1);
        hintLine2 = (TextView) rootView.findViewById(R.id.tv_uphint2);
        deviceNameText = (TextView) rootView.findViewById(R.id.tv_connected_gamesir_name);//连接上的设备名字
        versionText2 = (TextView) rootView.findViewById(R.id.tv_new_dfu_version);//新版本号
        actionButton = (TextView) rootView.findViewById(R.id.tv_gamesir_disconnect);
        actionButton.setOnClickListener(this);
        betaCheckBox = (CheckBox) rootView.findViewById(R.id.cb_isbeta);//是否使用测试固件

        // Checking the box first asks for confirmation: confirm fetches the list again in beta
        // mode. Cancel unchecks the box, which calls this listener again through the unchecked
        // branch and fetches the regular list.
        betaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.info(TAG ,"cb_isbeta be checkedChanged isChecked " + isChecked);
                if (isChecked) {//选中
                    AlertDialog.Builder cbTestBuilder;
                    AlertDialog dialog;
                    cbTestBuilder = new AlertDialog.Builder(getActivity());
                    cbTestBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // A fetch happens only for a connected pad (2); otherwise the checkbox
                            // just keeps the choice for the next check in onResume.
                            if (gamesirState==2) {
                                defaultFirmware = null;
                                firmwareInfo = null;
                                versionInfoState = 0;

                                versionText2.setText(getString(R.string.is_getting_information));
                                HttpApi.getInstance().checkFirmwareUpdate(messageHandler,
                                        gamesirVersion, betaCheckBox.isChecked() ? "1" : "0",appChannel,
                                        DeviceUtils.getVersionName(getActivity()));
                            }
                        }
                    });
                    cbTestBuilder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            betaCheckBox.setChecked(false);
                            dialog.dismiss();
                        }
                    });
                    cbTestBuilder.setMessage(getString(R.string.updata_test_firmware_hint));
                    cbTestBuilder.setTitle(getString(R.string.warm));
                    dialog = cbTestBuilder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    // Button colours are set after show(), because getButton returns null until
                    // the dialog has been shown and built its buttons.
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorblue));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorblue));
                } else {
                    if (gamesirState==2) {
                        defaultFirmware = null;
                        firmwareInfo = null;
                        versionInfoState = 0;

                        versionText2.setText(getString(R.string.is_getting_information));
                        HttpApi.getInstance().checkFirmwareUpdate(messageHandler,
                                gamesirVersion, betaCheckBox.isChecked() ? "1" : "0",appChannel,
                                DeviceUtils.getVersionName(getActivity()));
                    }
                }
            }
        });
        // Taken from the current resource configuration, for example "zh" or "en".
        language = getResources().getConfiguration().locale.getLanguage();
        lpDfuVersion = contentLayout.getLayoutParams();
        lpCurrentVersion = versionText.getLayoutParams();
        lpNewVersion = versionText2.getLayoutParams();

        connectStateText = (TextView) rootView.findViewById(R.id.tv_local_file);//本地文件
        connectStateText.setOnClickListener(this);

    }

    /**
     * Chooses the help page from the language captured in initViews: a code ending in "zh" gets
     * the first page, any other language the second, and the page opens through an ACTION_VIEW
     * intent.
     */
    public void openHelpPage(View view){
        Uri uri;
        if (language.endsWith("zh")) {
            uri = Uri.parse("http://www.vendor.example/help/");
        } else {
            uri = Uri.parse("https://brand.example/apps/help-center");
        }
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Builds the overflow menu once and pins it to the top-right of the window. Each of its three
     * entries dismisses the menu before acting: about, load a local update file, and check for an
     * app update.
     */
    private void showOverButtonsDialog() {
        if (overButtonsDialog == null){
            overButtonsDialog = new Dialog(getActivity());
            View overButtonsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_overbuttons, null);
            overButtonsDialog.setContentView(overButtonsView);
            Window dialogWindow = overButtonsDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.TOP|Gravity.RIGHT);
            dialogWindow.setAttributes(lp);
            aboutText = (TextView) overButtonsView.findViewById(R.id.tv_about);
            loadFileText = (TextView) overButtonsView.findViewById(R.id.tv_loadupfile);//更新本地文件
            checkApkText = (TextView) overButtonsView.findViewById(R.id.tv_checkUpApk);//检查更新
            // The about dialog object is reused, but its content view is inflated again on every
            // tap, so the button and version-text fields always point to the latest view.
            aboutText.setOnClickListener(new View.OnClickListener() {//信息
                public void onClick(View v) {
                    if (overButtonsDialog.isShowing()){
                        overButtonsDialog.dismiss();
                    }
                    String apkVersion = DeviceUtils.getVersionName(getActivity());
                    //信息
                    if(aboutDialog == null){
                        aboutDialog = new Dialog(getActivity());
                    }
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_about, null);
                    aboutDialog.setContentView(view);
                    aboutDialog.setCancelable(false);
                    aboutDialog.show();
                    aboutEnterButton = (Button) view.findViewById(R.id.btn_dialog_enter);
                    softwareVersionText = (TextView) view.findViewById(R.id.tv_software);
                    softwareVersionText.setText("Version is " + apkVersion);
                    aboutEnterButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (aboutDialog.isShowing()) {
                                aboutDialog.dismiss();
                            }
                        }
                    });
                }
            });
            loadFileText.setOnClickListener(new View.OnClickListener() {//更新本地文件
                public void onClick(View v) {
                    if (overButtonsDialog.isShowing()){
                        overButtonsDialog.dismiss();
                    }
                    openFileChooser();
                }
            });
            checkApkText.setOnClickListener(new View.OnClickListener() {//检查更新
                public void onClick(View v) {
                    if (overButtonsDialog.isShowing()){
                        overButtonsDialog.dismiss();
                    }
                    ((StartActivity)getActivity()).checkUpdate(false);
                }
            });
        }
        overButtonsDialog.show();
    }

    // 返回 true 表示已处理返回操作，false 表示可以离开页面
    public boolean canExitPage() {
        Logger.info( TAG ,"scanState is " + scanState + " gamesirState is " + gamesirState);
        boolean canExit = true;
        // Compares the status text against the localized reconnect string, so this branch depends
        // on the text shown as well as on state 12.
        if (gamesirState == 12 && statusText.getText().toString().contains(getString(R.string.Reconnection))){
            connectFilter = null;
            otaCallback = null;
            versionInfoState = 0;//获取版本信息的标识
            cachedVersion = null;
            upFileVersion = null;
            dfuUpState = 4;
            dfuUpState = 5;
            Logger.info("broadcast", "ACTION_GATT_DISCONNECTED");
            gamesirState = 0;
            defaultFirmware = null;
            firmwareInfo = null;
            refreshByState();
        } else if (gamesirState != 11 && gamesirState != 3 && dfuUpState == 5
                && !progressView.getText().toString().equals(getString(R.string.is_updataing_MCU))) {
            if (scanState == 1 && (gamesirState == 0 || gamesirState == 12)){
                OTAUtils.getInstance().stopScan();
            } else if (gamesirState==2&&OTAUtils.getInstance().isBleConnected()) {
                // Marked as requested here before the command goes out, so later disconnect
                // handling can tell it apart.
                activeDisconnect = true;
                OTAUtils.getInstance().sendConnectCommand();
            } else {
                // Reached when the state is 2 but the link is already down, or when the page is
                // idle with no scan running.
                canExit = false;
            }
        } else {
            Toast.makeText(getActivity(),R.string.not_close_window,Toast.LENGTH_SHORT).show();
        }
        return canExit;
    }

    /*
     * Drives a gamepad's firmware-update and stick-calibration screen inside the host activity. It
     * switches between a list of device entry rows and a single-device detail view, lets the user pick
     * a version from a server-provided list, and compares that version with the pad's reported one to
     * choose an update mode on OTAUtils. The mode is 0 when the Bluetooth versions differ, 2 when only
     * the suffix differs (G5 only) and 1 when an MCU update is needed. The int gamesirState ties the
     * flows together: 2 is required before the firmware list or calibration respond, DFU_STATE_IDLE
     * marks a running calibration, and 3 marks a started MCU update. Calibration runs as
     * startCalibration, then showCalibrationDialog, then either an 8-second timer task or a manual
     * stopCalibration.
     */

    private TextView statusText, versionText2, closeText, calibrateHintText, hintLine1, hintLine2, checkButton, actionButton, connectHintText;
    public static final int STATE_CANCELLED = 11;
    public static final int PAGE_DETAIL = 1;
    private RelativeLayout g5Connect, itemLayoutF, dfuLayout,
            itemLayoutB, z1Connect, itemLayoutC, itemLayoutD, delux_s2_connect;
    private int counter = 0;
    private Dialog bleDialog, calibrateDialog;
    private RelativeLayout connectLayout, rockerLayout;
    private RelativeLayout progressLayout, footerLayoutA, footerLayoutB;
    private Button cancelButton;
    private Timer calibrateTimer;
    private TimerTask calibrateTimerTask;
    private Dialog firmwareDialog;
    private List<GameSirersionsState.DataBean> firmwareList;
    /**
     * Cleared to null, together with otaCallback, upFileVersion and upgradeWay, on every
     * firmware pick so nothing from an earlier selection carries over.
     */
    // 缓存的固件版本
    private String cachedVersion;
    private View headerView, footerView;
    private FrameLayout containerLayout;
    /**
     * mcuUpdating keeps the MCU branch from being started twice. It only becomes true when
     * autoConnecting is also true.
     *
     * Guards the notification handler from starting a second MCU update while one is running.
     * Cleared on connect, disconnect and MCU result.
     *
     * Latch that lets the MCU branches start only once. Once it is true, those branches are
     * skipped and control falls to the next branch in the ladder.
     *
     * Only matters in update mode 5. An interrupted update then also shows the failure hint.
     *
     * Set when notifications are enabled and cleared on disconnect. The MCU update only starts
     * while it is true.
     *
     * Only when true do the MCU branches actually begin the update: they set the state fields and
     * send a probe request. Otherwise they just show the label and a disabled button.
     */
    // 自动连接中
    private boolean mcuUpdating, autoConnecting;

    /**
     * Passing true switches to the single-device detail view: it hides every device entry row and
     * shows the back controls and status text. Passing false restores the rows and also resets the
     * progress widgets, so the next device opened starts with a hidden, disabled action button.
     * Both paths cast the host to StartActivity, which throws ClassCastException under any other
     * host.
     */
    private void setTabHostHidden(boolean hidden) {
        if (hidden) {
            // 隐藏设备相关View
            g5Connect.setVisibility(View.GONE);
            connectLayout.setVisibility(View.GONE);
            footerLayoutA.setVisibility(View.GONE);
            itemLayoutB.setVisibility(View.GONE);
            dfuLayout.setVisibility(View.GONE);
            z1Connect.setVisibility(View.GONE);
            itemLayoutC.setVisibility(View.GONE);
            itemLayoutD.setVisibility(View.GONE);
            delux_s2_connect.setVisibility(View.GONE);
            itemLayoutF.setVisibility(View.GONE);
            back_image.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            backArrowIcon.setVisibility(View.VISIBLE);
            connectHintText.setVisibility(View.GONE);
            ((StartActivity) getActivity()).applyLocale();
            Logger.info("dfuconnect", "hideFragMentTabHost");
        } else {
            // 显示设备相关View
            titleText.setText(getString(R.string.device_management));
            g5Connect.setVisibility(View.VISIBLE);
            connectLayout.setVisibility(View.VISIBLE);
            footerLayoutA.setVisibility(View.VISIBLE);
            itemLayoutB.setVisibility(View.VISIBLE);
            dfuLayout.setVisibility(View.VISIBLE);
            z1Connect.setVisibility(View.VISIBLE);
            itemLayoutC.setVisibility(View.VISIBLE);
            itemLayoutD.setVisibility(View.VISIBLE);
            delux_s2_connect.setVisibility(View.VISIBLE);
            itemLayoutF.setVisibility(View.VISIBLE);
            connectHintText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            back_image.setVisibility(View.GONE);
            backArrowIcon.setVisibility(View.INVISIBLE);
            // 重置进度相关View状态
            progressLayout.setVisibility(View.INVISIBLE);
            actionButton.setEnabled(false);
            actionButton.setVisibility(View.INVISIBLE);
            footerLayoutB.setVisibility(View.GONE);
            bottomBarLayout.setVisibility(View.GONE);
            statusIcon.setVisibility(View.INVISIBLE);
            ((StartActivity) getActivity()).showTabs();
            Logger.info("dfuconnect", "showFragMentTabHost");
        }
    }

    /**
     * Only acts while gamesirState is 2. With both the server info and the pad version present it
     * shows the picker. If exactly one of them is missing it shows a toast naming what is still
     * loading. If both are missing, or the state is not 2, it does nothing.
     */
    private void showFirmwareListDialog() {
        if (gamesirState == 2 && firmwareInfo != null && gamesirVersion != null) {
            if (firmwareDialog == null) {
                firmwareDialog = new Dialog(getActivity());
            }
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_firmwarever_list, null);
            firmwareDialog = new Dialog(getActivity());
            firmwareDialog.setContentView(dialogView);
            // Not cancelable, so the dialog closes only through the cancel button or by picking an
            // entry.
            firmwareDialog.setCancelable(false);
            firmwareDialog.show();

            cancelButton = (Button) dialogView.findViewById(R.id.btn_dialog_scan_cancle);
            ListView firmwareListView = (ListView) dialogView.findViewById(R.id.listview_firmware);

            // 设置空状态显示
            TextView emptyView = new TextView(getActivity());
            emptyView.setText(getString(R.string.note_updata_firmware_hint));
            emptyView.setGravity(Gravity.CENTER);

            // 设置适配器
            adapter.setItems(firmwareList);
            firmwareListView.setAdapter(adapter);
            firmwareListView.setEmptyView(emptyView);

            // 设置列表点击监听
            firmwareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Dismisses and clears the previous upgrade choice before evaluating the new
                    // pick, so every branch below starts from the same reset state.
                    firmwareDialog.dismiss();
                    upgradeWay = 0;
                    otaCallback = null;
                    cachedVersion = null;
                    upFileVersion = null;

                    // A null or empty firmwareList falls through to the "latest version" branch
                    // near the end, with the upgrade button disabled.
                    if (firmwareList != null && firmwareList.size() != 0) {
                        // 获取选中的固件信息
                        selectedFirmware = (GameSirersionsState.DataBean) adapter.getItems().get(position);
                        defaultFirmware = selectedFirmware.getVer().trim();
                        Logger.info("version_service", defaultFirmware);

                        // Branches are tried in order: no update at all; Bluetooth version differs
                        // (mode 0); G5-only suffix differs (mode 2); non-G5 MCU update needed
                        // (mode 1); otherwise a generic label. For example, when
                        // compareBluetoothVersion and compareSuffixVersion return 0 and
                        // needsMcuUpdate returns false, the first branch shows "latest version"
                        // and disables the button.
                        if (gamesirVersion != null && VersionComparer.compareBluetoothVersion(gamesirVersion, defaultFirmware, appChannel) == 0
                                && !VersionComparer.needsMcuUpdate(gamesirVersion, defaultFirmware, appChannel) && VersionComparer.compareSuffixVersion(gamesirVersion, defaultFirmware, appChannel) == 0) {
                            // 版本完全相同，不需要任何更新
                            versionText2.setText(getString(R.string.Is_the_latest_version));
                            progressView.setEnabled(false);
                            progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
                            progressView.setText(getString(R.string.dfu_not_update));
                            hintLine1.setVisibility(View.GONE);
                            hintLine2.setVisibility(View.GONE);
                        } else if (gamesirVersion != null && VersionComparer.compareBluetoothVersion(gamesirVersion, defaultFirmware, appChannel) != 0) {
                            // 蓝牙固件版本不同
                            OTAUtils.setUpdateModeForModel(appChannel,0);
                            // A result of 1 shows the can_update label. Any other non-zero result
                            // shows reduce_the_version, yet the button is enabled either way, so a
                            // downgrade can also be started.
                            if (VersionComparer.compareBluetoothVersion(gamesirVersion, defaultFirmware, appChannel) == 1) {
                                showLocalizedLabel(getString(R.string.can_update), defaultFirmware);
                            } else {
                                showLocalizedLabel(getString(R.string.reduce_the_version), defaultFirmware);
                            }

                            // 启用升级按钮
                            progressView.setEnabled(true);
                            checkButton.setEnabled(true);
                            progressView.setProgress(0);
                            progressView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                            progressView.setText(getString(R.string.updfu));
                            hintLine1.setVisibility(View.GONE);
                            hintLine2.setVisibility(View.GONE);

                        } else if (isG5 && gamesirVersion != null && VersionComparer.compareSuffixVersion(gamesirVersion, defaultFirmware, appChannel) != 0) {
                            OTAUtils.setUpdateModeForModel(appChannel,2);
                            if (VersionComparer.compareSuffixVersion(gamesirVersion, defaultFirmware, appChannel) == 1) {
                                showLocalizedLabel(getString(R.string.can_update), defaultFirmware);
                            } else {
                                showLocalizedLabel(getString(R.string.reduce_the_version), defaultFirmware);
                            }

                            // 启用升级按钮
                            progressView.setEnabled(true);
                            checkButton.setEnabled(true);
                            progressView.setProgress(0);
                            progressView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                            progressView.setText(getString(R.string.updfu));
                            hintLine1.setVisibility(View.GONE);
                            hintLine2.setVisibility(View.GONE);
                        } else if (!isG5&&gamesirVersion != null && VersionComparer.needsMcuUpdate(gamesirVersion, defaultFirmware, appChannel) && !mcuUpdating) {
                            // 需要MCU更新
                            OTAUtils.setUpdateModeForModel(appChannel,1);
                            versionText2.setTextColor(getResources().getColor(R.color.colorblack));
                            showLocalizedLabel(getString(R.string.can_update), defaultFirmware);

                            progressView.setEnabled(false);
                            progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);

                            Logger.error(TAG, "get server version 正在进行MCU升级...");
                            progressView.setText(getString(R.string.is_updataing_MCU));

                            // Only with autoConnecting is the MCU update actually begun. Moving
                            // gamesirState to 3 takes the fragment out of state 2, so the firmware
                            // list and calibration stop responding until the state returns to 2.
                            if (autoConnecting) {
                                mcuUpdating = true;
                                // 显示MCU更新提示
                                showUpHint(appChannel, getString(R.string.uphint2_mcu));
                                hintLine1.setVisibility(View.VISIBLE);
                                hintLine2.setVisibility(View.VISIBLE);

                                // 隐藏操作按钮
                                actionButton.setVisibility(View.INVISIBLE);
                                progressLayout.setVisibility(View.INVISIBLE);

                                // 设置DFU状态
                                gamesirState = 3;
                                dfuUpState = 3;
                                actionButton.setEnabled(false);
                                OTAUtils.getInstance().sendProbeRequest();
                            }
                        } else {
                            // 其他情况：新版本可更新
                            versionText2.setText(getString(R.string.new_dfu) + defaultFirmware);
                            progressView.setEnabled(false);
                            progressView.setProgress(0);
                            progressView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                            progressView.setText(getString(R.string.updfu));
                        }
                    } else {
                        versionText2.setText(getString(R.string.Is_the_latest_version));
                        progressView.setEnabled(false);
                        progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
                        progressView.setText(getString(R.string.dfu_not_update));
                    }
                }
            });

            // 设置取消按钮点击监听
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only closes the dialog; the earlier pick and its update mode stay as
                    // they were.
                    firmwareDialog.dismiss();
                }
            });
        } else if (gamesirState == 2 && firmwareInfo == null && gamesirVersion != null) {
            // 尚未从服务器获取到固件信息
            Toast.makeText(getActivity(), getString(R.string.is_getting_firmware_from_service), Toast.LENGTH_SHORT).show();
        } else if (gamesirState == 2 && firmwareInfo != null && gamesirVersion == null) {
            // 尚未获取到手柄固件版本
            Toast.makeText(getActivity(), getString(R.string.is_getting_gamepad_firmware), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only runs from state 2. It moves the state to DFU_STATE_IDLE, so repeated taps do nothing
     * and stopCalibration can tell a calibration is running. The G6 channel uses the async start
     * command, and every other channel uses the blocking one. A one-shot task then ends the
     * calibration 8000 ms later on the Timer's own thread.
     */
    private void startCalibration() {
        Logger.info(TAG, "onCalibrate be called gamesirState is " + gamesirState);
        if (gamesirState == 2) {
            calibrationCanceled=false;
            gamesirState = DFU_STATE_IDLE;
            if(appChannel!=null&&appChannel.equals("Gamesir-G6")){
                OTAUtils.getInstance().sendCalibrateStartAsync();
            }else {
                OTAUtils.getInstance().sendCalibrateStart();
            }

            showCalibrationDialog();
            // A new Timer is created for each run. stopCalibration cancels it through
            // cancelCalibrationTimers so a manual stop beats the scheduled task.
            calibrateTimer = new Timer();
            calibrateTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // With no connectedDevice the task does nothing, and gamesirState stays at
                    // DFU_STATE_IDLE until stopCalibration runs.
                    if (connectedDevice != null) {
                        if(appChannel!=null&&appChannel.equals("Gamesir-G6")){
                            OTAUtils.getInstance().finishCalibration();
                            // The dialog's views are changed through runOnUiThread because this
                            // code runs on the Timer thread, not the main thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (calibrateDialog != null && calibrateDialog.isShowing()) {
                                        // If the user already pressed close, the dialog is
                                        // dismissed. Otherwise the rocker picture is swapped for
                                        // the result image and the test link.
                                        if(calibrationCanceled){
                                            calibrateDialog.dismiss();
                                        }else {
                                            rockerLayout.setVisibility(View.INVISIBLE);
                                            calibrateImage.setVisibility(View.VISIBLE);
                                            calibrateHintText.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                            // The state returns to 2 only while BLE is still connected; otherwise
                            // it stays at DFU_STATE_IDLE and the list and calibration remain
                            // blocked.
                            if(OTAUtils.getInstance().isBleConnected()){
                                gamesirState = 2;
                            }
                        }else {
                            // Other channels only get the end command from the task; this branch
                            // does not change gamesirState.
                            OTAUtils.getInstance().sendCalibrateEnd();
                        }
                    }
                }
            };
            // Fires once, 8000 ms (8 seconds) after the start command was sent.
            calibrateTimer.schedule(calibrateTimerTask, 8000L);
        }
    }

    /**
     * The dialog and its view references are built once and cached in fields. Later calls reset it
     * to show the rocker layout and hide the result image and test link left over from the
     * previous run.
     */
    private void showCalibrationDialog() {
        if (calibrateDialog == null) {
            // 创建新的校准对话框
            calibrateDialog = new Dialog(getActivity());
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_calibrate, null);
            calibrateDialog.setContentView(dialogView);
            calibrateDialog.setCancelable(false);

            // 获取视图组件引用
            rockerLayout = (RelativeLayout) dialogView.findViewById(R.id.rl_rocker);
            mcuImage = (ImageView) dialogView.findViewById(R.id.iv_rocker);
            calibrateImage = (ImageView) dialogView.findViewById(R.id.iv_calibrate_result);
            closeText = (TextView) dialogView.findViewById(R.id.tv_close);

            // 设置关闭按钮点击监听
            closeText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopCalibration();
                }
            });

            // 跳转手柄测试页
            calibrateHintText = (TextView) dialogView.findViewById(R.id.tv_gamesir_test);
            calibrateHintText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (calibrateDialog != null && calibrateDialog.isShowing()) {
                        calibrateDialog.dismiss();
                    }

                    Intent intent;
                    if (deviceName2.contains("Gamesir-G5")) {
                        intent = new Intent(getActivity(), G5GamepadTestActivity.class);
                        intent.putExtra("deviceType", "G5");
                        startActivity(intent);
                    } else if (deviceName2.contains("Gamesir-G6")) {
                        intent= new Intent(getActivity(), G6GamepadTestActivity.class);
                        intent.putExtra("deviceType", "G6");
                        startActivity(intent);
                    }
                }
            });
        } else {
            // 重用已存在的对话框
            rockerLayout.setVisibility(View.VISIBLE);
            calibrateImage.setVisibility(View.GONE);
            calibrateHintText.setVisibility(View.GONE);
        }

        calibrateDialog.show();
    }

    private void stopCalibration() {
        // Timers are cancelled first so the scheduled end task cannot also fire after a manual
        // stop.
        cancelCalibrationTimers();

        // DFU_STATE_IDLE here means a calibration started by startCalibration is still running.
        // Any other state only closes the dialog.
        if (gamesirState == DFU_STATE_IDLE) {
            // Setting the flag tells a timer runnable that may already be queued to dismiss the
            // dialog instead of showing the result.
            calibrationCanceled=true;
            if(appChannel!=null&&appChannel.equals("Gamesir-G6")){
                OTAUtils.getInstance().finishCalibration();
                if (calibrateDialog != null && calibrateDialog.isShowing()) {
                    if(calibrationCanceled){
                        calibrateDialog.dismiss();
                    }else {
                        rockerLayout.setVisibility(View.INVISIBLE);
                        calibrateImage.setVisibility(View.VISIBLE);
                        calibrateHintText.setVisibility(View.VISIBLE);
                    }
                }
                // As in the timer path, the state returns to 2 only while BLE is connected.
                if(OTAUtils.getInstance().isBleConnected()){
                    gamesirState = 2;
                }
            }
            else {
                // Other channels get only the end command here; the dialog and gamesirState are
                // left as they are in this branch.
                OTAUtils.getInstance().sendCalibrateEnd();
            }
        } else {
            // 未在校准中，直接关闭对话框
            if (calibrateDialog != null && calibrateDialog.isShowing()) {
                calibrateDialog.dismiss();
            }
        }
    }

    /**
     * Timer.cancel stops its thread and drops any scheduled task. Nulling both fields lets the
     * next startCalibration create fresh ones, and repeated calls do nothing.
     */
    private void cancelCalibrationTimers() {
        if (calibrateTimer != null) {
            calibrateTimer.cancel();
            calibrateTimer = null;
        }
        if (calibrateTimerTask != null) {
            calibrateTimerTask.cancel();
            calibrateTimerTask = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's resource id. Several device rows share one handler
        // through grouped case labels.
        switch (view.getId()) {

            case R.id.iv_back:
                canExitPage();
                break;
            case R.id.iv_my:
                getActivity().startActivity(new Intent(getActivity(), PersonalCenterActivity.class));

                break;
            case R.id.rl_x1_connect:
            case R.id.rl_t6_connect:
            case R.id.rl_g6_connect:
            case R.id.rl_z1_connect:
            case R.id.rl_z2_connect:
            case R.id.rl_g5_connect:
            case R.id.rl_x2_connect:
            case R.id.rl_delux_s2_connect:
            // All device entry rows and the search text go through onConnectClick2, while the
            // disconnect text uses onConnectClick.
            case R.id.tv_search_gamesir:
                onConnectClick2(view);
                break;

            case R.id.tv_test_gamepad:
                openGamepadTest();
                break;

            case R.id.rl_questions:
                openHelpPage(view);
                break;
            case R.id.tv_more:
                showFirmwareListDialog();
                break;
            case R.id.tv_vx_updata:
                openVxKeyboardTutorial();
                break;

            case R.id.tv_vx_usb_updata:
                openVxDongleTutorial();
                break;
            case R.id.tv_gamesir_disconnect:
                onConnectClick(view);
                break;
            case R.id.tv_local_file:
                openFileChooser();
                break;
            case R.id.rl_vx_connect:
                showVxConnectHint(view);
                break;

            case R.id.tv_up_dfu:
                startUpgrade();
                break;
            case R.id.iv_update_questions:
                // Opens the update help page in whatever app handles the link, through openUrl.
                openUrl("http://www.vendor-help.example/help/g6/2260.html");
                break;
            case R.id.tv_calibration_rocker:
                openRockerCalibrationHelp();
                break;

            default:
                break;
        }

    }

    /**
     * Substring checks run in the order G5, G6, T6, and the first match wins. A deviceName2
     * matching none of them opens nothing.
     */
    private void openGamepadTest() {
        if (deviceName2.contains("Gamesir-G5")) {
            Intent intent2 = new Intent(getActivity(), G5GamepadTestActivity.class);
            intent2.putExtra("deviceType", "G5");
            startActivity(intent2);
        } else if (deviceName2.contains("Gamesir-G6")) {
            Intent intent1 = new Intent(getActivity(), G6GamepadTestActivity.class);
            intent1.putExtra("deviceType", "G6");
            startActivity(intent1);
        } else if (deviceName2.contains("Gamesir-T6")) {
            Intent intent = new Intent(getActivity(), GamesirT6TestActivity.class);
            intent.putExtra("deviceType", "T6");
            startActivity(intent);
        }
    }

    private void openVxDongleTutorial() {
        // Language is matched by suffix: a string ending in "zh" or "ja" gets that page, and
        // anything else gets the default page.
        if (language.endsWith("zh")) {
            openUrl("http://www.vendor-help.example/help/gcrux/2106.html");
        } else if (language.endsWith("ja")) {
            openUrl("https://vendor-store.example/pages/vx-2-4ghz2-4ghz");
        } else {
            openUrl("https://vendor-store.example/pages/vx-dongle-upgrade-tutorial");
        }
    }

    private void openVxKeyboardTutorial() {
        if (language.endsWith("zh")) {
            openUrl("http://www.vendor-help.example/help/gcrux/2104.html");
        } else if (language.endsWith("ja")) {
            openUrl("https://vendor-store.example/pages/vxupdate");
        } else {
            openUrl("https://vendor-store.example/pages/vx-keyboard-upgrade-tutorial");
        }
    }

    /**
     * G5 and G6 run the in-app calibration, which still requires gamesirState 2. T6 opens a help
     * page localized like the tutorials, and other names do nothing.
     */
    private void openRockerCalibrationHelp() {
        if (deviceName2.contains("Gamesir-G5") || deviceName2.contains("Gamesir-G6")) {
            startCalibration();
        } else if (deviceName2.contains("Gamesir-T6")) {
            if (language.endsWith("zh")) {
                openUrl("http://www.vendor-help.example/help/T6/1872.html");
            } else if (language.endsWith("ja")) {
                openUrl("https://vendor-store.example/pages/t6-jp");
            } else {
                openUrl("https://vendor-store.example/pages/correct-t6-joystick");
            }
        }
    }

    /**
     * The dialog is built once. Its handover listener is attached only then, so it reconnects with
     * the view passed on that first call even when later calls pass a different view.
     */
    private void showVxConnectHint(final View view) {
        if (bleDialog == null) {
            bleDialog = new Dialog(getActivity());
            View view1 = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_vx_connect_hint, null);
            containerLayout = (FrameLayout) view1.findViewById(R.id.fl_vx_connect_hint);
            TextView weibo = (TextView) view1.findViewById(R.id.tv_close_vx_hint_dialog);
            TextView handover = (TextView) view1.findViewById(R.id.tv_handover);
            weibo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    bleDialog.dismiss();
                }
            });
            handover.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    bleDialog.dismiss();
                    onConnectClick2(view);
                }
            });
            bleDialog.setContentView(view1);
        }
        // The cached content views keep their parent between shows. Clearing the container first
        // avoids adding a view that already has a parent, which Android rejects with
        // IllegalStateException.
        containerLayout.removeAllViews();
        // Japanese gets headerView and every other language gets footerView. Each is inflated once
        // and reused on later shows.
        if (language.endsWith("ja")) {
            if (headerView == null) {
                headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_vx_connect_hint_content_ja, null);
            }
            containerLayout.addView(headerView);

        } else {
            if (footerView == null) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_vx_connect_hint_content, null);
            }
            containerLayout.addView(footerView);
        }
        bleDialog.show();
    }

    /**
     * Hands the link to any app that handles ACTION_VIEW. If none is installed, startActivity
     * throws ActivityNotFoundException, which is not caught here.
     */
    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /*
     * Drives the firmware-upgrade screen for a Bluetooth controller: it redraws the page for each
     * connection state, decides whether the connected device may upgrade, and starts the upgrade.
     * startUpgrade is the hub. When dfuUpState, autoConnecting and isFileLoading allow it, it either
     * hands OTAUtils a file that is already downloaded and passes its MD5 check, or starts an HttpApi
     * download that reports through messageHandler and progressView. The fields act as one shared
     * state machine: gamesirState selects the layout in refreshByState, dfuUpState tracks the upgrade
     * steps, and upgradeWay chooses between the server firmware (selectedFirmware/defaultFirmware) and
     * a local file (cachedVersion/upFileVersion).
     */

    /**
     * Values for gamesirState and scanState; refreshByState also compares gamesirState against
     * PAGE_DEVICE, so the STATE_ and PAGE_ constants share one numbering.
     */
    public static final int STATE_IDLE_NONE = 0;
    public final static int STATE_SCANNING = 2;

    public static final int PAGE_DEVICE = 3;
    public static final int PAGE_SETTINGS = 4;

    /**
     * Created by startTimeout and cleared by cancelTimeout; both fields return to null so
     * cancelTimeout can be called any number of times.
     */
    private Timer progressTimer;
    private TimerTask progressTimerTask;
    /**
     * Only its suffix is checked ("zh", "ja"); it must be non-null before any version text or hint
     * is built, because endsWith is called on it directly.
     *
     * Must be set before any version report arrives, because onVersion calls endsWith on it with
     * no null check.
     *
     * Locale language captured in initViews and read by openHelpPage to pick the help page.
     */
    private String language;
    /**
     * Supplies the download path, from which the local file name is cut, and the expected MD5 for
     * upgradeWay 0.
     */
    private GameSirersionsState.DataBean selectedFirmware;
    private Dialog connectingDialog;
    /**
     * Together with autoConnecting, this gates startUpgrade: an upgrade can start only while
     * autoConnecting is true and isFileLoading is false.
     *
     * Cleared at the start of onFileVersion, whether or not the selected file gave a usable version.
     */
    private boolean isFileLoading;
    private Dialog errorDialog;

    /**
     * Both dialogs are built on first use and then reused, so their listeners are attached only
     * once.
     */
    private Dialog hintDialog;
    private Dialog connectDialog;

    /**
     * Clearing autoConnect first means a later refreshByState in the connected state will show the
     * "getting information" text again if upgradeWay is 0.
     */
    private void showReconnectionFailDialog() {
        autoConnect = false;
        if (hintDialog == null) {
            hintDialog = new Dialog(getActivity());
            View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_reconnection_fail_calibrate_hint, null);

            hintDialog.setContentView(root);
            // Not cancelable, so the confirm button is the only way to close the dialog.
            hintDialog.setCancelable(false);

            View confirm = root.findViewById(R.id.btn_dialog_enter);

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hintDialog.dismiss();
                }
            });
        }

        // The isShowing check stops repeated calls from stacking the same dialog.
        if (hintDialog != null && !hintDialog.isShowing()) {
            hintDialog.show();
        }
    }

    /**
     * Same lazy build-and-reuse pattern as the reconnection dialog, using connectDialog and a
     * layout whose only action dismisses it.
     */
    private void showUpdateFinishDialog() {

        if (connectDialog == null) {
            connectDialog = new Dialog(getActivity());
            View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_vx_updata_finish_hint, null);

            connectDialog.setContentView(root);
            connectDialog.setCancelable(false);

            View confirm = root.findViewById(R.id.tv_confirm);

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectDialog.dismiss();
                }
            });
        }

        if (connectDialog != null && !connectDialog.isShowing()) {
            connectDialog.show();
        }

    }

    /**
     * Applies the same gate as startUpgrade. When dfuUpState is 5, autoConnecting is true and no
     * file is loading, it shows a warning whose confirm calls startUpgrade; otherwise it shows the
     * same toasts startUpgrade would. While an upgrade is running it does nothing.
     */
    private void showUpdateWarningDialog() {
        if (dfuUpState == 5 && autoConnecting && !isFileLoading) {
            if (errorDialog == null) {
                errorDialog = new Dialog(getActivity());
                View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_updata_warning_hint, null);

                errorDialog.setContentView(root);
                errorDialog.setCancelable(false);

                View confirm = root.findViewById(R.id.tv_confirm);
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorDialog.dismiss();
                        // Dismissing first and then calling startUpgrade means the gate is checked
                        // again, so state that changed while the dialog was open is still
                        // respected.
                        startUpgrade();
                    }
                });
            }

            if (errorDialog != null && !errorDialog.isShowing()) {
                errorDialog.show();
            }
        } else if (dfuUpState == 5 && !autoConnecting) {
            Toast.makeText(getActivity(), getString(R.string.is_getting_device_infor), Toast.LENGTH_SHORT).show();
        } else if (isFileLoading) {
            Toast.makeText(getActivity(), R.string.is_parse_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing unless BLE is connected and deviceName2 is set. Each check is a substring test,
     * so for "Gamesir-G6" the footer image and footerLayoutB are shown and bottomBarLayout is
     * removed.
     */
    private void updateDeviceViews() {
        if (OTAUtils.getInstance().isBleConnected()) {
            if (deviceName2 != null) {
                if (deviceName2.contains("Gamesir-G6")) {
                    footerImage.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the image's space in the layout, so the
                    // footer does not shift between models.
                    footerImage.setVisibility(View.INVISIBLE);
                }
                if (deviceName2.contains("Gamesir-G5") || deviceName2.contains("Gamesir-G6") || deviceName2.contains("Gamesir-T6")) {
                    footerLayoutB.setVisibility(View.VISIBLE);
                } else {
                    footerLayoutB.setVisibility(View.GONE);
                }
                if (deviceName2.contains("Gamesir-VX")) {
                    bottomBarLayout.setVisibility(View.VISIBLE);
                } else {
                    bottomBarLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Schedules one 5000 ms check after cancelling any earlier one, so at most one check is
     * pending. If gamesirVersion is still null when it fires, BLE is disconnected.
     */
    private void startTimeout() {
        cancelTimeout();
        progressTimer = new Timer();
        progressTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (gamesirVersion == null) {
                    OTAUtils.getInstance().disconnectBle();
                }
            }
        };
        progressTimer.schedule(progressTimerTask, 5000L);
    }

    private void cancelTimeout() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTimerTask != null) {
            progressTimerTask.cancel();
            progressTimerTask = null;
        }
    }

    /**
     * Opens the system Bluetooth settings when gamesirState is 12. In every other state it marks
     * activeDisconnect and sends the connect command through OTAUtils.
     */
    public void onConnectClick(View view) {
        if (gamesirState == 12) {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        } else {
            activeDisconnect = true;
            OTAUtils.getInstance().sendConnectCommand();
        }
    }

    /**
     * Requests for upgradeWay 0 need both firmwareInfo and gamesirVersion, and requests for
     * upgradeWay 1 need both upFileVersion and gamesirVersion. When canUpgrade is true the user
     * confirms in a dialog first; when it is false the same steps run at once with no dialog. For
     * upgradeWay 1, a missing version is ignored without a toast.
     */
    public void startUpgrade() {
        Logger.error(TAG, "升级固件按钮被点击了哦");
        Logger.info(TAG, "dfuUpState: " + dfuUpState + " isSetNotifi: " + autoConnecting + " !isPraseUpFile " + !isFileLoading + " upgradeWay " + upgradeWay);
        // Any other combination falls to the trailing branches: a toast while device information
        // is still loading, a toast while a file is being parsed, and silence while an upgrade is
        // running.
        if (dfuUpState == 5 && autoConnecting && !isFileLoading) {
            if (upgradeWay == 0) {
                if (firmwareInfo != null && gamesirVersion != null) {
                    if (canUpgrade()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // The confirm handler locks the UI (checkbox, progress view, action and
                        // check buttons) before any work, so a second upgrade cannot be started
                        // while this one downloads or verifies.
                        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                betaCheckBox.setEnabled(false);
                                progressView.setEnabled(false);
                                dfuUpState = 0;
                                showUpHint(appChannel, getString(R.string.uphint2));
                                hintLine1.setVisibility(View.VISIBLE);
                                hintLine2.setVisibility(View.VISIBLE);
                                actionButton.setEnabled(false);
                                actionButton.setVisibility(View.INVISIBLE);
                                progressLayout.setVisibility(View.INVISIBLE);
                                checkButton.setEnabled(false);

                                String path = selectedFirmware.getPath();
                                // Takes the text after the last "/", so "fw/g6/app.bin" gives
                                // "app.bin"; a path with no "/" gives lastIndexOf -1, so the whole
                                // path becomes the file name.
                                String fileName = path.substring(path.lastIndexOf("/") + 1);
                                String md5 = selectedFirmware.getMd5file();
                                File fileRoot = getActivity().getFilesDir();

                                // A missing files directory only triggers a toast; the steps below
                                // still run with the same path.
                                if (!fileRoot.exists()) {
                                    Toast.makeText(getActivity(), getString(R.string.get_directory_failure), Toast.LENGTH_SHORT).show();
                                }

                                // Downloaded firmware always lives in the app's private files
                                // directory under gamesirUpFile, so a file from an earlier
                                // download is found here and reused.
                                String dirPath = fileRoot.getAbsolutePath() + "/" + "gamesirUpFile";

                                File file = new File(dirPath, fileName);

                                if (!file.exists()) {
                                    //相关文件不存在,执行下载操作
                                    Logger.info("dfu", "升级文件不存在");
                                    // State 1 marks a download in progress; progressView is
                                    // switched to drawing mode 1 at 0 so the download can fill it.
                                    dfuUpState = 1;
                                    progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
                                    progressView.setDrawMode(1);
                                    progressView.setProgress(0.0F);
                                    progressView.setText(getString(R.string.is_downloading_firmware));

                                    //下载
                                    HttpApi.getInstance().downloadFile(messageHandler, path, dirPath, fileName, progressView);

                                } else {

                                    try {
                                        progressView.setText(getString(R.string.is_checking_firmware));
                                        // State 2 covers the MD5 check. Md5Utils.fileMd5 reads the
                                        // whole file here on the calling thread.
                                        dfuUpState = 2;
                                        String localfilemd5 = Md5Utils.fileMd5(dirPath + "/" + fileName);
                                        Logger.info("url_filemd5", "localfileMD5 is " + localfilemd5 + " serverFileMd5 is " + md5);

                                        // Only the server value is lowercased, so a server value
                                        // of "AB12" matches only if fileMd5 returns "ab12"; the
                                        // comparison itself is case-sensitive.
                                        if (localfilemd5.equals(md5.toLowerCase())) {
                                            Toast.makeText(getActivity(), R.string.checking_updatafile_file_successful, Toast.LENGTH_SHORT).show();
                                            Logger.info(TAG, "文件校准成功");
                                            OTAUtils.getInstance().startUpdate(getActivity(), dirPath + "/" + fileName, defaultFirmware, appChannel, gamesirVersion);
                                            Logger.info(TAG, "ver is " + defaultFirmware);
                                        } else {
                                            // A file that fails the check is deleted and
                                            // downloaded again into the same path, so a corrupted
                                            // copy is never passed to startUpdate.
                                            FileUtils.deleteFile(file.getAbsolutePath());
                                            progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
                                            progressView.setDrawMode(1);
                                            progressView.setProgress(0.0F);

                                            //下载
                                            dfuUpState = 1;
                                            progressView.setText(getString(R.string.check_failure));
                                            HttpApi.getInstance().downloadFile(messageHandler, path, dirPath, fileName, progressView);
                                        }

                                    } catch (IOException e) {
                                        // An IOException here only logs; dfuUpState stays 2 and
                                        // the controls stay disabled.
                                        e.printStackTrace();
                                        Logger.error(TAG, "校验出错");

                                    }
                                }
                            }
                        });
                        // Cancelling puts dfuUpState back to 5 so the next request passes the
                        // gate.
                        builder.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dfuUpState = 5;
                                dialog.dismiss();
                            }
                        });
                        builder.setMessage(getString(R.string.updata_hint));
                        builder.setTitle(getString(R.string.warm));
                        AlertDialog dialog = builder.create();
                        // Touching outside the dialog does not dismiss it, so the dialog closes
                        // only through a button that sets dfuUpState.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    } else {
                        // Reached when canUpgrade refuses, for example when the device reports the
                        // name "Gamesir-DFU-T6" or "Gamesir-G6_OTA". The firmware is then located,
                        // verified and flashed without asking for confirmation.
                        checkButton.setEnabled(false);
                        betaCheckBox.setEnabled(false);
                        progressView.setEnabled(false);
                        dfuUpState = 0;
                        showUpHint(appChannel, getString(R.string.uphint2));
                        hintLine1.setVisibility(View.VISIBLE);
                        hintLine2.setVisibility(View.VISIBLE);
                        actionButton.setEnabled(false);
                        actionButton.setVisibility(View.INVISIBLE);
                        progressLayout.setVisibility(View.INVISIBLE);
                        String path = selectedFirmware.getPath();
                        String fileName = path.substring(path.lastIndexOf("/") + 1);
                        String md5 = selectedFirmware.getMd5file();
                        File fileRoot = getActivity().getFilesDir();
                        // Unlike the confirmed path, a missing directory is only logged here.
                        if (!fileRoot.exists()) {
                            Logger.info("dfu", "获取根目录失败");
                        }

                        String dirPath = fileRoot.getAbsolutePath() + "/" + "gamesirUpFile";

                        File file = new File(dirPath, fileName);

                        if (!file.exists()) {
                            //相关文件不存在,执行下载操作
                            Logger.info("dfu", "升级文件不存在");
                            dfuUpState = 1;
                            progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
                            progressView.setDrawMode(1);
                            progressView.setProgress(0.0F);
                            progressView.setText(getString(R.string.is_downloading_firmware));

                            //下载
                            HttpApi.getInstance().downloadFile(messageHandler, path, dirPath, fileName, progressView);

                        } else {

                            try {
                                progressView.setText(getString(R.string.is_checking_firmware));
                                dfuUpState = 2;
                                String localfilemd5 = Md5Utils.fileMd5(dirPath + "/" + fileName);
                                Logger.info("url_localfilemd5", localfilemd5);
                                // Same case-sensitive comparison as in the confirmed path: the
                                // server MD5 is lowercased and the local value is used as
                                // returned.
                                if (localfilemd5.equals(md5.toLowerCase())) {
                                    Toast.makeText(getActivity(), getString(R.string.checking_updatafile_file_successful), Toast.LENGTH_SHORT).show();
                                    Logger.info(TAG, "文件校准成功");
                                    OTAUtils.getInstance().startUpdate(getActivity(), dirPath + "/" + fileName, defaultFirmware, appChannel, gamesirVersion);
                                    Logger.info(TAG, "ver is " + defaultFirmware);
                                } else {
                                    FileUtils.deleteFile(file.getAbsolutePath());
                                    progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
                                    progressView.setDrawMode(1);
                                    progressView.setProgress(0.0F);

                                    //下载
                                    dfuUpState = 1;
                                    progressView.setText(getString(R.string.check_failure));
                                    HttpApi.getInstance().downloadFile(messageHandler, path, dirPath, fileName, progressView);
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                Logger.error(TAG, "校验出错");

                            }
                        }
                    }
                } else if (gamesirVersion == null) {
                    // For "zh" the channel name goes between the two strings; for "ja" it goes
                    // first; every other language gets one fixed string with no channel name.
                    String language = this.language;
                    String showInfo;
                    if (language.endsWith("zh")) {
                        showInfo = getString(R.string.is_getting) + appChannel + getString(R.string.version);
                    } else if (language.endsWith("ja")) {
                        showInfo = appChannel + getString(R.string.is_getting) + getString(R.string.version);
                    } else {
                        showInfo = getString(R.string.is_getting_the_gamesir_version);
                    }
                    Toast.makeText(getActivity(), showInfo, Toast.LENGTH_SHORT).show();
                } else {
                    // Reached when gamesirVersion is known but firmwareInfo has not arrived yet.
                    Toast.makeText(getActivity(), getString(R.string.is_getting_the_new_version), Toast.LENGTH_SHORT).show();
                }
            } else if (upgradeWay == 1) {
                if (upFileVersion != null && gamesirVersion != null) {
                    if (canUpgrade()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                betaCheckBox.setEnabled(false);
                                progressView.setEnabled(false);
                                dfuUpState = 0;
                                checkButton.setEnabled(false);
                                showUpHint(appChannel, getString(R.string.uphint2));
                                hintLine1.setVisibility(View.VISIBLE);
                                hintLine2.setVisibility(View.VISIBLE);
                                actionButton.setEnabled(false);
                                actionButton.setVisibility(View.INVISIBLE);
                                progressLayout.setVisibility(View.INVISIBLE);
                                progressView.setText(getString(R.string.is_checking_firmware));
                                // For upgradeWay 1 there is no download or MD5 step; cachedVersion
                                // and upFileVersion go directly to startUpdate.
                                OTAUtils.getInstance().startUpdate(getActivity(), cachedVersion, upFileVersion, appChannel, gamesirVersion);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dfuUpState = 5;
                                dialog.dismiss();
                            }
                        });
                        builder.setMessage(getString(R.string.updata_hint));
                        builder.setTitle(getString(R.string.warm));
                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    } else {
                        // Same start as the confirmed upgradeWay 1 path, but without the dialog,
                        // because canUpgrade returned false.
                        betaCheckBox.setEnabled(false);
                        progressView.setEnabled(false);
                        dfuUpState = 0;
                        checkButton.setEnabled(false);
                        showUpHint(appChannel, getString(R.string.uphint2));
                        hintLine1.setVisibility(View.VISIBLE);
                        hintLine2.setVisibility(View.VISIBLE);
                        actionButton.setEnabled(false);
                        actionButton.setVisibility(View.INVISIBLE);
                        progressLayout.setVisibility(View.INVISIBLE);
                        progressView.setText(getString(R.string.is_checking_firmware));
                        OTAUtils.getInstance().startUpdate(getActivity(), cachedVersion, upFileVersion, appChannel, gamesirVersion);
                    }
                }
            }
        } else if (dfuUpState == 5 && !autoConnecting) {
            Toast.makeText(getActivity(), getString(R.string.is_getting_device_infor), Toast.LENGTH_SHORT).show();
        } else if (isFileLoading) {
            Toast.makeText(getActivity(), R.string.is_parse_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when appChannel2 is null. For a channel that contains "Gamesir-VX", it writes
     * two numbered lines from fixed strings and ignores upHint1. For "ja", line one is the channel
     * followed by uphint1 and line two is upHint1. For any other language, everything goes on line
     * one, for example uphint1 + " X," + upHint1 for channel "X", and line two is emptied.
     */
    private void showUpHint(String appChannel2, String upHint1) {
        String hint1 = null;
        String hint2 = null;
        if (appChannel2 != null) {
            if (appChannel2.contains("Gamesir-VX")) {
                hint1 = "1." + getString(R.string.uphint1_vx);
                hint2 = "2." + getString(R.string.uphint2);
            } else {
                if (language.endsWith("ja")) {
                    hint1 = appChannel2 + getString(R.string.uphint1);
                    hint2 = upHint1;
                } else {
                    hint1 = getString(R.string.uphint1) + " " + appChannel2 + "," + upHint1;
                    hint2 = "";
                }
            }
            if (hintLine1 != null) {
                hintLine1.setText(hint1);
            }
            if (hintLine1 != null) {
                hintLine2.setText(hint2);
            }

        }

    }

    /**
     * Returns false at once for the two device names shown. Otherwise it picks the target version
     * for the current upgradeWay and returns false if that version is null.
     */
    private boolean canUpgrade() {
        boolean canUp = false;
        String currentVersion = null;

        if (connectedDevice != null && (connectedDevice.getName().equals("Gamesir-DFU-T6") || connectedDevice.getName().equals("Gamesir-G6_OTA"))) {
            return false;
        }
        if (upgradeWay == 0) {
            currentVersion = defaultFirmware;
        } else if (upgradeWay == 1) {
            currentVersion = upFileVersion;
        }
        if (currentVersion != null) {
            if (isG5) {
                // A comparison result of 2 allows the upgrade. For G5 devices, any result other
                // than 1 moves on to compareSuffixVersion, which must also return 2.
                if (VersionComparer.compareBluetoothVersion(gamesirVersion, currentVersion, appChannel) == 2) {
                    canUp = true;
                } else if (VersionComparer.compareBluetoothVersion(gamesirVersion, currentVersion, appChannel) != 1) {
                    if (VersionComparer.compareSuffixVersion(gamesirVersion, currentVersion, appChannel) == 2) {
                        canUp = true;
                    }
                }
            } else {
                // Devices other than G5 rely only on the main comparison, with no suffix check.
                if (VersionComparer.compareBluetoothVersion(gamesirVersion, currentVersion, appChannel) == 2) {
                    canUp = true;
                }
            }
        }
        return canUp;
    }

    /**
     * Rebuilds the visible layout from gamesirState. STATE_IDLE_NONE resets it, the literal 2 (the
     * same value as STATE_SCANNING) shows the connected device, and PAGE_DEVICE shows an upgrade
     * at 0%; any other value leaves the views as they are.
     */
    private void refreshByState() {
        if (gamesirState == STATE_IDLE_NONE) {
            if (connectingDialog != null && connectingDialog.isShowing()) {
                connectingDialog.dismiss();
            }

            connectStateText.setVisibility(View.GONE);
            connectStateIcon.setVisibility(View.VISIBLE);
            setTabHostHidden(false);
            // Going back to idle unchecks and re-enables the beta checkbox, undoing the lock set
            // when an upgrade started.
            betaCheckBox.setChecked(false);
            betaCheckBox.setEnabled(true);
            bottomLayout.setVisibility(View.INVISIBLE);
            contentLayout.setVisibility(View.GONE);
            progressView.setVisibility(View.INVISIBLE);

            hintLine1.setVisibility(View.GONE);
            hintLine2.setVisibility(View.GONE);
        } else if (gamesirState == 2) {
            // In this branch connectedDevice must be non-null, because its name is written into
            // deviceNameText further down.
            gamesirState = 2;
            statusText.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
            statusIcon.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.disconneect);
            statusIcon.setImageResource(R.mipmap.ok);
            connectStateText.setVisibility(View.VISIBLE);
            connectStateIcon.setVisibility(View.GONE);
            setTabHostHidden(true);
            updateDeviceImage();
            if (gamesirVersion != null) {
                // Chinese and Japanese text joins the label to the version with no space; other
                // languages add one.
                if (language.endsWith("zh") || language.endsWith("ja")) {
                    versionText.setText(getString(R.string.at_present_dfu_version) + gamesirVersion);
                } else {
                    versionText.setText(getString(R.string.at_present_dfu_version) + " " + gamesirVersion);
                }

            } else {
                // The beta checkbox stays disabled until the device reports its version.
                betaCheckBox.setEnabled(false);
                if (language.endsWith("zh")) {
                    versionText.setText(getString(R.string.is_getting) + appChannel + getString(R.string.version));
                } else if (language.endsWith("ja")) {
                    versionText.setText(appChannel + getString(R.string.is_getting) + getString(R.string.version));
                } else {
                    versionText.setText(getString(R.string.is_getting_the_gamesir_version));
                }
            }

            bottomLayout.setVisibility(View.VISIBLE);
            deviceNameText.setText(connectedDevice.getName());
            hintLine1.setVisibility(View.GONE);
            hintLine2.setVisibility(View.GONE);
            stateIndicator.setBackgroundResource(R.drawable.view_gamesir_state_connected);
            stateText.setText(R.string.gamesir_connect_state);
            actionButton.setEnabled(true);
            // Drawing mode 0 with the search background turns progressView back into the plain
            // "upgrade" button; startUpgrade switches it to mode 1 when a download begins.
            progressView.setDrawMode(0);
            progressView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
            progressView.setText(getString(R.string.updfu));

            // The "getting information" text appears only for upgrades from the server and only
            // when no automatic connection is pending.
            if (upgradeWay == 0 && !autoConnect) {
                versionText2.setText(getString(R.string.is_getting_information));
            }

        } else if (gamesirState == PAGE_DEVICE) {
            Logger.info("dfu", "正在更新固件");
            // Starts the progress view at 0 in drawing mode 1, the same mode a download uses, with
            // "0%" appended to the label.
            progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);
            progressView.setDrawMode(1);
            progressView.setProgress(0.0F);
            progressView.setText(getString(R.string.dfu_is_uping) + "0%");

            showUpHint(appChannel, getString(R.string.uphint2));
            hintLine1.setVisibility(View.VISIBLE);
            hintLine2.setVisibility(View.VISIBLE);
            actionButton.setEnabled(false);
            actionButton.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.INVISIBLE);
            // Both device-specific footers are removed while flashing, whatever updateDeviceViews
            // last set them to.
            footerLayoutB.setVisibility(View.GONE);
            bottomBarLayout.setVisibility(View.GONE);
        }
    }

    /*
     * Runs a firmware-update screen for Bluetooth game controllers. A connect click picks a
     * device-name filter and starts a query of connected HID devices. When a device matches, scanning
     * stops, the device is recorded and handed to the OTAUtils singleton to connect; if nothing
     * matches, a BLE scan starts. The int fields gamesirState, scanState and dfuUpState form a state
     * machine shared by the click, scan, file-picker and result handlers. A picked firmware archive
     * goes to OTAUtils.checkFirmwareFile behind a loading dialog, and detectDeviceType sets the
     * channel string that startUpgrade passes to OTAUtils.startUpdate.
     */

    /**
     * Static, so the value is shared by every instance of this fragment; onConnectClick2 sets it
     * to true each time a search starts.
     *
     * The receiver ignores ACL-connected broadcasts unless this static flag is true.
     *
     * Static, so every instance shares it. While it is false the receiver ignores every broadcast.
     *
     * Static flag that onResume sets true when it picks up an existing connection.
     */
    public static boolean bluetoothListening = false;

    /**
     * Stops a second enable-Bluetooth request from launching while one is pending;
     * onActivityResult clears it for request code 1, whether the result is OK or CANCELED.
     */
    public static boolean bluetoothRequesting = false;
    /**
     * Holds the matched device's name, with the two alias names mapped to their base model;
     * updateDeviceImage reads it, the state-3 scan branch uses it as a substring filter, and the
     * BLE scan uses it when rootView is null.
     *
     * Substring-matched against model names in the retry and give-up branches, so it must be
     * non-null whenever state 11 handling runs.
     *
     * Matched by substring in updateDeviceViews, so any name that contains "Gamesir-G6" counts as
     * a G6.
     */
    // GamesIR扳手的新名称
    private String deviceName2;

    /**
     * Checks the name with contains in a fixed order and stops at the first hit, so a name holding
     * two model strings gets the earlier one's image; an unmatched, null or empty name leaves the
     * title and image untouched.
     */
    private void updateDeviceImage() {
        if (null != deviceName2 && !deviceName2.equals("")) {
            if (deviceName2.contains("Gamesir-G5")) { // G5
                titleText.setText(R.string.firmware_update);
                backArrowIcon.setImageResource(R.mipmap.g5);
            } else if (deviceName2.contains("Gamesir-G6")) { // G6
                titleText.setText(R.string.firmware_update);
                backArrowIcon.setImageResource(R.mipmap.g6);
            } else if (deviceName2.contains("Gamesir-T6")) { // T6
                titleText.setText(R.string.firmware_update);
                backArrowIcon.setImageResource(R.mipmap.t6);
            } else if (deviceName2.contains("Gamesir-X1")) { // X1
                titleText.setText(R.string.firmware_update);
                backArrowIcon.setImageResource(R.mipmap.x1);
            } else if (deviceName2.contains("GS-B05")) {
                titleText.setText(R.string.firmware_update);
                backArrowIcon.setImageResource(R.mipmap.b05);
            } else if (deviceName2.contains("Gamesir-Z1")) { // Z1
                titleText.setText(R.string.firmware_update);
                backArrowIcon.setImageResource(R.mipmap.z1);
            } else if (deviceName2.contains("Gamesir-Z2")) { // Z2
                titleText.setText(R.string.firmware_update);
                backArrowIcon.setImageResource(R.mipmap.z2);
            } else if (deviceName2.contains("DELUX-S2")) {
                titleText.setText(R.string.firmware_update);
                backArrowIcon.setImageResource(R.mipmap.dc);
            } else if (deviceName2.contains("Gamesir-VX")) { // VX
                titleText.setText(R.string.firmware_update);
                backArrowIcon.setImageResource(R.mipmap.vx);
            }
        }
    }

    /**
     * A rapid second click is dropped. If Bluetooth is off and no request is pending, only the
     * enable request (code 1) starts, so the user must click again once Bluetooth is on. If
     * Bluetooth is off while a request is pending, the click does nothing.
     */
    public void onConnectClick2(View v) {
        if (ClickUtils.isDoubleClick()){
            return;
        }

        if (!bluetoothAdapter.isEnabled() && !bluetoothRequesting) {
            bluetoothRequesting = true;
            bleScanner.getHidConnectList(null);
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    1);
        } else if (bluetoothAdapter.isEnabled()) {
            // Resets the per-search state: the found flag, the cached version and otaCallback.
            // Without this, results from an earlier search would count for this one.
            setTabHostHidden(true);
            autoConnecting = false;
            gamesirVersion = null;
            deviceFound = false;
            betaCheckBox.setEnabled(false);
            otaCallback = null;
            statusText.setEnabled(false);
            statusText.setText(R.string.is_searching);
            statusText.setBackgroundResource(R.drawable.btn_issearching_gamesir_shape);
            statusText.setTextColor(getResources().getColor(R.color.colorblue));
            statusIcon.setVisibility(View.INVISIBLE);
            actionButton.setVisibility(View.INVISIBLE);

            // A null view skips the switch, so a programmatic call searches with whatever filter
            // is already stored.
            if(v != null){
                switch (v.getId()){
                    case R.id.rl_g5_connect:
                        connectFilter = "Gamesir-G5";
                        break;
                    case R.id.rl_g6_connect:
                        connectFilter = "Gamesir-G6";
                        break;
                    case R.id.rl_t6_connect:
                        connectFilter = "Gamesir-T6";
                        break;
                    case R.id.rl_x1_connect:
                        connectFilter = "Gamesir-X1";
                        break;
                    case R.id.rl_x2_connect:
                        connectFilter = "GS-B05";
                        break;
                    case R.id.rl_z1_connect:
                        connectFilter = "Gamesir-Z1";
                        break;
                    case R.id.rl_z2_connect:
                        connectFilter = "Gamesir-Z2";
                        break;
                    case R.id.rl_delux_s2_connect:
                        connectFilter = "DELUX-S2";
                        break;
                    case R.id.rl_vx_connect:
                        connectFilter = "Gamesir-VX";
                        break;
                }
            }
            // The icon is skipped in state 11, because startScan then matches the device by
            // address rather than by this filter.
            if (gamesirState != 11 && connectFilter != null && !connectFilter.equals("")) {
                switch (connectFilter) {
                    case "Gamesir-G5": // G5
                        backArrowIcon.setImageResource(R.mipmap.g5);
                        break;
                    case "Gamesir-G6": // g6
                        backArrowIcon.setImageResource(R.mipmap.g6);
                        break;
                    case "Gamesir-T6": // T6
                        backArrowIcon.setImageResource(R.mipmap.t6);
                        break;
                    case "Gamesir-X1": // X1
                        backArrowIcon.setImageResource(R.mipmap.x1);
                        break;
                    case "GS-B05":
                        backArrowIcon.setImageResource(R.mipmap.b05);
                        break;
                    case "Gamesir-Z1": // Z1
                        backArrowIcon.setImageResource(R.mipmap.z1);
                        break;
                    case "Gamesir-Z2": // Z2
                        backArrowIcon.setImageResource(R.mipmap.z2);
                        break;
                    case "DELUX-S2":
                        backArrowIcon.setImageResource(R.mipmap.dc);
                        break;
                    case "Gamesir-VX": // VX
                        backArrowIcon.setImageResource(R.mipmap.vx);
                        break;
                }

            }

            bluetoothListening = true;
            scanState = STATE_CONNECTING;
            statusText.setEnabled(false); //置灰

            statusText.setBackgroundResource(R.drawable.btn_issearching_gamesir_shape);
            statusText.setText(getString(R.string.is_searching));
            statusText.setTextColor(getResources().getColor(R.color.colorblue));
            statusText.setTextSize(18);
            startScan();
        }
    }

    /**
     * Asks bleScanner for connected HID devices and puts each one through three exclusive tests:
     * address only in state 11, address plus name in state 3, and name filter otherwise. A match
     * stops scanning and calls OTAUtils.connectToDevice. If no device matched, it queries
     * connected devices and then starts a BLE scan with scanCallback.
     */
    private void startScan() {
        //查询手柄
        bleScanner.getHidConnectList(new BleScanner.ScanListener() {
            @Override
            public void onDevicesReceived(ArrayList<BluetoothDevice> bluetoothDeviceList) {
                if (bluetoothDeviceList == null || bluetoothDeviceList.size() == 0) {
                    Logger.error(TAG, "not find hid device ");
                }
                // Runs even when the list is null or empty, so both the error line and this line
                // are logged in that case.
                Logger.info(TAG, " find hid device " + bluetoothDeviceList);

                //连接手柄
                if (bluetoothDeviceList != null && bluetoothDeviceList.size() > 0) {
                    for (BluetoothDevice hidDevice : bluetoothDeviceList) {

                        Logger.info(TAG, " find hid device " + hidDevice.getName());

                        Logger.info(TAG,
                                "gamesirState is " + gamesirState + "deviceAddress is " + hidDevice.getAddress() + " gameSirNamefilter is " +
                                        deviceName2 + " connectDevicefilter is " + connectFilter);
                        //dfu模式，根据地址识别
                        if (gamesirState == 11 &&
                                !TextUtils.isEmpty(hidDevice.getAddress()) &&
                                !TextUtils.isEmpty(hidDevice.getName()) &&
                                hidDevice.getAddress().equals(deviceAddress)) {
                            deviceFound = true;
                            //停止HID扫描
                            scanState = STATE_IDLE2;
                            //连接DFU
                            if (gamesirState != 2 &&
                                    gamesirState != STATE_CONNECTING) {

                                // Only this address-matched branch sets autoConnect to true; the
                                // other two branches set it to false.
                                autoConnect = true;

                                statusText.setText(getString(R.string.is_connecting));
                                //停止BLE扫描
                                OTAUtils.getInstance().stopScan();
                                connectedDevice = hidDevice;
                                deviceAddress = hidDevice.getAddress();
                                deviceName2 = hidDevice.getName();
                                detectDeviceType(hidDevice);
                                Logger.info("dfuconnect", "connectToBle HID name" + hidDevice.getName() + " address " + hidDevice.getAddress());
                                OTAUtils.getInstance().connectToDevice(getActivity(), hidDevice);
                            }
                        } else if (gamesirState == 3 && OTAUtils.updateMode == 5 && onUpState == 8 &&
                                !TextUtils.isEmpty(hidDevice.getAddress()) &&
                                !TextUtils.isEmpty(hidDevice.getName()) &&
                                hidDevice.getName().contains(deviceName2) &&
                                hidDevice.getAddress().equals(deviceAddress)) {
                            // Reconnects only when three conditions all hold: gamesirState is 3,
                            // OTAUtils.updateMode is 5 and onUpState is 8. The device must also
                            // keep the stored address and a name containing deviceName2.
                            deviceFound = true;
                            //停止HID扫描
                            scanState = STATE_IDLE2;
                            //连接DFU
                            if (gamesirState != 2 &&
                                    gamesirState != STATE_CONNECTING) {
                                autoConnect = false;

                                //停止BLE扫描
                                OTAUtils.getInstance().stopScan();
                                connectedDevice = hidDevice;
                                deviceAddress = hidDevice.getAddress();
                                deviceName2 = hidDevice.getName();
                                detectDeviceType(hidDevice);
                                Logger.info("dfuconnect", "connectToBle HID name" + hidDevice.getName() + " address " + hidDevice.getAddress());
                                OTAUtils.getInstance().connectToDevice(getActivity(), hidDevice);
                            }
                        }
                        //非dfu模式，根据设备名识别
                        else if (gamesirState != 11 &&
                                !TextUtils.isEmpty(hidDevice.getAddress()) &&
                                !TextUtils.isEmpty(hidDevice.getName()) &&
                                (hidDevice.getName().contains(connectFilter) ||
                                        (connectFilter.equals("DELUX-S2") && hidDevice.getName().contains("S2-DOCK")) ||
                                        (connectFilter.equals("Gamesir-X1") && hidDevice.getName().contains("FPS-DOCK_")) ||
                                        (connectFilter.equals("Gamesir-Z1") && hidDevice.getName().contains("FPS-DOCK1_")) ||
                                        (connectFilter.equals("Gamesir-Z2") && hidDevice.getName().contains("FPS-DOCK2_")) ||
                                        (connectFilter.equals("Gamesir-T6") && hidDevice.getName().equals("Gamesir-DFU-T6")) ||
                                        (connectFilter.equals("Gamesir-G6") && hidDevice.getName().equals("Gamesir-G6_OTA"))
                                )
                                ) {
                            // Besides a plain substring match on the filter, five filters accept
                            // one alias each: a dock-style name for four of them, and an exact DFU
                            // or OTA name for two. For example, a filter ending in "T6" also
                            // accepts exactly "Gamesir-DFU-T6".
                            autoConnect = false;
                            deviceFound = true;
                            //停止HID扫描
                            scanState = STATE_IDLE2;

                            //连接DFU
                            if (gamesirState != 2 &&
                                    gamesirState != STATE_CONNECTING) {
                                //记录等待连接的状态
                                gamesirState = STATE_CONNECTING;
                                // gamesirState was just set to STATE_CONNECTING. Any later match
                                // in this loop, and any later scan result, therefore fails the
                                // guard above until the state changes, so only the first matching
                                // device is connected.
                                statusText.setText(getString(R.string.is_connecting));
                                //停止BLE扫描
                                OTAUtils.getInstance().stopScan();

                                Logger.info(TAG, "hid connect set readyUp false");
                                // Clears the ready flag, upgradeWay and every cached version or
                                // firmware field, so a newly connected device does not inherit
                                // values from the previous one.
                                OTAUtils.getInstance().setReadyUp(false);
                                upgradeWay = 0;
                                connectedDevice = hidDevice;
                                deviceAddress = hidDevice.getAddress();
                                cachedVersion = null;
                                upFileVersion = null;
                                defaultFirmware = null;
                                firmwareInfo = null;

                                //把Gamesir-DFU-T6识别为T6
                                if (hidDevice.getName().equals("Gamesir-DFU-T6")) {
                                    // The two alias names are stored as their base model name, so
                                    // updateDeviceImage and later name filters see the ordinary
                                    // model string.
                                    deviceName2 = "Gamesir-T6";
                                } else if (hidDevice.getName().equals("Gamesir-G6_OTA")) {
                                    deviceName2 = "Gamesir-G6";
                                } else {
                                    deviceName2 = hidDevice.getName();
                                }
                                // Passed the raw device, so detectDeviceType must itself handle
                                // the alias names when setting appChannel.
                                detectDeviceType(hidDevice);
                                Logger.info("dfuconnect", "connectToBle HID name" + hidDevice.getName() + " address " + hidDevice.getAddress());
                                OTAUtils.getInstance().connectToDevice(getActivity(), hidDevice);
                            }
                        }
                        Logger.info(TAG, "get BluetoothDevice success " + bluetoothDeviceList.size());
                    }
                }

                // deviceFound is reset only in onConnectClick2, so a device matched earlier in the
                // same search also prevents this fallback scan. The devices passed to
                // onConnectedDevices are not read; the callback only starts the scan.
                if (!deviceFound) {
                    OTAUtils.getInstance().queryConnectedDevices(getActivity(), new ConnectedDevicesCallback() {
                        @Override
                        public void onConnectedDevices(List<BluetoothDevice> devices) {
                            Logger.info("dfu", "is going scan");
                            OTAUtils.getInstance()
                                    .startScan(getActivity(), scanCallback, rootView == null ? deviceName2 : connectFilter);
                        }
                    });
                }
            }
        });
    }

    /**
     * The picker opens only in state 2 with dfuUpState 5 and reports back under REQUEST_PICK_FILE.
     * Otherwise the branches are tested in order, so states 0 and 12 get the first hint before any
     * other test. The last hint appears only when autoConnecting is false; in any remaining case
     * nothing is shown.
     */
    public void openFileChooser() {
        if (gamesirState == 2 && dfuUpState == 5) {
            Intent intent = new Intent(getActivity(), FileActivity.class);
            intent.putExtra("mDirectoryName", DOWNLOAD_DIR);
            intent.putExtra("mDeviceName", connectedDevice.getName());
            startActivityForResult(intent, REQUEST_PICK_FILE);
        } else if (gamesirState == STATE_IDLE2 || gamesirState == 12) {
            Toast.makeText(getActivity(), getString(R.string.load_local_upFile_hint1), Toast.LENGTH_SHORT)
                    .show();
        } else if (gamesirState == STATE_CONNECTING) {
            Toast.makeText(getActivity(), getString(R.string.load_local_upFile_hint2), Toast.LENGTH_SHORT)
                    .show();
        } else if (gamesirState == 11 ||
                dfuUpState != 5 ||
                gamesirState == 3 ||
                progressView.getText().toString().equals(getString(R.string.is_updataing_MCU))) {
            Toast.makeText(getActivity(), getString(R.string.load_local_upFile_hint3), Toast.LENGTH_SHORT)
                    .show();
        } else if (!autoConnecting) {
            Toast.makeText(getActivity(), getString(R.string.load_local_upFile_hint4), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Hands the chosen file to OTAUtils with the channel from detectDeviceType and the static
     * gamesirVersion; defaultFirmware is only logged here.
     */
    private void startUpgrade(Context context, String deviceType, String upfilePath) {
        OTAUtils.getInstance().startUpdate(context, deviceType, upfilePath,appChannel,gamesirVersion);
        Logger.info(TAG, "ver is " + defaultFirmware);
    }

    /**
     * Tests the name in a fixed order and stops at the first match; "Gamesir-DFU-T6" contains no
     * "Gamesir-T6", so it falls through to the exact-name test. isG5 becomes true only for the G5
     * name, and an unmatched name leaves both isG5 and appChannel at their previous values.
     */
    private void detectDeviceType(BluetoothDevice hidDevice) {
        if (hidDevice.getName().contains("Gamesir-X1") ||
                hidDevice.getName().contains("FPS-DOCK_")) { // X1
            isG5 =false;
            appChannel = "Gamesir-X1";
        } else if (hidDevice.getName().contains("GS-B05")) {
            isG5 =false;
             appChannel = "GS-B05";
        }else if (hidDevice.getName().contains("DELUX-S2") ||
                hidDevice.getName().contains("S2-DOCK")) {
            isG5 =false;
            appChannel = "DELUX-S2";
        }else if (hidDevice.getName().contains("Gamesir-Z1") ||
                hidDevice.getName().contains("FPS-DOCK1_")) { // Z1
            isG5 =false;
            appChannel = "Gamesir-Z1";
        } else if (hidDevice.getName().contains("Gamesir-G5")) { // G5
            isG5 =true;
            appChannel = "Gamesir-G5";
        } else if (hidDevice.getName().contains("Gamesir-G6")) { // g6
            isG5 =false;
            appChannel = "Gamesir-G6";
        } else if (hidDevice.getName().contains("Gamesir-T6")) { // T6
            isG5 =false;
            appChannel = "Gamesir-T6";
        } else  if (hidDevice.getName().equals("Gamesir-DFU-T6")) {
            isG5 =false;
            appChannel = "Gamesir-T6"; } else if (hidDevice.getName().equals("Gamesir-G6_OTA")) {
            isG5 =false;
            appChannel = "Gamesir-G6";
        } else if (hidDevice.getName().contains("Gamesir-Z2") ||
                hidDevice.getName().contains("FPS-DOCK2_")) { // Z2
            isG5 =false;
            appChannel = "Gamesir-Z2";
        } else if (hidDevice.getName().contains("Gamesir-VX")) { // vx
            isG5 =false;
            appChannel = "Gamesir-VX";
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 1 is the enable-Bluetooth request started in onConnectClick2; either
        // outcome clears the pending flag so a later click can ask again.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            bluetoothRequesting = false;
            Toast.makeText(getActivity(), getString(R.string.open_bluetooth_failure), Toast.LENGTH_SHORT)
                    .show();
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            bluetoothRequesting = false;
            Toast.makeText(getActivity(), getString(R.string.open_bluetooth_successful), Toast.LENGTH_SHORT)
                    .show();
        } else if (requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK) {
            // 加载dfu文件
            if (gamesirState == 2) {
                // The extra holds the chosen file's full path, which is kept in deviceName even
                // though it is a path.
                deviceName = data.getStringExtra("ti.android.ble.devicemonitor.FILENAME");
                String filePath = getActivity().getFilesDir().getAbsolutePath() +
                        "/gamesirUpFile";
                // Takes the text from the last "/" (included) up to ".zip" (excluded). For
                // example, "/sdcard/Download/fw_1.zip" gives "/fw_1", so the target becomes the
                // files dir plus "/gamesirUpFile/fw_1". The path must contain a "/" and a later
                // ".zip".
                String upfileName = deviceName.substring(deviceName.lastIndexOf("/"), deviceName.lastIndexOf(".zip"));

                // The dialog is shown and isFileLoading is set before the check starts, so the
                // check's result arrives while the loading state is already visible.
                showProgressDialog();
                isFileLoading = true;
                Logger.info(TAG, "deviceType is " + appChannel);
                OTAUtils.getInstance().checkFirmwareFile(deviceName, filePath + upfileName, appChannel);
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Unbinds the OTA service and removes the receivers and the DFU progress listener before
     * super.onDestroy, while getActivity() is still available.
     */
    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy be called");
        OTAUtils.getInstance().unbindBleService();
        getActivity().unregisterReceiver(bluetoothReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
        DfuServiceListenerHelper.unregisterProgressListener(getActivity(), dfuListener);
        super.onDestroy();
    }

    /**
     * Binds firmware version entries to list rows, showing each as the firmware label followed by
     * its version string.
     */
    public class FirmwareListAdapter extends BaseAdapter {

        private List<GameSirersionsState.DataBean> versions = new ArrayList<GameSirersionsState.DataBean>();
        private Context context;

        public FirmwareListAdapter(Context context) {
            this.context = context;
        }

        /**
         * Stores the caller's list itself rather than a copy and does not call
         * notifyDataSetChanged; a null list makes getCount throw.
         */
        public void setItems(List<GameSirersionsState.DataBean> versions) {
            this.versions = versions;
        }

        public List<GameSirersionsState.DataBean> getItems() {
            return this.versions;
        }

        @Override
        public int getCount() {
            return versions.size();
        }

        @Override
        public Object getItem(int position) {
            return versions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as the id, so an id refers to whatever entry sits at that
            // position at the time.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates a row only when no recycled view is given, and caches its TextView in a
            // ViewHolder stored as the view's tag, so recycled rows skip findViewById.
            ViewHolder viewHolder;
            if (view == null) {
                Logger.info(TAG, "mContext is " + (this.context == null ? "null" : this.context));
                view = LayoutInflater.from(context).inflate(R.layout.list_item_firewarever, null);
                viewHolder = new ViewHolder();
                viewHolder.versionText = (TextView) view.findViewById(R.id.tv_fireware_ver);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            GameSirersionsState.DataBean item = (GameSirersionsState.DataBean) getItem(position);
            String version = item.getVer();
            // A null or empty version leaves the row's text as it already was.
            if (version != null && version.length() > 0) {
                viewHolder.versionText.setText(getString(R.string.firmware) + " " + version);
            }
            return view;
        }

        class ViewHolder {
            TextView versionText;
        }

    }

    /**
     * Builds the dialog once and reuses it, sets the hint on every call, and calls show only when
     * the dialog is not already showing, so repeated calls never stack dialogs.
     */
    private void showProgressDialog() {
        if (null == loadingDialog) {
            loadingDialog = DialogUtil.createCancelableDialog(getActivity(), false);
        }
        loadingDialog.setHint(getString(R.string.pares_hint));
        if (!loadingDialog.isShowing()) {
            Logger.info("lifeCycle", "progressDialog is showing");
            loadingDialog.show();
        }
    }

    /*
     * Members the pieces call but none of them declared.
     */

    /**
     * Takes HttpApi's answers on the main thread: 0 the firmware check failed, 1 the firmware list
     * (obj) arrived, 2 the download finished, 3 the download failed. The newest entry of the list
     * becomes the target and is compared with the pad's version like a pick in the version list.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    versionText2.setText(getString(R.string.firmware_list_failure));
                    break;
                case 1:
                    firmwareInfo = (GameSirersionsState) msg.obj;
                    firmwareList = firmwareInfo.getData();
                    if (firmwareList == null || firmwareList.size() == 0) {
                        versionText2.setText(getString(R.string.Is_the_latest_version));
                        break;
                    }
                    selectedFirmware = firmwareList.get(0);
                    defaultFirmware = selectedFirmware.getVer().trim();
                    versionText2.setText(getString(R.string.new_dfu) + defaultFirmware);
                    if (gamesirVersion == null) {
                        break;
                    }
                    // Bluetooth version differs: mode 0; G5 suffix differs: mode 2; MCU behind: mode 1
                    int result = VersionComparer.compareBluetoothVersion(gamesirVersion, defaultFirmware, appChannel);
                    int mode = 0;
                    if (result == 0 && isG5) {
                        result = VersionComparer.compareSuffixVersion(gamesirVersion, defaultFirmware, appChannel);
                        mode = 2;
                    } else if (result == 0 && VersionComparer.needsMcuUpdate(gamesirVersion, defaultFirmware, appChannel)) {
                        result = 1;
                        mode = 1;
                    }
                    OTAUtils.setUpdateModeForModel(appChannel, mode);
                    if (result == 0) {
                        versionText2.setText(getString(R.string.Is_the_latest_version));
                    } else {
                        showLocalizedLabel(getString(result == 1 ? R.string.can_update : R.string.reduce_the_version), defaultFirmware);
                    }
                    progressView.setEnabled(result != 0 && mode != 1);
                    progressView.setBackgroundResource(result != 0 && mode != 1 ? R.drawable.btn_search_gamesir_shape : R.drawable.btn_notup_gamesir_shape);
                    progressView.setText(getString(mode == 1 ? R.string.is_updataing_MCU : result != 0 ? R.string.updfu : R.string.dfu_not_update));
                    if (mode == 1 && autoConnecting && !mcuUpdating) {
                        mcuUpdating = true;
                        gamesirState = 3;
                        dfuUpState = 3;
                        OTAUtils.getInstance().sendProbeRequest();
                    }
                    break;
                case 2:
                    String path = selectedFirmware.getPath();
                    String file = getActivity().getFilesDir().getAbsolutePath() + "/gamesirUpFile/" + path.substring(path.lastIndexOf("/") + 1);
                    dfuUpState = 2;
                    progressView.setText(getString(R.string.is_checking_firmware));
                    try {
                        if (Md5Utils.fileMd5(file).equals(selectedFirmware.getMd5file().toLowerCase())) {
                            Toast.makeText(getActivity(), R.string.checking_updatafile_file_successful, Toast.LENGTH_SHORT).show();
                            OTAUtils.getInstance().startUpdate(getActivity(), file, defaultFirmware, appChannel, gamesirVersion);
                            break;
                        }
                    } catch (IOException e) {
                        Logger.error(TAG, "校验出错");
                    }
                    // A downloaded file that fails the check is deleted and refused like a failed download.
                    FileUtils.deleteFile(file);
                case 3:
                    Toast.makeText(getActivity(), msg.what == 2 ? R.string.check_failure : R.string.Download_failed, Toast.LENGTH_SHORT).show();
                    dfuUpState = DFU_STATE_IDLE;
                    progressView.setEnabled(true);
                    betaCheckBox.setEnabled(true);
                    checkButton.setEnabled(true);
                    refreshByState();
                    break;
            }
        }
    };

    /**
     * Moves the calibration dot with the left stick while the calibration dialog is showing; the
     * pad's state arrives on the BLE thread.
     */
    private final InputKeyListener inputKeyListener = new InputKeyListener() {
        @Override
        public void onKeyState(InputKeyState keyState) {
            final float x = keyState.AXIS_LX;
            final float y = keyState.AXIS_LY;
            if (calibrateDialog != null && calibrateDialog.isShowing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateRockerPosition(x, y);
                    }
                });
            }
        }
    };

    /**
     * SDK state 11: the VX transfer has finished and the end command went out.
     */
    private void handleUpdateEnd() {
        showUpdateFinishDialog();
    }

    /**
     * State 8 (the VX was switched to its update mode) and still no link 10 s later: the update
     * failed. Called on the Timer thread.
     */
    private void onSyncTimeout() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dfuUpState = DFU_STATE_IDLE;
                gamesirState = 0;
                refreshByState();
                showVxUpFailHint();
            }
        });
    }

    /**
     * A G5 .bin update (mode 3) finished over a link that is still up: the sticks are calibrated
     * next.
     */
    private void handleG5UpdateComplete() {
        showCalibrateHint();
    }
}
