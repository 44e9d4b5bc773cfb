/*
 * Splits a SyncDataResp payload into consecutive 14-byte records and decodes each one as an
 * AHBloodSugarData, which reads the first 13 bytes of each record. Other commands, and null or
 * empty payloads, give an empty list. count is never filled by parsing and stays 0 unless setCount
 * is called.
 */
package com.pridevan.plugin.ble.data.cgm;

import com.pridevan.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class AHBloodSugarSummary extends IDeviceData {

    private int count;
    private List<AHBloodSugarData> list;

    public AHBloodSugarSummary(AHCGMCmd cmd, byte[] srcData) {
        this.cmd = cmd.getValue();
        this.srcData = srcData;
        this.list = new ArrayList<>();
        if(srcData != null && srcData.length > 0){
            ByteBuffer byteBuffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
            if(this.cmd == AHCGMCmd.SyncDataResp.getValue()){
                // One array is refilled for every record; each AHBloodSugarData reads its fields
                // in its constructor, before the next refill.
                byte[] bytes = new byte[14];
                int len = srcData.length;
                do{
                    // A length that is not a multiple of 14 throws BufferUnderflowException on the
                    // last pass; 20 bytes, for example, decode one record and then fail.
                    byteBuffer.get(bytes, 0, 14);
                    list.add(new AHBloodSugarData(cmd, bytes));
                    len -= 14;
                }while(len > 0);
            }
        }
    }

    public AHBloodSugarSummary(List<AHBloodSugarData> list) {
        this.list = list;
    }

    public int getCount() {
        return count;
    }

    public List<AHBloodSugarData> getList() {
        return list;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setList(List<AHBloodSugarData> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        return "AHBloodSugarSummary{" +
                ", count=" + count +
                ", list=" + list +
                '}';
    }
}
