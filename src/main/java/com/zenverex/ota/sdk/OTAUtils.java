package com.zenverex.ota.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenverex.ota.util.ByteUtil;
import com.zenverex.ota.util.FileUtils;
import com.zenverex.ota.util.HexUtils;
import com.zenverex.ota.util.UmengUtils;
import com.zenverex.ota.util.VersionComparer;
import com.zenverex.ota.entity.InputKeyState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * One instance carries the state of a single connection, update and configuration session, and
 * callers reach it through getInstance, so the service binding, receiver and listeners live in one
 * place. Many senders run loops on worker threads and share fields without locks. The exception is
 * the IAP timer, which holds the gamepadListener monitor, as does gamepadListener.onRawData.
 */
public class OTAUtils {

    /**
     * Update-mode values are stored in the static updateMode by setUpdateModeForModel. They are
     * switched on by startUpdate, ZipExtractTask.onPostExecute, dispatchTransfer, WriteLoopTask
     * and TransferState.reset. MODE_G5 also carries G6 DFU updates, which are told apart by device
     * name.
     */
    public static final int MODE_G5 = 0;
    public static final int MODE_X1 = 1;
    public static final int MODE_G6 = 2;
    public static final int MODE_G5_BIN = 3;
    public static final int MODE_T6 = 4;
    public static final int MODE_VX = 5;
    /**
     * The shared instance that getInstance creates on its first call and returns after that.
     */
    private static OTAUtils instance;
    /**
     * The device chosen in connectToDevice. Its name selects the frame format in sendMouseValue
     * and the file prefix in resolveUpFilePrefix, so those methods need connectToDevice to have
     * run first.
     */
    private BluetoothDevice mDevice;
    /**
     * The model prefix that resolveUpFilePrefix takes from the device name. It is used to match
     * firmware file names inside the extracted folder, and it keeps its previous value when no
     * name rule matches.
     */
    private String deviceModel;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * True from startLeScan until stopScan or the 10-second timeout stops the scan. The scan
     * callback drops results while it is false.
     */
    private boolean mScanning;
    private String version;
    /**
     * The address saved by connectToDevice. onServiceConnected uses it, so a freshly bound service
     * connects to the last requested device.
     */
    private String deviceAddress;
    private String deviceName;
    /**
     * mLeDevices and rssiList are parallel lists: entry i of rssiList is the last RSSI seen for
     * device i. foundDeviceList is rebuilt from both on each change and handed to the
     * ScanCallback.
     */
    private ArrayList<BluetoothDevice> mLeDevices = new ArrayList<>();
    private ArrayList<FoundDevice> foundDeviceList = new ArrayList<>();
    private ArrayList<Integer> rssiList = new ArrayList<>();
    /**
     * Receives firmware version, file version, image info and OTA-state results. Whether it is set
     * also decides whether finishTransfer runs at the end of an OTA transfer.
     */
    DeviceScanner firmwareListener;
    /**
     * Receives key-map, configuration, mode and mouse-info results, plus the finish notifications
     * from the key-map senders.
     */
    OTACallback keyboardListener;
    private BluetoothBLeService bleService;
    /**
     * Set true by the UPFILE_WRITE_SUCCESSFUL broadcast and by WriteLoopTask when it starts, and
     * cleared by onBlockSent before each block. WriteLoopTask sends only while it is true, which
     * paces the transfer to one block per acknowledged write.
     */
    private static boolean writeAck;
    /**
     * The first two bytes of each IAP frame. The senders write 0xA9 0x9A literally, and the 8651
     * reply handler checks incoming frames against these values.
     */
    private static final int PACKET_HEADER_1 = 0xa9;
    private static final int PACKET_HEADER_2 = 0x9a;
    /**
     * 命令：查询主机信息
     */
    private static final int CMD_INFO_QUERY = 0x49;
    /**
     * 命令：按键映射
     */
    private static final int CMD_KEY_MAP = 'D';
    /**
     * 命令：IAP擦除指命
     */
    private static final int IAP_CMD_ERASE = 0x81;
    /**
     * 命令：IAP编程指命
     */
    private static final int IAP_CMD_PROG = 0x80;
    /**
     * 命令：IAP校验指命
     */
    private static final int IAP_CMD_VERIFY = 0x82;
    /**
     * 命令：IAP退出指命
     */
    private static final int IAP_CMD_EXIT = 0x83;
    /**
     * 命令：IAP设置ID1
     */
    private static final int IAP_CMD_SET_ID1 = 0xf1;
    /**
     * 命令：IAP查询ID1
     */
    private static final int IAP_CMD_CHK_ID1 = 0xf2;
    /**
     * 命令：IAP设置ID2
     */
    private static final int IAP_CMD_SET_ID2 = 0xf3;
    /**
     * 命令：IAP查询ID2
     */
    private static final int IAP_CMD_CHK_ID2 = 0xf4;
    /**
     * IAP标识符
     */
    private static final int IAP_ID_MAGIC = 0x4b4f;
    private static final String TAG = "OTAUtils";
    /**
     * 256 * 1024 = 262144 bytes: the size of firmwareData and the most that loadFirmwareFile reads
     * from a file.
     */
    private static final int MAX_FIRMWARE_SIZE = 256 * 1024;
    private static final int HEADER_LEN = 8;
    /**
     * Payload bytes per OTA block in both block formats. sendFirmwareHeader also starts its CRC
     * range at this offset.
     */
    private static final int DATA_BLOCK_SIZE = 16;
    /**
     * Image sizes from the device and from the file header count 4-byte words; sendFirmwareHeader
     * multiplies by this to get bytes.
     */
    private static final int WORD_SIZE = 4;
    /**
     * The length of blockBuffer and of the X1-style key-map frames.
     */
    private static final int PACKET_SIZE = 20;
    /**
     * 更新模式
     */
    public static int updateMode;
    public static final int MODE_NONE = 0;
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;
    /**
     * Selects how image and OTA-state notifications are handled: while true they drive an update
     * forward, while false they are only reported to firmwareListener. startUpdate sets it for X1
     * and VX updates. connectToDevice (for non-VX names), onServiceConnected, requestImageData and
     * the OTA-state handler clear it.
     */
    private boolean readyUp;
    /**
     * Length in bytes of the loaded firmware file. It bounds the IAP block loop, sets the VX block
     * count and scales IAP progress.
     */
    private long fileLength;
    /**
     * The image described by the loaded firmware file: flags, size in words and four header bytes.
     * processFirmwareFile fills it and sendFirmwareHeader sends it; for VX its size holds the file
     * length in bytes.
     */
    private ImageInfo deviceImage = new ImageInfo();
    /**
     * Handshake flags for the X1-style update. gotImage1 and gotImage2 record the two image
     * notifications, and gotStartAck records the reply to sendFirmwareHeader. The MODE_X1 branch
     * of startUpdate clears all three.
     */
    private boolean gotImage1 = false;
    private boolean gotStartAck = false;
    private boolean gotImage2 = false;
    /**
     * Set by processFirmwareFile from the load result and again when the file differs from the
     * device. startUpdate clears it, and the start-ack branch in CodeReceiverHelper runs only
     * while it is true.
     */
    private boolean needsUpdate = false;
    /**
     * The first device image reported during an X1-style update. Its tag also selects the file
     * name in findUpFileName.
     */
    private ImageInfo pendingImage = new ImageInfo();
    /**
     * The second device image reported during an X1-style update. processFirmwareFile requires it
     * to agree with pendingImage.
     */
    private ImageInfo secondImage = new ImageInfo();
    /**
     * The image reported after sendFirmwareHeader. The transfer starts only when it differs from
     * deviceImage.
     */
    private ImageInfo targetImage = new ImageInfo();
    /**
     * The image reported while no update is armed; it is passed to firmwareListener.onImageInfo.
     */
    private ImageInfo queriedImage = new ImageInfo();
    /**
     * The folder the update zip is unpacked into. startUpdate derives it from the zip name, and it
     * is reused when an image notification or the VX protocol reply restarts extraction.
     */
    private String unzipDir;
    private boolean versionDiffers;
    /**
     * Keeps WriteLoopTask running. finishTransfer clears it, and so does a GATT-disconnect
     * broadcast.
     */
    private boolean transferring;
    /**
     * The block frame for sendDataBlockV1: three header bytes plus 16 data bytes, 19 in total.
     */
    private byte[] transferBuffer = new byte[DATA_BLOCK_SIZE + 3];
    private String zipPath;
    /**
     * The local-broadcast receiver that registerReceiver2 registers for the version, data,
     * disconnect and write-success actions.
     */
    private CodeReceiverHelper receiver = new CodeReceiverHelper();
    /**
     * The same 12-byte length that the IAP state machine uses for full program and verify blocks.
     */
    public static final int IAP_CHUNK_SIZE = 12;
    /**
     * IAP state machine fields. iapState is the command whose reply is awaited (0 when idle) and
     * iapRetry the resends left. iapTimeout is the timer ticks before the next resend.
     * iapCodeIndex is the byte offset of the current block and iapBlockLen its length.
     */
    private int iapState, iapRetry, iapTimeout, iapCodeIndex, iapBlockLen;
    String notifyData;
    /**
     * The firmware image buffer. Each loadFirmwareFile replaces it with a fresh zero-filled array,
     * so bytes past fileLength read as zero in padding and in partial blocks.
     */
    private byte[] firmwareData = new byte[MAX_FIRMWARE_SIZE];
    private Context context;
    /**
     * Block counters for the OTA transfer; startTransfer resets them.
     */
    private TransferState transferState = new TransferState();
    /**
     * Bytes collected from the A1 C7 02 reply chunks until disposeVxMouseData parses them.
     */
    private ArrayList<Byte> mouseDataBytes = new ArrayList<>();
    /**
     * The frame for sendDataBlockV2: two block-number bytes, 16 data bytes and two CRC bytes.
     */
    private final byte[] blockBuffer = new byte[PACKET_SIZE];
    ProgressListener progressListener;
    public static boolean sendFlag;
    /**
     * Milliseconds that WriteLoopTask sleeps before each non-VX block.
     */
    private static int sendInterval = 20;
    private ScanCallback scanListener;
    /**
     * The next configuration index in a VX configuration chain. The ffe1 mode reply sends an entry
     * only while this is between 0 and 4. The initial -1 therefore keeps the chain idle until
     * startVxConfig or startVxConfigAll sets it.
     */
    private int vxConfigIndex = -1;
    /**
     * pendingConfig holds outgoing VX configurations by index for sendVxConfigEntry. vxConfigMap
     * collects the configurations read back through handleMultiConfigChunk.
     */
    private HashMap<Integer, List<String>> pendingConfig, vxConfigMap;
    /**
     * Ends the end-marker wait in sendVxConfigEntry once sendVxSettingEnd has been written.
     */
    private Boolean sendInProgress;
    /**
     * The default adapter, looked up once when the class loads and used for startLeScan and
     * stopLeScan.
     */
    private static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The VX protocol version from the last ffe1 0x09 frame. A value of 2 routes configuration
     * replies to handleMultiConfigChunk when the firmware version is at least 131.
     */
    private int vxProtocolVersion = 1;
    /**
     * The timer and task that end a scan after 10 seconds; stopScan cancels both.
     */
    private Timer scanTimer;
    private TimerTask scanTimeoutTask;
    /**
     * A static gate for the VX block loop: WriteLoopTask sends VX blocks only while it is true.
     * startUpdate clears it.
     */
    public static boolean upgrading = false;
    /**
     * Key-map or configuration entries assembled from reply frames, stored as formatted strings.
     */
    private List<String> keyboardData;
    /**
     * The copy of the padded key map that the chunk senders read from.
     */
    private List<String> keyboardPayload;
    /**
     * The caller's list passed to setKeyboardMap, padded in place. The reply handlers only log it.
     */
    private List<String> originalKeyMap;
    private boolean vxSettingDone;
    private long startTime;
    /**
     * G6 key-map pacing. It is set when a chunk is sent and cleared by an 865f type-6 frame of
     * length 7, so sendKeyMapChunks sends the next G6 chunk only after that frame.
     */
    private boolean g6Sent;
    /**
     * The configuration type byte placed in VX configuration chunks and end markers.
     */
    private byte configType;
    /**
     * The mode index carried through the VX configuration chain as the first argument of
     * sendVxConfigEntry.
     */
    private int configTarget;
    private List<String> keyList;
    private int pendingCount;
    /**
     * Readback tracking for the 865f key-map reply. vxKeyboardFlag stays true while each chunk's
     * offset matches vxSendOffset. vxRetryCount counts readback requests, and vxSendOffset is the
     * offset expected next.
     */
    private boolean vxKeyboardFlag;
    private int vxRetryCount;
    private int vxSendOffset;
    private int unusedCounter;
    private boolean unusedFlag;
    /**
     * Receives the key-state updates that gamepadListener.onKeyState forwards.
     */
    private InputKeyListener inputKeyListener;


    public void setInputKeyStateListener(InputKeyListener listener) {
        this.inputKeyListener = listener;
    }

    public BluetoothBLeService getBleService() {
        return bleService;
    }

    /**
     * Lets callers arm or disarm the update path for image and OTA-state notifications.
     */
    public void setReadyUp(boolean readyUp) {
        this.readyUp = readyUp;
    }


    private void onUnusedData(int[] rawData) {
    }

    /**
     * Reads exactly eight bytes as a big-endian long through the shared longBuffer; for example,
     * {0,0,0,0,0,0,1,0} gives 256. Fewer than eight bytes make getLong throw
     * BufferUnderflowException, and more than eight make put throw BufferOverflowException. The
     * Buffer casts call clear and flip through the base class, which avoids the covariant
     * ByteBuffer overloads added in newer JDKs. The buffer is static and shared, so calls must not
     * overlap.
     */
    public static long bytesToLong(byte[] bArray) {
        ((Buffer) longBuffer).clear();
        longBuffer.put(bArray, 0, bArray.length);
        ((Buffer) longBuffer).flip();//need flip
        return longBuffer.getLong();
    }

    /**
     * An eight-byte scratch buffer for bytesToLong, allocated once.
     */
    private static ByteBuffer longBuffer = ByteBuffer.allocate(8);

    /**
     * Logs the erase command and writes it to the A characteristic without waiting on mCanWrite.
     * The OTA-state handler calls it just before startTransfer.
     */
    private void sendEraseCommand() {
        byte[] command = new byte[]{};
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < command.length; i++) {
            builder.append(String.format("", command[i]));
        }
        Logger.d(TAG, "sendEarseCommand command is " + builder.toString());
        if (bleService != null)
            bleService.writeChijisqA(command);
    }

    /**
     * Runs on its own thread. It waits, while connected, until mCanWrite is true, claims it and
     * writes the 5-byte protocol-switch frame to Chijisq1. It then waits for the flag again and
     * reads that characteristic, and both loops give up if the link drops. The VX update path uses
     * verIndex 1, and the ffe1 0x09 reply that follows can start extraction.
     */
    public void sendVxProtocolSwitch(final byte verIndex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (; ; ) {
                    if (isBleConnected()) {
                        if (BluetoothBLeService.mCanWrite) {
                            BluetoothBLeService.mCanWrite = false;
                            Logger.d("isSend", "send switch vx Protocol " + verIndex + " isSend is " + BluetoothBLeService.mCanWrite);
                            byte[] sendBuffer = new byte[5];
                            // The frame is 0A 09 05 ver plus an additive checksum of the first
                            // four bytes, truncated to a byte. For verIndex 1 that is 10+9+5+1 =
                            // 25, or 0x19.
                            sendBuffer[0] = 0xa;
                            sendBuffer[1] = 9;
                            sendBuffer[2] = 5;
                            sendBuffer[3] = verIndex;
                            sendBuffer[4] = (byte) (sendBuffer[0] + sendBuffer[1] + sendBuffer[2] + sendBuffer[3]);
                            if (bleService != null)
                                bleService.writeChijisq1(sendBuffer);
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // The read is issued only once the write has freed mCanWrite again, polling every
                // 1 ms.
                for (; ; ) {
                    if (isBleConnected()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (BluetoothBLeService.mCanWrite) {
                            bleService.readCharacteristic(bleService.mChijisq1Characteristic);
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }).start();

    }

    /**
     * Runs on the caller's thread and blocks until mCanWrite is true or the link drops. The 4-byte
     * frame 12 AA 55 value carries no checksum. The update path sends value 1 when the device
     * reports OTA state 0, and value 0 after the last VX block.
     */
    private void sendModeCommand(byte value, int delay) { //参数：模式
        for (; ; ) {
            if (isBleConnected()) {
                Logger.d(TAG, "while is  going isSend is " + BluetoothBLeService.mCanWrite);
                if (BluetoothBLeService.mCanWrite) {
                    // The optional delay is slept after the flag is seen free but before it is
                    // claimed.
                    if (delay > 0) {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    BluetoothBLeService.mCanWrite = false;
                    byte[] modeIWant = new byte[]{0x12, (byte) 0xaa, 0x55, value};
                    Logger.d(TAG, value + "");
                    if (bleService != null)
                        bleService.writeChijisqA(modeIWant);
                    break;
                }
            } else {
                break;
            }
        }
    }

    public OTAUtils() {
    }

    public static void setWriteAck(boolean writeAck) {
        OTAUtils.writeAck = writeAck;
    }

    /**
     * Returns the single shared instance, creating it on the first call.
     */
    public static OTAUtils getInstance() {
        if (instance == null) {
            instance = new OTAUtils();
            return instance;
        } else
            return instance;
    }

    /**
     * Clears the three scan lists together so their parallel indexes stay aligned.
     */
    private void clearScanResults() {
        mLeDevices.clear();
        rssiList.clear();
        foundDeviceList.clear();
    }


    private static void setUpdateMode(int updateMode) {
        OTAUtils.updateMode = updateMode;
    }

    /**
     * Passes null to the callback in three cases: there is no BluetoothManager, no device is
     * GATT-connected, or BluetoothBLeService already holds a GATT connection. Otherwise it passes
     * the platform's list of GATT-connected devices. The callback runs synchronously on the
     * caller's thread.
     */
    public void queryConnectedDevices(Context context, ConnectedDevicesCallback callback) {
        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null || mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size() <= 0 || BluetoothBLeService.mBluetoothGatt != null) {
            callback.onConnectedDevices(null);
            return;
        }
        List<BluetoothDevice> devices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        callback.onConnectedDevices(devices);
    }

    /**
     * Unbinds using the context saved by the last startScan or connectToDevice. It does nothing
     * when no service is bound.
     */
    public void unbindBleService() {
        if (bleService != null)
            context.unbindService(serviceConnection);
    }

    /**
     * When the service reports state 2, this disconnects. With no service, or in any other state,
     * it only logs an error.
     */
    public void sendConnectCommand() {
        if (bleService != null) {
            if (bleService.mConnectionState == 2)
                bleService.disconnect();
            else {
                Logger.e("error", "没有连接手柄");
            }
        } else {
            Logger.e("error", "没有连接手柄");
        }
    }

    /**
     * Writes only when connected, and logs whether the service accepted the write.
     */
    public void sendPowerCommand() {
        if (bleService != null) {
            if (bleService.mConnectionState == 2) {
                boolean isSendSuccess = bleService.writeChijisqA(new byte[]{});
                Logger.e(TAG, "write power command " + (isSendSuccess ? "successful" : "failure"));
            }
        }
    }

    /**
     * True with no bound service or in state 0. States 1 and 2 both count as not disconnected.
     */
    public boolean isBleDisconnected() {
        if (bleService == null || bleService.mConnectionState == 0) {
            return true;
        }
        return false;
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * Connected means state 2, the value BluetoothProfile uses for STATE_CONNECTED. Most busy-wait
     * loops in this class use this as their exit test, so a dropped link ends them.
     */
    public boolean isBleConnected() {
        if (bleService != null && bleService.mConnectionState == 2) {
            return true;
        }
        return false;
    }

    /**
     * True when connected and the service reports notifications as enabled.
     */
    public boolean isBleReady() {
        if (isBleConnected()) {
            return bleService.isNotifyEnabled();
        }
        return false;
    }

    /**
     * State 1, the value BluetoothProfile uses for STATE_CONNECTING.
     */
    public boolean isBleConnecting() {
        if (bleService != null && bleService.mConnectionState == 1) {
            return true;
        }
        return false;
    }

    /**
     * Restarts scanning: any running scan is stopped first, the context and listener are replaced
     * and the result lists are cleared. On API 18 and later it starts a legacy LE scan with a name
     * filter and a 10-second timeout. On older versions nothing starts and mScanning stays false.
     */
    public void startScan(Context context, ScanCallback listener, String macAddress) {
        Logger.e("OTAUtilsscanGame", "开始搜索BLE设备mScanning " + mScanning);
        stopScan();
        this.context = context;
        this.scanListener = listener;
        clearScanResults();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    if (mScanning) {
                        Logger.i("", "scanLeDevice2 find device " + device.getName() + " " + device.getAddress().toString() + ", rssi:" + rssi + ",scanRecord:" + ByteUtil.toHexString(scanRecord, scanRecord.length));
                        // Devices with an empty address or name are dropped, as are names that
                        // contain none of the listed model substrings. One DFU name is compared
                        // exactly rather than as a substring.
                        if (TextUtils.isEmpty(device.getAddress()) || TextUtils.isEmpty(device.getName()) || !(device.getName().contains("Gamesir-X1") || device.getName().contains("") || device.getName().contains("DELUX-S2") || device.getName().contains("Gamesir-Z1") || device.getName().contains("Gamesir-G5") || device.getName().contains("Gamesir-G6") || device.getName().equals("Gamesir-DFU-T6") || device.getName().toLowerCase().contains("") || device.getName().contains("S2-DOCK") || device.getName().contains("FPS-DOCK1_") || device.getName().contains("FPS-DOCK_") || device.getName().contains("Gamesir-Z2") || device.getName().contains("FPS-DOCK2_") || device.getName().contains("Gamesir-T6") || device.getName().contains("Gamesir-VX"))) {
                            return;
                        }
                        String address = device.getAddress();
                        Logger.d("", "" + device.getName());
                        HexUtils.printBytes(scanRecord);
                        if (address != null) {
                            // The address was already checked as non-empty above, so an accepted
                            // result reaches addFoundDevice.
                            addFoundDevice(device, rssi);
                        }
                    }
                }
            };
            // Timeout after 10000 ms. If the scan is still flagged as running, the task stops it
            // and broadcasts ACTION_GATT_SCANEND, the same end signal stopScan sends. Exceptions
            // are caught and logged inside the task.
            scanTimer = new Timer();
            scanTimeoutTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (mScanning) {
                            mScanning = false;
                            Logger.i("", "autoConnectToBLE --- stopLeScan");
                            bluetoothAdapter.stopLeScan(mLeScanCallback);
                            Intent intent = new Intent("ACTION_GATT_SCANEND");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }

                    } catch (Exception e) {
                        Logger.e("", "autoConnectToBLE  --- stopLeScan, " + e.toString());
                    }
                }
            };
            scanTimer.schedule(scanTimeoutTask, 10000);
            Logger.d("", "");
            if (mLeScanCallback == null) {
                Logger.d("dfu_mLeScanCallback", "mLeScanCallback is null");
            }
            // mScanning is set after startLeScan, so results delivered before this assignment fail
            // the check in onLeScan and are dropped.
            bluetoothAdapter.startLeScan(mLeScanCallback);
            mScanning = true;
        }
    }

    /**
     * Cancels the timeout and, if a scan is running, stops it and broadcasts ACTION_GATT_SCANEND
     * using the saved context. Calling it when idle only cancels the timers, which is why
     * startScan can call it unconditionally.
     */
    public void stopScan() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        if (scanTimeoutTask != null) {
            scanTimeoutTask.cancel();
            scanTimeoutTask = null;
        }
        if (mScanning) {
            mScanning = false;
            Logger.i("", "is connecting ,stopLeScan");
            bluetoothAdapter.stopLeScan(mLeScanCallback);
            Intent intent = new Intent("ACTION_GATT_SCANEND");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * A new device is appended together with its RSSI. For a known device, the RSSI at the same
     * index is replaced when it changed. Both cases rebuild the list and notify; a repeat with the
     * same RSSI notifies nothing.
     */
    private void addFoundDevice(BluetoothDevice device, int rssi) {
        if (!mLeDevices.contains(device)) {
            mLeDevices.add(device);
            rssiList.add(Integer.valueOf(rssi));
            refreshFoundDevices();
        } else {
            for (int i = 0; i < mLeDevices.size(); i++) {
                // Matches by address, ignoring case. rssiList.get(i) != rssi unboxes the Integer,
                // so it compares values rather than references.
                if (mLeDevices.get(i).getAddress().equalsIgnoreCase(device.getAddress()) && rssiList.get(i) != rssi) {
                    rssiList.set(i, rssi);
                    refreshFoundDevices();
                }
            }
        }
    }

    /**
     * Rebuilds foundDeviceList from the parallel lists and passes it to scanListener on the thread
     * that delivered the scan result. The same list object is cleared and refilled on the next
     * change, so a listener that keeps it sees later updates.
     */
    private void refreshFoundDevices() {
        foundDeviceList.clear();
        for (int i = 0; i < mLeDevices.size(); i++) {
            FoundDevice device = new FoundDevice(mLeDevices.get(i), rssiList.get(i));
            foundDeviceList.add(device);
        }
        Logger.d("thread_name", Thread.currentThread().getName());
        scanListener.onDevicesFound(foundDeviceList);
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Saves the device, address and name. It then binds BluetoothBLeService, where
     * onServiceConnected performs the connect, or connects at once through a service that is
     * already bound.
     */
    public void connectToDevice(Context context, BluetoothDevice device) {
        this.context = context;
        Logger.i("", "BluetoothInstance -->connectToBle() id = "
                + Thread.currentThread().getId());
        mDevice = device;
        deviceAddress = mDevice.getAddress();
        deviceName = mDevice.getName();
        // readyUp is cleared for null or non-VX names, so each non-VX connection made here starts
        // with the update path disarmed.
        if (deviceName == null || !deviceName.contains("Gamesir-VX")) {
            Logger.d(TAG, "set readyUp false connectToBle");
            readyUp = false;
        }
        UmengUtils.sendUmengEvent(context, "datatest0", "mDeviceName", deviceName == null ? "null" : deviceName);
        // Binding is asynchronous. The connect happens in serviceConnection.onServiceConnected,
        // using the deviceAddress saved above.
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(this.context,
                    BluetoothBLeService.class);
            this.context.bindService(gattServiceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            if (deviceAddress != null)
                bleService.connect(deviceAddress);
        }
    }

    /**
     * Writes a model-specific command: the 20-byte header-and-checksum frame for G5, two bytes to
     * the joystick characteristic for G6, and one byte to the T6 characteristic. Other names send
     * nothing. The G6, T6 and G5 DFU paths call it just before scanning for the device under its
     * DFU name.
     */
    public void sendModelCommand(String model) {
        switch (model) {
            case "Gamesir-G5":
                byte[] command = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0};
                command[0] = (byte) 0xA9;
                command[1] = (byte) 0x9A;
                command[2] = (byte) 0x44;
                command[3] = (byte) 0x02;
                command[4] = (byte) 0x45;
                command[5] = (byte) 0x00;
                // The checksum is the sum of bytes 2 to 5 truncated to a byte: 0x44 + 0x02 + 0x45
                // + 0x00 = 0x8B. Java bytes are signed, but the low eight bits of the sum are the
                // same, so the cast gives the unsigned result.
                command[6] = (byte) (command[2] + command[3] + command[4] + command[5]);
                if (bleService != null)
                    bleService.writeG5(command);
                break;
            case "Gamesir-G6":
                byte[] command1 = new byte[]{0x03, 0x01};
                if (bleService != null)
                    bleService.writeJoyData(command1);
                break;
            case "Gamesir-T6":
                byte[] command2 = new byte[]{0x01};
                if (bleService != null)
                    bleService.writeT6(command2);
                break;
        }
    }

    /**
     * Uses the same frame layout as sendModelCommand. Command bytes 97 45 give a checksum of 0x97
     * + 0x45 = 0xDC.
     */
    public void sendCalibrateStart() {
        Logger.d(TAG, "sendCalibrateStartModel ");
        byte[] command = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        command[0] = (byte) 0xA9;
        command[1] = (byte) 0x9A;
        command[2] = (byte) 0x97;
        command[3] = (byte) 0x45;
        command[4] = (byte) 0x00;
        command[5] = (byte) 0x00;
        command[6] = (byte) (command[2] + command[3] + command[4] + command[5]);
        if (bleService != null)
            bleService.writeG5(command);
    }

    /**
     * On a new thread, writes the calibration bytes to the joystick characteristic.
     * delayedReconnect then re-enables key notifications 200 ms later on another thread.
     */
    public void sendCalibrateStartAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "sendCalibrateStartModel");
                byte[] command2 = new byte[]{};
                if (bleService != null)
                    bleService.writeJoyData(command2);

                delayedReconnect(true);
            }
        }).start();
    }

    /**
     * Starts a thread that sleeps 200 ms and then enables key notifications. bleService must still
     * be bound at that moment, because it is dereferenced directly.
     */
    public void delayedReconnect(boolean enable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                    bleService.enableKeyNotify(true);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * On a new thread, sends 09 followed by the low byte of sensity to the joystick
     * characteristic, with no checksum.
     */
    public void sendSensitivity(final int sensity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "sendCalibrateStartModel");
                byte[] command2 = new byte[]{0x09, (byte) sensity};
                if (bleService != null)
                    bleService.writeJoyData(command2);
            }
        }).start();

    }

    /**
     * Writes 09 00 to the joystick characteristic, then disables joystick notifications 500 ms
     * later. bleService must be bound for the second call.
     */
    public void resetSensitivity() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "sendCalibrateStartModel");
                byte[] command2 = new byte[]{0x09, 0X00};
                if (bleService != null)
                    bleService.writeJoyData(command2);

                try {
                    Thread.sleep(500);
                    bleService.enableJoyNotify(false);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Ends calibration with command bytes 97 53; the checksum is 0x97 + 0x53 = 0xEA.
     */
    public void sendCalibrateEnd() {
        Logger.d(TAG, "sendCalibrateEndModel ");
        byte[] command = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        command[0] = (byte) 0xA9;
        command[1] = (byte) 0x9A;
        command[2] = (byte) 0x97;
        command[3] = (byte) 0x53;
        command[4] = (byte) 0x00;
        command[5] = (byte) 0x00;
        command[6] = (byte) (command[2] + command[3] + command[4] + command[5]);
        if (bleService != null)
            bleService.writeG5(command);
    }

    /**
     * On a new thread, turns service auto-read off, waits 200 ms, then writes the calibration
     * bytes to the joystick characteristic.
     */
    public void finishCalibration() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                setBleEnabled(false);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Logger.d(TAG, "sendCalibrateStartModel");
                byte[] command2 = new byte[]{};
                if (bleService != null)
                    bleService.writeJoyData(command2);
            }
        }).start();

    }

    /**
     * Forwards to the service's setAutoRead; the service must be bound.
     */
    public void setBleEnabled(boolean enable) {
        bleService.setAutoRead(enable);
    }
    /**
     * Command byte 0x98 with zero arguments, so the checksum is 0x98.
     */
    public void sendResetCommand() {
        byte[] command = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        command[0] = (byte) 0xA9;
        command[1] = (byte) 0x9A;
        command[2] = (byte) 0x98;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x00;
        command[5] = (byte) 0x00;
        command[6] = (byte) (command[2] + command[3] + command[4] + command[5]);
        if (bleService != null)
            bleService.writeG5(command);
    }

    /**
     * The command byte equals CMD_INFO_QUERY, and the checksum is 0x49 + 0x02 + 0x45 = 0x90.
     * processFirmwareFile sends this just before starting the IAP state machine.
     */
    public void sendInfoQuery() {
        byte[] command = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        command[0] = (byte) 0xA9;
        command[1] = (byte) 0x9A;
        command[2] = (byte) 0x49;
        command[3] = (byte) 0x02;
        command[4] = (byte) 0x45;
        command[5] = (byte) 0x00;
        command[6] = (byte) (command[2] + command[3] + command[4] + command[5]);
        if (bleService != null)
            bleService.writeG5(command);
    }

    /**
     * Only IAP_CMD_SET_ID1 is handled. It arms the state machine with 5 retries, block length 12
     * at offset 0, and 100 timer ticks before the first send. Any other value leaves the state
     * unchanged.
     */
    private void startIapState(int aIAPState) {
        switch (aIAPState) {
            case IAP_CMD_SET_ID1: {
                iapState = IAP_CMD_SET_ID1;
                iapRetry = 5;
                // The first SET_ID1 frame goes out when these 100 ticks run down in the
                // processFirmwareFile timer, and that send spends one retry.
                iapTimeout = 100;
                iapCodeIndex = 0;
                iapBlockLen = 12;
            }
            break;
        }
    }

    /**
     * Derives deviceModel from the connected device's name. The checks run in order and the first
     * match wins, and several dock names map onto their controller's prefix. A name that matches
     * nothing leaves the previous value. mDevice must be set.
     */
    private void resolveUpFilePrefix() {
        if (mDevice.getName().contains("Gamesir-X1")) {
            deviceModel = "";
        } else if (mDevice.getName().contains("FPS-DOCK_")) {
            deviceModel = "";
        } else if (mDevice.getName().contains("")) {
            deviceModel = "";
        } else if (mDevice.getName().contains("DELUX-S2")) {
            deviceModel = "DELUX-S2";
        } else if (mDevice.getName().contains("S2-DOCK")) {
            deviceModel = "DELUX-S2";
        } else if (mDevice.getName().contains("Gamesir-Z1")) {
            deviceModel = "Gamesir-Z1";
        } else if (mDevice.getName().contains("FPS-DOCK1_")) {
            deviceModel = "Gamesir-Z1";
        } else if (mDevice.getName().contains("Gamesir-Z2")) {
            deviceModel = "Gamesir-Z2";
        } else if (mDevice.getName().contains("FPS-DOCK2_")) {
            deviceModel = "Gamesir-Z2";
        } else if (mDevice.getName().contains("Gamesir-G5")) {
            deviceModel = "Gamesir-G5";
        } else if (mDevice.getName().contains("Gamesir-G6")) {
            deviceModel = "Gamesir-G6";
        } else if (mDevice.getName().equals("Gamesir-G6_OTA")) {
            deviceModel = "Gamesir-G6";
        } else if (mDevice.getName().contains("Gamesir-T6")) {
            deviceModel = "Gamesir-T6";
        } else if (mDevice.getName().equals("Gamesir-DFU-T6")) {
            deviceModel = "Gamesir-T6";
        } else if (mDevice.getName().contains("Gamesir-VX")) {
            deviceModel = "Gamesir-VX";
        }
    }
    /**
     * The version text that the firmware file name must contain. startUpdate sets it, and
     * modifyUpVersion shortens it in place.
     */
    private String upVersion;

    /**
     * Starts an update for the connected device using the static updateMode. It picks the version
     * text to match, checks that the zip exists (reporting error 3 if not), derives unzipDir and
     * deviceModel, then branches. G5 and G5_BIN extract first, G6 and T6 hand the zip to the DFU
     * service, X1 begins the image handshake, and VX either switches protocol or extracts.
     */
    public void startUpdate(final Context context, final String filePath, String upVer, String devName, String versionNumber) {
        // upVer may hold two versions joined by '-'. MODE_G5 for a G5 keeps the first part and
        // MODE_G5_BIN keeps the second, so "1.2-3.4" gives "1.2" or "3.4". This matches the
        // zip-bin text that the non-OTG extraction reports. In MODE_G5_BIN, an upVer without '-'
        // throws ArrayIndexOutOfBoundsException.
        if (updateMode == 0 && devName.contains("Gamesir-G5")) {
            upVersion = upVer.split("-", 2)[0];
        } else if (updateMode == 3) {
            upVersion = upVer.split("-", 2)[1];
        } else {
            if (updateMode == 1) {
                upVersion = upVer;
            } else if (updateMode == 0 && devName.contains("Gamesir-G6")) {
                upVersion = upVer;
            } else if (updateMode == 4) {
                upVersion = upVer;
            } else if (updateMode == 5) {
                upVersion = upVer;
            }
        }
        // Clears the VX gate and the update flags before the new attempt.
        upgrading = false;
        sendFlag = false;
        needsUpdate = false;
        Logger.d(TAG, "" + upVer);
        File file = new File(filePath);
        if (!file.exists()) {
            Logger.d("", "升级文件不存在");
            if (progressListener != null)
                progressListener.onError(3);
            return;
        }

        // The extraction target is a folder under the app's files directory, named after the zip
        // without its extension; for "/x/fw-1.2.zip" the suffix is "/fw-1.2". filePath must
        // contain both '/' and ".zip", or substring throws.
        String pathRoot = context.getFilesDir().getAbsolutePath() + "/gamesirUpFile";

        zipPath = filePath;
        unzipDir = pathRoot + filePath.substring(filePath.lastIndexOf("/"), filePath.lastIndexOf(".zip"));
        resolveUpFilePrefix();
        Logger.e(TAG, "upFilePrefix is " + deviceModel);
        switch (updateMode) {
            // G5 extracts the zip, and ZipExtractTask.onPostExecute continues from there. G6 goes
            // straight to DFU. If the connected device already carries the OTA name, the DFU
            // service starts on it; otherwise the model command is sent and a scan waits for that
            // name.
            case MODE_G5:
                if (devName.equals("Gamesir-G5")) {
                    new ZipExtractTask(zipPath, unzipDir, true, true).execute();
                } else if (devName.equals("Gamesir-G6")) {
                    Intent intent = new Intent("ACTION_X1_UPDATE");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    // The name comparison ignores case, and the buttonless-service option is
                    // enabled on the initiator before it starts.
                    if (deviceName != null && deviceName.toLowerCase().equals("Gamesir-G6_OTA".toLowerCase())) {
                        final DfuServiceInitiator starter = new DfuServiceInitiator(mDevice.getAddress())
                                .setDeviceName(mDevice.getName());
                        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                        starter.setZip(filePath).start(this.context, DfuService.class);
                        Logger.e(TAG, "");
                    } else {
                        // The scan callback may fire several times. In each result list, a device
                        // with the exact OTA name stops the scan and starts DFU on that device's
                        // address.
                        sendModelCommand(devName);
                        startScan(this.context, new ScanCallback() {
                            @Override
                            public void onDevicesFound(ArrayList<FoundDevice> devices) {
                                for (FoundDevice foundDevice : devices) {
                                    BluetoothDevice device2 = foundDevice.getDevice();
                                    if (device2.getName().equals("Gamesir-G6_OTA")) {
                                        stopScan();
                                        Logger.d("", "is going to update " + device2.getName() + foundDevice.getRssi());
                                        final DfuServiceInitiator starter = new DfuServiceInitiator(device2.getAddress())
                                                .setDeviceName(device2.getName());
                                        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                                        starter.setZip(filePath).start(OTAUtils.this.context, DfuService.class);
                                        Logger.e(TAG, "");
                                    }
                                }
                            }
                        }, "");
                    }
                }
                break;
            // Arms the X1-style handshake for the listed names: readyUp becomes true, the
            // handshake flags are cleared, and 0x00 is written to the OTA characteristic.
            // CodeReceiverHelper handles the image notifications that follow and starts extraction
            // after the second one.
            case MODE_X1:
                if (deviceName.contains("Gamesir-X1") || deviceName.contains("FPS-DOCK_") || deviceName.contains("S2-DOCK") || deviceName.contains("DELUX-S2")
                        || deviceName.contains("Gamesir-Z1") || deviceName.contains("FPS-DOCK1_") || deviceName.contains("Gamesir-Z2") || deviceName.contains("FPS-DOCK2_") || deviceName.contains("")) {
                    readyUp = true;
                    gotImage1 = false;
                    gotImage2 = false;
                    gotStartAck = false;
                    bleService.writeOtaData(new byte[]{0x00});
                }
                break;
            case MODE_G5_BIN:
                new ZipExtractTask(zipPath, unzipDir, true, true).execute();
                break;
            // T6 follows the G6 DFU path, except that the scan match is a case-insensitive
            // contains on the DFU name.
            case MODE_T6:
                Intent intent = new Intent("ACTION_X1_UPDATE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                if (deviceName != null && deviceName.toLowerCase().equals(
                        "Gamesir-DFU-T6".toLowerCase())) {
                    final DfuServiceInitiator starter = new DfuServiceInitiator(
                            mDevice.getAddress()).setDeviceName(mDevice.getName());
                    starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                    starter.setZip(filePath).start(this.context, DfuService.class);
                    Logger.e(TAG, "");
                } else {
                    sendModelCommand(devName);
                    startScan(this.context, new ScanCallback() {

                        @Override
                        public void onDevicesFound(ArrayList<FoundDevice> devices) {
                            for (FoundDevice foundDevice : devices) {
                                BluetoothDevice device2 = foundDevice.getDevice();
                                if (device2.getName().toLowerCase().contains("Gamesir-DFU-T6".toLowerCase())) {
                                    stopScan();
                                    Logger.d("",
                                            "is going to update "
                                                    + device2.getName() + foundDevice.getRssi());
                                    final DfuServiceInitiator starter = new DfuServiceInitiator(
                                            device2.getAddress()).setDeviceName(device2.getName());
                                    starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                                    starter.setZip(filePath).start(OTAUtils.this.context,
                                            DfuService.class);
                                    Logger.e(TAG, "");

                                }
                            }
                        }
                    }, "");
                }
                break;
            // Arms readyUp, then does one of two things, chosen by
            // VersionComparer.crossesThreshold131 on the new and current version strings. It
            // either writes the protocol-switch frame, after which a device reply reporting
            // version 1 starts extraction, or it extracts directly.
            case MODE_VX:
                Intent intent1 = new Intent("ACTION_X1_UPDATE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
                readyUp = true;
                Logger.e(TAG, "" + filePath);
                boolean over128 = VersionComparer.crossesThreshold131(upVer, versionNumber);
                if (over128) {
                    sendVxProtocolSwitch((byte) 0x01);
                } else {
                    new ZipExtractTask(zipPath, unzipDir, true, true).execute();
                }
                break;
        }
    }


    /**
     * Resends the frame for the current iapState. The processFirmwareFile timer calls it whenever
     * iapTimeout runs out. States without a case, including 0, send nothing.
     */
    public void resendIapCommand() {
        switch (iapState) {
            case IAP_CMD_PROG: {
                Logger.d(TAG, " Is upgrading");
                sendProgramBlock();
            }
            break;
            case IAP_CMD_ERASE: {
                Logger.d(TAG, " is sendding code in IAP_CMD_ERASE");
                sendIapErase();
            }
            // falls through: an erase resend is followed by an exit command
            case IAP_CMD_EXIT: {
                Logger.d(TAG, " is sendding code in IAP_CMD_EXIT");
                sendIapExit();
            }
            break;
            case IAP_CMD_VERIFY: {
                Logger.d(TAG, " is sendding code in IAP_CMD_VERIFY");
                sendVerifyBlock();
            }
            break;
            case IAP_CMD_SET_ID1: {
                Logger.d(TAG, "Is sendding code in IAP_CMD_SET_ID1");
                sendIapSetId1();
            }
            break;
            case IAP_CMD_CHK_ID1: {
                Logger.d(TAG, "Is sendding code in IAP_CMD_CHK_ID1");
                sendIapChkId1();
            }
            break;
            case IAP_CMD_SET_ID2: {
                Logger.d(TAG, " is sendding code in IAP_CMD_SET_ID2");
                sendIapSetId2();
            }
            break;
            case IAP_CMD_CHK_ID2: {
                Logger.d(TAG, " is sendding code in IAP_CMD_CHK_ID2");
                sendIapChkId2();
            }
            break;
        }
    }

    /**
     * Programs the two ID bytes 00 00 at address 0x37FE, written low byte first as FE 37, with the
     * IAP_CMD_PROG command byte. The checksum over bytes 2 to 7 is 0x80 + 0x02 + 0xFE + 0x37 =
     * 0x1B7, kept as 0xB7. The 8651 handler matches the reply by its echoed address.
     */
    public void sendIapSetId1() {
        byte[] command = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        command[0] = (byte) 0xA9;
        command[1] = (byte) 0x9A;
        command[2] = (byte) 0x80;
        command[3] = (byte) 0x02;
        command[4] = (byte) 0xFE;
        command[5] = (byte) 0x37;
        command[6] = (byte) 0x00;
        command[7] = (byte) 0x00;
        int calcSum = 0;
        for (int i = 2; i < 8; i++) {
            calcSum += command[i];
        }
        command[8] = (byte) (calcSum & 0xff);
        if (bleService != null)
            bleService.writeG5(command);
    }

    /**
     * The same frame as sendIapSetId1, but the data bytes 4F 4B are IAP_ID_MAGIC 0x4B4F, low byte
     * first. The checksum is 0x1B7 + 0x4F + 0x4B = 0x251, kept as 0x51. It is sent after
     * verification completes.
     */
    public void sendIapSetId2() {
        byte[] command = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        command[0] = (byte) 0xA9;
        command[1] = (byte) 0x9A;
        command[2] = (byte) 0x80;
        command[3] = (byte) 0x02;
        command[4] = (byte) 0xFE;
        command[5] = (byte) 0x37;
        command[6] = (byte) 0x4F;
        command[7] = (byte) 0x4B;
        int calcSum = 0;
        for (int i = 2; i < 8; i++) {
            calcSum += command[i];
        }
        command[8] = (byte) (calcSum & 0xff);
        if (bleService != null)
            bleService.writeG5(command);
    }

    /**
     * A verify-command frame for address 0x37FE with data 00 00. The checksum is 0x82 + 0x02 +
     * 0xFE + 0x37 = 0x1B9, kept as 0xB9.
     */
    public void sendIapChkId1() {
        byte[] command = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        command[0] = (byte) 0xA9;
        command[1] = (byte) 0x9A;
        command[2] = (byte) 0x82;
        command[3] = (byte) 0x02;
        command[4] = (byte) 0xFE;
        command[5] = (byte) 0x37;
        command[6] = (byte) 0x00;
        command[7] = (byte) 0x00;
        int calcSum = 0;
        for (int i = 2; i < 8; i++) {
            calcSum += command[i];
        }
        command[8] = (byte) (calcSum & 0xff);
        if (bleService != null)
            bleService.writeG5(command);
    }

    /**
     * A verify-command frame for address 0x37FE with the magic bytes 4F 4B. The checksum is 0x1B9
     * + 0x9A = 0x253, kept as 0x53.
     */
    public void sendIapChkId2() {
        byte[] command = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        command[0] = (byte) 0xA9;
        command[1] = (byte) 0x9A;
        command[2] = (byte) 0x82;
        command[3] = (byte) 0x02;
        command[4] = (byte) 0xFE;
        command[5] = (byte) 0x37;
        command[6] = (byte) 0x4F;
        command[7] = (byte) 0x4B;
        int calcSum = 0;
        for (int i = 2; i < 8; i++) {
            calcSum += command[i];
        }
        command[8] = (byte) (calcSum & 0xff);
        if (bleService != null)
            bleService.writeG5(command);
    }

    /**
     * Builds the verify frame for the block at iapCodeIndex: A9 9A 82, the length, the offset low
     * and high, iapBlockLen data bytes, and a checksum right after them. With the usual 12-byte
     * block, the checksum lands at index 18 of the 20-byte frame.
     */
    private void sendVerifyBlock() {
        byte[] command = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        command[0] = (byte) 0xA9;
        command[1] = (byte) 0x9A;
        command[2] = (byte) 0x82;
        command[3] = (byte) iapBlockLen;
        command[4] = (byte) (iapCodeIndex & 0xff);
        command[5] = (byte) ((iapCodeIndex >> 8) & 0xff);
        // Step 5 is reported on the frame for offset 0, the first verify block.
        if (iapCodeIndex == 0) {
            if (progressListener != null)
                progressListener.onStep(5);
        }
        // Bytes at or beyond fileLength are sent as zero, which covers the even-length rounding of
        // the last program block.
        for (int i = 0; i < iapBlockLen; i++) {
            if ((iapCodeIndex + i) < fileLength) {
                command[6 + i] = firmwareData[iapCodeIndex + i]; //IAP固件
            } else {
                command[6 + i] = 0;
            }
        }

        // The checksum covers the command byte through the last data byte, that is, bytes 2 to
        // iapBlockLen + 5.
        int calcSum = 0;
        for (int i = 2; i < iapBlockLen + 6; i++) {
            calcSum += command[i];
        }
        command[iapBlockLen + 6] = (byte) (calcSum & 0xff);

        StringBuilder builder = new StringBuilder();
        for (byte aByte : command) {
            builder.append(String.format("", aByte) + " ");
        }
        Logger.d("OTAUtilsverify", "the number of " + (iapCodeIndex / 12) + "1" + "mIAPCodeIndex " + iapCodeIndex + "" + iapRetry + " data is " + builder.toString());

        if (bleService != null)
            bleService.writeG5(command);
    }

    /**
     * An erase frame with zero arguments; the checksum is 0x81 + 0x02 = 0x83.
     */
    private void sendIapErase() {
        byte[] command = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        command[0] = (byte) 0xA9;
        command[1] = (byte) 0x9A;
        command[2] = (byte) IAP_CMD_ERASE;
        command[3] = (byte) 0x02;
        command[4] = (byte) 0x00;
        command[5] = (byte) 0x00;
        command[6] = (byte) (command[2] + command[3] + command[4] + command[5]);
        if (bleService != null)
            bleService.writeG5(command);
    }

    /**
     * An exit frame with zero arguments; the checksum is 0x83 + 0x02 = 0x85. Its acknowledgement
     * ends the IAP state machine.
     */
    private void sendIapExit() {
        byte[] command = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        command[0] = (byte) 0xA9;
        command[1] = (byte) 0x9A;
        command[2] = (byte) IAP_CMD_EXIT;
        command[3] = (byte) 0x02;
        command[4] = (byte) 0x00;
        command[5] = (byte) 0x00;
        command[6] = (byte) (command[2] + command[3] + command[4] + command[5]);
        if (bleService != null)
            bleService.writeG5(command);
    }

    /**
     * Uses the same layout as sendVerifyBlock with the IAP_CMD_PROG command byte, and reports step
     * 4 on the frame for offset 0. resendIapCommand calls it when the timer fires in the PROG
     * state. The device's reply, echoing iapCodeIndex, advances the offset in the 8651 handler.
     */
    public void sendProgramBlock() {
        byte[] command = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        command[0] = (byte) 0xA9;
        command[1] = (byte) 0x9A;
        command[2] = (byte) IAP_CMD_PROG;
        command[3] = (byte) iapBlockLen;
        command[4] = (byte) (iapCodeIndex & 0xff);
        command[5] = (byte) ((iapCodeIndex >> 8) & 0xff);
        Logger.d(TAG, "mIAPCodeIndex is " + iapCodeIndex + " binFileLen " + fileLength);
        // This logged percentage covers the whole file. It differs from the 0 to 50 range that
        // progressListener receives for this phase.
        Logger.e(TAG, "progress is " + (int) ((iapCodeIndex * 1.0 / fileLength) * 100) + "%");
        if (iapCodeIndex == 0) {
            if (progressListener != null)
                progressListener.onStep(4);
        }
        for (int i = 0; i < iapBlockLen; i++) {
            if ((iapCodeIndex + i) < fileLength) {
                command[6 + i] = firmwareData[iapCodeIndex + i]; //IAP固件
            } else {
                command[6 + i] = 0;
            }
        }

        int calcSum = 0;
        for (int i = 2; i < iapBlockLen + 6; i++) {
            calcSum += command[i];
        }
        command[iapBlockLen + 6] = (byte) (calcSum & 0xff);
        StringBuilder builder = new StringBuilder();
        for (byte aByte : command) {
            builder.append(String.format("", aByte) + " ");
        }
        Logger.d("OTAUtilsupfile", "the number of " + (iapCodeIndex / 12) + "1" + "mIAPCodeIndex " + iapCodeIndex + "" + iapRetry + " data is " + builder.toString());
        builder.delete(0, builder.length());
        if (bleService != null)
            bleService.writeG5(command);
    }


    /**
     * Requests the key-map readback for a mode. It counts the request in vxRetryCount, resets the
     * expected offset and the match flag, then waits on mCanWrite and writes a model-specific
     * frame. Replies arrive as 865f type-5 frames, which may call this again on a mismatch. It
     * runs on the caller's thread, and mDevice must be set.
     */
    public void sendMouseValue(final int parsed) {
        vxRetryCount++;
        vxSendOffset = 0;
        vxKeyboardFlag = true;
        for (; ; ) {
            if (isBleConnected()) {
                if (BluetoothBLeService.mCanWrite) {
                    BluetoothBLeService.mCanWrite = false;
                    Logger.d("isSend", "isSend is " + BluetoothBLeService.mCanWrite);
                    // G5, G6 and T6 get 0A 05 05 mode plus an additive checksum on the joystick
                    // characteristic. For mode 0 the checksum is 10+5+5 = 20, or 0x14.
                    if (mDevice.getName().contains("Gamesir-G5") || mDevice.getName().contains("Gamesir-G6") || mDevice.getName().contains("Gamesir-T6")) {
                        byte[] sendBuffer = new byte[5];
                        sendBuffer[0] = (byte) 0xa;
                        sendBuffer[1] = (byte) 5;
                        sendBuffer[2] = (byte) 5;
                        sendBuffer[3] = (byte) parsed;
                        sendBuffer[4] = (byte) (sendBuffer[0] + sendBuffer[1] + sendBuffer[2] + sendBuffer[3]);
                        if (bleService != null)
                            bleService.writeJoyData(sendBuffer);
                        break;
                    } else if (mDevice.getName().contains("Gamesir-X1") || mDevice.getName().contains("") || mDevice.getName().contains("Gamesir-Z1") || mDevice.getName().contains("Gamesir-Z2") || mDevice.getName().contains("DELUX-S2")) {
                        byte[] joyBuffer = new byte[4];
                        joyBuffer[0] = (byte) 0xa5;
                        joyBuffer[1] = (byte) 4;
                        joyBuffer[2] = (byte) 5;
                        joyBuffer[3] = (byte) (joyBuffer[0] + joyBuffer[1] + joyBuffer[2]);
                        if (bleService != null)
                            bleService.writeChijisqA(joyBuffer);

                        break;
                    } else if (mDevice.getName().contains("Gamesir-VX")) {
                        byte[] sendBuffer = new byte[5];
                        sendBuffer[0] = (byte) 0xa;
                        sendBuffer[1] = (byte) 5;
                        sendBuffer[2] = (byte) 5;
                        sendBuffer[3] = (byte) parsed;
                        sendBuffer[4] = (byte) (sendBuffer[0] + sendBuffer[1] + sendBuffer[2] + sendBuffer[3]);
                        if (bleService != null) {
                            bleService.writeChijisq1(sendBuffer);
                            try {
                                Thread.sleep(500);
                                bleService.readCharacteristic(bleService.mChijisq1Characteristic);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }

                }
            } else
                break;
        }
    }

    /**
     * Pads the key map to the model's size, copies it into keyboardPayload and hands it to the
     * sender for the first SUPPORTED_DEVICES name contained in deviceName. delay is passed on as
     * the mode index. The caller's list is modified in place. The calling thread blocks until the
     * chosen send loop ends.
     */
    public void setKeyboardMap(List<String> keyboard, int delay) {
        ArrayList<String> tempList = new ArrayList<>();
        if (deviceName.contains("Gamesir-VX")) {
            // VX pads in groups of three "00" entries: a 10-entry list grows to 13, then 16, and
            // stops once the size reaches 14 or more.
            while (keyboard.size() < 14) {
                keyboard.add("00");
                keyboard.add("00");
                keyboard.add("00");
            }
        } else if (deviceName.contains("Gamesir-G5")) {
            // G5 pads with "00" up to exactly 180 entries; longer lists are left as they are.
            while (keyboard.size() < 180) {
                keyboard.add("00");
            }
        }
        for (String s : keyboard) {
            tempList.add(s);
        }
        originalKeyMap = keyboard;
        keyboardPayload = tempList;
        StringBuilder builder = new StringBuilder();
        for (String s : keyboard) {
            builder.append(s + " ");
        }
        Logger.d(TAG, "KeyBoard size is " + keyboard.size() + " KeyBoard is " + builder.toString());
        builder.delete(0, builder.length());
        // The first model name contained in deviceName wins, so the order of
        // KeyMapConfig.SUPPORTED_DEVICES decides between overlapping names.
        for (String model : KeyMapConfig.SUPPORTED_DEVICES) {
            if (deviceName.contains(model)) {
                sendKeyMapByModel(model, delay);
                break;
            }
        }
    }

    /**
     * Routes to the per-model sender. G5, T6 and VX use the second argument as the mode index, G6
     * replaces it with 197, and the X1 family ignores it.
     */
    private void sendKeyMapByModel(String modelName, int delay) {
        switch (modelName) {
            case "Gamesir-G5":
                sendG5Keymap(modelName, delay);
                break;
            case "Gamesir-G6":
                sendG6Keymap(modelName, delay);
                break;
            case "Gamesir-T6":
                sendT6Keymap(modelName, delay);
                break;
            case "Gamesir-X1":
            case "GS-B05":
            case "Gamesir-Z1":
            case "Gamesir-Z2":
            case "DELUX-S2":
                sendKeyMapX1();
                break;
            case "Gamesir-VX":
                sendVxKeyboardMap(delay);
                break;
        }
    }

    /**
     * Sends keyboardPayload in 14-entry chunks, claiming mCanWrite before each one. The loop spins
     * until all chunks are sent or the link drops, and success is judged by whether the offset
     * passed the payload size. On success the listener is told first, then Chijisq1 is read 500 ms
     * later.
     */
    private void sendVxKeyboardMap(int modeIndex) {
        final int gap = 14;
        int lastNum = 0;
        while (lastNum < keyboardPayload.size() && isBleConnected()) {
            if (BluetoothBLeService.mCanWrite) {
                BluetoothBLeService.mCanWrite = false;
                sendVxKeyChunkByIndex((byte) lastNum, modeIndex);
                lastNum += gap;
                Logger.d("isSend", "isSend is " + BluetoothBLeService.mCanWrite);
            }
        }
        if (keyboardListener != null) {
            if (lastNum < keyboardPayload.size()) {
                keyboardListener.onFinish(false);
            } else {
                keyboardListener.onFinish(true);
                try {
                    Thread.sleep(500);
                    bleService.readCharacteristic(bleService.mChijisq1Characteristic);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds one VX configuration chunk of up to 12 entries starting at sended_num: 0A 06, length,
     * type, mode, config, offset, the data bytes and an additive checksum. For a 30-entry list,
     * offsets 0, 12 and 24 carry 12, 12 and 6 entries. Entries must parse as hex, or
     * Integer.valueOf throws.
     */
    private void sendVxKeyChunk(List<String> keyList, int modeIndex, int singleVXIndex, final int sended_num) {
        int mSended_num = sended_num & 0xff;
        final int gap = 12;
        int dataLength;
        dataLength = (keyList.size() - sended_num >= gap) ? gap : (keyList.size() - sended_num);
        Logger.d(TAG, "dataLength is " + dataLength + " sended_num is " + mSended_num);
        byte[] command = new byte[8 + dataLength];

        command[0] = (byte) 0x0a;
        command[1] = (byte) 0x06;
        command[2] = (byte) (8 + dataLength);
        command[3] = configType;
        command[4] = (byte) modeIndex;
        command[5] = (byte) singleVXIndex;
        command[6] = (byte) mSended_num;
        Logger.d(TAG, "sended_num is " + mSended_num + " send_num_int is " + sended_num);
        for (int i = 7; i <= 6 + dataLength; i++) {
            command[i] = (byte) (int) Integer.valueOf(keyList.get((sended_num & 0xFF) + i - 7), 16);
        }
        int length = command.length;
        int sum = 0;
        for (int i = 0; i < length - 1; i++) {
            sum += (int) command[i];
        }
        // command[2] holds the frame length, so this index is the last byte.
        command[command[2] - 1] = (byte) (sum & 0xFF);
        StringBuilder outBuilder = new StringBuilder();
        for (byte aByte : command) {
            outBuilder.append(String.format("", aByte & 0xff) + " ");
        }
        Logger.d(TAG, "setCurrentCjKeyboardMap be called and sendBuffer is "
                + outBuilder.toString());
        outBuilder.delete(0, outBuilder.length());
        if (bleService != null) {
            bleService.writeChijisq1(command);
        }
    }

    /**
     * Builds one VX key-map chunk of up to 14 entries: 0A 06, length, mode, offset, the data and a
     * checksum. When the remaining entries fit in this chunk, the offset byte is sent as 0xFF to
     * mark the last chunk, while the data still starts at the real offset. For 42 entries the
     * offsets sent are 0, 14 and 0xFF.
     */
    private void sendVxKeyChunkByIndex(byte sended_num, int modeIndex) {
        int mSended_num = sended_num & 0xff;
        final int gap = 14;
        int dataLength;
        if (keyboardPayload.size() - mSended_num > gap) {
            dataLength = gap;
        } else if (keyboardPayload.size() - mSended_num == gap) {
            sended_num = -1;
            dataLength = gap;
        } else {
            dataLength = keyboardPayload.size() - mSended_num;
            sended_num = -1;
        }
        Logger.d(TAG, "dataLength is " + dataLength + " sended_num is " + sended_num);
        byte[] command = new byte[6 + dataLength];
        command[0] = (byte) 0x0a;
        command[1] = (byte) 0x06;
        command[2] = (byte) (6 + dataLength);

        command[3] = (byte) modeIndex;
        command[4] = sended_num;
        for (int i = 5; i <= 4 + dataLength; i++) {
            Logger.d(TAG, "sended_num is " + (sended_num & 0xFF));
            command[i] = (byte) (int) Integer.valueOf(keyboardPayload.get((mSended_num & 0xFF) + i - 5), 16);
        }

        int length = command.length;
        int sum = 0;
        for (int i = 0; i < length - 1; i++) {
            sum += (int) command[i];
        }
        command[command[2] - 1] = (byte) (sum & 0xFF);
        StringBuilder outBuilder = new StringBuilder();
        for (byte aByte : command) {
            outBuilder.append(String.format("", aByte & 0xff) + " ");
        }
        Logger.d(TAG, "setCurrentCjKeyboardMap be called and sendBuffer is "
                + outBuilder.toString());
        outBuilder.delete(0, outBuilder.length());
        if (bleService != null) {
            bleService.writeChijisq1(command);
        }
    }

    /**
     * G5 key maps are 180 entries, sent in 14-entry chunks under the given mode index.
     */
    private void sendG5Keymap(String devName, int mode) {
        final int totalSize = 180;
        sendKeyMapChunks(devName, mode, totalSize);
    }

    /**
     * T6 key maps are 120 entries, sent as nine chunks at offsets 0 to 112; the last one holds 8.
     */
    private void sendT6Keymap(String devName, int mode) {
        final int totalSize = 120;
        sendKeyMapChunks(devName, mode, totalSize);
    }

    /**
     * G6 key maps are 180 entries, and the mode index written is 197 whatever mode was passed.
     */
    private void sendG6Keymap(String devName, int mode) {
        final int totalSize = 180;
        sendKeyMapChunks(devName, 197, totalSize);
    }

    /**
     * Sends totalSize entries of keyboardPayload in 14-entry chunks through sendKeyChunk. For 180
     * entries that is 13 chunks at offsets 0 to 168, the last holding 12; lastNum ends at 182,
     * which counts as success. For G6 it also waits for the device to clear g6Sent between chunks.
     * keyboardPayload must hold at least totalSize entries.
     */
    private void sendKeyMapChunks(String devName, int mode, int totalSize) {
        final int gap = 14;
        int lastNum = 0;

        g6Sent = false;
        while (lastNum < totalSize && isBleConnected()) {
            // For G6 the first chunk can go at once because g6Sent was cleared above. Later chunks
            // need both a free mCanWrite and the 865f type-6 frame that clears g6Sent.
            if (BluetoothBLeService.mCanWrite && (!devName.equals("Gamesir-G6") || !g6Sent)) {
                BluetoothBLeService.mCanWrite = false;
                g6Sent = true;
                sendKeyChunk((byte) lastNum, mode, totalSize);
                lastNum += gap;
                Logger.d("isSend", "isSend is " + BluetoothBLeService.mCanWrite);
            }
        }
        if (keyboardListener != null) {
            if (lastNum < totalSize) {
                keyboardListener.onFinish(false);
            } else {
                keyboardListener.onFinish(true);
            }
        }
    }

    /**
     * Sends 120 entries in 15-entry frames through sendKeyChunkVx: eight frames at offsets 0, 15,
     * … 105, ending exactly at 120. Success requires lastNum to land on 120, so a dropped link
     * reports false.
     */
    private void sendKeyMapX1() {
        final int totalSize = 120;
        final int gap = 15;
        int lastNum = 0;
        while (lastNum != totalSize) {
            if (isBleConnected()) {
                if (BluetoothBLeService.mCanWrite) {
                    BluetoothBLeService.mCanWrite = false;
                    sendKeyChunkVx((byte) lastNum);
                    lastNum += gap;
                    Logger.d("isSend", "isSend is " + BluetoothBLeService.mCanWrite);
                }
            } else
                break;
        }
        if (keyboardListener != null) {
            if (lastNum != totalSize) {
                keyboardListener.onFinish(false);
            } else {
                keyboardListener.onFinish(true);
            }
        }
    }

    /**
     * The frame is 0A 06, length, mode, offset, then dataLength entries from keyboardPayload, then
     * an additive checksum in the last byte. The offset travels as a signed byte and is recovered
     * with & 0xFF, so offsets up to 255 work; 168 is sent as 0xA8.
     */
    private void sendKeyChunk(byte sended_num, int modeIndex, int totalSize) {
        int mSended_num = sended_num & 0xff;
        final int gap = 14;
        int dataLength;
        if (totalSize - mSended_num >= gap) {
            dataLength = gap;
        } else {
            dataLength = totalSize - mSended_num;
        }
        Logger.d(TAG, "dataLength is " + dataLength);
        byte[] command = new byte[6 + dataLength];
        command[0] = (byte) 0x0a;
        command[1] = (byte) 0x06;
        command[2] = (byte) (6 + dataLength);
        command[3] = (byte) modeIndex;
        command[4] = sended_num;
        for (int i = 5; i <= 4 + dataLength; i++) {
            Logger.d(TAG, "sended_num is " + (sended_num & 0xFF));
            command[i] = (byte) (int) Integer.valueOf(keyboardPayload.get((sended_num & 0xFF) + i - 5), 16);
        }
        int length = command.length;
        int sum = 0;
        for (int i = 0; i < length - 1; i++) {
            sum += (int) command[i];
        }
        command[command.length - 1] = (byte) (sum & 0xFF);
        StringBuilder outBuilder = new StringBuilder();
        for (byte aByte : command) {
            outBuilder.append(String.format("", aByte & 0xff) + " ");
        }
        Logger.d(TAG, "setCurrentCjKeyboardMap be called and sendBuffer is "
                + outBuilder.toString());
        outBuilder.delete(0, outBuilder.length());
        if (bleService != null) {
            bleService.writeJoyData(command);
        }
    }


    /**
     * A fixed 20-byte frame for the X1 family: A5, length 20, 06, the offset, 15 entries and a
     * checksum at index 19, written to the A characteristic. The offset is used as a signed byte
     * here, so it must stay below 128; sendKeyMapX1 reaches at most 105.
     */
    private void sendKeyChunkVx(byte sended_num) {
        byte[] command = new byte[PACKET_SIZE];
        command[0] = (byte) 0xa5;
        command[1] = (byte) 20;
        command[2] = (byte) 0x6;
        command[3] = sended_num;
        for (int i = 4; i <= 18; i++) {
            command[i] = (byte) (int) Integer.valueOf(keyboardPayload.get(sended_num + i - 4), 16);
        }
        int length = command.length;
        int sum = 0;
        for (int i = 0; i < length - 1; i++) {
            sum += (int) command[i];
        }
        command[command.length - 1] = (byte) (sum & 0xFF);
        StringBuilder outBuilder = new StringBuilder();
        for (byte aByte : command) {
            outBuilder.append(String.format("", aByte & 0xff) + " ");
        }
        Logger.d(TAG, "setCurrentCjKeyboardMap be called and sendBuffer is "
                + outBuilder.toString());
        outBuilder.delete(0, outBuilder.length());
        if (bleService != null) {
            bleService.writeChijisqA(command);
        }
    }

    /**
     * A 20-byte frame that starts 0A 06 14 C5, fills bytes 4 to 18 with 15 entries from sended_num
     * and ends with an additive checksum.
     */
    private void sendKeyChunkVx2(byte sended_num) {
        byte[] command = new byte[PACKET_SIZE];
        command[0] = (byte) 0x0a;
        command[1] = (byte) 0x06;
        command[2] = (byte) 20;
        command[3] = (byte) 0xc5;
        command[4] = sended_num;
        for (int i = 4; i <= 18; i++) {
            command[i] = (byte) (int) Integer.valueOf(keyboardPayload.get(sended_num + i - 4), 16);
        }
        int length = command.length;
        int sum = 0;
        for (int i = 0; i < length - 1; i++) {
            sum += (int) command[i];
        }
        command[command.length - 1] = (byte) (sum & 0xFF);
        StringBuilder outBuilder = new StringBuilder();
        for (byte aByte : command) {
            outBuilder.append(String.format("", aByte & 0xff) + " ");
        }
        Logger.d(TAG, "setCurrentCjKeyboardMap be called and sendBuffer is "
                + outBuilder.toString());
        outBuilder.delete(0, outBuilder.length());
        if (bleService != null) {
            bleService.writeChijisqA(command);
        }
    }

    /**
     * G5 gets the 6-byte frame with a mode index, and the X1 family gets the 5-byte frame without
     * one. Other names send nothing.
     */
    private void sendSensitivityByModel(byte sended_num, int modeIndex) {
        if (deviceName.contains("Gamesir-G5")) {
            sendSensitivityVx(sended_num, modeIndex);
        } else if (deviceName.contains("Gamesir-X1") || deviceName.contains("") || deviceName.contains("Gamesir-Z2") || deviceName.contains("Gamesir-Z1") || deviceName.contains("DELUX-S2")) {
            sendSensitivityX(sended_num);
        }
    }

    /**
     * Blocks the caller's thread until mCanWrite is free or the link drops, then writes 0A 07 06
     * mode value plus a checksum to the joystick characteristic. For mode 0 and value 5 the
     * checksum is 10+7+6+0+5 = 28, or 0x1C.
     */
    private void sendSensitivityVx(final byte sensityValue, final int modeIndex) {
        Logger.d(TAG, "getAndSetCurrentMouseSensity be called isSend is "
                + BluetoothBLeService.mCanWrite);
        for (; ; ) {
            if (isBleConnected()) {
                Logger.d(TAG, "while is  going isSend is " + BluetoothBLeService.mCanWrite);
                if (BluetoothBLeService.mCanWrite) {
                    BluetoothBLeService.mCanWrite = false;
                    Logger.d("isSend", "isSend is " + BluetoothBLeService.mCanWrite);
                    byte[] sendBuffer = new byte[6];
                    sendBuffer[0] = (byte) 0x0a;
                    sendBuffer[1] = (byte) 0x07;
                    sendBuffer[2] = (byte) 6;
                    sendBuffer[3] = (byte) modeIndex;
                    sendBuffer[4] = (byte) sensityValue;
                    sendBuffer[5] = (byte) (sendBuffer[0] + sendBuffer[1] + sendBuffer[2] + sendBuffer[3] + sendBuffer[4]);
                    if (bleService != null) {
                        bleService.writeJoyData(sendBuffer);
                    }
                    break;
                } else {
                    continue;
                }
            } else
                break;
        }
    }

    /**
     * Writes 0A 07 0B, the mode and six sensitivity bytes plus a checksum to Chijisq1, then reads
     * that characteristic 200 ms later. sensitivity must hold at least six bytes, and only the
     * first six are sent. It blocks the caller's thread while it waits for mCanWrite.
     */
    public void sendSensitivityBytes(final byte mMode, final byte[] sensitivity) {
        for (; ; ) {
            if (isBleConnected()) {
                Logger.d(TAG, "while is  going isSend is " + BluetoothBLeService.mCanWrite);
                if (BluetoothBLeService.mCanWrite) {
                    BluetoothBLeService.mCanWrite = false;
                    Logger.d("isSend", "isSend is " + BluetoothBLeService.mCanWrite);
                    byte[] sendBuffer = new byte[11];
                    sendBuffer[0] = (byte) 0x0a;
                    sendBuffer[1] = (byte) 0x07;
                    sendBuffer[2] = (byte) 11;
                    sendBuffer[3] = mMode;
                    sendBuffer[4] = sensitivity[0];
                    sendBuffer[5] = sensitivity[1];
                    sendBuffer[6] = sensitivity[2];
                    sendBuffer[7] = sensitivity[3];
                    sendBuffer[8] = sensitivity[4];
                    sendBuffer[9] = sensitivity[5];
                    sendBuffer[10] = (byte) (sendBuffer[0] + sendBuffer[1] + sendBuffer[2] + sendBuffer[3] +
                            sendBuffer[4] + sendBuffer[5] + sendBuffer[6] + sendBuffer[7] + sendBuffer[8] + sendBuffer[9]);
                    if (bleService != null) {
                        bleService.writeChijisq1(sendBuffer);
                        try {
                            Thread.sleep(200);
                            bleService.readCharacteristic(bleService.mChijisq1Characteristic);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                } else {
                    continue;
                }
            } else
                break;
        }
    }

    /**
     * The X1-family sensitivity frame A5 05 07 value plus a checksum; for value 5 that is 0xA5 + 5
     * + 7 + 5 = 0xB6.
     */
    private void sendSensitivityX(final byte sensityValue) {
        Logger.d(TAG, "getAndSetCurrentMouseSensity be called isSend is "
                + BluetoothBLeService.mCanWrite);
        for (; ; ) {
            if (isBleConnected()) {
                Logger.d(TAG, "while is  going isSend is " + BluetoothBLeService.mCanWrite);
                if (BluetoothBLeService.mCanWrite) {
                    BluetoothBLeService.mCanWrite = false;
                    Logger.d("isSend", "isSend is " + BluetoothBLeService.mCanWrite);
                    byte[] sendBuffer = new byte[5];
                    sendBuffer[0] = (byte) 0xa5;
                    sendBuffer[1] = (byte) 0x05;
                    sendBuffer[2] = (byte) 0x07;
                    sendBuffer[3] = (byte) sensityValue;
                    sendBuffer[4] = (byte) (sendBuffer[0] + sendBuffer[1] + sendBuffer[2] + sendBuffer[3]);
                    if (bleService != null) {
                        bleService.writeChijisqA(sendBuffer);
                    }
                    break;
                } else {
                    continue;
                }
            } else
                break;
        }
    }

    /**
     * VX only, on a new thread. It writes 0A 05 07, mode, custom and tag plus a checksum to
     * Chijisq1. Once mCanWrite is free again it starts a fresh keyboardData list, creates or
     * clears vxConfigMap when tag is 0, and reads Chijisq1. handleMultiConfigChunk or
     * handleSingleConfigChunk receives the reply chunks, and the multi-config handler calls this
     * again with the next tag.
     */
    public void sendVxParam(final int delay, final byte vxMode, final byte customMode, final byte tag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (deviceName.contains("Gamesir-VX")) {
                    for (; ; ) {
                        if (isBleConnected()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (BluetoothBLeService.mCanWrite) {
                                if (delay > 0) {
                                    try {
                                        Thread.sleep(delay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                BluetoothBLeService.mCanWrite = false;
                                byte[] bytes = new byte[7];
                                bytes[0] = 0x0a;
                                bytes[1] = 0x05;
                                bytes[2] = 0x07;
                                bytes[3] = vxMode;
                                bytes[4] = customMode;
                                bytes[5] = tag;
                                bytes[6] = (byte) (bytes[0] + bytes[1] + bytes[2] + bytes[3] + bytes[4] + bytes[5]);
                                if (bleService != null) {
                                    bleService.writeChijisq1(bytes);
                                }
                                break;
                            } else {
                                continue;
                            }
                        } else
                            break;
                    }
                    for (; ; ) {
                        if (isBleConnected()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (BluetoothBLeService.mCanWrite) {
                                // A new list for each read means the list stored in vxConfigMap
                                // for one tag is not reused for the next.
                                keyboardData = new ArrayList<>();
                                if (tag == 0) {
                                    if (vxConfigMap == null) {
                                        vxConfigMap = new HashMap<>();
                                    } else {
                                        vxConfigMap.clear();
                                    }
                                }
                                bleService.readCharacteristic(bleService.mChijisq1Characteristic);
                                break;
                            } else {
                                continue;
                            }
                        } else
                            break;
                    }
                }
            }
        }).start();
    }

    /**
     * VX only, on one new thread: after 1 s it writes the six sensitivity bytes, then after
     * another 500 ms it requests the key-map readback for vxMode.
     */
    public void sendVxMouseMap(boolean isBT, final byte vxMode, final byte[] sensitity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (deviceName.contains("Gamesir-VX")) {
                    String threadName = Thread.currentThread().getName();
                    Logger.d("OTAUtils", "getMouseSensityAndCjKeyboardMap " + threadName);
                    sendSensitivityBytes(vxMode, sensitity);
                    try {
                        Thread.sleep(500);
                        sendMouseValue(vxMode);
                        Logger.d("OTAUtils", threadName + "sleep 1000");
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Like sendVxMouseMap, but with no initial pause and a caller-chosen gap between the
     * sensitivity write and the readback request.
     */
    public void sendVxMouseMapDelayed(boolean isBT, final int delay, final byte vxMode, final byte[] sensitity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (deviceName.contains("Gamesir-VX")) {
                    String threadName = Thread.currentThread().getName();
                    Logger.d("OTAUtils", "getMouseSensityAndCjKeyboardMap " + threadName);
                    sendSensitivityBytes(vxMode, sensitity);
                    try {
                        if (delay > 0)
                            Thread.sleep(delay);
                        sendMouseValue(vxMode);
                        Logger.d("OTAUtils", threadName + "sleep 1000");
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Resets the readback retry count, then waits on a new thread before requesting sensitivity
     * and key-map state. The wait is 5 s for a Z1 when isGoingToSetVxMode is false and
     * VersionComparer.isHighVersion rejects the version. Otherwise it is 1 s when
     * isGoingToSetVxMode is false, and none when it is true. G6 and T6 then request readback for
     * mode 197. Other models send sensitivity 0 for CheckVxMode and request its readback 500 ms
     * later.
     */
    public void sendInitialSettings(final boolean isGoingToSetVxMode, final int CheckVxMode) {
        Logger.d(TAG, "isFirst " + isGoingToSetVxMode);
        vxRetryCount = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (deviceName.contains("Gamesir-Z1") && !isGoingToSetVxMode && !VersionComparer.isHighVersion(OTAUtils.getInstance().getVersion())) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        if (!isGoingToSetVxMode)
                            Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (deviceName.contains("Gamesir-G6") || deviceName.contains("Gamesir-T6")) {
                    sendMouseValue(197);
                } else {
                    String threadName = Thread.currentThread().getName();
                    Logger.d(TAG, "getMouseSensityAndCjKeyboardMap " + threadName);
                    sendSensitivityByModel((byte) 0x00, CheckVxMode);
                    try {
                        Thread.sleep(500);
                        sendMouseValue(CheckVxMode);
                        Logger.d(TAG, threadName + "sleep 1000");
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Starts a VX configuration chain at targetIndex. It copies the caller's map, stores the type
     * and mode, then queries the current mode. The ffe1 0x04 reply calls sendVxConfigEntry, which
     * advances vxConfigIndex up to 4.
     */
    public void startVxConfig(final byte type, final int singleConfig, HashMap<Integer, List<String>> vxConfigMap, final int targetIndex) {
        pendingConfig = new HashMap<>();
        pendingConfig.putAll(vxConfigMap);
        configType = type;
        vxConfigIndex = targetIndex;
        configTarget = singleConfig;
        getVxCurrentModeNoAdvance(5);
    }

    /**
     * The same as startVxConfig, but the chain starts at index 0 and the mode query has no delay,
     * so indexes 0 to 4 are sent in turn.
     */
    public void startVxConfigAll(byte type, final int singleConfig, final HashMap<Integer, List<String>> vxConfigMap) {
        startTime = 0L;
        pendingConfig = new HashMap<>();
        pendingConfig.putAll(vxConfigMap);
        configType = type;
        vxConfigIndex = 0;
        configTarget = singleConfig;
        getVxCurrentModeNoAdvance(0);
    }

    /**
     * The end marker for one configuration: 0A 06 08, type, mode, index, FF and an additive
     * checksum. The index byte comes from vxConfigIndex, not from singleVXIndex. It is written
     * without claiming mCanWrite, because its caller has already cleared it.
     */
    private void sendVxSettingEnd(int i, int singleVXIndex) {
        byte[] sendBuffer = new byte[8];
        sendBuffer[0] = 0x0a;
        sendBuffer[1] = 0x06;
        sendBuffer[2] = 8;
        sendBuffer[3] = configType;
        sendBuffer[4] = (byte) i;
        sendBuffer[5] = (byte) vxConfigIndex;
        sendBuffer[6] = (byte) 0xff;
        int length = sendBuffer.length;
        int sum = 0;
        for (int j = 0; j < length - 1; j++) {
            sum += (int) sendBuffer[j];
        }
        sendBuffer[7] = (byte) (sum & 0xFF);
        StringBuilder outBuilder = new StringBuilder();
        for (byte b : sendBuffer) {
            outBuilder.append(String.format("", b & 0xff) + " ");
        }
        Logger.d(TAG, "sendVXSettingEnd be called and sendBuffer is "
                + outBuilder.toString());
        outBuilder.delete(0, outBuilder.length());
        if (bleService != null) {
            bleService.writeChijisq1(sendBuffer);
        }
        vxSettingDone = true;
    }

    /**
     * On a new thread, after the optional delay, sends configuration singleConfig from
     * pendingConfig in 12-entry chunks, then the end marker. Then, for indexes 0 to 3, it queries
     * the mode again for the next index; after index 4 it reports onFinish(true). A missing or
     * empty entry sends only the end marker. Nothing is sent if the link is down at the start.
     */
    public void sendVxConfigEntry(final int mVXIndex, final int singleConfig, final int delay) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Reset for each entry so the end-marker loop below writes exactly once.
                sendInProgress = false;
                if (isBleConnected()) {
                    final int gap = 12;
                    int index = 0;
                    List<String> singleVXConfig = pendingConfig.get(singleConfig);
                    Logger.d(TAG, "VXConfig " + vxConfigIndex + " is null? " + (singleVXConfig == null) + " singleVXConfig size is " + ((singleVXConfig == null) ? "" : singleVXConfig.size()));
                    if (singleVXConfig != null && singleVXConfig.size() != 0) {
                        StringBuilder builder = new StringBuilder();
                        for (String s : singleVXConfig) {
                            builder.append(s + " ");
                        }
                        Logger.d(TAG, "singleVXConfig is " + singleConfig + " content is " + builder.toString() + " config size is " + singleVXConfig.size());
                        while (index < singleVXConfig.size() && isBleConnected()) {
                            if (BluetoothBLeService.mCanWrite) {
                                BluetoothBLeService.mCanWrite = false;
                                sendVxKeyChunk(singleVXConfig, mVXIndex, singleConfig, index);
                                index += gap;
                                Logger.d("isSend", "isSend is " + BluetoothBLeService.mCanWrite);
                            }
                        }
                    }
                    // Spins until mCanWrite is free, writes the end marker once, and leaves
                    // through sendInProgress.
                    for (; ; ) {
                        if (sendInProgress)
                            break;
                        if (BluetoothBLeService.mCanWrite) {
                            BluetoothBLeService.mCanWrite = false;
                            sendVxSettingEnd(mVXIndex, singleConfig);
                            sendInProgress = true;
                        }
                    }
                    Logger.d(TAG, "vxConfig is " + singleConfig);
                    // Indexes 0 to 3 continue the chain with a mode query delayed by 50 ms. Its
                    // ffe1 0x04 reply sends the next entry.
                    if (singleConfig < 4) {
                        vxConfigIndex = singleConfig + 1;
                        getVxCurrentModeNoAdvance(50);
                    } else {
                        if (keyboardListener != null)
                            keyboardListener.onFinish(true);
                    }
                }
            }
        }).start();
    }

    /**
     * VX only, on a new thread: writes the sensitivity bytes, waits 1 s, then sends the key map
     * with mMode as the mode index.
     */
    public void sendVxKeyboard(final byte mMode, final byte[] sensitity, final List<String> keyboard) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.d("OTAUtils", "setVXMouseSensityAndCjKeyboardMap " + Thread.currentThread().getName());
                if (deviceName.contains("Gamesir-VX")) {
                    sendSensitivityBytes(mMode, sensitity);
                    try {
                        Thread.sleep(1000);
                        setKeyboardMap(keyboard, mMode);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * On a new thread, waits until mCanWrite is free without claiming it. Then, for VX devices, it
     * starts sendVxQuery, which claims the flag on its own thread.
     */
    public void checkVxMode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (; ; ) {
                    if (isBleConnected()) {
                        if (BluetoothBLeService.mCanWrite) {
                            Logger.d("isSend", "isSend is " + BluetoothBLeService.mCanWrite);
                            if (deviceName.contains("Gamesir-VX"))
                                sendVxQuery();
                            break;
                        }
                    } else
                        break;
                }
            }
        }).start();
    }

    /**
     * Writes A1 C7 02 05 to Chijisq1 with checksum 0xA1 + 0xC7 + 2 + 5 = 0x16F, kept as 0x6F. The
     * reply arrives as A1 C7 02 chunks on ffe2, which appendVxMouseData collects.
     */
    public void sendVxQuery() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (; ; ) {
                    if (isBleConnected()) {
                        if (BluetoothBLeService.mCanWrite) {
                            BluetoothBLeService.mCanWrite = false;
                            byte[] bytes = new byte[5];
                            bytes[0] = (byte) 0xA1;
                            bytes[1] = (byte) 0xc7;
                            bytes[2] = (byte) 0x02;
                            bytes[3] = (byte) 0x05;
                            bytes[4] = (byte) (bytes[0] + bytes[1] + bytes[2] + bytes[3]);
                            if (bleService != null) {
                                bleService.writeChijisq1(bytes);
                            }
                            break;
                        }
                    } else
                        break;
                }
            }
        }).start();
    }

    /**
     * The order differs by model. G5 sends the key map, sends sensitivity 1 s later and then
     * reports onComplete. G6 and T6 send only the key map. Other models send sensitivity first and
     * the key map 1 s later. delay is passed as the mode index and mMode as the sensitivity value.
     */
    public void sendMouseMap(final byte mMode, final List<String> keyboard, final int delay) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.d("OTAUtils", "setMouseSensityAndCjKeyboardMap " + Thread.currentThread().getName());
                if (deviceName.contains("Gamesir-G5")) {
                    setKeyboardMap(keyboard, delay);
                    try {
                        Thread.sleep(1000);
                        sendSensitivityByModel(mMode, delay);
                        if (keyboardListener != null)
                            keyboardListener.onComplete();
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                } else if (deviceName.contains("Gamesir-T6") || deviceName.contains("Gamesir-G6")) {
                    setKeyboardMap(keyboard, delay);
                } else {
                    sendSensitivityByModel(mMode, delay);
                    try {
                        Thread.sleep(1000);
                        setKeyboardMap(keyboard, delay);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Claims mCanWrite on a new thread and writes the mode frame for the model family. A name that
     * matches neither family leaves the flag cleared without writing anything.
     */
    public void sendVxMode(final int mode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (; ; ) {
                    if (isBleConnected()) {
                        if (BluetoothBLeService.mCanWrite) {
                            BluetoothBLeService.mCanWrite = false;
                            Logger.d("isSend", "isSend is " + BluetoothBLeService.mCanWrite);
                            if (deviceName.contains("Gamesir-G5") || deviceName.contains("Gamesir-G6") || deviceName.contains("Gamesir-T6")) {
                                sendG5Mode(mode);
                            } else if (deviceName.contains("Gamesir-X1") || deviceName.contains("") || deviceName.contains("DELUX-S2") || deviceName.contains("Gamesir-Z1") || deviceName.contains("Gamesir-Z2")) {
                                sendX1Mode(mode);
                            }
                            break;
                        }
                    } else
                        break;
                }
            }
        }).start();
    }

    /**
     * The frame 0A 08 05 mode plus a checksum; for mode 1 that is 10+8+5+1 = 24, or 0x18.
     */
    private void sendG5Mode(int mode) {
        byte[] bytes = new byte[5];
        bytes[0] = 0x0a;
        bytes[1] = 0x08;
        bytes[2] = 0x05;
        bytes[3] = (byte) mode;
        bytes[4] = (byte) (bytes[0] + bytes[1] + bytes[2] + bytes[3]);
        if (bleService != null) {
            bleService.writeJoyData(bytes);
        }
    }

    /**
     * The frame A5 05 08 mode plus a checksum; for mode 1 that is 0xA5 + 5 + 8 + 1 = 0xB3.
     */
    private void sendX1Mode(int mode) {
        byte[] bytes = new byte[5];
        bytes[0] = (byte) 0xA5;
        bytes[1] = (byte) 5;
        bytes[2] = (byte) 8;
        bytes[3] = (byte) mode;
        bytes[4] = (byte) (bytes[0] + bytes[1] + bytes[2] + bytes[3]);
        if (bleService != null) {
            bleService.writeChijisqA(bytes);
        }
    }

    /**
     * Once mCanWrite is free, writes 0A 04 04 to the joystick characteristic with checksum 10+4+4
     * = 18, or 0x12.
     */
    public void requestVersion() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                for (; ; ) {
                    if (isBleConnected()) {
                        if (BluetoothBLeService.mCanWrite) {
                            BluetoothBLeService.mCanWrite = false;
                            Logger.d("isSend", "isSend is " + BluetoothBLeService.mCanWrite);
                            byte[] version = new byte[4];
                            version[0] = 0x0a;
                            version[1] = 0x04;
                            version[2] = 0x04;
                            version[3] = (byte) (version[0] + version[1] + version[2]);
                            if (bleService != null) {
                                bleService.writeJoyData(version);
                            }
                            break;
                        }
                    } else
                        break;
                }
            }
        }).start();
    }

    /**
     * Writes 0A 0A 04 to Chijisq1 after the optional delay, with checksum 10+10+4 = 24, or 0x18.
     * It then reads Chijisq1 once the flag is free again. Both loops poll every 1 ms and stop if
     * the link drops.
     */
    public void getVxCurrentMode(final int delay) {
        Logger.d("isSend", "getVXCurrentMode be called isSend " + BluetoothBLeService.mCanWrite);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (; ; ) {
                    if (isBleConnected()) {
                        try {
                            Thread.sleep(1);
                            if (BluetoothBLeService.mCanWrite) {
                                if (delay > 0) {
                                    Thread.sleep(delay);
                                }
                                Logger.d("isSend", "getVXCurrentMode be called isSend is ");
                                BluetoothBLeService.mCanWrite = false;
                                Logger.d("isSend", "isSend is " + BluetoothBLeService.mCanWrite);
                                byte[] command = new byte[4];

                                command[0] = (byte) 0xa;
                                command[1] = (byte) 0xA;
                                command[2] = (byte) 0x4;
                                command[3] = (byte) (command[0] + command[1] + command[2]);

                                if (bleService != null)
                                    bleService.writeChijisq1(command);

                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else
                        break;
                }
                for (; ; ) {
                    if (isBleConnected()) {
                        try {
                            Thread.sleep(1);
                            if (BluetoothBLeService.mCanWrite) {
                                bleService.readCharacteristic(bleService.mChijisq1Characteristic);
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else
                        break;
                }
            }
        }).start();

    }

    /**
     * The same write-then-read as getVxCurrentMode, but with 0A 04 04 and checksum 0x12. Its ffe1
     * 0x04 reply is what advances a VX configuration chain through sendVxConfigEntry.
     */
    public void getVxCurrentModeNoAdvance(final int delay) {
        Logger.d("isSend", "getVXCurrentMode be called isSend " + BluetoothBLeService.mCanWrite);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (; ; ) {
                    if (isBleConnected()) {
                        try {
                            Thread.sleep(1);
                            if (BluetoothBLeService.mCanWrite) {
                                if (delay > 0) {
                                    Thread.sleep(delay);
                                }
                                Logger.d("isSend", "getVXCurrentMode be called isSend is ");
                                BluetoothBLeService.mCanWrite = false;
                                Logger.d("isSend", "isSend is " + BluetoothBLeService.mCanWrite);
                                byte[] command = new byte[4];

                                command[0] = (byte) 0xa;
                                command[1] = (byte) 0x4;
                                command[2] = (byte) 0x4;
                                command[3] = (byte) (command[0] + command[1] + command[2]);

                                if (bleService != null)
                                    bleService.writeChijisq1(command);

                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else
                        break;
                }
                for (; ; ) {
                    if (isBleConnected()) {
                        try {
                            Thread.sleep(1);
                            if (BluetoothBLeService.mCanWrite) {
                                bleService.readCharacteristic(bleService.mChijisq1Characteristic);
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else
                        break;
                }
            }
        }).start();

    }

    /**
     * Returns the service's mG5Model while connected, otherwise 0.
     */
    public int getProtocolValue() {
        if (bleService != null && isBleConnected()) {
            return bleService.mG5Model;
        } else {
            return 0;
        }
    }

    /**
     * Disarms readyUp and writes 0x00 to the OTA characteristic, so the image record that follows
     * goes to firmwareListener.onImageInfo instead of the update handshake. Returns whether the
     * write was accepted, which is false when not connected.
     */
    public boolean requestImageData() {
        boolean isClearSuccess = false;
        if (bleService != null) {
            if (bleService.mConnectionState == 2) {
                Logger.d(TAG, "set readyUp false getImageData");
                readyUp = false;
                isClearSuccess = bleService.writeOtaData(new byte[]{0x00});
            }
        }
        return isClearSuccess;
    }

    /**
     * Registers the broadcast receiver; pair it with unregisterReceiver2. The OTA transfer depends
     * on the write-success broadcasts it receives.
     */
    public void onCreate(Context context) {
        registerReceiver2(context);
    }

    public void onResume(Context context) {

    }

    public void onPause(Context context) {

    }

    public void unregisterReceiver2(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(
                receiver);
    }

    /**
     * The actions are firmware version, data notifications, GATT disconnect and write success, all
     * delivered through LocalBroadcastManager.
     */
    public void registerReceiver2(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("KEY_CODE_FROM_SERVICE");
        filter.addAction("com.example.ti.ble.common.ACTION_DATA_NOTIFY");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("UPFILE_WRITE_SUCCESSFUL");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                filter);
    }

    /**
     * Maps a model name and an update-type index to the static updateMode. G5 with 0 gives
     * MODE_G5, and with 2 gives MODE_G5_BIN. G6 with 0 gives MODE_G5, and T6 and VX with 0 give
     * their own modes. The X1 family with 0 gives MODE_X1, and with 1 gives MODE_G6. Any other
     * pair leaves updateMode unchanged.
     */
    public static void setUpdateModeForModel(final String model, final int updateMode) {
        switch (model) {
            case "Gamesir-G5":
                switch (updateMode) {
                    case 0:
                        setUpdateMode(OTAUtils.MODE_G5);
                        break;
                    case 2:
                        setUpdateMode(OTAUtils.MODE_G5_BIN);
                        break;
                }
                break;
            case "Gamesir-G6":
                switch (updateMode) {
                    case 0:
                        setUpdateMode(OTAUtils.MODE_G5);
                        break;
                }
                break;
            case "Gamesir-T6":
                switch (updateMode) {
                    case 0:
                        setUpdateMode(OTAUtils.MODE_T6);
                        break;
                }
                break;
            case "Gamesir-VX":
                switch (updateMode) {
                    case 0:
                        setUpdateMode(OTAUtils.MODE_VX);
                        break;
                }
                break;
            case "Gamesir-X1":
            case "Gamesir-Z1":
            case "Gamesir-Z2":
            case "DELUX-S2":
            case "GS-B05":
                switch (updateMode) {
                    case 0:
                        setUpdateMode(OTAUtils.MODE_X1);
                        break;
                    case 1:
                        setUpdateMode(OTAUtils.MODE_G6);
                        break;
                }
                break;
        }
    }

    public void setFirmwareListener(DeviceScanner listener) {
        firmwareListener = listener;
    }

    public void setKeyboardListener(OTACallback listener) {
        Logger.d(TAG, "setIGamesirKeyBoardListener be called mIGamesirKeyBoardListener is null? " + (listener == null));
        this.keyboardListener = listener;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Forwards to the service's readFirmware when a service is bound.
     */
    public void disconnectBle() {
        if (bleService != null)
            bleService.readFirmware();
    }

    public String getVersion() {
        return version;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Reports the version carried by a firmware file through firmwareListener.onFileVersion. T6
     * and G6 read it from the zip name. They pass null when the name does not fit the pattern or
     * the version is not above 0. Other models unpack the zip into the default folder and report
     * from onPostExecute.
     */
    public void checkFirmwareFile(String mUpfilePath, String defualtFirmwarePath, String modelName) {

        if (modelName.contains("Gamesir-T6")) {
            if (mUpfilePath.toLowerCase().contains("t6-firmware-")
                    && mUpfilePath.toLowerCase().endsWith(".zip")) {
                // The text between the last '-' and ".zip": "T6-Firmware-1.05.zip" gives "1.05".
                // Text that still does not parse after dots and spaces are removed throws
                // NumberFormatException.
                String version = mUpfilePath.substring(mUpfilePath
                        .toLowerCase().lastIndexOf("-") + 1, mUpfilePath
                        .toLowerCase().lastIndexOf(".zip"));
                if (version.equals("")) {
                    firmwareListener.onFileVersion(null);
                } else {
                    int versionNum = Integer.parseInt(VersionComparer.removeSpaces(VersionComparer.removeDots(version)));
                    if (versionNum > 0) {
                        firmwareListener.onFileVersion(String.format("", versionNum));
                    } else
                        firmwareListener.onFileVersion(null);
                }
            } else {
                firmwareListener.onFileVersion(null);
            }
        } else if (modelName.contains("Gamesir-G6")) {
            if (mUpfilePath.toLowerCase().contains("g6-firmware-")
                    && mUpfilePath.toLowerCase().endsWith(".zip")) {
                String version = mUpfilePath.substring(mUpfilePath
                        .toLowerCase().lastIndexOf("-") + 1, mUpfilePath
                        .toLowerCase().lastIndexOf(".zip"));
                if (version.equals("")) {
                    firmwareListener.onFileVersion(null);
                } else {
                    // G6 reports the version text as found, once it has checked that the text
                    // parses to a positive number.
                    boolean versionNum = Integer.parseInt(VersionComparer.removeSpaces(
                            VersionComparer.removeDots(version))) > 0;
                    if (versionNum) {
                        firmwareListener.onFileVersion(version);
                    } else
                        firmwareListener.onFileVersion(null);
                }
            } else {
                firmwareListener.onFileVersion(null);
            }
        } else {
            resolveUpFilePrefix();
            ZipExtractTask task = new ZipExtractTask(mUpfilePath, defualtFirmwarePath, true, false);
            task.execute();
        }
    }

    /**
     * Continues an update once the firmware file is on disk. For G5 in MODE_G5_BIN it loads the
     * file, sends the info query and runs the IAP state machine on a timer. For VX it loads the
     * file and asks the service to read its VX characteristic. Other models check the two device
     * images, describe the file image and send its header when it differs.
     */
    public void processFirmwareFile(String binFilePath) {
        if (deviceModel.contains("Gamesir-G5")) {
            if (updateMode == MODE_G5_BIN) {
                boolean getFirmwareFileSuccessful = loadFirmwareFile(binFilePath);
                if (getFirmwareFileSuccessful) {
                    Intent intent = new Intent("ACTION_X1_UPDATE");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    Logger.e(TAG, "");
                    sendInfoQuery();
                    startIapState(IAP_CMD_SET_ID1);
                    // The timer task starts after 500 ms and loops on its own thread until
                    // iapState is 0, the link drops or the retries run out. Each pass sleeps about
                    // 1 ms and counts iapTimeout down. When it reaches 0, one retry is spent and
                    // the current frame is resent with a fresh 1000-tick wait.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            for (; ; ) {
                                if (iapState != 0) {
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Holding the gamepadListener monitor keeps each tick from
                                    // interleaving with onRawData, which is synchronized on the
                                    // same object and moves the state forward on replies.
                                    synchronized (gamepadListener) {
                                        if (!isBleDisconnected()) {
                                            if (iapTimeout > 0) {
                                                Logger.d("TimerTask", "mIAPSendTime > 0   mIAPSendTime " + iapTimeout + "" + iapRetry);
                                                iapTimeout--;
                                                // Replies set iapTimeout to 1, so the next tick
                                                // sends the following frame at once. That send also
                                                // spends one of the 5 retries the reply restored.
                                                if (iapTimeout <= 0) {   //app级别的发送失败
                                                    Logger.d("TimerTask", "mIAPSendTime == 0   mIAPSendTime " + iapTimeout + "" + iapRetry);
                                                    // When the retries are exhausted, error 7 is
                                                    // reported and the loop ends with iapState still
                                                    // set.
                                                    if (iapRetry <= 0) {
                                                        if (progressListener != null)
                                                            progressListener.onError(7);
                                                        Logger.e(TAG, "TimerOut ... ");
                                                        break;
                                                    }
                                                    Logger.d("TimerTask", "mIAPRetry > 0   mIAPSendTime " + iapTimeout + "" + iapRetry);
                                                    iapRetry--;
                                                    resendIapCommand();
                                                    iapTimeout = 1000;
                                                }
                                            }
                                        } else
                                            break;
                                    }
                                } else
                                    break;
                            }
                        }
                    }, 500);
                } else {
                    if (progressListener != null)
                        progressListener.onError(3);
                }
            }
        } else if (deviceModel.contains("Gamesir-VX")) {
            // For VX the block count comes from the file length in bytes. startDfu runs only after
            // a successful load.
            needsUpdate = loadFirmwareFile(binFilePath);
            deviceImage.imageSize = fileLength;
            if (needsUpdate) {
                startDfu();
            }
        } else {
            // Proceeds only after both device images have arrived and agree on tag and flags.
            if (gotImage1 && gotImage2 && pendingImage != null && secondImage != null && pendingImage.imageTag.equals(secondImage.imageTag) && pendingImage.imageFlags == secondImage.imageFlags) {
                needsUpdate = loadFirmwareFile(binFilePath);
                Logger.e(TAG, "加载文件完成");
                // The file header as read here: flags from bytes 4 and 5, size in words from bytes
                // 6 and 7, and four header bytes at 8 to 11. The header bytes also decide the tag,
                // using the same bit tests applied to device notifications.
                deviceImage.imageFlags = ByteUtil.bytesToLong(firmwareData[5], firmwareData[4]);
                deviceImage.imageSize = ByteUtil.bytesToLong(firmwareData[7], firmwareData[6]);
                if ((deviceImage.imageFlags & 0x0001) == 1 && (firmwareData[8] & 0x42) == 0x42 && (firmwareData[9] & 0x42) == 0x42
                        && (firmwareData[10] & 0x42) == 0x42 && (firmwareData[11] & 0x42) == 0x42) {
                    deviceImage.imageTag = "";
                } else if ((deviceImage.imageFlags & 0x0001) == 0 && (firmwareData[8] & 0x41) == 0x41 && (firmwareData[9] & 0x41) == 0x41
                        && (firmwareData[10] & 0x41) == 0x41 && (firmwareData[11] & 0x41) == 0x41) {
                    deviceImage.imageTag = "";
                }
                System.arraycopy(firmwareData, 8, deviceImage.imageHeader, 0, 4);
                Logger.e(TAG, deviceImage.imageFlags + " 文件Image: " + deviceImage.imageTag + pendingImage.imageFlags + " 设备Image: " + pendingImage.imageTag);
                Logger.d(TAG, upVersion);
                // An update runs only when both the tag and the flags differ from the first device
                // image; otherwise error 0 is reported.
                versionDiffers = (deviceImage.imageTag != null && pendingImage.imageTag != null) && !deviceImage.imageTag.equals(pendingImage.imageTag) && deviceImage.imageFlags != pendingImage.imageFlags; //是否需要升级，升级文件的版本与设备的版本不一致
                if (versionDiffers) {
                    needsUpdate = true;
                    sendFirmwareHeader();
                } else {
                    if (progressListener != null)
                        progressListener.onError(0);
                }

            }

        }
    }

    /**
     * Asks the service to read its VX characteristic when a service is bound.
     */
    private void startDfu() {
        if (bleService != null) {
            bleService.readVxCharacteristic();
        }
    }

    /**
     * Reads the first 52 bytes and returns a version built from bytes 37 and 36, but only when
     * bytes 48 to 51 are 00 00 02 00. Any other header, or an IOException, gives null. It is used
     * for the VX file.
     */
    public String readFirmwareVersion(String filePath) {
        String versionStr = null;
        byte[] firmwareHeader = new byte[52];
        try {
            File upFile = new File(filePath);
            InputStream fis = new FileInputStream(upFile);
            fis.read(firmwareHeader, 0, firmwareHeader.length);
            fis.close();
            if ((firmwareHeader[48] & 0xff) == 0 && (firmwareHeader[49] & 0xff) == 0
                    && (firmwareHeader[50] & 0xff) == 0x02 && (firmwareHeader[51] & 0xff) == 0) {
                versionStr = String.format("", firmwareHeader[37] & 0xff, firmwareHeader[36] & 0xff);
            }
        } catch (IOException e) {
        }
        return versionStr;
    }

    /**
     * Resets deviceImage, allocates a fresh zeroed 256 KB buffer and reads the file into it with a
     * single read call, recording the full file length. Returns true on success. A missing path, a
     * directory or an IOException reports error 3 and returns false.
     */
    public boolean loadFirmwareFile(String filepath) {
        boolean loadSuccess = false;
        deviceImage.reset();
        firmwareData = new byte[MAX_FIRMWARE_SIZE];
        Logger.d(TAG, "filepath" + filepath);
        File file = new File(filepath);
        Logger.d(TAG, file.getAbsolutePath());
        if (file.exists() && !file.isDirectory()) {
            Logger.e(TAG, "升级文件存在");
            versionDiffers = false;
            try {
                File upFile = new File(filepath);
                fileLength = upFile.length();
                InputStream fis = new FileInputStream(upFile);
                fis.read(firmwareData, 0, firmwareData.length);
                fis.close();
                Logger.d(TAG, "binFileLen length is " + fileLength);
                loadSuccess = true;
            } catch (IOException e) {
                if (progressListener != null) {
                    progressListener.onError(3);
                }
            }
        } else {
            Logger.e(TAG, "升级文件不存在");
            if (progressListener != null) {
                progressListener.onError(3);
            }
        }
        return loadSuccess;
    }

    /**
     * Returns deviceImage after a successful load, or null otherwise. loadFirmwareFile resets
     * deviceImage without filling it, so the returned fields keep their reset values until
     * processFirmwareFile sets them.
     */
    public ImageInfo loadFirmwareImage(String filePath) {

        if (loadFirmwareFile(filePath))
            return deviceImage;
        else
            return null;
    }

    /**
     * Writes to the B characteristic and returns whether the write was accepted; the service must
     * be bound.
     */
    public boolean sendProbeRequest() {
        return bleService.writeChijisqB(new byte[]{});

    }

    /**
     * Builds the 12-byte header for the OTA characteristic: flags low and high, size low and high,
     * the four header bytes, then the CRC-16 of the image after its first 16 bytes. Bytes 10 and
     * 11 stay zero. The device's reply arrives as the third image record in CodeReceiverHelper.
     */
    private void sendFirmwareHeader() {
        byte[] rawData = new byte[12];
        rawData[0] = ByteUtil.lowByte(deviceImage.imageFlags);
        rawData[1] = ByteUtil.highByte(deviceImage.imageFlags);
        rawData[2] = ByteUtil.lowByte(deviceImage.imageSize);
        rawData[3] = ByteUtil.highByte(deviceImage.imageSize);
        System.arraycopy(deviceImage.imageHeader, 0, rawData, 4, WORD_SIZE);
        // The image size is in words: a size of 0x1000 covers 16384 bytes, so the CRC runs over
        // bytes 16 to 16383, which is 16368 bytes. The size must be at least 4 words, or
        // copyOfRange throws.
        byte[] crcData = Arrays.copyOfRange(firmwareData, DATA_BLOCK_SIZE, (int) (deviceImage.imageSize * WORD_SIZE));
        int crcSum = crc16(crcData, (int) (deviceImage.imageSize * WORD_SIZE - DATA_BLOCK_SIZE));
        rawData[8] = ByteUtil.lowByte(crcSum);
        rawData[9] = ByteUtil.highByte(crcSum);
        StringBuilder outBuilder = new StringBuilder(rawData.length);
        for (byte aByte : rawData) {
            outBuilder.append(String.format("", aByte));
        }
        Logger.e(TAG, "first data for ffc1 " + outBuilder.toString());
        bleService.writeOtaData(rawData);
    }

    /**
     * Arms the transfer loop: it resets the block counters from deviceImage, broadcasts
     * ACTION_X1_UPDATE and starts WriteLoopTask on a new thread.
     */
    private void startTransfer() {
        transferring = true;
        transferState.reset();
        Intent intent = new Intent("ACTION_X1_UPDATE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Logger.e(TAG, "");
        new Thread(new WriteLoopTask()).start();
    }


    /**
     * 开始升级，同步更新进度
     */
    private class WriteLoopTask implements Runnable {
        /**
         * Waits 1 s, then loops while transferring. Each time writeAck is set it sends the next
         * block through onBlockSent, which clears writeAck until the write-success broadcast sets
         * it again. Non-VX blocks are also spaced by sendInterval. VX blocks go out only while the
         * static upgrading flag is true, and the loop spins otherwise.
         */
        @Override
        public void run() {
            // Starting with writeAck true lets the first block go without waiting for a broadcast.
            setWriteAck(true);
            Logger.e(TAG, "SEND_INTERVAL is " + sendInterval);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
            }
            while (transferring) {
                if (writeAck) {
                    try {
                        if (updateMode != MODE_VX) {
                            Thread.sleep(sendInterval);
                            Logger.e(TAG, "" + writeAck);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        finishTransfer();
                    }
                    if (updateMode == MODE_VX && upgrading) {
                        onBlockSent();
                        continue;
                    }
                    if (updateMode != MODE_VX)
                        onBlockSent();
                }
            }
            Logger.e(TAG, "");
        }
    }

    /**
     * Clears writeAck, then either sends the next block or, once blocksDone equals the total,
     * finishes. VX also sends the end command and mode 0 and reports step 11. finishTransfer here
     * runs only when firmwareListener is set.
     */
    private void onBlockSent() {
        setWriteAck(false);
        if (transferring) {
            if (transferState.blocksDone < transferState.blockTotal) {
                transferring = true;
                dispatchTransfer();
            } else if (transferState.blocksDone == transferState.blockTotal) {
                if (updateMode == MODE_VX) {
                    if (firmwareListener != null) {
                        finishTransfer();
                    }
                    // Both calls block this loop thread until mCanWrite is free, then wait 100 ms
                    // before writing.
                    sendFirmwareEnd(100);
                    sendModeCommand((byte) 0x00, 100);
                    if (progressListener != null) {
                        progressListener.onStep(11);
                    }
                } else {
                    if (firmwareListener != null) {
                        finishTransfer();
                    }
                }
            }
        }
    }

    /**
     * Blocks until mCanWrite is free or the link drops, sleeps for delay ms, claims the flag and
     * writes the end command to the A characteristic.
     */
    private void sendFirmwareEnd(int delay) {
        for (; ; ) {
            if (isBleConnected()) {
                Logger.d(TAG, "while is  going isSend is " + BluetoothBLeService.mCanWrite);
                if (BluetoothBLeService.mCanWrite) {
                    if (delay > 0) {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    BluetoothBLeService.mCanWrite = false;
                    // byte sum of the firmware image; it is not part of the command
                    int sum = 0;
                    for (byte b : firmwareData) {
                        sum += b & 0xff;
                    }
                    byte[] command = new byte[]{};
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < command.length; i++) {
                        builder.append(String.format("", command[i]));
                    }
                    Logger.d(TAG, "sendWriteEndCommand command is " + builder.toString());
                    if (bleService != null)
                        bleService.writeChijisqA(command);
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * MODE_X1 uses the CRC-protected block format on the OAD characteristic, and MODE_VX uses the
     * 19-byte format on the A characteristic. Other modes send nothing.
     */
    private void dispatchTransfer() {
        switch (updateMode) {
            case MODE_X1:
                sendDataBlockV2();
                break;
            case MODE_VX:
                sendDataBlockV1();
                break;
        }
    }

    /**
     * Copies 16 bytes from byteOffset into transferBuffer and writes it to the A characteristic.
     * For the final partial block, the copy takes the zeros that follow the file in the fresh
     * buffer. byteOffset must stay at most 262128 so the copy stays inside firmwareData.
     */
    private void sendDataBlockV1() {
        //每4个word（每个word是四个字节）传输一次，第一个字节是头部字节固定为0x14，第二个字节是0xaa第三个字节是0x55，总共19个字节
        transferBuffer[0] = 0x14;
        transferBuffer[1] = (byte) 0xaa;
        transferBuffer[2] = 0x55;
        System.arraycopy(firmwareData, (int) transferState.byteOffset, transferBuffer, 3, DATA_BLOCK_SIZE);
        StringBuilder builder = new StringBuilder();
        for (byte b : transferBuffer) {
            builder.append(String.format("", b));
        }
        String content = builder.toString();
        boolean writeResult = bleService.writeChijisqA(transferBuffer);
        onWriteResult(writeResult, content);
    }

    /**
     * The 20-byte OAD frame: block number low and high, 16 data bytes from byteOffset, and a
     * CRC-16 over those first 18 bytes, stored low then high in bytes 18 and 19.
     */
    private void sendDataBlockV2() {
        // block number, low byte then high byte
        blockBuffer[0] = ByteUtil.lowByte(transferState.blocksDone);
        blockBuffer[1] = ByteUtil.highByte(transferState.blocksDone);
        System.arraycopy(firmwareData, (int) transferState.byteOffset, blockBuffer, 2, DATA_BLOCK_SIZE);
        int crc16Checksum = crc16(blockBuffer, DATA_BLOCK_SIZE + 2);
        blockBuffer[DATA_BLOCK_SIZE + 2] = ByteUtil.lowByte(crc16Checksum);
        blockBuffer[DATA_BLOCK_SIZE + 3] = ByteUtil.highByte(crc16Checksum);
        StringBuilder builder = new StringBuilder(blockBuffer.length);
        for (byte b : blockBuffer) {
            builder.append(String.format("", b));
        }
        String content = builder.toString();
        boolean result = bleService.writeOadBlock(blockBuffer);
        onWriteResult(result, content);
    }

    /**
     * A write the service accepted advances the block and byte counters and reports progress. A
     * refused write leaves the counters short of the total and ends the transfer with error 7.
     */
    private void onWriteResult(boolean result, String content) {
        if (result) {
            Logger.d(TAG, "" + transferState.blocksDone + "" + transferState.blockTotal);
            transferState.blocksDone++;
            transferState.byteOffset += DATA_BLOCK_SIZE;
            // Progress in percent with one decimal, truncated: 1 of 3 blocks gives 333.3,
            // truncated to 333, then 33.3.
            float progress = (int) ((float) (transferState.blocksDone) / transferState.blockTotal * 1000) / 10.0f;
            if (progressListener != null) {
                progressListener.onProgress(progress);
            }
            Logger.d(TAG, "writer the" + transferState.blocksDone + " data: " + content + "success");
        } else {
            Logger.e(TAG, "gett write fail " + "GATT writeCharacteristic failed\n".toString());
            finishTransfer();
        }
    }

    /**
     * Stops WriteLoopTask. It reports step 6 when the block count reached the total, and error 7
     * otherwise.
     */
    private void finishTransfer() {
        transferring = false;
        if (transferState.blocksDone == transferState.blockTotal) {
            if (progressListener != null)
                progressListener.onStep(6);
        } else {
            if (progressListener != null)
                progressListener.onError(7);
        }
    }

    /**
     * A bitwise CRC-16 with the CRC-16/MODBUS parameters: initial value 0xFFFF, reflected
     * polynomial 0xA001, no final XOR, and each byte processed low bit first. The two-entry table
     * selects the polynomial when the low bit of value XOR data is 1. Shifting the signed byte
     * changes only bits above those examined, so negative bytes give the same result. A length of
     * 0 returns 0xFFFF.
     */
    private int crc16(byte[] crc, int len) {
        int value = 0xFFFF;
        int[] table = {0, 0xA001};
        for (int i1 = 0; i1 < len; i1++) {
            byte current = crc[i1];
            for (int j = 0; j < 8; j++) {
                value = table[(value ^ current) & 0x01] ^ (value >> 1);
                current >>= 1;
            }
        }
        return value;
    }

    /**
     * Progress of one OTA transfer: the byte offset into firmwareData, the blocks written, and the
     * block total computed by reset.
     */
    private class TransferState {
        long byteOffset = 0L;
        long blocksDone = 0L;
        long blockTotal = 0L;
        int counter = 0;

        /**
         * VX counts 16-byte blocks over the byte length, rounding up: 1000 bytes give 62 full
         * blocks plus one, or 63. Other modes divide the size in words by 4 words per block and
         * narrow the result to short: 0x1000 words give 1024 blocks of 16 bytes.
         */
        void reset() {
            byteOffset = 0L;
            blocksDone = 0L;
            counter = 0;
            if (updateMode == MODE_VX) {
                if (deviceImage.imageSize % 16L == 0L) {
                    blockTotal = deviceImage.imageSize / 16L;
                } else {
                    blockTotal = deviceImage.imageSize / 16L + 1L;
                }
            } else {
                blockTotal = (short) (int) (deviceImage.imageSize / 4L);
            }
            Logger.d(TAG, "nBlocks is " + blockTotal);
        }
    }

    /**
     * An image description shared by the device notifications and the file header. After reset, -1
     * and null mark an unset image.
     */
    public class ImageInfo {
        public long imageFlags = -1L;
        public long imageSize = -1L;
        public String imageTag;
        public byte[] imageHeader = new byte[4];

        public void reset() {
            imageFlags = -1L;
            imageSize = -1L;
            imageTag = null;
            imageHeader = new byte[4];

        }
    }

    /**
     * Unpacks a zip into a folder off the main thread and continues in onPostExecute. With otgMode
     * set it carries an update forward according to updateMode. Without it, it reports the
     * firmware version found in the file names to firmwareListener.
     */
    public class ZipExtractTask extends AsyncTask<Void, Integer, Long> {
        private final File zipFile;
        private final File outputDir;
        private boolean keepExisting;
        private int bytesWritten = 0;
        private final String logTag = "ZipExtractorTask";
        private boolean otgMode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressListener != null) {
                progressListener.onStep(2);
            }
        }

        /**
         * Creates the output folder if needed and empties it, so the name searches cannot match
         * files left from an earlier extraction.
         */
        public ZipExtractTask(String zipname, String dir,
                              boolean keepExisting, boolean otg) {

            zipFile = new File(zipname);
            outputDir = new File(dir);
            otgMode = otg;
            Logger.d(logTag, zipname + "");
            Logger.d(logTag, dir + "");
            if (!outputDir.exists() && !outputDir.mkdirs()) {
                Logger.e(logTag,
                        "Failed to make directories:"
                                + outputDir.getAbsolutePath());
            }
            if (outputDir.exists() && outputDir.isDirectory()) {
                FileUtils.deleteDirectoryContents(outputDir
                        .getAbsolutePath());
            }
            this.keepExisting = keepExisting;
        }

        @Override
        protected Long doInBackground(Void... unused) {
            return extractZipEntries();
        }

        /**
         * In OTG mode, G5 starts DFU with the extracted package, and X1 and G5_BIN load the
         * matching bin through processFirmwareFile. VX loads a fixed file name. Without OTG, the
         * version is read from the file names instead.
         */
        @Override
        protected void onPostExecute(Long extractedVersion) {
            if (otgMode) {
                switch (updateMode) {
                    case MODE_G5:
                        final String binFileName = findBinFileName();
                        // && binds tighter than ||, so this proceeds when a matching name was
                        // found, or when no progress listener is set. Only the remaining case
                        // reaches the onError(3) call below, which needs a listener.
                        if (binFileName != null && !binFileName.equals("") || progressListener == null) {
                            Intent intent = new Intent("ACTION_X1_UPDATE");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            sendModelCommand("Gamesir-G5");
                            // Scans after the model command. A device whose name matches the
                            // expected name stops the scan and starts DFU with the extracted
                            // package.
                            startScan(context, new ScanCallback() {
                                @Override
                                public void onDevicesFound(ArrayList<FoundDevice> devices) {
                                    for (FoundDevice foundDevice : devices) {
                                        BluetoothDevice device2 = foundDevice.getDevice();
                                        Logger.d(logTag, "is going to update " + device2.getName());
                                        if (device2.getName().equals("")) {
                                            stopScan();
                                            Logger.d("", "is going to update " + device2.getName() + foundDevice.getRssi());
                                            DfuServiceInitiator starter = new DfuServiceInitiator(device2.getAddress())
                                                    .setDeviceName(device2.getName());
                                            starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                                            starter.setZip(outputDir.getAbsolutePath() + "/" + binFileName).start(context, DfuService.class);
                                            Logger.e(logTag, "");
                                        }
                                    }
                                }
                            }, "");
                            break;
                        }
                        progressListener.onError(3);
                        return;
                    case MODE_X1:
                        // The file name is chosen from the first device image's tag and the
                        // shortened upVersion. If no name matches, the path ends in "null" and the
                        // load fails.
                        processFirmwareFile(outputDir.getAbsolutePath() + "/" + findUpFileName(pendingImage.imageTag));
                        break;
                    case MODE_G5_BIN:
                        final String binFileName2 = findBinFileName();
                        if (binFileName2 != null && !binFileName2.equals("") || progressListener == null) {
                            processFirmwareFile(outputDir.getAbsolutePath() + "/" + findBinFileName());
                            break;
                        }
                        progressListener.onError(3);
                        return;
                    case MODE_VX:
                        processFirmwareFile(outputDir.getAbsolutePath() + "/Gamepad_dn2406u_execcode.bin");
                        break;
                }

            } else {
                // The version-report path. It lists regular files that match the model's pattern,
                // and reports null when there are none or the folder is missing.
                if (outputDir.exists()) {
                    FilenameFilter filenameFilter = new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            String est = name.toLowerCase();
                            boolean isMatch = false;
                            if (deviceModel.contains("Gamesir-G5")) {
                                isMatch = (est.endsWith(".zip") && est.contains("".toLowerCase())) || (est.endsWith(".bin") && est.contains("GameSir-G5-USB".toLowerCase()));
                            } else if (deviceModel.contains("Gamesir-VX")) {
                                isMatch = (est.endsWith("gamepad_dn2406u_execcode.bin"));
                            } else
                                isMatch = (est.endsWith(".bin") && est.contains(deviceModel.toLowerCase()));
                            return isMatch;
                        }
                    };
                    Log.i(logTag, outputDir.getPath());
                    ArrayList<String> filenames = new ArrayList<String>();
                    for (File file : outputDir.listFiles(filenameFilter)) {
                        if (!file.isDirectory())
                            filenames.add(file.getName());
                    }
                    for (String name : filenames) {
                        Logger.d(logTag, "fileName is " + name);
                    }
                    if (filenames.size() == 0) {
                        if (firmwareListener != null) {
                            firmwareListener.onFileVersion(null);
                        }
                    } else {
                        // G5 needs both a zip and a USB bin. Their versions are joined as zip-bin,
                        // the form that startUpdate later splits on '-'. Fewer than two files, or
                        // a missing kind, reports null.
                        if (deviceModel.contains("Gamesir-G5")) {
                            if (filenames.size() < 2) {
                                if (firmwareListener != null)
                                    firmwareListener.onFileVersion(null);
                            } else {
                                String zipVer = null;
                                String binVer = null;
                                for (String name : filenames) {
                                    if (name.toLowerCase().endsWith(".zip") && name.toLowerCase().contains("".toLowerCase())) {
                                        zipVer = name.substring(name.toLowerCase().lastIndexOf("") + 2, name.toLowerCase().lastIndexOf(".zip"));
                                        Logger.d(logTag, "fileName is " + name + "" + zipVer);
                                    } else if (name.toLowerCase().endsWith(".bin") && name.toLowerCase().contains("GameSir-G5-USB".toLowerCase())) {
                                        binVer = name.substring(name.toLowerCase().lastIndexOf("") + 2, name.toLowerCase().lastIndexOf(".bin"));
                                        Logger.d(logTag, "fileName is " + name + "" + binVer);
                                    }
                                }
                                if (zipVer == null || binVer == null) {
                                    if (firmwareListener != null)
                                        firmwareListener.onFileVersion(null);
                                } else {
                                    if (firmwareListener != null) firmwareListener.onFileVersion(zipVer + "-" + binVer);
                                }
                            }
                        } else if (deviceModel.contains("Gamesir-VX")) {
                            // VX reads the version from the header of the first listed bin through
                            // readFirmwareVersion.
                            String s = readFirmwareVersion(outputDir + "/" + filenames.get(0));
                            if (firmwareListener != null) {
                                firmwareListener.onFileVersion(s);
                            }
                        } else {
                            // Other models report a four-character slice of the first file name.
                            // listFiles returns no defined order, so with several matches the
                            // choice depends on the file system.
                            String firstFileName = filenames.get(0);
                            String s = firstFileName.substring(firstFileName.toLowerCase().lastIndexOf("") + 2, firstFileName.toLowerCase().lastIndexOf("") + 6);
                            if (firmwareListener != null) {
                                firmwareListener.onFileVersion(s);
                            }
                        }
                    }
                } else {
                    if (firmwareListener != null) {
                        firmwareListener.onFileVersion(null);
                    }
                }
            }
            if (isCancelled()) {
                // Ignore cancellation
            }
        }

        /**
         * Maps the device image tag to a name prefix, shortens upVersion with modifyUpVersion,
         * then searches the folder for the combined pattern.
         */
        private String findUpFileName(String devVersion) {
            String versionPrefix = devVersion;
            if (devVersion.equals("")) {
                versionPrefix = "";
            } else if (devVersion.equals("")) {
                versionPrefix = "";
            }
            modifyUpVersion();
            String upFileName = findUpFileNameByVersion(versionPrefix);
            return upFileName;
        }

        /**
         * Returns the first file that matches the model and mode and whose name contains
         * upVersion, or null. G5 in MODE_G5 looks for the zip package and in MODE_G5_BIN for the
         * USB bin. Other models look for a bin whose name contains deviceModel.
         */
        private String findBinFileName() {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    boolean isMatch = false;
                    String est = name.toLowerCase();
                    if (deviceModel.contains("Gamesir-G5")) {
                        if (updateMode == MODE_G5) {
                            isMatch = (est.endsWith(".zip") && est.contains("".toLowerCase()));
                        } else if (updateMode == MODE_G5_BIN) {
                            isMatch = (est.endsWith(".bin") && est.contains("GameSir-G5-USB".toLowerCase()));
                        }
                    } else {
                        isMatch = (est.endsWith(".bin") && est.contains(deviceModel.toLowerCase()));
                    }
                    return isMatch;
                }
            };
            ArrayList<String> filenames = new ArrayList<String>();
            for (File file : outputDir.listFiles(filter)) {
                if (!file.isDirectory())
                    filenames.add(file.getName());
            }
            for (String name : filenames) {
                if (name.contains(upVersion)) {
                    return name;
                }
            }
            return null;
        }

        /**
         * 修改版本
         */
        private void modifyUpVersion() {
            // Keeps the first two characters of upVersion after VersionComparer.removeDots; a
            // result shorter than two characters throws StringIndexOutOfBoundsException. The field
            // is overwritten, so a second call shortens text that is already short.
            final String fmod = VersionComparer.removeDots(upVersion).substring(
                    0, 2);
            upVersion = fmod;
            Log.i(logTag, "getUpFilePath upVer is " + upVersion);
        }

        /**
         * Returns the first folder entry whose dot-stripped, lower-cased name contains
         * deviceModel, an underscore, the prefix and upVersion, or null if none does.
         */
        private String findUpFileNameByVersion(String versionPrefix) {
            for (final String filePath : outputDir.list()) {
                Logger.d(logTag, "filePath: ");
                if (VersionComparer.removeDots(filePath).toLowerCase().contains(((deviceModel + "_" + versionPrefix + "") + upVersion).toLowerCase())) {
                    return filePath;
                }
            }
            return null;
        }

        /**
         * Copies each non-directory entry into outputDir and returns the number of bytes copied. A
         * ZipException or IOException, including an entry that resolves outside outputDir, empties
         * outputDir and returns the count reached so far. The zip is closed in every case.
         */
        private long extractZipEntries() {
            ZipFile zip = null;
            long totalSize = 0;
            try {
                zip = new ZipFile(zipFile);
                final long uncompressedSize = totalUncompressedSize(zip);
                publishProgress(new Integer[]{0, (int) uncompressedSize});
                Enumeration<? extends ZipEntry> entries = zip.entries();
                totalSize = 0;
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory()) {
                        Logger.d(logTag, entry.getName());
                        File extractedFile = new File(outputDir, entry.getName());
                        // Canonical paths resolve ".." segments and links, so an entry such as
                        // "../x.bin" fails this prefix test and stops the extraction.
                        if (!extractedFile.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator)) {
                            throw new ZipException("entry outside " + outputDir + ": " + entry.getName());
                        }
                        if (!extractedFile.getParentFile().exists()) {
                            Logger.e(logTag, "make="
                                    + extractedFile.getParentFile()
                                    .getAbsolutePath());
                            extractedFile.getParentFile().mkdirs();
                        }
                        if (extractedFile.exists() && context != null && !keepExisting) {
                        }

                        ProgressOutputStream outputStream = new ProgressOutputStream(extractedFile);
                        totalSize += copyStream(zip.getInputStream(entry), outputStream);
                        outputStream.close();
                    }
                }
            } catch (ZipException e) {
                e.printStackTrace();
                FileUtils.deleteDirectoryContents(outputDir.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                FileUtils.deleteDirectoryContents(outputDir.getAbsolutePath());
            } finally {
                try {
                    if (zip != null) zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return totalSize;
        }

        /**
         * Sums the sizes listed in the zip directory, skipping entries whose size is unknown (-1).
         */
        private long totalUncompressedSize(ZipFile zip) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            long totalSize = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                final long entrysize = entry.getSize();
                if (entrysize >= 0) {
                    totalSize += entrysize;
                }
            }
            return totalSize;
        }

        /**
         * Copies through 8 KB buffers, closes both streams and returns the bytes copied. An
         * IOException is logged and rethrown after the streams are closed.
         */
        private int copyStream(InputStream input, OutputStream output) throws IOException {
            final int bufferSize = 8192;
            final byte[] buffer = new byte[bufferSize];
            BufferedInputStream in = new BufferedInputStream(input, bufferSize);
            BufferedOutputStream out = new BufferedOutputStream(output, bufferSize);
            int count = 0, n = 0;
            try {
                while ((n = in.read(buffer, 0, bufferSize)) != -1) {
                    out.write(buffer, 0, n);
                    count += n;
                }
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return count;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * A file stream that adds each write's byte count to bytesWritten and publishes the
         * running total through publishProgress.
         */
        private final class ProgressOutputStream extends FileOutputStream {
            public ProgressOutputStream(File file) throws FileNotFoundException {
                super(file);
            }

            @Override
            public void write(byte[] buffer, int offset, int count)
                    throws IOException {
                super.write(buffer, offset, count);
                bytesWritten += count;
                publishProgress(new Integer[]{bytesWritten});
            }
        }
    }

    /**
     * Handles local broadcasts from the service: the version text, GATT disconnects, data
     * notifications carrying image records or update results, and write acknowledgements.
     */
    public class CodeReceiverHelper extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stores the version and reports it. A broadcast without STATE_VERSION changes
            // nothing.
            if (action.equals("KEY_CODE_FROM_SERVICE")) {
                String stateVersion = intent.getStringExtra("STATE_VERSION");
                if (stateVersion != null) {
                    version = stateVersion;
                    Logger.d(TAG, "get version is " + version);
                    if (firmwareListener != null) {
                        firmwareListener.onVersion(version);
                    }
                }
            } else if (action.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                // A dropped GATT link stops WriteLoopTask without calling finishTransfer, so no
                // step or error is reported from here.
                transferring = false;
            } else if (action.equals("com.example.ti.ble.common.ACTION_DATA_NOTIFY")) {
                byte[] data = intent.getByteArrayExtra("com.example.ti.ble.common.EXTRA_DATA");
                notifyData = "";
                String uuid = intent.getStringExtra("com.example.ti.ble.common.EXTRA_UUID");
                if (uuid.equals("")) {
                    // An 8-byte image record: flags from bytes 0 and 1, size from bytes 2 and 3,
                    // and four marker bytes at 4 to 7. A record with flags bit 0 set needs bits 1
                    // and 6 (0x42) set in each marker byte; one with bit 0 clear needs bits 0 and
                    // 6 (0x41). Other records are ignored.
                    if (data != null && !"".equals(data) && data.length == 8) {
                        long flags = ByteUtil.bytesToLong(data[1], data[0]);
                        if ((1L & flags) == 1L && (data[4] & 0x42) == 66 && (data[5] & 0x42) == 66
                                && (data[6] & 0x42) == 66 && (data[7] & 0x42) == 66) {
                            // While an update is armed, the records advance the handshake in
                            // order: first image, second image, then the reply to the header once
                            // the file has been found to need an update.
                            if (readyUp) {
                                if (!gotImage1) {
                                    pendingImage.reset();
                                    secondImage.reset();
                                    targetImage.reset();
                                    pendingImage.imageFlags = ByteUtil.bytesToLong(data[1], data[0]);
                                    pendingImage.imageTag = "";
                                    pendingImage.imageSize = ByteUtil.bytesToLong(data[3], data[2]);
                                    gotImage1 = true;
                                    Logger.d(TAG, "获取到设备Image版本，mIsGetImage_1");
                                    // Writes 1 to the OTA characteristic; the record after this
                                    // one is taken as the second image.
                                    bleService.writeOtaData(new byte[]{1});
                                } else if (!gotImage2) {
                                    secondImage.imageFlags = ByteUtil.bytesToLong(data[1], data[0]);
                                    secondImage.imageTag = "";
                                    secondImage.imageSize = ByteUtil.bytesToLong(data[3], data[2]);
                                    gotImage2 = true;
                                    Logger.d(TAG, "获取到设备Image版本，mIsGetImage_2");
                                    // With both images known, the zip is unpacked. onPostExecute
                                    // in MODE_X1 then picks the file by the first image's tag and
                                    // calls processFirmwareFile.
                                    new ZipExtractTask(zipPath, unzipDir, true, true).execute();
                                } else if (!gotStartAck && needsUpdate) {
                                    targetImage.imageFlags = ByteUtil.bytesToLong(data[1], data[0]);
                                    targetImage.imageTag = "";
                                    targetImage.imageSize = ByteUtil.bytesToLong(data[3], data[2]);
                                    gotStartAck = true;
                                    Logger.d(TAG, "发送开始升级指令成功");
                                    if (!targetImage.imageTag.equals(deviceImage.imageTag)
                                            && targetImage.imageFlags != deviceImage.imageFlags) {
                                        startTransfer();
                                    } else if (progressListener != null) {
                                        progressListener.onError(0);
                                    }
                                }
                            } else {
                                // Outside an update the record is only reported, as happens after
                                // requestImageData.
                                queriedImage.reset();
                                queriedImage.imageFlags = ByteUtil.bytesToLong(data[1], data[0]);
                                queriedImage.imageTag = "";
                                queriedImage.imageSize = ByteUtil.bytesToLong(data[3], data[2]);
                                if (firmwareListener != null) {
                                    firmwareListener.onImageInfo(queriedImage);
                                }
                            }
                        } else if ((flags & 1L) == 0L && (data[4] & 0x41) == 65
                                && (data[5] & 0x41) == 65 && (data[6] & 0x41) == 65
                                && (data[7] & 0x41) == 65) {
                            if (readyUp) {
                                if (!gotImage1) {
                                    pendingImage.reset();
                                    secondImage.reset();
                                    targetImage.reset();
                                    gotStartAck = false;
                                    pendingImage.imageFlags = ByteUtil.bytesToLong(data[1], data[0]);
                                    pendingImage.imageTag = "";
                                    pendingImage.imageSize = ByteUtil.bytesToLong(data[3], data[2]);
                                    gotImage1 = true;
                                    Logger.d(TAG, "获取到设备Image版本，mIsGetImage_1");
                                    bleService.writeOtaData(new byte[]{1});
                                } else if (!gotImage2) {
                                    gotStartAck = false;
                                    secondImage.imageFlags = ByteUtil.bytesToLong(data[1], data[0]);
                                    secondImage.imageTag = "";
                                    secondImage.imageSize = ByteUtil.bytesToLong(data[3], data[2]);
                                    gotImage2 = true;
                                    Logger.d(TAG, "获取到设备Image版本，mIsGetImage_2");
                                    new ZipExtractTask(zipPath, unzipDir, true, true).execute();
                                } else if (!gotStartAck && needsUpdate) {
                                    targetImage.imageFlags = ByteUtil.bytesToLong(data[1], data[0]);
                                    targetImage.imageTag = "";
                                    targetImage.imageSize = ByteUtil.bytesToLong(data[3], data[2]);
                                    gotStartAck = true;
                                    Logger.d(TAG, "发送开始升级指令成功");
                                    if (!targetImage.imageTag.equals(deviceImage.imageTag)
                                            && targetImage.imageFlags != deviceImage.imageFlags) {
                                        startTransfer();
                                    } else if (progressListener != null) {
                                        progressListener.onError(0);
                                    }
                                }
                            } else {
                                queriedImage.reset();
                                queriedImage.imageFlags = ByteUtil.bytesToLong(data[1], data[0]);
                                queriedImage.imageTag = "";
                                queriedImage.imageSize = ByteUtil.bytesToLong(data[3], data[2]);
                                if (firmwareListener != null) {
                                    firmwareListener.onImageInfo(queriedImage);
                                }
                            }
                        }
                    }
                } else if (uuid.equals("") && data.length == 5) {
                    if ((data[0] & 0xa5) == 165 && (data[1] & 5) == 5
                            && (data[2] & 0x80) == 128 && (data[3] & 1) == 1) {
                        Intent resultIntent = new Intent("MCU_UPDATE_RESULT");
                        resultIntent.putExtra("result", true);
                        LocalBroadcastManager.getInstance(OTAUtils.this.context).sendBroadcast(resultIntent);
                    } else if ((data[0] & 0xa5) == 165 && (data[1] & 5) == 5
                            && (data[2] & 0x80) == 128 && (data[3] & 2) == 2) {
                        Intent resultIntent = new Intent("MCU_UPDATE_RESULT");
                        resultIntent.putExtra("result", false);
                        LocalBroadcastManager.getInstance(OTAUtils.this.context).sendBroadcast(resultIntent);
                    } else if ((data[0] & 0xa5) == 165 && (data[1] & 5) == 5
                            && (data[2] & 4) == 4) {
                        Logger.e(TAG, "获取电量成功，电量为：" + (int) data[3]);
                    }
                }
            } else if (action.equals("UPFILE_WRITE_SUCCESSFUL")) {
                writeAck = true;
                Logger.d(TAG, "broadcast_UPFILE_WRITE_SUCCESSFUL " + Thread.currentThread().getName());
            }
        }
    }

    /******************************
     * BLE 配置 Start
     ******************************/
    final GamepadCallback gamepadListener = new GamepadCallback() {

        // Decodes notifications by characteristic UUID, comparing values as unsigned 0–255
        // numbers. The method is synchronized on the listener itself, which the IAP timer also
        // locks, so IAP state changes here never overlap a timer tick.
        @Override
        public synchronized void onRawData(final int[] rawData, String uuid) {
            StringBuilder builder = new StringBuilder();
            for (int aRawData1 : rawData)
                builder.append(String.format("", aRawData1) + " ");
            Logger.e(TAG, " get gamepad data:" + builder.toString());
            builder.delete(0, builder.length());

            switch (uuid) {
                case "0000ffe2-0000-1000-8000-00805f9b34fb":
                    // ffe2 frames start with A5 and carry a length byte that must equal the array
                    // length. Byte 2 is the type: 5 is key-map readback, 7 a step and 8 a mode;
                    // type 6 does nothing.
                    if (rawData[0] == 165 && rawData.length >= 5 && rawData.length == rawData[1]) {
                        switch (rawData[2]) {
                            case 5:
                                // Offset 0 starts a fresh readback. The data bytes are 4 to
                                // length-2, and the last byte is the checksum.
                                if (rawData[3] == 0) {
                                    if (keyboardData == null) {
                                        keyboardData = new ArrayList<>();
                                    } else {
                                        keyboardData.clear();
                                    }
                                }
                                for (int i = 4; i < rawData.length - 1; i++) {
                                    if (keyboardData != null)
                                        keyboardData.add("" + String.format("", rawData[i]));
                                }
                                // The readback is complete when the offset plus the payload
                                // reaches 120. For example, a final frame at offset 105 with
                                // length 20 carries 15 entries, and 105 + 15 = 120.
                                if (rawData[3] + rawData.length - 5 == 120) {
                                    StringBuilder builder2 = new StringBuilder();
                                    for (int aRawData : rawData) {
                                        builder2.append(" " + aRawData);
                                    }
                                    Logger.d(TAG, "" + rawData[3] + " array length is " + rawData.length + " array is " + builder2.toString());
                                    Logger.d("OTAUtils + keyBoard", "keyBoard length is " + keyboardData.size());
                                    if (keyboardListener != null) {
                                        StringBuilder builder3 = new StringBuilder();
                                        for (int i = 0; i < keyboardData.size() - 1; i++) {
                                            builder3.append(keyboardData.get(i) + " ");
                                        }
                                        Logger.d("OTAUtils + keyBoard", builder3.toString());
                                        builder3.delete(0, builder3.length());
                                        keyboardListener.onResult(keyboardData, true);
                                    }
                                }
                                break;
                            case 6:
                                if (rawData[3] == 0 && rawData[4] != 120 && rawData[4] < 120) {
                                }
                                break;
                            case 7:
                                if (keyboardListener != null) {
                                    keyboardListener.onStep(rawData[3]);
                                }
                                break;
                            case 8:
                                if (keyboardListener != null) {
                                    keyboardListener.onMode(rawData[3]);
                                }
                                break;
                        }
                        break;
                    }
                    // Frames starting A1 C7 02 are the reply to sendVxQuery.
                    if (rawData[0] == 161 && rawData[1] == 199 && rawData[2] == 2) {
                        appendVxMouseData(rawData);
                    }
                    break;
                case "0000ffe1-0000-1000-8000-00805f9b34fb":
                    // ffe1 frames are 20 bytes long and start with 0A. Byte 1 is the type: 04 is a
                    // mode reply, 05 a configuration chunk, 07 axis data and 09 the protocol
                    // version.
                    if (rawData[0] == 0x0A && rawData.length == 20) {
                        switch (rawData[1]) {
                            case 0x04:
                                if (keyboardListener != null) {
                                    // While a configuration chain is active, the mode reply sends
                                    // the entry at vxConfigIndex after 150 ms. The chain advances
                                    // only when keyboardListener is set.
                                    if (vxConfigIndex >= 0 && vxConfigIndex < 5) {
                                        sendVxConfigEntry(configTarget, vxConfigIndex, 150);
                                    }
                                    keyboardListener.onProgress(rawData[3]);
                                }
                                break;
                            case 0x05:
                                if (version != null) {
                                    try {
                                        int versionNum = Integer.parseInt(VersionComparer.removeDots(version));
                                        Logger.d(TAG, "get config currentVxProtocolsNum is " + vxProtocolVersion + " mIGamesirKeyBoardListener is null? " + (keyboardListener == null));
                                        // Firmware 131 and up with protocol 2 uses the indexed
                                        // multi-configuration format; anything else uses the
                                        // single format. When there is no version, or it does not
                                        // parse, the chunk is dropped.
                                        if (versionNum >= 131 && vxProtocolVersion == 2) {
                                            handleMultiConfigChunk(rawData);
                                            break;
                                        }
                                        handleSingleConfigChunk(rawData);
                                    } catch (NumberFormatException e) {
                                    }
                                }
                                break;
                            case 0x06:
                                onUnusedData(rawData);
                                break;
                            case 0x07:
                                if (keyboardListener != null) {
                                    // Passes byte 3 plus up to six axis values from bytes 4 to 9;
                                    // missing values stay 0.
                                    int[] axis = new int[]{0, 0, 0, 0, 0, 0};
                                    for (int i = 4; i < rawData.length - 1 && i < 10; i++) {
                                        axis[i - 4] = rawData[i];
                                    }
                                    keyboardListener.onData(rawData[3], axis);
                                }
                                break;
                            case 0x09:
                                // Records the protocol version. During a VX update, a reported
                                // version of 1 starts extraction, which is the step the protocol
                                // switch in startUpdate waits for.
                                vxProtocolVersion = rawData[3];
                                if (keyboardListener != null) {
                                    keyboardListener.onState(rawData[3]);
                                }
                                if (readyUp && vxProtocolVersion == 1 && updateMode == MODE_VX) {
                                    new ZipExtractTask(zipPath, unzipDir, true, true).execute();
                                }
                                break;
                        }
                    }
                    break;
                case "0000865f-0000-1000-8000-00805f9b34fb":
                    // 865f frames start with 0A, and the length in byte 2 must match the array
                    // length. Byte 1 is the type: 5 is key-map readback, 6 clears g6Sent when the
                    // length is 7, 7 carries a step in byte 4 and 8 a mode.
                    if (rawData[0] == 0x0A && rawData.length >= 5 && rawData.length == rawData[2]) {
                        switch (rawData[1]) {
                            case 5: {
                                // A chunk whose offset is not the one expected clears the match
                                // flag, which decides below between delivering the readback and
                                // requesting it again.
                                if (vxSendOffset != rawData[4]) {
                                    vxKeyboardFlag = false;
                                }
                                if (rawData[4] == 0) {
                                    StringBuilder builder2 = new StringBuilder();
                                    if (originalKeyMap != null) {
                                        for (int i = 0; i < originalKeyMap.size(); i++) {
                                            builder2.append(originalKeyMap.get(i) + " ");
                                        }
                                        Logger.d("OTAUtils + keyBoard_set_original_", builder2.toString() + " size is  " + originalKeyMap.size());
                                    }
                                    if (keyboardData == null) {
                                        keyboardData = new ArrayList<>();
                                    } else {
                                        keyboardData.clear();
                                    }
                                }
                                // The data bytes are 5 to length-2; byte 3 is the mode and byte 4
                                // the offset.
                                for (int i = 5; i < rawData.length - 1; i++) {
                                    if (keyboardData != null)
                                        keyboardData.add("" + String.format("", rawData[i]));
                                }
                                int expectedSize;
                                if (deviceName != null) {
                                    if (deviceName.contains("Gamesir-G5") || deviceName.contains("Gamesir-G6")) {
                                        expectedSize = 180;
                                    } else if (deviceName.contains("Gamesir-T6")) {
                                        expectedSize = 120;
                                    } else {
                                        expectedSize = 0;
                                    }
                                } else {
                                    expectedSize = 0;
                                }
                                // The readback is complete when the offset plus the payload
                                // reaches the model's size. For example, a G5 frame at offset 168
                                // with length 18 carries 12 entries, and 168 + 12 = 180. Models
                                // other than G5, G6 and T6 expect 0, which only a first frame with
                                // no data satisfies.
                                if (rawData[4] + rawData.length - 6 == expectedSize) {
                                    Logger.d("OTAUtils + keyBoard", "keyBoard length is " + keyboardData.size());
                                    // A clean readback within three requests is delivered as good,
                                    // and the request count is reset.
                                    if (vxKeyboardFlag && vxRetryCount <= 3) {
                                        vxRetryCount = 0;
                                        if (keyboardListener != null) {
                                            StringBuilder builder2 = new StringBuilder();
                                            for (int i = 0; i < keyboardData.size() - 1; i++) {
                                                builder2.append(keyboardData.get(i) + " ");
                                            }
                                            Logger.d("OTAUtils + keyBoard", builder2.toString());
                                            builder2.delete(0, builder2.length());
                                            if (originalKeyMap != null) {
                                                for (int i = 0; i < originalKeyMap.size(); i++) {
                                                    builder2.append(originalKeyMap.get(i) + " ");
                                                }
                                                Logger.d("OTAUtils + keyBoard_set_original_", builder2.toString() + " size is  " + originalKeyMap.size());
                                            }
                                            builder2.delete(0, builder2.length());
                                            keyboardListener.onResult(keyboardData, true);
                                        }
                                    } else if (!vxKeyboardFlag && vxRetryCount <= 3) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                sendMouseValue(rawData[3]);
                                            }
                                        }).start();
                                    } else {
                                        vxRetryCount = 0;
                                        if (keyboardListener != null) {
                                            StringBuilder builder2 = new StringBuilder();
                                            for (int i = 0; i < keyboardData.size() - 1; i++) {
                                                builder2.append(keyboardData.get(i) + " ");
                                            }
                                            Logger.d("OTAUtils + keyBoard", builder2.toString());
                                            builder2.delete(0, builder2.length());
                                            if (originalKeyMap != null) {
                                                for (int i = 0; i < originalKeyMap.size(); i++) {
                                                    builder2.append(originalKeyMap.get(i) + " ");
                                                }
                                                Logger.d("OTAUtils + keyBoard_set_original_", builder2.toString() + " size is  " + originalKeyMap.size());
                                            }
                                            builder2.delete(0, builder2.length());
                                            keyboardListener.onResult(keyboardData, false);
                                        }
                                    }
                                }
                                // Moves the expected offset on by this frame's payload, which is
                                // the length minus 6.
                                vxSendOffset = vxSendOffset + (rawData[2] - 6);
                                break;
                            }
                            case 6:
                                // A type-6 frame of length 7 releases the next G6 key-map chunk in
                                // sendKeyMapChunks.
                                if (rawData[2] == 7) {
                                    g6Sent = false;
                                }
                                if (rawData[3] == 0 && rawData[4] != 120 && rawData[4] < 120) {
                                }
                                break;
                            case 7:
                                if (keyboardListener != null) {
                                    keyboardListener.onStep(rawData[4]);
                                }
                                break;
                            case 8:
                                if (keyboardListener != null) {
                                    keyboardListener.onMode(rawData[3]);
                                }
                                break;
                        }
                    }
                    break;
                case "00008651-0000-1000-8000-00805f9b34fb":
                    // 8651 frames are IAP replies: A9 9A, the echoed command, the length, and the
                    // echoed address low and high in bytes 4 and 5. Set-ID replies arrive under
                    // the program command and check-ID replies under the verify command, because
                    // those frames use those command bytes. A matching reply moves iapState on,
                    // restores 5 retries and sets iapTimeout to 1, so the timer sends the next
                    // frame on its next tick.
                    if (rawData[0] == PACKET_HEADER_1 && rawData[1] == PACKET_HEADER_2) {
                        switch (rawData[2]) {
                            case IAP_CMD_PROG:
                                if (iapState == IAP_CMD_SET_ID1) {
                                    // The address is rebuilt low byte first from bytes 4 and 5.
                                    int codeIndex = rawData[5] << 8 | rawData[4];
                                    Logger.d(TAG, "codeIndex is " + codeIndex);
                                    // the device echoes the ID address 0x37FE
                                    if (codeIndex == 0x37FE) {
                                        StringBuilder idBuilder = new StringBuilder("");
                                        Logger.d(TAG, idBuilder.append(String.format("", codeIndex)).toString());
                                        idBuilder.delete(0, idBuilder.length());
                                        iapState = IAP_CMD_CHK_ID1;
                                        Logger.d(TAG, "set state for IAP_CMD_CHK_ID1");
                                        iapRetry = 5;
                                        iapTimeout = 1;
                                    }
                                    break;
                                }
                                // A program reply counts only when it echoes the current offset.
                                // Other replies are ignored, and the timer resends the frame.
                                if (iapState == IAP_CMD_PROG) {
                                    int codeIndex = rawData[5] << 8 | rawData[4];
                                    if (codeIndex == iapCodeIndex) {
                                        StringBuilder idBuilder = new StringBuilder("");
                                        Logger.d(TAG, idBuilder.append(String.format("", codeIndex)).toString());
                                        idBuilder.delete(0, idBuilder.length());
                                        iapState = IAP_CMD_PROG;
                                        Logger.d(TAG, "set state for IAP_CMD_PROG");
                                        iapRetry = 5;
                                        iapTimeout = 1;
                                        iapCodeIndex = iapCodeIndex + iapBlockLen;
                                        Logger.e(TAG, "mIAPCodeIndex is " + iapCodeIndex + "" + iapBlockLen);
                                        // Program progress spans 0 to 50: offset 600 of 1200 gives
                                        // 600/1200*500 = 250, which is truncated and divided by 10
                                        // to give 25.0.
                                        float progress = (int) ((float) iapCodeIndex / fileLength * 500.0F) / 10.0F;
                                        if (progressListener != null) {
                                            progressListener.onProgress(progress);
                                        }
                                        // The next block is 12 bytes while offset plus 12 is still
                                        // short of the end; otherwise it is the remainder, rounded
                                        // up to even. For 1000 bytes the block at 996 is 4; for
                                        // 1001 bytes it is 5, sent as 6 with a zero pad. Reaching
                                        // or passing the end switches to verify from offset 0.
                                        if (iapCodeIndex <= fileLength && iapCodeIndex != fileLength) {
                                            if (iapCodeIndex + 12 < fileLength) {
                                                iapBlockLen = 12;
                                            } else {
                                                iapBlockLen = (int) (fileLength - iapCodeIndex);
                                                if (iapBlockLen % 2 > 0) {
                                                    iapBlockLen = iapBlockLen + 1;
                                                }
                                            }
                                        } else {
                                            iapState = IAP_CMD_VERIFY;
                                            iapBlockLen = 12;
                                            iapCodeIndex = 0;
                                        }
                                    }
                                    break;
                                }
                                // The reply to the magic-ID write moves on to its check.
                                if (iapState == IAP_CMD_SET_ID2) {
                                    int codeIndex = rawData[5] << 8 | rawData[4];
                                    if (codeIndex == 0x37FE) {
                                        StringBuilder idBuilder = new StringBuilder("");
                                        Logger.d(TAG, idBuilder.append(String.format("", codeIndex)).toString());
                                        idBuilder.delete(0, idBuilder.length());
                                        iapState = IAP_CMD_CHK_ID2;
                                        iapRetry = 5;
                                        iapTimeout = 1;
                                    }
                                }
                                break;
                            case IAP_CMD_ERASE:
                                // An erase acknowledgement with length 2 and address 0 starts
                                // programming at offset 0.
                                if (iapState == IAP_CMD_ERASE && rawData[3] == 2 && rawData[4] == 0 && rawData[5] == 0) {
                                    Logger.d(TAG, "IAP Erase Resp,Next Program ");
                                    iapState = IAP_CMD_PROG;
                                    Logger.d(TAG, "set state for IAP_CMD_PROG");
                                    iapRetry = 5;
                                    iapTimeout = 1;
                                    iapCodeIndex = 0;
                                    iapBlockLen = 12;
                                }
                                break;
                            case IAP_CMD_VERIFY:
                                // The check of the cleared ID moves into programming. The offset
                                // and block length set by startIapState are still 0 and 12.
                                if (iapState == IAP_CMD_CHK_ID1) {
                                    int codeIndex = rawData[5] << 8 | rawData[4];
                                    if (codeIndex == 0x37FE) {
                                        StringBuilder idBuilder = new StringBuilder("");
                                        Logger.d(TAG, idBuilder.append(String.format("", codeIndex)).toString());
                                        idBuilder.delete(0, idBuilder.length());
                                        iapState = IAP_CMD_PROG;
                                        Logger.d(TAG, "set state for IAP_CMD_PROG");
                                        iapRetry = 5;
                                        iapTimeout = 1;
                                    }
                                    break;
                                }
                                // Verify advances like programming and adds 50 to progress, but
                                // the last block is not rounded up. Finishing moves on to writing
                                // the magic ID.
                                if (iapState == IAP_CMD_VERIFY) {
                                    int codeIndex = rawData[5] << 8 | rawData[4];
                                    if (codeIndex == iapCodeIndex) {
                                        StringBuilder idBuilder = new StringBuilder("");
                                        Logger.d(TAG, idBuilder.append(String.format("", codeIndex)).toString());
                                        idBuilder.delete(0, idBuilder.length());
                                        iapState = IAP_CMD_VERIFY;
                                        Logger.d(TAG, "set state for IAP_CMD_VERIFY");
                                        iapRetry = 5;
                                        iapTimeout = 1;
                                        iapCodeIndex = iapCodeIndex + iapBlockLen;
                                        float progress = (int) ((float) iapCodeIndex / fileLength * 500.0F) / 10.0F
                                                + 50.0F;
                                        if (progressListener != null) {
                                            progressListener.onProgress(progress);
                                        }
                                        if (iapCodeIndex <= fileLength && iapCodeIndex != fileLength) {
                                            if (iapCodeIndex + 12 < fileLength) {
                                                iapBlockLen = 12;
                                            } else {
                                                iapBlockLen = (int) (fileLength - iapCodeIndex);
                                            }
                                        } else {
                                            iapState = IAP_CMD_SET_ID2;
                                            Logger.d(TAG, "set state for IAP_CMD_SET_ID2");
                                            iapBlockLen = 12;
                                            iapCodeIndex = 0;
                                        }
                                        Logger.d(TAG, "" + iapBlockLen + "" + iapRetry + " mIAPSendTime is " + iapTimeout);
                                    }
                                    break;
                                }
                                // The check of the magic ID moves on to the exit command.
                                if (iapState == IAP_CMD_CHK_ID2) {
                                    int codeIndex = rawData[5] << 8 | rawData[4];
                                    if (codeIndex == 0x37FE) {
                                        StringBuilder idBuilder = new StringBuilder("");
                                        Logger.d(TAG, idBuilder.append(String.format("", codeIndex)).toString());
                                        idBuilder.delete(0, idBuilder.length());
                                        iapState = IAP_CMD_EXIT;
                                        Logger.d(TAG, "set state for IAP_CMD_EXIT");
                                        iapRetry = 5;
                                        iapTimeout = 1;
                                    }
                                }
                                break;
                            case IAP_CMD_EXIT:
                                // The exit acknowledgement ends the update: it reports step 6 and
                                // sets each IAP field back to 0, which also ends the timer loop.
                                if (iapState == IAP_CMD_EXIT && rawData[3] == 2 && rawData[4] == 0 && rawData[5] == 0) {
                                    Logger.d(TAG, "IAP Exit Resp, Program Complete ");
                                    if (progressListener != null) {
                                        progressListener.onStep(6);
                                    }
                                    iapState = 0;
                                    iapRetry = 0;
                                    iapTimeout = 0;
                                    iapCodeIndex = 0;
                                    iapBlockLen = 0;
                                }
                                break;
                        }
                    }
                    break;
                // 8656 frames are only logged.
                case "00008656-0000-1000-8000-00805f9b34fb": {
                    StringBuilder builder2 = new StringBuilder();
                    for (int aRawData : rawData) {
                        builder2.append(String.format("", aRawData));
                    }
                    Logger.d(TAG, "" + builder2.toString());
                    switch (rawData[0]) {
                        case 161:
                            switch (rawData[1]) {
                                case 199: {
                                    StringBuilder builder3 = new StringBuilder();
                                    for (int aRawData : rawData) {
                                        builder3.append(String.format("", aRawData));
                                    }
                                    Logger.d(TAG, "当前模式切换为 " + builder3.toString());
                                    builder2.delete(0, builder2.length());
                                    if (rawData[3] == 35) {
                                    }
                                    if (rawData[3] == 51) {
                                    }
                                    if (rawData[3] == 3) {
                                    }
                                    if (rawData[4] == 3) {
                                        Logger.d(TAG, "");
                                    }
                                    if (rawData[4] == 0) {
                                        Logger.d(TAG, "");
                                    }
                                    break;
                                }
                            }
                            break;
                    }
                    break;
                }
                // A one-byte OTA-state notification. While armed, value 0 sends mode command 1 and
                // reports step 8. Value 1 disarms, reports step 9, sends the erase command and
                // starts the block transfer. When not armed, either value goes to
                // firmwareListener.onOtaState.
                case "01020304-0506-6363-2d69-6a6f61697812":
                    if (rawData.length == 1) {
                        if (rawData[0] == 0) {
                            if (readyUp) {
                                sendModeCommand((byte) 1, 0);
                                if (progressListener != null) {
                                    progressListener.onStep(8);
                                }
                                break;
                            }
                            if (firmwareListener != null) {
                                firmwareListener.onOtaState(rawData[0]);
                            }
                            break;
                        }
                        if (rawData[0] == 1) {
                            if (readyUp) {
                                Logger.d(TAG, "set readyUp false readUp");
                                readyUp = false;
                                if (progressListener != null) {
                                    progressListener.onStep(9);
                                }
                                sendEraseCommand();
                                startTransfer();
                                break;
                            }
                            if (firmwareListener != null) {
                                firmwareListener.onOtaState(rawData[0]);
                            }
                        }
                    }
                    break;
            }
        }

        // Collects A1 C7 02 reply chunks. Byte 3 is the frame length and byte 4 the offset, where
        // 0 starts a new list, and the data are bytes 5 to length-2. A frame of length 6, which
        // carries no data, completes the set.
        private void appendVxMouseData(int[] g5) {
            if (g5[4] == 0) {
                mouseDataBytes = new ArrayList<>();
            }
            for (int i = 5; i < g5[3] - 1; i++) {
                mouseDataBytes.add((byte) g5[i]);
            }
            if (g5[3] == 6) {
                disposeVxMouseData();
            }
        }

        // Parses the collected bytes as a single 72-byte record, or as a 144-byte pair from which
        // the first record passing the check is used. A record passes when byte 0 is 0x33 or 0x03
        // and byte 1 is 0x03. A passing record gives verLength from byte 1, the protocol from
        // bytes 6 and 7, and a UTF-8 string from the 64 bytes after them with dots and ampersands
        // removed. Input that fails gives 0, 0 and "- -". The results go to
        // keyboardListener.onError after removeSpaces.
        private void disposeVxMouseData() {
            Logger.d(TAG, "disposeVXMouseData() be called vxUSBInforList size is " + mouseDataBytes.size());
            int protocol, verLength = 0;
            byte[] model = new byte[64];
            String cpuVersion = "- -";
            StringBuilder builder = new StringBuilder();
            for (Byte mouseDataByte : mouseDataBytes) {
                builder.append(String.format("", mouseDataByte));
            }
            Logger.d(TAG, "disposeVXMouseData() be called mouse data is " + builder.toString());
            if (mouseDataBytes.size() == 72) {
                if ((((int) mouseDataBytes.get(0) & 0xff) == 0x33 || ((int) mouseDataBytes.get(0) & 0xff) == 0x3)
                        && ((int) mouseDataBytes.get(1) & 0xff) == 0x3) {
                    Logger.d(TAG, "disposeVXMouseData() be called mouse data length is 72 ");
                    verLength = (int) mouseDataBytes.get(1) & 0xff;
                    protocol = (int) ByteUtil.bytesToLong(mouseDataBytes.get(6), mouseDataBytes.get(7));
                    for (int i = 0; i < 64; i++) {
                        model[i] = mouseDataBytes.get(i + 8);
                    }
                    try {
                        cpuVersion = new String(model, "UTF-8").trim().replace(".", "").replace("&", "");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        cpuVersion = "- -";
                    }
                } else {
                    protocol = 0;
                }
            } else if (mouseDataBytes.size() == 144) {
                if ((((int) mouseDataBytes.get(0) & 0xff) == 0x33 || ((int) mouseDataBytes.get(0) & 0xff) == 0x3) &&
                        ((int) mouseDataBytes.get(1) & 0xff) == 0x3) {
                    verLength = (int) mouseDataBytes.get(1) & 0xff;
                    protocol = (int) ByteUtil.bytesToLong(mouseDataBytes.get(6), mouseDataBytes.get(7));
                    for (int i = 0; i < 64; i++) {
                        if (((int) mouseDataBytes.get(8 + i) & 0xff) != 0) {
                            model[i] = mouseDataBytes.get(i + 8);
                        }
                    }
                    try {
                        cpuVersion = new String(model, "UTF-8").trim().replace(".", "").replace("&", "");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if ((((int) mouseDataBytes.get(72) & 0xff) == 0x33 || ((int) mouseDataBytes.get(72) & 0xff) == 0x3)
                        && ((int) mouseDataBytes.get(73) & 0xff) == 0x3) {
                    verLength = (int) mouseDataBytes.get(73) & 0xff;
                    protocol = (int) ByteUtil.bytesToLong(mouseDataBytes.get(78), mouseDataBytes.get(79));
                    for (int i = 0; i < 64; i++) {
                        model[i] = mouseDataBytes.get(i + 80);
                    }
                    try {
                        cpuVersion = new String(model, "UTF-8").trim().replace(".", "").replace("&", "");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    protocol = 0;
                }
            } else {
                protocol = 0;
            }

            if (keyboardListener != null)
                keyboardListener.onError(verLength, VersionComparer.removeSpaces(cpuVersion), protocol);
        }

        // Handles indexed configuration chunks: the data are bytes 7 to length-2 and byte 5 is the
        // configuration index. A frame of length 8 ends that configuration. Indexes below 4 are
        // stored and the next index is requested through sendVxParam. Index 4 is stored, and the
        // whole map delivered, only when a listener is set.
        private void handleMultiConfigChunk(int[] g5) {
            for (int i = 7; i < g5[2] - 1; i++) {
                if (keyboardData != null)
                    keyboardData.add(String.format("", g5[i]));
            }
            if (g5[2] == 8) {
                StringBuilder builder3 = new StringBuilder();
                if (keyboardData != null) {
                    for (int i = 0; i < keyboardData.size(); i++) {
                        builder3.append(keyboardData.get(i) + " ");
                    }
                    Logger.d("OTAUtils + keyBoard", builder3.toString() + " size is  " + keyboardData.size());
                }
                builder3.delete(0, builder3.length());
                if (g5[5] < 4) {
                    // Stores the current keyboardData list object itself. sendVxParam starts a new
                    // list before the next read, so the entries stay separate.
                    vxConfigMap.put(g5[5], keyboardData);
                    sendVxParam(0, (byte) g5[3], (byte) g5[4], (byte) (g5[5] + 1));
                } else {
                    if (g5[5] == 4 && keyboardListener != null) {
                        vxConfigMap.put(g5[5], keyboardData);
                        keyboardListener.onListReceived(vxConfigMap);
                    }
                }

            }
        }

        // Handles unindexed configuration chunks: the offset is in byte 4, where 0 starts fresh,
        // and the data are bytes 5 to length-2. A frame of length 6 ends the set and delivers it.
        private void handleSingleConfigChunk(int[] g5) {
            if (g5[4] == 0) {
                StringBuilder builder = new StringBuilder();
                if (originalKeyMap != null) {
                    for (int i = 0; i < originalKeyMap.size(); i++) {
                        builder.append(originalKeyMap.get(i) + " ");
                    }
                    Logger.d("OTAUtils + keyBoard_set_original_", builder.toString() + " size is  " + originalKeyMap.size());
                }
                if (keyboardData == null) {
                    keyboardData = new ArrayList<>();
                } else {
                    keyboardData.clear();
                }
            }
            for (int i = 5; i < g5[2] - 1; i++) {
                if (keyboardData != null)
                    keyboardData.add("" + String.format("", g5[i]));
            }
            if (g5[2] == 6) {
                if (keyboardListener != null) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < keyboardData.size() - 1; i++) {
                        builder.append(keyboardData.get(i) + " ");
                    }
                    Logger.d("OTAUtils + keyBoard", builder.toString());
                    builder.delete(0, builder.length());
                    if (keyboardData != null) {
                        for (int i = 0; i < keyboardData.size(); i++) {
                            builder.append(keyboardData.get(i) + " ");
                        }
                        Logger.d("OTAUtils + keyBoard", builder.toString() + " size is  " + keyboardData.size() + " mIGamesirKeyBoardListener is null? " + (keyboardListener == null));
                    }
                    builder.delete(0, builder.length());
                    keyboardListener.onResult(keyboardData, true);
                }

            }
        }

        // Forwards key events to keyboardListener.onInfo when a listener is set.
        @Override
        public void onKeyPressed(String keyCode, String value) {
            if (keyboardListener != null)
                keyboardListener.onInfo(keyCode, value);
        }

        // Forwards key state to inputKeyListener when a listener is set.
        @Override
        public void onKeyState(InputKeyState inputKeyState) {
            if (inputKeyListener != null) {
                inputKeyListener.onKeyState(inputKeyState);
            }
        }

    };

    /**
     * Bind callbacks for BluetoothBLeService. On connect it initializes the service, installs
     * gamepadListener and connects to the saved address. On an unexpected disconnect it drops the
     * reference, so later calls see no service.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.i("", "autoConnectToBLE  --- onServiceConnected");
            // The binder must be the service's LocalBinder, because the cast assumes an in-process
            // service.
            bleService = ((BluetoothBLeService.LocalBinder) service).getService();
            bleService.initialize();
            bleService.setCallback(gamepadListener);
            // Connecting here disarms readyUp, so an update path must arm it again after the
            // connection.
            if (deviceAddress != null) {
                Logger.d(TAG, "set readyUp false onServiceConnected");
                readyUp = false;
                bleService.connect(deviceAddress);
                Logger.e("", "mDeviceAddress is " + deviceAddress);
            } else {
                Logger.e("", "mDeviceAddress is null");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };
}
