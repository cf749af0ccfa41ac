/*
 * Answers a mobile network request at once and registers nothing: an unbound Connection when the
 * active network is a connected mobile network, onError otherwise. The timeout is never used, and
 * unregisterCallback has nothing to undo.
 */
package com.valsaro.tmoid.helperlib.sit.mobileconnhelper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valsaro.tmoid.helperlib.util.Log;

/**
 * Mobile network access before Lollipop, where a connection cannot be bound to a network: the
 * server is reachable over the mobile network only while the mobile network is the active one.
 */
class ConnectivityOldApi implements ConnectivityApi {
    private static final String LOG_TAG = "TMO-Agent.ConnectivityOldApi";

    private final ConnectivityManager connectivityManager;

    ConnectivityOldApi(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void requestMobileNetwork(String urlStr, ConnectivityCallback networkCallback, long timeout) {
        // Attached anyway, so the callback holds this api for a later release call, which is a
        // no-op here.
        networkCallback.attach(urlStr, this);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo (no active network) and a connected Wi-Fi network both end in the
        // error branch.
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            networkCallback.onConnectionAvailable(new Connection(urlStr));
        } else {
            Log.e(LOG_TAG, "Active network is not the mobile network");
            networkCallback.onError(networkCallback);
        }
    }

    @Override
    public void unregisterCallback(ConnectivityCallback networkCallback) {
        // nothing was registered
    }
}
