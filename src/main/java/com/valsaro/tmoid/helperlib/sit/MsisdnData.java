package com.valsaro.tmoid.helperlib.sit;

/**
 * Immutable pair of an MSISDN and a SIT server fingerprint; either value may be null because the
 * constructor does not check.
 */
public class MsisdnData {
    private final String msisdn;
    private final String fingerprint;

    public MsisdnData(String msisdn, String fingerprint) {
        this.msisdn = msisdn;
        this.fingerprint = fingerprint;
    }

    /**
     * Gets the MSISDN (i.e., the phone number)
     *
     * @return the MSISDN to be used with SIT
     */
    public String getMsisdn() {
        return msisdn;
    }

    /**
     * Gets the fingerprint as a String
     *
     * @return a fingerprint for the SIT server
     */
    public String getFingerprint() {
        return fingerprint;
    }

    @Override
    public String toString() {
        // The output contains the phone number in plain text, so it should stay out of logs that
        // leave the device.
        return "msisdn: "+msisdn+" fingerprint: "+fingerprint;
    }
}
