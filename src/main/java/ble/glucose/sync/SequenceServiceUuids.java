package ble.glucose.sync;

import java.util.UUID;

/**
 * Sequence 蓝牙协议相关常量定义
 */
public final class SequenceServiceUuids {

    /**
     * Its 1-byte notification is the Bluetooth SIG Battery Service 0x180F (Battery Level 0x2A19);
     * GlucoseConnection hands the byte to GLSData with each measurement.
     */
    public static final UUID SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
}
