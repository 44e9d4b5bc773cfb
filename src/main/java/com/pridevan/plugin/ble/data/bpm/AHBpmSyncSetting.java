/*
 * Builds the frame that asks the blood pressure monitor to send stored records. It holds the
 * DataProcess opcode byte, a user number or 0xFF for all users, then 1, wrapped by
 * AojPacket.buildPacket. A 0 in the last byte gives the delete frame built by AHBpmRemoveSetting.
 */
package com.pridevan.plugin.ble.data.bpm;

import aoj.session.AojPacket;

import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AHBpmSyncSetting extends BTDeviceSyncSetting {
    private int userNum;
    private boolean syncAll;

    public AHBpmSyncSetting(int userNum) {
        this.userNum = userNum;
        this.cmd = AHBpmCmd.DataProcess.getValue();
    }

    public AHBpmSyncSetting(boolean syncAll) {
        this.syncAll = syncAll;
        this.cmd = AHBpmCmd.DataProcess.getValue();
    }

    @Override
    public byte[] encodeCmdBytes() {
        int user = this.userNum;
        // syncAll overrides userNum with 0xFF; a userNum above 255 is cut to its low byte, so 256
        // would be sent as 0.
        if(this.syncAll){
            user = 0xFF;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte)getCmd());
        byteBuffer.put((byte)user);
        // 1 marks this as a sync request, where the remove frame sends 0.
        byteBuffer.put((byte)1);
        return AojPacket.buildPacket(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
    }

    @Override
    public int getCmd() {
        return this.cmd;
    }

    public int getUserNum() {
        return userNum;
    }

    public boolean isSyncAll() {
        return syncAll;
    }

    public void setSyncAll(boolean syncAll) {
        this.syncAll = syncAll;
    }

    public void setUserNum(int userNum) {
        this.userNum = userNum;
    }

    @Override
    public String toString() {
        return "AHBpmSyncSetting{" +
                ", userNum=" + userNum +
                ", syncAll=" + syncAll +
                '}';
    }
}
