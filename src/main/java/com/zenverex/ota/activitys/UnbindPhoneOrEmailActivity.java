/*
 * Lets a signed-in user remove the phone number or email shown on screen by first requesting a
 * verification code and then submitting it. All clicks go through onClick. The send button checks
 * the account, starts a 60-second countdown and sends either an SMSSDK code request or an HTTP
 * email-code request. The next button builds parameters with buildParams and, after a one-second
 * delay, posts them to the unbind endpoint. Network callbacks arrive on background threads, and
 * every UI change is moved back with runOnUiThread or a main-looper Handler. countryCode is set by
 * the country picker and read by every phone check; unbindAccount is set in buildParams so the
 * success branch knows which field to clear.
 */
package com.zenverex.ota.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mob.tools.FakeActivity;
import com.zenverex.ota.BaseActivity;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.R;
import com.zenverex.ota.Views.LoadingDialog;
import com.zenverex.ota.callback.ResultCallback;
import com.zenverex.ota.util.DialogUtil;
import com.zenverex.ota.util.InputFilterUtils;
import com.zenverex.ota.util.SharedPreferencesUtil;
import com.zenverex.ota.util.StringUtils;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.UserUtils;
import com.zenverex.ota.entity.State;
import com.zenverex.ota.entity.StatusCallback;
import com.zenverex.ota.entity.User;
import com.zenverex.ota.sdk.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Registered in initViews as the click listener for the back, next, country and send-code views,
 * so every button press is routed through onClick.
 */
public class UnbindPhoneOrEmailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "UnbindPhoneOrEmailActivity";
    /**
     * Type values passed to sendVerificationCode to choose between the SMSSDK path and the HTTP
     * email path.
     */
    public static final int TYPE_PHONE = 0;
    //邮箱类型
    public static final int TYPE_EMAIL = 1;

    /**
     * Dialing code used by every phone-number check and by the SMS request; starts as 86 and
     * changes only when a country is chosen on page 1 of the picker.
     */
    private String countryCode = "86";
    private TextView countryAreaHint;
    private EditText securityWordEdit;
    private TextView sendCodeButton;
    /**
     * Blocks repeated taps in sendSecurityCode: set true once a code request is sent and cleared
     * only when the countdown reaches zero.
     */
    private boolean isCodeSending;
    /**
     * Seconds left before another code may be requested; reset to 60 on each send and decremented
     * once per timer tick.
     */
    private int countdownSeconds = 60;
    private Timer countdownTimer;
    private TimerTask countdownTask;
    private TextView accountText;
    private LoadingDialog loadingDialog;
    /**
     * Account last accepted by buildParams for an unbind request; read on success to decide
     * whether the mobile or the email field is cleared.
     */
    private String unbindAccount;

    /**
     * Created in applyLocale and used only to delay the unbind request by one second.
     */
    private Handler handler;
    /**
     * Country id last chosen in the picker, passed back as its default on the next open; null
     * until a country has been picked.
     */
    private String countryId;
    private EventHandler smsEventHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbind_phone_or_email);
        // Must run after setContentView, because initViews looks up views in that layout.
        applyLocale();
    }

    @Override
    protected void onDestroy() {
        cancelCountdown();
        if (smsEventHandler != null) {
            SMSSDK.unregisterEventHandler(smsEventHandler);
            smsEventHandler = null;
        }
        super.onDestroy();
    }

    private void applyLocale() {
        // Created on the main thread with no explicit looper, so runnables posted to it run on the
        // UI thread.
        handler = new Handler();
        initViews();
    }

    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_next).setOnClickListener(this);
        findViewById(R.id.rl_country_and_area).setOnClickListener(this);
        countryAreaHint = (TextView) findViewById(R.id.tv_country_and_area_hint);
        sendCodeButton = (TextView) findViewById(R.id.tv_send_security_word);
        sendCodeButton.setOnClickListener(this);
        accountText = (TextView) findViewById(R.id.tv_register_email_or_phone_number);
        securityWordEdit = (EditText) findViewById(R.id.et_security_word);
        // Both filters guard the code field and show the same not-supported message; setFilters
        // replaces any filters declared in the layout.
        InputFilter[] filter = new InputFilter[2];//要过滤的条件
        filter[0] = InputFilterUtils.createInvalidCharFilter(this, getString(R.string.Not_support_emoticon_yet));
        filter[1] = InputFilterUtils.createSpecialCharFilter(this, getString(R.string.Not_support_emoticon_yet));
        securityWordEdit.setFilters(filter);

        // Shows the mobile number when it is non-blank, otherwise the email; if neither is set the
        // text keeps its layout value. With no signed-in user the screen closes at once, because
        // later steps read the current user's uid and session.
        if (UserUtils.hasUser()) {
            if (!StringUtils.isEmptyTrimmed(UserUtils.currentUser.getMobile())) {
                accountText.setText(UserUtils.currentUser.getMobile());
            } else if (!StringUtils.isEmptyTrimmed(UserUtils.currentUser.getEmail())) {
                accountText.setText(UserUtils.currentUser.getEmail());
            }
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_next:
                // buildParams returns null, after showing its own toast, when the account or code
                // is invalid, so nothing is sent in that case.
                Map<String, String> unbindParams = buildParams("unbind_mobile");
                if (unbindParams != null) {
                    requestUnbind(unbindParams);
                }
                break;
            case R.id.rl_country_and_area:
                this.selectCountry();
                break;
            case R.id.tv_send_security_word:
                // The code goes to the displayed account text, not to typed input, and that text
                // also decides phone versus email.
                sendSecurityCode(accountText.getText().toString());
                break;
            default:
                break;
        }
    }

    private void requestUnbind(final Map<String, String> params) {
        // The loading dialog shows at once and the request starts one second later; only the
        // failure callback or handleUnbindResult hides it again.
        showLoading(getString(R.string.is_unbing_phone_or_email));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // OkHttp runs these callbacks on a background thread, hence the runOnUiThread hops
                // before any view is touched.
                HttpApi.getInstance().unbindMobile(params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.info(TAG, "unbindPhoneOrEmail failure");
                                hideLoading();
                                ToastUtils.showToast(UnbindPhoneOrEmailActivity.this, getString(R.string.unBind_phone_or_email_fail_with_no_network), 0);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        //获取的服务器返回值
                        final String result = HttpApi.readBody(call, response, this);
                        if (result == null) {
                            return;
                        }
                        // Only the raw body is read here; parsing and all UI work happen in
                        // handleUnbindResult on the UI thread.
                        handleUnbindResult(result);
                    }

                });
            }
        }, 1000);
    }

    /**
     * Parses the unbind response as a StatusCallback and acts on its status. 1 clears the unbound
     * field, saves and refreshes the user and opens BindEmailOrPhoneActivity. -9 clears the stored
     * user and returns to PersonalCenterActivity. -1 shows the server message. Any other status
     * only closes the dialog. Gson returns null for an empty body, which shows the generic failure
     * toast. A malformed body raises JsonSyntaxException and gets its own message.
     */
    private void handleUnbindResult(final String result) {
        Logger.info(TAG, "unbindPhoneOrEmail back is " + result);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs first so the dialog closes whatever branch follows, including the
                    // parse-error branch.
                    hideLoading();
                    StatusCallback user = new Gson().fromJson(result, StatusCallback.class);
                    if (user != null) {
                        int status = user.getStatus();
                        Logger.info(TAG, "unbindPhoneOrEmail result status is " + status);
                        switch (status) {
                            case 1:
                                Logger.info(TAG, "unbindPhoneOrEmail successful");
                                ToastUtils.showToast(UnbindPhoneOrEmailActivity.this, getString(R.string.unBind_phone_or_email_success), 0);
                                UserUtils.getCurrentUser().setNeed_set_mobile("0");

                                if (UserUtils.getCurrentUser() != null) {
                                    UserUtils.getCurrentUser().setNeed_set_mobile("1");
                                    // Picks the field to clear by checking unbindAccount again
                                    // against the current countryCode: if it passes as a phone
                                    // number the mobile is cleared, otherwise the email.
                                    if (StringUtils.isPhoneNumberValid(unbindAccount, countryCode)) {
                                        UserUtils.getCurrentUser().setMobile(null);
                                    } else {
                                        UserUtils.getCurrentUser().setEmail(null);
                                    }
                                }
                                //缓存用户信息
                                UserUtils.saveUser();
                                UserUtils.refreshUserInfo();
                                // Finishing after opening BindEmailOrPhoneActivity removes this
                                // screen from the back stack, so Back does not return to an
                                // account that is no longer bound.
                                startActivity(new Intent(UnbindPhoneOrEmailActivity.this, BindEmailOrPhoneActivity.class));
                                finish();
                                break;
                            case -9:
                                ToastUtils.showToast(UnbindPhoneOrEmailActivity.this, getString(R.string.unBind_phone_or_email_fail) + user.getMsg(), 0);
                                UserUtils.clearUser();
                                Intent goHome = new Intent(UnbindPhoneOrEmailActivity.this, PersonalCenterActivity.class);
                                // FLAG_ACTIVITY_CLEAR_TOP brings an existing
                                // PersonalCenterActivity to the front and finishes the activities
                                // above it.
                                goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(goHome);
                                finish();
                                break;
                            case -1:
                                ToastUtils.showToast(UnbindPhoneOrEmailActivity.this, getString(R.string.unBind_phone_or_email_fail) + user.getMsg(), 0);
                                break;
                        }
                    } else {
                        ToastUtils.showToast(UnbindPhoneOrEmailActivity.this, getString(R.string.unBind_phone_or_email_fail), 0);
                        Logger.info(TAG, "unbindPhoneOrEmail failure");
                    }
                } catch (JsonSyntaxException e) {
                    ToastUtils.showToast(UnbindPhoneOrEmailActivity.this, getString(R.string.unBind_phone_or_email_fail_with_JsonSyntaxException), 0);
                    Logger.info(TAG, "unbindPhoneOrEmail failure");
                }

            }
        });
    }

    /**
     * Fetches the current user's profile by uid and passes the body to handleUserInfoResult. A
     * network failure is ignored, with no toast or log.
     */
    private void requestUserInfo() {
        Map<String, String> params = buildParams("userinfo");
        if (params != null) {
            HttpApi.getInstance().fetchUserInfo(params, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    //获取的服务器返回值
                    final String result = HttpApi.readBody(call, response, this);
                    if (result == null) {
                        return;
                    }
                    handleUserInfoResult(result);
                }

            });
        }
    }

    /**
     * On status 1 the raw response JSON is stored under UserInfor in shared preferences, and the
     * parsed User replaces UserUtils.currentUser. On -9 the user is cleared and the app returns to
     * PersonalCenterActivity, as in handleUnbindResult. Other statuses, null parses and malformed
     * JSON are only logged.
     */
    private void handleUserInfoResult(final String result) {
        // 返回内容含会话信息，不写入日志
        Logger.info(TAG, "Login back received");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    User user = new Gson().fromJson(result, User.class);
                    if (user != null) {
                        int status = user.getStatus();
                        Logger.info(TAG, "Login result status is " + status);
                        switch (status) {
                            case 1:
                                Logger.info(TAG, "Login successful");
                                SharedPreferencesUtil.put("UserInfor", result);
                                UserUtils.currentUser = user;
                                break;
                            case -9:
                                UserUtils.clearUser();
                                Intent goHome = new Intent(UnbindPhoneOrEmailActivity.this, PersonalCenterActivity.class);
                                goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(goHome);
                                finish();
                                break;
                        }
                    } else {
                        Logger.info(TAG, "Login failure");
                    }
                } catch (JsonSyntaxException e) {
                    Logger.info(TAG, "Login failure");
                }
            }

        });
    }

    /**
     * Builds request parameters for the action named by how. It returns null for an unknown
     * action, and also for invalid input after showing a toast. userinfo needs only the uid.
     * unbind_mobile needs a valid phone for countryCode or an email, plus a non-blank code.
     * send_mail needs an email and sets type to 1. The userinfo and unbind branches read the
     * current user, so a user must be signed in.
     */
    private Map<String, String> buildParams(String how) {
        Map<String, String> params = new HashMap<String, String>();
        switch (how) {
            case "userinfo":
                params.put("uid", UserUtils.getCurrentUser().getUid());
                return params;
            case "unbind_mobile":
                String account = accountText.getText().toString();
                if (StringUtils.isPhoneNumberValid(account, countryCode) || StringUtils.isEmail(account)) {
                    if (StringUtils.isEmail(account)) {
                    }
                } else {
                    ToastUtils.showToast(this, getString(R.string.input_phone_email_hint), 0);
                    return null;
                }
                String securityWord = securityWordEdit.getText().toString();

                if (StringUtils.isEmptyTrimmed(securityWord)) {
                    ToastUtils.showToast(this, getString(R.string.security_word_not_empty), 0);
                    return null;
                }
                // Set only after every check has passed, so a rejected attempt keeps the previous
                // value.
                unbindAccount = account;
                // The account goes under the mobile key whether it is a phone number or an email.
                params.put("mobile", account);
                params.put("smscode", securityWord);
                params.put("uid", UserUtils.currentUser.getUid());
                params.put("session", UserUtils.currentUser.getSession());
                return params;
            case "send_mail":
                String to = accountText.getText().toString();
                if (!StringUtils.isEmail(to)) {
                    ToastUtils.showToast(this, getString(R.string.input_phone_email_hint), 0);
                    return null;
                }
                params.put("email", to);
                params.put("type", String.valueOf(1));
                return params;
            default:
                break;
        }

        return null;
    }

    /**
     * Opens CountryPicker with countryId preselected. When a country is chosen from page 1, its id
     * is looked up with SMSSDK.getCountry: the first element becomes the area label and the second
     * becomes countryCode. Other pages and ids that return null leave both unchanged.
     */
    private void selectCountry() {
        FakeActivity temp = new FakeActivity();
        CountryPicker picker = new CountryPicker();
        picker.setCountryId(countryId);
        picker.showForResult(this, null, temp);
        picker.setOnCountrySelectedListener(new CountryPicker.OnCountrySelectedListener() {
            @Override
            public void onCountrySelected(HashMap<String, Object> country) {
                if (country != null) {
                    int page = (Integer) country.get("page");
                    if (page == 1) {
                        countryId = (String) country.get("id");
                        String[] c = SMSSDK.getCountry(countryId);
                        if (c != null) {
                            countryCode = c[1];
                            countryAreaHint.setText(c[0]);
                        }
                    }
                }
            }
        });
    }

    /**
     * Does nothing while a countdown is running. Otherwise a valid phone for countryCode gets
     * TYPE_PHONE, a valid email gets TYPE_EMAIL, and anything else is only logged and toasted.
     * After sending, the button is disabled, greyed and shows the seconds left.
     */
    private void sendSecurityCode(String account) {
        if (!isCodeSending) {
            boolean isPhoneNumberOrEmail = false;
            if (StringUtils.isPhoneNumberValid(account, countryCode) || StringUtils.isEmail(account)) {
                isPhoneNumberOrEmail = true;
            }
            if (isPhoneNumberOrEmail) {
                int type = TYPE_PHONE;
                if (StringUtils.isPhoneNumberValid(account, countryCode)) {
                    type = TYPE_PHONE;
                } else {
                    type = TYPE_EMAIL;
                }
                // The countdown starts when the request is sent, not when it succeeds, so a failed
                // send still locks the button for 60 seconds.
                sendVerificationCode(account, type);
                isCodeSending = true;
                sendCodeButton.setEnabled(false);
                countdownSeconds = 60;
                sendCodeButton.setTextColor(getResources().getColor(R.color.colorgrayness6));
                sendCodeButton.setText(countdownSeconds + "");
                // A new Timer is made per send; isCodeSending blocks new sends until
                // cancelCountdown has dropped the previous one at zero.
                countdownTimer = new Timer();
                countdownTask = new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                --countdownSeconds;
                                if (countdownSeconds > 0) {
                                    sendCodeButton.setTextColor(getResources().getColor(R.color.colorgrayness6));
                                    sendCodeButton.setText(countdownSeconds + "");
                                } else {
                                    cancelCountdown();
                                    sendCodeButton.setEnabled(true);
                                    sendCodeButton.setTextColor(getResources().getColor(R.color.colorblue2));
                                    sendCodeButton.setText(getString(R.string.send_security_word));
                                    isCodeSending = false;
                                }
                            }

                        });

                    }
                };

                // The first tick comes after one second, then one each second, and each tick is
                // posted to the UI thread, so the count and the button change only there. Trace:
                // 60 is shown, ticks show 59 down to 1, and the 60th tick reaches 0. It then
                // cancels the timer, enables the button in blue with its first label and clears
                // isCodeSending.
                countdownTimer.schedule(countdownTask, 1000, 1000);
            } else {
                Logger.info(TAG, account + "不是正确的电话号码或者邮箱地址");
                ToastUtils.showToast(this, getString(R.string.input_phone_email_hint), 0);
            }
        }
    }

    /**
     * Phones go through SMSSDK: an EventHandler is registered and getVerificationCode is called
     * with the current countryCode. Its results are copied into a Message and handled on the main
     * looper so toasts run on the UI thread. Emails go through HttpApi.sendEmailSecurity with the
     * send_mail parameters. There status "1" means sent, and any other status, a null parse or an
     * onResult error shows the failure toast. Transport failures in onFailure are only logged.
     */
    private void sendVerificationCode(String to, int type) {
        if (type == TYPE_PHONE) {
            // 注册一个事件回调，用于处理发送验证码和提交验证码的结果
            EventHandler eventHandler = new EventHandler() {
                @Override
                public void afterEvent(int event, int result, Object data) {
                    // 将结果发送到UI线程处理
                    Message msg = new Message();
                    msg.arg1 = event;
                    msg.arg2 = result;
                    msg.obj = data;
                    // A new Handler bound to the main looper is built for each event, since
                    // afterEvent may run off the UI thread; its Callback returns false after
                    // handling.
                    new Handler(Looper.getMainLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            int event = msg.arg1;
                            int result = msg.arg2;
                            Object data = msg.obj;
                            // 2: 获取验证码事件
                            if (event == 2) {
                                // -1: 完成
                                if (result == -1) {
                                    // 短信发送成功
                                    ToastUtils.showToast(UnbindPhoneOrEmailActivity.this, getString(R.string.send_security_success), 0);
                                } else {
                                    // 短信发送失败
                                    ToastUtils.showToast(UnbindPhoneOrEmailActivity.this, getString(R.string.send_security_failure), 0);
                                    ((Throwable) data).printStackTrace();
                                }
                            // 3: 提交验证码事件
                            } else if (event == 3) {
                                // On a failed result, data is cast to Throwable only to print its
                                // stack trace.
                                if (result != -1) {
                                    // 验证码验证失败
                                    ((Throwable) data).printStackTrace();
                                }
                            }
                            return false;
                        }
                    }).sendMessage(msg);


                }
            };
            if (smsEventHandler != null) {
                SMSSDK.unregisterEventHandler(smsEventHandler);
            }
            smsEventHandler = eventHandler;
            SMSSDK.registerEventHandler(eventHandler);
            SMSSDK.getVerificationCode(countryCode, to);
        } else if (type == TYPE_EMAIL) {


            final Map<String, String> params = buildParams("send_mail");
            // A null map means buildParams rejected the account as an email and has already shown
            // a toast, so no request is made.
            if (params != null) {

                HttpApi.getInstance().sendEmailSecurity(params, new ResultCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.info(TAG, "发送邮箱验证码失败 error:" + e.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        final String body = HttpApi.readBody(call, response, this);
                        if (body == null) {
                            return;
                        }
                        UnbindPhoneOrEmailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // State holds status as a string, so only the exact value "1"
                                    // counts as success; a null status is treated as failure.
                                    State user = new Gson().fromJson(body, State.class);

                                    Logger.info(TAG, "发送邮箱验证码回调：" + body);
                                    if (user != null) {
                                        if (user.getStatus() != null && user.getStatus().equals("1")) {
                                            // 验证码获取成功
                                            ToastUtils.showToast(UnbindPhoneOrEmailActivity.this, getString(R.string.send_security_success), 0);
                                            Logger.info(TAG, "发送邮箱验证码成功");

                                        } else {
                                            // 获取验证码失败
                                            ToastUtils.showToast(UnbindPhoneOrEmailActivity.this, getString(R.string.send_security_failure), 0);
                                            Logger.info(TAG, "发送邮箱验证码失败");
                                        }
                                    } else {
                                        // 获取验证码失败
                                        ToastUtils.showToast(UnbindPhoneOrEmailActivity.this, getString(R.string.send_security_failure), 0);
                                        Logger.info(TAG, "发送邮箱验证码失败");
                                    }

                                } catch (JsonSyntaxException e) {
                                    ToastUtils.showToast(UnbindPhoneOrEmailActivity.this, getString(R.string.send_email_security_failure_JsonSyntaxException), 0);
                                    Logger.error(TAG, "JsonSyntaxException " + "modificationUserNickName failure");
                                }


                            }
                        });


                    }

                    @Override
                    public void onResult(String error) {
                        ToastUtils.showToast(UnbindPhoneOrEmailActivity.this, getString(R.string.send_security_failure), 0);
                        Logger.info(TAG, "发送邮箱验证码失败 error:" + error);
                    }
                });


            }
        }
    }

    /**
     * Cancels and drops both timer and task so the next send makes new ones; the null checks let
     * it run when either is already cleared.
     */
    private void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    /**
     * 显示Loading
     */
    private void showLoading(String hint) {
        // The dialog is built once and reused; later calls only change its hint.
        if (loadingDialog == null) {
            loadingDialog = DialogUtil.createCancelableDialog(UnbindPhoneOrEmailActivity.this, false);
        }
        loadingDialog.setHint(hint);
        //判断该dialog是否显示，不显示则去显示，避免重复显示
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    //关闭Loading
    private void hideLoading() {
        // Does nothing if the dialog was never built or is already closed, so every result path
        // can call it.
        if (loadingDialog != null) {
            //判断该dialog是否显示，显示则关闭
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }
}
