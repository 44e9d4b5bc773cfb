package com.pridevan.plugin.ble.data;

import com.pridevan.plugin.ble.utils.BleByteUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of every data object a device sends. The fields are serialised by Gson as they are, so
 * their names reach the app unchanged. utc is in epoch seconds.
 */
public abstract class IDeviceData {
    protected int cmd;
    protected byte[] srcData;
    protected long utc;
    protected String measureTime;
    protected String broadcastId;

    /**
     * Local time as yyyy-MM-dd HH:mm:ss for a utc in seconds.
     */
    public static String formatUtc(long utc) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(new Date(utc * 1000L));
    }

    protected static int toUnsignedInt(byte value) {
        return BleByteUtils.toUnsignedInt(value);
    }

    protected static int toUnsignedInt(short value) {
        return BleByteUtils.toUnsignedInt(value);
    }

    public int getCmd() {
        return cmd;
    }

    public long getUtc() {
        return utc;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setSrcData(byte[] srcData) {
        this.srcData = srcData;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }
}
