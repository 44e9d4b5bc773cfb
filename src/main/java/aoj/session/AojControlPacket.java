/*
 * Parses and builds the authentication control frames: one type byte, an unsigned little-endian
 * 16-bit payload length, then the payload. The constructor parses a received frame and stops early
 * when bytes run short, leaving the remaining fields at their defaults; decodeSessionId and
 * getPayloadInt then read the stored payload. createAuthPacket builds the outgoing reply by
 * AES-encrypting a session id and a timestamp with the session key through DeviceCodec.
 */
package aoj.session;

import com.pridevan.plugin.ble.utils.BleByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AojControlPacket {
    private AuthPacketType type;
    private int payloadLength;
    private byte[] payload;

    public AojControlPacket(byte[] dataArray) {
        if (null == dataArray || dataArray.length <= 0) {
            return;
        }

        ByteBuffer dataBuffer = ByteBuffer.wrap(dataArray).order(ByteOrder.LITTLE_ENDIAN);
        // A type byte outside the known codes yields AuthPacketType.Unknown; parsing continues
        // anyway.
        type = AuthPacketType.fromCode(BleByteUtils.unsignedByte(dataBuffer.get()));

        // >>payload length.
        if (dataBuffer.remaining() < 2) {
            return;
        }
        payloadLength = BleByteUtils.unsignedShort(dataBuffer.getShort());
        // A declared length larger than the bytes left keeps payloadLength but leaves payload
        // null, so both payload readers return 0.
        if (payloadLength > dataBuffer.remaining()) {
            return;
        }
        if (payloadLength > 0) {
            // >>payload
            payload = new byte[payloadLength];
            dataBuffer.get(payload, 0, payloadLength);
        }
    }

    /**
     * Plaintext is 16 bytes: session id (4), Unix seconds (4), then 8 zero bytes. The frame is
     * type (1) + length (2) + ciphertext + checksum (1), so it fills the 20-byte buffer exactly
     * only when encryptAes returns 16 bytes; a longer result throws BufferOverflowException.
     */
    public static byte[] createAuthPacket(AuthPacketType type, byte[] sessionKey, int sessionId) {
        // Seconds since the epoch, narrowed to int.
        int unixTms = (int) (System.currentTimeMillis() / 1000);

        // >>session id
        ByteBuffer payloadBuffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        payloadBuffer.putInt(sessionId);
        // >>unix time stamp
        payloadBuffer.putInt(unixTms);

        // >>checksum code
        int checksum = BleByteUtils.checksum(payloadBuffer.array());
        // >>payload
        byte[] payload = DeviceCodec.encryptAes(payloadBuffer.array(), sessionKey);

        // >>package buffer.
        ByteBuffer packageBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        packageBuffer.put((byte) type.getCode());
        // >>payload length
        packageBuffer.putShort((short) (payload.length + 1));
        // >>payload
        packageBuffer.put(payload);
        // >>checksum code
        packageBuffer.put((byte) checksum);
        return packageBuffer.array();
    }

    /**
     * Copies at most the first 16 payload bytes into a zero-padded block, decrypts it and reads
     * the first four bytes as a little-endian int; an absent payload gives 0.
     */
    public int decodeSessionId(byte[] sessionKey) {
        if (null == payload || payload.length <= 0) {
            return 0;
        }

        byte[] decryptData = new byte[16];
        System.arraycopy(payload, 0, decryptData, 0, payload.length <= 16 ? payload.length : 16);

        byte[] sessionIdBytes = DeviceCodec.decryptAes(decryptData, sessionKey);
        // >>Byte to int
        ByteBuffer resultBuffer = ByteBuffer.wrap(sessionIdBytes).order(ByteOrder.LITTLE_ENDIAN);
        return resultBuffer.getInt();
    }

    public AuthPacketType getType() {
        return type;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * Example: a payload starting 01 00 00 00 returns 1; fewer than four bytes return 0.
     */
    public int getPayloadInt() {
        if (null == payload || payload.length < 4) {
            return 0;
        }

        ByteBuffer payloadBuffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        return payloadBuffer.getInt();
    }

    @Override
    public String toString() {
        return "AojControlPacket{" +
                ", cmd=" + type +
                ", len=" + payloadLength +
                ", payload=" + Arrays.toString(payload) +
                '}';
    }
}
