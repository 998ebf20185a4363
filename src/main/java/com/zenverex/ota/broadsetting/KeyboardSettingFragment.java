/*
 * Lets the user edit one key-mapping configuration page in an Android support fragment. It builds
 * a list whose header views hold the shortcut, mouse, ADS, dead-zone and delay controls, and whose
 * rows show the mapped single-key and composite-key entries. refreshView pulls the shared
 * ConfigBean from the hosting VXNewKeyboardSettingActivity into keyboard_config, updateConfigView
 * copies its fields into the controls, and saveConfig writes the controls back into that same
 * bean. Key presses reported by the activity through setKeyboardCode go to whichever target is
 * active: the entry dialog, the ADS key picker or the shortcut key picker. The dialog built by
 * showKeyDialog creates, edits or moves entries between the two lists and then rebuilds the
 * adapter rows, so onActivityCreated's setup must have run before any of these calls.
 */
package com.zenverex.ota.broadsetting;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.internal.LinkedTreeMap;
import com.zenverex.ota.R;
import com.zenverex.ota.VXNewKeyboardSettingActivity;
import com.zenverex.ota.Views.CanPitchOnTextView;
import com.zenverex.ota.Views.CustomListView;
import com.zenverex.ota.Views.CustomProgressView1;
import com.zenverex.ota.Views.CustomRelativeLayout;
import com.zenverex.ota.Views.CustomSpinner;
import com.zenverex.ota.Views.LazyFragmentPagerAdapter;
import com.zenverex.ota.adapter.KeyboardListAdapter;
import com.zenverex.ota.callback.RangeListener;
import com.zenverex.ota.entity.ConfigBean;
import com.zenverex.ota.entity.ContentBean;
import com.zenverex.ota.entity.VXNewkeyboardConfigContent;
import com.zenverex.ota.sdk.KeyMapConfig;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.util.DeviceUtils2;
import com.zenverex.ota.util.InputFilterUtils;
import com.zenverex.ota.util.KeyboardConfigUtils;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.TouchUtil;
import com.zenverex.ota.util.UrlOpener;
import com.zenverex.ota.util.VersionComparer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KeyboardSettingFragment extends Fragment implements View.OnClickListener, CanPitchOnTextView.OnStateChangeListener, LazyFragmentPagerAdapter.LazyFragment, RangeListener {

    /**
     * Log tag; the lifecycle callbacks append mIndex to it so messages from different pages can be
     * told apart.
     */
    private static final String TAG = "VXMainboardSettingFragment";
    /**
     * Static, so it switches the extra diagnostic logging for every instance at once; Logger calls
     * outside these checks always run.
     */
    private static boolean debugLogging = true;

    /**
     * The page index also forms the string key ("" + mIndex) under which this page's descriptions
     * live in mDescribeMap, so it must be set before putDescribe or submitDescribe run.
     */
    public int getPageIndex() {
        return mIndex;
    }

    public void setPageIndex(int pageIndex) {
        mIndex = pageIndex;
    }

    private int mIndex;
    private CustomListView mSettingList;
    private TextView mName;
    private FrameLayout mShortcutLayout;
    private TextView mShortcutHint;
    /**
     * Rows for KeyboardListAdapter, one map per shown entry with the keys g1, g2, b1, b2, des,
     * key_type and key_position; the adapter holds this same list, so it is cleared and refilled
     * in place rather than replaced.
     */
    private ArrayList<HashMap<String, String>> mShortcutData = new ArrayList<>();
    private RelativeLayout mKeyLayout;
    private RadioGroup mRadioGroup;
    private RadioButton mSingle;
    private RadioButton mDouble;
    private ImageView mOneKey;
    private ImageView mTwoKey1;
    private ImageView mTwoKey2;
    // 手柄按键图标
    private Map<String, Integer> mapIconKey;
    // 键盘按键图标
    private Map<String, Integer> mapKeyboardIcon;
    private CustomProgressView1 mSensitivity;
    private CustomProgressView1 mSmoothRate;
    private CustomProgressView1 mX;
    private CustomProgressView1 mY;
    private CustomProgressView1 mMouseSmoothRate;
    private CustomProgressView1 mMouseX;
    private CustomProgressView1 mMouseY;
    private CheckBox mInvert;

    private KeyboardListAdapter mAdapter;
    private CustomSpinner mGameShortSpinner1;

    private RelativeLayout rlGamepad1;
    private RelativeLayout rlGamepad2;
    private TextView mClear;
    private EditText mDescribe;
    private TextView mTvCancle;
    private TextView mTvConfirm;

    /**
     * Keyboard key codes captured in the dialog, null meaning no key yet; singleKeyNumber serves
     * the single tab and the two combination codes the composite tab, and setView and the clear
     * helpers reset them.
     */
    private String singleKeyNumber;
    private String combinationKeyNumber1;
    private String combinationKeyNumber2;

    /**
     * The dialog and its child views are created once in showKeyDialog and then reused;
     * mOneKeyView, mTwoKeyView and mKeyLimitsView are swapped in and out of mKeyLayout by
     * setCurrentKey.
     */
    private Dialog mKeyDialog;
    private View mDialogRootView;
    private View mOneKeyView;
    private View mTwoKeyView;
    private TextView mKeyLimitsView;

    private CustomSpinner mGameMouseSpinner1;
    private List<String> gameShortArray;

    private Map<String, String> mKeyTextMap;
    /**
     * Per-page description maps taken from the activity, keyed by the page index as a string; null
     * until refreshView has run with an attached activity.
     */
    private HashMap<String, LinkedTreeMap<String, String>> mDescribeMap;
    private CustomRelativeLayout dodge_prevent_content_rl;
    private CustomRelativeLayout rlMouseContent;
    private CanPitchOnTextView rlDodgePreventSettingShortcutKey;
    private TextView tvMouseReportRate;

    /**
     * Codes captured by the ADS and shortcut pickers since the picker was last armed;
     * onStateChanged clears them on arming, which is what lets the capture methods accept the next
     * press.
     */
    private String pressedConfigAdsKey;
    private String pressedConfigAdsKey2;
    /**
     * Parallel lists built by initList1: reportNames.get(i) is the label shown in both rate
     * spinners and reportValues.get(i) is the value stored for it in Mouse_AC and Ads_AC.
     */
    private ArrayList<Integer> reportValues;
    private ArrayList<String> reportNames;
    private String pressedConfigShutcutKey;
    private String pressedConfigShutcutKey2;
    private TextView tvMouseName;
    private View inflate;
    private View inflate1;
    private View mMouseControlLayout;
    private CustomProgressView1 lRockerDead1;
    private CustomProgressView1 lRockerDead2;
    private CanPitchOnTextView tvShortCutKey;
    private CheckBox cbLongPressChange;
    private View view1;
    private LinearLayout llMouseMoreSetting;
    private LinearLayout llAdsMoreSetting;
    private RelativeLayout rlMouseMoreSettingOpen;
    private RelativeLayout rlMouseMoreSettingClose;
    private RelativeLayout rlAdsMoreSettingOpen;
    private RelativeLayout rlAdsMoreSettingClose;
    private LinkedHashMap<Integer, String> mapRefreshRateOption;
    private CustomSpinner mGamecustomSpinner21;
    private RadioGroup rgsetting2;
    private RadioButton rbLockads;
    private FrameLayout flGamecustomSpinner21;
    private FrameLayout flGameMouseSpinner1;
    private CustomProgressView1 mSensitivity2;
    private LinearLayout mAddKey;
    private CustomProgressView1 delayEditText;
    private CustomProgressView1 delayEditTextNew;
    /**
     * True when onCreateView handed back an already inflated root, which tells onActivityCreated
     * to skip the one-time setup so views and listeners are not created and bound a second time.
     */
    private boolean lastOnCreate;
    /**
     * Root view kept for the fragment's whole life, so controls and their state survive when the
     * pager destroys and recreates this fragment's view.
     */
    private View mRootView;

    public KeyboardSettingFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.log(TAG, "onCreateView be Called");
        // Inflates only on the first call; later calls reuse the same root and record the reuse in
        // lastOnCreate.
        if (mRootView == null) {
            lastOnCreate = false;
            mRootView = inflater.inflate(R.layout.fragment_vxboardsettingfragment,container,false);
        }else {
            lastOnCreate = true;
        }
        // A view can have only one parent, so a reused root still attached to its old container is
        // detached first; adding it to the new container would otherwise throw
        // IllegalStateException.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent!=null){
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup runs only for a freshly inflated root, and its order matters: init needs
        // mapIconKey and mapRefreshRateOption already filled, and initView's spinners read
        // reportNames and gameShortArray, which init builds.
        if (!lastOnCreate) {
            mapIconKey = KeyMapConfig.getKeyIconMap(((VXNewKeyboardSettingActivity) getActivity()).getKeyboardType());
            // The keyboard icon map is always requested with type 23, whatever the activity's
            // keyboard type, which only drives the gamepad icon map above.
            mapKeyboardIcon = KeyMapConfig.getKeyIconMap(23);
            mapRefreshRateOption = KeyMapConfig.getRefreshRateOptions(getActivity());
            init();
            initView();
            Logger.log(TAG, "onActivityCreated be called");
        }
    }

    /**
     * initRes and initList1 split the icon and refresh-rate maps into index-aligned lists; the
     * macro slot names are fetched last but still before initSpinner reads them in initView.
     */
    private void init() {
        initRes();
        initList1();
        gameShortArray = KeyMapConfig.getMacroSlotNames(getContext());
    }

    /**
     * Entry point for a key press reported by the activity. The code is first mapped through
     * KeyMapConfig, then routed by priority: an open dialog takes it, otherwise an armed ADS
     * picker, otherwise an armed shortcut picker; with none active the press is ignored.
     */
    public void setKeyboardCode(String keyCode, String keyName) {
        String keycode = KeyMapConfig.mapKeyCode(OTAUtils.getInstance().getDeviceName(), ((VXNewKeyboardSettingActivity) getActivity()).getKeyboardModel(), keyCode);
        if (mKeyDialog != null && mKeyDialog.isShowing()) {
            // The mapped codes "24" to "27" are refused with the same toast in all three branches.
            // The occupancy check receives the raw keyCode, while the mapped keycode is what gets
            // stored.
            if (keycode.equals("24") || keycode.equals("25") || keycode.equals("26") || keycode.equals("27")) {
                ToastUtils.showToast(getContext(), getString(R.string.This_key_has_been_set_hint), Toast.LENGTH_SHORT);
            } else if (((VXNewKeyboardSettingActivity) getActivity()).isKeyOccupied(0, keyCode, false)) {
                ToastUtils.showToast(getActivity(), getString(R.string.occupied_hint), Toast.LENGTH_SHORT);
            } else {
                toPitchOnKey(keycode, keyName);
            }

        } else if (rlDodgePreventSettingShortcutKey.isChecked()) {
            if (keycode.equals("24") || keycode.equals("25") || keycode.equals("26") || keycode.equals("27")) {
                ToastUtils.showToast(getContext(), getString(R.string.This_key_has_been_set_hint), Toast.LENGTH_SHORT);
            } else if (((VXNewKeyboardSettingActivity) getActivity()).isKeyOccupied(0, keyCode, false)) {
                ToastUtils.showToast(getActivity(), getString(R.string.occupied_hint), Toast.LENGTH_SHORT);
            } else {
                setPressedConfigAdsKey(keycode, keyName);
            }
        } else if (tvShortCutKey.isChecked()) {
            if (keycode.equals("24") || keycode.equals("25") || keycode.equals("26") || keycode.equals("27")) {
                ToastUtils.showToast(getContext(), getString(R.string.This_key_has_been_set_hint), Toast.LENGTH_SHORT);
            } else if (((VXNewKeyboardSettingActivity) getActivity()).isKeyOccupied(0, keyCode, true)) {
                ToastUtils.showToast(getActivity(), getString(R.string.occupied_hint), Toast.LENGTH_SHORT);
            } else {
                setPressedConfigShutcutKey(keycode, keyName);
            }
        }
    }

    /**
     * Stores the picked key only when the config passes isValidConfig and nothing was captured
     * since the picker was armed (null, empty or "00"), so one arming accepts one press. The list
     * written is always [keycode, "00"]; the label is then shown and the picker unchecked to end
     * capture.
     */
    private void setPressedConfigShutcutKey(String keycode, String keyName) {
        if (debugLogging)
            Logger.log(TAG, "pressedConfigShutcutKey2 is null ? " + (pressedConfigShutcutKey2 == null) + " value is null?" + keycode);

        if (isKeyboardConfigNotBrunt() && (pressedConfigShutcutKey == null || pressedConfigShutcutKey.equals("") || pressedConfigShutcutKey.equals("00"))) {
            this.pressedConfigShutcutKey = keycode;
            ArrayList<String> config_shutcut_key = new ArrayList<>();
            config_shutcut_key.add(pressedConfigShutcutKey);
            config_shutcut_key.add("00");
            keyboard_config.setConfig_shutcut_key(config_shutcut_key);
            String s = getShortcutKeyName();
            tvShortCutKey.setText(s);
            tvShortCutKey.setChecked(false);
        }
    }

    /**
     * Label of the first shortcut code, looked up in the map returned by
     * KeyMapConfig.getKeyLabels; null when the config fails isValidConfig or the code has no
     * label.
     */
    private String getShortcutKeyName() {
        return isKeyboardConfigNotBrunt()
                ? (String) KeyMapConfig.getKeyLabels("Gamesir-VX", getActivity(), 0).get(keyboard_config.getConfig_shutcut_key().get(0))
                : null;
    }

    /**
     * Lets the activity update the mouse name and report-rate labels directly without a full
     * refreshView.
     */
    public void changeMouseInfo(String mouseName, String reportRate) {
        tvMouseName.setText(mouseName);
        tvMouseReportRate.setText(reportRate);
    }

    /**
     * Same one-press capture rule as setPressedConfigShutcutKey, but writes [keycode, "00"] to
     * ads_key and updates the ADS picker instead.
     */
    private void setPressedConfigAdsKey(String keycode, String keyName) {
        if (isKeyboardConfigNotBrunt() && (pressedConfigAdsKey == null || pressedConfigAdsKey.equals("") || pressedConfigAdsKey.equals("00"))) {
            this.pressedConfigAdsKey = keycode;
            ArrayList<String> ads_key = new ArrayList<>();
            ads_key.add(pressedConfigAdsKey);
            ads_key.add("00");
            keyboard_config.setAds_key(ads_key);
            String s = getAdsKeyName();
            rlDodgePreventSettingShortcutKey.setText(s);
            rlDodgePreventSettingShortcutKey.setChecked(false);
        }
    }

    /**
     * Passing true locks the delay slider and hides the add button with INVISIBLE, which keeps its
     * space in the header.
     */
    private void setMouseDelayClick(boolean delayClick) {
        mAddKey.setVisibility(delayClick ? View.INVISIBLE : View.VISIBLE);
        delayEditText.setDisabled(delayClick);
    }

    /**
     * Passing true disables both dead-zone sliders; the container receives the same flag through
     * setEnabled.
     */
    private void setControlClick(boolean controlClick) {
        mMouseControlLayout.setEnabled(controlClick);
        lRockerDead1.setDisabled(controlClick);
        lRockerDead2.setDisabled(controlClick);
    }

    /**
     * Passing true makes the ADS section read-only: its content layout intercepts all touches,
     * every control is disabled, the collapse button is hidden and the extra settings are forced
     * open so each value stays visible. Passing false re-shows the collapse button but leaves the
     * panel's open state alone.
     */
    private void setDodgePreventClick(boolean dodgePreventClick) {
        dodge_prevent_content_rl.setInterceptAll(dodgePreventClick);
        rlDodgePreventSettingShortcutKey.setDisabled(dodgePreventClick);
        delayEditTextNew.setDisabled(dodgePreventClick);
        mSensitivity.setDisabled(dodgePreventClick);
        mSmoothRate.setDisabled(dodgePreventClick);
        mX.setDisabled(dodgePreventClick);
        mY.setDisabled(dodgePreventClick);
        mGamecustomSpinner21.setDisabled(dodgePreventClick);
        rlAdsMoreSettingClose.setVisibility(dodgePreventClick ? View.GONE : View.VISIBLE);
        if (dodgePreventClick) {
            llAdsMoreSetting.setVisibility(View.VISIBLE);
            rlAdsMoreSettingOpen.setVisibility(View.GONE);
        }
    }

    /**
     * Mouse counterpart of setDodgePreventClick, with the same behaviour for true and false.
     */
    private void setMouseClick(boolean mouseClick) {
        rlMouseContent.setInterceptAll(mouseClick);
        mSensitivity2.setDisabled(mouseClick);
        mMouseSmoothRate.setDisabled(mouseClick);
        mMouseX.setDisabled(mouseClick);
        mMouseY.setDisabled(mouseClick);
        rlMouseMoreSettingClose.setVisibility(mouseClick ? View.GONE : View.VISIBLE);
        mGameMouseSpinner1.setDisabled(mouseClick);
        if (mouseClick) {
            llMouseMoreSetting.setVisibility(View.VISIBLE);
            rlMouseMoreSettingOpen.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the labels of two codes with "&": labels "A" and "B" give "A&B", a single found label
     * is returned alone, and the result is null when neither code has a label or keyboard_config
     * is null.
     */
    private String combinationKeyName(String key1, String key2) {
        String keycode = null;
        if (keyboard_config != null) {
            String keycode1 = (String) KeyMapConfig.getKeyLabels("Gamesir-VX", getActivity(), 0).get(key1);
            String keycode2 = (String) KeyMapConfig.getKeyLabels("Gamesir-VX", getActivity(), 0).get(key2);
            if (keycode1 != null || keycode2 != null) {
                StringBuilder builder = keycode1 != null ? new StringBuilder(keycode1) : null;
                if (keycode2 != null) {
                    if (builder == null) {
                        builder = new StringBuilder(keycode2);
                    } else {
                        builder.append("&").append(keycode2);
                    }
                }
                keycode = builder.toString();
            }
        }
        return keycode;
    }

    /**
     * Applies a key press to the dialog's current tab; keys without a keyboard icon are ignored.
     * On the single tab each press replaces the key, and the first press swaps the hint for the
     * one-key view. On the composite tab the first press fills slot one and shows the two-key
     * view, a different second press fills slot two, and later presses are ignored until a clear.
     */
    private void toPitchOnKey(String key, String value) {
        if (mRadioGroup.getCheckedRadioButtonId() == R.id.rb_normalKeyboard) {
            if (mapKeyboardIcon.containsKey(key)) {
                if (singleKeyNumber == null)
                    setCurrentKey(1);
                singleKeyNumber = key;
                mOneKey.setImageResource(mapKeyboardIcon.get(key));
            }
        } else if (mRadioGroup.getCheckedRadioButtonId() == R.id.rb_compositekeyboard) {

            if (mapKeyboardIcon.containsKey(key)) {
                if (combinationKeyNumber1 == null) {
                    setCurrentKey(1);
                    combinationKeyNumber1 = key;
                    mTwoKey1.setImageResource(mapKeyboardIcon.get(key));
                } else if (combinationKeyNumber2 == null) {
                    if (!combinationKeyNumber1.equals(key)) {
                        combinationKeyNumber2 = key;
                        mTwoKey2.setImageResource(mapKeyboardIcon.get(key));
                    }
                }
            }
        }
    }

    /**
     * Splits the gamepad icon map into two lists filled in the same loop, so keySValue.get(i) is
     * the code whose icon resource is keyValue.get(i). The dialog spinners display keyValue, and
     * confirm and setView convert between spinner index and code through keySValue.
     */
    private void initRes() {
        keySValue = new ArrayList<>();
        keyValue = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : mapIconKey.entrySet()) {
            keySValue.add(entry.getKey());
            keyValue.add(entry.getValue());
        }
    }

    /**
     * Only views of the root layout are looked up here; the header views with the mouse, ADS,
     * dead-zone and add controls are inflated by initList, which must run before bindClick and
     * disableEditText because both use the fields it sets.
     */
    private void initView() {
        final View view = getView();
        mSettingList = view.findViewById(R.id.lv_keyboard_setting);
        mName = view.findViewById(R.id.tv_setting_name);
        mShortcutLayout = view.findViewById(R.id.fl_setting_shortcut_key);
        mShortcutHint = view.findViewById(R.id.tv_setting_shortcut_key_hint);
        initSpinner();
        initList();
        mKeyTextMap = ((VXNewKeyboardSettingActivity) getActivity()).getKeyNames();
        bindClick();
        disableEditText();
    }

    /**
     * The same two picker views are handed to TouchUtil for each of the five views: the four
     * inflated headers and the root.
     */
    private void bindClick() {
        View view = getView();
        List<CanPitchOnTextView> clickList = new ArrayList<>();
        clickList.add(rlDodgePreventSettingShortcutKey);
        clickList.add(tvShortCutKey);
        TouchUtil.attachTouchListeners(inflate1, getActivity(), clickList);
        TouchUtil.attachTouchListeners(inflate, getActivity(), clickList);
        TouchUtil.attachTouchListeners(view1, getActivity(), clickList);
        TouchUtil.attachTouchListeners(mMouseControlLayout, getActivity(), clickList);
        TouchUtil.attachTouchListeners(view, getActivity(), clickList);
    }

    /**
     * Headers appear in the order added, above the adapter rows: name and shortcut, mouse, ADS,
     * dead zones, then the delay slider with the add button. They are all added before setAdapter,
     * which older Android versions require for header views.
     */
    private void initList() {
        LayoutInflater inflater = getLayoutInflater();
        initTitle(inflater);
        initName(inflater);
        initMouse(inflater);
        initDodgePrevent(inflater);
        initMouseControl(inflater);
        initAdd(inflater);
        mAdapter = new KeyboardListAdapter(mShortcutData, getActivity(), this);
        mSettingList.setAdapter(mAdapter);
    }

    /**
     * The delay slider goes up to 40 with scale 8 and a "ms" unit; its value is loaded from and
     * saved to gamepad_delay.
     */
    private void initAdd(LayoutInflater inflater) {
        inflate1 = (View) inflater.inflate(R.layout.layout_main_keyboard_setting_tittle, null);
        mAddKey = (LinearLayout) inflate1.findViewById(R.id.ll_add_btn_gamepad_map);
        mAddKey.setOnClickListener(this);
        delayEditText = (CustomProgressView1) inflate1.findViewById(R.id.et_gamepad_delay);
        delayEditText.setMax(40);
        delayEditText.setScale(8);
        delayEditText.setUnit("ms");
        mSettingList.addHeaderView(inflate1);
    }

    /**
     * Left and right dead-zone sliders, loaded from and saved to l_dead_rate and r_dead_rate.
     */
    private void initMouseControl(LayoutInflater inflater) {
        mMouseControlLayout = inflater.inflate(R.layout.layout_rocker_dead_zone_setting, null);
        lRockerDead1 = (CustomProgressView1) mMouseControlLayout.findViewById(R.id.et_left_rocker_sensitivity);
        lRockerDead2 = (CustomProgressView1) mMouseControlLayout.findViewById(R.id.et_right_rocker_sensitivity);
        mSettingList.addHeaderView(mMouseControlLayout);
    }

    /**
     * Builds the ADS header. Its key picker is a CanPitchOnTextView that reports arming to
     * onStateChanged, flGamecustomSpinner21 must be found before initSpinner2 adds the rate
     * spinner into it, sensitivity has a minimum of 1 and X and Y a maximum of 200.
     */
    private void initDodgePrevent(LayoutInflater inflater) {
        view1 = inflater.inflate(R.layout.layout_vx_ads_setting, null);
        dodge_prevent_content_rl = view1.findViewById(R.id.crl_ads_setting_content);
        rlAdsMoreSettingClose = (RelativeLayout) view1.findViewById(R.id.rl_ads_more_setting_close);
        rlAdsMoreSettingClose.setOnClickListener(this);
        view1.findViewById(R.id.tv_setting_ads_ratio_x_y).setOnClickListener(this);
        rlDodgePreventSettingShortcutKey = (CanPitchOnTextView) view1.findViewById(R.id.tv_ads_shortcut_key);
        rlDodgePreventSettingShortcutKey.setOnClickListener(this);
        rlDodgePreventSettingShortcutKey.setNormalBackground(R.drawable.spinner_gamepad_shape);
        rlDodgePreventSettingShortcutKey.setSelectedBackground(R.drawable.tv_checked_shape);
        rlDodgePreventSettingShortcutKey.setUnselectedHint(getString(R.string.Setting_ADS_button));
        rlDodgePreventSettingShortcutKey.setSelectedHint(getString(R.string.Press_any_VX_button));
        rlDodgePreventSettingShortcutKey.setOnStateChangeListener(this);
        rgsetting2 = view1.findViewById(R.id.rg_switch_ads_btn);
        rbLockads = view1.findViewById(R.id.rb_lock_ads);
        mSensitivity = (CustomProgressView1) view1.findViewById(R.id.et_ads_sensitivity);
        mSensitivity.setMin(1);
        delayEditTextNew = (CustomProgressView1) view1.findViewById(R.id.et_ads_delay_time);
        rlAdsMoreSettingOpen = (RelativeLayout) view1.findViewById(R.id.rl_ads_more_setting_open);

        rlAdsMoreSettingOpen.setOnClickListener(this);
        flGamecustomSpinner21 = view1.findViewById(R.id.fl_ads_frames_adaptation);
        initSpinner2();
        mSmoothRate = (CustomProgressView1) view1.findViewById(R.id.et_ads_smooth_rate);
        mX = (CustomProgressView1) view1.findViewById(R.id.et_ads_x);
        mY = (CustomProgressView1) view1.findViewById(R.id.et_ads_y);
        mX.setMax(200);
        mY.setMax(200);
        llAdsMoreSetting = (LinearLayout) view1.findViewById(R.id.ll_ads_more_setting);
        mSettingList.addHeaderView(view1);
        view1.findViewById(R.id.iv_ads_setting_question).setOnClickListener(this);
    }

    /**
     * Mouse header, built like the ADS one, plus the name and report-rate labels and the invert
     * checkbox saved as the fifth Mouse_AC element.
     */
    private void initMouse(LayoutInflater inflater) {
        inflate = inflater.inflate(R.layout.layout_vx_mouse_setting, null);
        rlMouseContent = inflate.findViewById(R.id.crl_mouse_setting_content);
        inflate.findViewById(R.id.tv_setting_mouse_ratio_x_y).setOnClickListener(this);
        rlMouseMoreSettingClose = (RelativeLayout) inflate.findViewById(R.id.rl_mouse_more_setting_close);
        rlMouseMoreSettingClose.setOnClickListener(this);
        tvMouseName = (TextView) inflate.findViewById(R.id.tv_mouse_name);
        tvMouseReportRate = (TextView) inflate.findViewById(R.id.tv_mouse_reportRate);
        mSensitivity2 = (CustomProgressView1) inflate.findViewById(R.id.et_mouse_sensitivity);
        mSensitivity2.setMin(1);
        llMouseMoreSetting = (LinearLayout) inflate.findViewById(R.id.ll_mouse_more_setting);
        rlMouseMoreSettingOpen = (RelativeLayout) inflate.findViewById(R.id.rl_mouse_more_setting_open);
        rlMouseMoreSettingOpen.setOnClickListener(this);
        flGameMouseSpinner1 = inflate.findViewById(R.id.fl_mouse_frames_adaptation);
        initSpinner3();
        mMouseSmoothRate = (CustomProgressView1) inflate.findViewById(R.id.et_mouse_smooth_rate);
        mMouseX = (CustomProgressView1) inflate.findViewById(R.id.et_mouse_x);
        mMouseY = (CustomProgressView1) inflate.findViewById(R.id.et_mouse_y);
        mMouseX.setMax(200);
        mMouseY.setMax(200);
        mInvert = (CheckBox) inflate.findViewById(R.id.cb_inversion);
        mSettingList.addHeaderView(inflate);
    }

    /**
     * Rate spinner for the ADS section, first showing reportNames.get(0), so an empty refresh-rate
     * map would make that call throw. Every selection is accepted and clearing does nothing; the
     * chosen label is read only in saveConfig.
     */
    private void initSpinner2() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mGamecustomSpinner21 = new CustomSpinner(getActivity(), reportNames.get(0), reportNames);
        mGamecustomSpinner21.setSelectionListener(new CustomSpinner.SelectionListener() {
            @Override
            public boolean onSelect(int index) {
                return true;
            }

            @Override
            public void onClear() {

            }
        });
        flGamecustomSpinner21.addView(mGamecustomSpinner21,lp);
    }

    /**
     * Mouse rate spinner, built exactly like the ADS one in initSpinner2.
     */
    private void initSpinner3() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mGameMouseSpinner1 = new CustomSpinner(getActivity(), reportNames.get(0), reportNames);
        mGameMouseSpinner1.setSelectionListener(new CustomSpinner.SelectionListener() {
            @Override
            public boolean onSelect(int index) {
                return true;
            }

            @Override
            public void onClear() {

            }
        });
        flGameMouseSpinner1.addView(mGameMouseSpinner1,lp);
    }

    private void initTitle(LayoutInflater inflater) {
    }

    /**
     * Name header; the long-press checkbox is hidden, yet it is still loaded from
     * config_shutcut_mode and written back by saveConfig.
     */
    private void initName(LayoutInflater inflater) {
        View inflate = inflater.inflate(R.layout.layout_vx_setting_name, null);
        initShortCutKey(inflate);
        cbLongPressChange = inflate.findViewById(R.id.cb_long_press_switch);
        cbLongPressChange.setVisibility(View.GONE);
        mSettingList.addHeaderView(inflate);
    }

    /**
     * Shortcut picker set up like the ADS picker, with the same backgrounds and hint texts; this
     * fragment is both its click and its state listener.
     */
    private void initShortCutKey(View inflate) {
        tvShortCutKey = (CanPitchOnTextView) inflate.findViewById(R.id.tv_setting_shortcut_key);
        tvShortCutKey.setNormalBackground(R.drawable.spinner_gamepad_shape);
        tvShortCutKey.setSelectedBackground(R.drawable.tv_checked_shape);
        tvShortCutKey.setUnselectedHint(getString(R.string.Setting_ADS_button));
        tvShortCutKey.setSelectedHint(getString(R.string.Press_any_VX_button));
        tvShortCutKey.setOnClickListener(this);
        tvShortCutKey.setOnStateChangeListener(this);
    }

    /**
     * Macro slot spinner whose placeholder is R.string.Not_assign. The chosen index goes straight
     * to the activity, clearing sends index 0, and any index above 0 hides the shortcut hint.
     */
    private void initSpinner() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mGameShortSpinner1 = new CustomSpinner(getActivity(), getString(R.string.Not_assign), gameShortArray);
        mGameShortSpinner1.setSelectionListener(new CustomSpinner.SelectionListener() {
            @Override
            public boolean onSelect(int index) {
                ((VXNewKeyboardSettingActivity) getActivity()).setShortcutSlot(index);
                if (index > 0) {
                    mShortcutHint.setVisibility(View.GONE);
                }
                return true;
            }

            @Override
            public void onClear() {
                ((VXNewKeyboardSettingActivity) getActivity()).setShortcutSlot(0);
            }
        });
        mShortcutLayout.addView(mGameShortSpinner1,lp);
    }

    /**
     * Reloads this page from the activity; nothing happens while detached. The description maps
     * and the two picker views are handed over first, then keyboard_config becomes the activity's
     * config1 and the controls are refilled. When the activity has no config, the previous
     * keyboard_config stays and the views are left as they were.
     */
    public void refreshView() {
        if (debugLogging) {
            Logger.log(TAG, "updateView start");
            Logger.log(TAG, "getActivity is null ? " + (getActivity() == null));
            Logger.log(TAG, "updateView ");
        }
        if (getActivity() != null) {
            mDescribeMap = ((VXNewKeyboardSettingActivity) getActivity()).getDescMaps();
            VXNewkeyboardConfigContent keyboardConfig = VXNewKeyboardSettingActivity.getConfigContent();
            List<CanPitchOnTextView> viewList = new ArrayList<>();
            viewList.add(rlDodgePreventSettingShortcutKey);
            viewList.add(tvShortCutKey);
            ((VXNewKeyboardSettingActivity) getActivity()).setShortcutViews(viewList);
            // The activity decides whether the shortcut hint is shown after loading.
            boolean canBeFullKey = ((VXNewKeyboardSettingActivity) getActivity()).canBeFullKey();
            if (debugLogging)
                Logger.log(TAG, "updateView " + canBeFullKey);

            if (keyboardConfig != null) {
                this.keyboard_config = keyboardConfig.getConfig1();

                updateConfigView();

                if (canBeFullKey) {
                    mShortcutHint.setVisibility(View.VISIBLE);
                } else {
                    mShortcutHint.setVisibility(View.GONE);
                }
            }
        }
        Logger.log(TAG, "updateView end");
    }

    /**
     * Scrolls the root to the top before showing the hint so it is in view; the cast requires
     * getView to return a ScrollView, otherwise it throws ClassCastException.
     */
    public void showHint(boolean canFull) {
        if (canFull) {
            ((ScrollView) getView()).fullScroll(ScrollView.FOCUS_UP);
            mShortcutHint.setVisibility(View.VISIBLE);
        } else {
            mShortcutHint.setVisibility(View.GONE);
        }
    }

    /**
     * When the activity's mode is 1, 5 or 6 the page becomes read-only: every more-settings panel
     * is expanded with its toggles hidden, the add button is removed and each section is locked.
     * In any other mode nothing changes, so the layouts' own defaults apply.
     */
    private void disableEditText() {
        int configState = ((VXNewKeyboardSettingActivity) getActivity()).getMode();
        if (configState == 1 || configState == 6 || configState == 5) {
            mSettingList.setClickable(false);
            rlMouseMoreSettingOpen.setVisibility(View.GONE);
            llMouseMoreSetting.setVisibility(View.VISIBLE);
            rlMouseMoreSettingClose.setVisibility(View.GONE);
            rlAdsMoreSettingOpen.setVisibility(View.GONE);
            llAdsMoreSetting.setVisibility(View.VISIBLE);
            rlAdsMoreSettingClose.setVisibility(View.GONE);
            mAddKey.setVisibility(View.GONE);
            tvShortCutKey.setDisabled(true);
            setMouseDelayClick(true);
            setMouseClick(true);
            setDodgePreventClick(true);
            setControlClick(true);
            cbLongPressChange.setClickable(false);
        }
    }

    /**
     * The lifecycle overrides only add debug logging around the default behaviour.
     */
    @Override
    public void onResume() {
        if (debugLogging)
            Logger.log(TAG + mIndex, "onResume be called");
        super.onResume();
    }

    @Override
    public void onPause() {
        if (debugLogging)
            Logger.log(TAG + mIndex, "onPause be called");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (debugLogging)
            Logger.log(TAG + mIndex, "onDestroy be called");
        super.onDestroy();
    }

    /**
     * The bean being edited, set by refreshView; the dialog, onSizeChanged, the capture methods
     * and saveConfig all change this object directly.
     */
    private ConfigBean keyboard_config;

    /**
     * Copies every field of keyboard_config into the controls and then rebuilds the entry rows.
     * The config's own name is read into a local, but the displayed name comes from the activity.
     */
    private void updateConfigView() {
        if (debugLogging)
            Logger.log(TAG, "keyboard_config is null? " + (keyboard_config == null));
        if (keyboard_config != null) {
            if (debugLogging)
                Logger.log(TAG, "keyboard_config.getMouse_sensitivity() is " + keyboard_config.getMouse_sensitivity());
            //名字
            String name = keyboard_config.getConfig_name();
            mName.setText(((VXNewKeyboardSettingActivity) getActivity()).getConfigName());
            //功能键内容
            String shortCutKey = getShortcutKeyName();
            tvShortCutKey.setText(shortCutKey);
            //延迟，圆行进度条调
            delayEditText.setProgress(keyboard_config.getGamepad_delay());

            //功能键
            mGameShortSpinner1.setSelection(((VXNewKeyboardSettingActivity) getActivity()).getShortcutSlot());

            //长按开关按键模式
            cbLongPressChange.setChecked(keyboard_config.getConfig_shutcut_mode() == 0 ? false : true);

            tvMouseName.setText(((VXNewKeyboardSettingActivity) getActivity()).getMouseName());
            tvMouseReportRate.setText(((VXNewKeyboardSettingActivity) getActivity()).getMouseReportRate());
            //鼠标灵敏度
            int sensitivity = Integer.parseInt(keyboard_config.getMouse_sensitivity(), 16);
            mSensitivity2.setProgress(sensitivity);

            // Mouse_AC holds [rate value, smooth rate, X, Y, invert flag]. The rate value becomes
            // a spinner label through mapRefreshRateOption, saveConfig maps the label back through
            // reportNames and reportValues, and any nonzero flag checks the invert box.
            mGameMouseSpinner1.selectValue(mapRefreshRateOption.get(keyboard_config.getMouse_AC().get(0)));
            mMouseSmoothRate.setProgress((Integer) keyboard_config.getMouse_AC().get(1));
            mMouseX.setProgress((Integer) keyboard_config.getMouse_AC().get(2));
            mMouseY.setProgress((Integer) keyboard_config.getMouse_AC().get(3));
            mInvert.setChecked(((Integer) keyboard_config.getMouse_AC().get(4)).intValue() != 0);

            String adsKey = getAdsKeyName();
            rlDodgePreventSettingShortcutKey.setText(adsKey);
            // The version string from OTAUtils, after VersionComparer.removeDots, is parsed as an
            // integer and compared with 134. Above it three modes exist: 1 is hold, 2 lock, any
            // other value switch. Otherwise the lock button is hidden, 0 means switch and any
            // other value hold.
            if (Integer.parseInt(VersionComparer.removeDots(OTAUtils.getInstance().getVersion())) > 134) {
                rbLockads.setVisibility(View.VISIBLE);
                if (keyboard_config.getAds_shutcut_mode() == 1) {
                    rgsetting2.check(R.id.rb_hold_to_ads);
                } else if (keyboard_config.getAds_shutcut_mode() == 2) {
                    rgsetting2.check(R.id.rb_lock_ads);
                } else {
                    rgsetting2.check(R.id.rb_switch_ads);
                }
            } else {
                rbLockads.setVisibility(View.GONE);
                if (keyboard_config.getAds_shutcut_mode() == 0) {
                    rgsetting2.check(R.id.rb_switch_ads);
                } else {
                    rgsetting2.check(R.id.rb_hold_to_ads);
                }
            }
            // Ads_parameters is [sensitivity, delay] and Ads_AC is [refresh-rate key, smooth rate,
            // X, Y]. saveConfig writes both back in this same order.
            mSensitivity.setProgress((Integer) keyboard_config.getAds_parameters().get(0));

            //延迟
            delayEditTextNew.setProgress((Integer) keyboard_config.getAds_parameters().get(1));

            mGamecustomSpinner21.selectValue(mapRefreshRateOption.get(keyboard_config.getAds_AC().get(0)));
            mSmoothRate.setProgress((Integer) keyboard_config.getAds_AC().get(1));
            mX.setProgress((Integer) keyboard_config.getAds_AC().get(2));
            mY.setProgress((Integer) keyboard_config.getAds_AC().get(3));

            //左右摇杆死区
            lRockerDead1.setProgress(keyboard_config.getL_dead_rate());
            lRockerDead2.setProgress(keyboard_config.getR_dead_rate());
            // Rows are rebuilt last and the adapter notified, so the list matches the freshly
            // loaded single and composite lists.
            rebuildMapShortCutData();

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Label of the first ads_key code; unlike getShortcutKeyName this only requires a non-null
     * config, not one that passes isValidConfig.
     */
    private String getAdsKeyName() {
        return keyboard_config != null
                ? (String) KeyMapConfig.getKeyLabels("Gamesir-VX", getActivity(), 0).get(keyboard_config.getAds_key().get(0))
                : null;
    }

    /**
     * Rebuilds the adapter rows from scratch, single entries first and composite ones after;
     * callers must still call notifyDataSetChanged.
     */
    private void rebuildMapShortCutData() {
        if (keyboard_config != null) {
            mShortcutData.clear();
            Logger.log(TAG, "set singleness action_keyboardName start");
            addShortCutData(0);
            Logger.log(TAG, "set singleness action_keyboardName end");
            Logger.log(TAG, "set group action_keyboardName start");
            addShortCutData(1);
            Logger.log(TAG, "set group action_keyboardName end");
        }
    }

    /**
     * Turns one list into adapter rows. Gamepad codes G1 and G2 are resolved through mapIconKey
     * and keyboard codes B1 and B2 through mapKeyboardIcon, each becoming its icon resource id as
     * text, or null when unknown. key_type is 0 for the single list and 1 for any other argument;
     * a null or empty list adds nothing.
     */
    private void addShortCutData(int key_type) {
        List<ContentBean> config = null;
        int key_position = 0;
        if (key_type == 0) {
            config = keyboard_config.getSingle_key();
        } else {
            key_type = 1;
            config = keyboard_config.getComposite_key();
        }
        if (config == null || config.size() == 0)
            return;
        for (ContentBean bean : config) {
            // Entries whose four codes are all "00" are treated as empty and skipped, but an entry
            // with any null code is kept. key_position counts every entry, so it stays the real list index.
            if (!(bean.getB1() != null && bean.getB2() != null && bean.getG1() != null && bean.getG2() != null && bean.getB1().equals("00")
                    && bean.getB2().equals("00") && bean.getG1().equals("00") && bean.getG2().equals("00"))) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                String g1 = null;
                Integer g1m = null;
                if (bean.getG1() == null || (g1m = mapIconKey.get(bean.getG1())) == null) {
                    g1 = null;
                } else {
                    g1 = g1m.toString();
                }
                String g2 = null;
                Integer g2m = null;
                if (bean.getG2() == null || (g2m = mapIconKey.get(bean.getG2())) == null) {
                    g2 = null;
                } else {
                    g2 = g2m.toString();
                }
                String b1 = null;
                Integer b1m = null;
                if (bean.getB1() == null || (b1m = mapKeyboardIcon.get(bean.getB1())) == null) {
                    b1 = null;
                } else {
                    b1 = b1m.toString();
                }
                String b2 = null;
                Integer b2m = null;
                if (bean.getB2() == null || (b2m = mapKeyboardIcon.get(bean.getB2())) == null) {
                    b2 = null;
                } else {
                    b2 = b2m.toString();
                }
                String des = bean.getDes();
                hashMap.put("g1", g1);
                hashMap.put("g2", g2);
                hashMap.put("b1", b1);
                hashMap.put("b2", b2);
                hashMap.put("des", des);
                hashMap.put("key_type", "" + key_type);
                hashMap.put("key_position", "" + key_position);
                mShortcutData.add(hashMap);
            }
            key_position++;
        }
    }

    /**
     * Every click listener this fragment sets lands here, dispatched by view id; ids without a
     * case do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The help icon opens one of three pages through UrlOpener, chosen by the app
            // language: a code ending in "zh", one ending in "ja", or a default page for every
            // other language.
            case R.id.iv_ads_setting_question:
                String appLanguage = DeviceUtils2.getAppLanguage(getActivity());
                if (appLanguage.endsWith("zh")) {
                    UrlOpener.openUrl(getActivity(),"http://www.vendor.example/url/gcrux");
                }else if (appLanguage.endsWith("ja")) {
                    UrlOpener.openUrl(getActivity(),"http://www.vendor.example/url/vx-aimswitch-jp");
                }else {
                    UrlOpener.openUrl(getActivity(),"http://www.vendor.example/url/vx-button-customization");
                }
                break;
            // The collapse and expand bars of both panels swap which of the open bar and the
            // settings panel is visible.
            case R.id.rl_mouse_more_setting_close:
                rlMouseMoreSettingOpen.setVisibility(View.VISIBLE);
                llMouseMoreSetting.setVisibility(View.GONE);
                break;
            case R.id.rl_mouse_more_setting_open:
                rlMouseMoreSettingOpen.setVisibility(View.GONE);
                llMouseMoreSetting.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_ads_more_setting_close:
                rlAdsMoreSettingOpen.setVisibility(View.VISIBLE);
                llAdsMoreSetting.setVisibility(View.GONE);
                break;
            case R.id.rl_ads_more_setting_open:
                rlAdsMoreSettingOpen.setVisibility(View.GONE);
                llAdsMoreSetting.setVisibility(View.VISIBLE);
                break;
            // The two key pickers exclude each other: arming one first disarms the other, so
            // setKeyboardCode never sees both armed. Clicking an armed picker disarms it.
            case R.id.tv_setting_shortcut_key:
                if (rlDodgePreventSettingShortcutKey.isChecked()) {
                    rlDodgePreventSettingShortcutKey.setChecked(false);
                }
                tvShortCutKey.setChecked(!tvShortCutKey.isChecked());
                break;
            case R.id.tv_ads_shortcut_key:
                if (tvShortCutKey.isChecked()) {
                    tvShortCutKey.setChecked(false);
                }
                rlDodgePreventSettingShortcutKey.setChecked(!rlDodgePreventSettingShortcutKey.isChecked());
                break;
            // Adding is refused here only when both lists are full, 30 single and 10 composite
            // entries; with just one list full the dialog opens and the confirm step rejects that
            // list. Nothing happens without a config.
            case R.id.ll_add_btn_gamepad_map:
                if (keyboard_config != null) {
                    if ((keyboard_config.getSingle_key() != null && keyboard_config.getComposite_key() != null) && (keyboard_config.getSingle_key().size() >= 30 && keyboard_config.getComposite_key().size() >= 10)) {
                        ToastUtils.showToast(getActivity(),getString(R.string.Set_maximum_40),0);
                    } else {
                        showKeyDialog(false,-1,-1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adapter callback for deleting a row: key_type picks the list, and realposition is the row's
     * key_position, an index into the full list including skipped empty entries.
     */
    @Override
    public void onSizeChanged(int key_type, int realposition) {
        if (key_type == 0) {
            keyboard_config.getSingle_key().remove(realposition);
        } else {
            keyboard_config.getComposite_key().remove(realposition);
        }
        rebuildMapShortCutData();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter callback for editing a row: opens the dialog in reset mode, preloaded with that
     * entry.
     */
    @Override
    public void onPageRangeSelected(int keyType, int position) {
        showKeyDialog(true,keyType,position);
    }

    @Override
    public void onPageSelected2(int position) {

    }

    @Override
    public void onCountChanged(int count) {

    }

    /**
     * Writes every control back into keyboard_config, mirroring updateConfigView, and does nothing
     * when the config fails isValidConfig. The entry lists need no copying because the dialog and
     * onSizeChanged edit them in place. Each rate spinner must show a label found in reportNames;
     * otherwise indexOf gives -1 and reportValues.get throws.
     */
    public void saveConfig() {
        if (isKeyboardConfigNotBrunt()) {
            if (debugLogging)
                Logger.log(TAG, "saveData");
            keyboard_config.setEnabled(1);
            keyboard_config.setConfig_shutcut_mode(cbLongPressChange.isChecked() ? 1 : 0);
            int onTouch = delayEditText.getProgress();
            keyboard_config.setGamepad_delay(onTouch);
            String progress = String.format("%02x", mSensitivity2.getProgress());

            keyboard_config.setMouse_sensitivity(progress);
            ArrayList config = new ArrayList<>();
            config.add(reportValues.get(reportNames.indexOf(mGameMouseSpinner1.getText())));
            config.add(mMouseSmoothRate.getProgress());
            config.add(mMouseX.getProgress());
            config.add(mMouseY.getProgress());
            config.add(mInvert.isChecked() ? 1 : 0);
            keyboard_config.setMouse_AC(config);

            // Hold maps to 1, lock to 2 and anything else to 0, matching how updateConfigView
            // reads the mode back.
            int ads_shutcut_mode = (rgsetting2.getCheckedRadioButtonId() == R.id.rb_hold_to_ads) ? 1 : (rgsetting2.getCheckedRadioButtonId() == R.id.rb_lock_ads) ? 2 : 0;
            keyboard_config.setAds_shutcut_mode(ads_shutcut_mode);
            ArrayList<Integer> config2 = new ArrayList<>();
            config2.add(mSensitivity.getProgress());
            config2.add(delayEditTextNew.getProgress());
            keyboard_config.setAds_parameters(config2);

            ArrayList config3 = new ArrayList<>();
            config3.add(reportValues.get(reportNames.indexOf(mGamecustomSpinner21.getText())));
            config3.add(mSmoothRate.getProgress());
            config3.add(mX.getProgress());
            config3.add(mY.getProgress());
            keyboard_config.setAds_AC(config3);

            keyboard_config.setL_dead_rate(lRockerDead1.getProgress());
            keyboard_config.setR_dead_rate(lRockerDead2.getProgress());
        }
    }

    /**
     * Validity check shared by the capture methods, getShortcutKeyName and saveConfig; the rule
     * itself lives in KeyboardConfigUtils.isValidConfig.
     */
    private boolean isKeyboardConfigNotBrunt() {
        return KeyboardConfigUtils.isValidConfig(keyboard_config);
    }

    /**
     * mapRefreshRateOption is a LinkedHashMap, so both lists follow its insertion order and stay
     * index-aligned; this must run before initSpinner2 and initSpinner3 read reportNames.
     */
    public void initList1() {
        reportValues = new ArrayList<>();
        reportNames = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : mapRefreshRateOption.entrySet()) {
            reportValues.add(entry.getKey());
            reportNames.add(entry.getValue());
        }
    }


    /**
     * Gamepad key spinners of the dialog; they list the keyValue icons, and a selected index maps
     * to its code through keySValue.
     */
    private CustomSpinner gameSpinner1;
    private CustomSpinner gameSpinner2;
    private ArrayList<String> keySValue;
    private ArrayList<Integer> keyValue;

    /**
     * Opens the entry dialog: reset false adds an entry, reset true edits entry realposition of
     * the list chosen by keyType (0 single, 1 composite). Views are built on the first call only,
     * but the listeners below are set on each call because the confirm handler captures reset,
     * keyType and realposition.
     */
    private void showKeyDialog(boolean reset, int keyType, int realposition) {
        if (mKeyDialog == null) {
            mKeyDialog = new Dialog(getActivity());
            mKeyDialog.setCanceledOnTouchOutside(false);
            mDialogRootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_newvxkeyboardsetting, null);
            mOneKeyView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_keypress_one, null);
            mOneKey = mOneKeyView.findViewById(R.id.iv_single_key);
            mTwoKeyView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_keypress_two, null);
            mTwoKey1 = mTwoKeyView.findViewById(R.id.iv_combination_key_1);
            mTwoKey2 = mTwoKeyView.findViewById(R.id.iv_combination_key_2);
            mKeyLimitsView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.layout_keypress_hint, null);

            mKeyLayout = (RelativeLayout) mDialogRootView.findViewById(R.id.rl_keyboard);
            mRadioGroup = mDialogRootView.findViewById(R.id.rg_setting);
            mSingle = mDialogRootView.findViewById(R.id.rb_normalKeyboard);
            mDouble = mDialogRootView.findViewById(R.id.rb_compositekeyboard);
            rlGamepad1 = mDialogRootView.findViewById(R.id.rl_gamepad_1);
            rlGamepad2 = mDialogRootView.findViewById(R.id.rl_gamepad_2);
            mClear = mDialogRootView.findViewById(R.id.tv_clear);
            mDescribe = mDialogRootView.findViewById(R.id.et_set_describe);
            // Descriptions are limited to 20 characters, and the two InputFilterUtils filters
            // reject unsupported characters, both using the same toast text.
            InputFilter[] canSetFilter = {new InputFilter.LengthFilter(20), InputFilterUtils.createInvalidCharFilter(getContext(), getString(R.string.Not_support_emoticon_yet)), InputFilterUtils.createSpecialCharFilter(getContext(), getString(R.string.Not_support_emoticon_yet))};
            mDescribe.setFilters(canSetFilter);
            mTvCancle = mDialogRootView.findViewById(R.id.tv_cancle);
            mTvConfirm = mDialogRootView.findViewById(R.id.tv_confirm);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Both spinners list keyValue, and each refuses an index already selected in the
            // other, so a pair never repeats a gamepad key. onSelect returns false after the toast
            // and true otherwise, with -1 meaning the other spinner has no selection.
            gameSpinner1 = new CustomSpinner(getActivity(), getString(R.string.Choose_a_key), keyValue, true, true,R.drawable.btn_bg_bk);
            gameSpinner2 = new CustomSpinner(getActivity(), getString(R.string.Choose_a_key), keyValue, true, true, R.drawable.btn_bg_bk);
            gameSpinner1.setSelectionListener(new CustomSpinner.SelectionListener() {
                @Override
                public boolean onSelect(int index) {
                    if (gameSpinner2 != null && gameSpinner2.getSelectedIndex() != -1 && gameSpinner2.getSelectedIndex() == index) {
                        ToastUtils.showToast(getActivity(),getString(R.string.Choose_different_keys_for_combination),Toast.LENGTH_SHORT);
                    } else {
                        return true;
                    }
                    return false;
                }

                @Override
                public void onClear() {

                }
            });
            gameSpinner2.setSelectionListener(new CustomSpinner.SelectionListener() {
                @Override
                public boolean onSelect(int index) {
                    if (gameSpinner1 != null && gameSpinner1.getSelectedIndex() != -1 && index == gameSpinner1.getSelectedIndex()) {
                        ToastUtils.showToast(getActivity(),getString(R.string.Choose_different_keys_for_combination),Toast.LENGTH_SHORT);
                    } else {
                        return true;
                    }
                    return false;
                }

                @Override
                public void onClear() {

                }
            });
            rlGamepad1.addView(gameSpinner1,lp);
            rlGamepad2.addView(gameSpinner2,lp);
            mKeyDialog.setContentView(mDialogRootView);
        }

        // Clear empties only the keyboard keys of the visible tab; spinner choices and the
        // description stay.
        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRadioGroup.getCheckedRadioButtonId() == R.id.rb_normalKeyboard) {
                    singleKeyClear();
                } else if (mRadioGroup.getCheckedRadioButtonId() == R.id.rb_compositekeyboard) {
                    compositeKeyClear();
                }
            }
        });

        // Cancel drops the captured keys and closes without touching the config.
        mTvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mKeyDialog.isShowing()) {
                    allKeyClear();
                    mKeyDialog.dismiss();
                }
            }
        });

        // Switching tabs recolours the two buttons and shows the key view when that tab already
        // holds a key, or the hint otherwise. It is set before setView, whose radio check triggers
        // it.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mKeyLayout.removeAllViews();
                switch (checkedId) {
                    case R.id.rb_normalKeyboard:
                        // 设置选中的RadioButton的文本颜色
                        mSingle.setTextColor(getResources().getColor(R.color.colorwhite));
                        mDouble.setTextColor(getResources().getColor(R.color.colorblack));
                        if (singleKeyNumber == null) {
                            setCurrentKey(0);
                        } else {
                            setCurrentKey(1);
                        }
                        break;
                    case R.id.rb_compositekeyboard:
                        mDouble.setTextColor(getResources().getColor(R.color.colorwhite));
                        mSingle.setTextColor(getResources().getColor(R.color.colorblack));
                        if (combinationKeyNumber1 == null) {
                            setCurrentKey(0);
                        } else {
                            setCurrentKey(1);
                        }
                        break;
                }
            }
        });

        mTvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String checkedRadioButton = null;
                if (mRadioGroup.getCheckedRadioButtonId() == R.id.rb_normalKeyboard) {
                    checkedRadioButton = "rb_normalKeyboard";
                } else if (mRadioGroup.getCheckedRadioButtonId() == R.id.rb_compositekeyboard) {
                    checkedRadioButton = "rb_compositekeyboard";
                }
                if (debugLogging)
                    Logger.log(TAG, "checkedRadioButton is " + checkedRadioButton + (mRadioGroup.getCheckedRadioButtonId() == R.id.rb_normalKeyboard) + " pressedSingleKey is " + singleKeyNumber + " pressedKeyboard1Value is " + combinationKeyNumber1 + " pressedKeyboard2Value is " + combinationKeyNumber2);

                // Gamepad codes default to "00", and a spinner index is used only when it lies
                // inside keySValue. At least one gamepad key must be chosen; whether a keyboard
                // key exists is checked per tab below.
                String keyCode1 = "00";
                String keyCode2 = "00";
                int position1 = gameSpinner1.getSelectedIndex();
                int position2 = gameSpinner2.getSelectedIndex();

                if (position1 != -1 && position1 < keySValue.size()) {
                    keyCode1 = keySValue.get(position1);
                }
                if (position2 != -1 && position2 < keySValue.size()) {
                    keyCode2 = keySValue.get(position2);
                }

                if (keyCode1.equals("00") && keyCode2.equals("00")) {
                    Toast.makeText(getContext(), R.string.Choose_a_controller_key, Toast.LENGTH_SHORT).show();
                } else if (mRadioGroup.getCheckedRadioButtonId() == R.id.rb_normalKeyboard) {
                    // Single tab. Editing a single entry updates it in place; editing a composite
                    // entry moves it into the single list. A new entry is inserted at index 0, so
                    // it appears at the top, and every single entry has B2 "00".
                    if (singleKeyNumber != null) {
                        if (reset) {
                            if (keyType == 0) {
                                keyboard_config.getSingle_key().get(realposition).setB1(singleKeyNumber);
                                keyboard_config.getSingle_key().get(realposition).setB2("00");
                                keyboard_config.getSingle_key().get(realposition).setG1(keyCode1);
                                keyboard_config.getSingle_key().get(realposition).setG2(keyCode2);
                                keyboard_config.getSingle_key().get(realposition).setDes(mDescribe.getText().toString());
                            } else if (keyType == 1) {
                                List<ContentBean> single_key = keyboard_config.getSingle_key();
                                // The count is checked before the composite entry is removed, so a
                                // refused move leaves both lists unchanged and the dialog open.
                                if (single_key != null && single_key.size() >= 30) {
                                    ToastUtils.showToast(getActivity(),getString(R.string.Set_maximum_30_key_layouts),0);
                                    return;
                                }
                                keyboard_config.getComposite_key().remove(realposition);
                                ContentBean bean = new ContentBean();
                                bean.setB1(singleKeyNumber);
                                bean.setB2("00");
                                bean.setG1(keyCode1);
                                bean.setG2(keyCode2);
                                bean.setDes(mDescribe.getText().toString());
                                if (single_key == null) {
                                    List<ContentBean> config6 = new ArrayList<>();
                                    config6.add(bean);
                                    keyboard_config.setSingle_key(config6);
                                } else {
                                    single_key.add(0, bean);
                                }
                            }
                        } else {
                            List<ContentBean> single_key = keyboard_config.getSingle_key();
                            if (single_key != null && single_key.size() >= 30) {
                                ToastUtils.showToast(getActivity(),getString(R.string.Set_maximum_30_key_layouts),0);
                                return;
                            }
                            ContentBean bean = new ContentBean();
                            bean.setB1(singleKeyNumber);
                            bean.setB2("00");
                            bean.setG1(keyCode1);
                            bean.setG2(keyCode2);
                            bean.setDes(mDescribe.getText().toString());
                            if (single_key == null) {
                                List<ContentBean> config6 = new ArrayList<>();
                                config6.add(bean);
                                keyboard_config.setSingle_key(config6);
                            } else {
                                single_key.add(0, bean);
                            }
                        }
                        // After any stored change: record the description under its g1&g2&b1&b2
                        // key, apply this page's descriptions to the bean, rebuild the rows, close
                        // the dialog and refresh. The early returns above skip all of this.
                        putDescribe(keyCode1,keyCode2,singleKeyNumber,"00",mDescribe.getText().toString());
                        submitDescribe();
                        rebuildMapShortCutData();
                        if (mKeyDialog.isShowing()) {
                            allKeyClear();
                            mKeyDialog.dismiss();
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getActivity(), R.string.not_keyboard_hint, Toast.LENGTH_SHORT).show();
                    }

                } else if (mRadioGroup.getCheckedRadioButtonId() == R.id.rb_compositekeyboard) {
                    // Composite tab. With only the first keyboard key set, the entry is stored as
                    // a single one under the single tab's rules. With both keys, a composite entry
                    // is edited in place, or a single entry moves into the composite list, which
                    // holds at most 10; new entries again go to index 0.
                    if (combinationKeyNumber1 != null) {
                        if (reset) {
                            if (combinationKeyNumber2 == null) {
                                if (keyType == 0) {
                                    keyboard_config.getSingle_key().get(realposition).setB1(combinationKeyNumber1);
                                    keyboard_config.getSingle_key().get(realposition).setB2("00");
                                    keyboard_config.getSingle_key().get(realposition).setG1(keyCode1);
                                    keyboard_config.getSingle_key().get(realposition).setG2(keyCode2);
                                    keyboard_config.getSingle_key().get(realposition).setDes(mDescribe.getText().toString());
                                } else if (keyType == 1) {
                                    List<ContentBean> single_key = keyboard_config.getSingle_key();
                                    if (single_key != null && single_key.size() >= 30) {
                                        ToastUtils.showToast(getActivity(),getString(R.string.Set_maximum_30_key_layouts),0);
                                        return;
                                    }
                                    keyboard_config.getComposite_key().remove(realposition);
                                    ContentBean bean = new ContentBean();
                                    bean.setB1(combinationKeyNumber1);
                                    bean.setB2("00");
                                    bean.setG1(keyCode1);
                                    bean.setG2(keyCode2);
                                    bean.setDes(mDescribe.getText().toString());
                                    if (single_key == null) {
                                        List<ContentBean> config6 = new ArrayList<>();
                                        config6.add(bean);
                                        keyboard_config.setSingle_key(config6);
                                    } else {
                                        single_key.add(0, bean);
                                    }
                                }
                            } else {
                                if (keyType == 1) {
                                    keyboard_config.getComposite_key().get(realposition).setB1(combinationKeyNumber1);
                                    keyboard_config.getComposite_key().get(realposition).setB2(combinationKeyNumber2);
                                    keyboard_config.getComposite_key().get(realposition).setG1(keyCode1);
                                    keyboard_config.getComposite_key().get(realposition).setG2(keyCode2);
                                    keyboard_config.getComposite_key().get(realposition).setDes(mDescribe.getText().toString());
                                } else if (keyType == 0) {
                                    List<ContentBean> composite_key = keyboard_config.getComposite_key();
                                    // Checked before the single entry is removed, so a refused
                                    // move changes nothing.
                                    if (composite_key != null && composite_key.size() >= 10) {
                                        ToastUtils.showToast(getActivity(),getString(R.string.Set_maximum_10_sets),0);
                                        return;
                                    }
                                    keyboard_config.getSingle_key().remove(realposition);
                                    ContentBean bean = new ContentBean();
                                    bean.setB1(combinationKeyNumber1);
                                    bean.setB2(combinationKeyNumber2);
                                    bean.setG1(keyCode1);
                                    bean.setG2(keyCode2);
                                    bean.setDes(mDescribe.getText().toString());
                                    if (composite_key == null) {
                                        List<ContentBean> config6 = new ArrayList<>();
                                        config6.add(bean);
                                        keyboard_config.setComposite_key(config6);
                                    } else {
                                        composite_key.add(0, bean);
                                    }
                                }
                            }
                        } else {
                            if (combinationKeyNumber2 == null) {
                                List<ContentBean> single_key = keyboard_config.getSingle_key();
                                if (single_key != null && single_key.size() >= 30) {
                                    ToastUtils.showToast(getActivity(),getString(R.string.Set_maximum_30_key_layouts),0);
                                    return;
                                }
                                ContentBean bean = new ContentBean();
                                bean.setB1(combinationKeyNumber1);
                                bean.setB2("00");
                                bean.setG1(keyCode1);
                                bean.setG2(keyCode2);
                                bean.setDes(mDescribe.getText().toString());
                                if (single_key == null) {
                                    List<ContentBean> config6 = new ArrayList<>();
                                    config6.add(bean);
                                    keyboard_config.setSingle_key(config6);
                                } else {
                                    single_key.add(0, bean);
                                }
                            } else {
                                List<ContentBean> composite_key = keyboard_config.getComposite_key();
                                if (composite_key != null && composite_key.size() >= 10) {
                                    ToastUtils.showToast(getActivity(),getString(R.string.Set_maximum_10_sets),0);
                                    return;
                                }
                                ContentBean bean = new ContentBean();
                                bean.setB1(combinationKeyNumber1);
                                bean.setB2(combinationKeyNumber2);
                                bean.setG1(keyCode1);
                                bean.setG2(keyCode2);
                                bean.setDes(mDescribe.getText().toString());
                                if (composite_key == null) {
                                    List<ContentBean> config6 = new ArrayList<>();
                                    config6.add(bean);
                                    keyboard_config.setComposite_key(config6);
                                } else {
                                    composite_key.add(0, bean);
                                }
                            }
                        }
                        // A missing second keyboard key is recorded as "00" in the description
                        // key, matching the stored B2.
                        putDescribe(keyCode1,keyCode2,combinationKeyNumber1,combinationKeyNumber2 == null ? "00" : combinationKeyNumber2,mDescribe.getText().toString());
                        submitDescribe();
                        rebuildMapShortCutData();
                        if (mKeyDialog.isShowing()) {
                            allKeyClear();
                            mKeyDialog.dismiss();
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getActivity(), R.string.not_keyboard_hint, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // setView resets the fields and preloads them when editing; show is skipped if the dialog
        // is already open.
        setView(reset,keyType,realposition);

        if (!mKeyDialog.isShowing())
            mKeyDialog.show();
    }

    /**
     * Applies this page's description map to keyboard_config through KeyboardConfigUtils;
     * mDescribeMap must already be set by refreshView, since get on a null map throws
     * NullPointerException.
     */
    private void submitDescribe() {
        if (keyboard_config != null) {
            KeyboardConfigUtils.applyDescriptionsToBean(keyboard_config, mDescribeMap.get("" + mIndex));
        }
    }

    /**
     * The description key is "g1&g2&b1&b2", for example "A&00&B&00" for one gamepad key and one
     * keyboard key. The per-page map is created on first use. Nothing is stored while mDescribeMap
     * is null, that is, before refreshView has run.
     */
    private void putDescribe(String key1, String key2, String Keynumber1, String keyNumber2, String describe) {
        if (mDescribeMap != null) {
            LinkedTreeMap<String, String> stringStringLinkedTreeMap = mDescribeMap.get("" + mIndex);
            if (stringStringLinkedTreeMap == null) {
                stringStringLinkedTreeMap = new LinkedTreeMap<>();
                mDescribeMap.put("" + mIndex, stringStringLinkedTreeMap);
            }
            stringStringLinkedTreeMap.put(key1 + "&" + key2 + "&" + Keynumber1 + "&" + keyNumber2, describe);
        }
    }

    /**
     * Puts one view into mKeyLayout: 0 shows the hint and 1 the one-key or two-key view for the
     * checked tab, while other values leave it empty. The layout is emptied first because each of
     * these views can belong to only one parent.
     */
    private void setCurrentKey(int i) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mKeyLayout.removeAllViews();
        if (mRadioGroup.getCheckedRadioButtonId() == R.id.rb_normalKeyboard) {
            if (i == 0) {
                mKeyLayout.addView(mKeyLimitsView,lp);
            } else if(i==1){
                mKeyLayout.addView(mOneKeyView,lp);
            }
        } else if (mRadioGroup.getCheckedRadioButtonId() == R.id.rb_compositekeyboard) {
            if (i == 0) {
                mKeyLayout.addView(mKeyLimitsView,lp);
            } else if(i==1) {
                mKeyLayout.addView(mTwoKeyView,lp);
            }
        }
    }

    /**
     * Resets only the single tab's key and returns its area to the hint.
     */
    private void singleKeyClear() {
        singleKeyNumber = null;
        mOneKey.setImageDrawable(null);
        setCurrentKey(0);
    }

    private void compositeKeyClear() {
        combinationKeyNumber1 = null;
        combinationKeyNumber2 = null;
        mTwoKey1.setImageDrawable(null);
        mTwoKey2.setImageDrawable(null);
        setCurrentKey(0);
    }

    /**
     * Resets both tabs before the dialog closes, so the next opening starts empty.
     */
    private void allKeyClear() {
        singleKeyNumber = null;
        combinationKeyNumber1 = null;
        combinationKeyNumber2 = null;
        mOneKey.setImageDrawable(null);
        mTwoKey1.setImageDrawable(null);
        mTwoKey2.setImageDrawable(null);
        setCurrentKey(0);
    }

    /**
     * Resets every dialog field and, for an edit, loads the entry. Gamepad codes are found with
     * keySValue.indexOf, so a code missing from the icon map leaves its spinner unselected at -1.
     * The radio check fires the tab listener while the key fields are still null, and the final
     * setCurrentKey(1) then shows the key view.
     */
    private void setView(boolean reset ,int keyType,int realPosition) {
        gameSpinner1.clearSelection();
        gameSpinner2.clearSelection();
        mDescribe.setText(null);
        singleKeyNumber = null;
        combinationKeyNumber1 = null;
        combinationKeyNumber2 = null;
        mOneKey.setImageDrawable(null);
        mTwoKey1.setImageDrawable(null);
        mTwoKey2.setImageDrawable(null);
        if (reset) {
            if (keyType == 0) {
                mRadioGroup.check(R.id.rb_normalKeyboard);
                List<ContentBean> single_key = keyboard_config.getSingle_key();
                mDescribe.setText(single_key.get(realPosition).getDes());
                String g1 = single_key.get(realPosition).getG1();
                String g2 = single_key.get(realPosition).getG2();
                int indexG1 = -1;
                if (g1 != null) {
                    indexG1 = keySValue.indexOf(g1);
                }
                int indexG2 = -1;
                if (g2 != null) {
                    indexG2 = keySValue.indexOf(g2);
                }
                gameSpinner1.setSelection(indexG1);
                gameSpinner2.setSelection(indexG2);


                String b1 = single_key.get(realPosition).getB1();
                String b2 = single_key.get(realPosition).getB2();
                // The single key comes from B1, or from B2 when B1 has no icon; an entry with
                // neither still ends with an empty key view.
                int res = -1;
                if (b1 != null && (mapKeyboardIcon.containsKey(b1))) {
                    res = mapKeyboardIcon.get(b1);
                    singleKeyNumber = b1;
                } else if (b2 != null && (mapKeyboardIcon.containsKey(b2))) {
                    res = mapKeyboardIcon.get(b2);
                    singleKeyNumber = b2;
                }
                if (res != -1) {
                    mOneKey.setImageResource(res);
                }

                setCurrentKey(1);
            } else if (keyType == 1) {
                mRadioGroup.check(R.id.rb_compositekeyboard);
                List<ContentBean> composite_key = keyboard_config.getComposite_key();

                mDescribe.setText(composite_key.get(realPosition).getDes());

                String g1 = composite_key.get(realPosition).getG1();
                String g2 = composite_key.get(realPosition).getG2();
                int indexG1 = -1;
                if (g1 != null) {
                    indexG1 = keySValue.indexOf(g1);
                }
                int indexG2 = -1;
                if (g2 != null) {
                    indexG2 = keySValue.indexOf(g2);
                }
                gameSpinner1.setSelection(indexG1);
                gameSpinner2.setSelection(indexG2);

                String b1 = composite_key.get(realPosition).getB1();
                String b2 = composite_key.get(realPosition).getB2();
                int res1 = -1;
                int res2 = -1;
                // If B1 has no icon but B2 does, B2 moves into slot one and slot two stays empty,
                // so such an entry loads like a one-key combination.
                if (b1 != null && (mapKeyboardIcon.containsKey(b1))) {
                    res1 = mapKeyboardIcon.get(b1);
                    combinationKeyNumber1 = b1;
                }
                if (b2 != null && (mapKeyboardIcon.containsKey(b2))) {
                    res2 = mapKeyboardIcon.get(b2);
                    if (combinationKeyNumber1 == null) {
                        combinationKeyNumber1 = b2;
                        res1 = mapKeyboardIcon.get(b2);
                        res2 = -1;
                    } else {
                        combinationKeyNumber2 = b2;
                        res2 = mapKeyboardIcon.get(b2);
                    }
                }

                if (res1 != -1) {
                    mTwoKey1.setImageResource(res1);
                }

                if (res2 != -1) {
                    mTwoKey2.setImageResource(res2);
                }

                setCurrentKey(1);
            }
        } else {
            // New entries always start on the single tab with the hint shown.
            mRadioGroup.check(R.id.rb_normalKeyboard);
            setCurrentKey(0);
        }
    }

    /**
     * Arming a picker (newState true) clears its captured codes and text, which lets the next
     * press pass the capture rule; disarming restores the label from keyboard_config, so disarming
     * without a press shows the previous key again.
     */
    @Override
    public void onStateChanged(CanPitchOnTextView view, boolean newState) {
        switch (view.getId()) {
            case R.id.tv_setting_shortcut_key:
                if (newState) {
                    pressedConfigShutcutKey = null;
                    pressedConfigShutcutKey2 = null;
                    tvShortCutKey.setText(null);
                } else {
                    String shortCutKey = getShortcutKeyName();
                    tvShortCutKey.setText(shortCutKey);
                }
                break;
            case R.id.tv_ads_shortcut_key:
                if (newState) {
                    pressedConfigAdsKey = null;
                    pressedConfigAdsKey2 = null;
                    rlDodgePreventSettingShortcutKey.setText(null);
                } else {
                    String adsKey = getAdsKeyName();
                    rlDodgePreventSettingShortcutKey.setText(adsKey);
                }
                break;
        }
    }
}
