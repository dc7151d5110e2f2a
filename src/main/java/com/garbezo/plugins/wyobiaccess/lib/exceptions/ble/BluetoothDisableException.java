/*
 * Checked exception whose getMessage returns a fixed Bluetooth-disabled text.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.ble;

public class BluetoothDisableException extends Exception {
    @Override
    public String getMessage() {
        return "Bluetooth Disabled Exception";
    }
}
