/*
 * Defines the calls an agent makes into the helper library. A request object goes in and an answer
 * object comes out, and several calls also take a package or service name. The AKA flag set by
 * shouldUseAka is state that the following request calls depend on, so LocalSitAgent sets it
 * before each call. The Stub registers the implementation under one descriptor so it can be found
 * as a local interface.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The interface between a SIT agent and the helper library that does its requests. Requests and
 * answers are Parcelables; a failed request comes back as an answer holding the exception.
 */
public interface ISitHelperLibrary extends IInterface {

    /**
     * The old path takes no package or service name, unlike manageConnectivity below.
     */
    @Deprecated
    DeprecatedManageConnectivityAPIResponse requestManageConnectivity(DeprecatedManageConnectivityAPIRequest request)
            throws RemoteException;

    /**
     * LocalSitAgent passes its applicationId here as packageName; null selects the default
     * service.
     */
    ManageConnectivityAPIResponse manageConnectivity(String packageName, ManageConnectivityAPIRequest request)
            throws RemoteException;

    MsisdnDataAPIResponse requestMsisdnData(String packageName, MsisdnDataAPIRequest request) throws RemoteException;

    ManagePushTokenAPIResponse managePushToken(ManagePushTokenAPIRequest request) throws RemoteException;

    SitAPIResponse requestSit(SitAPIRequest request) throws RemoteException;

    /**
     * LocalSitAgent always passes null for packageName here.
     */
    AkaAuthAPIResponse requestEapAkaToken(String packageName, AkaAuthAPIRequest request) throws RemoteException;

    /**
     * Clears values the library keeps in memory; LocalSitAgent exposes this as
     * clearValuesFromRamStorage.
     */
    void clearRamStorageValues() throws RemoteException;

    /**
     * Sets whether following requests authenticate with EAP-AKA, so it must be called before the
     * request it is meant for.
     */
    void shouldUseAka(boolean shouldUseAka) throws RemoteException;

    /**
     * Base of the library's implementation; its binder answers for the interface in the process
     * that created it (the agent runs in the application's process).
     */
    abstract class Stub extends Binder implements ISitHelperLibrary {

        /**
         * Binder looks the local interface up by this descriptor, so it must match the name that
         * callers query.
         */
        private static final String DESCRIPTOR = "com.valsaro.tmoid.helperlib.sit.internal.ISitHelperLibrary";

        public Stub() {
            // Registers this object as the local interface, so queryLocalInterface on its binder
            // returns the object itself and calls stay in-process without parcelling.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
