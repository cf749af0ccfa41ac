/*
 * Represents a message whose prefix is missing or unsupported: it is marked invalid with
 * INVALID_SMS_STRUCTURE from construction, rejects every value, and always fails the
 * mandatory-field check.
 */
package com.valsaro.vvm.application.sms;

class InvalidSmsProperties extends SmsProperties {
    InvalidSmsProperties(String originMessage) {
        super(originMessage);
        setSmsInvalid(SmsContract.SmsInvalidReason.INVALID_SMS_STRUCTURE);
    }

    @Override
    boolean verifySmsTypeSpecificValue(String key, String value) {
        return false;
    }

    @Override
    boolean checkAllMandatoryFieldsPresent() {
        return false;
    }
}
