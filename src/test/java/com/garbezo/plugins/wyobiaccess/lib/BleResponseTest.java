/*
 * Checks how BleResponse parses a gate reply. The two hex digits after GB* and 18 echoed
 * characters become the result code, which maps to success, a specific exception or an
 * unknown-code exception.
 */
package com.garbezo.plugins.wyobiaccess.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleWrongPinException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.UnknownBleResponseException;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class BleResponseTest {

    private static BleResponse reply(String code) {
        return new BleResponse(("GB*573330ED0B085EB77E" + code + "#\r\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void resultCodeIsReadFromChars21To23() {
        BleResponse success = reply("00");
        assertEquals(BleResponse.RESULT_SUCCESS, success.getResponseCode());
        assertNull(success.getError());
        assertEquals(BleResponse.ResultCode.RESULT_OK, success.getResult());

        BleResponse wrongPin = reply("07");
        assertTrue(wrongPin.getError() instanceof BleWrongPinException);
        assertEquals(BleResponse.ResultCode.RESULT_EXCEPTION, wrongPin.getResult());

        BleResponse unknown = reply("2A");
        assertTrue(unknown.getError() instanceof UnknownBleResponseException);
        // 0x2A is 42 in decimal, which is what the unknown-code message reports.
        assertEquals("UnknownBleResponseException (Code 42)", unknown.getError().getMessage());
    }
}
