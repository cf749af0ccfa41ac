/*
 * A checked exception that carries a single reason code for a refused SMS send. Its text form is
 * just that code.
 */
package com.gardeza.service.vvm.sms;

public class SendSmsException extends Exception {
    public enum ExceptionCode {
        DEVICE_OFF_TMO_NETWORK,
        SEND_LIMIT_REACHED,
        SIM_NOT_VALID,
        NETWORK_NOT_READY,
    }

    private final ExceptionCode mCode;

    public SendSmsException(ExceptionCode aCode) {
        mCode = aCode;
    }

    /**
     * Two instances are equal when their codes match, whatever their stack traces. A
     * non-SendSmsException argument, including null, gives false.
     */
    @Override
    public boolean equals(Object aO) {
        boolean equals = false;
        if (aO instanceof SendSmsException) {
            SendSmsException instance = (SendSmsException) aO;
            equals = instance.getCode().equals(mCode);
        }
        return equals;
    }

    public ExceptionCode getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return mCode.toString();
    }
}
