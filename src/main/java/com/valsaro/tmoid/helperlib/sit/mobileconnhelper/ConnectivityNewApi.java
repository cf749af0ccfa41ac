/*
 * Gets a mobile connection for a url on newer platform levels. requestMobileNetwork first attaches
 * the callback. When the active network is already cellular, it answers at once with an unbound
 * Connection. Otherwise it files a cellular request with internet capability, and the platform
 * then drives the ConnectivityCallback. unregisterCallback is the release path that a Connection
 * triggers, and it also accepts callbacks that were never registered.
 */
package com.valsaro.tmoid.helperlib.sit.mobileconnhelper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.valsaro.tmoid.helperlib.util.Log;

/**
 * Mobile network access from Lollipop on: when the default network already is the mobile one it
 * is used as it is; otherwise a cellular network with internet access is requested and the
 * connection is bound to it.
 */
class ConnectivityNewApi implements ConnectivityApi {
    private static final String LOG_TAG = "TMO-Agent.ConnectivityNewApi";

    private final ConnectivityManager connectivityManager;

    ConnectivityNewApi(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void requestMobileNetwork(String urlStr, ConnectivityCallback networkCallback, long timeout) {
        // Attached before either branch, so a later onAvailable can build its Connection and
        // release it through this api.
        networkCallback.attach(urlStr, this);
        if (isDefaultNetworkMobile()) {
            Log.d(LOG_TAG, "Default network is mobile, no network request needed");
            networkCallback.onConnectionAvailable(new Connection(urlStr));
            return;
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The platform calls onUnavailable when no network comes up within the timeout.
                connectivityManager.requestNetwork(request, networkCallback, (int) timeout);
            } else {
                // This overload takes no timeout, so the timeout argument is not passed on before
                // O.
                connectivityManager.requestNetwork(request, networkCallback);
            }
        } catch (RuntimeException e) {
            // e.g. SecurityException without CHANGE_NETWORK_STATE
            Log.e(LOG_TAG, "Mobile network request failed: " + e);
            networkCallback.onError(networkCallback);
        }
    }

    @Override
    public void unregisterCallback(ConnectivityCallback networkCallback) {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (IllegalArgumentException e) {
            // was not registered (the default mobile network was used) or already unregistered
        }
    }

    private boolean isDefaultNetworkMobile() {
        // getActiveNetwork exists only from M on, so the capability check is used there and older
        // levels fall back to the NetworkInfo type. A missing network or missing capabilities
        // counts as not mobile.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = network != null ? connectivityManager.getNetworkCapabilities(network) : null;
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // isConnected rules out a mobile network that is still connecting.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
