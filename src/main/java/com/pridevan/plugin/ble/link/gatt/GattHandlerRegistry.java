/*
 * Keeps static tables, one for each connect mode, that map a device type and a GATT service UUID
 * to a handler class, and builds a handler for a connection from them. Keys are the type's numeric
 * value and the UUID joined by a hyphen, then upper-cased. registerHandler fills only the
 * connected-mode table and records the UUID in GattServiceInfo; createHandler picks the table by
 * mode, tries the main service's exact key, then scans every discovered service, and creates the
 * class through its String constructor.
 */
package com.pridevan.plugin.ble.link.gatt;

import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.link.log.BaseLogPlugin;
import com.pridevan.plugin.ble.link.log.LogCategory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 类/接口功能摘要：
 *   GattHandlerRegistry
 */
public class GattHandlerRegistry extends BaseLogPlugin {

    /**
     * Sorted concurrent maps; their key order decides which entry the fallback scan in
     * createHandler meets first.
     */
    protected static Map<String, Class<? extends IBGattHandler>> pairHandlers = new ConcurrentSkipListMap<String, Class<? extends IBGattHandler>>();
    protected static Map<String, Class<? extends IBGattHandler>> upgradeHandlers = new ConcurrentSkipListMap<String, Class<? extends IBGattHandler>>();
    protected static Map<String, Class<? extends IBGattHandler>> connectedHandlers = new ConcurrentSkipListMap<String, Class<? extends IBGattHandler>>();


    /**
     * Returns null for a null UUID; deviceType must not be null. Example: type value 3 and UUID u
     * give "3-" followed by u, all upper-cased.
     */
    private static String buildKey(BTDeviceType deviceType, UUID serviceUUID) {
        if (serviceUUID == null) {
            return null;
        }
        return String.format("%d-%s", deviceType.getValue(), serviceUUID.toString()).toUpperCase();  //生成BTDeviceType.getValue()-$服务id
    }

    /**
     * Pair and Upgrade each have their own table; every other mode, null included, uses
     * connectedHandlers.
     */
    private Map<String, Class<? extends IBGattHandler>> selectHandlerMap(ConnectMode connectMode) {
        if (ConnectMode.Pair == connectMode) {
            return pairHandlers;
        } else if (ConnectMode.Upgrade == connectMode) {
            return upgradeHandlers;
        } else {
            return connectedHandlers;
        }
    }

    /**
     * Returns false and registers nothing when the UUID or the class is null. A later registration
     * for the same type and UUID replaces the earlier class.
     */
    public static boolean registerHandler(UUID serviceUUID, BTDeviceType deviceType, Class<? extends IBGattHandler> gattHandler) {
        if (serviceUUID == null || gattHandler == null) {
            return false;
        }

        String key = buildKey(deviceType, serviceUUID);
        if (connectedHandlers.containsKey(key))
            connectedHandlers.remove(key);
        connectedHandlers.put(key, gattHandler);
        GattServiceInfo.addServiceUuid(serviceUUID);
        return true;
    }

    protected IBGattHandler createHandler(ConnectMode connectMode, String deviceMacAddress, GattServiceInfo serviceInfo, BTDeviceType deviceType) {
        IBGattHandler gattHandler = null;
        Class<? extends IBGattHandler> workerClass = null;

        // Without services there is nothing to match, so no table is consulted.
        if (serviceInfo == null || serviceInfo.getServices() == null) {
            String errorLog = "failed to create gatt handler,no services." + deviceMacAddress;
            printLogMessage(getGeneralLogInfo(deviceMacAddress, errorLog,LogCategory.Warning_Message,null,true));
            return null;
        }
        Map<String, Class<? extends IBGattHandler>> handlerMap = null;
        try {
            handlerMap = selectHandlerMap(connectMode);

            if (handlerMap != null && !handlerMap.isEmpty()) {

                // A null main service gives a null key, which goes straight to the scan.
                String key = buildKey(deviceType, serviceInfo.getMainService());  //生成BTDeviceType.getValue()-$服务id

                if (key != null && handlerMap.containsKey(key)) {    //查找连接
                    workerClass = handlerMap.get(key);
                } else {
                    // A key matches when it equals the UUID or ends with it, so the suffix test
                    // also accepts a registration under another device type. The break leaves only
                    // the inner loop, so when several services match, the last matching service in
                    // iteration order decides the class.
                    for (UUID uuid : serviceInfo.getServices()) {

                        printLogMessage(getGeneralLogInfo(deviceMacAddress,"foreach service uuid="+uuid+", type="+connectMode,LogCategory.Warning_Message,null,true));  //输出调试信息

                        for (String handlerKey : handlerMap.keySet()) {
                            if (handlerKey.toString().equalsIgnoreCase(uuid.toString()) || handlerKey.toUpperCase().endsWith(uuid.toString().toUpperCase())) {
                                workerClass = handlerMap.get(handlerKey);
                                if (workerClass != null)
                                    break;
                            }
                        }
                    }
                }

                if (workerClass != null) {
                    // The class needs a public constructor taking the MAC string; a missing
                    // constructor or one that throws ends in the catch below, and null is
                    // returned.
                    gattHandler = workerClass.getConstructor(String.class).newInstance(deviceMacAddress);
                } else {
                    String errorLog = "failed to create gatt handler with service unregistered!";
                    printLogMessage(getGeneralLogInfo(deviceMacAddress, errorLog,LogCategory.Warning_Message,null,true));
                }

            } else {
                String errorLog = "failed to create gatt handler,unregistered! connectMode=" + connectMode + ", map=" + handlerMap;
                printLogMessage(getGeneralLogInfo(deviceMacAddress,errorLog,LogCategory.Warning_Message,null,true));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            gattHandler = null;
            String errorLog = "failed to create gatt handler,connectMode=" + connectMode + ", cls="+workerClass+", exception >>"+ ex.toString();
            printLogMessage(getGeneralLogInfo(deviceMacAddress, errorLog,LogCategory.Warning_Message,null,true));
        }

        return gattHandler;
    }
}
