/*
 * Drives HttpApi under Robolectric against the stub server of StubServerRule and checks the server
 * rules the app's jobs rely on. Each Reply callback's await() yields the reply body, which Gson
 * turns into the entity the screens read. Accounts are made by mailing a code, reading it back
 * with stub.server.lastCode and registering with it, so the code check runs for real. Status 1
 * means success; the failures checked are -1, -9 and -4.
 */
package com.zenverex.ota;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.zenverex.ota.entity.BackupsConfigCallback;
import com.zenverex.ota.entity.ChangePasswordCallback;
import com.zenverex.ota.entity.CheckIllegalConfigCallback;
import com.zenverex.ota.entity.GameSirersionsState;
import com.zenverex.ota.entity.IllegalConfigCallback;
import com.zenverex.ota.entity.KeyBoardMap;
import com.zenverex.ota.entity.MyShareConfig;
import com.zenverex.ota.entity.State;
import com.zenverex.ota.entity.StatusCallback;
import com.zenverex.ota.entity.UpdataApk;
import com.zenverex.ota.entity.User;
import com.zenverex.ota.stubs.server.StubServerRule;
import com.zenverex.ota.stubs.server.StubServerRule.Reply;
import com.zenverex.ota.util.Md5Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The server rules the account, sharing, backup, update and firmware jobs rest on, through HttpApi. */
@RunWith(RobolectricTestRunner.class)
public class HttpApiServerTest {
    /**
     * Supplies the stub server, its recorded codes and removals, and the apk and firmware folders
     * it serves files from.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final HttpApi api = HttpApi.getInstance();
    private final Gson gson = new Gson();

    /**
     * Pairs alternating keys and values: map("a","1","b","2") gives {a=1, b=2}. A repeated key
     * keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private User register(String name, String email, String code) throws Exception {
        Reply r = new Reply();
        // The email travels in the mobile field with sms "0". The password is sent as its MD5, so
        // later logins must hash "secret1" the same way.
        api.register(map("username", name, "password", Md5Utils.stringMd5("secret1"), "mobile", email, "smscode", code,
                "sms", "0", "zone", "86"), r);
        return gson.fromJson(r.await(), User.class);
    }

    private User newUser(String name, String email) throws Exception {
        Reply mail = new Reply();
        api.sendEmailSecurity(map("email", email, "type", "2"), mail);
        // State carries status as a string, unlike User's int, hence "1". The code is read only
        // after this reply, once the server has recorded it.
        assertEquals("1", gson.fromJson(mail.await(), State.class).getStatus());
        return register(name, email, stub.server.lastCode(email));
    }

    /** A signed form as the screens build it: sign over every other field with the session. */
    private String post(User u, String... kv) throws Exception {
        Map<String, String> form = map(kv);
        form.put("uid", u.getUid());
        form.put("clientparams", api.buildClientParams());
        // uid and clientparams go in before signing so the signature covers them, and sign goes in
        // last so it is not part of its own input. For model=vtouch, action=x the MD5 is over
        // action=x&clientparams=…&model=vtouch&uid=… followed by the session.
        form.put("sign", Md5Utils.sign(form, u.getSession()));
        Reply r = new Reply();
        HttpApi.postForm(form, r);
        return r.await();
    }

    @Test
    public void registerRefusesAWrongCodeAndTakesTheMailedOne() throws Exception {
        Reply mail = new Reply();
        api.sendEmailSecurity(map("email", "ann@mail.example", "type", "2"), mail);
        mail.await();
        String code = stub.server.lastCode("ann@mail.example");

        // The wrong code is picked to differ from the real one (111111 if 000000 was mailed).
        // After the -9, the same name and code still register, so a failed try neither uses up the
        // code nor takes the name.
        assertEquals(-9, register("ann", "ann@mail.example", code.equals("000000") ? "111111" : "000000").getStatus());
        assertEquals(1, register("ann", "ann@mail.example", code).getStatus());
    }

    @Test
    public void loginRefusesAWrongPassword() throws Exception {
        newUser("bob", "bob@mail.example");
        Reply wrong = new Reply();
        api.login(map("username", "bob", "password", Md5Utils.stringMd5("nope")), wrong);
        // A wrong password, hashed like the right one, gets -1.
        assertEquals(-1, gson.fromJson(wrong.await(), User.class).getStatus());

        Reply right = new Reply();
        // Login accepts the email in place of the username and replies with the account's
        // username.
        api.login(map("username", "bob@mail.example", "password", Md5Utils.stringMd5("secret1")), right);
        User user = gson.fromJson(right.await(), User.class);
        assertEquals(1, user.getStatus());
        assertEquals("bob", user.getUsername());
    }

    @Test
    public void theSmsCodeIsTheOneTheServerChecks() throws Exception {
        // An AtomicReference carries the result out of afterEvent, which may run on another
        // thread; events other than code requests are ignored.
        AtomicReference<Integer> result = new AtomicReference<>();
        SMSSDK.registerEventHandler(new EventHandler() {
            @Override
            public void afterEvent(int event, int res, Object data) {
                if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) result.set(res);
            }
        });
        SMSSDK.getVerificationCode("86", "13800138000");
        // Waits until the handler has stored a result before the recorded code is read.
        assertEquals(SMSSDK.RESULT_COMPLETE, (int) StubServerRule.await(result::get));

        Reply check = new Reply();
        // sms "1" marks a phone code, where register uses "0" for an emailed one. The code is the
        // one the SMS request made the stub server record.
        api.checkSmsCode(map("mobile", "13800138000", "smscode", stub.server.lastCode("13800138000"), "sms", "1", "zone", "86"), check);
        assertEquals("1", gson.fromJson(check.await(), State.class).getStatus());
    }

    @Test
    public void aBadOrEndedSessionGetsMinus9() throws Exception {
        User user = newUser("cat", "cat@mail.example");
        Reply bad = new Reply();
        // A session the server never issued is refused with -9.
        api.fetchUserInfo(map("uid", user.getUid(), "session", "not-a-session"), bad);
        assertEquals(-9, gson.fromJson(bad.await(), User.class).getStatus());

        Reply changed = new Reply();
        api.modifyPassword(map("uid", user.getUid(), "session", user.getSession(), "old_password", Md5Utils.stringMd5("secret1"),
                "new_password", Md5Utils.stringMd5("secret2")), changed);
        // A password change returns a new session. The checks below show the old one is then
        // refused with -9 and only the new one works.
        ChangePasswordCallback result = gson.fromJson(changed.await(), ChangePasswordCallback.class);
        assertEquals(1, result.getStatus());
        Reply old = new Reply();
        api.fetchUserInfo(map("uid", user.getUid(), "session", user.getSession()), old);
        assertEquals(-9, gson.fromJson(old.await(), User.class).getStatus());
        Reply fresh = new Reply();
        api.fetchUserInfo(map("uid", user.getUid(), "session", result.getSession()), fresh);
        assertEquals(1, gson.fromJson(fresh.await(), User.class).getStatus());
    }

    @Test
    public void findPasswordNeedsTheRightCode() throws Exception {
        newUser("dan", "dan@mail.example");
        Reply mail = new Reply();
        // Type "3" mails a password-reset code, where "2" mails a registration code.
        api.sendEmailSecurity(map("email", "dan@mail.example", "type", "3"), mail);
        mail.await();
        String code = stub.server.lastCode("dan@mail.example");
        Map<String, String> params = map("mobile", "dan@mail.example", "sms", "0", "zone", "86", "password", Md5Utils.stringMd5("newpass"));

        params.put("smscode", code.equals("000000") ? "111111" : "000000");
        Reply wrong = new Reply();
        api.findPassword(params, wrong);
        // A wrong reset code gets -4, not the -9 a wrong register code gets.
        assertEquals(-4, gson.fromJson(wrong.await(), StatusCallback.class).getStatus());
        params.put("smscode", code);
        Reply right = new Reply();
        api.findPassword(params, right);
        assertEquals(1, gson.fromJson(right.await(), StatusCallback.class).getStatus());
        Reply login = new Reply();
        api.login(map("username", "dan", "password", Md5Utils.stringMd5("newpass")), login);
        assertEquals(1, gson.fromJson(login.await(), User.class).getStatus());
    }

    @Test
    public void aShareIsListedAfterUploadAndFoundByGameName() throws Exception {
        User user = newUser("eve", "eve@mail.example");
        post(user, "model", "vtouch", "action", "user_vx_upload", "device", "PS4", "json_config", "{}", "description", "d",
                "version", "1.3.4", "type", "vx", "game_name", "Racing Two");
        post(user, "model", "vtouch", "action", "user_vx_upload", "device", "PS4", "json_config", "{}", "description", "d",
                "version", "1.3.4", "type", "vx", "game_name", "Puzzle");

        Reply all = new Reply();
        // Page 1 with page size 1 still reports a count of 2, so count is the total. Its single
        // item is Puzzle, the later upload, so the list puts the newest first.
        api.fetchShareList(map("page", "1", "pagesize", "1"), all);
        MyShareConfig page = gson.fromJson(all.await(), MyShareConfig.class);
        assertEquals(2, page.getCount());
        assertEquals("Puzzle", page.getData().get(0).getGame_name());
        Reply search = new Reply();
        // The game_name filter matches part of a name regardless of case: "racing" finds "Racing
        // Two" and not "Puzzle".
        api.fetchShareList(map("page", "1", "pagesize", "10", "game_name", "racing"), search);
        MyShareConfig found = gson.fromJson(search.await(), MyShareConfig.class);
        assertEquals(1, found.getCount());
        assertEquals("eve", found.getData().get(0).getNickname());
    }

    @Test
    public void aRemovedShareIsReportedToItsOwner() throws Exception {
        User user = newUser("fay", "fay@mail.example");
        post(user, "model", "vtouch", "action", "user_vx_upload", "device", "PS4", "json_config", "{}", "description", "d",
                "version", "1.3.4", "type", "vx", "game_name", "Racing");
        Reply mine = new Reply();
        api.fetchUserShareList(map("uid", user.getUid(), "page", "1", "pagesize", "10"), mine);
        stub.server.removeShare(gson.fromJson(mine.await(), MyShareConfig.class).getData().get(0).getId(), "offensive name");

        Reply check = new Reply();
        // This check is posted with the fixed sign "vtouch" rather than an Md5Utils signature and
        // still reports removed "1".
        HttpApi.postForm(map("model", "vtouch", "action", "check_my_removed", "uid", user.getUid(), "sign", "vtouch",
                "clientparams", api.buildClientParams()), check);
        assertEquals("1", gson.fromJson(check.await(), CheckIllegalConfigCallback.class).getRemoved());
        // The signed list of removed shares carries the reason given to removeShare.
        IllegalConfigCallback removed = gson.fromJson(post(user, "model", "vtouch", "action", "get_my_removed_list"), IllegalConfigCallback.class);
        assertEquals("offensive name", removed.getData().get(0).getReason());
    }

    @Test
    public void cloudBackupsAreKeptPerUser() throws Exception {
        User gus = newUser("gus", "gus@mail.example");
        User hal = newUser("hal", "hal@mail.example");
        // configlist is a JSON array of configs, each with a name, content and device.
        post(gus, "model", "vtouch", "action", "vtouch_uploadconfig", "pkg", "p", "type", "vx",
                "configlist", "[{\"name\":\"Racing\",\"content\":\"{}\",\"device\":\"PS4\"}]");

        BackupsConfigCallback list = gson.fromJson(post(gus, "model", "vtouch", "action", "vtouch_getcloudconfiglist", "pkg", "p", "type", "vx"),
                BackupsConfigCallback.class);
        assertEquals("Racing", list.getConfiglist().get(0).getName());
        assertEquals(0, gson.fromJson(post(hal, "model", "vtouch", "action", "vtouch_getcloudconfiglist", "pkg", "p", "type", "vx"),
                BackupsConfigCallback.class).getConfiglist().size());
        // Deleting by the vss_id the list reported empties gus's list.
        post(gus, "model", "vtouch", "action", "vtouch_delconfig", "vss_id", list.getConfiglist().get(0).getVss_id());
        assertEquals(0, gson.fromJson(post(gus, "model", "vtouch", "action", "vtouch_getcloudconfiglist", "pkg", "p", "type", "vx"),
                BackupsConfigCallback.class).getConfiglist().size());
    }

    @Test
    public void vxListGivesTheConfigsTheServerHolds() throws Exception {
        // The sixth argument comes back as the config's slot, as the check below shows.
        stub.server.addVxConfig("com.game.racing", "Racing", "PS4", "{\"keys\":[]}", "http://updateapi.example/icon.png", 2, 1);
        Reply r = new Reply();
        api.fetchVxList("1.3.4", r);
        KeyBoardMap.DataBean config = gson.fromJson(r.await(), KeyBoardMap.class).getData().get(0);
        assertEquals("com.game.racing", config.getPackageX());
        assertEquals(2, config.getSlot());
    }

    @Test
    public void aNewerApkIsOfferedAndAnEqualVersionIsNot() throws Exception {
        File apk = new File(stub.apkDir, "app-1.1.apk");
        Files.write(apk.toPath(), "apk".getBytes(StandardCharsets.UTF_8));
        // The properties file sets the offer's force flag and its message.
        Files.write(new File(stub.apkDir, "update.properties").toPath(), "force=1\nmessage=Faster pairing\n".getBytes(StandardCharsets.UTF_8));

        Reply older = new Reply();
        // A client at 1.0 is offered the 1.1 apk with force 1, the message and the MD5 of the apk
        // file.
        api.fetchUpdate("1.0", "A001", "gamesirOta", "en", older);
        UpdataApk offer = gson.fromJson(older.await(), UpdataApk.class);
        assertEquals(1, offer.getStatus());
        assertEquals(1, offer.getForce());
        assertEquals("Faster pairing", offer.getUpgrade_msg());
        assertEquals(Md5Utils.fileMd5(apk.getPath()), offer.getMd5file());
        Reply same = new Reply();
        api.fetchUpdate("1.1", "A001", "gamesirOta", "en", same);
        assertNotEquals(1, gson.fromJson(same.await(), UpdataApk.class).getStatus());
    }

    @Test
    public void firmwareIsListedNewestFirstWithItsMd5AndDownloads() throws Exception {
        File dir = new File(stub.firmwareDir, "Pad-X1");
        dir.mkdirs();
        Files.write(new File(dir, "1.3.4.zip").toPath(), new byte[]{1, 2});
        File newest = new File(dir, "1.3.10.zip");
        Files.write(newest.toPath(), new byte[]{3, 4, 5});
        AtomicReference<Message> reply = new AtomicReference<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message because Android recycles the original once
                // handleMessage returns.
                reply.set(Message.obtain(msg));
            }
        };

        api.checkFirmwareUpdate(handler, "1.3.4", "0", "Pad-X1", "1.0");
        Message list = StubServerRule.await(reply::get);
        // checkFirmwareUpdate answers on the handler; what 1 carries the GameSirersionsState list
        // in obj.
        assertEquals(1, list.what);
        GameSirersionsState.DataBean first = ((GameSirersionsState) list.obj).getData().get(0);
        // Versions order numerically part by part: 1.3.10 comes before 1.3.4, though as plain
        // strings "1.3.10" sorts lower.
        assertEquals("1.3.10", first.getVer());
        assertEquals(Md5Utils.fileMd5(newest.getPath()), first.getMd5file());

        // Cleared so the wait below ends on the download's message, not on the list message still
        // held.
        reply.set(null);
        api.setDownloadCallback(null);
        File saveDir = Files.createTempDirectory("fw").toFile();
        // The path comes from the list entry. A what of 2 follows once the newest zip's bytes are
        // saved under saveDir as fw.zip.
        api.downloadFile(handler, first.getPath(), saveDir.getPath(), "fw.zip", null);
        assertEquals(2, StubServerRule.await(reply::get).what);
        assertArrayEquals(new byte[]{3, 4, 5}, Files.readAllBytes(new File(saveDir, "fw.zip").toPath()));
    }
}
