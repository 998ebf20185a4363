/*
 * Drives the first page of the key-mapping tab through its add button, row menu and cloud-backup
 * row. A keyboard/mouse adapter is installed as the pad before each test. Each test opens the page
 * through KeyMappingTab, which launches StartActivity, taps connect and selects page 0. It then
 * works the page's list, dialogs and popups and checks what lands in SharedPreferencesUtil, in the
 * started intents or on the server. Saved configs are written as a map under "Config_list" before
 * the page opens, so the list is built with them.
 */
package com.zenverex.ota.broadsetting;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zenverex.ota.R;
import com.zenverex.ota.VXNewKeyboardSettingActivity;
import com.zenverex.ota.activitys.CloudBackupsActivity;
import com.zenverex.ota.activitys.LoginActivity;
import com.zenverex.ota.entity.KeyBoardMap;
import com.zenverex.ota.stubs.pad.StandInPad;
import com.zenverex.ota.stubs.server.StubServerRule;
import com.zenverex.ota.util.SharedPreferencesUtil;
import com.zenverex.ota.util.UserUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "My configs", the first page of the key-mapping tab, with a keyboard/mouse adapter. */
@RunWith(RobolectricTestRunner.class)
public class MyBroadFragmentTest {
    @Rule public StubServerRule stub = new StubServerRule();
    private StandInPad pad;

    @Before
    public void adapter() {
        // Clearing the user first makes the share and cloud-backup taps start LoginActivity until
        // StubServerRule.signIn is called.
        UserUtils.clearUser();
        // The adapter is installed before any activity is built, so the connect tap in openPage
        // finds it; the kept handle lets a test set the version it reports.
        pad = StandInPad.install("Gamesir-VX", "AA:BB:CC:05:02:01");
    }

    private MyBroadFragment openPage() {
        // The page is returned only once it has a view, so tests can look up its widgets straight
        // away.
        return KeyMappingTab.page(KeyMappingTab.connect(), 0);
    }

    /** Older firmware keeps the PS4 configs of the editor's "save" under "2" in "Config_list". */
    private static void savedConfig(String name) {
        Map<String, Object> ps4 = new HashMap<>();
        ps4.put(name, "{\"mouse\":\"1\"}");
        Map<String, Object> all = new HashMap<>();
        all.put("2", ps4);
        SharedPreferencesUtil.putMap("Config_list", all);
    }

    private static Map<?, ?> savedPs4Configs() {
        // Reads back the map under key "2" after an edit, to check what the rename and delete
        // steps stored.
        return (Map<?, ?>) SharedPreferencesUtil.getMap("Config_list").get("2");
    }

    /** Opens the row's menu and returns it. */
    private static View menu(MyBroadFragment page, int position) {
        ListView list = page.getView().findViewById(R.id.id_lv_mybroad);
        // Builds the row view from the adapter and clicks its more icon; the popup is read from
        // the application's shadow, not from ShadowDialog.
        list.getAdapter().getView(position, null, list).findViewById(R.id.iv_more).performClick();
        PopupWindow popup = shadowOf(page.getActivity().getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    @Test
    public void addRefusesEmptyNameThenSavesAndOpensEditor() {
        // With no saved configs and version 1.35, the list shows 20 rows.
        pad.setVersion("1.35");
        MyBroadFragment page = openPage();
        ListView list = page.getView().findViewById(R.id.id_lv_mybroad);
        assertEquals(20, list.getCount());   // five hotkey slots for each of four consoles

        // Confirming with the name still empty must show the toast and keep the same dialog open,
        // so it can be filled in and confirmed again below.
        page.getView().findViewById(R.id.rl_add_vx_config).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertEquals(page.getString(R.string.Game_name_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.et_setting_name)).setText("Racing");
        dialog.findViewById(R.id.tv_confirm).performClick();
        android.content.Intent editor = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(VXNewKeyboardSettingActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("Racing", editor.getStringExtra("game_name"));
        // The editor gets model 2, and its keyboard_action extra must equal the entry stored under
        // "Racing" in the "config_type_22" map, so the editor opens on what was saved.
        assertEquals(2, editor.getIntExtra("config_model", 0));
        assertEquals(editor.getStringExtra("keyboard_action"),
                ((Map<?, ?>) SharedPreferencesUtil.getMap("Config_list").get("config_type_22")).get("Racing"));
    }

    @Test
    public void renameAndDeleteSavedConfig() {
        savedConfig("Game A");
        MyBroadFragment page = openPage();
        ListView list = page.getView().findViewById(R.id.id_lv_mybroad);
        assertEquals(5, list.getCount());   // one default per console and the saved one
        // Position 4 is the saved row, after the four defaults at positions 0 to 3.
        assertEquals("Game A", ((KeyBoardMap.DataBean) list.getItemAtPosition(4)).getGame_name());

        menu(page, 4).findViewById(R.id.tv_reset_name).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_config_name)).setText("Game B");
        rename.findViewById(R.id.tv_confirm).performClick();
        // The stored map, not the list, is checked: the new key must be present and the old one
        // gone.
        assertTrue(savedPs4Configs().containsKey("Game B"));
        assertFalse(savedPs4Configs().containsKey("Game A"));

        // Deleting asks for confirmation first; the stored map empties at once, while the list
        // count is awaited because the row drops out later, from 5 rows to 4.
        menu(page, 4).findViewById(R.id.tv_delete_config).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        assertTrue(savedPs4Configs().isEmpty());
        assertTrue(StandInPad.await(() -> list.getCount() == 4, 5000));
    }

    @Test
    public void shareNeedsLoginAndLandsOnServer() throws Exception {
        savedConfig("Game A");
        MyBroadFragment page = openPage();
        // Signed out, the share item starts LoginActivity instead of opening a dialog.
        menu(page, 4).findViewById(R.id.tv_share).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(page.getActivity()).getNextStartedActivity().getComponent().getClassName());

        // After signIn the same menu item opens the share dialog; the description typed there is
        // what the server listing must carry.
        StubServerRule.signIn();
        menu(page, 4).findViewById(R.id.tv_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        ((EditText) share.findViewById(R.id.et_share_describe)).setText("two keys");
        share.findViewById(R.id.tv_share).performClick();
        String success = page.getString(R.string.share_config_success);
        // The success toast is awaited for up to 8000 ms because the post completes after the tap
        // returns.
        assertTrue(StandInPad.await(() -> success.equals(ShadowToast.getTextOfLatestToast()), 8000));
        // The listing is fetched on its own through KeyMappingTab.sharedList and matched as raw
        // JSON text, for both the name and the description.
        String shared = KeyMappingTab.sharedList();
        assertTrue(shared.contains("\"game_name\":\"Game A\""));
        assertTrue(shared.contains("\"description\":\"two keys\""));
    }

    @Test
    public void cloudBackupsNeedLogin() throws Exception {
        pad.setVersion("1.35");
        MyBroadFragment page = openPage();
        View backups = page.getView().findViewById(R.id.rl_cloud_backups);
        // The same login rule as share: the first tap starts LoginActivity, and the second, after
        // signIn, starts CloudBackupsActivity from the same view.
        backups.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(page.getActivity()).getNextStartedActivity().getComponent().getClassName());
        StubServerRule.signIn();
        backups.performClick();
        assertEquals(CloudBackupsActivity.class.getName(), shadowOf(page.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }
}
