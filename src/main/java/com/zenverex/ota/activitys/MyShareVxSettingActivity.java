/*
 * Shows the signed-in user's shared VX configurations in a pull-to-refresh list, pages them in
 * from the server, opens one in a keyboard-setting screen, and lets the user select and delete
 * several at once. Every network call takes its form fields from buildParams and ends in
 * handleResponse, which dispatches on the same action string and changes the shared state
 * (shareConfigs, totalCount, selectedIds and the edit flags) on the UI thread. Edit mode is
 * entered and left only through enterEditMode and exitEditMode. The adapter reads isEditing and
 * allSelected on each rebind, so refreshView must follow any change to those fields or to the
 * list. On every resume a check for removed configs runs and decides whether the hint banner is
 * shown.
 */
package com.zenverex.ota.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenverex.ota.BaseActivity;
import com.zenverex.ota.R;
import com.zenverex.ota.VXKeyboardSettingActivity;
import com.zenverex.ota.VXNewKeyboardSettingActivity;
import com.zenverex.ota.entity.CheckIllegalConfigCallback;
import com.zenverex.ota.entity.MyShareConfig;
import com.zenverex.ota.entity.StatusCallback;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.util.KeyboardConfigUtils;
import com.zenverex.ota.util.MathUtils;
import com.zenverex.ota.util.StringUtils;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.UserUtils;
import com.zenverex.ota.util.VersionComparer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Acts as its own click listener for the header, banner and edit-bar controls, and onClick
 * dispatches among them by view id.
 */
public class MyShareVxSettingActivity extends BaseActivity implements View.OnClickListener {
    private static final String logTag = "MyShareVxSettingActivity";
    private PullToRefreshListView shareListView;
    private View emptyView;
    /**
     * Items per page; it is sent as the pagesize field and used with totalCount to decide whether
     * another page exists.
     */
    private static final int pageSize = 10;

    private TextView cancelEditView;
    //是否编辑状态
    private boolean isEditing;
    private View editBar;
    private CheckBox selectAllBox;
    //删除列表项个数的按键
    private TextView deleteButton;
    private TextView editButton;

    /**
     * True while a check_my_removed request is in flight, so repeated resumes don't start
     * overlapping requests; it is cleared on both success and failure, on the UI thread.
     */
    private boolean checkingRemoved;
    /**
     * Set by selectAll and read by the adapter to check every row's box; exitEditMode resets it.
     */
    private boolean allSelected;
    private MyShareAdapter adapter;
    /**
     * Loaded configurations in list order. A refresh replaces the list, load-more appends to it,
     * and a successful delete removes the selected ids locally without fetching again.
     */
    private List<MyShareConfig.DataBean> shareConfigs = new ArrayList<>();
    /**
     * Server-reported total, taken only from refresh responses; load-more uses it to stop once the
     * next page number passes the page count.
     */
    private int totalCount;
    /**
     * Ids chosen for deletion; they are joined into the delete request and matched against
     * shareConfigs after a successful delete.
     */
    private List<String> selectedIds = new ArrayList<>();
    /**
     * Page last requested, starting at 1; it is updated before buildParams reads it for the page
     * field.
     */
    private int currentPage;
    private View contentView;
    private View illegalConfigHintView;
    /**
     * Static, so closing the banner suppresses the removed-config check for every later instance
     * in the same process, not just for this screen.
     */
    private static boolean showIllegalConfigHint = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_share_vx_setting);
        // Views must be bound before the first load, because the response handlers use
        // shareListView, the adapter and the edit-bar views.
        applyLocale();
        loadShareList(true);
    }

    /**
     * Looks up views and registers this activity as click listener; emptyView is found before
     * initListView so the list can be given its empty view.
     */
    private void applyLocale() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        shareListView = (PullToRefreshListView) findViewById(R.id.lv_my_share);
        emptyView = findViewById(R.id.rl_lv_empty);
        illegalConfigHintView = findViewById(R.id.rl_illegal_config_hint);
        findViewById(R.id.tv_view_illegal_config).setOnClickListener(this);
        findViewById(R.id.iv_close_illegal_config_hint).setOnClickListener(this);
        contentView = findViewById(R.id.rl_keyboard_setting);
        initListView();
        editBar = findViewById(R.id.rl_edit_my_share);
        selectAllBox = (CheckBox) findViewById(R.id.cb_all_select);
        selectAllBox.setOnClickListener(this);
        deleteButton = (TextView) findViewById(R.id.tv_cancle_share_num);
        deleteButton.setOnClickListener(MyShareVxSettingActivity.this);
        editButton = (TextView) findViewById(R.id.tv_edit_my_share_config);
        editButton.setOnClickListener(this);
        cancelEditView = (TextView) findViewById(R.id.tv_cancle_edit);
        cancelEditView.setOnClickListener(this);
    }

    /**
     * Attaches the adapter over shareConfigs, wires pull-down to a fresh first page and pull-up to
     * the next page, and opens a config on tap outside edit mode.
     */
    private void initListView() {
        adapter = new MyShareAdapter();
        shareListView.setAdapter(adapter);
        shareListView.setEmptyView(emptyView);
        shareListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadShareList(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadShareList(false);
            }
        });
        shareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored in edit mode, where each row's checkbox handles selection
                // instead.
                if (!isEditing) {
                    Logger.info("MyShareVxSettingActivitylifeCycle", "id_lv_mybroad onItemClick be called position is "
                            + position);
                    // The clicked position is reduced by one before indexing shareConfigs, so list
                    // position 1 opens the first config.
                    MyShareConfig.DataBean config = MyShareVxSettingActivity.this.shareConfigs.get(position - 1);
                    openKeyboardSetting(config);
                }
            }
        });
    }

    /**
     * Acts only when the config's type is blank or "vx" in any letter case and it has a version;
     * any other config is ignored without feedback. The connected device's name must also contain
     * the expected name, otherwise a hint toast is shown.
     */
    private void openKeyboardSetting(MyShareConfig.DataBean myShareConfig) {
        if ((StringUtils.isEmptyTrimmed(myShareConfig.getType()) || myShareConfig.getType().toLowerCase().equals("vx")) && !StringUtils.isEmptyTrimmed(myShareConfig.getVersion())) {

            String deviceName = OTAUtils.getInstance().getDeviceName();
            if (OTAUtils.getInstance().isBleConnected() && deviceName != null && deviceName.contains("Gamesir-VX")) {
                String deviceFullName = OTAUtils.getInstance().getDeviceName();
                if (deviceFullName.contains("Gamesir-VX")) {
                    // Both version strings go through removeDots and are then parsed as integers;
                    // parseInt throws NumberFormatException unless each result is a plain integer.
                    int oldVersion = Integer.parseInt(VersionComparer.removeDots(OTAUtils.getInstance().getVersion()));
                    int newVersion = Integer.parseInt(VersionComparer.removeDots(myShareConfig.getVersion()));
                    String action = myShareConfig.getJson_config();
                    // 132 is the version boundary. Device 140 with config 120 converts the action
                    // and continues, device 120 with config 140 shows a toast and stops, and
                    // device 120 with config 120 passes through unchanged.
                    if (oldVersion >= 132 && newVersion < 132) {
                        action = KeyboardConfigUtils.convertContent(action, 0, 1, 2);
                    } else if (oldVersion < 132 && newVersion >= 132) {
                        ToastUtils.showToast(this, getString(R.string.show_high_version_vx_setting_hint), Toast
                                .LENGTH_SHORT);
                        return;
                    }
                    Intent openKeyboardSettingIntent;
                    // The screen is chosen by the device's version alone: 132 and above gets the
                    // new settings screen, anything below gets the old one.
                    if (oldVersion >= 132) {
                        openKeyboardSettingIntent = new Intent(this, VXNewKeyboardSettingActivity.class);
                    } else {
                        openKeyboardSettingIntent = new Intent(this, VXKeyboardSettingActivity.class);
                    }
                    // Fixed starting values fill the extras the config doesn't carry; the rest
                    // comes from the config, with the device name also mapped to a number by
                    // getDeviceMode and the possibly converted action passed on.
                    openKeyboardSettingIntent.putExtra("openSTSensity", 0X0a);
                    openKeyboardSettingIntent.putExtra("openSTModel", 0X01);
                    openKeyboardSettingIntent.putExtra("id", myShareConfig.getId());
                    openKeyboardSettingIntent.putExtra("game_name", myShareConfig.getGame_name());
                    openKeyboardSettingIntent.putExtra("mainframeName", myShareConfig.getDevice());
                    openKeyboardSettingIntent.putExtra("mainframeMode", getDeviceMode(myShareConfig.getDevice()));
                    openKeyboardSettingIntent.putExtra("keyboard_action", action);
                    openKeyboardSettingIntent.putExtra("mouseSensity", 0X0a);
                    openKeyboardSettingIntent.putExtra("config_model", 6);
                    MyShareVxSettingActivity.this.startActivity(openKeyboardSettingIntent);
                }

            } else {
                ToastUtils.showToast(this, getString(R.string.show_vx_setting_hint), Toast
                        .LENGTH_SHORT);
            }
        }
    }

    /**
     * Maps a device name to a mode number regardless of letter case; for example "PS4" becomes 2,
     * while null or an unknown name gives 0.
     */
    private int getDeviceMode(String device) {
        int mode = 0;
        if (device != null) {
            switch (device.toLowerCase()) {
                case "xboxone":
                    mode = 1;
                    break;
                case "ps4":
                    mode = 2;
                    break;
                case "switch":
                    mode = 3;
                    break;
                case "ps3":
                    mode = 4;
                    break;
                default:
                    mode = 0;
                    break;
            }
        }
        return mode;
    }

    @Override
    public void onClick(View v) {
        // Ids registered in applyLocale but not listed here do nothing.
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_view_illegal_config:
                startActivity(new Intent(this, IllegalConfigActivity.class));
                break;
            case R.id.iv_close_illegal_config_hint:
                illegalConfigHintView.setVisibility(View.GONE);
                // Clearing the static flag stops checkRemoved from querying on later resumes.
                showIllegalConfigHint = false;
                break;
            case R.id.cb_all_select:
                // The box has already toggled when this runs, so its new state decides whether all
                // loaded rows are selected or the selection is emptied.
                if (selectAllBox.isChecked()) {
                    selectAll(true);
                } else {
                    selectAll(false);
                }
                break;
            case R.id.tv_cancle_share_num:
                deleteSelectedShares();
                break;
            case R.id.tv_edit_my_share_config:
                enterEditMode();
                break;
            case R.id.tv_cancle_edit:
                exitEditMode();
                break;

        }
    }

    /**
     * Sends one delete request covering every id in selectedIds. The response body is read on the
     * OkHttp callback thread, and handleResponse moves the parsing and list update to the UI
     * thread itself.
     */
    private void deleteSelectedShares() {
        Map<String, String> params = buildParams("user_vx_delete");
        com.zenverex.ota.HttpApi.getInstance().deleteUserVx(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.info(logTag, "onFailure be called deleteShare failure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the list is left untouched, but the selection is still
                        // dropped and edit mode is left.
                        exitEditMode();
                        ToastUtils.showToast(MyShareVxSettingActivity.this, getString(R.string.delete_share_failure), Toast
                                .LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data = com.zenverex.ota.HttpApi.readBody(call, response, this);
                if (data == null) {
                    return;
                }
                handleResponse(data, "user_vx_delete", false);
            }
        });
    }

    /**
     * Pull-down resets to page 1 and later replaces the list; pull-up advances currentPage and
     * appends, unless that page lies past the last one.
     */
    private void loadShareList(final boolean refresh) {
        if (refresh) {
            currentPage = 1;
        } else {
            currentPage++;
            // Once every page is loaded, no request goes out and the pull indicator is completed a
            // second later. currentPage stays advanced until the next pull-down resets it.
            if (currentPage > MathUtils.ceilDivide(totalCount, pageSize)) {
                Logger.info(logTag, "onRefreshComplete with ");
                shareListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shareListView.onRefreshComplete();
                    }
                }, 1000);
                return;
            }
        }
        // Built after currentPage changes, so the request carries the page just chosen.
        Map<String, String> paramsForGetShareList = buildParams("vx_user_share_list");
        com.zenverex.ota.HttpApi.getInstance().fetchUserShareList(paramsForGetShareList, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.info(logTag, "onFailure be called getMyShareVxConfig failure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(MyShareVxSettingActivity.this,
                                        MyShareVxSettingActivity.this.getString(R.string.get_my_share_vx_config_failure)
                                        , Toast.LENGTH_SHORT);
                                // A failure keeps the rows already loaded, steps a load-more
                                // page back so it is requested again, and stops the pull indicator.
                                if (!refresh) {
                                    currentPage--;
                                }
                                MyShareVxSettingActivity.this.shareListView.onRefreshComplete();
                            }
                        });
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //调用一次接口，完成获取我的分享配置详细信息的操作
                final String data = com.zenverex.ota.HttpApi.readBody(call, response, this);
                if (data == null) {
                    return;
                }
                // The body is read off the UI thread, then parsing and list changes happen on the
                // UI thread, because the adapter reads shareConfigs there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(data, "vx_user_share_list", refresh);
                    }
                });
            }
        });
    }

    /**
     * Runs at most one check at a time, and only while the banner hasn't been closed; the flag is
     * set before the request, so a quick second resume is skipped.
     */
    private void checkRemoved() {
        if (showIllegalConfigHint && !checkingRemoved) {
            Map<String, String> params = buildParams("check_my_removed");
            checkingRemoved = true;
            com.zenverex.ota.HttpApi.postForm(params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.info(logTag, "onFailure be called getMyShareVxConfig failure");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reset on failure as well, or no later resume could check
                                    // again.
                                    checkingRemoved = false;
                                    ToastUtils.showToast(MyShareVxSettingActivity.this,
                                            MyShareVxSettingActivity.this.getString(R.string
                                                    .get_my_share_vx_config_failure)
                                            , Toast.LENGTH_SHORT);
                                    MyShareVxSettingActivity.this.shareListView.onRefreshComplete();
                                }
                            });
                        }
                    });

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String data = com.zenverex.ota.HttpApi.readBody(call, response, this);
                    if (data == null) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkingRemoved = false;
                            handleResponse(data, "check_my_removed", false);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first one after onCreate, so the banner is
        // re-evaluated when the user returns from another screen.
        checkRemoved();
        super.onResume();
    }

    /**
     * Parses a response by the same action string used in buildParams. List responses already
     * arrive on the UI thread, while delete and check responses are posted there from inside this
     * method.
     */
    private void handleResponse(final String response, String action, final boolean refresh) {
        switch (action) {
            case "vx_user_share_list":
                Logger.info(logTag, "getMyShareVxConfig back is " + response);
                //1.判断网络返回的状态
                try {
                    MyShareConfig result = new Gson().fromJson(response, MyShareConfig.class);
                    if (result != null) {
                        int status = result.getStatus();
                        Logger.info(logTag, "getMyShareVxConfig result status is " + status);
                        switch (status) {
                            //成功查询
                            case 1:
                                Logger.info(logTag, "getMyShareVxConfig successful");
                                // Only a refresh takes the server count and discards the old rows;
                                // a later page is appended. A null data array empties the list in
                                // either case.
                                if (refresh) {
                                    totalCount = result.getCount();
                                    shareConfigs.clear();
                                }
                                if (result.getData() != null) {
                                    shareConfigs.addAll(result.getData());
                                } else {
                                    shareConfigs.clear();
                                }
                                // Leaving edit mode also calls refreshView, so exactly one refresh
                                // path runs.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //还原成非编辑状态
                                        if (isEditing) {
                                            exitEditMode();
                                        } else {
                                            MyShareVxSettingActivity.this.refreshView();
                                        }
                                    }
                                });
                                break;
                            // Status -9 shows the password-change message, signs the user out,
                            // returns to PersonalCenterActivity with CLEAR_TOP and finishes this
                            // screen.
                            case -9:
                                //提醒用户改密码了
                                ToastUtils.showToast(MyShareVxSettingActivity.this, getString(R.string
                                        .change_password_failure_9), Toast.LENGTH_SHORT);
                                UserUtils.clearUser();
                                Intent intent = new Intent(this, PersonalCenterActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                this.finish();
                                break;
                        }
                    } else {
                        Logger.info(logTag, "getMyShareVxConfig failure");
                    }

                } catch (JsonSyntaxException e) {
                    Logger.info(logTag, "getMyShareVxConfig failure");
                }
                // Runs for every outcome, including an unknown status and unparsable JSON, so the
                // pull indicator always stops after a list response.
                shareListView.onRefreshComplete();
                break;
            case "user_vx_delete":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info(logTag, "deleteShare back is " + response);
                        //1.判断网络返回的状态
                        try {
                            StatusCallback result = new Gson().fromJson(response, StatusCallback.class);
                            if (result != null) {
                                int status = result.getStatus();
                                Logger.info(logTag, "deleteShare result status is " + status);
                                switch (status) {
                                    //成功删除
                                    case 1:
                                        Logger.info(logTag, "deleteShare successful");
                                        // Removing at i shifts the next item into i, so i is
                                        // stepped back. With [A, B, C] and A and B selected, A
                                        // goes at i=0, B is then checked again at i=0 and removed,
                                        // and C stays.
                                        for (int i = 0; i < shareConfigs.size(); i++) {
                                            if (selectedIds.contains(shareConfigs.get(i).getId())) {
                                                shareConfigs.remove(i);
                                                i--;
                                            }
                                        }
                                        exitEditMode();
                                        ToastUtils.showToast(MyShareVxSettingActivity.this, getString(R.string
                                                .delete_share_success), Toast.LENGTH_SHORT);
                                        break;
                                    // Any status other than 1 is reported as a failure; a null or
                                    // unparsable body only logs and leaves edit mode on.
                                    default:
                                        exitEditMode();
                                        ToastUtils.showToast(MyShareVxSettingActivity.this, getString(R.string
                                                .delete_share_failure), Toast.LENGTH_SHORT);
                                        break;
                                }
                            } else {
                                Logger.info(logTag, "deleteShare failure");
                            }
                        } catch (JsonSyntaxException e) {
                            Logger.info(logTag, "deleteShare failure");
                        }

                    }
                });

                break;
            case "check_my_removed":


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.info(logTag, "getIsIllegalConfig back is " + response);
                            CheckIllegalConfigCallback checkIllegalConfigCallback = new Gson().fromJson(response,
                                    CheckIllegalConfigCallback.class);
                            if (checkIllegalConfigCallback != null) {
                                // Both fields are compared as the string "1". The banner shows
                                // only when the request succeeded and a removal is reported; a
                                // null or unparsable result leaves it as it was.
                                if ("1".equals(checkIllegalConfigCallback.getStatus()) && "1".equals
                                        (checkIllegalConfigCallback.getRemoved())) {
                                    illegalConfigHintView.setVisibility(View.VISIBLE);
                                } else {
                                    illegalConfigHintView.setVisibility(View.GONE);
                                }
                            }
                        } catch (JsonSyntaxException e) {

                        }
                    }
                });
                break;
        }
    }

    /**
     * Builds the form fields for one action, and an unlisted action yields an empty map. Each case
     * reads the current user, which must be signed in.
     */
    private Map<String, String> buildParams(String action) {
        Map<String, String> params = new HashMap<>();
        switch (action) {
            case "check_my_removed":
                params.put("model", "vtouch");
                params.put("action", "check_my_removed");

                params.put("clientparams", com.zenverex.ota.HttpApi.buildClientParams(this));
                params.put("uid", UserUtils.getCurrentUser().getUid());
                params.put("sign", "vtouch");
                break;
            case "vx_user_share_list":
                params.put("uid", UserUtils.getCurrentUser().getUid());
                params.put("page", "" + currentPage);
                params.put("pagesize", "" + pageSize);
                break;
            case "user_vx_delete":
                // Joins ids with a pipe between them and none trailing: [7, 9, 12] becomes
                // "7|9|12", a single id stays bare, and no ids give an empty string.
                StringBuilder saveIds = new StringBuilder();
                for (int i = 0; i < selectedIds.size(); i++) {
                    if (i < selectedIds.size() - 1) {
                        saveIds.append(selectedIds.get(i) + "|");
                    } else {
                        saveIds.append(selectedIds.get(i));
                    }
                }
                params.put("id", saveIds.toString());
                params.put("uid", UserUtils.getCurrentUser().getUid());
                params.put("session", UserUtils.getCurrentUser().getSession());
                break;
        }
        return params;
    }

    /**
     * Shows the edit bar and the checkboxes; the delete button stays hidden until
     * updateDeleteButton finds at least one selected id.
     */
    private void enterEditMode() {
        editBar.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.GONE);
        cancelEditView.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
        isEditing = true;
        refreshView();
    }

    /**
     * Resets all selection state together so the adapter, the select-all box and selectedIds
     * agree, then redraws the rows without checkboxes.
     */
    private void exitEditMode() {
        editBar.setVisibility(View.GONE);
        editButton.setVisibility(View.VISIBLE);
        cancelEditView.setVisibility(View.GONE);
        selectAllBox.setChecked(false);
        isEditing = false;
        allSelected = false;
        selectedIds.clear();
        refreshView();
    }

    //全选
    private void selectAll(boolean select) {
        // Selecting all copies the ids of loaded rows only, so rows on pages not yet fetched are
        // not included; deselecting empties the set.
        if (select) {
            selectedIds.clear();
            for (MyShareConfig.DataBean sc : shareConfigs) {
                selectedIds.add(sc.getId());
            }
        } else {
            selectedIds.clear();
        }
        updateDeleteButton();
        allSelected = select;
        refreshView();
    }

    /**
     * Shows the button with a count once anything is selected, for example the delete_count text
     * followed by "(3)" for three ids; with none selected it is hidden and its text cleared.
     */
    private void updateDeleteButton() {
        String deleteButtonText = null;
        if (selectedIds.size() > 0) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButtonText = getString(R.string.delete_count) + "(" + selectedIds.size() + ")";
        } else {
            deleteButton.setVisibility(View.GONE);
        }
        deleteButton.setText(deleteButtonText);
    }

    /**
     * Rebinds every row, and hides the content area while keeping its space whenever no configs
     * are loaded.
     */
    private void refreshView() {
        adapter.notifyDataSetChanged();
        if (shareConfigs == null || shareConfigs.size() == 0) {
            contentView.setVisibility(View.INVISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads shareConfigs directly, so any change to that list must be followed by
     * notifyDataSetChanged, which refreshView does.
     */
    class MyShareAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shareConfigs.size();

        }

        @Override
        public Object getItem(int position) {
            return shareConfigs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            //判断是否缓存
            if (convertView == null) {
                // A row is inflated only when no recycled view is given; a recycled row brings its
                // ViewHolder in its tag.
                convertView = LayoutInflater.from(MyShareVxSettingActivity.this).inflate(R.layout
                        .list_item_my_share_config, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.gameName.setText(shareConfigs.get(position).getGame_name());
            // The device label appears only for type "vx" (compared null-safely), and other types
            // hide it explicitly so recycled rows don't keep an old label.
            if (StringUtils.equalsNullSafe(shareConfigs.get(position).getType(), "vx")) {
                holder.device.setText(shareConfigs.get(position).getDevice());
                holder.device.setVisibility(View.VISIBLE);
            } else {
                holder.device.setVisibility(View.GONE);
            }
            holder.description.setText(shareConfigs.get(position).getDescription());
            holder.gamePadName.setText(shareConfigs.get(position).getType());
            holder.shareTime.setText(shareConfigs.get(position).getCreate_time());
            //是否显示编辑
            if (isEditing) {
                holder.goOrCheckIcon.setVisibility(View.GONE);
                holder.selectBox.setVisibility(View.VISIBLE);
                // When a row is rebound, its box is checked if allSelected is set or its id is in
                // selectedIds.
                if (allSelected) {
                    holder.selectBox.setChecked(true);
                } else {
                    holder.selectBox.setChecked(selectedIds.contains(shareConfigs.get(position).getId()));
                }
                // The listener is replaced on each bind so it captures this row's position.
                // Checking adds the id once, while unchecking removes it and clears the select-all
                // box, since not every row is selected any more.
                holder.selectBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((CheckBox) v).isChecked()) {
                            if (!selectedIds.contains(shareConfigs.get(position).getId())) {
                                selectedIds.add(shareConfigs.get(position).getId());
                                updateDeleteButton();
                            }
                        } else {
                            if (selectedIds.contains(shareConfigs.get(position).getId())) {
                                selectedIds.remove(shareConfigs.get(position).getId());
                            }
                            selectAllBox.setChecked(false);
                            allSelected = false;
                            updateDeleteButton();
                        }
                    }
                });
            } else {
                holder.goOrCheckIcon.setVisibility(View.VISIBLE);
                holder.selectBox.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Holds one row's views so that recycled rows skip repeated findViewById calls.
     */
    class ViewHolder {
        public TextView gameName;
        public TextView device;
        public TextView description;
        public TextView gamePadName;
        public TextView shareTime;
        public ImageView goOrCheckIcon;
        public CheckBox selectBox;

        public ViewHolder(View view) {
            gameName = (TextView) view.findViewById(R.id.tv_gameName);
            device = (TextView) view.findViewById(R.id.tv_device);
            description = (TextView) view.findViewById(R.id.tv_config_describe);
            gamePadName = (TextView) view.findViewById(R.id.tv_gamePadName);
            shareTime = (TextView) view.findViewById(R.id.tv_share_time);
            goOrCheckIcon = (ImageView) view.findViewById(R.id.iv_go_or_check);
            selectBox = (CheckBox) view.findViewById(R.id.cb_select_delect);
        }
    }
}
