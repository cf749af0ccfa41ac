/*
 * Reads and updates the voicemail-to-email settings by sending an HTTP request to a configured
 * host and parsing the XML reply into a VM2EmailInfo. getVM2EmailStatus and putVM2EmailStatus
 * record which operation is running, build the request and pass it to callService. callService
 * checks READ_PHONE_STATE before it calls doCallService. doCallService adds the device headers,
 * opens a connection or reuses an injected one, writes a body for non-GET requests, reads the
 * reply and parses it only on HTTP 200, then logs a failure event named after the recorded
 * operation. All state is static, so every call shares the operation name and the last result.
 */
package com.valsaro.vvm.application.myaccount;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.connectivity.Connectivity;
import com.valsaro.vvm.application.http.Header;
import com.valsaro.vvm.application.http.VVMHttpRequest;
import com.valsaro.vvm.application.permissions.PermissionCallable;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.application.permissions.PermissionSettableFutureTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

public class VWIService {

    public final static String UNKNOWN_IP = "UNKNOWN";

    private static final String TAG = VWIService.class.getSimpleName();

    /**
     * Applied to both the connect and the read timeout in getUrlConnection, so each phase may wait
     * up to 60 seconds.
     */
    private static final int CONNECTION_TIMEOUT_MS = 60000;

    /**
     * One of these names is stored in sCurrentOperation so that logRequestEvent can choose which
     * failure message to send.
     */
    private static final String VM2EMAIL_GET_OPERATION = "GetVm2Email";
    private static final String VM2EMAIL_PUT_OPERATION = "PutVm2Email";
    public static final String PROD_HOST_SERVER = "http://voicemail.carrier.example/voicemailweb/";
    /**
     * Default passed to the device config in getHostServer; the config may return a different URI
     * in its place.
     */
    public static final String SERVER = "http://voicemail.carrier.example/voicemailweb/";

    private static Context sContext = null;
    /**
     * Set at the start of each public call and read by logRequestEvent after the request, so the
     * failure message names the operation that was set most recently.
     */
    private static String sCurrentOperation;

    /**
     * Override HttpURLConnection
     **/
    private static HttpURLConnection shttpURLConnection = null;

    /**
     * Holds the result of the latest callService; on the path that asks for the permission, it is
     * set to null and filled later by the grant callback.
     */
    static VM2EmailInfo vm2EmailInfo;

    public static String getHostServer() {
        return ConfigProviderManager.getDeviceConfig().vwiServiceUri(SERVER);
    }

    /**
     * The GET request is built from the stored web id and the resolved host server.
     */
    public static VM2EmailInfo getVM2EmailStatus(Context context, Connectivity connectivity) {
        sCurrentOperation = VM2EMAIL_GET_OPERATION;
        sContext = context;
        return callService(context, new GetVM2EmailRequest(Preferences.getPreferences(context)
                .getVm2eWebId(), getHostServer()), connectivity);
    }

    /**
     * The PUT request gets the web id, the enable flag and the address list; unlike the GET
     * request, it is given no host server here.
     */
    public static VM2EmailInfo putVM2EmailStatus(Context context, boolean emailFlag,
                                                 ArrayList<String> emailAddrs, Connectivity connectivity) {
        sCurrentOperation = VM2EMAIL_PUT_OPERATION;
        return callService(context, new PutVM2EmailRequest(Preferences.getPreferences(context)
                .getVm2eWebId(), emailFlag, emailAddrs), connectivity);

    }

    /**
     * When READ_PHONE_STATE is granted, runs doCallService at once and returns its result.
     * Otherwise it returns null: under the old permission model it only broadcasts that the
     * permission is missing, and under the new model it also queues a task that runs the request
     * once the permission is granted.
     */
    private static VM2EmailInfo callService(final Context context, final VVMHttpRequest httpRequest, final Connectivity connectivity) {
        VVMLog.d(TAG, "REQUEST URL: " + httpRequest.getURL());
        PermissionHandler permissionHandler = PermissionHandler.getInstance();

        if (!permissionHandler.isPermissionGranted(android.Manifest.permission.READ_PHONE_STATE)) {
            vm2EmailInfo = null;
            if (!PermissionHandler.isNewPermissionModelActive()) {
                VVMLog.d("VVM_PERMISSION", "Critical permission READ_PHONE_STATE not granted");
                permissionHandler.broadcastPermissionMissing(android.Manifest.permission.READ_PHONE_STATE);
                return vm2EmailInfo;
            } else {
                final PermissionSettableFutureTask task =
                        new PermissionSettableFutureTask<>(new PermissionCallable(android.Manifest.permission.READ_PHONE_STATE),
                                android.Manifest.permission.READ_PHONE_STATE);
                // The callback writes its result only to the static field; the caller of this
                // callService has already received null by then.
                task.execute(new PermissionSettableFutureTask.Task(android.Manifest.permission.READ_PHONE_STATE) {
                    @Override
                    public void onPermissionGranted() {
                        VVMLog.d("VVM_PERMISSION", "Requested READ_PHONE_STATE permission was granted.");
                        vm2EmailInfo = doCallService(context, httpRequest, connectivity);
                    }
                });
                permissionHandler.broadcastPermissionMissing(android.Manifest.permission.READ_PHONE_STATE, task);
                VVMLog.d("VVM_PERMISSION", "Asked for READ_PHONE_STATE permission.");
            }
        } else {
            vm2EmailInfo = doCallService(context, httpRequest, connectivity);
        }

        // On the permission-request path this is whatever vm2EmailInfo holds now, which is the
        // null set above unless the grant callback has already run.
        return vm2EmailInfo;
    }

    private static VM2EmailInfo doCallService(final Context context, final VVMHttpRequest httpRequest, final Connectivity connectivity) {
        VM2EmailInfo vm2EmailStatus = null;

        // The device id is sent as the value of the IMEI header.
        String telephonyID = Utility.getOrGenerateDeviceId(context);
        String serviceLevel = "default-tmobile";

        Header imeiIDHeader = new Header("TMO-IMEI", telephonyID);
        httpRequest.setHeader(imeiIDHeader);

        Header serviceLevelHeader = new Header("TMO-SRVC-LVL", serviceLevel);
        // getTelephonyHeader returns its argument unchanged, so this sets the service-level header
        // as built.
        httpRequest.setHeader(getTelephonyHeader(serviceLevelHeader));

        for (Header header : httpRequest.getAllHeaders()) {
            VVMLog.d(TAG, "HTTP HEADERS > " + header.getName() + ": " + header.getValue());
        }

        try {
            // getIpAddress does a DNS lookup of the request host before the connection is opened,
            // only so that it can be logged.
            VVMLog.d(TAG, "callService: execute http request: IP ADDRESS: " + getIpAddress(httpRequest.getURL()));

            HttpURLConnection httpUrlConnection;

            if (shttpURLConnection != null) {
                httpUrlConnection = shttpURLConnection;
            } else {
                httpUrlConnection = getUrlConnection(httpRequest, connectivity);
            }

            // Any method other than GET sends a body: the request entity string encoded as UTF-8
            // bytes.
            if (!"GET".equals(httpRequest.getRequestMethod())) {
                httpUrlConnection.setRequestMethod(httpRequest.getRequestMethod());
                httpUrlConnection.setDoOutput(true);
                // Each network step is wrapped in InstrumentationCallbacks calls so the
                // AppDynamics agent can record it; an IOException is reported to the agent and
                // then rethrown to the outer catch.
                InstrumentationCallbacks.requestAboutToBeSent(httpUrlConnection);
                OutputStream os;

                try {
                    os = httpUrlConnection.getOutputStream();
                    
                    InstrumentationCallbacks.requestSent(httpUrlConnection);
                } catch (IOException e) {
                    InstrumentationCallbacks.networkError(httpUrlConnection, e);
                    throw e;
                }

                os.write(httpRequest.getRequestEntityString().getBytes("UTF-8"));
            }

            int responseCode;    /* Status code */
            InstrumentationCallbacks.requestAboutToBeSent(httpUrlConnection);

            try {
                responseCode = httpUrlConnection.getResponseCode();
                
                InstrumentationCallbacks.requestHarvestable(httpUrlConnection);
            } catch (IOException e) {
                InstrumentationCallbacks.networkError(httpUrlConnection, e);
                throw e;
            }

            BufferedInputStream in;

            // Any status other than 200 reads the error stream so that the server's body can still
            // be logged.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(InstrumentationCallbacks.getInputStream(httpUrlConnection));
            } else {
                in = new BufferedInputStream(InstrumentationCallbacks.getErrorStream(httpUrlConnection));
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuilder contents = new StringBuilder();
            String temp;

            // readLine strips line ends, so the lines are joined with no separator before parsing.
            while ((temp = br.readLine()) != null) {
                contents.append(temp);
            }

            InstrumentationCallbacks.requestAboutToBeSent(httpUrlConnection);
            String responseMsg;

            try {
                responseMsg = httpUrlConnection.getResponseMessage();
                InstrumentationCallbacks.requestHarvestable(httpUrlConnection);
            } catch (IOException e) {
                InstrumentationCallbacks.networkError(httpUrlConnection, e);
                throw e;
            }

            VVMLog.d(TAG, "============== HTTP RESPONSE BEGIN ==============");
            VVMLog.d(TAG, responseMsg);
            VVMLog.d(TAG, contents.toString());
            VVMLog.d(TAG, "=============== HTTP RESPONSE END ===============");

            // Only a 200 reply is parsed; any other code leaves the status null, which
            // logRequestEvent counts as a failure.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                vm2EmailStatus = VM2EmailInfo.createVM2EmailStatusFromXml(contents.toString());
            }

        } catch (Exception e) {
            VVMLog.e("VVM", e.toString(), e);
        }

        logRequestEvent(vm2EmailStatus);

        return vm2EmailStatus;

    }

    /**
     * Resolves the URL's host to an address; if parsing or lookup fails, it returns "UNKNOWN: ["
     * plus the URL plus "]".
     */
    private static String getIpAddress(String mURL) {
        String ipAddress;
        try {
            URI mURI = new URI(mURL);
            String host = mURI.getHost();

            ipAddress = InetAddress.getByName(host).getHostAddress();

        } catch (Exception e) {
            VVMLog.e("VVM", e.toString(), e);
            ipAddress = "UNKNOWN: [" + mURL + "]";
        }

        return ipAddress;
    }

    private static void logRequestEvent(VM2EmailInfo vm2EmailStatus) {
        // Logs an event when there is no status or the status reports no success; if
        // sCurrentOperation matches neither name, the message is the empty string.
        if ((vm2EmailStatus == null) || (vm2EmailStatus != null && !vm2EmailStatus.isResultSuccess())) {
            String dynamicMessage = "";

            if (VM2EMAIL_GET_OPERATION.equals(sCurrentOperation)) {
                dynamicMessage = "GET request failed for VM2Email";
            } else if (VM2EMAIL_PUT_OPERATION.equals(sCurrentOperation)) {
                dynamicMessage = "PUT request failed for VM2Email";
            }

            VVMLog.d("VVM_Analytics", "ExternalLogger event - " + dynamicMessage);
            ExternalLogger.logEvent(dynamicMessage);
        }
    }

    /**
     * Returns null for a null request; otherwise it opens the connection through Connectivity and
     * copies every request header onto it as a request property.
     */
    private static HttpURLConnection getUrlConnection(VVMHttpRequest request, Connectivity connectivity) throws IOException {
        if (request == null) {
            return null;
        }

        URL url = new URL(request.getURL());
        HttpURLConnection httpUrlConnection = (HttpURLConnection) connectivity.openConnection(url);

        for (Header header : request.getAllHeaders()) {
            httpUrlConnection.setRequestProperty(header.getName(), header.getValue());
        }

        httpUrlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
        httpUrlConnection.setReadTimeout(CONNECTION_TIMEOUT_MS);

        return httpUrlConnection;
    }

    /**
     * Stays in effect for every later request until it is called again with null.
     */
    @VisibleForTesting
    public static void injectHttpURLConnection(HttpURLConnection connection) {
        shttpURLConnection = connection;
    }

    /**
     * Returns the header it is given, unchanged.
     */
    private static Header getTelephonyHeader(Header serviceLevelHeader) {
        return serviceLevelHeader;
    }

}
