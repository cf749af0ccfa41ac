/*
 * Turns each helper-library request into one exchange with the SIT server. The public request
 * method creates the response object by reflection, and perform picks the operation by the
 * request's runtime type. Each operation hands send a RequestFactory, so its multi-request can be
 * built a second time with a fresh token after an EAP-AKA challenge. The operation then checks the
 * answer against the request the factory built last. The cached AKA token and the client's AKA
 * choice are shared state, used only under the object's lock. Any failure after the response
 * object exists is stored in that response, not thrown to the caller.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.valsaro.tmoid.agent.Configuration;
import com.valsaro.tmoid.agent.utils.Utils;
import com.valsaro.tmoid.helperlib.InvalidStateException;
import com.valsaro.tmoid.helperlib.sit.SitErrorType;
import com.valsaro.tmoid.helperlib.sit.SitIccException;
import com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException;
import com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException;
import com.valsaro.tmoid.helperlib.sit.eap.EapAkaChallenge;
import com.valsaro.tmoid.helperlib.sit.eap.EapAkaUtil;
import com.valsaro.tmoid.helperlib.sit.http.AkaTokenRequestWith3GppAuth;
import com.valsaro.tmoid.helperlib.sit.http.AkaTokenResponseWith3GppAuth;
import com.valsaro.tmoid.helperlib.sit.http.GetMsisdnRequestWith3GppAuth;
import com.valsaro.tmoid.helperlib.sit.http.GetMsisdnResponse;
import com.valsaro.tmoid.helperlib.sit.http.HttpHandler;
import com.valsaro.tmoid.helperlib.sit.http.HttpUrlConnectionHandler;
import com.valsaro.tmoid.helperlib.sit.http.ManageConnectivityRequestWith3GppAuth;
import com.valsaro.tmoid.helperlib.sit.http.ManageConnectivityResponse;
import com.valsaro.tmoid.helperlib.sit.http.ManagePushTokenRequestWith3GppAuth;
import com.valsaro.tmoid.helperlib.sit.http.ManagePushTokenResponse;
import com.valsaro.tmoid.helperlib.sit.http.ManageServiceRequest;
import com.valsaro.tmoid.helperlib.sit.http.ManageServiceRequestWith3GppAuth;
import com.valsaro.tmoid.helperlib.sit.http.ManageServiceResponse;
import com.valsaro.tmoid.helperlib.sit.http.MultiRequestWith3GppAuth;
import com.valsaro.tmoid.helperlib.sit.http.MultiResponseWith3GppAuth;
import com.valsaro.tmoid.helperlib.sit.http.Response;
import com.valsaro.tmoid.helperlib.sit.http.ServiceItem;
import com.valsaro.tmoid.helperlib.sit.http.X3GppAuthenticationResponse;
import com.valsaro.tmoid.helperlib.sit.mobileconnhelper.Connection;
import com.valsaro.tmoid.helperlib.sit.mobileconnhelper.ConnectivityApi;
import com.valsaro.tmoid.helperlib.sit.mobileconnhelper.ConnectivityCallback;
import com.valsaro.tmoid.helperlib.sit.mobileconnhelper.ConnectivityImpl;
import com.valsaro.tmoid.helperlib.util.Log;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Carries out the helper library's requests against the SIT server at the SES url of the agent
 * configuration ({@link Configuration#KEY_SES_URL}), over the mobile data network.
 *
 * Every request goes out as a multi-request headed by a 3gppAuthentication request that
 * identifies the device (device id), the subscriber (EAP-AKA identity from the SIM's IMSI, when
 * AKA is wanted and the SIM gives one) and the AKA token from an earlier authentication. When the
 * server answers with an EAP-AKA challenge, the SIM computes the answer
 * (TelephonyManager#getIccAuthentication), the server hands out a new AKA token for it, and the
 * request is sent again with that token. The AKA token is kept in RAM only.
 *
 * A failed request comes back as an answer holding the exception: SitMobileDataConnectionException
 * when no mobile connection came up, SitServerCommunicationErrorException when the server refused
 * or could not be talked to, SitIccException when the SIM could not answer, InvalidStateException
 * when no SES url is configured.
 */
class SitRequestManager {
    private static final String LOG_TAG = "TMO-Agent.SitRequestManager";

    /** How long to wait for a mobile network. */
    private static final long MOBILE_NETWORK_TIMEOUT_MS = 15000;
    /** Challenges answered for one authentication (a synchronisation failure costs one). */
    private static final int MAX_AKA_ROUNDS = 2;
    /** Installation id kept in the agent configuration, for devices whose IMEI cannot be read. */
    private static final String KEY_DEVICE_ID = "device.id";

    private final Context context;
    /**
     * Supplies the mobile-network connections. Every HTTP handler opened here gets a fresh
     * Connection from requestMobileConnection.
     */
    private final ConnectivityApi connectivity;

    // RAM storage
    private String akaToken;
    /**
     * When true, send puts the SIM's EAP identity in its first post; when false, the identity is
     * read only once the server issues a challenge. Like akaToken, it is read and written only
     * under the object's lock.
     */
    private boolean clientWantsToUseAka;

    SitRequestManager(Context context) {
        // Falls back to the given context when getApplicationContext returns null, so the field is
        // never null for a non-null argument.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.connectivity = new ConnectivityImpl(this.context);
    }

    /**
     * Synchronized so the new value is seen by perform, which holds the same lock for a whole
     * exchange.
     */
    synchronized void setIfClientWantsToUseAka(boolean useAka) {
        clientWantsToUseAka = useAka;
    }

    /**
     * Drops the cached token, so the next request goes out with no token unless its API request
     * carries one. The lock keeps this from running in the middle of an exchange.
     */
    synchronized void clearRamStorageValues() {
        akaToken = null;
    }

    /**
     * A request made for no particular service: the server's default service is used.
     */
    <T extends BaseSitAPIResponse> T request(BaseSitAPIRequest request, Class<T> responseClass) {
        return request(null, request, responseClass);
    }

    /**
     * @param serviceName the SIT service the request is made for (null: the default service)
     */
    <T extends BaseSitAPIResponse> T request(String serviceName, BaseSitAPIRequest request, Class<T> responseClass) {
        T response;
        try {
            // Every response class needs a no-argument constructor. Lacking one is a programming
            // error, so it is thrown to the caller instead of being stored in a response.
            response = responseClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + responseClass.getName(), e);
        }
        try {
            perform(serviceName, request, response);
        } catch (Exception e) {
            // Any exception from perform ends here, including a ClassCastException when the
            // response class does not match the request type. The caller therefore always gets a
            // response object back.
            Log.d(LOG_TAG, "SIT request " + request.getClass().getSimpleName() + " failed", e);
            // The operations write their result fields only after every check has passed, so a
            // response that carries an exception never carries a partial result.
            response.setAgentException(e);
        }
        return response;
    }

    /**
     * The lock is held for the whole exchange, including the wait for a mobile network and the SIM
     * computation. Concurrent requests therefore run one after another, and the shared akaToken is
     * never read and written at the same time.
     */
    private synchronized void perform(String serviceName, BaseSitAPIRequest request, BaseSitAPIResponse response)
            throws Exception {
        // The cast of the response assumes the caller passed the response class that matches the
        // request type.
        if (request instanceof SitAPIRequest) {
            requestSessionInstanceToken(serviceName, (SitAPIRequest) request, (SitAPIResponse) response);
        } else if (request instanceof MsisdnDataAPIRequest) {
            requestMsisdnData(serviceName, request, (MsisdnDataAPIResponse) response);
        } else if (request instanceof ManagePushTokenAPIRequest) {
            managePushToken(serviceName, (ManagePushTokenAPIRequest) request);
        } else if (request instanceof ManageConnectivityAPIRequest) {
            ManageConnectivityAPIRequest connectivityRequest = (ManageConnectivityAPIRequest) request;
            manageConnectivity(serviceName, request, connectivityRequest.getOperation(),
                    connectivityRequest.getDeviceGroup(), (ManageConnectivityAPIResponse) response);
        } else if (request instanceof DeprecatedManageConnectivityAPIRequest) {
            // The deprecated request carries the same operation and device group and takes exactly
            // the same path as the current one.
            DeprecatedManageConnectivityAPIRequest connectivityRequest = (DeprecatedManageConnectivityAPIRequest) request;
            manageConnectivity(serviceName, request, connectivityRequest.getOperation(),
                    connectivityRequest.getDeviceGroup(), (ManageConnectivityAPIResponse) response);
        } else if (request instanceof AkaAuthAPIRequest) {
            ((AkaAuthAPIResponse) response).setAkaToken(requestAkaToken(serviceName, (AkaAuthAPIRequest) request));
        } else {
            // An unknown request type fails like any other error: request stores the exception in
            // the response.
            throw new IllegalArgumentException("unknown SIT request " + request.getClass().getName());
        }
    }

    /*
      Operations
     */

    private void requestSessionInstanceToken(String serviceName, SitAPIRequest request, SitAPIResponse response)
            throws Exception {
        // An empty fingerprint becomes null, so ServiceItem never receives an empty string.
        final ServiceItem serviceItem = new ServiceItem(request.getServiceName(),
                TextUtils.isEmpty(request.getFingerprint()) ? null : request.getFingerprint());
        // serviceItem is captured once, so the rebuilt request after a challenge differs from the
        // first only in identity and token.
        RequestFactory<ManageServiceRequestWith3GppAuth> factory = new RequestFactory<ManageServiceRequestWith3GppAuth>() {
            @Override
            ManageServiceRequestWith3GppAuth build(String deviceId, String identity, String token) {
                return new ManageServiceRequestWith3GppAuth(serviceItem, ManageServiceRequest.OPERATION_INSTANCE_TOKEN,
                        deviceId, identity, token);
            }
        };
        MultiResponseWith3GppAuth multiResponse = send(serviceName, request, factory);
        ManageServiceResponse serviceResponse = operationResponse(multiResponse, ManageServiceResponse.class,
                SitErrorType.MANAGE_SERVICE_OPERATION);
        // factory.last is the request posted last, which after a challenge is the one carrying the
        // new token. The answer is matched against that request.
        if (!serviceResponse.matchesRequest(factory.last.getManageServiceRequest())) {
            throw new SitServerCommunicationErrorException(SitErrorType.MANAGE_SERVICE_OPERATION, "answer to another request");
        }
        // A successful answer without an instance token is still a failure for this operation.
        if (TextUtils.isEmpty(serviceResponse.getInstanceTokenStr())) {
            throw new SitServerCommunicationErrorException(SitErrorType.MANAGE_SERVICE_OPERATION,
                    "no session instance token in the answer");
        }
        response.setServiceInstanceToken(serviceResponse.getInstanceTokenStr());
        response.setTokenExpirationTime(serviceResponse.getInstanceTokenExpirationTime());
    }

    private void requestMsisdnData(String serviceName, BaseSitAPIRequest request, MsisdnDataAPIResponse response)
            throws Exception {
        RequestFactory<GetMsisdnRequestWith3GppAuth> factory = new RequestFactory<GetMsisdnRequestWith3GppAuth>() {
            @Override
            GetMsisdnRequestWith3GppAuth build(String deviceId, String identity, String token) {
                return new GetMsisdnRequestWith3GppAuth(deviceId, identity, token);
            }
        };
        MultiResponseWith3GppAuth multiResponse = send(serviceName, request, factory);
        GetMsisdnResponse msisdnResponse = operationResponse(multiResponse, GetMsisdnResponse.class,
                SitErrorType.GET_MSISDN_DATA);
        if (!msisdnResponse.matchesRequest(factory.last.getMsisdnRequest())) {
            throw new SitServerCommunicationErrorException(SitErrorType.GET_MSISDN_DATA, "answer to another request");
        }
        // Unlike the instance token, the msisdn and fingerprint are copied as given, null
        // included.
        response.setMsisdn(msisdnResponse.getMsisdn());
        response.setFingerprint(msisdnResponse.getServiceFingerprint());
    }

    private void managePushToken(String serviceName, final ManagePushTokenAPIRequest request) throws Exception {
        RequestFactory<ManagePushTokenRequestWith3GppAuth> factory = new RequestFactory<ManagePushTokenRequestWith3GppAuth>() {
            @Override
            ManagePushTokenRequestWith3GppAuth build(String deviceId, String identity, String token) {
                // Everything except device id, identity and token comes from the API request, so a
                // second build after a challenge changes only those three.
                return new ManagePushTokenRequestWith3GppAuth(deviceId, request.getMsisdn(), request.getServiceName(),
                        request.getOperation(), request.getPushToken(), identity, request.getClientId(), token);
            }
        };
        MultiResponseWith3GppAuth multiResponse = send(serviceName, request, factory);
        ManagePushTokenResponse pushTokenResponse = operationResponse(multiResponse, ManagePushTokenResponse.class,
                SitErrorType.MANAGE_PUSH_TOKEN_OPERATION);
        // The push-token operation yields no data; succeeding without an exception is the whole
        // result.
        if (!pushTokenResponse.matchesRequest(factory.last.getManagePushTokenRequest())) {
            throw new SitServerCommunicationErrorException(SitErrorType.MANAGE_PUSH_TOKEN_OPERATION, "answer to another request");
        }
    }

    private void manageConnectivity(String serviceName, BaseSitAPIRequest request, final int operation,
                                    final String deviceGroup, ManageConnectivityAPIResponse response) throws Exception {
        RequestFactory<ManageConnectivityRequestWith3GppAuth> factory = new RequestFactory<ManageConnectivityRequestWith3GppAuth>() {
            @Override
            ManageConnectivityRequestWith3GppAuth build(String deviceId, String identity, String token) {
                return new ManageConnectivityRequestWith3GppAuth(deviceId, operation, deviceGroup, identity, token);
            }
        };
        MultiResponseWith3GppAuth multiResponse = send(serviceName, request, factory);
        ManageConnectivityResponse connectivityResponse = operationResponse(multiResponse, ManageConnectivityResponse.class,
                SitErrorType.MANAGE_CONNECTIVITY_OPERATION);
        if (!connectivityResponse.matchesRequest(factory.last.getManageConnectivityRequest())) {
            throw new SitServerCommunicationErrorException(SitErrorType.MANAGE_CONNECTIVITY_OPERATION, "answer to another request");
        }
        // The response code and device config are always copied. EPDG addresses and service names
        // are copied only when present, so an answer without them leaves the response's own values
        // in place.
        response.setResponseCode(connectivityResponse.getResponseCode());
        if (connectivityResponse.getEpdgAddresses() != null) {
            response.setEpdgAddresses(connectivityResponse.getEpdgAddresses());
        }
        if (connectivityResponse.getServiceNames() != null) {
            response.setServiceNames(connectivityResponse.getServiceNames());
        }
        response.setDeviceConfig(connectivityResponse.getDeviceConfig());
    }

    /**
     * Runs an EAP-AKA authentication and returns the AKA token the server issues for it. With no
     * challenge in the request, the server is asked for one first.
     */
    private String requestAkaToken(String serviceName, AkaAuthAPIRequest request) throws Exception {
        // The identity is checked before any network work: EAP-AKA cannot start without it, and
        // failing here avoids waiting for a mobile connection.
        String identity = getEapIdentity();
        if (identity == null) {
            throw new SitIccException("no subscriber identity on the SIM for EAP-AKA");
        }
        String deviceId = getDeviceId();
        // One handler, and so one mobile connection, serves every post of the authentication. It
        // is released in the finally block whatever the outcome.
        HttpHandler httpHandler = openHttpHandler(serviceName);
        try {
            String token;
            // A challenge supplied by the client is answered directly. No message id is known for
            // it, so authenticate receives null.
            if (request.getChallenge() != null) {
                token = authenticate(httpHandler, deviceId, identity, request.getChallenge(), null);
            } else {
                // Posting with no token asks the server to decide: either it still knows the
                // device and returns a valid token, or it challenges the SIM.
                AkaTokenResponseWith3GppAuth first = httpHandler.postRequest(
                        new AkaTokenRequestWith3GppAuth(deviceId, identity, null), AkaTokenResponseWith3GppAuth.class);
                // An answer with no 3gppAuthentication part counts as a refusal of the whole
                // request.
                if (first.getX3GppAuthenticationResponse() == null) {
                    throw first.generateErrorException();
                }
                if (first.hasValidAkaToken()) {
                    token = first.getAkaToken();
                } else if (first.isUeChallengedForAka()) {
                    X3GppAuthenticationResponse challenge = first.getX3GppAuthenticationResponse();
                    token = authenticate(httpHandler, deviceId, identity, challenge.getAkaChallenge(),
                            challenge.getMessageId());
                } else {
                    throw first.generateErrorException();
                }
            }
            // The new token is cached for later send calls and also stored on the API request, so
            // both this manager and the caller hold it.
            akaToken = token;
            request.setAkaToken(token);
            return token;
        } finally {
            httpHandler.release();
        }
    }

    /*
      Exchange with the server
     */

    /**
     * Builds the multi-request of one operation; {@link #last} is the one built last.
     */
    private abstract static class RequestFactory<R extends MultiRequestWith3GppAuth> {
        /**
         * Overwritten by every create. The operations read it after send returns, to check the
         * answer against the request actually posted.
         */
        R last;

        abstract R build(String deviceId, String identity, String akaToken);

        /**
         * send must call create and not build directly, otherwise last would point at an older
         * request.
         */
        R create(String deviceId, String identity, String akaToken) {
            last = build(deviceId, identity, akaToken);
            return last;
        }
    }

    /**
     * Sends the operation's multi-request, answering an AKA challenge on the way, and returns the
     * answer once the server accepted the authentication.
     */
    private MultiResponseWith3GppAuth send(String serviceName, BaseSitAPIRequest apiRequest,
                                           RequestFactory<?> factory) throws Exception {
        String deviceId = getDeviceId();
        // Without the client's AKA choice the first post carries no identity. The SIM is then read
        // only if the server challenges.
        String identity = clientWantsToUseAka ? getEapIdentity() : null;
        // A token carried by the API request takes precedence over the cached one.
        String token = apiRequest.getAkaToken() != null ? apiRequest.getAkaToken() : akaToken;

        HttpHandler httpHandler = openHttpHandler(serviceName);
        try {
            // Example: if a cached token is still accepted, this single post is the whole
            // exchange. If the server challenges instead, there are at least three posts: this
            // one, the AKA answer inside authenticate, and the second build below.
            MultiResponseWith3GppAuth response = httpHandler.postRequest(factory.create(deviceId, identity, token),
                    MultiResponseWith3GppAuth.class);
            X3GppAuthenticationResponse authentication = response.getX3GppAuthenticationResponse();
            if (authentication != null && authentication.isUeChallengedForAka()) {
                // The identity is fetched late when the first post went without one, because
                // answering the challenge needs it.
                if (identity == null) {
                    identity = getEapIdentity();
                    if (identity == null) {
                        throw new SitIccException("SIT server asks for EAP-AKA but the SIM gives no subscriber identity");
                    }
                }
                token = authenticate(httpHandler, deviceId, identity, authentication.getAkaChallenge(),
                        authentication.getMessageId());
                // The token is cached and set on the API request before the second post, so a
                // caller retry also uses it if the post fails.
                akaToken = token;
                apiRequest.setAkaToken(token);
                response = httpHandler.postRequest(factory.create(deviceId, identity, token),
                        MultiResponseWith3GppAuth.class);
                // Re-read so that the token check below looks at the answer to the second post,
                // not the challenge.
                authentication = response.getX3GppAuthenticationResponse();
            }
            // generateErrorException returns null for an accepted answer. Any error clears the
            // cached token, so the next request starts without one and the server can challenge
            // again.
            SitServerCommunicationErrorException error = response.generateErrorException();
            if (error != null) {
                // The server did not take the token (any more).
                akaToken = null;
                throw error;
            }
            // A token in the answer replaces the cached one; an empty or absent token leaves the
            // previous one in place.
            if (!TextUtils.isEmpty(authentication.getAkaToken())) {
                akaToken = authentication.getAkaToken();
            }
            return response;
        } finally {
            httpHandler.release();
        }
    }

    /**
     * Answers the server's EAP-AKA challenge with the SIM and returns the AKA token the server
     * issues for the answer.
     *
     * @param messageId the message id of the challenge's answer, null when unknown
     */
    private String authenticate(HttpHandler httpHandler, String deviceId, String identity, String challenge,
                                Integer messageId) throws Exception {
        // Example with MAX_AKA_ROUNDS of 2. In round 0 the SIM answers challenge A and the server
        // replies with challenge B, for instance after a synchronisation failure. In round 1 the
        // SIM answers B and a token is returned. If round 1 also ends in a challenge, the loop
        // ends and the authentication error below is thrown.
        for (int round = 0; round < MAX_AKA_ROUNDS; round++) {
            String challengeResponse = answerChallenge(identity, challenge);
            // The challenge's message id is sent back when it is known; otherwise the request is
            // built without it.
            AkaTokenRequestWith3GppAuth request = messageId != null
                    ? new AkaTokenRequestWith3GppAuth(deviceId, identity, challengeResponse, messageId)
                    : new AkaTokenRequestWith3GppAuth(deviceId, identity, challengeResponse);
            AkaTokenResponseWith3GppAuth response = httpHandler.postRequest(request, AkaTokenResponseWith3GppAuth.class);
            // An answer without a 3gppAuthentication part is a refusal, reported through the
            // answer's own error.
            if (response.getX3GppAuthenticationResponse() == null) {
                throw response.generateErrorException();
            }
            if (response.hasValidAkaToken()) {
                return response.getAkaToken();
            }
            // Anything other than a token or a further challenge ends the authentication at once.
            if (!response.isUeChallengedForAka()) {
                throw response.generateErrorException();
            }
            // a new challenge, e.g. after a synchronisation failure
            challenge = response.getX3GppAuthenticationResponse().getAkaChallenge();
            messageId = response.getX3GppAuthenticationResponse().getMessageId();
        }
        // Reached only when every round ended in another challenge.
        throw new SitServerCommunicationErrorException(SitErrorType.AUTHENTICATION, Response.STATUS_CODE_AKA_AUTH_FAILED);
    }

    /**
     * Parses the server's challenge, has the SIM compute over its ICC data, and builds the EAP-AKA
     * response for the identity. Errors in parsing or in building the response are reported as
     * server communication errors, while SIM failures stay SitIccException.
     */
    private String answerChallenge(String identity, String challenge)
            throws SitIccException, SitServerCommunicationErrorException {
        EapAkaChallenge eapAkaChallenge;
        try {
            eapAkaChallenge = EapAkaChallenge.parse(challenge);
        } catch (IllegalArgumentException e) {
            throw new SitServerCommunicationErrorException(SitErrorType.AUTHENTICATION,
                    "unreadable AKA challenge: " + e.getMessage(), e);
        }
        String iccResponse = getIccAuthentication(eapAkaChallenge.getIccAuthenticationData());
        try {
            return eapAkaChallenge.createResponse(identity, iccResponse);
        } catch (IllegalArgumentException e) {
            throw new SitServerCommunicationErrorException(SitErrorType.AUTHENTICATION, e.getMessage(), e);
        }
    }

    private <T extends Response> T operationResponse(MultiResponseWith3GppAuth multiResponse, Class<T> type,
                                                     SitErrorType errorType) throws SitServerCommunicationErrorException {
        // Only the operation answer at index 0 is read. A missing answer and an unsuccessful one
        // fail in different ways: the first gets a generic message, the second reports its own
        // error.
        T response = multiResponse.getOperationResponse(0, type);
        if (response == null) {
            throw new SitServerCommunicationErrorException(errorType, "no answer to the request");
        }
        if (!response.isSuccessful()) {
            throw response.generateErrorException();
        }
        return response;
    }

    /*
      Connection to the server
     */

    private HttpHandler openHttpHandler(String serviceName) throws InvalidStateException, SitMobileDataConnectionException {
        // The SES url is read from the configuration on every connection, so a configuration
        // change applies from the next request on.
        String sesUrl = Configuration.load(context).getSesUrl();
        if (TextUtils.isEmpty(sesUrl)) {
            throw new InvalidStateException("no SES url in the agent configuration");
        }
        // Every handler is tied to its own newly requested mobile connection. The callers release
        // it in their finally blocks.
        return new HttpUrlConnectionHandler(requestMobileConnection(sesUrl), serviceName, new Utils.UserInfo(context));
    }

    /**
     * Waits for a connection to the url over the mobile network.
     */
    private Connection requestMobileConnection(String url) throws SitMobileDataConnectionException {
        // The latch lets this thread block until the callback fires once, with either a network or
        // an error.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Connection> connection = new AtomicReference<>();
        ConnectivityCallback callback = new ConnectivityCallback() {
            @Override
            public void onConnectionAvailable(Connection available) {
                // later networks of the same request are not used
                connection.compareAndSet(null, available);
                done.countDown();
            }

            @Override
            public void onError(ConnectivityCallback callback) {
                // An error only releases the waiting thread. The connection stays null, and that
                // decides the outcome below.
                done.countDown();
            }
        };
        connectivity.requestMobileNetwork(url, callback, MOBILE_NETWORK_TIMEOUT_MS);
        try {
            // The wait is one second longer than the connectivity timeout, so onError for a
            // timeout can still arrive before this thread gives up. For example, a 15000 ms
            // request is waited on for 16000 ms. The result of await is ignored; only whether a
            // connection arrived matters.
            done.await(MOBILE_NETWORK_TIMEOUT_MS + 1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored. The method then falls through to the null check, so
            // an interrupted wait without a network ends as a connection error.
            Thread.currentThread().interrupt();
        }
        Connection result = connection.get();
        if (result == null) {
            // On failure the callback is unregistered, so a network that arrives late is not
            // delivered to it.
            connectivity.unregisterCallback(callback);
            throw new SitMobileDataConnectionException("SIT server cannot be reached: no mobile data connection");
        }
        return result;
    }

    /*
      Device and SIM
     */

    /**
     * The IMEI where the app may read it, otherwise an installation id kept in the agent
     * configuration.
     */
    private String getDeviceId() {
        String imei = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            try {
                // getImei is used from API level 26 and getDeviceId before that. A
                // SecurityException from either is only logged, and the fallback below is used.
                imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? telephonyManager.getImei()
                        : telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                Log.d(LOG_TAG, "IMEI not readable: " + e.getMessage());
            }
        }
        // An empty IMEI is treated like a missing one.
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }
        // The installation id is created once and then reused from the agent's preferences file,
        // so the fallback device id stays the same across requests and restarts.
        SharedPreferences preferences = context.getSharedPreferences(Configuration.PREFERENCES_FILE, Context.MODE_PRIVATE);
        String installationId = preferences.getString(KEY_DEVICE_ID, null);
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_ID, installationId).apply();
        }
        return installationId;
    }

    /**
     * The EAP-AKA permanent identity "0&lt;IMSI&gt;@&lt;NAI realm&gt;", null when the SIM gives no IMSI.
     */
    private String getEapIdentity() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = null;
        if (telephonyManager != null) {
            try {
                // A missing permission leaves imsi null and is only logged, which in turn gives a
                // null identity below.
                imsi = telephonyManager.getSubscriberId();
            } catch (SecurityException e) {
                Log.d(LOG_TAG, "IMSI not readable: " + e.getMessage());
            }
        }
        // A null realm gives a null identity, whatever the cause. send then leaves the identity
        // out, and requestAkaToken rejects the request with a SitIccException.
        String realm = EapAkaUtil.getNaiRealm(imsi);
        return realm != null ? "0" + imsi + "@" + realm : null;
    }

    private String getIccAuthentication(String data) throws SitIccException {
        // TelephonyManager#getIccAuthentication exists only from API level 24, so older devices
        // fail before the SIM is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            throw new SitIccException("SIM authentication needs Android 7.0 or later");
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String answer;
        try {
            // The USIM application is asked for an EAP-AKA computation over the challenge's ICC
            // data. A missing TelephonyManager leaves the answer null, which the check below then
            // reports.
            answer = telephonyManager != null ? telephonyManager.getIccAuthentication(
                    TelephonyManager.APPTYPE_USIM, TelephonyManager.AUTHTYPE_EAP_AKA, data) : null;
        } catch (SecurityException e) {
            throw new SitIccException("no permission to authenticate with the SIM", e);
        }
        // A null or empty answer from the SIM means the challenge could not be answered.
        if (TextUtils.isEmpty(answer)) {
            throw new SitIccException("SIM gave no answer to the AKA challenge");
        }
        return answer;
    }
}
