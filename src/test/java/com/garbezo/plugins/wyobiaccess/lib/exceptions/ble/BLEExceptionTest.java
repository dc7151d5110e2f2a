/*
 * Checks that BLEException's message follows its numeric reason, including the message for reason
 * 16, and that the reason survives a Parcel round trip through CREATOR.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.ble;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BLEExceptionTest {

    @Test
    public void messageFollowsTheReasonAndTheReasonCrossesAParcel() {
        assertEquals("Gate Configuration Exception", new BLEException(18).getMessage());
        assertEquals("Unknown Exception", new BLEException(16).getMessage());

        Parcel parcel = Parcel.obtain();
        new BLEException(BLEException.BLE_REASON_FAILED_WRONG_PIN).writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the data just written.
        parcel.setDataPosition(0);
        BLEException copy = BLEException.CREATOR.createFromParcel(parcel);
        assertEquals(BLEException.BLE_REASON_FAILED_WRONG_PIN, copy.getReason());
        assertEquals("Wrong Pin", copy.getMessage());
    }
}
