/*
 * The failure of one IMAP command, carrying the server's text as its message and the bracketed
 * response code, if any.
 */
package com.valsaro.vvm.application.mail.store;

import com.valsaro.vvm.application.mail.MessagingException;

/**
 * A NO or BAD answer of the IMAP server. The server's text is the user-friendly message, e.g.
 * "old password mismatch" or "password too short" for XCHANGE_TUI_PWD.
 */
class ImapException extends MessagingException {

    /** The response code inside the brackets of the answer ("AUTHENTICATIONFAILED"), or null. */
    private final String mResponseCode;

    ImapException(String responseText, String responseCode) {
        super(responseText);
        mResponseCode = responseCode;
    }

    String getResponseCode() {
        return mResponseCode;
    }

    /**
     * Returns the server's text unchanged, so the reason given for, say, a rejected password
     * reaches the user as the server wrote it.
     */
    @Override
    public String getUserFriendlyMessage() {
        return getMessage();
    }
}
