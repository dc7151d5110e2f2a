/*
 * Checked exception whose fixed message asks the user to check their visitor schedule access.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.ble;

public class InvalidBleScheduleException extends Exception {

    @Override
    public String getMessage() {
        return "Invalid Visitor Schedule. Please Check Access";
    }
}
