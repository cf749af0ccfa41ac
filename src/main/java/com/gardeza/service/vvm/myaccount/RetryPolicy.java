/*
 * Tracks one retry cycle as a small state machine. The caller alternates two calls.
 * requestRetryNow grants a retry only once the backoff delay has run out. reportErrorStatus
 * records the outcome and ends the cycle on success, on a fatal code, on two processing errors in
 * a row, or after the fourth retry. Delays come from RETRY_DELAY, indexed by the next retry
 * number, and count from whichever came later, the last grant or the last report. All times use
 * SystemClock.elapsedRealtime, so they include deep sleep and ignore wall-clock changes.
 */
package com.gardeza.service.vvm.myaccount;

import android.os.SystemClock;

import com.gardeza.service.vvm.Log;

/**
 * RetryPolicy helps to decide how long to wait for the next retry, and
 * provides methods to report status or request for a retry.
 */
public class RetryPolicy {
    private static final String TAG = RetryPolicy.class.getSimpleName();

    /**
     * Retry n waits RETRY_DELAY[n-1]: 5 s, 1 min, 5 min, then 1 h. The array length also caps the
     * cycle at four retries.
     */
    private static final int[] RETRY_DELAY = { 5000, 60000, 5 * 60000, 60 * 60000 }; // milliseconds

    /** Internal state of the RetryPolicy */
    private static enum STATE {
        NEW, // initial state
        WAITING_FOR_RETRY_REQUEST, // waiting for a retry request
        WAITING_FOR_RETRY_STATUS, // a retry has been allowed, waiting for the status of the request
        CONCLUDED // retry outcome has been successful, or not successful and not continuing to retry
    }

    private int mRetryCounter = 0; // how many retries have been allowed
    /**
     * -1 means no retry has been granted yet.
     */
    private long mLastRetryTime = -1; // the time when the last retry was allowed
    private UserInfo.ERROR_CODE mLastErrorCode = null; // the ERROR_CODE from the server's last response
    /**
     * -1 means no status has been reported yet.
     */
    private long mLastErrorCodeTime = -1; // the time when the last ERROR_CODE was reported

    private STATE mState = STATE.NEW; // current internal state of the RetryPolicy

    /**
     * Returns the number of the next retry. The first retry has the number 1,
     * and each next retry the number +1.
     *
     * @return The next retry counter.
     */
    public int getNextRetryNumber() {
        return mRetryCounter + 1;
    }

    /**
     * Return the delay in milliseconds until the next retry should be
     * performed.
     *
     * A return value of 0 means that we may immediately retry again, if there
     * is no reason to not retry again, and if the caller needs to do so.
     *
     * If the return value is negative, then no retry delay can be recommended.
     * The negative value is not meant to be used to calculate the actual delay
     * before the next retry.
     *
     * @return The delay (in milliseconds) before next retry.
     */
    public int getNextRetryDelay() {
        int delay = -1;

        if (mState != STATE.CONCLUDED) {
            // A processing error skips the table and returns 0. requestRetryNow still refuses a
            // second grant until a new status is reported.
            if (mLastErrorCode == UserInfo.ERROR_CODE.PROCESSING_ERROR) {
                // Processing errors may be retried immediately
                delay = 0;
            } else {
                int nextRetryCounter = mRetryCounter + 1;
                // Asking past the fourth retry concludes the policy as a side effect of this
                // query, and -1 is returned.
                if (nextRetryCounter > 0 && nextRetryCounter <= RETRY_DELAY.length) {
                    delay = RETRY_DELAY[nextRetryCounter - 1];
                    long currentTime = SystemClock.elapsedRealtime();
                    // The wait counts from whichever came later. Example: retry 1 was granted, and
                    // its error was reported 20 s ago. The next delay is then 60000 - 20000 =
                    // 40000 ms.
                    if (mLastRetryTime >= 0 && mLastRetryTime > mLastErrorCodeTime) {
                        // Subtract the time passed since the last retry.
                        long delta = currentTime - mLastRetryTime;
                        delay -= delta;
                        if (delay < 0) {
                            delay = 0;
                        }
                    } else if (mLastErrorCodeTime >= 0) {
                        // No retry since the last error report.
                        // Subtract the time passed since that report.
                        long delta = currentTime - mLastErrorCodeTime;
                        delay -= delta;
                        if (delay < 0) {
                            delay = 0;
                        }
                    } else {
                        // Neither a retry nor an error status has been seen yet.
                        delay = -1;
                    }
                } else {
                    // Exceeded max retries allowed
                    mState = STATE.CONCLUDED;
                }
            }
        }

        Log.d(TAG, "getNextRetryDelay: " + delay);
        return delay;
    }

    /**
     * Whether we can continue to request retries or not. A return value of true
     * means no more retries should be granted.
     *
     * @return true if no more retries should be requested.
     */
    public boolean isConcluded() {
        Log.d(TAG, "isConcluded: state: " + mState);
        // A cycle also counts as concluded once the last granted retry is more than 90 minutes
        // old.
        return mState == STATE.CONCLUDED || isOutdated();
    }

    /**
     * Returns whether the delay before the next retry has passed.
     *
     * @return true if caller may immediately request a new retry, false if
     *         caller should delay requesting a new retry.
     */
    private boolean delayPassedForNextRetry() {
        // Only an exact 0 passes. Both -1 and any positive wait are refusals, so a fresh policy
        // grants nothing until reportErrorStatus has been called once.
        boolean passed = getNextRetryDelay() == 0;
        Log.d(TAG, "delayPassedForNextRetry: " + passed);
        return passed;
    }

    /**
     * Requests a retry.
     *
     * @return returns false if the request was denied. In that case the request
     *         should not be retried, and isConcluded should be called to
     *         determine if no more retries will be granted.
     */
    public boolean requestRetryNow() {
        boolean granted = false;

        // Stops a second immediate retry for a processing error until the first one's status has
        // been reported.
        if (mLastErrorCode == UserInfo.ERROR_CODE.PROCESSING_ERROR
                && mState == STATE.WAITING_FOR_RETRY_STATUS) {
            Log.d(TAG, "requestRetryNow: Can't provide a second retry for processing error case.");
        } else if (delayPassedForNextRetry()) {
            // The counter moves only on a grant, so getNextRetryNumber then points at the retry
            // after this one.
            mRetryCounter++;
            mState = STATE.WAITING_FOR_RETRY_STATUS;
            // Newer than the last report until the next status arrives, so a delay asked for
            // meanwhile counts from this grant.
            mLastRetryTime = SystemClock.elapsedRealtime();
            granted = true;
        }

        Log.d(TAG, "requestRetryNow: granted: " + granted);
        return granted;
    }

    /**
     * Reports the status code that resulted from an earlier retry. If it
     * failed, then subsequent calls will try to backoff these requests to
     * appropriate intervals.
     *
     * @param errorCode The error code from the retried attempt.
     */
    public void reportErrorStatus(UserInfo.ERROR_CODE errorCode) {
        Log.d(TAG, "reportErrorStatus: " + errorCode);

        // Any report reopens the cycle, and the cases below may close it again; a null code, or a
        // code not listed, leaves it open.
        mState = STATE.WAITING_FOR_RETRY_REQUEST;

        /* Setting state to CONCLUDED will prematurely end retry loop */
        if (errorCode != null) {
            switch (errorCode) {
                case NONE:
                    mState = STATE.CONCLUDED;
                    break;
                // A first processing error leaves the cycle open for one immediate retry; a second
                // one in a row concludes it.
                case PROCESSING_ERROR:
                    // A retry was attempted but was not successful
                    if (mLastErrorCode == UserInfo.ERROR_CODE.PROCESSING_ERROR) {
                        mState = STATE.CONCLUDED;
                    }
                    break;
                case TRIAL_LIMIT_EXCEEDED:
                    mState = STATE.CONCLUDED;
                    break;
                case ADD_FEATURE_FAILED:
                    mState = STATE.CONCLUDED;
                    break;
                case REMOVE_FEATURE_FAILED:
                    mState = STATE.CONCLUDED;
                    break;
                case TRIAL_EXPIRED:
                    mState = STATE.CONCLUDED;
                    break;
                case UNSUPPORTED_ACCOUNT_TYPE:
                    mState = STATE.CONCLUDED;
                    break;
            }
        }

        // The report that follows the fourth granted retry always concludes the cycle, even for a
        // code that could be retried.
        if (mRetryCounter == RETRY_DELAY.length) {
            mState = STATE.CONCLUDED;
        }

        // Stored after the switch so the PROCESSING_ERROR case compares against the previous
        // report, not this one.
        mLastErrorCode = errorCode;
        mLastErrorCodeTime = SystemClock.elapsedRealtime();
    }

    /**
     * Checks if the last retry was so long ago that we want to essentially go
     * back to the beginning of our retry cycle.
     *
     * @return true if the last retry was so long ago we want to reset the
     *         retry cycle.
     */
    public boolean isOutdated() {
        boolean outdated = true;
        long now = SystemClock.elapsedRealtime();
        long delta = 0;
        // With no granted retry, delta stays 0, so a policy that has never retried is never
        // outdated.
        if (mLastRetryTime >= 0) {
            delta = now - mLastRetryTime;
        }
        // 90 * 60 * 1000 = 5,400,000 ms; exactly 1.5 hours does not yet count as outdated.
        outdated = delta > 90 * 60 * 1000; // 1.5 hours in milliseconds
        Log.d(TAG, "isOutdated: " + outdated);
        return outdated;
    }
}
