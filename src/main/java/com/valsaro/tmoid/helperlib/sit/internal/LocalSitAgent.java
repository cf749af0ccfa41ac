/*
 * Serves the SitAgent API in-process by funnelling every overload into a few core methods. Each
 * core method first sets the library's AKA flag from force, then builds the matching request
 * object and calls the helper library. check() turns a reported failure back into an exception,
 * and the answer is converted to the public result type. The order matters because the AKA flag is
 * shared state inside the library and is read by the request that follows. A RemoteException from
 * the library is always rewrapped as a CommunicationException.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.os.RemoteException;

import com.valsaro.tmoid.helperlib.CommunicationException;
import com.valsaro.tmoid.helperlib.InvalidStateException;
import com.valsaro.tmoid.helperlib.sit.ManageConnectivityResponse;
import com.valsaro.tmoid.helperlib.sit.MsisdnData;
import com.valsaro.tmoid.helperlib.sit.SessionInstanceToken;
import com.valsaro.tmoid.helperlib.sit.SitAgent;
import com.valsaro.tmoid.helperlib.sit.SitIccException;
import com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException;

/**
 * The SIT agent of {@link com.valsaro.tmoid.helperlib.AgentServiceConnectionMode#LOCAL} mode: it
 * runs in the application's process and hands every call to the helper library, which talks to
 * the SIT server. Exceptions the library reports come back out of the calls.
 *
 * How the arguments are used:
 * <ul>
 * <li>{@code force}: true asks for EAP-AKA authentication with the SIM; calls without it
 * authenticate the device without AKA.</li>
 * <li>Manage Connectivity: the first argument is the device group the server configures the
 * device for, {@code token} an AKA token to authenticate with (null: the library's own).</li>
 * <li>Manage Push Token: the arguments are, in order, the service name, the MSISDN, the operation
 * ({@code ManagePushTokenRequest.OPERATION_REGISTER} or {@code OPERATION_REMOVE}), the push token,
 * the application's package name and its client id. The device is identified by the agent
 * itself, so a device id argument is not sent.</li>
 * <li>Session instance token: the second argument is the server fingerprint from the MSISDN data.
 * The SIT request has no session id or nonce; the variants that take one are served like the
 * others.</li>
 * <li>{@code applicationId}: the SIT service name; calls without it use the server's default
 * service.</li>
 * </ul>
 */
public class LocalSitAgent extends SitAgent {

    /**
     * Every call goes through this one library instance.
     */
    private final ISitHelperLibrary helperLibrary;

    public LocalSitAgent(ISitHelperLibrary helperLibrary) {
        this.helperLibrary = helperLibrary;
    }

    /*
      Manage Connectivity
     */

    @Override
    public ManageConnectivityResponse manageConnectivity(String msisdn, int action, String token, boolean force)
            throws CommunicationException, InvalidStateException {
        // Forwards with no service name, so the default service is used.
        return manageConnectivity(msisdn, action, token, null, force);
    }

    @Override
    public ManageConnectivityResponse manageConnectivity(String msisdn, int action, String token, String applicationId)
            throws CommunicationException, InvalidStateException {
        // Without a force flag, AKA is switched off for this call.
        return manageConnectivity(msisdn, action, token, applicationId, false);
    }

    @Override
    public ManageConnectivityResponse manageConnectivity(String msisdn, int action, String token, String applicationId,
                                                         boolean force)
            throws CommunicationException, InvalidStateException {
        try {
            // Set first because the flag stays in the library and the request below reads it. A
            // value left over from a previous call would otherwise apply.
            helperLibrary.shouldUseAka(force);
            ManageConnectivityAPIResponse response = helperLibrary.manageConnectivity(applicationId,
                    new ManageConnectivityAPIRequest(action, msisdn, token));
            // Must run before reading the response, because a failed request's fields are not
            // meaningful.
            check(response);
            return new ManageConnectivityResponse(response.getResponseCode(), response.getDeviceConfig());
        } catch (RemoteException e) {
            throw new CommunicationException("SIT helper library failed", e);
        }
    }

    @Override
    public ManageConnectivityResponse manageConnectivity(String msisdn, int action, String token)
            throws CommunicationException, InvalidStateException {
        // Token only: default service, no AKA.
        return manageConnectivity(msisdn, action, token, null, false);
    }

    @Override
    public ManageConnectivityResponse manageConnectivity(String msisdn, int action, boolean force)
            throws CommunicationException, InvalidStateException {
        // No token, so the library uses its own; the force flag is kept.
        return manageConnectivity(msisdn, action, null, null, force);
    }

    @Override
    public ManageConnectivityResponse manageConnectivity(String msisdn, int action)
            throws CommunicationException, InvalidStateException {
        return manageConnectivity(msisdn, action, null, null, false);
    }

    @Override
    @Deprecated
    public ManageConnectivityResponse requestManageConnectivity(int action) throws CommunicationException {
        // Both the second field and the token are null, leaving them to the library.
        return requestManageConnectivity(action, null, null);
    }

    @Override
    @Deprecated
    public ManageConnectivityResponse requestManageConnectivity(int action, String msisdn) throws CommunicationException {
        return requestManageConnectivity(action, msisdn, null);
    }

    @Override
    @Deprecated
    public ManageConnectivityResponse requestManageConnectivity(int action, String msisdn, String token)
            throws CommunicationException {
        try {
            // The deprecated path always turns AKA off for its request.
            helperLibrary.shouldUseAka(false);
            DeprecatedManageConnectivityAPIResponse response = helperLibrary.requestManageConnectivity(
                    new DeprecatedManageConnectivityAPIRequest(action, msisdn, token));
            check(response);
            return new ManageConnectivityResponse(response.getResponseCode(), response.getDeviceConfig());
        } catch (InvalidStateException e) {
            throw new CommunicationException(e.getMessage(), e);
        } catch (RemoteException e) {
            throw new CommunicationException("SIT helper library failed", e);
        }
    }

    /*
      Manage Push Tokens
     */

    @Override
    public boolean managePushToken(String msisdn, String fingerprint, int platform, String pushToken)
            throws CommunicationException, InvalidStateException {
        // Arguments pass by position into the eight-argument form. There they are read as service
        // name, MSISDN, operation and push token, and package name, client id and device id are
        // null.
        return managePushToken(msisdn, fingerprint, platform, pushToken, null, null, null, false);
    }

    @Override
    public boolean managePushToken(String msisdn, String fingerprint, int platform, String pushToken, boolean force)
            throws CommunicationException, InvalidStateException {
        return managePushToken(msisdn, fingerprint, platform, pushToken, null, null, null, force);
    }

    @Override
    public boolean managePushToken(String msisdn, String fingerprint, int platform, String pushToken,
                                   String applicationId) throws CommunicationException, InvalidStateException {
        // The fifth argument lands in the package-name slot of the eight-argument form.
        return managePushToken(msisdn, fingerprint, platform, pushToken, applicationId, null, null, false);
    }

    @Override
    public boolean managePushToken(String msisdn, String fingerprint, int platform, String pushToken,
                                   String applicationId, boolean force)
            throws CommunicationException, InvalidStateException {
        return managePushToken(msisdn, fingerprint, platform, pushToken, applicationId, null, null, force);
    }

    @Override
    public boolean managePushToken(String msisdn, String fingerprint, int platform, String pushToken,
                                   String applicationId, String environment)
            throws CommunicationException, InvalidStateException {
        // The sixth argument lands in the client-id slot.
        return managePushToken(msisdn, fingerprint, platform, pushToken, applicationId, environment, null, false);
    }

    @Override
    public boolean managePushToken(String msisdn, String fingerprint, int platform, String pushToken,
                                   String applicationId, String environment, boolean force)
            throws CommunicationException, InvalidStateException {
        return managePushToken(msisdn, fingerprint, platform, pushToken, applicationId, environment, null, force);
    }

    @Override
    public boolean managePushToken(String msisdn, String fingerprint, int platform, String pushToken,
                                   String applicationId, String environment, String deviceId)
            throws CommunicationException, InvalidStateException {
        // The device id is passed on but is not put into the request by the eight-argument form.
        return managePushToken(msisdn, fingerprint, platform, pushToken, applicationId, environment, deviceId, false);
    }

    /**
     * Registers or removes a push token; see the class comment for the arguments.
     */
    @Override
    public boolean managePushToken(String serviceName, String msisdn, int operation, String pushToken,
                                   String packageName, String clientId, String deviceId, boolean force)
            throws CommunicationException, InvalidStateException {
        try {
            helperLibrary.shouldUseAka(force);
            ManagePushTokenAPIResponse response = helperLibrary.managePushToken(new ManagePushTokenAPIRequest(
                    serviceName, msisdn, operation, pushToken, packageName, 0, null, clientId, null));
            check(response);
            // Reports the library's success flag; a failure reported as an exception has already
            // been thrown by check.
            return response.isSuccess();
        } catch (RemoteException e) {
            throw new CommunicationException("SIT helper library failed", e);
        }
    }

    /*
      Mobile Network Operator Details
     */

    @Override
    public MsisdnData getMsisdnData() throws CommunicationException, InvalidStateException {
        return getMsisdn(null, false);
    }

    @Override
    public MsisdnData getMsisdnData(String applicationId) throws CommunicationException, InvalidStateException {
        // No AKA for this variant.
        return getMsisdn(applicationId, false);
    }

    @Override
    public MsisdnData getMsisdn(String applicationId, String sessionId, boolean force)
            throws CommunicationException, InvalidStateException {
        // The session id is dropped; only the service name and force reach the library.
        return getMsisdn(applicationId, force);
    }

    @Override
    public MsisdnData getMsisdn(String applicationId, String sessionId)
            throws CommunicationException, InvalidStateException {
        return getMsisdn(applicationId, false);
    }

    @Override
    public MsisdnData getMsisdn(String applicationId, boolean force) throws CommunicationException, InvalidStateException {
        try {
            helperLibrary.shouldUseAka(force);
            // The cast picks MsisdnDataAPIRequest's String constructor, since a bare null would
            // not tell its constructors apart.
            MsisdnDataAPIResponse response = helperLibrary.requestMsisdnData(applicationId, new MsisdnDataAPIRequest((String) null));
            check(response);
            return response.toMsisdnData();
        } catch (RemoteException e) {
            throw new CommunicationException("SIT helper library failed", e);
        }
    }

    @Override
    public MsisdnData getMsisdn(String applicationId) throws CommunicationException, InvalidStateException {
        return getMsisdn(applicationId, false);
    }

    /*
      Session Instance Token
     */

    @Override
    public SessionInstanceToken getSessionInstanceToken(String applicationId)
            throws CommunicationException, InvalidStateException {
        // No fingerprint and no AKA.
        return getSessionInstanceToken(applicationId, null, false);
    }

    @Override
    public SessionInstanceToken getSessionInstanceToken(String applicationId, String sessionId)
            throws CommunicationException, InvalidStateException {
        return getSessionInstanceToken(applicationId, sessionId, false);
    }

    @Override
    public SessionInstanceToken getSessionInstanceToken(String applicationId, String sessionId, String nonce)
            throws CommunicationException, InvalidStateException {
        // Both nonce and sessionId reach the core method, but the nonce is dropped there, and AKA
        // is off.
        return getSessionInstanceToken(applicationId, sessionId, false);
    }

    @Override
    public SessionInstanceToken getSessionInstanceToken(String applicationId, String sessionId, String nonce,
                                                        boolean force)
            throws CommunicationException, InvalidStateException {
        // The sessionId is passed into the fingerprint parameter of the core method.
        return getSessionInstanceToken(applicationId, sessionId, force);
    }

    /**
     * @param fingerprint the server fingerprint from the MSISDN data (may be null)
     */
    @Override
    public SessionInstanceToken getSessionInstanceToken(String applicationId, String fingerprint, boolean force)
            throws CommunicationException, InvalidStateException {
        try {
            helperLibrary.shouldUseAka(force);
            // The fingerprint may be null; the request carries it with the service name.
            SitAPIResponse response = helperLibrary.requestSit(new SitAPIRequest(applicationId, fingerprint));
            check(response);
            return response.toSessionInstanceToken();
        } catch (RemoteException e) {
            throw new CommunicationException("SIT helper library failed", e);
        }
    }

    @Override
    public SessionInstanceToken getSessionInstanceToken(String applicationId, boolean force)
            throws CommunicationException, InvalidStateException {
        // Same as the overload above but keeps the caller's force flag.
        return getSessionInstanceToken(applicationId, null, force);
    }

    /*
      EAP-AKA
     */

    @Override
    public String eapAkaAuthentication(String challenge)
            throws CommunicationException, SitServerCommunicationErrorException, SitIccException {
        return getAkaToken(challenge);
    }

    @Override
    @Deprecated
    public String eapAkaAuthentication()
            throws CommunicationException, SitServerCommunicationErrorException, SitIccException {
        // A null challenge leaves it to the library to get one from the server.
        return getAkaToken(null);
    }

    @Override
    protected String getAkaToken(String challenge)
            throws CommunicationException, SitServerCommunicationErrorException, SitIccException {
        try {
            // Does not call shouldUseAka, so the flag from the last request stays in effect. The
            // package name is always null.
            AkaAuthAPIResponse response = helperLibrary.requestEapAkaToken(null, new AkaAuthAPIRequest(challenge));
            check(response);
            return response.getAkaToken();
        } catch (InvalidStateException e) {
            throw new CommunicationException(e.getMessage(), e);
        } catch (RemoteException e) {
            throw new CommunicationException("SIT helper library failed", e);
        }
    }

    /*
      Cleanup
     */

    @Override
    public void clearValuesFromRamStorage() throws RemoteException {
        // Passes straight through; a RemoteException is not rewrapped here, unlike in the other
        // calls.
        helperLibrary.clearRamStorageValues();
    }

    /**
     * Throws the exception the helper library reported for the request, if any.
     */
    private static void check(BaseSitAPIResponse response)
            throws CommunicationException, InvalidStateException {
        if (response == null) {
            throw new CommunicationException("no answer from the SIT helper library");
        }
        Exception exception = response.getAgentException();
        if (exception == null) {
            return;
        }
        // The checks go from most to least specific declared type. For example, an
        // IllegalArgumentException is rethrown unchanged as a RuntimeException, while a checked
        // IOException falls through to the wrap below with its own message.
        if (exception instanceof CommunicationException) {
            throw (CommunicationException) exception;
        }
        if (exception instanceof InvalidStateException) {
            throw (InvalidStateException) exception;
        }
        if (exception instanceof RuntimeException) {
            throw (RuntimeException) exception;
        }
        // Checked exceptions the signature cannot declare are wrapped, and the original stays as
        // the cause.
        throw new CommunicationException(exception.getMessage(), exception);
    }
}
