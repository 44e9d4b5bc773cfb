/*
 * Holds the fields of one communication frame: version, packet and in-packet serial numbers,
 * lengths, command, frame count, data type, payload bytes, and an expected and an actual CRC with
 * a verified flag. Only the frame serial number, packet command and packet serial number can be
 * set from outside. Every other field keeps its default of null, 0 or false, and toString is the
 * only code here that reads them. toString formats the payload bytes through
 * BleByteUtils.formatBytes.
 */
package aoj.gatt;

import com.pridevan.plugin.ble.utils.BleByteUtils;

/**
 * 通信帧
 */
public class ProtoPacket {
    // —— 帧基本信息区 begin
    /**
     * 帧版本信息
     */
    private String commandVersion;

    /**
     * 包序列号
     */
    private String packetSerialNumber;

    /**
     * 当前包长度
     */
    private int totalPacketLength;

    /**
     * 包内序列号
     */
    private int frameSerialNumber;

    /**
     * 包内数据长度
     */
    private int frameLength;
    /**
     * The command, like the version and packet serial number, is kept as a String, while lengths,
     * counts and the data type are ints.
     */
    private String packetCommand;

    /**
     * 校验通过标记
     */
    private boolean verified;

    /**
     * 帧总数
     */
    private int frameCount;

    /**
     * 数据类型
     */
    private int dataType;

    /**
     * 当前帧数据区
     */
    private byte[] contentData;
    // —— 帧基本信息区 end

    // —— 帧校验区 begin
    private String actualCrc;

    private String expectCrc;

    // —— 帧校验区 end

    public ProtoPacket() {

    }

    public void setFrameSerialNumber(int frameSerialNumber) {
        this.frameSerialNumber = frameSerialNumber;
    }

    public void setPacketCommand(String packetCommand) {
        this.packetCommand = packetCommand;
    }

    public void setPacketSerialNumber(String packetSerialNumber) {
        this.packetSerialNumber = packetSerialNumber;
    }

    @Override
    public String toString() {
        // The label reads IProtoPacket rather than the class name, and the verified field is
        // printed under the name isVerified.
        return "IProtoPacket{" + "commandVersion='"
                + commandVersion + '\''
                + ", packetSerialNumber='"
                + packetSerialNumber + '\''
                + ", totalPacketLength="
                + totalPacketLength
                + ", frameSerialNumber="
                + frameSerialNumber
                + ", frameLength=" + frameLength
                + ", packetCommand='"
                + packetCommand + '\''
                + ", isVerified=" + verified
                + ", frameCount=" + frameCount
                + ", dataType=" + dataType
                + ", contentData="
                + BleByteUtils.formatBytes(contentData)
                + ", actualCRC='" + actualCrc
                + '\'' + ", expectCRC='"
                + expectCrc + '\'' + '}';
    }
}
