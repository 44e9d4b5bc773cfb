/*
 * Checks that checkBluetoothState follows the simulated adapter and that each off or on switch
 * sends one BluetoothState sync event, placed between the replies in order.
 */
package com.melrilix.bgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bgm.host.AppHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStateJobTest {

    /** The adapter state, and the system's off/on broadcasts as sync events. */
    @Test
    public void bluetoothStateAndItsBroadcasts() {
        AppHost host = AppHost.start(null);
        // The adapter starts on, so the first reply is true.
        host.runAll(Arrays.asList("call checkBluetoothState", "bluetooth off", "call checkBluetoothState",
                "bluetooth on", "call checkBluetoothState"));
        // State events carry mac 00:00:00:00:00:00 instead of a device's address.
        assertEquals(Arrays.asList("reply checkBluetoothState true",
                "event sync {\"mac\":\"00:00:00:00:00:00\",\"type\":\"BluetoothState\",\"data\":\"false\"}",
                "reply checkBluetoothState false",
                "event sync {\"mac\":\"00:00:00:00:00:00\",\"type\":\"BluetoothState\",\"data\":\"true\"}",
                "reply checkBluetoothState true"), host.output());
    }
}
