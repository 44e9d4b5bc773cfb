/*
 * Static helpers for BluetoothGatt objects: they read a device address, find a characteristic in a
 * queue by a short or full UUID string, and build one-line strings for logs. Most helpers return
 * null or the text "null" for a null argument instead of throwing. None of them keeps any state.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;

import com.pridevan.plugin.ble.utils.SystemInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * 类/接口功能摘要：
 *   Gatt 工具（全部为空安全的静态方法）
 */
public final class IBGattUtils {

    /**
     * No instances; every member is static.
     */
    private IBGattUtils() {
    }

    /**
     * The gatt's device address, or null.
     */
    public static String getBluetoothDeviceMac(BluetoothGatt gatt) {
        // The device is checked before getAddress is called, so a gatt without a device gives
        // null.
        if (gatt == null || gatt.getDevice() == null) {
            return null;
        }
        return gatt.getDevice().getAddress();
    }

    /**
     * Upper case with colons: "aabbccddeeff" and "aa:bb:cc:dd:ee:ff" give "AA:BB:CC:DD:EE:FF".
     */
    public static String formatMapKey(String mac) {
        return SystemInfo.formatMacAddress(mac);
    }

    /**
     * A short id such as "2A23" matches hex digits 5 to 8 of the UUID; a full UUID string matches
     * the whole UUID. Case is ignored.
     */
    public static BluetoothGattCharacteristic getCharacteristic(String uuid, Queue<BluetoothGattCharacteristic> characteristics) {
        if (TextUtils.isEmpty(uuid) || characteristics == null) {
            return null;
        }
        for (BluetoothGattCharacteristic item : characteristics) {
            if (item == null || item.getUuid() == null) {
                continue;
            }
            String value = item.getUuid().toString();
            // UUID.toString is lower case, 8-4-4-4-12. For "00002a23-0000-1000-8000-00805f9b34fb",
            // substring(4, 8) is "2a23", which matches "2A23". The for-each loop does not consume
            // the queue, and the first match in queue order is returned.
            if (value.equalsIgnoreCase(uuid) || (uuid.length() == 4 && value.substring(4, 8).equalsIgnoreCase(uuid))) {
                return item;
            }
        }
        return null;
    }

    public static String getBluetoothGattObjectId(BluetoothGatt gatt) {
        if (gatt == null) {
            return "null";
        }
        // The identity hash in hex, which lets log lines tell apart separate gatt objects for the
        // same device.
        return Integer.toHexString(System.identityHashCode(gatt));
    }

    public static String formatBluetoothGattCharacteristic(BluetoothGattCharacteristic characteristic, String label) {
        if (characteristic == null) {
            return label + "{null}";
        }
        // A characteristic with no service prints service=null.
        UUID service = characteristic.getService() != null ? characteristic.getService().getUuid() : null;
        return label + "{service=" + service + "; characteristic=" + characteristic.getUuid()
                + "; properties=0x" + Integer.toHexString(characteristic.getProperties()) + "}";
    }

    /**
     * The mac is taken from the caller, not read from the gatt.
     */
    public static String formatConnectStateMsg(BluetoothGatt gatt, int status, int newState, String mac) {
        return "#onConnectionStateChange=" + mac + "; status=" + status + "; newState=" + newState
                + "; obj=" + getBluetoothGattObjectId(gatt);
    }

    public static String formatServices(List<BluetoothGattService> services) {
        if (services == null) {
            return "null";
        }
        List<UUID> uuids = new ArrayList<UUID>();
        for (BluetoothGattService service : services) {
            uuids.add(service.getUuid());
        }
        return formatServiceValue(uuids);
    }

    public static String formatServiceValue(List<UUID> services) {
        // Comma-joined UUID strings with no spaces; an empty list gives "".
        return services == null ? "null" : TextUtils.join(",", services);
    }

    public static String getConnectionQueueValue(Queue<GattConnection> connections) {
        if (connections == null) {
            return "null";
        }
        List<String> macs = new ArrayList<String>();
        for (GattConnection connection : connections) {
            // One address per connection, in the queue's iteration order.
            macs.add(connection.getDeviceAddress());
        }
        return TextUtils.join(",", macs);
    }
}
