/*
 * Runs the firmware-update screen for a Bluetooth controller. The ProgressListener turns state,
 * progress and error callbacks from the OTA SDK into view changes and updates to the fragment's
 * fields. The BroadcastReceiver reacts to new ACL connections: it fetches the HID-connected device
 * list and picks one device to pass to OTAUtils.connectToDevice. Both paths read and write the
 * same fields (gamesirState, onUpState, dfuUpState, connected, address and the version strings),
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

public class OtaUpdateFragment extends Fragment implements View.OnClickListener {

    public static final int REQUEST_PICK_FILE = 2;
    /**
     * Static, so the value is shared by every instance of this fragment. It is cleared on a fresh
     * connection and on a disconnect error, and is the first argument to needsMcuUpdate when the
     * finished update is reported.
     */
    private static String gamesirVersion;
    public static final String TAG = "UpFragment";
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CHECKING = 2;
    public static final int DFU_STATE_IDLE = 5;
    public static final int MAX_RETRY_COUNT2 = 6;//连接失败时最大重连次数
    public static final int MODE_MCU = 2;
    public static final int STATE_CONNECTED = 3;
    public static final String DOWNLOAD_DIR = Environment.DIRECTORY_DOWNLOADS;
    /**
     * The receiver ignores ACL-connected broadcasts unless this static flag is true.
     */
    public static boolean bluetoothListening = false;

    private TextView searchButton;
    private UpProgressView progressView;
    private BluetoothDevice connectedDevice;
    private RelativeLayout bottomLayout;
    private RelativeLayout deviceLayout;
    private TextView gamesirNameText;
    /**
     * Version that is reported as the finished update when upgradeSource is 0; it is cleared
     * whenever a new device is chosen or the link drops.
     */
    private String cachedVersion;
    private GameSirersionsState firmwareInfo;
    private OTAUtils.ImageInfo otaCallback;
    private View stateIndicator;
    private TextView actionButton;
    private boolean uping;
    private String upFileVersion;
    /**
     * Version that is reported instead of cachedVersion when upgradeSource is non-zero.
     */
    private String gamesirUpVersion;
    /**
     * Passed to needsMcuUpdate and compared by exact string in the mode-3 completion branch to
     * decide whether handleG5UpdateComplete runs.
     */
    private String tempName;
    /**
     * Last state delivered to onStateChanged. The delayed sync check and onProgressFloat read it
     * to learn what the SDK reported most recently.
     */
    private int onUpState;
    private boolean connected;
    private TextView statusText;
    private TextView hintText;
    private TextView deviceNameText;
    private boolean connectToHidSuccess;
    private CheckBox betaCheckBox;
    private String connectToHidDeviceName;
    private int finishState;
    private BleScanner bleScanner;
    private TextView stateText;
    /**
     * Address of the device chosen last; the receiver's reconnect branches accept only a device
     * whose address equals it.
     */
    private String address;
    /**
     * Matched as a substring against HID device names in the receiver's third branch, so it must
     * be set before a connection broadcast reaches that branch; a null value there throws.
     */
    private String targetDeviceName;
    private RelativeLayout progressLayout;
    private ImageView statusIcon;

    /**
     * Shared screen state; the receiver's branches are selected by comparing it with 11, 3, 2 and
     * 1.
     */
    public int gamesirState = 0;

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
        public void onStateChanged(final int state) {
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
                            // upgradeSource picks which version string is reported: 0 uses
                            // cachedVersion, anything else uses gamesirUpVersion.
                            if (upgradeSource == 0) {
                                // The event is sent only when needsMcuUpdate returns false for the
                                // current and new versions.
                                if (!VersionComparer.needsMcuUpdate(gamesirVersion, cachedVersion, tempName)) {
                                    UmengUtils.sendUmengEvent(getContext(), "update",
                                            UmengUtils.getDeviceCode(deviceName), cachedVersion);
                                }
                            } else if (!VersionComparer.needsMcuUpdate(gamesirVersion, gamesirUpVersion, tempName)) {
                                UmengUtils.sendUmengEvent(getContext(), "update",
                                        UmengUtils.getDeviceCode(deviceName), gamesirUpVersion);
                            }

                            progressView.setText(getString(R.string.firmware_updata_complete_hint1));
                            dfuUpState = 4;

                            dfuUpState = 5;
                            statusText.setText(getString(R.string.firmware_updata_complete_hint2));

                            hintText.setText("");
                            // Setting 11 arms the receiver's first branch, so a later ACL
                            // broadcast from the same address reconnects the device.
                            gamesirState = 11;
                            finishState = 1;

                            actionButton.setEnabled(true);
                        } else if (OTAUtils.updateMode == 3) {
                            // Unlike modes 1 and 5, mode 3 always sends the event with no version
                            // comparison, and it reads connectedDevice without a null check.
                            if (upgradeSource == 0) {
                                UmengUtils.sendUmengEvent(getContext(), "update",
                                        UmengUtils.getDeviceCode(connectedDevice.getName()), cachedVersion);
                            } else {
                                UmengUtils.sendUmengEvent(getContext(), "update",
                                        UmengUtils.getDeviceCode(connectedDevice.getName()), gamesirUpVersion);
                            }

                            progressView.setText(R.string.usb_updata_succesful);
                            statusText.setText(R.string.usb_update_hint);
                            dfuUpState = 4;
                            dfuUpState = 5;
                            hintText.setText("");
                            actionButton.setEnabled(true);

                            // The screen returns to state 2 only if BLE is still connected. The
                            // extra completion handler runs only when connected is true and
                            // tempName equals that one exact name.
                            if (OTAUtils.getInstance().isBleConnected()) {
                                gamesirState = 2;
                                if (connected && tempName != null && tempName.equals("Gamesir-G5")) {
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
        public void onProgressFloat(final float progress) {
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
                            actionButton.setEnabled(true);
                            resetView();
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
        public void onErrorCode(final int state) {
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
                        if (OTAUtils.getInstance().getBleService().connectionState == BluetoothProfile.STATE_CONNECTED) {

                            progressView.setEnabled(true);
                            betaCheckBox.setEnabled(true);
                            actionButton.setEnabled(true);
                            gamesirState = 2;

                            searchButton.setVisibility(View.GONE);
                            progressView.setVisibility(View.VISIBLE);
                            progressLayout.setVisibility(View.VISIBLE);
                            bottomLayout.setVisibility(View.VISIBLE);
                            deviceNameText.setVisibility(View.VISIBLE);
                            statusIcon.setVisibility(View.VISIBLE);

                            deviceNameText.setText(R.string.disconneect);
                            statusIcon.setImageResource(R.mipmap.ok);
                            // Redraws the connected layout and refreshes from state 2 before the
                            // device-specific labels below are applied.
                            updateConnectView(true);
                            refreshByState();

                            deviceLayout.setVisibility(View.VISIBLE);
                            // Reads connectedDevice without a null check, so this branch relies on
                            // a device having been chosen earlier.
                            gamesirNameText.setText(connectedDevice.getName());
                            statusText.setVisibility(View.GONE);
                            hintText.setVisibility(View.GONE);
                            stateIndicator.setBackgroundResource(R.drawable.view_gamesir_state_connected);
                            stateText.setText(R.string.gamesir_connect_state);
                            deviceNameText.setEnabled(true);

                            // Draw mode 0, the search background and the updfu text make the
                            // progress view act as a start button again.
                            progressView.setDrawMode(0);
                            progressView.setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                            progressView.setText(getString(R.string.updfu));
                            Toast.makeText(getActivity(), R.string.updata_fail_hint1, Toast.LENGTH_SHORT).show();
                        } else if (OTAUtils.getInstance().getBleService().connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                            // Clears every per-session field and the static version, so the next
                            // connection starts from state 0.
                            gamesirState = 0;
                            connected = false;
                            connectToHidSuccess = false;
                            otaCallback = null;
                            upgradeSource = 0;
                            upFileVersion = null;
                            gamesirUpVersion = null;
                            dfuUpState = 4;
                            dfuUpState = 5;
                            Logger.info("broadcast", "ACTION_GATT_DISCONNECTED");
                            cachedVersion = null;
                            firmwareInfo = null;
                            resetView();
                            gamesirVersion = null;
                            Toast.makeText(getActivity(), R.string.updata_fail_hint2, Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            });

        }
    };

    /**
     * Starts at 5, which makes onErrorCode do nothing until this value is changed.
     */
    private int dfuUpState = 5;
    /**
     * 0 selects cachedVersion for reporting and is restored on a disconnect error or a fresh
     * connection.
     */
    private int upgradeSource = 0;

    /**
     * On an ACL-connected broadcast, picks one HID device from the list and connects to it over
     * BLE.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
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
                                            && device.getAddress().equals(address)) {
                                        if (gamesirState != 2 && gamesirState != 1 && gamesirState != 3) {
                                            connectToHidSuccess = false;
                                            // Only this branch sets connected to true before
                                            // connecting.
                                            connected = true;
                                            searchButton.setText(getString(R.string.is_connecting));
                                            OTAUtils.getInstance().stopScan();
                                            connectedDevice = device;
                                            connectToHidDeviceName = device.getName();
                                            address = device.getAddress();
                                            updateDeviceAddress(device);

                                            Logger.info("dfuconnect", "connectToBle HID name" + device.getName() + " address " + device.getAddress());
                                            updateConnectView(true);
                                            OTAUtils.getInstance().connectToDevice(getActivity(), device);
                                        }
                                    } else if (gamesirState == 3
                                            && OTAUtils.updateMode == 5
                                            && onUpState == 8
                                            && !TextUtils.isEmpty(device.getAddress())
                                            && !TextUtils.isEmpty(device.getName())
                                            && device.getName().contains(connectToHidDeviceName)
                                            && device.getAddress().equals(address)) {

                                        // Marks the update as still running and restarts the
                                        // reconnect count, because this path resumes an update
                                        // rather than starting a new session.
                                        uping = true;
                                        retryCount = 0;

                                        if (gamesirState != 2 && gamesirState != 1) {
                                            connected = false;
                                            OTAUtils.getInstance().stopScan();
                                            connectedDevice = device;
                                            address = device.getAddress();
                                            connectToHidDeviceName = device.getName();
                                            updateDeviceAddress(device);
                                            Logger.info("dfuconnect", "connectToBle HID name" + device.getName() + " address " + device.getAddress());
                                            OTAUtils.getInstance().connectToDevice(getActivity(), device);
                                        }
                                    } else if (gamesirState != 11
                                            && !TextUtils.isEmpty(device.getAddress())
                                            && !TextUtils.isEmpty(device.getName())
                                            && (device.getName().contains(targetDeviceName)
                                            || (targetDeviceName.equals("DELUX-S2") && device.getName().contains("S2-DOCK"))
                                            || (targetDeviceName.equals("Gamesir-X1") && device.getName().contains("FPS-DOCK_"))
                                            || (targetDeviceName.equals("Gamesir-Z1") && device.getName().contains("FPS-DOCK1_"))
                                            || (targetDeviceName.equals("Gamesir-Z2") && device.getName().contains("FPS-DOCK2_"))
                                            || (targetDeviceName.equals("Gamesir-T6") && device.getName().equals("Gamesir-DFU-T6"))
                                            || (targetDeviceName.equals("Gamesir-G6") && device.getName().equals("Gamesir-G6_OTA")))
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
                                        cachedVersion = null;
                                        connected = false;
                                        upgradeSource = 0;
                                        upFileVersion = null;
                                        gamesirUpVersion = null;
                                        // State 1 also keeps further broadcasts away from this
                                        // branch until another path changes it.
                                        gamesirState = 1;
                                        searchButton.setText(getString(R.string.is_connecting));
                                        OTAUtils.getInstance().stopScan();
                                        Logger.info(TAG, "hid connect 2 set readyUp false");
                                        // readyUp is cleared before connectToDevice so that the
                                        // new connection does not start with the old ready flag.
                                        OTAUtils.getInstance().setReadyUp(false);
                                        connectedDevice = device;
                                        // The two special device names are stored under their
                                        // target names. For example, a device named
                                        // "Gamesir-DFU-T6" is saved with connectToHidDeviceName
                                        // "Gamesir-T6".
                                        if (device.getName().equals("Gamesir-DFU-T6")) {//特殊处理T6
                                            connectToHidDeviceName = "Gamesir-T6";
                                        } else if (device.getName().equals("Gamesir-G6_OTA")) {//特殊处理G6
                                            connectToHidDeviceName = "Gamesir-G6";
                                        } else {
                                            connectToHidDeviceName = device.getName();
                                        }
                                        address = device.getAddress();
                                        updateDeviceAddress(device);

                                        Logger.info("dfuconnect", "connectToBle HID name" + device.getName() + " address " + device.getAddress());
                                        updateConnectView(true);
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
}
