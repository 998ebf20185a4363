package com.zenverex.ota;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenverex.ota.Views.CustomSpinner;
import com.zenverex.ota.activitys.LoginActivity;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.stubs.pad.StandInPad;
import com.zenverex.ota.stubs.server.StubServerRule;
import com.zenverex.ota.util.SharedPreferencesUtil;
import com.zenverex.ota.util.UserUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The key-map editor for the keyboard/mouse adapter (older firmware), on a stand-in adapter. */
@RunWith(RobolectricTestRunner.class)
public class VXKeyboardSettingActivityTest {
    /**
     * Passed as mainframeMode and reused as the host key under Config_list and as the mode that
     * pad.keyMap reads back, so all three lookups must use the same value.
     */
    private static final int XBOX = 1;
    /**
     * Two entries give the bytes the apply test expects: 1a, b0, 00 from the first and 14, b1, b6
     * from the second, the second carrying both gamepad buttons.
     */
    private static final String CONFIG = "{\"mouse\":\"12\",\"mirror\":\"10\",\"mirrorType\":\"1\",\"r3dDeadzone\":\"18\","
            + "\"smooth\":\"3\",\"smoothAim\":\"5\",\"content\":["
            + "{\"btn\":\"1a\",\"gamepadbtn1\":\"b0\",\"gamepadbtn2\":\"00\",\"describe\":\"jump\"},"
            + "{\"btn\":\"14\",\"gamepadbtn1\":\"b1\",\"gamepadbtn2\":\"b6\",\"describe\":\"\"}]}";

    /**
     * Gives each test its own stub server, which the share test needs for the login check, the
     * upload and the later share-list query.
     */
    @Rule public StubServerRule stub = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInPad pad;

    /** Connected and ready, as the device tab leaves it. */
    @Before
    public void connectPad() {
        // The signed-in user lives in static state and can outlast a test, so it is cleared here;
        // the share test depends on starting signed out.
        UserUtils.clearUser();
        pad = StandInPad.install("Gamesir-VX", "AA:BB:CC:00:06:02");
        // The pad is connected before any activity is built, so the editor's own queries at
        // start-up reach it, which the device-row test relies on.
        pad.connect();
    }

    /** Opened as "my configs" opens a saved config (config_model 2) or the shared list one (6). */
    private VXKeyboardSettingActivity open(int configModel) {
        Intent intent = new Intent(app, VXKeyboardSettingActivity.class);
        intent.putExtra("openSTSensity", 0);
        intent.putExtra("mainframeMode", XBOX);
        intent.putExtra("game_name", "Game A");
        intent.putExtra("slot", 0);
        // The only extra that differs between tests; keyboard_action always carries CONFIG and
        // game_name "Game A" names the saved entry.
        intent.putExtra("config_model", configModel);
        intent.putExtra("keyboard_action", CONFIG);
        intent.putExtra("mouseSensity", 0);
        intent.putExtra("deviceModel", 0);
        // setup() runs create, start and resume, so views exist and click handlers are set before
        // a test touches them.
        return Robolectric.buildActivity(VXKeyboardSettingActivity.class, intent).setup().get();
    }

    /** The saved configs of this host ("Config_list"): name → JSON. */
    private static Map<?, ?> savedConfigs() {
        // getMap returns null while nothing has been saved, which the read-only test asserts
        // before its first save-as.
        HashMap<String, Object> all = SharedPreferencesUtil.getMap("Config_list");
        // Keys are strings, so the host is looked up as "" + XBOX, that is "1"; the inner map goes
        // from config name to its JSON.
        return all == null ? null : (Map<?, ?>) all.get("" + XBOX);
    }

    @Test
    public void applyWritesConfigToAdapterAndQueriesItAgain() {
        VXKeyboardSettingActivity activity = open(2);
        activity.findViewById(R.id.tv_keyboard_setting).performClick();
        // keyboard key, gamepad button 1, gamepad button 2 per entry, filled up to whole chunks
        byte[] written = {0x1a, (byte) 0xb0, 0, 0x14, (byte) 0xb1, (byte) 0xb6, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The entries appear in the order of CONFIG's content array, three bytes each, followed by
        // nine zero bytes, 15 bytes in all.
        assertTrue(StandInPad.await(() -> Arrays.equals(written, pad.keyMap(XBOX)), 8000));
        // The re-query's answer ends in the result message; its entries are hidden (empty)
        // literals in OTAUtils, so the comparison with what was written reports failure.
        assertTrue(StandInPad.await(() -> ShadowToast.getTextOfLatestToast() != null, 8000));
        // Matches the message text in full, not just that some toast appeared.
        assertEquals(activity.getString(R.string.keyboard_setting_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceRowListsTheAdapterKeysBeforeAnyApply() {
        VXKeyboardSettingActivity activity = open(0);
        ListView list = activity.findViewById(R.id.lv_keyboard);
        // The adapter count includes header and footer views, so they are subtracted out before
        // looking for key rows.
        int headerAndFooter = list.getHeaderViewsCount() + list.getFooterViewsCount();
        // Rows beyond headers and footers can only come from the pad's answer, since no apply is
        // clicked in this test.
        assertTrue(StandInPad.await(() -> list.getAdapter().getCount() > headerAndFooter, 8000));
    }

    @Test
    public void aKeyAddedToAnEmptyModeFourListIsShown() {
        VXKeyboardSettingActivity activity = open(VXKeyboardSettingActivity.CONFIG_MODE_FOUR);
        ListView list = activity.findViewById(R.id.lv_keyboard);
        // Counted before adding, so the check below holds whatever header or footer rows the list
        // has.
        int rows = list.getAdapter().getCount();
        activity.findViewById(R.id.rl_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pressed only after the add dialog is open, so the key lands in that dialog's key field.
        pad.pressButton(0x01);
        TextView key = dialog.findViewById(R.id.tv_set_btn);
        assertTrue(StandInPad.await(() -> key.getText().length() > 0, 3000));
        ((CustomSpinner) ((ViewGroup) dialog.findViewById(R.id.rl_gamepad_1)).getChildAt(0)).setSelection(0);
        // Confirmed once the key and the first gamepad button are both set, so the row added has
        // both.
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertEquals(rows + 1, list.getAdapter().getCount());
    }

    @Test
    public void saveAndDeleteChangeSavedList() {
        VXKeyboardSettingActivity activity = open(2);
        // Saves under the game_name extra, which is why the entry is looked up as "Game A".
        activity.findViewById(R.id.tv_save).performClick();
        // Checks the second entry's serialized key and first gamepad button, so the stored JSON
        // keeps CONFIG's content.
        assertTrue(((String) savedConfigs().get("Game A")).contains("\"btn\":\"14\",\"gamepadbtn1\":\"b1\""));

        activity.findViewById(R.id.iv_del).performClick();
        // Delete asks for confirmation first; the entry is only removed after tv_delete in that
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        assertFalse(savedConfigs().containsKey("Game A"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readOnlyConfigOffersSaveAsWithRequiredName() {
        VXKeyboardSettingActivity activity = open(6);
        ListView list = activity.findViewById(R.id.lv_keyboard);
        assertEquals(0, list.getFooterViewsCount());  // no add row
        // Position 1 is the first key row; its hidden goto icon means rows here cannot be opened
        // for editing.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_goto).getVisibility());

        TextView saveAs = activity.findViewById(R.id.tv_save);
        assertEquals(activity.getString(R.string.Save_as), saveAs.getText().toString());
        saveAs.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.et_config_name);
        // An empty name is refused with a toast and nothing is written, so savedConfigs() is still
        // null afterwards.
        name.setText("");
        dialog.findViewById(R.id.tv_save).performClick();
        assertEquals(activity.getString(R.string.Config_name_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        assertNull(savedConfigs());
        name.setText("My copy");
        dialog.findViewById(R.id.tv_save).performClick();
        assertTrue(savedConfigs().containsKey("My copy"));
    }

    @Test
    public void shareNeedsLoginAndLandsOnServer() throws Exception {
        VXKeyboardSettingActivity activity = open(2);
        activity.findViewById(R.id.iv_share).performClick();
        // With no user, share opens the login screen instead of the share dialog.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        StubServerRule.signIn();   // as LoginActivity leaves it after a platform sign-in

        activity.findViewById(R.id.iv_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_share_describe)).setText("two keys");
        dialog.findViewById(R.id.tv_share).performClick();
        // the upload starts a second after the dialog closes
        String success = activity.getString(R.string.share_config_success);
        assertTrue(StandInPad.await(() -> success.equals(ShadowToast.getTextOfLatestToast()), 8000));

        // Form fields of the share-list request; Reply.await() blocks until the stub server
        // answers and returns the body.
        Map<String, String> query = new HashMap<>();
        query.put("model", "vtouch");
        query.put("action", "vx_user_share_list");
        StubServerRule.Reply shares = new StubServerRule.Reply();
        HttpApi.postForm(query, shares);
        String list = shares.await();
        // Both the game name from the intent and the description typed into the dialog must reach
        // the server's list.
        assertTrue(list.contains("\"game_name\":\"Game A\""));
        assertTrue(list.contains("\"description\":\"two keys\""));
    }
}
