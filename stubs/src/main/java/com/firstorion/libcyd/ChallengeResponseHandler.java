// Local stand-in for First Orion libcyd's ChallengeResponseHandler (libcyd is not served here).
package com.firstorion.libcyd;

/**
 * Receives the outcome of a phone-number challenge started by {@link SMSChallengeBroadcastReceiver}.
 * The challenge data is the phone number that was challenged. Callbacks arrive on the main thread.
 */
public interface ChallengeResponseHandler {

    void onChallengeInitiationSucceeded(Object challengeData);

    void onChallengeInitiationFailed(Object challengeData, ChallengeFailureReason reason,
            ChallengeFailureRemedyKind remedyKind);

    void onChallengeCompletionSucceeded(Object challengeData);

    void onChallengeCompletionFailed(Object challengeData, ChallengeFailureReason reason,
            ChallengeFailureRemedyKind remedyKind);
}
