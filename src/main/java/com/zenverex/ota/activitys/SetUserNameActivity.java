/*
 * Lets a signed-in user choose a username. A confirm tap validates the text field and builds a
 * signed form map; then, after a one-second delay on the main-thread handler, it posts the map
 * through HttpApi. OkHttp calls back off the UI thread, so both the failure and response paths hop
 * back with runOnUiThread before touching the dialog or toasts. On status 1 the cached current
 * user is updated and saved; on -9 the stored user is cleared and the app returns to
 * PersonalCenterActivity. The userName field is written during validation and read after a
 * successful response.
 */
package com.zenverex.ota.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenverex.ota.BaseActivity;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.R;
import com.zenverex.ota.Views.LoadingDialog;
import com.zenverex.ota.entity.StatusCallback;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.util.DialogUtil;
import com.zenverex.ota.util.InputFilterUtils;
import com.zenverex.ota.util.Md5Utils;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.UserUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SetUserNameActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Created in initData on the main thread, so its delayed runnable runs on the UI thread; it is
     * used only to hold back the request by one second.
     */
    private Handler handler;
    /**
     * Overwritten on every confirm tap, even when validation then fails, and read by
     * handleResponse to store the name after status 1.
     */
    private String userName;
    private EditText et_user_name;
    /**
     * Created lazily by showLoading and reused for every attempt.
     */
    private LoadingDialog loadingDialog;
    private static final String TAG12 = "SetUserNameActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_user_name);
        initData();
    }

    private void initData() {
            handler = new Handler();
        initViews();
    }

    private void initViews() {

        findViewById(R.id.iv_back).setOnClickListener(this);
        et_user_name = (EditText) findViewById(R.id.et_user_name);
        // setFilters replaces any filters the layout set, so the 2–16 length rule is enforced only
        // in buildUserNameParams, not while typing.
        InputFilter[] filters = {
                InputFilterUtils.createInvalidCharFilter(this,getString(R.string.Not_support_emoticon_yet)),
                InputFilterUtils.createSpecialCharFilter(this,getString(R.string.Not_support_emoticon_yet))};
        et_user_name.setFilters(filters);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_confirm:
                Map<String, String> param = buildUserNameParams();
                // Null means validation failed and a toast was already shown, so nothing is sent.
                if (param != null) {
                    sendUserName(param);
                }
                break;
        }
    }

    private void sendUserName(final Map<String, String> param) {

        // Shown before the delay, so the loading state stays up at least one second, until a
        // callback dismisses it.
        showLoading(getString(R.string.is_setting_userName));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HttpApi.getInstance().postForm(param, new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // OkHttp delivers callbacks on a background thread, so dialog and toast
                        // work is posted back to the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.error(TAG12,"setUserNamefailure error: " + e.toString());
                                dismissLoading();
                                ToastUtils.showToast(getApplicationContext(), getString(R.string.set_user_name_failure_with_net_error),Toast.LENGTH_SHORT);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {

                        // Reads the whole body on the OkHttp thread; only the string crosses to
                        // the UI thread, where parsing happens.
                        String json = HttpApi.readBody(call, response, this);
                        if (json == null) {
                            return;
                        }
                        handleResponse(json);
                    }
                });
            }
        }, 1000);
    }

    /**
     * Logs on the calling network thread, then parses and dispatches on the UI thread. A malformed
     * body throws JsonSyntaxException, caught to show the generic failure; an empty body makes
     * Gson return null and takes the else branch.
     */
    private void handleResponse(final String json) {

        Logger.info(TAG12, "setUserName back is " + json);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dismissLoading();
                    Gson gson = new Gson();
                    StatusCallback setPasswordState = gson.fromJson(json, StatusCallback.class);
                    if (setPasswordState != null) {
                        int result = setPasswordState.getStatus();
                        Logger.info(TAG12, "setPassword result status is " + result);

                        // Status 1 is success, -9 clears the stored user and leaves, -8 has its
                        // own message, and any other value shows the server's msg.
                        switch (result){
                            case 1:
                                Logger.info(TAG12, "setPassword successful");

                                // Only the updates are guarded; saveUser runs even when there is
                                // no current user.
                                if (UserUtils.getCurrentUser() != null) {

                                    UserUtils.getCurrentUser().setUsername(userName);
                                    UserUtils.getCurrentUser().setNeed_set_username("0");
                                }
                                UserUtils.saveUser();

                                ToastUtils.showToast(getApplicationContext(), getString(R.string.set_user_name_successful),Toast.LENGTH_SHORT);
                                onBackPressed();
                                break;
                            case -9:
                                ToastUtils.showToast(getApplicationContext(), getString(R.string.set_user_name_failure_9),Toast.LENGTH_SHORT);
                                // The stored user is cleared before navigating.
                                // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing
                                // PersonalCenterActivity, and finish closes this screen either
                                // way.
                                UserUtils.clearUser();
                                Intent intent = new Intent(SetUserNameActivity.this,PersonalCenterActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();

                                break;
                            case -8:
                                ToastUtils.showToast(getApplicationContext(), getString(R.string.set_user_name_failure_8),Toast.LENGTH_SHORT);
                                break;
                            default:
                                // The server msg is appended directly to the generic failure text
                                // with no separator.
                                ToastUtils.showToast(getApplicationContext(), getString(R.string.set_user_name_failure)+setPasswordState.getMsg(),Toast.LENGTH_SHORT);
                                break;

                        }
                    } else {
                        Logger.error(TAG12, "changePassword failure setPasswordState is null");
                        ToastUtils.showToast(getApplicationContext(), getString(R.string.set_user_name_failure),Toast.LENGTH_SHORT);
                    }
                } catch (JsonSyntaxException e) {
                    Logger.error(TAG12, "set password failure error: " + e.toString());
                    ToastUtils.showToast(getApplicationContext(), getString(R.string.set_user_name_failure),Toast.LENGTH_SHORT);
                }
            }
        });
    }




    /**
     * Returns null after a toast for an empty name, a name shorter than 2 or a name longer than 16
     * characters, counted as UTF-16 units. For example, "a" (length 1) is rejected, while a
     * 16-character name passes. Expects UserUtils.getCurrentUser() to be non-null, since uid and
     * session are read from it.
     */
    public Map<String, String> buildUserNameParams() {
        Map<String ,String> mParam = null;
        userName = et_user_name.getText().toString();
        if (TextUtils.isEmpty(userName)) {
            ToastUtils.showToast(this, getString(R.string.user_name_not_empty),Toast.LENGTH_SHORT);
            return mParam;
        }
        if (userName.length()<2){
            ToastUtils.showToast(this, getString(R.string.user_name_length_min_2),Toast.LENGTH_SHORT);
            return mParam;
        }
        if (userName.length()>16){
            ToastUtils.showToast(this, getString(R.string.user_name_length_max_16),Toast.LENGTH_SHORT);
            return mParam;
        }

        Map<String, String> param = new HashMap<>();
        param.put("model", "user");
        param.put("action", "set_username");
        param.put("clientparams", HttpApi.getInstance().buildClientParams());
        param.put("uid", UserUtils.getCurrentUser().getUid());
        param.put("username", userName);
        // Computed last, over the five entries already in the map with the session as input, so
        // sign is not part of its own input. An entry added after this line would not be covered
        // by the signature.
        param.put("sign", Md5Utils.sign(param, UserUtils.getCurrentUser().getSession()));
        return param;
    }
    /**
     * Updates the hint on the single dialog and calls show only when it is hidden, so repeated
     * calls never stack dialogs.
     */
    private void showLoading(String loadingText) {

        if (loadingDialog == null) {
            loadingDialog = DialogUtil.createCancelableDialog(this,false);
        }
        loadingDialog.setHint(loadingText);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    private void dismissLoading() {

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
