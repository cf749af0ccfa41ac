/*
 * Checked exception that carries only an ExceptionCode saying why an SMS may not be sent; equals
 * compares the codes of two instances, and toString prints just the code name.
 */
package com.valsaro.vvm.application.sms;

public class SendSmsException extends Exception {

    public enum ExceptionCode {
        DEVICE_OFF_TMO_NETWORK,
        SEND_LIMIT_REACHED,
        SIM_NOT_VALID,
        NETWORK_NOT_READY
    }

    private final ExceptionCode mCode;

    public SendSmsException(ExceptionCode code) {
        super();
        mCode = code;
    }

    /**
     * If the other instance holds a null code, getCode().equals throws NullPointerException
     * instead of returning false.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SendSmsException) {
            return ((SendSmsException)o).getCode().equals(mCode);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public ExceptionCode getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return mCode.toString();
    }
}
