/*
 * Opcodes for the continuous glucose monitor protocol. Requests use 0xD1 to 0xDB, and each
 * response uses the same low nibble with 0xC in the high nibble.
 */
package com.pridevan.plugin.ble.data.cgm;

public enum AHCGMCmd {
    Unknown(0x00),
    // 同步设备最新数据
    SyncLatestData(0xD1),
    // 同步设备时间
    SyncTime(0xD2),
    // 同步数据
    SyncData(0xD3),
    // 清除设备端缓存历史数据
    ClearData(0xD4),
    // 获取设备状态
    QueryStatus(0xD5),
    // 配置模式
    ConfigMode(0xD6),
    // 断开蓝牙连接
    Disconnect(0xD7),
    // 查询历史记录
    QueryHistory(0xDB),

    LatestDataResp(0xC1),
    SyncTimeResp(0xC2),
    SyncDataResp(0xC3),
    ClearDataResp(0xC4),
    QueryStatusResp(0xC5),
    ConfigModeResp(0xC6),
    DisconnectResp(0xC7),
    QueryHistoryResp(0xCB);

    private int value;

    AHCGMCmd(int value) {
        this.value = value;
    }

    /**
     * Linear search by value; any unmatched code maps to Unknown.
     */
    public static AHCGMCmd getCmd(int cmd){
        for (AHCGMCmd value : AHCGMCmd.values()) {
            if(value.getValue() == cmd){
                return value;
            }
        }
        return Unknown;
    }

    public static AHCGMCmd getRequestCmd(AHCGMCmd cmd){
        if(cmd == null){
            return Unknown;
        }
        // Swaps the high nibble for 0xD, so SyncDataResp 0xC3 becomes 0xD3 SyncData; Unknown gives
        // 0xD0, which matches nothing and returns Unknown.
        return getCmd((cmd.getValue() & 0x0F) | 0xD0);
    }

    public int getValue() {
        return value;
    }
}
