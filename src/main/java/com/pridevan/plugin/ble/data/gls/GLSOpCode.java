/*
 * Opcodes that GLSSetting writes as the first byte of glucose record requests; getCmd maps a raw
 * number back to a constant.
 */
package com.pridevan.plugin.ble.data.gls;

public enum GLSOpCode {
    Unknown(0),
    GetRecords(1),
    DeleteRecords(2),
    GetRecordsCount(4);

    private int value;

    GLSOpCode(int value){
        this.value = value;
    }

    /**
     * Scans values() in order; any number not listed, such as 3, yields Unknown rather than null.
     */
    public static GLSOpCode getCmd(int value){
        for (GLSOpCode item : values()) {
            if (item.getValue() == value) {
                return item;
            }
        }
        return Unknown;
    }

    public static GLSOpCode getRequestCmd(GLSOpCode code){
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
