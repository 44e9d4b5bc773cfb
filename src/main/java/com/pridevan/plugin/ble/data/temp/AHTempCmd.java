/*
 * Names the temperature device's command codes, with requests in the 0xD_ range and responses in
 * 0xC_, and maps a raw code or a response back to a constant.
 */
package com.pridevan.plugin.ble.data.temp;

public enum  AHTempCmd {

    Unknown(0),

    StartMeasuring(0xD1),

    SyncTime(0xd2),

    SyncData(0xd3),

    ClearData(0xd4),

    QueryStatus(0xd5),

    ConfigMode(0xD6),

    NewSyncTime(0xd8),

    NewSyncData(0xd9),

    NewStartMeasuring(0xda),

    // --response

    StartMeasuringResp(0xC1),

    SyncTimeResp(0xc2),

    SyncDataResp(0xc3),

    ClearDataResp(0xc4),

    QueryStatusResp(0xc5),

    ConfigModeResp(0xC6),

    NewSyncTimeResp(0xc8),

    NewSyncDataResp(0xc9),

    NewStartMeasuringResp(0xca),

    ErrorDataResp(0xce);

    private int value;

    AHTempCmd(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A code with no match, including 0, yields Unknown and never null.
     */
    public static AHTempCmd getCmd(int value){
        for (AHTempCmd cmd : AHTempCmd.values()){
            if(cmd.getValue() == value)
                return  cmd;
        }
        return  AHTempCmd.Unknown;
    }

    public static AHTempCmd getRequestCmd(AHTempCmd response){
        if(response == AHTempCmd.ErrorDataResp || null == response)
            return AHTempCmd.Unknown;
        // Keeps the low nibble and sets the high one to D: SyncDataResp 0xc3 gives 0xd3, which is
        // SyncData; Unknown gives 0xd0, which matches nothing.
        int value = (response.getValue()& 0x0f) | 0xd0;
        return AHTempCmd.getCmd(value);
    }
}
