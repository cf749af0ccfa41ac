/*
 * Base for network access: it picks an SDK-specific implementation, keeps one shared default
 * instance, and builds a fresh mobile instance on each createMobileConnectivity call.
 * acquireMobileConnection drives the subclass hooks: it succeeds at once when a mobile network is
 * already connected; otherwise it asks the subclass to request a connection, polls until a mobile
 * network comes up, and then asks the subclass to force a route to the URI's host. newInstance
 * calls init before handing an instance out, because init supplies the context, the
 * ConnectivityManager and the log tag that the subclasses read.
 */
package com.valsaro.vvm.application.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMLog;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicReference;

public abstract class Connectivity {
    public enum ConnectivityType {DEFAULT, TMO_SERVICES}

    /**
     * Holds the shared default instance; compareAndSet keeps the first stored value when two
     * threads create one at the same time.
     */
    private static final AtomicReference<Connectivity> INTERNET_CONNECTIVITY = new AtomicReference<Connectivity>();

    /**
     * Polling budget: 30000 / 1000 gives a limit of 30, and the loop runs counts 0 through 30.
     */
    private static final int WAIT_FOR_MOBILE_CONNECTION_TIMEOUT = 30000;
    private static final int WAIT_FOR_MOBILE_CONNECTION_SLEEP = 1000;

    /**
     * Replaced by init with "NET:" plus the connectivity type name, for example NET:DEFAULT.
     */
    String logTag = "VVM";
    protected Context mContext;
    ConnectivityManager connectivityManager;

    /**
     * Returns default implementation of Connectivity for all general purposes: open connection to outside world.
     *
     * @return singleton instance
     */
    @NonNull
    public static Connectivity getDefaultInternetConnectivity(@NonNull Context applicationContext) {
        if (INTERNET_CONNECTIVITY.get() == null) {
            Connectivity connectivity = newInstance(applicationContext, ConnectivityType.DEFAULT);
            // A losing thread's instance is dropped and the stored one is returned, so concurrent
            // callers get the same object.
            if (!INTERNET_CONNECTIVITY.compareAndSet(null, connectivity)) {
                VVMLog.d("VVM", "Somebody else set value before, but it does not matter");
            }
        }
        return INTERNET_CONNECTIVITY.get();
    }

    /**
     * Replaces the default Connectivity instance, e.g. in tests.
     */
    @VisibleForTesting
    protected static void mockDefaultInternetConnectivity(Connectivity mockedConnectivity) {
        INTERNET_CONNECTIVITY.set(mockedConnectivity);
    }

    @NonNull
    public static Connectivity createMobileConnectivity(@NonNull Context applicationContext) {
        return newInstance(applicationContext, ConnectivityType.TMO_SERVICES);
    }

    @NonNull
    private static Connectivity newInstance(@NonNull Context applicationContext, @NonNull ConnectivityType connectivityType) {
        Connectivity connectivityInstance;
        VVMLog.d("VVM", "Version: " + Utility.getVersionNumber(applicationContext));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            connectivityInstance = new ConnectivityBelowLollipop();
            VVMLog.d("VVM", "Connectivity instance for below of Lollipop");
        } else {
            connectivityInstance = new ConnectivityLollipopAndAbove();
            VVMLog.d("VVM", "Connectivity instance for Lollipop and above");
        }
        // Passes the application context, so the instance keeps that rather than the context the
        // caller supplied.
        connectivityInstance.init(applicationContext.getApplicationContext(), connectivityType);

        return connectivityInstance;
    }

    private void init(Context context, ConnectivityType connectivityType) {
        mContext = context;
        connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        initLog(connectivityType);
    }

    public boolean acquireMobileConnection(Uri uri) {
        VVMLog.d(logTag, "acquireMobileConnection");
        // Short-circuits: an existing mobile connection returns true without any route forcing;
        // otherwise both the request and the wait must succeed.
        return isMobileNetworkConnected() || (requestConnection() && waitForMobileConnection(uri));
    }

    private boolean requestConnection() {
        boolean justRequested = requestConnectionForSyncing();
        if (!justRequested) {
            VVMLog.d(logTag, "Could not request a Connection. Sync failed.");
        }
        return justRequested;
    }

    private boolean waitForMobileConnection(Uri uri) {
        VVMLog.d(logTag, "waitForMobileConnection");
        boolean ensureRouteResult = false;
        int count = 0;
        // With counts 0 to 30 this checks up to 31 times and sleeps one second after each miss, so
        // the wait lasts about 31 seconds at most.
        while (count <= WAIT_FOR_MOBILE_CONNECTION_TIMEOUT / WAIT_FOR_MOBILE_CONNECTION_SLEEP) {
            VVMLog.d(logTag, "waitForMobileConnection: " + count);
            if (isMobileNetworkConnected()) {
                // The result is the route-forcing outcome, not merely that the network came up.
                ensureRouteResult = ensureRouteViaCellular(uri.getHost());
                break;
            }
            try {
                Thread.sleep(WAIT_FOR_MOBILE_CONNECTION_SLEEP);
            } catch (Exception e) {
                VVMLog.d(logTag, e.toString(), e);
                // Any exception during the sleep, such as an interruption, ends the wait with
                // false.
                break;
            }
            count++;
        }

        return ensureRouteResult;
    }

    private void initLog(ConnectivityType connectivityType) {
        logTag = "NET:" + connectivityType.name();
    }

    /**
     * @return true if an existing mobile connection exists, otherwise return false.
     */
    protected abstract boolean isMobileNetworkConnected();

    public abstract boolean isReadyToSync();

    public abstract URLConnection openConnection(URL url) throws IOException;

    public abstract void bindSocket(Socket socket) throws IOException;

    public abstract void releaseMobileConnection();

    public abstract void logActiveNetwork();

    /**
     * @return true if successful
     */
    protected abstract boolean requestConnectionForSyncing();

    /**
     * Wifi has a route to all Addresses.
     * Cellular may not, so a route might have to be forced.
     *
     * @return true if route could be forced, otherwise false
     */
    protected abstract boolean ensureRouteViaCellular(final String host);
}
