// Stand-in for the contact picker plug-in (com.glo.contact.picker), which no registry serves: MainActivity only registers it.
package com.glo.contact.picker;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;

@NativePlugin
public class ContactPlugin extends Plugin {
}
