/*
 * Builds outgoing command frames for the blood pressure monitor's configuration operations. The
 * constructor used decides which payload is kept: captured time bytes for TimeSync and SystemTime,
 * a user number, or a voice flag. encodeCmdBytes picks a byte layout by config, writes the opcode
 * from getCmd as one or two bytes, appends that payload and hands the result to
 * AojPacket.buildPacket. Response alone returns a fixed byte string instead.
 */
package com.pridevan.plugin.ble.data.bpm;

import aoj.session.AojPacket;

import com.pridevan.plugin.ble.data.BTCurrentTime;
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;
import com.pridevan.plugin.ble.utils.BleByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AHBpmConfigSetting extends BTDeviceSyncSetting {
    private AHBpmConfig config;
    /**
     * Time payload for TimeSync and SystemTime; filled in the constructor or lazily on the first
     * encode, then reused by every later encode.
     */
    private byte[] utcBytes;
    private int user;
    private boolean voiceState;

    /**
     * The time is read here, so a setting built now and encoded later sends the time of
     * construction unless setUtcBytes replaces it.
     */
    public AHBpmConfigSetting(AHBpmConfig config) {
        this.config = config;
        if(this.config == AHBpmConfig.TimeSync){
            this.utcBytes = BTCurrentTime.getBpmTime();
        }

        if(this.config == AHBpmConfig.SystemTime){
            this.utcBytes = BTCurrentTime.getBpmSystemTime();
        }
    }

    /**
     * Only the user number is stored; it is sent by the fallback branch of encodeCmdBytes, which
     * handles configs that none of the named branches matches.
     */
    public AHBpmConfigSetting(AHBpmConfig config,int user) {
        this.config = config;
        this.user = user;
    }

    public AHBpmConfigSetting(AHBpmConfig config,boolean voiceState) {
        this.config = config;
        this.voiceState = voiceState;
    }

    @Override
    public byte[] encodeCmdBytes() {
        // A null config yields null instead of a frame, so callers must handle a null result.
        if(config == null){
            return null;
        }
        if(config == AHBpmConfig.TimeSync){
            if(this.utcBytes == null){
                this.utcBytes = BTCurrentTime.getBpmTime();
            }
            // The buffer has ten spare bytes, but only the written part up to position is copied
            // out; for example, 7 time bytes would give the 1 opcode byte plus 7, an 8-byte body.
            ByteBuffer byteBuffer = ByteBuffer.allocate(10 + this.utcBytes.length).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put((byte)getCmd());
            byteBuffer.put(this.utcBytes);
            return AojPacket.buildPacket(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        }else if(config == AHBpmConfig.VoiceControl){
            ByteBuffer byteBuffer = ByteBuffer.allocate(10).order(ByteOrder.BIG_ENDIAN);
            // 0xD903 does not fit in one byte, so it is written as the two bytes 0xD9 0x03,
            // followed by 1 for on or 0 for off.
            byteBuffer.putShort((short)getCmd());
            byteBuffer.put((byte)(this.voiceState? 1: 0) );
            return AojPacket.buildPacket(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        }else if(config == AHBpmConfig.StatusSync || config == AHBpmConfig.StartMeasuring || config == AHBpmConfig.StopMeasuring
                || config == AHBpmConfig.CancelVoicePrompt || config == AHBpmConfig.OnlineCheck || config == AHBpmConfig.PowerOff){
            ByteBuffer byteBuffer = ByteBuffer.allocate(10).order(ByteOrder.BIG_ENDIAN);
            // These six configs send their one-byte opcode alone; StartMeasuring, for example, is
            // the single byte 0xC0.
            byteBuffer.put((byte)getCmd());
            return AojPacket.buildPacket(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        }else if(config == AHBpmConfig.GetSn){
            ByteBuffer byteBuffer = ByteBuffer.allocate(10).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put((byte)getCmd());
            // GetSn sends 0xD6 followed by one zero byte.
            byteBuffer.put((byte) 0 );
            return AojPacket.buildPacket(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        }else if(config == AHBpmConfig.SystemTime){
            if(this.utcBytes == null){
                this.utcBytes = BTCurrentTime.getBpmSystemTime();
            }
            ByteBuffer byteBuffer = ByteBuffer.allocate(10 + this.utcBytes.length).order(ByteOrder.BIG_ENDIAN);
            // 0xD902 is written as the two bytes 0xD9 0x02 before the system time bytes.
            byteBuffer.putShort((short)getCmd());
            byteBuffer.put(this.utcBytes);
            return AojPacket.buildPacket(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        }else if(config == AHBpmConfig.Response){
            // Response skips both getCmd and buildPacket and goes out as this fixed byte string.
            return BleByteUtils.hexToBytes("BEB002000033");
        }else{
            // Every config not named above, SwitchUser among them, sends 0xD9 0x01 and then the
            // user as one byte; only the low 8 bits survive, so user 257 goes out as 0x01.
            ByteBuffer byteBuffer = ByteBuffer.allocate(10).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.putShort((short)getCmd());
            byteBuffer.put((byte)this.user);
            return AojPacket.buildPacket(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        }
    }

    @Override
    public int getCmd() {
        if(config == AHBpmConfig.StatusSync){
            return 0xD8;
        }else if(config == AHBpmConfig.TimeSync){
            return 0xB1;
        }else if(config == AHBpmConfig.VoiceControl){
            return 0xD903;
        }else if(config == AHBpmConfig.StartMeasuring){
            return 0xC0;
        }else if(config == AHBpmConfig.StopMeasuring){
            return 0xC1;
        }else if(config == AHBpmConfig.CancelVoicePrompt){
            return 0xC2;
        }else if(config == AHBpmConfig.OnlineCheck){
            return 0xB0;
        }else if(config == AHBpmConfig.Response){
            // encodeCmdBytes never calls getCmd for Response, so this value only reaches code that
            // calls getCmd directly.
            return 0xBEB0;
        }else if(config == AHBpmConfig.GetSn){
            return 0xD6;
        } else if(config == AHBpmConfig.SystemTime){
            return 0xD902;
        } else if(config == AHBpmConfig.PowerOff){
            return 0xD0;
        }else{
            // Fallback for every other config, SwitchUser included, and for a null config.
            return 0xD901;
        }
    }

    public int getUser() {
        return user;
    }

    public byte[] getUtcBytes() {
        return utcBytes;
    }

    public boolean isVoiceState() {
        return voiceState;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public void setUtcBytes(byte[] utcBytes) {
        this.utcBytes = utcBytes;
    }

    public void setVoiceState(boolean voiceState) {
        this.voiceState = voiceState;
    }

    @Override
    public String toString() {
        return "AHBpmConfigSetting{" +
                ", config=" + config +
                ", utcBytes=" + BleByteUtils.toHexString(utcBytes) +
                ", user=" + user +
                ", voiceState=" + voiceState +
                '}';
    }
}
