/*
 * Collects the UUIDs the BLE plugin works with: standard Device Information characteristics, a
 * custom upload/download pair, the descriptor 2902, DFU UUIDs, heart rate, the custom AOJ service
 * and the standard glucose service. It also holds four static, mutable registries that
 * ProtocolManager.registerProtocol fills together. Two map a service UUID string to its device
 * type and to its protocol type. The other two map a device type code to its service UUID strings
 * and back. Every lookup uses the string form of a UUID, and UUID.toString() always yields
 * lower-case hex, so that exact text decides whether an entry is found.
 */
package aoj.gatt;

import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.BTProtocolType;
import com.pridevan.plugin.ble.link.log.BaseLogPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 协议基本类型
 */
public abstract class ProtocolBase extends BaseLogPlugin {

    /**
     * 标准BLE协议-设备信息通道
     */
    public static final UUID DEVICEINFO_SERVICE_UUID = UUID
            .fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * 标准BLE协议-设备信息通道
     */
    public static final UUID DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID = UUID
            .fromString("00002a29-0000-1000-8000-00805f9b34fb");
    /**
     * 标准BLE协议-设备信息通道
     */
    public static final UUID DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID = UUID
            .fromString("00002a24-0000-1000-8000-00805f9b34fb");
    /**
     * 标准BLE协议-设备信息通道
     */
    public static final UUID DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID = UUID
            .fromString("00002a25-0000-1000-8000-00805f9b34fb");
    /**
     * 标准BLE协议-设备信息通道
     */
    public static final UUID DEVICEINFO_SERVICE_HARDWARE_REVISION_CHARACTERISTIC_UUID = UUID
            .fromString("00002a27-0000-1000-8000-00805f9b34fb");
    /**
     * 标准BLE协议-设备信息通道
     */
    public static final UUID DEVICEINFO_SERVICE_FIRMWARE_REVISION_CHARACTERISTIC_UUID = UUID
            .fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /**
     * 标准BLE协议-设备信息通道
     */
    public static final UUID DEVICEINFO_SERVICE_SOFTWARE_REVISION_CHARACTERISTIC_UUID = UUID
            .fromString("00002a28-0000-1000-8000-00805f9b34fb");
    /**
     * 标准BLE协议-设备信息通道
     */
    public static final UUID DEVICEINFO_SERVICE_SYSTEM_ID_CHARACTERISTIC_UUID = UUID
            .fromString("00002a23-0000-1000-8000-00805f9b34fb");
    /**
     * 标准BLE协议-设备信息通道
     */
    public static final UUID DEVICEINFO_SERVICE_PNP_ID_CHARACTERISTIC_UUID = UUID
            .fromString("00002a50-0000-1000-8000-00805f9b34fb");

    /**
     * 标准BLE协议 -设备信息通道
     */
    public static final UUID DEVICEINFO_SERVICE_UNKNOWN_CHARACTERISTIC_UUID = UUID
            .fromString("00002a2a-0000-1000-8000-00805f9b34fb");

    /**
     * 下载信息通道 (主机->设备)
     */
    public static final UUID DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID = UUID
            .fromString("00008a81-0000-1000-8000-00805f9b34fb");

    /**
     * 上传信息通道 (设备->主机)
     */
    public static final UUID UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID = UUID
            .fromString("00008a82-0000-1000-8000-00805f9b34fb");

    /**
     * 标准蓝牙协议 描述符绑定
     */
    public static final UUID DESCRIPTOR_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * DFU服务
     */
    public static final UUID DEVICE_DFU_SERVICE_UUID = UUID
            .fromString("00001530-1212-EFDE-1523-785FEABCD123");

    /**
     * 设备DFU操作
     */
    public static final UUID DEVICE_DFU_CONTROL_POINT_UUID = UUID
            .fromString("00001531-1212-EFDE-1523-785FEABCD123");

    /**
     * 设备升级数据写入
     */
    public static final UUID DEVICE_DFU_PACKET_UUID = UUID
            .fromString("00001532-1212-EFDE-1523-785FEABCD123");

    /**
     * 设备升级版本检查
     */
    public static final UUID DEVICE_DFU_VERSION_UUID = UUID
            .fromString("00001534-1212-EFDE-1523-785FEABCD123");

    /**
     * Standard heart rate service (180D) and its measurement characteristic (2A37); fromString
     * accepts the upper-case hex written here, and toString() turns it back into lower case.
     */
    public static final UUID STANDARD_HEART_RATE_SERVICE_UUID = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    public static final UUID STANDARD_HEART_RATE_MEASUREMENT_UUID = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");


    /**
     * 自定义服务
     */
    public static final UUID SERVICE_UUID_AOJ = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * Write and notify characteristics of the AOJ service ffe0; note that the write one is ffe2
     * and the notify one is ffe1, the lower number.
     */
    public static final UUID CHARACTERISTIC_UUID_WRITE_AOJ = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_NOTIFY_AOJ = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * 基本服务（标准Gatt）
     */
    public static final UUID SERVICE_UUID_SIG_CGM = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
    /**
     * The 16-bit numbers 1808, 2A52 and 2A18 are the SIG-assigned Glucose service, Record Access
     * Control Point and Glucose Measurement; the upper-case letters are normalised by fromString
     * as above.
     */
    public static final UUID CHARACTERISTIC_UUID_WRITE_SIG_CGM = UUID.fromString("00002A52-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_NOTIFY_SIG_CGM = UUID.fromString("00002A18-0000-1000-8000-00805f9b34fb");

    /**
     * Holds short upper-case 16-bit forms of the Device Information characteristics, not full
     * UUIDs. The PnP ID (2A50) and 2A2A characteristics declared above are not in this list.
     */
    public static final List<String> READ_DEVICE_INFO_CHARACTERISTIC;

    static {
        List<String> temp = new ArrayList<String>();
        temp.add("2A29");// 制造商信息
        temp.add("2A24");// 型号信息
        temp.add("2A25");// 序列号信息
        temp.add("2A27");// 硬件版本
        temp.add("2A26");// 固件版本
        temp.add("2A28");// 软件版本信息
        temp.add("2A23");// 系统ID
        // Wrapped as unmodifiable so no caller can add or remove entries; anyone iterating sees
        // manufacturer first and system ID last.
        READ_DEVICE_INFO_CHARACTERISTIC = Collections.unmodifiableList(temp);
    }

    /**
     * 设备与服务映射
     */
    public static Map<String, BTDeviceType> deviceServiceMap = new HashMap<>(); // Key=ServiceUUID，Value=DeviceType

    /**
     * 设备与服务支持映射（用于快速查找关联服务关系）
     */
    public static Map<String, List<String>> marshalServiceUuid = new HashMap<>(); // Key=DeviceType.TypeCode，ValueList=UuidString

    /**
     * 设备与服务支持映射（用于快速查找关联服务关系）
     */
    public static Map<String, String> unmarshalServiceUuid = new HashMap<>(); // Key=UuidString，Value=DeviceType.TypeCode（归属于SDK的类型代码）

    /**
     * 协议与服务映射
     */
    public static Map<String, BTProtocolType> protocolServiceMap = new HashMap<>();// Key=ServiceUUID，Value=ProtocolType

}
