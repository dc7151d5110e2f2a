/*
 * Holds the outcome of one trigger for a Remote: an optional error, a message and a response code,
 * built through the nested Builder. Success or failure depends only on whether an error is
 * present, and build writes a summary of the message and error into the remote's log.
 */
package com.garbezo.plugins.wyobiaccess.lib;

import com.garbezo.plugins.wyobiaccess.lib.utils.StringHelper;

public class RemoteTriggerResult {

    public enum Result{
        RESULT_OK,
        RESULT_EXCEPTION
    }

    /**
     * Defaults to 0; the Builder has no setter for it.
     */
    private int mResponseCode;
    public Throwable mError;
    public String mMessage;
    public Remote mRemote;

    private RemoteTriggerResult(Remote remote){
        mRemote = remote;
    }

    public void setException(Throwable throwable){
        mError = throwable;
    }
    public void setMessage(String message){
        mMessage = message;
    }

    public String getMessage(){
        if(StringHelper.isNullOrEmpty(mMessage)){

        }
        return mMessage;
    }

    /**
     * Any non-null error makes the result RESULT_EXCEPTION, whatever the message or response code.
     */
    public Result getResult(){
        if(mError != null){
            return Result.RESULT_EXCEPTION;
        }else{
            return Result.RESULT_OK;
        }

    }

    public void setResponseCode(int code){
        mResponseCode = code;
    }

    public int getResponseCode(){
        return mResponseCode;
    }

    public Throwable getException(){
        return mError;
    }

    public Remote getRemote(){
        return mRemote;
    }

    public static class Builder{

        private RemoteTriggerResult mInstance;

        public Builder(Remote remote){
            mInstance = new RemoteTriggerResult(remote);
        }

        public Builder setException(Throwable throwable){
            mInstance.setException(throwable);
            return this;
        }

        public Builder setMessage(String message){
            mInstance.setMessage(message);
            return this;
        }

        /**
         * Needs a non-null remote because it logs through it. A missing message is written as
         * "null", and a missing error as an empty string.
         */
        public RemoteTriggerResult build(){

            String error = "";
            if(mInstance.getException() != null){
                error = mInstance.getException().toString();
            }

            mInstance.getRemote().log("Message: " + mInstance.getMessage() + " Exception: " + error);

            return mInstance;
        }
    }
}
