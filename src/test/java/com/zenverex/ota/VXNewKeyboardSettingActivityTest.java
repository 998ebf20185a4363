package com.zenverex.ota;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zenverex.ota.Views.CustomProgressView1;
import com.zenverex.ota.Views.LazyFragmentPagerAdapter;
import com.zenverex.ota.Views.LazyViewPager;
import com.zenverex.ota.broadsetting.KeyboardSettingFragment2;
import com.zenverex.ota.entity.ConfigBean;
import com.zenverex.ota.entity.ContentBean;
import com.zenverex.ota.entity.VXNewkeyboardConfigContent;
import com.zenverex.ota.sdk.KeyMapConfig;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.stubs.pad.StandInPad;
import com.zenverex.ota.util.JsonUtil;
import com.zenverex.ota.util.KeyboardConfigUtils;
import com.zenverex.ota.util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The newer adapter editor, opened as its callers open it, against the stand-in adapter. */
@RunWith(RobolectricTestRunner.class)
public class VXNewKeyboardSettingActivityTest {
    /**
     * Used both to connect and in the preference key "vx_machine_config_1_" + ADDRESS that the
     * apply test reads back, so the two must match.
     */
    private static final String ADDRESS = "AA:BB:CC:00:00:07";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInPad pad;

    @Before
    public void connectAdapter() {
        pad = StandInPad.install(KeyMapConfig.DEVICE_VX, ADDRESS);
        // OTAUtils is set up with the application first and then connected; waiting for isBleReady
        // keeps every test from starting before the link is up.
        OTAUtils.getInstance().onCreate(app);
        OTAUtils.getInstance().connectToDevice(app, pad.device());
        assertTrue(StandInPad.await(() -> OTAUtils.getInstance().isBleReady(), 5000));
    }

    /** A config of the "Xbox One" console with the default keys, its switch key set to mouse left. */
    private static String configJson() {
        VXNewkeyboardConfigContent content = new VXNewkeyboardConfigContent();
        ConfigBean bean = new ConfigBean();
        // Fills the bean with the default keys for console 1, the same value sent as mainframeMode
        // and read back by vxConfig(1, ...).
        KeyboardConfigUtils.initConfig(1, bean, null, 0);
        // Hex "1e" is 30, the progress the official test expects on the mouse sensitivity bar.
        bean.setMouse_sensitivity("1e");
        // Index 0 of the shortcut keys becomes "f0"; the apply test finds it as the first byte
        // held by the adapter, 0xf0.
        bean.getConfig_shutcut_key().set(0, "f0");
        content.setConfig1(bean);
        // Slot 2 is where the apply test reads the config back with vxConfig(1, 2, 0).
        content.setSlot(2);
        return JsonUtil.toJson(content);
    }

    /** As DefaultSettingFragment opens an official config. */
    private VXNewKeyboardSettingActivity openOfficial() {
        Intent intent = new Intent(app, VXNewKeyboardSettingActivity.class);
        intent.putExtra("openSTSensity", 10);
        intent.putExtra("openSTModel", 1);
        intent.putExtra("package", "com.example.game");
        intent.putExtra("id", "7");
        // Shown as the setting name, which the first test asserts.
        intent.putExtra("game_name", "Racing");
        intent.putExtra("mainframeName", "Xbox One");
        intent.putExtra("mainframeMode", 1);
        intent.putExtra("keyboard_action", configJson());
        intent.putExtra("mouseSensity", 10);
        // config_model 1 opens the official path and 2 the user's own config in openMine.
        intent.putExtra("config_model", 1);
        intent.putExtra("deviceModel", 0);
        return open(intent);
    }

    /** As MyBroadFragment opens one of the user's own configs. */
    private VXNewKeyboardSettingActivity openMine() {
        Intent intent = new Intent(app, VXNewKeyboardSettingActivity.class);
        intent.putExtra("openSTSensity", 0);
        intent.putExtra("mainframeMode", 1);
        intent.putExtra("game_name", "Shooter");
        intent.putExtra("slot", 0);
        intent.putExtra("config_model", 2);
        intent.putExtra("keyboard_action", configJson());
        intent.putExtra("mouseSensity", 0);
        intent.putExtra("deviceModel", 0);
        return open(intent);
    }

    private VXNewKeyboardSettingActivity open(Intent intent) {
        VXNewKeyboardSettingActivity activity = Robolectric.buildActivity(VXNewKeyboardSettingActivity.class, intent).setup().get();
        // setup() returns before posted tasks such as pager pages and list fills have run; idling
        // the looper runs them so row counts are final.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView list(View page) {
        return (ListView) page.findViewById(R.id.lv_keyboard_setting);
    }

    private static int rows(View page) {
        // ListView wraps its adapter in a HeaderViewListAdapter once it has header or footer
        // views; unwrapping counts only data rows.
        return ((HeaderViewListAdapter) list(page).getAdapter()).getWrappedAdapter().getCount();
    }

    private static ConfigBean main() {
        // The static content is what the editor changes in place, so this reads the main config as
        // the last edit left it.
        return VXNewKeyboardSettingActivity.getConfigContent().getConfig1();
    }

    @Test
    public void officialConfigShowsNameMouseAndKeyRows() {
        VXNewKeyboardSettingActivity activity = openOfficial();
        assertEquals("Racing", ((TextView) activity.findViewById(R.id.tv_setting_name)).getText().toString());
        assertEquals(30, ((CustomProgressView1) activity.findViewById(R.id.et_mouse_sensitivity)).getProgress());
        // One row per single key and one per composite key, with nothing else in the wrapped
        // adapter.
        assertEquals(main().getSingle_key().size() + main().getComposite_key().size(), rows(activity.findViewById(R.id.vp_vx_config)));
    }

    @Test
    public void theMainPageShowsTheMouseTheAdapterReports() {
        // Set before opening, so the adapter's first report already holds the name and rate.
        pad.setMouse("G7Mouse", 500);
        VXNewKeyboardSettingActivity activity = openMine();
        TextView name = activity.findViewById(R.id.tv_mouse_name);
        assertTrue(StandInPad.await(() -> name.getText().toString().equals("G7Mouse"), 5000));
        // The rate of 500 is shown with an "Hz" suffix appended.
        assertEquals("500Hz", ((TextView) activity.findViewById(R.id.tv_mouse_reportRate)).getText().toString());
    }

    @Test
    public void keyPressedOnTheAdapterMapsTheChosenRowAndUsedKeysAreRefused() {
        VXNewKeyboardSettingActivity activity = openMine();
        ListView list = list(activity.findViewById(R.id.vp_vx_config));
        ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list)
                .findViewById(R.id.rl_content).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // 0x01 is already bound to another row, so the dialog refuses it with the occupied hint
        // and keeps waiting for a key.
        pad.pressButton(0x01);
        assertTrue(StandInPad.await(() -> activity.getString(R.string.occupied_hint).equals(ShadowToast.getTextOfLatestToast()), 3000));
        pad.pressButton(0x02);
        // The icon the dialog should show for "f1", taken from the same map the editor uses.
        int mouseRight = KeyMapConfig.getKeyIconMap(23).get("f1");
        ImageView pressed = dialog.findViewById(R.id.iv_single_key);
        assertTrue(StandInPad.await(() -> shadowOf(pressed.getDrawable()).getCreatedFromResId() == mouseRight, 3000));
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertEquals("f1", main().getSingle_key().get(0).getB1());
        // getItem counts header views, so the first data row sits at getHeaderViewsCount(); its
        // "b1" holds the icon resource id as a string, not the key code.
        assertEquals(String.valueOf(mouseRight), ((HashMap<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount())).get("b1"));
    }

    @Test
    public void subConfigTurnsOnInheritsTheMainKeysAndTurnsOff() {
        VXNewKeyboardSettingActivity activity = openMine();
        LazyViewPager pager = activity.findViewById(R.id.vp_vx_config);
        pager.setCurrentItem(1);
        // The lazy pager builds the page only when it becomes current, so the looper is idled
        // before asking for the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        KeyboardSettingFragment2 page = (KeyboardSettingFragment2) ((LazyFragmentPagerAdapter) pager.getAdapter()).getCurrentFragment();
        CheckBox enabled = page.getView().findViewById(R.id.cb_isEnabled);
        enabled.performClick();
        // Enabling the second page creates config2 with enabled set to 1.
        assertEquals(1, VXNewKeyboardSettingActivity.getConfigContent().getConfig2().getEnabled());

        ((CheckBox) page.getView().findViewById(R.id.cb_extend_main_setting_keyboard)).setChecked(true);
        // With inheritance on, config2's single keys match the main config's, key for key and in
        // order.
        assertEquals(keys(main()), keys(VXNewKeyboardSettingActivity.getConfigContent().getConfig2()));
        // The main curve is changed before the mouse box is checked, so the match below shows the
        // copy is taken when the box is checked.
        main().getMouse_curve().set(0, 7);
        ((CheckBox) page.getView().findViewById(R.id.cb_extend_main_setting_mouse)).setChecked(true);
        assertEquals(main().getMouse_curve(), VXNewKeyboardSettingActivity.getConfigContent().getConfig2().getMouse_curve());

        enabled.performClick();
        // Turning the sub config off asks for confirmation; only after tv_delete is config2
        // removed and set to null.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        assertNull(VXNewKeyboardSettingActivity.getConfigContent().getConfig2());
    }

    private static List<String> keys(ConfigBean bean) {
        List<String> keys = new ArrayList<>();
        for (ContentBean key : bean.getSingle_key()) {
            // Joining b1 and g1 per key makes the comparison cover both fields and the order of
            // keys.
            keys.add(key.getB1() + key.getG1());
        }
        return keys;
    }

    @Test
    public void applyWritesTheWholeConfigToTheAdapterAndKeepsIt() {
        VXNewKeyboardSettingActivity activity = openOfficial();
        activity.findViewById(R.id.tv_apply).performClick();
        assertTrue(StandInPad.await(() -> activity.getString(R.string.keyboard_setting_successful).equals(ShadowToast.getTextOfLatestToast()), 10000));

        // The main config (cfg 0) of slot 2 for console 1, as the app flattened it.
        List<String> written = KeyboardConfigUtils.buildHexMap(VXNewKeyboardSettingActivity.getConfigContent()).get(0);
        byte[] held = pad.vxConfig(1, 2, 0);
        // The adapter holds 260 bytes for one config, one per hex string of the flattened list.
        assertEquals(260, held.length);
        for (int i = 0; i < held.length; i++) {
            // Bytes are signed in Java, so & 0xff brings them to 0..255 before comparing with the
            // parsed hex.
            assertEquals(Integer.parseInt(written.get(i), 16), held[i] & 0xff);
        }
        assertEquals(0xf0, held[0] & 0xff);

        HashMap<String, Object> machine = SharedPreferencesUtil.getMap(KeyMapConfig.buildMachineConfigKey(1));
        // Gson reads nested objects back as LinkedTreeMap; the entry for this adapter keeps the
        // config JSON under key "1".
        String kept = (String) ((LinkedTreeMap<?, ?>) machine.get("vx_machine_config_1_" + ADDRESS)).get("1");
        // The kept string must equal the JSON of the content as it stood after the apply.
        assertEquals(JsonUtil.toJson(VXNewKeyboardSettingActivity.getConfigContent()), kept);
    }
}
