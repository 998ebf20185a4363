/*
 * Signs a user in, either with an account name and password or through a WeChat or Facebook
 * identity from the UMeng SDK, and opens PersonalCenterActivity when the server answers with
 * status 1. A password login goes from the tv_login click through collectLoginParams("login") and
 * requestLogin to HttpApi.login, then to handleLoginResponse. A platform login goes from the click
 * through deleteOauth, deleteOauthListener, getPlatformInfo and getInfoListener, which stores
 * platformInfo and shareMedia, then to openPlatformLogin, collectLoginParams("bindlogin"),
 * HttpApi.thirdPlatformLogin and the same handleLoginResponse. Both paths share one progress
 * dialog, shown by showProgress and closed by dismissProgress.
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
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.zenverex.ota.BaseActivity;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.R;
import com.zenverex.ota.Views.LoadingDialog;
import com.zenverex.ota.callback.ResultCallback;
import com.zenverex.ota.entity.User;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.util.DialogUtil;
import com.zenverex.ota.util.InputFilterUtils;
import com.zenverex.ota.util.JsonUtil;
import com.zenverex.ota.util.MapUtils;
import com.zenverex.ota.util.Md5Utils;
import com.zenverex.ota.util.SharedPreferencesUtil;
import com.zenverex.ota.util.StringUtils;
import com.zenverex.ota.util.ThreadUtils;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.UserUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate with the no-argument constructor, so it is tied to the main thread's
     * looper and every runnable posted through it runs on the UI thread.
     */
    private Handler handler;
    private static final String TAG8 = "LoginActivity";
    private LoadingDialog progressDialog;
    private EditText et_user_login_account;  //用户名称输入框
    private EditText et_user_login_password;  //用户密码输入框
    /**
     * Stamped by showProgress when the dialog first appears and again by a failed password
     * request; insureMinActionTime measures elapsed time from it.
     */
    private long lastActionTime;//用户上一次操作的时间
    private long startTime;
    /**
     * Profile map from the last successful getPlatformInfo; collectLoginParams("bindlogin")
     * returns null while this is still null.
     */
    private Map<String, String> platformInfo;
    /**
     * Assigned together with platformInfo in getInfoListener, so the switch in collectLoginParams
     * sees the platform that produced the map.
     */
    private SHARE_MEDIA shareMedia;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Creates the handler and binds the views; the handler has to exist before any click posts
        // a delayed runnable.
        applyLocale();
    }

    private void applyLocale() {
        handler = new Handler();
        bindViews();
    }

    private void bindViews() {
        et_user_login_account = (EditText) findViewById(R.id.et_user_login_account);
        et_user_login_password = (EditText) findViewById(R.id.et_user_login_password);

        // Both fields get the same pair of filters from InputFilterUtils, each given the same
        // toast text; Android applies an EditText's filters in array order.
        InputFilter invalidCharactersFilter = InputFilterUtils.createInvalidCharFilter(
                this,this.getString(R.string.Not_support_emoticon_yet));
        InputFilter rtInputFilter = InputFilterUtils.createSpecialCharFilter(
                this, this.getString(R.string.Not_support_emoticon_yet));
        InputFilter[] inputFilters = new InputFilter[] {invalidCharactersFilter, rtInputFilter};
        et_user_login_account.setFilters(inputFilters);
        et_user_login_password.setFilters(inputFilters);

        findViewById(R.id.tv_login).setOnClickListener(this);
        findViewById(R.id.ll_forget_password).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
        findViewById(R.id.rl_WeChat_login).setOnClickListener(this);
        findViewById(R.id.rl_QQ_login).setOnClickListener(this);
        findViewById(R.id.rl_FaceBook_login).setOnClickListener(this);
        findViewById(R.id.rl_Twitter_login).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:  //退出页面
                onBackPressed();
                break;
            case R.id.ll_forget_password: //忘记密码
                Intent intent = new Intent(LoginActivity.this,RetrievePasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_login: //登陆

                // A null result means validation failed and the toast has already been shown, so
                // no request is sent.
                Map<String,String> params = collectLoginParams("login");

                if(params != null)requestLogin(params);
                break;
            case R.id.tv_register:  //注册
                startActivity(new Intent(this,RegisterActivity.class));
                break;
            case R.id.rl_WeChat_login:  //微信登陆
                Logger.info(TAG8, "WeChat login");
                // The dialog opens before the one-second delay and stays up through the whole
                // authorization chain; only an error, a cancel or handleLoginResponse closes it.
                showProgress(getString(R.string.is_login));
                //await 1 second
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the stored WeChat authorization first;
                        // deleteOauthListener.onComplete then asks for the platform info, which
                        // continues the login.
                        UMShareAPI.get(LoginActivity.this).deleteOauth(LoginActivity.this, SHARE_MEDIA.WEIXIN, deleteOauthListener);
                    }
                }, 1000);
                break;
            case R.id.rl_FaceBook_login:  //FaceBook登陆
                Logger.info(TAG8, "FaceBook login");
                showProgress(getString(R.string.is_login));
                //await 1 second
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UMShareAPI.get(LoginActivity.this).deleteOauth(LoginActivity.this, SHARE_MEDIA.FACEBOOK, deleteOauthListener);
                    }
                }, 1000);
                break;
        }
    }

    /**
     * Builds the request map for either login type, or returns null when input is missing or the
     * type or platform is not handled, so callers must check for null.
     */
    private Map<String,String> collectLoginParams(String type) {

        Map<String,String> params = null;
        switch (type) {
            case "login":
                params = new HashMap<String, String>();
                // The account text is sent exactly as typed; only the emptiness check sees it
                // through StringUtils.isEmptyTrimmed.
                String username = et_user_login_account.getText().toString();
                // check
                if(StringUtils.isEmptyTrimmed(username)) {
                    ToastUtils.showToast(this, getString(R.string.email_phoneNumber_userName_not_empty), Toast.LENGTH_SHORT);
                    return null;
                }

                String password = et_user_login_password.getText().toString();
                if(StringUtils.isEmptyTrimmed(password)) {
                    ToastUtils.showToast(this, getString(R.string.password_not_empty), Toast.LENGTH_SHORT);
                    return null;
                }
                // The plain password is not sent; the map gets the value Md5Utils.stringMd5
                // returns for it.
                password = Md5Utils.stringMd5(password);

                params.put("username", username);
                params.put("password", password);
                break;
            case "bindlogin":
                // Without platform info the map stays null, which makes openPlatformLogin skip the
                // request.
                if(platformInfo != null) {
                    params = new HashMap<String, String>();
                    switch (shareMedia) {
                        case WEIXIN:
                            params.put("platform","weixin");
                            params.put("unionid",platformInfo.get("unionid"));
                            params.put("openid",platformInfo.get("openid"));
                            break;
                        case FACEBOOK:
                            params.put("platform","facebook");
                            // Facebook gives no unionid here, so an empty string is sent, and the
                            // map's "uid" value becomes the openid.
                            params.put("unionid","");
                            params.put("openid",platformInfo.get("uid"));
                            break;
                        default:
                            // Any other platform returns null before extinfo is added, so no
                            // partial map leaves this method.
                            return null;
                    }
                    // The whole platform map is also sent, serialised to JSON through JsonUtil,
                    // alongside the selected id fields.
                    params.put("extinfo", JsonUtil.toJson(platformInfo));

                    Logger.info(TAG8, "extinfo keys are:\n"+platformInfo.keySet());
                }
                break;
        }
        return params;
    }

    /**
     * Shows the dialog, waits one second on the UI thread and then posts the credentials; the
     * params map is final so the delayed runnable and callback can read it.
     */
    private void requestLogin(final Map<String,String> params) {
        showProgress(getString(R.string.is_login));
        //await 1 second
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HttpApi.getInstance().login(params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failed request also stamps lastActionTime, the same as showProgress
                        // does.
                        lastActionTime = System.currentTimeMillis();
                        Logger.error(TAG8, "Login failure error:"+e.toString());

                        // The toast and dialog are UI work, so they are posted through
                        // runOnUiThread instead of running in the network callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();

                                ToastUtils.showToast(LoginActivity.this, getString(R.string.login_failure), Toast.LENGTH_SHORT);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // readBody receives this callback as well; when it returns null, the
                        // method stops and handleLoginResponse is not called.
                        String message = HttpApi.readBody(call, response, this);//请求到得数据
                        if (message == null) {
                            return;
                        }
                        handleLoginResponse(message,"login");
                    }
                });
            }
        },1000);
    }

    /**
     * Parses the server JSON into a User on the UI thread and chooses a toast by status; source
     * tells a password login ("login") from a platform login ("bindlogin").
     */
    private void handleLoginResponse(final String message,final String source) {

        Logger.info(TAG8, "Login back is "+message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Gson gives null for an empty body and throws JsonSyntaxException for
                    // malformed JSON; both cases end in the generic failure toast.
                    final User user = new Gson().fromJson(message, User.class);
                    if (user != null) {
                        int status = user.getStatus();
                        Logger.info(TAG8, "Login result status is "+status);

                        // For example, a body with "status":-3 shows the too-many-wrong-passwords
                        // text, and a status not listed, such as -5, falls to the generic failure
                        // toast.
                        switch (status) {
                            case 1: //登陆成功
                                Logger.info(TAG8, "Login successful");

                                ToastUtils.showToast(LoginActivity.this, getString(R.string.login_successful), Toast.LENGTH_SHORT);

                                // The raw response is stored under "UserInfor" and the parsed User
                                // becomes UserUtils.currentUser, so later screens see the same
                                // account.
                                SharedPreferencesUtil.put("UserInfor", message);

                                UserUtils.currentUser = user;

                                Intent intent = new Intent(LoginActivity.this, PersonalCenterActivity.class);
                                if("bindlogin".equals(source))intent.putExtra("isOpenPlatformLogin", true);
                                // CLEAR_TOP removes activities above an existing
                                // PersonalCenterActivity, and finish() takes the login screen off
                                // the back stack.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();

                                break;
                            case -1://用户名与密码不匹配
                                ToastUtils.showToast(LoginActivity.this, getString(R.string.login_failure_with_password_error), Toast.LENGTH_SHORT);
                                break;
                            case -2://用户账号不存在
                                ToastUtils.showToast(LoginActivity.this, getString(R.string.login_failure_with_is_not_account), Toast.LENGTH_SHORT);
                                break;
                            case -3://输入密码错误次数过多
                                ToastUtils.showToast(LoginActivity.this, getString(R.string.login_failure_with_password_error_max), Toast.LENGTH_SHORT);
                                break;
                            case -8://参数错误
                                ToastUtils.showToast(LoginActivity.this, getString(R.string.login_failure_with_parameter_error), Toast.LENGTH_SHORT);
                                break;
                            default:
                                ToastUtils.showToast(LoginActivity.this, getString(R.string.login_failure), Toast.LENGTH_SHORT);
                        }
                    } else {
                        ToastUtils.showToast(LoginActivity.this, getString(R.string.login_failure), Toast.LENGTH_SHORT);
                        Logger.error(TAG8, "Login failure user is null");
                    }
                } catch (JsonSyntaxException e) {
                    ToastUtils.showToast(LoginActivity.this, getString(R.string.login_failure), Toast.LENGTH_SHORT);
                    Logger.error(TAG8, "Login failure error:"+e.toString());
                }

                // Runs after every branch, including success and the parse error, so each server
                // answer closes the dialog.
                dismissProgress();
            }
        });
    }

    /**
     * Creates the dialog once and reuses it; the hint text is replaced on every call, but the time
     * stamp and show() only happen when the dialog is not already visible.
     */
    private void showProgress(String waitingMessage) {
        if (progressDialog == null) {
            progressDialog = DialogUtil.createCancelableDialog(LoginActivity.this, false);
        }
        progressDialog.setHint(waitingMessage);
        if (!progressDialog.isShowing()) {
            lastActionTime = System.currentTimeMillis();
            Logger.info("lifeCycle", "mProgressDialog is showing");
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        // Null-safe, since the dialog is created only on the first showProgress call.
        if(progressDialog != null&&progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    //*********************************************第三方登陆 授权获取信息
    UMAuthListener getInfoListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            Logger.info(TAG8, "get "+share_media+" infor start");
        }

        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, final Map<String, String> map) {
            // A null map is only logged; openPlatformLogin runs only when the SDK returns a
            // profile.
            if(map != null) {
                Logger.info(TAG8,"get "+share_media+" onComplete infor keys are:" + map.keySet());
                platformInfo = map;
                shareMedia = share_media;
                openPlatformLogin();
            } else {
                Logger.info(TAG8, "get " + share_media + " onComplete infor is null");
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

            dismissProgress();

            // The throwable's message is appended straight after the failure text.
            ToastUtils.showToast(LoginActivity.this, getString(R.string.login_failure)+ throwable.getMessage(), Toast.LENGTH_SHORT);

            Logger.error(TAG8, "get "+share_media+" infor error: "+throwable.getMessage()+" i:"+i);
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {

            dismissProgress();

            ToastUtils.showToast(LoginActivity.this, getString(R.string.login_cancle), Toast.LENGTH_SHORT);

            Logger.info(TAG8, "get " + share_media + " infor onCancel");
        }
    };

    //********************************************第三方登陆 取消授权
    UMAuthListener deleteOauthListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            Logger.info(TAG8, "deleteOauth "+share_media+" infor start");

        }

        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            // Only WeChat and Facebook move on to fetching platform info; any other platform is
            // logged and the chain stops there.
            if(share_media == SHARE_MEDIA.WEIXIN||share_media == SHARE_MEDIA.FACEBOOK) {
                Logger.info(TAG8,"deleteOauth "+share_media+" onComplete infor is:" + MapUtils.mapToString(map));
                UMShareAPI.get(LoginActivity.this).getPlatformInfo(LoginActivity.this, share_media, getInfoListener);
            } else {
                Logger.info(TAG8, "deleteOauth " + share_media + " onComplete infor is null");
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

            dismissProgress();

            ToastUtils.showToast(LoginActivity.this, getString(R.string.login_failure)+ throwable.getMessage(), Toast.LENGTH_SHORT);

            Logger.error(TAG8, "deleteOauth "+share_media+" infor error: "+throwable.getMessage()+" i:"+i);
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {

            dismissProgress();

            ToastUtils.showToast(LoginActivity.this, getString(R.string.login_cancle), Toast.LENGTH_SHORT);

            Logger.info(TAG8,"deleteOauth "+share_media+" infor onCancel");
        }
    };

    /**
     * Sends the platform identity built by collectLoginParams("bindlogin"); nothing is sent when
     * that returns null.
     */
    private void openPlatformLogin() {
        Map<String,String> params = collectLoginParams("bindlogin");

        if(params != null) {
            HttpApi.getInstance().thirdPlatformLogin(params, new ResultCallback() {
                @Override
                public void onResult(String message) {
                    // This callback shows the generic failure toast and logs the message it
                    // receives; it does not close the dialog.
                    ToastUtils.showToast(LoginActivity.this, getString(R.string.login_failure), Toast.LENGTH_SHORT);

                    Logger.error(TAG8, "openPlatformLogin error:" + message);
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();

                            // A transport failure closes the dialog on the UI thread and uses the
                            // no-network text instead of the generic one.
                            ToastUtils.showToast(LoginActivity.this, getString(R.string.login_failure_without_net), Toast.LENGTH_SHORT);
                        }
                    });

                    Logger.info(TAG8, "openPlatformLogin error:" + e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String message = HttpApi.readBody(call, response, this);
                    if (message == null) {
                        return;
                    }

                    Logger.info(TAG8, "openPlatformLogin onResponse message is " + message);

                    // Passing "bindlogin" makes a successful login add isOpenPlatformLogin=true to
                    // the PersonalCenterActivity intent.
                    handleLoginResponse(message,"bindlogin");
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to UMShareAPI, which uses them to finish platform authorization
        // and report back to the listeners.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Makes a background thread wait until at least 1000 ms have passed since lastActionTime; for
     * example, 400 ms elapsed gives a 600 ms sleep.
     */
    private void insureMinActionTime() {
        long usedTime = System.currentTimeMillis() - lastActionTime;
        long minActionTime =  1000;
        // On the main thread it never sleeps, so the UI is not blocked; an elapsed time of 1000 ms
        // or more also skips the wait.
        if (usedTime < minActionTime && !ThreadUtils.isMainThread()) {
            try {
                Logger.info(TAG8, "insureUserActionMinTime sleep " + (minActionTime - usedTime) + " ms");
                Thread.sleep(minActionTime - usedTime);
            } catch (InterruptedException e) {
                // An interrupt only prints the stack trace, and the method returns without waiting
                // out the rest of the delay.
                e.printStackTrace();
            }
        }
    }
}
