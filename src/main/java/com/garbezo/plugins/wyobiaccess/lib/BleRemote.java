/*
 * Describes a BLE remote whose fields live in the base Remote's extras store under fixed keys,
 * with typed setters and getters over those entries. The nested Builder fills a single instance.
 * build then stamps the remote type and attaches a trigger strategy backed by a BLE repository,
 * producing the object whose Trigger method the plugin subscribes to.
 */
package com.garbezo.plugins.wyobiaccess.lib;

import com.garbezo.plugins.wyobiaccess.lib.repositories.BleRepository;
import com.garbezo.plugins.wyobiaccess.lib.triggers.BleRemoteStrategy;

public class BleRemote extends Remote {
    /**
     * Type tag that build writes into the remote.
     */
    public static final String REMOTE_TYPE = "BleRemote";

    /**
     * Keys into the extras store; each setter and getter below pairs with one of them.
     */
    public static final String EXTRA_REMOTE_SHORT_NAME = "REMOTE_SHORT_NAME";
    public static final String EXTRA_REMOTE_RELAY = "REMOTE_RELAY";
    public static final String EXTRA_REMOTE_CONTACT_GUID = "REMOTE_CONTACT_GUID";
    public static final String EXTRA_REMOTE_KEY = "REMOTE_KEY";
    public static final String EXTRA_REMOTE_SERIAL_NUMBER = "REMOTE_SERIAL_NUMBER";

    protected BleRemote(String id) {
        super(id);
    }

    public void setShortName(String shortName){
        super.addExtra(EXTRA_REMOTE_SHORT_NAME, shortName);
    }

    /**
     * Returns null when the extra is absent, which is the same as a plain cast of the stored
     * value.
     */
    public String getShortName(){
        if (super.getExtra(EXTRA_REMOTE_SHORT_NAME) != null)
            return (String) super.getExtra(EXTRA_REMOTE_SHORT_NAME);
        else
            return null;
    }

    public void setRelay(int relay){
        super.addExtra(EXTRA_REMOTE_RELAY, relay);
    }

    /**
     * Relay defaults to 0 when never set; a stored value must be an Integer or the cast fails.
     */
    public int getRelay(){
        if (super.getExtra(EXTRA_REMOTE_RELAY) != null)
            return (Integer) super.getExtra(EXTRA_REMOTE_RELAY);
        else
            return 0;
    }

    public void setContactGUID(String contactGUID){
        super.addExtra(EXTRA_REMOTE_CONTACT_GUID, contactGUID);
    }

    public String getContactGUID(){
        if (super.getExtra(EXTRA_REMOTE_CONTACT_GUID) != null)
            return (String) super.getExtra(EXTRA_REMOTE_CONTACT_GUID);
        else
            return null;
    }

    public void setRemoteKey(String remoteKey){
        super.addExtra(EXTRA_REMOTE_KEY, remoteKey);
    }

    public void setSerialNumber(String serialNumber){
        super.addExtra(EXTRA_REMOTE_SERIAL_NUMBER, serialNumber);
    }

    public String getRemoteKey(){
        if (super.getExtra(EXTRA_REMOTE_KEY) != null)
            return (String) super.getExtra(EXTRA_REMOTE_KEY);
        else
            return null;
    }

    public String getSerialNumber(){
        if (super.getExtra(EXTRA_REMOTE_SERIAL_NUMBER) != null)
            return (String) super.getExtra(EXTRA_REMOTE_SERIAL_NUMBER);
        else
            return null;
    }

    public static class Builder {
        /**
         * A single instance is mutated by every setter and returned by build, so later Builder
         * calls still change a remote that was already built.
         */
        private BleRemote mInstance;

        public Builder(String id){
            mInstance = new BleRemote(id);
        }

        public Builder setShortName(String shortName){
            mInstance.setShortName(shortName);
            return this;
        }

        public Builder setRelay(int relay){
            mInstance.setRelay(relay);
            return this;
        }

        public Builder setContactGUID(String contactGUID){
            mInstance.setContactGUID(contactGUID);
            return this;
        }

        public Builder setRemoteKey(String remoteKey){
            mInstance.setRemoteKey(remoteKey);
            return this;
        }

        public Builder setSerialNumber(String serialNumber){
            mInstance.setSerialNumber(serialNumber);
            return this;
        }

        /**
         * The strategy wraps a BleRemoteStrategy over a fresh BleRepository, with retry attempts
         * set to 1.
         */
        public Remote build(){
            mInstance.setRemoteType(REMOTE_TYPE);
            RemoteStrategy remoteStrategy = new RemoteStrategy.Builder()
                    .setTriggerStrategy(new BleRemoteStrategy(new BleRepository()))
                    .setRetryAttempts(1)
                    .build();
            mInstance.setStrategy(remoteStrategy);
            return mInstance;
        }
    }
}
