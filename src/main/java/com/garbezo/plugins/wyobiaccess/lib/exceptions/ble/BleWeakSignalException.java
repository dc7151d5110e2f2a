/*
 * Checked exception recording a signal strength and the threshold it was compared against.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.ble;

public class BleWeakSignalException extends Exception {

    private int mSignalStrength;
    private int mSignalThreshold;

    public BleWeakSignalException(int threshold, int rssi) {
        super();
        mSignalStrength = rssi;
        mSignalThreshold = threshold;
    }

    @Override
    public String getMessage() {
        // Returns the message from Exception, which the no-argument constructor leaves null.
        return super.getMessage();
    }
}
