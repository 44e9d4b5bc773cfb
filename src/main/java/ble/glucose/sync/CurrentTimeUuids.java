/*
 * Holds the GATT UUIDs of the Bluetooth SIG Current Time service and its characteristics, each a
 * 16-bit assigned number placed on the standard base UUID.
 */
package ble.glucose.sync;

import java.util.UUID;

/**
 * Current Time 蓝牙协议相关常量定义
 */
public final class CurrentTimeUuids {

    public static final UUID SERVICE = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");

    public static final UUID CURRENT_TIME = UUID.fromString("00002A2B-0000-1000-8000-00805f9b34fb");

    public static final UUID LOCAL_TIME = UUID.fromString("00002A0F-0000-1000-8000-00805f9b34fb");

    public static final UUID REFERENCE_TIME = UUID.fromString("00002A14-0000-1000-8000-00805f9b34fb");
}
