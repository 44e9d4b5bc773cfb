/*
 * Drives the plugin against a simulated glucose meter through the app host. CONNECT registers a
 * gls device, scans for one second, stops, connects with a JSON device description and waits five
 * seconds. Tests then inspect connect state, host events, debug logs and the per-device log files
 * returned by exportLogFile. Each test starts a fresh host, while the plugin comes from
 * getInstance.
 */
package com.pridevan.plugin.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import bgm.host.AppHost;

import com.pridevan.plugin.ble.data.BTConnectState;
import com.pridevan.plugin.ble.data.BTConnectionConfig;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTLoggerConfig;
import com.pridevan.plugin.ble.data.BTOtaProfilesConfig;
import com.pridevan.plugin.ble.data.BTScanIntervalConfig;
import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.data.gls.GLSData;
import com.pridevan.plugin.ble.data.gls.GLSSetting;
import com.pridevan.plugin.ble.data.gls.GLSSyncCmd;
import com.pridevan.plugin.ble.device.logic.DeviceConnectionManager;
import com.pridevan.plugin.ble.link.gatt.GattManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
    private static final String MAC = "AA:BB:CC:11:22:33";
    /**
     * deviceInfo is a JSON string inside the JSON argument, hence the doubled escaping; the last
     * wait gives the connection time to finish.
     */
    private static final List<String> CONNECT = Arrays.asList("device gls " + MAC + " GlucoMeter", "call startSearch",
            "wait 1000", "call stopSearch",
            "call startConnect {\"deviceInfo\":\"{\\\"name\\\":\\\"GlucoMeter\\\",\\\"mac\\\":\\\"" + MAC + "\\\",\\\"deviceUser\\\":1}\"}",
            "wait 5000");
    private final AHDevicePlugin plugin = AHDevicePlugin.getInstance();

    /**
     * Messages not tied to the test device are read from the file exported for FFFFFFFFFFFF.
     */
    private String sdkLog(String mac) throws Exception {
        return new String(Files.readAllBytes(plugin.exportLogFile(mac).toPath()), "UTF-8");
    }

    /**
     * Debug output goes under the plugin.debug tag with the same prefix.
     */
    private static boolean debugLogged(String msg) {
        return ShadowLog.getLogsForTag("plugin.debug").stream().anyMatch(i -> i.msg.equals("[AHDevicePlugin] " + msg));
    }

    /** registerReceiver: Bluetooth off closes the links, on while syncing restarts the sync; unregister undoes it. */
    @Test
    public void receiverClosesLinksAndRestartsSync() throws Exception {
        AppHost host = AppHost.start(null);
        // Registered before connecting so the Bluetooth off and on broadcasts below reach the
        // plugin.
        plugin.registerReceiver(RuntimeEnvironment.getApplication());
        // A delay of 50 is the value that shows up in the restart log line checked below.
        plugin.setManagerConfig(new BTConnectionConfig(50));
        host.runAll(CONNECT);
        assertEquals(BTConnectState.ConnectSuccess, plugin.checkConnectState(MAC));

        // Turning Bluetooth off drops the GATT link, resets the state to Unknown and emits a
        // Disconnect ConnectState event.
        host.run("bluetooth off");
        assertFalse(GattManager.getInstance().hasGatt(MAC));
        assertEquals(BTConnectState.Unknown, plugin.checkConnectState(MAC));
        assertTrue(host.output().contains("event sync {\"mac\":\"" + MAC + "\",\"type\":\"ConnectState\",\"data\":\"Disconnect\"}"));

        // Because the status was Syncing, turning Bluetooth back on restarts the sync after the 50
        // delay; six seconds give it time to reconnect.
        host.runAll(Arrays.asList("bluetooth on", "wait 6000"));
        assertTrue(sdkLog("FFFFFFFFFFFF").contains("delay 50 to restart device sync; status=Syncing"));
        assertEquals(BTConnectState.ConnectSuccess, plugin.checkConnectState(MAC));

        // After unregistering, the off broadcast no longer reaches the plugin, so the link stays
        // connected.
        plugin.unregisterReceiver();
        host.run("bluetooth off");
        assertEquals(BTConnectState.ConnectSuccess, plugin.checkConnectState(MAC));
    }

    /** setManagerConfig per config type, and the plain calls. */
    @Test
    public void configsAndPlainCalls() throws Exception {
        AppHost.start(null);
        assertEquals("1.2.0-build11", plugin.getVersion());
        plugin.setManagerConfig(new BTConnectionConfig(300));
        // The connection config comes back as its string form, carrying the delayTime just set.
        assertEquals("BTConnectionConfig{, delayTime=300}", plugin.getConnectionConfig());

        // The two true flags and the count 3 land in static fields of DeviceConnectionManager.
        plugin.setManagerConfig(new BTOtaProfilesConfig(true, true, 3));
        assertTrue(DeviceConnectionManager.LOG_ALL_UPGRADE_FILE_DATA_PERMISSION && DeviceConnectionManager.DISABLE_RECONNECT);
        assertEquals(3, DeviceConnectionManager.RECONNECT_COUNT);

        // This config type is visible only through the log line naming its class.
        plugin.setManagerConfig(new BTScanIntervalConfig());
        assertTrue(sdkLog("FFFFFFFFFFFF").contains("update config info = " + BTScanIntervalConfig.class.getName()));

        // With logging off, register leaves no debug line; after turning it on, unregister does
        // leave one.
        plugin.setManagerConfig(new BTLoggerConfig(false));
        plugin.registerMessageService();
        assertFalse(debugLogged("register message service now... "));
        plugin.setManagerConfig(new BTLoggerConfig(true));
        plugin.unregisterMessageService();
        assertTrue(debugLogged("unregister message service now... "));

        // BLE support follows the package manager feature, false until the shadow declares it.
        assertFalse(plugin.isSupportBLE());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(plugin.isSupportBLE());
    }

    /** Scan cache, device caches, a new syncing listener, the message service and the device's log file. */
    @Test
    public void cachesListenerServiceAndLogFile() throws Exception {
        AppHost host = AppHost.start(null);
        // Setting null leaves no device cache, so getDeviceCaches returns null.
        plugin.setDevices(null);
        assertNull(plugin.getDeviceCaches());
        // Scans without connecting and then drops the scan results, so the bare device added next
        // gets no protocol type from them.
        host.runAll(CONNECT.subList(0, 4));
        plugin.clearScanCache();
        BTDeviceInfo bare = new BTDeviceInfo();
        bare.setMacAddress(MAC);
        plugin.addDevice(bare);
        assertNull(plugin.getDeviceCaches().get(0).getProtocolType());

        host.runAll(CONNECT);
        // Connecting the same MAC keeps a single cache entry rather than adding a second one.
        assertEquals(1, plugin.getDeviceCaches().size());
        final List<Object> heard = new ArrayList<Object>();
        // The new listener takes over from the one feeding host events: the notification below
        // reaches it once as GLSData and adds no host output.
        plugin.resetSyncingListener(new OnSyncingListener() {
            public void onStateChanged(String mac, BTConnectState state) { heard.add(state); }
            public void onDeviceInfoUpdate(String mac, BTDeviceInfo info) { heard.add(info); }
            public void onDeviceDataUpdate(String mac, IDeviceData data) { heard.add(data); }
        });
        int events = host.output().size();
        // The notification is sent to the device's characteristic 2A18 in the CONNECT session; the
        // 500 wait lets it be delivered.
        host.runAll(Arrays.asList("notify " + MAC + " 2A18 0601 00E8 0703 0F08 1E00 37C0 11", "wait 500"));
        assertEquals(events, host.output().size());
        assertEquals(1, heard.size());
        assertEquals(1, ((GLSData) heard.get(0)).getIndex());

        // A setting pushed while the service is registered is logged with service=true, and the
        // one after unregistering with service=false, in that order.
        plugin.registerMessageService();
        plugin.pushSetting(MAC, new GLSSetting(GLSSyncCmd.SyncAll), new OnSettingListener());
        plugin.unregisterMessageService();
        plugin.pushSetting(MAC, new GLSSetting(GLSSyncCmd.SyncAll), new OnSettingListener());
        host.run("wait 1000");
        String log = sdkLog(MAC);
        int on = log.indexOf("; service=true");
        assertTrue(on >= 0 && on < log.indexOf("; service=false"));
        // The file name is the MAC without colons plus .log.
        assertEquals("AABBCC112233.log", plugin.exportLogFile(MAC).getName());
        // An unknown MAC or an empty string yields null instead of a file.
        assertNull(plugin.exportLogFile("11:22:33:44:55:66"));
        assertNull(plugin.exportLogFile(""));
    }
}
