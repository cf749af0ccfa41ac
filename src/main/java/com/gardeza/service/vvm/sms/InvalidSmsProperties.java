/*
 * SMS properties that can never be valid: the constructor clears the validity flag, and every
 * value check and mandatory-field check fails.
 */
package com.gardeza.service.vvm.sms;

class InvalidSmsProperties extends SmsProperties {
    InvalidSmsProperties() {
        mIsValid = false;
    }

    @Override
    boolean verifySmsTypeSpecificValue(String aKey, String aValue) {
        return false;
    }

    @Override
    boolean checkAllMandatoryFieldsPresent() {
        return false;
    }
}
