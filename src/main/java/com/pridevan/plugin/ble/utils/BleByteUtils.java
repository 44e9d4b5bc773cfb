package com.pridevan.plugin.ble.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Byte helpers. The hex helpers accept null.
 */
public final class BleByteUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private BleByteUtils() {
    }

    public static int toUnsignedInt(byte value) {
        return value & 0xFF;
    }

    public static int toUnsignedInt(short value) {
        return value & 0xFFFF;
    }

    public static int byteToInt(byte value) {
        return toUnsignedInt(value);
    }

    public static int unsignedByte(byte value) {
        return toUnsignedInt(value);
    }

    public static int shortToInt(short value) {
        return toUnsignedInt(value);
    }

    public static int unsignedShort(short value) {
        return toUnsignedInt(value);
    }

    public static int toSignedInt(short value) {
        return value;
    }

    /**
     * Upper-case hex without separators, e.g. BEB002000033. Null gives an empty string.
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            builder.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            builder.append(HEX_DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }

    public static String bytesToHex(byte[] data) {
        return toHexString(data);
    }

    public static String formatBytes(byte[] data) {
        return toHexString(data);
    }

    /**
     * Null, an odd length or a character that is not hex gives null.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * UTF-8 text with trailing NUL bytes and whitespace trimmed. Null gives null.
     */
    public static String bytesToString(byte[] data) {
        if (data == null) {
            return null;
        }
        return new String(data, StandardCharsets.UTF_8).replace("\u0000", "").trim();
    }

    /**
     * Printable ASCII as is, every other byte as '.'. Null gives an empty string.
     */
    public static String toAsciiString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length);
        for (byte b : data) {
            builder.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
        }
        return builder.toString();
    }

    /**
     * IEEE-11073 16-bit SFLOAT, little-endian: a 12-bit signed mantissa and a 4-bit signed
     * exponent above it, value = mantissa * 10^exponent. For example bytes 37 C0 give 0xC037,
     * mantissa 55 and exponent -4, so 0.0055.
     */
    public static float bytesToFloat(byte[] data) {
        int raw = toUnsignedInt(data[0]) | (toUnsignedInt(data[1]) << 8);
        int mantissa = raw & 0x0FFF;
        if (mantissa >= 0x0800) {
            mantissa -= 0x1000;
        }
        int exponent = raw >> 12;
        if (exponent >= 0x08) {
            exponent -= 0x10;
        }
        return (float) (mantissa * Math.pow(10, exponent));
    }

    /**
     * Cuts data into pieces of at most size bytes, in order. Null or empty data gives an empty
     * list.
     */
    public static List<byte[]> splitIntoChunks(byte[] data, int size) {
        List<byte[]> chunks = new ArrayList<>();
        if (data == null) {
            return chunks;
        }
        for (int start = 0; start < data.length; start += size) {
            chunks.add(Arrays.copyOfRange(data, start, Math.min(data.length, start + size)));
        }
        return chunks;
    }

    /**
     * Sum of all bytes, unsigned, modulo 256.
     */
    public static int checksum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += toUnsignedInt(b);
        }
        return sum & 0xFF;
    }
}
