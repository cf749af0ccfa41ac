package com.valsaro.tmoid.helperlib.sit.mobileconnhelper;

/**
 * Requests a mobile network for the url and handle callback when network is established or
 * unregisters the network request when done using it.
 *
 */
public interface ConnectivityApi {

    /**
     * Requests mobile network for the specified url.
     *
     * @param urlStr the url to connect over mobile network.
     * @param networkCallback the callback when request was fulfilled or if error occurred during
     *                        the request.
     * @param timeout   the timeout in ms to listen for network request callback event.
     */
    void requestMobileNetwork(String urlStr, ConnectivityCallback networkCallback,
                              long timeout);

    /**
     * Unregisters the request callback set earlier.
     *
     * @param networkCallback the callback to unregister, which was registered
     *                        {@link #requestMobileNetwork(String, ConnectivityCallback, long)}.
     */
    void unregisterCallback(ConnectivityCallback networkCallback);

}
