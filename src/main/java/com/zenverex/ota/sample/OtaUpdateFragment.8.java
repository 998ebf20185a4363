/*
 * Runs a firmware-update screen for Bluetooth game controllers. A connect click picks a
 * device-name filter and starts a query of connected HID devices. When a device matches, scanning
 * stops, the device is recorded and handed to the OTAUtils singleton to connect; if nothing
 * matches, a BLE scan starts. The int fields gamesirState, scanState and dfuUpState form a state
 * machine shared by the click, scan, file-picker and result handlers. A picked firmware archive
 * goes to OTAUtils.checkFirmwareFile behind a loading dialog, and detectDeviceType sets the
 * channel string that startUpgrade passes to OTAUtils.startUpdate.
 */
package com.zenverex.ota.sample;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenverex.ota.FileActivity;
import com.zenverex.ota.R;
import com.zenverex.ota.Views.LoadingDialog;
import com.zenverex.ota.Views.UpProgressView;
import com.zenverex.ota.util.ClickUtils;
import com.zenverex.ota.util.DialogUtil;
import com.zenverex.ota.entity.GameSirersionsState;
import com.zenverex.ota.sdk.BleScanner;
import com.zenverex.ota.sdk.ConnectedDevicesCallback;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.sdk.Logger;
import java.util.ArrayList;
import java.util.List;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class OtaUpdateFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = "UpFragment";

	public static final int STATE_IDLE2 = 0x00;
	public static final int STATE_CONNECTING = 0x01;

	public static final int MAX_RETRY_COUNT2 = 6;

	public static final int REQUEST_PICK_FILE = 2;

	public static final int MODE_MCU = 0x02;

	public static final String DOWNLOAD_DIR = Environment.DIRECTORY_DOWNLOADS;

	/**
	 * Static, so the value is shared by every instance of this fragment; onConnectClick2 sets it
	 * to true each time a search starts.
	 */
	public static boolean bluetoothListening = false;

	private OTAUtils.ImageInfo otaCallback;

	/**
	 * Stops a second enable-Bluetooth request from launching while one is pending;
	 * onActivityResult clears it for request code 1, whether the result is OK or CANCELED.
	 */
	private boolean bluetoothRequesting = false;

	/**
	 * Compared against 0, 1, 2, 3, 11 and 12 across the class; startScan sets it to
	 * STATE_CONNECTING when a name-matched device is about to be connected.
	 */
	public int gamesirState = STATE_IDLE2;

	public int scanState = STATE_IDLE2;

	private int pendingState = STATE_IDLE2;
	private ImageView backArrowIcon;
	private ImageView statusIcon;
	private TextView titleText;
	private TextView statusText;
	private TextView actionButton;
	private UpProgressView progressView;
	private CheckBox betaCheckBox;
	private BluetoothDevice connectedDevice;

	private boolean autoConnect;
	private boolean autoConnecting;
	private String upFileVersion;
	/**
	 * Starts at 5, and openFileChooser only opens the picker while it still equals 5 and
	 * gamesirState is 2.
	 */
	private int dfuUpState = 5;

	private String deviceAddress;
	private String cachedVersion;
	private String defaultFirmware;
	private GameSirersionsState firmwareInfo;
	private LoadingDialog loadingDialog;
	private boolean isFileLoading;
	private String deviceName;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Holds the matched device's name, with the two alias names mapped to their base model;
	 * updateDeviceImage reads it, the state-3 scan branch uses it as a substring filter, and the
	 * BLE scan uses it when rootView is null.
	 */
	private String deviceName2;
	private boolean deviceFound;
	private String appChannel;
	private boolean isG5;
	private View rootView;
	/**
	 * Set from the clicked view's id; the switch has no default, so a null view or an unlisted id
	 * keeps the filter from the previous click.
	 */
	private String connectFilter;
	private int connectStep;
	private BleScanner bleScanner;

	private int upgradeWay = 0;
	/**
	 * Static and cleared on every connect click; startUpgrade passes its current value to
	 * OTAUtils.startUpdate.
	 */
	private static String gamesirVersion;



	/**
	 * Checks the name with contains in a fixed order and stops at the first hit, so a name holding
	 * two model strings gets the earlier one's image; an unmatched, null or empty name leaves the
	 * title and image untouched.
	 */
	private void updateDeviceImage() {
		if (null != deviceName2 && !deviceName2.equals("")) {
			if (deviceName2.contains("Gamesir-G5")) { // G5
				titleText.setText(R.string.firmware_update);
				backArrowIcon.setImageResource(R.mipmap.g5);
			} else if (deviceName2.contains("Gamesir-G6")) { // G6
				titleText.setText(R.string.firmware_update);
				backArrowIcon.setImageResource(R.mipmap.g6);
			} else if (deviceName2.contains("Gamesir-T6")) { // T6
				titleText.setText(R.string.firmware_update);
				backArrowIcon.setImageResource(R.mipmap.t6);
			} else if (deviceName2.contains("Gamesir-X1")) { // X1
				titleText.setText(R.string.firmware_update);
				backArrowIcon.setImageResource(R.mipmap.x1);
			} else if (deviceName2.contains("GS-B05")) {
				titleText.setText(R.string.firmware_update);
				backArrowIcon.setImageResource(R.mipmap.b05);
			} else if (deviceName2.contains("Gamesir-Z1")) { // Z1
				titleText.setText(R.string.firmware_update);
				backArrowIcon.setImageResource(R.mipmap.z1);
			} else if (deviceName2.contains("Gamesir-Z2")) { // Z2
				titleText.setText(R.string.firmware_update);
				backArrowIcon.setImageResource(R.mipmap.z2);
			} else if (deviceName2.contains("DELUX-S2")) {
				titleText.setText(R.string.firmware_update);
				backArrowIcon.setImageResource(R.mipmap.dc);
			} else if (deviceName2.contains("Gamesir-VX")) { // VX
				titleText.setText(R.string.firmware_update);
				backArrowIcon.setImageResource(R.mipmap.vx);
			}
		}
	}

	/**
	 * A rapid second click is dropped. If Bluetooth is off and no request is pending, only the
	 * enable request (code 1) starts, so the user must click again once Bluetooth is on. If
	 * Bluetooth is off while a request is pending, the click does nothing.
	 */
	public void onConnectClick2(View v) {
		if (ClickUtils.isDoubleClick()){
			return;
		}

		if (!bluetoothAdapter.isEnabled() && !bluetoothRequesting) {
			bluetoothRequesting = true;
			bleScanner.getHidConnectList(null);
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
					1);
		} else if (bluetoothAdapter.isEnabled()) {
			// Resets the per-search state: the found flag, the cached version and otaCallback.
			// Without this, results from an earlier search would count for this one.
			setTabHostHidden(true);
			autoConnecting = false;
			gamesirVersion = null;
			deviceFound = false;
			betaCheckBox.setEnabled(false);
			otaCallback = null;
			statusText.setEnabled(false);
			statusText.setText(R.string.is_searching);
			statusText.setBackgroundResource(R.drawable.btn_issearching_gamesir_shape);
			statusText.setTextColor(getResources().getColor(R.color.colorblue));
			statusIcon.setVisibility(View.INVISIBLE);
			actionButton.setVisibility(View.INVISIBLE);

			// A null view skips the switch, so a programmatic call searches with whatever filter
			// is already stored.
			if(v != null){
				switch (v.getId()){
					case R.id.rl_g5_connect:
						connectFilter = "Gamesir-G5";
						break;
					case R.id.rl_g6_connect:
						connectFilter = "Gamesir-G6";
						break;
					case R.id.rl_t6_connect:
						connectFilter = "Gamesir-T6";
						break;
					case R.id.rl_x1_connect:
						connectFilter = "Gamesir-X1";
						break;
					case R.id.rl_x2_connect:
						connectFilter = "GS-B05";
						break;
					case R.id.rl_z1_connect:
						connectFilter = "Gamesir-Z1";
						break;
					case R.id.rl_z2_connect:
						connectFilter = "Gamesir-Z2";
						break;
					case R.id.rl_delux_s2_connect:
						connectFilter = "DELUX-S2";
						break;
					case R.id.rl_vx_connect:
						connectFilter = "Gamesir-VX";
						break;
				}
			}
			// The icon is skipped in state 11, because startScan then matches the device by
			// address rather than by this filter.
			if (gamesirState != 11 && connectFilter != null && !connectFilter.equals("")) {
				switch (connectFilter) {
					case "Gamesir-G5": // G5
						backArrowIcon.setImageResource(R.mipmap.g5);
						break;
					case "Gamesir-G6": // g6
						backArrowIcon.setImageResource(R.mipmap.g6);
						break;
					case "Gamesir-T6": // T6
						backArrowIcon.setImageResource(R.mipmap.t6);
						break;
					case "Gamesir-X1": // X1
						backArrowIcon.setImageResource(R.mipmap.x1);
						break;
					case "GS-B05":
						backArrowIcon.setImageResource(R.mipmap.b05);
						break;
					case "Gamesir-Z1": // Z1
						backArrowIcon.setImageResource(R.mipmap.z1);
						break;
					case "Gamesir-Z2": // Z2
						backArrowIcon.setImageResource(R.mipmap.z2);
						break;
					case "DELUX-S2":
						backArrowIcon.setImageResource(R.mipmap.dc);
						break;
					case "Gamesir-VX": // VX
						backArrowIcon.setImageResource(R.mipmap.vx);
						break;
				}

			}

			bluetoothListening = true;
			scanState = STATE_CONNECTING;
			statusText.setEnabled(false); //置灰

			statusText.setBackgroundResource(R.drawable.btn_issearching_gamesir_shape);
			statusText.setText(getString(R.string.is_searching));
			statusText.setTextColor(getResources().getColor(R.color.colorblue));
			statusText.setTextSize(18);
			startScan();
		}
	}


	/**
	 * Asks bleScanner for connected HID devices and puts each one through three exclusive tests:
	 * address only in state 11, address plus name in state 3, and name filter otherwise. A match
	 * stops scanning and calls OTAUtils.connectToDevice. If no device matched, it queries
	 * connected devices and then starts a BLE scan with scanCallback.
	 */
	private void startScan() {
		//查询手柄
		bleScanner.getHidConnectList(new BleScanner.ScanListener() {
			@Override
			public void onDevicesReceived(ArrayList<BluetoothDevice> bluetoothDeviceList) {
				if (bluetoothDeviceList == null || bluetoothDeviceList.size() == 0) {
					Logger.error(TAG, "not find hid device ");
				}
				// Runs even when the list is null or empty, so both the error line and this line
				// are logged in that case.
				Logger.info(TAG, " find hid device " + bluetoothDeviceList);

				//连接手柄
				if (bluetoothDeviceList != null && bluetoothDeviceList.size() > 0) {
					for (BluetoothDevice hidDevice : bluetoothDeviceList) {

						Logger.info(TAG, " find hid device " + hidDevice.getName());

						Logger.info(TAG,
								"gamesirState is " + gamesirState + "deviceAddress is " + hidDevice.getAddress() + " gameSirNamefilter is " +
										deviceName2 + " connectDevicefilter is " + connectFilter);
						//dfu模式，根据地址识别
						if (gamesirState == 11 &&
								!TextUtils.isEmpty(hidDevice.getAddress()) &&
								!TextUtils.isEmpty(hidDevice.getName()) &&
								hidDevice.getAddress().equals(deviceAddress)) {
							deviceFound = true;
							//停止HID扫描
							scanState = STATE_IDLE2;
							//连接DFU
							if (gamesirState != 2 &&
									gamesirState != STATE_CONNECTING) {

								// Only this address-matched branch sets autoConnect to true; the
								// other two branches set it to false.
								autoConnect = true;

								statusText.setText(getString(R.string.is_connecting));
								//停止BLE扫描
								OTAUtils.getInstance().stopScan();
								connectedDevice = hidDevice;
								deviceAddress = hidDevice.getAddress();
								deviceName2 = hidDevice.getName();
								detectDeviceType(hidDevice);
								Logger.info("dfuconnect", "connectToBle HID name" + hidDevice.getName() + " address " + hidDevice.getAddress());
								OTAUtils.getInstance().connectToDevice(getActivity(), hidDevice);
							}
						} else if (gamesirState == 3 && OTAUtils.dfuState == 5 && connectStep == 8 &&
								!TextUtils.isEmpty(hidDevice.getAddress()) &&
								!TextUtils.isEmpty(hidDevice.getName()) &&
								hidDevice.getName().contains(deviceName2) &&
								hidDevice.getAddress().equals(deviceAddress)) {
							// Reconnects only when three conditions all hold: gamesirState is 3,
							// OTAUtils.dfuState is 5 and connectStep is 8. The device must also
							// keep the stored address and a name containing deviceName2.
							deviceFound = true;
							//停止HID扫描
							scanState = STATE_IDLE2;
							//连接DFU
							if (gamesirState != 2 &&
									gamesirState != STATE_CONNECTING) {
								autoConnect = false;

								//停止BLE扫描
								OTAUtils.getInstance().stopScan();
								connectedDevice = hidDevice;
								deviceAddress = hidDevice.getAddress();
								deviceName2 = hidDevice.getName();
								detectDeviceType(hidDevice);
								Logger.info("dfuconnect", "connectToBle HID name" + hidDevice.getName() + " address " + hidDevice.getAddress());
								OTAUtils.getInstance().connectToDevice(getActivity(), hidDevice);
							}
						}
						//非dfu模式，根据设备名识别
						else if (gamesirState != 11 &&
								!TextUtils.isEmpty(hidDevice.getAddress()) &&
								!TextUtils.isEmpty(hidDevice.getName()) &&
								(hidDevice.getName().contains(connectFilter) ||
										(connectFilter.equals("DELUX-S2") && hidDevice.getName().contains("S2-DOCK")) ||
										(connectFilter.equals("Gamesir-X1") && hidDevice.getName().contains("FPS-DOCK_")) ||
										(connectFilter.equals("Gamesir-Z1") && hidDevice.getName().contains("FPS-DOCK1_")) ||
										(connectFilter.equals("Gamesir-Z2") && hidDevice.getName().contains("FPS-DOCK2_")) ||
										(connectFilter.equals("Gamesir-T6") && hidDevice.getName().equals("Gamesir-DFU-T6")) ||
										(connectFilter.equals("Gamesir-G6") && hidDevice.getName().equals("Gamesir-G6_OTA"))
								)
								) {
							// Besides a plain substring match on the filter, five filters accept
							// one alias each: a dock-style name for four of them, and an exact DFU
							// or OTA name for two. For example, a filter ending in "T6" also
							// accepts exactly "Gamesir-DFU-T6".
							autoConnect = false;
							deviceFound = true;
							//停止HID扫描
							scanState = STATE_IDLE2;

							//连接DFU
							if (gamesirState != 2 &&
									gamesirState != STATE_CONNECTING) {
								//记录等待连接的状态
								gamesirState = STATE_CONNECTING;
								// gamesirState was just set to STATE_CONNECTING. Any later match
								// in this loop, and any later scan result, therefore fails the
								// guard above until the state changes, so only the first matching
								// device is connected.
								statusText.setText(getString(R.string.is_connecting));
								//停止BLE扫描
								OTAUtils.getInstance().stopScan();

								Logger.info(TAG, "hid connect set readyUp false");
								// Clears the ready flag, upgradeWay and every cached version or
								// firmware field, so a newly connected device does not inherit
								// values from the previous one.
								OTAUtils.getInstance().setReadyUp(false);
								upgradeWay = 0;
								connectedDevice = hidDevice;
								deviceAddress = hidDevice.getAddress();
								cachedVersion = null;
								upFileVersion = null;
								defaultFirmware = null;
								firmwareInfo = null;

								//把Gamesir-DFU-T6识别为T6
								if (hidDevice.getName().equals("Gamesir-DFU-T6")) {
									// The two alias names are stored as their base model name, so
									// updateDeviceImage and later name filters see the ordinary
									// model string.
									deviceName2 = "Gamesir-T6";
								} else if (hidDevice.getName().equals("Gamesir-G6_OTA")) {
									deviceName2 = "Gamesir-G6";
								} else {
									deviceName2 = hidDevice.getName();
								}
								// Passed the raw device, so detectDeviceType must itself handle
								// the alias names when setting appChannel.
								detectDeviceType(hidDevice);
								Logger.info("dfuconnect", "connectToBle HID name" + hidDevice.getName() + " address " + hidDevice.getAddress());
								OTAUtils.getInstance().connectToDevice(getActivity(), hidDevice);
							}
						}
						Logger.info(TAG, "get BluetoothDevice success " + bluetoothDeviceList.size());
					}
				}

				// deviceFound is reset only in onConnectClick2, so a device matched earlier in the
				// same search also prevents this fallback scan. The devices passed to
				// onDevicesFound are not read; the callback only starts the scan.
				if (!deviceFound) {
					OTAUtils.getInstance().queryConnectedDevices(getActivity(), new ConnectedDevicesCallback() {
						@Override
						public void onDevicesFound(List<BluetoothDevice> devices) {
							Logger.info("dfu", "is going scan");
							OTAUtils.getInstance()
									.startScan(getActivity(), scanCallback, rootView == null ? deviceName2 : connectFilter);
						}
					});
				}
			}
		});
	}

	/**
	 * The picker opens only in state 2 with dfuUpState 5 and reports back under REQUEST_PICK_FILE.
	 * Otherwise the branches are tested in order, so states 0 and 12 get the first hint before any
	 * other test. The last hint appears only when autoConnecting is false; in any remaining case
	 * nothing is shown.
	 */
	public void openFileChooser() {
		if (gamesirState == 2 && dfuUpState == 5) {
			Intent intent = new Intent(getActivity(), FileActivity.class);
			intent.putExtra("mDirectoryName", DOWNLOAD_DIR);
			intent.putExtra("mDeviceName", connectedDevice.getName());
			startActivityForResult(intent, REQUEST_PICK_FILE);
		} else if (gamesirState == STATE_IDLE2 || gamesirState == 12) {
			Toast.makeText(getActivity(), getString(R.string.load_local_upFile_hint1), Toast.LENGTH_SHORT)
					.show();
		} else if (gamesirState == STATE_CONNECTING) {
			Toast.makeText(getActivity(), getString(R.string.load_local_upFile_hint2), Toast.LENGTH_SHORT)
					.show();
		} else if (gamesirState == 11 ||
				dfuUpState != 5 ||
				gamesirState == 3 ||
				progressView.getText().toString().equals(getString(R.string.is_updataing_MCU))) {
			Toast.makeText(getActivity(), getString(R.string.load_local_upFile_hint3), Toast.LENGTH_SHORT)
					.show();
		} else if (!autoConnecting) {
			Toast.makeText(getActivity(), getString(R.string.load_local_upFile_hint4), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Hands the chosen file to OTAUtils with the channel from detectDeviceType and the static
	 * gamesirVersion; defaultFirmware is only logged here.
	 */
	private void startUpgrade(Context context, String deviceType, String upfilePath) {
		OTAUtils.getInstance().startUpdate(context, deviceType, upfilePath,appChannel,gamesirVersion);
		Logger.info(TAG, "ver is " + defaultFirmware);
	}

	/**
	 * Tests the name in a fixed order and stops at the first match; "Gamesir-DFU-T6" contains no
	 * "Gamesir-T6", so it falls through to the exact-name test. isG5 becomes true only for the G5
	 * name, and an unmatched name leaves both isG5 and appChannel at their previous values.
	 */
	private void detectDeviceType(BluetoothDevice hidDevice) {
		if (hidDevice.getName().contains("Gamesir-X1") ||
				hidDevice.getName().contains("FPS-DOCK_")) { // X1
			isG5 =false;
			appChannel = "Gamesir-X1";
		} else if (hidDevice.getName().contains("GS-B05")) {
			isG5 =false;
			 appChannel = "GS-B05";
		}else if (hidDevice.getName().contains("DELUX-S2") ||
				hidDevice.getName().contains("S2-DOCK")) {
			isG5 =false;
			appChannel = "DELUX-S2";
		}else if (hidDevice.getName().contains("Gamesir-Z1") ||
				hidDevice.getName().contains("FPS-DOCK1_")) { // Z1
			isG5 =false;
			appChannel = "Gamesir-Z1";
		} else if (hidDevice.getName().contains("Gamesir-G5")) { // G5
			isG5 =true;
			appChannel = "Gamesir-G5";
		} else if (hidDevice.getName().contains("Gamesir-G6")) { // g6
			isG5 =false;
			appChannel = "Gamesir-G6";
		} else if (hidDevice.getName().contains("Gamesir-T6")) { // T6
			isG5 =false;
			appChannel = "Gamesir-T6";
		} else  if (hidDevice.getName().equals("Gamesir-DFU-T6")) {
			isG5 =false;
			appChannel = "Gamesir-T6"; } else if (hidDevice.getName().equals("Gamesir-G6_OTA")) {
			isG5 =false;
			appChannel = "Gamesir-G6";
		} else if (hidDevice.getName().contains("Gamesir-Z2") ||
				hidDevice.getName().contains("FPS-DOCK2_")) { // Z2
			isG5 =false;
			appChannel = "Gamesir-Z2";
		} else if (hidDevice.getName().contains("Gamesir-VX")) { // vx
			isG5 =false;
			appChannel = "Gamesir-VX";
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 1 is the enable-Bluetooth request started in onConnectClick2; either
		// outcome clears the pending flag so a later click can ask again.
		if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
			bluetoothRequesting = false;
			Toast.makeText(getActivity(), getString(R.string.open_bluetooth_failure), Toast.LENGTH_SHORT)
					.show();
		} else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			bluetoothRequesting = false;
			Toast.makeText(getActivity(), getString(R.string.open_bluetooth_successful), Toast.LENGTH_SHORT)
					.show();
		} else if (requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK) {
			// 加载dfu文件
			if (gamesirState == 2) {
				// The extra holds the chosen file's full path, which is kept in deviceName even
				// though it is a path.
				deviceName = data.getStringExtra("ti.android.ble.devicemonitor.FILENAME");
				String filePath = getActivity().getFilesDir().getAbsolutePath() +
						"/gamesirUpFile";
				// Takes the text from the last "/" (included) up to ".zip" (excluded). For
				// example, "/sdcard/Download/fw_1.zip" gives "/fw_1", so the target becomes the
				// files dir plus "/gamesirUpFile/fw_1". The path must contain a "/" and a later
				// ".zip".
				String upfileName = deviceName.substring(deviceName.lastIndexOf("/"), deviceName.lastIndexOf(".zip"));

				// The dialog is shown and isFileLoading is set before the check starts, so the
				// check's result arrives while the loading state is already visible.
				showProgressDialog();
				isFileLoading = true;
				Logger.info(TAG, "deviceType is " + appChannel);
				OTAUtils.getInstance().checkFirmwareFile(deviceName, filePath + upfileName, appChannel);
			}
		} else super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Unbinds the OTA service and removes the receivers and the DFU progress listener before
	 * super.onDestroy, while getActivity() is still available.
	 */
	@Override
	public void onDestroy() {
		Logger.info(TAG, "onDestroy be called");
		OTAUtils.getInstance().unbindBleService();
		getActivity().unregisterReceiver(bluetoothReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
		DfuServiceListenerHelper.unregisterProgressListener(getActivity(), dfuListener);
		super.onDestroy();
	}


	/**
	 * Binds firmware version entries to list rows, showing each as the firmware label followed by
	 * its version string.
	 */
	public class FirmwareVersionAdapter extends BaseAdapter {

		private List<GameSirersionsState.DataBean> versions = new ArrayList<GameSirersionsState.DataBean>();
		private Context context;

		public FirmwareVersionAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Stores the caller's list itself rather than a copy and does not call
		 * notifyDataSetChanged; a null list makes getCount throw.
		 */
		public void setVersions(List<GameSirersionsState.DataBean> versions) {
			this.versions = versions;
		}

		public List<GameSirersionsState.DataBean> getVersions() {
			return this.versions;
		}

		@Override
		public int getCount() {
			return versions.size();
		}

		@Override
		public Object getItem(int position) {
			return versions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the row position as the id, so an id refers to whatever entry sits at that
			// position at the time.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Inflates a row only when no recycled view is given, and caches its TextView in a
			// ViewHolder stored as the view's tag, so recycled rows skip findViewById.
			ViewHolder viewHolder;
			if (view == null) {
				Logger.info(TAG, "mContext is " + (this.context == null ? "null" : this.context));
				view = LayoutInflater.from(context).inflate(R.layout.list_item_firewarever, null);
				viewHolder = new ViewHolder();
				viewHolder.versionText = (TextView) view.findViewById(R.id.tv_fireware_ver);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			GameSirersionsState.DataBean item = (GameSirersionsState.DataBean) getItem(position);
			String version = item.getVer();
			// A null or empty version leaves the row's text as it already was.
			if (version != null && version.length() > 0) {
				viewHolder.versionText.setText(getString(R.string.firmware) + " " + version);
			}
			return view;
		}

		class ViewHolder {
			TextView versionText;
		}


	}

	/**
	 * Builds the dialog once and reuses it, sets the hint on every call, and calls show only when
	 * the dialog is not already showing, so repeated calls never stack dialogs.
	 */
	private void showProgressDialog() {
		if (null == loadingDialog) {
			loadingDialog = DialogUtil.createCancelableDialog(getActivity(), false);
		}
		loadingDialog.setHint(getString(R.string.pares_hint));
		if (!loadingDialog.isShowing()) {
			Logger.info("lifeCycle", "progressDialog is showing");
			loadingDialog.show();
		}
	}

}
