/*
 * Runs a password-recovery screen: the user enters a phone number or email, asks for a
 * verification code, types a new password and the code, then submits them for a reset. A tap on
 * the send button goes to sendSecurityCode, which sends the code by SMS through SMSSDK for a valid
 * phone number or by an HTTP email request otherwise. It also starts a 60-second Timer countdown
 * that keeps the button disabled until it reaches zero. Confirm runs buildRequestParams, which
 * validates the input and returns null to abort; submitResetPassword then posts the map after a
 * one-second delay, and handleResetResult turns the server status into a toast or a navigation.
 * The country picker sets countryCode, which phone validation, SMS sending and the reset request
 * all use.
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
import android.widget.Toast;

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
import com.zenverex.ota.entity.State;
import com.zenverex.ota.entity.StatusCallback;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.util.DialogUtil;
import com.zenverex.ota.util.InputFilterUtils;
import com.zenverex.ota.util.Md5Utils;
import com.zenverex.ota.util.StringUtils;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.UserUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

/**
 * @Description :找回密码页面
 */

public class RetrievePasswordActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG15 = "RetrievePasswordActivity";
    /**
     * Channel selectors checked by requestSecurityCode; any other value sends nothing.
     */
    public static final int TYPE_SMS = 0;
    public static final int TYPE_MAIL = 1;
    private EditText accountInput;//手机号、邮箱输入栏
    private EditText securityWordInput;//安全短信输入栏
    private EditText newPasswordInput;//新密码输入栏
    /**
     * Null until a country is picked; it is handed back to the picker on each open so the picker
     * knows the current choice.
     */
    private String countryId;//国家ID
    /**
     * Defaults to "86" until the picker sets another value; it feeds isPhoneNumberValid and
     * getVerificationCode and is sent as "zone" with the reset request.
     */
    private String countryCode = "86";//国家区号
    private TextView countryAreaHint;//国家区号选择提示控件
    private LoadingDialog loadingDialog;
    /**
     * Created in applyLocale on the UI thread; used only to delay the reset request.
     */
    private Handler handler;

    /**
     * Reset to 60 on each send and decremented once per second on the UI thread by the countdown
     * task.
     */
    private int countdownSeconds = 60;//倒计时秒数
    private TextView sendCodeButton;//发送验证码的按钮
    private Timer countdownTimer;
    private TimerTask countdownTask;
    /**
     * True from the moment a code is requested until the countdown ends, so sendSecurityCode
     * ignores repeated taps during that time.
     */
    private boolean codeSent;
    /**
     * The one listener registered with SMSSDK; it is replaced on each SMS request and unregistered
     * in onDestroy.
     */
    private EventHandler smsEventHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);
        // Must follow setContentView, because initViews looks up views in that layout.
        applyLocale();
    }

    /**
     * 初始化Handler及控件
     */
    private void applyLocale() {
        handler = new Handler();
        //控件初始化
        initViews();
    }

    private void initViews() {
        //输入框
        accountInput = (EditText) findViewById(R.id.et_register_email_or_phone_number);
        // All three inputs are kept as fields because buildRequestParams and the send button read
        // them at click time.
        securityWordInput = (EditText) findViewById(R.id.et_security_word);
        newPasswordInput = (EditText) findViewById(R.id.et_new_password);

        //设置明文输入框不支持emoji表情
        InputFilter invalid= InputFilterUtils.createInvalidCharFilter(this, getString(R.string.Not_support_emoticon_yet));
        // The same two filter objects, both showing the same hint string, are set on all three
        // inputs.
        InputFilter special= InputFilterUtils.createSpecialCharFilter(this, getString(R.string.Not_support_emoticon_yet));
        accountInput.setFilters(new InputFilter[]{invalid, special});
        securityWordInput.setFilters(new InputFilter[]{invalid, special});
        newPasswordInput.setFilters(new InputFilter[]{invalid, special});

        countryAreaHint = (TextView) findViewById(R.id.tv_country_and_area_hint);//国家区号
        // Kept as a field so the countdown can change its text, colour and enabled state.
        sendCodeButton = (TextView) findViewById(R.id.tv_send_security_word);//发送验证码按钮

        findViewById(R.id.iv_back).setOnClickListener(this);//返回按钮
        findViewById(R.id.rl_country_and_area).setOnClickListener(this);//打开地区、国家选择器
        // The same view is stored in sendCodeButton; its clicks go through onClick like the
        // others.
        findViewById(R.id.tv_send_security_word).setOnClickListener(this);//获取验证码
        findViewById(R.id.tv_confirm).setOnClickListener(this);//确定
    }

    /**
     * 这里处理控件点击事件
     * @param v 控件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_country_and_area://打开地区、国家选择器
                openCountryPicker();
                break;
            case R.id.tv_send_security_word://获取安全短信
                // Passes the raw text; sendSecurityCode does the phone/email check itself.
                sendSecurityCode(accountInput.getText().toString());
                break;
            case R.id.tv_confirm://确定
                // A null map means validation failed and a toast has already been shown, so no
                // request is made.
                HashMap<String, String> params = buildRequestParams("findpassword");
                if (params != null) {
                    submitResetPassword(params);
                }
                break;
            case R.id.iv_back://返回按钮
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * 提交重置密码请求
     * @param params 请求参数
     */
    private void submitResetPassword(final HashMap<String, String> params) {
        // The dialog is shown before the delay, so it stays visible through the one-second wait
        // and the network call.
        showLoading(getString(R.string.reset_password));
        // The request is started 1000 ms after the tap rather than at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HttpApi.getInstance().findPassword(params, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // OkHttp runs callbacks on its own worker threads, so the dialog and toast
                        // are moved to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.retrieve_password_error_without_net), Toast.LENGTH_SHORT);
                                Logger.info(TAG15, "retrievePassword failure IOException");
                            }
                        });
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A null body ends processing here and handleResetResult is not called.
                        String string = HttpApi.readBody(call, response, this);
                        if (string == null) {
                            return;
                        }
                        // Called on the OkHttp thread; handleResetResult posts its own work to the
                        // UI thread.
                        handleResetResult(string);
                    }
                });
            }
        }, 1000);
    }

    /**
     * 处理重置密码的结果
     * @param string 结果JSON样式的String
     */
    private void handleResetResult(final String string) {
        Logger.info(TAG15, "retrievePassword back is " + string);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog is dismissed before parsing, so it also goes away when the JSON
                    // is malformed.
                    hideLoading();
                    // Gson returns null for empty input, which leads to the generic failure branch
                    // below.
                    StatusCallback statusCallback = new Gson().fromJson(string, StatusCallback.class);
                    if (statusCallback != null) {
                        int status = statusCallback.getStatus();
                        Logger.info(TAG15, "retrievePassword result status is " + status);
                        switch (status) {
                            case 1://成功
                                Logger.info(TAG15, "retrievePassword successful");
                                ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.retrieve_password_success_hint), Toast.LENGTH_SHORT);
                                // On success the stored user is cleared. FLAG_ACTIVITY_CLEAR_TOP
                                // removes any activities above an existing PersonalCenterActivity,
                                // and this screen finishes.
                                UserUtils.clearUser();
                                Intent intent = new Intent(RetrievePasswordActivity.this, PersonalCenterActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                                break;
                            // Status -1 is deliberately left without any toast.
                            case -1://不作提示
                                break;
                            case -2://密码字段为空
                                ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.retrieve_password_failure_hint_password_empty), Toast.LENGTH_SHORT);
                                break;
                            case -3://手机号不存在
                                ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.retrieve_password_failure_hint_phone_nonentity), Toast.LENGTH_SHORT);
                                break;
                           // Each known negative status has its own message; every other value
                           // falls to the default.
                           case -4://安全码错误
                               ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.retrieve_password_failure_hint_security_word_error), Toast.LENGTH_SHORT);
                               break;
                            default://其它情况统一按找回密码失败处理
                                ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.retrieve_password_failure), Toast.LENGTH_SHORT);
                                break;
                        }
                    } else {//失败
                        ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.retrieve_password_failure), Toast.LENGTH_SHORT);
                        Logger.error(TAG15, "retrievePassword failure");
                    }
                } catch (JsonSyntaxException e) {
                    ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.reset_password_failure_JsonSyntaxException), Toast.LENGTH_SHORT);
                    Logger.error(TAG15, "retrievePassword failure");
                }
            }
        });
    }

    /**
     * 根据类型构建请求参数，输入不合法时返回null
     * @param type 参数类型
     */
    private HashMap<String, String> buildRequestParams(String type) {
        // Only "findpassword" and "send_mail" build a map; any other type returns null.
        HashMap<String, String> params = new HashMap<>();
        switch (type) {
            case "findpassword":
                //重设密码
                String password = newPasswordInput.getText().toString();
                // The checks run in order: password, then account, then security code. The first
                // failure shows one toast, sets params to null and breaks, so later checks are
                // skipped.
                if (StringUtils.isEmptyTrimmed(password)) {
                    params = null;
                    ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.password_not_empty), Toast.LENGTH_SHORT);
                    break;
                }
                // Only the MD5 hash of the new password goes into the map, never the typed text.
                password = Md5Utils.stringMd5(password);
                String number = accountInput.getText().toString();
                String sms = "1";
                if (!StringUtils.isPhoneNumberValid(number, countryCode) && !StringUtils.isEmail(number)) {
                    params = null;
                    ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.input_phone_email_hint), Toast.LENGTH_SHORT);
                    break;
                }
                // If a string passed both checks, the email test here wins and sms is "0".
                if (StringUtils.isEmail(number)) {
                    sms = "0";
                }
                //检查安全码是否填写
                String securityCode = securityWordInput.getText().toString();
                if (StringUtils.isEmptyTrimmed(securityCode)) {
                    params = null;
                    ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.security_word_not_empty), Toast.LENGTH_SHORT);
                    break;
                }
                params.put("password", password);
                // The account goes under "mobile" even when it is an email address.
                params.put("mobile", number);
                params.put("smscode", securityCode);
                params.put("sms", sms);
                //把用户的区号一并发送过去
                params.put("zone", countryCode);
                break;
            case "send_mail":
                //发送邮箱验证码
                String email = accountInput.getText().toString();
                // Either a valid phone number or an email is accepted, and either one is stored
                // under the "email" key.
                if (StringUtils.isPhoneNumberValid(email, countryCode)||StringUtils.isEmail(email)) {
                    params.put("email", email);
                } else {
                    params = null;
                    ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.input_phone_email_hint), Toast.LENGTH_SHORT);
                    break;
                }
                // Fixed request type sent with every email-code request.
                params.put("type", "3");
                break;
            default:
                params = null;
                break;
        }
        return params;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer first means no further ticks post UI updates to this destroyed
        // activity.
        stopCountdown();
        if (smsEventHandler != null) {
            // Unregistering drops SMSSDK's reference to the listener, which refers back to this
            // activity.
            SMSSDK.unregisterEventHandler(smsEventHandler);
            smsEventHandler = null;
        }
        super.onDestroy();
    }

    private void sendSecurityCode(String phoneOrEmail) {
        // Returns at once while a countdown is running.
        if (codeSent) {
            return;
        }
        if (StringUtils.isPhoneNumberValid(phoneOrEmail, countryCode) || StringUtils.isEmail(phoneOrEmail)) {//是手机号码或邮箱,点击验证码按钮之后开始倒数
            Logger.info(TAG15, phoneOrEmail + "是正确的电话号码");
            // The phone check comes first, so input that is a valid phone number always goes by
            // SMS.
            if (StringUtils.isPhoneNumberValid(phoneOrEmail, countryCode)) {
                requestSecurityCode(phoneOrEmail, TYPE_SMS);
            } else {
                requestSecurityCode(phoneOrEmail, TYPE_MAIL);
            }
            // The countdown starts right after the request is issued, whether or not the code is
            // later delivered.
            codeSent = true;
            sendCodeButton.setEnabled(false);
            countdownSeconds = 60;
            //样式显示灰色
            sendCodeButton.setTextColor(getResources().getColor(R.color.colorgrayness6));
            // Shows 60 at once; the first tick, one second later, shows 59.
            sendCodeButton.setText(countdownSeconds + "");
            countdownTimer = new Timer();
            countdownTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Trace: starting at 60, ticks 1 to 59 show 59 down to 1; tick 60
                            // reaches 0, stops the timer and re-enables the button about 60 s
                            // after the tap.
                            countdownSeconds--;
                            if (countdownSeconds > 0) {
                                //设置按钮文字
                                sendCodeButton.setTextColor(getResources().getColor(R.color.colorgrayness6));
                                sendCodeButton.setText(countdownSeconds + "");
                            } else {//结束倒计时
                                stopCountdown();
                                sendCodeButton.setEnabled(true);
                                //样式显示蓝色
                                sendCodeButton.setTextColor(getResources().getColor(R.color.colorblue2));
                                sendCodeButton.setText(getString(R.string.send_security_word));
                                // Clearing the flag lets the next tap send a new code.
                                codeSent = false;
                            }
                        }
                    });
                }
            };
            // First run after 1000 ms, then every 1000 ms until stopCountdown cancels it.
            countdownTimer.schedule(countdownTask, 1000, 1000);
        } else {//显示不是有效的手机号码或邮箱
            Logger.info(TAG15, phoneOrEmail + "不是正确的电话号码或者邮箱地址");
            ToastUtils.showToast(this, getString(R.string.input_phone_email_hint), Toast.LENGTH_SHORT);
        }
    }

    private void requestSecurityCode(String phone, int type) {
        if (type == TYPE_SMS) {
            // The previous listener is removed so that only one is registered at a time.
            if (smsEventHandler != null) {
                SMSSDK.unregisterEventHandler(smsEventHandler);
            }
            smsEventHandler = new EventHandler() {
                @Override
                public void afterEvent(int event, int result, final Object data) {
                    // The event is packed into a Message and sent to a Handler on the main Looper,
                    // so the toasts run on the UI thread whichever thread calls afterEvent.
                    Message msg = new Message();
                    msg.arg1 = event;
                    msg.arg2 = result;
                    msg.obj = data;
                    Handler handler1 = new Handler(Looper.getMainLooper(),
                            new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    int event = msg.arg1;
                                    int result = msg.arg2;
                                    Object data = msg.obj;
                                    // Only the result of requesting a code shows a toast; a failed
                                    // code submission only prints the stack trace.
                                    if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {//获取验证码
                                        if (result == SMSSDK.RESULT_COMPLETE) {
                                            ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.send_security_success), Toast.LENGTH_SHORT);
                                        } else {
                                            ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.send_security_failure), Toast.LENGTH_SHORT);
                                            ((Throwable) data).printStackTrace();
                                        }
                                    } else if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE && result != SMSSDK.RESULT_COMPLETE) {//效验验证码失败
                                        ((Throwable) data).printStackTrace();
                                    }
                                    return false;
                                }
                            });
                    handler1.sendMessage(msg);
                }
            };
            SMSSDK.registerEventHandler(smsEventHandler);
            // SMS is sent with the currently selected countryCode as the zone.
            SMSSDK.getVerificationCode(countryCode, phone);
        } else if (type == TYPE_MAIL) {
            // The email path runs validation again through buildRequestParams, which can still
            // return null and show its own toast.
            HashMap<String, String> params = buildRequestParams("send_mail");
            if (params != null) {
                HttpApi.getInstance().sendEmailSecurity(params, new ResultCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure is only logged; the user sees no toast on this path.
                        Logger.info(TAG15, "发送邮箱验证码失败 error:"+e.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A null body means there is nothing to parse, so the callback stops here.
                        final String result = HttpApi.readBody(call, response, this);
                        if (result == null) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    State state = new Gson().fromJson(result, State.class);
                                    Logger.info(TAG15, "发送邮箱验证码回调："+result);
                                    if (state != null) {
                                        // Here the status is compared as the string "1", unlike
                                        // the int status used for the reset result.
                                        if (state.getStatus() != null && state.getStatus().equals("1")) {
                                            ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.send_security_success), Toast.LENGTH_SHORT);
                                            Logger.info(TAG15, "发送邮箱验证码成功");
                                        } else {
                                            ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.send_security_failure), Toast.LENGTH_SHORT);
                                            Logger.info(TAG15, "发送邮箱验证码失败");
                                        }
                                    } else {
                                        ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.send_security_failure), Toast.LENGTH_SHORT);
                                        Logger.info(TAG15, "发送邮箱验证码失败");
                                    }
                                } catch (JsonSyntaxException e) {
                                    ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.send_email_security_failure_JsonSyntaxException), Toast.LENGTH_SHORT);
                                    Logger.error(TAG15, "JsonSyntaxException modificationUserNickName failure");
                                }
                            }
                        });
                    }

                    @Override
                    public void onResult(String errorMessage) {
                        // Shows the generic send-failure toast and logs the error message.
                        ToastUtils.showToast(RetrievePasswordActivity.this, getString(R.string.send_security_failure), Toast.LENGTH_SHORT);
                        Logger.info(TAG15, "发送邮箱验证码失败 error:"+errorMessage);
                    }
                });
            }
        }
    }

    /**
     * Both objects are cancelled and set to null, so repeat calls do nothing; it is called at the
     * end of the countdown and from onDestroy.
     */
    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    private void openCountryPicker() {
        // The picker is opened with a FakeActivity and this activity as the host.
        FakeActivity activity = new FakeActivity();
        CountryPicker countryPicker = new CountryPicker();
        countryPicker.setCountryId(countryId);
        countryPicker.showForResult(this, null, activity);
        countryPicker.setOnCountrySelectedListener(new CountryPicker.OnCountrySelectedListener() {
            @Override
            public void onCountrySelected(HashMap<String, Object> country) {
                // A selection counts only when the map is non-null and its "page" entry is 1;
                // otherwise the current country is kept.
                if (country != null && (int) country.get("page") == 1) {
                    countryId = (String) country.get("id");
                    // Element 0 of the returned array is shown in the hint view and element 1
                    // becomes countryCode.
                    String[] c = SMSSDK.getCountry(countryId);
                    if (c != null) {
                        countryCode = c[1];
                        countryAreaHint.setText(c[0]);
                    }
                }
            }
        });
    }

    private void showLoading(String hint) {
        // Created once and reused; the hint is updated on every call, and show is skipped if the
        // dialog is already visible.
        if (loadingDialog == null) {
            loadingDialog = DialogUtil.createCancelableDialog(this, false);
        }
        loadingDialog.setHint(hint);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        // Does nothing when no dialog has been created yet or it is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
