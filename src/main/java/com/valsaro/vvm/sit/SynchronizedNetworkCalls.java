/*
 * Holds one process-wide executor so that network tasks run one at a time, in the order they are
 * submitted. getInstance creates the instance lazily under a class lock, checking again inside the
 * lock.
 */
package com.valsaro.vvm.sit;

import android.support.annotation.VisibleForTesting;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Provides a single-threaded executor so network calls run one after another. */
public class SynchronizedNetworkCalls {

  private static SynchronizedNetworkCalls sInstance;
  private final Executor networkIO;

  /**
   * Lets a test supply its own executor.
   */
  @VisibleForTesting
  public SynchronizedNetworkCalls(Executor NetworkIO) {
    networkIO = NetworkIO;
  }

  private SynchronizedNetworkCalls() {
    // A single worker thread makes tasks run sequentially.
    this(Executors.newSingleThreadExecutor());
  }

  public static SynchronizedNetworkCalls getInstance() {
    if (sInstance == null) {
      synchronized (SynchronizedNetworkCalls.class) {
        if (sInstance == null) {
          sInstance = new SynchronizedNetworkCalls();
        }
      }
    }
    return sInstance;
  }

  public Executor networkIO() {
    return networkIO;
  }
}
