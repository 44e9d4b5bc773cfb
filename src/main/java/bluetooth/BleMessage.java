package bluetooth;

/**
 * A message for one device: its bytes, command code and the key its result is reported with.
 */
public class BleMessage {
    private final BleWriteType writeType;
    private byte[] data;
    private int cmd;
    private String msgKey;
    private String deviceMac;

    public BleMessage(BleWriteType writeType) {
        this.writeType = writeType;
    }

    public BleWriteType getWriteType() {
        return writeType;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public String getMsgKey() {
        return msgKey;
    }

    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }
}
