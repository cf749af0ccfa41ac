/*
 * Validates the fields of a SYNC SMS and decides completeness. The prefix must be SYNC, known keys
 * use their SyncSmsKey check and unknown keys pass. The message is complete once the base prefix
 * and beginning fields and an ev value are present.
 */
package com.gardeza.service.vvm.sms;

import android.util.Log;

import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.sms.SmsContract.SyncSmsKey;

public class SyncSmsProperties extends SmsProperties {
    private final static String TAG = SyncSmsProperties.class.getSimpleName();

    @Override
    boolean verifySmsTypeSpecificValue(String aKey, String aValue) {
        boolean verified = true;

        if ("prefix".equals(aKey)) {
            verified = SmsContract.PrefixValue.SYNC.name().equals(aValue);
        } else {
            // unknown key, hence ignore.
            SyncSmsKey syncSmsKey = Utility.getEnumValue(SyncSmsKey.class, aKey);
            if (syncSmsKey == null) {
                Log.d(TAG, "Unknown/Unsupported field key= " + aKey + ", skipping it's validation");
            } else {
                // Only ev has a real check; the other known keys accept any value.
                verified = syncSmsKey.verify(aValue);
            }
        }
        return verified;
    }

    @Override
    boolean checkAllMandatoryFieldsPresent() {
        boolean super_mandatory_yes = super.checkAllMandatoryFieldsPresent();
        // The && short-circuits, so ev is looked up only when prefix and beginning already exist.
        return super_mandatory_yes && isPropertyPresent(SyncSmsKey.ev);
    }
}
