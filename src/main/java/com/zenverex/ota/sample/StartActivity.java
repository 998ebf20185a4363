/*
 * Main screen of the app. It hosts two tabs (a key-mapping fragment and a device-management
 * fragment), checks the server for a newer app on start, and offers the update in a dialog.
 * Accepting starts DownloadService, which reports progress through local broadcasts that
 * downloadReceiver turns into a progress dialog. That receiver is registered in onResume and
 * unregistered in onPause, so progress is only tracked while the screen is in the foreground. The
 * back key is first offered to the current fragment; otherwise a second press within two seconds
 * exits the process.
 */
package com.zenverex.ota.sample;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;
import com.zenverex.ota.BaseActivity;
import com.zenverex.ota.DownloadService;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.R;
import com.zenverex.ota.broadsetting.BroadSettingFragment;
import com.zenverex.ota.entity.UpdataApk;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.util.DeviceUtils;
import com.zenverex.ota.util.ToastUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class StartActivity extends BaseActivity {

    private static final String TAG = "StartActivity";

    private BluetoothAdapter bluetoothAdapter;
    private Context context;

    /**
     * Starts at 0, so the first back press is always more than two seconds after it and only shows
     * the exit hint.
     */
    private long lastBackPressTime;

    private LayoutInflater inflater;
    private FragmentTabHost tabHost;

    public static final int TAB_KEYBOARD = 0;
    public static final int TAB_DEVICE = 1;

    private DownloadService downloadService;
    private ProgressDialog progressDialog;
    /**
     * Set while an update request is in flight, so repeated checkUpdate calls are ignored until a
     * response or failure clears it.
     */
    private boolean checking;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // an existing instance was only brought to the front
        if((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
            finish();
            return;
        }
        setContentView(R.layout.activity_ota);

        Logger.info("StartActivitylifeCycle", "onResume be called");
        Logger.info("StartActivitylifeCycle", "onCreate be called ");
        bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        context = this;
        // HttpApi is given the application context, which outlives this activity.
        HttpApi.getInstance().setContext(this.getApplicationContext());
        // Without a Bluetooth adapter the activity finishes; tabs, the update check and OTAUtils
        // setup are all skipped.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            initTabs();
            checkUpdate(true);
            OTAUtils.getInstance().onCreate(this);
            MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        }
    }



    /**
     * Asks the server about the current version name and language. When silent is true (the
     * startup call), the failure and "already latest" toasts are suppressed, but an available
     * update still opens its dialog. OkHttp invokes the callbacks off the main thread, so all UI
     * work is posted with runOnUiThread.
     */
    public void checkUpdate(final Boolean silent) {
        if (checking) {
            return;
        }
        checking = true;
        String name = DeviceUtils.getVersionName(this);
        String lang = getResources().getConfiguration().locale.getLanguage();
        HttpApi.getInstance().fetchUpdate(name, "A001", "gamesirOta", lang, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checking = false;

                        if(!silent) {
                            ToastUtils.showToast(StartActivity.this, getString(R.string.checkApkUpdate_faile_hint), Toast.LENGTH_SHORT);
                        }
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Cleared before parsing, so a malformed body still lets the next check run.
                checking = false;
                String results = HttpApi.readBody(call, response, this);
                if (results == null) {
                    return;
                }
                Logger.info("infor", results);
                Gson gson = new Gson();
                boolean force = false;
                try {
                    // Unparseable JSON shows the failure hint unless silent; a null result shows
                    // nothing, even when silent is false.
                    final UpdataApk apk = gson.fromJson(results, UpdataApk.class);
                    if (apk != null) {
                        // A force value of 1 makes the dialog undismissable. A status of 1 means
                        // an update exists; any other status is treated as "already latest".
                        if (apk.getForce() == 1) {
                            force = true;
                        }
                        if (apk.getStatus() == 1) {
                            final boolean forced = force;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    showUpdateDialog(getString(R.string.Discover_new_version) + apk.getNew_version() + ")", apk.getUpgrade_msg(), forced, apk);
                                }
                            });
                        } else {
                            if (!silent) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showToast(StartActivity.this, getString(R.string.Currently_the_latest_version), Toast.LENGTH_SHORT);
                                    }
                                });
                            }
                        }
                    }
                } catch (JsonSyntaxException e) {
                    if (!silent) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(StartActivity.this, getString(R.string.checkApkUpdate_faile_hint), Toast.LENGTH_SHORT);
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * The dialog cannot be cancelled by back or an outside touch, so the user must press a button.
     * Pressing update dismisses it and starts DownloadService; once the service is ready it
     * downloads apk and the progress dialog appears at 0.
     */
    private void showUpdateDialog(final String title, String message, Boolean isForce, final UpdataApk apk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DownloadService.start(StartActivity.this, new DownloadService.DownloadServiceListener() {
                    @Override
                    public void onServiceReady(DownloadService service) {
                        downloadService = service;
                        downloadService.downloadApk(apk);
                        showDownloadProgress(0);
                    }
                });
            }
        });
        // a forced update cannot be declined
        if(!isForce){
            builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        final AlertDialog dialog = builder.create();
        // Buttons can only be fetched and recoloured after show, because AlertDialog creates them
        // then.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorblue3));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorgrayness1));
    }



    /**
     * Builds the horizontal progress dialog once and reuses it for every later update. Each call
     * only sets the value and shows the dialog again if it is hidden.
     */
    private void showDownloadProgress(int value) {
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(StartActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(getString(R.string.downloading));
            progressDialog.setMessage(getString(R.string.waiting));

        }

        progressDialog.setProgress(value);
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }



    /**
     * Action names must match those in createDownloadFilter. Progress arrives as the int extra
     * "progress", defaulting to 0. Finish and failure close the progress dialog and show a toast.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "android.intent.action.downloading":
                    showDownloadProgress(intent.getIntExtra("progress", 0));
                    break;
                case "android.intent.action.download.finish":
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(StartActivity.this, getString(R.string.download_successful), Toast.LENGTH_SHORT);
                    break;
                case "android.intent.action.download.failure":
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(StartActivity.this, getString(R.string.Download_failed), Toast.LENGTH_SHORT);
                    break;
            }
        }
    };


    /**
     * Hides the whole tab area; showTabs makes it visible again.
     */
    public void applyLocale() {

        tabHost.setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, createDownloadFilter());

    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.info("StartActivitylifeCycle", "onPause be called");

        OTAUtils.getInstance().onPause(this);
        MobclickAgent.onPause(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);

    }

    @Override
    protected void onDestroy() {

        OTAUtils.getInstance().unregisterReceiver2(this);
        Logger.info("StartActivity", "onDestroy be called");
        super.onDestroy();

    }

    public void showTabs() {
        tabHost.setVisibility(View.VISIBLE);
    }

    /**
     * The tab spec tags double as the fragment tags FragmentTabHost uses, which onKeyDown relies
     * on in findFragmentByTag. Index 0 is the key-mapping tab and index 1 is device management,
     * matching TAB_KEYBOARD and TAB_DEVICE.
     */
    private void initTabs() {
        inflater = LayoutInflater.from(this);
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realcontent);
        tabHost.getTabWidget().setDividerDrawable(null);

        TabHost.TabSpec spec1 = tabHost.newTabSpec("我的键位").setIndicator(createTabView(0));
        tabHost.addTab(spec1, BroadSettingFragment.class, null);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("设备管理").setIndicator(createTabView(1));
        tabHost.addTab(spec2, OtaUpdateFragment.class, null);

        tabHost.setCurrentTab(0);
        // Maps each tab tag back to its index; an unknown tag leaves the selection unchanged.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                switch (tabId) {
                    case "我的键位":
                        tabHost.setCurrentTab(0);
                        break;
                    case "设备管理":
                        tabHost.setCurrentTab(1);
                        break;
                }
            }
        });

    }


    public void selectTab(int position) {
        tabHost.setCurrentTab(position);
    }

    /**
     * The current fragment may consume the back press first. OtaUpdateFragment does so when
     * canExitPage returns true, and BroadSettingFragment does so while its keyboard config is
     * locked. After that comes the double-press exit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            String currentTab = tabHost.getCurrentTabTag();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentTab);
            // the current fragment may consume the back key itself
            if (fragment instanceof OtaUpdateFragment) {
                boolean exit = ((OtaUpdateFragment) fragment).canExitPage();
                if (exit) {
                    return true;
                }
            }else if(fragment instanceof BroadSettingFragment){
                if(((BroadSettingFragment) fragment).isKeyboardConfigLocked()){
                    return true;
                }
            }
            // exit only on a second back press within two seconds
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                lastBackPressTime = System.currentTimeMillis();
                // The duration 0 is Toast.LENGTH_SHORT.
                ToastUtils.showToast(this, getString(R.string.exit_hint), 0);
                return true;
            } else {
                finish();
                System.exit(0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Inflates one tab indicator and sets its icon and label from the tab index; any other index
     * keeps the layout's defaults.
     */
    private View createTabView(int index) {

        View view = inflater.inflate(R.layout.tab_item_view, null, false);
        ImageView imageView = view.findViewById(R.id.imageview);
        TextView textView = view.findViewById(R.id.textview);
        switch (index) {
            case TAB_KEYBOARD:
                imageView.setImageResource(R.drawable.iv_keyboard_selected_selector);
                textView.setText(getString(R.string.My_key));
                break;
            case TAB_DEVICE:
                imageView.setImageResource(R.drawable.iv_up_selected_selector);
                textView.setText(R.string.device_management);
                break;
        }
        return view;
    }

    /**
     * Lists the three actions downloadReceiver handles; adding a case there also needs the action
     * added here.
     */
    private IntentFilter createDownloadFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.downloading");
        filter.addAction("android.intent.action.download.finish");
        filter.addAction("android.intent.action.download.failure");
        return filter;
    }

}
