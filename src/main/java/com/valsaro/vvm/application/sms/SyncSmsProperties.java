/*
 * Validates SYNC messages: it accepts only the SYNC prefix, checks known keys with their
 * SyncSmsKey verify, lets unknown keys through, and requires a non-empty ev on top of the
 * beginning and the prefix.
 */
package com.valsaro.vvm.application.sms;

import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMLog;

public class SyncSmsProperties extends SmsProperties {
    private static final String TAG = SyncSmsProperties.class.getSimpleName();

    SyncSmsProperties(String originMessage) {
        super(originMessage);
    }

    @Override
    boolean verifySmsTypeSpecificValue(String key, String value){
        // The prefix must equal SYNC exactly, so "STATUS" or a lowercase "sync" fails, and
        // setSmsProperty then marks the message invalid.
        if (SmsContract.KEY_PREFIX.equals(key)) {
            return SmsContract.PrefixValue.SYNC.name().equals(value);
        } else {
            SmsContract.SyncSmsKey syncSmsKey = Utility.getEnumValue(SmsContract.SyncSmsKey.class, key);
            if (null == syncSmsKey){
                VVMLog.d(TAG, "Unknown/Unsupported field key= " + key + ", skipping it's validation");
                return true;
            } else {
                return syncSmsKey.verify(value);
            }
        }
    }

    @Override
    boolean checkAllMandatoryFieldsPresent() {
        // The base checks run first, so a missing beginning or prefix is reported before a missing
        // ev.
        return super.checkAllMandatoryFieldsPresent()
                && checkMandatoryPropertyPresent(SmsContract.SyncSmsKey.ev);
    }
}
