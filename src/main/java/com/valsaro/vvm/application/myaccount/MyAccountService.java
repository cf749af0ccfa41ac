/*
 * Calls the account self-service endpoint either to read the user's status or to add or remove a
 * SOC, and returns the parsed UserInfo. getUserStatus and addRemoveSocInternal first record the
 * operation and SOC in static fields, then build a request and pass it to callService. callService
 * adds authentication and client-version headers, plus an MSISDN header in debug builds, opens the
 * connection, sends any body, reads the reply and parses a 200 response. logRequestEvent then
 * reports an analytics event built from those static fields and clears them, so every call runs in
 * the order set fields, call, log. A connection injected for tests replaces the one that would be
 * opened.
 */
package com.valsaro.vvm.application.myaccount;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.Build;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.connectivity.Connectivity;
import com.valsaro.vvm.application.http.Header;
import com.valsaro.vvm.application.http.VVMHttpRequest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MyAccountService {
  private static final String TAG = MyAccountService.class.getSimpleName();

  /**
   * Passed as the fallback to the device config's accountServiceUri, whose result
   * ConfigProviderManager.getHostServer may in turn override.
   */
  public static final String PROD_HOST_SERVER = "https://selfservice.example/myaccountservice/";

  public static final String MSISDN           = "MSISDN";
  public static final String CLIENT_VERSION   = "clientVersion";

  /**
   * Default in milliseconds handed to the device config's getConnectionTimeout; whatever that
   * returns is used for both the connect and the read timeout.
   */
  private static final int CONNECTION_TIMEOUT = 15 * 1000; /** 15 secs */

  /**
   * These three values are compared with the recorded operation and SOC names in logRequestEvent
   * to pick the event text.
   */
  private static final String ADD_OPERATION           = "ADD";
  private static final String USER_STATUS_CHECK_OPERATION = "userStatusCheck";
  private static final String PAID_SOC                = "PAID";
  /**
   * Starting from this version of vvm apk, https is used to build my account url
   */
  public static final int USE_HTTPS_FROM_VERSION      = 32;

  /**
   * When non-null, callService uses this instead of opening a connection; it stays in place until
   * injectHttpURLConnection is called again, for example with null.
   */
  private static HttpURLConnection shttpURLConnection = null;

  /**
   * Set just before callService by getUserStatus or addRemoveSocInternal, then read and reset to
   * null by logRequestEvent.
   */
  private static String sCurrentOperation      = null;
  private static String sCurrentSoc            = null;

  /**
   * Returns the host server.
   * @return Host server to use.
   */
  public static String getHostServer() {

    String hostServer = ConfigProviderManager.getInstance().getHostServer(
      ConfigProviderManager.getDeviceConfig().accountServiceUri(PROD_HOST_SERVER));

    int suffix = getVersionSuffix();
    VVMLog.d(TAG, "versionSuffix: " + suffix);
    if (suffix >= USE_HTTPS_FROM_VERSION && !hostServer.startsWith("https")) {

      hostServer =hostServer.replace("http", "https");
    }

    return hostServer;
  }

  private static int getVersionSuffix() {
    int result = 0;

    // Splits on dots and parses the second element, so this string gives 37, which is at least
    // USE_HTTPS_FROM_VERSION; a parse failure is logged and leaves 0.
    String[] avOutput = "6.37.8.93821".split("\\.");
    if (avOutput.length >= 1) {
      try {
        result = Integer.parseInt(avOutput[1]);
      } catch (Exception e) {
        VVMLog.e(TAG, "exception when converting String to int", e);
      }
    }

    return result;
  }

  public static UserInfo getUserStatus(Context context, Connectivity connectivity) {
    // The status-check event text does not depend on the SOC, so it is cleared here.
    sCurrentOperation = USER_STATUS_CHECK_OPERATION;
    sCurrentSoc = null;
    return callService(context, new GetUserStatusRequest(getHostServer()), connectivity);
  }

  public static UserInfo addRemoveSoc(Context context, AddRemoveSocRequest.SOC_CODE socCode,
                                      AddRemoveSocRequest.OPERATION operation, Connectivity connectivity) {
    UserInfo userInfo = addRemoveSocInternal(context, socCode, operation, connectivity);

    // Only a successful change triggers the follow-up status call, and its result replaces the
    // add/remove result, so the caller gets the refreshed status or null if that second call
    // fails; a failed or null first result is returned as is.
    if (userInfo != null && userInfo.isResultSuccess()) {
      VVMLog.d(TAG, "addRemoveSoc succeeded. Performing getUserStatus.");
      userInfo = getUserStatus(context, connectivity);
    }

    return userInfo;
  }

  private static UserInfo addRemoveSocInternal(Context context, AddRemoveSocRequest.SOC_CODE socCode, AddRemoveSocRequest.OPERATION operation, Connectivity connectivity) {
    VVMLog.d(TAG, "addRemoveSoc SOC_CODE: " + socCode.name() + " OPERATION: " + operation.name());
    // logRequestEvent compares this name with "ADD"; any other operation name is logged as a
    // remove.
    sCurrentOperation = operation.name();
    sCurrentSoc = socCode.name();
    return callService(context, new AddRemoveSocRequest(socCode, operation), connectivity);
  }

  public static Header getClientVersionHeader(Context context) {
    // The numeric version code, as text, is passed to getBuildNumber as its fallback value.
    String version = Integer.toString(Utility.getVersionCode(context));

    String buildString = ConfigProviderManager.getInstance().getBuildNumber(version);

    return new Header(CLIENT_VERSION, buildString);
  }

  private static UserInfo callService(Context context,
                                      VVMHttpRequest requestVm, Connectivity connectivity) {
    BufferedInputStream is = null;
    String result = "";
    HttpURLConnection httpURLConnection = null;
    int statusCode = -1;
    UserInfo userInfo = null;
    // All headers must be on requestVm before getUrlConnection runs, because it copies them into
    // the connection only once, when the connection is created.
    Header[] headers = Authentication.getHttpAuthenticationHeaders(context);

    for (Header header : headers) {

      requestVm.setHeader(header);
    }

    Header header = getClientVersionHeader(context);

    requestVm.setHeader(header);

    VVMLog.d(TAG, "added clientVersion header "+header);

    setMyAccountCallHeader(requestVm);

    try {
      // Resolving the host only serves the IP log line; an unknown host throws
      // UnknownHostException, an IOException, and a malformed URL throws URISyntaxException, and
      // both end the call with a null result.
      InetAddress inetAddress = InetAddress.getByName(new URI(requestVm.getURL()).getHost());
      VVMLog.d(TAG, "callService: execute http request: IP ADDRESS: " + inetAddress.getHostAddress());
      if (shttpURLConnection != null) {
        // An injected connection skips getUrlConnection, so the request headers and timeouts are
        // not applied to it.
        httpURLConnection = shttpURLConnection; //-- used in unit-tests
      } else {
        httpURLConnection = getUrlConnection(requestVm, connectivity);
      }

      // Only non-GET requests send a body; setDoOutput must come before getOutputStream, and the
      // entity is written as UTF-8 bytes.
      if(!"GET".equals(requestVm.getRequestMethod())) {
        httpURLConnection.setRequestMethod(requestVm.getRequestMethod());
        httpURLConnection.setDoOutput(true);

        // Each network step is bracketed by InstrumentationCallbacks; on IOException it reports
        // networkError and rethrows, so the outer catch still logs it.
        InstrumentationCallbacks.requestAboutToBeSent(httpURLConnection);
        OutputStream out;
        try {
          out = httpURLConnection.getOutputStream();
          InstrumentationCallbacks.requestSent(httpURLConnection);
        } catch (IOException e) {
          InstrumentationCallbacks.networkError(httpURLConnection, e);
          throw e;
        }
        out.write(requestVm.getRequestEntityString().getBytes("UTF-8"));
      }

      InstrumentationCallbacks.requestAboutToBeSent(httpURLConnection);
      try {
        // getResponseCode sends the request if it has not gone out yet and waits for the reply,
        // bounded by the read timeout.
        statusCode = httpURLConnection.getResponseCode();
        InstrumentationCallbacks.requestHarvestable(httpURLConnection);
      } catch (IOException e) {
        InstrumentationCallbacks.networkError(httpURLConnection, e);
        throw e;
      }

      /* 200 represents HTTP OK */
      if (statusCode == 200) {
        is = new BufferedInputStream(InstrumentationCallbacks.getInputStream(httpURLConnection));
      }
      else {
        is = new BufferedInputStream(InstrumentationCallbacks.getErrorStream(httpURLConnection));
      }

      // readLine strips line breaks, so a multi-line body comes out joined into one string.
      java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is));
      StringBuilder sb = new StringBuilder();
      String line = null;
      while ((line = reader.readLine()) != null) {
        sb.append(line);
      }

      // Get Message Response
      InstrumentationCallbacks.requestAboutToBeSent(httpURLConnection);
      String message;
      try {
        message = httpURLConnection.getResponseMessage();
        InstrumentationCallbacks.requestHarvestable(httpURLConnection);
      } catch (IOException e) {
        InstrumentationCallbacks.networkError(httpURLConnection, e);
        throw e;
      }

      result = sb.toString();
      VVMLog.d(TAG, "============== HTTP GET RESPONSE BEGIN ==============");
      VVMLog.d(TAG, message);
      VVMLog.d(TAG, result);
      VVMLog.d(TAG, "=============== HTTP GET RESPONSE END ===============");

      // Only a 200 body is parsed; any other code returns null. A successful parse also stores the
      // raw XML in preferences as the last user info.
      if (statusCode == 200) {

        String currentUserInfoXml = result;

        userInfo = UserInfo.createUserInfoFromXmlResponse(currentUserInfoXml);

        if (userInfo != null && userInfo.isResultSuccess()) {

          Preferences.getPreferences(context).setLastUserInfo(currentUserInfoXml);
        }
      }

      httpURLConnection.disconnect();

    } catch (IOException e) {
      VVMLog.e("VVM", e.toString(), e);
    } catch (URISyntaxException e) {
        VVMLog.e("VVM", e.toString(), e);
    }

      // Runs on every path, after success or after a caught exception, and this is where the
      // static operation fields are cleared.
      logRequestEvent(statusCode, userInfo);

    return userInfo;
  }

  private static void setMyAccountCallHeader(VVMHttpRequest request) {
    // In non-debug builds this returns early, so neither the MSISDN header nor the header dump
    // happens.
    if (!Build.DEBUG) {
      return;
    }

    VVMLog.d(TAG, "REQUEST URI: " + request.getURL());
    //-- adding header
    setHeader(request);

    Header[] headers = request.getAllHeaders();

    for (Header a_header : headers) {

      VVMLog.d(TAG, "HTTP HEADERS > " + a_header.getName() + ": " + a_header.getValue());

    }
  }

  private static void setHeader(VVMHttpRequest request) {
    String msisdn = ConfigProviderManager.getInstance().getMsisdn();
    // The MSISDN header is added only when the configured value is not the config's default value.
    if (!ConfigProviderManager.getInstance().hasDefaultValue(msisdn)) {
      Header header = new Header(MSISDN, msisdn);

      request.setHeader(header);

      VVMLog.d(TAG, "added MSISDN header " + header);
    }
  }

  private static HttpURLConnection getUrlConnection(VVMHttpRequest requestVm, Connectivity connectivity) throws IOException {

    // A null request yields a null connection rather than an exception.
    if (requestVm == null){
      return null;
    }

    URL url = new URL(requestVm.getURL());

    HttpURLConnection httpURLConnection = (HttpURLConnection) connectivity.openConnection(url);

    Header[] headers = requestVm.getAllHeaders();

    for (Header header : headers) {
      httpURLConnection.setRequestProperty(header.getName(), header.getValue());
    }

    // One value serves as both the connect and the read timeout, each in milliseconds.
    final int connectionTimeout = ConfigProviderManager.getDeviceConfig()
            .getConnectionTimeout(CONNECTION_TIMEOUT);

    VVMLog.d("VVM", "Connection Timeout " + connectionTimeout);

    httpURLConnection.setConnectTimeout(connectionTimeout);

    httpURLConnection.setReadTimeout(connectionTimeout);

    return httpURLConnection;
  }

  @VisibleForTesting
  public static void injectHttpURLConnection(HttpURLConnection urlConnection) {
    shttpURLConnection = urlConnection;
  }

  private static void logRequestEvent(int statusCode, UserInfo userInfo) {
    Map<String, String> params = new HashMap<>();
    params.put("status code", String.valueOf(statusCode));

    if (userInfo != null) {
      // The result parameter is "SUCCESS", the error code string, or "NULL" when nothing was
      // parsed.
      params.put("result", userInfo.isResultSuccess() ? "SUCCESS" : userInfo.getErrorCodeString());
    } else {
      params.put("result", "NULL");
    }

    String event = "";

    // For example ADD with PAID logs "Add paid VM2T completed"; any operation other than the
    // status check or ADD, null included, falls to the remove branch.
    if (USER_STATUS_CHECK_OPERATION.equals(sCurrentOperation)) {
      event = "User status check completed";
    } else if (ADD_OPERATION.equals(sCurrentOperation)) {
      if (PAID_SOC.equals(sCurrentSoc)) {
        event = "Add paid VM2T completed";
      } else {
        event = "Add free VM2T completed";
      }
    } else {
      if (PAID_SOC.equals(sCurrentSoc)) {
        event = "Remove paid VM2T completed";
      } else {
        event = "Remove free VM2T completed";
      }
    }

    if ("SUCCESS".equals(params.get("result"))) {
      VVMLog.d("VVM_Analytics", "reportEvent: " + event + " with code " + statusCode + ", result: success");
    } else {
      VVMLog.d("VVM_Analytics", "reportEvent: " + event + " with code " + statusCode + ", result: fail, error: " + params.get("result"));
    }

    ExternalLogger.logEvent(event, params);

    // Clearing both fields means the next call starts with no operation or SOC left over from this
    // one.
    sCurrentOperation = null;
    sCurrentSoc = null;
  }
}
