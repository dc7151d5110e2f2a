/*
 * Tests the app's BluetoothManager singleton under Robolectric. It covers the enable-Bluetooth
 * request, the runtime permission requests and their codes, the order in which checkPermissions
 * reports missing permissions, and the one-shot delivery of a scan failure as an Event. Each test
 * clears the static instance with FreshBluetooth, then calls init with a fresh MainActivity before
 * getInstance, since both go through that static.
 */
package com.garbezo.plugins.wyobiaccess.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.brivovex.cms.community.MainActivity;
import com.garbezo.plugins.wyobiaccess.lib.comms.Event;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.permissions.BluetoothPermissionException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.permissions.LocationPermissionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
    private MainActivity mActivity;
    private BluetoothManager mManager;

    @Before
    public void setUp() throws Exception {
        FreshBluetooth.setUp();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothManager.init(mActivity);
        mManager = BluetoothManager.getInstance();
    }

    @Test
    public void asksToEnableBluetoothOnlyWhileItIsOff() {
        // With Bluetooth on, the call starts no activity.
        mManager.requestBluetoothEnable(mActivity);
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Once the shadow adapter is off, the same call starts ACTION_REQUEST_ENABLE for a result,
        // under the manager's REQUEST_BLUETOOTH_ENABLE code.
        mManager.requestBluetoothEnable(mActivity);
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(BluetoothManager.REQUEST_BLUETOOTH_ENABLE, request.requestCode);
    }

    @Test
    public void asksForEachPermissionAndChecksLocationFirst() {
        mManager.requestBluetoothPermission(mActivity);
        // Each request asks for one permission under its own code: 1001 for Bluetooth and 1002 for
        // location.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH}, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1001, shadowOf(mActivity).getLastRequestedPermission().requestCode);
        mManager.requestLocationPermission(mActivity);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1002, shadowOf(mActivity).getLastRequestedPermission().requestCode);

        // With nothing granted, location is reported first even though Bluetooth is missing too.
        // Granting each permission in turn moves the error on until checkPermissions completes.
        mManager.checkPermissions(mActivity).test().assertError(LocationPermissionException.class);
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mManager.checkPermissions(mActivity).test().assertError(BluetoothPermissionException.class);
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        mManager.checkPermissions(mActivity).test().assertComplete();
    }

    @Test
    public void scanFailureReachesAnObserverOnce() {
        List<Event<Throwable>> events = new ArrayList<>();
        mManager.onScanFailure().observeForever(events::add);
        Exception failure = new Exception("scan failed");
        mManager.onScanFailure(failure);

        assertEquals(1, events.size());
        // getEvent gives the throwable on the first read and null on the next. A second reader of
        // the same Event therefore gets nothing.
        assertSame(failure, events.get(0).getEvent());
        assertNull(events.get(0).getEvent());
    }
}
