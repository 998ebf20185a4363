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
package com.zenverex.ota.sample;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zenverex.ota.R;
import com.zenverex.ota.Views.UpProgressView;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.util.FileUtils;
import com.zenverex.ota.util.Md5Utils;
import com.zenverex.ota.util.VersionComparer;
import com.zenverex.ota.entity.GameSirersionsState;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.sdk.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class OtaUpdateFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "UpFragment";

    /**
     * Values for gamesirState and scanState; refreshByState also compares gamesirState against
     * PAGE_DEVICE, so the STATE_ and PAGE_ constants share one numbering.
     */
    public static final int STATE_IDLE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public final static int STATE_SCANNING = 2;

    public static final int PAGE_DEVICE = 3;
    public static final int PAGE_SETTINGS = 4;

    /**
     * Selects the layout built by refreshByState; onConnectClick also reads it and treats the
     * value 12 on its own.
     */
    public int gamesirState = STATE_IDLE_NONE;

    public int scanState = STATE_IDLE_NONE;

    /**
     * Created by startTimeout and cleared by cancelTimeout; both fields return to null so
     * cancelTimeout can be called any number of times.
     */
    private Timer progressTimer;
    private TimerTask progressTimerTask;
    private int retryCount = 0;

    // 5: no upgrade running, ready to start one
    private int dfuUpState = 5;

    /**
     * 0 upgrades from the server entry in selectedFirmware and compares against defaultFirmware; 1
     * passes cachedVersion and upFileVersion straight to OTAUtils.
     */
    private int upgradeWay = 0;
    /**
     * When true, canUpgrade also runs the suffix comparison after the main version comparison.
     */
    private boolean isG5;

    private TextView versionText;
    private TextView versionText2;
    private TextView deviceNameText;
    /**
     * Matched by substring in updateDeviceViews, so any name that contains "Gamesir-G6" counts as
     * a G6.
     */
    private String deviceName2;
    private String appChannel;
    /**
     * Only its suffix is checked ("zh", "ja"); it must be non-null before any version text or hint
     * is built, because endsWith is called on it directly.
     */
    private String language;

    private TextView checkButton;
    private BluetoothDevice connectedDevice;
    private GameSirersionsState firmwareInfo;
    /**
     * Supplies the download path, from which the local file name is cut, and the expected MD5 for
     * upgradeWay 0.
     */
    private GameSirersionsState.DataBean selectedFirmware;
    private Dialog connectingDialog;
    private String upFileVersion;
    private String cachedVersion;
    /**
     * Together with autoConnecting, this gates startUpgrade: an upgrade can start only while
     * autoConnecting is true and isFileLoading is false.
     */
    private boolean isFileLoading;
    private boolean autoConnecting;
    private boolean autoConnect;
    private boolean activeDisconnect;
    private Dialog errorDialog;

    /**
     * Both dialogs are built on first use and then reused, so their listeners are attached only
     * once.
     */
    private Dialog hintDialog;
    private Dialog connectDialog;


    private RelativeLayout contentLayout;
    private RelativeLayout progressLayout;
    private RelativeLayout bottomLayout;
    private RelativeLayout bottomBarLayout;
    private RelativeLayout footerLayoutB;

    private ImageView footerImage;
    private ImageView connectStateIcon;
    private ImageView statusIcon;

    private UpProgressView progressView;
    private TextView connectStateText;
    private TextView actionButton;
    private TextView stateText;
    private TextView statusText;
    private TextView hintLine1;
    private TextView hintLine2;



    public static final String DOWNLOAD_DIR = Environment.DIRECTORY_DOWNLOADS;

    private View stateIndicator;
    private CheckBox betaCheckBox;
    /**
     * The target version for upgradeWay 0; canUpgrade compares it with gamesirVersion and
     * startUpdate receives it.
     */
    private String defaultFirmware;
    /**
     * Static, so every instance of this fragment shares it; the timeout task reads it on the Timer
     * thread to decide whether to disconnect.
     */
    private static String gamesirVersion;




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
}
