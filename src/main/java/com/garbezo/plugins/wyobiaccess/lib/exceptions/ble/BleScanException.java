/*
 * Checked exception whose fixed message tells the user to turn Bluetooth off and on.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.ble;

public class BleScanException extends Exception {

    @Override
    public String getMessage() {
        return "Scan Exception: Please Turn Bluetooth off and on.";
    }
}
