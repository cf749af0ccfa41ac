// Local stand-in for Splunk Mint's MintLogLevel (the Splunk Mint SDK is not served here).
package com.splunk.mint;

/**
 * Level of a logged event.
 */
public enum MintLogLevel {
    /**
     * Only Debug here; Splunk Mint also has Error, Info, Verbose and Warning.
     */
    Debug
}
