/*
 * Shows the personal-center screen: it switches between logged-in and logged-out panels based on
 * the stored user, sends taps to login, account, share, language and logout actions, and runs an
 * app update check. The update check sends the version and locale language over HTTP and parses
 * the JSON reply into UpdataApk. If a newer version exists, a dialog offers to start
 * DownloadService. Download progress comes back as local broadcasts, which the receiver turns into
 * a progress dialog and result toasts. The receiver is registered during onCreate and unregistered
 * in onDestroy, so the two calls must stay paired.
 */
package com.zenverex.ota.activitys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenverex.ota.BaseActivity;
import com.zenverex.ota.DownloadService;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.R;
import com.zenverex.ota.Views.HintDialog;
import com.zenverex.ota.entity.UpdataApk;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.util.DeviceUtils;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.UserUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 个人中心页面
 */

public class PersonalCenterActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PersonalCenterActivity";
    private TextView nickNameView;
    private View userIntroLoginView;
    private View notLoginView;

    private TextView versionView;
    private TextView exitLoginView;

    private ProgressDialog progressDialog;
    private DownloadService downloadService;
    /**
     * Static, so every instance of this activity shares it: while one request is in flight,
     * another checkUpdate call returns without sending anything, even from a newly created screen.
     * It is cleared on network failure or at the start of any response.
     */
    private static boolean checkingUpdate = false;

    /**
     * Read once from the launching intent, then cleared after the set-info hint is shown, so the
     * hint is offered at most once per activity instance.
     */
    private boolean openPlatformLogin;
    /**
     * Created lazily on first use and reused afterwards, so its buttons are wired only once.
     */
    private HintDialog hintDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_center);
        // Does all view setup after setContentView, because bindViews looks up views in the
        // inflated layout.
        applyLocale();
    }

    private void applyLocale() {
        // Must run before refreshUserInfo, which writes to the view fields assigned here.
        bindViews();
        refreshUserInfo();
        // Registered with the app-local broadcast manager, so only broadcasts sent through that
        // manager in this process reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, createDownloadFilter());

        Intent intent = getIntent();
        if (intent != null) {
            openPlatformLogin = intent.getBooleanExtra("isOpenPlatformLogin", false);
        }
        // The hint appears only when a user is logged in, password, mobile and username are all
        // flagged with the string "1", and the screen was opened after an open-platform login. Any
        // other flag value, such as "0" or null, skips it.
        if (UserUtils.hasUser() && TextUtils.equals("1", UserUtils.getCurrentUser().getNeed_set_password())
                && TextUtils.equals("1", UserUtils.getCurrentUser().getNeed_set_mobile())
                && TextUtils.equals("1", UserUtils.getCurrentUser().getNeed_set_username())
                && openPlatformLogin) {
            showSetInfoHint(getString(R.string.set_user_infor_hint));
            openPlatformLogin = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the user every time the screen returns, so a login or logout done in another
        // activity shows up here.
        refreshUserInfo();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    private void bindViews() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_login).setOnClickListener(this);
        findViewById(R.id.rl_my_share).setOnClickListener(this);
        findViewById(R.id.rl_language_setting).setOnClickListener(this);
        findViewById(R.id.tv_checkUpApk).setOnClickListener(this);

        userIntroLoginView = findViewById(R.id.rl_user_intro_login);
        userIntroLoginView.setOnClickListener(this);
        nickNameView = (TextView) findViewById(R.id.tv_user_nick_name);

        notLoginView = findViewById(R.id.rl_user_intro_not_login);
        versionView = (TextView) findViewById(R.id.tv_version);
        exitLoginView = (TextView) findViewById(R.id.tv_exit_login);
        exitLoginView.setOnClickListener(this);
        // Built once, for example "<current_version> V1.2.3" when the installed version name is
        // 1.2.3.
        versionView.setText(getString(R.string.current_version) + " V" + DeviceUtils.getVersionName(this));
    }

    private void refreshUserInfo() {
        if (UserUtils.hasUser()) {
            userIntroLoginView.setVisibility(View.VISIBLE);
            notLoginView.setVisibility(View.GONE);
            // The nickname wins over the username. If both are empty, the text view keeps whatever
            // it showed before.
            if (!TextUtils.isEmpty(UserUtils.getCurrentUser().getNick_name())) {
                nickNameView.setText(UserUtils.getCurrentUser().getNick_name());
            } else {
                if (!TextUtils.isEmpty(UserUtils.getCurrentUser().getUsername())) {
                    nickNameView.setText(UserUtils.getCurrentUser().getUsername());
                }
            }
            exitLoginView.setVisibility(View.VISIBLE);
        } else {
            userIntroLoginView.setVisibility(View.GONE);
            notLoginView.setVisibility(View.VISIBLE);
            exitLoginView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_login:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.rl_user_intro_login:
                startActivity(new Intent(this, AccountInformationActivity.class));
                break;
            case R.id.tv_checkUpApk:
                // A user-initiated check, so not silent: failure and already-latest results are
                // reported with toasts.
                checkUpdate(false);
                break;
            case R.id.tv_exit_login:
                //退出登录
                if (UserUtils.hasUser()) {
                    // Clears the stored user, then the refresh below hides the logged-in panel and
                    // the logout button.
                    UserUtils.clearUser();
                }
                refreshUserInfo();
                break;
            case R.id.rl_my_share:
                // Share settings need a logged-in user; without one, the tap opens login instead.
                if (UserUtils.hasUser()) {
                    startActivity(new Intent(this, MyShareVxSettingActivity.class));
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.rl_language_setting:
                startActivity(new Intent(this, ChangeLanguageActivity.class));
                break;
            default:
                break;
        }
    }

    private void showSetInfoHint(String hint) {
        if (hintDialog == null) {
            hintDialog = new HintDialog(this);
            hintDialog.setCancelable(false);
            hintDialog.setCancelButton(getString(R.string.cancle), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hintDialog.dismiss();
                }
            });
            hintDialog.setConfirmButton(getString(R.string.go_to_set), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hintDialog.dismiss();
                    Intent intent = new Intent(PersonalCenterActivity.this, AccountInformationActivity.class);
                    PersonalCenterActivity.this.startActivity(intent);
                }
            });
        }
        // Only the hint text changes between calls. The dialog is non-cancelable, so one of its
        // two buttons must close it.
        hintDialog.setHint(hint);
        hintDialog.show();
    }

    /**
     * silent suppresses the failure and no-update toasts; the new-version dialog is shown either
     * way. Passing null would fail when it is unboxed in those branches.
     */
    public void checkUpdate(final Boolean silent) {
        if (checkingUpdate) {
            return;
        }

        checkingUpdate = true;

        HttpApi api = HttpApi.getInstance();
        String current_version = DeviceUtils.getVersionName(this);
        String language = getResources().getConfiguration().locale.getLanguage();
        // OkHttp delivers the reply on a background thread, so every UI change below is posted
        // with runOnUiThread.
        api.fetchUpdate(current_version, "A001", "gamesirOta", language, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PersonalCenterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the UI thread here, whereas the response path clears it
                        // directly on the callback thread.
                        checkingUpdate = false;
                        if (!silent) {
                            ToastUtils.showToast(PersonalCenterActivity.this, getString(R.string.checkApkUpdate_faile_hint),0);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reset before parsing, so a malformed or empty body still allows the next check.
                checkingUpdate = false;
                String informationContext = HttpApi.readBody(call, response, this);
                if (informationContext == null) {
                    return;
                }
                Logger.info("infor", informationContext);
                Gson gson = new Gson();
                final UpdataApk apk;
                try {
                    apk = gson.fromJson(informationContext, UpdataApk.class);
                } catch (JsonSyntaxException e) {
                    // An unparseable body ends the check quietly, with no toast even when the
                    // check is not silent.
                    return;
                }
                if (apk == null) {
                    return;
                }

                boolean forced = false;
                // force == 1 removes the dialog's No button, leaving update as the only way out.
                // Any other value allows dismissal.
                if (apk.getForce() == 1) {
                    forced = true;
                }

                // status == 1 means an update is offered. Any other status is reported as already
                // the latest version.
                if (apk.getStatus() == 1) {
                    final boolean finalForced = forced;
                    PersonalCenterActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            // The title is the localized prefix followed by the new version and a
                            // closing parenthesis, e.g. prefix + "2.0.1" + ")".
                            showUpdateDialog(getString(R.string.Discover_new_version) + apk.getNew_version() + ")",
                                    apk.getUpgrade_msg(), finalForced, apk);
                        }
                    });
                } else {
                    if (!silent) {
                        PersonalCenterActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(PersonalCenterActivity.this, getString(R.string.Currently_the_latest_version),0);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * These action strings must match the ones broadcast for download progress and results. An
     * action not added here never reaches the receiver.
     */
    private IntentFilter createDownloadFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.downloading");
        filter.addAction("android.intent.action.download.finish");
        filter.addAction("android.intent.action.download.failure");
        return filter;
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "android.intent.action.downloading":
                    // Progress defaults to 0 when the extra is absent and is passed to the
                    // horizontal progress dialog.
                    int progress = intent.getIntExtra("progress", 0);
                    PersonalCenterActivity.this.showDownloadProgress(progress);
                    break;
                case "android.intent.action.download.finish":
                    // Closes the progress bar only if it is visible, then reports success with a
                    // toast.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(PersonalCenterActivity.this, getString(R.string.download_successful),0);
                    break;
                case "android.intent.action.download.failure":
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(PersonalCenterActivity.this, getString(R.string.Download_failed),0);
                    break;
                default:
                    break;
            }
        }
    };

    private void showUpdateDialog(String version, String info, Boolean forced, final UpdataApk apk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(version);
        builder.setMessage(info);
        // Back presses and outside taps cannot close the dialog; only its buttons do.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The download starts only once the service reports ready. The service reference
                // is kept, given the UpdataApk, and the progress dialog opens at 0.
                DownloadService.start(PersonalCenterActivity.this, new DownloadService.DownloadServiceListener() {
                    @Override
                    public void onServiceReady(DownloadService service) {
                        downloadService = service;
                        downloadService.downloadApk(apk);
                        showDownloadProgress(0);
                    }
                });
            }
        });
        if (!forced) {
            builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog dialog = builder.create();
        // Dialog buttons exist only after show(), so their colors are set afterwards.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorblue3));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorgrayness1));
    }

    /**
     * Built on the first call and reused afterwards, so repeated progress broadcasts only move the
     * bar. show() is called only when the dialog is not already visible.
     */
    private void showDownloadProgress(int progress) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(getString(R.string.downloading));
            progressDialog.setMessage(getString(R.string.waiting));
        }
        progressDialog.setProgress(progress);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
}
