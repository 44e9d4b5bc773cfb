/*
 * Decodes one notification frame from a device into an IDeviceData object, choosing the layout
 * from the frame's first byte. 0xAA frames are temperature frames, or glucose (CGM) frames when
 * the two-argument constructor is given BloodGlucoseMeter. 0xD0 frames carry a length-prefixed
 * blood-pressure payload, and 0x80 to 0x82 are pulse-oximeter frames. All decoding happens inside
 * the constructors, which fill type, cmd, payload, checkNum and dataObj; callers then read
 * getDeviceData, getCmd and getSrcData. The static buildPacket goes the other way and frames
 * outgoing command bytes with a header and a CRC-8.
 */
package aoj.session;

import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.IDeviceData;
import com.pridevan.plugin.ble.data.bpm.AHBpmConfigData;
import com.pridevan.plugin.ble.data.bpm.AHBpmData;
import com.pridevan.plugin.ble.data.bpm.AHBpmDeviceSn;
import com.pridevan.plugin.ble.data.bpm.AHBpmErrorData;
import com.pridevan.plugin.ble.data.bpm.AHBpmProcessData;
import com.pridevan.plugin.ble.data.bpm.AHBpmStatus;
import com.pridevan.plugin.ble.data.bpm.AHBpmSyncResp;
import com.pridevan.plugin.ble.data.cgm.AHBloodSugarData;
import com.pridevan.plugin.ble.data.cgm.AHBloodSugarSummary;
import com.pridevan.plugin.ble.data.cgm.AHCGMCmd;
import com.pridevan.plugin.ble.data.cgm.AHCGMStatus;
import com.pridevan.plugin.ble.data.cgm.AHCGMSummary;
import com.pridevan.plugin.ble.data.cgm.AHCGMTimeResp;
import com.pridevan.plugin.ble.data.po.AHPlethysmogram;
import com.pridevan.plugin.ble.data.po.AHSpO2;
import com.pridevan.plugin.ble.data.po.AHSpO2Alarm;
import com.pridevan.plugin.ble.data.temp.AHTempCmd;
import com.pridevan.plugin.ble.data.temp.AHTempData;
import com.pridevan.plugin.ble.data.temp.AHTempErrorData;
import com.pridevan.plugin.ble.data.temp.AHTempModeData;
import com.pridevan.plugin.ble.data.temp.AHTempStatus;
import com.pridevan.plugin.ble.utils.BleByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AojPacket {

    //数据包类型
    public static final int PACKET_CMD_PO = 0x80;
    public static final int PACKET_CMD_TEMP = 0xAA;
    public static final int PACKET_CMD_BPM = 0xD0;

    /**
     * Second byte of a temperature or CGM frame; BPM and PO frames never set it.
     */
    private int type;
    /**
     * Command byte of temperature and CGM frames; it stays 0 for BPM and PO frames, so getCmd
     * returns 0 for those.
     */
    private int cmd;
    private byte[] payload;

    private int battery;

    /**
     * Checksum byte exactly as read from the frame; it stays 0 when the frame ends before it.
     */
    private int checkNum;

    // cgm confirm code
    private int respValue;

    /**
     * Decoded result; null whenever the frame is too short or its code has no mapping.
     */
    private IDeviceData dataObj;
    /**
     * Held by reference, not copied, so later changes the caller makes to the array show through
     * getSrcData; parseTempPacket also takes the frame length from it.
     */
    private byte[] srcData;
    private int packetType;

    /**
     * An empty array returns at once, leaving every field except srcData at its default.
     */
    public AojPacket(byte[] data) {
        srcData = data;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer = buffer.order(ByteOrder.BIG_ENDIAN);

        if (!buffer.hasRemaining()) {
            return;
        }
        byte code = buffer.get();
        packetType = BleByteUtils.byteToInt(code);
        if (packetType == PACKET_CMD_TEMP) {
            parseTempPacket(buffer, data.length);
            return;
        }

        if (packetType == PACKET_CMD_BPM) {
            // BPM layout: 0xD0, one skipped byte, a length byte, len payload bytes, then an
            // optional checksum. For example D0 xx 02 a b cs gives payload {a, b}, which
            // parseBpmPacket turns into AHBpmConfigData.
            if (buffer.remaining() < 2) {
                return;
            }
            buffer.get();
            //len
            code = buffer.get();
            int len = BleByteUtils.byteToInt(code);
            System.err.println("len =" + len + "; size=" + data.length + "; pos=" + buffer.position());
            // A frame shorter than its declared length is dropped with dataObj left null.
            if (buffer.remaining() < len) {
                return;
            }
            payload = new byte[len];
            buffer.get(payload, 0, payload.length);
            //check sum
            if (buffer.hasRemaining()) {
                buffer.get();
            }
            parseBpmPacket(payload);
            return;
        }

        //PO data
        if ((packetType & PACKET_CMD_PO) == PACKET_CMD_PO) {
            parsePoPacket(packetType, buffer, data.length);
        }
    }


    /**
     * Decodes only 0xAA frames, and BloodGlucoseMeter switches them to the CGM layout; every other
     * leading byte, including BPM and PO codes, yields an empty packet.
     */
    public AojPacket(byte[] data, BTDeviceType type) {
        srcData = data;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer = buffer.order(ByteOrder.BIG_ENDIAN);

        if (!buffer.hasRemaining()) {
            return;
        }
        byte code = buffer.get();
        packetType = BleByteUtils.byteToInt(code);
        if (packetType == PACKET_CMD_TEMP) {
            if (BTDeviceType.BloodGlucoseMeter == type) {
                parseCgmPacket(buffer, data.length);
            } else {
                parseTempPacket(buffer, data.length);
            }
        }
    }


    /**
     * Commands not listed here return null, and the caller leaves dataObj null; a returned object
     * is stamped with the command's value.
     */
    private IDeviceData createTempData(AHTempCmd cmd, byte[] payload) {
        IDeviceData data = null;
        switch (cmd) {
            case NewStartMeasuringResp:
            case StartMeasuringResp:
            case SyncDataResp:
                data = new AHTempData(payload);
                break;

            case QueryStatusResp:
                data = new AHTempStatus(payload);
                break;
            case ErrorDataResp:
                data = new AHTempErrorData(payload);
                break;
            case ConfigModeResp:
                data = new AHTempModeData(payload);
                break;
            case NewSyncDataResp:
                data = new AHTempData(cmd, payload);
                break;
        }
        if (data != null) {
            data.setCmd(cmd.getValue());
        }
        return data;
    }

    /**
     * size is the whole frame length including the leading byte. 0x80 needs 1 + 11 + 1 = 13 bytes,
     * ignores any bytes past those and yields nothing if shorter. 0x81 and 0x82 take every byte
     * after the first as payload, with no checksum stripped.
     */
    private void parsePoPacket(int packetType, ByteBuffer buffer, int size) {
        if (packetType == PACKET_CMD_PO) {
            if (size >= 13) {
                byte[] poPayload = new byte[11];
                buffer.get(poPayload, 0, poPayload.length);
                // 1 byte checksum
                byte code = buffer.get();
                checkNum = BleByteUtils.byteToInt(code);
                dataObj = new AHPlethysmogram(poPayload);
            }
            return;
        }

        if (packetType == PACKET_CMD_PO + 1) {
            int paySize = size - 1;
            byte[] poPayload = new byte[paySize];
            buffer.get(poPayload, 0, poPayload.length);
            dataObj = new AHSpO2(poPayload);
            return;
        }

        if (packetType == PACKET_CMD_PO + 2) {
            int paySize = size - 1;
            byte[] poPayload = new byte[paySize];
            buffer.get(poPayload, 0, poPayload.length);
            dataObj = new AHSpO2Alarm(poPayload);
        }
    }

    /**
     * CGM layout after 0xAA: a 2-byte big-endian length, type, cmd, payload, an optional confirm
     * byte, then the checksum. Four bytes must follow the lead byte before any field is read.
     */
    private void parseCgmPacket(ByteBuffer buffer, int size) {
        if (buffer.remaining() < 4) {
            return;
        }
        //len
        int len = BleByteUtils.shortToInt(buffer.getShort());
        //type
        byte code = buffer.get();
        type = BleByteUtils.byteToInt(code);
        code = buffer.get();
        cmd = BleByteUtils.byteToInt(code);

        // size - 6 removes the five header bytes and one checksum, and len - 2 removes type and
        // cmd, which len counts. For example, size 20 and len 12 give min(10, 14) = 10 payload
        // bytes; zero or less reads no payload.
        int paySize = size - 6;
        paySize = Math.min(len - 2, paySize);

        System.err.println(" len >>" + paySize + "; pSize=" + size);
        if (paySize > 0 && paySize < size) {
            payload = new byte[paySize];
            buffer.get(payload, 0, payload.length);
        }

        System.err.println("len >>" + len + "; paySize=" + paySize + "; payload=" + BleByteUtils.toHexString(payload));

        boolean dataCmd = cmd == AHCGMCmd.LatestDataResp.getValue() || cmd == AHCGMCmd.SyncDataResp.getValue()
                || cmd == AHCGMCmd.QueryStatusResp.getValue() || cmd == AHCGMCmd.QueryHistoryResp.getValue()
                || cmd == AHCGMCmd.SyncTimeResp.getValue();
        // These commands cannot be decoded without a payload, so no dataObj is produced for them.
        if (dataCmd && payload == null) {
            return;
        }

        if (cmd == AHCGMCmd.LatestDataResp.getValue() || cmd == AHCGMCmd.SyncDataResp.getValue()) {
            IDeviceData sugarData;
            // A SyncDataResp payload longer than 14 bytes becomes a summary, and 14 or fewer a
            // single reading; LatestDataResp is always a single reading.
            if (cmd == AHCGMCmd.SyncDataResp.getValue() && payload.length > 14) {
                sugarData = new AHBloodSugarSummary(AHCGMCmd.getCmd(cmd), payload);
            } else {
                sugarData = new AHBloodSugarData(AHCGMCmd.getCmd(cmd), payload);
            }
            dataObj = sugarData;
        } else if (cmd == AHCGMCmd.QueryStatusResp.getValue()) {
            dataObj = new AHCGMStatus(payload);
        } else if (cmd == AHCGMCmd.QueryHistoryResp.getValue()) {
            dataObj = new AHCGMSummary(payload);
        } else if (cmd == AHCGMCmd.SyncTimeResp.getValue()) {
            dataObj = new AHCGMTimeResp(payload);
        } else {
            //data confirm code
            if (!buffer.hasRemaining()) {
                return;
            }
            code = buffer.get();
            respValue = BleByteUtils.byteToInt(code);
        }
        //1 byte checksum
        if (!buffer.hasRemaining()) {
            return;
        }
        code = buffer.get();
        checkNum = BleByteUtils.byteToInt(code);
    }


    /**
     * Builds the frame 0xBE 0xB0, data length, data, then CRC-8 over all the preceding bytes; 2
     * data bytes give a 6-byte frame. Null or empty input returns null. Both buffers hold 20
     * bytes, so data over 16 bytes makes ByteBuffer.put throw BufferOverflowException.
     */
    public static byte[] buildPacket(byte[] data) {
        if (data == null || data.length == 0)
            return null;

        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer = buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) 0xbe);
        buffer.put((byte) 0xb0);
        buffer.put((byte) data.length);
        buffer.put(data);
        byte[] cmd = buffer.array();
        // Trimming to the written bytes keeps the zero padding of the 20-byte buffer out of the
        // CRC.
        cmd = Arrays.copyOf(cmd, buffer.position());
        int code = DeviceCodec.computeCrc8(cmd, cmd.length);
        ByteBuffer tBuffer = ByteBuffer.allocate(20);
        tBuffer = tBuffer.order(ByteOrder.BIG_ENDIAN);
        tBuffer.put(cmd);
        tBuffer.put((byte) code);
        byte[] result = tBuffer.array();
        return Arrays.copyOf(result, tBuffer.position());
    }


    private void parseTempPacket(ByteBuffer buffer, int size) {
        if (buffer.remaining() < 2) {
            return;
        }
        byte code = buffer.get();
        type = BleByteUtils.byteToInt(code);
        code = buffer.get();
        cmd = BleByteUtils.byteToInt(code);

        if (cmd == AHTempCmd.StartMeasuringResp.getValue()
                || cmd == AHTempCmd.ErrorDataResp.getValue() ||
                cmd == AHTempCmd.NewStartMeasuringResp.getValue()) {

            // The payload is everything between cmd and the final checksum byte. For example, a
            // 9-byte frame sits at position 3 here, giving 5 payload bytes with byte 8 as the
            // checksum; a 3-byte frame gives -1 and is dropped.
            int paySize = this.srcData.length - buffer.position() - 1;
            if (paySize < 0) {
                return;
            }
            payload = new byte[paySize];
            buffer.get(payload, 0, payload.length);

            dataObj = createTempData(AHTempCmd.getCmd(cmd), payload);
            //1 byte checksum
            code = buffer.get();
            checkNum = BleByteUtils.byteToInt(code);
            return;
        }

        //new sync data
        if (cmd == AHTempCmd.NewSyncDataResp.getValue()) {
            // This fixed layout subtracts the lead, type, cmd and checksum bytes; the check keeps
            // one byte in the buffer for the checksum read.
            int paySize = size - 4;
            if (paySize < 0 || paySize >= buffer.remaining()) {
                return;
            }
            payload = new byte[paySize];
            buffer.get(payload, 0, payload.length);
            dataObj = createTempData(AHTempCmd.getCmd(cmd), payload);
            checkNum = BleByteUtils.byteToInt(buffer.get());
            return;
        }

        if (!buffer.hasRemaining()) {
            return;
        }
        // Every remaining command carries its own length byte.
        int len = BleByteUtils.byteToInt(buffer.get());
        if (len <= 0) {
            // A zero-length SyncDataResp still yields an AHTempData built from one zero byte;
            // other zero-length commands yield nothing.
            if (cmd == AHTempCmd.SyncDataResp.getValue()) {
                dataObj = new AHTempData(new byte[]{0});
                dataObj.setCmd(cmd);
            }
            //1 byte check num
            if (buffer.hasRemaining()) {
                code = buffer.get();
                checkNum = BleByteUtils.byteToInt(code);
            }
            return;
        }

        // A truncated frame is dropped, but type and cmd stay set, so getCmd still reports the
        // command; TempGattLink relies on this for SyncDataResp.
        if (buffer.remaining() < len) {
            return;
        }
        payload = new byte[len];
        buffer.get(payload, 0, payload.length);
        dataObj = createTempData(AHTempCmd.getCmd(cmd), payload);
        //1 byte check num
        if (buffer.hasRemaining()) {
            code = buffer.get();
            checkNum = BleByteUtils.byteToInt(code);
        }

    }

    /**
     * data is only the BPM payload, with the 0xD0 header already stripped by the constructor.
     */
    private void parseBpmPacket(byte[] data) {
        System.err.println("parseBpmPacket >> " + BleByteUtils.toHexString(data));

        if (data == null || data.length == 0) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer = buffer.order(ByteOrder.BIG_ENDIAN);
        byte code = buffer.get();
        int value = BleByteUtils.byteToInt(code);
        //设置
        if (data.length == 2) {
            dataObj = new AHBpmConfigData(data);
            return;
        }

        if (value == 0xcb) {
            dataObj = new AHBpmProcessData(data);
            return;
        }

        if (value == 0xcc) {
            AHBpmData res = new AHBpmData(data);
            // For an error reading, AHBpmErrorData is built from the value returned by
            // getSystolic. Codes not tested below leave dataObj null.
            if (res.isError()) {
                dataObj = new AHBpmErrorData(res.getSystolic());
            } else {
                dataObj = res;
            }
            return;
        }

        if (value == 0xd8) {
            dataObj = new AHBpmStatus(data);
            return;
        }
        if (value == 0xd7) {
            dataObj = new AHBpmSyncResp(data);
            return;
        }

        if (value == 0xd9) {
            dataObj = new AHBpmConfigData(value, data);
            return;
        }

        if (value == 0xd6) {
            dataObj = new AHBpmDeviceSn(data);
            return;
        }
    }

    public IDeviceData getDeviceData() {
        return dataObj;
    }

    public byte[] getSrcData() {
        return this.srcData;
    }

    public int getCmd() {
        return cmd;
    }

    @Override
    public String toString() {
        return "AojPacket{" +
                ", srcData=" + Arrays.toString(srcData) +
                ", type=" + type +
                ", cmd=" + cmd +
                ", payload=" + Arrays.toString(payload) +
                ", battery=" + battery +
                ", checkNum=" + checkNum +
                ", dataObj=" + dataObj +
                '}';
    }

}
