package com.pridevan.plugin.ble.utils;

import android.bluetooth.BluetoothGatt;
import android.os.Build;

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
            String address = gatt.getDevice() == null ? null : gatt.getDevice().getAddress();
            return "BluetoothGatt@" + Integer.toHexString(System.identityHashCode(gatt)) + "[" + address + "]";
        }
        return String.valueOf(obj);
    }

    /**
     * Upper-case colon form, e.g. aabbcc112233 or aa:bb:cc:11:22:33 give AA:BB:CC:11:22:33. A
     * value that is not 12 hex digits is only upper-cased. Null gives null.
     */
    public static String formatMacAddress(String mac) {
        if (mac == null) {
            return null;
        }
        String digits = mac.replace(":", "").replace("-", "").toUpperCase(Locale.ROOT);
        if (digits.length() != 12 || !digits.matches("[0-9A-F]{12}")) {
            return mac.toUpperCase(Locale.ROOT);
        }
        StringBuilder builder = new StringBuilder(17);
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                builder.append(':');
            }
            builder.append(digits, i, i + 2);
        }
        return builder.toString();
    }
}
