package com.valsaro.tmoid.helperlib.sit;

import android.os.RemoteException;

import com.valsaro.tmoid.helperlib.CommunicationException;
import com.valsaro.tmoid.helperlib.InvalidStateException;

/**
 * Provides the T-Mobile Service Identification Technologies (SIT) interface to the mobile device.
 *
 * The {@code getXYZ} invocations return values as needed by the integrator. The {@code getXYZData} methods return
 * complete data structures that contain the necessary data items the integrator cares about. The {@code manageXYZ}
 * invocations send requests to the SIT server and report their status.
 *
 * Interface to provide access to SIT agent operations.
 * <p>
 * This class provides the following functions:
 * <p/>
 * Manage Connectivity: This method shall provide a consistent interface to the mobile application to perform network
 * settings management tasks.
 * <p/>
 * Manage Push Token: This method shall provide a consistent interface to the mobile application to perform
 * Push/APN/GCM/mCPA token registration and update actions.
 * <p/>
 * Get MSISDN: This method shall provide the MSISDN and the SIT server fingerprint to a requesting application.
 * <p/>
 * EAP-AKA Authentication: This method shall perform an Extensible Authentication Protocol - Authentication and Key
 * Agreement (EAP-AKA) authentication process with the user using the user's USIM (Universal Subscriber Identity Module)
 * credentials.
 * <p/>
 * Get Session Instance Token: This method shall obtain a Session Instance Token for a given application.
 * <p>
 * Issues that prevent a method from being executed result in an exception being thrown.
 */
public abstract class SitAgent {

    /*
      Manage Connectivity
     */

    /**
     * Processes Manage Connectivity requests.
     *
     * @param msisdn a phone number for the device, as a String (may be null)
     * @param action specifies the operation to take
     * @param token a request token used to uniquely identify this request (may be null)
     * @param force if true, forces the connectivity operation
     * @return the response from the SIT Server requesting the mobile device to manage connectivity
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract ManageConnectivityResponse manageConnectivity(final String msisdn, final int action, final String token, final boolean force) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Processes Manage Connectivity requests.
     *
     * @param msisdn a phone number for the device, as a String (may be null)
     * @param action specifies the operation to take
     * @param token a request token used to uniquely identify this request (may be null)
     * @param applicationId an application id issued by SIT
     * @return the response from the SIT Server requesting the mobile device to manage connectivity
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract ManageConnectivityResponse manageConnectivity(final String msisdn, final int action, final String token, final String applicationId) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Processes Manage Connectivity requests.
     *
     * @param msisdn a phone number for the device, as a String (may be null)
     * @param action specifies the operation to take
     * @param token a request token used to uniquely identify this request (may be null)
     * @param applicationId an application id issued by SIT
     * @param force if true, forces the connectivity operation
     * @return the response from the SIT Server requesting the mobile device to manage connectivity
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract ManageConnectivityResponse manageConnectivity(final String msisdn, final int action, final String token, final String applicationId, final boolean force) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Processes Manage Connectivity requests.
     *
     * @param msisdn a phone number for the device, as a String (may be null)
     * @param action specifies the operation to take
     * @param token a request token used to uniquely identify this request (may be null)
     * @return the response from the SIT Server requesting the mobile device to manage connectivity
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract ManageConnectivityResponse manageConnectivity(final String msisdn, final int action, final String token) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Processes Manage Connectivity requests.
     *
     * @param msisdn a phone number for the device, as a String (may be null)
     * @param action specifies the operation to take
     * @param force if true, forces the connectivity operation
     * @return the response from the SIT Server requesting the mobile device to manage connectivity
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract ManageConnectivityResponse manageConnectivity(final String msisdn, final int action, final boolean force) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;



    /**
     * Processes Manage Connectivity requests.
     *
     * @param msisdn a phone number for the device, as a String (may be null)
     * @param action specifies the operation to take
     * @return the response from the SIT Server requesting the mobile device to manage connectivity
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     */
    public abstract ManageConnectivityResponse manageConnectivity(final String msisdn, final int action) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Processes Manage Connectivity requests.
     *
     * @param action specifies the operation to take
     * @return the response from the SIT Server
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     */
    @Deprecated
    public abstract ManageConnectivityResponse requestManageConnectivity(final int action) throws CommunicationException;

    /**
     * Processes Manage Connectivity requests.
     *
     * @param action specifies the operation to take
     * @param msisdn a phone number for the device, as a String (may be null)
     * @return the response from the SIT Server
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     */
    @Deprecated
    public abstract ManageConnectivityResponse requestManageConnectivity(final int action, final String msisdn) throws CommunicationException;

    /**
     * Processes Manage Connectivity requests.
     *
     * @param action specifies the operation to take
     * @param msisdn a phone number for the device, as a String (may be null)
     * @param token a request token used to uniquely identify this request (may be null)
     * @return the response from the SIT Server
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     */
    @Deprecated
    public abstract ManageConnectivityResponse requestManageConnectivity(final int action, final String msisdn, final String token) throws CommunicationException;



    /*
      Manage Push Tokens
     */

    /**
     * Processes Manage Push Token requests.
     *
     * @param msisdn         a phone number for the device, as a String (may be null)
     * @param fingerprint    a fingerprint to use in validating the SIT server
     * @param platform       an integer identifying the platform the app is running on
     * @param pushToken      a string containing the actual push token for this application on this device
     * @return {@code true} if the token was successfully managed
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract boolean managePushToken(final String msisdn, final String fingerprint, final int platform, final String pushToken) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Processes Manage Push Token requests.
     *
     * @param msisdn         a phone number for the device, as a String (may be null)
     * @param fingerprint    a fingerprint to use in validating the SIT server
     * @param platform       an integer identifying the platform the app is running on
     * @param pushToken      a string containing the actual push token for this application on this device
     * @param force          use force add if set to true
     * @return {@code true} if the token was successfully managed
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract boolean managePushToken(final String msisdn, final String fingerprint, final int platform, final String pushToken, boolean force) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;


    /**
     * Processes Manage Push Token requests.
     *
     * @param msisdn         a phone number for the device, as a String (may be null)
     * @param fingerprint    a fingerprint to use in validating the SIT server
     * @param platform       an integer identifying the platform the app is running on
     * @param pushToken      a string containing the actual push token for this application on this device
     * @param applicationId  a string identifying the application for which the {@code pushToken} will be sent
     * @return {@code true} if the token was successfully managed
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract boolean managePushToken(final String msisdn, final String fingerprint, final int platform, final String pushToken, final String applicationId) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Processes Manage Push Token requests.
     *
     * @param msisdn         a phone number for the device, as a String (may be null)
     * @param fingerprint    a fingerprint to use in validating the SIT server
     * @param platform       an integer identifying the platform the app is running on
     * @param pushToken      a string containing the actual push token for this application on this device
     * @param applicationId  a string identifying the application for which the {@code pushToken} will be sent
     * @param force          use force add if set to true
     * @return {@code true} if the token was successfully managed
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract boolean managePushToken(final String msisdn, final String fingerprint, final int platform, final String pushToken, final String applicationId, final boolean force) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Processes Manage Push Token requests.
     *
     * @param msisdn         a phone number for the device, as a String (may be null)
     * @param fingerprint    a fingerprint to use in validating the SIT server
     * @param platform       an integer identifying the platform the app is running on
     * @param pushToken      a string containing the actual push token for this application on this device
     * @param applicationId  a string identifying the application for which the {@code pushToken} will be sent
     * @param environment    the push notification environment for the app
     * @return {@code true} if the token was successfully managed
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract boolean managePushToken(final String msisdn, final String fingerprint, final int platform, final String pushToken, final String applicationId, final String environment
    ) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Processes Manage Push Token requests.
     *
     * @param msisdn         a phone number for the device, as a String (may be null)
     * @param fingerprint    a fingerprint to use in validating the SIT server
     * @param platform       an integer identifying the platform the app is running on
     * @param pushToken      a string containing the actual push token for this application on this device
     * @param applicationId  a string identifying the application for which the {@code pushToken} will be sent
     * @param environment    the push notification environment for the app
     * @param force          use force add if set to true
     * @return {@code true} if the token was successfully managed
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract boolean managePushToken(final String msisdn, final String fingerprint, final int platform, final String pushToken, final String applicationId, final String environment,
                                            final boolean force) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;


    /**
     * Processes Manage Push Token requests.
     *
     * @param msisdn         a phone number for the device, as a String (may be null)
     * @param fingerprint    a fingerprint to use in validating the SIT server
     * @param platform       an integer identifying the platform the app is running on
     * @param pushToken      a string containing the actual push token for this application on this device
     * @param applicationId  a string identifying the application for which the {@code pushToken} will be sent
     * @param environment    the push notification environment for the app
     * @param deviceId       a string containing the device hardware id to be added to SIT
     * @return {@code true} if the token was successfully managed
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract boolean managePushToken(final String msisdn, final String fingerprint, final int platform, final String pushToken, final String applicationId, final String environment,
                                            final String deviceId) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;


    /**
     * Processes Manage Push Token requests.
     *
     * @param msisdn         a phone number for the device, as a String (may be null)
     * @param fingerprint    a fingerprint to use in validating the SIT server
     * @param platform       an integer identifying the platform the app is running on
     * @param pushToken      a string containing the actual push token for this application on this device
     * @param applicationId  a string identifying the application for which the {@code pushToken} will be sent
     * @param environment    the push notification environment for the app
     * @param deviceId       a string containing the device hardware id to be added to SIT
     * @param force    use force add if set to true
     * @return {@code true} if the token was successfully managed
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract boolean managePushToken(final String msisdn, final String fingerprint, final int platform, final String pushToken, final String applicationId, final String environment,
                                            final String deviceId, final boolean force) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;



    /*
      Mobile Network Operator Details
     */

    /**
     * Returns MSISDN data, which is the MSISDN and a fingerprint of the SIT server.
     *
     * @return an {@link com.valsaro.tmoid.helperlib.sit.MsisdnData} object with the elements set appropriately
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract MsisdnData getMsisdnData() throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Returns MSISDN data, which is the MSISDN and a fingerprint of the SIT server.
     *
     * @param applicationId  an application id issued by SIT
     * @return an {@link com.valsaro.tmoid.helperlib.sit.MsisdnData} object with the elements set appropriately
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract MsisdnData getMsisdnData(final String applicationId) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Retrieves the phone number with which this user is associated with.
     *
     * @param applicationId  an application id issued by SIT
     * @param sessionId      a session id
     * @param force          if {@code true}, forces the retrieval of the MSISDN
     * @return the user's MSISDN data as a {@link com.valsaro.tmoid.helperlib.sit.MsisdnData}
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract MsisdnData getMsisdn(final String applicationId, final String sessionId, final boolean force) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Retrieves the phone number with which this user is associated with.
     *
     * @param applicationId  an application id issued by SIT
     * @param sessionId      a session id
     * @return the user's MSISDN data as a {@link com.valsaro.tmoid.helperlib.sit.MsisdnData}
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract MsisdnData getMsisdn(final String applicationId, final String sessionId) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Retrieves the phone number with which this user is associated with.
     *
     * @param applicationId  an application id issued by SIT
     * @param force          if {@code true}, forces the retrieval of the MSISDN
     * @return the user's MSISDN data as a {@link com.valsaro.tmoid.helperlib.sit.MsisdnData}
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract MsisdnData getMsisdn(final String applicationId, final boolean force) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Retrieves the phone number registered to the current user.
     *
     * @param applicationId  an application id issued by SIT
     * @return the user's MSISDN data as a {@link com.valsaro.tmoid.helperlib.sit.MsisdnData}
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract MsisdnData getMsisdn(final String applicationId) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /*
      Session Instance Token
     */

    /**
     * Retrieves a session instance token.
     *
     * @param applicationId  an application id issued by SIT
     * @return the session instance token
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract SessionInstanceToken getSessionInstanceToken(final String applicationId) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Retrieves a session instance token.
     *
     * @param applicationId  an application id issued by SIT
     * @param sessionId      a session id
     * @return the session instance token
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract SessionInstanceToken getSessionInstanceToken(final String applicationId, final String sessionId) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Retrieves a session instance token.
     *
     * @param applicationId  an application id issued by SIT
     * @param sessionId      a session id
     * @param nonce          a nonce for the request
     * @return the session instance token
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract SessionInstanceToken getSessionInstanceToken(final String applicationId, final String sessionId, final String nonce) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Retrieves a session instance token.
     *
     * @param applicationId  an application id issued by SIT
     * @param sessionId      a session id
     * @param nonce          a nonce for the request
     * @param force          if {@code true}, forces the retrieval of the token
     * @return the session instance token
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract SessionInstanceToken getSessionInstanceToken(final String applicationId, final String sessionId, final String nonce, final boolean force) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;


    /**
     * Retrieves a session instance token.
     *
     * @param applicationId  an application id issued by SIT
     * @param sessionId      a session id
     * @param force          if {@code true}, forces the retrieval of the token
     * @return the session instance token
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract SessionInstanceToken getSessionInstanceToken(final String applicationId, final String sessionId, final boolean force) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Retrieves a session instance token.
     *
     * @param applicationId  an application id issued by SIT
     * @param force          if {@code true}, forces the retrieval of the token
     * @return the session instance token
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.InvalidStateException  occurs when the mobile app invokes SIT when the agent
     *                                                            itself doesn't have enough sufficient user "state" to
     *                                                            execute the SIT command.
     * @throws com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException   occurs in situations
     *                                                            where the SIT server reports back that it is not
     *                                                            reachable from the mobile device.
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException occurs when the SIT server reports
     *                                                            back that it is not reachable from its own back end
     *                                                            point of view, or anything else goes wrong on its
     *                                                            end.
     */
    public abstract SessionInstanceToken getSessionInstanceToken(final String applicationId, final boolean force) throws CommunicationException,
            SitMobileDataConnectionException, SitServerCommunicationErrorException, InvalidStateException;

    /**
     * Alias method for {@link #getAkaToken(String)}
     */
    public abstract String eapAkaAuthentication(final String challenge) throws CommunicationException, SitServerCommunicationErrorException, SitIccException;

    /**
     * EAP-AKA authentication without a challenge.
     */
    @Deprecated
    public abstract String eapAkaAuthentication() throws CommunicationException, SitServerCommunicationErrorException, SitIccException;

    /**
     * Retrieves the EAP-AKA token for the given challenge; this method is the underlying
     * implementation for EAP-AKA.
     *
     * @param challenge the EAP-AKA challenge encoded as a string
     * @return the AKA token
     * @throws com.valsaro.tmoid.helperlib.CommunicationException generic network communication exception
     * @throws com.valsaro.tmoid.helperlib.sit.SitIccException if reading from the ICC fails
     * @throws com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException if the SIT server returns with any issues
     */
    protected abstract String getAkaToken(final String challenge) throws CommunicationException,
            SitServerCommunicationErrorException, SitIccException;


    /*
      Cleanup
     */

    /**
     * Requests cleanup to clear values stored in RAM.
     *
     * @throws android.os.RemoteException if the cleanup request fails
     */
    public abstract void clearValuesFromRamStorage() throws RemoteException;

}
