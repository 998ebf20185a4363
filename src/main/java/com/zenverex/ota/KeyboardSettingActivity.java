/*
 * Shows and edits a game controller's key mapping: 44 action rows (codes 0x00 to 0x2b), each
 * labelled with the keys bound to it. The mapping is a flat list of two-digit hex strings,
 * keyboardAction. Each record is either key, second key, action code (three-entry devices) or key,
 * action code (two-entry devices), and splitKeyboardAction splits it into parallel per-record
 * lists. Edits in the key dialog change keyboardAction in place; the save button sends it with the
 * mouse sensitivity through OTAUtils. Once the device reports completion, applyLocale queries the
 * map again, and onResult compares the reply with what was sent to show success or failure. The
 * OTA callback and broadcast receiver are registered in onResume, so replies only arrive while the
 * page is in front.
 */
package com.zenverex.ota;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zenverex.ota.Views.Custom;
import com.zenverex.ota.Views.LoadingDialog;
import com.zenverex.ota.sample.OtaUpdateFragment;
import com.zenverex.ota.sdk.KeyMapConfig;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.sdk.OTACallback;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.util.DialogUtil;
import com.zenverex.ota.util.StringUtils;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.VersionComparer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Page state rests on one connected device read from OTAUtils. Callbacks from OTAUtils may come in
 * on other threads, so every view update is posted through runOnUiThread.
 */
public class KeyboardSettingActivity extends BaseActivity implements View.OnClickListener {

    private static final String LOG_TAG = "KeyboardSettingActivity";

    /**
     * Says whether the last send was a save or a restore, so onResult knows which list to compare
     * the reply with. Its default of 0 means restore.
     */
    private int keyboardSettingType;

    private static final int TYPE_RESTORE = 0;
    private static final int TYPE_SETTING = 1;

    /**
     * 无按键映射
     */
    private static final int KEY_NONE = 0x00;
    private final static int KEY_COMMON = 0X01;
    private final static int KEY_ASSOCIATED = 0X02;

    private ImageView backButton;
    private ImageView questionButton;
    private TextView settingButton;
    private TextView restoreButton;
    private ListView keyboardListView;

    private TextView normalKeyboardView;
    private LinearLayout compositeKeyboardLayout;

    private Custom mouseSensitivityView;
    private KeyAdapter keyAdapter;

    private Dialog keyEditDialog;

    /**
     * Label for each action row, keyed by the action code as two-digit lowercase hex ("00" to
     * "2b"); the list adapter and the edit dialog both read from it.
     */
    private Map<String, String> keyLabels = new HashMap<>();
    /**
     * Key names by hex key code for this device and model, used by buildKeyLabel to turn the key
     * entries of a record into readable text.
     */
    private Map<String, String> keyNameMap;

    /**
     * Flat record list in device order; its length and record size must stay the same for each
     * device family, because edits find records by index times record size.
     */
    private ArrayList<String> keyboardAction;
    //键位列表备份
    private ArrayList<String> originalKeyboardAction;

    private TextView compositeKeyView1;
    private TextView compositeKeyView2;

    /**
     * MODE_SET marks the first load of the map, whose reply becomes the baseline for restore;
     * MODE_SEARCH marks a check after a send.
     */
    private int keyboardMapMode = MODE_SEARCH;
    private static final int MODE_SET = 0x00;
    private static final int MODE_SEARCH = 0x01;

    /**
     * Sensitivity last reported by the device; originalMouseSensity keeps the baseline value that
     * restore sends back.
     */
    private int mouseSensitivity;
    private int originalMouseSensity;

    private BluetoothDevice bluetoothDevice;

    /**
     * Model byte passed in by the caller. It chooses key names, key code mapping and some labels,
     * and is sent along with every query and set.
     */
    private int deviceModel;

    private Dialog hintDialog;
    private View hintDialogView;

    private LoadingDialog progressDialog;

    //是否正在向手柄发送设置
    private boolean settingInProgress;
    private Timer searchTimer;
    private TimerTask searchTimerTask;
    /**
     * True only between applyLocale and the next requestKeyboardMap. On the device with the
     * reconnect wait it lets a disconnect pass silently while the delayed re-query is pending.
     */
    private Boolean searchFlag;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters: loadIntentData sets bluetoothDevice and the mapping before initViews
        // reads the device name to decide on the list header, and the labels are built last from
        // that data.
        super.onCreate(savedInstanceState);
        Logger.info("KeyboardSettingActivitylifeCycle", "onCreate be called");
        setContentView(R.layout.activity_keyboardsetting);
        loadIntentData();
        initViews();
        //绑定键的信息配置
        refreshKeyLabels();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("KeyboardSettingActivitylifeCycle", "onResume be called");
        //注册回调和连接状态广播
        OTAUtils.getInstance().setKeyboardListener(keyboardCallback);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                gattReceiver,
                buildIntentFilter());
        //统计时长
        MobclickAgent.onResume(this);

        // A disconnect that happened while the page was in the background is handled here the same
        // way as the disconnect broadcast: the edit dialog closes, a toast says why, and the page
        // is left.
        if (OTAUtils.getInstance().isBleDisconnected()) {
            dismissKeyEditDialog();
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    // The page is kept (early return) only when a progress dialog is showing, no
                    // send is in progress, searchFlag is set and the device is the one that waits
                    // for reconnection. This is the expected drop during the delayed re-query in
                    // applyLocale.
                    if (settingInProgress || !searchFlag || !bluetoothDevice.getName().contains("Gamesir-Z1")) {
                        progressDialog.dismiss();
                        if (settingInProgress) {
                            ToastUtils.showToast(this, getString(R.string.device_disconnected_setting_failed), Toast.LENGTH_SHORT);
                        } else if (keyboardMapMode == MODE_SEARCH) {
                            ToastUtils.showToast(this, getString(R.string.disconnect_reconnect_check_setting), Toast.LENGTH_SHORT);
                        } else {
                            ToastUtils.showToast(this, getString(R.string.Equipment_disconnected), Toast.LENGTH_SHORT);
                        }
                    } else {
                        return;
                    }
                } else {
                    ToastUtils.showToast(this, getString(R.string.Equipment_disconnected), Toast.LENGTH_SHORT);
                }
            } else {
                ToastUtils.showToast(this, getString(R.string.Equipment_disconnected), Toast.LENGTH_SHORT);
            }
            onBackPressed();
        }

        //支持gcm的手柄设置模式
        if (progressDialog == null || !progressDialog.isShowing()) {
            if (VersionComparer.isVersionSupported(bluetoothDevice.getName(), OTAUtils.getInstance().getVersion())) {
                Logger.info(LOG_TAG, "正在设置设备为GCM模式");
                OTAUtils.getInstance().sendVxMode(0);
            }
        }

    }

    private void loadIntentData() {
        Intent intent = getIntent();
        // The caller may pass the mapping as one string. When it is missing, the map is requested
        // from the device below instead of being taken from the intent.
        keyboardAction = StringUtils.splitToList(intent.getStringExtra("keyboard_action"));
        deviceModel = intent.getIntExtra("deviceModel", 0x00);

        keyNameMap = KeyMapConfig.getKeyLabels(OTAUtils.getInstance().getDeviceName(), this, deviceModel);
        for (Map.Entry<String, String> entry : keyNameMap.entrySet()) {
            Logger.info(LOG_TAG, "key_valueName key is " + entry.getKey() + " value is  " + entry.getValue());
        }

        // Must be set before requestKeyboardMap and before initViews, since both read the device
        // name.
        bluetoothDevice = OTAUtils.getInstance().getDevice();

        if (keyboardAction == null) {
            // With no mapping passed in, a MODE_SET query is started. Its reply in onResult fills
            // both keyboardAction and originalKeyboardAction, and onStep fills both sensitivities.
            requestKeyboardMap(MODE_SET,getString(R.string.Loading_the_default_configuration));
        } else {
            StringBuilder keyAction = new StringBuilder();
            for (String keyCode : keyboardAction) {
                keyAction.append(" " + keyCode);
            }
            Logger.info(LOG_TAG, "keyboard_action  is " + keyAction.toString() + " keyboard_action size is " + keyboardAction.size());
            // Copies the list so that edits to keyboardAction leave the restore baseline
            // untouched.
            originalKeyboardAction = new ArrayList<>();
            originalKeyboardAction.addAll(keyboardAction);
            mouseSensitivity = intent.getIntExtra("mouseSensity", 0x00);
            originalMouseSensity = intent.getIntExtra("mouseSensity", 0x00);
        }
    }

    /**
     * Stores the mode before sending the query, because onResult and onStep read keyboardMapMode
     * to decide whether the reply is a baseline or a check. Clearing searchFlag ends the
     * tolerant-disconnect window of applyLocale.
     */
    private void requestKeyboardMap(int aim,String hint) {
        keyboardMapMode = aim;
        searchFlag = false;
        Logger.info(LOG_TAG, "getMyKeyBoardSetting be called getCjKeyboardMapAim is " + keyboardMapMode);

        // A null or empty hint starts the query without a progress dialog.
        if (hint != null && !hint.equals("")) {
            showProgressDialog(hint);
        }

        OTAUtils.getInstance().sendInitialSettings(keyboardMapMode == MODE_SET, deviceModel);

    }

    /**
     * Must run on the UI thread. It shows the new labels and the sensitivity stored by onStep,
     * then closes any progress dialog left open by a query or send.
     */
    private void refreshAfterSetting() {
        keyAdapter.notifyDataSetChanged();

        mouseSensitivityView.setProgress(mouseSensitivity);

        if (progressDialog != null && progressDialog.isShowing()) {
            Logger.info("KeyboardSettingActivitylifeCycle", "progressDialog.dismiss()");
            progressDialog.dismiss();
        }
    }

    private void initViews() {

        //键位列表
        keyboardListView = (ListView) findViewById(R.id.lv_keyboard);
        initListHeader();

        //确定设置
        settingButton = (TextView) findViewById(R.id.tv_keyboard_setting);
        settingButton.setOnClickListener(this);

        //还原
        restoreButton = (TextView) findViewById(R.id.tv_restore_keyboard_setting);
        restoreButton.setOnClickListener(this);

        //返回
        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);

        //帮助
        questionButton = (ImageView) findViewById(R.id.iv_question);
        questionButton.setOnClickListener(this);

    }

    private void initListHeader() {

        View headerView = LayoutInflater.from(this).inflate(R.layout.headview_setting_list, null);
        mouseSensitivityView = (Custom) headerView.findViewById(R.id.et_rl_mouseSensity_number);
        // At this point mouseSensitivity holds the intent value, or 0 when the map is still being
        // queried; refreshAfterSetting updates the view later.
        mouseSensitivityView.setProgress(mouseSensitivity);
        //G6 T6键位页面没有鼠标灵敏度头部
        if (bluetoothDevice.getName().contains("Gamesir-T6") || bluetoothDevice.getName().contains("Gamesir-G6")) {

        } else {
            keyboardListView.addHeaderView(headerView);
        }

        keyboardListView.setVerticalScrollBarEnabled(false);
        keyAdapter = new KeyAdapter();
        keyboardListView.setAdapter(keyAdapter);
        keyboardListView.setOnItemClickListener(keyItemListener);


    }


    /**
     * Runs after the device reports that a setting was written. It ends the in-progress state and
     * schedules a MODE_SEARCH query so onResult can check the result.
     */
    private void applyLocale() {

        settingInProgress = false;
        searchFlag = true;
        //Z1 旧固件需等待重新连接后再查询键位
        if (bluetoothDevice.getName().contains("Gamesir-Z1") && !VersionComparer.isHighVersion(OTAUtils.getInstance().getVersion())) {
            // A new one-shot Timer is created on each call. Its task runs once on the timer's
            // thread, not on the UI thread.
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            searchTimer = new Timer();
            searchTimerTask = new TimerTask() {
                @Override
                public void run() {

                    if (OTAUtils.getInstance().isBleConnected()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                requestKeyboardMap(MODE_SEARCH,getString(R.string.keyboard_setting_sarch));
                            }
                        });
                    } else {
                        OtaUpdateFragment.bluetoothListening = false;
                        OTAUtils.getInstance().connectToDevice(KeyboardSettingActivity.this, bluetoothDevice);
                    }
                }
            };
            searchTimer.schedule(searchTimerTask, 10 * 1000L);
        } else {
            // The callback may come from a background thread, and requestKeyboardMap shows a
            // dialog, so the query is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestKeyboardMap(MODE_SEARCH,getString(R.string.keyboard_setting_sarch));
                }
            });
        }



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the global callback so replies arriving after the page is gone are not delivered
        // to it.
        OTAUtils.getInstance().setKeyboardListener(null);
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        Logger.info("KeyboardSettingActivitylifeCycle", "onDestroy be called");
    }

    /**
     * Last mode reported through onMode. The starting value 0x02 is neither mode, so onPause
     * switches to mode 1 until the device reports otherwise.
     */
    private int deviceMode = 0x02;

    @Override
    protected void onPause() {
        super.onPause();
        //统计时长
        MobclickAgent.onPause(this);
        Logger.info("KeyboardSettingActivitylifeCycle", "onPause be called");
        // Restores mode 1 on leaving unless the device already reported that mode; this is the
        // counterpart of the mode 0 request in onResume.
        if (deviceMode != 0x01) {
            if (VersionComparer.isVersionSupported(bluetoothDevice.getName(), OTAUtils.getInstance().getVersion())) {
                OTAUtils.getInstance().sendVxMode(1);
            }
        }
        // Must match the registration in onResume, so the receiver is active only while the page
        // is in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);

    }

    private void showProgressDialog(String hint) {
        // The progress dialog is created once and reused. Calling again while it is showing only
        // changes its hint text.
        if (progressDialog == null) {
            progressDialog = DialogUtil.createCancelableDialog(KeyboardSettingActivity.this, false);
        }
        progressDialog.setHint(hint);
        if (!progressDialog.isShowing()) {
            Logger.info("lifeCycle", "progressDialog is showing");
            progressDialog.show();
        }
    }

    private OTACallback keyboardCallback = new OTACallback() {
        // Delivers the mouse sensitivity. During the first load it also becomes the restore
        // baseline; the value is only stored here and shown later by refreshAfterSetting.
        @Override
        public void onStep(int value) {
            Logger.info(LOG_TAG, "鼠标灵敏度查询成功 " + Thread.currentThread().getName() + "value is " + value);
            if (keyboardMapMode == MODE_SET) {
                originalMouseSensity = value;
            }
            mouseSensitivity = value;
        }

        @Override
        public void onError(int code, String e, int type) {
        }

        @Override
        public void onProgress(int progress) {
        }

        // The two-entry devices and the header-less devices signal a finished write here, while
        // the remaining three-entry device uses onComplete; each path leads to applyLocale.
        @Override
        public void onFinish(boolean logout) {
            if (bluetoothDevice.getName().contains("Gamesir-X1") || bluetoothDevice.getName().contains("GS-B05") || bluetoothDevice.getName().contains("Gamesir-Z1") || bluetoothDevice.getName().contains("Gamesir-Z2") || bluetoothDevice.getName().contains("DELUX-S2") || bluetoothDevice.getName().contains("Gamesir-T6")|| bluetoothDevice.getName().contains("Gamesir-G6") ) {
                Logger.info(LOG_TAG, "设置完成正在查询 " + Thread.currentThread().getName() + "BluetoothDeviceName is " + bluetoothDevice.getName());
                applyLocale();
            }
        }

        @Override
        public void onComplete() {
            Logger.info(LOG_TAG, "设置完成正在查询 " + Thread.currentThread().getName() + "BluetoothDeviceName is " + bluetoothDevice.getName());
            if (bluetoothDevice.getName().contains("Gamesir-G5")) {
                applyLocale();
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onData(int i, int[] datas) {
        }

        @Override
        public void onListReceived(HashMap<Integer, List<String>> deviceMap) {

        }

        @Override
        public void onResult(List<String> values, boolean forSet) {
            Logger.info(LOG_TAG, "键位查询成功 " + Thread.currentThread().getName() + "getCjKeyboardMapAim is " + keyboardMapMode);
            if (keyboardMapMode == MODE_SET) {
                // Switching to MODE_SEARCH makes later replies count as checks and stops onStep
                // from overwriting the sensitivity baseline.
                keyboardMapMode = MODE_SEARCH;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //使用返回的扫描键位结果
                        keyboardAction = new ArrayList<>();
                        keyboardAction.addAll(values);
                        originalKeyboardAction = new ArrayList<>();
                        originalKeyboardAction.addAll(keyboardAction);
                        //此次更新按键
                        refreshKeyLabels();
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                Logger.info(LOG_TAG, "progressDialog " );
                            }
                        }
                        refreshAfterSetting();
                        //支持gcm的手柄设置模式
                        if (VersionComparer.isVersionSupported(bluetoothDevice.getName(), OTAUtils.getInstance().getVersion())) {
                            Logger.info(LOG_TAG, "正在设置设备为GCM模式");
                            OTAUtils.getInstance().sendVxMode(0);
                        }
                    }
                });
            } else {
                // Example: after a restore the reply is compared with originalKeyboardAction,
                // after a save with the edited keyboardAction. Both lists must match entry by
                // entry and in length, otherwise the failure toast is shown.
                boolean isEqual = false;
                if (keyboardSettingType == TYPE_RESTORE) {
                    isEqual = isKeyboardActionEqual(originalKeyboardAction, values);
                } else if (keyboardSettingType == TYPE_SETTING) {
                    Logger.info(LOG_TAG, "keyboardSettingType is SETTINGKEYBOARD");
                    isEqual = isKeyboardActionEqual(keyboardAction, values);
                }
                final String message = isEqual ?
                        getString(R.string.keyboard_setting_successful) : getString(R.string.keyboard_setting_failed);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //显示设置结果
                        keyboardAction.clear();
                        for (String value : values) {
                            keyboardAction.add(value);
                        }
                        refreshKeyLabels();
                        refreshAfterSetting();
                        Toast.makeText(KeyboardSettingActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void onMode(int mode) {
            // Stored on the UI thread, where onPause later reads it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceMode = mode;
                }
            });
        }

        @Override
        public void onState(int status) {

        }

        @Override
        public void onInfo(String key, String value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Presses are ignored unless the edit dialog is showing, so stray presses
                    // elsewhere on the page change nothing.
                    if (keyEditDialog == null || !keyEditDialog.isShowing()) {
                        return;
                    }

                    String keyValue = KeyMapConfig.mapKeyCode(bluetoothDevice.getName(),
                            deviceModel, key);
                    //无符号整型转十六进制
                    String deviceModelName = String.format("%02x ", deviceModel);
                    Logger.info(LOG_TAG, "keyboardName is " + value + " value is " + keyValue + " deviceModel " + deviceModelName);

                    if (keyItemListener == null || keyEditDialog == null || !keyEditDialog.isShowing()) {
                        return;
                    }

                    // Normal tab: each press replaces the previous one. Composite tab: the first
                    // press fills slot 1, a second different press fills slot 2, and later presses
                    // are ignored until the reset link clears both.
                    switch (keyItemListener.radioGroup.getCheckedRadioButtonId()) {
                        case R.id.rb_normalKeyboard:
                            pressedKeyValue = keyValue;
                            normalKeyboardView.setText(value);
                            break;
                        case R.id.rb_compositekeyboard:
                            if (compositeKeyView1.getText() == null || compositeKeyView1.getText().equals("")) {
                                pressedKeyValue = keyValue;
                                compositeKeyView1.setText(value);
                            } else if (compositeKeyView2.getText() == null || compositeKeyView2.getText().equals("")) {
                                // Pressing the same key twice does not form a combination, so slot
                                // 2 only takes a key that differs from slot 1.
                                if (!pressedKeyValue.equals(keyValue)) {
                                    pressedCompositeValue = keyValue;
                                    compositeKeyView2.setText(value);
                                }
                            }
                            break;
                        default:
                            break;

                    }
                }
            });
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                // Leaving with back does not send anything; unsaved edits in keyboardAction are
                // dropped with the page.
                finish();
                break;
            case R.id.iv_question:
                startActivity(new Intent(KeyboardSettingActivity.this,
                        HelpActivity.class));
                break;
            case R.id.tv_keyboard_setting:
                sendKeyboardSetting(TYPE_SETTING);
                break;
            case R.id.tv_restore_keyboard_setting:
                sendKeyboardSetting(TYPE_RESTORE);
                break;
            default:
                break;
        }
    }

    private String pressedKeyValue;


    private String pressedCompositeValue;


    /**
     * Sends the edited mapping (TYPE_SETTING) or the baseline (TYPE_RESTORE). The device with
     * older firmware first asks for confirmation through showHintDialog.
     */
    private void sendKeyboardSetting(int type) {
        //判断型号
        //是否显示对话框
        if (bluetoothDevice.getName().contains("Gamesir-Z1") && !VersionComparer.isHighVersion(OTAUtils.getInstance().getVersion())) {
            showHintDialog(type);
        } else {
            keyboardSettingType = type;
            showProgressDialog(getString(R.string.keyboard_setting_hint));
            settingInProgress = true;
            if (type == TYPE_SETTING) {
                // The sensitivity is read from the header view and cast to a byte, so only its low
                // 8 bits are sent.
                OTAUtils.getInstance().sendMouseMap((byte) mouseSensitivityView.getProgress(), keyboardAction, deviceModel);
                StringBuilder keyAction = new StringBuilder();
                for (String keyCode : keyboardAction) {
                    keyAction.append(keyCode + " ");
                }
                Logger.info(LOG_TAG, "setting keyboard_action  is " + keyAction.toString());
                keyAction.delete(0, keyAction.length());
            } else if (type == TYPE_RESTORE) {
                OTAUtils.getInstance().sendMouseMap((byte) originalMouseSensity, originalKeyboardAction, deviceModel);

            }

        }


    }

    /**
     * The dialog and its view are built once, but both click listeners are set again on each call.
     * The send branch reads keyboardSettingType, which is set at the top from type.
     */
    private void showHintDialog(final int type) {
        keyboardSettingType = type;
        if (hintDialog == null) {
            hintDialog = new Dialog(this);
            hintDialog.setCancelable(false);
            hintDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_setkeyboard_hint, null);
            hintDialog.setContentView(hintDialogView);
        }
        hintDialogView.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hintDialog.isShowing()) {
                    hintDialog.dismiss();
                }
            }
        });
        hintDialogView.findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming starts the same send as sendKeyboardSetting and marks it as in
                // progress, so a disconnect during it counts as a failed setting.
                showProgressDialog(getString(R.string.keyboard_setting_hint));
                settingInProgress = true;
                //向手柄发送设置结果
                if (keyboardSettingType == TYPE_SETTING) {
                    OTAUtils.getInstance().sendMouseMap((byte) mouseSensitivityView.getProgress(), keyboardAction, deviceModel);

                } else if (keyboardSettingType == TYPE_RESTORE) {
                    OTAUtils.getInstance().sendMouseMap((byte) originalMouseSensity, originalKeyboardAction, deviceModel);

                }
                if (hintDialog.isShowing()) {
                    hintDialog.dismiss();
                }
            }
        });
        hintDialog.show();

    }

    private void dismissKeyEditDialog() {
        if (keyEditDialog != null && keyEditDialog.isShowing()) {
            keyEditDialog.dismiss();
        }

    }

    KeyItemClickListener keyItemListener = new KeyItemClickListener();

    /**
     * Opens and drives the single key edit dialog. Its view fields are filled the first time the
     * dialog is built and reused later, and onInfo reads radioGroup through the shared
     * keyItemListener to decide where a pressed key goes.
     */
    private class KeyItemClickListener implements AdapterView.OnItemClickListener {

        public View dialogView;
        public TextView actionNameView;
        public TextView keyNameView;
        public RadioGroup radioGroup;
        public Button saveButton;
        public ImageView closeButton;
        public RelativeLayout keyboardContainer;
        private RadioButton normalRadio;
        private RadioButton compositeRadio;
        private TextView clearButton;

        public KeyItemClickListener() {

        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
            // For devices with the header, list position 0 is the sensitivity header, so position
            // i maps to action code i - 1, and a tap on the header is ignored.
            if (bluetoothDevice.getName().contains("Gamesir-T6") || bluetoothDevice.getName().contains("Gamesir-G6")) {
                showKeyEditDialog(i);
            } else {
                if (i > 0) {
                    showKeyEditDialog(i - 1);
                }
            }

        }

        /**
         * keyCode is the action code of the row (0x00 to 0x2b), not a key. The checks below refuse
         * the actions that buildKeyLabel marks as unchangeable before anything is built.
         */
        private void showKeyEditDialog(final int keyCode) {
            //G6、T6的摇杆方向不可配置
            if ((bluetoothDevice.getName().contains("Gamesir-T6") || bluetoothDevice.getName().contains("Gamesir-G6")) && (keyCode == 21 || keyCode == 22 || keyCode == 23 || keyCode == 24)) {
                ToastUtils.showToast(KeyboardSettingActivity.this, getString(R.string.Action_unchangeable), Toast.LENGTH_SHORT);
                return;
            }
            //移动和鼠标移动不可配置，G6、T6的键位5可以配置
            if (keyCode == KEY_NONE || (!(bluetoothDevice.getName().contains("Gamesir-T6") || bluetoothDevice.getName().contains("Gamesir-G6")) && keyCode == 0x05)) {
                ToastUtils.showToast(KeyboardSettingActivity.this, (keyCode == KEY_NONE ? getString(R.string.Move) : getString(R.string.Turn)) + getString(R.string.Action_unchangeable), Toast.LENGTH_SHORT);
                return;
            }
            // The dialog and its views are inflated only once; later opens reuse them and only
            // rebind the values.
            if (keyEditDialog == null) {
                keyEditDialog = new Dialog(KeyboardSettingActivity.this, R.style.setkeyboard_dialog);
                keyEditDialog.setCanceledOnTouchOutside(false);

                dialogView = LayoutInflater.from(KeyboardSettingActivity.this).inflate(R.layout.dialog_keyboardsetting, null);
                clearButton = (TextView) dialogView.findViewById(R.id.tv_clear_keyboard);
                actionNameView = (TextView) dialogView.findViewById(R.id.tv_action_setting);
                keyNameView = (TextView) dialogView.findViewById(R.id.tv_keyboard_setting);

                keyboardContainer = (RelativeLayout) dialogView.findViewById(R.id.rl_keyboard);

                radioGroup = (RadioGroup) dialogView.findViewById(R.id.rg_setting);
                normalRadio = (RadioButton) dialogView.findViewById(R.id.rb_normalKeyboard);
                compositeRadio = (RadioButton) dialogView.findViewById(R.id.rb_compositekeyboard);

                closeButton = (ImageView) dialogView.findViewById(R.id.iv_close__keyboard_setting);
                saveButton = (Button) dialogView.findViewById(R.id.btn_save_keyboard_setting);
                normalKeyboardView = (TextView) LayoutInflater.from(KeyboardSettingActivity.this).inflate(R.layout.layout_normalkeyboard, keyboardContainer, false);
                keyboardContainer.addView(normalKeyboardView);
                keyEditDialog.setContentView(dialogView);
            }

            bindDialogValues(keyCode);

            //手柄名称判断 合成键使能
            if (OTAUtils.getInstance().getDeviceName().contains("Gamesir-G5") || OTAUtils.getInstance().getDeviceName().contains("Gamesir-G6") || OTAUtils.getInstance().getDeviceName().contains("Gamesir-T6")) {
                compositeRadio.setVisibility(View.VISIBLE);
            } else {
                compositeRadio.setVisibility(View.INVISIBLE);
            }

            // Listeners are set again on every open so they capture the keyCode of this row.
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.info(LOG_TAG, "tv_clear_keyboard be clicked");

                    //在键位列表里清除该动作的键位，不同型号手柄的键位格式不同
                    int i;
                    if (bluetoothDevice.getName().contains("Gamesir-G5")) {
                        i = keyCodeList.indexOf(String.format("%02x", keyCode));
                        if (i != -1) {
                            // For this device the record is zeroed in place, so the action code
                            // stays in its slot with no keys bound, and buildKeyLabel skips a
                            // record whose two keys are both "00".
                            keyboardAction.set(i * 3, "00");
                            keyboardAction.set(i * 3 + 1, "00");
                        }
                    } else if (bluetoothDevice.getName().contains("Gamesir-T6") || bluetoothDevice.getName().contains("Gamesir-G6")) {
                        i = keyCodeList.indexOf(String.format("%02x", keyCode));
                        if (i != -1) {
                            // The same index is removed three times because each removal shifts
                            // the rest left. The empty record is then added at the end, so the
                            // list keeps its length. Example: index 4 removes entries 12, 13 and
                            // 14.
                            keyboardAction.remove(i * 3);
                            keyboardAction.remove(i * 3);
                            keyboardAction.remove(i * 3);
                            keyboardAction.add("00");
                            keyboardAction.add("00");
                            keyboardAction.add("00");
                        }
                    } else if (bluetoothDevice.getName().contains("Gamesir-X1") || bluetoothDevice.getName().contains("GS-B05") || bluetoothDevice.getName().contains("Gamesir-Z1") || bluetoothDevice.getName().contains("Gamesir-Z2") || bluetoothDevice.getName().contains("DELUX-S2")) {
                        i = keyCodeList.indexOf(String.format("%02x", keyCode));
                        if (i != -1) {
                            keyboardAction.remove(i * 2);
                            keyboardAction.remove(i * 2);
                            keyboardAction.add("00");
                            keyboardAction.add("00");
                        }
                    }
                    // Splits the list again and rebuilds only this action's label. Other labels
                    // keep their values; if the cleared record was shared, refreshKeyLabels would
                    // rebuild them.
                    updateKeyLabel(keyCode);

                    if (keyEditDialog != null && keyEditDialog.isShowing()) {
                        pressedKeyValue = null;
                        pressedCompositeValue = null;
                        dismissKeyEditDialog();
                    }
                    keyAdapter.notifyDataSetChanged();
                }
            });

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {
                    // The container holds exactly one input view, so switching tabs removes the
                    // old one before adding the other.
                    keyboardContainer.removeAllViews();
                    switch (checkedId) {
                        case R.id.rb_normalKeyboard:
                            normalRadio.setTextColor(getResources().getColor(R.color.colorwhite));
                            compositeRadio.setTextColor(getResources().getColor(R.color.colorblack));
                            // Clears the shown text only. A key already picked in pressedKeyValue
                            // stays, and saving without a new press uses it.
                            normalKeyboardView.setText(null);
                            keyboardContainer.addView(normalKeyboardView);

                            break;
                        case R.id.rb_compositekeyboard:
                            compositeRadio.setTextColor(getResources().getColor(R.color.colorwhite));
                            normalRadio.setTextColor(getResources().getColor(R.color.colorblack));
                            // The composite layout and its reset link are built on first use.
                            // Later switches to this tab clear both picked keys and both slots so
                            // no old pick carries over.
                            if (compositeKeyboardLayout == null) {
                                compositeKeyboardLayout = (LinearLayout) LayoutInflater.from(KeyboardSettingActivity.this).inflate(R.layout.layout_compositekeyboard, keyboardContainer, false);
                                compositeKeyView1 = (TextView) compositeKeyboardLayout.findViewById(R.id.tv_compositekeyboard1);
                                compositeKeyView2 = (TextView) compositeKeyboardLayout.findViewById(R.id.tv_compositekeyboard2);
                                TextView resetView = (TextView) compositeKeyboardLayout.findViewById(R.id.tv_clear);
                                resetView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        pressedKeyValue = null;
                                        pressedCompositeValue = null;
                                        compositeKeyView1.setText(null);
                                        compositeKeyView2.setText(null);

                                    }
                                });
                            } else {
                                pressedKeyValue = null;
                                pressedCompositeValue = null;
                                compositeKeyView1.setText(null);
                                compositeKeyView2.setText(null);
                            }
                            keyboardContainer.addView(compositeKeyboardLayout);
                            break;
                        default:
                            break;
                    }
                }
            });
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.info(LOG_TAG, "pressedKeyboardValue is " + pressedKeyValue);
                    // Saving without a picked key changes nothing and only shows a hint toast.
                    if (pressedKeyValue != null) {
                        int i;
                        switch (radioGroup.getCheckedRadioButtonId()) {
                            case R.id.rb_normalKeyboard:

                                if (bluetoothDevice.getName().contains("Gamesir-G5") || bluetoothDevice.getName().contains("Gamesir-G6") || bluetoothDevice.getName().contains("Gamesir-T6")) {
                                    //直接修改原list中的值
                                    //如果不在手柄的键位信息列表中就占用第一个空闲的键位
                                    i = keyCodeList.indexOf(String.format("%02x", keyCode));
                                    if (i != -1) {
                                        keyboardAction.set(i * 3, pressedKeyValue);
                                        keyboardAction.set(i * 3 + 1, "00");
                                    } else {
                                        // A free record is one whose first key entry is "00". If
                                        // there is none, i is -1 and the binding is left out
                                        // without any message.
                                        i = slotKeyList.indexOf(String.format("%02x", KEY_NONE));
                                        if (i != -1) {
                                            keyboardAction.set(i * 3, pressedKeyValue);
                                            keyboardAction.set(i * 3 + 2, String.format("%02x", keyCode));
                                        }
                                    }
                                    updateKeyLabel(keyCode);

                                } else if (bluetoothDevice.getName().contains("Gamesir-X1") || bluetoothDevice.getName().contains("GS-B05") || bluetoothDevice.getName().contains("Gamesir-Z1") || bluetoothDevice.getName().contains("Gamesir-Z2") || bluetoothDevice.getName().contains("DELUX-S2")) {
                                    i = keyCodeList.indexOf(String.format("%02x", keyCode));
                                    if (i != -1) {
                                        // Two-entry records have no second key, so only the key
                                        // entry is written when the action is already bound.
                                        keyboardAction.set(i * 2, pressedKeyValue);
                                    } else {
                                        i = slotKeyList.indexOf(String.format("%02x", KEY_NONE));
                                        if (i != -1) {
                                            keyboardAction.set(i * 2, pressedKeyValue);
                                            keyboardAction.set(i * 2 + 1, String.format("%02x", keyCode));
                                        }
                                    }
                                    updateKeyLabel(keyCode);
                                }


                                break;
                            case R.id.rb_compositekeyboard:
                                //复合键
                                if (pressedCompositeValue != null) {

                                    i = keyCodeList.indexOf(String.format("%02x", keyCode));
                                    if (i != -1) {
                                        keyboardAction.set(i * 3, pressedKeyValue);
                                        keyboardAction.set(i * 3 + 1, pressedCompositeValue);
                                    } else {
                                        i = slotKeyList.indexOf(String.format("%02x", KEY_NONE));
                                        if (i != -1) {
                                            keyboardAction.set(i * 3, pressedKeyValue);
                                            keyboardAction.set(i * 3 + 1, pressedCompositeValue);
                                            keyboardAction.set(i * 3 + 2, String.format("%02x", keyCode));
                                        }
                                    }
                                    updateKeyLabel(keyCode);

                                } else {
                                    i = keyCodeList.indexOf(String.format("%02x", keyCode));
                                    if (i != -1) {
                                        keyboardAction.set(i * 3, pressedKeyValue);
                                        //  置零
                                        keyboardAction.set(i * 3 + 1, "00");
                                    } else {
                                        i = slotKeyList.indexOf(String.format("%02x", KEY_NONE));
                                        if (i != -1) {

                                            keyboardAction.set(i * 3, pressedKeyValue);
                                            keyboardAction.set(i * 3 + 2, String.format("%02x", keyCode));
                                        }
                                    }
                                    updateKeyLabel(keyCode);
                                }

                                break;
                            default:
                                break;
                        }
                        // Picked keys are cleared whenever the dialog closes, so the next open
                        // starts empty.
                        if (keyEditDialog.isShowing()) {
                            pressedKeyValue = null;
                            pressedCompositeValue = null;
                            dismissKeyEditDialog();
                        }
                        keyAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(KeyboardSettingActivity.this, R.string.not_keyboard_hint, Toast.LENGTH_SHORT).show();
                    }


                }

            });
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (keyEditDialog.isShowing()) {
                        pressedKeyValue = null;
                        pressedCompositeValue = null;
                        dismissKeyEditDialog();
                    }
                }
            });

            keyEditDialog.show();
            if (bluetoothDevice.getName().contains("Gamesir-G6")) {
            }
        }

        /**
         * Action labels from KeyMapConfig are keyed by the decimal action code ("" + keyCode),
         * while keyLabels uses two-digit hex. Example: code 21 looks up "21" in the first map and
         * "15" in the second.
         */
        private void bindDialogValues(final int keyCode) {
            actionNameView.setText(KeyMapConfig.getActionLabels(KeyboardSettingActivity.this).get("" + keyCode));
            keyNameView.setText(keyLabels.get(String.format("%02x", keyCode)));
            // The clear link is shown only when the action has a non-empty label, that is when
            // some key or fixed text is bound.
            if (keyNameView.getText() != null && !keyNameView.getText().toString().equals("")) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.INVISIBLE);
            }

            normalKeyboardView.setText(null);
            normalRadio.setTextColor(getResources().getColor(R.color.colorwhite));
            compositeRadio.setTextColor(getResources().getColor(R.color.colorblack));
            // Each open starts on the normal tab. From the second open on, the listener set
            // earlier sees this change and swaps the container view back if needed.
            radioGroup.check(R.id.rb_normalKeyboard);
        }
    }

    ;


    /**
     * Rows match action codes one to one: getCount returns 0x2b + 1 = 44, and row i reads
     * keyLabels under the hex form of i.
     */
    private class KeyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            //键位0x00到0x2b
            return 0x2b + 1;
        }

        @Override
        public Object getItem(int i) {
            //此时传进来的i为具体的keycode,应该转化为十六进制的字符串
            String keyCode = String.format("%02x", i);
            return keyLabels.get(keyCode);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            KeyItemHolder holder;
            // Recycled rows keep their holder in the view tag, so findViewById runs only once per
            // row view.
            if (view == null) {
                view = LayoutInflater.from(KeyboardSettingActivity.this).inflate(R.layout.list_item_actionname_keyboardname, null);
                holder = new KeyItemHolder(view);
                view.setTag(holder);
            } else {
                holder = (KeyItemHolder) view.getTag();
            }
            holder.actionNameView.setText(KeyMapConfig.getActionLabels(KeyboardSettingActivity.this).get("" + i));
            holder.keyNameView.setText(keyLabels.get(String.format("%02x", i)));
            return view;
        }
    }

    private class KeyItemHolder {
        public TextView actionNameView;
        public TextView keyNameView;

        public KeyItemHolder(View view) {
            actionNameView = (TextView) view.findViewById(R.id.tv_action_name);
            keyNameView = (TextView) view.findViewById(R.id.tv_keyboard_name);
        }
    }

    /**
     * Splits the list first so keyCodeList and slotKeyList match the latest edit, because the
     * dialog's next lookups depend on them.
     */
    private void updateKeyLabel(int keyCode) {
        if (keyLabels != null) {
            splitKeyboardAction();
            String keyCodeHex = String.format("%02x", keyCode);
            String label = buildKeyLabel(keyCode, keyCodeHex);
            keyLabels.put(keyCodeHex, label);
        }
    }

    /**
     * Rebuilds every label from scratch after the whole list has changed. It does nothing until
     * both a mapping and a device exist, and leaves labels untouched for devices whose name
     * carries the VX marker.
     */
    private void refreshKeyLabels() {
        if (keyboardAction != null && bluetoothDevice != null) {
            if (bluetoothDevice.getName().contains("Gamesir-VX")) {
            } else {
                String deviceModelName = String.format("%02x ", deviceModel);
                Logger.info(LOG_TAG, "deviceModel is " + deviceModelName + " deviceModel is（10） " + deviceModel);

                splitKeyboardAction();
                keyLabels.clear();
                for (int keyCode = 0; keyCode <= 0x2b; keyCode++) {
                    String keyCodeHex = String.format("%02x", keyCode);
                    String label = buildKeyLabel(keyCode, keyCodeHex);
                    keyLabels.put(keyCodeHex, label);
                    Logger.info(LOG_TAG, "keyBoard is " + label);
                }
            }
        }
    }

    /**
     * The label is built by appending, in this order: fixed text for special actions, the names of
     * every key bound to the action, fixed text for pointer movement, and an unchangeable marker.
     */
    private String buildKeyLabel(int keyCode, String keyCodeHex) {
        StringBuilder label = new StringBuilder();
        //需特殊显示的摇杆模式

        if (keyCode == 0x00) {
            //G5摇杆模式
            if ((bluetoothDevice.getName().contains("Gamesir-G5") && deviceModel == 0xC5) || bluetoothDevice.getName().contains("Gamesir-T6") || bluetoothDevice.getName().contains("Gamesir-G6")) {
                label.append(getString(R.string.Left_joystick));
            } else if (bluetoothDevice.getName().contains("Gamesir-X1") || bluetoothDevice.getName().contains("GS-B05") || bluetoothDevice.getName().contains("Gamesir-Z1") || bluetoothDevice.getName().contains("Gamesir-Z2") || bluetoothDevice.getName().contains("DELUX-S2") || (bluetoothDevice.getName().contains("Gamesir-G5") && deviceModel == 0xC6)) {
                label.append("WASD");
            }
        }

        //G6,T6 双摇杆方向配置，方向键
        if (bluetoothDevice.getName().contains("Gamesir-T6") || bluetoothDevice.getName().contains("Gamesir-G6")) {

            if (keyCode == 0x15) {
                label.append(getString(R.string.Joystick_upwards));
            } else if (keyCode == 0x16) {
                label.append(getString(R.string.Joystick_downwards));
            } else if (keyCode == 0x17) {
                label.append(getString(R.string.Joystick_to_left));
            } else if (keyCode == 0x18) {
                label.append(getString(R.string.Joystick_to_right));
            }

        }

        //按键复合配置
        if (bluetoothDevice.getName().contains("Gamesir-G5") || bluetoothDevice.getName().contains("Gamesir-G6") || bluetoothDevice.getName().contains("Gamesir-T6")) {
            // j steps through the action code entries at 2, 5, 8 and so on. Example: record
            // "04","05","0a" with keyCodeHex "0a" gives name(04) + " & " + name(05); a second
            // matching record would be appended to the same label.
            for (int j = 2; j <= keyboardAction.size() - 1; j += 3) {
                if (keyboardAction.get(j).equals(keyCodeHex) && (!keyboardAction.get(j - 1).equals("00") || !keyboardAction.get(j - 2).equals("00"))) {
                    if (!keyboardAction.get(j - 2).equals("00")) {
                        label.append(keyNameMap.get(keyboardAction.get(j - 2)));
                    }
                    if (!keyboardAction.get(j - 1).equals("00")) {
                        label.append(" & " + keyNameMap.get(keyboardAction.get(j - 1)));
                    }
                    Logger.info(LOG_TAG, "按鍵为" + label.toString());

                }
            }
        } else if (bluetoothDevice.getName().contains("Gamesir-X1") || bluetoothDevice.getName().contains("GS-B05") || bluetoothDevice.getName().contains("Gamesir-Z1") || bluetoothDevice.getName().contains("Gamesir-Z2") || bluetoothDevice.getName().contains("DELUX-S2")) {
            // Two-entry records keep the action code at odd positions and the key just before it.
            for (int j = 1; j <= keyboardAction.size() - 1; j += 2) {
                if (keyboardAction.get(j).equals(keyCodeHex)) {
                    if (!keyboardAction.get(j - 1).equals("00")) {
                        label.append(keyNameMap.get(keyboardAction.get(j - 1)));
                    }
                }
            }
        }

        //鼠标移动
        if (keyCode == 0x05) {
            //G5摇杆模式
            if (bluetoothDevice.getName().contains("Gamesir-G5") && deviceModel == 0xC5) {
                label.append(getString(R.string.Trackpad));
            } else if (bluetoothDevice.getName().contains("Gamesir-X1") || bluetoothDevice.getName().contains("GS-B05") || bluetoothDevice.getName().contains("Gamesir-Z1") || bluetoothDevice.getName().contains("Gamesir-Z2") || bluetoothDevice.getName().contains("DELUX-S2") || (bluetoothDevice.getName().contains("Gamesir-G5") && deviceModel == 0xC6)) {
                label.append(getString(R.string.Mouse_moving));
            }
        }

        // The unchangeable marker goes on action 0 always and on action 0x05 unless the device is
        // header-less, the same rule that showKeyEditDialog enforces.
        if (keyCode != KEY_NONE && (bluetoothDevice.getName().contains("Gamesir-G6") || bluetoothDevice.getName().contains("Gamesir-T6") || keyCode != 0x05)) {

        } else {
            label.append("（" + getString(R.string.Action_unchangeable) + "）");

        }

        // The four joystick directions 0x15 to 0x18 are locked on the header-less devices.
        if (bluetoothDevice.getName().contains("Gamesir-T6") || bluetoothDevice.getName().contains("Gamesir-G6")) {
            if (keyCode == 0x15 || keyCode == 0x16 || keyCode == 0x17 || keyCode == 0x18) {
                label.append("（" + getString(R.string.Action_unchangeable) + "）");
            }
        }

        return label.toString();
    }

    /**
     * Parallel lists from splitKeyboardAction: entry i of each belongs to record i of
     * keyboardAction, which is why edits index keyboardAction at i times the record size.
     */
    private ArrayList<String> keyCodeList = new ArrayList<>();
    private ArrayList<String> slotKeyList = new ArrayList<>();
    private ArrayList<String> modifierKeyList = new ArrayList<>();

    private void splitKeyboardAction() {
        //连接的目标手柄的信息
        keyCodeList.clear();
        slotKeyList.clear();
        modifierKeyList.clear();
        // Three-entry records: position mod 3 gives key, second key, then action code. For devices
        // matching neither family all three lists stay empty, so every lookup returns -1.
        if (bluetoothDevice.getName().contains("Gamesir-G5") || bluetoothDevice.getName().contains("Gamesir-G6") || bluetoothDevice.getName().contains("Gamesir-T6")) {
            for (int i = 0; i < keyboardAction.size(); i++) {
                if (i % 3 == 0) {
                    slotKeyList.add(keyboardAction.get(i));
                } else if (i % 3 == 1) {
                    modifierKeyList.add(keyboardAction.get(i));
                } else {
                    keyCodeList.add(keyboardAction.get(i));
                }
            }
        } else if (bluetoothDevice.getName().contains("Gamesir-X1") || bluetoothDevice.getName().contains("GS-B05") || bluetoothDevice.getName().contains("Gamesir-Z1") || bluetoothDevice.getName().contains("Gamesir-Z2") || bluetoothDevice.getName().contains("DELUX-S2")) {
            for (int i = 0; i < keyboardAction.size(); i++) {
                if (i % 2 == 0) {
                    slotKeyList.add(keyboardAction.get(i));
                } else {
                    keyCodeList.add(keyboardAction.get(i));
                }
            }
        }

    }

    //判断设置前和返回的键位列表是否一致来判断此次设置过程是否成功
    private boolean isKeyboardActionEqual(
            List<String> keyboard_set, List<String> keyboard_scan) {
        // A missing list counts as a failed setting, as does a length mismatch; otherwise every
        // entry must be equal in order.
        if (keyboard_set == null || keyboard_scan == null) {
            return false;
        } else {
            if (keyboard_set.size() == keyboard_scan.size()) {
                StringBuilder keyBoard_set = new StringBuilder();
                for (String keyboardAction : keyboard_set) {
                    keyBoard_set.append(keyboardAction + " ");
                }
                Logger.info(LOG_TAG, "keyBoard_set is " + keyBoard_set.toString());
                keyBoard_set.delete(0, keyBoard_set.length());

                StringBuilder keyBoard_search = new StringBuilder();
                for (String keyboardAction : keyboard_scan) {
                    keyBoard_search.append(keyboardAction + " ");
                }
                Logger.info(LOG_TAG, "keyBoard_search is " + keyBoard_search.toString());
                keyBoard_search.delete(0, keyBoard_search.length());
                // Once the sizes match, indexing both lists up to the reply's size stays in range.
                for (int i = 0; i < keyboard_scan.size(); i++) {
                    if (!keyboard_set.get(i).equals(keyboard_scan.get(i))) {
                        return false;
                    }
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Actions sent through the local broadcast manager: link lost, link made, notifications
     * enabled after reconnect, and a change of the device's model.
     */
    private IntentFilter buildIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_HAS_ADD_NOTIFI");
        intentFilter.addAction("ACTION_G5MODEL_CHANGED");
        return intentFilter;
    }


    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                dismissKeyEditDialog();
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        // Same disconnect rule as in onResume: only the expected drop while
                        // waiting for reconnection keeps the page open; any other disconnect
                        // closes the dialogs, shows a toast and leaves the page.
                        if (settingInProgress || !searchFlag || !bluetoothDevice.getName().contains("Gamesir-Z1")) {
                            progressDialog.dismiss();
                            if (settingInProgress) {
                                ToastUtils.showToast(context, getString(R.string.device_disconnected_setting_failed), Toast.LENGTH_SHORT);
                            } else if (keyboardMapMode == MODE_SEARCH) {
                                ToastUtils.showToast(context, getString(R.string.disconnect_reconnect_check_setting), Toast.LENGTH_SHORT);
                            } else {
                                ToastUtils.showToast(context, getString(R.string.Equipment_disconnected), Toast.LENGTH_SHORT);
                            }
                        } else {
                            return;
                        }
                    } else {
                        ToastUtils.showToast(context, getString(R.string.Equipment_disconnected), Toast.LENGTH_SHORT);
                    }
                } else {
                    ToastUtils.showToast(context, getString(R.string.Equipment_disconnected), Toast.LENGTH_SHORT);
                }

                onBackPressed();

            } else if ("ACTION_HAS_ADD_NOTIFI".equals(action)) {
                // Once notifications are active again after a reconnect, the device is read again
                // and a MODE_SEARCH query checks the setting; this completes the reconnect path
                // started in applyLocale.
                bluetoothDevice = OTAUtils.getInstance().getDevice();
                requestKeyboardMap(MODE_SEARCH,getString(R.string.keyboard_setting_sarch));
            } else if ("ACTION_G5MODEL_CHANGED".equals(action)) {
                Logger.info(LOG_TAG, "G5模式改变，请重新获取配置");
                // A model change makes the key names and record layout out of date, so the page is
                // left rather than refreshed.
                onBackPressed();
            }
        }
    };

}
