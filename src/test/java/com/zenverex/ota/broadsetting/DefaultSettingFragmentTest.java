/*
 * Tests the official-configs page, page 1 of the key-mapping tab, reached through openPage. For a
 * VX pad the list comes from configs added to the stub server and can be filtered by console. A
 * row click opens the older editor with the game, keys and console as extras. For a G5 pad the
 * list is built in from KeyMapConfig, and a row click on old firmware leads to the device tab.
 */
package com.zenverex.ota.broadsetting;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;

import com.zenverex.ota.R;
import com.zenverex.ota.VXKeyboardSettingActivity;
import com.zenverex.ota.entity.KeyBoardMap;
import com.zenverex.ota.sdk.KeyMapConfig;
import com.zenverex.ota.stubs.pad.StandInPad;
import com.zenverex.ota.stubs.server.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Official configs", the second page of the key-mapping tab. */
@RunWith(RobolectricTestRunner.class)
public class DefaultSettingFragmentTest {
    @Rule public StubServerRule stub = new StubServerRule();

    /** Connects, turns to the page and waits for its list. */
    private static DefaultSettingFragment openPage() {
        // The wait fails the test after 8 s if the list stays empty, so every caller needs at
        // least one config to show.
        DefaultSettingFragment page = KeyMappingTab.page(KeyMappingTab.connect(), 1);
        assertTrue(StandInPad.await(() -> page.listView.getCount() > 0, 8000));
        return page;
    }

    @Test
    public void vxListComesFromServerWithConsoleFilterAndOpensEditor() {
        stub.server.addVxConfig("com.game.a", "Game A", "PS4", "{\"mouse\":\"1\"}", null, 0, 1);
        stub.server.addVxConfig("com.game.b", "Game B", "Switch", "{\"mouse\":\"2\"}", null, 0, 1);
        StandInPad.install("Gamesir-VX", "AA:BB:CC:05:01:01");
        DefaultSettingFragment page = openPage();
        ListView list = page.listView;
        assertEquals(2, list.getCount());

        // Filtering by PS4 keeps only the config added for PS4.
        page.getView().findViewById(R.id.rb_mainframe_ps4).performClick();
        assertEquals(1, list.getCount());
        // getView builds a fresh row for the click, so the list needs no layout first.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // firmware 1.30 opens the older editor
        Intent editor = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(VXKeyboardSettingActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("Game A", editor.getStringExtra("game_name"));
        assertEquals("{\"mouse\":\"1\"}", editor.getStringExtra("keyboard_action"));
        assertEquals(2, editor.getIntExtra("mainframeMode", 0));   // PS4
        assertEquals(1, editor.getIntExtra("config_model", 0));
    }

    @Test
    public void g5ListIsBuiltInAndOldFirmwareIsSentToDeviceTab() {
        StandInPad.install("Gamesir-G5", "AA:BB:CC:05:01:02");
        DefaultSettingFragment page = openPage();
        ListView list = page.listView;
        // One row per built-in G5 map. The first is named with the default-configuration string
        // plus "1" and has id "1".
        assertEquals(KeyMapConfig.getG5Maps().size(), list.getCount());
        assertEquals(page.getString(R.string.Default_configuration) + "1",
                ((KeyBoardMap.DataBean) list.getItemAtPosition(0)).getGame_name());
        assertEquals("1", ((KeyBoardMap.DataBean) list.getItemAtPosition(0)).getId());

        // the stand-in G5 reports firmware 1.08, below what key mapping needs
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Choosing to update on the firmware dialog should switch the host TabHost to tab 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_go_to_updata).performClick();
        TabHost tabs = page.getActivity().findViewById(android.R.id.tabhost);
        assertEquals(1, tabs.getCurrentTab());
    }
}
