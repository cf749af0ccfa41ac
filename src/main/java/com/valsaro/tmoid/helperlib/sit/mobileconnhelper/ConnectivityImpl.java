/*
 * Forwards mobile-network requests and callback unregistration to one of two implementations,
 * chosen once in the constructor by the device's SDK level. Each request is first checked against
 * the mobile data setting, and is forwarded only if mobile data is enabled.
 */
package com.valsaro.tmoid.helperlib.sit.mobileconnhelper;

import android.content.Context;
import android.os.Build;

import com.valsaro.connectivity.ConnectivityUtils;
import com.valsaro.tmoid.helperlib.util.Log;

/**
 * Wrapper class which delegates the call to platform specific implementation.
 *
 */
public class ConnectivityImpl implements ConnectivityApi {
    private static final String LOG_TAG = "TMO-Agent.ConnectivityImpl";

    private final ConnectivityApi connectivityApi;
    private final Context applicationContext;

    public ConnectivityImpl(Context context) {
        this.applicationContext = context.getApplicationContext();
        // Devices on Lollipop or later get ConnectivityNewApi; older devices get
        // ConnectivityOldApi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.connectivityApi = new ConnectivityNewApi(context);
        } else {
            this.connectivityApi = new ConnectivityOldApi(context);
        }
    }

    @Override
    public void requestMobileNetwork(String urlStr, ConnectivityCallback callback,
                                     long timeout) {
        if (ConnectivityUtils.isMobileDataDisabled(applicationContext)) {
            Log.e(LOG_TAG, "Mobile data option is disabled");
            // The callback reports the error on itself, and the early return means the request is
            // never forwarded.
            callback.onError(callback);
            return;
        }
        connectivityApi.requestMobileNetwork(urlStr, callback, timeout);
    }

    @Override
    public void unregisterCallback(ConnectivityCallback callback) {
        connectivityApi.unregisterCallback(callback);
    }
}
