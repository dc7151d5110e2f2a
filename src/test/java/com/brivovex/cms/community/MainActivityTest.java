/*
 * Launches MainActivity under Robolectric and checks that the three plug-ins are registered on
 * Capacitor's bridge. It then round-trips an echo call through Page, which posts the call as the
 * page would and returns the script the app sends back.
 */
package com.brivovex.cms.community;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Page;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithThePluginsAndEchoes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getBridge().getPlugin("NativeBiometric"));
        assertNotNull(activity.getBridge().getPlugin("ContactPlugin"));
        assertNotNull(activity.getBridge().getPlugin("GarbezoAccess"));

        String reply = new Page(activity).call("GarbezoAccess", "echo", "{\"value\":\"hello gate\"}");
        // The echo plug-in returns its options unchanged under data, inside a success reply.
        assertTrue(reply, reply.contains("\"success\":true,\"data\":{\"value\":\"hello gate\"}"));
    }
}
