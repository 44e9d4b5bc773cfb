package com.pridevan.plugin.ble.data.temp;

import com.pridevan.plugin.ble.data.IDeviceData;

/**
 * End of a history sync, with the number of records received.
 */
public class AHTempSummary extends IDeviceData {

    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return "AHTempSummary{" +
                ", count=" + count +
                '}';
    }
}
