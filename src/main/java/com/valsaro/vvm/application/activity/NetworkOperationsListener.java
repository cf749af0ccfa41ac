/*
 * Callback for the three possible outcomes of a network operation.
 */
package com.valsaro.vvm.application.activity;

interface NetworkOperationsListener {
    void onNetworkOperationTimeout();
    void onNetworkOperationFailure();
    void onNetworkOperationSuccess();
}
