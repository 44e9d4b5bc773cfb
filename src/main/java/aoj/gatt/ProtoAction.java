/*
 * Lists the steps a device session can be in, from idle and connecting through device-info reads,
 * notification setup, time sync, login and the SN, unit, version, history, temperature and status
 * requests. A ProtoMessage carries one of these values.
 */
package aoj.gatt;

/**
 * 协议动作
 */
public enum ProtoAction {
    // 空闲状态
    FREE,

    // 已连接设备
    CONNECT_DEVICE,

    // 读取设备信息
    READ_DEVICE_INFO,

    // 获取特征信息
    READ_FEATURE_INFO,
    RECEIVE_PASSWORD,
    // 开启通知服务
    SET_NOTIFY_FOR_CHARACTERISTICS,
    // 开始Indicate服务
    SET_INDICATE_FOR_CHARACTERISTICS,
    // 正在开启Notify服务
    OPERATING_SET_NOTIFY_FOR_KITCHEN_SCALE,

    // 写入UTC时间
    WRITE_UTC_TIME,

    // 等待断开连接
    WAITING_FOR_DISCONNECT,

    /**
     * 获取电池信息
     */
    READ_BATTERY_INFO,
    /**
     * 获取时间信息
     */
    READ_CURRENT_TIME,

    /**
     *同步设备时间
     */
    SYNCING_DEVICE_TIME,
    //用户信息更新
    USER_INFO_CONFIRM,
    //重新设置MTU
    RESET_MTU,
    // 登录重置
    RESET_LOGIN,
    // 发送绑定信令
    SEND_BIND_REQUEST,

    // 启用特征
    ENABLE_CHARACTERISTIC,
    // 禁用特征
    DISABLE_CHARACTERISTIC,


    /**
     * Constants that follow carry no comment; reordering any constant changes its ordinal() value,
     * while adding new ones at the end leaves existing ordinals unchanged.
     */
    LOGIN_RESET,
    GET_SN,
    GET_UNIT,
    GET_VERSION,
    GET_HISTORY_DATA,
    LOGIN,
    STATE_RESET,
    SYNC_STATUS,
    SYNC_HISTORY_DATA,

    GET_TEMPERATURE,
    GET_TRANSFER_ABILITY,
    GET_STATUS,

}
