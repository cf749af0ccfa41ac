/*
 * Callback for asynchronous work: onComplete on success, onError with the failure.
 */
package com.valsaro.vvm.application.export;

public interface AsyncTaskCallback {

    void onComplete();

    void onError(Exception e);
}
