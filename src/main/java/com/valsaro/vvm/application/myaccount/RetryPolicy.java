/*
 * Decides when a failed account-service request may be retried, using a delay ladder of 5 s, 1
 * min, 5 min and 1 h. Callers report each outcome through a reportErrorStatus overload, which
 * moves the policy to waiting or concluded, then call requestRetryNow, which grants a retry only
 * once the delay has fully passed and then bumps the in-memory counter and stamps the retry time.
 * A count of all retry requests and the start of a one-day window are kept in SharedPreferences,
 * so isRetryBelowMaxLimit caps retries across instances. isConcluded also ends the policy 90
 * minutes after the last granted retry.
 */
package com.valsaro.vvm.application.myaccount;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.common.VersionUtility;
import com.valsaro.vvm.application.myaccount.UserInfo.ERROR_CODE;
import com.valsaro.vvm.application.nms.NMSAccountManager;

/**
 * class used to manage retry of set Enhanced Visual Voicemail service.
 */
public class RetryPolicy {
  private static final String TAG                       = RetryPolicy.class.getSimpleName();
  private static final String RETRY_PERIOD_START_TIME   = "RetryPeriodStartTime";
  private static final String COUNTER_OF_MANUAL_AND_AUTOMATIC_RETRIES = "CounterOfManualAndAutomaticRetries";

  /**
   * NEW means nothing has been reported yet, WAITING_FOR_RETRY_REQUEST follows a retryable error,
   * WAITING_FOR_RETRY_STATUS follows a granted retry, and CONCLUDED allows no more retries.
   */
  private enum STATE {
    NEW,
    WAITING_FOR_RETRY_REQUEST,
    WAITING_FOR_RETRY_STATUS,
    CONCLUDED
  }

  /**
   * Entry i is the wait before retry i+1; after the fourth retry the counter reaches the length,
   * and reportErrorStatus concludes.
   */
  private static final long RETRY_DELAY[] = {
          5 * 1000, //-- 5 seconds
          1 * 60 * 1000, //-- 1 minute
          5 * 60 * 1000, //-- 5 minutes
          60 * 60 * 1000 //-- 1 hour
  };

  /**
   * Processing errors are retried without delay.
   */
  private static final int PROCESSING_ERROR_RETRY_DELAY = 0;

  private static final long RETRY_PERIOD = 24 * 60 * 60 * 1000; // 1 day

  /**
   * isRetryBelowMaxLimit stays true while the stored count is at most 4, so it turns false after
   * the fifth request in one window.
   */
  private static final int MAX_LIMIT = 4;

  private static final int POLICY_OUTDATED_DELAY_LIMIT = 1 * 90 * 60 * 1000; // 90 minutes

  /**
   * This counter is in memory only and starts at 0 for each instance; isRetryBelowMaxLimit also
   * resets it when a new day window begins.
   */
  private int mRetryCounter             = 0;
  /**
   * Both timestamps use elapsedRealtime, and -1 means nothing has been recorded yet.
   */
  private long mLastRetryTime           = -1;
  private ERROR_CODE mLastErrorCode     = null;
  private long mLastErrorCodeTime       = -1;
  private STATE mState                  = STATE.NEW;
  private Context mContext              = null;
  private boolean isManualRetry         = false;

  public RetryPolicy(Context context) {
    mContext = context;
  }

  /**
   * @return Current retry attempt number. 0 means original attempt. 1 the first retry, etc.
   */
  public int getCurrentRetryNumber() {
    return mRetryCounter;
  }

  /**
   * @return Next retry attempt number. 0 means original attempt. 1 the first retry, etc.
   */
  public int getNextRetryNumber() {
    return mRetryCounter + 1;
  }

  /**
   * @return Milliseconds left to wait before the next retry.
   *         -1 means no more retries are allowed or no retry or error time has been recorded yet.
   */
  public long getNextRetryDelay() {
    long retryDelay = -1; //-- no retry required by default

    if (mState != STATE.CONCLUDED) {
      if (this.mLastErrorCode == ERROR_CODE.PROCESSING_ERROR) {
        retryDelay = PROCESSING_ERROR_RETRY_DELAY;
      } else {
        int nextRetryNumber = mRetryCounter + 1;

        // Example: with the counter at 1 the next retry is 2, so the delay is 60000 ms; if the
        // last retry came 20 s ago, after the last error, the method returns 40000.
        if (nextRetryNumber > 0 && nextRetryNumber <= RETRY_DELAY.length) {
          final long delay = RETRY_DELAY[nextRetryNumber -1];

          final long currentTime = SystemClock.elapsedRealtime();

          // The wait is measured from the later of the last retry and the last error; when neither
          // is recorded it stays -1.
          if (mLastRetryTime >= 0 && mLastRetryTime > mLastErrorCodeTime) {
            retryDelay = delay - (currentTime - mLastRetryTime);
            if (retryDelay < 0) {
              retryDelay = 0;
            }
          } else if (mLastErrorCodeTime >= 0) {
            retryDelay = delay - (currentTime - mLastErrorCodeTime);
            if (retryDelay < 0) {
              retryDelay = 0;
            }
          }

        } else {
          // Asking for the delay after the ladder is used up concludes the policy as a side
          // effect.
          this.mState = STATE.CONCLUDED;
        }
      }
    }

    VVMLog.d(TAG, "getNextRetryDelay: " + retryDelay + " For counter: " +  mRetryCounter);

    return retryDelay;
  }

  public boolean isConcluded() {
    VVMLog.d(TAG, "isConcluded: state: " + this.mState);
    return mState == STATE.CONCLUDED || isOutdated();
  }


  /**
   * @return true if the delay before the next retry has passed.
   */
  private boolean delayPassedForNextRetry() {
    // Only exactly 0 counts as passed; both -1 and a positive wait refuse the retry.
    boolean isGranted = (getNextRetryDelay() == 0);

    VVMLog.d(TAG, "delayPassedForNextRetry: " + isGranted);

    return isGranted;
  }

  public boolean requestRetryNow() {
    boolean isGranted = true;


    // After a processing error only one immediate retry is allowed, and this early refusal skips
    // the persisted count below.
    if (this.mLastErrorCode == ERROR_CODE.PROCESSING_ERROR &&
      mState == STATE.WAITING_FOR_RETRY_STATUS) {

      VVMLog.d(TAG, "requestRetryNow: Can't provide a second retry for processing error case.");

      return false;

    } else {

      isGranted = delayPassedForNextRetry();

      if (isGranted) {
        incrementCounter();
        mState = STATE.WAITING_FOR_RETRY_STATUS;
        mLastRetryTime = SystemClock.elapsedRealtime();
      }
    }


    // The persisted count rises on every call that reaches here, whether or not the retry was
    // granted.
    int counterOfManualAndAutomaticRetries = getCounterOfManualAndAutomaticRetries();

    counterOfManualAndAutomaticRetries++;

    setCounterOfManualAndAutomaticRetries(counterOfManualAndAutomaticRetries);

    VVMLog.d(TAG, "requestRetryNow: granted: " + isGranted + " , counterOfManualAndAutomaticRetries: " + counterOfManualAndAutomaticRetries);

    return isGranted;
  }

  public boolean isRetryBelowMaxLimit() {
    // Wall-clock time is used because the window start is persisted, while elapsedRealtime counts
    // from boot.
    final long currentTime = System.currentTimeMillis();
    final long retryPeriodStartTime = getRetryPeriodStartTime();

    // The stored start defaults to 0, so the very first call always opens a new window and resets
    // both counters.
    if (currentTime > (retryPeriodStartTime + RETRY_PERIOD)) {

      setRetryPeriodStartTime(currentTime);
      setCounterOfManualAndAutomaticRetries(0);
      mRetryCounter = 0;

      return true;
    }

    int counterOfManualAndAutomaticRetries = getCounterOfManualAndAutomaticRetries();

    return !(counterOfManualAndAutomaticRetries > MAX_LIMIT);
  }

  public void incrementCounter() {
    mRetryCounter++;
  }

  private void setCounterOfManualAndAutomaticRetries(int retryCounter) {

    SharedPreferences sharedPreferences = VersionUtility.getSharedPreferences(mContext);

    sharedPreferences.edit().putInt(COUNTER_OF_MANUAL_AND_AUTOMATIC_RETRIES, retryCounter).apply();
  }


  private int getCounterOfManualAndAutomaticRetries() {

    SharedPreferences sharedPreferences = VersionUtility.getSharedPreferences(mContext);

    return sharedPreferences.getInt(COUNTER_OF_MANUAL_AND_AUTOMATIC_RETRIES, 0);
  }

  private void setRetryPeriodStartTime(long retryPeriodStartTime) {

    SharedPreferences sharedPreferences = VersionUtility.getSharedPreferences(mContext);

    sharedPreferences.edit().putLong(RETRY_PERIOD_START_TIME, retryPeriodStartTime).apply();
  }


  private long getRetryPeriodStartTime() {

    SharedPreferences sharedPreferences = VersionUtility.getSharedPreferences(mContext);

    return sharedPreferences.getLong(RETRY_PERIOD_START_TIME, 0);
  }

  /**
   * Records the last error and updates the policy state accordingly.
   */
  public void reportErrorStatus(ERROR_CODE errorCode) {
    VVMLog.d(TAG, "reportErrorStatus: " + errorCode);

    // The default is to wait for a retry request; a null code keeps that state.
    this.mState = STATE.WAITING_FOR_RETRY_REQUEST;

    if (errorCode != null) {
      switch (errorCode) {
        case NONE:
          this.mState = STATE.CONCLUDED;
          break;
        case PROCESSING_ERROR:
          // No retry if multiple cases of this error are received
          if (this.mLastErrorCode == ERROR_CODE.PROCESSING_ERROR) {
            this.mState = STATE.CONCLUDED;
          }
          break;
        case TRIAL_LIMIT_EXCEEDED:
          this.mState = STATE.CONCLUDED;
          break;
        case ADD_FEATURE_FAILED:
          this.mState = STATE.CONCLUDED;
          break;
        case REMOVE_FEATURE_FAILED:
          this.mState = STATE.CONCLUDED;
          break;
        case TRIAL_EXPIRED:
          this.mState = STATE.CONCLUDED;
          break;
        case UNSUPPORTED_ACCOUNT_TYPE:
          this.mState = STATE.CONCLUDED;
          break;
        default:
          break;
      }
    }

    // Once four retries have been granted, any further error concludes the policy regardless of
    // its code.
    if (mRetryCounter >= RetryPolicy.RETRY_DELAY.length) {
      this.mState = STATE.CONCLUDED;
    }

    // Stored so that the next report and getNextRetryDelay can spot a repeated processing error.
    this.mLastErrorCode = errorCode;
    this.mLastErrorCodeTime = SystemClock.elapsedRealtime();
  }

  /**
   * Unlike the UserInfo overload, this one leaves mLastErrorCode as it was and only updates the
   * error time.
   */
  public void reportErrorStatus(VM2EmailInfo.ERROR_CODE errorCode) {
    VVMLog.d(TAG, "reportErrorStatus: " + errorCode);

    this.mState = STATE.WAITING_FOR_RETRY_REQUEST;

    if (errorCode != null) {
      switch (errorCode) {
        case NONE:
          this.mState = STATE.CONCLUDED;
          break;
        default:
          break;
      }
    }

    if (mRetryCounter >= RetryPolicy.RETRY_DELAY.length) {
      this.mState = STATE.CONCLUDED;
    }

    this.mLastErrorCodeTime = SystemClock.elapsedRealtime();
  }

  /**
   * Like the VM2Email overload: only NONE concludes, and mLastErrorCode is left as it was.
   */
  public void reportErrorStatus(NMSAccountManager.ERROR_CODE errorCode) {
    VVMLog.d(TAG, "reportErrorStatus: " + errorCode);

    this.mState = STATE.WAITING_FOR_RETRY_REQUEST;

    if (errorCode != null) {
      switch (errorCode) {
        case NONE:
          this.mState = STATE.CONCLUDED;
          break;
        default:
          break;
      }
    }

    if (mRetryCounter >= RetryPolicy.RETRY_DELAY.length) {
      this.mState = STATE.CONCLUDED;
    }

    this.mLastErrorCodeTime = SystemClock.elapsedRealtime();
  }

  public boolean isOutdated() {
    final long currentTime = SystemClock.elapsedRealtime();

    // Before any granted retry the elapsed time counts as 0, so the policy is never outdated.
    long delaySinceLastRetryStart = mLastRetryTime >= 0 ? currentTime - mLastRetryTime : 0;


    // The limit is 90 minutes, i.e. 5,400,000 ms, measured from the last granted retry.
    final boolean isOutdated = delaySinceLastRetryStart > (POLICY_OUTDATED_DELAY_LIMIT);

    VVMLog.d(TAG, "isOutdated: " + isOutdated);

    return isOutdated;
  }

  public void setManualRetry(boolean isManualRetry) {
    // The flag is only stored and returned here and does not affect any retry decision in this
    // class.
    this.isManualRetry = isManualRetry;
  }

  public boolean isManualRetry() {
    return isManualRetry;
  }
}
