/*
 * Single entry point for a BLE device plugin: one lazily created instance forwards work to
 * controller singletons for scanning, syncing, connections, message sending and logging. Many
 * calls return early or false until initFlag is set, which only a successful initPlugin does.
 * registerReceiver, called after init, routes system Bluetooth, ACL and screen broadcasts into a
 * BleStateReceiver, whose listener adapter feeds adapter states back to analyseBluetoothStatus.
 * That method keeps the last state in the static currentBluetoothState and may restart data sync
 * when the adapter turns back on. Settings reach a connected device as write messages.
 */
package com.pridevan.plugin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.pridevan.plugin.ble.data.BTBroadcastType;
import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTConnectionConfig;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;
import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.data.BTLoggerConfig;
import com.pridevan.plugin.ble.data.BTManagerStatus;
import com.pridevan.plugin.ble.data.BTScanFilter;
import com.pridevan.plugin.ble.data.BTScanIntervalConfig;
import com.pridevan.plugin.ble.data.IBManagerConfig;
import com.pridevan.plugin.ble.data.IDeviceSetting;
import com.pridevan.plugin.ble.device.logic.BTScanController;
import com.pridevan.plugin.ble.device.logic.BTSyncController;
import com.pridevan.plugin.ble.device.logic.DeviceConnectionManager;
import com.pridevan.plugin.ble.device.logic.DeviceMessageService;
import com.pridevan.plugin.ble.link.gatt.GattConnection;
import com.pridevan.plugin.ble.link.gatt.ConnectState;
import com.pridevan.plugin.ble.link.log.BaseLogPlugin;
import com.pridevan.plugin.ble.link.log.DebugLogger;
import com.pridevan.plugin.ble.link.log.LogCategory;
import com.pridevan.plugin.ble.link.log.LogFile;
import com.pridevan.plugin.ble.link.log.BleLogManager;
import com.pridevan.plugin.ble.utils.SystemInfo;

import bluetooth.BleBroadcastListener;
import bluetooth.BleStateReceiver;
import bluetooth.BleWriteType;
import bluetooth.BluetoothAdapterHelper;

import command.PushMessage;

import aoj.gatt.ProtocolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AHDevicePlugin extends BaseLogPlugin implements IDevicePluginAbility {

	/**
	 * Created by getInstance; because that method is synchronized, only one instance is built per
	 * process.
	 */
	private static AHDevicePlugin mPlugin = null;

	public static synchronized AHDevicePlugin getInstance() {
		if (mPlugin == null) {
			mPlugin = new AHDevicePlugin();
			return mPlugin;
		}
		return mPlugin;
	}

	/**
	 * Static and set by initPlugin; registerReceiver and unregisterReceiver use it rather than a
	 * context passed in.
	 */
	private static Context mAppContext;
	/**
	 * Set true only at the end of a successful initPlugin and never cleared here, so setup runs
	 * once.
	 */
	protected boolean initFlag;

	/**
	 * Makes registerReceiver register at most once, and lets unregisterReceiver act only after a
	 * registration.
	 */
	private boolean isRegisterBleStateReceiver;
	private BleStateReceiver mBleStateBroadcastReceiver;

	/**
	 * Last adapter state seen. initPlugin sets it to 0xFF, which matches none of the
	 * BluetoothAdapter states compared below.
	 */
	public static int currentBluetoothState;
	/**
	 * Built together with the instance, before initPlugin, so the receiver created in initPlugin
	 * can call back into this plugin.
	 */
	private BleBroadcastListener mBleBroadcastListener = new BroadcastListenerAdapter(
			this);

	/**
	 * Replaced by setManagerConfig; its delay time decides how long handleBluetoothStateOn waits
	 * before restarting sync.
	 */
	private BTConnectionConfig mConnectionConfig;

	private AHDevicePlugin() {
	}

	/**
	 * STATE_OFF is only recorded. STATE_TURNING_OFF is recorded and clears scan caches. STATE_ON
	 * is handled only when the stored state is not already ON, and handleBluetoothStateOn reads
	 * the old state before overwriting it. STATE_TURNING_ON and other values are ignored.
	 */
	final void analyseBluetoothStatus(int state) {
		if (state == BluetoothAdapter.STATE_OFF) {
			// 前一状态已为 off 时不更新
			if (currentBluetoothState != BluetoothAdapter.STATE_OFF) {
				if (currentBluetoothState != BluetoothAdapter.STATE_TURNING_OFF) {
					currentBluetoothState = state;
				}
				currentBluetoothState = state;
			}
		} else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
			currentBluetoothState = state;
			handleBluetoothStateOff(state);
		} else if (state == BluetoothAdapter.STATE_ON) {
			if (currentBluetoothState != BluetoothAdapter.STATE_ON) {
				handleBluetoothStateOn(state);
			}
		}
	}

	/**
	 * True when any filter type's value equals productId; a null or empty list matches nothing, so
	 * an empty filter rejects every device.
	 */
	final boolean checkScanFilter(List<BTDeviceType> filters, int productId) {
		if ((filters == null) || (filters.size() == 0)) {
			return false;
		}
		for (BTDeviceType f : filters) {
			if (f.getValue() == productId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops devices found before the adapter went down; the log entry is written only while sync
	 * is running.
	 */
	private void handleBluetoothStateOff(int state) {
		BTScanController.getInstance().clearScanCaches();
		if (getManagerStatus() == BTManagerStatus.Syncing) {
			BleLogManager
					.getInstance()
					.addLog(null,
							LogCategory.Close_Bluetooth,
							true,"Done",null);
		}
	}

	/**
	 * The Enable_Bluetooth log is written on every call, but sync is restarted only when the
	 * previous state was OFF or TURNING_OFF; e.g. the first STATE_ON after initPlugin sees 0xFF
	 * and just records ON.
	 */
	private void handleBluetoothStateOn(int state) {
		BleLogManager.getInstance().addLog(null,LogCategory.Enable_Bluetooth,true,"Done",null);

		if ((currentBluetoothState == BluetoothAdapter.STATE_OFF)
				|| (currentBluetoothState == BluetoothAdapter.STATE_TURNING_OFF)) {
			currentBluetoothState = state;
			BTManagerStatus syncStatus = BTSyncController.getInstance()
                    .getManagerStatus();
			BTManagerStatus workingStatus = getManagerStatus();
			// The restart happens only if the sync controller reports Syncing; otherwise the skip
			// is logged with both statuses.
			if (syncStatus == BTManagerStatus.Syncing) {
				if ((mConnectionConfig != null)
						&& (mConnectionConfig.getDelayTime() > 0)) {
					long delayTime = mConnectionConfig.getDelayTime();
					printLogMessage(getGeneralLogInfo(
							null,
							"delay " + delayTime + " to restart device sync; status="
									+ workingStatus,
							LogCategory.Warning_Message, null, true));
					try {
						// Blocks the calling thread for the configured number of milliseconds; an
						// interrupt ends the wait early, and the restart still follows.
						Thread.sleep(delayTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					printLogMessage(getGeneralLogInfo(null,
							"restart device sync without delay; status="
									+ workingStatus,
							LogCategory.Warning_Message, null, true));
				}
				BTSyncController.getInstance().restartDataSyncService();
			} else {
				printLogMessage(getAdvancedLogInfo(
						null,
						"no permission to restart device sync,syncStatus="
								+ syncStatus + "; workingStatus="
								+ workingStatus, LogCategory.Warning_Message, null,
						false));
			}
		}
		// Stores ON on every path, so further ON broadcasts are ignored by analyseBluetoothStatus
		// until the state changes.
		currentBluetoothState = state;
	}

	/**
	 * Without a listener nothing is sent, because results are reported only through it. Failures
	 * come back as error codes: ParameterError for a missing setting or missing command bytes,
	 * DeviceNotConnected when no connection exists or it is not in ConnectSuccess.
	 */
	private void handleDeviceSetting(String deviceMac, IDeviceSetting setting,
			OnSettingListener listener) {
		if (listener == null) {
			return;
		}
		if ((setting == null) || (setting.encodeCmdBytes() == null)) {
			listener.onFailure(BTErrorCode.ParameterError.getCode());
			return;
		} else {
			GattConnection connection = DeviceConnectionManager.getInstance()
					.getConnection(deviceMac);
			if (connection == null) {
				listener.onFailure(BTErrorCode.DeviceNotConnected.getCode());
				return;
			}
			ConnectState connectState = connection.getConnectState();
			if (connectState != ConnectState.ConnectSuccess) {
				printLogMessage(getGeneralLogInfo(
						deviceMac,
						"failed to push setting,not connected. device=["
								+ deviceMac + "]; cmd="
								+ com.pridevan.plugin.ble.utils.BleByteUtils
										.bytesToHex(setting.encodeCmdBytes()),
						LogCategory.Operating_Msg, null, true));
				listener.onFailure(BTErrorCode.DeviceNotConnected.getCode());
				return;
			}
			// The setting is tagged with the target MAC before it is attached to the message.
			setting.setDeviceMac(deviceMac);
			String infoMsg = "#PushSetting="
					+ com.pridevan.plugin.ble.utils.BleByteUtils
							.bytesToHex(setting.encodeCmdBytes()) + ", cls="
					+ setting.getClass().getSimpleName() + "; model="
					+ setting.getDeviceModel() + ", msgKey="
					+ setting.getMsgKey();
			printLogMessage(getGeneralLogInfo(deviceMac, infoMsg,
					LogCategory.Operating_Msg, null, true));
			// A Write-type push carrying the encoded bytes, command, key and the setting itself;
			// listener is handed to DeviceMessageService along with it.
			PushMessage settingTask = new PushMessage(BleWriteType.Write);
			settingTask.setData(setting.encodeCmdBytes());
			settingTask.setDeviceMac(deviceMac);
			settingTask.setCmd(setting.getCmd());
			settingTask.setMsgKey(setting.getMsgKey());
			settingTask.setSyncSetting(setting);
			DeviceMessageService.getInstance().sendMessage(connection, deviceMac, settingTask,
					listener);
		}
	}

	@Override
	public boolean addDevice(BTDeviceInfo deviceInfo) {
		// Returns false and leaves the device list untouched until initPlugin has succeeded.
		if (!initFlag) {
			printLogMessage(getPrintLogInfo(
					"failed to add measure device,uninitialize..",
					1));
			return false;
		}
		return BTSyncController.getInstance().addDevice(deviceInfo);
	}

	@Override
	public void appendlog(String message){
		String logInfo = message;
		LogCategory category = LogCategory.App_Message;
		// Before init the message is still logged, but prefixed with a failure note and filed as
		// Operating_Msg instead of App_Message.
		if (!initFlag) {
			category = LogCategory.Operating_Msg;
			logInfo = "failed to write app log message,no initManager..."
					+ message;
		} else {
			logInfo = "#App." + logInfo;
		}
		printLogMessage(getGeneralLogInfo(null, logInfo, category, null, true));
    }

	@Override
	public BTConnectState checkConnectState(String deviceMac) {
		// Unknown covers an uninitialized plugin and a null or empty MAC alike, so callers can't
		// tell these cases from each other.
		if ((!initFlag) || (deviceMac == null) || (deviceMac.length() == 0)) {
			return BTConnectState.Unknown;
		}
		return DeviceConnectionManager.getInstance().checkConnectState(deviceMac);
	}

	@Override
	public void clearScanCache() {
		BTScanController.getInstance().clearScanCaches();
	}

	/**
	 * 导出设备的日志文件
	 */
	public File exportLogFile(String deviceMac) {
		// Null for a null or empty MAC, or when the log manager holds no file for it.
		if ((deviceMac == null) || (deviceMac.length() == 0)) {
			return null;
		}
		LogFile targetFile = BleLogManager.getInstance().getLogFile(
				deviceMac);
		if (targetFile != null) {
			return targetFile.getFile();
		}
		return null;
	}

	public String getConnectionConfig() {
		// Null only before initPlugin, because setManagerConfig ignores null configs.
		if (this.mConnectionConfig == null) {
			return "LSConnectionConfig: default";
		}
		return this.mConnectionConfig.toString();
	}

	@Override
	public List<BTDeviceInfo> getDeviceCaches() {
		Map<String, BTDeviceInfo> deviceMap = BTSyncController
                .getInstance().getDeviceMap();
		// Returns null, not an empty list, when no devices are held; otherwise a new list, so
		// adding or removing items does not change the controller's map.
		if ((deviceMap == null) || (deviceMap.isEmpty())) {
			return null;
		}
		return new ArrayList<BTDeviceInfo>(deviceMap.values());
	}

	@Override
	public BTManagerStatus getManagerStatus() {
		return BTSyncController.getInstance().getManagerStatus();
	}

	@Override
	public String getVersion() {
		return "1.2.0-build11";
	}

	@Override
	public boolean initPlugin(Context context) {
		if (initFlag) {
			return true;
		}

		// A null context or an SDK below API level 18 fails without setting anything up; initFlag
		// stays false, so a later call can retry.
		if ((context == null) || (SystemInfo.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			printLogMessage(getPrintLogInfo(
					"failed to init LSBluetoothManager,unsupported:"
							+ SystemInfo.getSdkVersion(),
					1));
			initFlag = false;
			return false;
		}

		// initFlag is set only after every controller, the default protocols and the default
		// connection config are in place.
		mAppContext = context;
		currentBluetoothState = 0xFF;
		isRegisterBleStateReceiver = false;
		mBleStateBroadcastReceiver = new BleStateReceiver(mBleBroadcastListener);

		DeviceConnectionManager.getInstance().initControler(mAppContext);
		BluetoothAdapterHelper.getInstance().init(mAppContext);
		BTScanController.getInstance().initControler(mAppContext);
		BleLogManager.getInstance().init(mAppContext, false);
		DeviceMessageService.getInstance().initControler(mAppContext);
		ProtocolManager.getInstance().registerDefaultProtocols();
		mConnectionConfig = new BTConnectionConfig(5000);
		initFlag = true;
		return true;
	}

	@Override
	public boolean isBluetoothAvailable() {
		if (!initFlag) {
			printLogMessage(getGeneralLogInfo(null,
					"bluetooth unavailable,uninitilaize...",
					LogCategory.Warning_Message, null, true));
			return false;
		}
		return BluetoothAdapterHelper.getInstance().isBluetoothEnabled();
	}

	@Override
	public boolean isSupportBLE() {
		if (!initFlag) {
			printLogMessage(getGeneralLogInfo(null,
					"unsupported low energy,uninitilaize...",
					LogCategory.Warning_Message, null, true));
			return false;
		}
		return BluetoothAdapterHelper.getInstance().isSupportBLE();
	}

	@Override
	public void openDebugMode(String debugName) {
		DebugLogger.openDebug(debugName);
	}

	@Override
	public void pushSetting(String macAddress, BTDeviceSyncSetting setting,
			OnSettingListener listener) {
		handleDeviceSetting(macAddress, setting, listener);
	}

	public void registerMessageService() {
		if (!initFlag) {
			printLogMessage(getPrintLogInfo(
					"failed to register message service,uninitialize..",
					1));
			return;
		}
		printLogMessage(getGeneralLogInfo(null,
				"register message service now... ", LogCategory.Operating_Msg, null, true));
		DeviceMessageService.getInstance().registerService();
	}

	@Override
	public void registerReceiver(Context context) {
		if (!initFlag) {
			return;
		}
		// Registers at most once. The passed context only has to be non-null, because registration
		// uses the stored application context. Besides adapter state changes, the receiver also
		// gets ACL connect, disconnect-request and disconnect intents and screen on/off intents.
		if ((context != null) && (!isRegisterBleStateReceiver)) {
			isRegisterBleStateReceiver = true;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			intentFilter
					.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			mAppContext.registerReceiver(mBleStateBroadcastReceiver, intentFilter);
		}
	}

	@Override
	public boolean removeDevice(String deviceId) {
		if (!initFlag) {
			printLogMessage(getPrintLogInfo(
					"failed to delete measure device,uninitialize..",
					1));
			return false;
		}
		return BTSyncController.getInstance().removeDevice(deviceId);
	}

	@Override
	public void resetSyncingListener(OnSyncingListener listener) {
		if (!initFlag) {
			return;
		}
		BTSyncController.getInstance().registerDataSyncListener(listener);
	}

	@Override
	public void saveDebugMessage(boolean active, String saasUrl, String saasKey) {
		// Runs without the initFlag check and configures the log manager directly.
		BleLogManager.getInstance().setDebugActive(active);
		BleLogManager.getInstance().setServerConfig(saasUrl,"",saasKey);
		BleLogManager.getInstance().setDefaultDeviceMac("FFFFFFFFFFFF");
	}

	@Override
	public boolean searchDevice(BTScanFilter filter, OnSearchingListener callback) {
		// Checks run in this order: callback, init, adapter enabled; each failure logs and returns
		// false without scanning.
		if (callback == null) {
            printLogMessage(getPrintLogInfo("failed to search device,no callback...",1));
			return false;
		}
		if (!initFlag) {
            printLogMessage(getPrintLogInfo("failed to search device,no initManager...",1));
			return false;
		}
		if (!isBluetoothAvailable()) {
            printLogMessage(getPrintLogInfo("failed to search device,bluetooth unavailable...",1));
			return false;
		}
		// With no filter or no types, the scan uses UNKNOWN and passes callback as is; otherwise
		// it scans ALL and wraps callback in a FilteredSearchListener together with the filter.
		if ((filter == null) || (filter.getTypes() == null)) {
			BTScanController.getInstance().searchDevice(
					BTBroadcastType.UNKNOWN, null, callback);
			return true;
		}

		BTScanController.getInstance().searchDevice(
				BTBroadcastType.ALL, null,
				new FilteredSearchListener(this, filter, callback));
		return true;
	}

	@Override
	public boolean setDevices(List<BTDeviceInfo> deviceInfos) {
		if (!initFlag) {
			printLogMessage(getPrintLogInfo(
					"failed to set measure device,uninitialize..",
					1));
			return false;
		}
		// The list is cleared first, so a null or empty argument removes every device and returns
		// true; otherwise true means at least one addDevice succeeded.
		BTSyncController.getInstance().clearDevices();
		if ((deviceInfos == null) || (deviceInfos.size() <= 0)) {
			return true;
		}
		boolean flag = false;
		for (BTDeviceInfo info : deviceInfos) {
			flag |= BTSyncController.getInstance().addDevice(info);
		}
		return flag;
	}

	@Override
	public void setManagerConfig(IBManagerConfig config) {
		if (config != null) {
			printLogMessage(getGeneralLogInfo(null,
					"update config info = " + config.toString(),
					LogCategory.Operating_Msg, null, true));
			// Dispatches on the concrete type. A connection config replaces the stored one, and a
			// scan interval goes to the scan controller. OTA settings write static
			// DeviceConnectionManager fields that act process-wide, and a logger config toggles
			// DebugLogger. Other config types are only logged.
			if (config instanceof BTConnectionConfig) {
				this.mConnectionConfig = (BTConnectionConfig) config;
			} else if (config instanceof BTScanIntervalConfig) {
                BTScanController.getInstance().setScanIntervalConfig(config);
			} else if (config instanceof com.pridevan.plugin.ble.data.BTOtaProfilesConfig) {
				com.pridevan.plugin.ble.data.BTOtaProfilesConfig otaConfig = (com.pridevan.plugin.ble.data.BTOtaProfilesConfig) config;
                DeviceConnectionManager.LOG_ALL_UPGRADE_FILE_DATA_PERMISSION=otaConfig.isFullDebugPermission();
                DeviceConnectionManager.DISABLE_RECONNECT =otaConfig.isDisableReconnect();
                DeviceConnectionManager.RECONNECT_COUNT =otaConfig.getReconnectCount();
			}else if(config instanceof BTLoggerConfig){
                BTLoggerConfig loggerConfig = (BTLoggerConfig) config;
				if(loggerConfig.isEnable()){
					DebugLogger.enable();
				}else{
					DebugLogger.disable();
				}
			}
		}
	}

	@Override
	public boolean startAutoConnect(OnSyncingListener callback) {
		if (!initFlag) {
			printLogMessage(getGeneralLogInfo(null,
					"failed to start data syncing service,uninitialized...",
					LogCategory.Warning_Message, null, true));
			return false;
		}
		printLogMessage(getSupperLogInfo(null,
                "start data syncing service from app.",
                LogCategory.Operating_Msg,null, true));
		// The result and the callback go straight to and from the sync controller.
		return BTSyncController.getInstance().startDataSyncService(callback);
	}

	@Override
	public boolean stopAutoConnect() {
		if (!initFlag) {
			printLogMessage(getPrintLogInfo(
					"no permission to stop data syncing service,uninitialize...",
					1));
			return false;
		}
		printLogMessage(getSupperLogInfo(null,
				"stop data syncing service from app.",
				LogCategory.Operating_Msg, null, true));
		return BTSyncController.getInstance().stopDataSyncService();
	}

	@Override
	public boolean stopSearch() {
		if (!initFlag) {
			printLogMessage(getPrintLogInfo(
					"failed to stop search device,no initManager...",
					1));
			return false;
		}
		// Reports true whenever initialized, whatever the scan controller did.
		BTScanController.getInstance().stopSearch();
		return true;
	}

	public void unregisterMessageService() {
		if (!initFlag) {
			printLogMessage(getPrintLogInfo(
					"failed to unregister message service,uninitialize..",
					1));
			return;
		}
		printLogMessage(getGeneralLogInfo(null,
				"unregister message service now... ",
				LogCategory.Operating_Msg, null, true));
		DeviceMessageService.getInstance().unregisterService();

	}

	@Override
	public void unregisterReceiver() {
		if (!initFlag) {
			return;
		}
		// The flag is cleared before unregistering, so even when unregisterReceiver throws, the
		// exception is only printed and a later registerReceiver registers again.
		if ((mAppContext != null) && (isRegisterBleStateReceiver)
				&& (mBleStateBroadcastReceiver != null)) {
			try {
				isRegisterBleStateReceiver = false;
				mAppContext.unregisterReceiver(mBleStateBroadcastReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
