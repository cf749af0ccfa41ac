/*
 * Serves the remote helper-library interface by forwarding each incoming request to a single
 * SitRequestManager, together with the response class it should produce. Each call pairs a request
 * with a package name and returns whatever the manager yields. That name comes either from the
 * caller's argument or from the request's own service name. All calls share the one manager, so
 * state it holds, such as stored RAM values or the AKA preference, is seen by every later request.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.content.Context;
import android.os.RemoteException;

import com.valsaro.tmoid.helperlib.util.Log;

public class SitHelperLibraryImpl extends ISitHelperLibrary.Stub {
    private static final String LOG_TAG = "TMO-Agent";
    /**
     * Built once in the constructor and shared by every binder call on this instance.
     */
    private final SitRequestManager mSitRequestManager;

    public SitHelperLibraryImpl(Context context) {
        mSitRequestManager = new SitRequestManager(context);
    }

    @Override
    @Deprecated
    public DeprecatedManageConnectivityAPIResponse requestManageConnectivity(
            DeprecatedManageConnectivityAPIRequest request) {
        // Uses the manager's overload that takes no package name.
        return mSitRequestManager.request(request, DeprecatedManageConnectivityAPIResponse.class);
    }

    @Override
    public ManageConnectivityAPIResponse manageConnectivity(String packageName, ManageConnectivityAPIRequest request) {
        return mSitRequestManager.request(packageName, request, ManageConnectivityAPIResponse.class);
    }

    @Override
    public MsisdnDataAPIResponse requestMsisdnData(String packageName, MsisdnDataAPIRequest request) {
        return mSitRequestManager.request(packageName, request, MsisdnDataAPIResponse.class);
    }

    @Override
    public ManagePushTokenAPIResponse managePushToken(ManagePushTokenAPIRequest request) {
        // No package name is passed in here, so the request's service name is used in its place.
        String packageName = request.getServiceName();
        return mSitRequestManager.request(packageName, request, ManagePushTokenAPIResponse.class);
    }

    @Override
    public SitAPIResponse requestSit(SitAPIRequest request) {
        String packageName = request.getServiceName();
        return mSitRequestManager.request(packageName, request, SitAPIResponse.class);
    }

    @Override
    public AkaAuthAPIResponse requestEapAkaToken(String packageName, AkaAuthAPIRequest request) {
        return mSitRequestManager.request(packageName, request, AkaAuthAPIResponse.class);
    }

    @Override
    public void clearRamStorageValues() {
        if (mSitRequestManager == null) {
            Log.d(LOG_TAG, "Clear RamStorage failed");
            return;
        }
        mSitRequestManager.clearRamStorageValues();
    }

    @Override
    public void shouldUseAka(boolean shouldUseAka) throws RemoteException {
        if (mSitRequestManager != null) {
            mSitRequestManager.setIfClientWantsToUseAka(shouldUseAka);
        }
    }
}
