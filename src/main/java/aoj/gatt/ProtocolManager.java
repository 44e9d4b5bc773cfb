/*
 * Lazily created singleton that fills and queries the static registries inherited from
 * ProtocolBase. registerDefaultProtocols registers the built-in device types through
 * registerProtocol, which writes all four maps. It then binds each service UUID and device type to
 * a session class in GattHandlerRegistry. Lookups by service or type code find nothing until such
 * registration has run. Two further methods filter caller-supplied device lists: one against the
 * system's connected or bonded devices, one against the registered protocol types.
 */
package aoj.gatt;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import aoj.session.AojDeviceSession;
import aoj.session.BpmDeviceManager;
import aoj.session.CgmDeviceManager;
import aoj.session.TempGattLink;

import ble.glucose.sync.GlucoseConnection;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.BTProtocolType;
import com.pridevan.plugin.ble.data.IDeviceProtocol;
import com.pridevan.plugin.ble.link.gatt.GattHandlerRegistry;
import com.pridevan.plugin.ble.link.log.LogCategory;

import bluetooth.BluetoothAdapterHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 协议管理
 */
public final class ProtocolManager extends ProtocolBase {

    private static ProtocolManager protocolManager;

    /**
     * 文件名后缀
     */
    private static final String[] fileSuffixes = new String[]{".HEX", ".LSF",
            ".BIN"};

    /**
     * 请注意，不允许其他类去新建IProtocol对象
     */
    private ProtocolManager() {

    }

    /**
     * Returns the one shared instance and creates it on the first call; creating it registers
     * nothing, so the maps stay empty until registerProtocol or registerDefaultProtocols runs.
     */
    public static ProtocolManager getInstance() {
        if (protocolManager == null) {
            protocolManager = new ProtocolManager();
        }
        return protocolManager;
    }

    /**
     * 查看设备SDK内部的类型代码
     *
     * @param serviceUuid 服务UUID
     * @return 类型代码，未注册时为"00"
     */
    public String getTypeCode(String serviceUuid) {
        // Exact, case-sensitive key match; keys come from UUID.toString(), so
        // "0000FFE0-0000-1000-8000-00805F9B34FB" falls through to "00" while its lower-case form
        // is found.
        if (serviceUuid != null
                && unmarshalServiceUuid.containsKey(serviceUuid)) {
            return unmarshalServiceUuid.get(serviceUuid);
        }
        return "00";
    }

    /**
     * 获得指定设备集合当中已完成连接的设备
     *
     * @param devices 目标设备集合
     * @return 目前已经连接上的设备列表
     */
    public List<BTDeviceInfo> getConnectedDevices(List<BTDeviceInfo> devices) {
        List<BTDeviceInfo> resolvedDevices;
        List<BluetoothDevice> systemDevices;
        Set<BluetoothDevice> bondedDevices;
        String syncInfo;
        // A null or empty request returns null rather than an empty list; null is also returned
        // when the system has no devices, whereas no matches gives an empty list.
        if (devices == null || devices.size() == 0) {
            // 必须指定设备列表
            printLogMessage(getGeneralLogInfo(null,
                    "failed to check connected devices,no devices",
                    LogCategory.Warning_Message, null, true));
            return null;
        }
        // Prefers devices the adapter reports as connected; only when there are none does it fall
        // back to bonded devices, and syncInfo records which source the log lines below came from.
        systemDevices = BluetoothAdapterHelper.getInstance().getConnectedDevices();
        if (systemDevices != null && systemDevices.size() != 0) {
            syncInfo = "#onDeviceConnected.Sync = ";
        } else {
            printLogMessage(getGeneralLogInfo(null, "#onDeviceConnected.Sync = NULL",
                    LogCategory.Warning_Message, null, true));
            // 没有已连接的设备时改用已配对的设备
            bondedDevices = BluetoothAdapterHelper.getInstance().getBondedDevices();
            if (bondedDevices != null && bondedDevices.size() > 0) {
                systemDevices = new ArrayList<>(bondedDevices);
                syncInfo = "#onDeviceBond.Sync = ";
            } else {
                syncInfo = "#onDeviceConnected.Sync = NULL";
            }
        }
        // Reached with an empty list only when both the connected and the bonded sources were
        // empty.
        if (systemDevices == null || systemDevices.size() == 0) {
            printLogMessage(getGeneralLogInfo(null, "#onDeviceBond.Sync = NULL",
                    LogCategory.Warning_Message, null, true));
            return null;
        }
        resolvedDevices = new ArrayList<>();
        // Outer loop over system devices, inner loop over requested devices, comparing MAC
        // addresses ignoring case. A requested device is added once per matching system device, so
        // requested entries with the same address each get added.
        for (BluetoothDevice systemDevice : systemDevices) {
            if (systemDevice != null
                    && !TextUtils.isEmpty(systemDevice.getAddress())) {
                printLogMessage(getGeneralLogInfo(null, syncInfo + systemDevice.getName() + "[" + systemDevice.getAddress() + "]",
                        LogCategory.Warning_Message, null, true));

                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getMacAddress() != null && systemDevice.getAddress().equalsIgnoreCase(devices.get(i).getMacAddress())) {
                        resolvedDevices.add(devices.get(i));
                    }
                }
            }
        }

        return resolvedDevices;
    }

    /**
     * 获得指定设备集合，并按照存在协议的设备集合方式，返回设备信息
     *
     * @param devices 系统设备
     * @return 已识别协议的设备信息
     */
    public List<BTDeviceInfo> getDevicesWithKnownProtocol(Map<String, BTDeviceInfo> devices) {
        List<BTDeviceInfo> resolvedDevices = null;
        List<BTProtocolType> supportProtocolList = null;
        BTDeviceInfo itemDevice;
        Map.Entry<String, BTDeviceInfo> next;
        Iterator<Map.Entry<String, BTDeviceInfo>> iterator;
        if (devices == null || devices.size() == 0) {
            return null;
        }

        // 仅获取支持的协议类型
        if (protocolServiceMap == null || protocolServiceMap.values() == null) {
            return null;
        }
        // Copies the registered protocol types, repeats included; with only the default
        // registrations there are two values, AOJ under ffe0 and Standard under 1808.
        supportProtocolList = new ArrayList<>(protocolServiceMap.values());

        // 获取具备该协议的设备列表
        resolvedDevices = new ArrayList<>();
        iterator = devices.entrySet().iterator();
        while (iterator.hasNext()) {
            next = iterator.next();
            itemDevice = next.getValue();
            // 查看支持的协议
            for (BTProtocolType protocolType : supportProtocolList) {
                if (itemDevice == null || TextUtils.isEmpty(itemDevice.getProtocolType())) {
                    continue;
                }
                // A device is added once for every registered value equal to its protocol type,
                // ignoring case. So if two services were registered with the same protocol type, a
                // matching device would appear twice.
                if (protocolType.toString().equalsIgnoreCase(itemDevice.getProtocolType())) {
                    resolvedDevices.add(itemDevice);
                }
            }
        }

        return resolvedDevices;
    }

    /**
     * 判断设备是否采用标准协议
     *
     * @param protocolDevice 协议设备对象
     * @return 是否为标准协议
     */
    public boolean isStandardProtocol(BTDeviceInfo protocolDevice) {
        // True only when the device is non-null, its protocol type string is non-empty and it
        // equals BTProtocolType.Standard's toString() ignoring case.
        return protocolDevice != null
                && !TextUtils.isEmpty(protocolDevice.getProtocolType())
                && BTProtocolType.Standard.toString().equalsIgnoreCase(
                protocolDevice.getProtocolType());
    }

    /**
     * 注册协议
     *
     * @param protocol 设备与协议对象
     */
    public boolean registerProtocol(IDeviceProtocol protocol) {
        List<String> uuidList;
        // Rejects a missing service, a missing or Unknown protocol, or a missing or Unknown device
        // type, and returns false without touching any map. Otherwise it writes all four
        // registries and returns true.
        if (protocol != null) {
            // 检查参数合法性
            if (protocol.getService() == null
                    || protocol.getService().toString() == null
                    || protocol.getProtocol() == null
                    || protocol.getProtocol() == BTProtocolType.Unknown
                    || protocol.getDeviceType() == null
                    || protocol.getDeviceType() == BTDeviceType.Unknown) {
                return false;
            }

            // A later registration with the same service string replaces the device type and
            // protocol kept for it.
            deviceServiceMap.put(protocol.getService().toString(),
                    protocol.getDeviceType());
            protocolServiceMap.put(protocol.getService().toString(),
                    protocol.getProtocol());

            // 加入可用服务UUID列表
            String typeCode = String.format("%d", protocol.getDeviceType().getValue());
            String uuidStringValue = protocol.getService().toString();
            // The type code is the device type's value in decimal with no zero padding, so a value
            // of 3 gives "3". An existing list for that code is extended, so registering the same
            // service twice appends it twice.
            uuidList = marshalServiceUuid.get(typeCode);
            if (uuidList == null) {
                uuidList = new ArrayList<>();
            }
            uuidList.add(uuidStringValue);

            // 建立映射关系
            unmarshalServiceUuid.put(uuidStringValue, typeCode);
            // Put back even when the list already existed; in that case it is the same object
            // already held under this key.
            marshalServiceUuid.put(typeCode, uuidList);

            return true;
        }
        return false;
    }

    /**
     * 判断uuid是否在已支持注册范围当中
     *
     * @param uuid 目标UUID
     * @return 是否支持查找协议
     */
    public boolean isSupportedService(UUID uuid) {
        // Delegates to hasDeviceService on the singleton; UUID.toString() is lower case, the same
        // form registerProtocol stored as keys.
        if (uuid != null) {
            return getInstance().hasDeviceService(uuid.toString());
        }
        return false;
    }

    /**
     * 获得指定服务对应的通信协议类型（如果存在匹配）
     *
     * @param uuids 支持的服务集合
     * @return 协议类型
     */
    public BTProtocolType getProtocolTypeFor(List<UUID> uuids) {
        // Null or empty input yields Unknown without consulting the map.
        if (uuids == null || uuids.size() == 0) {
            return BTProtocolType.Unknown;
        }

        // Checks UUIDs in the caller's order and scans every key for each one ignoring case, so
        // the first UUID with any registered match decides. Example: [1808, ffe0] returns
        // Standard, [ffe0, 1808] returns AOJ.
        Set<String> tempKeys = protocolServiceMap.keySet();
        for (UUID uuid : uuids) {
            for (String key : tempKeys) {
                if (key.equalsIgnoreCase(uuid.toString())) {
                    return protocolServiceMap.get(key);
                }
            }
        }

        // 未找到指定设备
        return BTProtocolType.Unknown;
    }

    /**
     * 获取支持的服务编码集合
     *
     * @param typeCode 类型代码
     * @return 服务UUID列表，未注册时为null
     */
    public List<String> getServiceUuids(String typeCode) {
        // Returns the list object stored in the map itself, so a caller that changes it changes
        // the registry.
        if (typeCode != null && marshalServiceUuid.containsKey(typeCode)) {
            return marshalServiceUuid.get(typeCode);
        }
        return null;
    }

    /**
     * 注册默认协议支持
     */
    public void registerDefaultProtocols() {
        // Five entries share SERVICE_UUID_AOJ, so each registerProtocol call replaces the device
        // type held under ffe0 in deviceServiceMap and unmarshalServiceUuid. BloodGlucoseMeter is
        // left as that entry, while marshalServiceUuid gains a separate list for each type code.
        IDeviceProtocol proto = null;

        // 血氧仪
        proto = new IDeviceProtocol();
        proto.setDeviceType(BTDeviceType.Oximeter);
        proto.setProtocol(BTProtocolType.AOJ);
        proto.setService(ProtocolBase.SERVICE_UUID_AOJ);
        registerProtocol(proto);
        // The handler is registered with both the service UUID and the device type, so the five
        // ffe0 entries pass five different pairs to GattHandlerRegistry.
        GattHandlerRegistry.registerHandler(proto.getService(), proto.getDeviceType(), AojDeviceSession.class);

        // 体温仪
        proto = new IDeviceProtocol();
        proto.setDeviceType(BTDeviceType.Thermometer);
        proto.setProtocol(BTProtocolType.AOJ);
        proto.setService(ProtocolBase.SERVICE_UUID_AOJ);
        registerProtocol(proto);
        GattHandlerRegistry.registerHandler(proto.getService(), proto.getDeviceType(), TempGattLink.class);

        // 温度计
        proto = new IDeviceProtocol();
        proto.setDeviceType(BTDeviceType.DigitalThermometer);
        proto.setProtocol(BTProtocolType.AOJ);
        proto.setService(ProtocolBase.SERVICE_UUID_AOJ);
        registerProtocol(proto);
        GattHandlerRegistry.registerHandler(proto.getService(), proto.getDeviceType(), TempGattLink.class);

        // 血压仪
        proto = new IDeviceProtocol();
        proto.setDeviceType(BTDeviceType.BloodPressureMeter);
        proto.setProtocol(BTProtocolType.AOJ);
        proto.setService(ProtocolBase.SERVICE_UUID_AOJ);
        registerProtocol(proto);
        GattHandlerRegistry.registerHandler(proto.getService(), proto.getDeviceType(), BpmDeviceManager.class);

        // 血糖仪
        proto = new IDeviceProtocol();
        proto.setDeviceType(BTDeviceType.BloodGlucoseMeter);
        proto.setProtocol(BTProtocolType.AOJ);
        proto.setService(ProtocolBase.SERVICE_UUID_AOJ);
        registerProtocol(proto);

        GattHandlerRegistry.registerHandler(proto.getService(), proto.getDeviceType(), CgmDeviceManager.class);


        // 标准CGM服务
        proto = new IDeviceProtocol();
        // Second glucose registration, under the standard 1808 service. marshalServiceUuid then
        // lists both ffe0 and 1808 under the glucose type code, and getTypeCode maps 1808 to that
        // same code.
        proto.setDeviceType(BTDeviceType.BloodGlucoseMeter);
        proto.setProtocol(BTProtocolType.Standard);
        proto.setService(ProtocolBase.SERVICE_UUID_SIG_CGM);
        registerProtocol(proto);
        GattHandlerRegistry.registerHandler(proto.getService(), proto.getDeviceType(), GlucoseConnection.class);

    }

    /**
     * 判断已注册的设备服务当中，是否存在目标UUID服务
     *
     * @param uuid 服务UUID字符串
     * @return 是否已注册
     */
    public boolean hasDeviceService(String uuid) {
        // Null or empty input returns false; otherwise it is an exact, case-sensitive key lookup,
        // so only lower-case strings as produced by UUID.toString() match registered services.
        if (uuid == null || uuid.length() <= 0) {
            return false;
        }

        return deviceServiceMap.containsKey(uuid);
    }

}
