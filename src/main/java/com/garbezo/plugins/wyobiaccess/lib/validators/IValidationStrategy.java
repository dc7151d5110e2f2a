package com.garbezo.plugins.wyobiaccess.lib.validators;

import android.content.Context;

import com.garbezo.plugins.wyobiaccess.lib.Remote;

import io.reactivex.Single;

import java.util.Map;

/**
 * Optional in a RemoteStrategy: a builder that sets no validation still runs the trigger.
 */
public interface IValidationStrategy {

    /**
     * Each entry of the map is added to the remote's extras before the trigger runs.
     */
    Single<Map<String,Object>> doValidation(Context context, Remote remote);
    String getTag();
}
