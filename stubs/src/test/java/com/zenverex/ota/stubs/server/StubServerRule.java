/*
 * Test helper for the stand-in API server: a JUnit rule that starts StubServer for each test on
 * the port the proxy setting names (system property stub.server.port) with fresh temporary apk and
 * firmware folders, hands HttpApi the application context as StartActivity does, and stops it
 * afterwards. await(...) waits for the app's asynchronous answers by idling the main looper.
 */
package com.zenverex.ota.stubs.server;

import android.os.Looper;

import com.google.gson.Gson;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.callback.ResultCallback;
import com.zenverex.ota.entity.User;
import com.zenverex.ota.util.UserUtils;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Response;

import static org.robolectric.Shadows.shadowOf;

public class StubServerRule extends ExternalResource {
    public StubServer server;
    public File apkDir;
    public File firmwareDir;
    private File base;

    @Override
    protected void before() throws Throwable {
        base = Files.createTempDirectory("stub-server").toFile();
        apkDir = new File(base, "apk");
        firmwareDir = new File(base, "firmware");
        apkDir.mkdirs();
        firmwareDir.mkdirs();
        server = StubServer.start(Integer.getInteger("stub.server.port", 18080), apkDir, firmwareDir);
        HttpApi.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        server.stop();
        delete(base);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) delete(c);
        }
        f.delete();
    }

    /**
     * Idles the main looper until condition gives a non-null value other than false, and returns it;
     * fails after 10 seconds.
     */
    public static <T> T await(Callable<T> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting on the app");
            Thread.sleep(10);
        }
    }

    /** Signed in as LoginActivity leaves it after a platform sign-in. */
    public static User signIn() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("platform", "weixin");
        form.put("unionid", "u-5");
        form.put("openid", "o-5");
        form.put("extinfo", "[]");
        Reply reply = new Reply();
        HttpApi.getInstance().thirdPlatformLogin(form, reply);
        UserUtils.currentUser = new Gson().fromJson(reply.await(), User.class);
        return UserUtils.currentUser;
    }

    /** An OkHttp callback (also HttpApi's ResultCallback) that keeps the reply body or the error. */
    public static class Reply implements ResultCallback {
        public volatile String body;
        public volatile String error;

        @Override
        public void onFailure(Call call, IOException e) {
            error = String.valueOf(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            body = response.body().string();
        }

        @Override
        public void onResult(String data) {
            error = data;
        }

        /** Waits for the reply and returns its body; fails on a transport error. */
        public String await() throws Exception {
            StubServerRule.await(() -> body != null || error != null);
            if (body == null) throw new AssertionError("no reply: " + error);
            return body;
        }
    }
}
