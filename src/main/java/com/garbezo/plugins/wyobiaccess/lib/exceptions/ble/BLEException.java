/*
 * Checked, parcelable exception carrying an integer reason code that selects a fixed
 * human-readable message. The reason is its only state: writeToParcel stores it and the private
 * parcel constructor reads it back, so the message and cause are rebuilt on the receiving side
 * from the code alone.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.ble;

import android.os.Parcel;
import android.os.Parcelable;

public class BLEException extends Exception implements Parcelable {
    /**
     * Reason codes; the numbering skips 8 and 12, and getMessage has dedicated text for only some
     * of them.
     */
    public static final int BLE_REASON_FAILED_ACCESS_SCHEDULE = 1;
    public static final int BLE_REASON_FAILED_ACCESS_GATEMAGIC = 2;
    public static final int BLE_REASON_FAILED_ACCESS_LOCKED = 3;
    public static final int BLE_REASON_FAILED_ACCESS_SUSPENDED = 4;
    public static final int BLE_REASON_FAILED_COUNTS_DEPLETED = 5;
    public static final int BLE_REASON_FAILED_PIN_OUT_OF_RANGE = 6;
    public static final int BLE_REASON_FAILED_WRONG_PIN = 7;
    public static final int BLE_REASON_FAILED_WRONG_SERIAL = 9;
    public static final int BLE_REASON_FAILED_WRONG_GATE_INFO = 10;
    public static final int BLE_REASON_FAILED_MESSAGE_EXPIRED = 11;
    public static final int BLE_REASON_FAILED_DECRYPTION_FAILED = 13;
    public static final int BLE_REASON_FAILED_TRIGGER_EXCEPTION = 14;
    public static final int BLE_REASON_FAILED_BLE_EXCEPTION = 15;
    public static final int BLE_REASON_FAILED_GATE_NOT_FOUND = 16;
    public static final int BLE_REASON_FAILED_BLE_SCAN = 17;
    public static final int BLE_REASON_FAILED_GATE_CONFIGURATION_EXCEPTION = 18;
    public static final int BLE_REASON_FAILED_CONNECTION = 19;
    public static final int BLE_REASON_FAILED_TRANSACTION_CANCELLED = 20;
    public static final int BLE_REASON_FAILED_TIMEOUT = 21;
    public static final int BLE_REASON_FAILED_INTERNAL = 22;




    /**
     * Reason code, expected to be one of the constants above; any value without a case in
     * getMessage yields the unknown-exception text.
     */
    private int mReason;

    @Override
    public int describeContents() {
        // Zero because the parcel holds no file descriptors, only one int.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the reason is written, so message text and stack trace are not carried across the
        // parcel.
        dest.writeInt(this.getReason());
    }

    /**
     * Required by Parcelable to rebuild instances; its read order must match the single writeInt
     * in writeToParcel.
     */
    public static final Parcelable.Creator<BLEException> CREATOR = new Parcelable.Creator<BLEException>() {
        public BLEException createFromParcel(Parcel parcel) {
            return new BLEException(parcel);
        }

        public BLEException[] newArray(int size) {
            return new BLEException[size];
        }

    };

    /**
     * Used only by CREATOR; the Exception message and cause are left unset, and the reason alone
     * drives getMessage.
     */
    private BLEException(Parcel parcel) {
        this.setReason(parcel.readInt());
    }

    public BLEException(int code) {
        mReason = code;
    }

    @Override
    public String getMessage() {
        // Codes without a case, such as 14, 17 or 21, fall to the default: reason 7 returns "Wrong
        // Pin", while reason 17 returns "Unknown Exception".
        switch (this.getReason()) {
            case BLE_REASON_FAILED_ACCESS_SCHEDULE:
                return "Schedule Exception";
            case BLE_REASON_FAILED_ACCESS_GATEMAGIC:
                return "Gate Magic Exception";
            case BLE_REASON_FAILED_ACCESS_LOCKED:
                return "Gate Magic Locked";
            case BLE_REASON_FAILED_ACCESS_SUSPENDED:
                return "Access Suspended";
            case BLE_REASON_FAILED_COUNTS_DEPLETED:
                return "Counts Depleted";
            case BLE_REASON_FAILED_PIN_OUT_OF_RANGE:
                return "Pin Out of Range";
            case BLE_REASON_FAILED_WRONG_PIN:
                return "Wrong Pin";
            case BLE_REASON_FAILED_WRONG_SERIAL:
                return "Wrong Serial Number";
            case BLE_REASON_FAILED_WRONG_GATE_INFO:
                return "Wrong Gate Info";
            case BLE_REASON_FAILED_MESSAGE_EXPIRED:
                return "Message Expired";
            case BLE_REASON_FAILED_DECRYPTION_FAILED:
                return "Decryption Failed";
            case BLE_REASON_FAILED_GATE_CONFIGURATION_EXCEPTION:
                return "Gate Configuration Exception";
            case BLE_REASON_FAILED_INTERNAL:
                return "Internal System Error";
            default:
                return "Unknown Exception";
        }
    }

    public void setReason(int reason) {
        this.mReason = reason;
    }

    @Override
    public synchronized Throwable getCause() {
        // Builds a fresh Throwable on every call from getMessage, so the cause follows the current
        // reason and repeated calls return distinct objects.
        return new Throwable("BleException: " + getMessage());
    }

    public int getReason() {
        return mReason;
    }
}
