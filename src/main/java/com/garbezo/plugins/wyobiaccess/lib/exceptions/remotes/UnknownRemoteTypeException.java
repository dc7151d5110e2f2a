/*
 * Checked exception whose message appends the given remote string after a fixed prefix.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.remotes;

public class UnknownRemoteTypeException extends Exception {
    private String mRemote;

    public UnknownRemoteTypeException(String remote) {
        mRemote = remote;
    }

    @Override
    public String getMessage() {
        // A null remote yields the text "null" after the prefix.
        return "UnknownRemoteTypeException: " + mRemote;
    }
}
