/*
 * Checks AOJ frame parsing and packet building without any device. Hex text becomes bytes, and
 * AojPacket picks a parser from the frame itself, or from the device type passed in for the
 * glucose meter. Each test reads the typed IDeviceData back. Many checks join several getters into
 * one space-separated string, so one assertEquals covers every field in order. The auth test
 * chains its steps: the random-key packet's payload feeds DeviceCodec.buildDeviceSignature, and
 * that hex key then decodes both the device's request and the built response.
 */
package aoj.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfigData;
import com.pridevan.plugin.ble.data.bpm.AHBpmData;
import com.pridevan.plugin.ble.data.bpm.AHBpmErrorData;
import com.pridevan.plugin.ble.data.cgm.AHBloodSugarData;
import com.pridevan.plugin.ble.data.cgm.AHBloodSugarSummary;
import com.pridevan.plugin.ble.data.cgm.AHCGMStatus;
import com.pridevan.plugin.ble.data.cgm.AHCGMSummary;
import com.pridevan.plugin.ble.data.po.AHPlethysmogram;
import com.pridevan.plugin.ble.data.po.AHSpO2;
import com.pridevan.plugin.ble.data.po.AHSpO2Alarm;
import com.pridevan.plugin.ble.data.temp.AHTempData;
import com.pridevan.plugin.ble.data.temp.AHTempStatus;
import com.pridevan.plugin.ble.utils.BleByteUtils;

import org.junit.Test;

/** Rules of the AOJ frame parsers, the auth control packets and DeviceCodec's key and cipher. */
public class AojFramesTest {

    /**
     * Spaces only help reading and are removed before BleByteUtils.hexToBytes, so "AA 00" and
     * "AA00" give the same bytes.
     */
    private static byte[] hex(String s) {
        return BleByteUtils.hexToBytes(s.replace(" ", ""));
    }

    /**
     * Passes BTDeviceType.BloodGlucoseMeter so AA frames reach the CGM parser; data() leaves the
     * type out, and the same bytes are then parsed another way.
     */
    private static IDeviceData cgm(String frame) {
        return new AojPacket(hex(frame), BTDeviceType.BloodGlucoseMeter).getDeviceData();
    }

    private static IDeviceData data(String frame) {
        return new AojPacket(hex(frame)).getDeviceData();
    }

    @Test
    public void cgmFrames() {
        AHBloodSugarData live = (AHBloodSugarData) cgm("AA 00 12 00 C1 07 E8 03 0F 08 1E 00 01 6D 40 B0 00 00 BA");
        // The fields in joined order are value, temperature, raw source value and history flag; a
        // live frame carries no history marker.
        assertEquals("5.5 36.5 1085276160 false", live.getValue() + " " + live.getTemperature() + " " + live.getSrcValue() + " " + live.isHistoryMarker());
        // the same bytes without the CGM type go to the thermometer parser, which finds nothing
        assertNull(data("AA 00 12 00 C1 07 E8 03 0F 08 1E 00 01 6D 40 B0 00 00 BA"));
        AHBloodSugarSummary summary = (AHBloodSugarSummary) cgm("AA 00 21 00 C3 07 E8 03 0F 08 00 00 01 6D 40 B0 00 00 00"
                + " 07 E8 03 0F 08 05 00 01 6E 40 C0 00 00 00 94");
        // The summary frame holds two records: the second gives 6.0, and records inside a summary
        // are flagged as history.
        assertEquals("2 6.0 true", summary.getList().size() + " " + summary.getList().get(1).getValue() + " " + summary.getList().get(0).isHistoryMarker());
        // A history frame with no records is not null; it comes back as a record whose end-of-sync
        // flag is set.
        assertTrue(((AHBloodSugarData) cgm("AA 00 06 00 C3 00 C5")).isHistorySyncEnd());
        AHCGMStatus status = (AHCGMStatus) cgm("AA 00 14 00 C5 07 E8 03 0F 08 00 00 00 3C 00 05 55 7B 01 00");
        assertEquals("85 5 60 1.2.3", status.getBattery() + " " + status.getInterval() + " " + status.getInitTime() + " " + status.getVersion());
        assertEquals(2, ((AHCGMSummary) cgm("AA 00 07 00 CB 00 02 CE")).getCount());
        // A frame cut off after its length bytes gives null rather than an exception.
        assertNull(cgm("AA 00 12"));
    }

    @Test
    public void bpmFramesAndBuiltPackets() {
        AHBpmConfigData config = (AHBpmConfigData) data("D0 00 03 D9 01 02 00");
        // getCmd gives the command byte as an unsigned int, so D9 prints as 217 and, below, CC as
        // 204.
        assertEquals("217 SwitchUser 2", config.getCmd() + " " + config.getConfig() + " " + config.getCurrentUser());
        AHBpmData result = (AHBpmData) data("D0 00 0D CC 00 00 78 00 50 48 18 03 0F 08 1E 00 00");
        assertEquals("204 120", result.getCmd() + " " + result.getSystolic());
        // a result too short for diastolic and pulse is an error, still acknowledged as a result
        IDeviceData error = data("D0 00 03 CC 00 05 00");
        assertTrue(error instanceof AHBpmErrorData && error.getCmd() == 0xCC);
        // This two-byte frame still yields an AHBpmConfigData, not null.
        assertTrue(data("D0 00 02 00 00 33") instanceof AHBpmConfigData);
        // Unlike the error case above, this shortened result frame yields no object at all.
        assertNull(data("D0 00 09 CC 00 00 78"));
        // BE B0 len data CRC8
        assertArrayEquals(hex("BE B0 02 00 00 33"), AojPacket.buildPacket(new byte[2]));
    }

    @Test
    public void thermometerAndOximeterFrames() {
        AHTempData live = (AHTempData) data("AA 00 C1 01 0E 7A 01 B5");
        // getValue keeps two decimals (37.06) while getTemp is rounded to one (37.1); the C1
        // command prints as 193.
        assertEquals("193 37.06 37.1 1 false", live.getCmd() + " " + live.getValue() + " " + live.getTemp() + " " + live.getNum() + " " + live.isHistoryMarker());
        AHTempData end = (AHTempData) data("AA 00 C3 00 C3");
        // C3 with no payload is the end reply and keeps its command code.
        assertTrue(end.isEndResp() && end.getCmd() == 0xC3);
        IDeviceData status = data("AA 00 C5 02 55 01 93");
        assertTrue(status instanceof AHTempStatus && status.getCmd() == 0xC5);
        // oximeter packets: 80 plethysmogram (11 B + checksum), 81 SpO2 (the rest), 82 alarm
        IDeviceData spo2 = data("81 62 48 00 0A");
        // AHSpO2 is checked through Gson's view of its srcData: the four bytes after the 81 type
        // byte, in order (0x62 = 98, 0x48 = 72).
        assertTrue(spo2 instanceof AHSpO2 && new Gson().toJson(spo2).contains("\"srcData\":[98,72,0,10]"));
        assertTrue(data("80 01 02 03 04 05 06 07 08 09 0A 0B 42") instanceof AHPlethysmogram);
        assertTrue(data("82 01") instanceof AHSpO2Alarm);
    }

    @Test
    public void authPacketsKeyAndCipher() {
        AojControlPacket random = new AojControlPacket(hex("40 04 00 78 56 34 12"));
        // Type byte 40 gives RandomKey, and the payload int is little-endian: bytes 78 56 34 12
        // read as 0x12345678.
        assertTrue(random.getType() == AuthPacketType.RandomKey && random.getPayloadInt() == 0x12345678);
        String key = DeviceCodec.buildDeviceSignature("AA:BB:CC:11:22:33", random.getPayloadInt());
        // 32 hex digits, so hexToBytes gives the 16-byte key used for the request and the response
        // below.
        assertEquals("0000000012F8EDD20000000012077469", key);
        byte[] k = BleByteUtils.hexToBytes(key);
        AojControlPacket request = new AojControlPacket(hex("41 10 00 25 3B 08 3D A6 D6 03 11 4D 03 E2 86 D2 2B CC AC"));
        // decodeSessionId decrypts the request's payload with that key and reads back session id
        // 0x01020304.
        assertTrue(request.getType() == AuthPacketType.AuthRequest && request.decodeSessionId(k) == 0x01020304);
        byte[] response = AojControlPacket.createAuthPacket(AuthPacketType.AuthResponse, k, 0x0A0B0C0D);
        // AES round trip: the response (42 len=17 AES(sid|time|0..) checksum) decrypts to the same session id
        assertTrue(response.length == 20 && BleByteUtils.toHexString(response).startsWith("421100"));
        assertEquals(0x0A0B0C0D, new AojControlPacket(response).decodeSessionId(k));
        // a declared length beyond the bytes leaves no payload
        assertNull(new AojControlPacket(hex("41 10 00 25 3B")).getPayload());
        // device type from the model name, else from the manufacturer data
        assertEquals(BTDeviceType.Oximeter.getValue(), DeviceCodec.resolveDeviceType("aoj-70b", null));
        // Model matching ignores case, as the lower-case aoj-70b above shows; AOJ-25C resolves to
        // the thermometer.
        assertEquals(BTDeviceType.DigitalThermometer.getValue(), DeviceCodec.resolveDeviceType("AOJ-25C", null));
        // Model X matches nothing, so the manufacturer data decides, and 03010203040506 resolves
        // to 3.
        assertEquals(3, DeviceCodec.resolveDeviceType("X", "03010203040506"));
        // This data starts with the same byte as the case above but is shorter, and it gives
        // Unknown, so the leading byte alone is not enough.
        assertEquals(BTDeviceType.Unknown.getValue(), DeviceCodec.resolveDeviceType("X", "030102"));
    }
}
