/*
 * Lets the signed-in user attach a phone number or an email address to their account. Both checks
 * read countryCode, which starts at "86" and changes only when a country is picked. Tapping send
 * routes a valid phone number through SMSSDK and a valid email through HttpApi.sendEmailSecurity.
 * Either route starts a 60-second countdown that locks the send button. Confirm validates the
 * inputs, adds uid and session from UserUtils.currentUser, and remembers the account in
 * pendingAccount; after a one-second delay it posts the result to HttpApi.bindMobile.
 * handleBindResult then parses the reply on the UI thread and updates the cached user.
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
import com.zenverex.ota.util.StringUtils;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.UserUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 绑定邮箱或者手机号界面
 */
public class BindEmailOrPhoneActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG5 = "BindEmailOrPhoneActivity";

    private EditText accountInput;

    private View countryAreaLayout;

    private TextView countryAreaHint;

    /**
     * Calling code used both for phone-number validation and as the country argument to
     * SMSSDK.getVerificationCode; it stays "86" until the picker reports a page-1 selection that
     * SMSSDK.getCountry resolves.
     */
    private String countryCode = "86";

    private EditText securityWordInput;

    private TextView sendCodeButton;

    /**
     * While true, requestSecurityCode returns at once. It is set when a code request starts and
     * cleared only when the countdown reaches zero.
     */
    private boolean isCountingDown;

    private Timer countdownTimer;

    private TimerTask countdownTask;

    /**
     * Seconds left before a new code may be requested. It is reset to 60 on each send and
     * decremented on the UI thread once per timer tick.
     */
    private int countdownSeconds=60;

    /**
     * Account captured when the bind parameters were built. handleBindResult reads it instead of
     * the input box to decide whether the value is stored as mobile or as email.
     */
    private String pendingAccount;

    /**
     * Id of the last country chosen in the picker, handed back to the picker so it can preselect
     * it; null until the first pick.
     */
    private String countryId;

    private LoadingDialog loadingDialog;

    /**
     * Created on the main thread in applyLocale and used only to delay the bind request.
     */
    private Handler handler;

    /**
     * SMS callback currently registered with SMSSDK; null when none is registered.
     */
    private EventHandler smsEventHandler;

    /**
     * SMS
     */
    public static final int MODE_SMS=0;

    /**
     * EMAIL
     */
    public static final int MODE_EMAIL=1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_email_or_phone);
        // Must follow setContentView, because initViews looks up views in that layout.
        applyLocale();
    }

    private void applyLocale(){
        handler = new Handler();
        initViews();
    }

    private void initViews(){
        accountInput = findViewById(R.id.et_email_or_phone_number);
        securityWordInput = findViewById(R.id.et_security_word);

        // The account box and the code box get the same pair of filters, both built with the
        // Not_support_emoticon_yet message.
        InputFilter[] accountFilter = new InputFilter[2];
        accountFilter[0] = InputFilterUtils.createInvalidCharFilter(this,getString(R.string.Not_support_emoticon_yet));
        accountFilter[1] = InputFilterUtils.createSpecialCharFilter(this,getString(R.string.Not_support_emoticon_yet));
        accountInput.setFilters(accountFilter);

        InputFilter[] securityCodeFilter = new InputFilter[2];
        securityCodeFilter[0] = InputFilterUtils.createInvalidCharFilter(this,getString(R.string.Not_support_emoticon_yet));
        securityCodeFilter[1] = InputFilterUtils.createSpecialCharFilter(this,getString(R.string.Not_support_emoticon_yet));
        securityWordInput.setFilters(securityCodeFilter);

        countryAreaLayout  = findViewById(R.id.rl_country_and_area);
        countryAreaLayout.setOnClickListener(this);
        countryAreaHint  = findViewById(R.id.tv_country_and_area_hint);
        findViewById(R.id.iv_back).setOnClickListener(this);
        sendCodeButton = findViewById(R.id.tv_send_security_word);
        sendCodeButton.setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
    }

    /**
     * 显示国家区号列表
     */
    private void showCountryPicker(){
        //弹出国家和地区选择框
        FakeActivity fa=new FakeActivity();
        // The listener applies only results whose "page" is 1. SMSSDK.getCountry maps the chosen
        // id to an array: element 0 becomes the visible hint and element 1 becomes countryCode. A
        // null array leaves the previous code and hint unchanged.
        CountryPicker cp=new CountryPicker();
        cp.setCountryId(countryId);
        cp.showForResult(BindEmailOrPhoneActivity.this, null, fa);
        cp.setOnCountrySelectedListener(new CountryPicker.OnCountrySelectedListener(){
            @Override
            public void onCountrySelected(HashMap<String, Object> country) {
                if(country!=null) {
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
     * 发送验证码
     */
    private void requestSecurityCode(String account){
        // 如果倒计时正在进行中
        if(isCountingDown) {
            return;
        }
        // The phone check runs first, so an account that passes both checks is sent by SMS. An
        // account that passes neither falls to the final else, which shows a toast and starts no
        // countdown.
        if (StringUtils.isPhoneNumberValid(account, countryCode) || StringUtils.isEmail(account)) {

            if (StringUtils.isPhoneNumberValid(account, countryCode)){
                sendVerificationCode(account, MODE_SMS);
            }else {
                sendVerificationCode(account,MODE_EMAIL);
            }
            // 启动倒计时
            isCountingDown = true;
            // The countdown starts right after the request is issued, whatever the request's
            // outcome. This disabled state is what the user sees until the timer finishes.
            sendCodeButton.setEnabled(false);
            countdownSeconds = 60;
            sendCodeButton.setTextColor(getResources().getColor(R.color.colorgrayness6));
            sendCodeButton.setText("" + countdownSeconds);

            // A new Timer is created on every send. Its first tick comes after 1 s and then every
            // 1 s. Each tick is posted to the UI thread because it changes views and
            // countdownSeconds. Trace: starting at 60, the ticks show 59 down to 1; on the 60th
            // tick the value reaches 0, the timer is cancelled, and the button shows the send text
            // again.
            countdownTimer = new Timer();
            countdownTask = new TimerTask(){
                @Override
                public void run() {
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            countdownSeconds--;
                            if (countdownSeconds > 0){
                                sendCodeButton.setTextColor(getResources().getColor(R.color.colorgrayness6));
                                sendCodeButton.setText("" + countdownSeconds);
                            } else {
                                stopCountdown();
                                sendCodeButton.setEnabled(true);
                                sendCodeButton.setTextColor(getResources().getColor(R.color.colorblue2));
                                sendCodeButton.setText(getString(R.string.send_security_word));
                                isCountingDown = false;
                            }
                        }
                    });
                }
            };
            countdownTimer.schedule(countdownTask, 1000, 1000);
        }else if(StringUtils.isEmail(account)){
            Logger.info(TAG5,account +"是正确的邮箱地址");
            ToastUtils.showToast(this,getString(R.string.send_security_success),Toast.LENGTH_SHORT);
        }

        else {
            // 不是正确的电话号码或者邮箱地址
            Logger.info(TAG5,account +"不是正确的电话号码或者邮箱地址");
            // Only reached when the account is neither a valid phone number for countryCode nor an
            // email.
            ToastUtils.showToast(this,getString(R.string.input_phone_email_hint),Toast.LENGTH_SHORT);
        }
    }

    /**
     * 停止倒计时刷新
     */
    private void stopCountdown() {
        // Cancels both the timer and its task and clears the fields, so a second call does
        // nothing.
        if(countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if(countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    /**
     * 发送验证码
     */
    private void sendVerificationCode(String account, int checkType){
        if (checkType==MODE_SMS){
            // The SDK callback's three values are copied into a Message and delivered through a
            // Handler on the main looper, so the toasts below run on the UI thread.
            EventHandler eventHandler = new EventHandler(){
                @Override
                public void afterEvent(int event, int result, Object data){
                    // 转到主线程处理结果
                    Message msg = new Message();
                    msg.arg1 = event;
                    msg.arg2 = result;
                    msg.obj = data;
                    new Handler(Looper.getMainLooper(), new Handler.Callback(){
                        @Override
                        public boolean handleMessage(Message msg){
                            int event = msg.arg1;
                            int result = msg.arg2;
                            Object data = msg.obj;
                            // For event 2, a result of -1 shows the success toast; any other
                            // result shows the failure toast and prints data as a Throwable. Event
                            // 3 only prints on a result other than -1, and all other events are
                            // ignored.
                            if (event==2){
                                //获取验证码
                                if (result==-1){
                                    ToastUtils.showToast(BindEmailOrPhoneActivity.this,getString(R.string.send_security_success),Toast.LENGTH_SHORT);
                                } else {
                                    ToastUtils.showToast(BindEmailOrPhoneActivity.this,getString(R.string.send_security_failure),Toast.LENGTH_SHORT);
                                    ((Throwable) data).printStackTrace();
                                }
                            } else if (event==3) {
                                //提交验证码
                                if (result != -1) {
                                    ((Throwable) data).printStackTrace();
                                }
                            }
                            return false;
                        }
                    }).sendMessage(msg);
                }
            };

            // The previous handler is replaced on every SMS send, before the code request is made.
            if (smsEventHandler != null) {
                SMSSDK.unregisterEventHandler(smsEventHandler);
            }
            smsEventHandler = eventHandler;
            SMSSDK.registerEventHandler(eventHandler); //注册短信回调
            SMSSDK.getVerificationCode(countryCode, account);
        }

        else if (checkType==MODE_EMAIL){

            // buildRequestParams checks the email in the input box again. It returns null after
            // its own toast when the email is invalid, and in that case no request is made.
            Map<String, String> params = buildRequestParams("send_mail");
            if (params != null) {

                // The email-code request goes through sendEmailSecurity with the parameters email
                // and type "2"; the three callbacks below report the outcome.
                HttpApi.getInstance().sendEmailSecurity(params, new ResultCallback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showToast(BindEmailOrPhoneActivity.this, getString(R.string.send_security_failure_without_net), Toast.LENGTH_SHORT);
                                    }
                                });
                                Logger.info(TAG5, "发送邮箱验证码失败 error:" + e.toString());
                            }

                            @Override
                            public void onResult(String result) {
                                // An onResult call is always shown to the user as a failed send,
                                // and the server text is logged.
                                ToastUtils.showToast(BindEmailOrPhoneActivity.this, getString(R.string.send_security_failure), Toast.LENGTH_SHORT);
                                Logger.info(TAG5, "发送邮箱验证码失败 error:" + result);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // The body is read on the callback's thread; parsing and toasts
                                // are then moved to the UI thread.
                                final String body = HttpApi.readBody(call, response, this);
                                if (body == null) {
                                    return;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Only a status string equal to "1" counts as success.
                                            // A null parse result, a missing status or any other
                                            // value gives the generic failure toast, and malformed
                                            // JSON gives its own toast.
                                            State status = new Gson().fromJson(body, State.class);
                                            Logger.info(TAG5, "发送邮箱验证码回调：" + body);
                                            if (status != null) {
                                                if (status != null && status.getStatus() != null && status.getStatus().equals("1")) {
                                                    ToastUtils.showToast(BindEmailOrPhoneActivity.this, getString(R.string.send_security_success), Toast.LENGTH_SHORT);
                                                    Logger.info(TAG5, "发送邮箱验证码成功");
                                                } else {
                                                    ToastUtils.showToast(BindEmailOrPhoneActivity.this, getString(R.string.send_security_failure), Toast.LENGTH_SHORT);
                                                    Logger.info(TAG5, "发送邮箱验证码失败");

                                                }
                                            } else {
                                                ToastUtils.showToast(BindEmailOrPhoneActivity.this, getString(R.string.send_security_failure), Toast.LENGTH_SHORT);
                                                Logger.info(TAG5, "发送邮箱验证码失败");

                                            }

                                        }catch (JsonSyntaxException e){
                                            ToastUtils.showToast(BindEmailOrPhoneActivity.this,getString(R.string.send_email_security_failure_JsonSyntaxException),Toast.LENGTH_SHORT);
                                            Logger.error(TAG5,"JsonSyntaxException modificationUserNickName failure");
                                        }
                                    }
                                });



                            }
                        }
                );
            }



        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.rl_country_and_area :
                showCountryPicker();
                break;
            case R.id.tv_send_security_word :
                requestSecurityCode(accountInput.getText().toString());
                break;
            case R.id.tv_confirm :
                // A null result means a toast has already explained which input is wrong, so
                // nothing is sent.
                final Map<String, String> bindingParams = buildRequestParams("bind_mobile");
                if (bindingParams!=null){
                    bindAccount(bindingParams);
                }

                break;
        }
    }

    /**
     * 绑定邮箱或者手机号
     */
    private void bindAccount(final Map<String, String> params){
        // The loading dialog appears at once and the request is posted 1000 ms later through
        // handler; every callback path hides the dialog again.
        showLoading(getString(R.string.Binding));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HttpApi.getInstance().bindMobile(params,new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        // onResult and onFailure both show the no-network binding message and
                        // differ only in what they log.
                        Logger.info(TAG5, "bindEmailOrPhone fail error:" + result);
                        hideLoading();
                        ToastUtils.showToast(BindEmailOrPhoneActivity.this, getString(R.string.bind_phone_or_email_fail_with_no_network), Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.info(TAG5, "bindEmailOrPhone fail error:" + e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                ToastUtils.showToast(BindEmailOrPhoneActivity.this, getString(R.string.bind_phone_or_email_fail_with_no_network), Toast.LENGTH_SHORT);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String result = HttpApi.readBody(call, response, this);
                        if (result == null) {
                            return;
                        }
                        // The raw body goes to handleBindResult, which does its parsing and UI
                        // work on the UI thread.
                        handleBindResult(result);
                    }
                });


            }
        },1000);

    }


    /**
     * 处理绑定结果
     */
    private void handleBindResult(final String result){
        Logger.info(TAG5, "BindEmailOrPhone back is " + result);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                try {
                    StatusCallback cb = new Gson().fromJson(result, StatusCallback.class);
                    if (cb != null) {
                        int status = cb.getStatus();
                        Logger.info(TAG5, "BindEmailOrPhone result status is " + status);
                        // Status 1 is success, -9 clears the session, and -1 or any other value
                        // shows the failure text followed by the server's msg.
                        switch (status) {
                            case 1:
                                Logger.info(TAG5, "BindEmailOrPhone successful");
                                // The cached user is updated only if one exists: need_set_mobile
                                // is set to "0", the account is stored, and the user is saved. The
                                // refresh, toast and finish happen in every case.
                                if (UserUtils.getCurrentUser() != null) {
                                    UserUtils.getCurrentUser().setNeed_set_mobile("0");
                                    // The phone check is repeated with the countryCode current at
                                    // reply time; an account that fails it is stored as the email.
                                    if (StringUtils.isPhoneNumberValid(pendingAccount, countryCode)) {
                                        UserUtils.getCurrentUser().setMobile(pendingAccount);
                                    }else {
                                        UserUtils.getCurrentUser().setEmail(pendingAccount);
                                    }
                                    UserUtils.saveUser();
                                }
                                UserUtils.refreshUserInfo();
                                ToastUtils.showToast(BindEmailOrPhoneActivity.this, getString(R.string.bind_phone_or_email_success), Toast.LENGTH_SHORT);
                                finish();
                                break;
                            case -1:
                                ToastUtils.showToast(BindEmailOrPhoneActivity.this, getString(R.string.bind_phone_or_email_failure) + cb.getMsg(), Toast.LENGTH_SHORT);
                                break;
                            // The cached user is cleared and PersonalCenterActivity is started
                            // with FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above it
                            // if it is already on the back stack; this screen then closes.
                            case -9:
                                ToastUtils.showToast(BindEmailOrPhoneActivity.this, getString(R.string.change_password_failure_9), Toast.LENGTH_SHORT);
                                UserUtils.clearUser();
                                Intent intentToLogin = new Intent(BindEmailOrPhoneActivity.this, PersonalCenterActivity.class);
                                intentToLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intentToLogin);
                                finish();
                                break;
                            default:
                                ToastUtils.showToast(BindEmailOrPhoneActivity.this, getString(R.string.bind_phone_or_email_failure) + cb.getMsg(), Toast.LENGTH_SHORT);
                                break;
                        }
                    } else {
                        ToastUtils.showToast(BindEmailOrPhoneActivity.this, getString(R.string.bind_phone_or_email_failure), Toast.LENGTH_SHORT);
                        Logger.info(TAG5, "BindEmailOrPhone failure");
                    }
                }catch (JsonSyntaxException e){
                    // Malformed JSON is reported with the same message as a null parse result;
                    // only the log text differs.
                    ToastUtils.showToast(BindEmailOrPhoneActivity.this,getString(R.string.bind_phone_or_email_failure),Toast.LENGTH_SHORT);
                    Logger.info(TAG5,"JsonSyntaxException BindEmailOrPhone failure");

                }

            }
        });

    }




    /**
     * Returns null for an unknown interfaceType or any failed check, and each failed check shows a
     * toast first. "send_mail" yields email and type "2". "bind_mobile" yields mobile, smscode,
     * uid and session, and the account goes under the "mobile" key whether it is a phone number or
     * an email.
     */
    private Map<String, String> buildRequestParams(String interfaceType) {
        Map<String, String> params=null;
        switch(interfaceType){
            case "send_mail":
                //发送邮箱验证码
                String email = accountInput.getText().toString();
                if (!StringUtils.isEmail(email)){
                    ToastUtils.showToast(this,getString(R.string.input_phone_email_hint),Toast.LENGTH_SHORT);
                    break;
                }
                params=new HashMap<String, String>();

                params.put("email", email);
                //type=2 绑定邮箱
                params.put("type", 2+"");
                break;

            case "bind_mobile":
                //绑定邮箱或者手机

                String account = accountInput.getText().toString();
                if (!StringUtils.isPhoneNumberValid(account, countryCode) && !StringUtils.isEmail(account)) {
                    // 不是正确的电话号码或者邮箱地址
                    ToastUtils.showToast(this,getString(R.string.input_phone_email_hint),Toast.LENGTH_SHORT);
                    break;
                }

                String securityWord = securityWordInput.getText().toString();
                // The code is rejected when StringUtils.isEmptyTrimmed reports it empty, so the
                // request is never built without a code.
                if (StringUtils.isEmptyTrimmed(securityWord)){
                    ToastUtils.showToast(this,getString(R.string.security_word_not_empty),Toast.LENGTH_SHORT);
                    break;
                }

                // Set only after both checks pass, so a rejected confirm leaves the earlier value
                // unchanged.
                pendingAccount =account;

                params=new HashMap<String,String>();
                params.put("mobile", account);
                params.put("smscode", securityWord);
                // Reads UserUtils.currentUser directly, so a user must already be loaded when
                // confirm is tapped.
                params.put("uid", UserUtils.currentUser.getUid());
                params.put("session", UserUtils.currentUser.getSession());
                break;


        }
        return params;
    }

    @Override
    protected void onDestroy() {
        if (smsEventHandler != null) {
            SMSSDK.unregisterEventHandler(smsEventHandler);
            smsEventHandler = null;
        }
        super.onDestroy();
    }

    private void showLoading(String hint) {
        if (loadingDialog == null) {
            // The dialog is created once, on first use, and reused. Later calls only change the
            // hint, and show is skipped while the dialog is visible, so repeated calls do not
            // stack dialogs.
            loadingDialog = DialogUtil.createCancelableDialog(this,false);
        }
        loadingDialog.setHint(hint);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        // Does nothing when the dialog was never created or is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

}
