/*
 * Manages Bluetooth game controllers over the HID host profile: it lists the connected ones,
 * connects, disconnects, bonds and renames them. Profile work is asynchronous. Each public call
 * stores its target (a device or the callback) in a field and asks BluetoothAdapter for a profile
 * proxy; the matching ServiceListener later reads that field and acts on the proxy. Hidden methods
 * on the proxy and on BluetoothDevice are reached by reflection, and every failure is printed or
 * ignored. Because device and callback are single fields, a second call made before the first
 * proxy arrives replaces the target that the first listener will use.
 */
package com.zenverex.ota.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class BleScanner {
    private static final String TAG = "HidConncetUtil";

    /**
     * Filled by listListener, which clears it on each HID list query.
     */
    ArrayList<BluetoothDevice> devices = new ArrayList<>();
    ScanListener callback;
    Context context;
    Method method;
    private int tag;
    private BluetoothDevice device;
    public void setTag(int tag) {
        this.tag = tag;
    }

    public BleScanner(Context context) {
        this.context = context;
    }

    // Looks up the HID host profile id by reflection (HID_HOST or INPUT_DEVICE), -1 if absent
    public static int getHidProfileId() {
        Field[] declaredFields = BluetoothProfile.class.getFields();
        for (Field field : declaredFields) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers) && Modifier.isFinal(modifiers)) {
                try {
                    // The first matching field in getFields() order wins; a field whose value
                    // cannot be read is skipped and the loop goes on.
                    if ("HID_HOST".equals(field.getName())) {
                        return field.getInt(null);
                    } else if (field.getName().equals("INPUT_DEVICE")) {
                        return field.getInt(null);
                    }
                } catch (Exception err) {
                }
            }
        }
        return -1;
    }

    public void connect(BluetoothDevice device) {
        this.device = device;
        try {
            // Only requests the proxy; the connect itself happens later in connectListener, using
            // the device stored above.
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, connectListener,
                    getHidProfileId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnect(BluetoothDevice device) {
        this.device = device;
        try {
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, disconnectListener,
                    getHidProfileId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 与设备配对
     */
    public void createBond(BluetoothDevice device) {
        this.device = device;
        Method createBondMethod;
        try {
            // createBond is looked up by name at run time; any lookup or call failure is printed
            // and the method returns normally, so the caller sees no failure.
            createBondMethod = BluetoothDevice.class.getMethod("createBond");
            createBondMethod.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取消用户配对
    public void removeBond(BluetoothDevice device) {
        this.device = device;
        Method removeBondMethod;
        try {
            removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
            removeBondMethod.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 设置新名字
    public Boolean setAlias(BluetoothDevice device, String newName) {
        this.device = device;
        // Stays false if the lookup or the call throws, so false covers both a refused rename and
        // a failed call.
        Boolean returnValue = false;
        Method setAliasMethod;
        try {
            setAliasMethod = BluetoothDevice.class.getMethod("setAlias", new Class[] { String.class });
            returnValue = (Boolean) setAliasMethod.invoke(device, newName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Matches by substring of the trimmed name, so for example "My Gamesir-G5 Pad" is accepted. A
     * device with a null name throws NullPointerException here.
     */
    private Boolean isSupportedDevice(BluetoothDevice device) {
        String name = device.getName().trim();
        if (!name.contains("Gamesir-X1")
                && !name.contains("FPS-DOCK_")
                && !name.contains("Gamesir-Z1")
                && !name.contains("FPS-DOCK1_")
                && !name.contains("Gamesir-Z2")
                && !name.contains("FPS-DOCK2_")
                && !name.contains("DELUX-S2")
                && !name.contains("S2-DOCK")
                && !name.contains("Gamesir-G5")
                && !name.contains("Gamesir-T6")
                && !name.contains("Gamesir-VX")
                && !name.contains("Gamesir-G6")
                && !name.contains("GS-B05")){
            return false;
        }
        return true;
    }

    public void getHidConnectList(ScanListener callback) {
        Logger.info(TAG, " getHidConncetList be called tag is " + tag);
        // Stored before the proxy request, so listListener can report to it when the proxy
        // arrives.
        this.callback = callback;
        try {
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, listListener, getHidProfileId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A listener starts the HID list query; null detaches, so a pending answer reaches no one.
    public void setListener(ScanListener listener) {
        this.callback = listener;
        if (listener != null) {
            getHidConnectList(listener);
        }
    }

    private BluetoothProfile.ServiceListener listListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
            try {
                Logger.debug("gamesir", "onServiceConnected getlist");
                // For a profile other than HID, the list is not rebuilt, but the callback still
                // fires with whatever devices held before.
                if (i == getHidProfileId()) {
                    devices.clear();List<BluetoothDevice> la = bluetoothProfile.getConnectedDevices();
                    for (BluetoothDevice device:la) {
                        Logger.debug("gamesir", "getlist connectedDevices" + "  name = " + device.getName());
                        if(device.getName() != null && isSupportedDevice(device)){
                            devices.add(device);
                            Logger.debug("gamesir", "getlist connectedDevices add  " + device.getName());

                        }
                    }
                }
                // An exception above is swallowed and this call is skipped, so the listener is never
                // told.
                callback.onDevicesReceived(devices);
            } catch (Exception e) {

            }
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(i, bluetoothProfile);
        }

        @Override
        public void onServiceDisconnected(int i) {

        }
    };

    private BluetoothProfile.ServiceListener connectListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
            try {
                if (i == getHidProfileId()) {
                    // device is the field set by connect.
                    if (device != null) {
                        Logger.debug("gamesir", "proxy name = " + bluetoothProfile.getClass().getName());
                        // connect(BluetoothDevice) is looked up on the runtime proxy class; a
                        // missing method or a failed call is caught and ignored below.
                        Method connect = bluetoothProfile.getClass().getMethod("connect", BluetoothDevice.class);
                        connect.invoke(bluetoothProfile, device);
                    }
                }
            } catch (Exception e) {

            }
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(i, bluetoothProfile);
        }

        @Override
        public void onServiceDisconnected(int i) {
            Logger.debug("gamesir", "------- onServiceDisconnected");
        }
    };


    private BluetoothProfile.ServiceListener disconnectListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
            try {
                if (i == getHidProfileId()) {

                    // Uses the device stored by disconnect; if the field is null, nothing happens.
                    if (device != null) {
                        Logger.debug("gamesir", "disconnect proxy name = " + bluetoothProfile.getClass().getName());
                        Method disconnect = bluetoothProfile.getClass().getMethod("disconnect", BluetoothDevice.class);
                        disconnect.invoke(bluetoothProfile, device);
                    }
                }
            } catch (Exception e) {

            }
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(i, bluetoothProfile);
        }

        @Override
        public void onServiceDisconnected(int i) {
            Logger.debug("gamesir", "disconnect ------- onServiceDisconnected");
        }
    };

    /**
     * Receives the devices list itself, so later queries change what the listener holds.
     */
    public interface ScanListener {
        void onDevicesReceived(ArrayList<BluetoothDevice> devices);
    }
}
