/*
 * A local stand-in for the carrier's voicemail-to-email web service (VWI).
 *
 * It stores, per line (MSISDN), whether voicemail to email is on and the addresses, and answers the
 * two calls of the app's myaccount/VWIService over plain HTTP:
 *  - GET {base}GetVm2Email.xml[?vm2webid=ID]  -> the stored state;
 *  - PUT {base}PutVm2Email.xml[?vm2webid=ID]  body <vm2emailstatus><vm2EmailEnabled>true|false
 *        </vm2EmailEnabled><vm2EmailAddresses><vm2EmailAddress>a@b.c</vm2EmailAddress>...
 *        </vm2EmailAddresses></vm2emailstatus>  -> stores it and answers the new state.
 * base = getBaseUrl() = http://127.0.0.1:PORT/voicemailweb/. Answers are the XML VM2EmailInfo parses:
 * <vm2emailstatus> with result, msisdn, vm2WebID, errorCode (0 ok, -1 no MSISDN, -2 service error),
 * errorMsg, vm2EmailEnabled and vm2EmailAddresses/vm2EmailAddress.
 * The line is found by the vm2webid this service issued (each answer carries the line's id), else
 * by an "MSISDN" header (as the carrier's gateway adds it), else by the device id in "TMO-IMEI" for a
 * device the test attached to a line with addDevice (as the operator network knows the device);
 * when none of these names a line the answer is errorCode -1. failNext(status) makes the next call
 * fail.
 */
package stubs.myaccount;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VoicemailWebServer {

    public static final String BASE_PATH = "/voicemailweb/";
    public static final String ERROR_NONE = "0", ERROR_NO_MSISDN = "-1", ERROR_SERVICE = "-2";

    private static final String ADDRESS = "[^@\\s<>]+@[^@\\s<>]+\\.[^@\\s<>]+";

    /** The voicemail-to-email settings of one line. */
    private static class Mailbox {
        final String msisdn;
        final String webId = UUID.randomUUID().toString().replace("-", "");
        boolean enabled;
        List<String> addresses = new ArrayList<String>();

        Mailbox(String msisdn) {
            this.msisdn = msisdn;
        }
    }

    private final HttpServer server;
    private final Map<String, Mailbox> mailboxes = new HashMap<String, Mailbox>();
    private final Map<String, String> lineOfDevice = new HashMap<String, String>();
    private Integer failNext;

    public VoicemailWebServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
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

    /** The value for the app's VWI host setting (ends with "/", as the app appends paths). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + BASE_PATH;
    }

    /** Attaches a device (its id as sent in TMO-IMEI) to a line, as the operator network knows it. */
    public synchronized void addDevice(String deviceId, String msisdn) {
        lineOfDevice.put(deviceId, MyAccountServer.normalize(msisdn));
    }

    /** Presets a line's state. */
    public synchronized void setStatus(String msisdn, boolean enabled, List<String> addresses) {
        Mailbox mailbox = mailbox(MyAccountServer.normalize(msisdn));
        mailbox.enabled = enabled;
        mailbox.addresses = new ArrayList<String>(addresses);
    }

    public synchronized boolean isEnabled(String msisdn) {
        return mailbox(MyAccountServer.normalize(msisdn)).enabled;
    }

    public synchronized List<String> getAddresses(String msisdn) {
        return new ArrayList<String>(mailbox(MyAccountServer.normalize(msisdn)).addresses);
    }

    /** The vm2webid this service gives the line. */
    public synchronized String getVm2WebId(String msisdn) {
        return mailbox(MyAccountServer.normalize(msisdn)).webId;
    }

    /** The next request is answered with this HTTP status (200: result false, errorCode -2). */
    public synchronized void failNext(int status) {
        failNext = status;
    }

    private Mailbox mailbox(String msisdn) {
        Mailbox mailbox = mailboxes.get(msisdn);
        if (mailbox == null) {
            mailbox = new Mailbox(msisdn);
            mailboxes.put(msisdn, mailbox);
        }
        return mailbox;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String resource = path.startsWith(BASE_PATH) ? path.substring(BASE_PATH.length()) : "";
        String method = exchange.getRequestMethod();
        Integer failure;
        synchronized (this) {
            failure = failNext;
            failNext = null;
        }
        if (failure != null) {
            XmlExchange.send(exchange, failure, answer(null, ERROR_SERVICE, "service failure"));
        } else if (!resource.equals("GetVm2Email.xml") && !resource.equals("PutVm2Email.xml")) {
            XmlExchange.send(exchange, 404, answer(null, ERROR_SERVICE, "no such resource " + path));
        } else if (!method.equals(resource.equals("GetVm2Email.xml") ? "GET" : "PUT")) {
            XmlExchange.send(exchange, 405, answer(null, ERROR_SERVICE, method + " not allowed"));
        } else {
            Document request = method.equals("PUT") ? XmlExchange.readXml(exchange) : null;
            synchronized (this) {
                String webId = queryParameter(exchange, "vm2webid");
                String msisdn = null;
                if (webId != null) {
                    for (Mailbox mailbox : mailboxes.values()) {
                        if (mailbox.webId.equals(webId)) {
                            msisdn = mailbox.msisdn;
                        }
                    }
                    if (msisdn == null) {
                        XmlExchange.send(exchange, 200, answer(null, ERROR_SERVICE, "unknown vm2webid"));
                        return;
                    }
                } else {
                    msisdn = MyAccountServer.normalize(exchange.getRequestHeaders().getFirst("MSISDN"));
                    String device = exchange.getRequestHeaders().getFirst("TMO-IMEI");
                    if (msisdn == null && device != null) {
                        msisdn = lineOfDevice.get(device);
                    }
                }
                if (msisdn == null) {
                    XmlExchange.send(exchange, 200, answer(null, ERROR_NO_MSISDN, "the line is not identified"));
                    return;
                }
                Mailbox mailbox = mailbox(msisdn);
                String error = request == null && method.equals("PUT") ? "malformed request" : null;
                if (request != null) {
                    error = update(mailbox, request);
                }
                XmlExchange.send(exchange, 200, answer(mailbox, error == null ? ERROR_NONE : ERROR_SERVICE, error));
            }
        }
    }

    /** Stores the PUT body; null on success, else the error message (nothing is changed). */
    private String update(Mailbox mailbox, Document request) {
        String enabled = XmlExchange.text(request, "vm2EmailEnabled");
        List<String> addresses = XmlExchange.texts(request, "vm2EmailAddress");
        if (!"true".equals(enabled) && !"false".equals(enabled)) {
            return "vm2EmailEnabled must be true or false";
        }
        for (String address : addresses) {
            if (!address.matches(ADDRESS)) {
                return "invalid address " + address;
            }
        }
        if ("true".equals(enabled) && addresses.isEmpty()) {
            return "no address to send voicemails to";
        }
        mailbox.enabled = "true".equals(enabled);
        mailbox.addresses = addresses;
        return null;
    }

    private CharSequence answer(Mailbox mailbox, String errorCode, String errorMsg) {
        StringBuilder xml = new StringBuilder("<vm2emailstatus>");
        XmlExchange.element(xml, "result", mailbox != null && ERROR_NONE.equals(errorCode));
        XmlExchange.element(xml, "errorCode", errorCode);
        XmlExchange.element(xml, "errorMsg", errorMsg);
        if (mailbox != null) {
            XmlExchange.element(xml, "msisdn", mailbox.msisdn);
            XmlExchange.element(xml, "vm2WebID", mailbox.webId);
            XmlExchange.element(xml, "vm2EmailEnabled", mailbox.enabled);
            xml.append("<vm2EmailAddresses>");
            for (String address : mailbox.addresses) {
                XmlExchange.element(xml, "vm2EmailAddress", address);
            }
            xml.append("</vm2EmailAddresses>");
        }
        return xml.append("</vm2emailstatus>");
    }

    private static String queryParameter(HttpExchange exchange, String name) throws UnsupportedEncodingException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name) && eq < pair.length() - 1) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return null;
    }
}
