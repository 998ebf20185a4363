/*
 * Holds one Bluetooth device seen by a scan: its name, address and signal strength. It can also
 * travel between Android components as a Parcelable. The two public constructors take the name and
 * address from the BluetoothDevice. CREATOR rebuilds an instance through the private no-argument
 * constructor, reading the fields back in the order writeToParcel wrote them.
 */
package com.zenverex.ota.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class FoundDevice implements Parcelable {

    private String name;
    private String address;
    private BluetoothDevice device;
    private int rssi;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Takes the name from the caller but the address from device, so device must not be null; rssi
     * stays 0.
     */
    public FoundDevice(String name, BluetoothDevice device) {
        this.name = name;
        this.address = device.getAddress();
        this.device = device;
    }

    /**
     * Copies name and address straight from device, so the stored name is whatever getName()
     * returns at this moment.
     */
    public FoundDevice(BluetoothDevice device, int rssi) {
        this.name = device.getName();
        this.address = device.getAddress();
        this.device = device;
        this.rssi = rssi;
    }

    private FoundDevice() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes name, address, device and rssi, in that order.
        dest.writeString(name);
        dest.writeString(address);
        dest.writeParcelable(device, 1);
        dest.writeInt(rssi);
    }

    public static final Creator<FoundDevice> CREATOR = new Creator<FoundDevice>() {
        @Override
        public FoundDevice createFromParcel(Parcel in)
        {
            return readDevice(in);
        }
        @Override
        public FoundDevice[] newArray(int size)
        {
            return newDeviceArray(size);
        }

        public FoundDevice readDevice(Parcel in)
        {
            FoundDevice item = new FoundDevice();
            // Reads must follow the write order in writeToParcel: name, then address, then device,
            // then rssi.
            item.name = in.readString();
            item.address = in.readString();
            item.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
            item.rssi = in.readInt();
            return item;
        }

        public FoundDevice[] newDeviceArray(int size)
        {
            return new FoundDevice[size];
        }
    };
}
