/*
 * Turns platform network callbacks into the two outcomes a subclass handles: a Connection built on
 * the granted network, or an error. attach must run before the network request, so that
 * onAvailable has the url for the Connection and the api to hand the release back to.
 */
package com.valsaro.tmoid.helperlib.sit.mobileconnhelper;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Result of {@link ConnectivityApi#requestMobileNetwork(String, ConnectivityCallback, long)}:
 * either a {@link Connection} to the url over the mobile network, or an error. As a network
 * callback it is registered with the platform while the mobile network is requested.
 */
public abstract class ConnectivityCallback extends ConnectivityManager.NetworkCallback {

    private String urlStr;
    private ConnectivityApi connectivityApi;

    /**
     * Called with the connection to use; release it when done.
     */
    public abstract void onConnectionAvailable(Connection connection);

    /**
     * Called when no mobile connection could be set up; {@code callback} is this callback.
     */
    public abstract void onError(ConnectivityCallback callback);

    /**
     * Remembers the url and the api that registered this callback, before the network request.
     */
    void attach(String urlStr, ConnectivityApi connectivityApi) {
        this.urlStr = urlStr;
        this.connectivityApi = connectivityApi;
    }

    @Override
    public void onAvailable(Network network) {
        Connection connection = new Connection(network, urlStr);
        // Copied to a final local so the release lambda keeps the api that was attached at this
        // moment, even if attach runs again later.
        final ConnectivityApi api = connectivityApi;
        // Releasing the connection gives the requested network back.
        connection.setReleaseConnectionTask(() -> api.unregisterCallback(ConnectivityCallback.this));
        onConnectionAvailable(connection);
    }

    @Override
    public void onUnavailable() {
        onError(this);
    }
}
