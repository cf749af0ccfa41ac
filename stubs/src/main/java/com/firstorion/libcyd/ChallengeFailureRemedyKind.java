// Local stand-in for First Orion libcyd's ChallengeFailureRemedyKind (libcyd is not served here).
package com.firstorion.libcyd;

/**
 * What may fix a failed phone-number challenge.
 */
public enum ChallengeFailureRemedyKind {
    /** Try the challenge again later. */
    RetryLater,
    /** The phone number has to be corrected first. */
    CheckPhoneNumber
}
