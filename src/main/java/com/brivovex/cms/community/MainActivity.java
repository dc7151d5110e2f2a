/*
 * Capacitor host activity: once the base bridge activity is created, it registers three native
 * plugins so the web layer can call them: biometric, contact picker and the BLE remote trigger.
 */
package com.brivovex.cms.community;

import android.os.Bundle;

import com.epicshaggy.biometric.NativeBiometric;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.glo.contact.picker.ContactPlugin;
import com.garbezo.plugins.wyobiaccess.GarbezoAccess;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
            add(NativeBiometric.class);
            add(ContactPlugin.class);
            add(GarbezoAccess.class);
        }});
    }
}
