/*
 * Pre-Lollipop connectivity built on the legacy NetworkInfo types and on ConnectivityManager
 * methods reached by reflection. While Wi-Fi is connected, requestConnectionForSyncing asks for
 * the MMS or HIPRI network feature, holds a partial wake lock, and starts a main-looper handler
 * that renews the feature every 30 seconds. releaseMobileConnection stops the feature, drops
 * pending renewals and releases the wake lock. ensureRouteViaCellular then forces a host route
 * over whichever cellular type is connected. changedSystemState, connectAttempt and mWakeLock are
 * shared by the request, the renewal handler and the release, and only the release or a failed
 * renewal ends the renewal loop.
 */
package com.valsaro.vvm.application.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class ConnectivityBelowLollipop extends Connectivity {
    private static final int MOBILE_DATA_STATUS_DISABLED = 0;
    private static final int MOBILE_DATA_STATUS_ENABLED = 1;
    /**
     * Returned when the private getMobileDataEnabled call fails; only DISABLED blocks a request,
     * so this value lets it proceed.
     */
    private static final int MOBILE_DATA_STATUS_NA = -1;

    private static final String FEATURE_ENABLE_MMS = "enableMMS";
    private static final String FEATURE_ENABLE_HIPRI = "enableHIPRI";
    private static final String MOBILE_DATA_ENABLED_METHOD = "getMobileDataEnabled";

    /**
     * Starting value of the request result; being negative, it counts as failure when no feature
     * could be chosen or the reflective call threw.
     */
    private static final int NETWORK_FEATURE_INVALID_RESULT = -2;

    /**
     * Cap on calls to doRequestConnectionForSyncing per request, counting the first call and each
     * renewal.
     */
    private static final int MAX_CONTINUE_ATTEMPTS = 5;
    private static final int CONTINUE_MMS_CONNECTIVITY_MSG = 1;

    /**
     * Delay between renewals of the network feature, 30 seconds.
     */
    private static final int APN_EXTENSION_WAIT = 30 * 1000;

    private PowerManager.WakeLock mWakeLock;
    /**
     * True once a feature request was started, telling releaseMobileConnection there is something
     * to stop.
     */
    private boolean changedSystemState = false;
    private int connectAttempt = 0;
    /**
     * Bound to the main looper, so renewals run on the main thread whichever thread made the
     * request.
     */
    private ConnectivityHandler mHandler = new ConnectivityHandler(Looper.getMainLooper());

    ConnectivityBelowLollipop() {
        super();
    }

    public boolean isReadyToSync() {

        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo mms = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
        NetworkInfo hipri = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);

        // Wi-Fi counts as connected too, so this is true on Wi-Fi alone.
        boolean connected = mms.isConnected() ||
                mobile.isConnected() ||
                hipri.isConnected() ||
                isWifiOn();

        boolean roaming = mobile.isRoaming() ||
                mms.isRoaming() ||
                hipri.isRoaming();

        boolean canSync = connected;
        // Roaming on any mobile type blocks syncing unless the roaming preference allows it, even
        // when the connection itself is Wi-Fi.
        if (connected && roaming && !Preferences.getPreferences(mContext).getRoaming()) {
            return false;
        }
        VVMLog.d(logTag, "isReadyToSync = " + canSync);
        return canSync;
    }

    public URLConnection openConnection(final URL url) throws IOException {
        VVMLog.d(logTag, "openConnection for " + url);
        logActiveNetwork();
        // Uses the default route; reaching the host over cellular relies on the route forced by
        // ensureRouteViaCellular.
        return url.openConnection();
    }

    /**
     * Nothing is bound here; sockets follow the device's routing table.
     */
    public void bindSocket(final Socket socket) {
        // No-op
    }

    public void releaseMobileConnection() {
        try {
            if (changedSystemState) {
                VVMLog.d(logTag, "Stop using network feature...");
                // Cleared first so a repeated release skips this block; removing the queued
                // message stops the renewal loop.
                changedSystemState = false;
                mHandler.removeMessages(CONTINUE_MMS_CONNECTIVITY_MSG);
                //release connectivity
                int result = -1;
                try {
                    Class forName = connectivityManager.getClass();
                    Class[] paramTypes = new Class[2];
                    paramTypes[0] = Integer.TYPE;
                    paramTypes[1] = String.class;
                    Method method = forName.getMethod("stopUsingNetworkFeature", paramTypes);
                    Object[] parameter = new Object[2];
                    parameter[0] = Integer.valueOf(ConnectivityManager.TYPE_MOBILE);
                    parameter[1] = FEATURE_ENABLE_MMS;
                    // Stops the MMS feature on TYPE_MOBILE through the hidden method; a negative
                    // result or any reflection failure is only logged.
                    result = ((Integer) method.invoke(connectivityManager, parameter)).intValue();
                } catch (Exception e) {
                    VVMLog.e(logTag, "Reflection on startUsingNetworkFeature failed: " + e.getMessage(), e);
                }
                if (result < 0) {
                    VVMLog.d(logTag, "Could not stop using network feature. stopUsingNetworkFeature returned " + result);
                }
            }

        } finally {
            // The wake lock is released in every case, even when no feature was started or
            // stopping it failed.
            releaseWakeLock();
        }
    }

    @Override
    public void logActiveNetwork() {
        // Network state is logged only in debug builds.
        if (!VVM.isDebugBuild()) {
            return;
        }

        VVMLog.d(logTag, "Begin logActiveNetwork ----------");

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            VVMLog.d(logTag, "Active network " + networkInfo.toString());
        } else {
            VVMLog.d(logTag, "Active network is null");
        }

        VVMLog.v(logTag, "Available network info:");
        NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
        for (NetworkInfo info : infos) {
            VVMLog.v(logTag, info.toString());
        }

        VVMLog.d(logTag, "End logActiveNetwork ----------");
    }

    @Override
    protected boolean requestConnectionForSyncing() {
        // A feature is requested only while Wi-Fi is connected; resetting connectAttempt starts a
        // fresh budget of five attempts.
        if (isWifiOn()) {
            connectAttempt = 0;
            return doRequestConnectionForSyncing();
        }
        return false;
    }

    @Override
    protected boolean ensureRouteViaCellular(final String host) {
        if (!isReadyToSync()) {
            VVMLog.d(logTag, "Forcing a route can only happen, when the network is ready. Please ensure this prior to calling this method.");
            return false;
        }
        // Without Wi-Fi nothing is forced and the method returns true.
        if (isWifiOn()) { // route forcing is only needed while WIFI is on
            VVMLog.d(logTag, "Ensuring route to " + host);
            InetAddress hostnameAddress = null;
            try {
                // Resolves the host by name first; an unknown host ends with false.
                hostnameAddress = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                VVMLog.d(logTag, "Can't create InetAddress for provided host " + host, e);
                return false;
            }

            // force routing to the cellular network
            boolean successfullyRouted;
            // Prefers HIPRI, then MMS, and falls back to TYPE_MOBILE when neither is connected.
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).isConnected()) {
                VVMLog.d(logTag, "requesting TYPE_MOBILE_HIPRI");
                successfullyRouted = requestRouteToHostAddress(ConnectivityManager.TYPE_MOBILE_HIPRI, hostnameAddress);
            } else if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected()) {
                VVMLog.d(logTag, "requesting TYPE_MOBILE_MMS");
                successfullyRouted = requestRouteToHostAddress(ConnectivityManager.TYPE_MOBILE_MMS, hostnameAddress);
            } else {
                VVMLog.d(logTag, "requesting TYPE_MOBILE");
                successfullyRouted = requestRouteToHostAddress(ConnectivityManager.TYPE_MOBILE, hostnameAddress);
            }
            if (!successfullyRouted) {
                VVMLog.d(logTag, "Requesting a Route to " + hostnameAddress + " via the Cellular Network FAILED.");
                return false;
            } else {
                return true;
            }
        }

        return true;
    }

    protected boolean isMobileNetworkConnected() {

        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo mms = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
        NetworkInfo hipri = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);

        // Each type is null-checked, so a device lacking one of them still reports on the others.
        return (mms != null && mms.isConnected()) ||
                (mobile != null && mobile.isConnected()) ||
                (hipri != null && hipri.isConnected());
    }

    private boolean doRequestConnectionForSyncing() {
        int result;
        // Post-increment: a call proceeds while the count before the increment is below 5. Trace:
        // the request at 0 s moves it from 0 to 1, renewals at 30, 60, 90 and 120 s take it to 5,
        // and the message at 150 s fails, so the feature is held for about 150 seconds.
        if (connectAttempt++ < MAX_CONTINUE_ATTEMPTS) {
            // Only a confirmed disabled state stops here; an unknown status of -1 goes ahead.
            if (getMobileDataEnabledStatus() != MOBILE_DATA_STATUS_DISABLED) {
                createWakeLock();

                // Set before the request, so a later release tries to stop the feature even if the
                // request below fails.
                changedSystemState = true;
                result = NETWORK_FEATURE_INVALID_RESULT;

                NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo mms = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
                NetworkInfo hipri = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);

                boolean mobileAvailable = mobile.isAvailable();
                boolean mmsAvailable = mms.isAvailable();
                boolean hipriAvailable = hipri.isAvailable();

                VVMLog.d(logTag, "Available mobile connections:");
                VVMLog.d(logTag, "mobile: " + mobileAvailable + " MMS: " + mmsAvailable + " hipri: " + hipriAvailable);

                String feature = null;
                // MMS is chosen when plain mobile or MMS is available, and HIPRI only when neither
                // is; with none available the result stays -2.
                if (mobileAvailable || mmsAvailable) {
                    feature = FEATURE_ENABLE_MMS;
                } else if (hipriAvailable) {
                    feature = FEATURE_ENABLE_HIPRI;
                }

                if (feature != null) {
                    try {
                        Class forName = connectivityManager.getClass();
                        Class[] paramTypes = new Class[2];
                        paramTypes[0] = Integer.TYPE;
                        paramTypes[1] = String.class;
                        Method method = forName.getMethod("startUsingNetworkFeature", paramTypes);
                        Object[] params = new Object[2];
                        params[0] = ConnectivityManager.TYPE_MOBILE;
                        params[1] = feature;
                        result = (Integer) method.invoke(connectivityManager, params);
                    } catch (Exception e) {
                        VVMLog.e("VVM", "Reflection on startUsingNetworkFeature failed: " + e.getMessage(), e);
                    }
                }

                VVMLog.d(logTag, "Result: " + result);
                if (result < 0) {
                    VVMLog.d(logTag, "Could not request network feature. Request result: " + result);
                    return false;
                }

                // Acquired after each successful request or renewal; mWakeLock was created above,
                // before the request.
                acquireWakeLock();

                // start continue connectivity loop
                mHandler.sendContinueConnectivityMessage();
                return true;
            }
        } else {
            VVMLog.e(logTag, "Max connection attempts tried");
            return false;
        }

        // Reached when mobile data is reported disabled.
        VVMLog.d(logTag, "Connection requirements not met");
        return false;
    }

    private int getMobileDataEnabledStatus() {
        int status = MOBILE_DATA_STATUS_NA;

        try {
            Method method = Class.forName(connectivityManager.getClass().getName()).getDeclaredMethod(MOBILE_DATA_ENABLED_METHOD);
            method.setAccessible(true);
            // Calls the private getMobileDataEnabled through reflection, mapping true to 1 and
            // false to 0; any failure leaves -1.
            status = (Boolean) method.invoke(connectivityManager) ? MOBILE_DATA_STATUS_ENABLED : MOBILE_DATA_STATUS_DISABLED;
        } catch (Exception ex) {
            VVMLog.d(logTag, "isMobileDataEnabled: Can't invoke method " + MOBILE_DATA_ENABLED_METHOD + " (private API)", ex);
        }

        VVMLog.d(logTag, "isMobileDataEnabled status: " + status);
        return status;
    }

    private synchronized void createWakeLock() {
        if (mWakeLock == null) {
            PowerManager mgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VVM Connectivity");
            // Created once and not reference counted, so a single release frees it however many
            // times renewals acquired it.
            mWakeLock.setReferenceCounted(false);
        }
    }

    private void acquireWakeLock() {
        mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        // Does nothing when the lock was never created or is not held.
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
    }

    private boolean isWifiOn() {
        // Read by the request and route checks to decide whether a feature request or route
        // forcing applies.
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    /**
     * Forces the route to the host through the given network type,
     * so it stays reachable while Wifi has the default route.
     *
     * @param networkType The network type to route through.
     * @param hostAddress Address of the host.
     * @return True, if the request was able to be processed.
     */
    @SuppressWarnings("ConstantConditions")
    private boolean requestRouteToHostAddress(final int networkType, final InetAddress hostAddress) {
        boolean result = false;
        try {
            Class[] parameterTypes = new Class[2];
            parameterTypes[0] = int.class;
            parameterTypes[1] = InetAddress.class;
            // Looks up the hidden requestRouteToHostAddress(int, InetAddress) and returns its
            // boolean; each caught reflection exception is logged and turned into false.
            Method method = connectivityManager.getClass().getMethod("requestRouteToHostAddress", parameterTypes);
            Object[] args = new Object[2];
            args[0] = networkType;
            args[1] = hostAddress;
            result = (Boolean) method.invoke(connectivityManager, args);
        } catch (NoSuchMethodException e) {
            result = errorRoutingToHostAddress(hostAddress.toString(), "Unable to call requestRouteToHostAddress: no such method", e);
        } catch (InvocationTargetException e) {
            result = errorRoutingToHostAddress(hostAddress.toString(), "Unable to call requestRouteToHostAddress: invocation exception: " + e.toString(), e);
        } catch (IllegalAccessException e) {
            result = errorRoutingToHostAddress(hostAddress.toString(), "Unable to call requestRouteToHostAddress: illegal access: " + e.toString(), e);
        }
        return result;
    }

    private boolean errorRoutingToHostAddress(final String hostAddress, final String message, final Throwable e) {
        VVMLog.d(logTag, "Cannot establish route for " + hostAddress + ": " + message, e);
        return false;
    }

    /**
     * Handler for activating proper connectivity until sync completion
     */
    private class ConnectivityHandler extends Handler {
        ConnectivityHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONTINUE_MMS_CONNECTIVITY_MSG:
                    VVMLog.d(logTag, "Continue MMS connectivity...");
                    // A failed renewal, including the sixth call beyond the cap, tears the
                    // connection down.
                    if (!doRequestConnectionForSyncing()) {
                        VVMLog.w(logTag, "Attempt to extend use of MMS connectivity failed");
                        releaseMobileConnection();
                    } else {
                        // doRequestConnectionForSyncing already posts the next message on success,
                        // so this check stops a second one from being queued.
                        if (!hasMessages(CONTINUE_MMS_CONNECTIVITY_MSG)) {
                            sendContinueConnectivityMessage();
                        }
                    }
                    break;
            }
        }

        private void sendContinueConnectivityMessage() {
            VVMLog.d(logTag, "Sending delayed continue MMS connectivity message");
            sendMessageDelayed(obtainMessage(CONTINUE_MMS_CONNECTIVITY_MSG), APN_EXTENSION_WAIT);
        }

    }
}
