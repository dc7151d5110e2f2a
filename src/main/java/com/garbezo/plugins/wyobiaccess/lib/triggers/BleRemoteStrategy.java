/*
 * Triggers a remote over BLE by checking it, building a BleRequest from its fields and passing it
 * to the injected IBleRepository. On a response it logs it to the remote, stores the request and
 * signal strength as extras and emits a RemoteTriggerResult carrying the response's error.
 * Exceptions while building the request or the repository chain become a gate-configuration
 * BLEException; errors the repository emits pass through to the subscriber.
 */
package com.garbezo.plugins.wyobiaccess.lib.triggers;

import android.content.Context;
import android.util.Log;

import com.garbezo.plugins.wyobiaccess.lib.BleRemote;
import com.garbezo.plugins.wyobiaccess.lib.BleRequest;
import com.garbezo.plugins.wyobiaccess.lib.BluetoothManager;
import com.garbezo.plugins.wyobiaccess.lib.Remote;
import com.garbezo.plugins.wyobiaccess.lib.RemoteTriggerResult;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.ble.BLEException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.remotes.InvalidRemoteException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.remotes.UnspecifiedRemoteIDException;
import com.garbezo.plugins.wyobiaccess.lib.repositories.IBleRepository;
import com.garbezo.plugins.wyobiaccess.lib.utils.StringHelper;

import io.reactivex.Single;

public class BleRemoteStrategy implements ITriggerStrategy {

    public static final String PARAM_KEY_BT_PROXIMITY = "ProximityBT";
    public static final String PARAM_KEY_BT_SIGNAL = "BTSignal";

    private static final String TAG = "BleRemoteStrategy";

    private IBleRepository mRepository;

    public BleRemoteStrategy(IBleRepository repository) {
        mRepository = repository;
    }

    @Override
    public Single<RemoteTriggerResult> Trigger(Context context, Remote remote) {

        Log.d(TAG, "Performing Trigger");

        // Checked before the cast, so a remote with no ID fails this way whatever its type.
        if (StringHelper.isNullOrEmpty(remote.getRemoteID())) {

            /* THE REMOTE HAS NO ID */
            return Single.error(new UnspecifiedRemoteIDException());
        }

        // A remote that is not a BleRemote makes this cast throw ClassCastException outside the
        // try, so Trigger throws instead of returning an error Single.
        final BleRemote ble = (BleRemote)remote;
        if (ble == null) {

            /* THIS SHOULD NEVER HAPPEN */
            return Single.error(new InvalidRemoteException());
        }

        // init runs before getInstance on every trigger, so the shared manager gets this context.
        BluetoothManager.init(context);
        BluetoothManager bluetoothManager = BluetoothManager.getInstance();

        try {

            // Inside the try, so a failure here or while the repository builds its chain maps to
            // the configuration error below.
            final BleRequest request = new BleRequest.Builder(remote.getTransactionID().toString(), bluetoothManager, ble.getShortName(), ble.getRelay(), ble.getContactGUID(), ble.getSerialNumber()).build(ble.getRemoteKey());
            remote.log(request.toString());

            return mRepository.Trigger(context, request).flatMap(response -> {

                remote.log(response.toString());

                return Single.create(emitter -> {

                    Log.d(TAG, "Ble Trigger Communication Successful");
                    // Extras are added only when the repository emits a response.
                    remote.addExtra(PARAM_KEY_BT_PROXIMITY, response.getRequest());
                    remote.addExtra(PARAM_KEY_BT_SIGNAL, response.getSignalStrength());

                    // This Single succeeds even when the response carries an error; the error
                    // travels inside the result.
                    emitter.onSuccess(new RemoteTriggerResult.Builder(remote).setException(response.getError()).build());
                });
            });

        } catch (Exception exception) {

            // The cause is only logged on the remote; the caller sees a fixed reason code.
            remote.log(exception.toString());
            return Single.error(new BLEException(BLEException.BLE_REASON_FAILED_GATE_CONFIGURATION_EXCEPTION));
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
