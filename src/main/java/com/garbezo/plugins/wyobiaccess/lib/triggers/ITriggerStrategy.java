/*
 * Common contract for ways of triggering a remote: Trigger runs the action and emits a
 * RemoteTriggerResult, and getTag returns the strategy's name.
 */
package com.garbezo.plugins.wyobiaccess.lib.triggers;

import android.content.Context;

import com.garbezo.plugins.wyobiaccess.lib.Remote;
import com.garbezo.plugins.wyobiaccess.lib.RemoteTriggerResult;

import io.reactivex.Single;

public interface ITriggerStrategy {

    Single<RemoteTriggerResult> Trigger(Context context, Remote remote);
    String getTag();
}
