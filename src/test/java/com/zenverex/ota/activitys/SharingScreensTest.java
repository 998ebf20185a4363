/*
 * Tests four config screens (cloud backups, my shares, removed configs and search) by driving them
 * through the Screens helpers against the stub server held by the rule. Each test makes its own
 * account with signUp, stores its login JSON with signIn and seeds server data with share or post.
 * It then opens a screen with start and polls with await until the list shows the expected number
 * of rows. The signed-in user is a static shared across tests, so it is cleared before each test.
 * Screens opened with start are closed after each test.
 */
package com.zenverex.ota.activitys;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenverex.ota.R;
import com.zenverex.ota.VXKeyboardSettingActivity;
import com.zenverex.ota.broadsetting.MyBroadFragment;
import com.zenverex.ota.entity.MyShareConfig;
import com.zenverex.ota.entity.User;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.stubs.pad.StandInPad;
import com.zenverex.ota.stubs.server.StubServerRule;
import com.zenverex.ota.util.SharedPreferencesUtil;
import com.zenverex.ota.util.UserUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static com.zenverex.ota.activitys.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens that keep VX configs on the stand-in server: cloud backups, my shares, removed configs, search. */
@RunWith(RobolectricTestRunner.class)
public class SharingScreensTest {
    /**
     * The rule's server field seeds and inspects server-side state: lastCode during sign-up, and
     * removeShare to mark a share as taken down.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void signedOut() {
        // UserUtils.currentUser is static, so without this reset the account from an earlier test
        // would still be signed in when the next one opens its screens.
        UserUtils.currentUser = null;
    }

    @After
    public void closeScreens() throws Exception {
        // Runs even when a test fails, so timers and screens left by start never leak into the
        // next test's looper.
        closeAll();
    }

    /**
     * Acts on whatever dialog was shown last, so it must follow the tap that opens that dialog. If
     * no dialog has been shown yet, there is nothing to find the button on.
     */
    private static void confirm(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /**
     * Builds one saved config in the shape stored under "Config_list": one entry mapping the game
     * name to its content.
     */
    private static Map<String, String> group(String name, String content) {
        Map<String, String> g = new HashMap<>();
        g.put(name, content);
        return g;
    }

    /**
     * Reads the user's "vx" shares straight from the server, page 1 with up to 50 per page, and
     * returns their ids in reply order. The tests use it to check server state and to choose a
     * share to remove.
     */
    private static String[] shareIds(User u) throws Exception {
        MyShareConfig mine = new Gson().fromJson(post(u, "model", "vtouch", "action", "vx_user_share_list", "type", "vx",
                "page", "1", "pagesize", "50"), MyShareConfig.class);
        String[] ids = new String[mine.getData().size()];
        for (int i = 0; i < ids.length; i++) ids[i] = mine.getData().get(i).getId();
        return ids;
    }

    @Test
    public void cloudBackups() throws Exception {
        signIn(signUp(stub, "kim", "kim@mail.example"));
        Map<String, Object> saved = new HashMap<>();
        saved.put("config_type_21", group("Halo", "0a 01"));
        saved.put("config_type_22", group("Fifa", "0a 02"));
        SharedPreferencesUtil.putMap("Config_list", saved);
        CloudBackupsActivity a = start(CloudBackupsActivity.class);
        PullToRefreshListView list = a.findViewById(R.id.lv_cloud_backups);

        // Backing up asks for confirmation first. The list should then hold the two local configs
        // stored above.
        tap(a, R.id.tv_backups);
        confirm(R.id.tv_confirm);
        await(() -> rows(list) == 2);

        // The local store is emptied and the flag reset so the assertions below can only pass if
        // recovery itself restored both configs and set the flag.
        SharedPreferencesUtil.putMap("Config_list", new HashMap<>());
        MyBroadFragment.needUpdate = false;
        tap(a, R.id.tv_recover);
        confirm(R.id.tv_confirm);
        HashMap<String, Map<String, String>> recovered = SharedPreferencesUtil.getMap("Config_list");
        assertEquals("0a 01", recovered.get("config_type_21").get("Halo"));
        assertEquals("0a 02", recovered.get("config_type_22").get("Fifa"));
        assertTrue(MyBroadFragment.needUpdate);

        // row(list, 0) lays the list out so the row exists before its delete icon is clicked. The
        // delete dialog has its own button id, tv_delete rather than tv_confirm.
        row(list, 0).findViewById(R.id.iv_delete).performClick();
        confirm(R.id.tv_delete);
        await(() -> rows(list) == 1);

        // With the session replaced, the server no longer accepts this user's signed requests. The
        // test expects a new backups screen to send the user to the personal center and drop the
        // signed-in user.
        UserUtils.getCurrentUser().setSession("ended");
        CloudBackupsActivity lost = start(CloudBackupsActivity.class);
        Intent next = awaitStarted(lost);
        assertEquals(PersonalCenterActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(UserUtils.hasUser());
    }

    @Test
    public void myShares() throws Exception {
        User u = signIn(signUp(stub, "lee", "lee@mail.example"));
        // Twelve shares with a page size of ten: the first load shows 10 rows, and a pull up
        // fetches the last 2.
        for (int i = 1; i <= 12; i++) share(u, "Game " + i, "vx");
        MyShareVxSettingActivity a = start(MyShareVxSettingActivity.class);
        PullToRefreshListView list = a.findViewById(R.id.lv_my_share);
        await(() -> rows(list) == 10);
        // While the server reports no removed configs, the banner pointing to them stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.rl_illegal_config_hint).getVisibility());
        pull(list, true);
        await(() -> rows(list) == 12);
        // a config shared from firmware 1.3.2 is already in the new format there
        StandInPad pad = StandInPad.install("Gamesir-VX", "AA:BB:CC:00:06:03");
        // The expected extra "{}" is exactly the json_config that share() uploaded, passed to the
        // editor unchanged.
        pad.setVersion("1.32");
        pad.connect();
        list.getRefreshableView().performItemClick(row(list, 0), 1, 1);
        assertEquals("{}", shadowOf(a).getNextStartedActivity().getStringExtra("keyboard_action"));
        pad.remove();

        // In edit mode, selecting one row puts the count "(1)" on the delete button, and tapping
        // that button deletes it. The screen and the server should both drop to 11.
        tap(a, R.id.tv_edit_my_share_config);
        row(list, 0).findViewById(R.id.cb_select_delect).performClick();
        assertEquals(a.getString(R.string.delete_count) + "(1)", text(a, R.id.tv_cancle_share_num));
        tap(a, R.id.tv_cancle_share_num);
        await(() -> rows(list) == 11);
        assertEquals(11, shareIds(u).length);

        // The earlier screen stays open here and is closed by closeAll along with this new one.
        // Only a freshly started screen is checked for the banner.
        stub.server.removeShare(shareIds(u)[0], "copyright");
        a = start(MyShareVxSettingActivity.class);
        View banner = a.findViewById(R.id.rl_illegal_config_hint);
        await(() -> banner.getVisibility() == View.VISIBLE);
        tap(a, R.id.tv_view_illegal_config);
        assertEquals(IllegalConfigActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removedConfigsAreListedWithReasonsThenRevokedAndDeleted() throws Exception {
        User u = signIn(signUp(stub, "max", "max@mail.example"));
        // Two shares of different types are both marked removed with the same reason, so the list
        // should show two rows with that reason text.
        share(u, "Halo", "vx");
        share(u, "Tetris", "keyboard");
        for (String id : shareIds(u)) stub.server.removeShare(id, "copyright");
        IllegalConfigActivity a = start(IllegalConfigActivity.class);
        PullToRefreshListView list = a.findViewById(R.id.lv_my_share);
        await(() -> rows(list) == 2);
        assertEquals(a.getString(R.string.illegal_reason) + "copyright",
                ((TextView) row(list, 0).findViewById(R.id.tv_illegal_reason)).getText().toString());

        tap(a, R.id.tv_edit_my_share_config);
        // Select-all followed by delete should empty the list, show the success toast and remove
        // the configs from the server's removed list.
        tap(a, R.id.cb_all_select);
        tap(a, R.id.tv_cancle_share_num);
        awaitToast(a.getString(R.string.delete_share_success));
        assertEquals(0, rows(list));
        assertFalse(post(u, "model", "vtouch", "action", "get_my_removed_list").contains("Halo"));
    }

    @Test
    public void searchFindsSharesByGameNameAndPages() throws Exception {
        User other = signIn(signUp(stub, "ned", "ned@mail.example"));
        for (int i = 1; i <= 12; i++) share(other, "Halo " + i, "vx");
        share(other, "Tetris", "vx");
        // The shares belong to another account and the user is signed out, so search is expected
        // to work without signing in.
        UserUtils.clearUser();
        SearchConfigActivity a = start(SearchConfigActivity.class);
        PullToRefreshListView list = a.findViewById(R.id.lv_friends_sharing);
        EditText search = a.findViewById(R.id.et_search_config);
        // A lowercase query is expected to match all twelve "Halo N" names but not "Tetris",
        // giving 10 rows on the first page and 12 after the pull.
        search.setText("halo");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> rows(list) == 10);
        pull(list, true);
        await(() -> rows(list) == 12);

        // a VX pad with firmware 1.30 is connected: its editor is the older VX one
        StandInPad pad = StandInPad.install("Gamesir-VX", "AA:BB:CC:00:00:21");
        // Here the pad is connected through OTAUtils directly rather than through the key-mapping
        // tab. await polls until getVersion returns non-null, meaning the firmware version has
        // been read.
        OTAUtils.getInstance().onCreate(a.getApplication());
        OTAUtils.getInstance().connectToDevice(a.getApplication(), pad.device());
        await(() -> OTAUtils.getInstance().getVersion());
        list.getRefreshableView().performItemClick(row(list, 0), 1, 1);
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(VXKeyboardSettingActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(6, editor.getIntExtra("config_model", 0));
        // The first row is the last share made, so results are expected newest first.
        assertEquals("Halo 12", editor.getStringExtra("game_name"));
    }
}
