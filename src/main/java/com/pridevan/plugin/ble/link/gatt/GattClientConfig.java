package com.pridevan.plugin.ble.link.gatt;

/**
 * 类/接口功能摘要：
 *   Gatt客户端配置
 */
public class GattClientConfig {

    /**
     * 服务发现延迟时间
     */
    public final static int SERVICE_DISCOVERY_DELAY_TIME = 1000;

    /**
     * 服务检索超时时间2分钟
     */
    public final static int SERVICE_DISCOVERY_TIME_OUT = 120000;

    /**
     * 连接超时时间1分钟
     */
    public final static int CONNECTION_TIME_OUT = 60000;

    /**
     * 重连延迟时间5秒
     */
    public final static int RECONNECT_TIME = 5000;

    /**
     * 服务发现延迟时间
     * 毫秒
     */
    private int serviceDiscoveryDelayTime;

    /**
     * 服务发现超时
     * 毫秒
     */
    private int serviceDiscoveryTimeout;

    /**
     * 连接超时时间
     * 毫秒
     */
    private int connectionTimeout;

    /**
     * 重连延迟时间
     * 毫秒
     */
    private int reconnectTime;

    /**
     * 是否刷新Gatt
     */
    private boolean isRefreshGatt;

    /**
     * With no setters, an instance keeps these defaults: 1000 ms discovery delay, 120000 ms (2
     * min) discovery timeout, 60000 ms (1 min) connect timeout, 5000 ms reconnect delay, and gatt
     * refresh on.
     */
    public GattClientConfig() {
        this.serviceDiscoveryDelayTime = SERVICE_DISCOVERY_DELAY_TIME;
        this.serviceDiscoveryTimeout = SERVICE_DISCOVERY_TIME_OUT;
        this.connectionTimeout = CONNECTION_TIME_OUT;
        this.reconnectTime = RECONNECT_TIME;
        this.isRefreshGatt = true;
    }

    /**
     * Getter method for property <tt>connectionTimeout</tt>.
     *
     * @return property value of connectionTimeout
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Getter method for property <tt>reconnectTime</tt>.
     *
     * @return property value of reconnectTime
     */
    public int getReconnectTime() {
        // Used by GattConnection.scheduleReconnect as the delay before each retry after the first.
        return reconnectTime;
    }

    /**
     * Getter method for property <tt>serviceDiscoveryDelayTime</tt>.
     *
     * @return property value of serviceDiscoveryDelayTime
     */
    public int getServiceDiscoveryDelayTime() {
        return serviceDiscoveryDelayTime;
    }

    /**
     * Getter method for property <tt>serviceDiscoveryTimeout</tt>.
     *
     * @return property value of serviceDiscoveryTimeout
     */
    public int getServiceDiscoveryTimeout() {
        return serviceDiscoveryTimeout;
    }

    /**
     * Getter method for property <tt>isRefreshGatt</tt>.
     *
     * @return property value of isRefreshGatt
     */
    public boolean isRefreshGatt() {
        // Defaults to true. GattConnection.isConfigRefreshing reads it and gives false when there
        // is no config.
        return isRefreshGatt;
    }

    @Override
    public String toString() {
        return "IBGattClientConfig{" +
                "serviceDiscoveryDelayTime=" + serviceDiscoveryDelayTime +
                ", serviceDiscoveryTimeout=" + serviceDiscoveryTimeout +
                ", connectionTimeout=" + connectionTimeout +
                ", reconnectTime=" + reconnectTime +
                ", isRefreshGatt=" + isRefreshGatt +
                '}';
    }
}
