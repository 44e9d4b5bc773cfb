/*
 * Static helpers for a device session. They map a model name or message key to a numeric device
 * type, compute an 8-bit checksum over a byte prefix, build a 32-character hex signature from a
 * MAC and a timestamp, and run AES-CBC without padding. buildDeviceSignature relies on xorToInt to
 * combine each half of the MAC with the timestamp bytes. The other methods stand alone and share
 * only the model table, which is read-only after class loading.
 */
package aoj.session;

import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.utils.BleByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DeviceCodec {
    /**
     * Keys are stored upper-case, and resolveDeviceType upper-cases its input, so model lookup
     * ignores case; the static block fills the map once and later code only reads it.
     */
    private static Map<String, BTDeviceType> deviceTypeByModel = new ConcurrentSkipListMap<>();

    static {
        deviceTypeByModel.put("AOJ-20A", BTDeviceType.Thermometer);
        deviceTypeByModel.put("AOJ-70A", BTDeviceType.Oximeter);
        deviceTypeByModel.put("AOJ-70B", BTDeviceType.Oximeter);
        deviceTypeByModel.put("AOJ-70C", BTDeviceType.Oximeter);
        deviceTypeByModel.put("AOJ-70D", BTDeviceType.Oximeter);
        deviceTypeByModel.put("AOJ-30B", BTDeviceType.BloodPressureMeter);
        deviceTypeByModel.put("AOJ-25A", BTDeviceType.DigitalThermometer);
        deviceTypeByModel.put("AOJ-25B", BTDeviceType.DigitalThermometer);
        deviceTypeByModel.put("AOJ-25C", BTDeviceType.DigitalThermometer);
        deviceTypeByModel.put("AOJ-25D", BTDeviceType.DigitalThermometer);
    }

    public DeviceCodec() {
    }

    /**
     * The model table is tried first, and the message key is used only when the model is null,
     * empty or not listed; e.g. model "aoj-70b" becomes "AOJ-70B" and yields the Oximeter value
     * even when msgKey is set.
     */
    public static int resolveDeviceType(String model, String msgKey) {
        if (model != null && model.length() > 0) {
            String uprModel = model.toUpperCase();
            if (deviceTypeByModel.containsKey(uprModel)) {
                return deviceTypeByModel.get(uprModel).getValue();
            }
        }

        if (msgKey != null && msgKey.length() != 0) {
            if (msgKey.startsWith("470005")) {
                return BTDeviceType.BloodGlucoseMeter.getValue();
            } else {
                // Any other key that decodes to at least 7 bytes (14 hex characters) returns its
                // first byte, unsigned, as the type value, without checking it against
                // BTDeviceType; e.g. a key starting "2A" gives 42. A shorter or undecodable key
                // gives Unknown.
                byte[] msgCodeArr = BleByteUtils.hexToBytes(msgKey);
                return msgCodeArr != null && msgCodeArr.length >= 7 ? BleByteUtils.toUnsignedInt(msgCodeArr[0]) : BTDeviceType.Unknown.getValue();
            }
        } else {
            return BTDeviceType.Unknown.getValue();
        }
    }

    /**
     * Only the first length bytes are covered, so length must not exceed msgArray.length, and
     * length 0 gives 0. Each byte is folded in low bit first: after every right shift the constant
     * 140 is XORed in when the dropped bit was 1, which keeps crc within 0..255.
     */
    public static int computeCrc8(byte[] msgArray, int length) {
        int crc = 0;

        for(int i = 0; i < length; ++i) {
            crc ^= BleByteUtils.toUnsignedInt(msgArray[i]);

            for(int j = 0; j < 8; ++j) {
                int mix = crc & 1;
                crc >>= 1;
                if (mix == 1) {
                    crc = BleByteUtils.toUnsignedInt((byte)(crc ^ 140));
                }
            }
        }

        return crc;
    }

    /**
     * After the colons are removed, the MAC must decode to at least 6 bytes, or the second get
     * throws BufferUnderflowException. Bytes 0-2 and 3-5 each gain a zero fourth byte and are
     * XORed with the little-endian timestamp. Example: MAC AA:BB:CC:... with ts 0x01020304 gives
     * data 04 03 02 01, so the first half becomes AE B8 CE 01, read as 0x01CEB8AE.
     */
    public static String buildDeviceSignature(String mac, int ts) {
        if (mac != null && mac.length() != 0) {
            String sn = mac.replace(":", "");
            ByteBuffer b = ByteBuffer.allocate(4);
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(ts);
            byte[] data = b.array();
            ByteBuffer sb = ByteBuffer.wrap(BleByteUtils.hexToBytes(sn));
            sb.order(ByteOrder.LITTLE_ENDIAN);
            byte[] msgArray = new byte[4];
            sb.get(msgArray, 0, 3);
            byte[] macArray = new byte[4];
            sb.get(macArray, 0, 3);
            // %X prints an int as an unsigned 32-bit value, so padding to 16 digits leaves the top
            // 8 digits zero, e.g. 0000000001CEB8AE.
            String result1 = String.format("%016X", xorToInt(msgArray, data));
            String result2 = String.format("%016X", xorToInt(macArray, data));
            return String.format("%s%s", result1, result2);
        } else {
            return null;
        }
    }

    /**
     * The IV is a freshly allocated 16-byte array, so it is identical on every call and matches
     * encryptAes. With NoPadding, cipherData must be a multiple of 16 bytes and key a valid AES
     * length. Any failure is printed and returns null, so callers must check for null.
     */
    public static byte[] decryptAes(byte[] cipherData, byte[] key) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            byte[] initValue = new byte[16];
            IvParameterSpec ivSpec = new IvParameterSpec(initValue);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            return cipher.doFinal(cipherData);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same IV and mode as decryptAes, so its output decrypts there with the same key;
     * original must already be a multiple of 16 bytes, or doFinal throws and null is returned.
     */
    public static byte[] encryptAes(byte[] original, byte[] key) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            byte[] initValue = new byte[16];
            IvParameterSpec ivSpec = new IvParameterSpec(initValue);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            return cipher.doFinal(original);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A length mismatch returns 0, which can't be told apart from a real XOR result of 0.
     * Otherwise only the first four XORed bytes are read, little-endian, so arrays shorter than 4
     * throw BufferUnderflowException.
     */
    public static int xorToInt(byte[] msgArray, byte[] macArray) {
        if (msgArray.length != macArray.length) {
            return 0;
        } else {
            byte[] result = new byte[msgArray.length];

            for(int i = 0; i < msgArray.length; ++i) {
                result[i] = (byte)(msgArray[i] ^ macArray[i]);
            }

            ByteBuffer sb = ByteBuffer.wrap(result);
            sb.order(ByteOrder.LITTLE_ENDIAN);
            return sb.getInt();
        }
    }
}
