/*
 * Checked exception whose message embeds the integer response code it was given.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.ble;

public class UnknownBleResponseException extends Exception {

    private int mResponseCode;

    public UnknownBleResponseException(int code) {
        mResponseCode = code;
    }


    @Override
    public String getMessage() {
        // For example, code 42 gives "UnknownBleResponseException (Code 42)".
        return "UnknownBleResponseException (Code " + mResponseCode + ")";
    }
}
