package com.pridevan.plugin.ble.link.gatt;

/**
 * 类/接口功能摘要：
 *   GattEventProcessor 的回调
 */
public interface GattEventListener {
    /**
     * The event got no callback within its timeout.
     */
    void onGattEventTimeout(GattEvent event);

    /**
     * delayTrigger false: the event was skipped or its call failed, go on with the next one.
     * delayTrigger true: a ReadDone/EnableDone/DisableDone marker reached the head of the queue.
     */
    void onCharacteristicEvent(GattEvent event, boolean delayTrigger);
}
