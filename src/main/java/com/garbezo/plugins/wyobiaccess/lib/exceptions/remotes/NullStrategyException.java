/*
 * Checked exception with no fields or custom message; callers distinguish it by type.
 */
package com.garbezo.plugins.wyobiaccess.lib.exceptions.remotes;

public class NullStrategyException extends Exception {
}
