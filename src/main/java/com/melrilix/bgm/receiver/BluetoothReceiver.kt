/*
 * Listens for system Bluetooth broadcasts and routes each one by its action to a private handler.
 * register installs a receiver on the application context for adapter on/off, device discovery,
 * bond changes and connection changes, and onReceive then dispatches on the action. Bond and
 * connection changes are written to the file log, while adapter on/off is forwarded to
 * NativeSyncHandler as a boolean.
 */
package com.melrilix.bgm.receiver

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.melrilix.bgm.plugin.NativeSyncHandler
import com.melrilix.bgm.utils.FileLogger

class BluetoothReceiver : BroadcastReceiver() {
    companion object {
        fun register(context: Context) {
            val filter = IntentFilter()
            // 蓝牙开关状态变化的广播，点击手机的系统设置内的蓝牙开关，当状态改变时，会收到该条广播
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            // 蓝牙搜索周边设备的广播
            filter.addAction(BluetoothDevice.ACTION_FOUND)
            // 蓝牙配对状态改变广播（当手机与蓝牙配对或是取消配对时，会收到这条广播）
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            // Registering on the application context keeps the receiver alive beyond the calling
            // component. Each call registers a fresh instance, so calling register twice delivers
            // every matching broadcast twice.
            context.applicationContext.registerReceiver(BluetoothReceiver(), filter)
        }
    }


    override fun onReceive(context: Context, intent: Intent) {
        // Actions not matched by any branch are ignored.
        when (intent.action) {
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                handleBondStateChange(intent)
            }
            BluetoothDevice.ACTION_FOUND -> { //发现设备
                handleDeviceFound(intent)
            }
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                handleBluetoothStateChange(context, intent)
            }
            BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED -> {
                handleConnectStateChange(context, intent)
                //设备连接状态改变的广播
            }
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                //搜索结束
                FileLogger.writeLog("搜索完成")
            }
        }
    }

    private fun handleDeviceFound(intent: Intent) {
        // The !! makes the receiver throw if the broadcast carries no device extra.
        val device =
            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)!!
        val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
        device.bondState
    }

    private fun handleBondStateChange(intent: Intent) {
        // Int.MAX_VALUE marks a missing bond-state extra and is logged as is, so a log line with
        // that number means the extra was absent.
        val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Int.MAX_VALUE)
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)!!
        FileLogger.writeLog("配对回调 state=${state}, mac=${device.address}")
    }

    private fun handleConnectStateChange(context: Context, intent: Intent) {
        val device =
            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)!!
        val state =
            intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, Int.MIN_VALUE)
        when (state) {
            BluetoothProfile.STATE_CONNECTED -> {
                FileLogger.writeLog("state change:" + device.address + " -> connected")
            }
            BluetoothProfile.STATE_CONNECTING -> {
                FileLogger.writeLog("state change:" + device.address + " -> connecting")
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                FileLogger.writeLog("state change:" + device.address + " -> disconnect")
            }
            BluetoothProfile.STATE_DISCONNECTING -> {
                FileLogger.writeLog("state change:" + device.address + " -> disconnecting")
            }
        }
    }

    private fun handleBluetoothStateChange(context: Context, intent: Intent) {
        val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
        // Only the settled ON and OFF states are forwarded; transitional states and the ERROR
        // default fall through silently.
        when (state) {
            BluetoothAdapter.STATE_OFF -> {
                NativeSyncHandler.notifyBluetoothStateChanged(false)
            }
            BluetoothAdapter.STATE_ON -> {
                NativeSyncHandler.notifyBluetoothStateChanged(true)
            }
        }
    }
}
