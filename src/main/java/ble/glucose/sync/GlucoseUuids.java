package ble.glucose.sync;

import java.util.UUID;

/**
 * Glucose 蓝牙协议相关常量定义
 */
public final class GlucoseUuids {

    /**
     * These are Bluetooth SIG 16-bit UUIDs on the base UUID: Glucose service 0x1808, Glucose
     * Measurement 0x2A18 and Record Access Control Point 0x2A52.
     */
    public static final UUID SERVICE = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");

    public static final UUID MEASUREMENT = UUID.fromString("00002A18-0000-1000-8000-00805f9b34fb");

    public static final UUID CONTROL_POINT = UUID.fromString("00002A52-0000-1000-8000-00805f9b34fb");
}
