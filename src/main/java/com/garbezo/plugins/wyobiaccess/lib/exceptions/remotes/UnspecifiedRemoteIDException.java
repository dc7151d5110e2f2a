/*
 * Checked exception whose message is just its own simple class name.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.remotes;

public class UnspecifiedRemoteIDException extends Exception {

    @Override
    public String getMessage() {
        return "UnspecifiedRemoteIDException";
    }
}
