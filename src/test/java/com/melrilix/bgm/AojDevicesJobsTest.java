/*
 * Drives the whole app through AppHost's line script for each AOJ device kind. It checks two
 * things in the output: the sync events the plugin sends and the bytes it writes to FFE2. run()
 * builds the shared script (Bluetooth on, one simulated device, search, connect, an 8 s wait for
 * set-up) and turns each hex line into a notification on FFE1. It ends with a written line that
 * lists the device's writes. Write checks find the set-up writes by the FFE1/2902 descriptor write
 * that turns notifications on, then read the lines after it.
 */
package com.melrilix.bgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import aoj.session.DeviceCodec;

import bgm.host.AppHost;

import com.pridevan.plugin.ble.utils.BleByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each AOJ device (service ffe0) is scanned, connected, set up and fed its frames. */
@RunWith(RobolectricTestRunner.class)
public class AojDevicesJobsTest {

    /**
     * Builds deviceInfo as the Dart side sends it, a JSON object serialized into a string. Single
     * quotes keep the literal readable and are swapped for escaped double quotes at the end.
     */
    private static String info(String name, String mac) {
        return "\"deviceInfo\":\"" + ("{'name':'" + name + "','mac':'" + mac + "','firmwareVersion':'','hardwareVersion':'',"
                + "'battery':0,'model':'','deviceUser':1,'deviceType':''}").replace("'", "\\\"") + "\"";
    }

    /** Scans, connects and waits for the set-up, runs the lines, ends with the device's writes. */
    private static List<String> run(String kind, String mac, String name, String... lines) {
        // Pins the default zone so event times and time-sync bytes don't depend on the machine
        // that runs the test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        AppHost host = AppHost.start(null);
        // name may carry extra words such as mfg=...; the device line keeps them all, but only the
        // first word goes into deviceInfo.
        List<String> script = new ArrayList<>(Arrays.asList("bluetooth on", "device " + kind + " " + mac + " " + name,
                "call startSearch", "wait 1000", "call stopSearch",
                "call startConnect {" + info(name.split(" ")[0], mac) + "}", "wait 8000"));
        // A line that starts with a hex byte pair and a space is a frame and becomes a
        // notification from the device on FFE1; calls, waits and other lines pass through
        // unchanged.
        for (String l : lines) {
            script.add(l.matches("[0-9A-F]{2} .*") ? "notify " + mac + " FFE1 " + l : l);
        }
        script.add("written " + mac);
        host.runAll(script);
        List<String> out = host.output();
        // Every test needs the link up, so it fails here and prints the whole output if
        // ConnectSuccess never came.
        assertTrue(out.toString(), out.contains("event sync {\"mac\":\"" + mac + "\",\"type\":\"ConnectState\",\"data\":\"ConnectSuccess\"}"));
        return out;
    }

    private static String event(String mac, String type, String data) {
        // Quotes are escaped because data is a JSON string inside the event JSON. No closing text
        // is added, so callers can match a prefix or append the ending themselves.
        return "event sync {\"mac\":\"" + mac + "\",\"type\":\"" + type + "\",\"data\":\"" + data.replace("\"", "\\\"");
    }

    @Test
    public void cgmSetupFramesEventsAndPush() {
        String mac = "AA:BB:CC:11:22:55";
        List<String> out = run("cgm", mac, "CGM1 mfg=470005010203",
                "AA 00 12 00 C1 07 E8 03 0F 08 1E 00 01 6D 40 B0 00 00 BA",
                "AA 00 14 00 C5 07 E8 03 0F 08 00 00 00 3C 00 05 55 7B 01 00",
                "AA 00 07 00 CB 00 02 CE",
                "AA 00 21 00 C3 07 E8 03 0F 08 00 00 01 6D 40 B0 00 00 00 07 E8 03 0F 08 05 00 01 6E 40 C0 00 00 00 94",
                "call pushSetting {" + info("CGM1", mac) + ", \"settingInfo\":\"{\\\"type\\\":\\\"CGMSetting\\\",\\\"payload\\\":\\\"{}\\\"}\"}",
                "wait 500");
        String all = String.join("\n", out);
        // The values come from the live frame; sizeOfHistory and indexOfHistory stay 0 for it.
        assertTrue(all.contains(event(mac, "BloodSugar", "{\"value\":5.5,\"utc\":1710491400,\"offset\":180,\"type\":0,"
                + "\"srcValue\":1085276160,\"temperature\":36.5,\"sizeOfHistory\":0,\"indexOfHistory\":0,\"battery\":0}") + "\"}"));
        assertTrue(all.contains(event(mac, "CgmStatus", "{\"battery\":85,\"interval\":5,\"version\":\"1.2.3\","
                + "\"startTime\":1710489600,\"initTime\":60,\"magnetState\":1}") + "\"}"));
        assertTrue(all.contains(event(mac, "DataPacket", "{\"count\":2,")));
        assertTrue(all.contains(event(mac, "HistoryData", "{\"items\":\"[{")) && all.contains("\\\"itemSize\\\":2,\\\"count\\\":2}"));
        assertTrue(all.contains("reply pushSetting {\"mac\":\"" + mac + "\",\"state\":true,\"msg\":\"0\"}"));
        // set-up: time sync (AA len(2) type D2 time XOR), status and history queries; then the pushed bytes
        List<String> w = out.subList(out.indexOf("write FFE1/2902 0100") + 1, out.size());
        // substring(11) drops "write FFE2 ", leaving only the hex bytes.
        byte[] time = BleByteUtils.hexToBytes(w.get(0).substring(11));
        int xor = 0;
        // The XOR of every byte after the first must be 0, which means the last byte equals the
        // XOR of bytes 1 through 11.
        for (int i = 1; i < time.length; i++) {
            xor ^= time[i];
        }
        assertTrue(w.get(0), w.get(0).startsWith("write FFE2 AA000C05D2") && time.length == 13 && xor == 0);
        // The order is fixed: status query, then history query, then the two bytes 0101 sent by
        // pushSetting.
        assertEquals(Arrays.asList("write FFE2 AA000605D500D6", "write FFE2 AA000605DB00D8", "write FFE2 0101"), w.subList(1, 4));
    }

    @Test
    public void bloodPressureSetupAndAcknowledgedResult() {
        String mac = "AA:BB:CC:11:22:66";
        // An hour-old timestamp lies before this connect, so that record must stay with userNumber
        // 0.
        LocalDateTime hourAgo = LocalDateTime.now(ZoneOffset.UTC).minusHours(1);
        // The config frame switches to user 2. The written line in the middle lists the writes
        // made so far, before the first result frame.
        List<String> out = run("bpm", mac, "AOJ-30B", "D0 00 03 D9 01 02 00", "written " + mac,
                "D0 00 0D CC 00 00 78 00 50 48 18 03 0F 08 1E 00 00", "D0 00 03 D8 02 00 00",
                String.format("D0 00 0D CC 00 00 79 00 50 48 %02X %02X %02X %02X %02X 00 00", hourAgo.getYear() - 2000,
                        hourAgo.getMonthValue(), hourAgo.getDayOfMonth(), hourAgo.getHour(), hourAgo.getMinute()),
                "D0 00 07 CC 00 00 7A 00 50 48 00");
        String all = String.join("\n", out);
        assertTrue(all.contains(event(mac, "DataPacket", "{\"config\":\"SwitchUser\",\"currentUser\":2,")));
        assertTrue(all.contains(event(mac, "DataPacket", "{\"userNumber\":0,\"systolic\":120,\"diastolic\":80,\"pulse\":72,")));
        // an unassigned record goes to the current user only when taken since the connect (30 s margin)
        assertTrue(all.contains(event(mac, "DataPacket", "{\"userNumber\":0,\"systolic\":121,")));
        assertTrue(all.contains(event(mac, "DataPacket", "{\"userNumber\":2,\"systolic\":122,")));
        // first and second find the two write listings, the one printed by the middle written line
        // and the one printed at the end.
        int first = out.indexOf("write FFE1/2902 0100");
        int second = out.lastIndexOf("write FFE1/2902 0100");
        // time sync, the status query twice, no ack for the config frame; the result frame is acknowledged
        assertTrue(out.get(first + 1), out.get(first + 1).matches("write FFE2 BEB007B1[0-9A-F]{14}"));
        assertEquals(Arrays.asList("write FFE2 BEB001D869", "write FFE2 BEB001D869"), out.subList(first + 2, first + 4));
        assertTrue(!out.get(first + 4).startsWith("write"));
        // In the later listing, the first result frame's acknowledgement follows the second status
        // query. It is the same six bytes that AojPacket.buildPacket(new byte[2]) gives.
        assertEquals(Arrays.asList("write FFE2 BEB001D869", "write FFE2 BEB002000033"), out.subList(second + 3, second + 5));
    }

    @Test
    public void thermometersSyncTimeThenReading() {
        // Each row is the mac, the model name and the deviceType expected in the reading; both
        // models get the same frame and the same writes.
        for (String[] k : new String[][]{{"AA:BB:CC:11:22:77", "AOJ-20A", "2"}, {"AA:BB:CC:11:22:78", "AOJ-25A", "3"}}) {
            List<String> out = run("temp", k[0], k[1], "AA 00 C1 01 0E 7A 01 B5");
            String all = String.join("\n", out);
            assertTrue(all.contains(event(k[0], "DataPacket", "{\"mode\":"))
                    && all.contains(",\\\"value\\\":37.06,\\\"num\\\":1,\\\"historyMarker\\\":false,\\\"deviceType\\\":" + k[2] + ","));
            List<String> w = out.subList(out.indexOf("write FFE1/2902 0100") + 1, out.size());
            assertEquals(2, w.size());
            // After the fixed AA 02 D8 06 prefix come seven bytes that depend on the clock, so
            // only the shape is matched.
            assertTrue(w.get(0), w.get(0).matches("write FFE2 AA02D806[0-9A-F]{14}"));
            assertEquals("write FFE2 AA02D50100D6", w.get(1));
        }
    }

    @Test
    public void oximeterAuthAndSpO2() {
        String mac = "AA:BB:CC:11:22:33";
        List<String> out = run("oximeter", mac, "AOJ-70A", "40 04 00 78 56 34 12",
                "41 10 00 25 3B 08 3D A6 D6 03 11 4D 03 E2 86 D2 2B CC AC", "81 62 48 00 0A");
        // The auth response is the last write listed by the final written line.
        String reply = out.get(out.size() - 1);
        // The 11 characters of "write FFE2 " plus 40 hex digits make up the 20-byte auth response.
        assertTrue(reply, reply.startsWith("write FFE2 421100") && reply.length() == 11 + 40);
        byte[] key = BleByteUtils.hexToBytes(DeviceCodec.buildDeviceSignature(mac, 0x12345678));
        // Bytes 3 to 18 are the encrypted block after the type byte and two length bytes.
        // Decrypting them with the key derived from the mac and the random number must give back
        // the request's session id.
        byte[] plain = DeviceCodec.decryptAes(Arrays.copyOfRange(BleByteUtils.hexToBytes(reply.substring(11)), 3, 19), key);
        // The session id is read little-endian from the start of the plain block.
        assertEquals(0x01020304, ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // sent only with a value above 0; transformTest's first call: history record 1 of 15
        String line = out.get(out.size() - 3);
        assertTrue(line, line.startsWith(event(mac, "BloodSugar", "{\"value\":")) && line.endsWith(",\\\"offset\\\":180,\\\"type\\\":1,"
                + "\\\"srcValue\\\":0,\\\"temperature\\\":0.0,\\\"sizeOfHistory\\\":15,\\\"indexOfHistory\\\":1,\\\"battery\\\":0}\"}"));
    }
}
