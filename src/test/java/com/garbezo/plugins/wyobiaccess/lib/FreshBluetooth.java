package com.garbezo.plugins.wyobiaccess.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Test set-up: Bluetooth and location on, and no BluetoothManager left from an earlier test. */
public class FreshBluetooth {

    public static void setUp() throws Exception {
        // the app keeps its BluetoothManager in a static, which outlives a test's Bluetooth adapter
        Field instance = BluetoothManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so the target is null; the next getInstance cannot see an earlier
        // test's manager.
        instance.set(null, null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Both the location switch and the GPS provider are on, so neither reads as off to the
        // app.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Kept out of setUp so a test can leave permissions denied; all three are granted together.
     */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
    }
}
