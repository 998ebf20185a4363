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
package com.zenverex.ota.sample;

import android.bluetooth.BluetoothDevice;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.zenverex.ota.R;
import com.zenverex.ota.Views.UpProgressView;
import com.zenverex.ota.entity.GameSirersionsState;
import com.zenverex.ota.sdk.FoundDevice;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.sdk.ScanCallback;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.UmengUtils;
import com.zenverex.ota.util.VersionComparer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;

public class OtaUpdateFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "UpFragment";

    public static final int mode_mcu = 2;

    public static final int STATE_IDLE2 = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CHECKING = 2;
    public static final int STATE_UPDATING = 3;

    /**
     * Holds one of the STATE_* values or 11, which marks the reconnect phase after a DFU run ends.
     * scanCallback reads it to decide which matching branch applies.
     */
    public int gamesirState = STATE_IDLE2;

    public static final int DEVICE_TYPE_HID = 8;

    private ImageView statusIcon;
    private TextView hintLine1, hintLine2, statusText, versionText2, stateText;
    private View stateIndicator;
    private String upFileVersion;
    private UpProgressView progressView;
    /**
     * Set whenever a scan match is connected, and read later to get the device code for the
     * analytics event and to check the device's advertised name after DFU.
     */
    private BluetoothDevice connectedDevice; // 已连接上的设备
    private TextView actionButton;
    private TextView checkButton;
    private boolean autoConnect; // 自动连接
    private boolean deviceFound;
    private String deviceAddress; // 设备地址
    private static String gamesirVersion; // Gamesir扳手当前固件版本
    private String defaultFirmware; // 匹配到的固件版本
    private GameSirersionsState firmwareInfo; // 匹配到的固件信息
    private String cachedVersion; // 缓存的固件版本
    private String appChannel; // 渠道
    private boolean autoConnecting; // 自动连接中
    private String language;
    public static final int MAX_RETRY_COUNT2 = 6;
    private int connectStep;
    private boolean isFirstLaunch;
    private String connectFilter; // 连接gamesir的过滤器
    private String deviceName2; // GamesIR扳手的新名称
    /**
     * Set to 1 when a DFU run ends and incremented after each reconnect attempt. The attempt with
     * value 1 also resets the UI to the disconnected look, and onDfuCompleted keeps retrying only
     * while it is at most 6.
     */
    private int bleState; // 重连次数
    /**
     * Cleared to 0 when the post-update scan finds the device it was looking for.
     */
    public int scanState = 0;
    private int pendingState = 0;
    private int dfuStep = 5;
    /**
     * Chooses which target version counts as reached at 100% progress: 0 compares against
     * defaultFirmware, any other value against upFileVersion.
     */
    private int upgradeWay = 0;//0为默认升级

    ScanCallback scanCallback = new ScanCallback() {

        // Walks the result list through up to three checks per device: update-mode rematch, manual
        // connect by name filter, and reconnect by address after DFU. The first two checks that
        // lead to a connect end the call with return.
        @Override
        public void onFoundDevices(final ArrayList<FoundDevice> temDeviceList) {
            // 状态为连接中(1)或2时，不处理扫描结果
            if (gamesirState == STATE_CHECKING || gamesirState == STATE_CONNECTING) {
                return;
            }

            for (FoundDevice foundDevice : temDeviceList) {
                Logger.info("dfu", "foundDevice" + foundDevice.getName());
                final BluetoothDevice device = foundDevice.getDevice();
                Logger.info("dfu", "gameSirNamefilter" + deviceName2 + " connectDevicefilter is " + connectFilter);
                // Only during an update with OTAUtils.updateMode 5 and connectStep 8. Here the
                // device must match both the remembered name (substring) and the exact saved
                // address, so a different unit with a similar name is skipped.
                if (gamesirState == STATE_UPDATING && OTAUtils.updateMode == 5 && connectStep == 8) { // 如果搜索到了GamesIR扳手就进行连接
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
            dfuStep = 4;
            dfuStep = 5;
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
                dfuStep = 4;
                dfuStep = 5;
                hintLine1.setText(getString(R.string.firmware_updata_complete_hint2));
                hintLine2.setText("");
                // Like completion, an abort leaves state 11 with bleState 1, and it shows the
                // failure text instead of the success text.
                gamesirState = 11;
                bleState = 1;
                checkButton.setEnabled(true);
                dfuStep = 5;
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
                dfuStep = 4;
                dfuStep = 5;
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

}
