/*
 * Operator codes that GLSSetting writes right after the opcode in glucose record requests; getCmd
 * turns a raw number back into a constant.
 */
package com.pridevan.plugin.ble.data.gls;

public enum GLSOperatorValue {

    Unknown(0),
    All(1),
    Less(2),
    Greater(3),
    Range(4),
    First(5),
    Last(6);

    private int value;

    GLSOperatorValue(int value){
        this.value = value;
    }

    /**
     * A number outside 0 to 6, such as 7, falls back to Unknown rather than null.
     */
    public static GLSOperatorValue getCmd(int value){
        for (GLSOperatorValue item : values()) {
            if (item.getValue() == value) {
                return item;
            }
        }
        return Unknown;
    }

    public static GLSOperatorValue getRequestCmd(GLSOpCode code){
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
