/*
 * Validates the key=value fields of a STATUS SMS and decides whether the collected fields are
 * complete. The static block puts g_len and pw_len into the default table that all SmsProperties
 * instances share, once, when the class initialises. Those two keys therefore count as present
 * even when the message leaves them out.
 */
package com.gardeza.service.vvm.sms;

import android.util.Log;

import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.sms.SmsContract.StatusSmsKey;

class StatusSmsProperties extends SmsProperties {
    private final static String TAG = StatusSmsProperties.class.getSimpleName();

    static {
        mDefaultProperties.setProperty(StatusSmsKey.g_len.name(), "180");
        mDefaultProperties.setProperty(StatusSmsKey.pw_len.name(), "4-9");
    }

    @Override
    boolean verifySmsTypeSpecificValue(String aKey, String aValue) {
        boolean verified = true;
        // The prefix must be exactly STATUS. Unknown keys pass unchecked, and known keys use their
        // own verify.
        if ("prefix".equals(aKey)) {
            verified = SmsContract.PrefixValue.STATUS.name().equals(aValue);
        } else {
            StatusSmsKey statusSmsKey = Utility.getEnumValue(StatusSmsKey.class, aKey);
            if (statusSmsKey == null) {
                // unknown key, ignore.
                Log.d(TAG, "Unknown/Unsupported field key= " + aKey + ", skipping it's validation");
            } else {
                verified = statusSmsKey.verify(aValue);
            }
        }
        return verified;
    }

    @Override
    boolean checkAllMandatoryFieldsPresent() {
        boolean all = super.checkAllMandatoryFieldsPresent();
        if (all) {
            // "st" and "rc" are mandatory anyway.
            all = isPropertyPresent(StatusSmsKey.st) && isPropertyPresent(StatusSmsKey.rc);
        } else {
            all = false;
        }

        // This test runs even when all is already false, and then it can only keep all false. When
        // st is U or B, the server and login fields are not required. A missing st falls into the
        // stricter branch.
        if (!Account.ProvisionStatus.U.name().equals(getSmsProperty(StatusSmsKey.st))
            && !Account.ProvisionStatus.B.name().equals(getSmsProperty(StatusSmsKey.st))) {
            // mandatory unless the status is U or B
            if (all && isPropertyPresent(StatusSmsKey.srv) &&
                isPropertyPresent(StatusSmsKey.ipt) && isPropertyPresent(StatusSmsKey.u) &&
                isPropertyPresent(StatusSmsKey.pw) && isPropertyPresent(StatusSmsKey.g_len) &&
                isPropertyPresent(StatusSmsKey.pw_len)
                ) {
                all = true;
            } else {
                all = false;
            }
        }
        return all;
    }
}
