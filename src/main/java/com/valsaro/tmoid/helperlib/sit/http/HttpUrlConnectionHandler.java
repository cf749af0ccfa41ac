/*
 * Sends one request to the SIT server and returns the parsed answer. The request's JSON is
 * compressed and posted with a fixed length. The response code is checked, and the body is read
 * and decompressed when the server marks it gzip. postRequest then turns that text into the
 * caller's type; for a MultiResponse it splits a JSON array into one string per entry. Every
 * failure, whether I/O, a non-200 status or an unparsable answer, reaches the caller as a
 * SitServerCommunicationErrorException. The connection is disconnected on every path, and
 * release() hands cleanup to the shared Connection.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.net.Network;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.valsaro.tmoid.agent.utils.Utils;
import com.valsaro.tmoid.helperlib.sit.SitErrorType;
import com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException;
import com.valsaro.tmoid.helperlib.sit.mobileconnhelper.Connection;
import com.valsaro.tmoid.helperlib.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Posts requests to the SIT server over one {@link Connection}: the body is the request's JSON,
 * gzip-compressed; the answer is JSON (a JSON array for a multi-request), gzip-compressed when the
 * server says so. A socket bound to the connection's mobile network is used when the connection
 * has one.
 */
public class HttpUrlConnectionHandler extends HttpHandler {

    private static final String LOG_TAG = "TMO-Agent.HttpHandler";

    /** Names the SIT service the request is made for. */
    static final String SERVICE_NAME_HEADER = "Service-Name";

    /**
     * Used for both the connect and the read timeout, so one call can wait up to about 60 seconds
     * in total before an IOException.
     */
    private static final int TIMEOUT_MS = 30000;
    private static final String GZIP = "gzip";

    /**
     * Supplies the URL and the optional Network for every post, and is released through release();
     * the handler does not create it.
     */
    private final Connection connection;
    private final Utils.UserInfo userInfo;

    /**
     * @param serviceName the service the requests are made for; null for the default service,
     *                    {@link #SERVICE_NAME_UNNECESSARY} when the requests need none
     */
    public HttpUrlConnectionHandler(Connection connection, String serviceName, Utils.UserInfo userInfo) {
        this.connection = connection;
        this.userInfo = userInfo;
        // A null service name is replaced here, so mServiceName is never null when post() later
        // compares or sends it.
        this.mServiceName = serviceName != null ? serviceName : DEFAULT_SERVICE_NAME;
    }

    @Override
    public String postJsonRequest(String jsonBody) throws SitServerCommunicationErrorException {
        return post(jsonBody, mServiceName);
    }

    /**
     * The serviceName argument decides the Service-Name header per call. This lets one handler
     * send some requests with its own service and others with none.
     */
    private String post(String jsonBody, String serviceName) throws SitServerCommunicationErrorException {
        HttpURLConnection http = null;
        try {
            URL url = new URL(connection.getUrl());
            Network network = connection.getNetwork();
            // With a Network, the socket is opened on that network rather than on the system
            // default route. Without one, the default route is used.
            http = (HttpURLConnection) (network != null ? network.openConnection(url) : url.openConnection());
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setUseCaches(false);
            http.setConnectTimeout(TIMEOUT_MS);
            http.setReadTimeout(TIMEOUT_MS);
            http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            http.setRequestProperty("Content-Encoding", GZIP);
            http.setRequestProperty("Accept", "application/json");
            http.setRequestProperty("Accept-Encoding", GZIP);
            http.setRequestProperty("User-Agent", getUserAgentData(userInfo));
            // The SERVICE_NAME_UNNECESSARY marker leaves the header out entirely rather than
            // sending the marker text as a value.
            if (!SERVICE_NAME_UNNECESSARY.equals(serviceName)) {
                http.setRequestProperty(SERVICE_NAME_HEADER, serviceName);
            }

            // The body is compressed before its length is known. The length sent is the compressed
            // size, not the size of the JSON text.
            byte[] body = Util.gzipCompress(jsonBody.getBytes(StandardCharsets.UTF_8));
            // Fixes Content-Length to the compressed size and streams the body without buffering.
            // This must come before getOutputStream(), and writing more or fewer bytes than this
            // count fails the request.
            http.setFixedLengthStreamingMode(body.length);
            OutputStream out = http.getOutputStream();
            try {
                out.write(body);
            } finally {
                // Closing the stream finishes the body; getResponseCode below then sends it and
                // waits for the answer.
                out.close();
            }

            int status = http.getResponseCode();
            // Only 200 counts as success. A 204 or any other 2xx is treated like an error, and the
            // status is carried in the exception.
            if (status != HttpURLConnection.HTTP_OK) {
                Log.d(LOG_TAG, "SIT server answered HTTP " + status);
                throw new SitServerCommunicationErrorException(SitErrorType.OTHER, status);
            }
            byte[] answer = readFully(http.getInputStream());
            // Picks decompression from the response's Content-Encoding header, ignoring case. A
            // missing header (null) falls through to reading the bytes as plain UTF-8.
            return GZIP.equalsIgnoreCase(http.getContentEncoding())
                    ? Util.gzipExtract(answer)
                    : new String(answer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.d(LOG_TAG, "request to the SIT server failed", e);
            throw new SitServerCommunicationErrorException(SitErrorType.OTHER,
                    "SIT server communication failed: " + e.getMessage(), e);
        } finally {
            // http stays null if the URL or openConnection failed, so there is nothing to
            // disconnect then.
            if (http != null) {
                http.disconnect();
            }
        }
    }

    /**
     * Sends the request and reads the answer as {@code typeOfT}; a {@link MultiResponse} gets one
     * JSON entry per element of the answer's array. An AKA token request only authenticates the
     * device, so it names no service.
     */
    @Override
    public <T> T postRequest(BaseRequest request, Class<T> typeOfT) throws SitServerCommunicationErrorException {
        String json = request.toJson();
        // Guards against a request whose toJson returns null.
        if (json == null) {
            throw new SitServerCommunicationErrorException(SitErrorType.OTHER, "request could not be written as JSON");
        }
        // Requests of type AkaTokenRequestWith3GppAuth are posted with no Service-Name header;
        // every other request uses the handler's service name.
        String answer = post(json, request instanceof AkaTokenRequestWith3GppAuth ? SERVICE_NAME_UNNECESSARY : mServiceName);
        try {
            // Checks the target type, not the request, so any MultiResponse subclass takes the
            // array path.
            if (MultiResponse.class.isAssignableFrom(typeOfT)) {
                // If the answer is valid JSON but not an array, getAsJsonArray throws
                // IllegalStateException. Text that is not JSON throws a JsonParseException. Both
                // are caught below.
                JsonArray entries = JsonParser.parseString(answer).getAsJsonArray();
                ArrayList<String> responses = new ArrayList<>();
                for (JsonElement entry : entries) {
                    // Each entry is kept as its own JSON text for later typed parsing, and a JSON
                    // null stays a null slot. For example, an answer of [{"a":1},null] gives the
                    // list ["{\"a\":1}", null], so indexes match the array positions.
                    responses.add(entry.isJsonNull() ? null : entry.toString());
                }
                // Needs a no-argument constructor on typeOfT. Without a usable one, reflection
                // throws and the catch below reports the answer as unreadable.
                T response = typeOfT.getDeclaredConstructor().newInstance();
                ((MultiResponse) response).setResponses(responses);
                return response;
            }
            // An empty answer body makes Gson return null, which is turned into an error below
            // instead of reaching the caller.
            T response = new Gson().fromJson(answer, typeOfT);
            if (response == null) {
                throw new SitServerCommunicationErrorException(SitErrorType.OTHER, "empty answer from SIT server");
            }
            return response;
        } catch (JsonParseException | IllegalStateException | ReflectiveOperationException e) {
            throw new SitServerCommunicationErrorException(SitErrorType.OTHER,
                    "unreadable answer from SIT server: " + e.getMessage(), e);
        }
    }

    @Override
    public void release() {
        // Cleanup is delegated entirely to the Connection passed to the constructor.
        connection.release();
    }

    /**
     * Reads until end of stream in 4096-byte chunks and closes the stream even if a read fails.
     * The whole body is held in memory.
     */
    private static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
