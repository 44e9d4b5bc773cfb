package com.pridevan.plugin.ble.data;

import java.util.List;

/**
 * Device types a search reports. Null types means every device.
 */
public class BTScanFilter {
    private List<BTDeviceType> types;

    public BTScanFilter() {
    }

    public List<BTDeviceType> getTypes() {
        return types;
    }
}
