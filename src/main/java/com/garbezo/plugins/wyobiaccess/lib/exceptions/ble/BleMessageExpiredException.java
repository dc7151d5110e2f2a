/*
 * Checked exception with no fields or message; only its type carries meaning.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.ble;

public class BleMessageExpiredException extends Exception {
}
