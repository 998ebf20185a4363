/*
 * Lets the user view, edit and apply a mapping from keyboard keys to one or two gamepad buttons,
 * plus six aim-tuning values, for the Bluetooth device held by OTAUtils. The starting mapping
 * comes either from the JSON passed in the intent or, in config mode 0, from a device query whose
 * answer arrives in keyboardQueryCallback. Edits live in keyboardConfig, are flattened into
 * keyValueList as (keyboard key, gamepad 1, gamepad 2) triplets for the device, and are rebuilt
 * into displayItems for the list. A write to the device is followed by a re-query, and settingMode
 * tells the callback whether an answer is the initial load or the check of that write. Configs can
 * also be kept in shared preferences or uploaded over HTTP, and onResume/onPause must bracket the
 * device mode command and the broadcast receiver.
 */
package com.zenverex.ota;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.umeng.analytics.MobclickAgent;
import com.zenverex.ota.Views.CustomSpinner;
import com.zenverex.ota.Views.Custom;
import com.zenverex.ota.Views.CustomListView;
import com.zenverex.ota.Views.LoadingDialog;
import com.zenverex.ota.activitys.LoginActivity;
import com.zenverex.ota.activitys.PersonalCenterActivity;
import com.zenverex.ota.broadsetting.MyBroadFragment;
import com.zenverex.ota.entity.State;
import com.zenverex.ota.entity.StatusCallback;
import com.zenverex.ota.entity.VXkeyboardConfigContent;
import com.zenverex.ota.sample.OtaUpdateFragment;
import com.zenverex.ota.sdk.BluetoothBLeService;
import com.zenverex.ota.sdk.KeyMapConfig;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.sdk.OTACallback;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.util.DensityUtil;
import com.zenverex.ota.util.DialogUtil;
import com.zenverex.ota.util.InputFilterUtils;
import com.zenverex.ota.util.Md5Utils;
import com.zenverex.ota.util.SharedPreferencesUtil;
import com.zenverex.ota.util.StringUtils;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.UserUtils;
import com.zenverex.ota.util.VersionComparer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Every clickable top-level view, including the list footer, routes to the single onClick below,
 * which switches on the view id.
 */
public class VXKeyboardSettingActivity extends BaseActivity implements View.OnClickListener {
    public static final int TYPE_XBOXONE = 0;
    public static final int TYPE_PS4 = 1;
    public static final int TYPE_SWITCH = 2;
    public static final int TYPE_PS3 = 3;

    //配置模式
    public static final int CONFIG_MODE_FOUR = 4;
    /**
     * configModel also takes the literal values 0, 1 and 2 throughout this class: 0 loads the
     * mapping from the device and offers restore, 2 is an editable stored config that can be saved
     * in place, deleted and shared, and 1, 5 and 6 show a config read-only with a Save as button.
     * Mode 4 gets the share icon and the add row but no JSON parsing, so its list starts empty.
     */
    public static final int CONFIG_MODE_FIVE = 5;
    public static final int CONFIG_MODE_SIX = 6;

    private View shareView;

    private CustomListView listView;//列表，主要显示键盘设置项

    public View dialogView;//键位设置对话框的布局

    //设置模式
    private static final int MODE_SETTING_ZERO = 0;//默认配置设置模式
    /**
     * settingMode decides how the next onResult is read: ZERO treats it as the first load and then
     * switches to ONE, while ONE treats it as the read-back after a write and compares it with
     * keyValueList. It also sets the first argument of sendVxMouseMap and picks the disconnect
     * toast.
     */
    private static final int MODE_SETTING_ONE = 1;//自定义配置设置模式

    //默认配置模式
    private static final int MODE_DEFAULT_ZERO = 0;
    /**
     * Compared against configModel, not settingMode, so configModel 0 is the mode whose mapping
     * and defaults come from the device.
     */
    private static final int MODE_DEFAULT_ONE = 1;

    //键盘状态
    private static final int STATE_IDLE = 0;//空闲
    /**
     * Written only by onState on the UI thread; onPause skips sendVxMode(1) while the value is
     * STATE_BUSY. The initial STATE_DONE lets the first pause send it.
     */
    private static final int STATE_BUSY = 1;//忙碌
    private static final int STATE_DONE = 2;//完成

    private int keyboardStatus = STATE_DONE;

    private int configModel;//配置模式
    private int settingMode = MODE_SETTING_ONE;//设置模式

    //用来显示在列表中
    private ArrayList<HashMap<String, String>> displayItems = new ArrayList<HashMap<String, String>>();

    private Map<String, String> tempMap = new HashMap<>();

    /**
     * Maps a keyboard key code as stored in the config to its label; the label fills column "2" of
     * each list row and prefills the edit dialog, so a code missing here shows as an empty key.
     */
    private Map<String, String> keyNameMap;//键位值和键位名的map

    private BluetoothDevice mBluetoothDevice;//当前连接的设备
    private String gameName;//当前选择的游戏的名字
    private String mainframeName;//当前选择的主机名字
    private int mouseSensity;//鼠标灵敏度
    private int openSTSensity;//拟镜灵敏度
    private int openSTModel;//拟镜模式
    private int leftDeadzone = 0;//左3d死区
    private int right3dDeadzone;//右3d死区
    private int smooth;//平滑度
    private int smoothAim;//转镜平滑度

    /**
     * Snapshot of the tuning values taken at load time, from the JSON or from the device while
     * settingMode is ZERO; restoreDefault shows them again and fillSettingBytes sends them for a
     * default write.
     */
    private int savedMouseSensity;
    private int savedOpenSTSensity;
    private int savedOpenSTModel;
    private int savedLeftDeadzone;
    private int savedRight3dDeadzone;
    private int savedSmooth;
    private int savedSmoothAim;

    private ProgressDialog progressDialog;
    private ImageView backImageView;//回退的按钮
    private ImageView questionImageView;//帮助界面
    private Dialog keySettingDialog;//设置键位弹出的对话框
    private Dialog shareDialog;//上传时弹出的对话框
    private Dialog saveDialog;//另存的对话框
    private Dialog deleteDialog;//删除的对话框
    private Dialog tipDialog;
    private CustomSpinner keyChooser1;//键值1选择器
    private CustomSpinner keyChooser2;//键值2选择器
    private RelativeLayout gamepadLayout1;//键值选择器布局
    private RelativeLayout gamepadLayout2;//键值选择器布局
    private TextView selectedBtnView;//选中的键
    private TextView selectedKeyView;
    private TextView keyboardSettingView;
    private TextView saveView;
    private TextView clearButton;//清除已设置的键
    private EditText describeEdit;//输入描述文字
    private EditText gameNameEdit;//输入游戏名字
    private EditText shareDescribeEdit;//输入分享说明
    private EditText configNameEdit;//输入配置名字
    private TextView sharingRulesView;
    private View cancelKeyView;//取消设置键位
    private View confirmKeyView;//确认设置键位
    private View cancelShareView;//取消上传
    private View confirmShareView;//确认分享
    private View hintDialogView;//显示是否设置键盘的View
    private TextView titleView;
    private TextView cancelSaveView;
    private TextView confirmSaveView;
    private View saveDialogView;
    private TextView cancelDeleteView;
    private TextView confirmDeleteView;
    private View keyHintView;
    private LinearLayout hintLayout;
    private TextView restoreHintView;
    private RadioGroup modeGroup;
    private RadioButton radioButtonFirst;
    private RadioButton radioButtonSecond;

    private String keyboardJson;
    private VXkeyboardConfigContent keyboardConfig;
    private Custom mouseSensityView;
    private Custom mirrorSensityView;
    private Custom leftDeadzoneView;
    private Custom rightDeadzoneView;
    private Custom smoothView;
    private Custom smoothAimView;
    private RelativeLayout moreOpenLayout;
    private LinearLayout moreSettingLayout;
    private RelativeLayout mouseSensityLayout;

    private RelativeLayout addLayout;
    private TextView restoreKeyboardView;
    private RelativeLayout saveLayout;
    private RelativeLayout restoreLayout;
    /**
     * Holds a key code, not a label. It is set by onInfo when the device reports a key while the
     * dialog is open, or by the edit prefill, and cleared by the clear button and after a
     * confirmed entry; confirm refuses to proceed while it is null.
     */
    private String selectedBtn;//当前选中的键位值
    private String selectedBtnName;//当前选中的键位名
    private int deviceModel;//要发送的设置给键盘的设备信息
    /**
     * Host type from the intent, default 1; it is cast to a byte for every device command, and its
     * decimal string is the shared-preferences key for the description maps and for the per-host
     * entry inside "Config_list".
     */
    private int mainframeMode;
    /**
     * True from the start of a write until applyLocale begins the verifying query; the disconnect
     * handlers use it to report a failed write rather than a plain disconnect.
     */
    private boolean isSettingKeyboard;//是否正在设置
    private Dialog hintDialog;//设备为低版本Gamesir-Z1时，弹出是否设置的对话框
    /**
     * Keyed by mainframeMode followed by the device address, so mode 1 gives "1" plus the address,
     * and valued by the game name last written and verified for that host and device.
     */
    private HashMap<String, String> usingConfigNameMap;//保存使用的配置名字
    /**
     * Key is gamepad code 1, "&", gamepad code 2, "&", keyboard code, e.g. "01&00&1f"; the value
     * is the user's description. It is saved under the host-mode key before a custom write.
     */
    private HashMap<String, String> configDescribeMap;//用来记录描述与组合键位标识
    /**
     * Holds the same entries as configDescribeMap but keyed by plain concatenation, e.g. "01001f";
     * restoreDefault applies this map and a default write saves it.
     */
    private HashMap<String, String> defaultDescribeMap;//用来记录描述与组合键位标识（默认配置）
    /**
     * Remembers whether the pending write sends the custom (ONE) or default (ZERO) lists, so the
     * hint dialog's confirm button can act on it later.
     */
    private int pendingSaveType;//设置类型（默认设置/自定义设置）
    /**
     * Six tuning bytes sent with every device command, in the order mouse sensitivity, mirror
     * sensitivity, mirror mode, right 3D deadzone, smooth, smooth aim; onData receives its array
     * in the same order. Zeroed before each query.
     */
    byte[] settingBytes = new byte[6];

    /**
     * Filled only by splitKeyValues from keyValueList; see there for which indices go to which
     * list.
     */
    private ArrayList<String> oddKeys = new ArrayList<>();
    private ArrayList<String> evenKeys = new ArrayList<>();
    private ArrayList<String> thirdKeys = new ArrayList<>();

    private TextView keyboardSettingButton;
    public RadioGroup radioGroupDomain;

    public ImageView iocn;
    public TextView titleTextView;
    public Button keyboardSetting;
    public RelativeLayout gamepadLayoutTest;

    private String packageName;//调用键位设置前给的包名，用来上传配置用
    private String configId;//调用键位设置前给的ID，用来上传配置用

    private SharedPreferences prefs;

    /**
     * Gamepad button code to label for the current host mode; the source of keyValues/keyNames and
     * of the gamepad part of each list row.
     */
    private Map<String, String> gamepadKeyMap; //编辑按钮所显示游戏手柄按键

    private KeyboardItemAdapter adapter;

    /**
     * Flat list of the whole mapping, three strings per entry in the order keyboard key, gamepad
     * 1, gamepad 2. A custom write sends it and the read-back is compared with it, so
     * collectKeyValues must rebuild it after every edit.
     */
    private ArrayList<String> keyValueList;//当前键位值列表
    /**
     * Copy of keyValueList taken right after loading and never touched by edits; restoreDefault
     * and a default write use it.
     */
    private ArrayList<String> defaultKeyValues;//用来保存默认配置

    /**
     * keyValues and keyNames are parallel: the label at index i of keyNames belongs to the code at
     * index i of keyValues, which is how a spinner label is turned back into a code.
     */
    private ArrayList<String> keyValues; //编辑按钮所显示游戏手柄按键值
    private ArrayList<Map> mapList;
    private ArrayList<String> keyNames; //编辑按钮所显示游戏手柄按键名称
    private LoadingDialog loadingDialog;

    ItemClickListener itemClickListener = new ItemClickListener();

    /**
     * Set by applyLocale and cleared by requestKeyboardSettings; while it is set and no write is
     * running, a disconnect of the listed device name keeps the screen open, because the delayed
     * re-query or reconnect is still pending.
     */
    private Boolean isWaitingSearch = false;
    private Timer searchTimer;
    private TimerTask searchTimerTask;

    /**
     * Created in onCreate on the main thread; used only to delay the upload after the share dialog
     * closes.
     */
    private Handler handler;


    /**
     * Creates the loading dialog once and reuses it; the hint is updated even when the dialog is
     * already visible, so a second call only changes its text.
     */
    private void showProgress(String hint) {
        if (loadingDialog == null)
            loadingDialog = DialogUtil.createCancelableDialog(this, false);

        loadingDialog.setHint(hint);
        if (!loadingDialog.isShowing()) {
            Logger.info("lifeCycle", "progressDialog is showing");
            loadingDialog.show();

        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("VXKeyboardSettingActivitylifeCycle", "onCreate be called");

        setContentView(R.layout.activity_vxkeyboardsetting);
        handler = new Handler();
        // Order matters: initViews needs the intent extras (layout per configModel, slider start
        // values), parseConfig inside initData writes into the sliders and radio group that
        // initViews creates, and the list is filled last from the loaded config. In mode 0 the
        // list stays empty here and is filled when the device answers.
        readIntentExtras();
        initViews();
        initData();
        refreshDisplayItems();
    }

    /**
     * 提取意图参数
     */
    private void readIntentExtras() {
        Intent intent = this.getIntent();
        keyboardJson = intent.getStringExtra("keyboard_action");//键盘配置json字符串
        Logger.info("VXKeyboardSettingActivity", "json_cofig is " + keyboardJson);
        // A missing extra means mode 6, so the screen opens read-only with Save as.
        configModel = intent.getIntExtra("config_model", CONFIG_MODE_SIX);//配置模式
        mainframeMode = intent.getIntExtra("mainframeMode", 1);//获取选择主机时选择的游戏主机类型
        mainframeName = intent.getStringExtra("mainframeName");
        packageName = intent.getStringExtra("package");
        configId = intent.getStringExtra("id");
        gameName = intent.getStringExtra("game_name");//游戏名字
        deviceModel = intent.getIntExtra("deviceModel", 0x00);

        // These three are only starting slider positions; parseConfig replaces them with JSON
        // values in modes 1, 2, 5 and 6, and onData replaces them with device values.
        mouseSensity = intent.getIntExtra("mouseSensity", 0);

        openSTSensity = intent.getIntExtra("openSTSensity", 0);

        openSTModel = intent.getIntExtra("openSTModel", 1);
    }

    private void initData() {
        mBluetoothDevice = OTAUtils.getInstance().getDevice();

        // Must run before buildKeyLists, which iterates this map, and before any list row is
        // built.
        gamepadKeyMap = KeyMapConfig.getGamepadLabels(this, mainframeMode);

        buildKeyLists();

        //将按键名和键值进行配对
        keyNameMap = KeyMapConfig.getKeyLabels(OTAUtils.getInstance().getDeviceName(), this, deviceModel);
        // Logs every key code/label pair of the device-specific key table.
        Set<Map.Entry<String, String>> keyNames_values = keyNameMap.entrySet();
        for (Map.Entry key_valueName : keyNames_values) {
            Logger.info("VXKeyboardSettingActivity", "key_valueName key is " + key_valueName.getKey() + " " + "value is  " + key_valueName.getValue());

        }


        //配置模式：默认配置从设备读取，其余从json解析
        switch (configModel) {
            // configModel 0 queries the mapping from the device with settingMode ZERO, so onResult
            // stores it as both current and default. Modes 1, 2, 5 and 6 parse the intent JSON;
            // any other mode loads nothing and keyboardConfig stays null.
            case MODE_DEFAULT_ZERO:
                requestKeyboardSettings(MODE_SETTING_ZERO, getString(R.string.Loading_the_default_configuration));
                break;
            case 1:
            case 2:
            case CONFIG_MODE_FIVE:
            case CONFIG_MODE_SIX:
                parseConfig();
                break;
        }
    }

    /**
     * Parses the intent JSON, builds the key list and both description maps from it, takes the
     * loaded list as the restore baseline, and pushes the tuning values into the header views and
     * the saved snapshot. It needs initViews to have run first because it writes into the slider
     * views and modeGroup.
     */
    private void parseConfig() {
        try {
            Gson gson = new Gson();
            // Gson returns null for a null or empty input, so a missing extra ends up in the
            // empty-config branch below, as does malformed JSON through the swallowed exception.
            keyboardConfig = gson.fromJson(keyboardJson, VXkeyboardConfigContent.class);
            if (keyboardConfig != null)
                keyboardConfig.clearInvalidData();
        } catch (JsonSyntaxException e) {
            //解析失败时下面会建立空配置
        }

        // From here on keyboardConfig and its content list are non-null, which the later steps and
        // the dialogs rely on.
        if (keyboardConfig == null || keyboardConfig.getContent() == null) resetConfig(null);

        collectKeyValues(keyboardConfig);

        buildDescribeMap();

        buildDefaultDescribeMap();

        // The baseline is a separate list, so later changes to keyValueList do not alter what
        // restore returns to.
        defaultKeyValues = new ArrayList<>();

        if (keyValueList != null)
            defaultKeyValues.addAll(keyValueList);

        // Each tuning value is read from its JSON string field with the second argument as
        // fallback; the left deadzone is not read from the JSON and keeps its field value.
        mouseSensity = StringUtils.parseIntOrDefault(keyboardConfig.getMouse(), 10);
        openSTSensity = StringUtils.parseIntOrDefault(keyboardConfig.getMirror(), 10);
        openSTModel = StringUtils.parseIntOrDefault(keyboardConfig.getMirrorType(), 1);
        right3dDeadzone = StringUtils.parseIntOrDefault(keyboardConfig.getR3dDeadzone(), 18);
        smooth = StringUtils.parseIntOrDefault(keyboardConfig.getSmooth(), 3);
        smoothAim = StringUtils.parseIntOrDefault(keyboardConfig.getSmoothAim(), 5);
        Logger.info("VXKeyboardSettingActivity", "right3dDeadzone is " + right3dDeadzone);
        Logger.info("VXKeyboardSettingActivity", "smooth is " + smooth);
        Logger.info("VXKeyboardSettingActivity", "smooth_aim is " + smoothAim);

        // Mode 1 checks the press radio and 2 the click radio; any other value leaves the group as
        // it was. Checking fires the change listener set in initViews, which writes the same value
        // back into openSTModel.
        if (openSTModel == 1) {
            modeGroup.check(R.id.rb_openST_model_press_on);
        } else if (openSTModel == 2) {
            modeGroup.check(R.id.rb_openST_model_click);
        }

        mirrorSensityView.setProgress(openSTSensity);
        mouseSensityView.setProgress(mouseSensity);
        leftDeadzoneView.setProgress(leftDeadzone);
        rightDeadzoneView.setProgress(right3dDeadzone);
        smoothView.setProgress(smooth);
        smoothAimView.setProgress(smoothAim);

        // Taken after the fallbacks are applied, since this snapshot is what restoreDefault and a
        // default write return to.
        savedMouseSensity = mouseSensity;
        savedOpenSTSensity = openSTSensity;
        savedOpenSTModel = openSTModel;
        savedLeftDeadzone = leftDeadzone;
        savedRight3dDeadzone = right3dDeadzone;
        savedSmooth = smooth;
        savedSmoothAim = smoothAim;
    }

    /**
     * 建立描述/组合键位代码映射关系
     */
    private void buildDescribeMap() {
        // Entries without a description, or with neither gamepad code, are skipped; when two
        // entries share the same codes the later description wins. Example: gamepad "01", gamepad
        // "00", key "1f" with description "jump" gives "01&00&1f" mapped to "jump".
        if (keyboardConfig == null || keyboardConfig.getContent() == null || keyboardConfig.getContent().size() < 0)
            return;

        if (configDescribeMap == null)
            configDescribeMap = new HashMap<>();
        else
            configDescribeMap.clear();

        for (VXkeyboardConfigContent.ContentBean content : keyboardConfig.getContent()) {
            if (content.getDescribe() == null || (content.getGamepadbtn1() == null && content.getGamepadbtn2() == null))
                continue;

            configDescribeMap.put(content.getGamepadbtn1() + "&" + content.getGamepadbtn2() + "&" + content.getBtn(), content.getDescribe());
        }
    }

    /**
     * 建立描述/组合键位代码映射关系（不带分隔符）
     */
    private void buildDefaultDescribeMap() {
        // Same scan as buildDescribeMap without a separator, so the same entry becomes "01001f".
        // It is always called right after buildDescribeMap, so both maps describe the same loaded
        // config.
        if (keyboardConfig == null || keyboardConfig.getContent() == null || keyboardConfig.getContent().size() < 0)
            return;

        if (defaultDescribeMap == null)
            defaultDescribeMap = new HashMap<>();
        else
            defaultDescribeMap.clear();


        for (VXkeyboardConfigContent.ContentBean content : keyboardConfig.getContent()) {
            if (content.getDescribe() == null || (content.getGamepadbtn1() == null && content.getGamepadbtn2() == null))
                continue;

            defaultDescribeMap.put(content.getGamepadbtn1() + content.getGamepadbtn2() + content.getBtn(), content.getDescribe());
        }
    }

    /**
     * Both lists come from one pass over gamepadKeyMap, so they have equal length and matching
     * order; the spinners show keyNames and confirm maps a label back to a code with
     * keyNames.indexOf.
     */
    private void buildKeyLists() {
        Set<Map.Entry<String, String>> gamepadKeys = gamepadKeyMap.entrySet();
        keyValues = new ArrayList<>();
        keyNames = new ArrayList<>();
        for (Map.Entry key : gamepadKeys) {
            keyValues.add(key.getKey().toString());
            keyNames.add(key.getValue().toString());
        }
    }

    /**
     * 按键盘键、手柄键1、手柄键2的顺序展开成键值列表
     */
    private void collectKeyValues(VXkeyboardConfigContent config) {
        // Always replaces keyValueList with a new list, empty for a null or empty config. Each
        // entry must have non-null btn and gamepad fields since each is trimmed, and all three are
        // lowercased; e.g. btn " 1F" with gamepads "01" and "00" gives "1f", "01", "00".
        ArrayList<String> values = new ArrayList<>();
        if (config != null && config.getContent() != null && config.getContent().size() > 0) {
            for (VXkeyboardConfigContent.ContentBean content : config.getContent()) {
                values.add(content.getBtn().trim().toLowerCase());
                values.add(content.getGamepadbtn1().trim().toLowerCase());
                values.add(content.getGamepadbtn2().trim().toLowerCase());
            }
        }
        keyValueList = values;
    }

    /**
     * 用键值列表重建配置内容
     */
    private void resetConfig(List<String> keys) {
        // Guarantees keyboardConfig and its content list exist, then rebuilds the entries from
        // keys. A null keys argument always discards the current config and leaves an empty one;
        // otherwise the existing object is kept and its list cleared, so fillContent appends every
        // group as a new entry.
        if (keys == null) {
            keyboardConfig = new VXkeyboardConfigContent();
            ArrayList<VXkeyboardConfigContent.ContentBean> contents = new ArrayList<>();
            keyboardConfig.setContent(contents);
        } else if (keyboardConfig == null) {
            keyboardConfig = new VXkeyboardConfigContent();
            ArrayList<VXkeyboardConfigContent.ContentBean> contents = new ArrayList<>();
            keyboardConfig.setContent(contents);
        } else if (keyboardConfig.getContent() == null) {
            ArrayList<VXkeyboardConfigContent.ContentBean> contents = new ArrayList<>();
            keyboardConfig.setContent(contents);
        } else {
            keyboardConfig.getContent().clear();
        }
        fillContent(keyboardConfig.getContent(), keys);
        keyboardConfig.clearInvalidData();
    }

    /**
     * 每三个键值为一组（键盘键、手柄键1、手柄键2），全为"00"的组跳过
     */
    private void fillContent(List<VXkeyboardConfigContent.ContentBean> contents, List<String> keys) {
        // Reads keys three at a time; the bound size - 2 drops a trailing group of one or two, so
        // 7 keys give groups at 0 and 3 and ignore the seventh. A group of three "00" is skipped
        // but index still advances, so index counts groups; an existing entry at that index is
        // overwritten and a missing one appended. Example:
        // ["1f","01","00","00","00","00","2a","02","03"] into an empty list yields two entries,
        // from the first and third group.
        if (keys != null) {
            int index = 0;
            for (int i = 0; i < keys.size() - 2; i += 3) {
                if (!keys.get(i).equals("00") || !keys.get(i + 1).equals("00") || !keys.get(i + 2).equals("00")) {
                    if (contents != null && contents.size() > index && contents.get(index) != null) {
                        VXkeyboardConfigContent.ContentBean content = contents.get(index);
                        content.setBtn(keys.get(i));
                        content.setGamepadbtn1(keys.get(i + 1));
                        content.setGamepadbtn2(keys.get(i + 2));
                    } else {
                        VXkeyboardConfigContent.ContentBean content = new VXkeyboardConfigContent.ContentBean();
                        content.setBtn(keys.get(i));
                        content.setGamepadbtn1(keys.get(i + 1));
                        content.setGamepadbtn2(keys.get(i + 2));
                        contents.add(content);
                    }
                }
                index++;
            }
        }
    }

    /**
     * 与ota设备通信的接口回调
     */
    private OTACallback keyboardQueryCallback = new OTACallback() {

        // Registered in onResume and removed in onDestroy; callbacks can arrive off the main
        // thread, which is why UI work is posted with runOnUiThread. onResult serves both the
        // initial load and the check after a write, chosen by settingMode.
        @Override
        public void onResult(final List<String> keys, boolean getCjKeyboardMapAim) {

            Logger.info("VXKeyboardSettingActivity", "键位查询成功 " + Thread.currentThread().getName() + "getCjKeyboardMapAim is " + settingMode + " keyBoard size is " + keys.size());

            // settingMode switches to ONE before anything else, so every later result, including
            // the one after a write, takes the verification branch.
            if (settingMode == MODE_SETTING_ZERO) {
                settingMode = MODE_SETTING_ONE;
                // Only configModel 0 adopts the device mapping; in the JSON modes the answer is
                // ignored apart from the mode command below, so the JSON mapping stays on screen.
                if (configModel == MODE_DEFAULT_ZERO) {
                    keyValueList = new ArrayList<>();
                    keyValueList.addAll(keys);

                    defaultKeyValues = new ArrayList<>();
                    defaultKeyValues.addAll(keyValueList);

                    // Both description maps are loaded from the same preferences entry, the one
                    // saveConfigMap writes under the host-mode string before each write. Before
                    // the first write there is no entry, and both start empty.
                    configDescribeMap = SharedPreferencesUtil.getMap(mainframeMode + "");
                    defaultDescribeMap = SharedPreferencesUtil.getMap(mainframeMode + "");
                    if (configDescribeMap == null) {
                        configDescribeMap = new HashMap<>();
                        defaultDescribeMap = new HashMap<>();
                    }

                    // resetConfig turns the raw triplets into entries, dropping all-"00" groups,
                    // and the descriptions are attached before the rows are built.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetConfig(keys);

                            applyConfigDescribe();

                            refreshDisplayItems();

                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                Logger.info("VXKeyboardSettingActivity", "progressDialog ");
                            }

                            refreshList();
                        }
                    });

                }

                // Sent once the initial load is done; onPause sends mode 1 to pair with it, and
                // onResume sends 0 again when no loading dialog is showing.
                if (VersionComparer.isVersionSupported(mBluetoothDevice.getName(), OTAUtils.getInstance().getVersion())) {
                    Logger.info("VXKeyboardSettingActivity", "正在设置设备为GCM模式");

                    OTAUtils.getInstance().sendVxMode(0);
                }

            } else {
                Logger.info("VXKeyboardSettingActivity", "keyboardSettingType is " + "SETTINGKEYBOARD");
                String toast;

                // The written list is compared element by element with what the device now
                // reports; a length difference also counts as failure.
                Boolean keyBoardSame = isSameKeyList(keyValueList, keys);

                if (keyBoardSame) {
                    MyBroadFragment.needUpdate = true;

                    toast = getString(R.string.keyboard_setting_successful);

                    if (gameName != null) {
                        if (usingConfigNameMap == null)
                            usingConfigNameMap = new HashMap<>();

                        // Records which game name is active for this host mode and device, then
                        // persists the whole map.
                        usingConfigNameMap.put(mainframeMode + BluetoothBLeService.getDeviceAddress(), gameName);

                        SharedPreferencesUtil.put("UsingConfigNameMap", usingConfigNameMap);
                    }

                } else {
                    toast = getString(R.string.keyboard_setting_failed);
                }

                final String message = toast;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();

                        Toast.makeText(VXKeyboardSettingActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });

            }

        }

        @Override
        public void onListReceived(HashMap<Integer, List<String>> keys) {

        }

        @Override
        public void onFinish(boolean success) {

            // For devices whose names contain any of these strings, a finished write starts the
            // verifying query through applyLocale; onComplete does the same for one other name, so
            // the two callbacks cover different devices.
            if (mBluetoothDevice.getName().contains("Gamesir-X1")
                    || mBluetoothDevice.getName().contains("GS-B05") || mBluetoothDevice.getName().contains("Gamesir-Z1")
                    || mBluetoothDevice.getName().contains("Gamesir-Z2") || mBluetoothDevice.getName().contains("DELUX-S2")
                    || mBluetoothDevice.getName().contains("Gamesir-T6") || mBluetoothDevice.getName().contains("Gamesir-VX")) {

                Logger.info("VXKeyboardSettingActivity", "设置完成正在查询 " + Thread.currentThread().getName() + "BluetoothDeviceName is " + mBluetoothDevice.getName());


                applyLocale();
            }

        }

        @Override
        public void onComplete() {
            if (mBluetoothDevice.getName().contains("Gamesir-G5")) {
                applyLocale();

                Logger.info("VXKeyboardSettingActivity", "设置完成正在查询 " + Thread.currentThread().getName() + "BluetoothDeviceName is " + mBluetoothDevice.getName());
            }

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onProgress(int current) {

        }

        @Override
        public void onError(int type, String message, int value) {

        }

        @Override
        public void onStep(int value) {
            // A lone mouse sensitivity value; during the initial load it also becomes the saved
            // value.
            Logger.info("VXKeyboardSettingActivity", "鼠标灵敏度查询成功 " + Thread.currentThread().getName() + "value is " + value);

            if (settingMode == MODE_SETTING_ZERO) {
                savedMouseSensity = value;
            }
            mouseSensity = value;
        }

        @Override
        public void onData(int mode, int[] value) {
            // The array must hold at least six values, in the same order as settingBytes;
            // leftDeadzone is not among them and keeps its field value.
            mouseSensity = value[0];
            openSTSensity = value[1];
            openSTModel = value[2];
            right3dDeadzone = value[3];
            smooth = value[4];
            smoothAim = value[5];

            // During the initial load the values become the restore snapshot but reach the views
            // only in configModel 0, so JSON modes keep showing their own values; after a write
            // the views always show what the device reports.
            if (settingMode == MODE_SETTING_ZERO) {
                savedMouseSensity = mouseSensity;
                savedOpenSTSensity = openSTSensity;
                savedOpenSTModel = openSTModel;
                savedLeftDeadzone = leftDeadzone;
                savedRight3dDeadzone = right3dDeadzone;
                savedSmooth = smooth;
                savedSmoothAim = smoothAim;
                if (configModel == MODE_DEFAULT_ZERO) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateViews(false);
                        }
                    });

                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateViews(false);
                    }
                });
            }

            Logger.info("VXKeyboardSettingActivity", "mouseparameters is  " + mode + " " + mouseSensity + " " + openSTSensity + " " + openSTModel + " " + leftDeadzone + " " + right3dDeadzone + " " + smooth + " " + smoothAim);
        }

        @Override
        public void onInfo(final String defaultKey, final String value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (keySettingDialog != null && keySettingDialog.isShowing()) {

                        String btn = KeyMapConfig.mapKeyCode(mBluetoothDevice.getName(), deviceModel, defaultKey);

                        Logger.info("VXKeyboardSettingActivity", "keyboardName is " + value + " value is " + btn + " deviceModel " + String.format("%02x ", deviceModel));
                        if (keySettingDialog != null && keySettingDialog.isShowing()) {
                            selectedBtn = btn;
                            selectedBtnView.setText(value);
                        }
                    }
                }
            });


        }

        @Override
        public void onState(final int state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stored on the UI thread, the same thread onPause reads it on.
                    keyboardStatus = state;
                }
            });
        }

        @Override
        public void onMode(int mode) {
        }
    };

    /**
     * true shows the load-time snapshot used by restore, false shows the live fields filled by
     * device answers. Mirror mode values other than 1 and 2 leave the radio group unchanged.
     */
    private void updateViews(boolean savedValue) {
        if (savedValue) {
            mouseSensityView.setProgress(savedMouseSensity);
            mirrorSensityView.setProgress(savedOpenSTSensity);
            leftDeadzoneView.setProgress(savedLeftDeadzone);
            rightDeadzoneView.setProgress(savedRight3dDeadzone);
            smoothView.setProgress(savedSmooth);
            smoothAimView.setProgress(savedSmoothAim);
            if (savedOpenSTModel == 1) {
                modeGroup.check(R.id.rb_openST_model_press_on);
            } else if (savedOpenSTModel == 2) {
                modeGroup.check(R.id.rb_openST_model_click);
            }

        } else {
            mouseSensityView.setProgress(mouseSensity);
            mirrorSensityView.setProgress(openSTSensity);
            leftDeadzoneView.setProgress(leftDeadzone);
            rightDeadzoneView.setProgress(right3dDeadzone);
            smoothView.setProgress(smooth);
            smoothAimView.setProgress(smoothAim);

            if (openSTModel == 1) {
                modeGroup.check(R.id.rb_openST_model_press_on);
            } else if (openSTModel == 2) {
                modeGroup.check(R.id.rb_openST_model_click);
            }
        }

    }

    /**
     * Ends the write phase and starts the verifying query. For the listed device name on a
     * non-high firmware version, the query waits 10 s on a Timer thread and, if the link has
     * dropped by then, reconnects instead; the ACTION_HAS_ADD_NOTIFI branch of configReceiver then
     * issues the query. Other devices query at once on the UI thread.
     */
    private void applyLocale() {
        isSettingKeyboard = false;
        isWaitingSearch = true;

        //低版本Gamesir-Z1设置后会断开，延时10秒再查询或重连
        if (mBluetoothDevice.getName().contains("Gamesir-Z1") && !VersionComparer.isHighVersion(OTAUtils.getInstance().getVersion())) {
            if (searchTimer != null)
                searchTimer.cancel();
            searchTimer = new Timer();
            searchTimerTask = new TimerTask() {
                @Override
                public void run() {

                    if (OTAUtils.getInstance().isBleConnected()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                requestKeyboardSettings(MODE_SETTING_ONE, getString(R.string.keyboard_setting_sarch));
                            }
                        });
                    } else {
                        // OtaUpdateFragment's listening flag is cleared before the reconnect
                        // starts.
                        OtaUpdateFragment.bluetoothListening = false;
                        OTAUtils.getInstance().connectToDevice(VXKeyboardSettingActivity.this, mBluetoothDevice);
                    }
                }
            };
            searchTimer.schedule(searchTimerTask, 10000);

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestKeyboardSettings(MODE_SETTING_ONE, getString(R.string.keyboard_setting_sarch));
                }
            });
        }
    }

    /**
     * 查询键盘信息
     */
    private void requestKeyboardSettings(int keyboardSettingType, String hint) {
        // settingMode is set before the command goes out so the answer is routed correctly; the
        // tuning bytes are zeroed because a query carries no values, and the first argument is
        // true only for the initial load.
        settingMode = keyboardSettingType;

        isWaitingSearch = false;
        Logger.info("VXKeyboardSettingActivity", "getMyKeyBoardSetting be called getCjKeyboardMapAim is " + settingMode);

        if (hint != null && !hint.equals("")) {
            showProgress(hint);
        }

        clearSettingBytes(true);

        OTAUtils.getInstance().sendVxMouseMap(settingMode == MODE_SETTING_ZERO, (byte) mainframeMode, settingBytes);
    }

    /**
     * Must run on the UI thread: redraws the list from displayItems, shows the current mouse
     * sensitivity and closes the loading dialog.
     */
    private void refreshList() {
        adapter.notifyDataSetChanged();
        mouseSensityView.setProgress(mouseSensity);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            Logger.info("VXKeyboardSettingActivitylifeCycle", "progressDialog.dismiss()");
            loadingDialog.dismiss();
        }
    }

    /**
     * 设置属性，初始化view等
     */
    private void initViews() {
        listView = (CustomListView) findViewById(R.id.lv_keyboard);
        shareView = findViewById(R.id.iv_share);
        shareView.setOnClickListener(this);

        // Must run before the radio group listener is attached below, because it assigns modeGroup
        // and the sliders from the header layout.
        initHeaderView2();

        keyboardSettingView = (TextView) findViewById(R.id.tv_keyboard_setting);
        keyboardSettingView.setOnClickListener(this);
        saveView = (TextView) findViewById(R.id.tv_save);
        saveView.setOnClickListener(this);

        // The delete icon exists only for an editable stored config.
        if (configModel == 2) {
            ImageView delImageView = (ImageView) findViewById(R.id.iv_del);
            delImageView.setVisibility(View.VISIBLE);
            delImageView.setOnClickListener(this);
        }

        restoreLayout = (RelativeLayout) findViewById(R.id.rl_restore_keyboard);
        saveLayout = (RelativeLayout) findViewById(R.id.rl_save);
        restoreKeyboardView = (TextView) findViewById(R.id.tv_restore_keyboard_setting);
        restoreKeyboardView.setOnClickListener(this);//恢复默认键位

        backImageView = (ImageView) findViewById(R.id.iv_back);
        backImageView.setOnClickListener(this);

        questionImageView = (ImageView) findViewById(R.id.iv_question);
        questionImageView.setOnClickListener(this);

        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch (id) {
                    case R.id.rb_openST_model_press_on:
                        openSTModel = 1;
                        break;
                    case R.id.rb_openST_model_click:
                        openSTModel = 2;
                        break;
                }
            }
        });


        mouseSensityLayout = (RelativeLayout) findViewById(R.id.rl_mouseSensity);

        // Devices whose name contains this string get no mouse sensitivity row.
        if (OTAUtils.getInstance().getDeviceName().contains("Gamesir-T6"))
            mouseSensityLayout.setVisibility(View.GONE);//如果为T6鼠标灵敏度不显示

        // Mode 0 hides Save and styles the apply and restore buttons; modes 1, 2, 5 and 6 hide
        // restore and give Save the Save as text, and mode 2 falls through after also showing the
        // share icon.
        switch (configModel) {
            case MODE_DEFAULT_ZERO:
                saveLayout.setVisibility(View.GONE);
                keyboardSettingView.setWidth(DensityUtil.dp2px(getApplicationContext(), 150));
                keyboardSettingView.setHeight(DensityUtil.dp2px(getApplicationContext(), 40));
                keyboardSettingView.setBackgroundResource(R.drawable.btn_use_now_shape);

                restoreKeyboardView.setWidth(DensityUtil.dp2px(getApplicationContext(), 150));
                restoreKeyboardView.setHeight(DensityUtil.dp2px(getApplicationContext(), 40));
                restoreKeyboardView.setBackgroundResource(R.drawable.btn_restore_keyboard_shape);
                break;
            case 2:
                shareView.setVisibility(View.VISIBLE);
                //继续执行下面的设置
            case 1:
            case CONFIG_MODE_FIVE:
            case CONFIG_MODE_SIX:
                restoreLayout.setVisibility(View.GONE);
                keyboardSettingView.setWidth(DensityUtil.dp2px(getApplicationContext(), 150));
                keyboardSettingView.setHeight(DensityUtil.dp2px(getApplicationContext(), 40));
                keyboardSettingView.setBackgroundResource(R.drawable.btn_use_now_shape);

                saveView.setWidth(DensityUtil.dp2px(getApplicationContext(), 150));
                saveView.setHeight(DensityUtil.dp2px(getApplicationContext(), 40));
                saveView.setBackgroundResource(R.drawable.btn_restore_keyboard_shape);
                saveView.setText(R.string.Save_as);

                break;
            case CONFIG_MODE_FOUR:
                shareView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化键盘列表
     */
    private void initHeaderView2() {
        // Inflates the header with the tuning controls and adds it, plus an add-row footer in
        // editable modes, before the adapter is set, since ListView on older Android releases
        // requires headers and footers before setAdapter. Because the header takes list position
        // 0, item click positions are one larger than adapter positions.
        LayoutInflater inflater = LayoutInflater.from(this);

        View headerView = inflater.inflate(R.layout.headview_vx_setting_list, null);
        if (configModel != 1 && configModel != CONFIG_MODE_FIVE && configModel != CONFIG_MODE_SIX) {
            View footView = inflater.inflate(R.layout.layout_add_vxkeyboard_setting, null);
            footView.setOnClickListener(this);
            listView.addFooterView(footView);
            addLayout = (RelativeLayout) findViewById(R.id.rl_add);
            addLayout.setOnClickListener(this);
        }

        moreOpenLayout = (RelativeLayout) headerView.findViewById(R.id.rl_mouse_more_setting_open);
        moreOpenLayout.setOnClickListener(this);

        View moreCloseLayout = headerView.findViewById(R.id.rl_mouse_more_setting_close);
        moreCloseLayout.setOnClickListener(this);

        String version = OTAUtils.getInstance().getVersion();

        moreSettingLayout = (LinearLayout) headerView.findViewById(R.id.ll_more_setting);
        mouseSensityView = (Custom) headerView.findViewById(R.id.et_rl_mouseSensity_number);
        mouseSensityView.setProgress(mouseSensity);

        mirrorSensityView = (Custom) headerView.findViewById(R.id.et_sensity_openST_number);
        mirrorSensityView.setProgress(openSTSensity);

        leftDeadzoneView = (Custom) headerView.findViewById(R.id.et_left3d_deadzone);
        // Deadzone sliders run to 32 and smooth sliders to 8, which keeps those values within a
        // signed byte when fillSettingBytes casts them.
        leftDeadzoneView.setMax(32);
        leftDeadzoneView.setProgress(leftDeadzone);

        rightDeadzoneView = (Custom) headerView.findViewById(R.id.et_right3d_deadzone);
        rightDeadzoneView.setMax(32);
        rightDeadzoneView.setProgress(right3dDeadzone);

        smoothView = (Custom) headerView.findViewById(R.id.et_smooth);
        smoothView.setMax(8);
        smoothView.setProgress(smooth);

        mirrorSensityView.setProgress(openSTSensity);

        smoothAimView = (Custom) headerView.findViewById(R.id.et_smooth_aim);
        smoothAimView.setMax(8);
        smoothAimView.setProgress(smoothAim);

        modeGroup = (RadioGroup) headerView.findViewById(R.id.rg_openST_model);
        if (openSTModel == 1) {
            modeGroup.check(R.id.rb_openST_model_press_on);
        } else if (openSTModel == 2) {
            modeGroup.check(R.id.rb_openST_model_click);
        }

        listView.addHeaderView(headerView);
        listView.setVerticalScrollBarEnabled(false);

        adapter = new KeyboardItemAdapter();
        listView.setAdapter(adapter);

        // With a new-format firmware version, editable modes show the collapsed "more" row and
        // read-only modes show the settings expanded with no close row; otherwise neither is made
        // visible here.
        if (version != null && VersionComparer.isNewFormatVersion(version)) {
            if (configModel != 1 && configModel != CONFIG_MODE_FIVE && configModel != CONFIG_MODE_SIX) {
                moreOpenLayout.setVisibility(View.VISIBLE);
            } else {

                moreSettingLayout.setVisibility(View.VISIBLE);
                moreCloseLayout.setVisibility(View.GONE);
            }
        }

        if (configModel == 1 || configModel == CONFIG_MODE_FIVE || configModel == CONFIG_MODE_SIX) {
            listView.setClickable(false);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops device callbacks from reaching this destroyed screen.
        OTAUtils.getInstance().setKeyboardListener(null);
        if (searchTimer != null)
            searchTimer.cancel();
        Logger.info("VXKeyboardSettingActivitylifeCycle", "onDestroy be called");

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("VXKeyboardSettingActivitylifeCycle", "onResume be called");

        // The receiver is attached here and removed in onPause, so broadcasts are handled only
        // while this screen is in the foreground; the device listener stays until onDestroy.
        OTAUtils.getInstance().setKeyboardListener(keyboardQueryCallback);
        //如果手柄断开了连接,则结束这个页面
        LocalBroadcastManager.getInstance(this).registerReceiver(configReceiver, createStatusFilter());

        MobclickAgent.onResume(this);
        // If the link dropped while away, close the dialogs, explain why and leave. The exception
        // is the delayed re-query for the listed device name: with no write running and a search
        // pending, the spinner is kept and the method returns early, which also skips the mode
        // command at the end.
        if (OTAUtils.getInstance().isBleDisconnected()) {//手柄断开后,需要结束这个界面
            if (keySettingDialog != null && keySettingDialog.isShowing())
                keySettingDialog.dismiss();
            if (loadingDialog != null && loadingDialog.isShowing()) {
                if (!isSettingKeyboard && isWaitingSearch && mBluetoothDevice.getName().contains("Gamesir-Z1")) {
                    return;
                }
                loadingDialog.dismiss();

                if (isSettingKeyboard)
                    ToastUtils.showToast(this, getString(R.string.device_disconnected_setting_failed), Toast.LENGTH_SHORT);
                else if (settingMode == MODE_SETTING_ONE)
                    ToastUtils.showToast(this, getString(R.string.disconnect_reconnect_check_setting), Toast.LENGTH_SHORT);
                else
                    ToastUtils.showToast(this, getString(R.string.Equipment_disconnected), Toast.LENGTH_SHORT);

            } else {
                ToastUtils.showToast(this, getString(R.string.Equipment_disconnected), Toast.LENGTH_SHORT);

            }
            onBackPressed();
        }

        Logger.info("VXKeyboardSettingActivity", " mBluetoothDevice is " + mBluetoothDevice);

        // The mode command goes out only when no loading dialog is showing, so not while a query
        // or write is waiting.
        if ((loadingDialog == null || !loadingDialog.isShowing()) && VersionComparer.isVersionSupported(OTAUtils.getInstance().getDeviceName(), OTAUtils.getInstance().getVersion())) {
            Logger.info("VXKeyboardSettingActivity", "正在设置设备为GCM模式");

            OTAUtils.getInstance().sendVxMode(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        Logger.info("VXKeyboardSettingActivitylifeCycle", "onPause be called");

        // The loading dialog is closed on every pause; sendVxMode(1) is skipped while the device
        // reports STATE_BUSY.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (keyboardStatus != STATE_BUSY && VersionComparer.isVersionSupported(OTAUtils.getInstance().getDeviceName(), OTAUtils.getInstance().getVersion())) {
            OTAUtils.getInstance().sendVxMode(1);
        }


        LocalBroadcastManager.getInstance(this).unregisterReceiver(configReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_share:
                // Sharing needs a logged-in user because shareConfig reads the user's id and
                // session.
                if (!UserUtils.hasUser()) {
                    startActivity(new Intent(this, LoginActivity.class));
                    return;
                }
                showShareDialog();
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_keyboard_setting:
                startKeyboardOperation(MODE_SETTING_ONE);
                break;
            case R.id.tv_save:
                // Read-only modes ask for a new name; mode 2 overwrites its own entry directly.
                if (configModel == 1 || configModel == CONFIG_MODE_FIVE || configModel == CONFIG_MODE_SIX) {
                    showSaveDialog();
                } else if (configModel == 2) {
                    saveToConfigList();
                }
                break;
            case R.id.rl_add:
                // Adding is refused once there are more than 60 entries. The position argument
                // does not matter when adding, since fillKeySettingDialog reads it only in edit
                // mode and confirm appends.
                if (keyboardConfig != null && keyboardConfig.getContent() != null && keyboardConfig.getContent().size() > 0) {
                    if (keyboardConfig.getContent().size() > 60) {
                        ToastUtils.showToast(this, getString(R.string.Set_maximum_6), Toast.LENGTH_SHORT);

                        break;
                    }
                    showKeySettingDialog(keyboardConfig.getContent().size() + 1, false);
                } else {
                    showKeySettingDialog(0, false);
                }
                break;
            case R.id.iv_question:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.tv_restore_keyboard_setting:
                restoreDefault();

                break;
            case R.id.iv_del:
                showDeleteDialog();
                break;
            case R.id.rl_mouse_more_setting_close:
                // The close row collapses the extra settings and shows the open row; the next case
                // does the reverse.
                moreOpenLayout.setVisibility(View.VISIBLE);//更多设置
                moreSettingLayout.setVisibility(View.GONE);
                break;

            case R.id.rl_mouse_more_setting_open:
                moreOpenLayout.setVisibility(View.GONE);
                moreSettingLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * 显示对话框，用以上传配置
     */
    private void showShareDialog() {
        // Built once and reused; the game name is prefilled and the description cleared on every
        // opening.
        if (shareDialog == null) {
            shareDialog = new Dialog(this);
            View shareView = LayoutInflater.from(this).inflate(R.layout.dialog_share_describe, null);
            shareDialog.setContentView(shareView);

            shareDescribeEdit = (EditText) shareView.findViewById(R.id.et_share_describe);
            InputFilter[] emojiFilters = new InputFilter[2];
            // Both text fields get the same pair of filters, each showing the same toast when it
            // rejects input.
            emojiFilters[0] = InputFilterUtils.createInvalidCharFilter(this, getString(R.string.Not_support_emoticon_yet));
            emojiFilters[1] = InputFilterUtils.createSpecialCharFilter(this, getString(R.string.Not_support_emoticon_yet));
            shareDescribeEdit.setFilters(emojiFilters);

            gameNameEdit = (EditText) shareView.findViewById(R.id.et_config_game_name);

            InputFilter[] emojiFilters2 = new InputFilter[2];
            emojiFilters2[0] = InputFilterUtils.createInvalidCharFilter(this, getString(R.string.Not_support_emoticon_yet));
            emojiFilters2[1] = InputFilterUtils.createSpecialCharFilter(this, getString(R.string.Not_support_emoticon_yet));
            gameNameEdit.setFilters(emojiFilters2);

            sharingRulesView = (TextView) shareView.findViewById(R.id.tv_sharing_rules);

            SpannableString ss = new SpannableString(getString(R.string.sharing_rules));

            // The whole rules string is one clickable span drawn in a grey color, and
            // LinkMovementMethod makes it react to taps.
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openSharingRules();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.colorgrayness6));

                }
            }, 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            sharingRulesView.append(ss);
            sharingRulesView.setMovementMethod(new LinkMovementMethod());

            cancelShareView = shareView.findViewById(R.id.tv_cancle_share);
            confirmShareView = shareView.findViewById(R.id.tv_share);

            cancelShareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareDialog.dismiss();
                }
            });

            confirmShareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String gameName = gameNameEdit.getText().toString();
                    final String describeContent = shareDescribeEdit.getText().toString();
                    if (TextUtils.isEmpty(gameName)) {
                        ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.Game_name_can_not_be_empty), Toast.LENGTH_SHORT);

                    } else if (TextUtils.isEmpty(describeContent)) {
                        ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.share_instructions_can_not_be_empty), Toast.LENGTH_SHORT);

                    } else {
                        // The upload starts one second after the progress dialog appears, posted
                        // on the main-thread handler.
                        shareDialog.dismiss();

                        showProgress(getString(R.string.share_config_hint));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                shareConfig(describeContent, gameName);
                            }
                        }, 1000);

                    }
                }
            });
            shareDialog.setCancelable(false);
        }
        // This is the field from the intent, not the edited text; the confirm listener reads the
        // text fields afresh on each click.
        gameNameEdit.setText(gameName);
        shareDescribeEdit.setText(null);
        shareDialog.show();
    }

    /**
     * 分享规则链接的点击回调
     */
    private void openSharingRules() {
    }

    /**
     * 将配置上传至服务器
     *
     * @param describeContent 分享说明
     * @param gameName        游戏名字
     */
    private void shareConfig(final String describeContent, final String gameName) {
        // Builds the form for the upload action; every value, including clientparams, must be in
        // the map before sign is computed from it with the session value, and sign is added last.
        Map<String, String> params = new HashMap<>();
        params.put("model", "vtouch");
        params.put("action", "user_vx_upload");
        // null when mainframeMode is outside 1 to 4.
        params.put("device", getDeviceTypeName());
        params.put("uid", UserUtils.getCurrentUser().getUid());
        params.put("json_config", buildJsonConfig());
        params.put("description", describeContent);
        params.put("version", OTAUtils.getInstance().getVersion());
        params.put("type", "vx");
        params.put("game_name", gameName);

        params.put("clientparams", HttpApi.getInstance().buildClientParams());

        params.put("sign", Md5Utils.sign(params, UserUtils.getCurrentUser().getSession()));

        HttpApi.postForm(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.share_config_failure_with_network_not_connect), Toast.LENGTH_SHORT);
                        Logger.info("VXKeyboardSettingActivity", "onFailure be called shareVXConfig is failure");
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp calls this on a background thread; handleShareResult moves the UI work to
                // the main thread.
                final String back = HttpApi.readBody(call, response, this);
                if (back == null) {
                    return;
                }
                handleShareResult(back);
            }
        });
    }

    /**
     * Status 1 is success; -9 clears the stored user and opens the personal center with CLEAR_TOP;
     * -11 and any other code show failure toasts, the latter with the server message. Unparsable
     * JSON shows its own toast, and the loading dialog is closed in every case.
     */
    private void handleShareResult(final String back) {
        Logger.info("VXKeyboardSettingActivity", "shareVXConfig back is " + back);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Gson gson = new Gson();

                    StatusCallback callback = gson.fromJson(back, StatusCallback.class);
                    if (callback != null) {
                        int result = callback.getStatus();

                        Logger.info("VXKeyboardSettingActivity", "shareVXConfig result status is " + result);
                        switch (result) {
                            case 1:
                                ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.share_config_success), Toast.LENGTH_SHORT);
                                Logger.info("VXKeyboardSettingActivity", "shareVXConfig successful");
                                break;
                            case -9:
                                ToastUtils.showToast(getApplicationContext(), getString(R.string.share_config_failure_9), Toast.LENGTH_SHORT);
                                UserUtils.clearUser();
                                Intent intent = new Intent(VXKeyboardSettingActivity.this, PersonalCenterActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                                break;
                            case -11:
                                ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.share_config_failure_Sensitive_words), Toast.LENGTH_SHORT);
                                Logger.info("VXKeyboardSettingActivity", "shareVXConfig successful");
                                break;
                            default:
                                ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.share_config_failure) + " " + callback.getMsg(), Toast.LENGTH_SHORT);

                                Logger.info("VXKeyboardSettingActivity", "shareVXConfig failure");
                        }

                    } else {
                        ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.share_config_failure), Toast.LENGTH_SHORT);

                        Logger.info("VXKeyboardSettingActivity", "shareVXConfig failure");
                    }

                } catch (JsonSyntaxException e) {
                    ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.share_config_failure_JsonSyntaxException), Toast.LENGTH_SHORT);

                    Logger.info("VXKeyboardSettingActivity", "register failure");
                }
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * 恢复默认键位
     */
    private void restoreDefault() {
        // Only modes 0 and 2 have a baseline to return to. The list is copied so the baseline
        // stays intact, rebuilt into entries, given the default descriptions, and the sliders
        // reset to the snapshot; nothing is sent to the device until the user applies it.
        if ((configModel == MODE_DEFAULT_ZERO || configModel == 2) && defaultKeyValues != null) {
            keyValueList = new ArrayList<>();
            keyValueList.addAll(defaultKeyValues);

            resetConfig(keyValueList);

            applyDefaultDescribe();

            refreshDisplayItems();

            updateViews(true);

            refreshList();
        }
    }

    /**
     * 显示另存窗口
     */
    private void showSaveDialog() {
        // Created once, but the listeners are rebound on each opening. Saved configs live in the
        // "Config_list" preference as host-mode string to (config name to JSON), e.g. {"1":
        // {"name": "{...}"}}; nested maps read back through Gson come as LinkedTreeMap, hence the
        // cast.
        if (saveDialog == null) {
            saveDialog = new Dialog(this);

            saveDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_save_config, null);
            configNameEdit = (EditText) saveDialogView.findViewById(R.id.et_config_name);
            cancelSaveView = (TextView) saveDialogView.findViewById(R.id.tv_cancle_save);
            confirmSaveView = (TextView) saveDialogView.findViewById(R.id.tv_save);

            saveDialog.setContentView(saveDialogView);
        }
        configNameEdit.setText(gameName);
        cancelSaveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveDialog != null && saveDialog.isShowing()) {
                    saveDialog.dismiss();
                }
            }
        });

        confirmSaveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String configName = configNameEdit.getText().toString();

                HashMap config_list_Map = SharedPreferencesUtil.getMap("Config_list");

                LinkedTreeMap nameMap;
                if (config_list_Map == null) {
                    config_list_Map = new HashMap<>();
                    nameMap = new LinkedTreeMap<>();
                } else {
                    nameMap = (LinkedTreeMap) config_list_Map.get(mainframeMode + "");
                    if (nameMap == null) {
                        nameMap = new LinkedTreeMap<>();
                    }
                }

                // Read-only modes refuse a name already used for this host, and a blank name is
                // refused next. On success the whole outer map is written back and the dialog
                // closes; on a failed write it stays open.
                if (nameMap.containsKey(configName) && (configModel == 1 || configModel == CONFIG_MODE_FIVE || configModel == CONFIG_MODE_SIX)) {

                    ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.Existed_Config_name_hint), Toast.LENGTH_SHORT);

                } else if (!StringUtils.isEmptyTrimmed(configName)) {

                    Logger.info("VXKeyboardSettingActivity", "Json_config is " + buildJsonConfig());
                    nameMap.put(configName, buildJsonConfig());

                    config_list_Map.put(mainframeMode + "", nameMap);
                    if (SharedPreferencesUtil.putMap("Config_list", config_list_Map)) {
                        MyBroadFragment.needUpdate = true;
                        ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.Save_succesfully), Toast.LENGTH_SHORT);

                        if (saveDialog != null && saveDialog.isShowing()) {
                            saveDialog.dismiss();
                        }
                    } else {
                        ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.Save_failed), Toast.LENGTH_SHORT);
                    }
                } else {
                    ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.Config_name_can_not_be_empty), Toast.LENGTH_SHORT);

                }
            }
        });

        if (saveDialog != null && !saveDialog.isShowing())
            saveDialog.show();
    }

    /**
     * 删除配置的对话框
     */
    private void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new Dialog(this);

            View deleteDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_config, null);
            cancelDeleteView = (TextView) deleteDialogView.findViewById(R.id.tv_cancle_delete);
            confirmDeleteView = (TextView) deleteDialogView.findViewById(R.id.tv_delete);

            deleteDialog.setContentView(deleteDialogView);
        }

        cancelDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
            }
        });

        confirmDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored map, or none for this host, the deletion counts as done and the
                // screen finishes. Otherwise the entry named gameName is removed only in mode 2,
                // the map is written back, and the screen finishes only if that write succeeded.
                HashMap config_list_Map = SharedPreferencesUtil.getMap("Config_list");

                LinkedTreeMap nameMap = null;
                if (config_list_Map == null) {
                    showDeleteResult(true);
                    MyBroadFragment.needUpdate = true;
                    finish();
                } else {
                    nameMap = (LinkedTreeMap) config_list_Map.get(mainframeMode + "");
                    if (nameMap == null) {
                        showDeleteResult(true);
                        MyBroadFragment.needUpdate = true;
                        finish();
                    }
                }

                if (nameMap != null) {
                    if (nameMap.containsKey(gameName)) {
                        if (configModel == 2)
                            nameMap.remove(gameName);
                    }
                }

                boolean isDeleteSuccessful = SharedPreferencesUtil.putMap("Config_list", config_list_Map);
                showDeleteResult(isDeleteSuccessful);
                if (isDeleteSuccessful) {
                    MyBroadFragment.needUpdate = true;

                    finish();
                }


            }

            private void showDeleteResult(boolean isDeleteSuccessful) {
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }

                if (isDeleteSuccessful)
                    ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.Delete_succesfully), Toast.LENGTH_SHORT);
                else
                    ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.Delete_failed), Toast.LENGTH_SHORT);

            }
        });

        if (deleteDialog != null && !deleteDialog.isShowing()) {
            deleteDialog.show();
        }
    }

    /**
     * Stores the current config under gameName for this host, replacing any entry of that name
     * without asking; no dialog is involved.
     */
    private void saveToConfigList() {
        HashMap config_list_Map = SharedPreferencesUtil.getMap("Config_list");

        LinkedTreeMap nameMap;
        if (config_list_Map == null) {
            config_list_Map = new HashMap<>();
            nameMap = new LinkedTreeMap<>();
        } else {
            nameMap = (LinkedTreeMap) config_list_Map.get(mainframeMode + "");
            if (nameMap == null) {
                nameMap = new LinkedTreeMap<>();
            }
        }

        String json_config = buildJsonConfig();
        nameMap.put(gameName, json_config);

        config_list_Map.put(mainframeMode + "", nameMap);
        if (SharedPreferencesUtil.putMap("Config_list", config_list_Map)) {
            MyBroadFragment.needUpdate = true;
            ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.Save_succesfully), Toast.LENGTH_SHORT);

        } else {
            ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.Save_failed), Toast.LENGTH_SHORT);
        }
    }

    /**
     * 将当前配置上传到服务器
     */
    private void uploadConfig() {
        // Upload requires a non-empty package, id and game name from the intent; the response
        // status is compared with the string "1".
        if (packageName != null && configId != null && gameName != null && !packageName.equals("") && !configId.equals("") && !gameName.equals("")) {
            String deviceVersion = OTAUtils.getInstance().getVersion();
            HttpApi.getInstance().uploadVxConfig(configId, packageName, mainframeName, buildJsonConfig(), deviceVersion, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(VXKeyboardSettingActivity.this, "上传配置失败，请重新上传", Toast.LENGTH_SHORT);
                        }
                    });

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String back = HttpApi.readBody(call, response, this);
                    if (back == null) {
                        return;
                    }
                    Logger.info("VXKeyboardSettingActivity", "上传配置结果 " + back);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Gson gson = new Gson();
                                State state = gson.fromJson(back, State.class);
                                if (state != null) {
                                    if (state.getStatus().equals("1")) {
                                        ToastUtils.showToast(VXKeyboardSettingActivity.this, "上传成功", Toast.LENGTH_SHORT);
                                    } else {
                                        ToastUtils.showToast(VXKeyboardSettingActivity.this, "上传配置失败，请重新上传", Toast.LENGTH_SHORT);
                                    }
                                }
                            } catch (JsonSyntaxException e) {
                                ToastUtils.showToast(VXKeyboardSettingActivity.this, "上传配置失败，请重新上传", Toast.LENGTH_SHORT);
                            }

                        }
                    });
                }
            });
        } else {
            ToastUtils.showToast(this, "请在官方配置列表里面选择一项进行编辑上传", Toast.LENGTH_SHORT);
        }
    }

    /**
     * 创建配置的json字符串
     *
     * @return json字符串
     */
    private String buildJsonConfig() {
        // Builds the JSON by hand. The five slider values are read from the views, so slider edits
        // not yet applied are included, while mirror mode comes from the field kept by the radio
        // listener. Missing codes become "00" and a missing description "". Example with one
        // entry:
        // {"mouse":"10","mirror":"10","mirrorType":"1","r3dDeadzone":"18","smooth":"3","smoothAim":"5","content":[{"btn":"1f","gamepadbtn1":"01","gamepadbtn2":"00","describe":""}]}.
        StringBuilder json_config = new StringBuilder();

        String mouseSensity;
        String openSTSensity;
        String openSTModel;
        String right3dDeadzone;
        String smooth;
        String smooth_aim;

        mouseSensity = mouseSensityView.getProgress() + "";
        openSTSensity = mirrorSensityView.getProgress() + "";
        openSTModel = this.openSTModel + "";
        right3dDeadzone = rightDeadzoneView.getProgress() + "";
        smooth = smoothView.getProgress() + "";
        smooth_aim = smoothAimView.getProgress() + "";

        json_config.append("{\"mouse\":\"" + mouseSensity + "\",\"mirror\":\"" + openSTSensity + "\",\"mirrorType\":\"" + openSTModel + "\",\"r3dDeadzone\":\"" + right3dDeadzone + "\"," +
                "\"smooth\":\"" + smooth + "\",\"smoothAim\":\"" + smooth_aim + "\",\"" + "content\":[");

        if (keyboardConfig != null && keyboardConfig.getContent() != null && keyboardConfig.getContent().size() != 0) {
            for (int i = 0; i < keyboardConfig.getContent().size(); i++) {
                VXkeyboardConfigContent.ContentBean content = keyboardConfig.getContent().get(i);

                String btn = "00";
                String gamepadbtn1 = "00";
                String gamepadbtn2 = "00";

                if (content.getBtn() != null)
                    btn = content.getBtn();
                if (content.getGamepadbtn1() != null)
                    gamepadbtn1 = content.getGamepadbtn1();
                if (content.getGamepadbtn2() != null)
                    gamepadbtn2 = content.getGamepadbtn2();

                String description;
                if (content.getDescribe() != null) {
                    description = content.getDescribe();
                } else {
                    description = null;
                }
                if (description == null) {
                    description = "";
                }

                json_config.append("{\"btn\":\"" + btn + "\",\"gamepadbtn1\":\"" + gamepadbtn1 + "\",\"gamepadbtn2\":\"" + gamepadbtn2 + "\",\"describe\":\"" + description + "\"}");
                // A comma goes between entries but not after the last; with no entries the string
                // ends with "content":[]}.
                if (i != keyboardConfig.getContent().size() - 1) {
                    json_config.append(",");
                }
            }
        }
        json_config.append("]}");

        Logger.info("VXKeyboardSettingActivity", "配置列表为 " + json_config.toString());

        return json_config.toString();
    }

    /**
     * Maps host modes 1 to 4 to the fixed device names sent with an upload; any other mode returns
     * null.
     */
    private String getDeviceTypeName() {
        String deviceType = null;
        switch (mainframeMode) {
            case 1:
                deviceType = "Xboxone";
                break;
            case 2:
                deviceType = "PS4";
                break;
            case 3:
                deviceType = "Switch";
                break;
            case 4:
                deviceType = "PS3";
                break;
        }

        return deviceType;
    }

    /**
     * 将键位设置写入设备
     */
    private void startKeyboardOperation(int type) {
        loadUsingConfigNameMap();

        fillSettingBytes(type);

        if (mBluetoothDevice.getName().contains("Gamesir-Z1") && !VersionComparer.isHighVersion(OTAUtils.getInstance().getVersion())) {

            showSetKeyboardHint(type);

        } else {
            pendingSaveType = type;
            showProgress(getString(R.string.keyboard_setting_hint));
            isSettingKeyboard = true;
            if (type == MODE_SETTING_ONE) {
                saveConfigMap(type);

                OTAUtils.getInstance().sendVxKeyboard((byte) mainframeMode, settingBytes, keyValueList);

            } else if (type == MODE_SETTING_ZERO) {
                saveConfigMap(type);


                OTAUtils.getInstance().sendVxKeyboard((byte) mainframeMode, settingBytes, defaultKeyValues);
            }
        }

    }

    private void loadUsingConfigNameMap() {
        usingConfigNameMap = SharedPreferencesUtil.getMap("UsingConfigNameMap");
    }


    /**
     * 清空设置字节数组
     *
     * @param isClear
     */
    private void clearSettingBytes(Boolean isClear) {
        // Does nothing when the flag is false.
        if (isClear)
            settingBytes[0] = settingBytes[1] = settingBytes[2] = settingBytes[3] = settingBytes[4] = settingBytes[5] = 0;
    }

    /**
     * 按设置类型填充设置字节数组
     *
     * @param type
     */
    private void fillSettingBytes(int type) {
        // Byte order matches settingBytes; a value above 127 would wrap negative in the cast,
        // which the slider maxima of 32 and 8 rule out for the deadzone and smooth values.
        if (type == MODE_SETTING_ONE) {
            settingBytes[0] = (byte) mouseSensityView.getProgress();
            settingBytes[1] = (byte) mirrorSensityView.getProgress();
            settingBytes[2] = (byte) openSTModel;
            settingBytes[3] = (byte) rightDeadzoneView.getProgress();
            settingBytes[4] = (byte) smoothView.getProgress();
            settingBytes[5] = (byte) smoothAimView.getProgress();
        } else if (type == MODE_SETTING_ZERO) {
            settingBytes[0] = (byte) savedMouseSensity;
            settingBytes[1] = (byte) savedOpenSTSensity;

            settingBytes[2] = (byte) savedOpenSTModel;
            settingBytes[3] = (byte) savedRight3dDeadzone;
            settingBytes[4] = (byte) savedSmooth;
            settingBytes[5] = (byte) savedSmoothAim;
        }
    }

    /**
     * 保存描述映射
     *
     * @param type
     */
    private void saveConfigMap(int type) {
        // Both types write the same preference key, the host-mode string, which onResult reads
        // back into both maps on the next initial load.
        if (type == MODE_SETTING_ONE) {
            SharedPreferencesUtil.put(mainframeMode + "", configDescribeMap);
        } else if (type == MODE_SETTING_ZERO) {
            SharedPreferencesUtil.put(mainframeMode + "", defaultDescribeMap);
        }
    }

    /**
     * 设置键盘之前弹出的对话框
     *
     * @param type
     */
    private void showSetKeyboardHint(int type) {
        // The write for this device sends only the mouse sensitivity and a key list through
        // sendMouseMap and saves no description map. The dialog is built once but its buttons are
        // rebound each time.
        pendingSaveType = type;
        if (hintDialog == null) {
            hintDialog = new Dialog(this);
            hintDialog.setCancelable(false);
            hintDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_setkeyboard_hint, null);

            hintDialog.setContentView(hintDialogView);
        }

        hintDialogView.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hintDialog.isShowing()) {
                    hintDialog.dismiss();
                }
            }
        });

        hintDialogView.findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(getString(R.string.keyboard_setting_hint));
                isSettingKeyboard = true;
                if (pendingSaveType == MODE_SETTING_ONE) {
                    OTAUtils.getInstance().sendMouseMap((byte) mouseSensityView.getProgress(), keyValueList, deviceModel);
                } else if (pendingSaveType == MODE_SETTING_ZERO) {
                    OTAUtils.getInstance().sendMouseMap((byte) savedMouseSensity, defaultKeyValues, deviceModel);

                }
                if (hintDialog.isShowing()) {
                    hintDialog.dismiss();
                }
            }
        });

        hintDialog.show();
    }

    /**
     * 显示键位设置的对话框(设置单个键)
     */
    private void showKeySettingDialog(final int position, final boolean isEditMode) {
        // The dialog and both spinners are created once; the button listeners are rebound on every
        // call because they capture position and isEditMode.
        if (keySettingDialog == null) {
            keySettingDialog = new Dialog(this);
            keySettingDialog.setCanceledOnTouchOutside(false);

            dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_vxkeyboardsetting, null);

            gamepadLayout1 = (RelativeLayout) dialogView.findViewById(R.id.rl_gamepad_1);
            gamepadLayout2 = (RelativeLayout) dialogView.findViewById(R.id.rl_gamepad_2);
            selectedBtnView = (TextView) dialogView.findViewById(R.id.tv_set_btn);
            clearButton = (TextView) dialogView.findViewById(R.id.tv_clear);

            describeEdit = (EditText) dialogView.findViewById(R.id.et_set_describe);
            InputFilter[] emojiFilters = new InputFilter[3];
            emojiFilters[0] = new InputFilter.LengthFilter(20);
            emojiFilters[1] = InputFilterUtils.createInvalidCharFilter(this, getString(R.string.Not_support_emoticon_yet));
            emojiFilters[2] = InputFilterUtils.createSpecialCharFilter(this, getString(R.string.Not_support_emoticon_yet));
            describeEdit.setFilters(emojiFilters);
            cancelKeyView = dialogView.findViewById(R.id.tv_cancle);
            confirmKeyView = dialogView.findViewById(R.id.tv_confirm);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT);

            keyChooser1 = new CustomSpinner(this, getString(R.string.Choose_a_key), keyNames, true, getString(R.string.Not_assign));
            keyChooser2 = new CustomSpinner(this, getString(R.string.Choose_a_key), keyNames, true, getString(R.string.Not_assign));

            keyChooser1.setSelectionListener(new CustomSpinner.SelectionListener() {
                @Override
                public boolean onSelect(int position) {
                    boolean canChange = true;
                    if ((keyChooser2 != null)) {
                        if ((keyChooser2.getText() != null) && (keyChooser1.getText() != null)) {
                            // A gamepad button already chosen in the other spinner cannot be
                            // picked again; returning false rejects the selection.
                            if (keyChooser2.getText().equals(keyNames.get(position))) {
                                canChange = false;
                                ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.Choose_different_keys_for_combination), Toast.LENGTH_SHORT);

                            }
                        }
                    }
                    return canChange;
                }

                @Override
                public void onClear() {
                }
            });

            keyChooser2.setSelectionListener(new CustomSpinner.SelectionListener() {
                @Override
                public boolean onSelect(int position) {
                    boolean canChange = true;
                    if ((keyChooser1 != null)) {
                        if ((keyChooser2.getText() != null) && (keyChooser1.getText() != null)) {
                            if (keyNames.get(position).equals(keyChooser1.getText())) {
                                canChange = false;
                                ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.Choose_different_keys_for_combination), Toast.LENGTH_SHORT);

                            }
                        }
                    }
                    return canChange;
                }

                @Override
                public void onClear() {
                }
            });

            gamepadLayout1.addView(keyChooser1, rlp);
            gamepadLayout2.addView(keyChooser2, rlp);
            keySettingDialog.setContentView(dialogView);
        }

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedBtn = null;
                selectedBtnView.setText(null);
            }
        });

        cancelKeyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keySettingDialog.isShowing())
                    keySettingDialog.dismiss();
            }
        });


        confirmKeyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both spinner labels are mapped back to codes through the parallel lists; an
                // unset spinner stays "00", and an entry with neither gamepad button is refused.
                if (selectedBtn != null) {
                    String gamepadbtn1 = "00";
                    String gamepadbtn2 = "00";

                    int index1 = keyNames.indexOf(keyChooser1.getText());
                    int index2 = keyNames.indexOf(keyChooser2.getText());

                    if (index1 != -1 && index1 < keyValues.size())
                        gamepadbtn1 = keyValues.get(index1);
                    if (index2 != -1 && index2 < keyValues.size())
                        gamepadbtn2 = keyValues.get(index2);
                    if ((gamepadbtn1.equals("00") && gamepadbtn2.equals("00"))) {
                        Toast.makeText(VXKeyboardSettingActivity.this, R.string.Choose_a_controller_key, Toast.LENGTH_SHORT).show();
                    } else {
                        if (isEditMode) {
                            Logger.info("VXKeyboardSettingActivity", "gamepadbtn1 is " + gamepadbtn1 + " gamepadbtn2 is " + gamepadbtn2);

                            // In edit mode the entry at position in the content list is
                            // overwritten; otherwise a new entry is appended.
                            keyboardConfig.getContent().get(position).setBtn(selectedBtn);
                            keyboardConfig.getContent().get(position).setDescribe(describeEdit.getText().toString());
                            keyboardConfig.getContent().get(position).setGamepadbtn1(gamepadbtn1);
                            keyboardConfig.getContent().get(position).setGamepadbtn2(gamepadbtn2);
                        } else {
                            VXkeyboardConfigContent.ContentBean content = new VXkeyboardConfigContent.ContentBean();
                            content.setBtn(selectedBtn);
                            content.setDescribe(describeEdit.getText().toString());
                            content.setGamepadbtn1(gamepadbtn1);
                            content.setGamepadbtn2(gamepadbtn2);
                            if (keyboardConfig == null)
                                resetConfig(null);
                            keyboardConfig.getContent().add(content);
                        }

                        if (!(gamepadbtn1.equals("00") && gamepadbtn2.equals("00"))) {
                            if (configDescribeMap == null)
                                configDescribeMap = new HashMap<>();
                            configDescribeMap.put(gamepadbtn1 + "&" + gamepadbtn2 + "&" + selectedBtn, describeEdit.getText().toString());
                        }

                        // Order matters: descriptions are reapplied from the map, the flat key
                        // list is rebuilt for a later write, then the rows are rebuilt and
                        // redrawn.
                        applyConfigDescribe();

                        collectKeyValues(keyboardConfig);

                        refreshDisplayItems();

                        if (keySettingDialog.isShowing()) {
                            selectedBtn = null;
                            selectedBtnName = null;

                            keySettingDialog.dismiss();
                        }
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(VXKeyboardSettingActivity.this, R.string.not_keyboard_hint, Toast.LENGTH_SHORT).show();

                }
            }
        });

        fillKeySettingDialog(position, isEditMode);

        if (!keySettingDialog.isShowing())
            keySettingDialog.show();

    }

    private void applyConfigDescribe() {
        if (keyboardConfig != null)
            keyboardConfig.setItemDescribe(configDescribeMap);
    }

    private void applyDefaultDescribe() {
        if (keyboardConfig != null)
            keyboardConfig.setItemDescribe(defaultDescribeMap);
    }

    /**
     * The dialog is cleared first so an add starts blank. In edit mode a field is prefilled only
     * when its code has a label in keyNameMap or gamepadKeyMap; a code with no label leaves that
     * field empty.
     */
    private void fillKeySettingDialog(int position, boolean isEditMode) {
        keyChooser1.clearSelection();
        keyChooser2.clearSelection();
        describeEdit.setText(null);
        selectedBtnView.setText(null);
        selectedBtn = null;
        if (isEditMode && keyboardConfig != null && keyboardConfig.getContent() != null && keyboardConfig.getContent().size() > position) {
            VXkeyboardConfigContent.ContentBean content = keyboardConfig.getContent().get(position);
            if (content != null) {
                String btn = content.getBtn();
                String description = content.getDescribe();
                String gamepadbtn1 = content.getGamepadbtn1();
                String gamepadbtn2 = content.getGamepadbtn2();
                if (btn != null) {
                    String btnName = keyNameMap.get(btn);
                    if (btnName != null) {
                        selectedBtn = btn;
                        selectedBtnView.setText(btnName);
                    }
                }

                if (description != null)
                    describeEdit.setText(description);

                if (gamepadbtn1 != null) {
                    String gamepadbtn1Name = gamepadKeyMap.get(gamepadbtn1);
                    if (gamepadbtn1Name != null) {
                        keyChooser1.selectValue(gamepadbtn1Name);
                    }
                }
                if (gamepadbtn2 != null) {
                    String gamepadbtn2Name = gamepadKeyMap.get(gamepadbtn2);
                    if (gamepadbtn2Name != null) {
                        keyChooser2.selectValue(gamepadbtn2Name);
                    }
                }
            }
        }
    }

    /**
     * Leaves the previous rows in place if there is no config or device, and clears them when the
     * config is empty. Each row holds under "1" the gamepad labels joined by "&" with the
     * description in parentheses, and under "2" the keyboard key label; e.g. labels "A" and "B"
     * with description "jump" give "A&B (jump)".
     */
    private void refreshDisplayItems() {
        if (keyboardConfig == null || mBluetoothDevice == null) return;
        displayItems.clear();

        //遍历配置，形成显示用的组合键位列表
        if (keyboardConfig.getContent() == null || keyboardConfig.getContent().size() == 0) return;

        Logger.info("VXKeyboardSettingActivity", "deviceModel is " + String.format("%02x ", deviceModel) + " deviceModel is（10） " + deviceModel);

        for (VXkeyboardConfigContent.ContentBean content : keyboardConfig.getContent()) {
            if (content.getBtn() != null && content.getGamepadbtn1() != null && content.getGamepadbtn2() != null) {
                // An entry whose three codes are all "00" gets no row.
                if (content.getGamepadbtn1().equals("00") && content.getGamepadbtn2().equals("00") && content.getBtn().equals("00"))
                    continue;
            }

            HashMap<String, String> memory = new HashMap<>();

            StringBuilder holder = new StringBuilder();

            if (content.getGamepadbtn1() != null) {

                String keyValue1 = gamepadKeyMap.get(content.getGamepadbtn1());

                Logger.info("VXKeyboardSettingActivity", "Gamepadbtn1 key is " + content.getGamepadbtn1() + "Gamepadbtn1 value is " + keyValue1);
                if (keyValue1 != null)
                    holder.append(keyValue1);
            }
            if (content.getGamepadbtn2() != null) {

                String keyValue2 = gamepadKeyMap.get(content.getGamepadbtn2());

                Logger.info("VXKeyboardSettingActivity", "Gamepadbtn2 key is " + content.getGamepadbtn2() + "Gamepadbtn2 value is " + keyValue2);

                if (keyValue2 != null) {
                    if (!holder.toString().equals("")) {
                        holder.append("&" + keyValue2);
                    } else {
                        holder.append(keyValue2);
                    }
                }
            }

            String itemDescribe = content.getDescribe();

            if (itemDescribe != null && !itemDescribe.equals("")) {
                holder.append(" (" + itemDescribe + ")");
            }
            memory.put("1", holder.toString());
            // null when the key code has no label in keyNameMap.
            memory.put("2", keyNameMap.get(content.getBtn()));

            displayItems.add(memory);
        }
    }

    /**
     * 将键值按设备类型分组
     */
    private void splitKeyValues() {
        // For the first group of device names the list is split by index mod 3: 0 to evenKeys, 1
        // to thirdKeys, 2 to oddKeys, so [k0..k5] gives {k0,k3}, {k1,k4}, {k2,k5}. For the second
        // group it is split into even and odd indices; other devices leave all three lists empty.
        oddKeys.clear();
        evenKeys.clear();
        thirdKeys.clear();
        if (mBluetoothDevice.getName().contains("Gamesir-G5") || mBluetoothDevice.getName().contains("Gamesir-T6")) {
            for (int i = 0; i < keyValueList.size(); i++) {
                if (i % 3 == 0) {
                    evenKeys.add(keyValueList.get(i));
                } else if (i % 3 == 1) {
                    thirdKeys.add(keyValueList.get(i));
                } else {
                    oddKeys.add(keyValueList.get(i));
                }
            }
        } else if (mBluetoothDevice.getName().contains("Gamesir-X1") || mBluetoothDevice.getName().contains("GS-B05") || mBluetoothDevice.getName().contains("Gamesir-Z1") || mBluetoothDevice.getName().contains("Gamesir-Z2") || mBluetoothDevice.getName().contains("DELUX-S2")) {
            for (int i = 0; i < keyValueList.size(); i++) {
                if (i % 2 == 0) {
                    evenKeys.add(keyValueList.get(i));
                } else {
                    oddKeys.add(keyValueList.get(i));
                }
            }
        }
    }

    /**
     * 用于键盘列表的适配器
     */
    private class KeyboardItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return displayItems.size();
        }

        @Override
        public Object getItem(int position) {
            return displayItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(VXKeyboardSettingActivity.this).inflate(R.layout.list_item_actionname_keyboardname_vx, null);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            if (configModel == 1 || configModel == CONFIG_MODE_FIVE || configModel == CONFIG_MODE_SIX)
                holder.arrowView.setVisibility(View.INVISIBLE);
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showKeySettingDialog(position, true);
                }
            });

            final ItemViewHolder finalHolder = holder;
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SwipeMenuLayout) finalHolder.rootView).quickClose();
                    // The last remaining row cannot be deleted; otherwise the entry is removed
                    // from the config, the key list rebuilt and the rows redrawn.
                    if (getCount() == 1) {
                        ToastUtils.showToast(VXKeyboardSettingActivity.this, getString(R.string.Reserve_at_least_one_key_layout), Toast.LENGTH_SHORT);
                    } else {
                        keyboardConfig.getContent().remove(position);
                        collectKeyValues(keyboardConfig);
                        refreshDisplayItems();
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            holder.actionNameView.setText(displayItems.get(position).get("1"));
            holder.keyboardNameView.setText(displayItems.get(position).get("2"));
            return convertView;
        }

    }

    /**
     * 键盘列表项的控件
     */
    private class ItemViewHolder {
        /**
         * Caches a row's views once per inflated row so recycled rows skip the lookups.
         */
        public View rootView;
        public ImageView arrowView;
        public TextView actionNameView;
        public View contentView;
        public TextView keyboardNameView;
        public TextView deleteView;

        public ItemViewHolder(View itemView) {
            rootView = itemView;
            arrowView = (ImageView) itemView.findViewById(R.id.iv_goto);
            actionNameView = (TextView) itemView.findViewById(R.id.tv_action_name);
            contentView = itemView.findViewById(R.id.rl_content);
            keyboardNameView = (TextView) itemView.findViewById(R.id.tv_keyboard_name);
            deleteView = (TextView) itemView.findViewById(R.id.tv_btn_delete);
        }
    }

    /**
     * 键盘列表项的点击监听，减去列表头
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list header occupies position 0, so the adapter position is one less.
            VXKeyboardSettingActivity.this.showKeySettingDialog(position - 1, true);
        }

    }

    /**
     * 判断键值序列是否相同
     *
     * @param keyMapKeys_set 写入的键值
     * @param keyBoard_get   读回的键值
     * @return 是否相同
     */
    private boolean isSameKeyList(List<String> keyMapKeys_set, List<String> keyBoard_get) {
        // Returns false when either list is null or the lengths differ, and true for two empty
        // lists. Both lists are logged space-separated, then compared with equals index by index;
        // e.g. ["1f","01","00"] against ["1f","01","02"] fails at index 2.
        boolean keyBoardSame = false;

        if (keyMapKeys_set != null && keyBoard_get != null && keyMapKeys_set.size() == keyBoard_get.size()) {
            StringBuilder builder = new StringBuilder();
            for (String keyValue : keyMapKeys_set) {
                builder.append(keyValue + " ");
            }
            Logger.info("VXKeyboardSettingActivity", "keyBoard_set is " + builder.toString());
            builder.delete(0, builder.length());


            for (String currentKeyByte : keyBoard_get) {
                builder.append(currentKeyByte + " ");
            }
            Logger.info("VXKeyboardSettingActivity", "keyBoard_search is " + builder.toString());
            builder.delete(0, builder.length());


            for (int i = 0; i < keyBoard_get.size(); i++) {
                if (!keyMapKeys_set.get(i).equals(keyBoard_get.get(i))) {
                    return keyBoardSame;
                }
            }
            keyBoardSame = true;

        }

        return keyBoardSame;
    }



    /**
     * 设置整个布局以及子布局是否可用
     *
     * @param root
     * @param enabled
     */

    public void setViewEnabled(View root, final boolean enabled) {
        // Walks the tree breadth first: each ViewGroup is set when taken from the queue and its
        // child groups are queued, while plain children are set directly.
        if (root == null) return;

        //首先需要判断是View还是ViewGroup
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            //创建一个集合，用来存储所有子View
            LinkedList<ViewGroup> views = new LinkedList<>();
            //首先将root此View添加到集合当中
            views.add(group);
            //遍历集合
            while (!views.isEmpty()) {
                //取得第一个view
                ViewGroup first = views.removeFirst();
                //设置是否可用
                first.setEnabled(enabled);
                //开始遍历first的所有子View,如果是ViewGroup，则添加到views中
                //如果非ViewGroup的话，直接设置它的enabled属性
                for (int i = 0; i < first.getChildCount(); i++) {
                    if (first.getChildAt(i) instanceof ViewGroup) {
                        views.addLast((ViewGroup) first.getChildAt(i));
                    } else {
                        first.getChildAt(i).setEnabled(enabled);
                    }
                }
            }
        } else {
            root.setEnabled(enabled);
        }
    }

    private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A disconnect closes dialogs, picks a toast from whether a write or a verification
            // was under way, and leaves; the pending-search case for the listed device name keeps
            // the spinner and stays. ACTION_HAS_ADD_NOTIFI refreshes the device and runs the
            // verifying query, and the third action simply leaves the screen.
            String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {//当设备断开时，直接退出当前activity
                if (keySettingDialog != null && keySettingDialog.isShowing()) {
                    keySettingDialog.dismiss();
                }
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    if (!isSettingKeyboard && isWaitingSearch && mBluetoothDevice.getName().contains("Gamesir-Z1")) {
                        return;
                    }
                    loadingDialog.dismiss();
                    if (isSettingKeyboard)
                        ToastUtils.showToast(context, getString(R.string.device_disconnected_setting_failed), Toast.LENGTH_SHORT);
                    else if (settingMode == MODE_SETTING_ONE)
                        ToastUtils.showToast(context, getString(R.string.disconnect_reconnect_check_setting), Toast.LENGTH_SHORT);
                    else
                        ToastUtils.showToast(context, getString(R.string.Equipment_disconnected), Toast.LENGTH_SHORT);
                } else {
                    ToastUtils.showToast(context, getString(R.string.Equipment_disconnected), Toast.LENGTH_SHORT);
                }
                VXKeyboardSettingActivity.this.onBackPressed();
            } else if ("ACTION_HAS_ADD_NOTIFI".equals(action)) {
                // The device reference is reread before the query, since applyLocale may have
                // reconnected it.
                mBluetoothDevice = OTAUtils.getInstance().getDevice();

                requestKeyboardSettings(MODE_SETTING_ONE, getString(R.string.keyboard_setting_sarch));//搜索键位
            } else if ("ACTION_G5MODEL_CHANGED".equals(action)) {
                Logger.info("VXKeyboardSettingActivity", "G5模式改变，请重新获取配置");

                VXKeyboardSettingActivity.this.onBackPressed();
            }
        }
    };

    /**
     * 创建广播过滤器
     *
     * @return
     */

    private IntentFilter createStatusFilter() {
        // Lists the actions configReceiver handles; it is registered with LocalBroadcastManager,
        // so only broadcasts sent inside this app arrive.
        final IntentFilter filter = new IntentFilter();

        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("ACTION_HAS_ADD_NOTIFI");
        filter.addAction("ACTION_G5MODEL_CHANGED");

        return filter;
    }


}
