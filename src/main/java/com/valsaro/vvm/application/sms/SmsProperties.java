/*
 * Base class holding the key/value pairs of one received message and judging whether the message
 * is valid. getPropertiesObject picks the subclass from the prefix. The caller then feeds each
 * pair to setSmsProperty, which checks the beginning key itself and leaves every other key to the
 * subclass. Reads look at the static overrides first, then this instance's values, then the shared
 * defaults. isValid combines the sticky invalid flag with the subclass's mandatory-field check,
 * which records the first failing reason.
 */
package com.valsaro.vvm.application.sms;

import android.text.TextUtils;
import android.util.Pair;

import com.valsaro.vvm.application.VVMLog;

import java.util.Properties;

import javax.annotation.Nullable;

public abstract class SmsProperties {
    private static final String TAG = SmsProperties.class.getSimpleName();

    /**
     * Shared by every instance and filled by subclass static initialisers, so defaults such as the
     * status g_len are visible to all instances once that subclass has been initialised.
     */
    final static Properties mDefaultProperties;
    static {
        mDefaultProperties = new Properties();
    }
    /**
     * Checked before an instance's own values, so a received ipt never changes what
     * getSmsPropertyValue returns.
     */
    final static Properties mOverridingProperties;
    static {
        mOverridingProperties = new Properties();
        mOverridingProperties.setProperty(SmsContract.StatusSmsKey.ipt.name(), SmsContract.OVERRIDING_IPT_VALUE);
    }

    boolean mIsValid;

    private SmsContract.SmsInvalidReason mInvalidReason;

    boolean mSkipFullValidation = false;

    /**
     * getProperty falls back to the defaults, but containsKey sees only values set here, which is
     * what isPropertyPresent relies on.
     */
    private final Properties mProperties = new Properties(mDefaultProperties);
    private final String mOriginMessageString;

    SmsProperties(String originMessage) {
        mOriginMessageString = originMessage;
        mIsValid = true;
    }

    public static SmsProperties getPropertiesObject(@Nullable SmsContract.PrefixValue prefix, String originMessage) {
        if (null == prefix) {
            return new InvalidSmsProperties(originMessage);
        }

        switch (prefix) {
            case STATUS:
                return new StatusSmsProperties(originMessage);
            case SYNC:
                return new SyncSmsProperties(originMessage);
            default:
                VVMLog.e(TAG, "getPropertiesObject for unsupported prefix type=" + prefix);
                return new InvalidSmsProperties(originMessage);
        }
    }

    /**
     * A passing value is stored, and a later value for the same key replaces the earlier one. A
     * failing value is silently dropped when the key already reads as non-empty, for example a bad
     * ipt on a status message because of the override. Otherwise the message is marked invalid and
     * the exception is thrown.
     */
    public final void setSmsProperty(String key, String value) throws IllegalArgumentException {
        boolean verifyValue = verifyValue(key, value);
        if (verifyValue){
            mProperties.setProperty(key, value);
        } else if (!isPropertyValuePresent(key)){
            setSmsInvalid(SmsContract.SmsInvalidReason.INVALID_PARAMETER_VALUE.setKeyValueExtra(new Pair<>(key, value)));
            throw new IllegalArgumentException("Illegal value= " + value + " for key= " + key);
        }
    }

    public final String getSmsPropertyValue(String key) {
        String property = mOverridingProperties.getProperty(key);
        if (null == property) {
            property = mProperties.getProperty(key);
        }
        return property;
    }

    public String getSmsPropertyValue(Enum key) {
        return getSmsPropertyValue(key.name());
    }

    public final boolean isValid() {
        // The flag is checked first, so an already-invalid message skips the field checks and
        // keeps its earlier reason.
        return mIsValid && checkAllMandatoryFieldsPresent();
    }

    public final void skipFullValidation(boolean skipFullValidation) {
        mSkipFullValidation = skipFullValidation;
    }

    public String getOriginMessage() {
        return mOriginMessageString;
    }

    public SmsContract.SmsInvalidReason getInvalidReason() {
        return mInvalidReason;
    }

    void setSmsInvalid(SmsContract.SmsInvalidReason reason) {
        mIsValid = false;
        mInvalidReason = reason;
    }

    private boolean verifyValue(String key, String value){
        if (SmsContract.KEY_MESSAGE_BEGINNING.equals(key)) {
            return SmsContract.MESSAGE_BEGINNING_VALUE.equals(value);
        } else {
            return verifySmsTypeSpecificValue(key, value);
        }
    }

    abstract boolean verifySmsTypeSpecificValue(String key, String value);

    /**
     * The beginning and the prefix are both required, and the first one found empty becomes the
     * recorded reason.
     */
    boolean checkAllMandatoryFieldsPresent() {
        if (TextUtils.isEmpty(getSmsPropertyValue(SmsContract.KEY_MESSAGE_BEGINNING))) {
            setSmsInvalid(SmsContract.SmsInvalidReason.MISSING_MANDATORY_PARAMETER.setValueExtra(SmsContract.KEY_MESSAGE_BEGINNING));
            return false;
        }
        if (TextUtils.isEmpty(getSmsPropertyValue(SmsContract.KEY_PREFIX))) {
            setSmsInvalid(SmsContract.SmsInvalidReason.MISSING_MANDATORY_PARAMETER.setValueExtra(SmsContract.KEY_PREFIX));
            return false;
        }
        return true;
    }

    /**
     * Separates a key that was stored with an empty value from a key that never arrived. For
     * example, "pw=" is stored, because pw accepts anything, and yields INVALID_PARAMETER_VALUE
     * (pw, ""), while a missing pw yields MISSING_MANDATORY_PARAMETER pw.
     */
    final boolean checkMandatoryPropertyPresent(Enum propertyKey){
        String value = getSmsPropertyValue(propertyKey);
        if (TextUtils.isEmpty(value)) {
            if (isPropertyPresent(propertyKey.name())) {
                setSmsInvalid(SmsContract.SmsInvalidReason.INVALID_PARAMETER_VALUE.setKeyValueExtra(new Pair<>(propertyKey.name(), value)));
            } else {
                setSmsInvalid(SmsContract.SmsInvalidReason.MISSING_MANDATORY_PARAMETER.setValueExtra(propertyKey.name()));
            }
            return false;
        }
        return true;
    }

    final boolean isPropertyValuePresent(String key){
        return (!TextUtils.isEmpty(getSmsPropertyValue(key)));
    }

    private boolean isPropertyPresent(String key){
        return mOverridingProperties.containsKey(key) || mProperties.containsKey(key);
    }

}
