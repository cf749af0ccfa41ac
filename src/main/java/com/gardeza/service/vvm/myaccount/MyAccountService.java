/*
 * Sends the two account-service calls, user status and add/remove SOC, and turns the reply into a
 * UserInfo. Each entry point records its operation and SOC in static fields, wraps a request
 * object and passes it to callService. callService adds the authentication and clientVersion
 * headers, plus an MSISDN header when debugging against a host read from a file. It then runs the
 * request with 15-second timeouts and parses a 200 reply. logRequestEvent reports the outcome to
 * Flurry and clears the static fields, so event names stay correct only when one call runs at a
 * time.
 */
package com.gardeza.service.vvm.myaccount;

import android.content.Context;
import android.os.Environment;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.VVM;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;

public class MyAccountService {

    private static final String TAG = MyAccountService.class.getSimpleName();

    /**
     * Assigned once in the static block, so the file is read only when the class is first used;
     * later edits to the file take effect only in a new process.
     */
    public static final String HOST_SERVER;
    /**
     * True only when a non-empty host was read from the file; in debug builds callService then
     * adds the MSISDN header.
     */
    public static boolean usingMockServer;

    /* Variables used for Flurry reporting in callService().  These are needed here because
     * addRemoveSoc and getUserStatus need to encode the operation type and SOC type into the
     * event name (ex: "User status check completed," "Add free VM2T completed," etc.).  Since
     * multiple operations can take place during the process of adding/removing an SOC, this data
     * is stored in a static variable so the decision on log name can be made once the data is
     * received back from the server. */
    private static String sCurrentOperation;
    private static String sCurrentSoc;

    static {
        HOST_SERVER = getHostServer();
    }

    public static String getHostServer() {
        String result;

        // Reset first, so every path that returns the default host leaves it false.
        usingMockServer = false;

         /* If we are in debug mode, try to pull host server from SD card.  If there are issues,
         * use a well-known, hard coded host server address: */
        if (VVM.DEBUG) {
            Log.d(TAG, "Attempting to read HOST_SERVER from file on SD card");
            File sdcard = Environment.getExternalStorageDirectory();
            File file = new File(sdcard, "hostServerAdrs.txt");
            BufferedReader br;
            if (file.exists()) {
                try {
                    br = new BufferedReader(new FileReader(file));
                    // Only the first line is used, exactly as read, so it must be a full base URL
                    // ending in '/' for the resource names to be appended correctly.
                    result = br.readLine();
                    br.close();
                    // A file that exists but is empty falls back to the default host and does not
                    // mark a mock server.
                    if (result != null && !result.isEmpty()) {
                        Log.d(TAG, "Returning host address: " + result);
                        usingMockServer = true;
                        return result;
                    } else {
                        Log.d(TAG, "Empty file: Setting HOST_SERVER to PROD.");
                        result = "http://selfservice.carrier.example/myaccountservice/";
                        return result;
                    }
                } catch (IOException e) {
                    // A read error falls through to the default host below.
                    Log.d(TAG, "Unable to read from file 'hostServerAdrs' from SD card.");
                }
            }
            Log.d(TAG, "Warning: File not found on SD card. Returning PROD_HOST_SERVER.");
        }

        result = "http://selfservice.carrier.example/myaccountservice/";
        return result;
    }

    public static UserInfo getUserStatus(Context context) {
        // logRequestEvent reads these to pick the event name; a null SOC is fine because the
        // status-check branch never looks at it.
        sCurrentOperation = "userStatusCheck";
        sCurrentSoc = null;

        GetUserStatusRequest getUserStatus = new GetUserStatusRequest();
        return callService(context, getUserStatus.getHttpRequest());
    }

    public static UserInfo addRemoveSoc(
            Context context, AddRemoveSocRequest.SOC_CODE socCode, AddRemoveSocRequest.OPERATION operation) {

        Log.d(TAG, "addRemoveSoc SOC_CODE: " + socCode.name()
            + " OPERATION: " + operation.name());

        // name() gives "ADD", "REMOVE", "FREE" or "PAID", the exact strings that logRequestEvent
        // compares against.
        sCurrentOperation = operation.name();
        sCurrentSoc = socCode.name();

        AddRemoveSocRequest subscribeUser =
            new AddRemoveSocRequest(socCode, operation);
        return callService(context, subscribeUser.getHttpRequest());
    }


    /**
     * Get a header for the VVM client version, using the version code.
     *
     * @param context
     * @return Header
     */
    public static Header getClientVersionHeader(Context context) {

        int versionCode = Utility.getVersionCode(context);
        String buildNumber =  Integer.toString(versionCode);
        // The version code is sent as a decimal string, so 42 becomes the header clientVersion:
        // 42.
        return new BasicHeader("clientVersion", buildNumber);
    }


    private static UserInfo callService(Context context, HttpUriRequest httpRequest) {

        UserInfo userInfo = null;

        /* we must construct all the headers to be included for each http request to the service */
        Header[] authenticationHeaders = Authentication.getHttpAuthenticationHeaders(context);
        for (Header header : authenticationHeaders) {
            // setHeader replaces any header with the same name, so each name appears only once on
            // the request.
            httpRequest.setHeader(header);
        }

        // add clientVersion header
        Header clientVersion = getClientVersionHeader(context);
        httpRequest.setHeader(clientVersion);
        Log.d(TAG, "added clientVersion header " + clientVersion);

        if (VVM.DEBUG) {
            Log.d(TAG, "REQUEST URI: " + httpRequest.getURI());
            // add MSISDN header
            if (usingMockServer) {
                String msisdn = Utility.getMsisdn(context);
                Header tmoMsisdnHeader =
                    new BasicHeader("MSISDN", msisdn);
                httpRequest.setHeader(tmoMsisdnHeader);
                Log.d(TAG, "added MSISDN header " + tmoMsisdnHeader);
            }
            Header[] headers = httpRequest.getAllHeaders();
            for (Header header : headers) {
                // never write the password value to the log
                String value = "password".equalsIgnoreCase(header.getName()) ? "***" : header.getValue();
                Log.d(TAG, "HTTP HEADERS > " + header.getName() + ": " + value);
            }
        }

        // A new client is built on every call, so no connections or cookies carry over between
        // calls.
        HttpClient httpClient = new DefaultHttpClient();
        /* Change connection timeouts to 15 seconds */
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);
        HttpResponse httpResponse = null;

        try {
            // The DNS lookup here serves only this log line, but if it throws, execute is skipped
            // and the call returns null.
            Log.d(TAG, "callService: execute http request: IP ADDRESS: " +
                    InetAddress.getByName(httpRequest.getURI().getHost()).getHostAddress());
            httpResponse = httpClient.execute(httpRequest);

            BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(httpResponse.getEntity().getContent()));

            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            // readLine drops the line breaks, so the whole body reaches the XML parser as one
            // line.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            if (VVM.DEBUG) {
                Log.d(TAG, "============== HTTP GET RESPONSE BEGIN ==============");
                Log.d(TAG, httpResponse.getStatusLine().toString());
                Log.d(TAG, stringBuilder.toString());
                Log.d(TAG, "=============== HTTP GET RESPONSE END ===============");
            }

            // Only a 200 reply is parsed; any other status, or any exception above, leaves
            // userInfo null.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                userInfo = UserInfo.createUserInfoFromXmlResponse(stringBuilder.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after failures too, so every call produces exactly one analytics event.
        logRequestEvent(httpResponse, userInfo);
        return userInfo;
    }

    private static void logRequestEvent(HttpResponse httpResponse, UserInfo userInfo) {
        Map<String, String> logParams = new HashMap<String, String>();

        // -1 marks a call that got no response at all, for example a connection timeout or a
        // failed lookup.
        int httpStatusCode = -1;
        if (httpResponse == null) {
            httpStatusCode = -1;
        } else {
            httpStatusCode = httpResponse.getStatusLine().getStatusCode();
        }
        logParams.put(
                "status code",
                String.valueOf(httpStatusCode));

        // The result is SUCCESS, the server's error code text, or NULL when no UserInfo was
        // produced.
        if (userInfo != null) {
            logParams.put(
                    "result",
                    userInfo.isResultSuccess()
                        ? "SUCCESS"
                        : userInfo.getErrorCodeString());
        } else {
            logParams.put(
                    "result",
                    "NULL");
        }

        String analyticTag;

        // Any operation other than the status check or ADD, including null, is named a remove; any
        // SOC other than PAID is named free.
        if ("userStatusCheck".equals(sCurrentOperation)) {
            analyticTag = "User status check completed";
        } else if ("ADD".equals(sCurrentOperation)) {
            if ("PAID".equals(sCurrentSoc)) {
                analyticTag = "Add paid VM2T completed";
            } else {
                analyticTag = "Add free VM2T completed";
            }
        } else {
            if ("PAID".equals(sCurrentSoc)) {
                analyticTag = "Remove paid VM2T completed";
            } else {
                analyticTag = "Remove free VM2T completed";
            }
        }

        if (logParams.get("result")
                .equals("SUCCESS")) {
            Log.d("VVM_Analytics", "reportEvent: " + analyticTag + " with code "
                    + httpStatusCode + ", result: success");

        } else {
            Log.d("VVM_Analytics", "reportEvent: " + analyticTag + " with code "
                    + httpStatusCode + ", result: fail, error: "
                    + logParams.get("result"));
        }

        // The status code and result go along as event parameters. The static fields are cleared
        // only after this, so the next call starts from null.
        FlurryAgent.logEvent(analyticTag, logParams);

        // Clear reporting variables
        sCurrentOperation = null;
        sCurrentSoc = null;
    }
}
