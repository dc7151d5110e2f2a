/*
 * Builds the framed, encrypted command that the app sends to a gate device over Bluetooth LE,
 * along with the scan settings used to find that device. A BleRequest is created only through its
 * nested Builder. The Builder's constructor fixes the device name, relay, contact GUID, serial
 * number and a transaction ID cut from a GUID. build(deviceId) then packs these fields with a
 * timestamp and a random byte into five 16-hex-character blocks. It chains them through XTEA keyed
 * by deviceId and stores the result as "BG*<80 hex chars>#\r\n". Scan timeout, signal threshold
 * and extra data use sentinel values, so an unset field falls back to its default when read.
 */
package com.garbezo.plugins.wyobiaccess.lib;

import android.util.Log;

import com.garbezo.plugins.wyobiaccess.lib.exceptions.XteaEncryptionException;
import com.garbezo.plugins.wyobiaccess.lib.security.Xtea;
import com.garbezo.plugins.wyobiaccess.lib.utils.StringHelper;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BleRequest {
    /**
     * Returned by getSignalThreshold whenever the stored threshold is still 0, so a threshold of
     * exactly 0 cannot be requested.
     */
    public static final int DEFAULT_SIGNAL_THRESHOLD = -90;
    public static final int DEFAULT_TIMEOUT_SCAN_IN_MILLISECONDS = 5 * 1000;
    /**
     * Sixteen zero hex digits, used as block 5 of the payload when no transaction ID has been set
     * or it is empty.
     */
    public static final String DEFAULT_EXTRA_DATA = "0000000000000000";

    public static final int MESSAGE_TYPE_LOCAL = 1;
    public static final int MESSAGE_TYPE_ACCESS_RECORD = 2;
    public static final int MESSAGE_TYPE_TEMP_PIN = 3;

    final private static String TAG = "BleRequest";

    private BluetoothManager mManager;
    private String mRemoteName;
    /**
     * -1 marks "not set"; getScanTimeout then reports DEFAULT_TIMEOUT_SCAN_IN_MILLISECONDS (5000
     * ms).
     */
    private int mScanTimeout = -1;
    /**
     * 0 marks "not set"; getSignalThreshold then reports DEFAULT_SIGNAL_THRESHOLD.
     */
    private int mSignalThreshold = 0;
    private String mSerialNumber;
    private int mRelay;
    private String mRequest;
    private int mMessageType;
    private String mContactGUID;
    private String mExtraData;


    /**
     * Private so that instances come only from Builder; the message type always starts as
     * MESSAGE_TYPE_LOCAL, and the Builder has no way to change it.
     */
    private BleRequest(String guid, BluetoothManager manager, String remoteName, int relay, String contactGUID, String deviceSerialNumber) {
        setBluetoothManager(manager);
        setRemoteName(remoteName);
        setRelay(relay);
        setContactGUID(contactGUID);
        setDeviceSerialNumber(deviceSerialNumber);
        setMessageType(MESSAGE_TYPE_LOCAL);
        Log.d(TAG, "Contact GUID: " + contactGUID);
        Log.d(TAG, "Transaction GUID: " + guid);

        // take last 17 characters of the guid and remove all '-' characters
        int guidLength = guid.length();
        // For a standard 36-character GUID such as 123e4567-e89b-12d3-a456-426614174000, the last
        // 17 characters are "a456-426614174000", which becomes the 16-character ID
        // "a456426614174000". A guid shorter than 17 characters throws
        // StringIndexOutOfBoundsException. The value is stored in its original case; only the log
        // line is upper-cased.
        String clipped = guid.substring(guidLength - 17, guidLength).replace("-","");
        Log.d(TAG, "Transaction ID: " + clipped.toUpperCase());
        setExtraData(clipped);
    }

    public void setBluetoothManager(BluetoothManager manager) {
        this.mManager = manager;
    }

    public void setRemoteName(String remoteName) {
        this.mRemoteName = remoteName;
    }

    public void setScanTimeout(int timeout) {
        this.mScanTimeout = timeout;
    }

    public void setSignalThreshold(int threshold) {
        this.mSignalThreshold = threshold;
    }

    public void setDeviceSerialNumber(String serialNumber) {
        this.mSerialNumber = serialNumber;
    }

    public void setRelay(int relay) {
        this.mRelay = relay;
    }

    public void setMessageType(int messageType) {
        this.mMessageType = messageType;
    }

    public void setContactGUID(String contactGUID) {
        this.mContactGUID = contactGUID;
    }

    public BluetoothManager getBluetoothManager() {
        return mManager;
    }

    public String getRemoteName() {
        return mRemoteName;
    }

    /**
     * Returns the timeout in milliseconds, substituting 5000 while the field still holds its -1
     * sentinel.
     */
    public int getScanTimeout() {
        return  this.mScanTimeout != -1 ? this.mScanTimeout : DEFAULT_TIMEOUT_SCAN_IN_MILLISECONDS;
    }

    public int getSignalThreshold() {
        return this.mSignalThreshold != 0 ? this.mSignalThreshold : DEFAULT_SIGNAL_THRESHOLD;
    }

    /**
     * The raw bytes to write to the device; getRequest is null until Builder.build has run, so
     * this must not be called before build.
     */
    public byte[] getRequestPayload() {
        return getRequest().getBytes();
    }

    public void setExtraData(String transactionId) {
        mExtraData = transactionId;
    }

    /**
     * A null or empty ID gives DEFAULT_EXTRA_DATA, so block 5 of the payload can always be formed.
     */
    public String getExtraData() {
        return StringHelper.isNullOrEmpty(this.mExtraData) ? DEFAULT_EXTRA_DATA : this.mExtraData;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public int getRelay() {
        return mRelay;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getContactGUID() {
        return mContactGUID;
    }

    public void setRequest(String request) {
        this.mRequest = request;
    }

    public String getRequest() {
        return this.mRequest;
    }

    @Override
    public String toString() {
        return "Signal Threshold: (" + getSignalThreshold() + ") " +
                "\nScan Timeout: (" + getScanTimeout() + "ms)"
                + " \nRequest: " + getRequest()
                + "\nDevice Name: " + getRemoteName()
                + "\nRelay: " + getRelay()
                + "\nSerial Number: " + getSerialNumber()
                + "\nContact GUID: " + getContactGUID()
                + "\nTransaction ID: " + getExtraData();
    }

    /**
     * Wraps a single BleRequest instance; setters and build all mutate and return that same
     * object, so calling build again overwrites the request with a new timestamp and random byte.
     */
    static public class Builder {
        private static final SecureRandom RANDOM = new SecureRandom();

        private BleRequest mInstance;

        public Builder(String guid, BluetoothManager manager, String remoteName, int relay, String contactGUID, String deviceSerialNumber) {
            Log.d(TAG, "Remote Name: " + remoteName);
            this.mInstance = new BleRequest(guid, manager, remoteName, relay, contactGUID, deviceSerialNumber);
        }

        public Builder setScanTimeout(int timeout) {
            this.mInstance.setScanTimeout(timeout);
            return this;
        }

        public Builder setSignalThreshold(int threshold) {
            this.mInstance.setSignalThreshold(threshold);
            return this;
        }

        /**
         * The timestamp is the local time as yyMMddHHmmss, 12 digits. Locale.US keeps those digits
         * ASCII so that block 1 stays 16 hex characters.
         */
        public BleRequest build(String deviceId) throws XteaEncryptionException {
            String encrypted = encrypt(
                    deviceId,
                    new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date()),
                    mInstance.getMessageType(),
                    mInstance.getRelay(),
                    mInstance.getSerialNumber(),
                    mInstance.getContactGUID(),
                    mInstance.getExtraData()
                    );
            // With five 16-character encrypted blocks, the frame is "BG*" plus 80 hex characters
            // plus "#\r\n".
            String request = String.format("BG*%s#\r\n", encrypted);
            this.mInstance.setRequest(request);

            return this.mInstance;
        }

        /**
         * Works as a block chain: block 1 is encrypted directly, and each later plain block is
         * XORed with the previous encrypted block before it is encrypted. Every block must hold
         * exactly 16 hex characters, which is 8 bytes or two 32-bit words. So serialNumber must be
         * 12 hex characters and the contact GUID must yield 32 hex digits once dashes are removed.
         * Any shorter or non-hex input throws inside the try block and leaves as
         * XteaEncryptionException.
         */
        private String encrypt(String id,
                               String timeStamp,
                               int messageType,
                               int relay,
                               String serialNumber,
                               String contactGUID,
                               String extraData) throws XteaEncryptionException {
            try {
                // The cipher is keyed by the deviceId passed to build, so only a device using the
                // same key can read the payload.
                Xtea crypto = new Xtea(id);

                // random number
                int max = 0xFF;
                // nextInt(0xFF) yields 0 to 254; the & keeps it to one byte and the padding makes
                // it two hex digits, e.g. 10 becomes "0a". The same byte opens and closes block 1.
                String num = StringHelper.padLeftZeros(Integer.toHexString(RANDOM.nextInt(max) & max), 2);

                // Block 1 - 8 bytes
                String block1 = num + timeStamp + num;

                // Block 2 - 8 bytes
                String paddedType = StringHelper.padLeftZeros(Integer.toHexString(messageType & max), 2);
                // Only the low byte of the relay is sent: relay 3 gives "03", relay 256 gives
                // "00".
                String paddedRelay = StringHelper.padLeftZeros(Integer.toHexString(relay & max), 2);
                // Two type digits plus two relay digits plus the serial number; the later
                // substring(14,16) on this block needs the serial number to be at least 12
                // characters.
                String block2 = paddedType + paddedRelay + serialNumber;

                // Block 3 - 8 bytes
                String block3 = contactGUID.replace("-", "").substring(0, 16);

                // Block 4 - 8 bytes
                String block4 = contactGUID.replace("-", "").substring(16);

                // Block 5 - 8 bytes (pad to 16 hex characters)
                String block5 = StringHelper.padLeftZeros(extraData, 16);

                // Logs the plaintext blocks before encryption, useful to compare with the
                // encrypted logs below.
                Log.d(TAG, "Block 1: " + block1);
                Log.d(TAG, "Block 2: " + block2);
                Log.d(TAG, "Block 3: " + block3);
                Log.d(TAG, "Block 4: " + block4);
                Log.d(TAG, "Block 5: " + block5);

                // encrypt block 1
                block1 = crypto.encrypt(block1);
                // padLeftZeros encrypted block 1 to 16 characters
                block1 = StringHelper.padLeftZeros(block1, 16);
                // The cipher output is left-padded because its hex form can drop leading zeros;
                // the parsing below needs all 16 characters.
                Log.d(TAG, "[Encrypted] ]Block 1: " + block1);

                // v holds the previous encrypted block and k the next plain block, each as two
                // 32-bit big-endian words held in longs so that values above 0x7FFFFFFF stay
                // positive.
                long v[] = new long[2];
                long k[] = new long[2];
                // encrypt block 2
                v[0] = (
                    (Long.parseLong(block1.substring(0, 2), 16) << 24) & 0xffffffffl) +
                    ((Long.parseLong(block1.substring(2, 4), 16) << 16) & 0xffffffffl) +
                    ((Long.parseLong(block1.substring(4, 6), 16) << 8) & 0xffffffffl) +
                    (Long.parseLong(block1.substring(6, 8), 16)) & 0xffffffffl;
                // Each word is built from four hex pairs, e.g. "0A1B2C3D" gives 0x0A1B2C3D; the
                // mask keeps the value within 32 bits.
                v[0] &= 0xffffffffl;

                v[1] = (
                    (Long.parseLong(block1.substring(8, 10), 16) << 24) & 0xffffffffl) +
                    ((Long.parseLong(block1.substring(10, 12), 16) << 16) & 0xffffffffl) +
                    ((Long.parseLong(block1.substring(12, 14), 16) << 8) & 0xffffffffl) +
                    (Long.parseLong(block1.substring(14, 16), 16)) & 0xffffffffl;
                v[1] &= 0xffffffffl;

                k[0] = (
                    (Long.parseLong(block2.substring(0, 2), 16) << 24) & 0xffffffffl) +
                    ((Long.parseLong(block2.substring(2, 4), 16) << 16) & 0xffffffffl) +
                    ((Long.parseLong(block2.substring(4, 6), 16) << 8) & 0xffffffffl) +
                    (Long.parseLong(block2.substring(6, 8), 16)) & 0xffffffffl;
                k[0] &= 0xffffffffl;

                k[1] = (
                    (Long.parseLong(block2.substring(8, 10), 16) << 24) & 0xffffffffl) +
                    ((Long.parseLong(block2.substring(10, 12), 16) << 16) & 0xffffffffl) +
                    ((Long.parseLong(block2.substring(12, 14), 16) << 8) & 0xffffffffl) +
                    (Long.parseLong(block2.substring(14, 16), 16)) & 0xffffffffl;
                k[1] &= 0xffffffffl;

                // XOR encrypted block 1 with plain block 2
                k[0] ^= v[0]; k[0] &= 0xffffffffl;
                k[1] ^= v[1]; k[1] &= 0xffffffffl;

                // Long.toHexString omits leading zeros, so each word is padded back to 8 digits:
                // 0x00AB12CD gives "ab12cd", then "00ab12cd".
                block2 = StringHelper.padLeftZeros(Long.toHexString(k[0]), 8) + StringHelper.padLeftZeros(Long.toHexString(k[1]), 8);
                // The XORed block is upper-cased before encryption; parsing the cipher output with
                // radix 16 later accepts either case.
                block2 = block2.toUpperCase();

                // encrypt block 2
                block2 = crypto.encrypt(block2);
                // padLeftZeros encrypted block 2 to 16 characters
                block2 = StringHelper.padLeftZeros(block2, 16);
                // From here on, the same parse, XOR, encrypt and pad steps repeat for blocks 3, 4
                // and 5, each time using the block just encrypted as the mask.
                Log.d(TAG, "[Encrypted] ]Block 2: " + block2);

                v[0] = (
                    (Long.parseLong(block2.substring(0, 2), 16) << 24) & 0xffffffffl) +
                    ((Long.parseLong(block2.substring(2, 4), 16) << 16) & 0xffffffffl) +
                    ((Long.parseLong(block2.substring(4, 6), 16) << 8) & 0xffffffffl) +
                    (Long.parseLong(block2.substring(6, 8), 16)) & 0xffffffffl;
                v[0] &= 0xffffffffl;

                v[1] = (
                    (Long.parseLong(block2.substring(8, 10), 16) << 24) & 0xffffffffl) +
                    ((Long.parseLong(block2.substring(10, 12), 16) << 16) & 0xffffffffl) +
                    ((Long.parseLong(block2.substring(12, 14), 16) << 8) & 0xffffffffl) +
                    (Long.parseLong(block2.substring(14, 16), 16)) & 0xffffffffl;
                v[1] &= 0xffffffffl;

                k[0] = (
                    (Long.parseLong(block3.substring(0, 2), 16) << 24) & 0xffffffffl) +
                    ((Long.parseLong(block3.substring(2, 4), 16) << 16) & 0xffffffffl) +
                    ((Long.parseLong(block3.substring(4, 6), 16) << 8) & 0xffffffffl) +
                    (Long.parseLong(block3.substring(6, 8), 16)) & 0xffffffffl;
                k[0] &= 0xffffffffl;
                k[1] = (
                    (Long.parseLong(block3.substring(8, 10), 16) << 24) & 0xffffffffl) +
                    ((Long.parseLong(block3.substring(10, 12), 16) << 16) & 0xffffffffl) +
                    ((Long.parseLong(block3.substring(12, 14), 16) << 8) & 0xffffffffl) +
                    (Long.parseLong(block3.substring(14, 16), 16)) & 0xffffffffl;
                k[1] &= 0xffffffffl;

                // XOR encrypted block 2 with plain block 3
                k[0] ^= v[0]; k[0] &= 0xffffffffl;
                k[1] ^= v[1]; k[1] &= 0xffffffffl;

                // Block 3 now holds the contact GUID's first 16 hex digits XORed with encrypted
                // block 2.
                block3 = StringHelper.padLeftZeros(Long.toHexString(k[0]), 8) + StringHelper.padLeftZeros(Long.toHexString(k[1]), 8);
                block3 = block3.toUpperCase();

                // encrypt block 3
                block3 = crypto.encrypt(block3);
                // padLeftZeros encrypted block 3 to 16 characters
                block3 = StringHelper.padLeftZeros(block3, 16);
                Log.d(TAG, "[Encrypted] ]Block 3: " + block3);

                v[0] = (
                    (Long.parseLong(block3.substring(0, 2), 16) << 24) & 0xffffffffl) +
                    ((Long.parseLong(block3.substring(2, 4), 16) << 16) & 0xffffffffl) +
                    ((Long.parseLong(block3.substring(4, 6), 16) << 8) & 0xffffffffl) +
                    (Long.parseLong(block3.substring(6, 8), 16)) & 0xffffffffl;
                v[0] &= 0xffffffffl;
                v[1] = (
                    (Long.parseLong(block3.substring(8, 10), 16) << 24) & 0xffffffffl) +
                    ((Long.parseLong(block3.substring(10, 12), 16) << 16) & 0xffffffffl) +
                    ((Long.parseLong(block3.substring(12, 14), 16) << 8) & 0xffffffffl) +
                    (Long.parseLong(block3.substring(14, 16), 16)) & 0xffffffffl;
                v[1] &= 0xffffffffl;

                k[0] = (
                    (Long.parseLong(block4.substring(0, 2), 16) << 24) & 0xffffffffl) +
                    ((Long.parseLong(block4.substring(2, 4), 16) << 16) & 0xffffffffl) +
                    ((Long.parseLong(block4.substring(4, 6), 16) << 8) & 0xffffffffl) +
                    (Long.parseLong(block4.substring(6, 8), 16)) & 0xffffffffl;
                k[0] &= 0xffffffffl;
                k[1] = (
                    (Long.parseLong(block4.substring(8, 10), 16) << 24) & 0xffffffffl) +
                    ((Long.parseLong(block4.substring(10, 12), 16) << 16) & 0xffffffffl) +
                    ((Long.parseLong(block4.substring(12, 14), 16) << 8) & 0xffffffffl) +
                    (Long.parseLong(block4.substring(14, 16), 16)) & 0xffffffffl;
                k[1] &= 0xffffffffl;

                // XOR encrypted block 3 with plain block 4
                k[0] ^= v[0]; k[0] &= 0xffffffffl;
                k[1] ^= v[1]; k[1] &= 0xffffffffl;

                // Block 4 is the remaining GUID digits XORed with encrypted block 3; this parse
                // assumed at least 16 such digits.
                block4 = StringHelper.padLeftZeros(Long.toHexString(k[0]), 8) + StringHelper.padLeftZeros(Long.toHexString(k[1]), 8);
                block4 = block4.toUpperCase();
                // encrypt block 4
                block4 = crypto.encrypt(block4);
                // padLeftZeros encrypted block 4 to 16 characters
                block4 = StringHelper.padLeftZeros(block4, 16);
                Log.d(TAG, "[Encrypted] ]Block 4: " + block4);

                v[0] = (
                    (Long.parseLong(block4.substring(0, 2), 16) << 24) & 0xffffffffl) +
                    ((Long.parseLong(block4.substring(2, 4), 16) << 16) & 0xffffffffl) +
                    ((Long.parseLong(block4.substring(4, 6), 16) << 8) & 0xffffffffl) +
                    (Long.parseLong(block4.substring(6, 8), 16)) & 0xffffffffl;
                v[0] &= 0xffffffffl;
                v[1] = (
                    (Long.parseLong(block4.substring(8, 10), 16) << 24) & 0xffffffffl) +
                    ((Long.parseLong(block4.substring(10, 12), 16) << 16) & 0xffffffffl) +
                    ((Long.parseLong(block4.substring(12, 14), 16) << 8) & 0xffffffffl) +
                    (Long.parseLong(block4.substring(14, 16), 16)) & 0xffffffffl;
                v[1] &= 0xffffffffl;

                k[0] = (
                    (Long.parseLong(block5.substring(0, 2), 16) << 24) & 0xffffffffl) +
                    ((Long.parseLong(block5.substring(2, 4), 16) << 16) & 0xffffffffl) +
                    ((Long.parseLong(block5.substring(4, 6), 16) << 8) & 0xffffffffl) +
                    (Long.parseLong(block5.substring(6, 8), 16)) & 0xffffffffl;
                k[0] &= 0xffffffffl;
                k[1] = (
                    (Long.parseLong(block5.substring(8, 10), 16) << 24) & 0xffffffffl) +
                    ((Long.parseLong(block5.substring(10, 12), 16) << 16) & 0xffffffffl) +
                    ((Long.parseLong(block5.substring(12, 14), 16) << 8) & 0xffffffffl) +
                    (Long.parseLong(block5.substring(14, 16), 16)) & 0xffffffffl;
                k[1] &= 0xffffffffl;

                // XOR encrypted block 4 with plain block 5
                k[0] ^= v[0]; k[0] &= 0xffffffffl;
                k[1] ^= v[1]; k[1] &= 0xffffffffl;

                // Block 5 carries the transaction ID, left-padded to 16 digits and XORed with
                // encrypted block 4.
                block5 = StringHelper.padLeftZeros(Long.toHexString(k[0]), 8) + StringHelper.padLeftZeros(Long.toHexString(k[1]), 8);
                block5 = block5.toUpperCase();

                // encrypt block 5 (extradata)
                block5 = crypto.encrypt(block5);
                // padLeftZeros encrypted block 5 to 16 characters
                block5 = StringHelper.padLeftZeros(block5, 16);
                Log.d(TAG, "[Encrypted] ]Block 5: " + block5);

                // The five 16-character encrypted blocks are joined in order, 80 hex characters in
                // all, for framing in build.
                return block1 + block2 + block3 + block4 + block5;
            } catch (Exception e) {
                // Parse failures, index errors and cipher errors are all reported to callers as
                // this one checked exception.
                throw new XteaEncryptionException(e);
            }
        }
    }
}
