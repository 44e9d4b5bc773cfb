/*
 * Keeps one GattConnection per device in a map keyed by formatKey, creating it in connect and
 * dropping it on close, on reset or in onConnectionClosed. The manager is itself the
 * GattConnectionListener handed to each connection through scheduleReconnect. It forwards state
 * changes and data to whatever OnSyncingListener BTSyncController holds at that moment.
 * initControler must run before connect, because new connections are built with the stored
 * Context. Check-then-act and clear-all steps on the map run under the instance lock.
 */
package com.pridevan.plugin.ble.device.logic;

import android.content.Context;

import com.pridevan.plugin.ble.OnSyncingListener;
import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.link.gatt.ConnectMode;
import com.pridevan.plugin.ble.link.gatt.ConnectState;
import com.pridevan.plugin.ble.link.gatt.GattConnection;
import com.pridevan.plugin.ble.link.gatt.GattConnectionListener;
import com.pridevan.plugin.ble.link.gatt.GattManager;
import com.pridevan.plugin.ble.link.log.BaseLogPlugin;
import com.pridevan.plugin.ble.link.log.LogCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 设备连接管理: 每台设备一个 GattConnection, 并把连接状态与数据交给同步监听
 */
public final class DeviceConnectionManager extends BaseLogPlugin implements GattConnectionListener {

    public static boolean LOG_ALL_UPGRADE_FILE_DATA_PERMISSION = false;
    public static boolean DISABLE_RECONNECT = false;
    public static int RECONNECT_COUNT = 0;

    private static DeviceConnectionManager instance;

    /**
     * Passed to every new GattConnection; it stays null until initControler runs.
     */
    private Context context;
    /**
     * Keyed by the MAC upper-cased without colons.
     */
    private final Map<String, GattConnection> connections = new ConcurrentSkipListMap<String, GattConnection>();

    private DeviceConnectionManager() {
    }

    public static synchronized DeviceConnectionManager getInstance() {
        if (instance == null) {
            instance = new DeviceConnectionManager();
        }
        return instance;
    }

    static String formatKey(String mac) {
        // For example, aa:bb:cc:11:22:33 becomes AABBCC112233; a null mac throws
        // NullPointerException.
        return mac.replace(":", "").toUpperCase();
    }

    public void initControler(Context context) {
        this.context = context;
    }

    public GattConnection getConnection(String mac) {
        // Null or empty input returns null instead of reaching formatKey.
        if (mac == null || mac.length() == 0) {
            return null;
        }
        return connections.get(formatKey(mac));
    }

    public BTConnectState checkConnectState(String mac) {
        GattConnection connection = getConnection(mac);
        if (connection == null) {
            // A device with no connection is reported as Unknown.
            return BTConnectState.Unknown;
        }
        return BTConnectState.getConnectionStatus(connection.getConnectState().getValue());
    }

    /**
     * A device that already has a connection keeps it; otherwise a new one is queued with
     * GattManager.
     */
    void connect(BTDeviceInfo deviceInfo) {
        String key = formatKey(deviceInfo.getMacAddress());
        GattConnection connection;
        // The check and the insert run under one lock, so two calls for the same device cannot
        // create two connections.
        synchronized (this) {
            if (connections.containsKey(key)) {
                return;
            }
            connection = new GattConnection(context, deviceInfo, ConnectMode.Normal);
            connections.put(key, connection);
        }
        printLogMessage(getGeneralLogInfo(key, "#Connect.Request=" + deviceInfo.getMacAddress()
                + "; protocol=" + deviceInfo.getProtocolType(), LogCategory.Operating_Msg, null, true));
        // Started outside the lock, with this manager as the listener for state, data and close
        // events.
        connection.scheduleReconnect(this);
    }

    void closeConnection(String mac) {
        // Removed first, so a close event that arrives later finds no matching entry and only
        // clears the worker.
        GattConnection connection = connections.remove(formatKey(mac));
        if (connection != null) {
            connection.closeConnection();
        }
    }

    void closeAllConnections() {
        // The map is emptied under the lock before the closes run, so connect can add fresh
        // entries in the meantime.
        for (GattConnection connection : takeAllConnections()) {
            connection.closeConnection();
        }
    }

    /**
     * Bluetooth is off: the links are gone, so every connection is dropped without a disconnect
     * and the pending connect requests are cleared.
     */
    public void reset() {
        List<GattConnection> items = takeAllConnections();
        for (GattConnection connection : items) {
            connection.clearWorker();
        }
        GattManager.getInstance().clearConnectQueue();
        printLogMessage(getGeneralLogInfo(null, "reset connections=" + items.size(), LogCategory.Operating_Msg, null, true));
    }

    /**
     * The copy and the clear share the lock used by connect, so no connection added in between is
     * lost.
     */
    private synchronized List<GattConnection> takeAllConnections() {
        List<GattConnection> items = new ArrayList<GattConnection>(connections.values());
        connections.clear();
        return items;
    }

    @Override
    public void onConnectionState(String deviceAddress, ConnectState state, GattConnection connection) {
        // The listener is read at each event, so one registered later still gets events from
        // connections made earlier.
        OnSyncingListener listener = BTSyncController.getInstance().getDataSyncListener();
        if (listener != null) {
            listener.onStateChanged(deviceAddress, BTConnectState.getConnectionStatus(state.getValue()));
        }
    }

    @Override
    public void onConnectionData(String deviceAddress, GattConnection connection, Object data) {
        OnSyncingListener listener = BTSyncController.getInstance().getDataSyncListener();
        if (listener == null) {
            return;
        }
        // Device info and parsed data go to separate listener methods; any other object is only
        // logged.
        if (data instanceof BTDeviceInfo) {
            listener.onDeviceInfoUpdate(deviceAddress, (BTDeviceInfo) data);
        } else if (data instanceof IDeviceData) {
            listener.onDeviceDataUpdate(deviceAddress, (IDeviceData) data);
        } else {
            printLogMessage(getGeneralLogInfo(deviceAddress, "undefined callback data=" + data, LogCategory.Warning_Message, null, true));
        }
    }

    /**
     * The connection is closed and will not retry: it is dropped.
     */
    @Override
    public void onConnectionClosed(String deviceAddress, GattConnection connection) {
        synchronized (this) {
            String key = formatKey(connection.getDeviceAddress());
            // The identity check keeps a newer connection that connect created for the same MAC
            // after this one was removed.
            if (connections.get(key) == connection) {
                connections.remove(key);
            }
        }
        // The worker is cleared even when the connection was no longer in the map.
        connection.clearWorker();
        printLogMessage(getGeneralLogInfo(deviceAddress, "#OnConnectionClosed=" + deviceAddress, LogCategory.Warning_Message, null, true));
    }
}
