/*
 * Parses a gate device's reply to a BleRequest and turns its status into a result. The constructor
 * decodes the bytes as UTF-8, reads the two hex characters at index 21 as a status code and maps
 * that code to an exception object. Code 0 means success, and any unlisted code gives
 * UnknownBleResponseException. The Builder then adds timing and signal-strength figures and links
 * the originating request, which toString reads.
 */
package com.garbezo.plugins.wyobiaccess.lib;

import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleAccessSuspendedException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleAccessTokenNotFoundException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleDecryptionException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleGateMagicCountsDepletedException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleInvalidMessageType;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleMessageExpiredException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BlePinOutOfRangeException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleWrongGateInfoException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleWrongPinException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleWrongSerialNumberException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.GateMagicLockedBleException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.InvalidBleScheduleException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.UnknownBleResponseException;

import java.nio.charset.StandardCharsets;

/**
 * Code 8 has no constant, so a device reply of 08 falls to the default branch of setResult.
 */
public class BleResponse {
        public static final int RESULT_SUCCESS = 0;
        public static final int RESULT_SCHEDULE_EXCEPTION = 1;
        public static final int RESULT_NOT_FOUND_IN_GATEMAGIC = 2;
        public static final int RESULT_GATE_MAGIC_LOCKED = 3;
        public static final int RESULT_ACCESS_SUSPENDED = 4;
        public static final int RESULT_COUNTS_DEPLETED = 5;
        public static final int RESULT_PIN_OUT_OF_RANGE = 6;
        public static final int RESULT_WRONG_PIN = 7;
        public static final int RESULT_WRONG_SERIAL_NUMBER = 9;
        public static final int RESULT_WRONG_GATE_INFO = 10;
        public static final int RESULT_BLE_MESSAGE_EXPIRED = 11;
        public static final int RESULT_INVALID_MESSAGE_TYPE = 12;
        public static final int RESULT_DECRYPTION_FAILED = 13;

        public enum ResultCode {
                RESULT_OK,
                RESULT_EXCEPTION
        }

        private BleRequest mRequest;
        private long mScanDuration;
        private long mTriggerDuration;
        private int mSignalStrength;
        private String mResponse;
        private int mResponseCode;
        private Exception mError;

        /**
         * The reply must be at least 23 characters with hex digits at indexes 21 and 22. A shorter
         * reply throws StringIndexOutOfBoundsException and non-hex digits throw
         * NumberFormatException. For example, "07" there gives code 7 and a BleWrongPinException,
         * while "0D" gives 13 and a BleDecryptionException.
         */
        public BleResponse(byte[] response) {
                this.setResponse(response);
                this.setResponseCode(
                        Integer.parseInt(this.getResponse().substring(21, 23), 16)
                );
                this.setResult(this.getResponseCode());
        }

        public void setResponseCode(int code) {
                this.mResponseCode = code;
        }

        public int getResponseCode() {
                return this.mResponseCode;
        }

        public void setResponse(byte[] response) {
                this.mResponse = new String(response, StandardCharsets.UTF_8);
        }

        public ResultCode getResult() {
                // Only status code 0 leaves mError null, so RESULT_OK and response code 0 go
                // together.
                return this.mError == null ? ResultCode.RESULT_OK : ResultCode.RESULT_EXCEPTION;
        }

        public int getSignalStrength() {
                return this.mSignalStrength;
        }

        public String getResponse() {
                return this.mResponse;
        }

        private void setResult(int result) {
                // The default branch comes first but still only catches codes without a case.
                // Unknown codes keep their number in the exception, e.g. 8 gives
                // UnknownBleResponseException(8).
                switch(result) {
                        default:
                                this.mError = new UnknownBleResponseException(result);
                                break;
                        case RESULT_SUCCESS:
                                // success: no error
                                break;
                        case RESULT_SCHEDULE_EXCEPTION:
                                this.mError = new InvalidBleScheduleException();
                                break;
                        case RESULT_NOT_FOUND_IN_GATEMAGIC:
                                this.mError = new BleAccessTokenNotFoundException();
                                break;
                        case RESULT_GATE_MAGIC_LOCKED:
                                this.mError = new GateMagicLockedBleException();
                                break;
                        case RESULT_ACCESS_SUSPENDED:
                                this.mError = new BleAccessSuspendedException();
                                break;
                        case RESULT_COUNTS_DEPLETED:
                                this.mError = new BleGateMagicCountsDepletedException();
                                break;
                        case RESULT_PIN_OUT_OF_RANGE:
                                this.mError = new BlePinOutOfRangeException();
                                break;
                        case RESULT_WRONG_PIN:
                                this.mError = new BleWrongPinException();
                                break;
                        case RESULT_WRONG_SERIAL_NUMBER:
                                this.mError = new BleWrongSerialNumberException();
                                break;
                        case RESULT_WRONG_GATE_INFO:
                                this.mError = new BleWrongGateInfoException();
                                break;
                        case RESULT_BLE_MESSAGE_EXPIRED:
                                this.mError = new BleMessageExpiredException();
                                break;
                        case RESULT_INVALID_MESSAGE_TYPE:
                                this.mError = new BleInvalidMessageType();
                                break;
                        case RESULT_DECRYPTION_FAILED:
                                this.mError = new BleDecryptionException();
                                break;
                }
        }

        public Exception getError() {
                return this.mError;
        }

        public void setScanDuration(long milliseconds) {
                this.mScanDuration = milliseconds;
        }

        public void setSignalStrength(int signalStrength) {
                this.mSignalStrength = signalStrength;
        }

        public void setTriggerDuration(long milliseconds) {
                this.mTriggerDuration = milliseconds;
        }

        public void setRequest(BleRequest request) {
                this.mRequest = request;
        }

        public BleRequest getRequest() {
                return this.mRequest;
        }

        @Override
        public String toString() {
                // Depends on build(request) having supplied a request, because it reads mRequest
                // directly.
                return this.mRequest.toString()
                        + "\nScan Duration (" + this.mScanDuration +"ms) "
                        + "\nTrigger Duration (" + this.mTriggerDuration + "ms) "
                        + "\nRaw Response: " + this.getResponse()
                        + "\nResponse Code: " + this.getResponseCode()
                        + "\nSignal Strength: (" + this.mSignalStrength + ")";
        }

        /**
         * The response is parsed and its error decided in the constructor, so the setters here
         * only attach metadata.
         */
        static public class Builder {
                private BleResponse mInstance;

                public Builder(byte[] response) {
                        this.mInstance = new BleResponse(response);
                }

                public Builder setScanDuration(long scanDuration) {
                        this.mInstance.setScanDuration(scanDuration);
                        return this;
                }

                public Builder setTriggerDuration(long triggerDuration) {
                        this.mInstance.setTriggerDuration(triggerDuration);
                        return this;
                }

                public Builder setSignalStrength(int signalStrength) {
                        this.mInstance.setSignalStrength(signalStrength);
                        return this;
                }

                /**
                 * Links the request that produced this reply. build returns the same instance each
                 * time, so later setter calls still change it.
                 */
                public BleResponse build(BleRequest request) {
                        this.mInstance.setRequest(request);
                        return this.mInstance;
                }
        }
}
