package com.garbezo.plugins.wyobiaccess.lib.utils;

public class StringHelper {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Pads on the left with '0' up to the given length; a longer value is returned as it is.
     */
    public static String padLeftZeros(String value, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = value.length(); i < length; i++) {
            // Starts at the value's length, so no zero is added once it reaches length; "7" with
            // length 3 gives "007".
            builder.append('0');
        }
        return builder.append(value).toString();
    }
}
