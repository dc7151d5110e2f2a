// The start: launches MainActivity under Robolectric as a device does, sets the device and the user, puts the gate stand-in in range, and calls plug-ins as the page does.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.brivovex.cms.community.MainActivity;
import com.getcapacitor.BridgeActivity;

import gate.GateStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Arguments: calls, each Plugin.method optionally followed by its options as JSON, and settings
 * that hold for the calls after them: --grant=yes|no, --bluetooth=on|off, --location=on|off,
 * --gate-name=NAME (default: the call's remoteName), --gate-rssi=N (-50), --gate-code=HH (00).
 * Prints each permission request, each request the gate receives and each reply the app posts to
 * the page.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Command-line entry. The arguments go to the Robolectric test through a system property, one
     * per line, because JUnitCore's run() takes no arguments. The process exits 0 only if run()
     * passed, after printing each failure's trace.
     */
    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        LocationManager locationManager = application.getSystemService(LocationManager.class);
        Map<String, String> settings = new HashMap<>();
        BridgeActivity activity = null;
        Page page = null;
        // Applies the default device state before any argument is read: Bluetooth and location on.
        setDevice(settings, locationManager);
        // With no arguments, the property is empty and split gives one empty entry, which stops
        // the loop at once. Any empty argument also ends the loop.
        String[] args = System.getProperty("start.args", "").split("\n");
        for (int i = 0; i < args.length && !args[i].isEmpty(); i++) {
            String name = args[i];
            if (name.startsWith("--")) {
                // a setting holds for the calls after it
                String[] setting = name.substring(2).split("=", 2);
                // A setting without = is stored as the empty string, so --grant alone still counts
                // as granting.
                settings.put(setting[0], setting.length > 1 ? setting[1] : "");
                setDevice(settings, locationManager);
                continue;
            }
            // The activity is built at the first call, so settings given before it already hold
            // when MainActivity starts.
            if (activity == null) {
                activity = Robolectric.buildActivity(MainActivity.class).setup().get();
                page = new Page(activity);
            }
            // Splitting at the first dot only means call[1] is the whole method name, so each call
            // must have the Plugin.method form.
            String[] call = name.split("\\.", 2);
            // The next argument is taken as options only when it starts with {, and ++i then skips
            // past it; otherwise the options are empty.
            String options = i + 1 < args.length && args[i + 1].startsWith("{") ? args[++i] : "{}";
            GateStandIn gate = null;
            // Only triggerBLERemote gets a gate. Its name defaults to the options' remoteName, for
            // example GATE1, so the app finds it unless --gate-name gives another name.
            if ("triggerBLERemote".equals(call[1])) {
                gate = new GateStandIn(settings.getOrDefault("gate-name", new JSONObject(options).optString("remoteName")),
                        Integer.parseInt(settings.getOrDefault("gate-rssi", "-50")), settings.getOrDefault("gate-code", "00"));
                gate.start();
            }
            try {
                String reply = page.call(call[0], call[1], options);
                // Page reports any permission request the last call raised. The loop answers it as
                // the user would and calls again, repeating while each new call raises another
                // request.
                while (page.getPermissionRequest() != null) {
                    PermissionsRequest request = page.getPermissionRequest();
                    // Any grant value other than no grants the permissions.
                    boolean grant = !"no".equals(settings.get("grant"));
                    System.out.println(reply);
                    System.out.println("The app asks for " + String.join(", ", request.requestedPermissions)
                            + "; the user " + (grant ? "grants" : "denies") + " them.");
                    int[] results = new int[request.requestedPermissions.length];
                    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    if (grant) {
                        // Permissions are granted in the shadow application before the result is
                        // delivered, so the app's next check sees them.
                        shadowOf(application).grantPermissions(request.requestedPermissions);
                    }
                    // Delivers the dialog's outcome straight to the activity, as Android would
                    // after the user answers.
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                    if (!grant) {
                        // A denial ends this call. The reply was printed above and is not printed
                        // again, and the gate's requests are not listed.
                        reply = null;
                        break;
                    }
                    // the page calls again once the permissions are granted
                    reply = page.call(call[0], call[1], options);
                }
                if (reply != null) {
                    // The gate's requests print before the reply, with CR LF escaped so each stays
                    // on one line.
                    for (String request : gate == null ? new ArrayList<String>() : gate.getRequests()) {
                        System.out.println("The gate received " + request.replace("\r\n", "\\r\\n"));
                    }
                    System.out.println(reply);
                }
            } finally {
                // Each call's gate is stopped, so the next triggerBLERemote starts a fresh one
                // with the settings current at that point.
                if (gate != null) {
                    gate.stop();
                }
            }
        }
    }

    private static void setDevice(Map<String, String> settings, LocationManager locationManager) {
        // A missing setting means on; only the exact value off turns Bluetooth or location off,
        // and both location providers follow the location switch.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(!"off".equals(settings.get("bluetooth")));
        boolean location = !"off".equals(settings.get("location"));
        shadowOf(locationManager).setLocationEnabled(location);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, location);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, location);
    }
}
