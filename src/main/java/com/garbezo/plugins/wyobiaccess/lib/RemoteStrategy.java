/*
 * Runs a remote trigger as a pipeline: an optional validation step, a required trigger step with
 * retries, and an optional failover step. doTrigger rejects an empty remote ID, runs validation if
 * it is set, copies each key of the validation result into the remote's extras, then calls
 * _doTrigger. _doTrigger logs every failed attempt into the remote, retries after a delay up to
 * the configured count, and hands the final error to _doFailover. _doFailover either runs the
 * failover trigger or re-emits that error. Strategies are set through the Builder or the setters
 * before doTrigger is called.
 */
package com.garbezo.plugins.wyobiaccess.lib;

import android.content.Context;
import android.util.Log;

import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.garbezo.plugins.wyobiaccess.lib.exceptions.remotes.UnspecifiedRemoteIDException;
import com.garbezo.plugins.wyobiaccess.lib.triggers.ITriggerStrategy;
import com.garbezo.plugins.wyobiaccess.lib.utils.StringHelper;
import com.garbezo.plugins.wyobiaccess.lib.validators.IValidationStrategy;

import io.reactivex.Single;
import io.reactivex.exceptions.CompositeException;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RemoteStrategy {

    private static final String TAG = "RemoteStrategy";

    public enum RemoteType{
        Online,
        OnlineBarcode,
        Bluetooth,
        BluetoothWithOnlineFailover,
        BluetoothBarcode,
        Authentication,
        VisitorCheckin,
    }

    public static final String PARAM_BARCODE = "Barcode";
    public static final String PARAM_IMAGE = "PhotoData";

    /**
     * Retries used so far. It is held on the strategy object, so every doTrigger call made through
     * this instance shares it, and it is compared against mRetries in the retry handler.
     */
    private int mRetryAttempts = 0;
    /**
     * Retry ceiling; its default of 0 sends the first trigger failure straight to failover.
     */
    private int mRetries;
    private ITriggerStrategy mFailoverStrategy;
    private IValidationStrategy mValidationStrategy;
    private ITriggerStrategy mTriggerStrategy;

    /**
     * Unlike the other two strategies, the failover strategy is shown through its toString rather
     * than getTag.
     */
    @Override
    public String toString(){
        return "-------------------\n" +
                "Validation Strategy: " + (mValidationStrategy == null ? "" : mValidationStrategy.getTag()) + "\n" +
                "Trigger Strategy: " + (mTriggerStrategy == null ? "" : mTriggerStrategy.getTag()) + "\n" +
                "Fail over Strategy: " + (mFailoverStrategy == null ? "" : mFailoverStrategy.toString()) + "\n" +
                "-------------------";

    }

    public int getRetries() {
        return mRetries;
    }

    /**
     * A null or empty remote ID fails before any strategy runs. A validation error is logged into
     * the remote and passed to the caller; it is neither retried nor handed to the failover
     * strategy. Validation keys overwrite any extras of the same name already on the remote.
     */
    public Single<RemoteTriggerResult> doTrigger(Context ctx, Remote remote){
        if(StringHelper.isNullOrEmpty(remote.getRemoteID())){
            //check if remote id is valid
            return Single.error(new UnspecifiedRemoteIDException());
        }

        Log.d(TAG,"Preform Trigger" + "\n" + toString());
        if(mValidationStrategy != null){
            Log.d(TAG,"Preform Validation Strategy: " + mValidationStrategy.getTag());
            remote.log("Preforming Validation Strategy: " + mValidationStrategy.getTag());
            // Taken when doTrigger is called, so the logged validation duration runs from here
            // until validation emits its data.
            long txStart = System.currentTimeMillis();
            return mValidationStrategy.doValidation(ctx,remote)
                    .doOnError(throwable -> {
                        // A CompositeException is unpacked so each inner error gets its own log
                        // line.
                        if(throwable instanceof CompositeException){
                            CompositeException exception = (CompositeException)throwable;
                            for(Throwable contained: exception.getExceptions()){
                                remote.log("Validation Exception: " + contained.toString());
                            }
                        }else{
                            remote.log("Validation Exception: " + throwable.toString());
                        }
                    }).flatMap(data -> {
                        Set<String> keys = data.keySet();
                        Iterator<String> iter = keys.iterator();
                        while (iter.hasNext()){
                            String key = iter.next();
                            remote.addExtra(key,data.get(key));
                        }

                        remote.log("Validation Duration: " + (System.currentTimeMillis() - txStart));

                        return _doTrigger(ctx,remote);
                    });
        }else{
            return _doTrigger(ctx,remote);
        }
    }

    /**
     * With no trigger strategy it fails at once, and the failover strategy is not tried.
     */
    private Single<RemoteTriggerResult> _doTrigger(Context ctx, Remote remote){
        if(mTriggerStrategy != null){
            Log.d(TAG,"Preform Trigger Strategy: " + mTriggerStrategy.getTag());
            remote.log("Preform Trigger Strategy: " + mTriggerStrategy.getTag());
            return mTriggerStrategy.Trigger(ctx,remote)
                    .doOnError(throwable -> {
                        if(throwable instanceof CompositeException){
                            CompositeException exception = (CompositeException)throwable;
                            for(Throwable contained: exception.getExceptions()){
                                remote.log("Trigger Exception: " + contained.toString());
                            }
                        }else{
                            remote.log("Trigger Exception: " + throwable.toString());
                        }
                    })
                    .retryWhen(throwableFlowable -> {
                        // Each upstream error maps to a Single: a success (the timer firing)
                        // resubscribes to the trigger, while an error ends retrying and carries
                        // that error downstream.
                        return throwableFlowable.flatMapSingle(throwable -> {
                            Log.d(TAG, "Trigger Exception: " + throwable);
                            // A TimeoutException is never retried and goes straight to failover.
                            if (throwable instanceof TimeoutException) {
                                //do not retry on timeout
                                return Single.error(throwable);
                            }else if (mRetryAttempts < getRetries()) {
                                mRetryAttempts += 1;
                                Log.d(TAG, "Retry Attempt: " + mRetryAttempts + " - " + remote.getTag());
                                remote.log("Retry Attempt: " + mRetryAttempts);

                                // For a scan-throttle error whose suggested retry time is still
                                // ahead, the wait is that gap: a suggestion 3000 ms ahead delays
                                // the retry by 3000 ms. A suggestion already past falls through to
                                // the one-second wait.
                                if (throwable instanceof BleScanException) {
                                    BleScanException ex = (BleScanException)throwable;
                                    if(ex.getReason() == BleScanException.UNDOCUMENTED_SCAN_THROTTLE) {
                                        long difference = ex.getRetryDateSuggestion().getTime() - System.currentTimeMillis();
                                        Log.d(TAG,"Unthrottled Exception: " + difference);
                                        if (difference > 0){
                                            //throttled
                                            remote.log("Scan Throttle: " + difference);
                                            return Single.timer(difference, TimeUnit.MILLISECONDS);
                                        }
                                    }
                                }

                                // Default wait before each retry.
                                return Single.timer(1,TimeUnit.SECONDS);
                            } else {
                                //do not retry
                                return Single.error(throwable);
                            }
                        });
                    })
                    .onErrorResumeNext(throwable -> {
                        //trigger failed, attempt to preform failover stratgy
                        Log.d(TAG,"Attempting Failover");

                        // Reached with the last error once retries run out, or with a
                        // TimeoutException; the failover's result or error replaces the trigger's
                        // outcome.
                        return _doFailover(ctx,remote,throwable);
                    });
        }else{
            //no trigger strategy, stop
            return Single.error(new Exception("Trigger Strategy Not Provided"));
        }
    }

    /**
     * Failover runs once, without the retry handling or error logging applied to the main trigger.
     * With no failover set, the original error is re-emitted unchanged.
     */
    private Single<RemoteTriggerResult> _doFailover(Context ctx, Remote remote, Throwable throwable){
        if(mFailoverStrategy != null){
            //preform the failover strategy
            Log.d(TAG,"Preforming Failover Strategy: " + mFailoverStrategy.getTag());
            remote.log("Preforming Failover Strategy: " + mFailoverStrategy.getTag());
            return mFailoverStrategy.Trigger(ctx,remote);
        }else{
            //no failover, throw error
            return Single.error(throwable);
        }
    }

    public void setTriggerStrategy(ITriggerStrategy triggerStrategy){
        mTriggerStrategy = triggerStrategy;
    }

    public void setValidationStrategy(IValidationStrategy validationStrategy){
        mValidationStrategy = validationStrategy;
    }

    public void setFailoverStrategy(ITriggerStrategy triggerStrategy){
        mFailoverStrategy = triggerStrategy;
    }

    /**
     * Sets the retry ceiling, not the count already used.
     */
    public void setRetryAttempts(int retries){
        mRetries = retries;
    }

    /**
     * Wraps one instance: each setter changes it directly, and build returns that same object.
     */
    public static class Builder{

        private RemoteStrategy mInstance;

        public Builder(){
            mInstance = new RemoteStrategy();
        }

        public Builder setTriggerStrategy(ITriggerStrategy triggerStrategy){
            mInstance.setTriggerStrategy(triggerStrategy);
            return this;
        }

        public Builder setValidationStrategy(IValidationStrategy validationStrategy){
            mInstance.setValidationStrategy(validationStrategy);
            return this;
        }

        public Builder setFailoverStrategy(ITriggerStrategy triggerStrategy){
            mInstance.setFailoverStrategy(triggerStrategy);
            return this;
        }

        public Builder setRetryAttempts(int retries){
            mInstance.setRetryAttempts(retries);
            return this;
        }

        public RemoteStrategy build(){
            return mInstance;
        }
    }
}
