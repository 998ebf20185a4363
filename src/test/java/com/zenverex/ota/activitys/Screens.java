package com.zenverex.ota.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.entity.User;
import com.zenverex.ota.stubs.server.StubServerRule;
import com.zenverex.ota.stubs.server.StubServerRule.Reply;
import com.zenverex.ota.util.Md5Utils;
import com.zenverex.ota.util.SharedPreferencesUtil;
import com.zenverex.ota.util.UserUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Drives the screens as a user would (type, tap, pull), and signs accounts up on the stand-in server. */
final class Screens {
    private Screens() {
    }

    private static final List<ActivityController<? extends Activity>> OPEN = new ArrayList<>();

    static <T extends Activity> T start(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        OPEN.add(controller);
        return controller.get();
    }

    /**
     * Closes the screens a test opened and stops their send-code countdowns (java.util.Timer), so
     * nothing of theirs reaches the main looper of the next test.
     */
    static void closeAll() throws Exception {
        for (ActivityController<? extends Activity> controller : OPEN) {
            Activity a = controller.get();
            for (Field f : a.getClass().getDeclaredFields()) {
                if (f.getType() == Timer.class) {
                    f.setAccessible(true);
                    Timer timer = (Timer) f.get(a);
                    if (timer != null) timer.cancel();
                }
            }
            if (!a.isDestroyed()) controller.pause().stop().destroy();
        }
        OPEN.clear();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Lets the app run (its delayed posts included) until condition gives a value other than null/false. */
    static <T> T await(Callable<T> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting on the app");
            Thread.sleep(10);
        }
    }

    static void awaitToast(String expected) throws Exception {
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The screen the activity opens next (waits for it). */
    static Intent awaitStarted(Activity a) throws Exception {
        return await(() -> shadowOf(a).getNextStartedActivity());
    }

    /** The list's row for item (header row excluded), laid out as on screen. */
    static View row(PullToRefreshListView list, int item) {
        ListView lv = list.getRefreshableView();
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 4000);
        return lv.getChildAt(item + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
    }

    static int rows(PullToRefreshListView list) {
        return list.getRefreshableView().getAdapter().getCount() - list.getRefreshableView().getHeaderViewsCount();
    }

    /** A finger drag on the list: up (next page, the list scrolled to its end) or down (reload). */
    static void pull(PullToRefreshListView list, boolean up) {
        ListView lv = list.getRefreshableView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        while (up && lv.canScrollVertically(1)) lv.scrollListBy(200);
        float from = up ? 700 : 100, to = up ? 100 : 700;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, 240, action == MotionEvent.ACTION_DOWN ? from : to, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** An account made on the server with a mailed code (password "secret1"); its login JSON. */
    static String signUp(StubServerRule stub, String name, String email) throws Exception {
        Reply mail = new Reply();
        HttpApi.getInstance().sendEmailSecurity(map("email", email, "type", "2"), mail);
        mail.await();
        Reply r = new Reply();
        HttpApi.getInstance().register(map("username", name, "password", Md5Utils.stringMd5("secret1"), "mobile", email,
                "smscode", stub.server.lastCode(email), "sms", "0", "zone", "86"), r);
        return r.await();
    }

    /** Keeps a login JSON as the login screen does: the app is signed in with it. */
    static User signIn(String loginJson) {
        SharedPreferencesUtil.put("UserInfor", loginJson);
        UserUtils.currentUser = new Gson().fromJson(loginJson, User.class);
        return UserUtils.currentUser;
    }

    /** A signed request as the screens send it; returns the reply body. */
    static String post(User u, String... kv) throws Exception {
        Map<String, String> form = map(kv);
        form.put("uid", u.getUid());
        form.put("clientparams", HttpApi.getInstance().buildClientParams());
        form.put("sign", Md5Utils.sign(form, u.getSession()));
        Reply r = new Reply();
        HttpApi.postForm(form, r);
        return r.await();
    }

    /** Shares a config as the share dialog does. */
    static void share(User u, String game, String type) throws Exception {
        post(u, "model", "vtouch", "action", "user_vx_upload", "device", "PS4", "json_config", "{}", "description",
                "mine", "version", "1.3.2", "type", type, "game_name", game);
    }
}
