package com.valsaro.tmoid.helperlib.sit;

/**
 * The SIT operation a {@link SitServerCommunicationErrorException} comes from.
 */
public enum SitErrorType {
    /** 3GPP (EAP-AKA) authentication of the device. */
    AUTHENTICATION,
    /** getMSISDN: the phone number and the server fingerprint. */
    GET_MSISDN_DATA,
    /** manageConnectivity: the device configuration. */
    MANAGE_CONNECTIVITY_OPERATION,
    /** managePushToken: push token registration and removal. */
    MANAGE_PUSH_TOKEN_OPERATION,
    /** manageService: session instance tokens. */
    MANAGE_SERVICE_OPERATION,
    /** Transport failures and answers that fit no operation. */
    OTHER
}
