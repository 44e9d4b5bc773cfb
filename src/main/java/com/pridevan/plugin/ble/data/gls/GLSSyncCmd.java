/*
 * High-level sync commands that GLSSetting.encodeCmdBytes turns into request bytes, selected
 * through the number the constructor stores.
 */
package com.pridevan.plugin.ble.data.gls;

public enum GLSSyncCmd {

    Unknown(0),
    SyncAll(1),
    SyncLast(2),
    SyncFirst(3),
    SyncRange(4),
    SyncIndex(5),
    SyncCount(6),
    ClearData(0x10);

    private int value;

    GLSSyncCmd(int value){
        this.value = value;
    }

    /**
     * Scans values() in order; an unmatched number such as 7 gives Unknown rather than null.
     */
    public static GLSSyncCmd getCmd(int value){
        for (GLSSyncCmd cmd : values()) {
            if (cmd.getValue() == value) {
                return cmd;
            }
        }
        return Unknown;
    }

    public static GLSSyncCmd getRequestCmd(GLSOpCode code){
        if(code == null){
            return Unknown;
        }
        int requestValue = 0xd0 | (code.getValue() & 0xf);
        return getCmd(requestValue);
    }

    public int getValue() {
        return value;
    }
}
