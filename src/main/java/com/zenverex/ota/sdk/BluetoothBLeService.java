/*
 * Runs a bound Android service that keeps one BLE GATT connection to a controller and turns its
 * characteristics into key events, axis values, callbacks and local broadcasts. It also offers raw
 * characteristic writes that drive firmware-update flags. connect() opens GATT;
 * onConnectionStateChange resets per-connection state and starts discovery;
 * handleDiscoveredServices stores characteristics by device name and UUID and starts a
 * firmware-version read. parseCharacteristic then calls enableNotifications, and each
 * onDescriptorWrite enables the next characteristic until ACTION_HAS_ADD_NOTIFI is broadcast.
 * Notifications pass through broadcastUpdate to handleKeyPacket or handleMousePacket, whose
 * parsers fill the shared mButtonStates and mAxisValues arrays before dispatchKeyEvents reports
 * only the buttons that changed. The GATT handle and device address are static, and refused GATT
 * requests are retried in short sleep loops on the calling thread.
 */
package com.zenverex.ota.sdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import com.zenverex.ota.util.KeyMap;
import com.zenverex.ota.util.KeySlotAllocator;
import com.zenverex.ota.util.UmengUtils;
import com.zenverex.ota.util.VersionComparer;
import com.zenverex.ota.entity.ButtonEvent;
import com.zenverex.ota.entity.InputKeyState;
import com.zenverex.ota.entity.MouseEvent;
import com.xj.gamesir.sdk.bluetooth.ble.Gamesir;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The annotation only silences lint's API-level warnings; it adds no runtime check, so every BLE
 * call below still needs a device whose API level provides it.
 */
@SuppressLint("NewApi")
public class BluetoothBLeService extends Service {
    /**
     * Values held in mConnectionState. STATE_CONNECTED gates the retry loops in
     * discoverServicesWithRetry, readFirmware and setNotification, while writeCharacteristic
     * refuses only STATE_DISCONNECTED, so writes are still attempted during STATE_CONNECTING.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Static so getDeviceAddress() works without an instance. It is set from the callback's device
     * in every onConnectionStateChange, not by connect(), and it is the address reused when a
     * status-133 failure triggers a reconnect.
     */
    private static String mDeviceAddress;
    /**
     * Public and static: the single GATT handle every method here works through. connect()
     * replaces it and close() closes it and sets it to null; readCharacteristic, setNotification
     * and getServices return early or null while it is null, and writeCharacteristic expects it to
     * be set whenever mConnectionState is not disconnected.
     */
    public static BluetoothGatt mBluetoothGatt;
    /**
     * Actions for LocalBroadcastManager intents. CONNECTED and DISCONNECTED sent from the GATT
     * callback carry EXTRA_ADDRESS and EXTRA_STATUS through broadcastConnectionState; the
     * early-failure path in connect() sends DISCONNECTED with no extras.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_CONNECTING = "com.example.bluetooth.le.ACTION_GATT_CONNECTING";
    public static final String EXTRA_ADDRESS = "com.example.ti.ble.common.EXTRA_ADDRESS";
    public static final String EXTRA_STATUS = "com.example.ti.ble.common.EXTRA_STATUS";
    public static final String EXTRA_UUID = "com.example.ti.ble.common.EXTRA_UUID";
    public static final String EXTRA_DATA = "com.example.ti.ble.common.EXTRA_DATA";
    /**
     * ACTION_DATA_NOTIFY is used for notifications and ACTION_DATA_READ for successful reads that
     * are not firmware-version reads; both intents carry EXTRA_UUID, the raw bytes in EXTRA_DATA
     * and EXTRA_STATUS.
     */
    public static final String ACTION_DATA_NOTIFY = "com.example.ti.ble.common.ACTION_DATA_NOTIFY";
    public static final String ACTION_DATA_READ = "com.example.ti.ble.common.ACTION_DATA_READ";
    /**
     * Sent with an int extra "g5Model" when a mode-switch packet in handleKeyPacket moves mG5Model
     * to a different value.
     */
    public static final String ACTION_G5MODEL_CHANGED = "ACTION_G5MODEL_CHANGED";
    /**
     * These equal the report-type bytes handled in handleKeyPacket: 0xc5 is 197, the G5 report
     * case, and 0xc6 is 198, the X1 report case. So the value of mG5Model decides which of those
     * two report types produce key events.
     */
    public static final int MODEL_G5 = 0xc5;
    public static final int MODEL_X1 = 0xc6;
    private static final String TAG = "BluetoothBLeService";
    /**
     * Public volatile flag visible to other classes; this class sets it back to true in every
     * onCharacteristicWrite, whatever the status, and on every new connection.
     */
    public static volatile boolean mCanWrite = true;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address passed to the last successful connect(). The connected branch of the callback looks
     * it up again to hand the device's six address bytes to Gamesir.setBTMac.
     */
    private String mTargetAddress;
    private GamepadCallback mCallback;
    /**
     * These two flags are set by writeCharacteristic when a successful write matches the write-end
     * or erase frame and cleared by the next unmatched write. onCharacteristicWrite turns them
     * into OTAUtils flags on successful callbacks.
     */
    private boolean mWriteEndSent;
    private boolean mEraseSent;
    /**
     * False from each new connection until the last step of the descriptor chain in
     * onDescriptorWrite. While it is false, each firmware-version result in parseCharacteristic
     * calls enableNotifications to start that chain.
     */
    private boolean mNotifyEnabled;
    /**
     * Set true on each connection and cleared by parseCharacteristic right after it reports the
     * first firmware version, so the "connect" event goes out once per connection. It is unboxed
     * there, so it must have been set by a connection first.
     */
    private Boolean mFirstConnect;
    /**
     * Replaced with a fresh object for each 0xa1 or 0xb0-0xb2 report in handleKeyPacket before any
     * parser fills it; every parser writes into it and assumes it is non-null.
     */
    private InputKeyState mInputKeyState;
    private BluetoothGattCharacteristic mVxCharacteristic;
    /**
     * Retry counter for failed reads of non-firmware characteristics. It is reset to 1 on connect
     * and on every successful read, so one failing characteristic gets at most three re-reads:
     * values 1, 2 and 3 pass the <= 3 check.
     */
    private int mReadRetry;
    private BluetoothGattService mService;
    private BluetoothGattService mOadService;
    private BluetoothGattCharacteristic mOadBlockCharacteristic;
    private Boolean mReadPending;
    private BluetoothGattCharacteristic mFirmwareCharacteristic;
    private BluetoothDevice mBluetoothDevice;
    private int mSpareIntA;
    private int mSpareIntB;
    private int mSpareIntC;
    private int mSpareIntD;
    /**
     * Hat bitmask from the last classic or G5 report: 1 up, 2 down, 4 left, 8 right, combined for
     * diagonals, so 9 is up and right and 6 is down and left.
     */
    public int mDpad;
    /**
     * Holds 0, MODEL_G5 or MODEL_X1. Reset to 0 on connect, set from 0x0a 0x04 0x05 frames on 865f
     * in broadcastUpdate and from mode-switch reports in handleKeyPacket; sendButtonEvent passes
     * it to the key mapping only for G5 names.
     */
    public int mG5Model;
    private BluetoothManager mBluetoothManager;
    /**
     * Axis slots: 0-1 left stick X/Y, 2-3 right stick X/Y (replaced by touch coordinates on G5
     * while touched), 4-5 left and right trigger, 6-7 hat X/Y in -1..1. Values persist across
     * reports; each parser overwrites only the slots it handles.
     */
    float[] mAxisValues = new float[8];
    /**
     * One 0/1 entry per logical button index, 0-239. dispatchKeyEvents compares the whole array
     * with the last state sent for the slot, and mapKeyCode turns each index into a key code.
     * Every parser zeroes indices 100-199 before filling its own.
     */
    int[] mButtonStates = new int[240];
    /**
     * Resized by the parsers: parseX1Packet uses three slots (wheel, x, y) and parseG5Packet four
     * (touch flag, x, y, C flag). A resize creates a new zeroed array, so switching layouts drops
     * the stored flags.
     */
    int[] mMouseValues = new int[2];
    private boolean mAutoRead = false;
    public int mConnectionState = STATE_DISCONNECTED;
    /**
     * Mode byte copied from 20-byte 0x0a 0x09 frames on the ffe1 characteristic of VX devices;
     * reset to 0x01 on connect, and it selects which end byte broadcastUpdate compares against.
     */
    private int mFirmwareMode = 0x01;
    /**
     * Last state sent for each gamepad slot: slot index to (button index to 0/1).
     * SparseIntArray.get returns 0 for a missing key, so a button never reported counts as
     * released.
     */
    private SparseArray<SparseIntArray> mGamepadKeyMap = new SparseArray<>();
    /**
     * Set true by parseG5Packet and false by parseGamepadPacket; within this class it is only
     * logged.
     */
    private boolean mHasTouchData = false;
    /**
     * Version text from the last firmware read; set to null on connect until parseCharacteristic
     * fills it. setNotification retries refused descriptor writes only once it is set, and
     * broadcastUpdate examines VX ffe1 frames only once it is set.
     */
    private String mFirmwareVersion = null;

    /**
     * Several callbacks here issue the next GATT request themselves, so discovery, version read,
     * descriptor writes and follow-up reads run one after another instead of overlapping. The
     * retry loops they call sleep on the callback's own thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Characteristic notification
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Hex-dumps the value for the log and hands the characteristic to broadcastUpdate with
            // status 0, the value of BluetoothGatt.GATT_SUCCESS, since a notification has no
            // status of its own.
            byte[] value = characteristic.getValue();
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < value.length; ++i) {
                stringBuilder.append(String.format("%02x ", value[i]));
            }
            Logger.error(TAG, characteristic.getUuid().toString() + " onCharacteristicChanged " + stringBuilder.toString());

            broadcastUpdate(ACTION_DATA_NOTIFY, characteristic, 0);
        }

        // Runs after every characteristic write. mEraseSent and mWriteEndSent are not tied to a
        // characteristic, so the first successful write callback after such a frame sets the
        // matching OTAUtils flag, and every successful callback sets it again until the flag is
        // cleared.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            String currentThreadName = Thread.currentThread().getName();
            // Reset before the status check, so a failed write reopens mCanWrite just as a
            // successful one does.
            mCanWrite = true;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.debug("BluetoothBLeService send Error", " onCharacteristicWrite be called  status is " + status);
            }
            Logger.debug("BluetoothBLeService isSend", " onCharacteristicWrite be called  status is " + status);
            //如果通道是f000ffc2的，并且写成功
            if (characteristic.getUuid().toString().equals("f000ffc2-0451-4000-b000-000000000000") && status == BluetoothGatt.GATT_SUCCESS) {
                // A successful write on the OAD block characteristic ffc2 sets OTAUtils' write
                // acknowledgement; a successful write on ffe1 does the same further down.
                OTAUtils.setWriteAck(true);
                Logger.error(TAG, "get onCharacteristicWrite");
            }

            //固件擦除
            if (mEraseSent && status == BluetoothGatt.GATT_SUCCESS) {
                // mEraseSent stays true until writeCharacteristic sees an unmatched frame, so
                // every successful write callback in between sets OTAUtils.upgrading again.
                OTAUtils.upgrading = true;
                Logger.error(TAG, "固件擦除成功");
            }

            // The write-end flag works the same way, setting OTAUtils.sendFlag on each successful
            // callback while it is true.
            if (mWriteEndSent && status == BluetoothGatt.GATT_SUCCESS) {
                OTAUtils.sendFlag = true;
                Logger.error(TAG, "SendWriteEndCommand成功");
            }

            if (characteristic.getUuid().toString().equals("0000ffe1-0000-1000-8000-00805f9b34fb") && status == BluetoothGatt.GATT_SUCCESS) {
                OTAUtils.setWriteAck(true);
                Logger.error(TAG, "数据接收成功");
            }
        }

        // This and the next two callbacks only pass a message to logMessage, which does nothing,
        // and then call the base implementation.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            logMessage("--6666---onReadRemoteRssi  status = " + status);
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            logMessage("--7777---onReliableWriteCompleted  status = " + status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            logMessage("--8888---onDescriptorRead  status = " + status);
            super.onDescriptorRead(gatt, descriptor, status);
        }

        // Drives the notification chain that enableNotifications starts: each finished descriptor
        // write adds one to mNotifyStep, and steps 2 and 3 enable the next characteristic for the
        // device type. The step that enables the last one sets mNotifyEnabled and broadcasts
        // ACTION_HAS_ADD_NOTIFI. Names are tested in the order G5, G6, T6, VX, then everything
        // else, so the first marker found decides.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // G5 order: notify characteristic 8651 first (from enableNotifications), touch 8656 at
            // step 2, joy data 865f at step 3. A null characteristic at a step stops the chain,
            // because no further descriptor write comes back to advance it.
            if (mBluetoothDevice.getName().contains("Gamesir-G5")) {
                mNotifyStep++;
                if (mNotifyStep <= 3) {
                    if (mNotifyStep == 2) {
                        if (mTouchCharacteristic != null) {
                            setNotification(mTouchCharacteristic, true);
                        }
                    } else if (mNotifyStep == 3) {
                        if (mJoyDataCharacteristic != null) {
                            setNotification(mJoyDataCharacteristic, true);
                            mNotifyEnabled = true;
                            Intent intent = new Intent("ACTION_HAS_ADD_NOTIFI");
                            LocalBroadcastManager.getInstance(BluetoothBLeService.this).sendBroadcast(intent);
                        }
                    }
                }
            } else if (mBluetoothDevice.getName().contains("Gamesir-G6")) {
                // G6 order: 8651, then key 8655 at step 2, then 865f at step 3. The descriptor
                // write for 865f brings the step to 4, which takes the else branch and sends mode
                // 0x01 through sendModeCommand when the write succeeded.
                mNotifyStep++;
                if (mNotifyStep <= 3) {
                    if (mNotifyStep == 2) {
                        if (mKeyCharacteristic != null) {
                            setNotification(mKeyCharacteristic, true);
                            mNotifyEnabled = true;
                        }
                    } else if (mNotifyStep == 3) {
                        if (mJoyDataCharacteristic != null) {
                            setNotification(mJoyDataCharacteristic, true);
                            mNotifyEnabled = true;
                            Intent intent = new Intent("ACTION_HAS_ADD_NOTIFI");
                            LocalBroadcastManager.getInstance(BluetoothBLeService.this).sendBroadcast(intent);
                        }
                    }
                } else {
                    // The lower-case check repeats the outer name match without regard to case;
                    // with the outer contains() already true it comes down to the status test.
                    if (mBluetoothDevice.getName().toLowerCase().contains("gamesir-g6") && BluetoothGatt.GATT_SUCCESS == status) {
                        sendModeCommand(0x01);
                    }
                }
            } else if (mBluetoothDevice.getName().contains("Gamesir-T6")) {
                // T6 order: the T6 characteristic first, then key 8655 at step 2, then joy data
                // 865f at step 3.
                mNotifyStep++;
                if (mNotifyStep <= 3) {
                    if (mNotifyStep == 2) {
                        if (mKeyCharacteristic != null) {
                            setNotification(mKeyCharacteristic, true);
                        }
                    } else if (mNotifyStep == 3) {
                        if (mJoyDataCharacteristic != null) {
                            setNotification(mJoyDataCharacteristic, true);
                            mNotifyEnabled = true;
                            Intent intent = new Intent("ACTION_HAS_ADD_NOTIFI");
                            LocalBroadcastManager.getInstance(BluetoothBLeService.this).sendBroadcast(intent);
                        }
                    }
                }
            } else if (mBluetoothDevice.getName().contains("Gamesir-VX")) {
                // VX enables only ffe2 and finishes on its first descriptor write: it reads the VX
                // characteristic and reports ready without touching mNotifyStep, so every later
                // descriptor write repeats this.
                readCharacteristic(mVxCharacteristic);
                mNotifyEnabled = true;
                Intent intent = new Intent("ACTION_HAS_ADD_NOTIFI");
                LocalBroadcastManager.getInstance(BluetoothBLeService.this).sendBroadcast(intent);
            } else {
                // Every other name: OAD image ffc1 first, then ffe2 at step 2 and OAD block ffc2
                // at step 3.
                mNotifyStep++;
                if (mNotifyStep <= 3) {
                    if (mNotifyStep == 2) {
                        if (mChijisq2Characteristic != null) {
                            setNotification(mChijisq2Characteristic, true);
                        }
                    } else if (mNotifyStep == 3) {
                        if (mOadBlockCharacteristic != null) {
                            setNotification(mOadBlockCharacteristic, true);
                            mNotifyEnabled = true;
                            Intent intent = new Intent("ACTION_HAS_ADD_NOTIFI");
                            LocalBroadcastManager.getInstance(BluetoothBLeService.this).sendBroadcast(intent);
                        }
                    }
                }
                Logger.debug("BluetoothBLeService", "--9999---onDescriptorWrite  status = " + status);
            }
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        // Called for every read result. A successful read of a firmware characteristic (2a26, or
        // 865f for G5 and G6) goes to parseCharacteristic; other successful reads are broadcast as
        // ACTION_DATA_READ. A failed firmware read calls readFirmware, and other failures are
        // re-read up to three times.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Logger.error(TAG, "onCharacteristicRead is called " + characteristic.getUuid().toString() + " status " + status);
            mReadPending = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Success resets the retry budget, so a later failure gets its full three re-reads
                // again.
                mReadRetry = 1;
                logMessage("--3333---onCharacteristicRead  status = " + status);
                StringBuilder stringBuilder = new StringBuilder();
                byte[] value = characteristic.getValue();
                for (byte byteChar : value) {
                    stringBuilder.append(String.format("%02x ", byteChar & 0xFF));
                }
                Logger.debug(TAG, characteristic.getUuid().toString() + " " + stringBuilder.toString());

                if ("00002a26-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())
                        || "0000865f-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
                    parseCharacteristic("KEY_CODE_FROM_SERVICE", characteristic);
                } else {
                    broadcastUpdate(ACTION_DATA_READ, characteristic, status);
                }
                // With mAutoRead set through setAutoRead, enableKeyNotify or enableJoyNotify, each
                // successful read immediately requests the next one, polling the characteristic
                // until the flag is cleared.
                if (mAutoRead) {
                    readCharacteristic(characteristic);
                }
            } else {
                if ("00002a26-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())
                        || "0000865f-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
                    // readFirmware retries the request on this callback's thread, sleeping between
                    // attempts, while the connection stays up.
                    readFirmware();
                } else {
                    // Example: the first failure sees 1 and re-reads, the second sees 2, the third
                    // sees 3, and the fourth sees 4 and stops.
                    if (mReadRetry <= 3) {
                        //读失败自动重试
                        mReadRetry++;
                        readCharacteristic(characteristic);
                    }
                }
            }
        }

        // Handles connect, disconnect and failure. A successful CONNECTED resets all
        // per-connection state and starts discovery; a successful DISCONNECTED refreshes the
        // cache, closes the handle and reports. Status 133 reconnects up to twice before
        // reporting, and any other status tears the connection down at once.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                                            final int newState) {
            BluetoothDevice device = gatt.getDevice();
            // Overwrites the static address with the one this callback reports, which later
            // status-133 reconnects use.
            mDeviceAddress = device.getAddress();
            Logger.debug(TAG, "mGattCallback onConnectionStateChange be called status is " + status + " newState is " + newState);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Any successful status refills the status-133 retry budget.
                mConnectRetry = 1;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Everything learned on a previous connection is reset here, so model,
                    // version, notification state and write flag start over for the new device.
                    mFirmwareMode = 0x01;
                    mFirstConnect = true;
                    Logger.debug("sendbroadcast", "STATE_CONNECTED");
                    logMessage("--1111---onConnectionStateChange  status = " + "ACTION_GATT_CONNECTED");
                    mConnectionState = STATE_CONNECTED;
                    mNotifyEnabled = false;
                    mCanWrite = true;
                    mG5Model = 0;
                    mFirmwareVersion = null;
                    // Characteristic fields from a previous connection are dropped before
                    // discovery assigns new ones. mFirmwareCharacteristic, mOadBlockCharacteristic
                    // and the service fields are not in that list and keep their old objects until
                    // discovery reassigns them.
                    clearCharacteristics();
                    // getAddress() returns the colon-separated form that macToBytes expects, so
                    // Gamesir.setBTMac receives the six address bytes in order.
                    Gamesir.setBTMac(macToBytes(mBluetoothAdapter.getRemoteDevice(mTargetAddress).getAddress()));
                    mReadRetry = 1;
                    // Receivers learn of the connection before discovery starts; characteristics
                    // are not usable until ACTION_HAS_ADD_NOTIFI follows.
                    broadcastConnectionState(ACTION_GATT_CONNECTED, mDeviceAddress, status);
                    // Attempts to discover services after successful connection.
                    discoverServicesWithRetry(mBluetoothGatt);
                    // These two exact names also get sendInitBroadcast: a blank state broadcast
                    // now and ACTION_HAS_ADD_NOTIFI after 50 ms if the connection is still up.
                    if (device.getName().equals("Gamesir-DFU-T6") || device.getName().equals("Gamesir-G6_OTA")) {
                        sendInitBroadcast();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Logger.debug("sendbroadcast", "STATE_DISCONNECTED");
                    logMessage("--1111---onConnectionStateChange  status = " + "ACTION_GATT_DISCONNECTED");
                    mConnectionState = STATE_DISCONNECTED;
                    // On a clean disconnect the attribute cache is refreshed through the hidden
                    // refresh() while the handle still exists, then close() releases it and clears
                    // the static field.
                    boolean isref = refreshDeviceCache();
                    Logger.error(TAG, "isrefresh?" + isref);
                    close();
                    broadcastConnectionState(ACTION_GATT_DISCONNECTED, mDeviceAddress, status);
                }
            } else if (status == 133) {
                if (mConnectRetry < 3) {
                    mConnectRetry++;
                    boolean isref = refreshDeviceCache();
                    Logger.error(TAG, "isrefresh?" + isref);
                    // The old handle is disconnected and closed before connect(), which stores a
                    // new handle in the static field; the state is set to disconnected first so
                    // writes are refused meanwhile.
                    disconnect();
                    close();
                    mConnectionState = STATE_DISCONNECTED;
                    connect(mDeviceAddress);
                } else {
                    boolean isref = refreshDeviceCache();
                    Logger.error(TAG, "isrefresh?" + isref);
                    disconnect();
                    close();
                    mConnectRetry = 1;
                    mConnectionState = STATE_DISCONNECTED;
                    broadcastConnectionState(ACTION_GATT_DISCONNECTED, mDeviceAddress, status);
                }
            } else {
                // Any other non-success status ends the connection without a retry and refills the
                // status-133 budget before reporting.
                disconnect();
                close();
                mConnectRetry = 1;
                mConnectionState = STATE_DISCONNECTED;
                refreshDeviceCache();
                broadcastConnectionState(ACTION_GATT_DISCONNECTED, mDeviceAddress, status);
            }
            Logger.debug(TAG, "status " + status + " newState " + newState + " STATE_CONNECTED " + BluetoothProfile.STATE_CONNECTED + " STATE_DISCONNECTED " + BluetoothProfile.STATE_DISCONNECTED);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.error(TAG, "--2222---onServicesDiscovered  status = " + status);
            // A failed discovery is only printed, which leaves the connection without stored
            // characteristics and without the notification chain.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> gattServices = getServices();
                handleDiscoveredServices(gattServices);
            } else {
                System.out.println("onServicesDiscovered received: " + status);
            }
        }

    };

    /**
     * Step counter for the descriptor chain: enableNotifications sets it to 1 and each
     * onDescriptorWrite adds one before choosing what to enable next.
     */
    private int mNotifyStep = 1;
    /**
     * Counts status-133 attempts for onConnectionStateChange; starts at 1 and is reset to 1 on any
     * successful status or final failure.
     */
    private int mConnectRetry = 1;
    /**
     * Reusable buffer for parseCharacteristic's log line, emptied after each use.
     */
    StringBuffer mLogBuffer = new StringBuffer();
    /**
     * Returned by onBind; clients call LocalBinder.getService() to reach this instance directly.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Last non-empty value seen by broadcastUpdate or parseCharacteristic.
     */
    private byte[] mLastValue = null;
    private BluetoothGattCharacteristic mOadImageCharacteristic = null;
    /**
     * ffe1 characteristic, public; writeChijisq1, writeChijisqA, writeChijisqB and
     * writeChijisqTyped all write to it.
     */
    public BluetoothGattCharacteristic mChijisq1Characteristic = null;
    private BluetoothGattCharacteristic mChijisq2Characteristic = null;
    private BluetoothGattCharacteristic mG5NotifyCharacteristic = null;
    private BluetoothGattCharacteristic mJoyDataCharacteristic = null;
    private BluetoothGattCharacteristic mTouchCharacteristic = null;
    private BluetoothGattCharacteristic mKeyCharacteristic = null;
    private BluetoothGattCharacteristic mT6Characteristic = null;

    /**
     * Turns read polling on or off; see onCharacteristicRead.
     */
    public void setAutoRead(boolean mAutoRead) {
        this.mAutoRead = mAutoRead;
    }

    public int getFirmwareMode() {
        return mFirmwareMode;
    }

    /**
     * Static getter for the address last reported by onConnectionStateChange; null before the
     * first callback.
     */
    public static String getDeviceAddress() {
        return mDeviceAddress;
    }

    /**
     * True only after the last step of the notification chain for the connected device type.
     */
    public boolean isNotifyEnabled() {
        return mNotifyEnabled;
    }

    public void setCallback(GamepadCallback callback) {
        mCallback = callback;
    }

    /**
     * bluetoothGatt.discoverServices() returns false when the stack rejects the request. This
     * tries once, then up to ten more times 10 ms apart, stopping early if the state leaves
     * STATE_CONNECTED; an interrupted sleep skips its attempt without counting it. The result
     * arrives later in onServicesDiscovered.
     */
    private void discoverServicesWithRetry(BluetoothGatt bluetoothGatt)
    {
        if(bluetoothGatt != null) {
            boolean discoverServices = bluetoothGatt.discoverServices();
            Logger.debug(TAG, "discoverServices be called 1 " + discoverServices);
            int count = 1;
            while (!discoverServices && count <= 10 && mConnectionState == STATE_CONNECTED) {
                try {
                    Thread.sleep(10);
                    discoverServices = bluetoothGatt.discoverServices();
                    Logger.debug(TAG, "discoverServices be called " + count + " " + discoverServices);
                    count++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends KEY_CODE_FROM_SERVICE with empty state and version strings, then schedules a one-shot
     * Timer that sends ACTION_HAS_ADD_NOTIFI 50 ms later only if still connected. The task cancels
     * its own Timer, which ends the timer's thread.
     */
    private void sendInitBroadcast() {
        final Intent intent6 = new Intent("KEY_CODE_FROM_SERVICE");
        intent6.putExtra("KEY_CODE_FROM_SERVICE_STATE_DATA", "");
        intent6.putExtra("STATE_VERSION", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent6);

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mConnectionState == STATE_CONNECTED) {
                    Intent intent = new Intent("ACTION_HAS_ADD_NOTIFI");
                    LocalBroadcastManager.getInstance(BluetoothBLeService.this).sendBroadcast(intent);
                }
                timer.cancel();
            }
        }, 50);
    }

    /**
     * Writes the two-byte frame [0x09, mode] to the joy data characteristic; writeCharacteristic
     * returns false without sending when that field is null or the state is disconnected.
     */
    private void sendModeCommand(int mode) {
        byte dataBytes[] = new byte[2];
        dataBytes[0] = 0x09;
        dataBytes[1] = (byte) mode;
        writeJoyData(dataBytes);
    }

    /**
     * Sends an intent that carries only the action.
     */
    private void broadcastAction(String actionStr) {
        Intent intent = new Intent(actionStr);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Connection broadcasts from the GATT callback go through here so receivers get EXTRA_ADDRESS
     * and EXTRA_STATUS.
     */
    private void broadcastConnectionState(String actionStr, String address, int status) {
        Intent intent = new Intent(actionStr);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_STATUS, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Central decoder for notified values and non-firmware reads: converts the bytes to unsigned
     * ints, routes them by characteristic UUID to the packet handlers or state fields, then passes
     * the ints to the callback and broadcasts the raw bytes under actionStr. A null or empty value
     * produces nothing at all.
     */
    private void broadcastUpdate(String actionStr, BluetoothGattCharacteristic characteristic,
                                 int status) {
        byte[] value = characteristic.getValue();
        if(value != null && value.length > 0) {
            mLastValue = value;
            int[] intvalues = new int[value.length];
            // Java bytes are signed, so this copy sign-extends: 0xC4 becomes -60 here and 196
            // after the & 0xFF below, which is the 0-255 form every handler compares against.
            for (int i = 0; i < intvalues.length; i++) intvalues[i] = value[i];

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < intvalues.length; i++) {
                intvalues[i] = intvalues[i] & 0xFF;
                sb.append(String.format("%02x ", (int) intvalues[i]));
            }
            sb.delete(0, sb.length());
            // ffe2 carries mouse and keyboard reports for handleMousePacket.
            if ("0000ffe2-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
                handleMousePacket(intvalues);
            } else if ("0000ffe1-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
                // On VX devices with a known version, ffe1 frames are examined: a 20-byte 0x0a
                // 0x09 frame updates mFirmwareMode from byte 3, and a 0x0a 0x05 frame longer than
                // six bytes triggers another read unless byte 2 matches the value chosen by
                // version and mode.
                if (mBluetoothDevice.getName().contains("Gamesir-VX")) {
                    if (mFirmwareVersion != null) {
                        if (intvalues[0] == 0x0a && intvalues.length == 20
                                && intvalues[1] == 0x09) {
                            mFirmwareMode = intvalues[3];
                        }

                        // The version string returned by VersionComparer.removeDots must parse as
                        // a decimal integer, or parseInt throws. Example: "132" passes the
                        // threshold, so in mode 0x02 reading stops when byte 2 is 0x08; "131" uses
                        // 0x06 instead.
                        if ((Integer.parseInt(VersionComparer.removeDots(mFirmwareVersion)) >= 132)
                                && mFirmwareMode == 0x02) {
                            if (intvalues[0] == 0x0a && intvalues[1] == 0x05 && intvalues[2] != 0x08
                                    && value.length > 6) {
                                readCharacteristic(characteristic);
                            }
                        } else {
                            if (intvalues[0] == 0x0a && intvalues[1] == 0x05 && intvalues[2] != 0x06
                                    && value.length > 6) {
                                readCharacteristic(characteristic);
                            }
                        }
                    }
                }
            } else if ("00008655-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
                // 8655 frames are decoded by Gamesir.decryJoyData only when exactly 16 values
                // long; other lengths skip the key parser but still reach the callback and
                // broadcast. The result is masked again so handleKeyPacket sees 0-255 values
                // whatever the decoder returns.
                if (intvalues.length == 16) {
                    intvalues = Gamesir.decryJoyData(intvalues);
                    for (int i = 0; i < intvalues.length; i++) {
                        intvalues[i] = intvalues[i] & 0xFF;
                        sb.append(String.format("%02x ", (int) intvalues[i]));
                    }
                    Logger.debug(TAG, actionStr + " 00008655-0000-1000-8000-00805f9b34fb decryJoyData is(10) " + sb.toString() + "currentG5Model is " + String.format("%02x ", mG5Model));
                    sb.delete(0, sb.length());
                    handleKeyPacket(intvalues);
                }
            } else if ("00008651-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
                for (int i = 0; i < intvalues.length; i++) {
                    intvalues[i] = intvalues[i] & 0xFF;
                    sb.append(String.format("%02x ", (int) intvalues[i]));
                }
                sb.delete(0, sb.length());
                // 8651 frames reach handleKeyPacket only when their first byte is 0xa9, the
                // calibration reply type handled there.
                if (intvalues[0] == 0xa9) {
                    handleKeyPacket(intvalues);
                }
            } else if ("00008656-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
                // 8656 frames are decoded with decryJoytouchDataG5 whatever their length, masked,
                // and parsed by handleKeyPacket.
                intvalues = Gamesir.decryJoytouchDataG5(intvalues);
                for (int i = 0; i < intvalues.length; i++) {
                    sb.append(intvalues[i] + " ");
                }
                Logger.debug(TAG, actionStr + " 00008656-0000-1000-8000-00805f9b34fb decryJoyData is(10) " + sb.toString() + "currentG5Model is " + String.format("%02x ", mG5Model));
                sb.delete(0, sb.length());
                for (int i = 0; i < intvalues.length; i++) {
                    intvalues[i] = intvalues[i] & 0xFF;
                    sb.append(String.format("%02x ", (int) intvalues[i]));
                }
                sb.delete(0, sb.length());
                handleKeyPacket(intvalues);
            } else if ("0000865f-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
                // 865f frames 0x0a 0x04 0x05 m set mG5Model to m; other 865f frames only reach the
                // callback and broadcast here, while reads of 865f are handled by
                // parseCharacteristic instead.
                if ((intvalues[0] & 0xFF) == 0x0a) {
                    switch (intvalues[1] & 0xFF) {
                        case 0x04:
                            if ((intvalues[2] & 0xFF) == 0x05) {
                                Logger.debug(TAG, "get currentG5Model" + String.format("%02x ", intvalues[3] & 0xFF));
                                mG5Model = intvalues[3] & 0xFF;
                            }
                            break;
                    }
                }
            }

            // The callback receives intvalues, which for 8655 and 8656 is the decoded array, while
            // the intent below keeps the original bytes in EXTRA_DATA.
            if (mCallback != null) {
                mCallback.onRawData(intvalues, characteristic.getUuid().toString());
            }
            final Intent intent = new Intent(actionStr);
            intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
            intent.putExtra(EXTRA_DATA, value);
            intent.putExtra(EXTRA_STATUS, status);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Called on every new connection before discovery, so a characteristic missing on the new
     * device stays null instead of pointing at the previous connection's object.
     */
    private void clearCharacteristics() {
        mOadImageCharacteristic = null;
        mChijisq1Characteristic = null;
        mChijisq2Characteristic = null;
        mG5NotifyCharacteristic = null;
        mJoyDataCharacteristic = null;
        mTouchCharacteristic = null;
        mKeyCharacteristic = null;
        mT6Characteristic = null;
        mVxCharacteristic = null;
    }

    /**
     * Handles reads of the firmware characteristics. For G5 and G6 the 865f value is binary: a
     * 19-byte record yields the version, the first-connect event, notification setup and a
     * KEY_CODE_FROM_SERVICE broadcast, and every non-empty frame also reaches handleKeyPacket.
     * Other devices read a 2a26 string; any other characteristic passed here is ignored.
     */
    private void parseCharacteristic(final String actionStr, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothDevice.getName().contains("Gamesir-G5")
                || mBluetoothDevice.getName().contains("Gamesir-G6")) {
            byte[] value = characteristic.getValue();
            if(value != null && value.length > 0) {
                mLastValue = value;
                int[] intvalues = new int[value.length];
                for (int i = 0; i < intvalues.length; i++) intvalues[i] = value[i];

                for (int i = 0; i < intvalues.length; i++) {
                    intvalues[i] = intvalues[i] & 0xFF;
                    mLogBuffer.append(intvalues[i] + " ");
                }
                Logger.error(TAG, "broadcastUpdate " + characteristic.getUuid().toString() + " " + mLogBuffer.toString());
                mLogBuffer.delete(0, mLogBuffer.length());

                if (mCallback != null) {
                    mCallback.onRawData(intvalues, characteristic.getUuid().toString());
                }
                // Byte layout of the 19-byte record: 0-5 address, 6-7 hardware, 8-9 firmware and
                // 10-11 USB version with the minor byte first, 12-13 year with the low byte first,
                // then month, day, hour, minute and battery level in 14-18.
                if (characteristic.getUuid().toString().equals("0000865f-0000-1000-8000-00805f9b34fb")
                        && value.length == 19) {
                    final Intent intent = new Intent(actionStr);
                    StringBuilder sb = new StringBuilder();
                    sb.append("原始数据:");
                    for (byte byteChar : value) {
                        sb.append(String.format("%02x ", byteChar & 0xFF));
                    }
                    sb.append("\nMAC = " + String.format(" %02X %02X %02X %02X %02X %02X", value[0], value[1], value[2], value[3], value[4], value[5]));
                    sb.append("\nHW Version =" + String.format(" %02d.%02d", value[7], value[6]));
                    sb.append("\tFW Version =" + String.format(" %02d.%02d", value[9], value[8]));
                    sb.append("\tUSB Version =" + String.format(" %02d.%02d", value[11], value[10]));
                    // The year bytes are joined high then low as hex text and parsed base 16; for
                    // example value[13] = 0x01 and value[12] = 0x02 give "0102", which is 258.
                    sb.append("\n" + Integer.valueOf(String.format("%02x", value[13]) + String.format("%02x", value[12]), 16) + "年");
                    sb.append(String.format("%02d月", value[14]));
                    sb.append(String.format("%02d日", value[15]));
                    sb.append(String.format("%02d时", value[16]));
                    sb.append(String.format("%02d分", value[17]));
                    sb.append(String.format(" 电量:%02d", value[18]));
                    Logger.debug(TAG, sb.toString());
                    intent.putExtra("KEY_CODE_FROM_SERVICE_STATE_DATA", sb.toString());
                    if (mBluetoothDevice.getName().contains("Gamesir-G5")) {
                        // The G5 version is "USB-firmware", each part formatted with %2d so a
                        // one-digit major keeps a leading space: bytes 11 = 1, 10 = 5, 9 = 2, 8 =
                        // 3 give " 1.05- 2.03". The G6 version is the USB part alone, trimmed.
                        mFirmwareVersion = String.format("%2d.%02d", value[11], value[10]) + "-" + String.format("%2d.%02d", value[9], value[8]);
                    } else if (mBluetoothDevice.getName().contains("Gamesir-G6")) {
                        mFirmwareVersion = String.format("%2d.%02d", value[11], value[10]).trim();
                    }
                    intent.putExtra("STATE_VERSION", mFirmwareVersion);
                    if (mFirstConnect) {
                        String deviceName = mBluetoothDevice != null ? mBluetoothDevice.getName() : null;
                        mFirstConnect = false;
                        // The event carries the device code from the name and the version with
                        // spaces removed by VersionComparer.removeSpaces.
                        UmengUtils.sendUmengEvent(this, "connect", UmengUtils.getDeviceCode(deviceName), VersionComparer.removeSpaces(mFirmwareVersion));
                    }
                    // The first record after connecting starts the descriptor chain; later records
                    // skip this once the chain has finished.
                    if (!mNotifyEnabled) {
                        enableNotifications();
                    }
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
                // Every G5 or G6 version-channel frame, including the info record, also goes
                // through the key parser. A 19-byte frame starting 0xc9 is too short to be logged
                // as info there.
                handleKeyPacket(intvalues);
            }
        } else {
            // Other devices: only 2a26 reads are handled. VX keeps a dotted string as is;
            // otherwise a 4-byte value is formatted as hex major and two-digit hex minor, so bytes
            // 0x32, 0x01 give "1.32".
            if ("00002a26-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
                try {
                    if (mBluetoothDevice.getName().contains("Gamesir-VX")) {
                        byte[] value = characteristic.getValue();
                        String mname = new String(characteristic.getValue(), "UTF-8").trim();
                        if (mname.contains(".")) {
                            mFirmwareVersion = mname;
                        } else {
                            if (value != null && value.length == 4) {
                                mFirmwareVersion = String.format("%x.%02x", value[1], value[0]);
                                mFirmwareVersion = VersionComparer.removeSpaces(mFirmwareVersion);
                            }
                        }
                    } else {
                        // Other names keep the trimmed UTF-8 text as the version; the first result
                        // also sends the "connect" event and starts the descriptor chain below.
                        mFirmwareVersion = new String(characteristic.getValue(), "UTF-8").trim();
                        Logger.debug(TAG, "version is " + mFirmwareVersion);
                    }

                    if (mFirstConnect) {
                        mFirstConnect = false;
                        UmengUtils.sendUmengEvent(this, "connect", UmengUtils.getDeviceCode(mBluetoothDevice != null ? mBluetoothDevice.getName() : null), mFirmwareVersion);
                    }
                    if (!mNotifyEnabled) {
                        enableNotifications();
                    }

                    // The version goes out in both extras so receivers of KEY_CODE_FROM_SERVICE
                    // find it under the same keys the G5/G6 path uses.
                    final Intent intent = new Intent(actionStr);
                    intent.putExtra("KEY_CODE_FROM_SERVICE_STATE_DATA", mFirmwareVersion);
                    intent.putExtra("STATE_VERSION", mFirmwareVersion);
                    LocalBroadcastManager.getInstance(BluetoothBLeService.this).sendBroadcast(intent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Dispatches decoded reports by their first byte: 0xa1 and 0xb0-0xb2 carry input reports typed
     * by the second byte, 0xa9 carries calibration replies and 0xc9 an info record that is only
     * logged. values must already be 0-255 ints; any other first byte is ignored.
     */
    private void handleKeyPacket(int[] values) {
        final Intent intent = new Intent("KEY_CODE_FROM_SERVICE");
        switch (values[0]) {
            case 161:
            case 176:
            case 177:
            case 178:
                // A fresh state object per input report, so fields a parser leaves unset read as
                // their defaults in onKeyState.
                mInputKeyState = new InputKeyState();
                switch (values[1]) {
                    // 0xc4: classic report. The intent is new and has no extras, so getIntExtra
                    // returns the default 10000, and the slot that KeySlotAllocator.acquireSlot
                    // returns for it becomes the gamepad index dispatchKeyEvents keys its history
                    // by.
                    case 196:
                        parseGamepadPacket(values);
                        ButtonEvent buttonEvent = new ButtonEvent();
                        buttonEvent.setEventTime(System.currentTimeMillis());
                        int index = intent.getIntExtra("KEY_INDEX", 10000);
                        int slot = KeySlotAllocator.acquireSlot(index);
                        buttonEvent.setGamepadIndex(slot);
                        dispatchKeyEvents(
                                mButtonStates,
                                buttonEvent,
                                null);
                        break;
                    case 197:
                        // 0xc5: the report is always parsed, updating axes and calling onKeyState,
                        // but key events go out only while mG5Model equals MODEL_G5.
                        parseG5Packet(values);
                        if (mG5Model == MODEL_G5) {
                            ButtonEvent buttonEvent1 = new ButtonEvent();
                            buttonEvent1.setEventTime(System.currentTimeMillis());
                            int index1 = intent.getIntExtra("KEY_INDEX", 10000);
                            int slot1 = KeySlotAllocator.acquireSlot(index1);
                            buttonEvent1.setGamepadIndex(slot1);
                            dispatchKeyEvents(
                                    mButtonStates,
                                    buttonEvent1,
                                    null);
                        }
                        break;
                    case 198:
                        // 0xc6 is parsed as the mouse and keyboard layout starting at values[2],
                        // only in X1 mode. Slot index 100 is the same value handleMousePacket
                        // passes, so both paths share one key history.
                        if (mG5Model == MODEL_X1) {
                            parseX1Packet(values, 2);
                            ButtonEvent buttonEvent2 = new ButtonEvent();
                            buttonEvent2.setEventTime(System.currentTimeMillis());
                            int slot2 = KeySlotAllocator.acquireSlot(100);
                            buttonEvent2.setGamepadIndex(slot2);
                            dispatchKeyEvents(
                                    mButtonStates,
                                    buttonEvent2,
                                    null);
                        }
                        break;
                    // 0xc7 reports a mode switch. values[4] of 0x03 selects X1 and 0x00 selects
                    // G5; ACTION_G5MODEL_CHANGED is broadcast only when the stored model actually
                    // changes, so a repeated report sends nothing.
                    case 199:
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < values.length; ++i) {
                            sb.append(String.format("%02x ", values[i]));
                        }
                        Logger.debug(TAG, "当前模式切换为 " + sb.toString());
                        sb.delete(0, sb.length());
                        if (values[3] == 0x23) {
                        }
                        if (values[3] == 0x33) {
                        }
                        if (values[3] == 0x03) {
                        }
                        if (values[4] == 0x03) {
                            Logger.debug(TAG, "当前为X1模式 currentG5Model is " + String.format("%02x ", mG5Model));
                            if (mG5Model != MODEL_X1) {
                                mG5Model = MODEL_X1;
                                //通知界面更新!
                                Intent updateModel = new Intent(ACTION_G5MODEL_CHANGED);
                                updateModel.putExtra("g5Model", mG5Model);
                                LocalBroadcastManager.getInstance(this).sendBroadcast(updateModel);
                            }
                        }
                        if (values[4] == 0x00) {
                            Logger.debug(TAG, "当前为G5模式 currentG5Model is " + String.format("%02x ", mG5Model));
                            if (mG5Model != MODEL_G5) {
                                mG5Model = MODEL_G5;
                                //通知界面更新!
                                Intent updateModel = new Intent(ACTION_G5MODEL_CHANGED);
                                updateModel.putExtra("g5Model", mG5Model);
                                LocalBroadcastManager.getInstance(this).sendBroadcast(updateModel);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 169:
                // 0xa9 0x9a replies: 0x97 is a calibration result, broadcast as CalibrateResult
                // only when byte 3 is 13 and byte 4 is 83, with 0 for failure and otherwise byte 7
                // passed through; 0x98 with bytes 4 and 1 is only logged.
                if (values[1] == 154) {
                    switch (values[2]) {
                        case 151:
                            int calibFlag = values[3];
                            int calibType = values[4];
                            int result = values[7];
                            Logger.debug("tag_Calibratecallback", "" + calibFlag);
                            if (calibFlag == 13 && calibType != 69 && calibType == 83) {
                                if (result == 0) {
                                    Logger.debug("tag", "Calibrate Fail ");
                                    intent.putExtra("CalibrateResult", 0);
                                } else {
                                    Logger.debug("tag", "Calibrate ok ");
                                    intent.putExtra("CalibrateResult", result);
                                }
                                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                            }
                            break;
                        case 152:
                            if (values[3] == 4 && values[4] == 1) {
                                Logger.debug("tag", "Reset Calibrate Data Complete ");
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 201:
                // 0xc9 records shorter than 20 values are skipped. The layout is the 19-byte info
                // record from parseCharacteristic shifted one byte right by the type byte.
                if (values.length < 20) {
                    break;
                }
                StringBuilder sbCMD = new StringBuilder();
                sbCMD.append("原始数据:");
                for (int i = 0; i < values.length; i++) {
                    sbCMD.append(String.format("%02x ", values[i] & 0xFF));
                }
                sbCMD.append("\nMAC = " + String.format(" %02X %02X %02X %02X %02X %02X", values[1], values[2], values[3], values[4], values[5], values[6]));
                sbCMD.append("\nHW Version =" + String.format(" %02d.%02d", values[8], values[7]));
                sbCMD.append("\tFW Version =" + String.format(" %02d.%02d", values[10], values[9]));
                sbCMD.append("\tUSB Version =" + String.format(" %02d.%02d", values[12], values[11]));
                sbCMD.append("\n" + Integer.valueOf(String.format("%02x", values[14]) + String.format("%02x", values[13]), 16) + "年");
                sbCMD.append(String.format("%02d月", values[15]));
                sbCMD.append(String.format("%02d日", values[16]));
                sbCMD.append(String.format("%02d时", values[17]));
                sbCMD.append(String.format("%02d分", values[18]));
                sbCMD.append(String.format(" 电量:%02d", values[19]));
                Logger.debug(TAG, sbCMD.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Mouse path for ffe2: only 0xa5 reports with values[2] equal to 1 are handled. They are
     * parsed with the mouse and keyboard layout starting at values[3] and dispatched on the slot
     * returned for index 100.
     */
    private void handleMousePacket(int[] values) {
        switch (values[0]) {
            case 165:
                if (values[2] == 1) {
                    parseX1Packet(values, 3);
                    MouseEvent mouseEvent = new MouseEvent();
                    mouseEvent.setWheel(mMouseValues[0]);
                    mouseEvent.setX(mMouseValues[1]);
                    mouseEvent.setY(mMouseValues[2]);
                    String s = " mouseWheel: " + mouseEvent.getWheel() + " mouseX: " + mouseEvent.getX() + " mouseY: " + mouseEvent.getY();

                    ButtonEvent buttonEvent2 = new ButtonEvent();
                    buttonEvent2.setEventTime(System.currentTimeMillis());
                    int slot2 = KeySlotAllocator.acquireSlot(100);
                    buttonEvent2.setGamepadIndex(slot2);
                    dispatchKeyEvents(
                            mButtonStates,
                            buttonEvent2,
                            null);
                }
                break;
            default:
                break;
        }
    }

    // Sends a down or up event for every button whose state changed since the last packet.
    private void dispatchKeyEvents(
            int[] newState,
            ButtonEvent buttonEvent,
            int[] newWheelState) {
        // A slot's history map is created on first use; since missing keys read 0, the first
        // report sends DOWN for pressed buttons and nothing for released ones. Example: index 43
        // going 0, 1, 1, 0 gives nothing, DOWN, nothing, UP, each with key code mapKeyCode(43) =
        // 64.
        if (mGamepadKeyMap.get(buttonEvent.getGamepadIndex()) == null) {
            SparseIntArray temp = new SparseIntArray();
            mGamepadKeyMap.put(buttonEvent.getGamepadIndex(), temp);
        }
        for (int i = 0; i < newState.length; i++) {
            int keyCode = 0;
            if (newState[i] == 1) {
                // Only a change produces an event, and the new state is stored right after it, so
                // a held button sends one DOWN however many reports repeat it.
                if (mGamepadKeyMap.get(buttonEvent.getGamepadIndex()).get(i) != 1) {
                    keyCode = mapKeyCode(i);
                    sendButtonEvent(KeyEvent.ACTION_DOWN, keyCode, buttonEvent);
                    mGamepadKeyMap.get(buttonEvent.getGamepadIndex()).put(i, 1);
                }
            } else {
                if (mGamepadKeyMap.get(buttonEvent.getGamepadIndex()).get(i) != 0) {
                    keyCode = mapKeyCode(i);
                    sendButtonEvent(KeyEvent.ACTION_UP, keyCode, buttonEvent);
                    mGamepadKeyMap.get(buttonEvent.getGamepadIndex()).put(i, 0);
                }
            }
        }
    }

    // Maps a button-state index to the key code reported for it.
    public int mapKeyCode(int keyCode) {
        // Each index a parser can set maps to a fixed code; several indices share a code, and any
        // unlisted index, such as 76-100 or 182-239, falls to the default 64.
        switch (keyCode) {
            case 0:
                return 61;
            case 1:
                return 57;
            case 2:
                return 113;
            case 3:
                return 1001;
            case 4:
            case 59:
                return 8;
            case 5:
                return 9;
            case 6:
                return 10;
            case 7:
                return 11;
            case 8:
                return 16;
            case 9:
                return 32;
            case 10:
                return 51;
            case 11:
                return 47;
            case 12:
                return 29;
            case 13:
                return 32;
            case 14:
                return 1002;
            case 15:
                return 62;
            case 16:
                return 65536;
            case 17:
                return 268435456;
            case 18:
                return 536870912;
            case 19:
                return 1004;
            case 20:
                return 1005;
            case 21:
                return 59;
            case 22:
                return 70;
            case 23:
                return 41;
            case 24:
                return 45;
            case 25:
                return 35;
            case 26:
                return 33;
            case 27:
                return 12;
            case 28:
                return 52;
            case 29:
                return 46;
            case 30:
                return 31;
            case 31:
                return 54;
            case 32:
                return 30;
            case 33:
                return 200;
            case 34:
                return 201;
            case 35:
                return 34;
            case 36:
                return 203;
            case 37:
                return 145;
            case 38:
                return 146;
            case 39:
                return 147;
            case 40:
                return 148;
            case 41:
                return 149;
            case 42:
                return 150;
            case 43:
                return 64;
            case 44:
                return 128;
            case 45:
                return 256;
            case 46:
                return 512;
            case 47:
                return 1024;
            case 48:
                return 2048;
            case 49:
                return 4096;
            case 50:
                return 8192;
            case 51:
                return 16;
            case 52:
                return 32;
            case 53:
                return 65536;
            case 54:
                return 16384;
            case 55:
                return 32768;
            case 56:
                return 1;
            case 57:
                return 2;
            case 58:
                return 4;
            case 60:
                return 196;
            case 61:
                return 197;
            case 62:
                return 198;
            case 63:
                return 199;
            case 64:
                return 188;
            case 65:
                return 189;
            case 66:
                return 190;
            case 67:
                return 191;
            case 68:
                return 192;
            case 69:
                return 193;
            case 70:
                return 194;
            case 71:
                return 195;
            case 72:
                return 200;
            case 73:
                return 201;
            case 74:
                return 202;
            case 75:
                return 203;
            case 101:
                return 111;
            case 102:
                return 131;
            case 103:
                return 132;
            case 104:
                return 133;
            case 105:
                return 134;
            case 106:
                return 135;
            case 107:
                return 136;
            case 108:
                return 137;
            case 109:
                return 138;
            case 110:
                return 139;
            case 111:
                return 140;
            case 112:
                return 141;
            case 113:
                return 142;
            case 114:
                return 370;
            case 115:
                return 116;
            case 116:
                return 121;
            case 117:
                return 68;
            case 118:
                return 69;
            case 119:
                return 67;
            case 120:
                return 124;
            case 121:
                return 374;
            case 122:
                return 92;
            case 123:
                return 143;
            case 124:
                return 154;
            case 125:
                return 155;
            case 126:
                return 156;
            case 127:
                return 157;
            case 128:
                return 48;
            case 129:
                return 53;
            case 130:
                return 49;
            case 131:
                return 37;
            case 132:
                return 43;
            case 133:
                return 44;
            case 134:
                return 71;
            case 135:
                return 72;
            case 136:
                return 112;
            case 137:
                return 123;
            case 138:
                return 93;
            case 139:
                return 115;
            case 140:
                return 36;
            case 141:
                return 38;
            case 142:
                return 39;
            case 143:
                return 40;
            case 144:
                return 73;
            case 145:
                return 74;
            case 146:
                return 75;
            case 147:
                return 66;
            case 148:
                return 50;
            case 149:
                return 30;
            case 150:
                return 42;
            case 151:
                return 55;
            case 152:
                return 56;
            case 153:
                return 76;
            case 154:
                return 382;
            case 155:
                return 381;
            case 156:
                return 380;
            case 157:
                return 379;
            case 158:
                return 158;
            case 159:
                return 401;
            case 160:
                return 122;
            case 161:
                return 13;
            case 162:
                return 14;
            case 163:
                return 15;
            case 164:
                return 16;
            case 165:
                return 7;
            case 166:
                return 1003;
            case 167:
                return 1004;
            case 168:
                return 1005;
            case 169:
                return 1006;
            case 170:
                return 1007;
            case 171:
                return 1008;
            case 172:
                return 151;
            case 173:
                return 152;
            case 174:
                return 153;
            case 175:
                return 144;
            case 176:
                return 160;
            case 177:
                return 114;
            case 178:
                return 60;
            case 179:
                return 58;
            case 180:
                return 284;
            case 181:
                return 145;
            default:
                return 64;
        }
    }

    /**
     * Builds the KeyEvent and fills the ButtonEvent, then translates the code with
     * KeyMap.toDeviceCode using the device name and, for G5 names only, mG5Model. Only ACTION_DOWN
     * reaches mCallback.onKeyPressed, with its label from KeyMapConfig.getKeyLabels; up events are
     * only logged.
     */
    private void sendButtonEvent(int action, int keyCode, ButtonEvent buttonEvent) {

        KeyEvent keyEvent = new KeyEvent(action, keyCode);
        buttonEvent.setKeyEvent(keyEvent);
        buttonEvent.setAction(action);
        buttonEvent.setKeyCode(keyCode);

        String deviceName = mBluetoothDevice.getName();
        int g5Model = 0;
        // Other devices pass 0, so the key mapping sees a model only when the name contains the G5
        // marker.
        if (mBluetoothDevice.getName().contains("Gamesir-G5")) {
            g5Model = mG5Model;
        }

        if ((mCallback != null) && action == KeyEvent.ACTION_DOWN) {
            mCallback.onKeyPressed(KeyMap.toDeviceCode(deviceName, keyCode, g5Model), (String) KeyMapConfig.getKeyLabels(deviceName, BluetoothBLeService.this, g5Model).get(KeyMap.toDeviceCode(deviceName, keyCode, g5Model)));
        }

        Logger.debug(TAG, "Button: action=" + action
                + ", key:" + (String) KeyMapConfig.getKeyLabels(deviceName, BluetoothBLeService.this, g5Model).get(KeyMap.toDeviceCode(deviceName, keyCode, g5Model)) + " " + KeyMap.toDeviceCode(deviceName, keyCode, g5Model) + " KeyCode is " + keyCode);
    }

    //Parse Gamepad values packet (Classic packet)
    private void parseGamepadPacket(int[] values) {
        // Classic 0xc4 layout: sticks in values[2]-[5] and triggers in [6]-[7], all 8-bit and
        // centered on 128; buttons in bits of [8] and [9]; hat in the low nibble of [10]. Indices
        // 100-199 are cleared first, so keyboard keys left from an X1 report read as released.
        Logger.error(TAG, "case c4");

        //Reset Joystick and DPAD values
        for (int i = 100; i < 200; i++) {
            mButtonStates[i] = 0;
        }

        //left stick
        int LX = values[2];
        // Example: a raw 64 gives (64 - 128) / 128 = -0.5 for the left stick X axis.
        float axisLX = normalizeAxis128(LX);
        mAxisValues[0] = axisLX;
        mInputKeyState.LX = LX;
        mInputKeyState.AXIS_LX = axisLX;

        int LY = values[3];
        float axisLY = normalizeAxis128(LY);
        mAxisValues[1] = axisLY;
        mInputKeyState.LY = LY;
        mInputKeyState.AXIS_LY = axisLY;

        int RX = values[4];
        float axisRX = normalizeAxis128(RX);
        mAxisValues[2] = axisRX;
        mInputKeyState.RX = RX;
        mInputKeyState.AXIS_RX = axisRX;

        int RY = values[5];
        float axisRY = normalizeAxis128(RY);
        mAxisValues[3] = axisRY;
        mInputKeyState.RY = RY;
        mInputKeyState.AXIS_RY = axisRY;

        float gas_left = normalizeAxis128(values[6]);
        mInputKeyState.AXIS_L2 = values[6];
        // Triggers get a second snap after normalizeAxis128, which zeroes every result below
        // 0.002, the whole negative half included: raw 0 gives -1 then 0, raw 192 gives 0.5, raw
        // 255 gives 0.992 then 1.
        gas_left = gas_left > 0.98 ? 1 : gas_left;
        gas_left = gas_left < 0.002 ? 0 : gas_left;

        mAxisValues[4] = gas_left;
        float gas_right = normalizeAxis128(values[7]);
        mInputKeyState.AXIS_R2 = values[7];
        gas_right = gas_right > 0.98 ? 1 : gas_right;
        gas_right = gas_right < 0.002 ? 0 : gas_right;
        mAxisValues[5] = gas_right;
        //Allocate Button States
        if ((values[8] & 0x01) == 0x01) {
            mButtonStates[43] = 1;
            mInputKeyState.BTN_A = 1;
        } else {
            mButtonStates[43] = 0;
            mInputKeyState.BTN_A = 0;
        }
        // Bits of values[8]: 0x01 A (43), 0x02 B (44), 0x04 C (17), 0x08 X (45), 0x10 Y (46), 0x20
        // Z (18), 0x40 L1 (47), 0x80 R1 (48); each check writes both the button index and the
        // state field.
        if ((values[8] & 0x02) == 0x02) {
            mButtonStates[44] = 1;
            mInputKeyState.BTN_B = 1;
        } else {
            mButtonStates[44] = 0;
            mInputKeyState.BTN_B = 0;
        }
        if ((values[8] & 0x08) == 0x08) {
            mButtonStates[45] = 1;
            mInputKeyState.BTN_X = 1;
        } else {
            mButtonStates[45] = 0;
            mInputKeyState.BTN_X = 0;
        }
        if ((values[8] & 0x10) == 0x10) {
            mButtonStates[46] = 1;
            mInputKeyState.BTN_Y = 1;
        } else {
            mButtonStates[46] = 0;
            mInputKeyState.BTN_Y = 0;
        }
        if ((values[8] & 0x40) == 0x40) {
            mButtonStates[47] = 1;
            mInputKeyState.BTN_L1 = 1;
        } else {
            mButtonStates[47] = 0;
            mInputKeyState.BTN_L1 = 0;
        }
        if ((values[8] & 0x80) == 0x80) {
            mButtonStates[48] = 1;
            mInputKeyState.BTN_R1 = 1;
        } else {
            mButtonStates[48] = 0;
            mInputKeyState.BTN_R1 = 0;
        }
        if ((values[8] & 0x04) == 0x04) {
            mButtonStates[17] = 1;
            mInputKeyState.BTN_C = 1;
        } else {
            mButtonStates[17] = 0;
            mInputKeyState.BTN_C = 0;
        }
        if ((values[8] & 0x20) == 0x20) {
            mButtonStates[18] = 1;
            mInputKeyState.BTN_Z = 1;
        } else {
            mButtonStates[18] = 0;
            mInputKeyState.BTN_Z = 0;
        }

        // Bits of values[9]: 0x01 L2 (49), 0x02 R2 (50), 0x04 select (51), 0x08 start (52), 0x10
        // home (53), 0x20 L3 (54), 0x40 R3 (55).
        if ((values[9] & 0x01) == 0x01) {
            mButtonStates[49] = 1;
            mInputKeyState.BTN_L2 = 1;
        } else {
            mButtonStates[49] = 0;
            mInputKeyState.BTN_L2 = 0;
        }
        if ((values[9] & 0x02) == 0x02) {
            mButtonStates[50] = 1;
            mInputKeyState.BTN_R2 = 1;
        } else {
            mButtonStates[50] = 0;
            mInputKeyState.BTN_R2 = 0;
        }
        if ((values[9] & 0x10) == 0x10) {
            mButtonStates[53] = 1;
            mInputKeyState.BTN_HOME = 1;
        } else {
            mButtonStates[53] = 0;
            mInputKeyState.BTN_HOME = 0;
        }
        if ((values[9] & 0x04) == 0x04) {
            mButtonStates[51] = 1;
            mInputKeyState.BTN_SELECT = 1;
        } else {
            mButtonStates[51] = 0;
            mInputKeyState.BTN_SELECT = 0;
        }

        if ((values[9] & 0x08) == 0x08) {
            mButtonStates[52] = 1;
            mInputKeyState.BTN_START = 1;
        } else {
            mButtonStates[52] = 0;
            mInputKeyState.BTN_START = 0;
        }
        if ((values[9] & 0x20) == 0x20) {
            mButtonStates[54] = 1;
            mInputKeyState.BTN_L3 = 1;
        } else {
            mButtonStates[54] = 0;
            mInputKeyState.BTN_L3 = 0;
        }
        if ((values[9] & 0x40) == 0x40) {
            mButtonStates[55] = 1;
            mInputKeyState.BTN_R3 = 1;
        } else {
            mButtonStates[55] = 0;
            mInputKeyState.BTN_R3 = 0;
        }

        // Hat values 1-8 run clockwise from up; each case sets the mDpad bitmask and the hat axes,
        // so 2 gives mDpad 9 (up and right) and axes (1, -1). 0 and 9-15 mean centered.
        switch (values[10] & 15) {
            case 1:
                mDpad = 1;
                mAxisValues[6] = 0;
                mAxisValues[7] = -1;
                break;
            case 2:
                mDpad = 9;
                mAxisValues[6] = 1;
                mAxisValues[7] = -1;
                break;
            case 3:
                mDpad = 8;
                mAxisValues[6] = 1;
                mAxisValues[7] = 0;
                break;
            case 4:
                mDpad = 10;
                mAxisValues[6] = 1;
                mAxisValues[7] = 1;
                break;
            case 5:
                mDpad = 2;
                mAxisValues[6] = 0;
                mAxisValues[7] = 1;
                break;
            case 6:
                mDpad = 6;
                mAxisValues[6] = -1;
                mAxisValues[7] = 1;
                break;
            case 7:
                mDpad = 4;
                mAxisValues[6] = -1;
                mAxisValues[7] = 0;
                break;
            case 8:
                mDpad = 5;
                mAxisValues[6] = -1;
                mAxisValues[7] = -1;
                break;
            default:
                mDpad = 0;
                mAxisValues[6] = 0;
                mAxisValues[7] = 0;
                break;
        }
        // The bitmask is split into DPAD buttons 56-59 so dispatchKeyEvents reports each direction
        // separately; a diagonal presses two of them.
        if ((mDpad & 1) == 1) {
            mButtonStates[56] = 1;
            mInputKeyState.DPAD_UP = 1;
        } else {
            mButtonStates[56] = 0;
            mInputKeyState.DPAD_UP = 0;
        }
        if ((mDpad & 2) == 2) {
            mButtonStates[57] = 1;
            mInputKeyState.DPAD_DOWN = 1;
        } else {
            mButtonStates[57] = 0;
            mInputKeyState.DPAD_DOWN = 0;
        }
        if ((mDpad & 4) == 4) {
            mButtonStates[58] = 1;
            mInputKeyState.DPAD_LEFT = 1;
        } else {
            mButtonStates[58] = 0;
            mInputKeyState.DPAD_LEFT = 0;
        }
        if ((mDpad & 8) == 8) {
            mButtonStates[59] = 1;
            mInputKeyState.DPAD_RIGHT = 1;
        } else {
            mButtonStates[59] = 0;
            mInputKeyState.DPAD_RIGHT = 0;
        }

        // onKeyState sees the full state before the caller dispatches key events from
        // mButtonStates.
        if (mCallback != null) {
            mCallback.onKeyState(mInputKeyState);
        }
        mHasTouchData = false;
        Logger.error(TAG, "hasTouchData " + mHasTouchData);
    }

    //Parse G5 values packet
    private void parseG5Packet(int[] values) {
        // G5 0xc5 layout: 10-bit left stick in values[2]-[4], 10-bit right stick in [4]-[6],
        // triggers in [7]-[8], buttons in [9], [10], the high nibble of [11], [12] and the low
        // nibble of [15], hat in the low nibble of [11], and a 10-bit touch position in [13]-[15].
        StringBuilder stringBuilder2 = new StringBuilder();
        for (int i = 0; i < values.length; ++i) {
            stringBuilder2.append(String.format("%02x ", values[i]));
        }
        Logger.debug(TAG, "正在解析G5数据 " + stringBuilder2.toString());
        //Reset Joystick and DPAD values
        for (int i = 100; i < 200; i++) {
            mButtonStates[i] = 0;
        }

        // Coming from the X1 layout the array is replaced, which zeroes the stored touch and C
        // flags.
        if (mMouseValues.length != 4) {
            mMouseValues = new int[4];
        }

        //left stick
        int left3dx = (values[2] << 2) + ((values[3] & 0xC0) >> 6);
        // Left X is all of values[2] shifted up two plus the top two bits of values[3]: 0x80 and
        // 0x00 give 512, which normalizeAxis512 maps to 0, and 1023 maps to 1.
        float axisLX = normalizeAxis512(left3dx);
        mAxisValues[0] = axisLX;
        Logger.error(TAG, "left3dxy touchX" + (left3dx) + ", stick:" + axisLX);
        mInputKeyState.LX = left3dx;
        mInputKeyState.AXIS_LX = axisLX;

        // Left Y is the low six bits of values[3] shifted up four plus the high nibble of
        // values[4], again 0-1023 centered on 512.
        int left3dy = ((values[3] & 0x3f) << 4) + ((values[4] & 0xf0) >> 4);
        float axisLY = normalizeAxis512(left3dy);
        mAxisValues[1] = axisLY;
        mInputKeyState.LY = left3dy;
        mInputKeyState.AXIS_LY = axisLY;
        Logger.error(TAG, "left3dxy touchY" + (left3dy) + ", stick:" + axisLY);

        //right stick
        int touch3dx = ((values[4] & 0xf) << 6) + ((values[5] & 0xfc) >> 2);
        // The right stick is also 10-bit but normalized around 256, so 384 gives 0.5 and every
        // value from 507 up is clamped to 1.
        float axisRX = normalizeAxis256((float) touch3dx);
        mAxisValues[2] = axisRX;
        mInputKeyState.RX = touch3dx;
        mInputKeyState.AXIS_RX = axisRX;
        Logger.error(TAG, "right3dxy touchX:" + (touch3dx) + ", stick:" + axisRX);

        // Right Y takes the low two bits of values[5] as bits 8-9 and all of values[6] as bits
        // 0-7.
        int touch3dy = ((values[5] & 0x03) << 8) + values[6];
        float axisRY = normalizeAxis256((float) touch3dy);
        mAxisValues[3] = axisRY;
        mInputKeyState.RY = touch3dy;
        mInputKeyState.AXIS_RY = axisRY;
        Logger.error(TAG, "right3dxy touchY:" + (touch3dy) + ", stick:" + axisRY);

        //Left and Right gas buttons
        float gas_left = normalizeAxis128(values[7]);
        // Unlike the classic report, G5 triggers use normalizeAxis128 without the second snap, so
        // a raw 0 stays -1.
        mInputKeyState.AXIS_L2 = values[7];
        mAxisValues[4] = gas_left;
        float gas_right = normalizeAxis128(values[8]);
        mInputKeyState.AXIS_R2 = values[8];
        mAxisValues[5] = gas_right;

        // Bit 0x04 of values[9] drives both the C flag held in mMouseValues[3] and index 17 with
        // BTN_Z. BTN_C on the new state object is written only on the report where the bit
        // changes, since mMouseValues[3] keeps the previous value.
        if ((values[9] & 0x04) == 0x04) {
            if (mMouseValues[3] != 1) {
                mMouseValues[3] = 1;
                mInputKeyState.BTN_C = 1;
            }
        } else {
            if (mMouseValues[3] != 0) {
                mMouseValues[3] = 0;
                mInputKeyState.BTN_C = 0;
            }
        }
        if ((values[9] & 0x04) == 0x04) {
            mButtonStates[17] = 1;
            mInputKeyState.BTN_Z = 1;
        } else {
            mButtonStates[17] = 0;
            mInputKeyState.BTN_Z = 0;
        }
        // Bit 0x20 sets index 18 without a matching state field.
        if ((values[9] & 0x20) == 0x20) {
            mButtonStates[18] = 1;
        } else {
            mButtonStates[18] = 0;
        }

        if ((values[9] & 0x01) == 0x01) {
            mButtonStates[43] = 1;
            mInputKeyState.BTN_A = 1;
        } else {
            mButtonStates[43] = 0;
            mInputKeyState.BTN_A = 0;
        }
        if ((values[9] & 0x02) == 0x02) {
            mButtonStates[44] = 1;
            mInputKeyState.BTN_B = 1;
        } else {
            mButtonStates[44] = 0;
            mInputKeyState.BTN_B = 0;
        }
        if ((values[9] & 0x08) == 0x08) {
            mButtonStates[45] = 1;
            mInputKeyState.BTN_X = 1;
        } else {
            mButtonStates[45] = 0;
            mInputKeyState.BTN_X = 0;
        }
        if ((values[9] & 0x10) == 0x10) {
            mButtonStates[46] = 1;
            mInputKeyState.BTN_Y = 1;
        } else {
            mButtonStates[46] = 0;
            mInputKeyState.BTN_Y = 0;
        }
        if ((values[9] & 0x40) == 0x40) {//shoulder
            mButtonStates[47] = 1;
            mInputKeyState.BTN_L1 = 1;
        } else {
            mButtonStates[47] = 0;
            mInputKeyState.BTN_L1 = 0;
        }
        if ((values[9] & 0x80) == 0x80) {
            mButtonStates[48] = 1;
            mInputKeyState.BTN_R1 = 1;
        } else {
            mButtonStates[48] = 0;
            mInputKeyState.BTN_R1 = 0;
        }
        if ((values[10] & 0x01) == 0x01) {
            mButtonStates[49] = 1;
            mInputKeyState.BTN_L2 = 1;
        } else {
            mButtonStates[49] = 0;
            mInputKeyState.BTN_L2 = 0;
        }
        if ((values[10] & 0x02) == 0x02) {
            mButtonStates[50] = 1;
            mInputKeyState.BTN_R2 = 1;
        } else {
            mButtonStates[50] = 0;
            mInputKeyState.BTN_R2 = 0;
        }

        if ((values[10] & 0x04) == 0x04) {
            mButtonStates[51] = 1;
            mInputKeyState.BTN_SELECT = 1;
        } else {
            mButtonStates[51] = 0;
            mInputKeyState.BTN_SELECT = 0;
        }

        if ((values[10] & 0x08) == 0x08) {
            mButtonStates[52] = 1;
            mInputKeyState.BTN_START = 1;
        } else {
            mButtonStates[52] = 0;
            mInputKeyState.BTN_START = 0;
        }
        if ((values[10] & 0x10) == 0x10) {
            mButtonStates[53] = 1;
            mInputKeyState.BTN_HOME = 1;
        } else {
            mButtonStates[53] = 0;
            mInputKeyState.BTN_HOME = 0;
        }
        if ((values[10] & 0x20) == 0x20) {
            mButtonStates[54] = 1;
            mInputKeyState.BTN_L3 = 1;
        } else {
            mButtonStates[54] = 0;
            mInputKeyState.BTN_L3 = 0;
        }
        if ((values[10] & 0x40) == 0x40) {
            mButtonStates[55] = 1;
            mInputKeyState.BTN_R3 = 1;
        } else {
            mButtonStates[55] = 0;
            mInputKeyState.BTN_R3 = 0;
        }

        // Bit 0x80 of values[10] is the touch flag, stored in mMouseValues[0] and written to
        // BTN_TOUCH only on the report where it changes.
        if ((values[10] & 0x80) == 0x80) {
            if (mMouseValues[0] != 1) {
                mMouseValues[0] = 1;
                mInputKeyState.BTN_TOUCH = 1;
            }
        } else {
            if (mMouseValues[0] != 0) {
                mMouseValues[0] = 0;
                mInputKeyState.BTN_TOUCH = 0;
            }
        }

        // Same clockwise hat table as the classic report, read from the low nibble of values[11].
        switch (values[11] & 15) {
            case 1:
                mDpad = 1;
                mAxisValues[6] = 0;
                mAxisValues[7] = -1;
                break;
            case 2:
                mDpad = 9;
                mAxisValues[6] = 1;
                mAxisValues[7] = -1;
                break;
            case 3:
                mDpad = 8;
                mAxisValues[6] = 1;
                mAxisValues[7] = 0;
                break;
            case 4:
                mDpad = 10;
                mAxisValues[6] = 1;
                mAxisValues[7] = 1;
                break;
            case 5:
                mDpad = 2;
                mAxisValues[6] = 0;
                mAxisValues[7] = 1;
                break;
            case 6:
                mDpad = 6;
                mAxisValues[6] = -1;
                mAxisValues[7] = 1;
                break;
            case 7:
                mDpad = 4;
                mAxisValues[6] = -1;
                mAxisValues[7] = 0;
                break;
            case 8:
                mDpad = 5;
                mAxisValues[6] = -1;
                mAxisValues[7] = -1;
                break;
            default:
                mDpad = 0;
                mAxisValues[6] = 0;
                mAxisValues[7] = 0;
                break;
        }
        if ((mDpad & 1) == 1) {
            mButtonStates[56] = 1;
            mInputKeyState.DPAD_UP = 1;
        } else {
            mButtonStates[56] = 0;
            mInputKeyState.DPAD_UP = 0;
        }
        if ((mDpad & 2) == 2) {
            mButtonStates[57] = 1;
            mInputKeyState.DPAD_DOWN = 1;
        } else {
            mButtonStates[57] = 0;
            mInputKeyState.DPAD_DOWN = 0;
        }
        if ((mDpad & 4) == 4) {
            mButtonStates[58] = 1;
            mInputKeyState.DPAD_LEFT = 1;
        } else {
            mButtonStates[58] = 0;
            mInputKeyState.DPAD_LEFT = 0;
        }
        if ((mDpad & 8) == 8) {
            mButtonStates[59] = 1;
            mInputKeyState.DPAD_RIGHT = 1;
        } else {
            mButtonStates[59] = 0;
            mInputKeyState.DPAD_RIGHT = 0;
        }

        // The high bits of values[11] hold L4, R4, L5 and R5 (60-63); values[12] holds eight more
        // buttons (64-71) and the low nibble of values[15] four more (72-75).
        if ((values[11] & 0x10) == 0x10) {
            mButtonStates[60] = 1;
            mInputKeyState.BTN_L4 = 1;
            Logger.debug(TAG, "dev b9 down");
        } else {
            mButtonStates[60] = 0;
            mInputKeyState.BTN_L4 = 0;
            Logger.debug(TAG, "dev b9 up");
        }
        if ((values[11] & 0x20) == 0x20) {
            Logger.debug(TAG, "dev b10 down");
            mButtonStates[61] = 1;
            mInputKeyState.BTN_R4 = 1;
        } else {
            Logger.debug(TAG, "dev b10 up");
            mButtonStates[61] = 0;
            mInputKeyState.BTN_R4 = 0;
        }
        if ((values[11] & 0x40) == 0x40) {
            Logger.debug(TAG, "dev b11 down");
            mButtonStates[62] = 1;
            mInputKeyState.BTN_L5 = 1;
        } else {
            mButtonStates[62] = 0;
            mInputKeyState.BTN_L5 = 0;
        }
        if ((values[11] & 0x80) == 0x80) {
            Logger.debug(TAG, "dev b12 down");
            mButtonStates[63] = 1;
            mInputKeyState.BTN_R5 = 1;
        } else {
            mButtonStates[63] = 0;
            mInputKeyState.BTN_R5 = 0;
        }

        if ((values[12] & 0x01) == 0x01) {//1
            Logger.debug(TAG, "dev b1 down");
            mButtonStates[64] = 1;
            mInputKeyState.BTN_A_PLUS = 1;
        } else {
            mButtonStates[64] = 0;
            mInputKeyState.BTN_A_PLUS = 0;
        }

        if ((values[12] & 0x02) == 0x02) {//2
            mButtonStates[65] = 1;
            mInputKeyState.BTN_X_PLUS = 1;
            Logger.debug(TAG, "dev b2 down");
        } else {
            mButtonStates[65] = 0;
            mInputKeyState.BTN_X_PLUS = 0;
        }

        if ((values[12] & 0x04) == 0x04) {//3
            mButtonStates[66] = 1;
            mInputKeyState.BTN_Y_PLUS = 1;
            Logger.debug(TAG, "dev b3 down");
        } else {
            mButtonStates[66] = 0;
            mInputKeyState.BTN_Y_PLUS = 0;
        }

        if ((values[12] & 0x08) == 0x08) {//4
            mButtonStates[67] = 1;
            mInputKeyState.BTN_B_PLUS = 1;
            Logger.debug(TAG, "dev b4 down");
        } else {
            mButtonStates[67] = 0;
            mInputKeyState.BTN_B_PLUS = 0;
        }

        if ((values[12] & 0x10) == 0x10) {//5
            mButtonStates[68] = 1;
            mInputKeyState.BTN_1 = 1;
            Logger.debug(TAG, "dev b5 down");
        } else {
            mButtonStates[68] = 0;
            mInputKeyState.BTN_1 = 0;
        }

        if ((values[12] & 0x20) == 0x20) {//6
            mButtonStates[69] = 1;
            mInputKeyState.BTN_2 = 1;
            Logger.debug(TAG, "dev b6 down");
        } else {
            mButtonStates[69] = 0;
            mInputKeyState.BTN_2 = 0;
        }

        if ((values[12] & 0x40) == 0x40) {//7
            mButtonStates[70] = 1;
            mInputKeyState.BTN_3 = 1;
            Logger.debug(TAG, "dev b7 down");
        } else {
            mButtonStates[70] = 0;
            mInputKeyState.BTN_3 = 0;
        }

        if ((values[12] & 0x80) == 0x80) {//8
            mButtonStates[71] = 1;
            mInputKeyState.BTN_4 = 1;
            Logger.debug(TAG, "dev b8 down");
        } else {
            mButtonStates[71] = 0;
            mInputKeyState.BTN_4 = 0;
        }

        if ((values[15] & 0x01) == 0x01) {
            mButtonStates[72] = 1;
            mInputKeyState.BTN_POWER = 1;
            Logger.debug(TAG, "dev b13 down");
        } else {
            mButtonStates[72] = 0;
            mInputKeyState.BTN_POWER = 0;
        }

        if ((values[15] & 0x02) == 0x02) {
            mButtonStates[73] = 1;
            mInputKeyState.BTN_MODE = 1;
            Logger.debug(TAG, "dev b14 down");
        } else {
            mButtonStates[73] = 0;
            mInputKeyState.BTN_MODE = 0;
        }

        if ((values[15] & 0x04) == 0x04) {
            mButtonStates[74] = 1;
            mInputKeyState.BTN_TURBO = 1;
            Logger.debug(TAG, "dev b15 down");
        } else {
            mButtonStates[74] = 0;
            mInputKeyState.BTN_TURBO = 0;
        }

        if ((values[15] & 0x08) == 0x08) {
            mButtonStates[75] = 1;
            mInputKeyState.BTN_CLEAR = 1;
            Logger.debug(TAG, "dev b16 down");
        } else {
            mButtonStates[75] = 0;
            mInputKeyState.BTN_CLEAR = 0;
        }

        // Touch X is values[13] shifted up two plus the top two bits of [14]; touch Y is the low
        // six bits of [14] shifted up four plus the high nibble of [15], which is why only the low
        // nibble of [15] carries buttons.
        mHasTouchData = true;
        int touchX = (values[13] << 2) + ((values[14] & 0xc0) >> 6);
        mMouseValues[1] = touchX;
        int touchY = ((values[14] & 0x3f) << 4) + ((values[15] & 0xf0) >> 4);
        mMouseValues[2] = touchY;

        // A touch at (0, 0) counts as no touch and clears the flag. Any other position replaces
        // the right-stick axes with normalizeAxis256 of the touch coordinates, so touch overrides
        // the stick for that report.
        if (mMouseValues[1] == 0 && mMouseValues[2] == 0) {
            mMouseValues[0] = 0;
        } else {
            mAxisValues[2] = normalizeAxis256((float) mMouseValues[1]);
            mAxisValues[3] = normalizeAxis256((float) mMouseValues[2]);
        }

        // The callback gets the state before touch has changed the axes array, since onKeyState
        // receives mInputKeyState and the touch coordinates only go into mAxisValues and
        // mMouseValues.
        if (mCallback != null) {
            mCallback.onKeyState(mInputKeyState);
        }
        Logger.error(TAG, "touch数据 x:" + mMouseValues[1] + ",y:" + mMouseValues[2]);
        Logger.error(TAG, "touch数据->右摇杆 x:" + mAxisValues[2] + ",y:" + mAxisValues[3]);
    }

    //Parse X1 values packet
    private void parseX1Packet(int[] values, int index) {
        // Mouse and keyboard layout from values[index]: button bits at index, signed 16-bit X at
        // +1..+2 and Y at +3..+4, a signed wheel at +5, modifier bits at +6 and up to six key
        // codes at +7..+12, so values needs index + 13 entries. Called with index 2 for 0xc6
        // reports and 3 for ffe2 mouse reports.
        StringBuilder stringBuilder2 = new StringBuilder();
        for (int i = 0; i < values.length; ++i) {
            stringBuilder2.append(String.format("%02x ", values[i]));
        }
        Logger.debug(TAG, "正在解析X1数据 " + stringBuilder2.toString());

        // Clearing 100-199 also releases keys 101-181 and the right-hand modifiers 177-180, which
        // the modifier checks below only ever set.
        for (int i = 100; i < 200; i++) {
            mButtonStates[i] = 0;
        }

        if (mMouseValues.length != 3) {
            mMouseValues = new int[3];
        }

        //mouse key
        if ((values[index] & 0x01) == 0x01) {
            Logger.error("dvc", "mouse_left");
            mButtonStates[3] = 1;
        } else {
            mButtonStates[3] = 0;
        }
        // Button bits at values[index]: 0x01 left (3), 0x02 right (14), 0x08 (19); names without
        // the G5 marker also read 0x10 (20) and 0x04 as the wheel key (166).
        if ((values[index] & 0x02) == 0x02) {
            Logger.error("dvc", "mouse_right");
            mButtonStates[14] = 1;
        } else {
            mButtonStates[14] = 0;
        }
        if ((values[index] & 0x08) == 0x08) {
            Logger.error("dvc", "mouse_4");
            mButtonStates[19] = 1;
        } else {
            mButtonStates[19] = 0;
        }

        if (!mBluetoothDevice.getName().contains("Gamesir-G5")) {
            if ((values[index] & 0x10) == 0x10) {
                Logger.error("dvc", "mouse_5");
                mButtonStates[20] = 1;
            } else {
                mButtonStates[20] = 0;
            }

            if ((values[index] & 0x04) == 0x04) {
                Logger.error("dvc", "mouse_wheelkey");
                mButtonStates[166] = 1;
            } else {
                mButtonStates[166] = 0;
            }
        }

        //mouse wheel
        mMouseValues[0] = (byte) (values[index + 5]);
        // The wheel byte is cast to a signed byte, so 0x01 is +1 and 0xFF is -1; a positive value
        // presses index 169, a negative one 170, and 0 releases both.
        if (mMouseValues[0] > 0) {
            mButtonStates[169] = 1;
            mButtonStates[170] = 0;
        } else if (mMouseValues[0] < 0) {
            mButtonStates[169] = 0;
            mButtonStates[170] = 1;
        } else {
            mButtonStates[169] = 0;
            mButtonStates[170] = 0;
        }

        //mouse x
        mMouseValues[1] = (byte) (values[index + 1]) << 8 | (values[index + 2] & 0xFF);

        //mouse y
        mMouseValues[2] = (byte) (values[index + 3]) << 8 | (values[index + 4] & 0xFF);
        // X and Y above are signed 16-bit deltas: the high byte keeps its sign through the (byte)
        // cast and the low byte is masked, so 0xFF, 0xFE gives -256 | 254 = -2.
        Logger.error("dvc", "mouse_Wheel:" + mMouseValues[0] + String.format("%02x", values[8]) + "mouse_x:" + mMouseValues[1] + " mouse_y:" + mMouseValues[2]);

        // Every index below 100 that a key code can set is cleared here, along with the hat axes,
        // so keys missing from this report read as released.
        mButtonStates[0] = 0;
        mButtonStates[4] = 0;
        mButtonStates[5] = 0;
        mButtonStates[6] = 0;
        mButtonStates[7] = 0;
        mButtonStates[10] = 0;
        mButtonStates[11] = 0;
        mButtonStates[12] = 0;
        mButtonStates[13] = 0;
        mButtonStates[15] = 0;
        mButtonStates[22] = 0;
        mButtonStates[23] = 0;
        mButtonStates[24] = 0;
        mButtonStates[25] = 0;
        mButtonStates[26] = 0;
        mButtonStates[27] = 0;
        mButtonStates[28] = 0;
        mButtonStates[29] = 0;
        mButtonStates[30] = 0;
        mButtonStates[31] = 0;
        mButtonStates[32] = 0;
        mButtonStates[35] = 0;
        mAxisValues[6] = 0;
        mAxisValues[7] = 0;
        mButtonStates[37] = 0;
        mButtonStates[38] = 0;
        mButtonStates[39] = 0;
        mButtonStates[40] = 0;
        mButtonStates[41] = 0;
        mButtonStates[42] = 0;

        // Modifier bits at values[index + 6]: 0x01 ctrl, 0x02 shift, 0x04 alt and 0x08 win on the
        // left (2, 21, 1, 160), and 0x10-0x80 the same keys on the right (177-180).
        if ((values[index + 6] & 0x01) == 0x01) {// left ctrl
            Logger.error("dvc", "ctrl");
            mButtonStates[2] = 1;
        } else {

            mButtonStates[2] = 0;
        }
        if ((values[index + 6] & 0x10) == 0x10) {// right ctrl
            Logger.error("dvc", "ctrl");
            mButtonStates[177] = 1;
        }

        if ((values[index + 6] & 0x02) == 0x02) {// left shift
            Logger.error("dvc", "shift");
            mButtonStates[21] = 1;
        } else {

            mButtonStates[21] = 0;
        }
        if ((values[index + 6] & 0x20) == 0x20) {// right shift
            Logger.error("dvc", "shift");
            mButtonStates[178] = 1;
        }

        if ((values[index + 6] & 0x04) == 0x04) {// left alt
            Logger.error("dvc", "alt");
            mButtonStates[1] = 1;
        } else {

            mButtonStates[1] = 0;
        }
        if ((values[index + 6] & 0x40) == 0x40) {// right alt
            Logger.error("dvc", "alt");
            mButtonStates[179] = 1;
        }

        if ((values[index + 6] & 0x08) == 0x08) {// left win
            Logger.error("dvc", "kb_win");
            mButtonStates[160] = 1;
        } else {

            mButtonStates[160] = 0;
        }
        if ((values[index + 6] & 0x80) == 0x80) {// right win
            Logger.error("dvc", "kb_win");
            mButtonStates[180] = 1;
        }
        // Each of the six key slots is matched against the chain below; 0 and unknown codes set
        // nothing. W, S and D also move the hat axes to Y -1, Y +1 and X +1.
        for (int i = 0; i < 6; i++) {
            if (values[index + 7 + i] == 0x04) {
                Logger.error("dvc", "kb_A");
                mButtonStates[12] = 1;
            } else if (values[index + 7 + i] == 0x05) {
                Logger.error("dvc", "kb_B");
                mButtonStates[32] = 1;
            } else if (values[index + 7 + i] == 0x06) {
                Logger.error("dvc", "kb_C");
                mButtonStates[30] = 1;
            } else if (values[index + 7 + i] == 0x07) {
                Logger.error("dvc", "kb_D");
                mButtonStates[13] = 1;
                mAxisValues[6] = 1;
            } else if (values[index + 7 + i] == 0x08) {
                Logger.error("dvc", "kb_E");
                mButtonStates[26] = 1;
            } else if (values[index + 7 + i] == 0x09) {
                Logger.error("dvc", "kb_F");
                mButtonStates[35] = 1;
            } else if (values[index + 7 + i] == 0x0A) {
                Logger.error("dvc", "kb_G");
                mButtonStates[25] = 1;
            } else if (values[index + 7 + i] == 0x10) {
                Logger.error("dvc", "kb_M");
                mButtonStates[23] = 1;
            } else if (values[index + 7 + i] == 0x14) {
                Logger.error("dvc", "kb_Q");
                mButtonStates[24] = 1;
            } else if (values[index + 7 + i] == 0x15) {
                Logger.error("dvc", "kb_R");
                mButtonStates[29] = 1;
            } else if (values[index + 7 + i] == 0x16) {
                Logger.error("dvc", "kb_S");
                mButtonStates[11] = 1;
                mAxisValues[7] = 1;
            } else if (values[index + 7 + i] == 0x1A) {
                Logger.error("dvc", "kb_W");
                mButtonStates[10] = 1;
                mAxisValues[7] = -1;
            } else if (values[index + 7 + i] == 0x1B) {
                Logger.error("dvc", "kb_X");
                mButtonStates[28] = 1;
            } else if (values[index + 7 + i] == 0x1D) {
                Logger.error("dvc", "kb_Z");
                mButtonStates[31] = 1;
            } else if (values[index + 7 + i] == 0x1E) {
                Logger.error("dvc", "kb_1");
                mButtonStates[4] = 1;
            } else if (values[index + 7 + i] == 0x59) {
                Logger.error("dvc", "kb_1");
                mButtonStates[37] = 1;
            } else if (values[index + 7 + i] == 0x1F) {
                Logger.error("dvc", "kb_2");
                mButtonStates[5] = 1;
            } else if (values[index + 7 + i] == 0x5A) {
                Logger.error("dvc", "kb_2");
                mButtonStates[38] = 1;
            } else if (values[index + 7 + i] == 0x20) {
                Logger.error("dvc", "kb_3");
                mButtonStates[6] = 1;
            } else if (values[index + 7 + i] == 0x5B) {
                Logger.error("dvc", "kb_3");
                mButtonStates[39] = 1;
            } else if (values[index + 7 + i] == 0x21) {
                Logger.error("dvc", "kb_4");
                mButtonStates[7] = 1;
            } else if (values[index + 7 + i] == 0x5C) {
                Logger.error("dvc", "kb_4");
                mButtonStates[40] = 1;
            } else if (values[index + 7 + i] == 0x22) {
                Logger.error("dvc", "kb_5");
                mButtonStates[27] = 1;
            } else if (values[index + 7 + i] == 0x5D) {
                Logger.error("dvc", "kb_5");
                mButtonStates[41] = 1;
            } else if (values[index + 7 + i] == 0x2B) {
                Logger.error("dvc", "kb_tab");
                mButtonStates[0] = 1;
            } else if (values[index + 7 + i] == 0x2C) {
                Logger.error("dvc", "kb_space");
                mButtonStates[15] = 1;
            } else if (values[index + 7 + i] == 0x2E) {//=+
                Logger.error("dvc", "kb_=");
                mButtonStates[22] = 1;
            } else if (values[index + 7 + i] == 0x29) {//esc
                Logger.error("dvc", "kb_esc");
                mButtonStates[101] = 1;
            } else if (values[index + 7 + i] == 0x3A) {//f1
                Logger.error("dvc", "kb_f1");
                mButtonStates[102] = 1;
            } else if (values[index + 7 + i] == 0x3B) {//f2
                Logger.error("dvc", "kb_f2");
                mButtonStates[103] = 1;
            } else if (values[index + 7 + i] == 0x3C) {//f3
                Logger.error("dvc", "kb_f3");
                mButtonStates[104] = 1;
            } else if (values[index + 7 + i] == 0x3D) {//f4
                Logger.error("dvc", "kb_f4");
                mButtonStates[105] = 1;
            } else if (values[index + 7 + i] == 0x3E) {//f5
                Logger.error("dvc", "kb_f5");
                mButtonStates[106] = 1;
            } else if (values[index + 7 + i] == 0x3F) {//f6
                Logger.error("dvc", "kb_f6");
                mButtonStates[107] = 1;
            } else if (values[index + 7 + i] == 0x40) {//f7
                Logger.error("dvc", "kb_f7");
                mButtonStates[108] = 1;
            } else if (values[index + 7 + i] == 0x41) {//f8
                Logger.error("dvc", "kb_f8");
                mButtonStates[109] = 1;
            } else if (values[index + 7 + i] == 0x42) {//f9
                Logger.error("dvc", "kb_f9");
                mButtonStates[110] = 1;
            } else if (values[index + 7 + i] == 0x43) {//f10
                Logger.error("dvc", "kb_f10");
                mButtonStates[111] = 1;
            } else if (values[index + 7 + i] == 0x44) {//f11
                Logger.error("dvc", "kb_f11");
                mButtonStates[112] = 1;
            } else if (values[index + 7 + i] == 0x45) {//f12
                Logger.error("dvc", "kb_f12");
                mButtonStates[113] = 1;
            } else if (values[index + 7 + i] == 0x46) {//PRTSCN/SysRq
                Logger.error("dvc", "kb_prtscn");
                mButtonStates[114] = 1;
            } else if (values[index + 7 + i] == 0x47) {//ScrollLock
                Logger.error("dvc", "kb_scroll");
                mButtonStates[115] = 1;
            } else if (values[index + 7 + i] == 0x48) {//pause
                Logger.error("dvc", "kb_pause");
                mButtonStates[116] = 1;
            } else if (values[index + 7 + i] == 0x35) {//~
                Logger.error("dvc", "kb_~");
                mButtonStates[117] = 1;
            } else if (values[index + 7 + i] == 0x2D) {//_-
                Logger.error("dvc", "kb_-");
                mButtonStates[118] = 1;
            } else if (values[index + 7 + i] == 0x2A) {//Back space
                Logger.error("dvc", "kb_Backspace");
                mButtonStates[119] = 1;
            } else if (values[index + 7 + i] == 0x49) {//Insert
                Logger.error("dvc", "kb_Insert");
                mButtonStates[120] = 1;
            } else if (values[index + 7 + i] == 0x4A) {
                Logger.error("dvc", "kb_Home");
                mButtonStates[121] = 1;
            } else if (values[index + 7 + i] == 0x4B) {
                Logger.error("dvc", "kb_PgUp");
                mButtonStates[122] = 1;
            } else if (values[index + 7 + i] == 0x54) {// /
                Logger.error("dvc", "kb_/");
                mButtonStates[124] = 1;
            } else if (values[index + 7 + i] == 0x55) {// *
                Logger.error("dvc", "kb_*");
                mButtonStates[125] = 1;
            } else if (values[index + 7 + i] == 0x56) {// -
                Logger.error("dvc", "kb_-");
                mButtonStates[126] = 1;
            } else if (values[index + 7 + i] == 0x57) {// +
                Logger.error("dvc", "kb_+");
                mButtonStates[127] = 1;
            } else if (values[index + 7 + i] == 0x17) {//t
                Logger.error("dvc", "kb_t");
                mButtonStates[128] = 1;
            } else if (values[index + 7 + i] == 0x1C) {//y
                Logger.error("dvc", "kb_y");
                mButtonStates[129] = 1;
            } else if (values[index + 7 + i] == 0x18) {//u
                Logger.error("dvc", "kb_u");
                mButtonStates[130] = 1;
            } else if (values[index + 7 + i] == 0x0C) {//i
                Logger.error("dvc", "kb_i");
                mButtonStates[131] = 1;
            } else if (values[index + 7 + i] == 0x12) {//o
                Logger.error("dvc", "kb_o");
                mButtonStates[132] = 1;
            } else if (values[index + 7 + i] == 0x13) {//p
                Logger.error("dvc", "kb_p");
                mButtonStates[133] = 1;
            } else if (values[index + 7 + i] == 0x2F) {// [
                Logger.error("dvc", "kb_[");
                mButtonStates[134] = 1;
            } else if (values[index + 7 + i] == 0x30) {// ]
                Logger.error("dvc", "kb_]");
                mButtonStates[135] = 1;
            } else if (values[index + 7 + i] == 0x4C) {//DELETE
                Logger.error("dvc", "kb_Delete");
                mButtonStates[136] = 1;
            } else if (values[index + 7 + i] == 0x4D) {
                Logger.error("dvc", "kb_End");
                mButtonStates[137] = 1;
            } else if (values[index + 7 + i] == 0x4E) {
                Logger.error("dvc", "kb_PgDn");
                mButtonStates[138] = 1;
            } else if (values[index + 7 + i] == 0x39) {//Caps Lock
                Logger.error("dvc", "kb_CapsLock");
                mButtonStates[139] = 1;
            } else if (values[index + 7 + i] == 0x0B) {// h
                Logger.error("dvc", "kb_h");
                mButtonStates[140] = 1;
            } else if (values[index + 7 + i] == 0x0D) {// j
                Logger.error("dvc", "kb_j");
                mButtonStates[141] = 1;
            } else if (values[index + 7 + i] == 0x0E) {// k
                Logger.error("dvc", "kb_k");
                mButtonStates[142] = 1;
            } else if (values[index + 7 + i] == 0x0F) {// l
                Logger.error("dvc", "kb_l");
                mButtonStates[143] = 1;
            } else if (values[index + 7 + i] == 0x31) {// backslash
                Logger.error("dvc", "kb_\\");
                mButtonStates[144] = 1;
            } else if (values[index + 7 + i] == 0x33) {// ;
                Logger.error("dvc", "kb_;");
                mButtonStates[145] = 1;
            } else if (values[index + 7 + i] == 0x34) {// '
                Logger.error("dvc", "kb_'");
                mButtonStates[146] = 1;
            } else if (values[index + 7 + i] == 0x28) {// Enter
                Logger.error("dvc", "kb_enter");
                mButtonStates[147] = 1;
            } else if (values[index + 7 + i] == 0x58) {// Enter
                Logger.error("dvc", "kb_enter");
                mButtonStates[176] = 1;
            } else if (values[index + 7 + i] == 0x19) {// v
                Logger.error("dvc", "kb_v");
                mButtonStates[148] = 1;
            } else if (values[index + 7 + i] == 0x5) {// b
                Logger.error("dvc", "kb_b");
                mButtonStates[149] = 1;
            } else if (values[index + 7 + i] == 0x11) {// n
                Logger.error("dvc", "kb_n");
                mButtonStates[150] = 1;
            } else if (values[index + 7 + i] == 0x36) {// <
                Logger.error("dvc", "kb_<");
                mButtonStates[151] = 1;
            } else if (values[index + 7 + i] == 0x37) {// >
                Logger.error("dvc", "kb_>");
                mButtonStates[152] = 1;
            } else if (values[index + 7 + i] == 0x38) {// ?
                Logger.error("dvc", "kb_?");
                mButtonStates[153] = 1;
            } else if (values[index + 7 + i] == 0x52) {// up
                Logger.error("dvc", "kb_up");
                mButtonStates[154] = 1;
            } else if (values[index + 7 + i] == 0x51) {// down
                Logger.error("dvc", "kb_down");
                mButtonStates[155] = 1;
            } else if (values[index + 7 + i] == 0x50) {// left
                Logger.error("dvc", "kb_left");
                mButtonStates[156] = 1;
            } else if (values[index + 7 + i] == 0x4F) {// right
                Logger.error("dvc", "kb_right");
                mButtonStates[157] = 1;
            } else if (values[index + 7 + i] == 0x63) {
                Logger.error("dvc", "kb_.");
                mButtonStates[158] = 1;
            } else if (values[index + 7 + i] == 0x65) {//list
                Logger.error("dvc", "kb_list");
                mButtonStates[159] = 1;
            } else if (values[index + 7 + i] == 0x23) {//6^
                Logger.error("dvc", "kb_n6");
                mButtonStates[161] = 1;
            } else if (values[index + 7 + i] == 0x5E) {
                Logger.error("dvc", "kb_n6");
                mButtonStates[42] = 1;
            } else if (values[index + 7 + i] == 0x24) {//7&
                Logger.error("dvc", "kb_n7");
                mButtonStates[162] = 1;
            } else if (values[index + 7 + i] == 0x5F) {
                Logger.error("dvc", "kb_n7");
                mButtonStates[172] = 1;
            } else if (values[index + 7 + i] == 0x25) {//8*
                Logger.error("dvc", "kb_n8");
                mButtonStates[163] = 1;
            } else if (values[index + 7 + i] == 0x60) {
                Logger.error("dvc", "kb_n8");
                mButtonStates[173] = 1;
            } else if (values[index + 7 + i] == 0x26) {//9(
                Logger.error("dvc", "kb_n9");
                mButtonStates[164] = 1;
            } else if (values[index + 7 + i] == 0x61) {
                Logger.error("dvc", "kb_n9");
                mButtonStates[174] = 1;
            } else if (values[index + 7 + i] == 0x27) {//0)
                Logger.error("dvc", "kb_n0");
                mButtonStates[165] = 1;
            } else if (values[index + 7 + i] == 0x62) {
                Logger.error("dvc", "kb_n0");
                mButtonStates[175] = 1;
            }
        }
    }

    /**
     * Maps a 10-bit reading centered on 512 to -1..1: results beyond ±0.98 snap to ±1 and results
     * inside ±0.02 snap to 0. Example: 520 gives 0.0156, which becomes 0, and 0 gives -1.
     */
    private float normalizeAxis512(int value) {
        float result = (value - 512.0F) / 512.0F;
        if (result < -0.98) {
            result = -1.0F;
        }
        if (result > 0.98) {
            result = 1.0F;
        }
        return result > -0.02 && result < 0.02 ? 0.0F : result;
    }

    /**
     * Same shape centered on 256; with 10-bit stick or touch input the upper part of the range
     * saturates at 1.
     */
    private float normalizeAxis256(float value) {
        float result = (value - 256.0F) / 256.0F;
        if (result < -0.98) {
            result = -1.0F;
        }
        if (result > 0.98) {
            result = 1.0F;
        }
        return result > -0.02 && result < 0.02 ? 0.0F : result;
    }

    /**
     * Same shape centered on 128 for 8-bit input: 130 gives 0.0156 and becomes 0, 250 gives 0.953,
     * and 255 gives 0.992, which snaps to 1.
     */
    private float normalizeAxis128(int value) {
        float result = (value - 128.0F) / 128.0F;
        if (result < -0.98) {
            result = -1.0F;
        }
        if (result > 0.98) {
            result = 1.0F;
        }
        return result > -0.02 && result < 0.02 ? 0.0F : result;
    }

    /**
     * Reads only while connected; the result comes back through onCharacteristicRead and is
     * broadcast as ACTION_DATA_READ.
     */
    public void readVxCharacteristic() {
        if (mConnectionState == STATE_CONNECTED) {
            readCharacteristic(mVxCharacteristic);
        }
    }

    /**
     * Runs after successful discovery. It stores characteristics by device name and UUID into the
     * fields that writes and notifications use, and starts the version read whose result, through
     * parseCharacteristic, starts the notification chain. A name matching no branch gets no
     * characteristics.
     */
    private void handleDiscoveredServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            Logger.error(TAG, "gattServices is null");
            return;
        }
        Logger.debug(TAG, "gattServices size is " + gattServices.size());
        if (mBluetoothDevice.getName() != null
                && mBluetoothDevice.getName().contains("Gamesir-G5")) {
            for (BluetoothGattService gattService : gattServices) {
                String uuid = gattService.getUuid().toString();
                Logger.debug(TAG, "gattService uuid is " + uuid);
                // G5 keeps 8651, 865f and 8656 from service 8650. The 865f read only queues a
                // request; its reply is handled in onCharacteristicRead, while this loop goes on
                // to store the rest.
                if ("00008650-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        if (gattCharacteristic.getUuid().toString().equals("00008651-0000-1000-8000-00805f9b34fb")) {
                            mG5NotifyCharacteristic = gattCharacteristic;
                        } else if ("0000865f-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                            mJoyDataCharacteristic = gattCharacteristic;
                            mFirmwareCharacteristic = gattCharacteristic;
                            readCharacteristic(gattCharacteristic);
                        } else if ("00008656-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                            mTouchCharacteristic = gattCharacteristic;
                        }
                    }
                }
            }
        } else if (mBluetoothDevice.getName() != null
                && mBluetoothDevice.getName().contains("Gamesir-G6")) {
            for (BluetoothGattService gattService : gattServices) {
                String uuid = gattService.getUuid().toString();
                Logger.debug(TAG, "gattService uuid is " + uuid);
                // G6 keeps 8651, 865f and key 8655 from service 8650 and starts the same 865f read
                // as G5.
                if ("00008650-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        Logger.debug(TAG, "characteristic uuid is " + gattCharacteristic.getUuid().toString());

                        if (gattCharacteristic.getUuid().toString().equals("00008651-0000-1000-8000-00805f9b34fb")) {
                            mG5NotifyCharacteristic = gattCharacteristic;
                        } else if ("0000865f-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                            mJoyDataCharacteristic = gattCharacteristic;
                            mFirmwareCharacteristic = gattCharacteristic;
                            readCharacteristic(gattCharacteristic);
                        } else if ("00008655-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                            mKeyCharacteristic = gattCharacteristic;

                        }
                    }
                }
            }
        } else if (mBluetoothDevice.getName() != null && (
                                mBluetoothDevice.getName()
                                .contains("Gamesir-X1") || mBluetoothDevice.getName()
                                .contains("FPS-DOCK_") || mBluetoothDevice.getName()
                                .contains("S2-DOCK") || mBluetoothDevice.getName()
                                .contains("GS-B05") || mBluetoothDevice.getName()
                                .contains("Gamesir-Z1") || mBluetoothDevice.getName()
                                .contains("FPS-DOCK1_") || mBluetoothDevice.getName()
                                .contains("Gamesir-Z2") || mBluetoothDevice.getName()
                                .contains("FPS-DOCK2_") || mBluetoothDevice.getName()
                                .contains("FPS-DOCK_") || mBluetoothDevice.getName()
                                .contains("DELUX-S2"))) {
            // The dock-style names share one layout: firmware string 2a26 in service 180a, OAD
            // image ffc1 and block ffc2 in f000ffc0, and ffe1 and ffe2 in the 00000000 service.
            for (BluetoothGattService gattService : gattServices) {
                String uuid = gattService.getUuid().toString();
                Logger.debug(TAG, "gattService uuid is " + uuid);
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                Logger.error(TAG, " gattCharacteristics length is " + gattCharacteristics.size());

                if ("0000180a-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        if (gattCharacteristic.getUuid().toString().equals("00002a26-0000-1000-8000-00805f9b34fb")) {
                            mFirmwareCharacteristic = gattCharacteristic;
                            Logger.error(TAG, "readFireWare");
                            readCharacteristic(gattCharacteristic);
                        }
                    }
                } else if ("f000ffc0-0451-4000-b000-000000000000".equals(uuid)) {
                    // This service object is also kept in mOadService and mService.
                    mOadService = gattService;
                    mService = gattService;
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        if (gattCharacteristic.getUuid().toString().equals("f000ffc1-0451-4000-b000-000000000000")) {
                            Logger.error(TAG, "find oadImage Characteristic " + gattCharacteristic.getUuid().toString());
                            mOadImageCharacteristic = gattCharacteristic;
                        } else if (gattCharacteristic.getUuid().toString().equals("f000ffc2-0451-4000-b000-000000000000")) {
                            Logger.error(TAG, "find oadBlock Characteristic " + gattCharacteristic.getUuid().toString());
                            mOadBlockCharacteristic = gattCharacteristic;
                        }
                    }
                } else if ("00000000-0000-1000-8000-00805f9b34fb".equals(uuid)) {

                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        if (gattCharacteristic.getUuid().toString().equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                            Logger.error(TAG, "find CHIJISQ_1 Characteristic " + gattCharacteristic.getUuid().toString());
                            mChijisq1Characteristic = gattCharacteristic;
                        } else if (gattCharacteristic.getUuid().toString().equals("0000ffe2-0000-1000-8000-00805f9b34fb")) {
                            Logger.error(TAG, "find CHIJISQ_2 Characteristic " + gattCharacteristic.getUuid().toString());
                            mChijisq2Characteristic = gattCharacteristic;
                        }
                    }
                }
            }
        } else if (mBluetoothDevice.getName() != null && mBluetoothDevice.getName().contains("Gamesir-T6")) {
            // T6 keeps joy data 865f and key 8655 from service 8650, its own 8e400001
            // characteristic and firmware 2a26 from 180a; the first inner loop only logs every
            // characteristic.
            for (BluetoothGattService gattService : gattServices) {
                String uuid = gattService.getUuid().toString();
                Logger.debug(TAG, "gattService uuid is " + uuid);
                for (BluetoothGattCharacteristic con : gattService.getCharacteristics()) {
                    Logger.debug(TAG, "characteristic uuid is " + con.getUuid().toString());
                }
                if ("00008650-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                    for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                        Logger.debug(TAG, "characteristic uuid is " + gattCharacteristic.getUuid().toString());
                        if (gattCharacteristic.getUuid().toString().equals("0000865f-0000-1000-8000-00805f9b34fb")) {
                            mJoyDataCharacteristic = gattCharacteristic;
                        } else if (gattCharacteristic.getUuid().toString().equals("00008655-0000-1000-8000-00805f9b34fb")) {
                            mKeyCharacteristic = gattCharacteristic;
                        }
                    }
                } else if ("8e400001-f315-4f60-9fb8-838830daea50".equals(uuid)) {
                    for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                        Logger.debug(TAG, "characteristic uuid is " + gattCharacteristic.getUuid().toString());
                        if (gattCharacteristic.getUuid().toString().equals("8e400001-f315-4f60-9fb8-838830daea50")) {
                            mT6Characteristic = gattCharacteristic;
                        }
                    }
                } else if ("0000180a-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                    for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                        if (gattCharacteristic.getUuid().toString().equals("00002a26-0000-1000-8000-00805f9b34fb")) {
                            mFirmwareCharacteristic = gattCharacteristic;
                            Logger.error(TAG, "readFireWare");
                            readCharacteristic(gattCharacteristic);
                        }
                    }
                }
            }
        } else if (mBluetoothDevice.getName() != null && mBluetoothDevice.getName().contains("Gamesir-VX")) {
            // VX keeps ffe1 and ffe2 from the 00000000 service, its VX characteristic from the
            // 01020304 service, and firmware 2a26 from 180a.
            for (BluetoothGattService gattService : gattServices) {
                String uuid = gattService.getUuid().toString();
                Logger.debug(TAG, "gattService uuid is " + uuid);
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic con : gattService.getCharacteristics()) {
                    Logger.debug(TAG, "characteristic uuid is " + con.getUuid().toString());
                }
                if ("00000000-0000-1000-8000-00805f9b34fb".equals(uuid)) {

                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        if (gattCharacteristic.getUuid().toString().equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                            Logger.error(TAG, "find CHIJISQ_1 Characteristic " + gattCharacteristic.getUuid().toString());
                            mChijisq1Characteristic = gattCharacteristic;
                        } else if (gattCharacteristic.getUuid().toString().equals("0000ffe2-0000-1000-8000-00805f9b34fb")) {
                            Logger.error(TAG, "find CHIJISQ_2 Characteristic " + gattCharacteristic.getUuid().toString());
                            mChijisq2Characteristic = gattCharacteristic;
                        }
                    }
                } else if ("01020304-0506-7373-2d69-6a6f61697812".equals(uuid)) {
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        if (gattCharacteristic.getUuid().toString().equals("01020304-0506-6363-2d69-6a6f61697812")) {
                            mVxCharacteristic = gattCharacteristic;
                        }
                    }
                } else if ("0000180a-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                    for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                        if (gattCharacteristic.getUuid().toString().equals("00002a26-0000-1000-8000-00805f9b34fb")) {
                            mFirmwareCharacteristic = gattCharacteristic;
                            Logger.error(TAG, "readFireWare");
                            readCharacteristic(gattCharacteristic);
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls the hidden BluetoothGatt.refresh() through reflection to drop the cached attribute
     * table. Any exception, including a missing method, is logged and the result stays false; with
     * no handle it returns false at once.
     */
    public boolean refreshDeviceCache() {
        boolean refreshed = false;
        Logger.error(TAG, "mBluetoothGatt is null? " + (mBluetoothGatt == null));
        if (mBluetoothGatt != null) {
            try {
                BluetoothGatt gatt = mBluetoothGatt;
                Method method = gatt.getClass().getMethod("refresh");
                Logger.error(TAG, "localMethod is null? " + (method == null));
                if (method != null) {
                    boolean result = (Boolean) method.invoke(gatt);
                    Logger.error(TAG, "refreshDeviceCache " + result);
                    refreshed = result;
                }
            } catch (Exception e) {
                Log.i(TAG, "An exception occured while refreshing device");
            }
        }
        return refreshed;
    }

    /**
     * Blocking retry for the stored firmware characteristic: one readCharacteristic call, then up
     * to ten more 200 ms apart while it keeps returning false. Each call retries up to ten times
     * at 10 ms, so a refusal can take about 100 + 10 × 300 = 3100 ms.
     */
    public void readFirmware() {
        if (mFirmwareCharacteristic != null && mConnectionState == STATE_CONNECTED) {
            boolean read = readCharacteristic(mFirmwareCharacteristic);
            int count = 0;
            while (!read && count < 10) {
                try {
                    Thread.sleep(200);
                    count++;
                    read = readCharacteristic(mFirmwareCharacteristic);
                    Logger.error(TAG, "getFirmWare " + read);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the descriptor chain: sets mNotifyStep to 1 and enables the first characteristic for
     * the device type, after which onDescriptorWrite continues. If that first characteristic is
     * null nothing starts and mNotifyEnabled stays false.
     */
    private void enableNotifications() {
        if (mBluetoothDevice.getName().contains("Gamesir-G5")) {
            if (mG5NotifyCharacteristic != null) {
                mNotifyStep = 1;
                setNotification(mG5NotifyCharacteristic, true);
            }
        } else if (mBluetoothDevice.getName().contains("Gamesir-G6")) {
            if (mG5NotifyCharacteristic != null) {
                mNotifyStep = 1;
                setNotification(mG5NotifyCharacteristic, true);
            }
        } else if (mBluetoothDevice.getName().contains("Gamesir-T6")) {
            if (mT6Characteristic != null) {
                mNotifyStep = 1;
                setNotification(mT6Characteristic, true);
            }
        } else if (mBluetoothDevice.getName().contains("Gamesir-VX")) {
            if (mChijisq2Characteristic != null) {
                mNotifyStep = 1;
                setNotification(mChijisq2Characteristic, true);
            }
        } else if (mOadImageCharacteristic != null) {
            mNotifyStep = 1;
            setNotification(mOadImageCharacteristic, true);
        }
    }

    /**
     * Local binding only: clients in the same process get this service object itself.
     */
    public class LocalBinder extends Binder {
        public BluetoothBLeService getService() {
            return BluetoothBLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * close() clears the static handle, so readCharacteristic and setNotification return early
     * until a new connect(); mConnectionState is left as it was.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // The GATT connection is closed when the UI unbinds from the service.
        Logger.debug(TAG, "onUnbind is called");
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before connect(), which otherwise finds mBluetoothAdapter null and broadcasts
     * DISCONNECTED. The manager is fetched once and reused, while the adapter is fetched again on
     * every call.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter
        // through bluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Logger.error(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Logger.error(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * 将MAC地址转为16进制数组
     *
     * @return byte[]
     */
    public byte[] macToBytes(String mac) {
        // Reads two hex digits at positions 0, 3, 6, 9, 12 and 15, skipping the separator after
        // each pair, so a 17-character colon-separated address gives six bytes; "0A" at position 3
        // becomes byte 10. A string cut inside a pair throws from substring, and one that ends
        // between pairs leaves the remaining bytes 0.
        byte[] macByte = new byte[6];
        int len = mac.length();
        int j = 0;
        for (int position = 0; position < len && j < 6; position += 3, j++) {
            String temp = mac.substring(position, position + 1)
                    + mac.substring(position + 1, position + 2);
            int model = Integer.parseInt(temp, 16);
            macByte[j] = (byte) model;
        }
        return macByte;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Lets startService drive the connection: an extra "disconnect" equal to "disconnect"
     * disconnects, otherwise initialize() and connect() use "blue_address". Exceptions, including
     * those from a null intent or a malformed address, are printed and swallowed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String address = intent.getStringExtra("blue_address");
            String disconnect = intent.getStringExtra("disconnect");
            if ("disconnect".equals(disconnect)) {
                disconnect();
            } else {
                initialize();
                byte[] macbys = macToBytes(address);
                connect(address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void setOadImageValue(byte[] byteArray) {
        mOadImageCharacteristic.setValue(byteArray);
    }

    /**
     * Looks up the device, records it and the address, sets STATE_CONNECTING, broadcasts
     * ACTION_GATT_CONNECTING and opens GATT with autoConnect false. true only means the request
     * was made; results come through mGattCallback. A missing adapter or address broadcasts
     * ACTION_GATT_DISCONNECTED without extras.
     */
    public boolean connect(String address) {
        boolean result = false;
        Logger.debug("dfu", "connect" + address);
        Intent intentConnect = new Intent(ACTION_GATT_CONNECTING);
        if (mBluetoothAdapter != null && address != null) {
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
            if (mBluetoothDevice == null) {
                Intent intent = new Intent(ACTION_GATT_DISCONNECTED);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                mTargetAddress = address;
                mConnectionState = STATE_CONNECTING;
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentConnect);
                mBluetoothGatt = mBluetoothDevice.connectGatt(this, false, mGattCallback);
                result = true;
            }
        } else {
            Intent intent = new Intent(ACTION_GATT_DISCONNECTED);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        return result;
    }

    /**
     * Only requests the disconnect; the handle stays open until close(), and the outcome arrives
     * in onConnectionStateChange.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.warn(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * Releases the handle and clears the static field; a second call finds null and does nothing.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Does not subscribe: it sets mAutoRead and reads the key characteristic, so true keeps
     * re-reading it from onCharacteristicRead and false stops polling after the read in flight.
     * Returns false when the characteristic was not found.
     */
    public boolean enableKeyNotify(boolean enable) {
        if (mKeyCharacteristic == null)
            return false;
        mAutoRead = enable;
        return readCharacteristic(mKeyCharacteristic);
    }

    /**
     * Same polling switch for the joy data characteristic.
     */
    public boolean enableJoyNotify(boolean enable) {
        if (mJoyDataCharacteristic == null)
            return false;
        mAutoRead = enable;
        return readCharacteristic(mJoyDataCharacteristic);
    }

    /**
     * Issues a read and, while the stack refuses it, retries up to ten more times 10 ms apart.
     * true means a request was queued; the value arrives later in onCharacteristicRead.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.warn("BleLogTag", "BluetoothAdapter not initialized");
            return false;
        }
        Logger.debug(TAG, "readCharacteristic be called");
        boolean readCharacteristic = mBluetoothGatt.readCharacteristic(characteristic);
        int i = 1;
        while (!readCharacteristic && i <= 10) {
            try {
                Thread.sleep(10);
                Logger.debug(TAG, "readCharacteristic be called");
                readCharacteristic = mBluetoothGatt.readCharacteristic(characteristic);
                i++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return readCharacteristic;
    }

    /**
     * Turns on local notification for the characteristic and writes ENABLE_NOTIFICATION_VALUE to
     * its client configuration descriptor (GattUuids.CLIENT_CONFIG_DESCRIPTOR). A refused write is
     * retried up to nine times 50 ms apart, only while connected and once mFirmwareVersion is set.
     * The completion in onDescriptorWrite advances the chain.
     */
    public void setNotification(BluetoothGattCharacteristic characteristic,
                                boolean enabled) {
        int i = 1;
        mReadPending = true;
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.warn(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor clientConfig = characteristic
                .getDescriptor(GattUuids.CLIENT_CONFIG_DESCRIPTOR);
        clientConfig
                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean status = mBluetoothGatt.writeDescriptor(clientConfig);

        while (!status && i < 10 && mConnectionState == STATE_CONNECTED && mFirmwareVersion != null) {
            try {
                Thread.sleep(50);
                i++;
                status = mBluetoothGatt.writeDescriptor(clientConfig);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The descriptor read that follows only reaches onDescriptorRead, which logs nothing
        // useful and starts no further step.
        mBluetoothGatt.readDescriptor(clientConfig);
        Logger.debug(TAG, characteristic.getUuid().toString()
                + " mBluetoothGatt.writeDescriptor " + (status ? "成功" : "失败"));
    }

    /**
     * Null when no handle is open; otherwise the list from the last discovery on that handle.
     */
    public List<BluetoothGattService> getServices() {
        if (mBluetoothGatt == null)
            return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * writeOtaImage and writeOtaData both send to the OAD image characteristic ffc1.
     */
    public boolean writeOtaImage(byte[] temp) {
        return writeCharacteristic(mOadImageCharacteristic, temp);
    }

    public boolean writeOtaData(byte[] temp) {
        return writeCharacteristic(mOadImageCharacteristic, temp);
    }

    /**
     * Also the target of sendModeCommand.
     */
    public boolean writeJoyData(byte[] temp) {
        return writeCharacteristic(mJoyDataCharacteristic, temp);
    }

    /**
     * writeChijisq1, writeChijisqA and writeChijisqB all write to ffe1, whose successful callback
     * sets OTAUtils' write acknowledgement.
     */
    public boolean writeChijisq1(byte[] temp) {
        return writeCharacteristic(mChijisq1Characteristic, temp);
    }

    /**
     * Same target with a write type chosen by the caller; the type stays set on the characteristic
     * afterwards.
     */
    public boolean writeChijisqTyped(int writetype, byte[] temp) {
        return writeWithType(writetype, mChijisq1Characteristic, temp);
    }

    public boolean writeT6(byte[] temp) {
        return writeCharacteristic(mT6Characteristic, temp);
    }

    public boolean writeG5(byte[] temp) {
        return writeCharacteristic(mG5NotifyCharacteristic, temp);
    }

    public boolean writeChijisqA(byte[] temp) {
        return writeCharacteristic(mChijisq1Characteristic, temp);
    }

    public boolean writeChijisqB(byte[] temp) {
        return writeCharacteristic(mChijisq1Characteristic, temp);
    }

    /**
     * Writes to the OAD block ffc2; a successful callback sets OTAUtils' write acknowledgement.
     */
    public boolean writeOadBlock(byte[] temp) {
        return writeCharacteristic(mOadBlockCharacteristic, temp);
    }

    /**
     * setWriteType changes the characteristic object itself, so the type also applies to later
     * writes through it.
     */
    public boolean writeWithType(int writetype, BluetoothGattCharacteristic gattCharacteristic, byte[] temp) {
        gattCharacteristic.setWriteType(writetype);
        return writeCharacteristic(gattCharacteristic, temp);
    }

    /**
     * Central write path: refuses a null characteristic or STATE_DISCONNECTED, sets the value,
     * calls writeCharacteristic and retries up to eleven more times 50 ms apart while refused. The
     * frame is then classified to set or clear the command flags read by onCharacteristicWrite.
     */
    public boolean writeCharacteristic(
            BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] temp) {
        boolean write = false;
        if (null == bluetoothGattCharacteristic) {
            Logger.debug(TAG, "bluetoothGattCharacteristic is null");
            write = false;
        } else {
            if (mConnectionState == STATE_DISCONNECTED) {
                Logger.debug(TAG, "mConnectionState is STATE_DISCONNECTED");
                return false;
            }
            // The value is set once before the loop, so every retry resends the same bytes.
            bluetoothGattCharacteristic.setValue(temp);
            int count = 0;

            write = mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);

            while (!write && count <= 10) {
                try {
                    Thread.sleep(50);
                    write = mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
                    count++;
                    Logger.error(TAG, bluetoothGattCharacteristic.getUuid().toString() + " ----xxxxx writeCharacteristic retry status = " + write);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (write) {
                StringBuilder stringBuilder = new StringBuilder();
                for (byte byteChar : temp) {
                    stringBuilder.append(String.format("%02x", byteChar) + " ");
                }
                Logger.debug(TAG + "upfile+verify",
                        bluetoothGattCharacteristic.getUuid().toString() + " data is " + stringBuilder.toString() + " write " + write + " " + Thread.currentThread().getName());
            }
            // Frame classes: 7 bytes starting 0x15 0xAA 0x55 set mWriteEndSent; 11 bytes 0x13 0xAA
            // 0x55 00 00 00 00 set mEraseSent; 4 bytes 0x13 0xAA 0x55 0x00 leave both flags as
            // they are; any other frame, or a failed write, clears both. Example: an erase frame
            // followed by that 4-byte frame keeps mEraseSent true for the next callback.
            if (write && temp.length == 7 && 21 == (temp[0] & 0xFF) && 170 == (temp[1] & 0xFF) && 85 == (temp[2] & 0xFF)) {
                StringBuilder stringBuilder = new StringBuilder();
                for (byte byteChar : temp) {
                    stringBuilder.append(String.format("%02x ", byteChar));
                }
                mWriteEndSent = true;
                Logger.error(TAG, "发送了WRITE_END指令 " + stringBuilder.toString());
                stringBuilder.delete(0, stringBuilder.length());
            } else if (write && temp.length == 11 && 19 == (temp[0] & 0xFF) && 170 == (temp[1] & 0xFF) && 85 == (temp[2] & 0xFF) && (temp[3] & 0xFF) == 0x00 && (temp[4] & 0xFF) == 0x00 && (temp[5] & 0xFF) == 0x00 && (temp[6] & 0xFF) == 0x00) {
                mEraseSent = true;
                Logger.error(TAG, "发送了擦除固件指令");
            } else if (write && temp.length == 4 && 19 == (temp[0] & 0xFF) && 170 == (temp[1] & 0xFF) && 85 == (temp[2] & 0xFF) && (temp[3] & 0xFF) == 0x00) {

            } else {
                mEraseSent = false;
                mWriteEndSent = false;
            }
        }

        return write;
    }

    // Intentionally a no-op; kept as a hook for debug output.
    private void logMessage(String message) {
    }
}
