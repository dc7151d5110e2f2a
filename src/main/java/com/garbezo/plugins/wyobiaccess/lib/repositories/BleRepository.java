/*
 * Scans for BLE devices and, for a trigger, connects to the first match, writes a request payload
 * and waits for one notification in reply. Each scan is chained after the permission and
 * Bluetooth-state checks of BluetoothManager, so it only starts once both succeed. Trigger chains
 * the named Scan, a signal-strength gate and WriteNotify, then stamps the scan duration and RSSI
 * onto the builder WriteNotify returns before building the final BleResponse.
 */
package com.garbezo.plugins.wyobiaccess.lib.repositories;

import android.content.Context;
import android.util.Log;

import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.garbezo.plugins.wyobiaccess.lib.BleRequest;
import com.garbezo.plugins.wyobiaccess.lib.BleResponse;
import com.garbezo.plugins.wyobiaccess.lib.BluetoothManager;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BleWeakSignalException;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

/**
 * Holds no state apart from the log tag, so one instance can serve any number of calls.
 */
public class BleRepository implements IBleRepository {

    private static final String TAG = "BleRepository";

    @Override
    public Observable<ScanResult> Scan(Context context, BluetoothManager bluetoothManager) {
        // Delegates with DEFAULT_TIMEOUT_SCAN_IN_MILLISECONDS, 5000 ms, from IBleRepository.
        return Scan(context, bluetoothManager, DEFAULT_TIMEOUT_SCAN_IN_MILLISECONDS);
    }

    @Override
    public Observable<ScanResult> Scan(Context context, BluetoothManager bluetoothManager, int timeout) {
        // The timeout is applied by take(timeout, MILLISECONDS), which completes the stream
        // normally when time runs out rather than failing, so a subscriber gets whatever results
        // arrived in that window, possibly none, and no error; with 5000 it stops emitting after
        // five seconds.
        Log.d(TAG, "1. Scanning for BLE Devices");

        /* CHECKS IF THE DEVICE SUPPORTS BLE & PERFORMS APPROPRIATE ACTIONS BASED ON DETECTION */
        return  bluetoothManager.checkPermissions(context)
                .andThen(bluetoothManager.checkBluetoothState())
                .andThen(bluetoothManager.scan(context))
                .take(timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public Observable<ScanResult> Scan(Context context, BluetoothManager bluetoothManager, String deviceName) {
        // Delegates to the named overload with the same 5000 ms default.
        return Scan(context, bluetoothManager, deviceName, DEFAULT_TIMEOUT_SCAN_IN_MILLISECONDS);
    }

    @Override
    public Observable<ScanResult> Scan(Context context, BluetoothManager bluetoothManager, String deviceName, int timeout) {
        // Here the timeout goes to bluetoothManager.scan itself, and a failed permission or state
        // check is logged by doOnError and then passed on unchanged, so the scan never starts.
        Log.d(TAG, "2. Scanning for BLE Devices");

        /* CHECKS IF THE DEVICE SUPPORTS BLE & PERFORMS APPROPRIATE ACTIONS BASED ON DETECTION */
        return  bluetoothManager.checkPermissions(context)
                .andThen(bluetoothManager.checkBluetoothState())
                .doOnError((e) -> { Log.d(TAG, "Exception: " + e.toString()); })
                .andThen(bluetoothManager.scan(context, deviceName, timeout));
    }

    @Override
    public Single<BleResponse> Trigger(Context context, BleRequest request) {

        // Taken when the Single is built, not when it is subscribed. firstOrError keeps only the
        // first scan result and ends the scan; if the scan completes with none, the Single fails
        // with NoSuchElementException.
        final long scanStartTime = System.currentTimeMillis();

        /* THE SCAN IS LIMITED BY THE SCAN TIMEOUT OF THE REQUEST */
        return Scan(context, request.getBluetoothManager(), request.getRemoteName(), request.getScanTimeout()).firstOrError().flatMap(scanResult -> {

            // Time from building the chain to the first result, e.g. built at 1000 and found at
            // 1800 gives 800 ms.
            final long duration = System.currentTimeMillis() - scanStartTime;
            final int rssi = scanResult.getRssi();

            // A weak reading fails before any connection is made; e.g. with threshold -80, rssi
            // -85 fails while -75 and -80 pass.
            if (rssi < request.getSignalThreshold())  {

                /* THERE WAS A BLE DEVICE FOUND BUT SIGNAL WAS DEEMED LOW */
                return Single.error(new BleWeakSignalException(request.getSignalThreshold(), scanResult.getRssi()));
            }

            // WriteNotify emits an unbuilt builder so the scan figures can still be added before
            // build(request) produces the response.
            return WriteNotify(scanResult.getBleDevice(), request)
                    .map(r -> {

                        r.setScanDuration(duration);
                        r.setSignalStrength(rssi);

                        return r.build(request);
                    });

        });
    }

    @Override
    public Single<BleResponse.Builder> WriteNotify(RxBleDevice device, BleRequest request) {

        // Starts before connecting, so the trigger duration covers connection, notification setup,
        // the write and the reply.
        final long triggerStartTime = System.currentTimeMillis();

        // The notification is set up before the write so a reply that arrives right after the
        // write is caught. combineLatest emits once both the write result and the first
        // notification are in, and firstOrError then unsubscribes, which in RxAndroidBle closes
        // the connection.
        return device.establishConnection(false)
                .flatMap(bleConnection -> bleConnection.setupNotification(CHARACTERISTIC_RESPONSE_UUID) // 0xffe1
                        .flatMap(bleNotificationObservable ->

                            Observable.combineLatest(
                                bleConnection.writeCharacteristic(CHARACTERISTIC_REQUEST_UUID, request.getRequestPayload()).toObservable(), // 0xffe1
                                bleNotificationObservable.take(1), (writeResult, bluetoothResponse) -> {

                                    /* THIS BLOCK EXECUTES ONLY AFTER BOTH WRITE NOTIFY HAS BEEN SUCCESSFUL */

                                    final long duration = System.currentTimeMillis() - triggerStartTime;
                                    // The first notification's bytes seed the builder.
                                    final BleResponse.Builder response = new BleResponse.Builder(bluetoothResponse);

                                    response.setTriggerDuration(duration);

                                    return response;
                                })
                ))
                .firstOrError();
    }

}
