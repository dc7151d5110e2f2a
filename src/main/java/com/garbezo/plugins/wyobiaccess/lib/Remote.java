/*
 * Carries one remote-trigger request: the remote ID, a random transaction UUID, free-form extras,
 * a tag and a text log. Trigger hands this object to its RemoteStrategy, which reads and adds
 * extras and appends log lines while the trigger runs. The start time stamped in Trigger drives
 * getDuration. Instances are made through the nested Builder, whose build attaches the strategy
 * and returns the same object it has been filling.
 */
package com.garbezo.plugins.wyobiaccess.lib;

import android.content.Context;
import android.util.Log;

import com.garbezo.plugins.wyobiaccess.lib.exceptions.remotes.NullStrategyException;
import com.garbezo.plugins.wyobiaccess.lib.utils.StringHelper;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Remote {

    private static final String TAG = "Remote";

    private String mRemoteType = "Remote";
    private String mRemoteName;
    private String mRemoteID;
    /**
     * A new random UUID per instance, written to the log on every Trigger call.
     */
    private UUID mTransactionID;
    private long mTimestamp;
    private String mTag = "";
    private RemoteStrategy mStrategy;
    private String mRemoteTypeIdentifier = "";
    private StringBuilder mLogger;
    private Map<String,Object> mExtraData;

    protected Remote(String remoteID){
        mRemoteID = remoteID;
        mLogger = new StringBuilder();
        mExtraData = new HashMap<>();
        mTransactionID = UUID.randomUUID();
    }

    protected void setRemoteType(String remoteType){
        mRemoteType = remoteType;
    }

    public void setStrategy(RemoteStrategy strategy){
        mStrategy = strategy;
    }

    public void setRemoteName(String remoteName){mRemoteName = remoteName;}

    /**
     * Without a strategy it fails with NullStrategyException and leaves the timestamp unchanged.
     * Otherwise the timestamp is reset before delegating, so getDuration measures from this call.
     */
    public Single<RemoteTriggerResult> Trigger(Context ctx){
        Log.d(TAG,"Do Trigger");
        log("Workitem GUID: " + mTransactionID.toString());
        if(mStrategy == null) {
            return Single.error(new NullStrategyException());
        }else{
            mTimestamp = System.currentTimeMillis();
            log(getRemoteType());
            return mStrategy.doTrigger(ctx,this);
        }
    }

    public UUID getTransactionID(){
        return mTransactionID;
    }

    /**
     * Before any Trigger call that reaches a strategy, mTimestamp is 0, so this returns the
     * current epoch millis.
     */
    public long getDuration(){
        return System.currentTimeMillis() - mTimestamp;
    }

    public String getRemoteID(){
       return mRemoteID;
    }

    public void log(String log){
        Log.d(TAG,log);
        mLogger.append(log + "\n");
    }

    /**
     * A key stored with a null value reads as absent, the same as a missing key.
     */
    public boolean hasExtra(String name){
        return mExtraData.get(name) != null;
    }

    public Object getExtra(String name){
        return mExtraData.get(name);
    }

    /**
     * Goes to logcat twice: once under the caller's tag, and once under this class's tag through
     * log(String), which also buffers it as "tag: text".
     */
    public void log(String trigger, String log){
        Log.d(trigger,log);
        log(trigger + ": " + log);
    }

    public void addRemoteTypeIdentifier(String remoteTypeIdentifier){
        log("Remote Type: " + remoteTypeIdentifier);
        mRemoteTypeIdentifier = remoteTypeIdentifier;
    }

    public String getRemoteTypeIdentifier(){
        return mRemoteTypeIdentifier;
    }

    public void addExtra(String name, Object data){
        mExtraData.put(name,data);
    }

    /**
     * Returns the live map, so callers' changes are seen by the remote.
     */
    public Map<String,Object> getExtras(){
        return mExtraData;
    }

    /**
     * Returns the buffered log lines, each ending in a newline, not a Java stack trace.
     */
    public String getStackTrace(){
        return mLogger.toString();
    }

    public String getRemoteType(){
        return mRemoteType;
    }

    public String getRemoteName(){
        if(!StringHelper.isNullOrEmpty(mRemoteName)) {
            return mRemoteName;
        }

        return "";
    }

    public void addTag(String tag){
        mTag = tag;
    }

    public String getTag(){
        return mTag;
    }

    public String getProgressMessage(){
        return "Remote Trigger in Progress...";
    }

    public static class Builder{

        protected Remote mInstance;

        public Builder(String remoteID){
            mInstance = new Remote(remoteID);
        }

        public Builder addExtra(String name, Object object){
            mInstance.addExtra(name,object);
            return this;
        }

        public Builder addTag(String tag){
            mInstance.addTag(tag);
            return this;
        }

        public Builder setRemoteTypeIdentifer(String remoteTypeIdentifer){
            mInstance.addRemoteTypeIdentifier(remoteTypeIdentifer);
            return this;
        }

        public Builder setRemoteName(String remoteName){
            mInstance.setRemoteName(remoteName);
            return this;
        }

        /**
         * Returns the instance being built, so calling build again returns the same object with
         * its strategy replaced.
         */
        public Remote build(RemoteStrategy strategy){
            mInstance.setStrategy(strategy);
            return mInstance;
        }
    }
}
