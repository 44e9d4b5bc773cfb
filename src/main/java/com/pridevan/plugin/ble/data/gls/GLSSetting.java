/*
 * Builds the request bytes for glucose record sync from the command given to the constructor.
 * encodeCmdBytes maps each GLSSyncCmd to an opcode byte and an operator byte. Range and index
 * requests also get 16-bit little-endian operands. min, max and index default to 0, so they must
 * be set through their setters before encoding.
 */
package com.pridevan.plugin.ble.data.gls;

import com.pridevan.plugin.ble.data.BTDeviceSyncSetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class GLSSetting extends BTDeviceSyncSetting {

    private GLSOpCode opCode;
    private GLSOperatorValue opValue;
    /**
     * min and max are read only by the SyncRange branch, and index only by the SyncIndex branch.
     */
    private int min, max;
    private int index;

    public GLSSetting(GLSSyncCmd glsCmd){
        // Only the command's number is kept; a null glsCmd throws NullPointerException here.
        this.cmd = glsCmd.getValue();
    }

    @Override
    public byte[] encodeCmdBytes() {
        // SyncAll gives {1, 1}, SyncFirst {1, 5}, SyncLast {1, 6} and SyncCount {4, 1}.
        if (cmd ==  GLSSyncCmd.SyncAll.getValue()) {
            return new byte[] {
                    (byte) (GLSOpCode.GetRecords.getValue() & 0xff),
                    (byte) (GLSOperatorValue.All.getValue() & 0xff)
            };

        }else if (cmd == GLSSyncCmd.SyncFirst.getValue()) {
            return new byte[] {
                    (byte) (GLSOpCode.GetRecords.getValue() & 0xff),
                    (byte) (GLSOperatorValue.First.getValue() & 0xff)
            };

        }else if (cmd == GLSSyncCmd.SyncLast.getValue()) {
            return new byte[] {
                    (byte) (GLSOpCode.GetRecords.getValue() & 0xff),
                    (byte) (GLSOperatorValue.Last.getValue() & 0xff)
            };

        }else if (cmd == GLSSyncCmd.SyncCount.getValue()) {
            return new byte[] {
                    (byte) (GLSOpCode.GetRecordsCount.getValue() & 0xff),
                    (byte) (GLSOperatorValue.All.getValue() & 0xff)
            };

        } else if (cmd == GLSSyncCmd.SyncRange.getValue()) {
            // The 20-byte buffer is larger than the 7 bytes written, and copyOf trims the result
            // to the write position. min and max are cut to their low 16 bits. With min 10 and max
            // 300 the result is 01 04 01 0A 00 2C 01.
            ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put((byte) (GLSOpCode.GetRecords.getValue() & 0xff));
            buffer.put((byte) (GLSOperatorValue.Range.getValue() & 0xff));
            buffer.put((byte) 0x01);
            buffer.putShort((short) min);
            buffer.putShort((short) max);

            return Arrays.copyOf(buffer.array(), buffer.position());

        }else if (cmd == GLSSyncCmd.SyncIndex.getValue()) {
            // Gives 5 bytes: opcode, Greater operator, a fixed 0x01, index as 2 bytes.
            return new byte[] {
                    (byte) (GLSOpCode.GetRecords.getValue() & 0xff),
                    (byte) (GLSOperatorValue.Greater.getValue() & 0xff),
                    (byte) 0x01,
                    (byte) index,
                    (byte) (index >> 8)
            };
        }

        // Commands with no branch here, Unknown and ClearData, produce null, so callers must check
        // before sending.
        return null;
    }

    @Override
    public int getCmd() {
        return cmd;
    }

    public int getIndex() {
        return index;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public GLSOpCode getOpCode() {
        return opCode;
    }

    public GLSOperatorValue getOpValue() {
        return opValue;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setOpCode(GLSOpCode opCode) {
        this.opCode = opCode;
    }

    public void setOpValue(GLSOperatorValue opValue) {
        this.opValue = opValue;
    }

    @Override
    public String toString() {
        return "GLSSetting{" +
                ", cmd=" + cmd +
                ", opCode=" + opCode +
                ", opValue=" + opValue +
                ", min=" + min +
                ", max=" + max +
                ", index=" + index +
                '}';
    }
}
