/*
 * Walks the account screens against the stub server: register by phone or email, log in with a
 * password or a social button, recover a password, and use the personal center, account details,
 * password, binding and language screens. Screens are driven through the statically imported
 * Screens helpers, and verification codes are read from the stub server with lastCode. Each test
 * starts signed out and ends with closeAll. Server-side effects are checked through HttpApi with
 * Reply.await, and asynchronous answers are waited for with await, awaitToast and awaitStarted.
 */
package com.zenverex.ota.activitys;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zenverex.ota.HttpApi;
import com.zenverex.ota.MyApplication;
import com.zenverex.ota.R;
import com.zenverex.ota.entity.User;
import com.zenverex.ota.stubs.server.StubServerRule;
import com.zenverex.ota.stubs.server.StubServerRule.Reply;
import com.zenverex.ota.util.LocaleUtils;
import com.zenverex.ota.util.UserUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.zenverex.ota.activitys.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screens against the stand-in server, the SMS stand-in and the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Each test gets a fresh stub server, which also provides apkDir for the update check.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void signedOut() {
        // The current user is a static field, so a sign-in from an earlier test would otherwise
        // carry over.
        UserUtils.currentUser = null;
    }

    @After
    public void closeScreens() throws Exception {
        // Runs after every test, including a failed one, since JUnit runs @After methods whatever
        // the outcome.
        closeAll();
    }

    private static String wrong(String code) {
        // Returns a code sure to differ from the real one: "111111" when the real code is
        // "000000", otherwise "000000".
        return code.equals("000000") ? "111111" : "000000";
    }

    private static void assertOpens(Intent intent, Class<?> screen) {
        // Compares class names of the intent's component, so an intent without a component would
        // throw here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Logs in through the login screen; returns the screen it opens. */
    private static Intent logIn(String account, String password) throws Exception {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_user_login_account, account);
        type(login, R.id.et_user_login_password, password);
        tap(login, R.id.tv_login);
        // Returns the intent the login screen starts after the server answers, so callers can
        // assert where a successful login leads.
        return awaitStarted(login);
    }

    @Test
    public void registerByPhone() throws Exception {
        RegisterActivity a = start(RegisterActivity.class);
        // Phone registration is the default choice when the screen opens.
        assertTrue(((RadioButton) a.findViewById(R.id.rb_phone_register)).isChecked());
        tap(a, R.id.rl_country_and_area);
        // The fourth country in the picker list gives "Japan" as the shown hint.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("Japan", text(a, R.id.tv_country_and_area_hint));
        type(a, R.id.et_email_or_phone_number, "9012345678");
        tap(a, R.id.tv_send_security_word);
        // Polls the stub server until it has sent a code to this number.
        String code = await(() -> stub.server.lastCode("9012345678"));
        type(a, R.id.et_user_name, "ann");
        type(a, R.id.et_user_register_password, "secret1");

        tap(a, R.id.tv_register);
        // With the code field still empty, the check fails locally and the toast is shown without
        // a server call.
        assertEquals(a.getString(R.string.security_word_not_empty), ShadowToast.getTextOfLatestToast());

        type(a, R.id.et_security_word, wrong(code));
        tap(a, R.id.tv_register);
        // Only the start of the toast is compared, since the failure text may carry more after the
        // fixed message.
        await(() -> ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.register_failure)));

        type(a, R.id.et_security_word, code);
        tap(a, R.id.tv_register);
        // A successful registration signs the user in and opens the personal center.
        assertOpens(awaitStarted(a), PersonalCenterActivity.class);
        assertEquals("9012345678", UserUtils.getCurrentUser().getMobile());
        assertEquals("ann", UserUtils.getCurrentUser().getUsername());
    }

    @Test
    public void registerByEmail() throws Exception {
        RegisterActivity a = start(RegisterActivity.class);
        ((RadioButton) a.findViewById(R.id.rb_email_register)).setChecked(true);
        type(a, R.id.et_email_or_phone_number, "bea@mail.example");
        tap(a, R.id.tv_send_security_word);
        // Codes for email registration are looked up by the address in the same way as by phone
        // number.
        String code = await(() -> stub.server.lastCode("bea@mail.example"));
        type(a, R.id.et_user_name, "bea");
        type(a, R.id.et_user_register_password, "secret1");
        type(a, R.id.et_security_word, code);
        tap(a, R.id.tv_register);
        assertOpens(awaitStarted(a), PersonalCenterActivity.class);
        assertEquals("bea@mail.example", UserUtils.getCurrentUser().getEmail());
    }

    @Test
    public void loginWithPasswordAndWithSocialSignIn() throws Exception {
        // The password "secret1" used later comes from this sign-up.
        signUp(stub, "cal", "cal@mail.example");
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_user_login_account, "cal");
        type(login, R.id.et_user_login_password, "nope12");
        tap(login, R.id.tv_login);
        awaitToast(login.getString(R.string.login_failure_with_password_error));
        // A refused password leaves no user signed in.
        assertFalse(UserUtils.hasUser());

        assertOpens(logIn("cal", "secret1"), PersonalCenterActivity.class);
        assertEquals("cal", UserUtils.getCurrentUser().getUsername());

        for (int button : new int[]{R.id.rl_WeChat_login, R.id.rl_FaceBook_login}) {
            // Cleared each round, so each social button signs in from a signed-out state.
            UserUtils.clearUser();
            LoginActivity social = start(LoginActivity.class);
            tap(social, button);
            Intent next = awaitStarted(social);
            assertOpens(next, PersonalCenterActivity.class);
            // Social sign-ins mark the personal-center intent with isOpenPlatformLogin.
            assertTrue(next.getBooleanExtra("isOpenPlatformLogin", false));
            // Such accounts start with no user name, so need_set_username is "1".
            assertEquals("1", UserUtils.getCurrentUser().getNeed_set_username());
        }
    }

    @Test
    public void retrievePassword() throws Exception {
        signUp(stub, "dan", "dan@mail.example");
        RetrievePasswordActivity a = start(RetrievePasswordActivity.class);
        type(a, R.id.et_register_email_or_phone_number, "dan@mail.example");
        tap(a, R.id.tv_send_security_word);
        type(a, R.id.et_security_word, await(() -> stub.server.lastCode("dan@mail.example")));
        type(a, R.id.et_new_password, "newpass1");
        tap(a, R.id.tv_confirm);
        assertOpens(awaitStarted(a), PersonalCenterActivity.class);

        // The new password works with the email as account name, so the reset reached the server.
        assertOpens(logIn("dan@mail.example", "newpass1"), PersonalCenterActivity.class);
    }

    @Test
    public void personalCenter() throws Exception {
        PersonalCenterActivity pc = start(PersonalCenterActivity.class);
        // Signed out, the personal center shows the not-logged-in intro.
        assertEquals(View.VISIBLE, pc.findViewById(R.id.rl_user_intro_not_login).getVisibility());
        tap(pc, R.id.tv_login);
        assertOpens(shadowOf(pc).getNextStartedActivity(), LoginActivity.class);

        signIn(signUp(stub, "eve", "eve@mail.example"));
        pc = start(PersonalCenterActivity.class);
        assertEquals("eve", text(pc, R.id.tv_user_nick_name));
        tap(pc, R.id.rl_language_setting);
        assertOpens(shadowOf(pc).getNextStartedActivity(), ChangeLanguageActivity.class);
        tap(pc, R.id.rl_my_share);
        assertOpens(shadowOf(pc).getNextStartedActivity(), MyShareVxSettingActivity.class);

        // An apk file named with a version in the server's folder shows up as the update the check
        // offers.
        assertTrue(new File(stub.apkDir, "app-9.1.apk").createNewFile());
        tap(pc, R.id.tv_checkUpApk);
        AlertDialog update = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        // The dialog title is the resource text followed by "9.1)", the version from the file
        // name.
        assertEquals(pc.getString(R.string.Discover_new_version) + "9.1)", shadowOf(update).getTitle().toString());

        tap(pc, R.id.tv_exit_login);
        assertFalse(UserUtils.hasUser());
        // Logging out clears the user and switches the screen back to its signed-out view in
        // place.
        assertEquals(View.VISIBLE, pc.findViewById(R.id.rl_user_intro_not_login).getVisibility());
    }

    private static User socialAccount(String openid) throws Exception {
        Reply r = new Reply();
        // A social sign-in straight against the server; unionid is "u-" plus openid so each openid
        // gives its own account.
        HttpApi.getInstance().thirdPlatformLogin(map("platform", "weixin", "unionid", "u-" + openid, "openid", openid,
                "extinfo", "{}"), r);
        // signIn stores the answered user as the current user and returns it.
        return signIn(r.await());
    }

    private static String serverUser() throws Exception {
        Reply info = new Reply();
        User me = UserUtils.getCurrentUser();
        // Asks the server for the current user by uid and session, returning the raw body for text
        // checks.
        HttpApi.getInstance().fetchUserInfo(map("uid", me.getUid(), "session", me.getSession()), info);
        return info.await();
    }

    @Test
    public void nickNameAndUserName() throws Exception {
        signIn(signUp(stub, "fay", "fay@mail.example"));
        AccountInformationActivity a = start(AccountInformationActivity.class);
        // For an account signed up with a user name, the user-name row is disabled.
        assertFalse(a.findViewById(R.id.rl_user_name).isEnabled());
        tap(a, R.id.iv_edit_user_nick_name);
        type(a, R.id.et_user_nick_name, "Fay F");
        tap(a, R.id.tv_save_user_nick);
        awaitToast(a.getString(R.string.modification_nick_name_success));
        // The new nickname is checked on the server, not only on screen.
        assertTrue(serverUser().contains("\"nick_name\":\"Fay F\""));

        socialAccount("o1");
        a = start(AccountInformationActivity.class);
        // A social account has no user name yet, so the row is enabled and opens the user-name
        // screen.
        tap(a, R.id.rl_user_name);
        assertOpens(shadowOf(a).getNextStartedActivity(), SetUserNameActivity.class);
        SetUserNameActivity set = start(SetUserNameActivity.class);
        type(set, R.id.et_user_name, "gus");
        tap(set, R.id.tv_confirm);
        awaitToast(set.getString(R.string.set_user_name_successful));
        assertTrue(serverUser().contains("\"username\":\"gus\""));
    }

    @Test
    public void setAndChangePassword() throws Exception {
        socialAccount("o2");
        AccountInformationActivity info = start(AccountInformationActivity.class);
        // A social account shows its password as not set.
        assertEquals(info.getString(R.string.not_set), text(info, R.id.tv_login_password));
        tap(info, R.id.rl_login_password);
        assertOpens(shadowOf(info).getNextStartedActivity(), SetPasswordActivity.class);
        SetPasswordActivity set = start(SetPasswordActivity.class);
        type(set, R.id.et_password, "abc");
        type(set, R.id.et_confirm_password, "abc");
        tap(set, R.id.tv_confirm);
        // "abc" is under the six-character minimum, so it is refused before any request.
        assertEquals(set.getString(R.string.password_min_6), ShadowToast.getTextOfLatestToast());
        type(set, R.id.et_password, "secret9");
        type(set, R.id.et_confirm_password, "secret9");
        tap(set, R.id.tv_confirm);
        awaitToast(set.getString(R.string.set_password_success));
        // After setting a password the server reports need_set_password as "0".
        assertTrue(serverUser().contains("\"need_set_password\":\"0\""));

        signIn(signUp(stub, "hal", "hal@mail.example"));
        ChangePasswordActivity change = start(ChangePasswordActivity.class);
        type(change, R.id.et_old_password, "wrong1");
        type(change, R.id.et_new_password, "newpass2");
        type(change, R.id.et_confirm_new_password, "newpass2");
        tap(change, R.id.tv_confirm);
        // A wrong old password fails on the server; the toast only has to start with the failure
        // text.
        await(() -> ShadowToast.getTextOfLatestToast().startsWith(change.getString(R.string.change_password_failure)));
        type(change, R.id.et_old_password, "secret1");
        tap(change, R.id.tv_confirm);
        awaitToast(change.getString(R.string.change_password_success));
        // Logging in with the new password proves the change reached the server.
        assertOpens(logIn("hal", "newpass2"), PersonalCenterActivity.class);
    }

    @Test
    public void bindThenUnbindAnEmail() throws Exception {
        socialAccount("o3");
        AccountInformationActivity info = start(AccountInformationActivity.class);
        tap(info, R.id.rl_bindEmail_or_Phone);
        assertOpens(shadowOf(info).getNextStartedActivity(), BindEmailOrPhoneActivity.class);
        BindEmailOrPhoneActivity bind = start(BindEmailOrPhoneActivity.class);
        type(bind, R.id.et_email_or_phone_number, "ivy@mail.example");
        tap(bind, R.id.tv_send_security_word);
        type(bind, R.id.et_security_word, await(() -> stub.server.lastCode("ivy@mail.example")));
        tap(bind, R.id.tv_confirm);
        // The bind screen finishes after a successful bind, so the test waits for that instead of
        // a toast.
        await(bind::isFinishing);
        assertEquals("ivy@mail.example", UserUtils.getCurrentUser().getEmail());

        info = start(AccountInformationActivity.class);
        assertEquals("ivy@mail.example", text(info, R.id.tv_bindEmail_or_Phone));
        tap(info, R.id.rl_bindEmail_or_Phone);
        assertOpens(shadowOf(info).getNextStartedActivity(), UnbindPhoneOrEmailActivity.class);
        UnbindPhoneOrEmailActivity unbind = start(UnbindPhoneOrEmailActivity.class);
        // The unbind screen shows the address being removed.
        assertEquals("ivy@mail.example", text(unbind, R.id.tv_register_email_or_phone_number));
        tap(unbind, R.id.tv_send_security_word);
        type(unbind, R.id.et_security_word, await(() -> stub.server.lastCode("ivy@mail.example")));
        tap(unbind, R.id.tv_next);
        assertOpens(awaitStarted(unbind), BindEmailOrPhoneActivity.class);
        // After unbinding, the local user has no email and the bind screen opens for a new one.
        assertNull(UserUtils.getCurrentUser().getEmail());
        // The server now reports need_set_mobile as "1".
        assertTrue(serverUser().contains("\"need_set_mobile\":\"1\""));
    }

    @Test
    public void anUnknownSessionClearsTheUserAndOpensThePersonalCenter() throws Exception {
        // "ended" is a session the stub server does not know, so the next request with it is
        // refused.
        signIn(signUp(stub, "joe", "joe@mail.example")).setSession("ended");
        AccountInformationActivity a = start(AccountInformationActivity.class);
        tap(a, R.id.iv_edit_user_nick_name);
        type(a, R.id.et_user_nick_name, "Joe");
        tap(a, R.id.tv_save_user_nick);
        Intent next = awaitStarted(a);
        assertOpens(next, PersonalCenterActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP on the intent lets the personal center replace the screens above
        // it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
        // The refused session also clears the local user.
        assertFalse(UserUtils.hasUser());
    }

    @Test
    public void changeLanguageToJapanese() throws Exception {
        ChangeLanguageActivity a = start(ChangeLanguageActivity.class);
        ListView list = a.findViewById(R.id.lv_language);
        // The fourth language in the list is saved as "ja-rJP".
        shadowOf(list).performItemClick(3);
        tap(a, R.id.tv_change_language);
        assertEquals("ja-rJP", LocaleUtils.getSavedLanguage(a));
        // The choice is also copied to MyApplication.channel.
        assertEquals("ja-rJP", MyApplication.channel);
        // A newly started screen picks up the saved language in its resources.
        assertEquals("ja", start(PersonalCenterActivity.class).getResources().getConfiguration().locale.getLanguage());
    }
}
