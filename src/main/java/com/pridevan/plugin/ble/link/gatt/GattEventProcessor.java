package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import aoj.gatt.ProtocolBase;

import com.pridevan.plugin.ble.link.log.DebugLogger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 类/接口功能摘要：
 *   GATT 操作队列：一次只执行一个操作
 * GATT callbacks may arrive synchronously inside the GATT call and re-enter process(), so an event
 * is marked current (and its timeout posted) before its call is made, and nothing is done with it
 * after the call returns true.
 */
public class GattEventProcessor {
    /**
     * Time an operation may wait for its callback.
     */
    private static final long OPERATION_TIMEOUT = 15 * 1000L;

    private final String deviceMac;
    private final Handler workerHandler;
    private final GattEventListener listener;
    private final Queue<GattEvent> queue = new ConcurrentLinkedQueue<GattEvent>();

    private GattEvent current;
    private Runnable currentTimeout;

    public GattEventProcessor(String deviceMac, Handler workerHandler, GattEventListener listener) {
        this.deviceMac = deviceMac;
        this.workerHandler = workerHandler;
        this.listener = listener;
    }

    public void enqueue(GattEvent event) {
        if (event != null) {
            this.queue.add(event);
        }
    }

    /**
     * Starts queued events until one is in flight or the queue is empty. Done markers are handed to
     * the listener; an event whose call cannot be made is reported as skipped.
     */
    public synchronized void process() {
        while (this.current == null) {
            GattEvent event = this.queue.poll();
            if (event == null) {
                return;
            }
            this.current = event;
            CharacteristicStatus status = event.getStatus();
            if (CharacteristicStatus.ReadDone == status
                    || CharacteristicStatus.EnableDone == status
                    || CharacteristicStatus.DisableDone == status) {
                this.listener.onCharacteristicEvent(event, true);
                continue;
            }

            this.scheduleTimeout(event);
            if (!this.execute(event) && this.current == event) {
                DebugLogger.log(this, "skip gatt event:" + event.getDescription() + " {" + this.deviceMac + "}", 2);
                this.listener.onCharacteristicEvent(event, false);
            }
        }
    }

    /**
     * Makes the GATT call of the event; false when there is nothing to call or the call failed.
     */
    private boolean execute(GattEvent event) {
        BluetoothGatt gatt = event.getGatt();
        if (gatt == null) {
            return false;
        }
        try {
            switch (event.getStatus()) {
                case ReadCharacteristic:
                    return event.getCharacteristic() != null && gatt.readCharacteristic(event.getCharacteristic());
                case WriteCharacteristic:
                    return this.writeCharacteristic(gatt, event);
                case EnableCharacteristic:
                    return this.setNotification(gatt, event.getCharacteristic(), true);
                case DisableCharacteristic:
                    return this.setNotification(gatt, event.getCharacteristic(), false);
                case RequestMtu:
                    return gatt.requestMtu(event.getMtu());
                default:
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLogger.log(this, "failed to run gatt event:" + event.getDescription() + ", exception >> " + e, 1);
            return false;
        }
    }

    /**
     * A write type above 0 in the callback data is set on the characteristic; 0 keeps its own.
     */
    private boolean writeCharacteristic(BluetoothGatt gatt, GattEvent event) {
        WriteCallbackData data = event.getWriteCallbackData();
        if (data == null || data.getData() == null) {
            return false;
        }
        BluetoothGattService service = gatt.getService(data.getServiceUuid());
        BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(data.getCharacteristicUuid()) : null;
        if (characteristic == null) {
            return false;
        }
        event.setCharacteristic(characteristic);
        if (data.getWriteType() > 0) {
            characteristic.setWriteType(data.getWriteType());
        }
        characteristic.setValue(data.getData());
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Only a characteristic that can notify or indicate and has a CCCD (0x2902) is enabled:
     * 02 00 for indicate, 01 00 for notify, 00 00 to disable.
     */
    private boolean setNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        if (characteristic == null) {
            return false;
        }
        int properties = characteristic.getProperties();
        boolean indicate = (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        boolean notify = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
        if (!indicate && !notify) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ProtocolBase.DESCRIPTOR_UUID);
        if (descriptor == null) {
            return false;
        }
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        if (!enable) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        } else if (indicate) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        return gatt.writeDescriptor(descriptor);
    }

    private void scheduleTimeout(final GattEvent event) {
        if (this.workerHandler == null) {
            return;
        }
        this.currentTimeout = new Runnable() {
            @Override
            public void run() {
                onTimeout(event);
            }
        };
        this.workerHandler.postDelayed(this.currentTimeout, OPERATION_TIMEOUT);
    }

    private void cancelTimeout() {
        if (this.workerHandler != null && this.currentTimeout != null) {
            this.workerHandler.removeCallbacks(this.currentTimeout);
        }
        this.currentTimeout = null;
    }

    /**
     * The event got no callback in time: the listener hears it, then the queue goes on.
     */
    private synchronized void onTimeout(GattEvent event) {
        if (this.current != event) {
            return;
        }
        DebugLogger.log(this, "gatt event timeout:" + event.getDescription() + " {" + this.deviceMac + "}", 1);
        this.listener.onGattEventTimeout(event);
        this.process();
    }

    /**
     * Clears the event if it is in flight (and cancels its timeout), else drops it from the queue.
     */
    public synchronized void removeEvent(GattEvent event) {
        if (event == null) {
            return;
        }
        if (event == this.current) {
            this.current = null;
            this.cancelTimeout();
        } else {
            this.queue.remove(event);
        }
    }

    public synchronized GattEvent getCurrent() {
        return this.current;
    }

    /**
     * The head of the queue, taken off it when remove is true.
     */
    public GattEvent next(boolean remove) {
        return remove ? this.queue.poll() : this.queue.peek();
    }

    public synchronized void clear() {
        this.queue.clear();
        this.current = null;
        this.cancelTimeout();
    }

    public Queue<GattEvent> getQueue() {
        return this.queue;
    }
}
