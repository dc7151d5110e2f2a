/*
 * Drives the GarbezoAccess plug-in end to end. Each test launches MainActivity, puts a GateStandIn
 * in range through Robolectric's Bluetooth shadows, calls triggerBLERemote through Page as the web
 * page would, and checks both the reply script and the requests the gate logged. Set-up clears the
 * app's static BluetoothManager and turns Bluetooth and location on. trigger() grants the three
 * permissions and starts the gate on its first call in a test, and tear-down stops the gate's
 * thread.
 */
package com.garbezo.plugins.wyobiaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.brivovex.cms.community.MainActivity;
import com.garbezo.plugins.wyobiaccess.lib.FreshBluetooth;
import com.garbezo.plugins.wyobiaccess.lib.security.Xtea;

import gate.GateStandIn;
import host.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GarbezoAccessTest {
    /**
     * These are the options for triggerBLERemote; %s takes the key, so a test can pass a malformed
     * one.
     */
    private static final String TRIGGER = "{\"remoteKey\":\"%s\",\"remoteName\":\"GATE1\",\"relay\":3,"
            + "\"contactGUID\":\"3f2504e0-4f89-11d3-9a0c-0305e82c3301\",\"serialNumber\":\"A1B2C3D4E5F6\"}";
    /**
     * 32 hex digits, a 16-byte key, used both by the app's call and by the test's own decryption.
     */
    private static final String KEY = "000102030405060708090A0B0C0D0E0F";

    private Page mPage;
    private GateStandIn mGate;

    @Before
    public void setUp() throws Exception {
        FreshBluetooth.setUp();
        mPage = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void tearDown() throws Exception {
        if (mGate != null) {
            mGate.stop();
        }
    }

    private String trigger(String gateName, int rssi, String key) throws Exception {
        FreshBluetooth.grantPermissions();
        // Only the first call in a test creates the gate, so later calls ignore gateName and rssi
        // and reuse it.
        if (mGate == null) {
            mGate = new GateStandIn(gateName, rssi, "00");
            mGate.start();
        }
        return mPage.call("GarbezoAccess", "triggerBLERemote", String.format(TRIGGER, key));
    }

    @Test
    public void triggerOpensTheGate() throws Exception {
        String reply = trigger("GATE1", -50, KEY);

        assertTrue(reply, reply.contains("\"success\":true,\"data\":{\"result\":true}"));
        assertEquals(1, mGate.getRequests().size());
        // Exactly one write reaches the gate: BG*, 80 upper-case hex digits, #, CR LF. The 80
        // digits are 40 bytes, five 16-digit blocks.
        assertTrue(mGate.getRequests().get(0), mGate.getRequests().get(0).matches("BG\\*[0-9A-F]{80}#\r\n"));
    }

    @Test
    public void withoutPermissionsTheAppAsksAndTriggersNothing() throws Exception {
        // The gate is started directly rather than through trigger(), so no permission is granted
        // before the call.
        mGate = new GateStandIn("GATE1", -50, "00");
        mGate.start();

        String reply = mPage.call("GarbezoAccess", "triggerBLERemote", String.format(TRIGGER, KEY));
        assertTrue(reply, reply.contains("\"success\":false") && reply.contains("Permissions Required"));
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN), Arrays.asList(mPage.getPermissionRequest().requestedPermissions));
        // This gives the gate's 50 ms loop time to log a late write before asserting that none
        // arrived.
        Thread.sleep(1000);
        assertTrue(mGate.getRequests().isEmpty());
    }

    @Test
    public void aThaiDeviceSendsTheGregorianDate() throws Exception {
        Locale locale = Locale.getDefault();
        // Under th-TH, Java's default calendar is Buddhist, whose year runs 543 ahead. A date
        // formatted with the default locale would then differ from the Gregorian one checked
        // below.
        Locale.setDefault(Locale.forLanguageTag("th-TH"));
        String reply;
        try {
            reply = trigger("GATE1", -50, KEY);
        } finally {
            Locale.setDefault(locale);
        }

        assertTrue(reply, reply.contains("\"result\":true"));
        // block 1 is the random byte, yyMMddHHmmss and the random byte again, enciphered alone
        String block1 = mGate.getRequests().get(0).substring(3, 19);
        // The 16 hex digits are read as two 32-bit words and laid into 8 bytes little-endian, the
        // order Xtea's byte-array methods use (see XteaTest).
        ByteBuffer words = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) Long.parseLong(block1.substring(0, 8), 16))
                .putInt((int) Long.parseLong(block1.substring(8), 16));
        words = ByteBuffer.wrap(new Xtea(KEY).decrypt(words.array())).order(ByteOrder.LITTLE_ENDIAN);
        // The words are turned back into hex word by word, so plain reads as the app's text. Its
        // first two digits are the random byte, so chars 2..8 are yyMMdd.
        String plain = String.format("%08X%08X", words.getInt(), words.getInt());
        assertEquals(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()), plain.substring(2, 8));
    }

    @Test
    public void bluetoothOffFailsAndTheNextTriggerReachesTheGate() throws Exception {
        // Bluetooth is off for the first call only.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        String reply = trigger("GATE1", -50, KEY);
        assertTrue(reply, reply.contains("\"success\":false") && reply.contains("Bluetooth Disabled Exception"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // This reuses the gate that the failed call started. The count of 1 below shows that the
        // failed call wrote nothing and the second call wrote once.
        reply = trigger("GATE1", -50, KEY);
        assertTrue(reply, reply.contains("\"result\":true"));
        assertEquals(1, mGate.getRequests().size());
    }

    @Test
    public void noGateOfThatNameTimesOutWithoutRetry() throws Exception {
        long start = System.currentTimeMillis();
        // No device advertises GATE1, so the call ends in a TimeoutException. The bound of 9
        // seconds shows the timeout is not retried.
        String reply = trigger("OTHER", -50, KEY);

        assertTrue(reply, reply.contains("java.util.concurrent.TimeoutException"));
        assertTrue(System.currentTimeMillis() - start < 9000);
    }

    @Test
    public void weakSignalFails() throws Exception {
        // The app rejects an RSSI of -91, while -50 passes in the other tests, and it fails before
        // writing anything to the gate.
        String reply = trigger("GATE1", -91, KEY);

        assertTrue(reply, reply.contains("BleWeakSignalException"));
        assertTrue(mGate.getRequests().isEmpty());
    }

    @Test
    public void badKeyIsAGateConfigurationException() throws Exception {
        // A key that is not hex surfaces as a BLEException with the gate-configuration message,
        // reason 18 in BLEExceptionTest.
        String reply = trigger("GATE1", -50, "not a key");

        assertTrue(reply, reply.contains("BLEException: Gate Configuration Exception"));
    }
}
