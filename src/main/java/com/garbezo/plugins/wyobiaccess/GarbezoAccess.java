/*
 * Exposes a Capacitor plugin with two methods callable from JavaScript. echo hands back its input.
 * triggerBLERemote reads the remote's details from the call, builds a BLE remote and fires it, and
 * the trigger's asynchronous outcome resolves or rejects the pending call. If the declared
 * permissions are missing, the call is rejected right after a permission request starts.
 */
package com.garbezo.plugins.wyobiaccess;

import android.Manifest;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.garbezo.plugins.wyobiaccess.lib.BleRemote;
import com.garbezo.plugins.wyobiaccess.lib.BluetoothManager;
import com.garbezo.plugins.wyobiaccess.lib.Remote;
import com.garbezo.plugins.wyobiaccess.lib.RemoteTriggerResult;

import io.reactivex.observers.DisposableSingleObserver;

/**
 * These three permissions are the set that hasRequiredPermissions checks and
 * pluginRequestAllPermissions requests.
 */
@NativePlugin(
        permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
        }
)
public class GarbezoAccess extends Plugin {
    // Round-trip test that resolves with a value key holding the caller's input unchanged.
    @PluginMethod
    public void echo(final PluginCall call) {
        String value = call.getString("value");
        final JSObject ret = new JSObject();
        ret.put("value", value);
        call.success(ret);
    }

    @PluginMethod
    public void triggerBLERemote(final PluginCall call) {
        Log.d(call.getMethodName(), "Context: " + getContext());
        // The Bluetooth helper is initialised with the plugin context on every call, before
        // permissions are checked.
        BluetoothManager.init(getContext());
        final String remoteKey = call.getString("remoteKey");
        final String remoteName = call.getString("remoteName");
        // relay is required: getInt yields an Integer, and unboxing an absent key into int throws.
        final int relay = call.getInt("relay");
        final String contactGUID = call.getString("contactGUID");
        final String serialNumber = call.getString("serialNumber");

        if(hasRequiredPermissions()) {
            Log.d(call.getMethodName(), "Permissions Granted");
            // The remote id joins serial and relay, for example serial "A1" with relay 2 gives
            // "A1.2".
            final Remote remote = new BleRemote.Builder(serialNumber + "." + relay)
                    .setRemoteKey(remoteKey)
                    .setContactGUID(contactGUID)
                    .setRelay(relay)
                    .setSerialNumber(serialNumber)
                    .setShortName(remoteName)
                    .build();
            Log.d(call.getMethodName(), "Preform Trigger");
            // The call stays pending until the Single emits: success resolves with result true,
            // and an error rejects with the throwable's text.
            remote.Trigger(getContext()).subscribe(new DisposableSingleObserver<RemoteTriggerResult>() {
                @Override
                public void onSuccess(RemoteTriggerResult remoteTriggerResult) {
                    final JSObject ret = new JSObject();
                    ret.put("result", true);
                    call.success(ret);
                }

                @Override
                public void onError(Throwable e) {
                    new JSObject().put("result", false);
                    call.error(e.toString());
                }
            });
        } else {
            // This branch triggers nothing: the call is rejected, and the caller has to invoke the
            // method again once permissions are granted.
            Log.d(call.getMethodName(), "Permissions Required");
            pluginRequestAllPermissions();
            call.error("Permissions Required");
        }
    }
}
