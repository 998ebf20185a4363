/*
 * Connects to a Bluetooth LE gamepad and, once it is ready, shows a tabbed pager of
 * key-configuration pages in place of a connect panel. Connection changes arrive as local
 * broadcasts in stateReceiver and as calls on otaCallback, and both funnel into setConnectState,
 * which switches the visible UI and rebuilds tabInfos, the list the pager adapter reads. When
 * onState reports 1 on firmware 134 or newer, a save pass reads the stored mapping for models 1 to
 * 4 one at a time through otaCallback.onResult and writes them to shared preferences.
 * stateReceiver is registered in onResume and unregistered in onPause, so broadcasts are handled
 * only while the fragment is resumed.
 */
package com.zenverex.ota.broadsetting;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.internal.LinkedTreeMap;
import com.zenverex.ota.R;
import com.zenverex.ota.Views.LazyFragmentPagerAdapter;
import com.zenverex.ota.Views.LazyViewPager;
import com.zenverex.ota.activitys.PersonalCenterActivity;
import com.zenverex.ota.entity.VXkeyboardConfigContent;
import com.zenverex.ota.sample.OtaUpdateFragment;
import com.zenverex.ota.sample.StartActivity;
import com.zenverex.ota.sdk.BleScanner;
import com.zenverex.ota.sdk.BluetoothBLeService;
import com.zenverex.ota.sdk.ConnectedDevicesCallback;
import com.zenverex.ota.sdk.FoundDevice;
import com.zenverex.ota.sdk.KeyMapConfig;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.sdk.OTACallback;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.sdk.ScanCallback;
import com.zenverex.ota.util.KeyboardConfigUtils;
import com.zenverex.ota.util.SharedPreferencesUtil;
import com.zenverex.ota.util.UrlOpener;
import com.zenverex.ota.util.VersionComparer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 广播设置的fragment
 */
public class BroadSettingFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final String TAG = "BroadSettingFragment";
    public LazyViewPager viewPager;
    public TabLayout tabLayout;
    private TextView connectButton;
    public View rootView;
    private int initialTab = 0;
    private int pendingTab = 1;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True from the moment the enable-Bluetooth request is started until onActivityResult handles
     * it, so repeated taps do not launch a second request.
     */
    private boolean enablingBluetooth;
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    private boolean viewsInitialized;
    private View connectLayout;
    private LazyFragmentPagerAdapter pagerAdapter;
    private ArrayList<Map<String, String>> tabInfos;
    /**
     * Created once in onActivityCreated; startConnect installs a one-shot listener on it for each
     * connect attempt.
     */
    private BleScanner bleScanner;
    /**
     * Reset at the start of each connect attempt and set when a device with a matching name is in
     * the scanner's list; it decides whether to fall back to a full scan.
     */
    private boolean hidDeviceFound;
    /**
     * 连接状态 - 未连接
     */
    private static final int STATE_DISCONNECTED = 0;
    /**
     * 连接中
     */
    private static final int STATE_CONNECTING = 1;
    /**
     * 已连接
     */
    private static final int STATE_CONNECTED = 2;
    /**
     * 连接状态 - 已添加通知
     */
    private static final int STATE_READY = 3;
    /**
     * 连接状态 - 搜索中
     */
    private static final int STATE_SEARCHING = 4;
    /**
     * 连接状态 - 配置加载完毕
     */
    private static final int STATE_CONFIG_LOADED = 5;
    private ImageView connectStateImage;
    private TextView connectStateText;
    private TextView systemBluetoothText;
    private TextView connectHelpText;
    /**
     * Starts at STATE_DISCONNECTED, so a first setConnectState(STATE_DISCONNECTED) is skipped by
     * the equality guard and leaves the initial layout as it is.
     */
    private int connectState = STATE_DISCONNECTED;
    /**
     * The same six-byte array is passed with every mapping request in a save pass.
     */
    byte[] snardNew = new byte[6];
    /**
     * Set when the state becomes disconnected and cleared on the first STATE_CONFIG_LOADED after
     * that, so only the first load after a disconnect jumps back to page 0; onResume also requires
     * it before restoring the ready state.
     */
    private boolean showConfigOnConnect;
    private OTACallback otaCallback = new OTACallback() {
        @Override
        public void onResult(List<String> config, boolean isSaveOldVXKeyboardConfig) {
            Logger.info(TAG, "currentCjKeyboardMapCallback be called serchMainframeModel is " + searchMainframeModel + " isSaveOldVXKeyboardConfig " + saveOldConfig);
            // Runs only during a save pass started by startConfigSave; searchMainframeModel climbs
            // from 1 to 4, one reply per model, and the < 5 check ignores replies after the pass.
            if (saveOldConfig && searchMainframeModel < 5) {
                // Per-model item descriptions are read from preferences under the model number as
                // a string key, e.g. "2" for the second model.
                itemDescriptions = SharedPreferencesUtil.getMap("" + searchMainframeModel);
                // settingValues must already hold six entries from onData (or the
                // zeroed array), because buildContent reads indexes 0 through 5.
                VXkeyboardConfigContent configContent = buildContent(config, settingValues);
                configContent.setItemDescribe(itemDescriptions);
                String json = KeyboardConfigUtils.convertLegacyContent(configContent, searchMainframeModel, 1, 2);
                // configMap collects one JSON entry per model under keys "1" to "4", in request
                // order, until model 4 finishes the pass.
                configMap.put("" + searchMainframeModel, json);
                // Model 4 is the last one requested, so its reply ends the pass: the flag is
                // cleared first, so later replies are ignored, and then the collected map is
                // persisted.
                if (searchMainframeModel == 4) {
                    saveOldConfig = false;
                    saveConfig(1, BluetoothBLeService.getDeviceAddress(), configMap);
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Tabs 0 and 1 are always added, and tab 2 only when the device name
                            // contains the VX marker; for any other name the list is [0, 1].
                            List<Integer> tabs = new ArrayList<>();
                            for (int i=0;i< 3;i++){
                                if (OTAUtils.getInstance().getDeviceName().contains("Gamesir-VX") || i != 2){
                                    tabs.add(i);
                                }
                            }
                            setupTabs(tabs);
                            // Child pages are flagged to reload and the adapter is told the count
                            // changed, because setupTabs replaced the list that the adapter reads.
                            resetScanFlags();
                            pagerAdapter.notifyDataSetChanged();
                            viewPager.setCurrentItem(0);
                            showSaveHintDialog();
                        }
                    });
                } else {
                    // Moves to the next model and clears the previous model's six values, so a
                    // reply that arrives without onData is built from zeros and not from stale
                    // settings.
                    searchMainframeModel++;
                    settingValues = new int[6];
                    OTAUtils.getInstance().sendVxMouseMapDelayed(true,500,(byte) searchMainframeModel, snardNew);
                }
            }
        }

        @Override
        public void onListReceived(HashMap<Integer, List<String>> mapsystem) {
        }

        @Override
        public void onFinish(boolean info) {
        }

        @Override
        public void onStep(int time) {
        }

        @Override
        public void onData(int day, int[] isSet) {
            // Keeps the array reference; buildContent later reads its first six slots, so a
            // shorter array would fail there.
            settingValues = isSet;
        }

        @Override
        public void onInfo(String code, String msg) {
        }

        @Override
        public void onMode(int mode) {
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onState(int i) {
            // Strips the dots from the firmware version and parses the rest as a number, e.g.
            // "1.3.4" becomes 134; any other character left in the string makes parseInt throw
            // NumberFormatException.
            int model = Integer.parseInt(VersionComparer.removeDots(OTAUtils.getInstance().getVersion()));
            // State 1 on version 134 or higher starts a save pass, whose last reply rebuilds the
            // tabs itself; every other case rebuilds the tabs at once on the UI thread.
            if ((i == 1) && model >= 134) {
                startConfigSave();
            } else if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<Integer> tabs = new ArrayList<>();
                        for (int i=0;i< 3;i++){
                            if (OTAUtils.getInstance().getDeviceName().contains("Gamesir-VX") || i != 2){
                                tabs.add(i);
                            }
                        }
                        setupTabs(tabs);
                        resetScanFlags();
                        pagerAdapter.notifyDataSetChanged();
                        viewPager.setCurrentItem(0);
                    }
                });
            }
        }

        @Override
        public void onError(int type, String data, int length) {
        }

    };

    /**
     * True only while a save pass is running; onResult ignores replies when it is false.
     */
    private boolean saveOldConfig;
    /**
     * Model number currently requested in a save pass, from 1 to 4; it is also sent to the device
     * as a byte.
     */
    private int searchMainframeModel;
    /**
     * Six values for the current model, set by onData and read by buildContent in the fixed order
     * mouse, mirror, mirror type, R3 deadzone, smooth, smooth aim.
     */
    private int[] settingValues;

    private HashMap<String, String> itemDescriptions;
    /**
     * Collects the per-model JSON strings of one save pass and is replaced by a new map when a
     * pass starts.
     */
    private LinkedTreeMap<String, String> configMap;

    /**
     * Created on first use and reused for later passes; confirmButton belongs to the same inflated
     * view.
     */
    private Dialog saveHintDialog;

    private View confirmButton;

    /**
     * Reads the existing map stored under the model's machine-config key, adds or replaces the
     * entry for this device, and writes it back; with model 1 and address A, the entry key is
     * "vx_machine_config_1_A". Entries for other addresses under the same key are kept. A null
     * configMap is put into the in-memory map but never written.
     */
    private void saveConfig(int mainframeModel, String address, LinkedTreeMap<String, String> configMap) {
        int len = mainframeModel;
        HashMap<String, Object> maps = SharedPreferencesUtil.getMap(KeyMapConfig.buildMachineConfigKey(len));
        if (maps == null) {
            maps = new HashMap<>();
        }
        String title = "vx_machine_config_" + len + "_" + address;
        maps.put(title, configMap);
        if (configMap != null) {
            SharedPreferencesUtil.putMap(KeyMapConfig.buildMachineConfigKey(len), maps);
        }
    }

    /**
     * Copies the six setting values as decimal strings, then builds the key-binding list from the
     * config strings and prunes it with clearInvalidData before returning.
     */
    private VXkeyboardConfigContent buildContent(List<String> configs, int[] outputs) {
        VXkeyboardConfigContent configContent = new VXkeyboardConfigContent();
        configContent.setMouse(outputs[0] + "");
        configContent.setMirror(outputs[1] + "");
        configContent.setMirrorType(outputs[2] + "");
        configContent.setR3dDeadzone(outputs[3] + "");
        configContent.setSmooth(outputs[4] + "");
        configContent.setSmoothAim(outputs[5] + "");

        ArrayList<VXkeyboardConfigContent.ContentBean> contentList = new ArrayList<>();
        configContent.setContent(contentList);
        fillContentBeans(contentList, configs);
        configContent.clearInvalidData();
        return configContent;
    }

    /**
     * Reads configs as triples of button, gamepad button 1 and gamepad button 2. The bound size -
     * 2 drops one or two trailing leftovers: with 7 strings, i takes 0 and 3 and the seventh
     * string is ignored. A triple of three "00" strings is skipped, yet beanIndex still advances,
     * so it counts triples and not beans. With the empty list from buildContent, each triple that
     * is kept becomes a new bean; a null configs list adds nothing.
     */
    private void fillContentBeans(List<VXkeyboardConfigContent.ContentBean> beanDatas, List<String> configs) {
        if (configs != null) {
            int beanIndex = 0;
            for (int i = 0; i < configs.size() - 2; i += 3) {
                if (!configs.get(i).equals("00") || !configs.get(i + 1).equals("00") || !configs.get(i + 2).equals("00")) {
                    VXkeyboardConfigContent.ContentBean contentBean;
                    if (beanDatas != null && beanDatas.size() > beanIndex && beanDatas.get(beanIndex) != null) {
                        contentBean = beanDatas.get(beanIndex);
                        contentBean.setBtn(configs.get(i));
                        contentBean.setGamepadbtn1(configs.get(i + 1));
                        contentBean.setGamepadbtn2(configs.get(i + 2));
                    } else {
                        contentBean = new VXkeyboardConfigContent.ContentBean();
                        contentBean.setBtn(configs.get(i));
                        contentBean.setGamepadbtn1(configs.get(i + 1));
                        contentBean.setGamepadbtn2(configs.get(i + 2));
                        beanDatas.add(contentBean);
                    }
                }
                beanIndex++;
            }
        }
    }

    private void showSaveHintDialog() {
        if (saveHintDialog == null && getActivity() != null) {
            saveHintDialog = new Dialog(getActivity());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dialogView = inflater.inflate(R.layout.dialog_save_vx_config_hint, null);
            confirmButton = dialogView.findViewById(R.id.tv_confirm);
            saveHintDialog.setContentView(dialogView);
        }
        // The listener is set again on every call, which is harmless because it only dismisses the
        // one shared dialog.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveHintDialog != null && saveHintDialog.isShowing()) {
                    saveHintDialog.dismiss();
                }
            }
        });
        saveHintDialog.show();
    }

    /**
     * Resets the pass state before the first request, because onResult relies on saveOldConfig, a
     * zeroed settingValues and an empty configMap; replies then drive the requests for models 2 to
     * 4.
     */
    private void startConfigSave() {
        saveOldConfig = true;
        settingValues = new int[6];
        searchMainframeModel = 1;
        configMap = new LinkedTreeMap<>();
        OTAUtils.getInstance().sendVxMouseMap(true, (byte) searchMainframeModel, snardNew);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.info(TAG + "lifeCycle", "onCreate be called");
        super.onCreate(savedInstanceState);
        // The adapter is read once here and later used by startConnect to check whether Bluetooth
        // is on.
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG + "_lifeCycle", "onCreateView be called");
        // The inflated view is kept across view recreation; it is detached from its old parent
        // because Android refuses to attach a view that already has a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mybroad1, container, false);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The scanner and views are set up only once per fragment instance, but the tabs are
        // emptied and a fresh adapter is created each time the activity is created, so the pager
        // starts with no pages until a connection loads the configuration.
        if (bleScanner == null) {
            bleScanner = new BleScanner(getActivity());
        }
        if (!viewsInitialized) {
            initViews();
            viewsInitialized = true;
        }
        setupTabs(null);
        setupPager();
    }

    public void initViews() {
        tabLayout = (TabLayout) rootView.findViewById(R.id.id_tabLayout);
        viewPager = (LazyViewPager) rootView.findViewById(R.id.id_stickynavlayout_viewpager);
        rootView.findViewById(R.id.iv_my).setOnClickListener(this);
        connectLayout = rootView.findViewById(R.id.rl_connect);
        connectButton = (TextView) rootView.findViewById(R.id.id_connect);
        connectButton.setOnClickListener(this);
        viewPager.setThreshold(3.0F);
        viewPager.addOnPageChangeListener(this);
        connectStateImage = (ImageView) rootView.findViewById(R.id.iv_connect_state);
        connectStateText = (TextView) rootView.findViewById(R.id.tv_connect_state);
        systemBluetoothText = (TextView) rootView.findViewById(R.id.tv_system_bluetooth);
        // The whole string becomes one clickable span that opens the system Bluetooth settings;
        // the span colour overrides the default link colour.
        SpannableString builder = new SpannableString(getString(R.string.System_Bluetooth_conn));
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.colorgrayness6));
            }
        }, 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        systemBluetoothText.append(builder);
        // LinkMovementMethod is what lets the TextView pass taps on to the ClickableSpan; without
        // it the span would not respond.
        systemBluetoothText.setMovementMethod(new LinkMovementMethod());
        connectHelpText = (TextView) rootView.findViewById(R.id.tv_connect_help);
        // Same pattern as above, but the span opens the language-dependent help page.
        SpannableString builder1 = new SpannableString(getString(R.string.connect_help));
        builder1.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openHelpPage();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.colorgrayness6));
            }
        }, 0, builder1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        connectHelpText.append(builder1);
        connectHelpText.setMovementMethod(new LinkMovementMethod());
    }

    /**
     * Builds at most three tab entries from the given type codes. Unknown codes are skipped, and a
     * null argument leaves the tab list empty. The "tag" value is what createTabFragment and
     * getFragmentId use to choose the fragment.
     */
    public void setupTabs(List<Integer> types) {
        // A new list replaces the old one instead of being edited; the adapter reads this field on
        // every call, so the change shows after notifyDataSetChanged.
        tabInfos = new ArrayList<>();
        if (types != null) {
            for (int i = 0; i < types.size() && i < 3; i++) {
                Map<String, String> tabInfo;
                switch (types.get(i)) {
                    case 0:
                        tabInfo = new HashMap<>();
                        tabInfo.put("title", getString(R.string.My_configuration));
                        tabInfo.put("tag", "0");
                        tabInfos.add(tabInfo);
                        break;
                    case 1:
                        tabInfo = new HashMap<>();
                        tabInfo.put("title", getString(R.string.Official_Configuration));
                        tabInfo.put("tag", "1");
                        tabInfos.add(tabInfo);
                        break;
                    case 2:
                        tabInfo = new HashMap<>();
                        tabInfo.put("title", getString(R.string.network_friends_sharing));
                        tabInfo.put("tag", "2");
                        tabInfos.add(tabInfo);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info(TAG + "+lifeCycle", "onResume be called");
        ((StartActivity) getActivity()).showTabs();

        // Paired with the unregister call in onPause, so each resume registers the receiver
        // exactly once.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateReceiver, createReceiverFilter());

        // Routes the shared OTAUtils replies to this fragment's callback; it must be in place
        // before a save pass sends any request.
        OTAUtils.getInstance().setKeyboardListener(otaCallback);
        // The branches are tried in order and only the first match applies; when the device is
        // connected and ready but showConfigOnConnect is false, nothing changes, because the UI
        // already shows the loaded state.
        if (OTAUtils.getInstance().isBleDisconnected() && !OTAUtils.getInstance().isScanning()) {
            setConnectState(STATE_DISCONNECTED);
        } else if (OTAUtils.getInstance().isBleConnected() && !OTAUtils.getInstance().isBleReady()) {
            setConnectState(STATE_CONNECTED);
        } else if (OTAUtils.getInstance().isBleConnecting()) {
            setConnectState(STATE_CONNECTING);
        } else if (OTAUtils.getInstance().isBleConnected() && OTAUtils.getInstance().isBleReady() && showConfigOnConnect) {
            setConnectState(STATE_READY);
            // Devices with this name need a version read before their configuration is shown; the
            // loaded state then arrives through ACTION_G5MODEL_CHANGED or a data notification in
            // stateReceiver.
            if (OTAUtils.getInstance().getDeviceName().contains("Gamesir-G5")) {
                OTAUtils.getInstance().requestVersion();
            } else{
                setConnectState(STATE_CONFIG_LOADED);
            }
        }
    }

    public boolean isKeyboardConfigLocked() {
        return false;
    }


    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
        Logger.info(TAG + "lifeCycle", "onPause be called");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG + "lifeCycle", "onDestroy be called");
        super.onDestroy();
    }

    /**
     * 为viewpager设置适配器
     */
    private void setupPager() {
        // The adapter reads tabInfos at call time, so setupTabs plus notifyDataSetChanged is
        // enough to change the pages without creating a new adapter.
        pagerAdapter = new LazyFragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getFragmentId(int position) {
                // Returns the tab's type code, parsed from its "tag" value, or -1 for a position
                // past the end of the list.
                return (tabInfos == null || position >= tabInfos.size()) ? -1 : Integer.parseInt(tabInfos.get(position).get("tag"));
            }

            @Override
            protected Fragment createItem(ViewGroup container, int position) {
                // May return null when the position is past the current tab list.
                Fragment fragment = createTabFragment(position);
                return fragment;
            }

            @Override
            public int getCount() {
                return getTabCount();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabInfos == null || position >= tabInfos.size() ? null : tabInfos.get(position).get("title");
            }
        };
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Maps the tab's tag to a fragment: 0 gives MyBroadFragment, 1 gives DefaultSettingFragment
     * and 2 gives FriendsSharingFragment; other tags or positions give null.
     */
    public Fragment createTabFragment(int position) {
        Fragment fragment = null;
        if (tabInfos != null && tabInfos.size() > position) {
            switch (Integer.parseInt(tabInfos.get(position).get("tag"))) {
                case 0:
                    fragment = new MyBroadFragment();
                    break;
                case 1:
                    fragment = new DefaultSettingFragment();
                    break;
                case 2:
                    fragment = new FriendsSharingFragment();
                    break;
                default:
                    break;
            }
        }
        return fragment;
    }

    public int getTabCount() {
        return tabInfos == null ? 0 : tabInfos.size();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_connect: {
                startConnect();
            }
            break;
            case R.id.iv_my: {
                //个人中心入口
                getActivity().startActivity(new Intent(getActivity(), PersonalCenterActivity.class));
                break;
            }
        }
    }

    private void openHelpPage() {
        // Any language code ending in "zh" opens the Chinese help page; every other language opens
        // the English manual page.
        if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
            //中文
            UrlOpener.openUrl(getActivity(), "http://www.vendor.example/url/keys-help");
        } else {
            //英文
            UrlOpener.openUrl(getActivity(), "http://www.vendor.example/url/tutorials-manuals");
        }
    }

    private void startConnect() {
        // Clears a static flag shared with OtaUpdateFragment before starting a connect attempt.
        OtaUpdateFragment.bluetoothRequesting = false;
        // 按钮点击后先禁用
        connectButton.setEnabled(false);
        // There are three outcomes: Bluetooth off with no request pending asks the user to turn it
        // on; Bluetooth on starts a search; Bluetooth off while a request is pending does nothing,
        // and the button stays disabled until onActivityResult runs.
        if (!bluetoothAdapter.isEnabled() && !enablingBluetooth) {
            enablingBluetooth = true;
            // Drops any listener from an earlier attempt so that its results cannot start a
            // connection while Bluetooth is being enabled.
            bleScanner.setListener(null);
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);
        } else if (bluetoothAdapter.isEnabled()) {
            // Going to the searching state also sets the button text that the scan-end broadcast
            // later checks.
            setConnectState(STATE_SEARCHING);
            Logger.e(TAG, "connect be called ");
            hidDeviceFound = false;
            bleScanner.setListener(new BleScanner.ScanListener() {
                @Override
                public void onDevicesReceived(ArrayList<BluetoothDevice> data) {
                    // The listener removes itself on its first delivery, so each connect attempt
                    // handles one device list.
                    bleScanner.setListener(null);
                    if (data == null || data.size() == 0) {
                        Logger.e(TAG, "not find hid device ");
                    }

                    Logger.info(TAG, " find hid device " + data);
                    if (data != null && data.size() > 0) {
                        for (BluetoothDevice device : data) {
                            Logger.info(TAG, " find hid device " + device.getName());
                            if (!TextUtils.isEmpty(device.getAddress()) && !TextUtils.isEmpty(device.getName())
                                    && (device.getName().contains("Gamesir-X1")
                                    || device.getName().contains("GS-B05")
                                    || device.getName().contains("Gamesir-Z1")
                                    || device.getName().contains("Gamesir-Z2")
                                    || device.getName().contains("Gamesir-T6")
                                    || device.getName().contains("Gamesir-G5")
                                    || device.getName().contains("DELUX-S2")
                                    || device.getName().contains("Gamesir-VX")
                                    || device.getName().contains("Gamesir-G6"))) {
                                hidDeviceFound = true;
                                // A connection is started only while OTAUtils reports
                                // disconnected, so when several devices match, only the first one
                                // still disconnected at that moment gets a connect call.
                                if (OTAUtils.getInstance().isBleDisconnected()) {
                                    connectButton.setText(getString(R.string.is_connecting));
                                    OTAUtils.getInstance().stopScan();

                                    Logger.info("dfuconnect", "connectToBle HID name" + device.getName() + " address " + device.getAddress());
                                    OTAUtils.getInstance().connectToDevice(getActivity(), device);
                                }
                            }
                            Logger.info(TAG, "get BluetoothDevice success " + data.size());
                        }
                    }
                    // With no matching device in the list, it queries connected devices and then
                    // always starts a named scan whose results go to scanCallback; the callback
                    // ignores the returned list.
                    if (!hidDeviceFound) {
                        OTAUtils.getInstance().queryConnectedDevices(getActivity(), new ConnectedDevicesCallback() {
                            @Override
                            public void onConnectedDevices(List<BluetoothDevice> connectedDevices) {
                                Logger.info(TAG, "is going scan");
                                OTAUtils.getInstance().startScan(getActivity(), scanCallback, "Gamesir-X1");
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Equal states are ignored, so callers that need the STATE_CONFIG_LOADED work to run again
     * first pass through STATE_READY, which has no case here and only records the state.
     */
    private void setConnectState(int state) {
        if (connectState != state) {
            connectState = state;
            switch (state) {
                case STATE_DISCONNECTED: {
                    // Disconnecting empties the tabs, flags the child pages for reload, re-arms
                    // showConfigOnConnect, re-enables the button and swaps the pager for the
                    // connect panel.
                    connectButton.setText(getString(R.string.reconnect));
                    ((StartActivity) getActivity()).showTabs();
                    updateConnectButtonStyle(false);
                    connectButton.setEnabled(true);
                    setupTabs(null);
                    resetScanFlags();
                    showConfigOnConnect = true;
                    pagerAdapter.notifyDataSetChanged();

                    tabLayout.setVisibility(View.GONE);
                    viewPager.setVisibility(View.GONE);
                    connectLayout.setVisibility(View.VISIBLE);
                    updateConnectUi(state);
                }
                break;
                case STATE_SEARCHING: {
                    ((StartActivity) getActivity()).applyLocale();
                    connectButton.setText(R.string.is_searching);
                    updateConnectButtonStyle(true);
                    updateConnectUi(state);
                }
                break;
                case STATE_CONNECTED: {
                    connectButton.setText(R.string.Getting_key_configuration);
                }
                break;
                case STATE_CONNECTING: {
                    connectButton.setText(getString(R.string.is_connecting));
                }
                break;
                // Shows the pager, rebuilds the tabs for the device name (tab 2 only for the VX
                // marker), and returns to page 0 only on the first load since the last disconnect.
                case STATE_CONFIG_LOADED: {
                    connectLayout.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                    List<Integer> tabs = new ArrayList<>();
                    for (int i=0;i< 3;i++){
                        if (OTAUtils.getInstance().getDeviceName().contains("Gamesir-VX") || i != 2){
                            tabs.add(i);
                        }
                    }
                    setupTabs(tabs);
                    resetScanFlags();
                    pagerAdapter.notifyDataSetChanged();
                    if (showConfigOnConnect) {
                        showConfigOnConnect = false;
                        //初始化标签栏
                        viewPager.setCurrentItem(0);
                    }
                    ((StartActivity) getActivity()).showTabs();
                }
                break;
            }
        }
    }

    /**
     * Only the disconnected and searching states change the status image and texts; in other
     * states these views keep whatever was set last.
     */
    private void updateConnectUi(int state) {
        switch (state) {
            case STATE_DISCONNECTED:
                connectStateImage.setImageResource(R.drawable.home_bg_fail);
                connectStateText.setText(R.string.device_connect_failure);
                connectButton.setText(R.string.reconnect);
                connectHelpText.setVisibility(View.VISIBLE);
                systemBluetoothText.setVisibility(View.VISIBLE);
                break;
            case STATE_SEARCHING:
                connectStateImage.setImageResource(R.drawable.home_bg_nomal);
                connectStateText.setText(R.string.my_key_connect_hint);
                connectHelpText.setVisibility(View.GONE);
                systemBluetoothText.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Sets static flags on the three page classes, so each page reloads its data the next time it
     * checks its flag.
     */
    private void resetScanFlags() {
        // 标记各标签需要重新加载数据
        DefaultSettingFragment.needsDataLoad = true;
        FriendsSharingFragment.upDataFlag = true;
        MyBroadFragment.needUpdate = true;
    }

    /**
     * 构造接收连接状态广播的IntentFilter
     *
     * @return IntentFilter
     */
    private IntentFilter createReceiverFilter() {
        // These action strings must match the ones the broadcast senders use, and each one is
        // handled by a branch in stateReceiver.
        final IntentFilter fi = new IntentFilter();
        fi.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        fi.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        fi.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTING");
        fi.addAction("ACTION_HAS_ADD_NOTIFI");
        fi.addAction("ACTION_GATT_SCANEND");
        fi.addAction("com.example.ti.ble.common.ACTION_DATA_NOTIFY");
        fi.addAction("ACTION_G5MODEL_CHANGED");
        return fi;
    }

    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onDevicesFound(ArrayList<FoundDevice> foundDevices) {
            // Results are ignored once a connection is under way; otherwise the first device whose
            // name matches is connected and the loop stops.
            if (OTAUtils.getInstance().isBleDisconnected()) {
                for (FoundDevice foundDevice : foundDevices) {
                    Logger.info("dfu", "foundDevice" + foundDevice.getName());
                    BluetoothDevice device = foundDevice.getDevice();
                    if (!TextUtils.isEmpty(device.getAddress()) && !TextUtils.isEmpty(device.getName())
                            && (device.getName().contains("Gamesir-X1")
                            || device.getName().contains("GS-B05")
                            || device.getName().contains("Gamesir-Z1")
                            || device.getName().contains("Gamesir-Z2")
                            || device.getName().contains("Gamesir-T6")
                            || device.getName().contains("Gamesir-G5")
                            || device.getName().contains("DELUX-S2")
                            || device.getName().contains("Gamesir-VX")
                            || device.getName().contains("Gamesir-G6"))) {
                        // Changing the button text away from the searching string also keeps a
                        // later scan-end broadcast from resetting the state to disconnected.
                        connectButton.setText(getString(R.string.is_connecting));
                        OTAUtils.getInstance().stopScan();
                        Logger.info("dfuconnect", "connectToBle " + device.getName() + " " + foundDevice.getRssi());
                        OTAUtils.getInstance().connectToDevice(getActivity(), device);
                        break;
                    }
                }
            }
        }
    };

    /**
     * 根据是否扫描状态，更新连接按钮样式
     *
     * @param searching 是否扫描中
     */
    private void updateConnectButtonStyle(Boolean searching) {
        if (searching) {
            connectButton.setTextColor(getResources().getColor(R.color.colorblue));
            connectButton.setBackgroundResource(R.drawable.btn_searching_gamesir_little_shape);
        } else {
            connectButton.setTextColor(getResources().getColor(R.color.colorwhite));
            connectButton.setBackgroundResource(R.drawable.btn_search_gamesir_little_shape);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both handled outcomes re-enable the button and clear the pending flag; only the toast
        // differs.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_CANCELED) {
            //用户选择不允许打开
            connectButton.setEnabled(true);
            enablingBluetooth = false;
            Toast.makeText(getActivity(), getString(R.string.open_bluetooth_failure), Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK) {
            //用户选择允许打开
            connectButton.setEnabled(true);
            enablingBluetooth = false;
            Toast.makeText(getActivity(), getString(R.string.open_bluetooth_successful), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Asks the lazy adapter for the selected page's fragment as soon as the page is selected.
        if (pagerAdapter != null) {
            pagerAdapter.getItem(viewPager, position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Overwritten from the model-changed broadcast extra and from the notification parsing below.
     */
    private int g5Model = 197;
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_GATT_SCANEND".equals(action)) {
                // Scan end resets to disconnected only while the button still shows the searching
                // text; once a match has switched it to the connecting text, the scan end is
                // ignored.
                if (connectButton.getText().toString().equals(getString(R.string.is_searching))) {
                    setConnectState(STATE_DISCONNECTED);
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                setConnectState(STATE_CONNECTED);
            } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                setConnectState(STATE_CONNECTING);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                setConnectState(STATE_DISCONNECTED);
            } else if ("ACTION_HAS_ADD_NOTIFI".equals(action)) {
                // Records the ready state first so that STATE_CONFIG_LOADED, set directly or after
                // the version read, always differs from the current state and runs again.
                setConnectState(STATE_READY);
                if (OTAUtils.getInstance().getDeviceName().contains("Gamesir-G5")){ //read model first
                    OTAUtils.getInstance().requestVersion();
                }else{
                    setConnectState(STATE_CONFIG_LOADED);
                }
            } else if ("ACTION_G5MODEL_CHANGED".equals(action)) {
                int model = intent.getIntExtra("g5Model", 0);
                // A missing extra reads as 0 and is ignored, so only a real model value moves the
                // UI to the loaded state.
                if (model != 0) {
                    g5Model = model;
                    setConnectState(STATE_CONFIG_LOADED);
                }
            } else if ("com.example.ti.ble.common.ACTION_DATA_NOTIFY".equals(action)) {
                final String uuidStr = intent.getStringExtra("com.example.ti.ble.common.EXTRA_UUID");
                final byte[] txValue = intent.getByteArrayExtra("com.example.ti.ble.common.EXTRA_DATA");
                if (OTAUtils.getInstance().getDeviceName().contains("Gamesir-G5")) {
                    // Only five-byte notifications on this characteristic are parsed, with each
                    // byte read unsigned; for bytes 0A 04 05 07 00, cmd is 10, subCmd 4 and mode
                    // 5, so g5Model becomes 7 and the configuration is shown.
                    if (uuidStr.equals("0000865f-0000-1000-8000-00805f9b34fb") && txValue != null && txValue.length == 5) {
                        int cmd = txValue[0] & 0xFF;
                        if (cmd == 10) {
                            int subCmd = txValue[1] & 0xFF;
                            switch (subCmd) {
                                case 4:
                                    int mode = txValue[2] & 0xFF;
                                    if (mode == 5) {
                                        g5Model = txValue[3] & 0xFF;
                                        setConnectState(STATE_CONFIG_LOADED);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    };

}
