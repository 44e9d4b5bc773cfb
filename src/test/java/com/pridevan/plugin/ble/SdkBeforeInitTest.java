/*
 * Checks that the plugin refuses work until initPlugin receives a context. Its boolean calls
 * return false, the connect state is Unknown, no receiver is registered, and refusals are logged
 * under the BT-SDK tag. Bluetooth is switched on and BLE declared supported first, so the falses
 * come from the missing initialisation and not from the device. After initPlugin gets the
 * application, the same calls succeed.
 */
package com.pridevan.plugin.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTScanFilter;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** AppContext does not run here, so nothing has called initPlugin. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkBeforeInitTest {

    /**
     * Matches whole messages, which the plugin logs with an "[AHDevicePlugin] " prefix.
     */
    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("BT-SDK").stream().anyMatch(i -> i.msg.equals("[AHDevicePlugin] " + msg));
    }

    @Test
    public void callsRefuseBeforeInitPlugin() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        AHDevicePlugin plugin = AHDevicePlugin.getInstance();
        BTDeviceInfo info = new BTDeviceInfo();
        info.setMacAddress("AA:BB:CC:11:22:33");

        // The assert holds only if every one of these calls returns false.
        assertFalse(plugin.addDevice(info) || plugin.setDevices(Collections.singletonList(info))
                || plugin.removeDevice("AA:BB:CC:11:22:33") || plugin.isBluetoothAvailable() || plugin.isSupportBLE()
                || plugin.searchDevice(new BTScanFilter(), d -> { }) || plugin.stopSearch()
                || plugin.startAutoConnect(null) || plugin.stopAutoConnect());
        assertEquals(BTConnectState.Unknown, plugin.checkConnectState("AA:BB:CC:11:22:33"));
        // Registering a receiver before init must leave the application with no registered
        // receivers.
        plugin.registerReceiver(app);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        plugin.registerMessageService();
        plugin.appendlog("hello");
        // Four refusal messages are checked, each naming what is missing in its own wording;
        // appendlog's includes the text it was given.
        assertTrue(logged("failed to add measure device,uninitialize.."));
        assertTrue(logged("failed to search device,no initManager..."));
        assertTrue(logged("failed to register message service,uninitialize.."));
        assertTrue(logged("failed to write app log message,no initManager...hello"));

        // A null context is refused.
        assertFalse(plugin.initPlugin(null));
        // After init with the application, adding a device and the BLE check return true, since
        // the shadow feature was set above.
        assertTrue(plugin.initPlugin(app) && plugin.addDevice(info) && plugin.isSupportBLE());
    }
}
