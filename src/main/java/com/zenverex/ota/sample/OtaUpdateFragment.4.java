/*
 * Drives the firmware-update screen for a Bluetooth controller: onCreate wires download-progress,
 * firmware-version and update-progress listeners, then registers two broadcast receivers. Two
 * callbacks do the deciding. setToPath runs when the user picks a firmware file, and setFilePath
 * runs when the connected device reports its own version. Each compares the device version (kept
 * in the static gamesirVersion) against a target, either defaultFirmware for network mode or
 * upFileVersion for file mode. From that it picks an update mode in OTAUtils and sets the labels
 * and buttons. The two callbacks share fields such as upgradeWay, mcuUpdating and gamesirState, so
 * either can change how the other behaves.
 */
package com.zenverex.ota.sample;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.R;
import com.zenverex.ota.Views.LoadingDialog;
import com.zenverex.ota.Views.UpProgressView;
import com.zenverex.ota.sdk.BleScanner;
import com.zenverex.ota.sdk.DeviceScanner;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.util.DeviceUtils;
import com.zenverex.ota.util.VersionComparer;

/**
 * The view fields are only usable once the fragment's views have been bound, which happens after
 * onCreate. Every listener registered in onCreate therefore relies on firing only after that
 * point.
 */
public class OtaUpdateFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "UpFragment";
    public static final int STATE_CONNECTING = 1;
    public static final int RESULT_OK = 0;
    public static final int DFU_STATE_IDLE = 5;
    public static final int MAX_RETRY_COUNT2 = 6;
    public static final int DEVICE_TYPE_HID = 8;
    public static final int STATE_CONNECTED = 2;



    private BluetoothAdapter bluetoothAdapter;
    private BleScanner bleScanner;

    private String deviceName;
    /**
     * Target version for network mode. Every network-mode branch in setFilePath checks it for null
     * first, so while it is null none of those branches changes the buttons.
     */
    private String defaultFirmware;
    private String appChannel;
    /**
     * Version string handed to setToPath for the chosen file. It is the target for all file-mode
     * comparisons in setFilePath.
     */
    private String upFileVersion;
    private String cachedVersion;
    /**
     * Public state flag. Both callbacks set it to 3 when they start an automatic MCU update.
     * setFilePath ignores version reports while it is 3 and OTAUtils.updateMode is 5.
     */
    public int gamesirState = 0;
    /**
     * Static, so the last reported device version outlives this fragment instance and is shared by
     * every instance. It holds the trimmed form of the reported version.
     */
    private static String gamesirVersion;
    private BluetoothDevice connectedDevice;

    /**
     * Latch that lets the MCU branches start only once. Once it is true, those branches are
     * skipped and control falls to the next branch in the ladder.
     */
    private boolean mcuUpdating;
    /**
     * Must be set before any version report arrives, because setFilePath calls endsWith on it with
     * no null check.
     */
    private String language;
    /**
     * Chooses which secondary comparison runs after the Bluetooth one. When true, the suffix
     * comparison runs (mode 2). When false, the MCU comparison runs (mode 1).
     */
    private boolean isG5;
    /**
     * Only when true do the MCU branches actually begin the update: they set the state fields and
     * send a probe request. Otherwise they just show the label and a disabled button.
     */
    private boolean autoConnecting;
    /**
     * When true, setFilePath skips the server version request. It also lets the network-mode
     * ladder run even if versionText2 does not show the new-version label.
     */
    private boolean autoConnect;



    private TextView versionText;
    private TextView versionText2;
    private TextView hintLine1;
    private TextView hintLine2;
    private TextView checkButton;
    private TextView actionButton;
    private UpProgressView progressView;
    private CheckBox betaCheckBox;
    private LoadingDialog loadingDialog;
    /**
     * Cleared at the start of setToPath, whether or not the selected file gave a usable version.
     */
    private boolean isFileLoading;
    private RelativeLayout progressLayout;

    private int workState = 0;
    /**
     * Starts idle at 5. The MCU branches move it to 3, together with gamesirState, when an
     * automatic MCU update begins.
     */
    private int stepState = OtaUpdateFragment.DFU_STATE_IDLE;
    private int upgradeWay = 0;   // 升级方式 0网络升级, 1文件升级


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

        // A single listener object carries all the firmware callbacks. setToPath is for a selected
        // file, setFilePath is for the version the device reports, and setStep receives a
        // work-step number.
        OTAUtils.getInstance().setFirmwareListener(new DeviceScanner() {
            @Override
            public void setToPath(String s) {
                isFileLoading = false;
                // A null or empty version means the selected file could not be matched. That case
                // skips every comparison and only shows an error toast naming appChannel.
                if ((s != null)&&(!s.equals(""))) {
                    cachedVersion = deviceName;
                    // Selecting a file switches the fragment to file mode (1). After this,
                    // setFilePath compares against upFileVersion rather than defaultFirmware.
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
                            stepState = 3;
                            // Sent only after the UI and state fields have switched to
                            // MCU-updating. A version report that comes back while gamesirState is
                            // 3 and updateMode is 5 is then dropped by the early return in
                            // setFilePath.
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
            public void setCallback(OTAUtils.ImageInfo mImageInfo) {
            }

            @Override
            public void setFilePath(String rawVersion) {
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
                        HttpApi.getInstance().checkFirmwareUpdate(messageHandler, gamesirVersion, (betaCheckBox.isChecked() ? "1" : "0"), appChannel, DeviceUtils.getClientInfo(getActivity()));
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
                    // Same decision ladder as setToPath, but against defaultFirmware, and the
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
                            stepState = 3;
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
                            stepState = 3;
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
            public void setStep(int mStep) {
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

}
