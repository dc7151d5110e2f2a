/*
 * Contract for BLE scanning and for the write-and-notify exchange that triggers a device, with the
 * default scan timeout and the characteristic UUIDs implementations use.
 */
package com.garbezo.plugins.wyobiaccess.lib.repositories;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.garbezo.plugins.wyobiaccess.lib.BleRequest;
import com.garbezo.plugins.wyobiaccess.lib.BleResponse;
import com.garbezo.plugins.wyobiaccess.lib.BluetoothManager;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.UUID;

public interface IBleRepository {

    /**
     * In milliseconds, used by the overloads that take no timeout.
     */
    int DEFAULT_TIMEOUT_SCAN_IN_MILLISECONDS = 5000;

    /**
     * Both UUIDs hold the same value, so requests are written to and replies notified on one
     * characteristic.
     */
    UUID CHARACTERISTIC_REQUEST_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    UUID CHARACTERISTIC_RESPONSE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    Observable<ScanResult> Scan(Context context, BluetoothManager bluetoothManager);
    Observable<ScanResult> Scan(Context context, BluetoothManager bluetoothManager, int timeout);
    Observable<ScanResult> Scan(Context context, BluetoothManager bluetoothManager, String deviceName);
    Observable<ScanResult> Scan(Context context, BluetoothManager bluetoothManager, String deviceName, int timeout);

    /**
     * Emits the finished response, or an error from the scan, signal check or exchange.
     */
    Single<BleResponse> Trigger(Context context, BleRequest request);
    /**
     * Emits a builder so the caller can still add scan details.
     */
    Single<BleResponse.Builder> WriteNotify(RxBleDevice device, BleRequest request);
}
