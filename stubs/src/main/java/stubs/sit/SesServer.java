/*
 * A local stand-in for the sign-in (SES/SIT) server.
 *
 * It listens on 127.0.0.1 on the port given to the constructor (0 = any free port; getPort() tells
 * which), between start() and stop(). setRefusing(true) makes it refuse every request.
 *
 * It speaks the protocol of the app's SIT agent (com.valsaro.tmoid.helperlib.sit): an HTTP POST
 * (any path) whose body is a JSON array of requests, gzip-compressed when the request says
 * "Content-Encoding: gzip", answered with a JSON array holding one answer per request, in order.
 * The header "Service-Name" names the SIT service the requests are made for. The first request of
 * every batch is a "3gppAuthentication" that identifies the device:
 *  - with an "imsi-eap" identity or an "aka-challenge-rsp": 1004, since no SIM is known here for
 *    EAP-AKA;
 *  - else: the device itself, by its "device-id" (as the operator network identifies a device that
 *    talks over mobile data). A device not added with addDevice gets a new line.
 * The other requests are served for the identified line:
 *  - getMSISDN: the line's MSISDN and the fingerprint of the named service;
 *  - manageService, operation 5: a new session instance token for the service in "service-item"
 *    (its "service-fingerprint", when given, must be this server's fingerprint of the service);
 *    tokens are remembered with their line and expiry (getMsisdnForToken);
 *  - managePushToken: operation 0 registers the push token of the line for the service, 1 removes it;
 *  - manageConnectivity: acknowledged; operation 3 (configure) also returns the device
 *    configuration stored for the "device-group" (setDeviceConfig), Base64-encoded.
 * Response codes: 1000 success, 1004 AKA authentication failed,
 * 1001 invalid request, and RESPONSE_CODE_REFUSED for every request while setRefusing(true).
 * No TLS: the SES url the app is given must be an http:// url of this server.
 */
package stubs.sit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SesServer {

    public static final int RESPONSE_CODE_SUCCESS = 1000;
    public static final int RESPONSE_CODE_INVALID_REQUEST = 1001;
    public static final int RESPONSE_CODE_AKA_AUTHENTICATION_FAILED = 1004;
    public static final int RESPONSE_CODE_REFUSED = 1500;

    public static final int OPERATION_INSTANCE_TOKEN = 5;
    public static final int OPERATION_PUSH_TOKEN_REGISTER = 0;
    public static final int OPERATION_PUSH_TOKEN_REMOVE = 1;
    public static final int OPERATION_CONNECTIVITY_CONFIGURE = 3;

    private static final String SERVICE_NAME_HEADER = "Service-Name";
    private static final String DEFAULT_MSISDN_PREFIX = "1555";

    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    private final byte[] serverSecret = new byte[32];

    private HttpServer server;
    private ExecutorService executor;

    private volatile boolean refusing;
    private long tokenLifetimeMillis = 24L * 60 * 60 * 1000;
    private int allocatedLines;

    private final Map<String, Line> linesByDevice = new HashMap<>();
    private final Map<String, SessionToken> sessionTokens = new HashMap<>();
    /** "msisdn/service" -> service instance id. */
    private final Map<String, String> serviceInstances = new HashMap<>();
    /** "msisdn/service" -> push token. */
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, String> deviceConfigs = new HashMap<>();

    private static final class Line {
        final String msisdn;

        Line(String msisdn) {
            this.msisdn = msisdn;
        }
    }

    private static final class SessionToken {
        final String msisdn;
        final String serviceName;
        final long expiresAt;

        SessionToken(String msisdn, String serviceName, long expiresAt) {
            this.msisdn = msisdn;
            this.serviceName = serviceName;
            this.expiresAt = expiresAt;
        }
    }

    /** The outcome of a batch's 3gppAuthentication request. */
    private static final class Authentication {
        final JsonObject answer;
        final Line line;

        Authentication(JsonObject answer, Line line) {
            this.answer = answer;
            this.line = line;
        }
    }

    /**
     * @param port the port to listen on, 0 for any free port
     */
    public SesServer(int port) {
        this.requestedPort = port;
        random.nextBytes(serverSecret);
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** The url to give the app as its SES url. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/generic_devices";
    }

    /** While true every request is answered with {@link #RESPONSE_CODE_REFUSED}. */
    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    /** A line for a device that is identified by its device id. */
    public synchronized void addDevice(String deviceId, String msisdn) {
        linesByDevice.put(deviceId, new Line(msisdn));
    }

    /** The device configuration (JSON text) that manageConnectivity returns for the device group. */
    public synchronized void setDeviceConfig(String deviceGroup, String deviceConfig) {
        deviceConfigs.put(deviceGroup, deviceConfig);
    }

    /** The MSISDN a session instance token was issued to, null when unknown or expired. */
    public synchronized String getMsisdnForToken(String sessionInstanceToken) {
        SessionToken token = sessionTokens.get(sessionInstanceToken);
        return token != null && token.expiresAt > System.currentTimeMillis() ? token.msisdn : null;
    }

    /** The service a session instance token was issued for, null when unknown. */
    public synchronized String getServiceForToken(String sessionInstanceToken) {
        SessionToken token = sessionTokens.get(sessionInstanceToken);
        return token != null ? token.serviceName : null;
    }

    /** The fingerprint getMSISDN reports for a service. */
    public String getServiceFingerprint(String serviceName) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(serverSecret);
            sha256.update(String.valueOf(serviceName).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : sha256.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /*
      HTTP
     */

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            JsonArray requests;
            try {
                requests = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray();
            } catch (JsonParseException | IllegalStateException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            JsonArray answers = process(requests, exchange.getRequestHeaders().getFirst(SERVICE_NAME_HEADER));
            byte[] answer = answers.toString().getBytes(StandardCharsets.UTF_8);
            String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
                ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(compressed);
                gzip.write(answer);
                gzip.close();
                answer = compressed.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /*
      Requests
     */

    private synchronized JsonArray process(JsonArray requests, String serviceName) {
        JsonArray answers = new JsonArray();
        if (refusing) {
            for (JsonElement request : requests) {
                answers.add(answer(request, RESPONSE_CODE_REFUSED));
            }
            return answers;
        }
        Authentication authentication = null;
        for (int i = 0; i < requests.size(); i++) {
            JsonElement request = requests.get(i);
            if (!request.isJsonObject()) {
                answers.add(answer(request, RESPONSE_CODE_INVALID_REQUEST));
                continue;
            }
            JsonObject object = request.getAsJsonObject();
            String method = string(object, "method");
            if (i == 0) {
                if (!"3gppAuthentication".equals(method)) {
                    answers.add(answer(object, RESPONSE_CODE_INVALID_REQUEST));
                    authentication = new Authentication(answer(object, RESPONSE_CODE_INVALID_REQUEST), null);
                    continue;
                }
                authentication = authenticate(object);
                answers.add(authentication.answer);
                continue;
            }
            int authenticationCode = authentication.answer.get("response-code").getAsInt();
            if (authenticationCode != RESPONSE_CODE_SUCCESS) {
                answers.add(answer(object, authenticationCode));
            } else if ("getMSISDN".equals(method)) {
                answers.add(getMsisdn(object, authentication.line, serviceName));
            } else if ("manageService".equals(method)) {
                answers.add(manageService(object, authentication.line));
            } else if ("managePushToken".equals(method)) {
                answers.add(managePushToken(object, authentication.line));
            } else if ("manageConnectivity".equals(method)) {
                answers.add(manageConnectivity(object));
            } else {
                answers.add(answer(object, RESPONSE_CODE_INVALID_REQUEST));
            }
        }
        return answers;
    }

    private Authentication authenticate(JsonObject request) {
        String deviceId = string(request, "device-id");
        if (deviceId == null || deviceId.isEmpty()) {
            return new Authentication(answer(request, RESPONSE_CODE_INVALID_REQUEST), null);
        }
        if (string(request, "imsi-eap") != null || string(request, "aka-challenge-rsp") != null) {
            return new Authentication(answer(request, RESPONSE_CODE_AKA_AUTHENTICATION_FAILED), null);
        }
        Line line = linesByDevice.get(deviceId);
        if (line == null) {
            line = new Line(DEFAULT_MSISDN_PREFIX + String.format(Locale.US, "%07d", ++allocatedLines));
            linesByDevice.put(deviceId, line);
        }
        return new Authentication(answer(request, RESPONSE_CODE_SUCCESS), line);
    }

    private JsonObject getMsisdn(JsonObject request, Line line, String serviceName) {
        JsonObject answer = answer(request, RESPONSE_CODE_SUCCESS);
        answer.addProperty("msisdn", line.msisdn);
        answer.addProperty("service-fingerprint", getServiceFingerprint(serviceName));
        return answer;
    }

    private JsonObject manageService(JsonObject request, Line line) {
        JsonObject serviceItem = request.has("service-item") && request.get("service-item").isJsonObject()
                ? request.getAsJsonObject("service-item") : null;
        String serviceName = serviceItem != null ? string(serviceItem, "service-name") : null;
        String fingerprint = serviceItem != null ? string(serviceItem, "service-fingerprint") : null;
        if (integer(request, "operation") != OPERATION_INSTANCE_TOKEN || serviceName == null || serviceName.isEmpty()
                || (fingerprint != null && !fingerprint.equals(getServiceFingerprint(serviceName)))) {
            return answer(request, RESPONSE_CODE_INVALID_REQUEST);
        }
        String instanceKey = line.msisdn + "/" + serviceName;
        String instanceId = serviceInstances.get(instanceKey);
        if (instanceId == null) {
            instanceId = UUID.randomUUID().toString();
            serviceInstances.put(instanceKey, instanceId);
        }
        String token = newToken(32);
        long expiresAt = System.currentTimeMillis() + tokenLifetimeMillis;
        sessionTokens.put(token, new SessionToken(line.msisdn, serviceName, expiresAt));

        JsonObject serviceInstance = new JsonObject();
        serviceInstance.addProperty("service-name", serviceName);
        serviceInstance.addProperty("service-instance-id", instanceId);
        JsonObject instanceToken = new JsonObject();
        instanceToken.addProperty("service-instance-token", token);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        instanceToken.addProperty("expiration-time", format.format(new Date(expiresAt)));
        JsonObject answer = answer(request, RESPONSE_CODE_SUCCESS);
        answer.add("service-instance", serviceInstance);
        answer.add("instance-token", instanceToken);
        return answer;
    }

    private JsonObject managePushToken(JsonObject request, Line line) {
        String msisdn = string(request, "msisdn");
        String serviceName = string(request, "service-name");
        String pushToken = string(request, "push-token");
        int operation = integer(request, "operation");
        if (serviceName == null || serviceName.isEmpty() || (msisdn != null && !sameNumber(msisdn, line.msisdn))) {
            return answer(request, RESPONSE_CODE_INVALID_REQUEST);
        }
        String key = line.msisdn + "/" + serviceName;
        if (operation == OPERATION_PUSH_TOKEN_REGISTER && pushToken != null && !pushToken.isEmpty()) {
            pushTokens.put(key, pushToken);
        } else if (operation == OPERATION_PUSH_TOKEN_REMOVE) {
            pushTokens.remove(key);
        } else {
            return answer(request, RESPONSE_CODE_INVALID_REQUEST);
        }
        return answer(request, RESPONSE_CODE_SUCCESS);
    }

    private JsonObject manageConnectivity(JsonObject request) {
        JsonObject answer = answer(request, RESPONSE_CODE_SUCCESS);
        String deviceConfig = deviceConfigs.get(string(request, "device-group"));
        if (integer(request, "operation") == OPERATION_CONNECTIVITY_CONFIGURE && deviceConfig != null) {
            answer.addProperty("device-config",
                    Base64.getEncoder().encodeToString(deviceConfig.getBytes(StandardCharsets.UTF_8)));
        }
        return answer;
    }

    private static JsonObject answer(JsonElement request, int responseCode) {
        JsonObject answer = new JsonObject();
        if (request.isJsonObject() && request.getAsJsonObject().has("message-id")) {
            answer.add("message-id", request.getAsJsonObject().get("message-id"));
        }
        answer.addProperty("response-code", responseCode);
        return answer;
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static int integer(JsonObject object, String name) {
        JsonElement element = object.get(name);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsInt() : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Equal digits, or one number is the other with a country code in front. */
    private static boolean sameNumber(String a, String b) {
        String digitsA = a.replaceAll("\\D", "");
        String digitsB = b.replaceAll("\\D", "");
        return !digitsA.isEmpty() && !digitsB.isEmpty() && (digitsA.endsWith(digitsB) || digitsB.endsWith(digitsA));
    }

    private String newToken(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
