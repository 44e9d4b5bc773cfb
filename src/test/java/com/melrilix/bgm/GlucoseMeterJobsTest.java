/*
 * Drives a simulated standard glucose meter through AppHost. connectedRun starts the app,
 * connects, waits for set-up and returns only the output of the given lines. It replaces the
 * clock-dependent 2A2B time write with a placeholder so lists compare exactly. The string builders
 * copy the nested escaping the Dart side sends: deviceInfo and settingInfo are JSON strings inside
 * JSON, and a setting's payload is a third level.
 */
package com.melrilix.bgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bgm.host.AppHost;

import com.pridevan.plugin.ble.AHDevicePlugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Set-up, settings and history through the real start against a simulated glucose meter (service 1808). */
@RunWith(RobolectricTestRunner.class)
public class GlucoseMeterJobsTest {
    static final String MAC = "AA:BB:CC:11:22:33";
    /** NativeBleDevice's JSON as the Dart side sends it, a string value. */
    static final String DEV = "\"{\\\"name\\\":\\\"GlucoMeter\\\",\\\"mac\\\":\\\"" + MAC + "\\\",\\\"firmwareVersion\\\":\\\"\\\","
            + "\\\"hardwareVersion\\\":\\\"\\\",\\\"battery\\\":0,\\\"model\\\":\\\"\\\",\\\"deviceUser\\\":1,\\\"deviceType\\\":\\\"\\\"}\"";
    static final String INFO = "{\"deviceInfo\":" + DEV + "}";
    static final String OK = "{\"mac\":\"" + MAC + "\",\"state\":true,\"msg\":\"0\"}";

    /**
     * payload.replace adds the third escaping level, putting three backslashes before each quote
     * so the quote survives two string decodings.
     */
    static String setting(String type, String payload) {
        return "{\"deviceInfo\":" + DEV + ",\"settingInfo\":\"{\\\"type\\\":\\\"" + type + "\\\",\\\"payload\\\":\\\""
                + payload.replace("\"", "\\\\\\\"") + "\\\"}\"}";
    }

    /**
     * The expected event for one meter record: srcValue and temperature stay 0, and only value,
     * index and utc vary.
     */
    static String sugar(String value, int index, long utc) {
        return "event sync {\"mac\":\"" + MAC + "\",\"type\":\"BloodSugar\",\"data\":\"{\\\"value\\\":" + value + ",\\\"utc\\\":" + utc
                + ",\\\"offset\\\":180,\\\"type\\\":0,\\\"srcValue\\\":0,\\\"temperature\\\":0.0,\\\"sizeOfHistory\\\":0,"
                + "\\\"indexOfHistory\\\":" + index + ",\\\"battery\\\":0}\"}";
    }

    /** Starts the app, finds and connects the meter, then runs the lines; only their output is returned. */
    static List<String> connectedRun(String... lines) {
        AppHost host = AppHost.start(null);
        host.runAll(Arrays.asList("device gls " + MAC + " GlucoMeter", "call startSearch", "wait 500", "call stopSearch",
                "call startConnect " + INFO, "wait 5000"));
        assertTrue(host.output().contains("event sync {\"mac\":\"" + MAC + "\",\"type\":\"ConnectState\",\"data\":\"ConnectSuccess\"}"));
        // Output from start-up and connect is skipped, so callers see only what their own lines
        // produce.
        int skip = host.output().size();
        host.runAll(Arrays.asList(lines));
        List<String> out = host.output().subList(skip, host.output().size());
        // The time write depends on the clock, so its 10 bytes (20 hex digits) are replaced before
        // comparing.
        out.replaceAll(l -> l.replaceAll("^write 2A2B [0-9A-F]{20}$", "write 2A2B <time>"));
        return out;
    }

    @Before
    public void utc() {
        // Pins the zone so the utc values in the expected events stay fixed.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /** Set-up (MTU 240, notifications, time), GlucoseSetting and CGMSetting as RACP writes, records as
     *  BloodSugar events, an unsupported setting type, and a push once the link is closed. */
    @Test
    public void glucoseMeterSettingsAndRecords() throws Exception {
        String last = setting("GlucoseSetting", "{\"index\":0,\"max\":0,\"min\":0,\"dataCmd\":2}");
        // react makes the meter answer an RACP 0106 write on 2A52 with one 2A18 record, so the
        // GlucoseSetting push gets a record back.
        List<String> out = connectedRun("react " + MAC + " 2A52 0106 -> 2A18 0601 00E8 0703 0F08 1E00 37C0 11",
                "call pushSetting " + last, "wait 500",
                "call pushSetting " + setting("CGMSetting", "{\"interval\":5,\"dataCmd\":1}"), "wait 500",
                "call pushSetting " + setting("msgSetting", "{}"),
                "written " + MAC, "call stopConnect " + INFO, "call pushSetting " + last, "wait 500");
        // Replies and events come first because the written line prints the writes only when it
        // runs. Here dataCmd 2 writes 0106 and dataCmd 1 writes 0101. The unsupported type replies
        // false with empty mac and msg, and a push after stopConnect replies false with msg 2.
        assertEquals(Arrays.asList("reply pushSetting " + OK, sugar("5.5", 1, 1710491400L), "reply pushSetting " + OK,
                "reply pushSetting {\"mac\":\"\",\"state\":false,\"msg\":\"\"}",
                "write 2A18/2902 0100", "write 2A52/2902 0200", "write 2A19/2902 0100", "write 2A2B <time>",
                "write 2A52 0106", "write 2A52 0101",
                "reply stopConnect true", "event sync {\"mac\":\"" + MAC + "\",\"type\":\"ConnectState\",\"data\":\"Disconnect\"}",
                "reply pushSetting {\"mac\":\"" + MAC + "\",\"state\":false,\"msg\":\"2\"}"), out);
        // MTU 240 appears only in the plugin log, read through exportLogFile for this MAC.
        String log = new String(Files.readAllBytes(AHDevicePlugin.getInstance().exportLogFile(MAC).toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("#onMtuChanged.240"));
    }

    /** syncHistoryData pushes sync-all (01 01 on RACP) to that device and replies as pushSetting does. */
    @Test
    public void syncHistoryDataRequestsAllRecords() {
        // The ';' chains two responses to one 0101 write, which give records 1 and 2.
        List<String> out = connectedRun("react " + MAC + " 2A52 0101 -> 2A18 0601 00E8 0703 0F08 1E00 37C0 11; "
                        + "2A18 0602 00E8 0703 0F09 0000 4BC0 11",
                "call syncHistoryData " + INFO, "wait 500", "call syncHistoryData {}", "call stopConnect " + INFO);
        // An empty object carries no deviceInfo, so syncHistoryData replies notImplemented.
        assertEquals(Arrays.asList("reply syncHistoryData " + OK, sugar("5.5", 1, 1710491400L),
                sugar("7.5", 2, 1710493200L), "reply syncHistoryData notImplemented", "reply stopConnect true",
                "event sync {\"mac\":\"" + MAC + "\",\"type\":\"ConnectState\",\"data\":\"Disconnect\"}"), out);
    }
}
