/*
 * Lets a signed-in user change their password. The three input fields are validated and hashed
 * into a request map, which HttpApi sends one second later through a Handler bound to the main
 * thread. OkHttp delivers the reply on its own thread. The reply is then parsed as JSON on the UI
 * thread, and its status picks the outcome; on success the current user's session and token are
 * replaced and saved. One lazily created LoadingDialog is shown before the request and hidden when
 * a network failure or a received body is handled.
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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String TAG6 = "LoginActivity";
    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;

    /**
     * Created in applyLocale during onCreate, so it is bound to the main looper and its delayed
     * runnable runs on the UI thread.
     */
    private Handler handler;
    /**
     * Null until the first showLoading call, then reused for every later request.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        applyLocale();
    }

    private void applyLocale() {
        handler = new Handler();
        // Must run before any click, because onClick and buildRequestParams read the EditText
        // fields that bindViews assigns.
        bindViews();
    }

    private void bindViews() {
        oldPassword = (EditText) findViewById(R.id.et_old_password);
        newPassword = (EditText) findViewById(R.id.et_new_password);
        confirmPassword = (EditText) findViewById(R.id.et_confirm_new_password);
        // One filter array is shared by all three fields, and both filters show the same rejection
        // message.
        InputFilter[] filters = new InputFilter[2];
        filters[0] = InputFilterUtils.createInvalidCharFilter(this, getString(R.string.Not_support_emoticon_yet));
        filters[1] = InputFilterUtils.createSpecialCharFilter(this, getString(R.string.Not_support_emoticon_yet));
        oldPassword.setFilters(filters);
        newPassword.setFilters(filters);
        confirmPassword.setFilters(filters);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_forget_password).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back: // 返回
                onBackPressed();
                break;
            case R.id.tv_forget_password: // 忘记密码
                startActivity(new Intent(this, RetrievePasswordActivity.class));
                break;
            case R.id.tv_confirm: // 确认
                // A null map means a check failed and its toast has already been shown, so no
                // request is sent.
                final HashMap<String, String> map = buildRequestParams();
                if (map != null) {
                    sendChangePassword(map);
                }
                break;
        }
    }

    /**
     * 发送修改密码
     *
     * @param map 请求参数
     */
    private void sendChangePassword(final HashMap<String, String> map) {
        showLoading(getString(R.string.is_change_password));
        // The request starts 1000 ms after the tap, while the loading dialog is already visible.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HttpApi.getInstance().modifyPassword(map, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // OkHttp runs its callbacks off the main thread, so the dialog and toast
                        // work is posted back with runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                ToastUtils.showToast(ChangePasswordActivity.this, getString(R.string.change_password_failure_without_net), Toast.LENGTH_SHORT);
                                Logger.info(TAG6, "onFailure be called changePassword failure");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // When readBody returns null, handling stops here and
                        // handleChangePasswordResponse is never reached.
                        String result = HttpApi.readBody(call, response, this);
                        if (result == null) {
                            return;
                        }
                        handleChangePasswordResponse(result);
                    }
                });
            }
        }, 1000);
    }

    private void handleChangePasswordResponse(final String result) {
        // the response carries session and token, so its body is not logged
        Logger.info(TAG6, "changePassword back received");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    hideLoading();
                    // Parsing sits inside the try so that malformed JSON lands in the
                    // JsonSyntaxException branch, with the dialog already hidden by the line
                    // above. Gson returns null for empty input, which falls to the generic failure
                    // toast in the else branch.
                    ChangePasswordCallback callBack = new Gson().fromJson(result, ChangePasswordCallback.class);
                    if (callBack != null) {
                        int status = callBack.getStatus();
                        Logger.info(TAG6, "changePassword result status is " + status);
                        switch (status) {
                            // Status -9 clears the stored user, opens PersonalCenterActivity with
                            // FLAG_ACTIVITY_CLEAR_TOP, and finishes this screen.
                            case -9:
                                ToastUtils.showToast(ChangePasswordActivity.this, getString(R.string.change_password_failure_9), Toast.LENGTH_SHORT);
                                UserUtils.clearUser();
                                Intent newIntent = new Intent(ChangePasswordActivity.this, PersonalCenterActivity.class);
                                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(newIntent);
                                finish();
                                break;
                            case -8:
                                ToastUtils.showToast(ChangePasswordActivity.this, getString(R.string.change_password_failure_8), Toast.LENGTH_SHORT);
                                break;
                            // Status 1 copies the new session and token onto the current user when
                            // one exists. saveUser is called even when no current user exists.
                            case 1:
                                Logger.info(TAG6, "changePassword successful");
                                if (UserUtils.getCurrentUser() != null) {
                                    UserUtils.getCurrentUser().setSession(callBack.getSession());
                                    UserUtils.getCurrentUser().setToken(callBack.getToken());
                                }
                                UserUtils.saveUser();
                                ToastUtils.showToast(ChangePasswordActivity.this, getString(R.string.change_password_success), Toast.LENGTH_SHORT);
                                onBackPressed();
                                break;
                            // Any other status, for example 0, appends the server's msg to the
                            // generic failure text.
                            default:
                                ToastUtils.showToast(ChangePasswordActivity.this, getString(R.string.change_password_failure) + callBack.getMsg(), Toast.LENGTH_SHORT);
                                break;
                        }
                    } else {
                        ToastUtils.showToast(ChangePasswordActivity.this, getString(R.string.change_password_failure), Toast.LENGTH_SHORT);
                    }
                } catch (JsonSyntaxException e) {
                    Logger.error(TAG6, "changePassword failure error:" + e.toString());
                    ToastUtils.showToast(ChangePasswordActivity.this, getString(R.string.change_password_failure_with_JsonSyntaxException), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /////////////// 工具方法分割线 ///////////////

    /**
     * 构建请求参数
     *
     * @return hashMap
     */
    private HashMap<String, String> buildRequestParams() {
        // Checks run in a fixed order: old password, then new password emptiness, minimum length,
        // maximum length and confirmation match. The first failure shows one toast and returns
        // null.
        String old = oldPassword.getText().toString();
        if (StringUtils.isEmptyTrimmed(old)) {
            ToastUtils.showToast(ChangePasswordActivity.this, getString(R.string.old_password_not_empty), Toast.LENGTH_SHORT);
            return null;
        }
        // The old password is hashed only after its emptiness check, and only this hash is sent or
        // compared from here on.
        String oldMd5 = Md5Utils.stringMd5(old);

        String newPass = newPassword.getText().toString();
        String confirmPass = confirmPassword.getText().toString();
        if (StringUtils.isEmptyTrimmed(newPass)) {
            ToastUtils.showToast(ChangePasswordActivity.this, getString(R.string.new_password_not_empty), Toast.LENGTH_SHORT);
            return null;
        } else if (newPass.length() < 6) {
            ToastUtils.showToast(ChangePasswordActivity.this, getString(R.string.password_min_6), Toast.LENGTH_SHORT);
            return null;
        } else if (newPass.length() > 12) {
            ToastUtils.showToast(ChangePasswordActivity.this, getString(R.string.password_max_12), Toast.LENGTH_SHORT);
            return null;
        } else if (!newPass.equals(confirmPass)) {
            ToastUtils.showToast(ChangePasswordActivity.this, getString(R.string.new_passwords_do_not_match), Toast.LENGTH_SHORT);
            return null;
        }

        String newPassMd5 = Md5Utils.stringMd5(newPass);

        // Identical old and new strings give identical hashes, so reusing the old password is
        // rejected here without a server call.
        if (newPassMd5.equals(oldMd5)) {
            ToastUtils.showToast(ChangePasswordActivity.this, getString(R.string.oldpassword_newpassword_is_equals), Toast.LENGTH_SHORT);
            return null;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("old_password", oldMd5);
        map.put("new_password", newPassMd5);
        // Requires a current user, since getSession and getUid are called on it directly.
        map.put("session", UserUtils.getCurrentUser().getSession());
        map.put("uid", UserUtils.getCurrentUser().getUid());
        return map;
    }

    /**
     * 显示loading
     *
     * @param message 要显示的消息
     */
    private void showLoading(final String message) {
        // The dialog is built once and then kept in the field.
        if (loadingDialog == null) {
            loadingDialog = DialogUtil.createCancelableDialog(this, false);
        }
        loadingDialog.setHint(message);
        // The hint is updated on every call, but show is only called when the dialog is not
        // already showing.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * 关闭loading
     */
    private void hideLoading() {
        // Does nothing if the dialog was never created or is already dismissed, so each response
        // path can call it unconditionally.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
