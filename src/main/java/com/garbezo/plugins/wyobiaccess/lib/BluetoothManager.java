/*
 * Wraps the device Bluetooth adapter and an RxAndroidBle client in a process-wide singleton. It
 * checks prerequisites, asks the user to turn on Bluetooth or grant permissions, and scans for BLE
 * devices. init must run before getInstance returns anything other than null. checkPermissions and
 * checkBluetoothState are deferred Completables that fail with a typed exception for the first
 * unmet condition; the scan methods do not call them. The scan overloads share one semaphore
 * permit, and scan(Context, int) also uses the mLastScanned timestamp to space unnamed scans five
 * seconds apart; scan failures can be posted to observers as LiveData events.
 */
package com.garbezo.plugins.wyobiaccess.lib;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanRecord;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.garbezo.plugins.wyobiaccess.lib.comms.Event;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BluetoothDisableException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.ScanThrottleException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.UninitializedBluetoothManagerException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.location.LocationServicesDisabledException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.permissions.BluetoothPermissionException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.permissions.LocationPermissionException;
import com.garbezo.plugins.wyobiaccess.lib.utils.StringHelper;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BluetoothManager {

    private static final String TAG = "BluetoothManager";

    /**
     * Request codes sent with the enable-Bluetooth intent and the permission requests, so the
     * host's onActivityResult or onRequestPermissionsResult can tell which prompt is answering.
     */
    public static final int REQUEST_BLUETOOTH_ENABLE = 1000;
    public static final int REQUEST_BLUETOOTH_PERMISSION = 1001;
    public static final int REQUEST_LOCATION_PERMISSION = 1002;

    /**
     * When no device name is given, a scan result passes the filter only if its first advertised
     * service UUID equals this string, compared case-insensitively.
     */
    public static final String GATE_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";

    public enum BLUETOOTH_STATE {
        BLUETOOTH_DISABLED,
        BLUETOOTH_PERMISSION_REQUIRED,
        LOCATION_PERMISSION_REQUIRED;
    }

    private BluetoothAdapter mAdapter;
    /**
     * One permit shared by the scan overloads: the name-filtered scan holds it for the whole scan,
     * while scan(Context, int) only reads whether it is free.
     */
    private Semaphore mScanLock;
    private Context mCtx;

    private RxBleClient mClient;
    /**
     * Wall-clock millis of the last scan started by scan(Context, int). It starts at 0, so the
     * first such call is never throttled.
     */
    private long mLastScanned;
    private MutableLiveData<BLUETOOTH_STATE> mNotifyState;
    private MutableLiveData<Event<Throwable>> mOnScanError;


    private static BluetoothManager mInstance;

    /**
     * Only the application context is kept, so the singleton does not hold on to an Activity.
     * getDefaultAdapter returns null on devices without Bluetooth, and isEnabled and
     * checkBluetoothState both handle that case.
     */
    private BluetoothManager(Context ctx) {
        mClient = RxBleClient.create(ctx.getApplicationContext());
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mCtx = ctx.getApplicationContext();
        mNotifyState = new MutableLiveData<>();
        mOnScanError = new MutableLiveData<>();

        mScanLock = new Semaphore(1);
    }

    /**
     * The first call wins: later calls, even with a different context, keep the existing instance.
     */
    public static void init(Context ctx) {
        if (mInstance == null) {
            mInstance = new BluetoothManager(ctx.getApplicationContext());
        }
    }

    /**
     * Returns null until init has been called.
     */
    public static BluetoothManager getInstance() {
        return mInstance;
    }

    /**
     * Does nothing when Bluetooth is already on or the activity is null. Otherwise it shows the
     * system prompt, and the answer arrives in the activity's onActivityResult under
     * REQUEST_BLUETOOTH_ENABLE.
     */
    public void requestBluetoothEnable(Activity activity) {
        if (!isEnabled() && activity != null) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBTIntent, REQUEST_BLUETOOTH_ENABLE);
        }
    }

    /**
     * Same as the Activity overload, but the answer is routed to the fragment's onActivityResult.
     */
    public void requestBluetoothEnable(Fragment fragment) {
        if (!isEnabled() && fragment != null) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            fragment.startActivityForResult(enableBTIntent, REQUEST_BLUETOOTH_ENABLE);
        }
    }

    /**
     * The grant or denial comes back through the activity's onRequestPermissionsResult under
     * REQUEST_BLUETOOTH_PERMISSION.
     */
    public void requestBluetoothPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.BLUETOOTH},
                REQUEST_BLUETOOTH_PERMISSION);
    }

    public void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_LOCATION_PERMISSION);
    }

    /**
     * The answer is delivered to the fragment's onRequestPermissionsResult, not the activity's.
     */
    public void requestLocationPermission(Fragment fragment) {
        fragment.requestPermissions(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_LOCATION_PERMISSION);
    }

    /**
     * Returns false both when Bluetooth is off and when the device has no adapter.
     */
    public boolean isEnabled() {
        if (mAdapter != null) {
            return mAdapter.isEnabled();
        }
        return false;
    }

    public Observable<RxBleClient.State> observeStateChanges() {
        return mClient.observeStateChanges();
    }

    public RxBleClient.State getState() {
        return mClient.getState();
    }

    public LiveData<Event<Throwable>> onScanFailure() {
        return mOnScanError;
    }

    /**
     * Uses setValue, so it must be called on the main thread; each failure is wrapped in a fresh
     * Event.
     */
    public void onScanFailure(Throwable t) {
        mOnScanError.setValue(new Event<>(t));
    }

    private void notifyStateChange(BLUETOOTH_STATE state) {
        mNotifyState.setValue(state);
    }

    /**
     * The checks run at subscribe time, not when the Completable is built. Location is checked
     * first, so when both permissions are missing the error is LocationPermissionException and the
     * missing Bluetooth permission is not reported.
     */
    public Completable checkPermissions(Context ctx) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    emitter.onError(new LocationPermissionException());
                } else if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    emitter.onError(new BluetoothPermissionException());
                } else {
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Evaluated on each subscription, in order: no adapter gives
     * UninitializedBluetoothManagerException, an adapter that is off gives
     * BluetoothDisableException, and only after that are location providers read. Either the GPS
     * or the network provider being on is enough to complete.
     */
    public Completable checkBluetoothState() {
        Log.d(TAG,"Checking Bluetooth State");
        return Completable.create(new CompletableOnSubscribe() {

            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                Log.d(TAG,"Subscribed to Bluetooth State");
                if (mAdapter != null) {
                    if (!mAdapter.isEnabled()) {
                        emitter.onError(new BluetoothDisableException());
                    } else {
                        LocationManager locationManager = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);

                        boolean isGpsEnabled = false;
                        boolean isNetworkEnabled = false;
                        // If a provider query throws, its flag stays false, so that provider
                        // counts as off.
                        try {
                            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                        } catch (Exception ex) {
                        }
                        try {
                            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        } catch (Exception ex) {
                            //do nothing
                        }

                        if (!isGpsEnabled && !isNetworkEnabled) {
                            Log.d(TAG, "Location Services Disabled");
                            emitter.onError(new LocationServicesDisabledException());
                        } else {
                            Log.d(TAG, "Location Services Enabled");
                            emitter.onComplete();
                        }
                    }
                } else {
                    emitter.onError(new UninitializedBluetoothManagerException());
                }
            }
        });
    }


    /**
     * Name-filtered scan that uses the default scan timeout from BleRequest.
     */
    public Observable<ScanResult> scan(Context ctx, String deviceName){
        return scan(ctx,deviceName,BleRequest.DEFAULT_TIMEOUT_SCAN_IN_MILLISECONDS);
    }

    /**
     * Low-latency scan with a per-result filter. The timeout counts between results that pass the
     * filter: if none arrives within timeout millis of subscribing, or of the previous match, the
     * stream fails with TimeoutException. It keeps running after a match until it is disposed or
     * times out.
     */
    private Observable<ScanResult> _scan(Context ctx, String deviceName, int timeout){

        Log.d(TAG,"Scan");
        return mClient.scanBleDevices(
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build()
        ).filter(scanResult -> {
            Log.d(TAG,"Ble Device: " + scanResult.getBleDevice().getName());

            // With a name, only a case-insensitive exact name match passes and service UUIDs are
            // ignored; a device whose name is null never matches.
            if(!StringHelper.isNullOrEmpty(deviceName)){
                return deviceName.equalsIgnoreCase(scanResult.getBleDevice().getName());
            }else{
                // Without a name, only the first advertised service UUID is compared; a record
                // with no service UUIDs is rejected.
                if(scanResult.getScanRecord().getServiceUuids() != null && scanResult.getScanRecord().getServiceUuids().size() > 0) {
                    return GATE_SERVICE_UUID.equalsIgnoreCase(scanResult.getScanRecord().getServiceUuids().get(0).getUuid().toString());
                }else{
                    return false;
                }
            }
        }).timeout(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * The permit is taken on each subscribe and released by doFinally when that scan ends.
     */
    public Observable<ScanResult> scan(Context ctx, String deviceName, int timeout){

        Log.d(TAG,"BluetoothManager Scanning...");
        // tryAcquire does not wait: while another subscription holds the permit, this one fails at
        // once with "Operation in Progress". doFinally runs on completion, error or disposal, so
        // the permit comes back however the scan ends.
        return Observable.defer(() -> {
            if (mScanLock.tryAcquire()) {
                Log.d(TAG,"Lock Acquired");
                return _scan(ctx, deviceName,timeout).doFinally(() -> {
                    Log.d(TAG,"Lock Released");
                    mScanLock.release();
                });
            } else {
                return Observable.error(new Exception("Operation in Progress"));
            }
        });
    }

    /**
     * Unnamed scan that matches on the gate service UUID, using the default timeout and the
     * throttled path.
     */
    public Observable<ScanResult> scan(Context ctx){
        return scan(ctx,BleRequest.DEFAULT_TIMEOUT_SCAN_IN_MILLISECONDS);
    }

    /**
     * Applies the same two tests as scan(Context, int) without changing any state, so a caller can
     * ask before scanning.
     */
    public boolean allowScan(){
        return (System.currentTimeMillis() - mLastScanned) >= 5000 && mScanLock.availablePermits() > 0;
    }

    /**
     * The checks run when this method is called, not at subscription. It reads the permit count
     * without taking the permit, and it stamps mLastScanned before the scan is subscribed.
     * Example: with the last scan at 10000 ms, a call at 13000 ms gives 3000 < 5000 and a
     * ScanThrottleException; a call at 15000 ms passes and moves the stamp to 15000.
     */
    public Observable<ScanResult> scan(Context ctx, int timeout) {
        if(mScanLock.availablePermits() > 0) {
            if ((System.currentTimeMillis() - mLastScanned) >= 5000) {
                Log.d(TAG, "Do Scan");
                //attempt to perform scanning
                mLastScanned = System.currentTimeMillis();
                return _scan(ctx,"",timeout);
            } else {
                Log.d(TAG, "Debounce Ble Scanning");
                //throttle request
                return Observable.error(new ScanThrottleException());
            }
        }else{
            //request throttled
            return Observable.error(new ScanThrottleException());
        }
    }

    //check if the advertised data contains any of the given service uuids
    private boolean hasService(String data, List<String> serviceUUIDs) {
        // This is a substring test on the raw text, so a UUID found anywhere inside data counts as
        // a match; an empty list returns false.
        for (String serviceUUID : serviceUUIDs) {
            Log.d(TAG,serviceUUID);
            if (data.contains(serviceUUID)) {
               return true;
            }
        }

        return false;
    }

    /**
     * Returns an empty list, not null, when the record advertises no service UUIDs.
     */
    private List<String> getUUIDs(ScanRecord record){
        List<String> uuidList = new ArrayList<>();
        if(record.getServiceUuids() != null) {
            for(ParcelUuid uuid:record.getServiceUuids()){
                uuidList.add(uuid.getUuid().toString());
            }
        }
        return uuidList;
    }


}
