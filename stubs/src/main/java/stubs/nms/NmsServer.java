/*
 * A local stand-in for the carrier's NMS message store.
 *
 * It keeps, per box id (the subscriber, "tel:+<MSISDN>"), the VVM service profile, the voicemail
 * PIN, quotas and the stored objects of the folders INBOX (voicemails) and Greetings, and answers
 * the REST resources the app's nms/rest/NMSRestService and NMSService use, all under
 * getBaseUrl() = http://127.0.0.1:PORT/nms/v1/ums/ (the app's "nmsUri" setting):
 *   GET    {box}/vvmserviceProfile[?attribute=A]     the profile {"vvmserviceProfile":{"attributes":..}};
 *                                                     with A: A plus the mandatory VVMOn and NUT
 *   PUT    {box}/vvmserviceProfile                   sets the given attributes (VVMOn, NUT, SMSDirectLink, V2E_ON, ..)
 *   POST   {box}/vvmserviceProfile                   PIN change (PWD + OLD_PWD; 403 "reason-phrase" on a wrong
 *                                                     old PIN) and voicemail-to-email addresses (EmailAddress)
 *   GET    {box}/folders/{folderId}?attrFilter=Quota  quota of the folder {"folder":{"attributes":..}}; the query
 *                                                     may also come percent-encoded inside the path, as the app sends it
 *   POST   {box}/objects/operations/search           {"objectList":{"object":[..],"cursor":..}}: search scope (folder),
 *                                                     Date criteria (minDate=, maxDate=), Date sort, maxEntries, fromCursor
 *   POST   {box}/objects                             deposit (multipart: "root-fields" JSON + "attachments"), 201
 *                                                     {"reference":{"resourceURL":..}}
 *   GET    {box}/objects/{id}                        {"object":{..}}
 *   DELETE {box}/objects/{id}                        removes the object
 *   GET    {box}/objects/{id}/payloadParts/{n}       the content: text parts as they are, other parts Base64 text
 *   PUT    {box}/objects/{id}/flags/{flag}           adds the flag (at most one greeting holds $CNS-Greeting-On)
 *   DELETE {box}/objects/{id}/flags/{flag}           removes it (the app encodes the greeting flag twice: the
 *                                                     label is percent-decoded until it is plain)
 * Every request needs an "Authorization: SIT=<token>" header with a valid token (setValidTokens /
 * setTokenValidator; with neither set, any token is accepted) or gets 401. Unknown boxes and
 * resources get 404. While the profile says VVMOn=false the object resources answer 403 with the
 * reason phrase "VVM Not Active". failNext queues status codes for the next requests.
 */
package stubs.nms;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiPredicate;

public class NmsServer {

    public static final String INBOX = "INBOX";
    public static final String GREETINGS = "Greetings";
    public static final String INBOX_FOLDER_ID = "27a29814-dd8f-43ee-b768-19af98bf1d07";
    public static final String GREETINGS_FOLDER_ID = "c1a7c823-fdd1-4857-8d44-b315444d2a83";
    public static final String BASE_PATH = "/nms/v1/ums/";
    public static final String FLAG_SEEN = "\\Seen";
    public static final String FLAG_DELETED = "\\Deleted";
    public static final String FLAG_GREETING_ON = "$CNS-Greeting-On";
    public static final String REASON_VVM_NOT_ACTIVE = "VVM Not Active";
    public static final String REASON_WRONG_PIN = "Incorrect old PIN";
    public static final String DEFAULT_PIN = "1234";

    /** PIN length rules of the TUI (the OMTP default of 4 to 9 digits). */
    static final int MIN_PIN_LENGTH = 4;
    static final int MAX_PIN_LENGTH = 9;

    private static final String[] MANDATORY_PROFILE_ATTRIBUTES = {"VVMOn", "NUT"};
    private static final Set<String> BOOLEAN_ATTRIBUTES = caseInsensitive("VVMOn", "NUT", "SMSDirectLink", "V2E_ON", "IsBlocked");
    /** Attributes only the carrier sets: not writable through PUT. */
    private static final Set<String> SERVER_ATTRIBUTES = caseInsensitive("IsBlocked", "MigrationStatus", "cosname", "PWD", "OLD_PWD");
    private static final int[] AMR_NB_FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] AMR_WB_FRAME_BYTES = {17, 23, 32, 36, 40, 46, 50, 58, 60, 5, 0, 0, 0, 0, 0, 0};

    /** A test's view of a stored object (a copy: later changes on the server don't show in it). */
    public static final class StoredMessage {
        public final String id;
        public final String folder;
        public final String messageId;
        public final String subject;
        public final Set<String> flags;
        /** The first non-text part (the audio), null when none. */
        public final byte[] audio;

        StoredMessage(StoredObject o) {
            this.id = o.id;
            this.folder = o.folder;
            this.messageId = o.messageId;
            this.subject = o.first("Subject");
            this.flags = Collections.unmodifiableSet(new LinkedHashSet<>(o.flags));
            StoredPart audioPart = o.part(false);
            this.audio = audioPart == null ? null : audioPart.data.clone();
        }

        public boolean isSeen() {
            return flags.contains(FLAG_SEEN);
        }

        public boolean isActiveGreeting() {
            return flags.contains(FLAG_GREETING_ON);
        }

        @Override
        public String toString() {
            return folder + "/" + id + " " + messageId + " " + flags;
        }
    }

    private static final class StoredPart {
        final String contentType;
        final String disposition;
        final byte[] data;

        StoredPart(String contentType, String disposition, byte[] data) {
            this.contentType = contentType;
            this.disposition = disposition;
            this.data = data;
        }

        boolean isText() {
            return contentType.toLowerCase(Locale.US).startsWith("text");
        }
    }

    private static final class StoredObject {
        final String id;
        final String folder;
        final long seq;
        final String messageId;
        final Date date;
        final Map<String, List<String>> attributes = new LinkedHashMap<>();
        final Set<String> flags = new LinkedHashSet<>();
        final List<StoredPart> parts = new ArrayList<>();

        StoredObject(String id, String folder, long seq, String messageId, Date date) {
            this.id = id;
            this.folder = folder;
            this.seq = seq;
            this.messageId = messageId;
            this.date = date;
        }

        String first(String attribute) {
            for (Map.Entry<String, List<String>> e : attributes.entrySet()) {
                if (e.getKey().equalsIgnoreCase(attribute) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        StoredPart part(boolean text) {
            for (StoredPart p : parts) {
                if (p.isText() == text) {
                    return p;
                }
            }
            return null;
        }

        long size() {
            long size = 0;
            for (StoredPart p : parts) {
                size += p.data.length;
            }
            return size;
        }

        String cursorKey() {
            return date.getTime() + "-" + seq;
        }
    }

    private static final class Mailbox {
        final String boxId;
        String pin = DEFAULT_PIN;
        final Map<String, List<String>> profile = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, StoredObject> objects = new LinkedHashMap<>();
        long inboxTotalStorage = 5000000L;
        long inboxMessageQuota = 40L;
        long greetingsTotalStorage = 1000000L;
        long normalGreetingQuota = 1000000L;

        Mailbox(String boxId) {
            this.boxId = boxId;
            profile.put("VVMOn", values("true"));
            profile.put("NUT", values("true"));
            profile.put("MigrationStatus", values("true"));
            profile.put("IsBlocked", values("false"));
            profile.put("SMSDirectLink", values("false"));
            profile.put("V2E_ON", values("false"));
            profile.put("EmailAddress", new ArrayList<String>());
        }

        List<StoredObject> folder(String folder) {
            List<StoredObject> result = new ArrayList<>();
            for (StoredObject o : objects.values()) {
                if (o.folder.equals(folder)) {
                    result.add(o);
                }
            }
            return result;
        }

        long occupied(String folder) {
            long size = 0;
            for (StoredObject o : folder(folder)) {
                size += o.size();
            }
            return size;
        }

        boolean isVvmOff() {
            List<String> vvmOn = profile.get("VVMOn");
            return vvmOn != null && !vvmOn.isEmpty() && "false".equalsIgnoreCase(vvmOn.get(0));
        }
    }

    /** An answer: status, headers and body (null for none). */
    private static final class Reply {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;

        Reply(int status) {
            this.status = status;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final int requestedPort;
    private final Map<String, Mailbox> mailboxes = new LinkedHashMap<>();
    private final Set<String> validTokens = new HashSet<>();
    private final Deque<Map.Entry<Integer, String>> failures = new ArrayDeque<>();
    private final Gson gson = new Gson();
    private BiPredicate<String, String> tokenValidator;
    private long sequence;
    private HttpServer server;
    private ExecutorService executor;

    /** @param port the port to listen on (127.0.0.1), 0 for any free port */
    public NmsServer(int port) {
        this.requestedPort = port;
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

    /** The url to give the app as its NMS url (device config "nmsUri"); it ends with "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + BASE_PATH;
    }

    /**
     * A subscriber's mailbox, with the default profile (VVMOn, NUT, MigrationStatus true; IsBlocked,
     * SMSDirectLink, V2E_ON false; no email address) and PIN {@link #DEFAULT_PIN}. The box id may
     * be given as an MSISDN ("15551234567", "+1555..."), as "tel:+..." or URL-encoded; returns the
     * box id ("tel:+15551234567"). An existing mailbox is kept.
     */
    public synchronized String addMailbox(String boxId) {
        String id = normalizeBoxId(boxId);
        if (!mailboxes.containsKey(id)) {
            mailboxes.put(id, new Mailbox(id));
        }
        return id;
    }

    /** The SIT tokens accepted from now on (replacing the earlier ones). */
    public synchronized void setValidTokens(String... tokens) {
        validTokens.clear();
        validTokens.addAll(Arrays.asList(tokens));
    }

    /** Also accepts a token when this says so for (token, box id of the request), e.g. checked with the SIT server. */
    public synchronized void setTokenValidator(BiPredicate<String, String> validator) {
        this.tokenValidator = validator;
    }

    /** The next request (after those queued before) is answered with this status, whatever it asks. */
    public void failNext(int status) {
        failNext(status, null);
    }

    /** As failNext(status), with a "reason-phrase" header (e.g. "VVM Not Active", "AUTH_SIT-NOT_FOUND"). */
    public synchronized void failNext(int status, String reasonPhrase) {
        failures.add(new AbstractMap.SimpleEntry<>(status, reasonPhrase));
    }

    /**
     * Deposits a voicemail into the INBOX, as the voicemail system does after a call, and returns
     * its object id (null when the mailbox is full: VMMessagesQuota or TotalStorage reached). The
     * duration is read from the audio when it is AMR; the transcription (may be null) becomes a
     * text/plain part and X-Transcription-State "Ready".
     */
    public synchronized String depositVoicemail(String boxId, String from, Date date, byte[] audio,
                                                String audioContentType, String transcription) {
        Mailbox box = mailbox(boxId);
        byte[] text = transcription == null ? null : transcription.getBytes(StandardCharsets.UTF_8);
        long size = audio.length + (text == null ? 0 : text.length);
        if (box.folder(INBOX).size() >= box.inboxMessageQuota || box.occupied(INBOX) + size > box.inboxTotalStorage) {
            return null;
        }
        StoredObject o = newObject(INBOX, null, date);
        o.attributes.put("Date", values(formatDate(o.date)));
        o.attributes.put("From", values(from));
        o.attributes.put("To", values(box.boxId));
        o.attributes.put("Message-Context", values("voice-message"));
        o.attributes.put("Message-Id", values(o.messageId));
        o.attributes.put("Content-Type", values("multipart/mixed"));
        int duration = audioDuration(audio);
        if (duration >= 0) {
            o.attributes.put("Content-Duration", values(String.valueOf(duration)));
        }
        o.parts.add(new StoredPart(audioContentType, "attachment; filename=\"voicemail" + extension(audioContentType) + "\"", audio.clone()));
        if (text != null) {
            o.attributes.put("X-Transcription-State", values("Ready"));
            o.parts.add(new StoredPart("text/plain", "inline", text));
        }
        box.objects.put(o.id, o);
        return o.id;
    }

    /** Deposits a greeting (AMR audio) into Greetings, active or not, and returns its object id. */
    public synchronized String depositGreeting(String boxId, String subject, byte[] audio, boolean active) {
        Mailbox box = mailbox(boxId);
        StoredObject o = newObject(GREETINGS, null, null);
        o.attributes.put("Date", values(formatDate(o.date)));
        o.attributes.put("X-CNS-Greeting-Type", values("normal-greeting"));
        o.attributes.put("Subject", values(subject));
        o.attributes.put("Message-Id", values(o.messageId));
        int duration = audioDuration(audio);
        if (duration >= 0) {
            o.attributes.put("Content-Duration", values(String.valueOf(duration)));
        }
        o.parts.add(new StoredPart("audio/amr", "attachment; filename=\"greeting.amr\"", audio.clone()));
        box.objects.put(o.id, o);
        if (active) {
            addFlag(box, o, FLAG_GREETING_ON);
        }
        return o.id;
    }

    /** The voicemails of the INBOX, oldest first. */
    public synchronized List<StoredMessage> getMessages(String boxId) {
        return snapshot(mailbox(boxId), INBOX);
    }

    /** The greetings, oldest first. */
    public synchronized List<StoredMessage> getGreetings(String boxId) {
        return snapshot(mailbox(boxId), GREETINGS);
    }

    public synchronized String getPin(String boxId) {
        return mailbox(boxId).pin;
    }

    /** A copy of the service profile: attribute name -> values. */
    public synchronized Map<String, List<String>> getProfile(String boxId) {
        Map<String, List<String>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> e : mailbox(boxId).profile.entrySet()) {
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return copy;
    }

    /** Sets a profile attribute as the carrier would (e.g. "IsBlocked", "MigrationStatus", "cosname"); no values removes it. */
    public synchronized void setProfileAttribute(String boxId, String name, String... values) {
        Mailbox box = mailbox(boxId);
        if (values.length == 0) {
            box.profile.remove(name);
        } else {
            box.profile.put(name, new ArrayList<>(Arrays.asList(values)));
        }
    }

    /**
     * The push notification the NMS sends for a new or changed object: the JSON text the app finds
     * under the "push-message" key of the push data (pnsType VM, pnsSubtype VVM for a voicemail,
     * VVG for a greeting).
     */
    public synchronized String pushMessageFor(String boxId, String objectId) {
        Mailbox box = mailbox(boxId);
        StoredObject o = box.objects.get(objectId);
        if (o == null) {
            throw new IllegalArgumentException("no object " + objectId + " in " + box.boxId);
        }
        JsonObject changed = new JsonObject();
        changed.addProperty("parentFolder", folderUrl(box, folderId(o.folder)));
        changed.addProperty("resourceURL", objectUrl(box, o.id));
        changed.addProperty("correlationId", o.messageId);
        if (!o.flags.isEmpty()) {
            changed.add("flags", flagsJson(o));
        }
        JsonObject event = new JsonObject();
        event.add("changedObject", changed);
        JsonArray events = new JsonArray();
        events.add(event);
        JsonObject eventList = new JsonObject();
        eventList.add("nmsEvent", events);
        JsonObject recipient = new JsonObject();
        recipient.addProperty("uri", box.boxId);
        JsonArray recipients = new JsonArray();
        recipients.add(recipient);
        JsonObject push = new JsonObject();
        push.addProperty("serviceName", "vvm");
        push.addProperty("pnsType", "VM");
        push.addProperty("pnsSubtype", GREETINGS.equals(o.folder) ? "VVG" : "VVM");
        push.add("recipients", recipients);
        push.add("nmsEventList", eventList);
        return gson.toJson(push);
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                reply = dispatch(exchange.getRequestMethod(), exchange.getRequestURI(), exchange.getRequestHeaders(), body);
            }
        } catch (RuntimeException e) {
            reply = error(500, "server error: " + e);
        }
        try {
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                exchange.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            if (reply.body == null || reply.body.length == 0 || "HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(reply.status, -1);
            } else {
                exchange.sendResponseHeaders(reply.status, reply.body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply.body);
                out.flush();
            }
        } finally {
            exchange.close();
        }
    }

    private Reply dispatch(String method, URI uri, Headers headers, byte[] body) {
        Map.Entry<Integer, String> failure = failures.poll();
        if (failure != null) {
            return error(failure.getKey(), "failure requested by the test", failure.getValue());
        }
        String rawPath = uri.getRawPath();
        if (rawPath == null || !rawPath.startsWith(BASE_PATH) || rawPath.length() == BASE_PATH.length()) {
            return error(404, "unknown resource " + rawPath);
        }
        List<String> seg = new ArrayList<>();
        for (String s : rawPath.substring(BASE_PATH.length()).split("/")) {
            seg.add(percentDecode(s));
        }
        String boxId = normalizeBoxId(seg.get(0));
        if (!isAuthorized(headers, boxId)) {
            return error(401, "missing or invalid SIT token").header("WWW-Authenticate", "SIT realm=\"nms\"");
        }
        Mailbox box = mailboxes.get(boxId);
        if (box == null) {
            return error(404, "no mailbox " + boxId);
        }
        if (seg.size() < 2) {
            return error(404, "unknown resource " + rawPath);
        }
        Map<String, String> query = parseQuery(uri.getRawQuery());
        String resource = seg.get(1);
        if (resource.equals("vvmserviceProfile") && seg.size() == 2) {
            switch (method) {
                case "GET":
                    return getProfile(box, query.get("attribute"));
                case "PUT":
                    return putProfile(box, body);
                case "POST":
                    return postProfile(box, body);
                default:
                    return error(405, method + " not allowed");
            }
        }
        if (resource.equals("folders") && seg.size() == 3) {
            String folderId = seg.get(2);
            int q = folderId.indexOf('?');
            if (q >= 0) {
                query.putAll(parseQuery(folderId.substring(q + 1)));
                folderId = folderId.substring(0, q);
            }
            return "GET".equals(method) ? getFolder(box, folderId, query.get("attrFilter")) : error(405, method + " not allowed");
        }
        if (!resource.equals("objects")) {
            return error(404, "unknown resource " + rawPath);
        }
        if (box.isVvmOff()) {
            return error(403, "VVM is not active for " + box.boxId, REASON_VVM_NOT_ACTIVE);
        }
        if (seg.size() == 2) {
            return "POST".equals(method) ? deposit(box, headers.getFirst("Content-Type"), body) : error(405, method + " not allowed");
        }
        if (seg.size() == 4 && seg.get(2).equals("operations") && seg.get(3).equals("search")) {
            return "POST".equals(method) ? search(box, body) : error(405, method + " not allowed");
        }
        StoredObject o = box.objects.get(seg.get(2));
        if (o == null) {
            return error(404, "no object " + seg.get(2));
        }
        if (seg.size() == 3) {
            if ("GET".equals(method)) {
                JsonObject wrapper = new JsonObject();
                wrapper.add("object", objectJson(box, o));
                return json(200, wrapper);
            } else if ("DELETE".equals(method)) {
                box.objects.remove(o.id);
                return new Reply(204);
            }
            return error(405, method + " not allowed");
        }
        if (seg.size() == 5 && seg.get(3).equals("payloadParts")) {
            return "GET".equals(method) ? payloadPart(o, seg.get(4)) : error(405, method + " not allowed");
        }
        if (seg.size() == 5 && seg.get(3).equals("flags")) {
            String flag = seg.get(4);
            for (int i = 0; i < 3 && flag.matches(".*%[0-9A-Fa-f]{2}.*"); i++) {
                flag = percentDecode(flag);
            }
            if (flag.isEmpty()) {
                return error(400, "empty flag");
            }
            if ("PUT".equals(method)) {
                addFlag(box, o, flag);
                return new Reply(204);
            } else if ("DELETE".equals(method)) {
                o.flags.remove(flag);
                return new Reply(204);
            }
            return error(405, method + " not allowed");
        }
        return error(404, "unknown resource " + rawPath);
    }

    private boolean isAuthorized(Headers headers, String boxId) {
        List<String> values = headers.get("Authorization");
        if (values == null) {
            return false;
        }
        for (String value : values) {
            for (String item : value.split(",")) {
                item = item.trim();
                if (!item.startsWith("SIT=")) {
                    continue;
                }
                String token = item.substring(4);
                if (token.isEmpty() || token.equals("null")) {
                    continue;
                }
                if (validTokens.contains(token) || (tokenValidator != null && tokenValidator.test(token, boxId))
                        || (validTokens.isEmpty() && tokenValidator == null)) {
                    return true;
                }
            }
        }
        return false;
    }

    // profile

    private Reply getProfile(Mailbox box, String attribute) {
        Set<String> wanted = null;
        if (attribute != null && !attribute.isEmpty()) {
            wanted = caseInsensitive(attribute.split(","));
            wanted.addAll(Arrays.asList(MANDATORY_PROFILE_ATTRIBUTES));
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, List<String>> e : box.profile.entrySet()) {
            if (wanted == null || wanted.contains(e.getKey())) {
                list.add(attributeJson(e.getKey(), e.getValue()));
            }
        }
        JsonObject profile = new JsonObject();
        profile.add("attributes", attributesJson(list));
        JsonObject wrapper = new JsonObject();
        wrapper.add("vvmserviceProfile", profile);
        return json(200, wrapper);
    }

    /** The attributes of a {"vvmserviceProfile":{"attributes":{"attribute":[..]}}} body, null when it is not one. */
    private Map<String, List<String>> profileAttributes(byte[] body) {
        try {
            JsonObject root = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray list = root.getAsJsonObject("vvmserviceProfile").getAsJsonObject("attributes").getAsJsonArray("attribute");
            Map<String, List<String>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (JsonElement element : list) {
                JsonObject a = element.getAsJsonObject();
                List<String> values = stringValues(a.get("value"));
                values.removeAll(Collections.singleton("")); // an empty entry (a field left blank) is no value
                result.put(a.get("name").getAsString(), values);
            }
            return result;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Reply putProfile(Mailbox box, byte[] body) {
        Map<String, List<String>> attributes = profileAttributes(body);
        if (attributes == null || attributes.isEmpty()) {
            return error(400, "expected a vvmserviceProfile with attributes");
        }
        for (Map.Entry<String, List<String>> e : attributes.entrySet()) {
            if (SERVER_ATTRIBUTES.contains(e.getKey())) {
                return error(400, e.getKey() + " cannot be set here");
            }
            if (BOOLEAN_ATTRIBUTES.contains(e.getKey()) && !isBoolean(e.getValue())) {
                return error(400, e.getKey() + " takes one value, true or false: " + e.getValue());
            }
            if (e.getKey().equalsIgnoreCase("EmailAddress") && !areEmails(e.getValue())) {
                return error(400, "invalid email address in " + e.getValue());
            }
        }
        box.profile.putAll(attributes);
        return new Reply(204);
    }

    private Reply postProfile(Mailbox box, byte[] body) {
        Map<String, List<String>> attributes = profileAttributes(body);
        if (attributes == null || attributes.isEmpty()) {
            return error(400, "expected a vvmserviceProfile with attributes");
        }
        for (String name : attributes.keySet()) {
            if (!name.equalsIgnoreCase("PWD") && !name.equalsIgnoreCase("OLD_PWD") && !name.equalsIgnoreCase("EmailAddress")) {
                return error(400, name + " cannot be posted; use PUT");
            }
        }
        List<String> emails = attributes.get("EmailAddress");
        if (emails != null && !areEmails(emails)) {
            return error(400, "invalid email address in " + emails, "Invalid email address");
        }
        List<String> newPin = attributes.get("PWD");
        if (newPin != null || attributes.containsKey("OLD_PWD")) {
            List<String> oldPin = attributes.get("OLD_PWD");
            if (newPin == null || newPin.size() != 1 || oldPin == null || oldPin.size() != 1) {
                return error(400, "a PIN change needs one PWD and one OLD_PWD");
            }
            if (!box.pin.equals(oldPin.get(0))) {
                return error(403, "old PIN does not match", REASON_WRONG_PIN);
            }
            String pin = newPin.get(0);
            if (pin == null || !pin.matches("[0-9]{" + MIN_PIN_LENGTH + "," + MAX_PIN_LENGTH + "}")) {
                return error(400, "the new PIN must have " + MIN_PIN_LENGTH + " to " + MAX_PIN_LENGTH + " digits", "Invalid new PIN");
            }
            box.pin = pin;
        }
        if (emails != null) {
            box.profile.put("EmailAddress", new ArrayList<>(emails));
        }
        return new Reply(204);
    }

    private static boolean isBoolean(List<String> values) {
        return values.size() == 1 && ("true".equalsIgnoreCase(values.get(0)) || "false".equalsIgnoreCase(values.get(0)));
    }

    private static boolean areEmails(List<String> values) {
        for (String v : values) {
            if (v == null || !v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return false;
            }
        }
        return true;
    }

    // folders

    private Reply getFolder(Mailbox box, String folderId, String attrFilter) {
        String folder = folderName(folderId);
        if (folder == null) {
            return error(404, "no folder " + folderId);
        }
        JsonArray list = new JsonArray();
        if (attrFilter == null || attrFilter.equalsIgnoreCase("Quota")) {
            boolean inbox = INBOX.equals(folder);
            list.add(attributeJson("TotalStorage", values(String.valueOf(inbox ? box.inboxTotalStorage : box.greetingsTotalStorage))));
            list.add(attributeJson("OccupiedStorage", values(String.valueOf(box.occupied(folder)))));
            if (inbox) {
                list.add(attributeJson("VMMessagesQuota", values(String.valueOf(box.inboxMessageQuota))));
                list.add(attributeJson("VMOccupiedMessages", values(String.valueOf(box.folder(INBOX).size()))));
            } else {
                list.add(attributeJson("NormalGreetingQuota", values(String.valueOf(box.normalGreetingQuota))));
            }
        }
        JsonObject f = new JsonObject();
        f.addProperty("resourceURL", folderUrl(box, folderId));
        f.addProperty("name", folder);
        f.add("attributes", attributesJson(list));
        JsonObject wrapper = new JsonObject();
        wrapper.add("folder", f);
        return json(200, wrapper);
    }

    // search

    private Reply search(Mailbox box, byte[] body) {
        JsonObject criteria;
        try {
            criteria = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("selectionCriteria");
        } catch (RuntimeException e) {
            criteria = null;
        }
        if (criteria == null) {
            return error(400, "expected {\"selectionCriteria\":{..}}");
        }
        String folder = null;
        JsonObject scope = criteria.getAsJsonObject("searchScope");
        if (scope != null && scope.has("resourceURL")) {
            String url = scope.get("resourceURL").getAsString();
            int at = url.indexOf("/folders/");
            if (at < 0) {
                return error(400, "search scope is not a folder: " + url);
            }
            String folderId = url.substring(at + "/folders/".length()).split("[/?]")[0];
            folder = folderName(folderId);
            if (folder == null) {
                return error(404, "no folder " + folderId);
            }
        }
        Date minDate = null;
        Date maxDate = null;
        JsonObject search = criteria.getAsJsonObject("searchCriteria");
        if (search != null && search.has("criterion")) {
            for (JsonElement element : search.getAsJsonArray("criterion")) {
                JsonObject c = element.getAsJsonObject();
                String type = c.has("type") ? c.get("type").getAsString() : "";
                if (!type.equalsIgnoreCase("Date")) {
                    return error(400, "unsupported search criterion " + type);
                }
                for (String item : (c.has("value") ? c.get("value").getAsString() : "").split("[&;]")) {
                    int eq = item.indexOf('=');
                    Date d = eq > 0 ? parseDate(item.substring(eq + 1).trim()) : null;
                    if (d == null) {
                        return error(400, "bad Date criterion " + item);
                    }
                    if (item.substring(0, eq).trim().equalsIgnoreCase("minDate")) {
                        minDate = d;
                    } else if (item.substring(0, eq).trim().equalsIgnoreCase("maxDate")) {
                        maxDate = d;
                    } else {
                        return error(400, "bad Date criterion " + item);
                    }
                }
            }
        }
        boolean descending = false;
        JsonObject sort = criteria.getAsJsonObject("sortCriteria");
        if (sort != null && sort.has("criterion")) {
            for (JsonElement element : sort.getAsJsonArray("criterion")) {
                JsonObject c = element.getAsJsonObject();
                if (!c.has("type") || !c.get("type").getAsString().equalsIgnoreCase("Date")) {
                    return error(400, "unsupported sort criterion " + c);
                }
                descending = c.has("order") && c.get("order").getAsString().equalsIgnoreCase("Descending");
            }
        }
        List<StoredObject> found = new ArrayList<>();
        for (StoredObject o : box.objects.values()) {
            if ((folder == null || o.folder.equals(folder))
                    && (minDate == null || !o.date.before(minDate)) && (maxDate == null || !o.date.after(maxDate))) {
                found.add(o);
            }
        }
        Comparator<StoredObject> order = new Comparator<StoredObject>() {
            @Override
            public int compare(StoredObject a, StoredObject b) {
                int byDate = a.date.compareTo(b.date);
                return byDate != 0 ? byDate : Long.compare(a.seq, b.seq);
            }
        };
        if (descending) {
            order = Collections.reverseOrder(order);
        }
        Collections.sort(found, order);
        int start = 0;
        if (criteria.has("fromCursor") && !criteria.get("fromCursor").isJsonNull()) {
            String cursor = criteria.get("fromCursor").getAsString();
            String[] key = cursor.split("-");
            StoredObject mark;
            try {
                mark = new StoredObject("", "", Long.parseLong(key[1]), "", new Date(Long.parseLong(key[0])));
            } catch (RuntimeException e) {
                return error(400, "bad cursor " + cursor);
            }
            while (start < found.size() && order.compare(found.get(start), mark) <= 0) {
                start++;
            }
        }
        int max = criteria.has("maxEntries") ? criteria.get("maxEntries").getAsInt() : 0;
        int end = max > 0 ? Math.min(found.size(), start + max) : found.size();
        JsonArray objects = new JsonArray();
        for (StoredObject o : found.subList(start, end)) {
            objects.add(objectJson(box, o));
        }
        JsonObject list = new JsonObject();
        list.add("object", objects);
        if (end < found.size()) {
            list.addProperty("cursor", found.get(end - 1).cursorKey());
        }
        JsonObject wrapper = new JsonObject();
        wrapper.add("objectList", list);
        return json(200, wrapper);
    }

    // objects

    private Reply deposit(Mailbox box, String contentType, byte[] body) {
        if (!MultipartReader.isMultipart(contentType)) {
            return error(415, "a deposit is a multipart body, not " + contentType);
        }
        List<MultipartReader.Part> parts;
        try {
            parts = MultipartReader.leaves(body, contentType);
        } catch (RuntimeException e) {
            return error(400, "bad multipart body: " + e.getMessage());
        }
        JsonObject root = null;
        List<StoredPart> content = new ArrayList<>();
        for (MultipartReader.Part part : parts) {
            String name = MultipartReader.parameter(part.header("Content-Disposition"), "name");
            if (root == null && ("root-fields".equals(name) || part.contentType().toLowerCase(Locale.US).startsWith("application/json"))) {
                try {
                    root = JsonParser.parseString(new String(part.decoded(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("object");
                } catch (RuntimeException e) {
                    return error(400, "bad root-fields: " + e.getMessage());
                }
                continue;
            }
            byte[] data;
            try {
                data = part.decoded();
            } catch (IllegalArgumentException e) {
                return error(400, "bad base64 content: " + e.getMessage());
            }
            String type = part.contentType().split(";")[0].trim();
            String disposition = part.header("Content-Disposition");
            content.add(new StoredPart(type, disposition == null ? "attachment" : disposition, data));
        }
        if (root == null) {
            return error(400, "no root-fields object");
        }
        if (content.isEmpty()) {
            return error(400, "no attachment");
        }
        String folder = null;
        if (root.has("parentFolderPath")) {
            String path = root.get("parentFolderPath").getAsString();
            folder = path.equalsIgnoreCase("/VV-Mail/Greetings") ? GREETINGS : path.equalsIgnoreCase("/VV-Mail/Inbox") ? INBOX : null;
        } else if (root.has("parentFolder")) {
            String url = root.get("parentFolder").getAsString();
            folder = folderName(url.substring(url.lastIndexOf('/') + 1));
        }
        if (folder == null) {
            return error(404, "no such parent folder");
        }
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        JsonObject attrs = root.getAsJsonObject("attributes");
        if (attrs != null && attrs.has("attribute")) {
            for (JsonElement element : attrs.getAsJsonArray("attribute")) {
                JsonObject a = element.getAsJsonObject();
                List<String> v = stringValues(a.get("value"));
                v.removeAll(Collections.singleton((String) null));
                if (!v.isEmpty() && a.has("name")) {
                    attributes.put(a.get("name").getAsString(), v);
                }
            }
        }
        long size = 0;
        for (StoredPart p : content) {
            size += p.data.length;
        }
        boolean greetings = GREETINGS.equals(folder);
        long limit = greetings ? Math.min(box.greetingsTotalStorage, box.normalGreetingQuota) : box.inboxTotalStorage;
        if (box.occupied(folder) + size > limit || (!greetings && box.folder(INBOX).size() >= box.inboxMessageQuota)) {
            return error(507, "quota of " + folder + " exceeded", "Quota exceeded");
        }
        String messageId = firstOf(attributes, "Message-Id");
        StoredObject o = newObject(folder, messageId, parseDate(firstOf(attributes, "Date")));
        for (Map.Entry<String, List<String>> e : attributes.entrySet()) {
            if (!e.getKey().equalsIgnoreCase("Date") && !e.getKey().equalsIgnoreCase("Message-Id")
                    && !e.getKey().equalsIgnoreCase("Content-Duration")) {
                o.attributes.put(e.getKey(), e.getValue());
            }
        }
        o.attributes.put("Date", values(formatDate(o.date)));
        o.attributes.put("Message-Id", values(o.messageId));
        String duration = firstOf(attributes, "Content-Duration");
        if (duration == null || !duration.matches("[0-9]+")) {
            StoredPart audio = null;
            for (StoredPart p : content) {
                if (!p.isText()) {
                    audio = p;
                    break;
                }
            }
            int computed = audio == null ? -1 : audioDuration(audio.data);
            duration = computed >= 0 ? String.valueOf(computed) : null;
        }
        if (duration != null) {
            o.attributes.put("Content-Duration", values(duration));
        }
        o.parts.addAll(content);
        box.objects.put(o.id, o);
        JsonObject flags = root.getAsJsonObject("flags");
        if (flags != null && flags.has("flag")) {
            for (String flag : stringValues(flags.get("flag"))) {
                if (flag != null && !flag.isEmpty()) {
                    addFlag(box, o, flag);
                }
            }
        }
        String url = objectUrl(box, o.id);
        JsonObject reference = new JsonObject();
        reference.addProperty("resourceURL", url);
        JsonObject wrapper = new JsonObject();
        wrapper.add("reference", reference);
        return json(201, wrapper).header("Location", url);
    }

    /** Sets a flag; $CNS-Greeting-On moves to this greeting from any other (one active greeting). */
    private static void addFlag(Mailbox box, StoredObject o, String flag) {
        if (flag.equals(FLAG_GREETING_ON)) {
            for (StoredObject other : box.folder(o.folder)) {
                other.flags.remove(FLAG_GREETING_ON);
            }
        }
        o.flags.add(flag);
    }

    private Reply payloadPart(StoredObject o, String partId) {
        int index;
        try {
            index = Integer.parseInt(partId) - 1;
        } catch (NumberFormatException e) {
            index = -1;
        }
        if (index < 0 || index >= o.parts.size()) {
            return error(404, "no payload part " + partId);
        }
        StoredPart part = o.parts.get(index);
        Reply reply = new Reply(200).header("Content-Disposition", part.disposition);
        if (part.isText()) {
            reply.header("Content-Type", part.contentType + "; charset=UTF-8");
            reply.body = part.data;
        } else {
            reply.header("Content-Type", part.contentType).header("Content-Transfer-Encoding", "base64");
            reply.body = Base64.getEncoder().encode(part.data);
        }
        return reply;
    }

    private JsonObject objectJson(Mailbox box, StoredObject o) {
        String url = objectUrl(box, o.id);
        JsonObject j = new JsonObject();
        j.addProperty("resourceURL", url);
        j.addProperty("parentFolder", folderUrl(box, folderId(o.folder)));
        j.addProperty("parentFolderPath", folderPath(o.folder));
        j.addProperty("path", folderPath(o.folder) + "/" + o.id);
        j.addProperty("correlationId", o.messageId);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, List<String>> e : o.attributes.entrySet()) {
            list.add(attributeJson(e.getKey(), e.getValue()));
        }
        j.add("attributes", attributesJson(list));
        j.add("flags", flagsJson(o));
        JsonArray parts = new JsonArray();
        for (int i = 0; i < o.parts.size(); i++) {
            StoredPart p = o.parts.get(i);
            JsonObject part = new JsonObject();
            part.addProperty("href", url + "/payloadParts/" + (i + 1));
            part.addProperty("contentType", p.contentType);
            part.addProperty("contentDisposition", p.disposition);
            part.addProperty("contentEncoding", p.isText() ? "8bit" : "base64");
            part.addProperty("size", p.data.length);
            parts.add(part);
        }
        j.add("payloadPart", parts);
        return j;
    }

    private static JsonObject flagsJson(StoredObject o) {
        JsonArray flags = new JsonArray();
        for (String flag : o.flags) {
            flags.add(flag);
        }
        JsonObject j = new JsonObject();
        j.add("flag", flags);
        return j;
    }

    private static JsonObject attributeJson(String name, List<String> values) {
        JsonArray array = new JsonArray();
        for (String v : values) {
            array.add(v == null ? JsonNull.INSTANCE : new JsonPrimitive(v));
        }
        JsonObject a = new JsonObject();
        a.addProperty("name", name);
        a.add("value", array);
        return a;
    }

    private static JsonObject attributesJson(JsonArray list) {
        JsonObject attributes = new JsonObject();
        attributes.add("attribute", list);
        return attributes;
    }

    // helpers

    private StoredObject newObject(String folder, String messageId, Date date) {
        String id = UUID.randomUUID().toString();
        if (messageId == null || messageId.isEmpty()) {
            messageId = UUID.randomUUID() + "@nms.local";
        }
        long when = (date == null ? new Date() : date).getTime();
        return new StoredObject(id, folder, ++sequence, messageId, new Date(when - when % 1000));
    }

    private List<StoredMessage> snapshot(Mailbox box, String folder) {
        List<StoredMessage> result = new ArrayList<>();
        List<StoredObject> objects = box.folder(folder);
        Collections.sort(objects, new Comparator<StoredObject>() {
            @Override
            public int compare(StoredObject a, StoredObject b) {
                int byDate = a.date.compareTo(b.date);
                return byDate != 0 ? byDate : Long.compare(a.seq, b.seq);
            }
        });
        for (StoredObject o : objects) {
            result.add(new StoredMessage(o));
        }
        return result;
    }

    private Mailbox mailbox(String boxId) {
        Mailbox box = mailboxes.get(normalizeBoxId(boxId));
        if (box == null) {
            throw new IllegalArgumentException("no mailbox " + boxId + " (addMailbox first)");
        }
        return box;
    }

    /** "tel:+<digits>" from an MSISDN, a "tel:" URI or the URL-encoded form BoxId.fromMSISDN makes. */
    static String normalizeBoxId(String boxId) {
        String id = boxId.trim();
        if (id.contains("%")) {
            id = percentDecode(id);
        }
        if (id.regionMatches(true, 0, "tel:", 0, 4)) {
            id = id.substring(4);
        }
        while (id.startsWith("+")) {
            id = id.substring(1);
        }
        return "tel:+" + id;
    }

    private String objectUrl(Mailbox box, String objectId) {
        return getBaseUrl() + encodeSegment(box.boxId) + "/objects/" + encodeSegment(objectId);
    }

    private String folderUrl(Mailbox box, String folderId) {
        return getBaseUrl() + encodeSegment(box.boxId) + "/folders/" + folderId;
    }

    private static String folderId(String folder) {
        return GREETINGS.equals(folder) ? GREETINGS_FOLDER_ID : INBOX_FOLDER_ID;
    }

    private static String folderName(String folderId) {
        return INBOX_FOLDER_ID.equals(folderId) ? INBOX : GREETINGS_FOLDER_ID.equals(folderId) ? GREETINGS : null;
    }

    private static String folderPath(String folder) {
        return GREETINGS.equals(folder) ? "/VV-Mail/Greetings" : "/VV-Mail/Inbox";
    }

    /** Percent-encodes everything but unreserved characters (as URLEncoder, but space as %20). */
    static String encodeSegment(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~') {
                sb.append(c);
            } else {
                sb.append('%').append(String.format(Locale.US, "%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    /** Undoes %XX escapes once; '+' stays '+' (path rules). */
    static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
                byte[] bytes = s.substring(i, end).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
                i = end - 1;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String item : rawQuery.split("&")) {
                int eq = item.indexOf('=');
                String name = percentDecode((eq < 0 ? item : item.substring(0, eq)).replace('+', ' '));
                String value = eq < 0 ? "" : percentDecode(item.substring(eq + 1).replace('+', ' '));
                if (!name.isEmpty()) {
                    query.put(name, value);
                }
            }
        }
        return query;
    }

    /** "yyyy-MM-dd'T'HH:mm:ssZ" in UTC, e.g. 2024-05-01T10:00:00+0000 (the form NMSUtils reads). */
    static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** ISO 8601 with 'Z', +hhmm or +hh:mm; also "dd-MMM-yyyy HH:mm:ss Z". Null when it is neither. */
    static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim().replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "dd-MMM-yyyy HH:mm:ss Z"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    /** Whole seconds of AMR-NB or AMR-WB audio (RFC 4867 storage format, 20 ms per frame); -1 when it is not AMR. */
    static int audioDuration(byte[] audio) {
        byte[] nb = "#!AMR\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] wb = "#!AMR-WB\n".getBytes(StandardCharsets.ISO_8859_1);
        int[] sizes;
        int pos;
        if (MultipartReader.indexOf(audio, wb, 0) == 0) {
            sizes = AMR_WB_FRAME_BYTES;
            pos = wb.length;
        } else if (MultipartReader.indexOf(audio, nb, 0) == 0) {
            sizes = AMR_NB_FRAME_BYTES;
            pos = nb.length;
        } else {
            return -1;
        }
        int frames = 0;
        while (pos < audio.length) {
            pos += 1 + sizes[(audio[pos] >> 3) & 0x0f];
            frames++;
        }
        return frames == 0 ? 0 : Math.max(1, (frames * 20 + 500) / 1000);
    }

    private static String extension(String contentType) {
        String t = contentType == null ? "" : contentType.toLowerCase(Locale.US);
        return t.contains("amr") ? ".amr" : t.contains("wav") ? ".wav" : t.contains("mpeg") ? ".mp3" : "";
    }

    private static String firstOf(Map<String, List<String>> attributes, String name) {
        for (Map.Entry<String, List<String>> e : attributes.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    private static List<String> stringValues(JsonElement value) {
        List<String> result = new ArrayList<>();
        if (value == null || value.isJsonNull()) {
            return result;
        }
        if (value.isJsonArray()) {
            for (JsonElement v : value.getAsJsonArray()) {
                result.add(v.isJsonNull() ? null : v.getAsString());
            }
        } else {
            result.add(value.getAsString());
        }
        return result;
    }

    private static List<String> values(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    private static Set<String> caseInsensitive(String... names) {
        Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : names) {
            set.add(name.trim());
        }
        return set;
    }

    private Reply json(int status, JsonElement body) {
        Reply reply = new Reply(status).header("Content-Type", "application/json; charset=UTF-8");
        reply.body = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    private Reply error(int status, String text) {
        return error(status, text, null);
    }

    private Reply error(int status, String text, String reasonPhrase) {
        JsonObject exception = new JsonObject();
        exception.addProperty("code", status);
        exception.addProperty("text", text);
        JsonObject wrapper = new JsonObject();
        wrapper.add("requestError", exception);
        Reply reply = json(status, wrapper);
        if (reasonPhrase != null) {
            reply.header("reason-phrase", reasonPhrase);
        }
        return reply;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
