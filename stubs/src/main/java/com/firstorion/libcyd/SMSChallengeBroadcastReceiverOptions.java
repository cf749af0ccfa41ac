// Local stand-in for First Orion libcyd's SMSChallengeBroadcastReceiverOptions (libcyd is not served here).
package com.firstorion.libcyd;

/**
 * Options for registering the challenge receiver.
 */
public enum SMSChallengeBroadcastReceiverOptions {
    None
}
