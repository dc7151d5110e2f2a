// The page's side of Capacitor's bridge, for the start and the tests: it posts calls to the app's androidBridge and reads the app's replies.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class Page {
    private final BridgeActivity mActivity;
    private final WebView mWebView;
    private final MessageHandler mBridge;
    private int mCallbackId;
    private PermissionsRequest mPermissionRequest;

    public Page(BridgeActivity activity) {
        mActivity = activity;
        mWebView = activity.getBridge().getWebView();
        // The page posts straight to the JavaScript interface the WebView registers as
        // androidBridge.
        mBridge = (MessageHandler) shadowOf(mWebView).getJavascriptInterface("androidBridge");
    }

    /**
     * Calls a plug-in method as Capacitor's page does and waits for the script the app posts back
     * (window.Capacitor.fromNative(...)); getPermissionRequest then gives what the call asked for.
     */
    public String call(String pluginId, String methodName, String options) throws Exception {
        // Ids rise per Page, so a reply to an earlier call never matches this one.
        String callbackId = String.valueOf(++mCallbackId);
        // Taken before posting, so a request made by this call can be told from an earlier one.
        PermissionsRequest before = shadowOf(mActivity).getLastRequestedPermission();
        mBridge.postMessage(new JSObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", new JSObject(options)).toString());
        // Waits up to 30 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Runs the main looper's pending work, where the app posts its replies.
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(mWebView).getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
                // The same object as before means this call asked for nothing.
                mPermissionRequest = request != before ? request : null;
                return script;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("The app did not answer " + pluginId + "." + methodName);
    }

    public PermissionsRequest getPermissionRequest() {
        return mPermissionRequest;
    }
}
