/*
 * Categories that label entries in device log files. BleLogManager writes the category name in
 * brackets on each line.
 */
package com.pridevan.plugin.ble.link.log;

/**
 * 日志类别
 */
public enum LogCategory {
    Abnormal_Disconnect,
    App_Message,
    Callback_Msg,
    Close_Bluetooth,
    Close_Character,
    Connect_State_Change,
    Enable_Bluetooth,
    Enable_Character,
    Gatt_Message,
    Gatt_Service,
    Operating_Msg,
    Program_Exception,
    Read_Character,
    Receive_Data,
    Reconnect_Message,
    Warning_Message,
    Write_No_Response,
    Write_Response
}
