/*
 * Drives the account registration screen, where a user signs up with a phone number or an email
 * address, a security code, a user name and a password. Tapping send checks the account against
 * the chosen mode. It then requests a code through SMSSDK for phones or through HttpApi for email,
 * and runs a 60-second countdown on the send button. Tapping register builds and validates a
 * parameter map; unless the same account and code were already confirmed, the code is first
 * checked on the server and only then is the registration request sent. Network callbacks arrive
 * through OkHttp callbacks and hop back with runOnUiThread before touching views, the loading
 * dialog or the stored user.
 */
package com.zenverex.ota.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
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
import com.zenverex.ota.entity.User;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.util.DialogUtil;
import com.zenverex.ota.util.InputFilterUtils;
import com.zenverex.ota.util.SharedPreferencesUtil;
import com.zenverex.ota.util.StringUtils;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.UrlOpener;
import com.zenverex.ota.util.UserUtils;
import com.zenverex.ota.util.Md5Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Description: 注册界面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Log tag passed to every Logger call in this activity.
     */
    private static final String TAG9 = "RegisterActivity";
    /**
     * TYPE_PHONE and TYPE_EMAIL pick the delivery channel inside sendCodeByChannel.
     */
    public static final int TYPE_PHONE = 0;//电话注册
    public static final int TYPE_EMAIL = 1;//邮件注册

    private EditText userNameInput;
    private EditText accountInput;
    private EditText securityWordInput;
    private EditText passwordInput;
    /**
     * Dialing zone handed to SMSSDK.getVerificationCode and sent as "zone" in the registration
     * map; once a country is picked it is replaced by the second element of SMSSDK.getCountry's
     * result.
     */
    private String countryCode = "86";//默认中国
    /**
     * Null until the country picker returns a page-1 selection; the stored id is handed to the
     * picker the next time it opens.
     */
    private String countryId;
    private TextView countryHint;
    /**
     * Remaining seconds shown on the send button; reset to 60 on each send and decremented once
     * per timer tick.
     */
    private int countdownSeconds = 60;

    /**
     * True from a started send until the countdown reaches zero; sendSecurityCode returns at once
     * while it is set, so repeated taps do not request another code.
     */
    private boolean codeSending;
    private TextView sendCodeButton;

    /**
     * The timer and its task are both released by cancelCountdown, which runs when the count
     * reaches zero and in onDestroy.
     */
    private Timer countdownTimer;
    private TimerTask countdownTask;
    /**
     * Set by buildParams as a side effect: true only when verifyParams already holds the same
     * account and code with "verifySecurityWord" equal to "1", which lets onClick skip the server
     * code check.
     */
    private boolean smsVerified;
    /**
     * Used to delay the server code check; it is bound to the looper of the thread that runs init.
     */
    private Handler handler;
    private LoadingDialog loadingDialog;
    /**
     * Parameter map from the last register tap that needed server verification; verifyCodeOnServer
     * sends it and, on success, marks it with "verifySecurityWord" = "1" and submits it for
     * registration.
     */
    private Map<String,String> verifyParams;
    /**
     * At most one SMSSDK event handler is kept registered: the previous one is unregistered before
     * a new one is made, and this one is unregistered on destroy.
     */
    private EventHandler smsEventHandler;

    private TextView privacyText;
    private RadioGroup registerWayGroup;
    private View countryAreaLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // initViews looks views up by id, so it must run after setContentView has inflated the
        // layout.
        init();
    }

    private void init() {
        // A Handler built with no looper argument binds to the calling thread's looper, which here
        // is the thread running onCreate.
        handler = new Handler();
        initViews();
    }

    private void initViews() {
        registerWayGroup = (RadioGroup)findViewById(R.id.rg_register_way);
        // The radio group's checked id is also what sendSecurityCode and buildParams read to
        // decide between phone and email, so this listener only adjusts the visible country row
        // and the account hint; countryAreaLayout is assigned near the end of initViews, so the
        // listener relies on firing after that.
        registerWayGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.rb_phone_register:
                        countryAreaLayout.setVisibility(View.VISIBLE);
                        accountInput.setHint(R.string.phone_number);
                        break;
                    case R.id.rb_email_register:
                        countryAreaLayout.setVisibility(View.GONE);
                        accountInput.setHint(R.string.email);
                        break;
                    default:
                        break;
                }
            }
        });

        userNameInput = (EditText)findViewById(R.id.et_user_name);
        accountInput = (EditText)findViewById(R.id.et_email_or_phone_number);
        securityWordInput = (EditText)findViewById(R.id.et_security_word);
        passwordInput = (EditText)findViewById(R.id.et_user_register_password);

        // One array with both filters is applied to all four inputs, so each field rejects the
        // same characters and shows the same message.
        InputFilter[] inputFilterArray = new InputFilter[]{InputFilterUtils.createInvalidCharFilter(this,getString(R.string.Not_support_emoticon_yet)),
                                        InputFilterUtils.createSpecialCharFilter(this,getString(R.string.Not_support_emoticon_yet))};
        userNameInput.setFilters(inputFilterArray);
        accountInput.setFilters(inputFilterArray);
        securityWordInput.setFilters(inputFilterArray);
        passwordInput.setFilters(inputFilterArray);

        countryHint = (TextView)findViewById(R.id.tv_country_and_area_hint);
        findViewById(R.id.iv_back).setOnClickListener(this);
        sendCodeButton = (TextView)findViewById(R.id.tv_send_security_word);
        sendCodeButton.setOnClickListener(this);

        privacyText = (TextView)findViewById(R.id.tv_privacy_policy);
        // The policy line is built as the plain hint text followed by this span covering the whole
        // policy string; tapping the span opens the page chosen by applyLocale.
        SpannableString spannable = new SpannableString(getString(R.string.privacy_policy));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                applyLocale();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // super applies the default link styling first, then the text color is replaced
                // with colorblue2.
                ds.setColor(getResources().getColor(R.color.colorblue2));
            }


        };
        // The span runs from index 0 to the string's length, so every character of the policy text
        // is clickable.
        spannable.setSpan(clickableSpan, 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        privacyText.append(getString(R.string.privacy_policy_hint));
        privacyText.append(spannable);

        // Without a LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
        privacyText.setMovementMethod(new LinkMovementMethod());


        findViewById(R.id.tv_register).setOnClickListener(this);
        findViewById(R.id.tv_has_account).setOnClickListener(this);

        // Tapping the country row opens the country picker through onClick.
        countryAreaLayout = findViewById(R.id.rl_country_and_area);
        countryAreaLayout.setOnClickListener(this);
    }
    /**
     * Chooses the policy page from the current configuration's language: a language code ending in
     * "zh" takes the first page, any other, such as "en", takes the second.
     */
    public void applyLocale() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh")) {
            UrlOpener.openUrl(this, "http://www.vendor.example/html/gsw-rules.html");
        } else {
            UrlOpener.openUrl(this, "http://www.vendor.example/html/gsw-en-rules.html");
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_register:
                // buildParams shows a toast and returns null when any field fails validation, so
                // nothing further happens on that tap.
                Map<String,String> parameter = buildParams("register");
                if (parameter != null){
                    // smsVerified must be read after buildParams, because buildParams is what sets
                    // it for this tap.
                    if (smsVerified){
                        showLoading(getString(R.string.register_account));
                        submitRegistration(parameter);
                    }else {
                        // Kept so verifyCodeOnServer can send it, and so a later tap with the same
                        // account and code is recognized as already verified.
                        verifyParams = parameter;
                        showLoading(getString(R.string.register_account));
                        verifyCodeOnServer();
                    }
                }
                break;
            case R.id.tv_send_security_word:
                sendSecurityCode(accountInput.getText().toString());
                break;
            case R.id.rl_country_and_area:
                // The picker's result arrives later through its listener and updates countryId,
                // countryCode and the hint text.
                showCountryPicker();
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_has_account:
                Intent intent = new Intent(this,LoginActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if a LoginActivity is already in the task, the
                // activities above it, including this one, are closed and it is brought to the
                // front.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 显示国家选择器
     */
    private void showCountryPicker() {
        final FakeActivity activity = new FakeActivity();
        CountryPicker picker = new CountryPicker();
        // Hands the picker the last chosen id, which is null before any selection.
        picker.setCountryId(countryId);
        picker.showForResult(this, null, activity);
        picker.setOnCountrySelectedListener(new CountryPicker.OnCountrySelectedListener() {
            @Override
            public void onCountrySelected(HashMap<String, Object> res) {
                if (res != null){
                    // Only a result whose "page" is 1 updates the selection; any other page value
                    // leaves countryId and countryCode unchanged.
                    int page = (Integer)res.get("page");
                    if (page == 1){
                        countryId = (String)res.get("id");
                        // As used here, index 0 is the display name shown in the hint and index 1
                        // becomes the dialing code; a null result keeps the previous code.
                        String[] country  = SMSSDK.getCountry(countryId);
                        if (country != null){
                            countryCode = country[1];
                            countryHint.setText(country[0]);
                        }
                    }
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stopping the countdown and unregistering the SMS handler prevents later ticks or SDK
        // events from reaching views of this destroyed activity.
        cancelCountdown();
        if (smsEventHandler != null){
            SMSSDK.unregisterEventHandler(smsEventHandler);
            smsEventHandler = null;
        }
        super.onDestroy();
    }

    /**
     * 取消发送安全码倒计时
     */
    private void cancelCountdown() {
        // Each part is cancelled and nulled separately, so a second call, such as onDestroy after
        // the count already ended, does nothing.
        if(countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if(countdownTask != null){
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    /**
     * 发送安全码
     * @param account
     */
    private void sendSecurityCode(String account) {

        //excuting now?
        if(codeSending){
            // A countdown from an earlier send is still running, so this tap is ignored.
            return;
        }
        //phone number or email valid ?
        if(StringUtils.isPhoneNumberValid(account,countryCode) && registerWayGroup.getCheckedRadioButtonId() == R.id.rb_phone_register
                || StringUtils.isEmail(account) && registerWayGroup.getCheckedRadioButtonId() == R.id.rb_email_register){
            // Within the accepted branch, an account that is a valid number for the current
            // country code goes by SMS and any other goes by email.
            if (StringUtils.isPhoneNumberValid(account,countryCode)){
                sendCodeByChannel(account,TYPE_PHONE);
            }else {
                sendCodeByChannel(account,TYPE_EMAIL);
            }
        }else {
            Logger.info(TAG9,account + "不是正确的电话号码或者邮箱地址");
            // The toast names whichever kind of account the selected mode expects.
            if (registerWayGroup.getCheckedRadioButtonId() == R.id.rb_phone_register){
                ToastUtils.showToast(RegisterActivity.this,getString(R.string.input_phone_number_hint),Toast.LENGTH_SHORT);
            }else {
                ToastUtils.showToast(RegisterActivity.this,getString(R.string.input_email_address_hint),Toast.LENGTH_SHORT);
            }
            return;
        }

        // These steps run only after a send has been started: the button is disabled, greyed and
        // shows "60" until the first tick.
        codeSending = true;
        sendCodeButton.setEnabled(false);
        countdownSeconds = 60;
        sendCodeButton.setTextColor(getResources().getColor(R.color.colorgrayness6));
        sendCodeButton.setText(countdownSeconds+ "");
        countdownTimer = new Timer();
        countdownTask = new TimerTask() {

            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own thread, so the decrement and all view
                // changes are posted to the UI thread.
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reset to 60 and this decrement both run on the UI thread, so
                        // countdownSeconds is only changed there.
                        countdownSeconds--;

                        if(countdownSeconds > 0){
                            sendCodeButton.setTextColor(getResources().getColor(R.color.colorgrayness6));
                            sendCodeButton.setText(countdownSeconds+ "");
                        }else {
                            // Reaching zero stops the timer before the button is restored, so no
                            // further ticks arrive.
                            cancelCountdown();
                            sendCodeButton.setEnabled(true);
                            sendCodeButton.setTextColor(getResources().getColor(R.color.colorblue2));
                            sendCodeButton.setText(getString(R.string.send_security_word));
                            // Clearing the flag here is what allows the next send.
                            codeSending = false;
                        }
                    }
                });
            }
        };

        // The first tick fires after one second and then every second: starting from 60 the button
        // reads 59 after one second and 1 after 59 seconds; at 60 seconds the count hits 0, the
        // timer is cancelled and the button returns to its send label.
        countdownTimer.schedule(countdownTask, 1000, 1000);
    }

    /**
     * 发送验证码（短信或邮件）
     * @param phoneNumber 电话号码或邮箱地址
     * @param type TYPE_PHONE 或 TYPE_EMAIL
     */
    private void sendCodeByChannel(String phoneNumber,int type) {
        if (type ==  TYPE_PHONE){
            // Dropping the old handler keeps a single handler registered, so each SDK event
            // produces one toast.
            if (smsEventHandler != null){
                SMSSDK.unregisterEventHandler(smsEventHandler);
            }
            smsEventHandler = new EventHandler() {
                @Override
                public void afterEvent(int event, int result, final Object data) {

                    // The event, result and payload are packed into a Message and sent to a new
                    // Handler on the main looper, so the toasts below always run on the UI thread
                    // whichever thread afterEvent is called on.
                    Message msg = new Message();
                    msg.arg1 = event;
                    msg.arg2 = result;
                    msg.obj = data;
                    new Handler(Looper.getMainLooper(), new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            int event = msg.arg1;
                            int result = msg.arg2;
                            Object data = msg.obj;
                            // Only code-request events produce a toast; a failed submit event is
                            // just printed, since this screen checks codes through
                            // HttpApi.checkSmsCode.
                            if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                                if (result == SMSSDK.RESULT_COMPLETE) {
                                    ToastUtils.showToast(RegisterActivity.this,getString(R.string.send_security_success),Toast.LENGTH_SHORT);

                                }else {
                                    ToastUtils.showToast(RegisterActivity.this,getString(R.string.send_security_failure),Toast.LENGTH_SHORT);
                                    ((Throwable) data).printStackTrace();
                                }
                            } else if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                                if (result != SMSSDK.RESULT_COMPLETE) {
                                    ((Throwable) data).printStackTrace();
                                }
                            }
                            // Returning false lets the Handler's own handleMessage run as well,
                            // which for a plain Handler does nothing.
                            return false;
                        }
                    }).sendMessage(msg);
                }
            };
            // Registering before the request means the result of this request reaches the new
            // handler.
            SMSSDK.registerEventHandler(smsEventHandler);
            SMSSDK.getVerificationCode(countryCode,phoneNumber);
        }else if (type == TYPE_EMAIL){
            // buildParams("send_mail") re-reads the account field and returns null with a toast
            // when it is not an email, in which case no request is made.
            final Map<String,String> parameter = buildParams("send_mail");
            if (parameter != null){
                HttpApi.getInstance().sendEmailSecurity(parameter,new ResultCallback(){
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(RegisterActivity.this,getString(R.string.send_security_failure_without_net),Toast.LENGTH_SHORT);
                            }
                        });
                        Logger.info(TAG9,"发送邮箱验证码失败 error:" + e.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // readBody supplies the response text; when it yields null this callback
                        // stops without a toast or any other change here.
                        final String body = HttpApi.readBody(call, response, this);
                        if (body == null) {
                            return;
                        }
                        RegisterActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    // Gson returns null for an empty body, which is reported below
                                    // the same way as a failed status.
                                    State state = new Gson().fromJson(body,State.class);
                                    Logger.info(TAG9,"发送邮箱验证码回调：" + body);
                                    if (state != null){
                                        // Only status "1" counts as sent; a null or any other
                                        // status shows the failure toast.
                                        if (state.getStatus() != null && state.getStatus().equals("1")){
                                            ToastUtils.showToast(RegisterActivity.this,getString(R.string.send_security_success),Toast.LENGTH_SHORT);
                                            Logger.info(TAG9,"发送邮箱验证码成功");
                                        }else {
                                            ToastUtils.showToast(RegisterActivity.this,getString(R.string.send_security_failure),Toast.LENGTH_SHORT);
                                            Logger.info(TAG9,"发送邮箱验证码失败");
                                        }
                                    }else {
                                        ToastUtils.showToast(RegisterActivity.this,getString(R.string.send_security_failure),Toast.LENGTH_SHORT);
                                        Logger.info(TAG9,"发送邮箱验证码失败");
                                    }
                                }catch (JsonSyntaxException e){
                                    // A malformed body is reported with its own message instead of
                                    // the generic failure toast.
                                    ToastUtils.showToast(RegisterActivity.this,getString(R.string.send_email_security_failure_JsonSyntaxException),Toast.LENGTH_SHORT);
                                    Logger.error(TAG9,"JsonSyntaxException modificationUserNickName failure");
                                }
                            }
                        });
                    }

                    @Override
                    public void onResult(String message) {
                        // Messages passed to onResult are reported with the same toast used for a
                        // malformed response.
                        ToastUtils.showToast(RegisterActivity.this,getString(R.string.send_email_security_failure_JsonSyntaxException),Toast.LENGTH_SHORT);
                        Logger.info(TAG9,"发送邮箱验证码失败 error:" + message);
                    }
                });
            }
        }
    }

    /**
     * 根据命令字创建对应的参数集合
     * @param command
     * @return
     */
    private Map<String, String> buildParams(String command) {
        // "register" and "checksmscode" share the validation and produce the same map, "send_mail"
        // produces an email-only map, and any other command returns null.
        Map<String, String> parameter = null;
        switch(command){
            case "register":
            case "checksmscode":
                String userPassword = passwordInput.getText().toString();
                // Checks run in a fixed order and the first failure shows its toast and returns
                // null: password not blank, length 6 to 12, account matches the mode, code not
                // blank, user name not blank.
                if(StringUtils.isEmptyTrimmed(userPassword)){
                    ToastUtils.showToast(this,getString(R.string.password_not_empty),Toast.LENGTH_SHORT);
                    return null;
                }
                // Bounds count raw characters: "abcde" (5) is rejected, "abcdef" (6) and any
                // twelve characters pass, thirteen are rejected.
                if(userPassword.length() < 6){
                    ToastUtils.showToast(RegisterActivity.this,getString(R.string.password_min_6),Toast.LENGTH_SHORT);
                    return null;
                }
                if(userPassword.length() > 12){
                    ToastUtils.showToast(RegisterActivity.this,getString(R.string.password_max_12),Toast.LENGTH_SHORT);
                    return null;
                }
                // Only the result of Md5Utils.stringMd5 goes into the map, never the typed
                // password.
                String password = Md5Utils.stringMd5(userPassword);
                String account = accountInput.getText().toString();
                String sms = "";
                // In phone mode the account must be valid for the current countryCode; in email
                // mode it must pass StringUtils.isEmail.
                if (registerWayGroup.getCheckedRadioButtonId() == R.id.rb_phone_register){
                    sms = "1";
                    if (!StringUtils.isPhoneNumberValid(account,countryCode)){
                        ToastUtils.showToast(this,getString(R.string.input_phone_number_hint),Toast.LENGTH_SHORT);
                        return null;
                    }
                }else {
                    sms = "0";
                    if(!StringUtils.isEmail(account)){
                        ToastUtils.showToast(this,getString(R.string.input_email_address_hint),Toast.LENGTH_SHORT);
                        return null;
                    }
                }

                String securityWord = securityWordInput.getText().toString();
                if(StringUtils.isEmptyTrimmed(securityWord)){
                    ToastUtils.showToast(this,getString(R.string.security_word_not_empty),Toast.LENGTH_SHORT);
                    return null;
                }

                String userName = userNameInput.getText().toString();
                if(StringUtils.isEmptyTrimmed(userName)){
                    ToastUtils.showToast(this,getString(R.string.user_name_not_empty),Toast.LENGTH_SHORT);
                    return null;
                }

                parameter = new HashMap<>();
                // The logging only reports what verifyParams holds and does not affect the result.
                if(verifyParams == null){
                    Logger.info(TAG9, "mVerifySWParameter is null");
                }else {
                    Logger.info(TAG9, "mVerifySWParameter is " + "\n"
                            + "mobile" + verifyParams.get("mobile") + "\n"
                            + "smscode" + verifyParams.get("smscode") + "\n"
                            + "verifySecurityWord" + verifyParams.get("verifySecurityWord"));
                }


                // Example: a first tap with account A and code 1234 returns a map containing
                // "verifySecurityWord" = "-1"; after the server check succeeds, that map's marker
                // becomes "1". A later tap with A and 1234 matches all three checks and sets
                // smsVerified, while changing either value clears it again.
                if(verifyParams != null
                        && StringUtils.equalsNullSafe(verifyParams.get("mobile"),account)
                        && StringUtils.equalsNullSafe(verifyParams.get("smscode"),securityWord)
                        && StringUtils.equalsNullSafe(verifyParams.get("verifySecurityWord"), "1")){
                    smsVerified = true;
                }else{
                    smsVerified = false;
                    // The "-1" marker is added only to unverified maps, so a map stored by onClick
                    // starts unverified until verifyCodeOnServer overwrites the marker with "1".
                    parameter.put("verifySecurityWord", "-1");
                }

                // The user name is read again from the field and is the same text that passed the
                // blank check above.
                parameter.put("username", userNameInput.getText().toString());
                parameter.put("password", password);
                parameter.put("mobile", account);
                parameter.put("smscode",securityWord);
                parameter.put("sms", sms); //1表示使用手机号注册，0表示使用邮箱注册
                // countryCode is sent in email mode too, holding the default or the last picked
                // zone.
                parameter.put("zone", countryCode);
                break;
            case "send_mail":
                String email = accountInput.getText().toString();
                if(!StringUtils.isEmail(email)){
                    ToastUtils.showToast(this,getString(R.string.input_phone_email_hint),Toast.LENGTH_SHORT);
                    return null;
                }

                parameter = new HashMap<>();
                parameter.put("email", email);
                // The "type" value is fixed for every email code request.
                parameter.put("type", "2");
                break;
            default:
                break;
        }
        return parameter;
    }

    /**
     * 服务器端验证安全码
     */
    private void verifyCodeOnServer() {
        // The server check starts one second after the tap; its results arrive in the Callback,
        // and each branch returns to the UI thread before touching views.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                HttpApi.getInstance().checkSmsCode(verifyParams,new Callback(){

                    @Override
                    public void onFailure(Call call, IOException e) {
                        RegisterActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.info(TAG9,"验证码验证失败");
                                dismissLoading();
                                ToastUtils.showToast(RegisterActivity.this,getString(R.string.register_failure_without_net),Toast.LENGTH_SHORT);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // When readBody yields null the callback stops here and the loading dialog
                        // is not dismissed by this method.
                        final String body = HttpApi.readBody(call, response, this);
                        if (body == null) {
                            return;
                        }
                        Logger.info(TAG9,"验证码验证回调：" + body);
                        RegisterActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    State register = new Gson().fromJson(body, State.class);
                                    if(register != null){
                                        String status = register.getStatus();
                                        // A null status becomes "" because switching on a null
                                        // String throws NullPointerException; "" then falls to the
                                        // default failure branch.
                                        switch(status == null ? "" : status){
                                            case "1":
                                                Logger.info(TAG9,"验证码验证成功");
                                                //go on register process  without exception
                                                verifyParams.put("verifySecurityWord", "1");
                                                // The loading dialog stays up through registration;
                                                // handleRegisterResult dismisses it.
                                                submitRegistration(verifyParams);
                                                break;
                                            default://other status
                                                Logger.error(TAG9,"验证码验证失败 status:" + status + " msg:" + register.getMsg());
                                                // Each failure branch dismisses the loading dialog
                                                // opened in onClick before showing its toast.
                                                dismissLoading();
                                                ToastUtils.showToast(RegisterActivity.this,getString(R.string.register_failure)+register.getMsg(),Toast.LENGTH_SHORT);
                                                break;

                                        }
                                    }else{
                                        Logger.error(TAG9,"验证码验证失败");
                                        dismissLoading();
                                        ToastUtils.showToast(RegisterActivity.this,getString(R.string.register_failure),Toast.LENGTH_SHORT);
                                    }
                                }catch(JsonSyntaxException e){
                                    dismissLoading();
                                    ToastUtils.showToast(RegisterActivity.this,getString(R.string.register_failure_JsonSyntaxException),Toast.LENGTH_SHORT);
                                    Logger.info(TAG9,"register failure ");
                                }
                            }
                        });
                    }
                });

            }
        }, 1000);
    }

    /**
     * 注册账号
     * @param parameter
     */
    private void submitRegistration(Map<String, String> parameter){

        // parameter is either a fresh map from buildParams when already verified, or verifyParams
        // after a successful server check.
        HttpApi.getInstance().register(parameter,new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                RegisterActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        RegisterActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.info(TAG9,"register failure");
                                dismissLoading();
                                ToastUtils.showToast(RegisterActivity.this,getString(R.string.register_failure_without_net),Toast.LENGTH_SHORT);
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // When readBody yields null, handleRegisterResult is not called.
                final String body = HttpApi.readBody(call, response, this);
                if (body == null) {
                    return;
                }
                // The "register" command string is used only as a label in handleRegisterResult's
                // log lines.
                handleRegisterResult("register",body);
            }
        });
    }

    /**
     * 处理注册结果
     * @param command
     * @param body
     */
    private void handleRegisterResult(final String command, final String body) {
        Logger.info(TAG9,command + " back is " + body);
        RegisterActivity.this.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                try{
                    // The dialog is dismissed before parsing, so it closes on every outcome,
                    // including a malformed body.
                    dismissLoading();
                    User register = new Gson().fromJson(body, User.class);
                    if(register != null){
                        int status = register.getStatus();
                        Logger.info(TAG9,command + " result status is " + status);
                        // Status 1 is success; -3, -2, -8 and -9 each map to a specific failure
                        // message, and any other value shows the generic failure text followed by
                        // the server's message.
                        switch(status){
                            case    1:
                                Logger.info(TAG9,"register successful");
                                ToastUtils.showToast(RegisterActivity.this,getString(R.string.Successfully_Registered),Toast.LENGTH_SHORT);

                                // The raw response JSON is stored under "UserInfor" and the parsed
                                // User becomes UserUtils.currentUser before the personal center
                                // opens; finish removes this screen from the back stack.
                                SharedPreferencesUtil.put("UserInfor", body);//json
                                UserUtils.currentUser = register;
                                Intent intent = new Intent(RegisterActivity.this,PersonalCenterActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                                break;
                            case    -3:
                                ToastUtils.showToast(RegisterActivity.this,getString(R.string.register_failure_user_name_has_exist),Toast.LENGTH_SHORT);
                                break;
                            case    -2:
                                ToastUtils.showToast(RegisterActivity.this,getString(R.string.register_failure_forbid_user_name),Toast.LENGTH_SHORT);
                                break;
                            case    -8:
                                ToastUtils.showToast(RegisterActivity.this,getString(R.string.register_failure_parameter_error),Toast.LENGTH_SHORT);
                                break;
                            case -9:
                                ToastUtils.showToast(RegisterActivity.this,getString(R.string.register_failure_verification_failure),Toast.LENGTH_SHORT);
                                break;
                            default:
                                ToastUtils.showToast(RegisterActivity.this,getString(R.string.register_failure)+register.getMsg(),Toast.LENGTH_SHORT);
                                break;
                        }
                    }else{
                        ToastUtils.showToast(RegisterActivity.this,getString(R.string.register_failure),Toast.LENGTH_SHORT);
                        Logger.info(TAG9,"register failure");
                    }
                }catch(JsonSyntaxException e){
                    ToastUtils.showToast(RegisterActivity.this,getString(R.string.register_failure_JsonSyntaxException),Toast.LENGTH_SHORT);
                    Logger.info(TAG9,"register failure");
                }
            }
        });
    }

    private void showLoading(String msg) {
        if(loadingDialog == null){
            // Created on first use and reused afterwards, so repeated register taps share one
            // dialog.
            loadingDialog = DialogUtil.createCancelableDialog(RegisterActivity.this,false);
        }
        // The hint is updated on every call, even when the dialog is already showing.
        loadingDialog.setHint(msg);
        if(!loadingDialog.isShowing()){
            loadingDialog.show();
        }
    }


    private void dismissLoading() {
        // Does nothing when the dialog was never created or is already hidden, so failure paths
        // can call it unconditionally.
        if(loadingDialog != null){
            if(loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
        }
    }
}
