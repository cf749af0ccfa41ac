/*
 * A local stand-in for the carrier's MyAccount (user-status) service.
 *
 * It keeps the lines it knows by MSISDN (customer type, upgrade eligibility, the voicemail-to-text
 * SOCs the line holds and the free trial) and answers the two calls of the app's
 * myaccount/MyAccountService, over HTTPS (the app forces https for this host):
 *  - GET  {base}getuserstatus  -> the line's status;
 *  - POST {base}addremovesoc   body <AddRemoveSocRequest><soccode>FREE|PAID</soccode>
 *                              <operation>ADD|REMOVE</operation></AddRemoveSocRequest>
 *                              -> the status after the change, or result false with an error code.
 * base = getBaseUrl() = https://127.0.0.1:PORT/myaccountservice/. The caller is identified by the
 * "MSISDN" header; "username", "UTC" and "password" (SHA-256 of the UTC time text plus the passcode,
 * within 5 minutes of now) must be valid, else 401. Answers are the flat XML that UserInfo parses:
 * result, errorCode (UserInfo.ERROR_CODE names), errorMsg, msisdn, imei, serviceType, status
 * (UserInfo.STATUS names), subscriptionType (P/F), upgradeEligible, trialDaysLeft, customerType,
 * pnb (BASE) and vmtt (BASE/FREE).
 * Status: PAID SOC -> ACTIVE/P; FREE SOC in trial -> ACTIVE/F; FREE SOC after the trial ->
 * FREE_TRIAL_EXPIRED; no SOC after having had one -> INACTIVE; never had one -> USER_NOT_EXIST.
 * Adding FREE starts the free trial (once per line). Adding PAID is billing: it is declined with
 * ADD_FEATURE_FAILED unless the test itself said the SOC is paid (setPaid) or provisioned it
 * (addSoc). An unknown MSISDN gets result false / UNSUPPORTED_ACCOUNT_TYPE; failNext(status) makes
 * the next call fail.
 */
package stubs.myaccount;

import stubs.SelfSignedTls;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLContext;

public class MyAccountServer {

    public static final String BASE_PATH = "/myaccountservice/";
    public static final String SOC_FREE = "FREE";
    public static final String SOC_PAID = "PAID";
    /** Customer type codes (UserInfo.CustomerTypeEnum). */
    public static final String POSTPAID = "1";
    /** trialDaysLeft of addUser for a line that never had the feature. */
    public static final int NO_TRIAL = -1;
    /** Length of the free trial that adding the FREE SOC starts. */
    public static final int TRIAL_DAYS = 30;

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final int MAX_CLOCK_SKEW_S = 5 * 60;

    /** One line of the carrier. */
    private static class Line {
        String customerType;
        boolean upgradeEligible;
        final Set<String> socs = new TreeSet<String>();
        /** SOCs whose payment the billing system has taken (only through setPaid/addSoc). */
        final Set<String> paid = new TreeSet<String>();
        boolean hadFeature;
        long trialEnd;
    }

    private final HttpsServer server;
    private final SelfSignedTls tls;
    private final Map<String, Line> lines = new HashMap<String, Line>();
    private String username = "<USERNAME>";
    private String passcode = "<PASSCODE>";
    private Integer failNext;

    public MyAccountServer(int port) throws IOException {
        try {
            tls = new SelfSignedTls("127.0.0.1");
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot make the TLS certificate", e);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls.serverContext));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's MyAccount host setting (ends with "/", as the app appends paths). */
    public String getBaseUrl() {
        return "https://127.0.0.1:" + getPort() + BASE_PATH;
    }

    /** An SSLContext that trusts this server (only), e.g. for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public SSLContext clientSslContext() throws GeneralSecurityException {
        return tls.trustingClientContext();
    }

    /**
     * Adds (or replaces) a line. trialDaysLeft: more than 0 = in the free trial (FREE SOC) with that
     * many days left; 0 = the trial is over (FREE SOC, FREE_TRIAL_EXPIRED); NO_TRIAL = the line never
     * had the feature and may start a trial.
     */
    public synchronized void addUser(String msisdn, String customerType, int trialDaysLeft, boolean upgradeEligible) {
        Line line = new Line();
        line.customerType = customerType;
        line.upgradeEligible = upgradeEligible;
        lines.put(normalize(msisdn), line);
        if (trialDaysLeft >= 0) {
            line.socs.add(SOC_FREE);
            line.hadFeature = true;
            line.trialEnd = System.currentTimeMillis() + trialDaysLeft * DAY_MS;
        }
    }

    public void addUser(String msisdn, String customerType, int trialDaysLeft) {
        addUser(msisdn, customerType, trialDaysLeft, true);
    }

    /** The billing system takes the payment for that SOC: the line's next ADD of it succeeds. */
    public synchronized void setPaid(String msisdn, String soc) {
        line(msisdn).paid.add(soc);
    }

    /** Provisions a SOC on the line directly (paid by the test), as the carrier's own tools would. */
    public synchronized void addSoc(String msisdn, String soc) {
        Line line = line(msisdn);
        line.paid.add(soc);
        line.socs.add(soc);
        line.hadFeature = true;
        if (SOC_PAID.equals(soc)) {
            line.socs.remove(SOC_FREE);
        } else if (line.trialEnd == 0) {
            line.trialEnd = System.currentTimeMillis() + TRIAL_DAYS * DAY_MS;
        }
    }

    /** The SOCs the line holds now. */
    public synchronized Set<String> getSocs(String msisdn) {
        return new TreeSet<String>(line(msisdn).socs);
    }

    /** The next request is answered with this HTTP status (200: result false, PROCESSING_ERROR). */
    public synchronized void failNext(int status) {
        failNext = status;
    }

    private Line line(String msisdn) {
        Line line = lines.get(normalize(msisdn));
        if (line == null) {
            throw new IllegalArgumentException("no line " + msisdn);
        }
        return line;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String operation = path.startsWith(BASE_PATH) ? path.substring(BASE_PATH.length()) : "";
        String method = exchange.getRequestMethod();
        Integer failure;
        synchronized (this) {
            failure = failNext;
            failNext = null;
        }
        if (failure != null) {
            XmlExchange.send(exchange, failure, answer(null, null, exchange, "PROCESSING_ERROR", "service failure"));
        } else if (!operation.equals("getuserstatus") && !operation.equals("addremovesoc")) {
            XmlExchange.send(exchange, 404, answer(null, null, exchange, "PROCESSING_ERROR", "no such resource " + path));
        } else if (!method.equals(operation.equals("getuserstatus") ? "GET" : "POST")) {
            XmlExchange.send(exchange, 405, answer(null, null, exchange, "PROCESSING_ERROR", method + " not allowed"));
        } else if (!authenticated(exchange)) {
            XmlExchange.send(exchange, 401, answer(null, null, exchange, "PROCESSING_ERROR", "authentication failed"));
        } else {
            String msisdn = normalize(exchange.getRequestHeaders().getFirst("MSISDN"));
            Document request = operation.equals("addremovesoc") ? XmlExchange.readXml(exchange) : null;
            String soc = request == null ? null : XmlExchange.text(request, "soccode");
            String op = request == null ? null : XmlExchange.text(request, "operation");
            if (msisdn == null) {
                XmlExchange.send(exchange, 400, answer(null, null, exchange, "PROCESSING_ERROR", "no MSISDN"));
            } else if (operation.equals("addremovesoc")
                    && (!SOC_FREE.equals(soc) && !SOC_PAID.equals(soc) || !"ADD".equals(op) && !"REMOVE".equals(op))) {
                XmlExchange.send(exchange, 400, answer(msisdn, null, exchange, "PROCESSING_ERROR", "bad request body"));
            } else {
                synchronized (this) {
                    Line line = lines.get(msisdn);
                    String[] error;
                    if (line == null) {
                        error = new String[] {"UNSUPPORTED_ACCOUNT_TYPE", "unknown subscriber"};
                    } else if (op == null) {
                        error = null;
                    } else {
                        error = "ADD".equals(op) ? add(line, soc) : remove(line, soc);
                    }
                    XmlExchange.send(exchange, 200, answer(msisdn, line, exchange,
                            error == null ? "NONE" : error[0], error == null ? null : error[1]));
                }
            }
        }
    }

    /** Adds the SOC; null on success, else {errorCode, errorMsg}. */
    private String[] add(Line line, String soc) {
        if (line.socs.contains(soc)) {
            return new String[] {"ADD_FEATURE_FAILED", "the line already has " + soc};
        }
        if (SOC_FREE.equals(soc)) {
            if (line.socs.contains(SOC_PAID)) {
                return new String[] {"ADD_FEATURE_FAILED", "the line already has " + SOC_PAID};
            }
            if (line.hadFeature) {
                return new String[] {"TRIAL_LIMIT_EXCEEDED", "the free trial was already used"};
            }
            if (!line.upgradeEligible) {
                return new String[] {"ADD_FEATURE_FAILED", "the line is not eligible"};
            }
            line.trialEnd = System.currentTimeMillis() + TRIAL_DAYS * DAY_MS;
        } else {
            if (!line.upgradeEligible) {
                return new String[] {"ADD_FEATURE_FAILED", "the line is not eligible for an upgrade"};
            }
            if (!line.paid.contains(soc)) {
                return new String[] {"ADD_FEATURE_FAILED", "payment declined: " + soc + " is not paid"};
            }
            line.socs.remove(SOC_FREE);
        }
        line.socs.add(soc);
        line.hadFeature = true;
        return null;
    }

    private String[] remove(Line line, String soc) {
        if (!line.socs.remove(soc)) {
            return new String[] {"REMOVE_FEATURE_FAILED", "the line has no " + soc};
        }
        line.paid.remove(soc);
        return null;
    }

    private CharSequence answer(String msisdn, Line line, HttpExchange exchange, String errorCode, String errorMsg) {
        StringBuilder xml = new StringBuilder("<userStatusResponse>");
        XmlExchange.element(xml, "result", line != null && "NONE".equals(errorCode));
        XmlExchange.element(xml, "errorCode", errorCode);
        XmlExchange.element(xml, "errorMsg", errorMsg);
        XmlExchange.element(xml, "msisdn", msisdn);
        if (line != null) {
            XmlExchange.element(xml, "imei", exchange.getRequestHeaders().getFirst("TMO-IMEI"));
            XmlExchange.element(xml, "serviceType", exchange.getRequestHeaders().getFirst("serviceType"));
            long now = System.currentTimeMillis();
            int daysLeft = (int) Math.max(0, (line.trialEnd - now + DAY_MS - 1) / DAY_MS);
            String status, subscription = null, vmtt = null;
            if (line.socs.contains(SOC_PAID)) {
                status = "ACTIVE"; subscription = "P"; vmtt = "BASE";
            } else if (line.socs.contains(SOC_FREE)) {
                subscription = "F";
                status = daysLeft > 0 ? "ACTIVE" : "FREE_TRIAL_EXPIRED";
                vmtt = daysLeft > 0 ? "FREE" : null;
            } else {
                status = line.hadFeature ? "INACTIVE" : "USER_NOT_EXIST";
            }
            XmlExchange.element(xml, "status", status);
            XmlExchange.element(xml, "subscriptionType", subscription);
            XmlExchange.element(xml, "upgradeEligible", line.upgradeEligible);
            XmlExchange.element(xml, "trialDaysLeft", line.socs.contains(SOC_FREE) ? daysLeft : 0);
            XmlExchange.element(xml, "customerType", line.customerType);
            XmlExchange.element(xml, "pnb", "BASE");
            XmlExchange.element(xml, "vmtt", vmtt);
        }
        return xml.append("</userStatusResponse>");
    }

    /** username must match; password = hex SHA-256 of (UTC header + passcode), UTC near now. */
    private boolean authenticated(HttpExchange exchange) {
        String user = exchange.getRequestHeaders().getFirst("username");
        String utc = exchange.getRequestHeaders().getFirst("UTC");
        String password = exchange.getRequestHeaders().getFirst("password");
        String expectedUser, code;
        synchronized (this) {
            expectedUser = username;
            code = passcode;
        }
        if (!expectedUser.equals(user) || utc == null || password == null
                || !utc.matches("\\d\\d:\\d\\d:\\d\\d")) {
            return false;
        }
        String[] hms = utc.split(":");
        long sent = Integer.parseInt(hms[0]) * 3600L + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
        long now = (System.currentTimeMillis() / 1000) % 86400;
        long skew = Math.abs(now - sent);
        if (Math.min(skew, 86400 - skew) > MAX_CLOCK_SKEW_S) {
            return false;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((utc + code).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString().equalsIgnoreCase(password);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** Digits only, with the country code 1 before a 10-digit number (as the app's Utility does). */
    static String normalize(String msisdn) {
        if (msisdn == null) {
            return null;
        }
        String digits = msisdn.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return null;
        }
        return digits.length() == 10 ? "1" + digits : digits;
    }
}
