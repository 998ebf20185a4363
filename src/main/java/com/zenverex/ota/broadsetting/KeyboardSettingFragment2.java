/*
 * Edits one extra keyboard configuration slot (index 1 to 4, stored as config2 to config5 of the
 * activity's shared content) and writes the widget state back into that ConfigBean.
 * onActivityCreated builds the lookup tables and header views once, and refreshView later loads
 * the slot's bean into every widget. Key mappings live in the bean's single and composite lists.
 * Those lists are edited through a shared dialog and mirrored into keyItems for the list adapter.
 * Four "extend" checkboxes copy a section from config1 and lock it. Hardware key presses reach
 * this class through onKeyPressed, which routes each one to the dialog or to one of the two
 * shortcut fields.
 */
package com.zenverex.ota.broadsetting;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import com.zenverex.ota.util.DeviceUtils2;
import com.zenverex.ota.util.InputFilterUtils;
import com.zenverex.ota.util.KeyboardConfigUtils;
import com.zenverex.ota.util.StringUtils;
import com.zenverex.ota.util.TouchUtil;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.UrlOpener;
import com.zenverex.ota.util.VersionComparer;
import com.zenverex.ota.entity.ConfigBean;
import com.zenverex.ota.entity.ContentBean;
import com.zenverex.ota.entity.VXNewkeyboardConfigContent;
import com.zenverex.ota.sdk.KeyMapConfig;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.sdk.OTAUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the list adapter's RangeListener (edit and delete callbacks), the shortcut fields' state
 * listener, and the click and check listener for its own widgets.
 */
public class KeyboardSettingFragment2 extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,CanPitchOnTextView.OnStateChangeListener,
        LazyFragmentPagerAdapter.LazyFragment,RangeListener{
    /**
     * Gates the verbose Logger.debug calls throughout the class; it is static, so it applies to
     * every instance.
     */
    private static boolean debugLog = true;
    private String tag = "VXSonboardSettingFragment";
    /**
     * Slot number set through setIndex; refreshView maps it to a config (1 to config2 … 4 to
     * config5) and uses index-1 into the activity's restored-flags array.
     */
    private int index;
    private CustomSpinner levelSpinner;
    private CustomSpinner levelSpinner2;
    /**
     * Key codes captured in the dialog: pressedSingleKey for the normal tab, pressedKeyboard1/2
     * for the composite tab; null means nothing captured yet.
     */
    private String pressedKeyboard1;
    private String pressedSingleKey;
    private String pressedKeyboard2;
    private CheckBox cb_isEnabled;
    private CheckBox cb_rocker;
    private EditText et_customizeName;

    /**
     * The bean this fragment reads and writes, taken from the shared config content in refreshView
     * or created in setConfigEnabled; most handlers return early or skip work while it is null.
     */
    private ConfigBean config;
    /**
     * Flat rows for KeyboardListAdapter, rebuilt by rebuildKeyList; the adapter holds this same
     * list instance, so it must be cleared and refilled, never replaced.
     */
    private ArrayList<HashMap<String,String>> keyItems = new ArrayList<>() ;
    private Map<String,String> keyNames;
    /**
     * groupCodes maps controller key codes to icon resource ids for the keyboard type, and
     * buttonCodes maps device button codes to icon ids; both come from KeyMapConfig in
     * onActivityCreated.
     */
    private Map<String,Integer> groupCodes;
    private Map<String,Integer> buttonCodes;
    private CustomListView listView_keyboard_setting;
    private LinearLayout ll_add_btn_gamepad_map;
    private KeyboardListAdapter keyAdapter;
    private CustomProgressView1 et_mouse_sensitivity;
    private CustomProgressView1 et_mouse_smooth_rate;
    private CustomProgressView1 et_mouse_x;
    private CustomProgressView1 et_mouse_y;
    private TextView tv_mouse_name;
    private TextView tv_mouse_reportRate;
    /**
     * Refresh-rate value to display name; buildMouseFrameLists splits it into the two parallel
     * lists below, which saveConfig uses to turn spinner text back into a value.
     */
    private LinkedHashMap<Integer, String> mouseFrames;
    private ArrayList<Integer> mouseFrameValues;
    private ArrayList<String> mouseFrameNames;
    private RadioGroup rg_normalAndCompositeKey;
    private RadioButton rb_normalKeyboard,rb_compositekeyboard;
    private RelativeLayout keyPressContainer;
    private View one_keypress;
    private ImageView iv_single_key;
    private View two_keypress;
    private ImageView iv_combination_key_1;
    private ImageView iv_combination_key_2;
    private TextView tv_hint;
    private Dialog keyDialog;
    private View keyDialogView;
    private CustomProgressView1 et_ads_sensitivity;
    private CanPitchOnTextView tv_ads_shortcut_key;

    /**
     * Shortcut key captured for this slot; setConfigShortcut accepts a key only while this is
     * null, empty or "00", and onStateChanged clears it whenever the field is armed.
     */
    private String configShortcutKey;
    private String configShortcutKey2;
    /**
     * ADS key captured through tv_ads_shortcut_key, accepted under the same empty-or-"00" rule as
     * configShortcutKey.
     */
    private String adsKeyValue;
    private String adsKeyPressed;

    private RadioGroup rg_switch_ads_btn;
    private RadioButton rb_hold_to_ads;
    private RadioButton rb_lock_ads;
    private LinearLayout ll_ads_more_setting;
    private CustomProgressView1 et_ads_smooth_rate;
    private CustomProgressView1 et_ads_x;
    private CustomProgressView1 et_ads_y;
    private CustomSpinner ads_frames_adaptation;
    private CustomSpinner mouse_frames_adaptation;
    private RelativeLayout rl_ads_more_setting_close,rl_mouse_more_setting_close,rl_mouse_more_setting_open;
    private LinearLayout ll_mouse_more_setting;

    private RelativeLayout rl_ads_more_setting_open;
    private CustomProgressView1 left_rocker_sensitivity;
    private CustomProgressView1 right_rocker_sensitivity;
    private CustomProgressView1 et_ads_delay_time;
    private CanPitchOnTextView tv_setting_shortcut_key;
    private Dialog closeConfigDialog;
    private CheckBox cb_long_press_switch;
    private CustomProgressView1 et_gamepad_delay;
    private LinearLayout ll_content;
    private CheckBox cb_gamepad_configuration;
    private CheckBox cb_mouse_configuration;
    private FrameLayout fl_mouse_frames_adaptation;
    private FrameLayout fl_ads_frames_adaptation;
    private CheckBox cb_mouse_inversion;
    /**
     * Descriptions per slot, keyed by the slot index as a string, then by "g1&g2&b1&b2"; fetched
     * from the activity on each refreshView.
     */
    private HashMap<String, LinkedTreeMap<String, String>> descMaps;
    private View titleView;
    private View header_view_name;
    private View header_view_mouse;
    private View header_view_ads;
    private View header_view_rocker;
    private CheckBox cb_adsShutcut;
    /**
     * keyNameList and keyCodeList are parallel, in groupCodes iteration order, so a spinner
     * position indexes both the key code and its icon.
     */
    private ArrayList<String> keyNameList;
    private ArrayList<Integer> keyCodeList;
    private CustomRelativeLayout adsContentLayout;
    private CustomRelativeLayout mouseContentLayout;

    private RelativeLayout rl_gamepad_load_1;
    private RelativeLayout rl_gamepad_load_2;
    private TextView clearButton;
    private TextView cancelButton;
    private EditText et_set_describe;
    private TextView confirmButton;

    private TextView contentText;
    private TextView deleteButton;
    private TextView cancelDeleteButton;

    /**
     * Inflated once and reused; when the fragment view is recreated, onCreateView hands back this
     * same view.
     */
    private View rootView;
    /**
     * True when onCreateView reused rootView, so onActivityCreated skips rebuilding tables and
     * headers that already exist.
     */
    private boolean viewRestored;

    /**
     * The tag gains the index so log lines from the four slot fragments can be told apart.
     */
    public void setIndex(int index) {
        this.tag = "VXSonboardSettingFragment " + index;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.debug(tag, "onCreateView be Called");
        // Inflating only on the first call keeps all widget references and listeners valid across
        // view recreation by a pager.
        if(rootView == null){
            viewRestored = false;
            rootView = inflater.inflate(R.layout.fragment_vxsonboardsettingfragment, container, false);
        }else {
            viewRestored = true;
        }
        // A reused view may still be attached to its old container, and Android rejects adding a
        // view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if(parent != null){
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: the code tables must exist before initData builds the key and frame
        // lists, and initViews needs mouseFrameNames (initAdsFrames reads element 0).
        if(!viewRestored) {
            // Controller icon table depends on the activity's keyboard type, while the button
            // table is always requested with 23.
            groupCodes = KeyMapConfig.getKeyIconMap(((VXNewKeyboardSettingActivity)getActivity()).getKeyboardType());
            buttonCodes = KeyMapConfig.getKeyIconMap(23);
            mouseFrames = KeyMapConfig.getRefreshRateOptions(getActivity());
            initData();
            initViews();
        }
    }

    private void initViews() {
        // Runs after onCreateView, so getView returns rootView; the headers are added before
        // setupShortcutKeys and applyReadOnlyMode, which use the header views.
        View view = getView();
        listView_keyboard_setting = (CustomListView) view.findViewById(R.id.lv_keyboard_setting);
        ll_content = (LinearLayout) view.findViewById(R.id.ll_content);
        // The list is told which container takes focus.
        listView_keyboard_setting.setFocusTarget(ll_content);

        et_customizeName = (EditText) view.findViewById(R.id.et_setting_name);
        // Slot names are capped at 20 characters and pass through two character filters that show
        // the same "no emoticon" message when input is rejected.
        InputFilter[] filters = new InputFilter[]{
                new InputFilter.LengthFilter(20),
                InputFilterUtils.createInvalidCharFilter(getContext(), getString(R.string.Not_support_emoticon_yet)),
                InputFilterUtils.createSpecialCharFilter(getContext(), getString(R.string.Not_support_emoticon_yet))
        };
        et_customizeName.setFilters(filters);
        cb_isEnabled = (CheckBox) view.findViewById(R.id.cb_isEnabled);
        cb_isEnabled.setOnClickListener(this);
        // Inflates the five headers and attaches the adapter; later steps in this method depend on
        // the header fields it sets.
        addHeaderViews();

        keyNames = ((VXNewKeyboardSettingActivity)getActivity()).getKeyNames();

        setupShortcutKeys();
        applyReadOnlyMode();
    }

    /**
     * Registers touch handling on the title, each header and the root view, each given both
     * shortcut fields, so touches anywhere on the page reach TouchUtil with the fields it manages.
     */
    private void setupShortcutKeys() {
        View view = getView();
        List<CanPitchOnTextView> shortcuts = new ArrayList<>();
        shortcuts.add(tv_ads_shortcut_key);
        shortcuts.add(tv_setting_shortcut_key);

        TouchUtil.attachTouchListeners(titleView, getActivity(), shortcuts);
        TouchUtil.attachTouchListeners(header_view_name, getActivity(), shortcuts);
        TouchUtil.attachTouchListeners(header_view_mouse, getActivity(), shortcuts);
        TouchUtil.attachTouchListeners(header_view_ads, getActivity(), shortcuts);
        TouchUtil.attachTouchListeners(header_view_rocker, getActivity(), shortcuts);
        TouchUtil.attachTouchListeners(view, getActivity(), shortcuts);
    }

    /**
     * For activity modes 1, 5 and 6 the page becomes view-only: editing entry points are hidden or
     * disabled and every section is put into its locked state; other modes leave the page
     * editable.
     */
    private void applyReadOnlyMode() {
        int vxMode = ((VXNewKeyboardSettingActivity)getActivity()).getMode();
        switch (vxMode){
            case 1:
            case 6:
            case 5:
                // The key rows stop taking clicks, so onPageRangeSelected cannot open the edit
                // dialog.
                listView_keyboard_setting.setClickable(false);

                // Both "more settings" panels are forced open and their collapse handles hidden,
                // so all values are visible but cannot be collapsed.
                rl_mouse_more_setting_open.setVisibility(View.GONE);
                ll_mouse_more_setting.setVisibility(View.VISIBLE);
                rl_mouse_more_setting_close.setVisibility(View.GONE);

                rl_ads_more_setting_open.setVisibility(View.GONE);
                ll_ads_more_setting.setVisibility(View.VISIBLE);
                rl_ads_more_setting_close.setVisibility(View.GONE);

                // Hiding the four extend checkboxes stops the user from copying sections from
                // config1 here.
                cb_adsShutcut.setVisibility(View.GONE);
                cb_mouse_configuration.setVisibility(View.GONE);
                cb_rocker.setVisibility(View.GONE);
                cb_gamepad_configuration.setVisibility(View.GONE);

                ll_add_btn_gamepad_map.setVisibility(View.GONE);

                et_customizeName.setEnabled(false);
                cb_isEnabled.setEnabled(false);
                cb_long_press_switch.setClickable(false);

                tv_setting_shortcut_key.setDisabled(true);

                // Passing true to each set…Enabled call locks its section, which is the same state
                // used when a section is copied from config1.
                setKeyboardExtendEnabled(true);
                setMouseEnabled(true);
                setAdsEnabled(true);
                setRockerEnabled(true);
            default:
                break;
        }

    }
    
    @Override
    public void onResume() {
        // Lifecycle logging only; super is still called in every case.
        if(debugLog){
            Logger.debug(tag + index, "onResume be called");
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if(debugLog){
            Logger.debug(tag + index, "onPause be called");
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(debugLog){
            Logger.debug(tag + index, "onDestroy be called");
        }
        super.onDestroy();
    }

    /**
     * Header order in the list is name, mouse, ADS, rocker, then the title with the add button, so
     * the title sits directly above the key rows.
     */
    private void addHeaderViews() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        addNameHeader(inflater);
        addMouseHeader(inflater);
        addAdsHeader(inflater);
        addRockerHeader(inflater);
        addTitleHeader(inflater);

        // The adapter receives this fragment as its RangeListener, so row edits and deletes come
        // back through onPageRangeSelected and onSizeChanged.
        keyAdapter = new KeyboardListAdapter(keyItems, getActivity(), this);
        listView_keyboard_setting.setAdapter(keyAdapter);
    }

    /**
     * Title header: the add-mapping button, the keyboard extend checkbox and the gamepad delay
     * slider.
     */
    private void addTitleHeader(LayoutInflater inflater) {
        titleView = inflater.inflate(R.layout.layout_keyboard_setting_tittle, null);
        ll_add_btn_gamepad_map = (LinearLayout) titleView.findViewById(R.id.ll_add_btn_gamepad_map);
        ll_add_btn_gamepad_map.setOnClickListener(this);

        cb_gamepad_configuration = (CheckBox) titleView.findViewById(R.id.cb_extend_main_setting_keyboard);
        cb_gamepad_configuration.setOnCheckedChangeListener(this);

        et_gamepad_delay = (CustomProgressView1) titleView.findViewById(R.id.et_gamepad_delay);
        // Delay slider is set to a maximum of 40 with scale 8 and shown with the unit "ms".
        et_gamepad_delay.setMax(40);
        et_gamepad_delay.setScale(8);
        et_gamepad_delay.setUnit("ms");
        listView_keyboard_setting.addHeaderView(titleView);
    }

    /**
     * Rocker header: left and right stick sliders plus the extend checkbox, which is made visible
     * here.
     */
    private void addRockerHeader(LayoutInflater inflater) {
        header_view_rocker = inflater.inflate(R.layout.layout_rocker_dead_zone_setting, null);
        left_rocker_sensitivity = (CustomProgressView1) header_view_rocker.findViewById(R.id.et_left_rocker_sensitivity);
        right_rocker_sensitivity = (CustomProgressView1) header_view_rocker.findViewById(R.id.et_right_rocker_sensitivity);
        cb_rocker = (CheckBox) header_view_rocker.findViewById(R.id.cb_extend_main_setting_rocker);
        cb_rocker.setVisibility(View.VISIBLE);
        cb_rocker.setOnCheckedChangeListener(this);
        listView_keyboard_setting.addHeaderView(header_view_rocker);
    }

    /**
     * Builds the ADS header: shortcut field, mode radio group, sliders, frame-rate spinner and the
     * expandable panel. initAdsFrames must run after fl_ads_frames_adaptation is found, because it
     * adds the spinner into that frame.
     */
    private void addAdsHeader(LayoutInflater inflater) {
        header_view_ads = inflater.inflate(R.layout.layout_vx_ads_setting, null);
        adsContentLayout = (CustomRelativeLayout) header_view_ads.findViewById(R.id.crl_ads_setting_content);
        rl_ads_more_setting_close = (RelativeLayout) header_view_ads.findViewById(R.id.rl_ads_more_setting_close);
        rl_ads_more_setting_close.setOnClickListener(this);
        header_view_ads.findViewById(R.id.tv_setting_ads_ratio_x_y).setOnClickListener(this);
        initAdsShortcut();


        rg_switch_ads_btn = (RadioGroup) header_view_ads.findViewById(R.id.rg_switch_ads_btn);

        rb_hold_to_ads = (RadioButton) header_view_ads.findViewById(R.id.rb_hold_to_ads);
        rb_lock_ads = (RadioButton) header_view_ads.findViewById(R.id.rb_lock_ads);
        
        et_ads_sensitivity = (CustomProgressView1) header_view_ads.findViewById(R.id.et_ads_sensitivity);
        et_ads_delay_time = (CustomProgressView1) header_view_ads.findViewById(R.id.et_ads_delay_time);
        // ADS sensitivity cannot go below 1; the mouse sensitivity slider gets the same floor.
        et_ads_sensitivity.setMin(1);

        rl_ads_more_setting_open = (RelativeLayout) header_view_ads.findViewById(R.id.rl_ads_more_setting_open);
        rl_ads_more_setting_open.setOnClickListener(this);
        fl_ads_frames_adaptation = (FrameLayout) header_view_ads.findViewById(R.id.fl_ads_frames_adaptation);
        initAdsFrames();
        et_ads_smooth_rate = (CustomProgressView1) header_view_ads.findViewById(R.id.et_ads_smooth_rate);
        et_ads_x = (CustomProgressView1) header_view_ads.findViewById(R.id.et_ads_x);
        et_ads_y = (CustomProgressView1) header_view_ads.findViewById(R.id.et_ads_y);
        // X and Y sliders allow up to 200, as in the mouse header.
        et_ads_x.setMax(200);
        et_ads_y.setMax(200);
        ll_ads_more_setting = (LinearLayout) header_view_ads.findViewById(R.id.ll_ads_more_setting);
        cb_adsShutcut = (CheckBox) header_view_ads.findViewById(R.id.cb_extend_main_setting_ads);
        cb_adsShutcut.setVisibility(View.VISIBLE);
        cb_adsShutcut.setOnCheckedChangeListener(this);
        listView_keyboard_setting.addHeaderView(header_view_ads);

        // The help icon opens a language-dependent page through onClick.
        header_view_ads.findViewById(R.id.iv_ads_setting_question).setOnClickListener(this);
    }

    /**
     * Sets the look and hints the field shows when idle and when armed; state changes come back
     * through onStateChanged.
     */
    private void initAdsShortcut() {
        tv_ads_shortcut_key = (CanPitchOnTextView) header_view_ads.findViewById(R.id.tv_ads_shortcut_key);
        tv_ads_shortcut_key.setOnClickListener(this);
        tv_ads_shortcut_key.setNormalBackground(R.drawable.spinner_gamepad_shape);
        tv_ads_shortcut_key.setSelectedBackground(R.drawable.tv_checked_shape);
        tv_ads_shortcut_key.setUnselectedHint(getString(R.string.Click_to_set_the_hotkeys));
        tv_ads_shortcut_key.setSelectedHint(getString(R.string.Press_any_VX_button));
        tv_ads_shortcut_key.setOnStateChangeListener(this);
    }

    /**
     * Builds the mouse header: device name and report-rate labels, sliders, inversion checkbox,
     * frame-rate spinner and the expandable panel.
     */
    private void addMouseHeader(LayoutInflater inflater) {
        header_view_mouse = inflater.inflate(R.layout.layout_vx_mouse_setting, null);
        mouseContentLayout = (CustomRelativeLayout) header_view_mouse.findViewById(R.id.crl_mouse_setting_content);
        header_view_mouse.findViewById(R.id.tv_setting_mouse_ratio_x_y).setOnClickListener(this);
        rl_mouse_more_setting_close = (RelativeLayout) header_view_mouse.findViewById(R.id.rl_mouse_more_setting_close);
        rl_mouse_more_setting_close.setOnClickListener(this);
        tv_mouse_name = (TextView) header_view_mouse.findViewById(R.id.tv_mouse_name);
        tv_mouse_reportRate = (TextView) header_view_mouse.findViewById(R.id.tv_mouse_reportRate);

        et_mouse_sensitivity = (CustomProgressView1) header_view_mouse.findViewById(R.id.et_mouse_sensitivity);
        et_mouse_sensitivity.setMin(1);

        ll_mouse_more_setting = (LinearLayout) header_view_mouse.findViewById(R.id.ll_mouse_more_setting);

        rl_mouse_more_setting_open = (RelativeLayout) header_view_mouse.findViewById(R.id.rl_mouse_more_setting_open);
        rl_mouse_more_setting_open.setOnClickListener(this);
        fl_mouse_frames_adaptation = (FrameLayout) header_view_mouse.findViewById(R.id.fl_mouse_frames_adaptation);
        initMouseFrames();
        et_mouse_smooth_rate = (CustomProgressView1) header_view_mouse.findViewById(R.id.et_mouse_smooth_rate);
        et_mouse_x = (CustomProgressView1) header_view_mouse.findViewById(R.id.et_mouse_x);
        et_mouse_y = (CustomProgressView1) header_view_mouse.findViewById(R.id.et_mouse_y);
        et_mouse_x.setMax(200);
        et_mouse_y.setMax(200);
        cb_mouse_inversion = (CheckBox) header_view_mouse.findViewById(R.id.cb_inversion);
        cb_mouse_configuration = (CheckBox) header_view_mouse.findViewById(R.id.cb_extend_main_setting_mouse);
        cb_mouse_configuration.setVisibility(View.VISIBLE);
        cb_mouse_configuration.setOnCheckedChangeListener(this);
        listView_keyboard_setting.addHeaderView(header_view_mouse);
    }

    /**
     * Spinner for the ADS refresh rate, shown with the first frame name, so mouseFrameNames must
     * be non-empty; its listener accepts every selection.
     */
    private void initAdsFrames() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ads_frames_adaptation = new CustomSpinner(getActivity(),mouseFrameNames.get(0),mouseFrameNames,0);
        ads_frames_adaptation.setSelectionListener(new CustomSpinner.SelectionListener() {
            @Override
            public boolean onSelect(int position) {
                return true;
            }

            @Override
            public void onClear() {
                
            }
        });
        // Starts at position 0; updateViews later picks the configured value with selectValue.
        ads_frames_adaptation.setSelection(0);
        fl_ads_frames_adaptation.addView(ads_frames_adaptation,params);
    }

    /**
     * Same as initAdsFrames, but no initial selection is set; updateViews picks the value with
     * selectValue.
     */
    private void initMouseFrames() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mouse_frames_adaptation = new CustomSpinner(getActivity(),mouseFrameNames.get(0),mouseFrameNames,0);
        mouse_frames_adaptation.setSelectionListener(new CustomSpinner.SelectionListener() {
            @Override
            public boolean onSelect(int position) {
                return true;
            }

            @Override
            public void onClear() {

            }
        });
        fl_mouse_frames_adaptation.addView(mouse_frames_adaptation,params);
    }

    /**
     * Name header: slot shortcut field and the long-press switch.
     */
    private void addNameHeader(LayoutInflater inflater) {
        header_view_name = inflater.inflate(R.layout.layout_vx_setting_name,null);
        initNameShortcut();
        cb_long_press_switch = (CheckBox) header_view_name.findViewById(R.id.cb_long_press_switch);
        listView_keyboard_setting.addHeaderView(header_view_name);
    }

    /**
     * Unlike the ADS field, this one shows the "Setting_ADS_button" hint when idle.
     */
    private void initNameShortcut() {
        tv_setting_shortcut_key = (CanPitchOnTextView) header_view_name.findViewById(R.id.tv_setting_shortcut_key);
        tv_setting_shortcut_key.setNormalBackground(R.drawable.spinner_gamepad_shape);
        tv_setting_shortcut_key.setSelectedBackground(R.drawable.tv_checked_shape);
        tv_setting_shortcut_key.setUnselectedHint(getString(R.string.Setting_ADS_button));
        tv_setting_shortcut_key.setSelectedHint(getString(R.string.Press_any_VX_button));
        tv_setting_shortcut_key.setOnClickListener(this);
        tv_setting_shortcut_key.setOnStateChangeListener(this);
    }

    /**
     * Reloads this slot from the shared config content and pushes it into the widgets. It returns
     * at once when the fragment is detached. methodName is used only for logging.
     */
    public void refreshView(String methodName){
        if(getActivity() == null){
            return;
        }
        descMaps = ((VXNewKeyboardSettingActivity)getActivity()).getDescMaps();
        boolean[] isReflash = ((VXNewKeyboardSettingActivity)getActivity()).getRestoredFlags();
        // Slot 1 reads flag 0, slot 4 reads flag 3; the flag says the config was just restored and
        // the extend checkboxes should be reset.
        boolean isRestore = isReflash[index-1];
        // The activity gets this fragment's two shortcut fields, presumably so it can manage their
        // armed state from outside.
        List<CanPitchOnTextView> shortcuts = new ArrayList<>();
        shortcuts.add(tv_ads_shortcut_key);
        shortcuts.add(tv_setting_shortcut_key);
        ((VXNewKeyboardSettingActivity)getActivity()).setShortcutViews(shortcuts);

        VXNewkeyboardConfigContent vxNewkeyboardConfigContent = VXNewKeyboardSettingActivity.getConfigContent();
        if(vxNewkeyboardConfigContent != null){
            // Slot index to config: 1 to config2 through 4 to config5; for any other index the
            // previous config stays in place.
            switch (index){
                case 1:
                    this.config = vxNewkeyboardConfigContent.getConfig2();
                    break;
                case 2:
                    this.config = vxNewkeyboardConfigContent.getConfig3();
                    break;
                case 3:
                    this.config = vxNewkeyboardConfigContent.getConfig4();
                    break;
                case 4:
                    this.config = vxNewkeyboardConfigContent.getConfig5();
                    break;
                default:
                    break;

            }
            if(debugLog) {
                Logger.debug(tag, "VXSonboardSettingFragment" + index + " updateView");
                Logger.debug(tag, "reflashSelfData be called tag is " + index + " isRestored " + isRestore);
                Logger.debug(tag, "reflashSelfData be called " + methodName);
            }
            updateViews(isRestore);
        }
        // The restored flag is consumed even when no content exists, so the reset happens at most
        // once per restore.
        isReflash[index-1] = false;
    }

    /**
     * Copies every value of config into the widgets. On restore it first clears the four extend
     * checkboxes, which, through onCheckedChanged, unlocks their sections.
     */
    private void updateViews(boolean isRestore) {
        if(isRestore){
            cb_gamepad_configuration.setChecked(false);
            cb_rocker.setChecked(false);
            cb_mouse_configuration.setChecked(false);
            cb_adsShutcut.setChecked(false);
        }
        if(config != null) {
            // A disabled slot only updates the checkbox and hides the list, then returns, so the
            // other widgets keep whatever they showed before.
            if(config.getEnabled() == 0){
                Logger.debug(tag,"cb_isEnabled setChecked 1" + (config.getEnabled() != 0));
                cb_isEnabled.setChecked(config.getEnabled() != 0);
                listView_keyboard_setting.setVisibility(View.GONE);
                return;
            }
            listView_keyboard_setting.setVisibility(View.VISIBLE);
            String configName = config.getConfig_name();
            et_customizeName.setText(configName);
            et_gamepad_delay.setProgress(config.getGamepad_delay());

            // Shortcut label comes from config_shutcut_key, joined by getConfigShortcutText.
            String shortcutKeyDes = getConfigShortcutText();

            tv_setting_shortcut_key.setText(shortcutKeyDes);

            Logger.debug(tag,"cb_isEnabled setChecked 2" + (config.getEnabled() != 0));
            cb_isEnabled.setChecked(config.getEnabled() != 0);


            // Nonzero shortcut mode shows as long-press on.
            cb_long_press_switch.setChecked(config.getConfig_shutcut_mode() != 0);

            tv_mouse_name.setText(((VXNewKeyboardSettingActivity)getActivity()).getMouseName());
            tv_mouse_reportRate.setText(((VXNewKeyboardSettingActivity)getActivity()).getMouseReportRate());
            // Sensitivity is stored as a hex string: "0a" parses to 10, and saveConfig writes 10
            // back as "0a".
            et_mouse_sensitivity.setProgress(Integer.parseInt(config.getMouse_sensitivity(), 16));
            // Mouse_AC is read as [frame value, smooth rate, x, y, inversion]; the frame value is
            // turned into its display name for the spinner.
            mouse_frames_adaptation.selectValue(mouseFrames.get(config.getMouse_AC().get(0)));
            et_mouse_smooth_rate.setProgress(config.getMouse_AC().get(1));

            et_mouse_x.setProgress(config.getMouse_AC().get(2));
            et_mouse_y.setProgress(config.getMouse_AC().get(3));
            // Any nonzero fifth element counts as inverted.
            int invertMouseWay = config.getMouse_AC().get(4);
            cb_mouse_inversion.setChecked(invertMouseWay != 0);

            String adsShortcutKey = getAdsKeyName(config.getAds_key().get(0),config.getAds_key().get(1));
            tv_ads_shortcut_key.setText(adsShortcutKey);

            // Stored mode 0 selects rb_switch_ads, 1 selects hold and 2 selects lock; saveConfig
            // writes the same numbers back.
            int adsShutcutMode = config.getAds_shutcut_mode();

            // Firmware newer than 134 additionally supports the lock mode
            if(Integer.parseInt(VersionComparer.removeDots(OTAUtils.getInstance().getVersion())) > 134) {
                rb_lock_ads.setVisibility(View.VISIBLE);
                if(adsShutcutMode == 1){
                    rg_switch_ads_btn.check(R.id.rb_hold_to_ads);
                }else if(adsShutcutMode == 2){
                    rg_switch_ads_btn.check(R.id.rb_lock_ads);
                }else {
                    rg_switch_ads_btn.check(R.id.rb_switch_ads);
                }
            }else {
                rb_lock_ads.setVisibility(View.GONE);
                // Without the lock button, any nonzero mode, including 2, is shown as hold.
                if(adsShutcutMode == 0){
                    rg_switch_ads_btn.check(R.id.rb_switch_ads);
                }else {
                    rg_switch_ads_btn.check(R.id.rb_hold_to_ads);
                }
            }
            // Ads_parameters is [sensitivity, delay] and Ads_AC is [frame value, smooth rate, x,
            // y], mirroring how saveConfig builds them.
            et_ads_sensitivity.setProgress(config.getAds_parameters().get(0));
            et_ads_delay_time.setProgress(config.getAds_parameters().get(1));
            ads_frames_adaptation.selectValue(mouseFrames.get(config.getAds_AC().get(0)));
            et_ads_smooth_rate.setProgress(config.getAds_AC().get(1));
            et_ads_x.setProgress(config.getAds_AC().get(2));
            et_ads_y.setProgress(config.getAds_AC().get(3));
            left_rocker_sensitivity.setProgress(config.getL_dead_rate());
            right_rocker_sensitivity.setProgress(config.getR_dead_rate());

            // Key rows are rebuilt from the bean and the adapter is told to redraw.
            rebuildKeyList();
            keyAdapter.notifyDataSetChanged();
        }else {
            // No config for this slot: it is shown as disabled, with the list hidden.
            Logger.debug(tag,"cb_isEnabled setChecked 3 false");
            cb_isEnabled.setChecked(false);
            listView_keyboard_setting.setVisibility(View.GONE);
        }
    }

    /**
     * Single-key rows come first, then composite rows; each row records which list and position it
     * came from.
     */
    private void rebuildKeyList() {
        if(config != null) {
            keyItems.clear();
            addKeyItems(0);
            addKeyItems(1);
        }
    }

    /**
     * Turns one config list into adapter rows. Key codes are swapped for icon ids (g via
     * groupCodes, b via buttonCodes) and stored as strings; codes missing from a table become null
     * entries.
     */
    private void addKeyItems(int keyType) {
        List<ContentBean> list;
        if(keyType == 0){
            list = config.getSingle_key();
        }else{
            // Any nonzero type is normalized to 1, the composite marker used by the callbacks.
            keyType = 1;
            list = config.getComposite_key();
        }
        if(list == null || list.size() == 0){
            return;
        }
        // Index into the config list, not into keyItems.
        int position = 0;
        for(ContentBean bean : list){
            // entries whose keys are all "00" are empty slots and are skipped
            if(!(bean.getB1() != null && bean.getB2() != null && bean.getG1() != null && bean.getG2() != null && bean.getB1().equals("00")&&bean.getB2().equals("00")&&bean.getG1().equals("00")&&bean.getG2().equals("00"))) {
                HashMap<String, String> map = new HashMap<>();
                String g1 = null;
                Integer g1Code = null;
                String g2 = null;
                Integer g2Code = null;
                String b1 = null;
                Integer b1Code = null;
                String b2 = null;
                Integer b2Code = null;
                String des = null;
                // Each code is looked up only when present; for example a G1 code missing from
                // groupCodes leaves "g1" null in the row.
                if(bean.getG1() != null){
                    g1Code = groupCodes.get(bean.getG1());
                    if(g1Code != null){
                        g1 = g1Code.toString();
                    }
                }

                if(bean.getG2() != null){
                    g2Code = groupCodes.get(bean.getG2());
                    if(g2Code != null){
                        g2 = g2Code.toString();
                    }
                }

                if(bean.getB1() != null){
                    b1Code = buttonCodes.get(bean.getB1());
                    if(b1Code != null){
                        b1 = b1Code.toString();
                    }
                }

                if(bean.getB2() != null){
                    b2Code = buttonCodes.get(bean.getB2());
                    if(b2Code != null){
                        b2 = b2Code.toString();
                    }
                }

                des = bean.getDes();

                map.put("g1",g1);
                map.put("g2",g2);
                map.put("b1",b1);
                map.put("b2",b2);
                map.put("des", des);
                // key_type and key_position go back to onPageRangeSelected/onSizeChanged as
                // (count, position). key_position is the entry's index in the config list.
                map.put("key_type","" + keyType);
                map.put("key_position",""+position);
                keyItems.add(map);
            }
            // The counter advances for skipped all-"00" entries too, so key_position stays equal
            // to the entry's index in the config list that onSizeChanged and showKeyDialog index
            // into. Example: entries [A, empty, B] give B key_position 2.
            position++;
        }
    }

    /**
     * Returns the label of the first ADS key code from the label table (index 0) for a fixed
     * device name; null when no config is loaded.
     */
    private String getAdsKeyName(String adsKeyValue1, String adsKeyValue2) {
        if(config != null){
            return KeyMapConfig.getKeyLabels("Gamesir-VX",getActivity(),0).get(adsKeyValue1);
        }
        return null;
    }

    /**
     * Opens the add/edit mapping dialog. isEdit with keyType 0 or 1 and a list position edits that
     * entry; false, -1, -1 adds a new one. The dialog and its views are built once, but the button
     * listeners are set again on every call so they capture the current isEdit, keyType and
     * position.
     */
    private void showKeyDialog(final boolean isEdit, final int keyType, final int position) {
        if(keyDialog == null) {
            keyDialog = new Dialog(getActivity());
            // Touching outside does not close it; only cancel or a successful confirm dismisses
            // it, and both reset the captured keys.
            keyDialog.setCanceledOnTouchOutside(false);

            keyDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_newvxkeyboardsetting, null);

            // Three interchangeable children for keyPressContainer: the single-key image, the
            // two-key image pair and the hint text; showKeyLayout swaps them in.
            one_keypress = LayoutInflater.from(getActivity()).inflate(R.layout.layout_keypress_one,null);
            iv_single_key = (ImageView) one_keypress.findViewById(R.id.iv_single_key);
            two_keypress = LayoutInflater.from(getActivity()).inflate(R.layout.layout_keypress_two,null);
            iv_combination_key_1 = (ImageView) two_keypress.findViewById(R.id.iv_combination_key_1);
            iv_combination_key_2 = (ImageView) two_keypress.findViewById(R.id.iv_combination_key_2);
            tv_hint = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.layout_keypress_hint,null);

            keyPressContainer = (RelativeLayout) keyDialogView.findViewById(R.id.rl_keyboard);

            rg_normalAndCompositeKey = (RadioGroup) keyDialogView.findViewById(R.id.rg_setting);
            rb_normalKeyboard = (RadioButton) keyDialogView.findViewById(R.id.rb_normalKeyboard);
            rb_compositekeyboard = (RadioButton) keyDialogView.findViewById(R.id.rb_compositekeyboard);

            rl_gamepad_load_1 = (RelativeLayout) keyDialogView.findViewById(R.id.rl_gamepad_1);
            rl_gamepad_load_2 = (RelativeLayout) keyDialogView.findViewById(R.id.rl_gamepad_2);


            clearButton = (TextView) keyDialogView.findViewById(R.id.tv_clear);
            et_set_describe = (EditText)keyDialogView.findViewById(R.id.et_set_describe);
            InputFilter[] filters = new InputFilter[]{
                    new InputFilter.LengthFilter(20),
                    InputFilterUtils.createInvalidCharFilter(getContext(), getString(R.string.Not_support_emoticon_yet)),
                    InputFilterUtils.createSpecialCharFilter(getContext(), getString(R.string.Not_support_emoticon_yet))
            };
            et_set_describe.setFilters(filters);
            cancelButton = (TextView) keyDialogView.findViewById(R.id.tv_cancle);
            confirmButton = (TextView) keyDialogView.findViewById(R.id.tv_confirm);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Both controller-key spinners list the icons in keyCodeList; a selected position is
            // turned into a code through keyNameList at confirm time.
            levelSpinner = new CustomSpinner(getActivity(),getString(R.string.Choose_a_key),keyCodeList,true,true,R.drawable.btn_bg_bk);
            levelSpinner2 = new CustomSpinner(getActivity(),getString(R.string.Choose_a_key),keyCodeList,true,true,R.drawable.btn_bg_bk);
            // Blocks picking the same key in both spinners: if levelSpinner2 holds position 3,
            // choosing 3 here shows a toast and returns false, rejecting the selection. -1 means
            // no selection, so nothing is blocked.
            levelSpinner.setSelectionListener(new CustomSpinner.SelectionListener() {
                @Override
                public boolean onSelect(int selectedPosition) {
                    if(levelSpinner2 != null) {
                        if(debugLog){
                            Logger.debug(tag, "levelSpinner2 selectedPosition is " + levelSpinner2.getSelectedIndex() + " levelSpinner selectedPosition is " + selectedPosition);
                        }
                        if(levelSpinner2.getSelectedIndex() != -1 && levelSpinner2.getSelectedIndex() == selectedPosition) {
                            ToastUtils.showToast(getActivity(), getString(R.string.Choose_different_keys_for_combination), 0);
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                public void onClear() {

                }


            });

            // Mirror check against levelSpinner.
            levelSpinner2.setSelectionListener(new CustomSpinner.SelectionListener() {
                @Override
                public boolean onSelect(int selectedPosition) {
                    if(levelSpinner != null){
                        if(debugLog){
                            Logger.debug(tag, "levelSpinner selectedPosition is " + levelSpinner.getSelectedIndex() + " levelSpinner2 selectedPosition is " + selectedPosition);
                        }
                        if(levelSpinner.getSelectedIndex() != -1 && selectedPosition == levelSpinner.getSelectedIndex()){
                            ToastUtils.showToast(getActivity(), getString(R.string.Choose_different_keys_for_combination), 0);
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                public void onClear() {

                }
            });
            // Each spinner fills its container, centered.
            rl_gamepad_load_1.addView(levelSpinner,params);
            rl_gamepad_load_2.addView(levelSpinner2,params);

            keyDialog.setContentView(keyDialogView);
        }

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear only resets the captured keys of the tab that is showing; spinner choices
                // and the description remain.
                if(rg_normalAndCompositeKey.getCheckedRadioButtonId() == R.id.rb_normalKeyboard){
                    clearSingleKey();
                }else if(rg_normalAndCompositeKey.getCheckedRadioButtonId() == R.id.rb_compositekeyboard){
                    clearCompositeKeys();
                }
            }
        });

        // Cancel discards captured keys but leaves config untouched.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(keyDialog.isShowing()){
                    resetKeyDialog();
                    keyDialog.dismiss();
                }
            }
        });

        rg_normalAndCompositeKey.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching tabs swaps the key area: the key images when that tab already has a
                // captured key, otherwise the hint.
                keyPressContainer.removeAllViews();
                switch (checkedId){
                    case R.id.rb_compositekeyboard:
                        rb_compositekeyboard.setTextColor(getResources().getColor(R.color.colorwhite));
                        rb_normalKeyboard.setTextColor(getResources().getColor(R.color.colorblack));
                        // For example, a first composite key already captured shows the two-key
                        // images; none shows the hint.
                        if(pressedKeyboard1 == null){
                            showKeyLayout(0);
                        }else {
                            showKeyLayout(1);
                        }
                        break;
                    case R.id.rb_normalKeyboard:
                        rb_normalKeyboard.setTextColor(getResources().getColor(R.color.colorwhite));
                        rb_compositekeyboard.setTextColor(getResources().getColor(R.color.colorblack));
                        if(pressedSingleKey == null){
                            showKeyLayout(0);
                        }else {
                            showKeyLayout(1);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // Validates the dialog and writes the mapping into config. At least one controller key
        // must be chosen, and the tab must have a captured key. The target list follows the tab
        // and the number of keys captured, and an edit can move an entry between the single and
        // composite lists.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only used in the log line below.
                String checkedRadioButton = null;
                if(rg_normalAndCompositeKey.getCheckedRadioButtonId() == R.id.rb_normalKeyboard){
                    checkedRadioButton = "rb_normalKeyboard";
                }else if(rg_normalAndCompositeKey.getCheckedRadioButtonId() == R.id.rb_compositekeyboard){
                    checkedRadioButton = "rb_compositekeyboard";
                }
                if(debugLog){
                    Logger.debug(tag,"checkedRadioButton is " + checkedRadioButton +
                            (rg_normalAndCompositeKey.getCheckedRadioButtonId() == R.id.rb_normalKeyboard) +
                            " pressedSingleKey is " + pressedSingleKey +
                            " pressedKeyboard1Value is " + pressedKeyboard1 +
                            " pressedKeyboard2Value is " + pressedKeyboard2);
                }
                // "00" marks an unused slot, the same marker addKeyItems skips when all four
                // fields hold it.
                String g1 = "00";
                String g2 = "00";

                String b1 = "00";
                String b2 = "00";

                // Spinner positions index keyNameList; -1 or an index past its end keeps "00".
                int g1Index = levelSpinner.getSelectedIndex();
                int g2Index = levelSpinner2.getSelectedIndex();

                if(g1Index != -1 && g1Index < keyNameList.size()) {
                    g1 = keyNameList.get(g1Index);
                }
                if(g2Index != -1 && g2Index < keyNameList.size()) {
                    g2 = keyNameList.get(g2Index);
                }
                // A mapping needs at least one controller key; with both spinners empty nothing is
                // saved and the dialog stays open.
                if(g1.equals("00") && g2.equals("00")){
                    Toast.makeText(getContext(), R.string.Choose_a_controller_key, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Normal tab: one device key, stored with b2 "00".
                if(rg_normalAndCompositeKey.getCheckedRadioButtonId() == R.id.rb_normalKeyboard) {
                    if(pressedSingleKey != null){
                        b1 = pressedSingleKey;
                        b2 = "00";
                        // Editing a single entry in place overwrites its five fields.
                        if(isEdit) {
                            if (keyType == 0) {
                                config.getSingle_key().get(position).setB1(b1);
                                config.getSingle_key().get(position).setB2(b2);
                                config.getSingle_key().get(position).setG1(g1);
                                config.getSingle_key().get(position).setG2(g2);
                                config.getSingle_key().get(position).setDes(et_set_describe.getText().toString());
                            } else if (keyType == 1) {
                                // Editing a composite entry into a single key moves it. The
                                // 30-entry single limit is checked before the composite entry is
                                // removed, so a rejected move loses nothing.
                                List<ContentBean> list = config.getSingle_key();
                                if (list != null && list.size() >= 30) {
                                    ToastUtils.showToast(getActivity(), getString(R.string.Set_maximum_30_key_layouts), Toast.LENGTH_SHORT);
                                    return;
                                }
                                List<ContentBean> composite_key = config.getComposite_key();
                                composite_key.remove(position);

                                ContentBean bean = new ContentBean();
                                bean.setB1(b1);
                                bean.setB2(b2);
                                bean.setG1(g1);
                                bean.setG2(g2);
                                bean.setDes(et_set_describe.getText().toString());
                                if(list == null){
                                    list = new ArrayList<>();
                                    list.add(bean);
                                    config.setSingle_key(list);
                                }else {
                                    // New and moved entries are inserted at the front, so they
                                    // appear first in the list.
                                    list.add(0,bean);
                                }
                            }
                        } else {
                            // Adding a new single entry, capped at 30.
                            List<ContentBean> list = config.getSingle_key();
                            if (list != null && list.size() >= 30) {
                                ToastUtils.showToast(getActivity(), getString(R.string.Set_maximum_30_key_layouts), Toast.LENGTH_SHORT);
                                return;
                            }

                            ContentBean bean = new ContentBean();
                            bean.setB1(b1);
                            bean.setB2(b2);
                            bean.setG1(g1);
                            bean.setG2(g2);
                            bean.setDes(et_set_describe.getText().toString());
                            if(list == null){
                                list = new ArrayList<>();
                                list.add(bean);
                                config.setSingle_key(list);
                            }else {
                                list.add(0,bean);
                            }
                        }

                        // The description is recorded under its key combination and then applied
                        // back to the bean before the rows are rebuilt.
                        saveDescription(g1, g2, b1, b2, et_set_describe.getText().toString());
                        saveDescMap();
                        rebuildKeyList();
                        // Captured keys are reset only on success; any toast-and-return path above
                        // leaves the dialog and its state as they were.
                        if(keyDialog.isShowing()){
                            resetKeyDialog();
                            keyDialog.dismiss();
                        }
                        keyAdapter.notifyDataSetChanged();
                    }else {
                        // Normal tab with no captured key: hint toast, nothing saved.
                        Toast.makeText(getActivity(), R.string.not_keyboard_hint, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }else if(rg_normalAndCompositeKey.getCheckedRadioButtonId() == R.id.rb_compositekeyboard) {
                    // Composite tab: with only the first key captured the result is still stored
                    // as a single entry; with two keys it goes to the composite list.
                    if(pressedKeyboard1 != null){
                        b1 = pressedKeyboard1;
                        if(pressedKeyboard2 == null){
                            b2 = "00";
                        }else {
                            b2 = pressedKeyboard2;
                        }
                        if(isEdit) {
                            // One captured key while editing: it behaves like the normal tab,
                            // editing in place or moving a composite entry to the single list
                            // under the 30 limit.
                            if (pressedKeyboard2 == null) {
                                if (keyType == 0) {
                                    config.getSingle_key().get(position).setB1(b1);
                                    config.getSingle_key().get(position).setB2(b2);
                                    config.getSingle_key().get(position).setG1(g1);
                                    config.getSingle_key().get(position).setG2(g2);
                                    config.getSingle_key().get(position).setDes(et_set_describe.getText().toString());
                                } else if (keyType == 1) {
                                    List<ContentBean> list = config.getSingle_key();
                                    if (list != null && list.size() >= 30) {
                                        ToastUtils.showToast(getActivity(), getString(R.string.Set_maximum_30_key_layouts), Toast.LENGTH_SHORT);
                                        return;
                                    }
                                    List<ContentBean> composite_key = config.getComposite_key();
                                    composite_key.remove(position);

                                    ContentBean bean = new ContentBean();
                                    bean.setB1(b1);
                                    bean.setB2(b2);
                                    bean.setG1(g1);
                                    bean.setG2(g2);
                                    bean.setDes(et_set_describe.getText().toString());
                                    if(list == null){
                                        list = new ArrayList<>();
                                        list.add(bean);
                                        config.setSingle_key(list);
                                    }else {
                                        list.add(0,bean);
                                    }
                                }
                            } else {
                                // Two captured keys: a composite entry is edited in place, and a
                                // single entry is moved to the composite list, which is capped at
                                // 10.
                                if (keyType == 1) {
                                    config.getComposite_key().get(position).setB1(b1);
                                    config.getComposite_key().get(position).setB2(b2);
                                    config.getComposite_key().get(position).setG1(g1);
                                    config.getComposite_key().get(position).setG2(g2);
                                    config.getComposite_key().get(position).setDes(et_set_describe.getText().toString());
                                } else if (keyType == 0) {
                                    List<ContentBean> list = config.getComposite_key();
                                    if (list != null && list.size() >= 10) {
                                        ToastUtils.showToast(getActivity(), getString(R.string.Set_maximum_10_sets), Toast.LENGTH_SHORT);
                                        return;
                                    }
                                    List<ContentBean> single_key = config.getSingle_key();
                                    single_key.remove(position);

                                    ContentBean bean = new ContentBean();
                                    bean.setB1(b1);
                                    bean.setB2(b2);
                                    bean.setG1(g1);
                                    bean.setG2(g2);
                                    bean.setDes(et_set_describe.getText().toString());
                                    if(list == null){
                                        list = new ArrayList<>();
                                        list.add(bean);
                                        config.setComposite_key(list);
                                    }else {
                                        list.add(0,bean);
                                    }
                                }
                            }
                        }else {
                            // New entry: goes to the single list (limit 30) with one key, or to
                            // the composite list (limit 10) with two.
                            if(pressedKeyboard2 == null) {
                                List<ContentBean> list = config.getSingle_key();
                                if (list != null && list.size() >= 30) {
                                    ToastUtils.showToast(getActivity(), getString(R.string.Set_maximum_30_key_layouts), Toast.LENGTH_SHORT);
                                    return;
                                }

                                ContentBean bean = new ContentBean();
                                bean.setB1(b1);
                                bean.setB2(b2);
                                bean.setG1(g1);
                                bean.setG2(g2);
                                bean.setDes(et_set_describe.getText().toString());
                                if(list == null){
                                    list = new ArrayList<>();
                                    list.add(bean);
                                    config.setSingle_key(list);
                                }else {
                                    list.add(0,bean);
                                }
                            }else {
                                List<ContentBean> list = config.getComposite_key();
                                if (list != null && list.size() >= 10) {
                                    ToastUtils.showToast(getActivity(), getString(R.string.Set_maximum_10_sets), Toast.LENGTH_SHORT);
                                    return;
                                }
                                
                                ContentBean bean = new ContentBean();
                                bean.setB1(b1);
                                bean.setB2(b2);
                                bean.setG1(g1);
                                bean.setG2(g2);
                                bean.setDes(et_set_describe.getText().toString());
                                if(list == null){
                                    list = new ArrayList<>();
                                    list.add(bean);
                                    config.setComposite_key(list);
                                }else {
                                    list.add(0,bean);
                                }
                            }
                        }

                        // Same description key layout as the normal tab, with a missing second key
                        // written as "00".
                        saveDescription(g1, g2, pressedKeyboard1, pressedKeyboard2 == null ? "00" : pressedKeyboard2,et_set_describe.getText().toString());
                        saveDescMap();
                        rebuildKeyList();
                        if(keyDialog.isShowing()) {
                            resetKeyDialog();
                            keyDialog.dismiss();
                        }
                        keyAdapter.notifyDataSetChanged();
                    }else {
                        Toast.makeText(getActivity(), R.string.not_keyboard_hint, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        });
        // Loads the entry being edited, or a blank state, before showing the dialog; show is
        // skipped if it is already visible.
        fillKeyDialog(isEdit,keyType,position);
        if(!keyDialog.isShowing()) {
            keyDialog.show();
        }
    }

    /**
     * Puts the hint (0) or the key images (1) for the selected tab into the container; other
     * values leave it empty.
     */
    private void showKeyLayout(int view_type){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // These child views are reused across calls and a view can have only one parent, so the
        // container is emptied before each add.
        keyPressContainer.removeAllViews();
        if(rg_normalAndCompositeKey.getCheckedRadioButtonId() == R.id.rb_normalKeyboard) {
            if (view_type == 0) {
                keyPressContainer.addView(tv_hint, params);
            } else if (view_type == 1) {
                keyPressContainer.addView(one_keypress, params);
            }
        }else if(rg_normalAndCompositeKey.getCheckedRadioButtonId() == R.id.rb_compositekeyboard){
            if (view_type == 0) {
                keyPressContainer.addView(tv_hint,params);
            }else if(view_type == 1){
                keyPressContainer.addView(two_keypress,params);
            }
        }
    }

    /**
     * Forgets the normal-tab key and goes back to the hint.
     */
    private void clearSingleKey(){
        pressedSingleKey = null;
        iv_single_key.setImageDrawable(null);

        showKeyLayout(0);
    }


    /**
     * Forgets both composite keys and goes back to the hint.
     */
    private void clearCompositeKeys(){
        pressedKeyboard1 = null;
        pressedKeyboard2 = null;
        iv_combination_key_1.setImageDrawable(null);
        iv_combination_key_2.setImageDrawable(null);
        showKeyLayout(0);
    }

    /**
     * Clears the captured keys of both tabs; spinner choices and the description are reset later
     * by fillKeyDialog.
     */
    private void resetKeyDialog(){
        pressedSingleKey = null;
        pressedKeyboard1 = null;
        pressedKeyboard2 = null;
        iv_single_key.setImageDrawable(null);
        iv_combination_key_1.setImageDrawable(null);
        iv_combination_key_2.setImageDrawable(null);
        showKeyLayout(0);
    }

    /**
     * Resets every dialog input, then, when editing, checks the matching tab and loads the entry's
     * description, controller keys and device keys. For a new mapping the normal tab shows the
     * hint. The entry at position must exist in the selected list.
     */
    private void fillKeyDialog(boolean isEdit, int keyType, int position){
        levelSpinner.clearSelection();
        levelSpinner2.clearSelection();
        et_set_describe.setText(null);
        pressedSingleKey = null;
        pressedKeyboard1 = null;
        pressedKeyboard2 = null;

        iv_single_key.setImageDrawable(null);
        iv_combination_key_1.setImageDrawable(null);
        iv_combination_key_2.setImageDrawable(null);

        if(isEdit) {
            if(keyType == 0){
                rg_normalAndCompositeKey.check(R.id.rb_normalKeyboard);
                List<ContentBean> list = config.getSingle_key();
                et_set_describe.setText(list.get(position).getDes());
                String g1 = list.get(position).getG1();
                String g2 = list.get(position).getG2();
                int g1Position = -1;
                int g2Position = -1;
                // Codes not in keyNameList give -1, which leaves that spinner without a selection.
                if(g1 != null) {
                    g1Position = keyNameList.indexOf(g1);
                }
                if(g2 != null) {
                    g2Position = keyNameList.indexOf(g2);
                }
                levelSpinner.setSelection(g1Position);
                levelSpinner2.setSelection(g2Position);

                int stringResId = -1;
                String b1 = list.get(position).getB1();
                String b2 = list.get(position).getB2();

                // The first of b1 and b2 found in buttonCodes becomes the captured single key.
                if(b1 != null && buttonCodes.containsKey(b1)){
                    stringResId = buttonCodes.get(b1);
                    pressedSingleKey = b1;
                }else if(b2 != null && buttonCodes.containsKey(b2)){
                    stringResId = buttonCodes.get(b2);
                    pressedSingleKey = b2;
                }

                if(stringResId != -1){
                    iv_single_key.setImageResource(stringResId);
                }

                showKeyLayout(1);
            }else if(keyType == 1){
                rg_normalAndCompositeKey.check(R.id.rb_compositekeyboard);
                List<ContentBean> list = config.getComposite_key();
                et_set_describe.setText(list.get(position).getDes());
                String g1 = list.get(position).getG1();
                String g2 = list.get(position).getG2();
                int g1Position = -1;
                int g2Position = -1;
                if(g1 != null) {
                    g1Position = keyNameList.indexOf(g1);
                }
                if(g2 != null) {
                    g2Position = keyNameList.indexOf(g2);
                }
                levelSpinner.setSelection(g1Position);
                levelSpinner2.setSelection(g2Position);
                int stringResId1 = -1;
                int stringResId2 = -1;
                String b1 = list.get(position).getB1();
                String b2 = list.get(position).getB2();
                // Entries with only b2 set are shifted into the first slot. Example: b1 "00" (not
                // found) and b2 found gives pressedKeyboard1 = b2, and both resource ids point at
                // b2's icon, so both images show it.
                if(b1 != null && buttonCodes.containsKey(b1)){
                    stringResId1 = buttonCodes.get(b1);
                    pressedKeyboard1 = b1;
                }
                if(b2 != null && buttonCodes.containsKey(b2)){
                    stringResId2 = buttonCodes.get(b2);
                    if(pressedKeyboard1 == null){
                        pressedKeyboard1 = b2;
                        stringResId1 = buttonCodes.get(b2);
                    }else {
                        pressedKeyboard2 = b2;
                        stringResId2 = buttonCodes.get(b2);
                    }
                }
                if(stringResId1 != -1){
                    iv_combination_key_1.setImageResource(stringResId1);
                }
                if(stringResId2 != -1){
                    iv_combination_key_2.setImageResource(stringResId2);
                }
                showKeyLayout(1);
            }
        }else {
            // New mapping: normal tab with the hint.
            rg_normalAndCompositeKey.check(R.id.rb_normalKeyboard);
            showKeyLayout(0);
        }
    }

    /**
     * Stores the description under "g1&g2&b1&b2" in this slot's map, creating the map on first
     * use. For example the codes X, 00, Y, 00 give the key "X&00&Y&00". Nothing is stored when
     * descMaps was never loaded.
     */
    private void saveDescription(String g1, String g2, String b1, String b2, String des){
        if(descMaps != null) {
            LinkedTreeMap<String, String> map1 = descMaps.get("" + index);
            if (map1 == null) {
                map1 = new LinkedTreeMap<>();
                descMaps.put("" + index, map1);
            }

            String key = g1 + "&" + g2 + "&" + b1 + "&" + b2;
            map1.put(key, des);
        }
    }

    /**
     * KeyboardConfigUtils pushes this slot's descriptions into config.
     */
    private void saveDescMap(){
        if(config != null) {
            KeyboardConfigUtils.applyDescriptionsToBean(config, descMaps.get("" + index));
        }
    }

    /**
     * Requires groupCodes and mouseFrames to be set first, as onActivityCreated does.
     */
    private void initData(){
        buildKeyLists();
        buildMouseFrameLists();
    }

    /**
     * One pass over groupCodes fills both lists, keeping them the same length and order.
     */
    private void buildKeyLists() {
        keyNameList = new ArrayList<>();
        keyCodeList = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : groupCodes.entrySet()){
            keyNameList.add(entry.getKey());
            keyCodeList.add(entry.getValue());
        }
    }

    /**
     * Keeps mouseFrameValues and mouseFrameNames index-aligned in mouseFrames order, which
     * saveConfig relies on to map a name back to its value.
     */
    public void buildMouseFrameLists() {
        mouseFrameValues = new ArrayList<>();
        mouseFrameNames = new ArrayList<>();
        for (Map.Entry<Integer,String> entry : mouseFrames.entrySet()){
            if(debugLog){
                Logger.debug(tag," is " + entry.getKey() + "mouseFramesValue is " + entry.getValue());
            }
            mouseFrameValues.add(entry.getKey());
            mouseFrameNames.add(entry.getValue());
        }
    }

    /**
     * Click handler for the slot checkbox, the help icon, the add button, the panel toggles and
     * the two shortcut fields.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cb_isEnabled:
                // Checking turns the slot on. Unchecking asks for confirmation. Close re-checks the
                // box, and sure saves the config and removes this slot.
                if(!cb_isEnabled.isChecked()){
                    showCloseConfigDialog();
                }else {
                    setConfigEnabled(true);
                }
                break;
            case R.id.iv_ads_setting_question:
                // The help page depends on the app language suffix: one page for "zh", one for
                // "ja", and a default otherwise.
                String lang = DeviceUtils2.getAppLanguage(getActivity());
                if (lang.endsWith("zh")) {
                    UrlOpener.openUrl(getActivity(),"http://www.vendor.example/url/gcrux");

                } else if (lang.endsWith("ja")) {
                    UrlOpener.openUrl(getActivity(),"http://www.vendor.example/url/vx-aimswitch-jp");

                } else {
                    UrlOpener.openUrl(getActivity(),"http://www.vendor.example/url/vx-button-customization");

                }
                break;
            // Adding is blocked only when both lists are full. With 30 single and 5 composite
            // entries the dialog still opens, and a new single entry is then rejected inside
            // confirm.
            case R.id.ll_add_btn_gamepad_map:
                if(config == null){
                    return;
                }

                if(config.getSingle_key() != null && config.getComposite_key() != null && config.getSingle_key().size() >= 30 && config.getComposite_key().size() >= 10){
                    ToastUtils.showToast(getActivity(), getString(R.string.Set_maximum_40), 0);
                    return;
                }
                showKeyDialog(false, -1, -1);
                break;
            // The close/open handles toggle the detail panel; each click sets both views.
            case R.id.rl_ads_more_setting_close:
                rl_ads_more_setting_open.setVisibility(View.VISIBLE);
                ll_ads_more_setting.setVisibility(View.GONE);
                break;
            case R.id.rl_ads_more_setting_open:
                rl_ads_more_setting_open.setVisibility(View.GONE);
                ll_ads_more_setting.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_mouse_more_setting_close:
                rl_mouse_more_setting_open.setVisibility(View.VISIBLE);
                ll_mouse_more_setting.setVisibility(View.GONE);
                break;
            case R.id.rl_mouse_more_setting_open:
                rl_mouse_more_setting_open.setVisibility(View.GONE);
                ll_mouse_more_setting.setVisibility(View.VISIBLE);
                break;

            // Arming one shortcut field disarms the other, so a key press is routed to only one
            // field; clicking an armed field disarms it.
            case R.id.tv_ads_shortcut_key:
                if(tv_setting_shortcut_key.isChecked()){
                    tv_setting_shortcut_key.setChecked(false);
                }
                tv_ads_shortcut_key.setChecked(!tv_ads_shortcut_key.isChecked());
                break;
            case R.id.tv_setting_shortcut_key:
                if(tv_ads_shortcut_key.isChecked()){
                    tv_ads_shortcut_key.setChecked(false);
                }
                tv_setting_shortcut_key.setChecked(!tv_setting_shortcut_key.isChecked());
                break;
            default:
                break;
        }
    }

    /**
     * Row delete callback: count is the row's key_type (0 single, otherwise composite) and
     * position is its key_position, so the entry is removed from the matching config list and the
     * rows are rebuilt.
     */
    @Override
    public void onSizeChanged(int count,int position) {
        if(count == 0) {
            List<ContentBean> list = config.getSingle_key();
            list.remove(position);
        }else{
            List<ContentBean> list = config.getComposite_key();
            list.remove(position);
        }
        rebuildKeyList();
        keyAdapter.notifyDataSetChanged();
    }

    /**
     * Row click callback: the edit dialog opens only while the keyboard section is not copied from
     * config1.
     */
    @Override
    public void onPageRangeSelected(int count,int position) {
        if(cb_gamepad_configuration != null && !cb_gamepad_configuration.isChecked()) {
            showKeyDialog(true, count, position);
        }
    }

    @Override
    public void onPageSelected2(int count) {

    }

    @Override
    public void onCountChanged(int counts) {

    }

    /**
     * Handles the four extend checkboxes. Checking one copies that section from config1 into this
     * slot and locks it. Unchecking unlocks it but keeps the copied values. Nothing happens when
     * config1 is null.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if(id != R.id.cb_isEnabled){
            ConfigBean configBean = VXNewKeyboardSettingActivity.getConfigContent().getConfig1();
            if (configBean != null) {
                switch (id){
                    case R.id.cb_extend_main_setting_keyboard:
                        if(isChecked){
                            // The copy runs before locking; it saves the UI and reloads the view
                            // from the updated bean.
                            copyKeyboardFrom(configBean);
                        }
                        setKeyboardExtendEnabled(isChecked);
                        break;
                    case R.id.cb_extend_main_setting_rocker:
                        if(isChecked){
                            copyRockerFrom(configBean);
                        }
                        setRockerEnabled(isChecked);
                        break;
                    case R.id.cb_extend_main_setting_mouse:
                        if(isChecked){
                            copyMouseFrom(configBean);
                        }
                        setMouseEnabled(isChecked);
                        break;
                    case R.id.cb_extend_main_setting_ads:
                        if(isChecked){
                            copyAdsFrom(configBean);
                        }
                        setAdsEnabled(isChecked);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * true hides the add button (INVISIBLE keeps its space), switches the adapter's edit mode and
     * disables the delay slider; false restores them.
     */
    private void setKeyboardExtendEnabled(boolean enabled) {
        ll_add_btn_gamepad_map.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        keyAdapter.setEditMode(enabled);
        et_gamepad_delay.setDisabled(enabled);
        keyAdapter.notifyDataSetChanged();

    }

    /**
     * true disables the header and both stick sliders.
     */
    private void setRockerEnabled(boolean enabled) {
        header_view_rocker.setEnabled(!enabled);
        left_rocker_sensitivity.setDisabled(enabled);
        right_rocker_sensitivity.setDisabled(enabled);
    }

    /**
     * true makes the content layout intercept touches and disables the shortcut field, sliders and
     * spinner. It also forces the detail panel open without its collapse handle. false shows the
     * handle again but leaves the panel as it is.
     */
    private void setAdsEnabled(boolean enabled) {
        adsContentLayout.setInterceptAll(enabled);
        tv_ads_shortcut_key.setDisabled(enabled);

        et_ads_delay_time.setDisabled(enabled);
        et_ads_sensitivity.setDisabled(enabled);
        et_ads_smooth_rate.setDisabled(enabled);
        et_ads_x.setDisabled(enabled);
        et_ads_y.setDisabled(enabled);
        ads_frames_adaptation.setDisabled(enabled);

        rl_ads_more_setting_close.setVisibility(enabled ? View.GONE : View.VISIBLE);
        if(enabled) {
            ll_ads_more_setting.setVisibility(View.VISIBLE);
            rl_ads_more_setting_open.setVisibility(View.GONE);
        }

    }

    /**
     * Mouse counterpart of setAdsEnabled: true intercepts touches, disables the controls and
     * forces the detail panel open.
     */
    private void setMouseEnabled(boolean enabled) {
        mouseContentLayout.setInterceptAll(enabled);

        et_mouse_sensitivity.setDisabled(enabled);
        et_mouse_smooth_rate.setDisabled(enabled);
        et_mouse_x.setDisabled(enabled);
        et_mouse_y.setDisabled(enabled);
        rl_mouse_more_setting_close.setVisibility(enabled ? View.GONE : View.VISIBLE);

        mouse_frames_adaptation.setDisabled(enabled);
        if(enabled) {
            ll_mouse_more_setting.setVisibility(View.VISIBLE);
            rl_mouse_more_setting_open.setVisibility(View.GONE);
        }

    }

    /**
     * Turning the slot on: an invalid config is replaced by a freshly initialized bean stored into
     * the slot's shared config, while a valid one just gets enabled = 1. The view is then
     * reloaded. Turning it off saves and hides the list.
     */
    private void setConfigEnabled(boolean isChecked) {
        if (isChecked) {
            if(!KeyboardConfigUtils.isValidConfig(config)){
                config = new ConfigBean();
                KeyboardConfigUtils.initConfig(((VXNewKeyboardSettingActivity)getActivity()).getKeyboardType(),config,et_customizeName.getText().toString(),index);
                VXNewkeyboardConfigContent vxNewkeyboardConfigContent = VXNewKeyboardSettingActivity.getConfigContent();
                if(vxNewkeyboardConfigContent != null){
                    // Same slot-to-config mapping as refreshView, writing instead of reading.
                    switch (index){
                        case 1:
                            vxNewkeyboardConfigContent.setConfig2(config);
                            break;
                        case 2:
                            vxNewkeyboardConfigContent.setConfig3(config);
                            break;
                        case 3:
                            vxNewkeyboardConfigContent.setConfig4(config);
                            break;
                        case 4:
                            vxNewkeyboardConfigContent.setConfig5(config);
                            break;
                        default:
                            break;

                    }
                }
            }else {
                if (config.getEnabled() == 0) {
                    config.setEnabled(1);
                }
            }
            listView_keyboard_setting.setVisibility(View.VISIBLE);
            refreshView("this.enableConfig");

        } else {
            if(config != null) {
                saveConfig();
                listView_keyboard_setting.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the current UI into the bean before the activity removes this slot, so the final
     * state is saved first.
     */
    private void saveAndRemoveConfig() {
        if(config != null) {
            saveConfig();
            ((VXNewKeyboardSettingActivity) getActivity()).removeConfig(index);
        }
    }

    /**
     * Replaces this slot's key lists and gamepad delay with copies from config0. saveConfig runs
     * first so unsaved edits in other sections survive the reload by refreshView.
     */
    private void copyKeyboardFrom(ConfigBean config0) {
        if(config != null && config0 != null){
            saveConfig();
            config.setGamepad_delay(config0.getGamepad_delay());

            // New ContentBean objects are made field by field, so later edits here do not change
            // config0's entries.
            List<ContentBean> compositeKeys = new ArrayList<>();
            List<ContentBean> normalKeys = new ArrayList<>();

            List<ContentBean> old_compositeKeys = config0.getComposite_key();
            List<ContentBean> old_normalKeys = config0.getSingle_key();
            if(old_compositeKeys != null) {
                for (ContentBean contentBean : old_compositeKeys) {
                    ContentBean bean = new ContentBean();
                    bean.setB1(contentBean.getB1());
                    bean.setB2(contentBean.getB2());
                    bean.setG1(contentBean.getG1());
                    bean.setG2(contentBean.getG2());
                    bean.setDes(contentBean.getDes());
                    compositeKeys.add(bean);
                }
            }
            if(old_normalKeys != null) {
                for (ContentBean contentBean : old_normalKeys) {
                    ContentBean bean = new ContentBean();
                    bean.setB1(contentBean.getB1());
                    bean.setB2(contentBean.getB2());
                    bean.setG1(contentBean.getG1());
                    bean.setG2(contentBean.getG2());
                    bean.setDes(contentBean.getDes());
                    normalKeys.add(bean);
                }
            }
            config.setComposite_key(compositeKeys);
            config.setSingle_key(normalKeys);
            refreshView("this.extendMainSettingKeyboard");
        }
    }

    /**
     * Copies only the two stick dead-zone rates, after saving the UI for the same reason as
     * copyKeyboardFrom.
     */
    private void copyRockerFrom(ConfigBean config0) { 
        if(config != null && config0 != null){
            saveConfig();
            config.setL_dead_rate(config0.getL_dead_rate());
            config.setR_dead_rate(config0.getR_dead_rate());
            refreshView("this.extendMainSettingRocker");
        }
    }

    /**
     * Copies the ADS key, mode, parameters, AC values and curve into new lists so the slots do not
     * share list objects.
     */
    private void copyAdsFrom(ConfigBean config0) {
        if(config != null && config0 != null){
            saveConfig();
            ArrayList<String> adsKeys = new ArrayList<>();
            adsKeys.addAll(config0.getAds_key());
            config.setAds_key(adsKeys);
            config.setAds_shutcut_mode(config0.getAds_shutcut_mode());
            ArrayList<Integer> adsParams = new ArrayList<>();
            adsParams.addAll(config0.getAds_parameters());
            config.setAds_parameters(adsParams);
            ArrayList<Integer> ads_AC = new ArrayList<>();
            ads_AC.addAll(config0.getAds_AC());
            config.setAds_AC(ads_AC);
            ArrayList<Integer> ads_curve = new ArrayList<>();
            ads_curve.addAll(config0.getAds_curve());
            config.setAds_curve(ads_curve);
            refreshView("this.extendMainSettingAds");
        }
    }

    /**
     * Copies mouse sensitivity, AC values and curve into new lists.
     */
    private void copyMouseFrom(ConfigBean config0) {
        if(config != null && config0 != null){
            saveConfig();
            config.setMouse_sensitivity(config0.getMouse_sensitivity());
            ArrayList<Integer> mouseAC = new ArrayList<>();
            mouseAC.addAll(config0.getMouse_AC());
            config.setMouse_AC(mouseAC);
            ArrayList<Integer> mouseCurve = new ArrayList<>();
            mouseCurve.addAll(config0.getMouse_curve());
            config.setMouse_curve(mouseCurve);
            refreshView("this.extendMainSettingMouse");
        }
    }

    /**
     * Writes every widget value back into config, using the layouts updateViews reads: Mouse_AC
     * [frame, smooth, x, y, inversion], Ads_parameters [sensitivity, delay] and Ads_AC [frame,
     * smooth, x, y]. Key lists are not touched here because the dialog and delete callbacks
     * already edit them directly.
     */
    public void saveConfig(){
        if(debugLog){
            Logger.debug(tag,"VXSonboardSettingFragment " + index + " saveData");
        }
        if(KeyboardConfigUtils.isValidConfig(config)) {
            config.setEnabled(cb_isEnabled.isChecked() ? 1 : 0);
            // A blank or whitespace-only name keeps the stored name.
            if(!StringUtils.isEmptyTrimmed(et_customizeName.getText().toString())) {
                config.setConfig_name(et_customizeName.getText().toString());
            }

            config.setConfig_shutcut_mode(cb_long_press_switch.isChecked() ? 1 : 0);
            config.setGamepad_delay(et_gamepad_delay.getProgress());

            // Stored as two lowercase hex digits: progress 10 becomes "0a", and 255 becomes "ff".
            config.setMouse_sensitivity(String.format("%02x", et_mouse_sensitivity.getProgress()));
            ArrayList<Integer> mouseAC = new ArrayList<>();
            if(debugLog){
                Logger.debug(tag, "mouse_frames_adaptation showText is " + mouse_frames_adaptation.getText() + " index is " + mouseFrameNames.indexOf(mouse_frames_adaptation.getText()));
            }

            // The spinner shows a name; its index in mouseFrameNames picks the value from
            // mouseFrameValues, so the text must be one of those names.
            mouseAC.add(mouseFrameValues.get(mouseFrameNames.indexOf(mouse_frames_adaptation.getText())));
            mouseAC.add(et_mouse_smooth_rate.getProgress());

            mouseAC.add(et_mouse_x.getProgress());
            mouseAC.add(et_mouse_y.getProgress());
            mouseAC.add(cb_mouse_inversion.isChecked() ? 1 : 0);
            config.setMouse_AC(mouseAC);
            // Radio choice to mode: hold 1, lock 2, anything else 0.
            int shutcutMode = 0;
            if(rg_switch_ads_btn.getCheckedRadioButtonId() == R.id.rb_hold_to_ads){
                shutcutMode = 1;
            }else if(rg_switch_ads_btn.getCheckedRadioButtonId() == R.id.rb_lock_ads){
                shutcutMode = 2;
            }

            config.setAds_shutcut_mode(shutcutMode);
            ArrayList<Integer> adsParams = new ArrayList<>();
            adsParams.add(et_ads_sensitivity.getProgress());
            adsParams.add(et_ads_delay_time.getProgress());
            config.setAds_parameters(adsParams);
            ArrayList<Integer> ads_AC = new ArrayList<>();
            ads_AC.add(mouseFrameValues.get(mouseFrameNames.indexOf(ads_frames_adaptation.getText())));
            ads_AC.add(et_ads_smooth_rate.getProgress());
            ads_AC.add(et_ads_x.getProgress());
            ads_AC.add(et_ads_y.getProgress());

            config.setAds_AC(ads_AC);

            config.setL_dead_rate(left_rocker_sensitivity.getProgress());
            config.setR_dead_rate(right_rocker_sensitivity.getProgress());
        }
    }

    /**
     * Entry point for device key presses. The raw code is first mapped to a label for the device
     * and keyboard model. An open dialog takes the key first, then the armed ADS field, then the
     * armed slot shortcut field. With none of them active the press is ignored.
     */
    public void onKeyPressed(String keyCode, String name) {
        String label = KeyMapConfig.mapKeyCode(OTAUtils.getInstance().getDeviceName(),((VXNewKeyboardSettingActivity)getActivity()).getKeyboardModel(),keyCode);
        if(keyDialog != null && keyDialog.isShowing()) {
            // Labels "24" to "27" are refused in every route with the already-set hint.
            if (!(label.equals("24") || label.equals("25") || label.equals("26") || label.equals("27"))) {
                // The dialog and ADS routes ask the activity about occupancy with false; the slot
                // shortcut route below passes true.
                if(((VXNewKeyboardSettingActivity)getActivity()).isKeyOccupied(index, keyCode,false)) {
                    ToastUtils.showToast(getActivity(), getString(R.string.occupied_hint), 0);
                }else {
                    setPressedKey(label, name);
                }
            } else {
                ToastUtils.showToast(getContext(), getString(R.string.This_key_has_been_set_hint), 0);
            }
        }else {
            if(tv_ads_shortcut_key.isChecked()){
                if(!(label.equals("24") || label.equals("25") || label.equals("26") || label.equals("27"))) {
                    if(((VXNewKeyboardSettingActivity)getActivity()).isKeyOccupied(index, keyCode,false)) {
                        ToastUtils.showToast(getActivity(), getString(R.string.occupied_hint), 0);
                    }else {
                        setAdsKey(label, name);
                    }
                } else {
                    ToastUtils.showToast(getContext(), getString(R.string.This_key_has_been_set_hint), 0);
                }
            }else if (tv_setting_shortcut_key.isChecked()) {
                if (!(label.equals("24") || label.equals("25") || label.equals("26") || label.equals("27"))) {
                    if(((VXNewKeyboardSettingActivity)getActivity()).isKeyOccupied(index, keyCode,true)) {
                        ToastUtils.showToast(getActivity(), getString(R.string.occupied_hint), 0);
                    }else {
                        setConfigShortcut(label, name);
                    }
                } else {
                    ToastUtils.showToast(getContext(), getString(R.string.This_key_has_been_set_hint), 0);
                }
            }
        }
    }

    /**
     * Updates the two mouse info labels directly.
     */
    public void setMouseInfo(String keyboardName, String keyboardMode) {
        tv_mouse_name.setText(keyboardName);
        tv_mouse_reportRate.setText(keyboardMode);
    }

    /**
     * Records value as the ADS key ([value, "00"]) and shows its label. It only does so while no
     * key is held, which onStateChanged ensures by clearing adsKeyValue when the field is armed.
     * The field stays armed afterwards.
     */
    private void setAdsKey(String value, String name) {
        if(KeyboardConfigUtils.isValidConfig(config)) {
            if(adsKeyValue == null || adsKeyValue.equals("") || adsKeyValue.equals("00")) {
                adsKeyValue = value;
                ArrayList<String> adsKeys = new ArrayList<>();
                adsKeys.add(adsKeyValue);
                adsKeys.add("00");
                config.setAds_key(adsKeys);
                String adsKetDes = getAdsKeyText();
                tv_ads_shortcut_key.setText(adsKetDes);
            }
        }
    }

    /**
     * Same capture-once rule as setAdsKey for the slot shortcut, with one more occupancy check on
     * the label value. A successful capture disarms the field, which through onStateChanged
     * redraws the label.
     */
    private void setConfigShortcut(String value, String name) {
        if(debugLog){
            Logger.debug(tag, "pressedConfigShutcutKey2 is null ? " + (configShortcutKey2 == null) + " value is null?" + value);
        }
        if(KeyboardConfigUtils.isValidConfig(config)){
            if(configShortcutKey == null || configShortcutKey.equals("") || configShortcutKey.equals("00")){
                if(!((VXNewKeyboardSettingActivity)getActivity()).isKeyOccupied(index,value,true)) {
                    configShortcutKey = value;
                    ArrayList<String> shortcutKeys = new ArrayList<>();
                    shortcutKeys.add(configShortcutKey);
                    shortcutKeys.add("00");
                    config.setConfig_shutcut_key(shortcutKeys);

                    String shortCutText = getConfigShortcutText();
                    tv_setting_shortcut_key.setText(shortCutText);
                    tv_setting_shortcut_key.setChecked(false);
                }else {
                    ToastUtils.showToast(getActivity(), getString(R.string.occupied_hint), 0);
                }
            }
        }
    }

    /**
     * Label of the first ADS key, or null when the config is invalid or the code has no label.
     */
    private String getAdsKeyText() {
        if(KeyboardConfigUtils.isValidConfig(config)){
            String adsKey = KeyMapConfig.getKeyLabels("Gamesir-VX",getActivity(), 0).get(config.getAds_key().get(0));
            return adsKey;
        }
        return null;
    }

    /**
     * Joins the labels of both shortcut codes with "&": "L" and "R" give "L&R"; a missing first
     * label gives just "R"; with no labels at all the result is null.
     */
    private String getConfigShortcutText() {
        if(KeyboardConfigUtils.isValidConfig(config)){
            String configShortcutKey = KeyMapConfig.getKeyLabels("Gamesir-VX",getActivity(),0).get(config.getConfig_shutcut_key().get(0));
            String configShortcutKey2 = KeyMapConfig.getKeyLabels("Gamesir-VX",getActivity(), 0).get(config.getConfig_shutcut_key().get(1));
            StringBuilder builder = null;
            if(configShortcutKey != null || configShortcutKey2 != null){
                if(configShortcutKey != null){
                    builder = new StringBuilder();
                    builder.append(configShortcutKey);
                }
                if(configShortcutKey2 != null){
                    if(builder == null){
                        builder = new StringBuilder();
                        builder.append(configShortcutKey2);
                    }else {
                        builder.append("&" + configShortcutKey2);
                    }
                }
                return builder.toString();
            }
        }
        return null;
    }

    /**
     * Captures a device key for the open dialog; codes without a buttonCodes icon are ignored. The
     * normal tab replaces its key on each press. The composite tab fills the first slot, then the
     * second, but only with a different key, and ignores presses once both are set.
     */
    private void setPressedKey(String keyCode, String name) {
        if(rg_normalAndCompositeKey.getCheckedRadioButtonId() == R.id.rb_normalKeyboard) {
            if(buttonCodes.containsKey(keyCode)){
                // The first capture swaps the hint for the key image.
                if(pressedSingleKey == null){
                    showKeyLayout(1);
                }
                pressedSingleKey = keyCode;
                int code = buttonCodes.get(keyCode);
                iv_single_key.setImageResource(code);
            }
        }else if(rg_normalAndCompositeKey.getCheckedRadioButtonId() == R.id.rb_compositekeyboard) {
            if(buttonCodes.containsKey(keyCode)){
                // Example: pressing A then A then B gives key1 = A and key2 = B; a third press
                // changes nothing.
                if(pressedKeyboard1 == null){
                    showKeyLayout(1);
                    pressedKeyboard1 = keyCode;
                    int code = buttonCodes.get(keyCode);
                    iv_combination_key_1.setImageResource(code);
                }else if(pressedKeyboard2 == null && !pressedKeyboard1.equals(keyCode)){
                    pressedKeyboard2 = keyCode;
                    int code = buttonCodes.get(keyCode);
                    iv_combination_key_2.setImageResource(code);
                }
            }
        }
    }

    /**
     * Arming a field clears its captured value and text so the next key press is accepted.
     * Disarming redraws the label from config, which restores the old label if no key was
     * captured.
     */
    @Override
    public void onStateChanged(CanPitchOnTextView canPitchOnTextView, boolean isChecked) {
        switch (canPitchOnTextView.getId()){
            case R.id.tv_ads_shortcut_key:
                if(isChecked){
                    adsKeyValue = null;
                    adsKeyPressed = null;
                    tv_ads_shortcut_key.setText(null);
                }else {
                    String adsKetDes = getAdsKeyText();
                    tv_ads_shortcut_key.setText(adsKetDes);
                }
                break;
            case R.id.tv_setting_shortcut_key:
                if(isChecked){
                    configShortcutKey = null;
                    configShortcutKey2 = null;
                    tv_setting_shortcut_key.setText(null);
                }else {
                    String shortCutText = getConfigShortcutText();
                    tv_setting_shortcut_key.setText(shortCutText);
                }
                break;
            default:
                break;
        }
    }

    /**
     * setCompoundDrawables draws with the drawable's current bounds, so they are set to its
     * minimum size first.
     */
    private void setDrawableLeft(TextView textView, int resId){
        Drawable drawable = getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(drawable,null,null,null);
    }

    /**
     * Confirmation shown when the slot checkbox is unchecked. The dialog is built once; its texts
     * and listeners are set on each call.
     */
    private void showCloseConfigDialog(){
        Logger.debug(tag,"cb_isEnabled onCheckedChanged be called showCloseConfigDialog ");
        if(closeConfigDialog == null){
            closeConfigDialog = new Dialog(getActivity());
            View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_config, null);
            cancelDeleteButton = (TextView) inflate.findViewById(R.id.tv_cancle_delete);
            contentText = (TextView) inflate.findViewById(R.id.tv_content);
            deleteButton = (TextView) inflate.findViewById(R.id.tv_delete);
            closeConfigDialog.setContentView(inflate);
            // Back cannot dismiss it, so the checkbox never stays unchecked without the user
            // choosing.
            closeConfigDialog.setCancelable(false);
        }
        contentText.setText(R.string.cancel_config_hint);
        deleteButton.setText(R.string.sure);
        cancelDeleteButton.setText(R.string.Close);
        // The button labelled Close re-checks the slot checkbox and dismisses, leaving the slot as
        // it was.
        cancelDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(closeConfigDialog != null && closeConfigDialog.isShowing()){
                    Logger.debug(tag,"cb_isEnabled setChecked 4 true");
                    cb_isEnabled.setChecked(true);
                    closeConfigDialog.dismiss();
                }
            }
        });

        // The confirm button saves and removes the slot through the activity, then dismisses.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndRemoveConfig();
                closeConfigDialog.dismiss();
            }
        });
        // Shown only if not already visible, so repeated clicks do not stack it.
        if(closeConfigDialog != null && !closeConfigDialog.isShowing()) {
            closeConfigDialog.show();
        }
    }
}
