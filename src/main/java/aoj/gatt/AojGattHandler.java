/*
 * Abstract base for an AOJ BLE session that holds the step state shared with subclasses: a queue
 * of protocol messages, the current step and its action, the device info being filled in, and a
 * notification flag. Subclasses build actionQueue and set currentStep on connect. advanceAction
 * then drops the current step and peeks the next one, so each returned step stays queued until the
 * following call removes it. Device info reads land in onDeviceInfoRead. Outgoing packets pass
 * through writeResponsePacket, which checks data, UUIDs and connection state before calling
 * writePacket. getCurrentStatus turns the current action into a short lowercase tag that is
 * appended to log messages.
 */
package aoj.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.link.gatt.IBGattHandler;
import com.pridevan.plugin.ble.link.log.DebugLogger;
import com.pridevan.plugin.ble.link.log.LogCategory;
import com.pridevan.plugin.ble.utils.BleByteUtils;
import com.pridevan.plugin.ble.utils.SystemInfo;

import java.util.Queue;
import java.util.UUID;

public abstract class AojGattHandler extends IBGattHandler {
    /**
     * Fifteen seconds expressed in milliseconds.
     */
    public static final int WRITE_CHARACTERISTIC_TIMEOUT = 15 * 1000;
    public static final int PRODUCT_OLD = 0x01AF;
    public static final int MSG_WRITE_FILE_DATA = 1;
    public static final int MSG_PARSE_DATA_PACKAGE = 2;
    public static final int MSG_CALLBACK_UPGRADE_PROGRESS = 3;
    public static final String KEY_SERVICE_UUID = "DataService";
    public static final String KEY_CHARACTERISTIC_UUID = "DataCharacteristic";
    public static final String KEY_DATA = "DataBytes";
    public static final String MOMBO_PLUS_COMMAND_VERSION = "AA01";

    public final String commandTypeCode = "01";
    public final String statusCode = "00";
    public final String notifyEnableValue = "8000";
    public final int writeTypeNoResponse = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;

    /**
     * Levels passed to DebugLogger.log; advanceAction logs progress at logLevelInfo (3) and
     * failures at the literal level 1.
     */
    public final int logLevelWarning = 2;
    public final int logLevelInfo = 3;
    public final int logLevelDebug = 4;
    public final int logLevelTrace = 5;

    /**
     * Set by subclasses on connect; onDeviceInfoRead returns without doing anything while this is
     * null.
     */
    protected BTDeviceInfo deviceInfo;
    /**
     * Queue element in progress; advanceAction removes it from actionQueue, a no-op when it was
     * already taken off, before peeking the next.
     */
    protected ProtoMessage currentStep;
    /**
     * Cached action of currentStep. advanceAction clears it only when actionQueue is null; if the
     * queue runs dry it keeps its last value.
     */
    protected ProtoAction currentAction;
    protected boolean notifyEnabled;
    protected Queue<ProtoMessage> actionQueue;

    public AojGattHandler(String deviceAddress) {
        super(deviceAddress);
    }

    /**
     * Maps the GATT client's numeric state through BTConnectState.getConnectionStatus, and gives
     * Unknown before any client exists.
     */
    public BTConnectState getConnectState() {
        if (gattClient != null) {
            return BTConnectState.getConnectionStatus(gattClient.getConnectState().getValue());
        }
        return BTConnectState.Unknown;
    }

    /**
     * Dispatches on the characteristic UUID; only the hardware, firmware and software revisions
     * are stored, each decoded with BleByteUtils.bytesToString, and an unmatched UUID falls
     * through with no effect.
     */
    protected void onDeviceInfoRead(UUID service, UUID characteristic, byte[] valueBytes) {
        if (null == deviceInfo) {
            return;
        }

        if (characteristic.equals(ProtocolBase.DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID)) {
            // >>Manufacturer name is not stored.
        } else if (characteristic.equals(ProtocolBase.DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID)) {
            new String(valueBytes);
        } else if (characteristic.equals(ProtocolBase.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
            // The serial number is not stored, only logged as hex at warning level.
            String statusMsg = "#OnCharacteristicRead.Undefined=" + BleByteUtils.toHexString(valueBytes);
            printLogMessage(getGeneralLogInfo(mDeviceAddress, statusMsg, LogCategory.Warning_Message, null, false));
        } else if (characteristic.equals(ProtocolBase.DEVICEINFO_SERVICE_HARDWARE_REVISION_CHARACTERISTIC_UUID)) {
            deviceInfo.setHardwareVersion(BleByteUtils.bytesToString(valueBytes));
        } else if (characteristic.equals(ProtocolBase.DEVICEINFO_SERVICE_FIRMWARE_REVISION_CHARACTERISTIC_UUID)) {
            deviceInfo.setFirmwareVersion(BleByteUtils.bytesToString(valueBytes));
        } else if (characteristic.equals(ProtocolBase.DEVICEINFO_SERVICE_SOFTWARE_REVISION_CHARACTERISTIC_UUID)) {
            deviceInfo.setSoftwareVersion(BleByteUtils.bytesToString(valueBytes));
        }
    }

    /**
     * Guards a write in three stages (non-empty data, non-null UUIDs, an allowed connection state)
     * and logs with the current step tag on each failure. A rejected packet is dropped and is
     * neither retried nor queued.
     */
    protected synchronized void writeResponsePacket(byte[] writeData, UUID serviceUuid, UUID characteristicUuid, int writeType, int writeCmd, String writeKey) {
        LogCategory logType = LogCategory.Write_Response;
        // The log category follows the write type, so failures are tagged as response or
        // no-response writes.
        if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType) {
            logType = LogCategory.Write_No_Response;
        }

        String serviceCode = SystemInfo.getUuidCode(characteristicUuid);
        if (writeData == null || writeData.length == 0) {
            String statusMsg = "failed to write response packet with null,status >>" + getCurrentStatus();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, statusMsg, logType, serviceCode, false));
            return;
        }

        if (serviceUuid == null || characteristicUuid == null) {
            String statusMsg = "failed to write response packet with error service or characteristic,status >>" + getCurrentStatus();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, statusMsg, logType, serviceCode, false));
            return;
        }

        BTConnectState currentState = getConnectState();
        // Only these three states reach writePacket; Disconnect, ConnectFailure, Unknown and any
        // other state only log.
        if (currentState == BTConnectState.ConnectSuccess
                || currentState == BTConnectState.GattConnected
                || currentState == BTConnectState.Connecting) {
            writePacket(writeData, serviceUuid, characteristicUuid, writeType, writeCmd, writeKey);
        } else {
            String statusMsg = "failed to add response packet,device is not connected..." + currentState
                    + " ,status >>" + getCurrentStatus();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, statusMsg, logType, serviceCode, false));
        }
    }

    /**
     * Example: with queue [ENABLE_CHARACTERISTIC, WAITING_FOR_DISCONNECT] and currentStep
     * ENABLE_CHARACTERISTIC, the remove drops it and peek returns WAITING_FOR_DISCONNECT, which
     * stays at the head. Returns null when the queue is empty or the peeked step has no action.
     */
    public synchronized ProtoAction advanceAction() {
        if (null != actionQueue) {
            actionQueue.remove(currentStep);
            currentStep = actionQueue.peek();
            if (null != currentStep && null != currentStep.getAction()) {
                currentAction = currentStep.getAction();
                DebugLogger.log(this, "next step is :" + currentAction, logLevelInfo);
                return currentAction;
            }
            DebugLogger.log(this, "failed to get next protocol message from queue >> " + currentStep, 1);
        } else {
            // A null queue resets both fields, so getCurrentStatus reports "null" afterwards.
            currentStep = null;
            currentAction = null;
            DebugLogger.log(this, "failed to get next protocol message froma queue,is empty...", 1);
        }
        return null;
    }

    @Override
    protected String getCurrentStatus() {
        try {
            if (null == currentAction) {
                return "null";
            }

            if (TextUtils.isEmpty(currentAction.toString())) {
                return "null";
            }
            return new String(currentAction.toString()).replace('_', '/').replace("XOR", "default").toLowerCase();
        } catch (Exception expt) {
            expt.printStackTrace();
        }
        return "exception";
    }
}
