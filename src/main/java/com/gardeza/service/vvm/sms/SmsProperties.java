package com.gardeza.service.vvm.sms;

import android.text.TextUtils;
import android.util.Log;

import com.gardeza.service.vvm.sms.SmsContract.PrefixValue;

import java.util.Properties;

public abstract class SmsProperties {

    private final static String TAG = SmsProperties.class.getSimpleName();

    /**
     * Default values shared by all SMS property objects.
     */
    static final Properties mDefaultProperties = new Properties();

    /**
     * Looked up before the per-object values, so ipt always reads as "993" whatever the SMS
     * carried.
     */
    static final Properties mOverridingProperties = new Properties();
    static {
        mOverridingProperties.setProperty(SmsContract.StatusSmsKey.ipt.name(), "993");
    }

    /**
     * Keys not set on this object fall back to the shared defaults, which subclasses fill in their
     * static blocks.
     */
    private final Properties mProperties = new Properties(mDefaultProperties);
    boolean mIsValid = true;

    public static SmsProperties getPropertiesObject(PrefixValue aPrefixValue) {
        SmsProperties properties;
        if (aPrefixValue == null) {
            properties = new InvalidSmsProperties();
        } else {
            switch (aPrefixValue) {
                case SYNC:
                    properties = new SyncSmsProperties();
                    break;
                case STATUS:
                    properties = new StatusSmsProperties();
                    break;
                default:
                    Log.e(TAG, "getPropertiesObject for unsupported prefix type=" + aPrefixValue);
                    properties = new InvalidSmsProperties();
                    break;
            }
        }
        return properties;
    }

    SmsProperties() {

    }

    /**
     * A rejected value is kept out of the map. When the key already has a value (set, default or
     * override), the old one stays and nothing is thrown. Otherwise the object is marked invalid
     * and the exception is thrown.
     */
    public final void setSmsProperty(String aKey, String aValue) throws IllegalArgumentException {
        if (verifyValue(aKey, aValue)) {
            mProperties.setProperty(aKey, aValue);
        } else {
            if (!isPropertyPresent(aKey)) {
                mIsValid = false;
                throw new IllegalArgumentException("Illegal value= " + aValue + " for key= " + aKey);
            }
        }
    }

    public final String getSmsProperty(String aKey) {
        String value = mOverridingProperties.getProperty(aKey);
        if (value == null) {
            value = mProperties.getProperty(aKey);
        }
        return value;
    }

    public final String getSmsProperty(Enum aKey) {
        return getSmsProperty(aKey.name());
    }

    public final boolean isValid() {
        return mIsValid && checkAllMandatoryFieldsPresent();
    }

    private boolean verifyValue(String aKey, String aValue) {
        boolean verified = true;
        // "beginning" is checked here for every SMS type; all other keys go to the subclass.
        if ("beginning".equals(aKey)) {
            // the beginning marker must be exactly "//"
            verified = "//".equals(aValue);
        } else {
            verified = verifySmsTypeSpecificValue(aKey, aValue);
        }
        return verified;
    }

    /**
     * Every SMS needs a non-empty prefix and beginning marker.
     */
    boolean checkAllMandatoryFieldsPresent() {
        return !TextUtils.isEmpty(getSmsProperty("prefix"))
               && !TextUtils.isEmpty(getSmsProperty("beginning"));
    }

    /**
     * Method which should be implemented by child classes to verify if the key and value being
     * added to an object of this class matches with grammar presented in T-Mobile VVM supported
     * SMS types e.g. Sync / Status.
     *
     * @param aKey
     * @param aValue
     * @return true - if key=value is verified to be fine, false otherwise.
     */
    abstract boolean verifySmsTypeSpecificValue(String aKey, String aValue);

    /**
     * Checks whether the key has a non-empty value, either set, defaulted or overridden.
     *
     * @param aKey
     * @return true if a non-empty value is present for the key.
     */
    final boolean isPropertyPresent(Enum aKey) {
        return !TextUtils.isEmpty(getSmsProperty(aKey));
    }

    final boolean isPropertyPresent(String aKey) {
        return !TextUtils.isEmpty(getSmsProperty(aKey));
    }
}
