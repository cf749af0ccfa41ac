/*
 * Validates STATUS messages. It accepts only the STATUS prefix, checks known keys with their
 * StatusSmsKey verify, and lets unknown keys through. Mandatory checks always require st and rc.
 * When full validation is not skipped, every st other than U, B and P also requires the server and
 * credential fields. It also installs default g_len and pw_len values into the shared defaults
 * when the class is initialised.
 */
package com.valsaro.vvm.application.sms;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMLog;

class StatusSmsProperties extends SmsProperties {
    private static final String TAG = StatusSmsProperties.class.getSimpleName();

    static {
        // Runs once at class initialisation and writes into the table shared by all SmsProperties
        // subclasses.
        mDefaultProperties.setProperty(SmsContract.StatusSmsKey.g_len.name(), SmsContract.DEFAULT_G_LEN_VALUE);
        mDefaultProperties.setProperty(SmsContract.StatusSmsKey.pw_len.name(), SmsContract.DEFAULT_PW_LEN_VALUE);
    }

    StatusSmsProperties(String originMessage) {
        super(originMessage);
    }

    @Override
    boolean verifySmsTypeSpecificValue(String key, String value){
        if (SmsContract.KEY_PREFIX.equals(key)) {
            return SmsContract.PrefixValue.STATUS.name().equals(value);
        } else {
            SmsContract.StatusSmsKey statusSmsKey = Utility.getEnumValue(SmsContract.StatusSmsKey.class, key);
            if (null == statusSmsKey){
                VVMLog.d(TAG, "Unknown/Unsupported field key= " + key + ", skipping it's validation");
                return true;
            } else {
                return statusSmsKey.verify(value);
            }
        }
    }

    @Override
    boolean checkAllMandatoryFieldsPresent() {
        // When full validation is skipped, only the beginning, prefix, st and rc decide the
        // result.
        boolean result = super.checkAllMandatoryFieldsPresent()
                && checkMandatoryPropertyPresent(SmsContract.StatusSmsKey.st)
                && checkMandatoryPropertyPresent(SmsContract.StatusSmsKey.rc);
        if (mSkipFullValidation) {
            return result;
        }
        // for all status types except 'U', 'B' and 'P'
        final String stValue = getSmsPropertyValue(SmsContract.StatusSmsKey.st);
        // A missing st gives null, which enters this branch, but result is already false there, so
        // the && chain stops without overwriting the recorded reason. With st=U and rc=0, srv and
        // the other fields are not needed.
        if (!Account.ProvisionStatus.U.name().equals(stValue) &&
                !Account.ProvisionStatus.B.name().equals(stValue) &&
                !Account.ProvisionStatus.P.name().equals(stValue)) {
            // ipt always passes because of the override, and g_len and pw_len pass when absent
            // because their defaults are non-empty.
            result = result && checkMandatoryPropertyPresent(SmsContract.StatusSmsKey.srv)
                    && checkMandatoryPropertyPresent(SmsContract.StatusSmsKey.ipt)
                    && checkMandatoryPropertyPresent(SmsContract.StatusSmsKey.u)
                    && checkMandatoryPropertyPresent(SmsContract.StatusSmsKey.pw)
                    && checkMandatoryPropertyPresent(SmsContract.StatusSmsKey.g_len)
                    && checkMandatoryPropertyPresent(SmsContract.StatusSmsKey.pw_len);

        }

        return result;
    }
}
