/*
 * Runs search, connect, sync, remove and clear against two simulated peripherals, a standard
 * glucose meter and an AOJ CGM, and compares the output. run() plays a prelude first, such as
 * finding both devices, and returns only what the later lines produce. The constants keep the
 * escaped JSON of each device, each record notification and each expected event in one place.
 * Syncs with two links compare sorted lists because their events interleave.
 */
package com.melrilix.bgm;

import static org.junit.Assert.assertEquals;

import bgm.host.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search, connect, sync, remove and clear through the real start, against simulated peripherals. */
@RunWith(RobolectricTestRunner.class)
public class SearchConnectSyncJobsTest {
    static final String GLS = "AA:BB:CC:11:22:33";
    static final String CGM = "AA:BB:CC:11:22:55";
    static final String GLS_DEV = "{\\\"name\\\":\\\"GlucoMeter\\\",\\\"mac\\\":\\\"" + GLS + "\\\",\\\"firmwareVersion\\\":\\\"\\\","
            + "\\\"hardwareVersion\\\":\\\"\\\",\\\"battery\\\":0,\\\"model\\\":\\\"\\\",\\\"deviceUser\\\":1,\\\"deviceType\\\":\\\"\\\"}";
    static final String CGM_DEV = GLS_DEV.replace("GlucoMeter", "CGM1").replace(GLS, CGM);
    /** NativeBleDevice's JSON as the Dart side sends it, a string value. */
    static final String GLS_INFO = "{\"deviceInfo\":\"" + GLS_DEV + "\"}";
    /**
     * devices is a JSON array serialized into a string that lists both devices.
     */
    static final String BOTH = "{\"devices\":\"[" + GLS_DEV + "," + CGM_DEV + "]\"}";
    /**
     * The CGM advertises manufacturer data, while the meter gives only a name.
     */
    static final String[] FIND_BOTH = {"device gls " + GLS + " GlucoMeter", "device cgm " + CGM + " CGM1 mfg=470005010203",
        "call startSearch", "wait 500", "call stopSearch"};
    /**
     * Repeats the five FIND_BOTH lines, then syncs both and waits 9 s for both links.
     */
    static final String[] SYNC_BOTH = {FIND_BOTH[0], FIND_BOTH[1], FIND_BOTH[2], FIND_BOTH[3], FIND_BOTH[4],
        "call startSync " + BOTH, "wait 9000"};
    static final String GLS_RECORD = "notify " + GLS + " 2A18 0601 00E8 0703 0F08 1E00 37C0 11";
    static final String CGM_RECORD = "notify " + CGM + " FFE1 AA 00 12 00 C1 07 E8 03 0F 08 1E 00 01 6D 40 B0 00 00 BA";
    static final String GLS_SUGAR = sync(GLS, "BloodSugar", "{\\\"value\\\":5.5,\\\"utc\\\":1710491400,\\\"offset\\\":180,"
            + "\\\"type\\\":0,\\\"srcValue\\\":0,\\\"temperature\\\":0.0,\\\"sizeOfHistory\\\":0,\\\"indexOfHistory\\\":1,\\\"battery\\\":0}");
    static final String CGM_SUGAR = sync(CGM, "BloodSugar", "{\\\"value\\\":5.5,\\\"utc\\\":1710491400,\\\"offset\\\":180,"
            + "\\\"type\\\":0,\\\"srcValue\\\":1085276160,\\\"temperature\\\":36.5,\\\"sizeOfHistory\\\":0,\\\"indexOfHistory\\\":0,\\\"battery\\\":0}");

    /**
     * Only the AOJ CGM sends DeviceInfo while connecting; broadcastID is its mac without colons,
     * and deviceType is 5.
     */
    static final String CGM_INFO = sync(CGM, "DeviceInfo", "{\\\"macAddress\\\":\\\"" + CGM + "\\\",\\\"deviceName\\\":\\\"CGM1\\\",\\\"rssi\\\":0,"
            + "\\\"deviceType\\\":5,\\\"broadcastID\\\":\\\"AABBCC112255\\\",\\\"protocolType\\\":\\\"AOJ\\\",\\\"deviceUserNumber\\\":1}");

    static String sync(String mac, String type, String data) {
        return "event sync {\"mac\":\"" + mac + "\",\"type\":\"" + type + "\",\"data\":\"" + data + "\"}";
    }

    static String state(String mac, String s) {
        return sync(mac, "ConnectState", s);
    }

    /** Runs the lines after a fresh start; the search's own replies and scan events are left out. */
    static List<String> run(String[] prelude, String... lines) {
        AppHost host = AppHost.start(null);
        host.runAll(Arrays.asList(prelude));
        // Everything the prelude printed is skipped.
        int skip = host.output().size();
        host.runAll(Arrays.asList(lines));
        return host.output().subList(skip, host.output().size());
    }

    @Before
    public void utc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /** One scan event per named device (the unnamed one is dropped); with Bluetooth off startSearch fails. */
    @Test
    public void searchReportsNamedDevicesOnly() {
        // The unnamed device at ...44 gives no scan event. With Bluetooth off, the BluetoothState
        // event comes before startSearch's false reply.
        assertEquals(Arrays.asList("reply startSearch true",
                "event scan {\"mac\":\"" + GLS + "\",\"name\":\"GlucoMeter\",\"rssi\":-60,\"service\":\"N/A\","
                        + "\"manufactureData\":\"\",\"deviceType\":0,\"deviceKey\":\"" + GLS + "\"}",
                "reply stopSearch true", sync("00:00:00:00:00:00", "BluetoothState", "false"), "reply startSearch false"),
                run(new String[] {"device gls " + GLS + " GlucoMeter", "device gls AA:BB:CC:11:22:44"},
                        "call startSearch", "wait 2000", "call stopSearch", "bluetooth off", "call startSearch"));
    }

    /** startConnect reaches ConnectSuccess, checkState follows the link, stopConnect closes it; no deviceInfo -> false. */
    @Test
    public void connectCheckStateAndStop() {
        // Each connect step arrives as its own ConnectState event before checkState replies true.
        assertEquals(Arrays.asList("reply startConnect true", state(GLS, "Connecting"), state(GLS, "GattConnected"),
                state(GLS, "ConnectSuccess"), "reply checkState true", "reply stopConnect true", state(GLS, "Disconnect"),
                "reply checkState false", "reply startConnect false"),
                run(FIND_BOTH, "call startConnect " + GLS_INFO, "wait 5000", "call checkState " + GLS_INFO,
                        "call stopConnect " + GLS_INFO, "call checkState " + GLS_INFO, "call startConnect {}"));
    }

    /** startSync(devices) connects each listed device and their data flows; stopSync closes every link.
     *  Compared unordered: the two links' events interleave. */
    @Test
    public void syncConnectsEachListedDevice() {
        // The records are sent after the 9 s wait, once both links are up, so each gives exactly
        // one BloodSugar event.
        List<String> out = run(FIND_BOTH, "call startSync " + BOTH, "wait 9000", GLS_RECORD, CGM_RECORD, "call stopSync");
        // Only the reply's place is fixed; every line after it may interleave.
        assertEquals("reply startSync true", out.get(0));
        assertEquals(sorted(Arrays.asList("reply startSync true",
                state(GLS, "Connecting"), state(GLS, "GattConnected"), state(GLS, "ConnectSuccess"),
                state(CGM, "Connecting"), state(CGM, "GattConnected"), CGM_INFO, state(CGM, "ConnectSuccess"),
                GLS_SUGAR, CGM_SUGAR, "reply stopSync true", state(GLS, "Disconnect"), state(CGM, "Disconnect"))), sorted(out));
    }

    /**
     * Sorts a copy so both lists stay as given, and the comparison ignores order but still counts
     * duplicates.
     */
    static List<String> sorted(List<String> lines) {
        List<String> copy = new ArrayList<>(lines);
        Collections.sort(copy);
        return copy;
    }

    /** A removed device's link closes and its data stops while the other syncs on; clearDevices ends the rest. */
    @Test
    public void removeAndClearStopSyncing() {
        // The meter's record after removal must produce nothing. The CGM record still gives
        // CGM_SUGAR until clearDevices, then nothing. startSync with no arguments replies false.
        List<String> out = run(SYNC_BOTH, "call removeDevice " + GLS_INFO, GLS_RECORD, CGM_RECORD,
                "call clearDevices", CGM_RECORD, "call startSync");
        assertEquals(Arrays.asList("reply removeDevice true", state(GLS, "Disconnect"), CGM_SUGAR,
                "reply clearDevices true", state(CGM, "Disconnect"), "reply startSync false"), out);
    }
}
