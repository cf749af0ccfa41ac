// Local stand-in for First Orion libcyd's ChallengeFailureReason (libcyd is not served here).
package com.firstorion.libcyd;

/**
 * Why a phone-number challenge failed.
 */
public enum ChallengeFailureReason {
    /** The number to challenge is empty or not a phone number. */
    InvalidPhoneNumber,
    /** The challenge SMS could not be handed to the SMS service. */
    MessageNotSent,
    /** The challenge SMS did not come back in time. */
    ResponseTimeout
}
