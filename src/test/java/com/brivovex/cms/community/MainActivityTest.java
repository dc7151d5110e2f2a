package com.brivovex.cms.community;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheThreePlugins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getBridge().getPlugin("NativeBiometric"));
        assertNotNull(activity.getBridge().getPlugin("ContactPlugin"));
        assertNotNull(activity.getBridge().getPlugin("GarbezoAccess"));
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"GarbezoAccess\",\"methodName\":\"echo\",\"options\":{\"value\":\"hello\"}}");
        try { Thread.sleep(500); } catch (InterruptedException e) { }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("JS: " + shadowOf(webView).getLastEvaluatedJavascript());
    }
}
