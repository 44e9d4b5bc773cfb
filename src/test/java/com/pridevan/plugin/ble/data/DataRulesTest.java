/*
 * Checks the data layer's byte rules. It covers parsing glucose records whose flags byte decides
 * which fields follow, and converting device time to and from epoch seconds. It also covers
 * framing an AOJ packet and the command bytes that glucose and CGM settings encode. A fixed
 * GMT+08:00 default zone is set before and restored after each test, so expected epoch values do
 * not depend on the machine.
 */
package com.pridevan.plugin.ble.data;

import static org.junit.Assert.*;

import aoj.session.AojPacket;

import com.pridevan.plugin.ble.data.cgm.AHCGMCmd;
import com.pridevan.plugin.ble.data.cgm.AHCGMSetting;
import com.pridevan.plugin.ble.data.gls.GLSData;
import com.pridevan.plugin.ble.data.gls.GLSSetting;
import com.pridevan.plugin.ble.data.gls.GLSSyncCmd;
import com.pridevan.plugin.ble.utils.BleByteUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 3: record parsing, device time and the bytes the settings put on the wire. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    private TimeZone saved;

    @Before
    public void zone() {
        // Saved so restore() can put back the zone other tests run under.
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00")); // device times are local
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    /**
     * Spaces only group bytes for reading; hexToBytes receives the bare hex string.
     */
    private static byte[] hex(String s) {
        return BleByteUtils.hexToBytes(s.replace(" ", ""));
    }

    /** Month, day, hour, minute, second from t[at..at+4] give the local time now (±2 s). */
    private static void assertNow(int year, byte[] t, int at) {
        // The fields go in as signed Java bytes; month, day, hour, minute and second are all below
        // 128, so they equal their unsigned values.
        long sent = BTCurrentTime.formatTime(year, t[at], t[at + 1], t[at + 2], t[at + 3], t[at + 4]);
        // Two seconds of slack cover the time between building the bytes and this check.
        assertTrue(Math.abs(sent - System.currentTimeMillis() / 1000) <= 2);
    }

    @Test
    public void glucoseRecordFollowsItsFlags() {
        // The second argument is passed through as the battery value.
        GLSData d = new GLSData(hex("06 0100 E807 030F 081E00 37C0 11"), 85);
        assertEquals(1, d.getIndex());
        assertEquals(5.5f, d.getValue(), 1e-4);
        assertEquals("mmol/L", d.getUnit());
        assertEquals(17, d.getDataType());
        // 1710462600 is the same instant formatTime builds from 2024, 3, 15, 8, 30 below, i.e.
        // 00:30 UTC in this zone.
        assertEquals(1710462600L, d.getUtc());
        assertEquals(85, d.getBattery());

        // offset + value (kg/L, not scaled) + status: each field read from its own place
        d = new GLSData(hex("0B 0200 E807 030F 090000 3C00 4BB0 11 0201"), 0);
        assertEquals(2, d.getIndex());
        // 1800 seconds after the first record.
        assertEquals(1710464400L, d.getUtc());
        assertEquals(60, d.getTimeOffset());
        assertEquals(0.00075f, d.getValue(), 1e-7);
        assertEquals("kg/l", d.getUnit());
        // The status is read low byte first: bytes 02 01 give 0x0102.
        assertEquals(0x0102, d.getStatus());

        // no value: status follows the offset directly; the offset is signed minutes
        d = new GLSData(hex("09 0300 E807 030F 090000 E2FF 0400"), 0);
        // E2FF read low byte first is 0xFFE2 = 65506; as a signed 16-bit value that is 65506 -
        // 65536 = -30.
        assertEquals(-30, d.getTimeOffset());
        assertEquals(4, d.getStatus());
        // With no value present, no unit is set either.
        assertNull(d.getUnit());

        // SFLOAT: 12-bit signed mantissa, 4-bit signed exponent
        assertEquals(-0.01f, BleByteUtils.bytesToFloat(hex("FFEF")), 1e-7);
        // 05 20 read low byte first is 0x2005: exponent 2 and mantissa 5, giving 5 × 10^2 = 500.
        assertEquals(500f, BleByteUtils.bytesToFloat(hex("0520")), 0);
    }

    @Test
    public void deviceTimeBothWays() {
        // The seven-byte device time parses to the same instant that formatTime builds from the
        // separate fields.
        assertEquals(1710462600L, new BTCurrentTime(hex("E807030F081E00")).getUtc());
        assertEquals(1710462600L, BTCurrentTime.formatTime(2024, 3, 15, 8, 30));
        assertEquals(1735660799L, BTCurrentTime.formatTime(2024, 12, 31, 23, 59, 59));

        byte[] t = BTCurrentTime.getSigCurrentTime();
        // Ten bytes, with the year in the first two, low byte first.
        assertEquals(10, t.length);
        int year = (t[0] & 0xFF) | (t[1] & 0xFF) << 8;
        assertNow(year, t, 2);
        Calendar c = Calendar.getInstance();
        c.set(year, t[2] - 1, t[3]);
        // Calendar counts Sunday as 1 and Saturday as 7: Sunday gives (1+5)%7+1 = 7 and Monday
        // (2+5)%7+1 = 1.
        assertEquals((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, t[7]); // Monday 1 .. Sunday 7
        // Both trailing bytes are expected to be zero.
        assertEquals(0, t[8]);
        assertEquals(0, t[9]);
    }

    @Test
    public void aojFrameCarriesLengthAndCrc8() {
        // A two-byte payload yields a six-byte frame; null or empty payloads yield null instead of
        // a frame.
        assertArrayEquals(hex("BEB002000033"), AojPacket.buildPacket(new byte[]{0, 0}));
        assertNull(AojPacket.buildPacket(null));
        assertNull(AojPacket.buildPacket(new byte[0]));
    }

    @Test
    public void glucoseSettingBytesPerDataCmd() {
        // Every command gets the same min 1, max 0x0203 and index 0x0107, and only some carry
        // them. Multi-byte values appear low byte first: 0x0203 as 0302 and 0x0107 as 0701.
        String[] want = {"0101", "0106", "0105", "01040101000302", "0103010701", "0401"};
        for (int i = 1; i <= 6; i++) {
            GLSSetting s = new GLSSetting(GLSSyncCmd.getCmd(i));
            s.setMin(1);
            s.setMax(0x0203);
            s.setIndex(0x0107);
            assertArrayEquals("dataCmd " + i, hex(want[i - 1]), s.encodeCmdBytes());
        }
        // Command 0 and ClearData encode to null.
        assertNull(new GLSSetting(GLSSyncCmd.getCmd(0)).encodeCmdBytes());
        assertNull(new GLSSetting(GLSSyncCmd.ClearData).encodeCmdBytes());
    }

    @Test
    public void cgmSettingFrameIsLengthTypeCmdDataXor() {
        // The fixed query frames differ only in the command byte and the final check byte.
        assertArrayEquals(hex("AA000605D500D6"), new AHCGMSetting(AHCGMCmd.QueryStatus).encodeCmdBytes());
        assertArrayEquals(hex("AA000605DB00D8"), new AHCGMSetting(AHCGMCmd.QueryHistory).encodeCmdBytes());
        assertArrayEquals(hex("AA000605D400D7"), new AHCGMSetting(AHCGMCmd.ClearData).encodeCmdBytes());

        byte[] f = new AHCGMSetting(AHCGMCmd.SyncTime).encodeCmdBytes();
        // SyncTime's frame is 13 bytes: the fixed five-byte head, then the current time.
        assertEquals(13, f.length);
        assertArrayEquals(hex("AA000C05D2"), Arrays.copyOf(f, 5));
        // Here the year is read high byte first from bytes 5 and 6, unlike the glucose time, and
        // month to second follow from byte 7.
        assertNow((f[5] & 0xFF) << 8 | (f[6] & 0xFF), f, 7);
        int xor = 0;
        // The check byte is the XOR of bytes 1 to 11; the first byte is left out.
        for (int i = 1; i < 12; i++) xor ^= f[i];
        assertEquals((byte) xor, f[12]);
    }
}
