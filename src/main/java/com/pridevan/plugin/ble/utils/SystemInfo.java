package com.pridevan.plugin.ble.utils;

import android.bluetooth.BluetoothGatt;
import android.os.Build;
import android.text.TextUtils;

import com.pridevan.plugin.ble.link.gatt.IBGattUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * Platform version and log text helpers. Every helper accepts null.
 */
public final class SystemInfo {

    private static final String SIG_BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    private SystemInfo() {
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The 16-bit code of a Bluetooth base UUID, e.g. FFE2; any other UUID in full, upper case.
     * Null gives null.
     */
    public static String getUuidCode(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        String text = uuid.toString();
        if (text.startsWith("0000") && text.endsWith(SIG_BASE_UUID_SUFFIX)) {
            return text.substring(4, 8).toUpperCase(Locale.ROOT);
        }
        return text.toUpperCase(Locale.ROOT);
    }

    public static String formatUuid(UUID uuid) {
        if (uuid == null) {
            return "null";
        }
        return uuid.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * A UUID as its code, a gatt as its device address, anything else as its toString.
     */
    public static String describe(Object obj) {
        if (obj == null) {
            return "null";
        }
        if (obj instanceof UUID) {
            return getUuidCode((UUID) obj);
        }
        if (obj instanceof BluetoothGatt) {
            BluetoothGatt gatt = (BluetoothGatt) obj;
            return "BluetoothGatt@" + IBGattUtils.getBluetoothGattObjectId(gatt) + "[" + IBGattUtils.getBluetoothDeviceMac(gatt) + "]";
        }
        return String.valueOf(obj);
    }

    /**
     * Upper-case colon form: "aabbcc112233" and "aa:bb:cc:11:22:33" give "AA:BB:CC:11:22:33".
     */
    public static String formatMacAddress(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return mac;
        }
        String value = mac.trim().toUpperCase(Locale.ROOT);
        if (value.length() == 12 && value.indexOf(':') < 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 12; i += 2) {
                if (i > 0) {
                    builder.append(':');
                }
                builder.append(value, i, i + 2);
            }
            value = builder.toString();
        }
        return value;
    }
}
