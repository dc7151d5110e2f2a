/*
 * Checked exception whose fixed message asks the user to enable location services.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.location;

public class LocationServicesDisabledException extends Exception {
    @Override
    public String getMessage() {
        return "Location Services Disabled. Please enable.";
    }
}
