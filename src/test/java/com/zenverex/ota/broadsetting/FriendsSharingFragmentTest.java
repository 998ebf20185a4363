/*
 * Tests the friends'-shares page, page 2 of the key-mapping tab, on a tall screen so the first
 * page fits. Before each test the user is signed out and a VX adapter is installed. Shares are
 * uploaded directly with hand-signed forms, and a simulated finger drag pulls the next page. The
 * tests check paging and opening the editor from a row, plus the search and my-shares buttons,
 * which go to login while signed out.
 */
package com.zenverex.ota.broadsetting;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.R;
import com.zenverex.ota.VXKeyboardSettingActivity;
import com.zenverex.ota.activitys.LoginActivity;
import com.zenverex.ota.activitys.MyShareVxSettingActivity;
import com.zenverex.ota.activitys.SearchConfigActivity;
import com.zenverex.ota.entity.User;
import com.zenverex.ota.stubs.pad.StandInPad;
import com.zenverex.ota.stubs.server.StubServerRule;
import com.zenverex.ota.util.Md5Utils;
import com.zenverex.ota.util.UserUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Friends' shares", the third page of the key-mapping tab (keyboard/mouse adapters only). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")   // a screen that shows the end of the first page
public class FriendsSharingFragmentTest {
    @Rule public StubServerRule stub = new StubServerRule();

    @Before
    public void adapter() {
        UserUtils.clearUser();
        StandInPad.install("Gamesir-VX", "AA:BB:CC:05:03:01");
    }

    /** Someone shares a config, as "my configs" uploads it. */
    private static void share(User user, String gameName) throws Exception {
        // Unlike Screens.post, this form has no clientparams.
        Map<String, String> form = new HashMap<>();
        form.put("model", "vtouch");
        form.put("action", "user_vx_upload");
        form.put("uid", user.getUid());
        form.put("device", "PS4");
        form.put("type", "vx");
        form.put("version", "1.30");
        form.put("game_name", gameName);
        form.put("json_config", "{\"mouse\":\"1\"}");
        form.put("description", "keys");
        // The sign is computed from the form as it stands, so it must be added after every other
        // field.
        form.put("sign", Md5Utils.sign(form, user.getSession()));
        StubServerRule.Reply reply = new StubServerRule.Reply();
        HttpApi.postForm(form, reply);
        reply.await();
    }

    /** A finger drags the list up from its bottom. */
    private static void pullUp(PullToRefreshListView list) {
        // Three events with the same down time, 50 ms apart: press at y 600, move to y 100,
        // release. This is an upward drag.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 100, 0));
    }

    @Test
    public void listPagesFromServerAndRowOpensEditor() throws Exception {
        // The friend's shares are uploaded while signed in, then the user is cleared so the page
        // is browsed signed out.
        User friend = StubServerRule.signIn();
        for (int i = 1; i <= 12; i++) {
            share(friend, "Game " + i);
        }
        UserUtils.clearUser();
        FriendsSharingFragment page = KeyMappingTab.page(KeyMappingTab.connect(), 2);
        PullToRefreshListView pull = page.getView().findViewById(R.id.lv_friends_sharing);
        ListView list = pull.getRefreshableView();
        // one header row above the configs
        assertTrue(StandInPad.await(() -> list.getCount() == 1 + 10, 8000));
        // scrolled to the end, the next page is pulled up
        list.setSelection(list.getCount() - 1);
        // Idling lets the selection scroll finish before the drag, so the list is at its end when
        // it is pulled.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        pullUp(pull);
        assertTrue(StandInPad.await(() -> list.getCount() == 1 + 12, 8000));

        // Position 1 is the first config after the header row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent editor = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(VXKeyboardSettingActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("Game 12", editor.getStringExtra("game_name"));   // newest first
        assertEquals(6, editor.getIntExtra("config_model", 0));
    }

    @Test
    public void searchAndMySharesOpenTheirScreens() throws Exception {
        FriendsSharingFragment page = KeyMappingTab.page(KeyMappingTab.connect(), 2);
        // Search opens even when signed out.
        page.getView().findViewById(R.id.rl_search_config).performClick();
        assertEquals(SearchConfigActivity.class.getName(), shadowOf(page.getActivity()).getNextStartedActivity().getComponent().getClassName());
        // While signed out, my shares goes to login. After StubServerRule.signIn, the same tap
        // opens the my-shares screen.
        page.getView().findViewById(R.id.tv_my_share).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(page.getActivity()).getNextStartedActivity().getComponent().getClassName());
        StubServerRule.signIn();
        page.getView().findViewById(R.id.tv_my_share).performClick();
        assertEquals(MyShareVxSettingActivity.class.getName(), shadowOf(page.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }
}
