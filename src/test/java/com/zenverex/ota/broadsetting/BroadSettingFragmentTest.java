package com.zenverex.ota.broadsetting;

import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import com.zenverex.ota.R;
import com.zenverex.ota.entity.KeyBoardMap;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.stubs.pad.StandInPad;
import com.zenverex.ota.stubs.server.StubServerRule;
import com.zenverex.ota.util.SharedPreferencesUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The key-mapping tab (tab 0 of the start screen): connecting a pad, saving an adapter's old configs. */
@RunWith(RobolectricTestRunner.class)
public class BroadSettingFragmentTest {
    @Rule public StubServerRule stub = new StubServerRule();

    @Test
    public void connectsPairedPadAndShowsConfigPages() {
        StandInPad.install("Gamesir-VX", "AA:BB:CC:05:00:01");
        // With a paired VX pad, connecting should make BLE ready and show three config pages, with
        // "my configuration" first.
        BroadSettingFragment tab = KeyMappingTab.connect();
        assertTrue(OTAUtils.getInstance().isBleReady());
        assertEquals(3, tab.tabLayout.getTabCount());
        assertEquals(tab.getString(R.string.My_configuration), tab.tabLayout.getTabAt(0).getText().toString());
    }

    @Test
    public void withNoPairedPadScansAndConnectsTheOneFound() {
        StandInPad pad = StandInPad.install("Gamesir-G6_A_01", "AA:BB:CC:05:00:03");
        // The profile proxy reports no paired HID devices, so the tab has to scan. The test
        // expects it to find and connect the installed pad.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(4, new KeyMappingTab.NoHidDevices());
        BroadSettingFragment tab = KeyMappingTab.connect();
        assertEquals(pad.device(), OTAUtils.getInstance().getDevice());
        assertEquals(2, tab.tabLayout.getTabCount());   // no friends' shares for a gamepad
    }

    @Test
    public void asksToTurnBluetoothOn() {
        StandInPad.install("Gamesir-VX", "AA:BB:CC:05:00:02");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // open() rather than connect(): with the adapter off, pressing connect should request
        // ACTION_REQUEST_ENABLE through startActivityForResult instead of connecting.
        BroadSettingFragment tab = KeyMappingTab.open();
        tab.rootView.findViewById(R.id.id_connect).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(tab.getActivity()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void oldVxConfigsAreSavedWhenAdapterReportsNewProtocol() {
        StandInPad pad = StandInPad.install("Gamesir-VX", "AA:BB:CC:05:00:04");
        pad.setVersion("1.34");
        // the older editor keeps each console's key descriptions under the console's number
        Map<String, String> descriptions = new HashMap<>();
        descriptions.put("b0&00&1a", "jump");
        for (int console = 1; console <= 4; console++) {
            // Each of the four console keys gets the same description map, so four entries are
            // expected once the configs are saved.
            SharedPreferencesUtil.put("" + console, descriptions);
        }
        BroadSettingFragment tab = KeyMappingTab.connect();
        // the adapter reports its config state (0A 09), as after an update to the new protocol
        OTAUtils.getInstance().sendVxProtocolSwitch((byte) 1);
        // The dialog shown after the switch is the signal that saving is done. The saved map is
        // kept per device address inside "vx_machine_config_1".
        assertTrue(StandInPad.await(() -> ShadowDialog.getLatestDialog() != null, 8000));
        Map<?, ?> saved = (Map<?, ?>) SharedPreferencesUtil.getMap("vx_machine_config_1")
                .get("vx_machine_config_1_" + pad.device().getAddress());
        assertEquals(4, saved.size());   // one per console

        // Confirming the dialog should make "my configs" list 20 rows plus one per saved console.
        // The row after the first 20 has id "4", read from the adapter.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        MyBroadFragment myConfigs = KeyMappingTab.page(tab, 0);
        ListView list = myConfigs.getView().findViewById(R.id.id_lv_mybroad);
        assertTrue(StandInPad.await(() -> list.getCount() == 20 + 4, 5000));
        assertEquals("4", ((KeyBoardMap.DataBean) list.getItemAtPosition(20)).getId());   // read from the adapter
    }
}
