/*
 * Checked exception whose message is always the fixed text "Device Not Available".
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.ble;

public class BleStrictModeEnforcementException extends Exception {

    @Override
    public String getMessage() {
        return "Device Not Available";
    }
}
