package bluetooth;

/**
 * How a message goes to the device.
 */
public enum BleWriteType {
    Write
}
