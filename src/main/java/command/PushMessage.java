/*
 * Extends BleMessage with a target file, a device sync setting and a pair setting, passing the
 * write type to the parent constructor. Only syncSetting has a setter here, so file and
 * pairSetting stay null and print as null in toString.
 */
package command;

import com.pridevan.plugin.ble.data.BTDevicePairSetting;
import com.pridevan.plugin.ble.data.IDeviceSetting;

import bluetooth.BleMessage;
import bluetooth.BleWriteType;

import java.io.File;

/**
 * 推送消息
 */
public class PushMessage extends BleMessage {
    /**
     * 推送目标文件
     */
    private File file;

    /**
     * 同步配置内容（获取传递进来的配置内容）
     */
    private IDeviceSetting syncSetting;

    /**
     * 绑定配置信息
     */
    private BTDevicePairSetting pairSetting;

    public PushMessage(BleWriteType writeType) {
        super(writeType);
    }

    public void setSyncSetting(IDeviceSetting syncSetting) {
        this.syncSetting = syncSetting;
    }

    @Override
    public String toString() {
        return "IPushMessage{" +
                ", file=" + file +
                ", syncSetting=" + syncSetting +
                ", pairSetting=" + pairSetting +
                "}";
    }
}
