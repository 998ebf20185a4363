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
package com.zenverex.ota.sample;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zenverex.ota.G5GamepadTestActivity;
import com.zenverex.ota.G6GamepadTestActivity;
import com.zenverex.ota.GamesirT6TestActivity;
import com.zenverex.ota.R;
import com.zenverex.ota.Views.UpProgressView;
import com.zenverex.ota.activitys.PersonalCenterActivity;
import com.zenverex.ota.util.VersionComparer;
import com.zenverex.ota.entity.GameSirersionsState;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.sdk.Logger;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A single onClick handles every registered view, so each new clickable view needs its id added to
 * the switch in onClick.
 */
public class OtaUpdateFragment extends Fragment implements OnClickListener {
    private ImageView mcuImage;
    private TextView statusText, versionText2, closeText, calibrateHintText, hintLine1, hintLine2, checkButton, actionButton, connectHintText;
    public static final String TAG = "UpFragment";
    private String deviceName2;
    private UpProgressView progressView;
    public static final int STATE_CONNECTING = 1;
    /**
     * Used as the gamesirState value that marks a calibration in progress, and as dfuUpState's
     * starting value.
     */
    public static final int DFU_STATE_IDLE = 5;
    public static final int MAX_RETRY_COUNT2 = 6;
    public static final int DEVICE_TYPE_HID = 8;
    public static final int SCAN_TIMEOUT_STATE = 10;
    public static final int STATE_CANCELLED = 11;
    public static final int STATE_SCANNING = 4;
    public static final int PAGE_DETAIL = 1;
    private GameSirersionsState firmwareInfo;
    private ImageView calibrateImage;
    private ImageView back_image;
    /**
     * Static, so it is shared by every instance of this fragment. While it is null the firmware
     * list dialog only shows a toast.
     */
    private static String gamesirVersion;
    /**
     * Trimmed version string of the entry last picked in the firmware list; it is the value
     * compared against gamesirVersion.
     */
    private String defaultFirmware;
    private OTAUtils.ImageInfo otaCallback;
    private RelativeLayout bottomBarLayout;
    private boolean isG5;
    private RelativeLayout g5Connect, itemLayoutF, dfuLayout,
            itemLayoutB, z1Connect, itemLayoutC, itemLayoutD, delux_s2_connect;
    private BluetoothDevice connectedDevice;
    /**
     * Gates most actions: the firmware list and calibration only work at 2, a calibration holds it
     * at DFU_STATE_IDLE, and starting an MCU update sets it to 3.
     */
    public int gamesirState = 0;
    private int counter = 0;
    private Dialog bleDialog, calibrateDialog;
    private RelativeLayout connectLayout, rockerLayout;
    private ImageView statusIcon;
    private RelativeLayout progressLayout, footerLayoutA, footerLayoutB;
    private Button cancelButton;
    private Timer calibrateTimer;
    private TimerTask calibrateTimerTask;
    /**
     * Set to 3 together with gamesirState when an MCU update is started from the firmware list.
     */
    private int dfuUpState = DFU_STATE_IDLE;
    private Dialog firmwareDialog;
    private List<GameSirersionsState.DataBean> firmwareList;
    private FirmwareListAdapter adapter;
    private GameSirersionsState.DataBean dataBean;
    /**
     * Cleared to null, together with otaCallback, upFileVersion and upgradeWayCode, on every
     * firmware pick so nothing from an earlier selection carries over.
     */
    private String cachedVersion;
    private View headerView, footerView;
    private TextView titleText;
    private String language;
    private FrameLayout containerLayout;
    private String appChannel;
    private ImageView backArrowIcon;
    private String upFileVersion;
    /**
     * mcuUpdating keeps the MCU branch from being started twice. It only becomes true when
     * autoConnecting is also true.
     */
    private boolean mcuUpdating, autoConnecting;
    private int upgradeWayCode = 0;
    /**
     * Written by startCalibration and stopCalibration, and read by the timer's UI runnable to
     * decide between dismissing the dialog and showing the result.
     */
    private boolean calibrationCanceled;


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
                    upgradeWayCode = 0;
                    otaCallback = null;
                    cachedVersion = null;
                    upFileVersion = null;

                    // A null or empty firmwareList falls through to the "latest version" branch
                    // near the end, with the upgrade button disabled.
                    if (firmwareList != null && firmwareList.size() != 0) {
                        // 获取选中的固件信息
                        dataBean = (GameSirersionsState.DataBean) adapter.getItems().get(position);
                        defaultFirmware = dataBean.getVer().trim();
                        Logger.info("version_service", defaultFirmware);

                        // Branches are tried in order: no update at all; Bluetooth version differs
                        // (mode 0); G5-only suffix differs (mode 2); non-G5 MCU update needed
                        // (mode 1); otherwise a generic label. For example, when
                        // compareBluetoothVersion returns 0 and needsMcuUpdate returns false, the
                        // first branch shows "latest version" and disables the button.
                        if (gamesirVersion != null && VersionComparer.compareBluetoothVersion(gamesirVersion, defaultFirmware, appChannel) == 0
                                && !VersionComparer.needsMcuUpdate(gamesirVersion, defaultFirmware, appChannel)) {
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
            intent1.putExtra("deviceType", "G5");
            startActivity(intent1);
        } else if (deviceName2.contains("Gamesir-T6")) {
            Intent intent = new Intent(getActivity(), GamesirT6TestActivity.class);
            intent.putExtra("deviceType", "G5");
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



}
