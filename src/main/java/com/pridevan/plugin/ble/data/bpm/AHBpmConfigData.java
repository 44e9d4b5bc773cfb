/*
 * Decodes a blood pressure monitor's configuration reply from raw bytes, read big-endian. One
 * constructor reads a command byte, a config code byte and, for three configs only, one value
 * byte. The other constructor reads just a two-byte response code into resp. Fields a constructor
 * does not read keep their Java defaults (null, 0, false), and the setters can overwrite any of
 * them afterwards.
 */
package com.pridevan.plugin.ble.data.bpm;

import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AHBpmConfigData extends IDeviceData {
    private AHBpmResp resp;
    private AHBpmConfig config;
    private int currentUser;
    private int timeState;
    private boolean voiceState;

    public AHBpmConfigData(int cmd, byte[] srcData) {
        this.srcData = srcData;

        ByteBuffer byteBuffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
        // The cmd argument is not stored; cmd comes from the first byte of srcData, and an array
        // too short for the reads below throws BufferUnderflowException.
        this.cmd = toUnsignedInt(byteBuffer.get());
        this.config = AHBpmConfig.getConfig(toUnsignedInt(byteBuffer.get()));
        // Only SwitchUser, TimeSync and VoiceControl carry a third byte; for any other config the
        // value fields stay at their defaults.
        if (this.config == AHBpmConfig.SwitchUser) {
            this.currentUser = toUnsignedInt(byteBuffer.get());
        } else if (this.config == AHBpmConfig.TimeSync) {
            this.timeState = toUnsignedInt(byteBuffer.get());
        } else if (this.config == AHBpmConfig.VoiceControl) {
            // Only a byte of exactly 1 counts as on; 0, 2 or 0xFF all give false.
            this.voiceState = toUnsignedInt(byteBuffer.get()) == 1;
        }
    }

    public AHBpmConfigData(byte[] srcData) {
        this.srcData = srcData;
        ByteBuffer byteBuffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
        // The first two bytes form the code, so 0x00 0x02 gives 2; any later bytes are ignored.
        this.resp = AHBpmResp.getResp(toUnsignedInt(byteBuffer.getShort()));
    }

    public AHBpmConfig getConfig() {
        return config;
    }

    public int getCurrentUser() {
        return currentUser;
    }

    public AHBpmResp getResp() {
        return resp;
    }

    public int getTimeState() {
        return timeState;
    }

    public boolean isVoiceState() {
        return voiceState;
    }

    public void setConfig(AHBpmConfig config) {
        this.config = config;
    }

    public void setCurrentUser(int currentUser) {
        this.currentUser = currentUser;
    }

    public void setResp(AHBpmResp resp) {
        this.resp = resp;
    }

    public void setTimeState(int timeState) {
        this.timeState = timeState;
    }

    public void setVoiceState(boolean voiceState) {
        this.voiceState = voiceState;
    }

    @Override
    public String toString() {
        return "AHBpmConfigResp{" +
                ", resp=" + resp +
                ", config=" + config +
                ", currentUser=" + currentUser +
                ", timeState=" + timeState +
                ", voiceState=" + voiceState +
                '}';
    }
}
