/*
 * Shows the stored controller key-mapping configurations for the connected gamepad as a filterable
 * list, and lets the user open, add, rename, delete and share them. loadConfigs rebuilds
 * allConfigs from shared preferences (built-in defaults, user configs in "Config_list", per-device
 * machine configs) and then filterByDevice copies the subset for the checked console into
 * displayedConfigs, which ConfigListAdapter renders. Which keys are read, and how the list is laid
 * out, depends on whether the device name contains "Gamesir-VX" and whether its numeric firmware
 * version is above 130. Edits write back to the same preference maps and then call loadConfigs
 * again. Sharing posts a signed form through HttpApi and reports the status on the UI thread.
 */
package com.zenverex.ota.broadsetting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.KeyboardSettingActivity;
import com.zenverex.ota.R;
import com.zenverex.ota.VXKeyboardSettingActivity;
import com.zenverex.ota.VXNewKeyboardSettingActivity;
import com.zenverex.ota.Views.CustomSpinner;
import com.zenverex.ota.Views.LazyFragmentPagerAdapter;
import com.zenverex.ota.Views.LoadingDialog;
import com.zenverex.ota.activitys.CloudBackupsActivity;
import com.zenverex.ota.activitys.LoginActivity;
import com.zenverex.ota.activitys.PersonalCenterActivity;
import com.zenverex.ota.entity.GameSirersionsState;
import com.zenverex.ota.entity.KeyBoardMap;
import com.zenverex.ota.entity.StatusCallback;
import com.zenverex.ota.sample.StartActivity;
import com.zenverex.ota.sdk.BleScanner;
import com.zenverex.ota.sdk.BluetoothBLeService;
import com.zenverex.ota.sdk.KeyMapConfig;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.util.DeviceUtils;
import com.zenverex.ota.util.DialogUtil;
import com.zenverex.ota.util.InputFilterUtils;
import com.zenverex.ota.util.KeyboardConfigUtils;
import com.zenverex.ota.util.Md5Utils;
import com.zenverex.ota.util.SharedPreferencesUtil;
import com.zenverex.ota.util.StringUtils;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.UserUtils;
import com.zenverex.ota.util.VersionComparer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Fragment shown as a lazily loaded pager page; refreshConfigs is the LazyFragment hook and is
 * also called from onResume, both gated by the static needUpdate flag.
 */
public class MyBroadFragment extends BaseFragment implements View.OnClickListener, LazyFragmentPagerAdapter.LazyFragment {
    private static boolean unusedFlag = false;
    /**
     * Child views of the cached dialogs and popup, kept so that each show call can attach fresh
     * click listeners bound to the current list position.
     */
    private View rootView, shareConfirmButton, cancelDeleteButton, confirmDeleteButton, deleteButton, retryAddNotificationButton, resetNameButton, shareButton, cancelUpgradeButton, goToUpgradeButton, cancelVxButton, goToVxButton, renameConfirmButton;
    private ListView configListView;
    private Dialog addConfigDialog, deleteDialog, upgradeDialog, vxUpgradeDialog, shareDialog, renameDialog;
    private ConfigListAdapter configAdapter;
    private PopupWindow configPopup;
    private Handler handler;
    private RelativeLayout emptyLayout, unusedLayout, mainframeSelectLayout;
    private View popupView, suspensionButtonsLayout, vxHintLayout;
    private CustomSpinner hotkeySelectView;
    private FrameLayout shortcutKeyLayout;
    private EditText configNameEdit, renameEdit, shareGameNameEdit, shareDescribeEdit;

    /**
     * Static, so it is shared by every instance of this fragment; true means the next
     * refreshConfigs call reloads the list, and refreshConfigs clears it before loading.
     */
    public static boolean needUpdate = true;
    private BleScanner bleHelper;
    private TextView sharingRulesText, dialogContent;
    private RadioGroup addConfigRadioGroup, mainframeRadioGroup;
    private LoadingDialog loadingDialog, shareProgressDialog;

    /**
     * Rows the adapter draws; filterByDevice replaces this reference instead of filling it, so any
     * code reading it must go through the field and not keep an old list.
     */
    public List<KeyBoardMap.DataBean> displayedConfigs = new ArrayList<>();
    /**
     * Every config loaded for the current device before console filtering; filterByDevice always
     * starts from this list.
     */
    public List<KeyBoardMap.DataBean> allConfigs = new ArrayList<>();

    private int slotIndex;
    /**
     * Sent as the "deviceModel" extra when a new config is created on a device whose name contains
     * "Gamesir-G5"; on every other device 0 is sent.
     */
    private int defaultDeviceModel = 197;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.e("MyBroadFragment", "onCreate be called");

        // Created before super.onCreate so it already exists when the share dialog posts its
        // delayed upload.
        handler = new Handler();
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Logger.e("MyBroadFragment", "onCreateView be called");

        // The inflated root is kept across view recreation, so dialog and list state attached to
        // it survive when the pager destroys and recreates this page.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_broadsetting, container, false);
        }
        // A reused root may still be attached to the previous container; Android refuses to add a
        // view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Logger.e("MyBroadFragment", "onActivityCreated be called");

        super.onActivityCreated(savedInstanceState);

        // Created only once per fragment instance, even when onActivityCreated runs again.
        if (bleHelper == null) {
            bleHelper = new BleScanner(getActivity());
        }

        // initViews calls getView, which is non-null only after onCreateView, so view wiring has
        // to happen here and not in onCreate.
        initViews();
    }

    private void initViews() {

        View rootLayout = getView();
        mainframeSelectLayout = (RelativeLayout) rootLayout.findViewById(R.id.rl_select_mainframe);
        suspensionButtonsLayout = rootLayout.findViewById(R.id.rl_suspension_buttons);

        rootLayout.findViewById(R.id.rl_add_vx_config).setOnClickListener(this);

        rootLayout.findViewById(R.id.rl_cloud_backups).setOnClickListener(this);

        mainframeRadioGroup = (RadioGroup) rootLayout.findViewById(R.id.rg_mainframe_list);
        // Changing the console tab re-filters allConfigs into displayedConfigs and redraws.
        // configAdapter is created by setupListView a few lines below, before any user can tap a
        // tab.
        mainframeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                filterByDevice(i);
                configAdapter.notifyDataSetChanged();
            }
        });

        rootLayout.findViewById(R.id.tv_vx_go_to_up).setOnClickListener(this);
        emptyLayout = (RelativeLayout) rootLayout.findViewById(R.id.rl_lv_empty);
        vxHintLayout = rootLayout.findViewById(R.id.rl_vx_setting_hint);
        rootLayout.findViewById(R.id.iv_close_vx_updata_hint).setOnClickListener(this);
        configListView = (ListView) rootLayout.findViewById(R.id.id_lv_mybroad);
        // Must run after emptyLayout is looked up, because the list uses it as its empty view.
        setupListView();
    }

    private void setupListView() {
        configListView.setEmptyView(emptyLayout);
        configAdapter = new ConfigListAdapter();
        configListView.setAdapter(configAdapter);
        configListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Ignores taps beyond the current rows, which can happen if the list was
                // re-filtered between layout and the tap.
                if (position < displayedConfigs.size()) {
                    Logger.log("MyBroadFragmentlifeCycle", "id_lv_mybroad onItemClick be called");
                    // Firmware too old for key mapping: shows the upgrade prompt with the minimum
                    // version from VersionComparer placed between the two hint strings, and opens
                    // no editor.
                    if (!VersionComparer.isSupportedUpgrade(OTAUtils.getInstance().getDeviceName(), OTAUtils.getInstance().getVersion())) {
                        String minVersion = VersionComparer.getMinVersion(OTAUtils.getInstance().getDeviceName());
                        showGoUpgradeDialog(getString(R.string.notSupport_keyboard_setting_hint_1) + minVersion + getString(R.string.notSupport_keyboard_setting_hint_2));
                    } else {
                        String deviceName = OTAUtils.getInstance().getDeviceName();
                        // A G6 whose name lacks "Gamesir-G6_A_" only gets a toast; the list stays
                        // enabled because the method returns before disabling it.
                        if (deviceName.contains("Gamesir-G6") && !deviceName.contains("Gamesir-G6_A_")) {
                            ToastUtils.showToast(getActivity(), getString(R.string.switch_g6_mode_hint), Toast.LENGTH_SHORT);
                            return;
                        } else {
                            // Disabled so a second tap cannot start another editor; onResume
                            // enables it again when the user returns.
                            configListView.setEnabled(false);
                        }
                        // The row id selects the config kind ("0" default, "2" user config, "4"
                        // machine config); a non-numeric id falls back to 0 and is passed on as
                        // config_model.
                        String config_index_str = displayedConfigs.get(position).getId();
                        int config_index = 0;
                        try {
                            config_index = Integer.parseInt(config_index_str);
                        } catch (NumberFormatException e) {
                        }

                        Intent intent = null;
                        // VX devices choose the editor by firmware: VXNewKeyboardSettingActivity
                        // when the numeric version is above 130, otherwise
                        // VXKeyboardSettingActivity. If removeDots returns "131", for example, the
                        // new editor opens.
                        if (OTAUtils.getInstance().getDeviceName().contains("Gamesir-VX")) {
                            if (Integer.parseInt(VersionComparer.removeDots(OTAUtils.getInstance().getVersion())) > 130) {
                                intent = new Intent(getContext(), VXNewKeyboardSettingActivity.class);
                            } else {
                                intent = new Intent(getContext(), VXKeyboardSettingActivity.class);
                            }
                            // The VX editors also get the list position, the console code from
                            // getDeviceType, the config name and its hotkey slot; non-VX editors
                            // get only the common extras below.
                            intent.putExtra("openSTSensity", position);
                            intent.putExtra("mainframeMode", getDeviceType(position));
                            intent.putExtra("game_name", displayedConfigs.get(position).getGame_name());
                            intent.putExtra("slot", displayedConfigs.get(position).getSlot());
                        } else {
                            intent = new Intent(getContext(), KeyboardSettingActivity.class);
                        }
                        intent.putExtra("config_model", config_index);
                        intent.putExtra("keyboard_action", displayedConfigs.get(position).getJson_config());
                        intent.putExtra("mouseSensity", 0);
                        // Only devices whose name contains "Gamesir-G5" pass their protocol value;
                        // every other device passes 0.
                        intent.putExtra("deviceModel", OTAUtils.getInstance().getDeviceName().contains("Gamesir-G5") ? OTAUtils.getInstance().getProtocolValue() : 0);
                        startActivity(intent);
                        Logger.log("MyBroadFragmentlifeCycle", "startActivity VXNewKeyboardSettingActivity");
                    }
                }
            }
        });
    }

    /**
     * 如果需要则展示G6模式配置提示框
     */
    private void showG6HintIfNeeded() {
        // Static flag owned by DefaultSettingFragment; it is reset after one check, so the hint
        // appears at most once per flag set, and only for a G6 that is not in the "_A_" mode.
        if (DefaultSettingFragment.showG6Hint) {
            String deviceName = OTAUtils.getInstance().getDeviceName();
            if (deviceName.contains("Gamesir-G6") && !deviceName.contains("Gamesir-G6_A_")) {
                DialogUtil.showHint(getActivity(), getString(R.string.switch_g6_mode_hint));
            }
            DefaultSettingFragment.showG6Hint = false;
        }
    }

    private void showGoUpgradeDialog(String msg) {
        // The dialog is built once and only when an activity is attached; later calls reuse it and
        // just change the message and listeners.
        if (upgradeDialog == null && getActivity() != null) {
            upgradeDialog = new Dialog(getActivity());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dialogLayout = inflater.inflate(R.layout.dialog_go_up_page, null);

            cancelUpgradeButton = dialogLayout.findViewById(R.id.tv_cancle_updata);
            goToUpgradeButton = dialogLayout.findViewById(R.id.tv_go_to_updata);

            dialogContent = (TextView) dialogLayout.findViewById(R.id.tv_content);

            upgradeDialog.setContentView(dialogLayout);
        }
        // The message and both listeners are set on every call, so a reused dialog always shows
        // the latest text.
        dialogContent.setText(msg);
        cancelUpgradeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (upgradeDialog != null && upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }

            }
        });
        goToUpgradeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (upgradeDialog != null && upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }

                ((StartActivity) getActivity()).selectTab(1);
            }
        });
        upgradeDialog.show();
    }

    private void showVxHint() {
        vxHintLayout.setVisibility(View.VISIBLE);
        // The VX hint bar is always made visible, but the popup dialog is shown only until either
        // of its buttons stores "up_vx_hint_1" as true.
        boolean f1 = (boolean) SharedPreferencesUtil.get("up_vx_hint_1", false);
        if (!f1) {
            if (vxUpgradeDialog == null && getActivity() != null) {
                vxUpgradeDialog = new Dialog(getActivity());
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View dialogLayout = inflater.inflate(R.layout.dialog_go_up_page_vx, null);

                cancelVxButton = dialogLayout.findViewById(R.id.tv_cancle_updata_vx);
                goToVxButton = dialogLayout.findViewById(R.id.tv_go_to_updata_vx);

                vxUpgradeDialog.setContentView(dialogLayout);
                // Not cancelable, so the dialog can be closed only through one of its two buttons,
                // and both store the seen flag.
                vxUpgradeDialog.setCancelable(false);
            }
            cancelVxButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stored before dismissing, so the prompt is not shown again even if dismissal
                    // is interrupted.
                    SharedPreferencesUtil.put("up_vx_hint_1", true);
                    if (vxUpgradeDialog != null && vxUpgradeDialog.isShowing()) {
                        vxUpgradeDialog.dismiss();
                    }

                }
            });
            goToVxButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SharedPreferencesUtil.put("up_vx_hint_1", true);
                    if (vxUpgradeDialog != null && vxUpgradeDialog.isShowing()) {
                        vxUpgradeDialog.dismiss();
                    }

                    ((StartActivity) getActivity()).selectTab(1);
                }
            });
            vxUpgradeDialog.show();
        }
    }

    /**
     * 获取当前按钮项对应的设备编号（eg.mainframeMode）
     *
     * @param position
     * @return
     */
    private int getDeviceType(int position) {
        // Maps a row's device label to the console code used in preference keys: 1 Xbox One, 2
        // PS4, 3 Switch, 4 PS3. A null device or an out-of-range position yields 0.
        int deviceId = 0;
        if (displayedConfigs != null && position <= (displayedConfigs.size() - 1)) {
            String device = displayedConfigs.get(position).getDevice();
            String s = null;
            if (device != null) {
                s = device.toLowerCase();
                // Lower-casing makes labels such as "SWITCH" from getDeviceName and "Switch" from
                // the loaders map to the same code: "SWITCH" becomes "switch" and gives 3.
                switch (s) {
                    case "xbox one":
                        deviceId = 1;
                        break;
                    case "ps4":
                        deviceId = 2;
                        break;
                    case "switch":
                        deviceId = 3;
                        break;
                    case "ps3":
                        deviceId = 4;
                        break;
                    default:
                        deviceId = 0;
                        break;
                }
            }
        }
        return deviceId;
    }

    @Override
    public void onClick(View view) {

        // Clicks of the fragment's own layout, dispatched by view id.
        switch (view.getId()) {
            case R.id.iv_close_vx_updata_hint:
                vxHintLayout.setVisibility(View.GONE);
                break;
            case R.id.rl_add_vx_config:
                // Adding a config is silently ignored when the firmware fails
                // VersionComparer.isSupportedUpgrade.
                if (VersionComparer.isSupportedUpgrade(OTAUtils.getInstance().getDeviceName(), OTAUtils.getInstance().getVersion())) {
                    showAddVxConfigDialog();
                }
                break;
            case R.id.rl_cloud_backups:
                // Cloud backups need a logged-in user; otherwise the login screen opens instead.
                if (UserUtils.hasUser()) {
                    Intent intent = new Intent(getActivity(), CloudBackupsActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.tv_vx_go_to_up:
                ((StartActivity) getActivity()).selectTab(1);

                break;

            default:
                break;
        }
    }

    private void showAddVxConfigDialog() {

        // Built once; the views and listeners below are reused on every later open, and only the
        // fields are reset at the bottom of this method.
        if (addConfigDialog == null) {
            addConfigDialog = new Dialog(getActivity());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View dialogLayout = inflater.inflate(R.layout.dialog_add_vx_config, null);

            addConfigRadioGroup = (RadioGroup) dialogLayout.findViewById(R.id.rg_mainframe_list);
            TextView cancelTV = (TextView) dialogLayout.findViewById(R.id.tv_cancle);
            TextView confirmTV = (TextView) dialogLayout.findViewById(R.id.tv_confirm);

            shortcutKeyLayout = (FrameLayout) dialogLayout.findViewById(R.id.fl_setting_shortcut_key);
            // Has to follow the lookup of shortcutKeyLayout, because setupHotkeySelector adds the
            // spinner into that layout.
            setupHotkeySelector();

            configNameEdit = (EditText) dialogLayout.findViewById(R.id.et_setting_name);
            // Names are capped at 20 characters and run through the two InputFilterUtils filters,
            // which show the "no emoticon" message.
            InputFilter[] filter = {new InputFilter.LengthFilter(20)
                    , InputFilterUtils.createInvalidCharFilter(getContext(), getString(R.string.Not_support_emoticon_yet))
                    , InputFilterUtils.createSpecialCharFilter(getContext(), getString(R.string.Not_support_emoticon_yet))};
            configNameEdit.setFilters(filter);

            cancelTV.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    addConfigDialog.dismiss();
                }
            });

            confirmTV.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Blank or whitespace-only names are rejected before anything is stored.
                    String game_name = configNameEdit.getText().toString();
                    if (StringUtils.isEmptyTrimmed(game_name)) {
                        ToastUtils.showToast(getActivity(), getString(R.string.Game_name_can_not_be_empty), Toast.LENGTH_SHORT);
                    } else {
                        RadioGroup rg = (RadioGroup) dialogLayout.findViewById(R.id.rg_mainframe_list);
                        int checkID = rg.getCheckedRadioButtonId();
                        // Starts at 2 (PS4) and stays 2 if no radio button matches, so a config is
                        // always stored under a valid console bucket.
                        int mainframeMode = 2;

                        switch (checkID) {
                            case R.id.rb_mainframe_Xboxoone:
                                mainframeMode = 1;

                                break;
                            case R.id.rb_mainframe_ps4:
                                mainframeMode = 2;
                                break;
                            case R.id.rb_mainframe_Siwitch:
                                mainframeMode = 3;
                                break;
                            case R.id.rb_mainframe_ps3:
                                mainframeMode = 4;

                                break;

                            default:
                                break;
                        }
                        // The initial JSON comes from the chosen console code and the spinner's
                        // selected slot index.
                        String json_config = KeyboardConfigUtils.buildConfigJson(mainframeMode, hotkeySelectView.getSelectedIndex());
                        // The editor opens only when the name was new and the preference write
                        // succeeded; on failure saveNewConfig has already shown a toast for
                        // duplicates and the dialog stays open.
                        Boolean saved = saveNewConfig(game_name, json_config, mainframeMode);
                        if (saved) {
                            Intent intent = null;
                            intent = new Intent(getContext(), VXNewKeyboardSettingActivity.class);
                            intent.putExtra("mainframeMode", mainframeMode);
                            intent.putExtra("game_name", game_name);
                            intent.putExtra("slot", hotkeySelectView.getSelectedIndex());
                            intent.putExtra("config_model", 2);
                            intent.putExtra("keyboard_action", json_config);
                            intent.putExtra("mouseSensity", 0);
                            // New configs always open the post-130 editor with config_model 2,
                            // matching the "2" id that loadVxConfigsOfType gives stored user
                            // configs.
                            intent.putExtra("deviceModel", OTAUtils.getInstance().getDeviceName().contains("Gamesir-G5") ? defaultDeviceModel : 0);
                            // Set before leaving so that the onResume after the editor closes
                            // reloads the list and shows the new entry.
                            needUpdate = true;
                            startActivity(intent);
                            addConfigDialog.dismiss();
                        }
                    }

                }
            });
            addConfigDialog.setContentView(dialogLayout);
        }

        // Each open starts clean: empty name, PS4 checked, no hotkey selected.
        configNameEdit.setText(null);
        addConfigRadioGroup.check(R.id.rb_mainframe_ps4);
        hotkeySelectView.clearSelection();
        addConfigDialog.show();
    }

    /**
     * 配置热键选择控件
     */

    private void setupHotkeySelector() {

        // The spinner offers the macro slot names from KeyMapConfig; its selected index becomes
        // the config's slot.
        List<String> slots = KeyMapConfig.getMacroSlotNames(getContext());

        FrameLayout.LayoutParams FLParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        hotkeySelectView = new CustomSpinner(getActivity(), getString(R.string.Select_hotkey), slots);
        // Accepts every selection by returning true, and does nothing extra when the selection is
        // cleared.
        hotkeySelectView.setSelectionListener(new CustomSpinner.SelectionListener() {
            @Override
            public boolean onSelect(int slot) {
                return true;
            }

            @Override
            public void onClear() {
            }
        });
        shortcutKeyLayout.addView(hotkeySelectView, FLParams);
    }

    /**
     * Adds one named config to the "config_type_2<console>" bucket of the "Config_list" preference
     * map, creating the map or bucket when absent, and returns whether the write succeeded.
     */
    private Boolean saveNewConfig(String game_name, String json_config, int deviceMode) {

        HashMap<String, Object> maps = SharedPreferencesUtil.getMap("Config_list");
        LinkedTreeMap<String, Object> config_list_mainframeMode = null;
        if (maps == null) {
            maps = new HashMap<>();
            config_list_mainframeMode = new LinkedTreeMap<>();
        } else {
            // Bucket key is the prefix plus the console code: a PS4 config (2) goes into
            // "config_type_22".
            config_list_mainframeMode = (LinkedTreeMap<String, Object>) maps.get("config_type_2" + deviceMode);
            if (config_list_mainframeMode == null) {
                config_list_mainframeMode = new LinkedTreeMap<>();
            }
        }
        Boolean b = true;
        // Names are unique within one console bucket; the same name can exist under a different
        // console.
        if (config_list_mainframeMode.containsKey(game_name)) {
            ToastUtils.showToast(getActivity(), getString(R.string.Existed_Config_name_hint), Toast.LENGTH_SHORT);
            return false;
        } else {
            config_list_mainframeMode.put(game_name, json_config);

            maps.put("config_type_2" + deviceMode, config_list_mainframeMode);
            // Returns the result of the preference write, so a failed write reports false to the
            // caller.
            Boolean r = SharedPreferencesUtil.putMap("Config_list", maps);
            if (r) {
                b = true;
            } else {
                b = false;
            }
        }
        return b;
    }


    @Override
    public void refreshConfigs() {
        // The flag is cleared before any check, so if the controller is not connected and ready
        // nothing loads and later calls skip until someone sets needUpdate to true again.
        if (needUpdate) {
            needUpdate = false;
            Logger.e("MyBroadFragment", "upData be called");

            // Configs are loaded only while the BLE link is both connected and ready, because the
            // device name and version read below come from that link.
            if (OTAUtils.getInstance().isBleConnected() && OTAUtils.getInstance().isBleReady()) {
                if (OTAUtils.getInstance().getDeviceName().contains("Gamesir-G5")) {
                    // For G5 devices the visible rows are cleared and redrawn before loading.
                    displayedConfigs.clear();
                    configAdapter.notifyDataSetChanged();
                    loadConfigs();
                } else if (OTAUtils.getInstance().getDeviceName().contains("Gamesir-VX")) {
                    // Old VX firmware (numeric version 130 or below) also asks the server for the
                    // latest firmware; if that is 134 or higher the VX upgrade hint appears.
                    if (Integer.parseInt(VersionComparer.removeDots(OTAUtils.getInstance().getVersion())) > 130) {
                        loadConfigs();
                    } else {
                        requestVersionCheck(OTAUtils.getInstance().getVersion(), "Gamesir-VX");
                        loadConfigs();
                    }
                } else {
                    loadConfigs();
                }
            }

        }

    }

    private void showConfigPopup(View v, final int postion) {
        // The popup is built once; setOutsideTouchable lets a tap outside close it.
        if (configPopup == null) {
            popupView = getLayoutInflater().inflate(R.layout.dialog_config_set_overbuttons, null);
            shareButton = popupView.findViewById(R.id.tv_share);
            resetNameButton = popupView.findViewById(R.id.tv_reset_name);
            deleteButton = popupView.findViewById(R.id.tv_delete_config);

            configPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            configPopup.setOutsideTouchable(true);
        }


        // Listeners are replaced on every show so share, delete and rename act on the row whose
        // more icon was tapped.
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                configPopup.dismiss();
                // Sharing needs a logged-in user because the upload is signed with the user's
                // session; otherwise the login screen opens.
                if (UserUtils.hasUser()) {
                    showShareDialog(postion);
                } else {
                    Intent logIntent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(logIntent);
                }

            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                configPopup.dismiss();
                showDeleteDialog(postion);

            }
        });
        resetNameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                configPopup.dismiss();
                showRenameDialog(postion);

            }
        });
        // Screen coordinates of the tapped icon, used to anchor the popup.
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        Logger.log("MyBroadFragment", "show configSettingPopupWindow view x:" + l[0] + ",y:" + l[1] + "\npopupWindow width:" + popupView.getWidth() + ",height:" + popupView.getHeight());

        // Placed 210 pixels to the left of the icon at the same height: an icon at x 900, y 400
        // puts the popup's left edge at 690.
        configPopup.showAtLocation(v, Gravity.NO_GRAVITY, l[0] - 10 - 200, l[1]);
    }

    private void showRenameDialog(final int position) {
        // Built once and not cancelable, so it closes only through its cancel or confirm buttons.
        if (renameDialog == null) {
            renameDialog = new Dialog(getActivity());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dialogLayout = inflater.inflate(R.layout.dialog_rename_config, null);
            renameConfirmButton = dialogLayout.findViewById(R.id.tv_confirm);
            renameEdit = (EditText) dialogLayout.findViewById(R.id.et_config_name);
            dialogLayout.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    renameDialog.dismiss();
                }
            });
            renameDialog.setContentView(dialogLayout);
            renameDialog.setCancelable(false);
        }
        // Reassigned on each show so confirm renames the row passed in this call; blank names are
        // rejected first.
        renameConfirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String newName = renameEdit.getText().toString();
                if (StringUtils.isEmptyTrimmed(newName)) {
                    ToastUtils.showToast(getActivity(), getString(R.string.Game_name_can_not_be_empty), Toast.LENGTH_SHORT);
                    return;
                }
                boolean isSuccess = renameConfig(position, newName);
                if (isSuccess) {
                    ToastUtils.showToast(getActivity(), getString(R.string.rename_success), Toast.LENGTH_SHORT);
                    renameDialog.dismiss();
                    // After a successful rename the list reloads so the new name appears.
                    loadConfigs();
                } else {
                    ToastUtils.showToast(getActivity(), getString(R.string.rename_failure), Toast.LENGTH_SHORT);
                }
            }
        });
        // The edit box is cleared on every open instead of showing the current name.
        renameEdit.setText(null);
        renameDialog.show();

    }

    /**
     * 重命名配置项
     *
     * @param position
     * @param newName
     * @return
     */
    private boolean renameConfig(int position, String newName) {
        // Only user configs (id 2) and machine configs (id 4) can be renamed; any other id returns
        // false and the dialog shows the failure toast.
        boolean b = false;
        String config_index_str = displayedConfigs.get(position).getId();
        int config_index = 0;
        try {
            config_index = Integer.parseInt(config_index_str);
        } catch (NumberFormatException e) {
        }
        if (config_index == 2 || config_index == 4) {
            // On firmware above 130, user configs are renamed in their "config_type_2" bucket and
            // machine configs through the using-name map; on older firmware the rename goes to the
            // bucket keyed by the bare console code.
            if (Integer.parseInt(VersionComparer.removeDots(OTAUtils.getInstance().getVersion())) > 130) {
                if (config_index == 2) {
                    // 修改配置项列表中名字
                    Boolean isSuccess = renameConfigInList(position, newName, 2);
                    b = isSuccess.booleanValue();
                } else {
                    //vx_machine
                    b = saveUsingConfigName(position, newName, 1, 1);
                }
            } else {
                // 修改配置项列表中名字
                Boolean isSuccess = renameConfigInList(position, newName, 1);
                b = isSuccess.booleanValue();
            }
        }
        return b;
    }

    /**
     * 保存重命名结果
     */
    private boolean saveUsingConfigName(int position, String newName, int configType, int slot) {
        // Stores a display name for a machine config in the "UsingConfigNameMap" preference
        // instead of changing the config itself; loadVxMachineConfigs reads it back through
        // getConfigName.
        int type = getDeviceType(position);
        String key = "";
        Boolean b = false;
        HashMap<String, String> maps = SharedPreferencesUtil.getMap("UsingConfigNameMap");
        // With configType 1 the key is the console code followed by the device address, e.g. "2" +
        // address for a PS4 row, the same key getConfigName builds in loadVxMachineConfigs.
        key = buildUsingKey(configType, type, slot, BluetoothBLeService.getDeviceAddress());

        if (maps != null) {
            maps.put(key, newName);
        } else {
            maps = new HashMap<>();
            maps.put(key, newName);
        }
        // Returns whether the preference write succeeded.
        b = SharedPreferencesUtil.put("UsingConfigNameMap", maps);
        return b;
    }

    /**
     * Moves a config's JSON from its old name to newName inside one console bucket of
     * "Config_list" and writes the whole map back.
     */
    private Boolean renameConfigInList(int position, String newName, int deviceMode) {
        int type = getDeviceType(position);
        String game_name = displayedConfigs.get(position).getGame_name();
        // deviceMode 1 uses the bare console code as the bucket key ("2" for PS4); any other value
        // uses "config_type_2" plus the code ("config_type_22").
        String keyBase = "config_type_2" + type;
        if (1 == deviceMode) {
            keyBase = type + "";
        }
        HashMap<String, Object> maps = SharedPreferencesUtil.getMap("Config_list");
        LinkedTreeMap<String, Object> config_list_mainframeMode = null;
        if (maps == null) {
            maps = new HashMap<>();
            config_list_mainframeMode = new LinkedTreeMap<>();
        } else {
            config_list_mainframeMode = (LinkedTreeMap<String, Object>) maps.get(keyBase);
            if (config_list_mainframeMode == null) {
                config_list_mainframeMode = new LinkedTreeMap<>();
            }
        }
        Boolean b = false;
        //修改是否成功
        if (config_list_mainframeMode.containsKey(game_name)) {
            String config = (String) config_list_mainframeMode.get(game_name);
            // A name already used in the same bucket is refused with a toast, so renaming never
            // overwrites another config.
            if (!config_list_mainframeMode.containsKey(newName)) {
                config_list_mainframeMode.remove(game_name);
                config_list_mainframeMode.put(newName, config);
                maps.put(keyBase, config_list_mainframeMode);
                Boolean isSuccess = SharedPreferencesUtil.putMap("Config_list", maps);
                b = isSuccess.booleanValue();
            } else {
                ToastUtils.showToast(getActivity(), getString(R.string.Existed_Config_name_hint), Toast.LENGTH_SHORT);
                b = false;
            }
        }
        return b;
    }

    private void showShareDialog(final int position) {
        // Built once and not cancelable; the rules text becomes a clickable link coloured with
        // colorgrayness6.
        if (shareDialog == null) {
            shareDialog = new Dialog(getActivity());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dialogLayout = inflater.inflate(R.layout.dialog_share_describe, null);
            shareDialog.setContentView(dialogLayout);
            shareGameNameEdit = (EditText) dialogLayout.findViewById(R.id.et_config_game_name);
            InputFilter[] nameFilter = {InputFilterUtils.createInvalidCharFilter(getActivity(), getString(R.string.Not_support_emoticon_yet))
                    , InputFilterUtils.createSpecialCharFilter(getActivity(), getString(R.string.Not_support_emoticon_yet))};
            shareGameNameEdit.setFilters(nameFilter);


            shareDescribeEdit = (EditText) dialogLayout.findViewById(R.id.et_share_describe);
            InputFilter[] describeFilter = {InputFilterUtils.createInvalidCharFilter(getActivity(), getString(R.string.Not_support_emoticon_yet))
                    , InputFilterUtils.createSpecialCharFilter(getActivity(), getString(R.string.Not_support_emoticon_yet))};
            shareDescribeEdit.setFilters(describeFilter);

            shareConfirmButton = dialogLayout.findViewById(R.id.tv_share);

            sharingRulesText = (TextView) dialogLayout.findViewById(R.id.tv_sharing_rules);
            String tip = getString(R.string.sharing_rules);
            SpannableString spanTip = new SpannableString(tip);
            // updateDrawState keeps the default link styling but replaces its colour.
            ClickableSpan cs = new ClickableSpan() {

                @Override
                public void onClick(View v) {
                    onSharingRulesClick();

                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.colorgrayness6));
                }
            };
            // The span covers the whole rules string, so a tap anywhere on it triggers
            // onSharingRulesClick.
            spanTip.setSpan(cs, 0, spanTip.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sharingRulesText.append(spanTip);

            // A LinkMovementMethod is what makes ClickableSpan receive taps inside a TextView.
            sharingRulesText.setMovementMethod(new LinkMovementMethod());
            View cancle = dialogLayout.findViewById(R.id.tv_cancle_share);
            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareDialog.dismiss();
                }
            });
            shareDialog.setCancelable(false);
        }
        // Replaced on every show so the upload uses the position of the row being shared.
        shareConfirmButton.findViewById(R.id.tv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String gameName = shareGameNameEdit.getText().toString();
                final String describe = shareDescribeEdit.getText().toString();
                // Unlike the add dialog, this only checks for an empty field, so whitespace-only
                // names and descriptions pass.
                if (TextUtils.isEmpty(gameName)) {
                    ToastUtils.showToast(getContext(), getString(R.string.Game_name_can_not_be_empty), Toast.LENGTH_SHORT);
                    return;
                } else if (TextUtils.isEmpty(describe)) {
                    ToastUtils.showToast(getContext(), getString(R.string.share_instructions_can_not_be_empty), Toast.LENGTH_SHORT);
                    return;
                }

                // The share dialog closes first, the progress dialog takes its place, and the
                // upload starts 1000 ms later on the main-thread handler.
                shareDialog.dismiss();
                showProgress(getString(R.string.share_config_hint));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadVxConfig(gameName, describe, position);
                    }
                }, 1000);

            }
        });
        // The game name is prefilled from the row, and the description always starts empty.
        shareGameNameEdit.setText(displayedConfigs.get(position).getGame_name());
        shareDescribeEdit.setText(null);
        shareDialog.show();
    }

    private void onSharingRulesClick() {
    }

    /**
     * Posts the share form; network failures are reported on the UI thread, and readable responses
     * go to handleShareResponse.
     */
    private void uploadVxConfig(String gameName, String describe, int position) {
        //请求参数
        Map<String, String> params = buildShareParams(gameName, describe, position);
        HttpApi.postForm(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The fragment may have been detached before the callback arrives; without an
                // activity there is no UI thread or context to report to.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (shareProgressDialog != null && shareProgressDialog.isShowing()) {
                            shareProgressDialog.dismiss();
                        }
                        ToastUtils.showToast(getActivity(), getString(R.string.share_config_failure_with_network_not_connect), Toast.LENGTH_SHORT);
                        Logger.log("MyBroadFragment", "onFailure be called shareVXConfig is failure");
                    }
                });
            }


            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // A null body means HttpApi.readBody produced no text, and nothing more is done
                // here.
                final String json = HttpApi.readBody(call, response, this);
                if (json == null) {
                    return;
                }

                // Called on the OkHttp callback thread; handleShareResponse moves to the UI thread
                // itself.
                handleShareResponse(json);

            }
        });
    }

    /**
     * Parses the server's StatusCallback JSON on the UI thread, shows a toast for the status and
     * always closes the share progress dialog at the end, including after a JSON syntax error.
     */
    private void handleShareResponse(final String json) {
        Logger.log("MyBroadFragment", "shareVXConfig back is " + json);
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Gson returns null for an empty body, which is handled as a generic failure
                    // below.
                    StatusCallback statusCallback = new Gson().fromJson(json, StatusCallback.class);
                    if (statusCallback != null) {
                        int status = statusCallback.getStatus();
                        Logger.log("MyBroadFragment", "shareVXConfig result status is " + status);
                        // Status 1 means success, -9 ends the login session, -11 reports sensitive
                        // words, and any other value shows the server's message after the failure
                        // text.
                        switch (status) {
                            case 1:
                                ToastUtils.showToast(getActivity(), getString(R.string.share_config_success), Toast.LENGTH_SHORT);
                                Logger.log("MyBroadFragment", "shareVXConfig successful");
                                break;
                            case -9:
                                ToastUtils.showToast(getActivity(), getString(R.string.share_config_failure_9), Toast.LENGTH_SHORT);
                                // The stored user is cleared and PersonalCenterActivity opens with
                                // FLAG_ACTIVITY_CLEAR_TOP, removing activities above it from the
                                // back stack.
                                UserUtils.clearUser();
                                Intent login = new Intent(getActivity(), PersonalCenterActivity.class);
                                login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(login);
                                break;
                            case -11:
                                ToastUtils.showToast(getActivity(), getString(R.string.share_config_failure_Sensitive_words), Toast.LENGTH_SHORT);
                                Logger.log("MyBroadFragment", "shareVXConfig successful");
                                break;

                            default:
                                ToastUtils.showToast(getActivity(), getString(R.string.share_config_failure) + statusCallback.getMsg(), Toast.LENGTH_SHORT);
                                Logger.log("MyBroadFragment", "shareVXConfig failure");
                                break;

                        }
                    } else {
                        ToastUtils.showToast(getActivity(), getString(R.string.share_config_failure), Toast.LENGTH_SHORT);
                        Logger.log("MyBroadFragment", "shareVXConfig failure");
                    }
                } catch (JsonSyntaxException e) {
                    ToastUtils.showToast(getActivity(), getString(R.string.share_config_failure_JsonSyntaxException), Toast.LENGTH_SHORT);
                    Logger.log("MyBroadFragment", "register failure");
                }
                // Runs after every parsed outcome, success or failure.
                if (shareProgressDialog != null && shareProgressDialog.isShowing()) {
                    shareProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Builds the form for the "vtouch" model and "user_vx_upload" action from the row's device and
     * JSON, the firmware version and the current user.
     */
    private Map<String, String> buildShareParams(String gameName, String describe, int position) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("model", "vtouch");
        params.put("action", "user_vx_upload");
        params.put("device", displayedConfigs.get(position).getDevice());
        params.put("uid", UserUtils.getCurrentUser().getUid());
        params.put("json_config", displayedConfigs.get(position).getJson_config());
        params.put("description", describe);
        params.put("version", OTAUtils.getInstance().getVersion());
        params.put("type", "vx");
        params.put("game_name", gameName);
        params.put("clientparams", HttpApi.getInstance().buildClientParams());
        // The signature is added last, after every other field, so any field put after this line
        // would not be part of the map passed to Md5Utils.sign.
        params.put("sign", Md5Utils.sign(params, UserUtils.getCurrentUser().getSession()));
        return params;
    }

    /**
     * Shows shareProgressDialog, created once via DialogUtil with false passed for its cancelable
     * setting; a second call while it is showing only updates the hint.
     */
    private void showProgress(String msg) {

        Logger.log("lifeCycle", "showProgressDialog be called");
        if (shareProgressDialog == null) {
            shareProgressDialog = DialogUtil.createCancelableDialog(getActivity(), false);
        }
        shareProgressDialog.setHint(msg);

        if (!shareProgressDialog.isShowing()) {
            Logger.log("lifeCycle", "progressDialog is showing");
            shareProgressDialog.show();

        }


    }

    /**
     * Same pattern for loadingDialog, which loadConfigs dismisses once the list is redrawn.
     */
    private void showLoading(String msg) {
        if (loadingDialog == null) {
            loadingDialog = DialogUtil.createCancelableDialog(getActivity(), false);
        }
        loadingDialog.setHint(msg);

        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Removes the row's config from preferences and reports through onDeleteFinished; a config
     * that is already missing counts as deleted. For ids other than 2 and 4 nothing is changed and
     * the delete dialog stays open.
     */
    private void deleteConfig(int position) {
        boolean deleteState = false;
        String config_index_str = displayedConfigs.get(position).getId();
        int config_index = 0;
        try {
            config_index = Integer.parseInt(config_index_str);
        } catch (NumberFormatException e) {
        }
        int keyMapType = getDeviceType(position);
        // User configs live in "Config_list": the "config_type_2" bucket on firmware above 130, or
        // the bucket keyed by the bare console code on older firmware, e.g. "config_type_21"
        // versus "1" for Xbox One.
        if (config_index == 2) {
            int version = Integer.parseInt(VersionComparer.removeDots(OTAUtils.getInstance().getVersion()));
            String keyBase = "config_type_2" + keyMapType; // type 2,new
            if (version <= 130) {

                keyBase = keyMapType + ""; // type 1,old
            }
            HashMap<String, Object> maps = SharedPreferencesUtil.getMap("Config_list");
            // No stored map or bucket means there is nothing to delete, so success is reported and
            // the list reloads.
            if (maps == null) {
                onDeleteFinished(true);
                return;
            }
            LinkedTreeMap<String, Object> config_list_mainframeMode = (LinkedTreeMap<String, Object>) maps.get(keyBase);
            if (config_list_mainframeMode == null) {
                onDeleteFinished(true);
                return;
            }

            // The entry is removed by game name and the whole outer map is written back, so only
            // the write result decides success.
            if (config_list_mainframeMode.containsKey(displayedConfigs.get(position).getGame_name())) {
                config_list_mainframeMode.remove(displayedConfigs.get(position).getGame_name());
                deleteState = SharedPreferencesUtil.putMap("Config_list", maps);
                onDeleteFinished(deleteState);
            } else {
                onDeleteFinished(true);
            }
        }  else if (config_index == 4) {
            // Machine configs are stored under the key from KeyMapConfig.buildMachineConfigKey(1),
            // holding one inner map per device address.
            HashMap<String, Object> vxMachineConfig = SharedPreferencesUtil.getMap(KeyMapConfig.buildMachineConfigKey(1));
            if(vxMachineConfig == null) {
                Logger.log("MyBroadFragment", "delete config vx_machine_config_all is null");
                onDeleteFinished(true);
                return;
            }
            // The inner map key is "vx_machine_config_1_" plus the device address, the same key
            // loadVxMachineConfigs reads with type 1.
            LinkedTreeMap<String, Object> config_list_mainframeMode = (LinkedTreeMap<String, Object>) vxMachineConfig.get("vx_machine_config_1_" + BluetoothBLeService.getDeviceAddress());
            if(config_list_mainframeMode == null){
                Logger.log("MyBroadFragment", "delete config config_list_mainframeMode is null");
                onDeleteFinished(true);
                return;
            }
            // Machine configs are keyed by console code, not by name, so the row's device decides
            // which entry is removed.
            if(config_list_mainframeMode.containsKey(keyMapType + "")){
                config_list_mainframeMode.remove(keyMapType + "");
                boolean bool = SharedPreferencesUtil.putMap(KeyMapConfig.buildMachineConfigKey(1), vxMachineConfig);
                Logger.log("MyBroadFragment", "delete config " + bool);
                onDeleteFinished(bool);
            } else {
                Logger.log("MyBroadFragment", "delete config config_list_mainframeMode.containsKey(game_name) " + config_list_mainframeMode.containsKey(displayedConfigs.get(position).getGame_name()));
                onDeleteFinished(true);
            }

        }

    }

    private void showDeleteDialog(final int position) {
        // Built once; the listeners below are replaced on each show so confirm deletes the row
        // given to this call.
        if (deleteDialog == null) {
            deleteDialog = new Dialog(getActivity());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dialogLayout = inflater.inflate(R.layout.dialog_delete_config, null);
            cancelDeleteButton = dialogLayout.findViewById(R.id.tv_cancle_delete);
            confirmDeleteButton = dialogLayout.findViewById(R.id.tv_delete);
            deleteDialog.setContentView(dialogLayout);
        }
        cancelDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }

            }
        });
        // The dialog is not closed here; onDeleteFinished closes it, except when deleteConfig
        // returns without reporting.
        confirmDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                deleteConfig(position);
            }
        });
        // Guarded so a second request while the dialog is open doesn't call show again.
        if (deleteDialog != null && !deleteDialog.isShowing()) {
            deleteDialog.show();
        }

    }

    /**
     * Closes the delete dialog in both outcomes; only on success it also closes the popup and
     * reloads the list before the success toast.
     */
    private void onDeleteFinished(boolean isSuccess) {

        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        if (isSuccess) {
            if (configPopup != null && configPopup.isShowing()) {
                configPopup.dismiss();
            }
            loadConfigs();
            ToastUtils.showToast(getActivity(), getString(R.string.Delete_succesfully), Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToast(getActivity(), getString(R.string.Delete_failed), Toast.LENGTH_SHORT);
        }
    }

    /**
     * 获取配置项的热键文字
     *
     * @param slot
     * @return
     */
    private String getHotkeyText(int slot) {
        // Slots 1 to 5 give the Hotkey label followed by "Fn+Alt+" and the slot, e.g. slot 3 gives
        // "Fn+Alt+3"; any other slot gives null.
        String hotkeyTxt = null;
        if (slot >= 1 && slot <= 5) {
            hotkeyTxt = getString(R.string.Hotkey) + "Fn+Alt+" + slot;
        }
        return hotkeyTxt;
    }

    private String getGameKey(int slot) {
        // Same range check: slot 3 gives "game#3", slots outside 1 to 5 give null.
        String code = null;
        if (slot >= 1 && slot <= 5) {
            code = "game#" + slot;
        }
        return code;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e("MyBroadFragment", "onResume be called");

        // Re-enables the list disabled by the item click, then reloads if needUpdate is set.
        configListView.setEnabled(true);
        refreshConfigs();

    }

    /**
     * Shows or hides the list together with its empty view.
     */
    private void setListVisible(boolean isVisible) {
        if (isVisible) {
            configListView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            configListView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        Logger.e("MyBroadFragment", "onDestroy be called");

        // Dismisses every dialog and the popup that were created, so none is left attached to a
        // finishing activity.
        if (addConfigDialog != null) {
            addConfigDialog.dismiss();
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
        }
        if (vxUpgradeDialog != null) {
            vxUpgradeDialog.dismiss();
        }
        if (renameDialog != null) {
            renameDialog.dismiss();
        }
        if (vxUpgradeDialog != null) {
            vxUpgradeDialog.dismiss();
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        if (shareProgressDialog != null) {
            shareProgressDialog.dismiss();
        }
        if (configPopup != null) {
            configPopup.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 加载配置到页面
     */
    private void loadConfigs() {

        // Both lists are cleared and the filter bar, VX hint and floating buttons are hidden; the
        // steps below show only what applies to the current device.
        displayedConfigs.clear();
        allConfigs.clear();
        mainframeSelectLayout.setVisibility(View.GONE);
        vxHintLayout.setVisibility(View.GONE);
        suspensionButtonsLayout.setVisibility(View.GONE);

        // The VX path builds allConfigs from preferences and then filters it by the checked
        // console tab.
        if (OTAUtils.getInstance().getDeviceName().contains("Gamesir-VX")) {
            // The order matters: old configs are merged into the new buckets before
            // loadVxConfigsOfType(2) reads them, and defaults come first in the list, then user
            // configs, then machine configs.
            if (Integer.parseInt(VersionComparer.removeDots(OTAUtils.getInstance().getVersion())) > 130) {
                //合并旧配置到新配置列表
                migrateOldConfigs(1);
                //默认配置
                addDefaultConfigs(2);
                //从本地读已添加的新配置
                loadVxConfigsOfType(2);

                //从本地读Vx手柄配置vx_machine_config
                loadVxMachineConfigs(1);

            } else {
                //显示新的默认配置到界面,缺省配置
                addDefaultConfigs(1);
                //设置Vx用户配置
                loadVxConfigsOfType(1);

            }

            //分组
            int checkedId = mainframeRadioGroup.getCheckedRadioButtonId();
            // With no tab checked the id matches no case, so the filter leaves the list empty.
            filterByDevice(checkedId);

        } else {
            //非vx手柄
            //默认配置
            KeyBoardMap.DataBean config = new KeyBoardMap.DataBean();
            // Any other device gets a single row with device "not_vx", which the adapter draws
            // with the plain layout; it is put straight into displayedConfigs without going
            // through the filter.
            config.setId("0");
            config.setDevice("not_vx");
            // 游戏名显示
            config.setJson_config(null);
            config.setGame_name(getString(R.string.My_configuration));
            displayedConfigs.add(config);
        }

        //显示分组筛选栏
        if (OTAUtils.getInstance().getDeviceName().contains("Gamesir-VX")) {
            mainframeSelectLayout.setVisibility(View.VISIBLE);
            // The floating add and backup buttons appear only on firmware above 130, the only path
            // that can store new configs.
            if (Integer.parseInt(VersionComparer.removeDots(OTAUtils.getInstance().getVersion())) > 130) {
                suspensionButtonsLayout.setVisibility(View.VISIBLE);
            }
        }

        // The redraw is posted to the UI thread; it also dismisses loadingDialog and asks
        // StartActivity to show its tabs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setListVisible(true);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                configAdapter.notifyDataSetChanged();
                ((StartActivity) getActivity()).showTabs();
            }
        });
    }

    /**
     * 读取Vx手柄本机配置
     */
    private void loadVxMachineConfigs(int type) {
        // Adds one row per console code from 1 to 4 that has a stored machine config for the
        // connected device address, with id "4" and the JSON as stored.
        String game_name = "";
        HashMap<String, Object> mapVxMachineConfig = SharedPreferencesUtil.getMap(KeyMapConfig.buildMachineConfigKey(type));
        HashMap<String, String> mapUsingConfigName = SharedPreferencesUtil.getMap("UsingConfigNameMap");
        if (mapVxMachineConfig != null) {
            // Inner key format: "vx_machine_config_" + type + "_" + device address; a missing
            // inner map means no rows.
            LinkedTreeMap<String, Object> config_list_mainframeMode = (LinkedTreeMap<String, Object>) mapVxMachineConfig.get("vx_machine_config_" + type + "_" + BluetoothBLeService.getDeviceAddress());
            for (int i = 1; i < 5; i++) {
                if (config_list_mainframeMode == null) {
                    break;
                }

                if (config_list_mainframeMode.containsKey(i + "")) {
                    String json1 = (String) config_list_mainframeMode.get(i + "");
                    KeyBoardMap.DataBean item = new KeyBoardMap.DataBean();
                    String deviceName = "PS3";
                    if (i == 1) {
                        deviceName = "Xbox One";
                    } else if (i == 2) {
                        deviceName = "PS4";
                    } else if (i == 3) {
                        deviceName = "Switch";
                    } else if (i == 4) {
                        deviceName = "PS3";
                    }

                    // The name comes from getConfigName with version type and index 1, so a name
                    // saved by saveUsingConfigName replaces the default "Default_configuration"
                    // text plus 1.
                    item.setId("4");
                    game_name = getConfigName(type, mapUsingConfigName, i, 1);
                    item.setGame_name(game_name);
                    item.setJson_config(json1);
                    item.setDevice(deviceName);
                    allConfigs.add(item);
                }
            }
        }
    }

    /**
     * 将已保存的旧配置合并到新的配置列表，只执行一次
     */
    private void migrateOldConfigs(int type) {
        // Copies configs saved under the old bucket keys into the "config_type_2" buckets once per
        // type; the "is_added_old_config" map records which types are done.
        HashMap<String, LinkedTreeMap> legacyConfigs = null;
        HashMap<String, Object> maps = SharedPreferencesUtil.getMap("is_added_old_config");
        if (maps != null) {
            // A stored true for this type skips the merge; a missing or false value runs it.
            if (maps.get(type + "") != null && (Boolean) maps.get(type + "")) {
                legacyConfigs = null;
            } else {
                legacyConfigs = collectOldConfigs(type, 2);
            }
        } else {
            maps = new HashMap<>();
            legacyConfigs = collectOldConfigs(type, 2);
        }
        if (legacyConfigs != null) {
            HashMap<String, Object> configMaps = SharedPreferencesUtil.getMap("Config_list");
            if (configMaps == null) {
                configMaps = new HashMap<>();
            }

            // Each new bucket from 1 to 4 is created if absent, then receives the converted old
            // entries of the same console.
            for (int i = 1; i < 5; i++) {
                String keyBase = configKeyOf(2, i);
                LinkedTreeMap<String, Object> config_list_mainframeMode = (LinkedTreeMap<String, Object>) configMaps.get(keyBase);
                if (config_list_mainframeMode == null) {
                    config_list_mainframeMode = new LinkedTreeMap<>();
                }

                LinkedTreeMap<String, Object> old = legacyConfigs.get(configKeyOf(type, i));
                if (old != null) {
                    // putAll lets an old config replace a new one that has the same name in that
                    // bucket.
                    config_list_mainframeMode.putAll(old);
                }
                configMaps.put(keyBase, config_list_mainframeMode);
            }

            // The done flag is stored only after "Config_list" was written, so a failed write
            // retries the merge on the next load.
            boolean result = SharedPreferencesUtil.putMap("Config_list", configMaps);
            if (result) {
                maps.put(type + "", true);
                SharedPreferencesUtil.put("is_added_old_config", maps);
            }
        }
    }

    /**
     * 收集旧版本配置
     *
     * @param type
     */
    private HashMap<String, LinkedTreeMap> collectOldConfigs(int type, int keyType) {
        // For type 1 with keyType 2 only: reads "Config_list" and rewrites each entry in the old
        // buckets "1" to "4" with KeyboardConfigUtils.convertContent; any other combination, or no
        // stored map, returns null.
        HashMap maps = null;
        if (type == 1 && keyType == 2) {
            maps = SharedPreferencesUtil.getMap("Config_list");
            if (maps != null) {
                LinkedTreeMap<String, Object> config_list_mainframeMode = null;

                for (int i = 1; i < 5; i++) {
                    config_list_mainframeMode = (LinkedTreeMap<String, Object>) maps.get(configKeyOf(type, i));
                    if (config_list_mainframeMode == null) {
                        continue;
                    }

                    Iterator<Map.Entry<String, Object>> iterator = config_list_mainframeMode.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> obj = iterator.next();
                        if (obj instanceof Map.Entry) {
                            String key = obj.getKey();
                            String json_config = (String) obj.getValue();

                            // Conversion gets the console code, the source type and the target key
                            // type of the entry.
                            String newJsonConfig = KeyboardConfigUtils.convertContent(json_config, i, type, keyType);
                            Logger.log("MyBroadFragment", "changeVXConfigJson configJson is " + newJsonConfig);

                            // Only values of keys already in the bucket are replaced; no key is
                            // added or removed.
                            config_list_mainframeMode.put(key, newJsonConfig);
                        }
                    }
                }
            }
        }
        return maps;
    }

    /**
     * 加载指定配置类型下的配置信息
     *
     * @param type      配置类型
     */
    private void loadVxConfigsOfType(int type) {
        // Turns every entry in the buckets for the given type into a row with id "2", the map key
        // as name and the console label chosen by bucket index.
        LinkedTreeMap<String, Object> config_list_mainframeMode = null;
        HashMap<String, Object> vtouchCfgMap = SharedPreferencesUtil.getMap("Config_list");
        for (int i = 1; i < 5; i++) {
            // "Config_list" is absent until a config is saved: then there is nothing to load.
            config_list_mainframeMode = vtouchCfgMap == null ? null : (LinkedTreeMap<String, Object>) vtouchCfgMap.get(configKeyOf(type, i));
            if (config_list_mainframeMode == null) {
                continue;
            }

            Iterator<Map.Entry<String, Object>> iterator = config_list_mainframeMode.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, Object> obj = iterator.next();
                if (obj instanceof Map.Entry) {
                    String key = obj.getKey();
                    String json_config = (String) obj.getValue();

                    // Bucket index 1 to 4 selects the console label; filterByDevice later matches
                    // these labels in lower case.
                    String deviceName = "PS3";
                    if (i == 1) {
                        deviceName = "Xbox One";
                    } else if (i == 2) {
                        deviceName = "PS4";
                    } else if (i == 3) {
                        deviceName = "Switch";
                    } else if (i == 4) {
                        deviceName = "PS3";
                    }
                    KeyBoardMap.DataBean item = new KeyBoardMap.DataBean();
                    // Id "2" marks a user config, which gets the more icon and can be renamed,
                    // deleted or shared.
                    item.setId("2");
                    item.setGame_name(key);
                    item.setJson_config(json_config);
                    item.setDevice(deviceName);
                    allConfigs.add(item);
                }
            }
        }
    }

    /**
     * Builds the bucket key inside "Config_list": type 1 gives the bare code ("3" for Switch),
     * type 2 gives "config_type_2" plus the code ("config_type_23"); any other type gives null.
     */
    private String configKeyOf(int type, int device) {
        String keyBase = null;
        if (type == 1) {
            keyBase = device + ""; // type 1,old

        } else if (type == 2) {
            keyBase = "config_type_2" + device; // type 2,new

        }
        return keyBase;
    }

    /**
     * Copies the rows of allConfigs whose lower-cased device label matches the checked tab; the
     * "all" tab copies everything in order.
     */
    public void filterByDevice(int checkedId) {
        List<KeyBoardMap.DataBean> filteredConfigs = new ArrayList<>();
        switch (checkedId) {

            case R.id.rb_mainframe_Xboxoone:
                for (KeyBoardMap.DataBean one : allConfigs) {
                    if (one.getDevice().toLowerCase().equals("xbox one")) {
                        filteredConfigs.add(one);
                    }
                }
                break;
            case R.id.rb_mainframe_ps4:
                for (KeyBoardMap.DataBean one : allConfigs) {
                    if (one.getDevice().toLowerCase().equals("ps4")) {
                        filteredConfigs.add(one);
                    }
                }
                break;
            case R.id.rb_mainframe_Siwitch:
                for (KeyBoardMap.DataBean one : allConfigs) {
                    if (one.getDevice().toLowerCase().equals("switch")) {
                        filteredConfigs.add(one);
                    }
                }
                break;
            case R.id.rb_mainframe_ps3:
                for (KeyBoardMap.DataBean one : allConfigs) {
                    if (one.getDevice().toLowerCase().equals("ps3")) {
                        filteredConfigs.add(one);
                    }
                }
                break;
            case R.id.rb_mainframe_all:
                filteredConfigs.addAll(allConfigs);
                break;

            // Unknown ids, including -1 when nothing is checked, produce an empty list.
            default:
                break;
        }
        // Swaps in a new list instead of changing the old one; callers must call
        // notifyDataSetChanged afterwards, as the tab listener and loadConfigs do.
        displayedConfigs = filteredConfigs;

    }

    /**
     * 加载 config_type_2 配置信息
     */
    private void loadType2Configs() {
        // Reads only the "config_type_2" buckets 1 to 4 and, unlike loadVxConfigsOfType, also
        // records config type 2 on each row.
        LinkedTreeMap<String, Object> config_list_mainframeMode = null;
        HashMap<String, Object> mapAllVtouchConfigs = SharedPreferencesUtil.getMap("Config_list");
        for (int i = 1; i < 5; i++) {
            config_list_mainframeMode = (LinkedTreeMap<String, Object>) mapAllVtouchConfigs.get("config_type_2" + i);
            if (config_list_mainframeMode == null) {
                continue;
            }

            Iterator<Map.Entry<String, Object>> iterator = config_list_mainframeMode.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, Object> obj = iterator.next();
                if (obj instanceof Map.Entry) {
                    String key = obj.getKey();
                    String json_config = (String) obj.getValue();

                    String deviceName = "PS3";
                    if (i == 1) {
                        deviceName = "Xbox One";
                    } else if (i == 2) {
                        deviceName = "PS4";
                    } else if (i == 3) {
                        deviceName = "Switch";
                    } else if (i == 4) {
                        deviceName = "PS3";
                    }
                    KeyBoardMap.DataBean item = new KeyBoardMap.DataBean();
                    item.setId("2");
                    item.setGame_name(key);
                    item.setJson_config(json_config);
                    item.setDevice(deviceName);
                    item.setConfig_type(2);
                    allConfigs.add(item);
                }
            }
        }
    }

    /**
     * Adds the built-in rows: version 1 adds one slot-1 row per console (PS4, Xbox One, Switch,
     * PS3); version 2 adds slots 1 to 5 for each, 20 rows in that console order.
     */
    private void addDefaultConfigs(int deviceVersion) {
        KeyBoardMap.DataBean config;
        KeyBoardMap.DataBean configXboxOne;
        KeyBoardMap.DataBean configSwitch;
        KeyBoardMap.DataBean configPs3;

        // Names saved by the user for default rows come from "UsingConfigNameMap"; a null map
        // means every row keeps its default name.
        HashMap<String, String> usingNameMap = SharedPreferencesUtil.getMap("UsingConfigNameMap");

        if (deviceVersion == 1) {
            //ps4
            config = createDataBean(deviceVersion, 2, usingNameMap, 1);
            allConfigs.add(config);
            //xboxONe
            configXboxOne = createDataBean(deviceVersion, 1, usingNameMap, 1);
            allConfigs.add(configXboxOne);
            //Switch
            configSwitch = createDataBean(deviceVersion, 3, usingNameMap, 1);
            allConfigs.add(configSwitch);
            //ps3
            configPs3 = createDataBean(deviceVersion, 4, usingNameMap, 1);
            allConfigs.add(configPs3);

        } else if (deviceVersion == 2) {
            //ps4
            for (int i = 1; i < 6; i++) {
                // Rows are grouped by console and ordered by slot within each group, which is the
                // order the "all" tab shows.
                config = createDataBean(deviceVersion, 2, usingNameMap, i);
                allConfigs.add(config);
            }
            //xboxONe
            for (int i = 1; i < 6; i++) {
                configXboxOne = createDataBean(deviceVersion, 1, usingNameMap, i);
                allConfigs.add(configXboxOne);
            }
            //Switch
            for (int i = 1; i < 6; i++) {
                configSwitch = createDataBean(deviceVersion, 3, usingNameMap, i);
                allConfigs.add(configSwitch);
            }
            //ps3
            for (int i = 1; i < 6; i++) {
                configPs3 = createDataBean(deviceVersion, 4, usingNameMap, i);
                allConfigs.add(configPs3);
            }

        }

    }

    /**
     * Default rows get id "0", which the adapter labels "Using" and shows without the more icon.
     */
    private KeyBoardMap.DataBean createDataBean(int deviceVersion, int device, HashMap<String, String> usingNameMap, int index) {
        KeyBoardMap.DataBean config = new KeyBoardMap.DataBean();
        config.setId("0");
        config.setGame_name(getConfigName(deviceVersion, usingNameMap, device, index));
        config.setDevice(getDeviceName(device));
        config.setSlot(index);
        return config;
    }

    /**
     * Uses the saved name when the using-name map has this row's key, otherwise the default name
     * for the index.
     */
    private String getConfigName(int version, HashMap<String, String> usingNameMap, int device, int index) {
        String usingKey = buildUsingKey(version, device, index, BluetoothBLeService.getDeviceAddress());
        return (usingNameMap != null && usingNameMap.containsKey(usingKey)) ? usingNameMap.get(usingKey) : defaultConfigName(device, index);
    }

    /**
     * Version 1 keys are the console code followed by the device address; version 2 keys are
     * "code-index-nodeId", e.g. "1-4-" plus the address for Xbox One slot 4; any other version
     * gives null.
     */
    private String buildUsingKey(int version, int device, int index, String nodeId) {
        return (version == 1) ? device + BluetoothBLeService.getDeviceAddress() : (version == 2) ? device + "-" + index + "-" + nodeId : null;
    }

    /**
     * The name depends only on the index: the Default_configuration string followed by the number,
     * e.g. index 2 appends "2".
     */
    private String defaultConfigName(int type, int index) {
        return getString(R.string.Default_configuration) + index;
    }

    /**
     * Short console labels for codes 1 to 4; any other code gives null.
     */
    private String getDeviceShortName(int deviceType) {
        String typeName = null;
        switch (deviceType) {
            case 1:
                typeName = "Xbox";
                break;
            case 2:
                typeName = "PS4";
                break;
            case 3:
                typeName = "SWITCH";
                break;
            case 4:
                typeName = "PS3";
                break;
            default:
                break;
        }
        return typeName;
    }

    /**
     * Full console labels used on default rows; "SWITCH" in capitals still matches the Switch tab
     * because filterByDevice lower-cases it.
     */
    private String getDeviceName(int deviceType) {
        String typeName = null;
        switch (deviceType) {
            case 1:
                typeName = "Xbox One";
                break;
            case 2:
                typeName = "PS4";
                break;
            case 3:
                typeName = "SWITCH";
                break;
            case 4:
                typeName = "PS3";
                break;

        }
        return typeName;
    }

    /**
     * Collects the Bluetooth GATT connection, scan-end, data-notify and G5 mode-change actions
     * into one filter, for use with a broadcast receiver.
     */
    private IntentFilter createBleFilter() {

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTING");
        intentFilter.addAction("ACTION_HAS_ADD_NOTIFI");
        intentFilter.addAction("ACTION_GATT_SCANEND");
        intentFilter.addAction("com.example.ti.ble.common.ACTION_DATA_NOTIFY");
        intentFilter.addAction("ACTION_G5MODEL_CHANGED");
        return intentFilter;
    }


    @Override
    public void onPause() {
        Logger.e("MyBroadFragment", "onPause be called");

        super.onPause();
    }

    /**
     * Asks the server for firmware info for the given version and device type; failures and
     * unparsable answers are only logged.
     */
    public void requestVersionCheck(String firmwareVersion, String mainframeType) {
        HttpApi.getInstance().fetchFirmwareInfo(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {

                // A null body means HttpApi.readBody produced no text, and nothing more is done.
                final String json = HttpApi.readBody(call, response, this);
                if (json == null) {
                    return;
                }
                Logger.log("infor", json);
                Gson gson = new Gson();
                GameSirersionsState mf;
                try {
                    mf = gson.fromJson(json, GameSirersionsState.class);

                    // Only the first data entry is read, and it is taken as the latest firmware
                    // version.
                    if (mf != null && mf.getData() != null && mf.getData().size() > 0) {
                        String version = mf.getData().get(0).getVer();

                        // A numeric version of 134 or more shows the VX upgrade hint on the UI
                        // thread, and only while the fragment is still attached; a version
                        // removeDots turns into non-digits ends in the NumberFormatException
                        // branch.
                        if (Integer.parseInt(VersionComparer.removeDots(version)) >= 134 && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showVxHint();
                                }
                            });
                        }
                        Logger.log("infor", version);
                    }
                } catch (JsonSyntaxException e) {
                    // Both parse errors are logged under "infor" with the same message and change
                    // no UI.
                    Logger.log("infor", "获取版本信息失败");

                } catch (NumberFormatException e) {
                    Logger.log("infor", "获取版本信息失败");

                }
            }
        }, firmwareVersion, "0", mainframeType, DeviceUtils.getVersionName(getActivity()));
    }

    /**
     * Holds the views of one VX row, stored as the row view's tag so getView can reuse them.
     */
    public class VxConfigHolder {
        public TextView gameName;
        public TextView mainframeName;
        public TextView slot;
        public ImageView moreIcon;
        public TextView gameCard;
        public TextView gameDeclare;

        public VxConfigHolder(View view) {
            gameName = (TextView) view.findViewById(R.id.tv_gameName);
            mainframeName = (TextView) view.findViewById(R.id.tv_mainframeName);
            slot = (TextView) view.findViewById(R.id.tv_slot);
            moreIcon = (ImageView) view.findViewById(R.id.iv_more);
            gameCard = (TextView) view.findViewById(R.id.tv_gameCard);
            gameDeclare = (TextView) view.findViewById(R.id.tv_gameDeclare);
        }
    }

    /**
     * Holds the single name view of a plain non-VX row.
     */
    private class KeyMapHolder {
        public TextView keyMapName;

        public KeyMapHolder(View view) {
            keyMapName = (TextView) view.findViewById(R.id.tv_keyboardMapName);
        }
    }

    /**
     * Draws displayedConfigs with two row layouts: "not_vx" rows get the plain layout, all others
     * the VX layout with console, hotkey and game card.
     */
    private class ConfigListAdapter extends BaseAdapter {

        final int TYPE_NOT_VX = 0;
        final int TYPE_VX = 1;

        @Override
        public int getCount() {
            // Reads the field on every call, so the list replaced by filterByDevice is picked up
            // at the next notifyDataSetChanged.
            return displayedConfigs.size();
        }

        @Override
        public Object getItem(int i) {
            return displayedConfigs.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * A null device counts as a VX row; only the exact label "not_vx" selects the plain
         * layout.
         */
        @Override
        public int getItemViewType(int position) {
            if (displayedConfigs.get(position).getDevice() != null
                    && displayedConfigs.get(position).getDevice().equals("not_vx")) {
                return TYPE_NOT_VX;
            } else {
                return TYPE_VX;
            }

        }

        @Override
        public View getView(final int postion, View view, ViewGroup viewGroup) {

            VxConfigHolder vxConfigHolder = null;
            KeyMapHolder keyMapHolder = null;
            // The row type is computed first so the recycled view can be checked against the
            // layout it needs.
            int type = getItemViewType(postion);
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                switch (type) {
                    case TYPE_NOT_VX:
                        view = inflater.inflate(R.layout.list_item_mykeyboardmap, null);
                        keyMapHolder = new KeyMapHolder(view);
                        view.setTag(keyMapHolder);
                        break;
                    case TYPE_VX:
                        view = inflater.inflate(R.layout.list_item_mykeyboardmap_vx, null);
                        vxConfigHolder = new VxConfigHolder(view);
                        view.setTag(vxConfigHolder);
                        break;
                }
            } else {
                // A recycled view may carry the other layout, so its tag is checked and the row is
                // inflated again when the holder type doesn't match.
                switch (type) {
                    case TYPE_NOT_VX:
                        if (view.getTag() instanceof KeyMapHolder) {
                            keyMapHolder = (KeyMapHolder) view.getTag();
                        } else {
                            view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_mykeyboardmap, null);
                            keyMapHolder = new KeyMapHolder(view);
                            view.setTag(keyMapHolder);
                        }
                        break;
                    case TYPE_VX:
                        if (view.getTag() instanceof VxConfigHolder) {
                            vxConfigHolder = (VxConfigHolder) view.getTag();
                        } else {
                            view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_mykeyboardmap_vx, null);
                            vxConfigHolder = new VxConfigHolder(view);
                            view.setTag(vxConfigHolder);
                        }
                        break;
                }

            }
            switch (type) {
                case TYPE_NOT_VX:
                    keyMapHolder.keyMapName.setText(displayedConfigs.get(postion).getGame_name());
                    break;
                case TYPE_VX:
                    // Hotkey text and game card code both come from the row's slot and are null
                    // for slots outside 1 to 5.
                    String device = displayedConfigs.get(postion).getDevice();
                    //加上Fn+Alt+,如 Fn+Alt+1
                    String hotkey = getHotkeyText(displayedConfigs.get(postion).getSlot());
                    // 获取game card code
                    String gameCardCode = getGameKey(displayedConfigs.get(postion).getSlot());

                    // A stored label "Xboxone" is shown as "Xbox One".
                    if (device.equals("Xboxone")) {
                        device = "Xbox One";
                    }
                    String game_name = displayedConfigs.get(postion).getGame_name();
                    vxConfigHolder.gameDeclare.setText(null);
                    // Id "0" rows show the "Using" note, id "4" rows show the Old_Firmware note in
                    // brackets, and all other rows clear the note because views are recycled.
                    if (displayedConfigs.get(postion).getId().equals("0")) {
                        game_name = displayedConfigs.get(postion).getGame_name();
                        vxConfigHolder.gameDeclare.setText(getString(R.string.Using));
                    } else if (displayedConfigs.get(postion).getId().equals("4")) {
                        game_name = displayedConfigs.get(postion).getGame_name();
                        vxConfigHolder.gameDeclare.setText("(" + getString(R.string.Old_Firmware) + ")");
                    }

                    // Only user configs (id 2) and machine configs (id 4) show the more icon that
                    // opens share, rename and delete.
                    if (displayedConfigs.get(postion).getId().equals("2") || displayedConfigs.get(postion).getId().equals("4")) {
                        //自定义配置，显示删除，分享
                        vxConfigHolder.moreIcon.setVisibility(View.VISIBLE);
                    } else {
                        vxConfigHolder.moreIcon.setVisibility(View.GONE);
                    }
                    // Set on every bind so the popup acts on this row's current position, not on
                    // the position the recycled view had before.
                    vxConfigHolder.moreIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            showConfigPopup(view, postion);
                        }
                    });

                    vxConfigHolder.gameName.setText(game_name);
                    vxConfigHolder.mainframeName.setText(device);

                    // Hotkey and game card are shown only on firmware above 130, where configs
                    // have slots; older firmware hides them.
                    if (Integer.parseInt(VersionComparer.removeDots(OTAUtils.getInstance().getVersion())) > 130) {
                        vxConfigHolder.slot.setVisibility(View.VISIBLE);
                        vxConfigHolder.gameCard.setVisibility(View.VISIBLE);
                        vxConfigHolder.slot.setText(hotkey);
                        vxConfigHolder.gameCard.setText(gameCardCode);
                    } else {
                        vxConfigHolder.slot.setVisibility(View.GONE);
                        vxConfigHolder.gameCard.setVisibility(View.GONE);
                    }

                    break;

            }

            return view;
        }
    }

    /**
     * The remaining lifecycle overrides only log the call and defer to the superclass.
     */
    @Override
    public void onStart() {
        Logger.e("MyBroadFragment", "onStart be called");
        super.onStart();
    }

    @Override
    public void onStop() {
        Logger.e("MyBroadFragment", "onStop be called");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Logger.e("MyBroadFragment", "onDestroyView be called");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.e("MyBroadFragment", "onDetach be called");

        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        Logger.e("MyBroadFragment", "onAttach be called");
        super.onAttach(context);
    }
}
