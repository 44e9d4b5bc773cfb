/*
 * Builds the frame that asks the blood pressure monitor to delete stored records. It holds the
 * DataProcess opcode byte, a user number or 0xFF for all users, then 0, wrapped by
 * AojPacket.buildPacket. It differs from AHBpmSyncSetting only in that last byte, which is 1
 * there.
 */
package com.pridevan.plugin.ble.data.bpm;

import aoj.session.AojPacket;

import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AHBpmRemoveSetting extends BTDeviceSyncSetting {
    private int userNum;
    private boolean removeAll;

    public AHBpmRemoveSetting(int userNum) {
        this.userNum = userNum;
        this.cmd = AHBpmCmd.DataProcess.getValue();
    }

    public AHBpmRemoveSetting(boolean removeAll) {
        this.removeAll = removeAll;
        this.cmd = AHBpmCmd.DataProcess.getValue();
    }

    @Override
    public byte[] encodeCmdBytes() {
        int user = this.userNum;
        // removeAll takes priority, so userNum is ignored whenever it is set; a userNum above 255
        // keeps only its low byte.
        if(this.removeAll){
            user = 0xFF;
        }
        // Only the three written bytes are copied out of the 20-byte buffer.
        ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte)getCmd());
        byteBuffer.put((byte)user);
        byteBuffer.put((byte)0);
        return AojPacket.buildPacket(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
    }

    @Override
    public int getCmd() {
        return this.cmd;
    }

    public int getUserNum() {
        return userNum;
    }

    public boolean isRemoveAll() {
        return removeAll;
    }

    public void setRemoveAll(boolean removeAll) {
        this.removeAll = removeAll;
    }

    public void setUserNum(int userNum) {
        this.userNum = userNum;
    }

    @Override
    public String toString() {
        return "AHBpmRemoveSetting{" +
                ", userNum=" + userNum +
                ", removeAll=" + removeAll +
                '}';
    }
}
