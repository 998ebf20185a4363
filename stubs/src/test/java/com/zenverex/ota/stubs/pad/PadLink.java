/*
 * Stand-in for the radio link between the app's GATT client and a stand-in pad (host side, tests
 * and the start command under Robolectric). Robolectric's ShadowBluetoothGatt answers reads,
 * writes and descriptor writes at once, on the caller's thread; a real link answers later, on
 * another thread. This callback sits between the shadow and the app's callback: it hands every
 * event to one link thread, in order, after a short delay, and lets the pad see what the app
 * writes and choose what it reads.
 */
package com.zenverex.ota.stubs.pad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

class PadLink extends BluetoothGattCallback {
    /** Time a frame takes over the air. */
    private static final long LATENCY_MS = 5;
    /**
     * A write is acknowledged after one connection interval: some writers clear their
     * write-allowed flag only after the write call has returned.
     */
    private static final long WRITE_ACK_MS = 15;

    private final StandInPad pad;
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback app;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pad-link");
        t.setDaemon(true);
        return t;
    });
    volatile boolean connected;
    private volatile boolean closed;

    PadLink(StandInPad pad, BluetoothGatt gatt) {
        this.pad = pad;
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        this.app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        for (BluetoothGattService service : pad.services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        // The link comes up a moment after connectGatt returns, as over the air.
        post(20, () -> shadow.notifyConnection(gatt.getDevice().getAddress()));
    }

    void post(long delayMs, Runnable event) {
        try {
            thread.execute(() -> {
                try {
                    Thread.sleep(delayMs);
                    if (!closed) {
                        event.run();
                    }
                } catch (InterruptedException ignored) {
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });
        } catch (RejectedExecutionException closedAlready) {
        }
    }

    /** The pad drops the link (for example when it restarts into its update mode). */
    void drop() {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        post(LATENCY_MS, () -> shadow.notifyDisconnection(gatt.getDevice().getAddress()));
    }

    /** Nothing more reaches the app (a new test has begun). */
    void close() {
        closed = true;
        thread.shutdownNow();
    }

    /** Sends a notification when the app has enabled it through the CCCD. */
    void notify(String uuid, byte[] value) {
        post(LATENCY_MS, () -> {
            BluetoothGattCharacteristic c = pad.characteristic(uuid);
            if (c == null || !connected || !pad.notifying.contains(uuid)) {
                return;
            }
            // A copy carries the value, so a notification never lands in a write the app is
            // preparing on the shared characteristic object.
            BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(c.getUuid(),
                    c.getProperties(), c.getPermissions());
            copy.setValue(value);
            app.onCharacteristicChanged(gatt, copy, value);
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        connected = newState == BluetoothProfile.STATE_CONNECTED;
        if (!connected) {
            pad.notifying.clear();
        }
        post(0, () -> app.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        post(LATENCY_MS, () -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        final byte[] written = c.getValue() == null ? new byte[0] : Arrays.copyOf(c.getValue(), c.getValue().length);
        final String uuid = c.getUuid().toString();
        post(WRITE_ACK_MS, () -> {
            pad.onWrite(uuid, written);
            app.onCharacteristicWrite(g, c, status);
        });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        final byte[] answer = pad.onRead(c.getUuid().toString());
        post(LATENCY_MS, () -> {
            c.setValue(answer);
            app.onCharacteristicRead(g, c, answer, status);
        });
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        final boolean enable = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        final String uuid = d.getCharacteristic().getUuid().toString();
        post(LATENCY_MS, () -> {
            if (enable) {
                pad.notifying.add(uuid);
            } else {
                pad.notifying.remove(uuid);
            }
            app.onDescriptorWrite(g, d, status);
        });
    }

    @Override
    public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
        post(LATENCY_MS, () -> app.onDescriptorRead(g, d, status, value));
    }
}
