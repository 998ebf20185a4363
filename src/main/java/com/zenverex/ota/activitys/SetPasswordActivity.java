/*
 * Lets the signed-in user set a password by typing it twice, sends it to the server and applies
 * the result to the stored user. A tap on confirm runs collectPasswordParams, which checks both
 * fields and returns either a signed parameter map or null after a message explaining the problem.
 * A non-null map goes to submitPassword, which shows the loading dialog and posts the form.
 * handleResponse parses the reply on the UI thread and acts on its status code. On success it
 * updates and saves the current user; on -9 it clears the user and returns to the personal center.
 */
package com.zenverex.ota.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenverex.ota.BaseActivity;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.R;
import com.zenverex.ota.Views.LoadingDialog;
import com.zenverex.ota.entity.ChangePasswordCallback;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.util.DialogUtil;
import com.zenverex.ota.util.InputFilterUtils;
import com.zenverex.ota.util.Md5Utils;
import com.zenverex.ota.util.StringUtils;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.UserUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 设置密码界面
 */

public class SetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG11 = "SetPasswordActivity";
    private EditText passwordEditText, confirmEditText;
    private LoadingDialog loadingDialog;
    private Handler handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        applyLocale();
    }

    private void applyLocale() {
        handler = new Handler();
        initViews();
    }

    private void initViews() {
        passwordEditText = (EditText) findViewById(R.id.et_password);
        confirmEditText = (EditText) findViewById(R.id.et_confirm_password);
        // Both fields share the same two filters, so they reject the same characters with the same
        // message.
        InputFilter[] filters = {
                InputFilterUtils.createInvalidCharFilter(this, getString(R.string.Not_support_emoticon_yet)),
                InputFilterUtils.createSpecialCharFilter(this, getString(R.string.Not_support_emoticon_yet))};
        passwordEditText.setFilters(filters);
        confirmEditText.setFilters(filters);
        // Only back and confirm are registered here, so from this screen onClick receives only
        // those two views.
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_confirm:
                // Null means a check failed and its message was already shown, so nothing is sent.
                Map<String, String> params = collectPasswordParams();
                if (params != null) {
                    submitPassword(params);
                }
                break;
            case R.id.tv_forget_password:
                Intent intent2 = new Intent(SetPasswordActivity.this, RetrievePasswordActivity.class);
                startActivity(intent2);
                break;
        }
    }

    private void submitPassword(Map<String, String> params) {
        // The dialog stays up until onFailure or handleResponse hides it.
        showLoading(getString(R.string.is_setting_password));
        HttpApi.getInstance();
        HttpApi.postForm(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure is reported on the UI thread so that the dialog and the toast can be
                // updated there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.error(TAG11, "set password failure error:" + e.toString());
                        hideLoading();
                        ToastUtils.showToast(SetPasswordActivity.this, getString(R.string.set_password_failure_without_net), Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // When readBody yields null, the method returns before handleResponse, so none of
                // the status handling runs.
                String ret = HttpApi.readBody(call, response, this);
                if (ret == null) {
                    return;
                }
                handleResponse(ret);
            }
        });
    }

    private void handleResponse(final String ret) {
        // 返回内容含有会话信息，不写入日志
        Logger.info(TAG11, "setPassword back");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Hidden before parsing so it closes even when Gson throws.
                    hideLoading();
                    Gson gson = new Gson();
                    ChangePasswordCallback setPasswordState = gson.fromJson(ret, ChangePasswordCallback.class);
                    if (setPasswordState != null) {
                        int status = setPasswordState.getStatus();
                        Logger.info(TAG11, "setPassword result status is " + status);
                        switch (status) {
                            case 1:
                                Logger.info(TAG11, "setPassword successful");
                                // On success the current user, if there is one, is marked as no
                                // longer needing a password and takes the session and token from
                                // the reply; saveUser runs either way.
                                if (UserUtils.getCurrentUser() != null) {
                                    UserUtils.getCurrentUser().setNeed_set_password("0");
                                    // 保存登录信息
                                    UserUtils.getCurrentUser().setSession(setPasswordState.getSession());
                                    UserUtils.getCurrentUser().setToken(setPasswordState.getToken());
                                }
                                UserUtils.saveUser();
                                // Toasts use the application context because in the 1 and -9
                                // branches this screen closes right after showing one.
                                ToastUtils.showToast(SetPasswordActivity.this.getApplicationContext(), getString(R.string.set_password_success), Toast.LENGTH_SHORT);
                                onBackPressed();
                                break;
                            case -9:
                                ToastUtils.showToast(SetPasswordActivity.this.getApplicationContext(), getString(R.string.set_password_failure_9), Toast.LENGTH_SHORT);
                                // Status -9 clears the stored user and returns to
                                // PersonalCenterActivity; FLAG_ACTIVITY_CLEAR_TOP removes screens
                                // above an existing instance of it, and finish closes this one.
                                UserUtils.clearUser();
                                Intent intent = new Intent(SetPasswordActivity.this, PersonalCenterActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                                break;
                            case -8:
                                // Status -8 and any other status only show a message and keep the
                                // screen open for another try; the default case appends the
                                // server's msg.
                                ToastUtils.showToast(SetPasswordActivity.this.getApplicationContext(), getString(R.string.set_password_failure_8), Toast.LENGTH_SHORT);
                                break;
                            default:
                                ToastUtils.showToast(SetPasswordActivity.this.getApplicationContext(), getString(R.string.set_password_failure) + setPasswordState.getMsg(), Toast.LENGTH_SHORT);
                                break;
                        }
                    } else {
                        Logger.error(TAG11, "changePassword failure setPasswordState is null");
                        ToastUtils.showToast(SetPasswordActivity.this.getApplicationContext(), getString(R.string.set_password_failure), Toast.LENGTH_SHORT);
                    }
                } catch (JsonSyntaxException e) {
                    Logger.error(TAG11, "set password failure error: " + e.toString());
                    ToastUtils.showToast(SetPasswordActivity.this.getApplicationContext(), getString(R.string.set_password_failure_JsonSyntaxException), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first problem: empty password, empty digest,
     * fewer than 6 or more than 12 characters, empty confirmation, then a mismatch. For example
     * abc12 has 5 characters and gets the minimum-length message, while a password of 6 to 12
     * characters typed the same way twice passes.
     */
    private Map<String, String> collectPasswordParams() {
        Map<String, String> params = null;
        String oldPasswordString = passwordEditText.getText().toString();
        if (StringUtils.isEmptyTrimmed(oldPasswordString)) {
            // 检查密码是否为空
            ToastUtils.showToast(SetPasswordActivity.this, getString(R.string.old_password_not_empty), Toast.LENGTH_SHORT);
        } else {
            // Both fields are hashed with Md5Utils.stringMd5 and the match is checked on the two
            // digests, not on the raw text; only the digest is sent.
            String oldPasswordMd5 = Md5Utils.stringMd5(oldPasswordString);
            String newPasswordString = Md5Utils.stringMd5(confirmEditText.getText().toString());

            // 检查密码的合法性
            if (StringUtils.isEmptyTrimmed(oldPasswordMd5)) {
                ToastUtils.showToast(SetPasswordActivity.this, getString(R.string.password_not_empty), Toast.LENGTH_SHORT);
            } else if (oldPasswordString.length() < 6) {
                ToastUtils.showToast(SetPasswordActivity.this, getString(R.string.password_min_6), Toast.LENGTH_SHORT);
            } else if (oldPasswordString.length() > 12) {
                ToastUtils.showToast(SetPasswordActivity.this, getString(R.string.password_max_12), Toast.LENGTH_SHORT);
            } else if (StringUtils.isEmptyTrimmed(confirmEditText.getText().toString())) {
                // 检查确认密码的合法性
                ToastUtils.showToast(SetPasswordActivity.this, getString(R.string.confirm_password_not_empty), Toast.LENGTH_SHORT);
            } else if (!newPasswordString.equals(oldPasswordMd5)) {
                ToastUtils.showToast(SetPasswordActivity.this, getString(R.string.the_passwords_do_not_match), Toast.LENGTH_SHORT);
            } else {
                // The map is created only after every check passes, so any failure returns null.
                params = new HashMap<String, String>();
                params.put("model", "user");
                params.put("action", "set_password");
                params.put("password", oldPasswordMd5);
                // uid and the session used for signing both come from UserUtils.getCurrentUser.
                params.put("uid", UserUtils.getCurrentUser().getUid());
                params.put("clientparams", HttpApi.getInstance().buildClientParams());
                // sign is put last and computed from the map as it stands plus the current
                // session, so a parameter added after this line would not be passed to
                // Md5Utils.sign.
                params.put("sign", Md5Utils.sign(params, UserUtils.getCurrentUser().getSession()));
            }
        }

        return params;
    }

    /**
     * The dialog is created on first use and then reused; the hint is replaced on each call.
     */
    private void showLoading(String hint) {
        if (loadingDialog == null) {
            loadingDialog = DialogUtil.createCancelableDialog(this, false);
        }
        loadingDialog.setHint(hint);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
