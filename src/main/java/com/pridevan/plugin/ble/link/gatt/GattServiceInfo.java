/*
 * Holds the result of one service discovery. The constructor copies each service UUID, and every
 * characteristic from all services, into two flat lists in discovery order. The getters work only
 * on those lists: each filter builds a new LinkedList, so callers can poll it without touching the
 * stored list. The static set of main service UUIDs is shared by all instances and filled through
 * addServiceUuid, and getMainService checks the discovered services against it.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import aoj.gatt.ProtocolBase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 类/接口功能摘要：
 *   服务发现结果：所有服务及其特征
 * Every characteristic list spans all discovered services.
 */
public class GattServiceInfo {
    /**
     * Services that have a registered handler (GattHandlerRegistry.registerHandler).
     */
    private static final Set<UUID> mainServiceUuids = new CopyOnWriteArraySet<UUID>();

    /**
     * True only when the discovery status equals GATT_SUCCESS; the lists are still filled from the
     * gatt whatever the status is.
     */
    private final boolean success;
    private final List<UUID> services = new ArrayList<UUID>();
    private final List<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();

    /**
     * A null gatt gives empty lists; null services and null characteristic lists are skipped, not
     * stored.
     */
    public GattServiceInfo(BluetoothGatt gatt, int status) {
        this.success = status == BluetoothGatt.GATT_SUCCESS;
        List<BluetoothGattService> gattServices = gatt != null ? gatt.getServices() : null;
        if (gattServices != null) {
            for (BluetoothGattService service : gattServices) {
                if (service == null) {
                    continue;
                }
                this.services.add(service.getUuid());
                if (service.getCharacteristics() != null) {
                    this.characteristics.addAll(service.getCharacteristics());
                }
            }
        }
    }

    /**
     * Null is ignored and duplicates are stored once. The copy-on-write set lets getMainService
     * iterate while another thread adds.
     */
    public static void addServiceUuid(UUID serviceUuid) {
        if (serviceUuid != null) {
            mainServiceUuids.add(serviceUuid);
        }
    }

    public boolean isSuccess() {
        return this.success;
    }

    public List<UUID> getServices() {
        return this.services;
    }

    /**
     * The first discovered service with a registered handler, or null.
     */
    public UUID getMainService() {
        // The first match in discovery order wins: with services [A, B] both registered, A is
        // returned.
        for (UUID uuid : this.services) {
            if (mainServiceUuids.contains(uuid)) {
                return uuid;
            }
        }
        return null;
    }

    public Queue<BluetoothGattCharacteristic> getCharacteristics() {
        // A copy, so polling the returned queue leaves this object unchanged.
        return new LinkedList<BluetoothGattCharacteristic>(this.characteristics);
    }

    private Queue<BluetoothGattCharacteristic> withProperties(int properties) {
        Queue<BluetoothGattCharacteristic> result = new LinkedList<BluetoothGattCharacteristic>();
        for (BluetoothGattCharacteristic item : this.characteristics) {
            // A characteristic matches when any bit of the mask is set. For example, properties
            // 0x12 (READ 0x02 | NOTIFY 0x10) appear in both the read and the notify queues.
            if ((item.getProperties() & properties) != 0) {
                result.add(item);
            }
        }
        return result;
    }

    public Queue<BluetoothGattCharacteristic> getReadCharacteristics() {
        return this.withProperties(BluetoothGattCharacteristic.PROPERTY_READ);
    }

    public Queue<BluetoothGattCharacteristic> getWriteCharacteristics() {
        return this.withProperties(BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    }

    public Queue<BluetoothGattCharacteristic> getNotifyCharacteristics() {
        return this.withProperties(BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE);
    }

    /**
     * Notify/indicate characteristics that carry a CCCD, so they can be enabled.
     */
    public Queue<BluetoothGattCharacteristic> getEnableCharacteristics() {
        Queue<BluetoothGattCharacteristic> result = this.getNotifyCharacteristics();
        // Iterates over a copy because removing from the LinkedList while iterating it directly
        // would throw ConcurrentModificationException.
        for (BluetoothGattCharacteristic item : new ArrayList<BluetoothGattCharacteristic>(result)) {
            if (item.getDescriptor(ProtocolBase.DESCRIPTOR_UUID) == null) {
                result.remove(item);
            }
        }
        return result;
    }

    /**
     * Ignores the CCCD, so this can be true while getEnableCharacteristics is empty.
     */
    public boolean isNotifiable() {
        return !this.getNotifyCharacteristics().isEmpty();
    }

    public boolean isReadable() {
        return !this.getReadCharacteristics().isEmpty();
    }
}
