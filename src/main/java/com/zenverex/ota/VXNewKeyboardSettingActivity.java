/*
 * Editor for the keyboard/mouse adapter with newer firmware: up to five configs per game, the main
 * one on KeyboardSettingFragment and configs 1..4 on KeyboardSettingFragment2, shown in a
 * LazyViewPager. The pages read and write the parsed config through the static getConfigContent().
 * Keys pressed on the adapter reach the page on screen; apply writes all five configs to the
 * adapter and keeps the result as the adapter's config for this console.
 */
package com.zenverex.ota;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.zenverex.ota.Views.CanPitchOnTextView;
import com.zenverex.ota.Views.LazyFragmentPagerAdapter;
import com.zenverex.ota.Views.LazyViewPager;
import com.zenverex.ota.Views.LoadingDialog;
import com.zenverex.ota.broadsetting.KeyboardSettingFragment;
import com.zenverex.ota.broadsetting.KeyboardSettingFragment2;
import com.zenverex.ota.broadsetting.MyBroadFragment;
import com.zenverex.ota.entity.ConfigBean;
import com.zenverex.ota.entity.ContentBean;
import com.zenverex.ota.entity.VXNewkeyboardConfigContent;
import com.zenverex.ota.sdk.BluetoothBLeService;
import com.zenverex.ota.sdk.KeyMapConfig;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.sdk.OTACallback;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.util.DialogUtil;
import com.zenverex.ota.util.JsonUtil;
import com.zenverex.ota.util.KeyboardConfigUtils;
import com.zenverex.ota.util.SharedPreferencesUtil;
import com.zenverex.ota.util.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VXNewKeyboardSettingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "VXNewKeyboardSettingActivity";

    private static VXNewkeyboardConfigContent configContent;

    private int configModel;//配置模式
    private int mainframeMode;//主机类型
    private int deviceModel;
    private String gameName;
    private String mouseName;
    private String mouseReportRate;
    private HashMap<String, LinkedTreeMap<String, String>> descMaps;
    private List<CanPitchOnTextView> shortcutViews;
    private boolean[] restoredFlags = new boolean[4];

    private LazyViewPager viewPager;
    private LazyFragmentPagerAdapter pagerAdapter;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vxnewkeyboardsetting);
        // The config must be parsed before the pages are created, because they read it when they
        // are first shown.
        readIntentExtras();
        initViews();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        String keyboardJson = intent.getStringExtra("keyboard_action");
        configModel = intent.getIntExtra("config_model", 6);
        mainframeMode = intent.getIntExtra("mainframeMode", 1);
        gameName = intent.getStringExtra("game_name");
        deviceModel = intent.getIntExtra("deviceModel", 0x00);
        // The built-in slots of the list come without a config: they start from the default one.
        if (keyboardJson == null) {
            keyboardJson = KeyboardConfigUtils.buildConfigJson(mainframeMode, intent.getIntExtra("slot", 0));
        }
        Logger.info(TAG, "json_cofig is " + keyboardJson);
        configContent = new Gson().fromJson(keyboardJson, VXNewkeyboardConfigContent.class);
        KeyboardConfigUtils.removeEmptyEntries(configContent);
        descMaps = KeyboardConfigUtils.extractDescriptions(configContent);
    }

    private void initViews() {
        findViewById(R.id.tv_apply).setOnClickListener(this);
        viewPager = findViewById(R.id.vp_vx_config);
        pagerAdapter = new LazyFragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getFragmentId(int position) {
                return position;
            }

            @Override
            protected Fragment createItem(ViewGroup container, int position) {
                if (position == 0) {
                    return new KeyboardSettingFragment();
                }
                KeyboardSettingFragment2 fragment = new KeyboardSettingFragment2();
                fragment.setIndex(position);
                return fragment;
            }

            @Override
            public int getCount() {
                return 5;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? getString(R.string.vxnew_main_config) : getString(R.string.vxnew_sub_config, position);
            }
        };
        // The adapter saves the page that is left when another one is selected.
        viewPager.addOnPageChangeListener(pagerAdapter);
        ((TabLayout) findViewById(R.id.tl_vx_config)).setupWithViewPager(viewPager);
        viewPager.setAdapter(pagerAdapter);
    }

    public static VXNewkeyboardConfigContent getConfigContent() {
        return configContent;
    }

    public int getKeyboardType() {
        return mainframeMode;
    }

    public int getKeyboardModel() {
        return deviceModel;
    }

    public int getMode() {
        return configModel;
    }

    public String getConfigName() {
        return gameName;
    }

    public Map<String, String> getKeyNames() {
        return KeyMapConfig.getKeyLabels(OTAUtils.getInstance().getDeviceName(), this, deviceModel);
    }

    public HashMap<String, LinkedTreeMap<String, String>> getDescMaps() {
        return descMaps;
    }

    public void setShortcutViews(List<CanPitchOnTextView> views) {
        shortcutViews = views;
    }

    public int getShortcutSlot() {
        return configContent.getSlot();
    }

    public void setShortcutSlot(int slot) {
        configContent.setSlot(slot);
    }

    /**
     * While the config has no slot, every key of the adapter is free for it, and the main page
     * says so.
     */
    public boolean canBeFullKey() {
        return configContent.getSlot() == 0;
    }

    public String getMouseName() {
        return mouseName;
    }

    public String getMouseReportRate() {
        return mouseReportRate;
    }

    public boolean[] getRestoredFlags() {
        return restoredFlags;
    }

    private ConfigBean[] getConfigs() {
        return new ConfigBean[]{configContent.getConfig1(), configContent.getConfig2(), configContent.getConfig3(), configContent.getConfig4(), configContent.getConfig5()};
    }

    /**
     * A config's switch key is taken in every config. A key about to become the switch key of
     * config index must not be another config's switch key, nor a mapped or ADS key anywhere.
     */
    public boolean isKeyOccupied(int index, String keyCode, boolean isShortcut) {
        ConfigBean[] configs = getConfigs();
        for (int i = 0; i < configs.length; i++) {
            ConfigBean bean = configs[i];
            if (!KeyboardConfigUtils.isValidConfig(bean) || bean.getEnabled() == 0) {
                continue;
            }
            if (!(isShortcut && i == index) && keyCode.equals(bean.getConfig_shutcut_key().get(0))) {
                return true;
            }
            if (isShortcut && (keyCode.equals(bean.getAds_key().get(0)) || isMapped(bean.getSingle_key(), keyCode) || isMapped(bean.getComposite_key(), keyCode))) {
                return true;
            }
        }
        return false;
    }

    private boolean isMapped(List<ContentBean> keys, String keyCode) {
        if (keys != null) {
            for (ContentBean bean : keys) {
                if (keyCode.equals(bean.getB1()) || keyCode.equals(bean.getB2())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops config index (1..4 for config2..config5) and shows the emptied page again.
     */
    public void removeConfig(int index) {
        switch (index) {
            case 1:
                configContent.setConfig2(null);
                break;
            case 2:
                configContent.setConfig3(null);
                break;
            case 3:
                configContent.setConfig4(null);
                break;
            case 4:
                configContent.setConfig5(null);
                break;
            default:
                break;
        }
        ((KeyboardSettingFragment2) pagerAdapter.getCurrentFragment()).refreshView("VXNewKeyboardSettingActivity.removeConfig");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_apply:
                applyConfig();
                break;
            default:
                break;
        }
    }

    /**
     * The page on screen first writes its controls into the config, then all five configs go to
     * the adapter; onFinish reports the end of the write.
     */
    private void applyConfig() {
        if (shortcutViews != null) {
            for (CanPitchOnTextView view : shortcutViews) {
                view.setChecked(false);
            }
        }
        pagerAdapter.stopFragment();
        if (loadingDialog == null) {
            loadingDialog = DialogUtil.createCancelableDialog(this, false);
        }
        loadingDialog.setHint(getString(R.string.keyboard_setting_hint));
        loadingDialog.show();
        OTAUtils.getInstance().startVxConfigAll((byte) mainframeMode, configContent.getSlot(), KeyboardConfigUtils.buildHexMap(configContent));
    }

    /**
     * Keeps the written config as the adapter's config for this console, where the "my configs"
     * list reads it, under the name it was opened with.
     */
    private void saveMachineConfig() {
        String key = KeyMapConfig.buildMachineConfigKey(1);
        HashMap<String, Object> maps = SharedPreferencesUtil.getMap(key);
        if (maps == null) {
            maps = new HashMap<>();
        }
        String title = "vx_machine_config_1_" + BluetoothBLeService.getDeviceAddress();
        Map<String, Object> configMap = (Map<String, Object>) maps.get(title);
        if (configMap == null) {
            configMap = new LinkedTreeMap<>();
        }
        configMap.put(mainframeMode + "", JsonUtil.toJson(configContent));
        maps.put(title, configMap);
        SharedPreferencesUtil.putMap(key, maps);
        if (gameName != null) {
            HashMap<String, String> usingConfigNameMap = SharedPreferencesUtil.getMap("UsingConfigNameMap");
            if (usingConfigNameMap == null) {
                usingConfigNameMap = new HashMap<>();
            }
            usingConfigNameMap.put(mainframeMode + BluetoothBLeService.getDeviceAddress(), gameName);
            SharedPreferencesUtil.put("UsingConfigNameMap", usingConfigNameMap);
        }
        MyBroadFragment.needUpdate = true;
    }

    private OTACallback keyboardCallback = new OTACallback() {
        @Override
        public void onInfo(final String keyCode, final String keyName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Fragment fragment = pagerAdapter.getCurrentFragment();
                    if (fragment instanceof KeyboardSettingFragment) {
                        ((KeyboardSettingFragment) fragment).setKeyboardCode(keyCode, keyName);
                    } else if (fragment instanceof KeyboardSettingFragment2) {
                        ((KeyboardSettingFragment2) fragment).onKeyPressed(keyCode, keyName);
                    }
                }
            });
        }

        @Override
        public void onFinish(final boolean success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        saveMachineConfig();
                    }
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    ToastUtils.showToast(VXNewKeyboardSettingActivity.this, getString(success ? R.string.keyboard_setting_successful : R.string.keyboard_setting_failed), Toast.LENGTH_SHORT);
                }
            });
        }

        @Override
        public void onProgress(int length) {
        }

        @Override
        public void onData(int length, int[] data) {
        }

        @Override
        public void onListReceived(HashMap<Integer, List<String>> map) {
        }

        /** The adapter's answer to sendVxQuery: its mouse's model name and report rate. */
        @Override
        public void onError(int type, String error, int length) {
            mouseName = error;
            mouseReportRate = length + "Hz";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A page whose views are not made yet reads both when it shows its config.
                    Fragment fragment = pagerAdapter.getCurrentFragment();
                    if (fragment instanceof KeyboardSettingFragment && fragment.getView() != null) {
                        ((KeyboardSettingFragment) fragment).changeMouseInfo(mouseName, mouseReportRate);
                    } else if (fragment instanceof KeyboardSettingFragment2 && fragment.getView() != null) {
                        ((KeyboardSettingFragment2) fragment).setMouseInfo(mouseName, mouseReportRate);
                    }
                }
            });
        }

        @Override
        public void onResult(List<String> rs, boolean isCurrent) {
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onStep(int step) {
        }

        @Override
        public void onState(int state) {
        }

        @Override
        public void onMode(int mode) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Mode 0 makes the adapter report the keys pressed on it; onPause sends 1 to end it. The
        // query asks for the mouse's name and report rate (onError).
        OTAUtils.getInstance().setKeyboardListener(keyboardCallback);
        OTAUtils.getInstance().sendVxMode(0);
        OTAUtils.getInstance().sendVxQuery();
    }

    @Override
    protected void onPause() {
        super.onPause();
        OTAUtils.getInstance().sendVxMode(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OTAUtils.getInstance().setKeyboardListener(null);
    }
}
