/*
 * Routes the app's traffic over a cellular network on Lollipop and later.
 * requestConnectionForSyncing asks ConnectivityManager for a cellular network with internet
 * capability, but only when mobile data is on and write-settings permission is granted. The shared
 * callback then binds the process to the network in onAvailable and stores it in cellularRef, and
 * onLost undoes both. openConnection and bindSocket read cellularRef and use the cellular network
 * while it is set, otherwise the default route. releaseMobileConnection unregisters the callback
 * if a request was filed, unbinds the process and clears the state, so a later request starts
 * fresh.
 */
package com.valsaro.vvm.application.connectivity;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.permissions.PermissionHandler;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicReference;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ConnectivityLollipopAndAbove extends Connectivity{

    /**
     * Holds the Network from onAvailable, or null when none is held. It is written on the callback
     * thread and read by callers on other threads, so AtomicReference makes the latest value
     * visible to them.
     */
    private final AtomicReference<Network> cellularRef = new AtomicReference<>();


    /**
     * One callback instance is used for requestNetwork and for unregisterNetworkCallback, because
     * unregistering needs the same object that was registered. capability() only labels log lines.
     */
    private final ConnectivityManager.NetworkCallback mNetworkCallbackForInternetCapability = new LollipopAndAboveNetworkCallback() {
        @Override
        protected String capability() {
            return "NET_CAPABILITY_INTERNET";
        }
    };

    /**
     * Set after requestNetwork and reset in releaseMobileConnection, so unregisterNetworkCallback
     * is only called for a callback that was actually registered.
     */
    private boolean mIsNetworkRequested;

    ConnectivityLollipopAndAbove()
    {

    }

    @Override
    public URLConnection openConnection(URL url) throws IOException {
        // cellularRef is read once into a local; onLost on another thread may clear it at any
        // time.
        final Network cellular = cellularRef.get();
        VVMLog.d(logTag, "Global openConnection cellular is active: " + (cellular != null));
        // With a held cellular network, Network.openConnection sends this connection over it
        // whatever the system default is; otherwise url.openConnection uses the default route.
        if (cellular != null) {
            logActiveNetwork(cellular);
            return cellular.openConnection(url);
        } else {
            return url.openConnection();
        }
    }

    @Override
    public boolean isReadyToSync() {

        boolean activeConnection = false;
        // The active network's type is the reference below: a network counts only if its type
        // matches the active one, so a connected but non-default network is ignored.
        NetworkInfo activeNet = connectivityManager.getActiveNetworkInfo();
        // if there is no any active network, there is nothing to check
        if (activeNet == null) {
            return false;
        }
        Network[] allNetworks = connectivityManager.getAllNetworks();
        for (Network network : allNetworks) {
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if (info != null) {
                logNetworkInfo(network);

                // if there is active WiFi network (which is active), it have to be ready
                if (info.getType() == ConnectivityManager.TYPE_WIFI &&
                        info.getState().equals(NetworkInfo.State.CONNECTED) &&
                        info.getType() == activeNet.getType() ) {

                    activeConnection = true;
                    VVMLog.d(logTag, "Network is WiFi");
                }
                // if there is active Mobile network (which is active), it have to be ready
                else if (info.getType() == ConnectivityManager.TYPE_MOBILE &&
                        info.getState().equals(NetworkInfo.State.CONNECTED) &&
                        info.getType() == activeNet.getType() ) {

                    // Reached only when the active network is mobile. A roaming mobile network
                    // with the roaming preference off ends the whole check with false, whatever
                    // earlier entries found.
                    if (info.isRoaming() && !Preferences.getPreferences(mContext).getRoaming()) {
                        return false;
                    }
                    activeConnection = true;
                    VVMLog.d(logTag, "Network is Mobile");
                }
            }
        }

        VVMLog.d(logTag, "isReadyToSync = " + activeConnection);
        return activeConnection;
    }

    @Override
    public void releaseMobileConnection() {

        VVMLog.d(logTag, "Stop using network feature...");

        // Without a prior request there is no registered callback to remove and no binding made
        // here to undo.
        if (mIsNetworkRequested) {

            bindProcessToNetwork(null);

            connectivityManager.unregisterNetworkCallback(mNetworkCallbackForInternetCapability);
            VVMLog.d(logTag, "CallbackForInternetCapability unregistered");

        }
        // The flag and reference are cleared even when nothing was requested, so openConnection
        // and bindSocket fall back to default routing afterwards.
        mIsNetworkRequested = false;
        cellularRef.set(null);

    }

    /**
     * Sets-Unsets processes default binding to given network
     */

    private void bindProcessToNetwork(Network network) {
        // API 23 added bindProcessToNetwork; API 21–22 only have the static
        // setProcessDefaultNetwork. Passing null removes the binding in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.bindProcessToNetwork(network);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }

    @Override
    public void logActiveNetwork() {
        // getActiveNetwork exists only from API 23. Before that, the active NetworkInfo is logged
        // with hash 0 and the Network-based logger gets null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            logActiveNetwork(activeNetwork);
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            logNetworkInfo(networkInfo, 0, "Active");
            logActiveNetwork(null);
        }
    }


    @Override
    public void bindSocket(Socket socket) throws IOException {
        final Network cellular = cellularRef.get();
        VVMLog.d(logTag, "Global bindSocket cellular is active: " + (cellular != null));
        // Without a held cellular network the socket is left unbound and connects over the default
        // route.
        if (cellular != null) {
            logActiveNetwork(cellular);
            cellular.bindSocket(socket);
        }
    }


    @Override
    protected boolean requestConnectionForSyncing() {

        // Mobile data off means no cellular request is filed and false is returned.
        final boolean isMobileDataEnabled= getMobileDataEnabledStatus();
        VVMLog.d(logTag, "isMobileDataEnabled status: " + isMobileDataEnabled);

        if (isMobileDataEnabled) {
            // Denied write-settings permission returns false before any request is made.
            if (!PermissionHandler.getInstance().isWriteSettingsOn()) {
                VVMLog.d(logTag, "Request Network failed - write settings permission is denied");
                return false;
            }
            // If onAvailable already stored a mobile network, that network is reused and no second
            // request is filed.
            if (isCellularActive()) {
                // case: when access to cellular network (thought global override) is
                // gained just after the NetworkCallback.onAvailable callback execution,
                // requesting network feature becomes unnecessary,
                // because is already available
                final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(cellularRef.get());
                // A network lost just after the check above could make getNetworkInfo return null.
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                    // network object from NetworkCallback.onAvailable, stored in cellularRef, will be used for binding a requeset
                    VVMLog.d(logTag, "Skip doRequestConnectionForSyncing, mActiveNetwork is TYPE_MOBILE");
                    return true;
                }
            }
            VVMLog.d(logTag, "Request Network");
            // requestNetwork is asynchronous: true here means the request is filed, not that a
            // network is ready. cellularRef is set later, in onAvailable.
            connectivityManager.requestNetwork(buildNetworkRequest(NetworkCapabilities.NET_CAPABILITY_INTERNET), mNetworkCallbackForInternetCapability);
            mIsNetworkRequested = true;
            return true;
        }
        return false;
    }

    @Override
    protected boolean isMobileNetworkConnected() {
        VVMLog.d(logTag,  "isMobileNetworkConnected Thread calling this method " + Thread.currentThread());

        // True only when a stored network still reports TYPE_MOBILE and is connected; a missing or
        // lost network gives false.
        if (isCellularActive()) {
            final NetworkInfo networkInfo  = connectivityManager.getNetworkInfo(cellularRef.get());
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    @Override
    protected boolean ensureRouteViaCellular(String ip) {
        // when access to cellular network is possible via global override, there is no need to set route to host
        return true;
    }

    /**
     * Returns true, if mobile_data option is on, otherwise false
     */

    private boolean getMobileDataEnabledStatus() {

        // A missing mobile_data setting defaults to 1, so it is treated as enabled.
        return Settings.Global.getInt(mContext.getContentResolver(), "mobile_data", 1) == 1;
    }

    /**
     * Combines the given capability with cellular transport, so only a cellular network can
     * satisfy the request.
     */
    private NetworkRequest buildNetworkRequest(int capability) {
        return new NetworkRequest.Builder()
                .addCapability(capability)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
    }

    private boolean isCellularActive()
    {
        return cellularRef.get() != null;
    }

    /**
     * Does nothing in non-debug builds. With a null context it logs that and skips the network
     * walk.
     */
    private void logActiveNetwork(Network activeNetwork) {
        if (!VVM.isDebugBuild()) {
            // log in only debug mode
            return;
        }

        VVMLog.d(logTag, "Begin logActiveNetwork ----------");
        if (mContext == null) {
            VVMLog.d(logTag, "Context is null");
        } else {
            try {
                logNetwork(activeNetwork);

            } catch (Exception ex) {
                // To be sure, that in any case the feature won't crash an app
                VVMLog.d(logTag, "ConnectivityManager error " + ex);
            }
        }

        VVMLog.d(logTag, "End logActiveNetwork ----------");
    }

    private void logNetwork(Network activeNetwork) {

        if (activeNetwork != null) {
            VVMLog.d(logTag, "Active network " + shortInfo(activeNetwork));
        } else {
            VVMLog.d(logTag, "Active network is null");
        }

        // Logs every network the manager knows, not only the one passed in.
        Network[] allNetworks = connectivityManager.getAllNetworks();
        for (Network network : allNetworks) {
            if (network != null ) {
                logNetworkInfo(network);
            }
            else {
                VVMLog.d(logTag,"Network is null");
            }
        }
    }

    /**
     * If getNetworkInfo returns null, for example for a network already gone, the result holds
     * only the hash code.
     */
    private String shortInfo(Network activeNetwork) {
        StringBuilder sb = new StringBuilder();
        sb.append("hashCode:").append(activeNetwork.hashCode());
        NetworkInfo info = connectivityManager.getNetworkInfo(activeNetwork);


        if (info == null) {
            return sb.toString();
        }
        sb.append(" type:").append(info.getTypeName())
                .append(" extra:").append(info.getExtraInfo());

        return sb.toString();
    }

    /**
     * Unlike logActiveNetwork, this is not limited to debug builds; isReadyToSync calls it for
     * each network it checks.
     */
    private void logNetworkInfo(Network network) {

        NetworkInfo info = connectivityManager.getNetworkInfo(network);

        if (info == null) {
            VVMLog.d(logTag,"NetworkInfo is null");
            return;
        }
        logNetworkInfo(info, network.hashCode(), "Available");
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
        if (caps != null) {
            VVMLog.v(logTag, " - caps: " + caps.toString());
        }
    }

    /**
     * The label distinguishes entries logged as "Active" from those logged as "Available". A null
     * info logs one line and nothing else.
     */
    private void logNetworkInfo(NetworkInfo info, int networkHashCode, String networkTypeName) {

        if (info == null) {
            VVMLog.v(logTag, networkTypeName + " network is null");
        }
        else {
            VVMLog.v(logTag, networkTypeName + " network: " + info.getTypeName() + ", hashCode: " + networkHashCode);
            VVMLog.v(logTag, " - getDetailedState: " + info.getDetailedState());
            VVMLog.v(logTag, " - isConnected: " + (info.isConnected()? "true" : "false"));
            VVMLog.v(logTag, " - isAvailable: " + (info.isAvailable()? "true" : "false"));
            VVMLog.v(logTag, " - isFailover: " + (info.isFailover()? "true" : "false"));
            VVMLog.v(logTag, " - isRoaming: " + (info.isRoaming()? "true" : "false"));
            VVMLog.v(logTag, " - isConnectedOrConnecting: " + (info.isConnectedOrConnecting()? "true" : "false"));
            VVMLog.v(logTag, " - getExtraInfo: " + info.getExtraInfo());
            VVMLog.v(logTag, " - getReason: " + info.getReason());
            VVMLog.v(logTag, " - getSubtypeName: " + info.getSubtypeName());
            VVMLog.v(logTag, " - getSubtype: " + info.getSubtype());
        }
    }

    /**
     * Subclasses only supply the capability label. Binding and cellularRef updates are shared.
     */
    private abstract class LollipopAndAboveNetworkCallback extends ConnectivityManager.NetworkCallback {

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            VVMLog.d(logTag, "onAvailable Thread calling this method " + Thread.currentThread());

            // After this, default process traffic and the explicit openConnection and bindSocket
            // paths all use this network.
            bindProcessToNetwork(network);
            cellularRef.set(network);
            VVMLog.d(logTag, "Network is ready, type: " + capability());
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);

            // Unbinds the process and clears cellularRef for whichever network is reported lost,
            // so later connections fall back to the default route.
            bindProcessToNetwork(null);
            cellularRef.set(null);
            VVMLog.d(logTag, "Network is lost, type: " + capability());
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);

            // Losing internet capability is only logged; the binding and cellularRef stay as they
            // are.
            if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                VVMLog.d(logTag,"Capabilities was changed: lack of 'NET_CAPABILITY_INTERNET'");
            }
        }

        protected abstract String capability();
    }
}
