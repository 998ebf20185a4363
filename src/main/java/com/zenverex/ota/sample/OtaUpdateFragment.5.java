/*
 * Runs the firmware-update screen for a Bluetooth gamepad and follows the connection state that
 * OTAUtils reports. It inflates one root view, caches it, and binds the rows, icons and
 * beta-firmware checkbox to click handlers. On resume it registers key-input and DFU progress
 * listeners. If a BLE link is already up while the screen still shows idle, it records the device,
 * sorts it by name, clears cached version data and asks HttpApi for firmware, with results
 * arriving on messageHandler. The integer fields gamesirState, scanState and dfuUpState form the
 * shared state that onResume, the checkbox listener and canExitPage test before acting.
 */
package com.zenverex.ota.sample;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.R;
import com.zenverex.ota.Views.UpProgressView;
import com.zenverex.ota.entity.GameSirersionsState;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.util.DeviceUtils;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

  /**
   * Implements View.OnClickListener so initViews can register this fragment itself as the listener
   * on every tappable row, icon and text.
   */
  public class OtaUpdateFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "UpFragment";
    /**
     * Static, so the value outlives any one fragment instance; it is sent to checkFirmwareUpdate,
     * and onResume skips that request while it is still null.
     */
    private static String  gamesirVersion;
    /**
     * Named codes for the state fields; the code itself compares against literals, where
     * gamesirState 2 equals CONNECTED and dfuUpState 5 equals DFU_STATE_IDLE.
     */
    public static final int DISCONNECT = 1;
    public static final int STATE_IDLE = 0;
    public static final int CONNECTED = 2;
    public static final int RESULT_OK = 0;
    public static final int DFU_STATE_IDLE = 5;
    public static final int STATE_UPDATING = 3;
    public static final int MODE_MCU = 2;
    /**
     * Static flag that onResume sets true when it picks up an existing connection.
     */
    public static boolean bluetoothListening = false;

    /**
     * Pad connection state: starts at 0 and onResume moves it to 2 on a live link. While it is 3
     * or 11, canExitPage only shows a toast, and onResume will not reset 3, 11 or 12 to idle.
     */
    public int gamesirState = 0;
    /**
     * canExitPage treats 1 as a running scan and stops it; onResume resets the page to idle only
     * when this is 0.
     */
    public int scanState = 0;

    private TextView statusText;
    private ImageView backIcon;
    private ImageView titleImage;
    private RelativeLayout footerLayoutA;
    private RelativeLayout g5Connect;
    private RelativeLayout connectLayout;
    private RelativeLayout itemLayoutB;
    private RelativeLayout rowZ1Connect;
    private RelativeLayout itemLayoutC;
    private RelativeLayout itemLayoutD;
    private RelativeLayout footerLayoutB;
    private RelativeLayout deluxS2Connect;
    private RelativeLayout itemLayoutF;
    private ImageView backArrowIcon;
    private RelativeLayout rockerLayout;
    private RelativeLayout bottomBarLayout;
    private TextView calibrationRockerText;
    private ImageView footerImage;
    private TextView footerSubText;
    private RelativeLayout rockerAreaLayout;
    private ImageView mcuImage;
    private RelativeLayout progressLayout;
    private ImageView statusIcon;
    private UpProgressView progressView;
    private TextView titleText;
    private TextView connectHintText;
    private TextView moreText;
    private TextView aboutText;
    private TextView dfuTitleText;

    private TextView dfuPercentText;
    private TextView versionText;
    private TextView stateText;
    private View stateIndicator;
    private RelativeLayout contentLayout;
    private RelativeLayout bottomLayout;
    private TextView hintLine1;
    private TextView hintLine2;
    private TextView deviceNameText;

    private TextView versionText2;
    private TextView actionButton;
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
    private BluetoothDevice connectedDevice;
    private String deviceAddress;
    /**
     * Model tag taken from the device name in onResume; canExitPage clears it when it resets the
     * session.
     */
    private String connectFilter;
    private String deviceName2;
    /**
     * Locale language captured in initViews and read by openHelpPage to pick the help page.
     */
    private String language;
    private String appChannel;

    /**
     * Layout params taken once in initViews from the version block and from the current and new
     * version texts.
     */
    private ViewGroup.LayoutParams lpDfuVersion;
    private ViewGroup.LayoutParams lpCurrentVersion;
    private ViewGroup.LayoutParams lpNewVersion;
    /**
     * Set true by canExitPage just before it sends the disconnect command, and cleared when
     * onResume picks up a connection.
     */
    private boolean activeDisconnect;//主动断开
    /**
     * 5 is the idle DFU value; both onResume's idle reset and canExitPage's exit path require it.
     */
    private int dfuUpState = 5;
    /**
     * Reset to 0 whenever a new version check starts, together with the cached version strings and
     * firmware info below.
     */
    private int versionInfoState = 0;
    private String cachedVersion;
    private String  upFileVersion;
    private GameSirersionsState firmwareInfo;
    private String defaultFirmware;
    private int upgradeWay = 0;
    private FirmwareListAdapter firmwareListAdapter;
    /**
     * Used only as a guard so initViews binds views and listeners on the first onActivityCreated
     * alone; the reused rootView keeps those bindings valid afterwards.
     */
    private boolean isFirmwareChecked;
    private boolean mcuUpdating;
    private OTAUtils.ImageInfo otaCallback;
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
            rockerCenterX = rockerAreaLayout.getWidth()/2;
            rockerCenterY = rockerAreaLayout.getHeight()/2;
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
        if (firmwareListAdapter == null) {
            firmwareListAdapter = new FirmwareListAdapter(getActivity());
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
        backIcon = (ImageView) rootView.findViewById(R.id.iv_my);
        backIcon.setOnClickListener(this);
        statusText = (TextView) rootView.findViewById(R.id.tv_search_gamesir);
        titleImage = (ImageView) rootView.findViewById(R.id.iv_title);

        footerLayoutA = (RelativeLayout) rootView.findViewById(R.id.rl_t6_connect);//连接t6
        g5Connect = (RelativeLayout) rootView.findViewById(R.id.rl_g5_connect);//gamesir-g5
        connectLayout = (RelativeLayout) rootView.findViewById(R.id.rl_g6_connect);
        itemLayoutB = (RelativeLayout) rootView.findViewById(R.id.rl_x1_connect);
        rowZ1Connect = (RelativeLayout) rootView.findViewById(R.id.rl_x2_connect);
        itemLayoutC = (RelativeLayout) rootView.findViewById(R.id.rl_z1_connect);
        itemLayoutD = (RelativeLayout) rootView.findViewById(R.id.rl_z2_connect);
        footerLayoutB = (RelativeLayout) rootView.findViewById(R.id.rl_vx_connect);
        deluxS2Connect = (RelativeLayout) rootView.findViewById(R.id.rl_delux_s2_connect);
        itemLayoutF = (RelativeLayout) rootView.findViewById(R.id.rl_questions);
        statusText.setOnClickListener(this);
        footerLayoutA.setOnClickListener(this);
        g5Connect.setOnClickListener(this);
        connectLayout.setOnClickListener(this);
        itemLayoutB.setOnClickListener(this);
        rowZ1Connect.setOnClickListener(this);
        itemLayoutC.setOnClickListener(this);
        itemLayoutD.setOnClickListener(this);
        deluxS2Connect.setOnClickListener(this);
        footerLayoutB.setOnClickListener(this);
        itemLayoutF.setOnClickListener(this);
        backArrowIcon = (ImageView) rootView.findViewById(R.id.iv_back);
        backArrowIcon.setOnClickListener(this);

        rockerLayout = (RelativeLayout) rootView.findViewById(R.id.rl_calibration_rocker);//校准摇杆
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
        moreText = (TextView) rootView.findViewById(R.id.tv_more);
        moreText.setOnClickListener(this);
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
}
