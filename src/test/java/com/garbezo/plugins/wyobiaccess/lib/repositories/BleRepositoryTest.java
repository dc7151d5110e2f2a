package com.garbezo.plugins.wyobiaccess.lib.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.garbezo.plugins.wyobiaccess.lib.BluetoothManager;
import com.garbezo.plugins.wyobiaccess.lib.FreshBluetooth;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.ScanThrottleException;
import com.polidea.rxandroidble2.scan.ScanResult;

import gate.GateStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BleRepositoryTest {

    @Test
    public void unnamedScanFindsGatesOnlyOncePerFiveSeconds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FreshBluetooth.setUp();
        FreshBluetooth.grantPermissions();
        BluetoothManager.init(context);
        BluetoothManager manager = BluetoothManager.getInstance();
        GateStandIn gate = new GateStandIn("00:11:22:33:44:55", "GATE1", -60, GateStandIn.GATE_SERVICE, "00");
        // This device differs from the first in address, name and advertised service UUID, so only
        // the first address may appear in the results.
        GateStandIn battery = new GateStandIn("00:11:22:33:44:66", "GATE2", -60,
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), "00");
        gate.start();
        battery.start();
        try {
            // The call with 1000 completes on its own, so toList can block until it does.
            List<ScanResult> results = new BleRepository().Scan(context, manager, 1000).toList().blockingGet();
            assertFalse(results.isEmpty());
            for (ScanResult result : results) {
                assertEquals("00:11:22:33:44:55", result.getBleDevice().getMacAddress());
            }

            // The overload without the 1000, called right after, errors with
            // ScanThrottleException; awaitDone caps the wait at 5 seconds.
            new BleRepository().Scan(context, manager).test().awaitDone(5, TimeUnit.SECONDS)
                    .assertError(ScanThrottleException.class);
        } finally {
            // Both gate threads are stopped even when an assertion fails.
            gate.stop();
            battery.stop();
        }
    }
}
