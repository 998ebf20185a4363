/*
 * Shows the signed-in user's cloud-stored gamepad configs in a pull-to-refresh list. It lets the
 * user upload the local configs, delete one cloud entry, or write the cloud list back into local
 * preferences. Each operation follows one chain: a dialog confirm or list gesture sets shared
 * fields (configListJson, vssId, deletePosition), a wrapper shows the loading dialog and posts
 * sendRequest after 500 ms, buildRequestParams builds a signed form for that action string, and
 * handleResponse switches on the same string on the UI thread. The configs list is the state the
 * adapter reads, and both the fetch and delete responses rewrite it. A local receiver, registered
 * at setup and unregistered in onDestroy, closes the screen on a GATT disconnect broadcast.
 */
package com.zenverex.ota.activitys;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenverex.ota.BaseActivity;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.R;
import com.zenverex.ota.Views.LoadingDialog;
import com.zenverex.ota.broadsetting.MyBroadFragment;
import com.zenverex.ota.device.DeviceTypes;
import com.zenverex.ota.entity.BackupsConfigCallback;
import com.zenverex.ota.entity.GamepadConfig;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.util.DeviceUtils;
import com.zenverex.ota.util.DialogUtil;
import com.zenverex.ota.util.JsonUtil;
import com.zenverex.ota.util.Md5Utils;
import com.zenverex.ota.util.SharedPreferencesUtil;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.UserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class CloudBackupsActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = "CloudBackupsActivity";

    private PullToRefreshListView listView;

    private Handler handler;

    /**
     * Backing list for ConfigAdapter. It is only ever changed in place (clear, addAll, remove) so
     * the adapter keeps reading the same instance, and row positions index straight into it.
     */
    private List<GamepadConfig> configs = new ArrayList<>();
    private ConfigAdapter adapter;
    private Dialog helpDialog;
    private Dialog backupsDialog;
    private Dialog recoverDialog;
    private LoadingDialog loadingDialog;
    /**
     * JSON of the local configs, set by the backup confirm button just before uploadConfigs and
     * read later by buildRequestParams for the upload action.
     */
    private String configListJson;
    /**
     * Cloud id of the entry being deleted, captured when the delete button is pressed and sent as
     * the vss_id parameter.
     */
    private String vssId;
    private Dialog deleteDialog;
    /**
     * Kept as a field so showDeleteDialog can rebind its listener to a new row each time the
     * dialog is reused.
     */
    private View deleteButton;
    /**
     * List index removed from configs once the server confirms the delete, recorded together with
     * vssId.
     */
    private int deletePosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout must be set before applyLocale, because bindViews looks up views by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloudbackups);
        applyLocale();
    }

    /**
     * Does all the screen setup. The handler is created first because fetchCloudConfigs posts to
     * it, and the initial fetch starts as soon as the views exist.
     */
    private void applyLocale() {
        handler = new Handler();
        bindViews();
        fetchCloudConfigs();
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, buildIntentFilter());
    }

    private void bindViews() {
        View backView = findViewById(R.id.iv_back);
        backView.setOnClickListener(this);
        View helpView = findViewById(R.id.iv_question);
        helpView.setOnClickListener(this);
        View backupsView = findViewById(R.id.tv_backups);
        backupsView.setOnClickListener(this);
        View recoverView = findViewById(R.id.tv_recover);
        recoverView.setOnClickListener(this);
        listView = (PullToRefreshListView) findViewById(R.id.lv_cloud_backups);
        setupListView();
    }

    /**
     * Mode PULL_FROM_START means only the pull-down gesture fires, so the empty pull-up callback
     * is never used. Pull-down calls sendRequest directly, with no loading dialog and no 500 ms
     * delay. Row taps do nothing; deletion goes through each row's delete icon.
     */
    private void setupListView() {
        adapter = new ConfigAdapter();
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                sendRequest("vtouch_getcloudconfiglist");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {}
        });
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
        });
    }

    /**
     * Posts the signed form for the given action. OkHttp runs both callbacks off the UI thread, so
     * each one hops back with runOnUiThread before touching views. On failure the loading dialog
     * is hidden and a network toast specific to the action is shown. For the list fetch,
     * listView.onRefreshComplete() is also called, as on the success path.
     */
    private void sendRequest(final String action) {
        HttpApi.postForm(buildRequestParams(action), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        switch (action) {
                            case "vtouch_getcloudconfiglist" :
                                listView.onRefreshComplete();
                                ToastUtils.showToast(getApplicationContext(), getString(R.string.get_backups_without_net), Toast.LENGTH_SHORT);
                                break;
                            case "vtouch_uploadconfig" :
                                ToastUtils.showToast(getApplicationContext(), getString(R.string.backups_without_net), Toast.LENGTH_SHORT);
                                break;
                            case "vtouch_delconfig" :
                                ToastUtils.showToast(getApplicationContext(), getString(R.string.del_backups_without_net), Toast.LENGTH_SHORT);
                                break;
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read to a string here on the worker thread, because string() does
                // I/O. Only the finished text is passed to handleResponse.
                String callback = HttpApi.readBody(call, response, this);
                if (callback == null) {
                    return;
                }
                handleResponse(action, callback);
            }
        });
    }

    /**
     * Parses every reply as a BackupsConfigCallback. Status "1" runs the action's success path.
     * Status "-9" shows the server message, clears the stored user, opens PersonalCenterActivity
     * with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen. Any other status shows the server
     * message. A null parse result, as Gson returns for an empty body, gives a generic failure
     * toast, and malformed JSON gives its own toast through the JsonSyntaxException catch.
     */
    private void handleResponse(final String action, final String response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "action:" + action + "\n" + "callback:" + response);
                switch (action) {
                    case "vtouch_getcloudconfiglist" :
                        try {
                            // For a list fetch, listView.onRefreshComplete() and the loading
                            // dialog are dealt with before parsing, so both the pull-down and the
                            // dialog-driven fetch end the same way whatever the reply holds.
                            listView.onRefreshComplete();
                            hideLoading();
                            BackupsConfigCallback callback = new Gson().fromJson(response, BackupsConfigCallback.class);
                            if (callback != null) {
                                if ("1".equals(callback.getStatus())) {
                                    ToastUtils.showToast(CloudBackupsActivity.this, getString(R.string.get_backups_success), Toast.LENGTH_SHORT);
                                    List<GamepadConfig> configs = callback.getConfiglist();
                                    // The list is cleared even when the server sends no
                                    // configlist, so a null list empties the screen instead of
                                    // leaving rows from the last fetch.
                                    CloudBackupsActivity.this.configs.clear();
                                    if (configs != null) {
                                        CloudBackupsActivity.this.configs.addAll(configs);
                                    }
                                    adapter.notifyDataSetChanged();
                                } else if ("-9".equals(callback.getStatus())) {
                                    ToastUtils.showToast(CloudBackupsActivity.this, callback.getMsg(), Toast.LENGTH_SHORT);
                                    UserUtils.clearUser();
                                    Intent i = new Intent(CloudBackupsActivity.this, PersonalCenterActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                } else {
                                    ToastUtils.showToast(CloudBackupsActivity.this, callback.getMsg(), Toast.LENGTH_SHORT);
                                }

                            } else {
                                ToastUtils.showToast(CloudBackupsActivity.this, getString(R.string.get_backups_failure), Toast.LENGTH_SHORT);
                            }
                        } catch (JsonSyntaxException e) {
                            ToastUtils.showToast(CloudBackupsActivity.this, getString(R.string.get_backups_failure_with_JsonSyntaxException), Toast.LENGTH_SHORT);
                        }
                        break;
                    // On upload success the loading dialog is not hidden here. fetchCloudConfigs
                    // re-shows it with a new hint, and the fetch reply hides it, so one dialog
                    // covers both the upload and the refresh. The failure paths hide it directly.
                    case "vtouch_uploadconfig" :
                        try {
                            BackupsConfigCallback callback = new Gson().fromJson(response, BackupsConfigCallback.class);
                            if (callback != null) {
                                if ("1".equals(callback.getStatus())) {
                                    ToastUtils.showToast(CloudBackupsActivity.this, getString(R.string.backups_success), Toast.LENGTH_SHORT);
                                    fetchCloudConfigs();
                                } else if ("-9".equals(callback.getStatus())) {
                                    hideLoading();
                                    ToastUtils.showToast(CloudBackupsActivity.this, callback.getMsg(), Toast.LENGTH_SHORT);
                                    UserUtils.clearUser();
                                    Intent i = new Intent(CloudBackupsActivity.this, PersonalCenterActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                } else {
                                    hideLoading();
                                    ToastUtils.showToast(CloudBackupsActivity.this, callback.getMsg(), Toast.LENGTH_SHORT);
                                }
                            } else {
                                hideLoading();
                                ToastUtils.showToast(CloudBackupsActivity.this, getString(R.string.backups_failure), Toast.LENGTH_SHORT);
                            }
                        } catch (JsonSyntaxException e) {
                            hideLoading();
                            ToastUtils.showToast(CloudBackupsActivity.this, getString(R.string.backups_failure_with_JsonSyntaxException), Toast.LENGTH_SHORT);
                        }
                        break;
                    case "vtouch_delconfig" :
                        try {
                            // Hidden before parsing, so every delete outcome closes the dialog.
                            hideLoading();
                            BackupsConfigCallback callback = new Gson().fromJson(response, BackupsConfigCallback.class);
                            if (callback != null) {
                                if ("1".equals(callback.getStatus())) {
                                    ToastUtils.showToast(CloudBackupsActivity.this, getString(R.string.del_backups_success), Toast.LENGTH_SHORT);
                                    // Removes the row locally at the index recorded when the
                                    // delete was confirmed, instead of fetching the list again.
                                    configs.remove(deletePosition);
                                    adapter.notifyDataSetChanged();
                                } else if ("-9".equals(callback.getStatus())) {
                                    ToastUtils.showToast(CloudBackupsActivity.this, callback.getMsg(), Toast.LENGTH_SHORT);
                                    UserUtils.clearUser();
                                    Intent i = new Intent(CloudBackupsActivity.this, PersonalCenterActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                } else {
                                    ToastUtils.showToast(CloudBackupsActivity.this, callback.getMsg(), Toast.LENGTH_SHORT);
                                }
                            } else {
                                ToastUtils.showToast(CloudBackupsActivity.this, getString(R.string.del_backups_failure), Toast.LENGTH_SHORT);
                            }
                        } catch (JsonSyntaxException e) {
                            ToastUtils.showToast(CloudBackupsActivity.this, getString(R.string.del_backups_failure_with_JsonSyntaxException), Toast.LENGTH_SHORT);
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back :
                CloudBackupsActivity.this.onBackPressed();
                break;
            case R.id.iv_question :
                showHelpDialog();
                break;
            case R.id.tv_backups :
                showBackupsDialog();
                break;
            case R.id.tv_recover :
                showRecoverDialog();
                break;
        }
    }

    /**
     * Collects the stored configs into one JSON list for upload. It reads the "Config_list" map
     * and walks device types 1 to 4; for example i = 3 gives key "config_type_23". Each
     * name-to-content entry under that key becomes a GamepadConfig tagged with
     * DeviceTypes.getName(i). It returns null both when nothing is stored and when all four groups
     * are missing or empty, and the caller treats null as "nothing to back up".
     */
    private String buildLocalConfigJson() {
        List<GamepadConfig> configList = new ArrayList<>();
        HashMap<String, LinkedTreeMap<String, String>> localConfig = null;
        localConfig = SharedPreferencesUtil.getMap("Config_list");
        if (localConfig == null) {
            return null;
        }
        for (int i = 1; i < 5; i++) {
            String key = buildConfigKey(2, i);
            LinkedTreeMap<String, String> configs = localConfig.get(key);
            if (configs != null) {
                for (Map.Entry<String, String> config : configs.entrySet()) {
                    String configName = config.getKey();
                    String configContent = config.getValue();
                    GamepadConfig gamepadConfig = new GamepadConfig();
                    gamepadConfig.setName(configName);
                    gamepadConfig.setContent(configContent);
                    gamepadConfig.setDevice(DeviceTypes.getName(i));
                    configList.add(gamepadConfig);

                }
            }
        }

        if (configList.size() == 0) {
            return null;
        }
        return JsonUtil.toJson(configList);
    }

    /**
     * Builds the preference key for a device type. With deviceType 2 the prefix is added, so (2,
     * 4) gives "config_type_24"; with deviceType 1 the bare number is used, so (1, 4) gives "4".
     * Any other deviceType gives null. Only deviceType 2 is used in this class.
     */
    private String buildConfigKey(int deviceType, int btType) {
        String key = null;
        if (deviceType == 1) {
            key = "" + btType;
        } else if (deviceType == 2) {
            key = "config_type_2" + btType;
        }
        return key;
    }

    /**
     * The help dialog is built once and reused. Tapping anywhere on its content view dismisses it.
     */
    private void showHelpDialog() {
        if (helpDialog == null) {
            helpDialog = new Dialog(this);
            View helpDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_config_backups_help, null);
            helpDialog.setContentView(helpDialogView);
            helpDialogView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    helpDialog.dismiss();
                }
            });
        }
        helpDialog.show();
    }

    /**
     * configListJson must already be set, because the request is built only when the posted
     * runnable runs 500 ms after the loading dialog appears.
     */
    private void uploadConfigs() {
        showLoading(getString(R.string.is_backupsing_config));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendRequest("vtouch_uploadconfig");
            }
        }, 500);
    }

    /**
     * Merges the cloud list into the stored "Config_list" map. It does nothing when configs is
     * empty. Existing groups are loaded first, so local entries absent from the cloud are kept,
     * while a cloud entry with the same name replaces the local content for that device.
     */
    private void saveConfigsLocally() {
        if (configs == null || configs.size() == 0) ;

        else {
            HashMap<String, LinkedTreeMap<String, String>> localConfig = null;
            localConfig = SharedPreferencesUtil.getMap("Config_list");//获取本地config

            // These variable numbers do not match the keys: type2Configs1 holds "config_type_22"
            // and type2Configs2 holds "config_type_21". The switch below relies on this pairing.
            LinkedTreeMap<String, String> type2Configs1 = null;
            LinkedTreeMap<String, String> type2Configs2 = null;
            LinkedTreeMap<String, String> type2Configs3 = null;
            LinkedTreeMap<String, String> type2Configs4 = null;

            // With no stored map, four empty groups and a new map are created, so the merge below
            // always has a map and four groups to fill.
            if (localConfig == null) {
                type2Configs1 = new LinkedTreeMap<>();
                type2Configs2 = new LinkedTreeMap<>();
                type2Configs3 = new LinkedTreeMap<>();
                type2Configs4 = new LinkedTreeMap<>();

                localConfig = new HashMap<>();
            } else {
                type2Configs1 = localConfig.get("config_type_22");
                type2Configs2 = localConfig.get("config_type_21");
                type2Configs3 = localConfig.get("config_type_23");
                type2Configs4 = localConfig.get("config_type_24");
                // A stored map may lack some groups, so each missing one starts empty rather than
                // null.
                if (type2Configs1 == null) {
                    type2Configs1 = new LinkedTreeMap<>();
                }
                if (type2Configs2 == null) {
                    type2Configs2 = new LinkedTreeMap<>();
                }
                if (type2Configs3 == null) {
                    type2Configs3 = new LinkedTreeMap<>();
                }
                if (type2Configs4 == null) {
                    type2Configs4 = new LinkedTreeMap<>();
                }
            }
            for (int i = 0; i < configs.size(); i++) {
                GamepadConfig config = configs.get(i);
                if (config != null) {
                    // The switch sends device type n to the group stored under "config_type_2" +
                    // n, the same key buildConfigKey(2, n) reads on upload; for example type 1
                    // goes to type2Configs2, which is "config_type_21". Type -1 and any type
                    // outside 1 to 4 are skipped.
                    int deviceType = DeviceTypes.getType(config.getDevice());
                    if (deviceType != -1) {
                        String configName = config.getName();
                        String configContent = config.getContent();
                        switch (deviceType) {
                            case 1 :
                                type2Configs2.put(configName, configContent);
                                break;
                            case 2 :
                                type2Configs1.put(configName, configContent);
                                break;
                            case 3 :
                                type2Configs3.put(configName, configContent);
                                break;
                            case 4 :
                                type2Configs4.put(configName, configContent);
                                break;
                        }
                    }
                }
            }
            // All four groups are written back even if untouched, so after a save the stored map
            // always holds these four keys.
            localConfig.put("config_type_22", type2Configs1);
            localConfig.put("config_type_21", type2Configs2);
            localConfig.put("config_type_23", type2Configs3);
            localConfig.put("config_type_24", type2Configs4);
            boolean isOK = SharedPreferencesUtil.putMap("Config_list", localConfig);
            if (isOK) {
                // The shared update flag is raised only when the write succeeded.
                MyBroadFragment.needUpdate = true;
                ToastUtils.showToast(CloudBackupsActivity.this, getString(R.string.Save_succesfully), Toast.LENGTH_SHORT);
            } else {
                ToastUtils.showToast(CloudBackupsActivity.this, getString(R.string.Save_failed), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Builds the form for one action. "sign" is added last and computed from the map as it stands
     * then, with the current user's session. A field put into the map after that line would not be
     * part of the signature. The delete form sends vss_id and leaves out pkg and type. An action
     * not listed returns null.
     */
    private Map<String, String> buildRequestParams(String action) {
        Map<String, String> map = null;
        switch (action) {
            case "vtouch_getcloudconfiglist" :
                map = new HashMap<>();
                map.put("model", "vtouch");
                map.put("action", "vtouch_getcloudconfiglist");
                map.put("pkg", DeviceUtils.getPackageName(this));
                map.put("type", "vx");
                map.put("clientparams", HttpApi.buildClientParams(this));
                map.put("uid", UserUtils.getCurrentUser().getUid());
                map.put("sign", Md5Utils.sign(map, UserUtils.getCurrentUser().getSession()));
                break;
            case "vtouch_uploadconfig" :
                map = new HashMap<>();
                map.put("model", "vtouch");
                map.put("action", "vtouch_uploadconfig");
                map.put("pkg", DeviceUtils.getPackageName(this));
                map.put("type", "vx");
                map.put("configlist", configListJson);
                map.put("clientparams", HttpApi.buildClientParams(this));
                map.put("uid", UserUtils.getCurrentUser().getUid());
                map.put("sign", Md5Utils.sign(map, UserUtils.getCurrentUser().getSession()));
                break;
            case "vtouch_delconfig" :
                map = new HashMap<>();
                map.put("model", "vtouch");
                map.put("action", "vtouch_delconfig");
                map.put("vss_id", vssId);
                map.put("clientparams", HttpApi.buildClientParams(this));
                map.put("uid", UserUtils.getCurrentUser().getUid());
                map.put("sign", Md5Utils.sign(map, UserUtils.getCurrentUser().getSession()));
                break;
        }
        return map;
    }

    /**
     * Runs at startup and again after a successful upload. The 500 ms delay comes after the
     * loading dialog is shown, so the dialog appears before the request starts.
     */
    private void fetchCloudConfigs() {
        showLoading(getString(R.string.is_getting_backups_config_hint));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendRequest("vtouch_getcloudconfiglist");
            }
        }, 500);
    }

    /**
     * Sends the delete request 500 ms after showing the loading dialog. vssId and deletePosition
     * are already set by the delete button before this runs.
     */
    private void deleteCloudConfig() {
        showLoading(getString(R.string.is_delete_backups_config));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendRequest("vtouch_delconfig");
            }
        }, 500);
    }

    /**
     * The dialog and its cancel button are built once. The delete button's listener is replaced on
     * every call, so it always captures the row that opened the dialog. The isShowing check keeps
     * a second tap from calling show again on the open dialog.
     */
    private void showDeleteDialog(final int position) {
        if (deleteDialog == null) {
            deleteDialog = new Dialog(this);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_config, null);
            View cancleButton = view.findViewById(R.id.tv_cancle_delete);
            cancleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                }
            });
            deleteButton = view.findViewById(R.id.tv_delete);
            deleteDialog.setContentView(view);
        }
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read from configs when the button is pressed, not when the dialog
                // opened, and is stored with its index before the request is queued.
                vssId = configs.get(position).getVss_id();
                deletePosition = position;
                deleteCloudConfig();
                deleteDialog.dismiss();
            }
        });

        if (deleteDialog != null && !deleteDialog.isShowing()) {
            deleteDialog.show();
        }

    }

    /**
     * Built once and reused. On confirm, the local configs are serialized. A null result only
     * shows the "local config empty" toast. Otherwise the JSON is stored in configListJson before
     * uploadConfigs, so buildRequestParams can read it when the delayed request runs.
     */
    private void showBackupsDialog() {
        if (backupsDialog == null) {
            backupsDialog = new Dialog(this);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_hint, null);
            TextView hint = (TextView) view.findViewById(R.id.hint);
            hint.setText(R.string.backups_config_hint);
            View cancle = view.findViewById(R.id.tv_cancle);
            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backupsDialog.dismiss();
                }
            });
            View confirm = view.findViewById(R.id.tv_confirm);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backupsDialog.dismiss();
                    String configs = buildLocalConfigJson();
                    if (configs == null) {
                        ToastUtils.showToast(CloudBackupsActivity.this, getString(R.string.local_config_empty), Toast.LENGTH_SHORT);
                    } else {
                        configListJson = configs;
                        uploadConfigs();
                    }
                }
            });

            backupsDialog.setContentView(view);
        }
        backupsDialog.show();
    }

    /**
     * Confirming writes the current cloud list into local preferences straight away through
     * saveConfigsLocally. No network call is made.
     */
    private void showRecoverDialog() {
        if (recoverDialog == null) {
            recoverDialog = new Dialog(this);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_hint, null);
            TextView hint = (TextView) view.findViewById(R.id.hint);
            hint.setText(R.string.recover_config_hint_2);
            View cancle = view.findViewById(R.id.tv_cancle);
            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recoverDialog.dismiss();
                }
            });
            View confirm = view.findViewById(R.id.tv_confirm);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recoverDialog.dismiss();
                    saveConfigsLocally();
                }
            });
            recoverDialog.setContentView(view);
        }
        recoverDialog.show();
    }

    /**
     * Reads the outer configs list directly, so every change to that list must be followed by
     * notifyDataSetChanged, as handleResponse does.
     */
    class ConfigAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return configs.size();
        }

        @Override
        public Object getItem(int position) {
            return configs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, the same index that delete uses.
            return position;
        }

        /**
         * Reuses rows through the ViewHolder stored in the view tag. The delete listener is set
         * again on every bind, so a recycled row always deletes its current position. The device
         * name "Xboxone" is shown as "Xbox One"; other names appear as stored.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(CloudBackupsActivity.this).inflate(R.layout.list_item_cloud_backups, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.gameNameView.setText(configs.get(position).getName());
            String device = configs.get(position).getDevice();
            if (device.equals("Xboxone")) {
                device = "Xbox One";
            }
            holder.mainframeNameView.setText(device);
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog(position);
                }
            });
            return convertView;
        }
    }

    /**
     * Caches the three row views looked up once per inflated row, so getView skips findViewById on
     * recycled rows.
     */
    class ViewHolder {
        public TextView gameNameView;
        public TextView mainframeNameView;
        public ImageView deleteIcon;

        public ViewHolder(View view) {
            this.gameNameView = (TextView) view.findViewById(R.id.tv_gameName);
            this.mainframeNameView = (TextView) view.findViewById(R.id.tv_mainframeName);
            this.deleteIcon = (ImageView) view.findViewById(R.id.iv_delete);
        }
    }

    /**
     * One loading dialog is created lazily and reused for every operation. The hint is updated
     * even when it is already showing, so back-to-back steps such as upload then fetch only change
     * its text.
     */
    private void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = DialogUtil.createCancelableDialog(CloudBackupsActivity.this, false);
        }
        loadingDialog.setHint(message);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Does nothing when the dialog was never created or is already dismissed, so every response
     * path can call it freely.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Shows a toast and closes the screen when the GATT disconnect action arrives. Other actions
     * are ignored, though the filter only admits this one.
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                ToastUtils.showToast(CloudBackupsActivity.this, getString(R.string.device_disconnected), Toast.LENGTH_SHORT);
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in applyLocale, so each registration is released
        // when the activity is destroyed.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver);
    }

    /**
     * Matches only the GATT disconnect action the receiver checks for.
     */
    private IntentFilter buildIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

}
