package com.zenverex.ota.broadsetting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import com.zenverex.ota.HttpApi;
import com.zenverex.ota.R;
import com.zenverex.ota.Views.LazyFragmentPagerAdapter;
import com.zenverex.ota.sample.StartActivity;
import com.zenverex.ota.stubs.pad.StandInPad;
import com.zenverex.ota.stubs.server.StubServerRule;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;

/** Test support: the key-mapping tab opened as the app opens it, and the user's steps on it. */
final class KeyMappingTab {
    private KeyMappingTab() {
    }

    /** The start screen on its first tab, as the launcher opens it. */
    static BroadSettingFragment open() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Robolectric's TabHost calls the change listener again for the tab already shown, where
        // StartActivity's listener selects it again; a real TabHost stops there.
        ((FragmentTabHost) start.findViewById(android.R.id.tabhost)).setOnTabChangedListener(null);
        return (BroadSettingFragment) start.getSupportFragmentManager().findFragmentByTag("我的键位");
    }

    /** Taps connect and waits for the config pages. */
    static BroadSettingFragment connect() {
        BroadSettingFragment tab = open();
        tab.rootView.findViewById(R.id.id_connect).performClick();
        assertTrue(StandInPad.await(() -> tab.viewPager.getVisibility() == View.VISIBLE, 8000));
        return tab;
    }

    /** Selects a page's tab and returns the page once it has its view. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(BroadSettingFragment tab, int position) {
        tab.tabLayout.getTabAt(position).select();
        Fragment[] page = new Fragment[1];
        assertTrue(StandInPad.await(() -> (page[0] = ((LazyFragmentPagerAdapter) tab.viewPager.getAdapter())
                .getCurrentFragment()) != null && page[0].getView() != null, 8000));
        return (T) page[0];
    }

    /** The configs the server lists as shared. */
    static String sharedList() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("model", "vtouch");
        form.put("action", "vx_user_share_list");
        StubServerRule.Reply reply = new StubServerRule.Reply();
        HttpApi.postForm(form, reply);
        return reply.await();
    }

    /** A HID host profile with no pad connected. */
    static class NoHidDevices implements BluetoothProfile {
        @Override
        public List<BluetoothDevice> getConnectedDevices() {
            return new ArrayList<>();
        }

        @Override
        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            return new ArrayList<>();
        }

        @Override
        public int getConnectionState(BluetoothDevice device) {
            return STATE_DISCONNECTED;
        }

        public BluetoothAdapter getAdapter() {
            return BluetoothAdapter.getDefaultAdapter();
        }

        public void onServiceConnected(IBinder service) {
        }

        public void onServiceDisconnected() {
        }
    }
}
