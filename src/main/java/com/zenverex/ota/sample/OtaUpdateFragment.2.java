/*
 * Runs the firmware-update screen from BLE broadcast intents. One receiver reads each action and
 * moves the shared integer gamesirState, along with dfuUpState, bleState and flags such as
 * mcuUpdating, isPaused and activeDisconnect, between stages, then redraws widgets directly or
 * through refreshByState. Disconnect and scan-end actions either retry through onConnectClick2 up
 * to MAX_RETRY_COUNT2 times, show a reconnect prompt, or drop all cached firmware data. Once
 * notifications are enabled, the device version is compared with the chosen target to pick an MCU
 * update, a full upgrade through startUpgrade, or a calibration hint. MCU-result and
 * calibration-key actions finish the flow.
 */
package com.zenverex.ota.sample;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.sdk.Logger;

/**
 * OTA 更新主页面 Fragment
 */
public class OtaUpdateFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "UpFragment";

    // 连接步骤
    public static final int STATE_CONNECTING = 1;   
    public static final int STATE_CHECKING = 2;   
    public static final int STATE_UPDATING = 3;   
    /**
     * Resting value of dfuUpState. In update modes 0, 4 and 5, the disconnect handler runs its
     * main block only while dfuUpState holds this value.
     */
    public static final int DFU_STATE_IDLE = 5; 
    public static final int SCAN_TIMEOUT_STATE = 10;

    public static final int MODE_MCU = 2;

    /**
     * Static, so every instance shares it. While it is false the receiver ignores every broadcast.
     */
    public static boolean bluetoothListening = false;
    /**
     * Upper bound for bleState. Retries continue while bleState is at most 6, and each retry adds
     * one. Counting from 1, retries 1 through 6 run, and the next failure (bleState 7) shows the
     * give-up prompt.
     */
    public static final int MAX_RETRY_COUNT2 = 6;
    /**
     * Values set here are 0, 1 (connecting), 2 (checking), 3 (updating), 11 and 12. In state 11,
     * disconnects and scan ends trigger automatic reconnects. State 12 is set whenever the
     * reconnect prompt is shown after a drop.
     */
    public int gamesirState = 0;
    /**
     * Reset to 0 on every scan-end broadcast, whatever branch handles it.
     */
    public int scanState = 0;

    /**
     * Used only for its name when reporting a successful MCU update. A null device reports a null
     * name.
     */
    private BluetoothDevice connectedDevice;
    private View stateIndicator;
    private TextView stateText;
    private TextView statusText;
    private ImageView statusIcon;
    private UpProgressView progressView;
    private RelativeLayout bottomBarLayout;
    private TextView versionText;
    private TextView versionText2;
    private TextView hintLine1;
    private TextView hintLine2;
    private TextView actionButton;
    private TextView checkButton;
    private CheckBox betaCheckBox;
    private RelativeLayout footerLayoutB;
    private RelativeLayout progressLayout;
    private RelativeLayout rockerLayout;
    private ImageView calibrateImage;
    private TextView calibrateHintText;
    private RelativeLayout bottomLayout;

    /**
     * Target version when upgradeWayCode is 0. Cleared after a user-initiated disconnect.
     */
    private String defaultFirmware;
    /**
     * Target version when upgradeWayCode is 1.
     */
    private String upFileVersion;
    private GameSirersionsState firmwareInfo;
    private OTAUtils.ImageInfo otaCallback;
    /**
     * Substring-matched against model names in the retry and give-up branches, so it must be
     * non-null whenever state 11 handling runs.
     */
    private String deviceName2;
    /**
     * Inserted into the give-up hint text after a failed scan.
     */
    private String connectFilter;

    private String cachedVersion;

    private int retryCount = 0;
    /**
     * Moves between DFU_STATE_IDLE and STATE_UPDATING. It gates which update modes let the
     * disconnect handler react.
     */
    private int dfuUpState = DFU_STATE_IDLE;
    /**
     * Selects the comparison target. With 0 the notification handler compares against
     * defaultFirmware, and with 1 against upFileVersion. With any other value it makes no
     * decision.
     */
    private int upgradeWayCode = 0;

    /**
     * Version read from the device, shared statically. Cleared on disconnect and after an MCU
     * result, so no update decision runs on a stale version.
     */
    private static String gamesirVersion;

    /**
     * Guards the notification handler from starting a second MCU update while one is running.
     * Cleared on connect, disconnect and MCU result.
     */
    private boolean mcuUpdating;
    /**
     * Must be true for the full-upgrade and calibration-hint branches. The MCU branch ignores it.
     */
    private boolean autoConnect;
    /**
     * Only matters in update mode 5. An interrupted update then also shows the failure hint.
     */
    private boolean autoConnecting;
    /**
     * Chooses between the MCU path (false) and the suffix-version full-upgrade path (true).
     */
    private boolean isG5;
    /**
     * Set when notifications are enabled and cleared on disconnect. The MCU update only starts
     * while it is true.
     */
    private boolean isPaused;
    /**
     * Reconnect attempt counter, compared against MAX_RETRY_COUNT2.
     */
    private int bleState;

    private Dialog calibrateDialog;
    /**
     * Decides what a calibration key does while calibrateDialog is showing: dismiss it when true,
     * otherwise swap the rocker view for the calibration image.
     */
    private boolean calibrationCanceled;
    private String language;
    private String appChannel;
    /**
     * When true, a disconnect is treated as intended. The handler wipes cached firmware state
     * instead of prompting or retrying. Cleared on connect, on connecting, and after every
     * disconnect.
     */
    private boolean activeDisconnect;

    /**
     * In update mode 5, a value of 8 keeps an updating-state disconnect out of the failure
     * handling.
     */
    private int connectStep;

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
                    isPaused = false;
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



                    }else if(((OTAUtils.updateMode == 0 || OTAUtils.updateMode == 4 || OTAUtils.updateMode == 5) && dfuUpState == DFU_STATE_IDLE) || ((OTAUtils.updateMode != 0 && OTAUtils.updateMode != 4 && OTAUtils.updateMode != 5) || (OTAUtils.updateMode == 5 && connectStep != 8 && gamesirState == STATE_UPDATING ))) {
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
                                // A mode 5 update cut off before connectStep 8 during an
                                // auto-connect also gets the failure hint, before the ordinary
                                // reconnect prompt.
                                if (OTAUtils.updateMode == 5
                                        && connectStep != 8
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
                                upgradeWayCode = 0;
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
                    isPaused = true;
                    Logger.error(TAG, "set notifi successful");

                   updateDeviceViews();
                    Logger.info(TAG, "upgradeWay is " + upgradeWayCode + " isG5 " + isG5 +
                            " ver ==  " + (defaultFirmware == null ? "null" : defaultFirmware) +
                            " upFileVer ==  " + (upFileVersion == null ? "null" : upFileVersion) +
                            " gamesirversion == " + (gamesirVersion == null ? "null" : gamesirVersion) +
                            " isMcuUping " + mcuUpdating);

                    // Way 0 compares the device version with defaultFirmware.
                    if (upgradeWayCode == 0) {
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

                            if (isPaused) {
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
                    } else if (upgradeWayCode == 1) {
                        if (!isG5 && upFileVersion != null && gamesirVersion != null && (VersionComparer.needsMcuUpdate(gamesirVersion, upFileVersion, appChannel)) && !mcuUpdating) {
                            OTAUtils.setUpdateModeForModel(appChannel, 1);
                            versionText2.setTextColor(getResources().getColor(R.color.colorblack));
                            showLocalizedLabel(getString(R.string.can_update), upFileVersion);
                            progressView.setEnabled(false);
                            checkButton.setEnabled(false);
                            progressView.setBackgroundResource(R.drawable.btn_notup_gamesir_shape);

                            if (isPaused) {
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

                    // Success reports the version that was installed, chosen by upgradeWayCode the
                    // same way as the comparison above.
                    if (result) {
                        String name = connectedDevice == null ? null : connectedDevice.getName();
                        if (upgradeWayCode == 0) {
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

}
