/*
 * Part of the local stand-in for the carrier's voicemail IMAP server: one client connection.
 * Commands are read whole (literals included), parsed into tokens and answered from the state that
 * ImapServer keeps.
 */
package stubs.imap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

import stubs.imap.ImapServer.Mailbox;
import stubs.imap.ImapServer.StoredMessage;
import stubs.imap.ImapServer.User;

class ImapSession implements Runnable {

    private static final Pattern LITERAL_AT_END = Pattern.compile("\\{(\\d+)(\\+?)\\}$");
    private static final String FLAGS = "\\Answered \\Flagged \\Deleted \\Seen \\Draft $CNS-Greeting-On";

    /** A syntax or state error that is answered with BAD. */
    private static class BadException extends Exception {
        BadException(String message) {
            super(message);
        }
    }

    /** A bracketed fetch item such as BODY.PEEK[1.MIME]. */
    private static class Section {
        String name;
        String spec;
        int partialStart = -1;
        int partialLength = -1;
    }

    private final ImapServer mServer;
    private Socket mSocket;
    private InputStream mIn;
    private OutputStream mOut;
    private User mUser;
    private Mailbox mSelected;
    private boolean mReadOnly;
    private boolean mTls;
    private boolean mLogout;

    ImapSession(ImapServer server, Socket socket) {
        mServer = server;
        mSocket = socket;
        mTls = socket instanceof SSLSocket;
    }

    @Override
    public void run() {
        try {
            mIn = new BufferedInputStream(mSocket.getInputStream());
            mOut = new BufferedOutputStream(mSocket.getOutputStream());
            untagged("OK [CAPABILITY " + capabilities() + "] voicemail IMAP stand-in ready");
            mOut.flush();
            while (!mLogout) {
                byte[] command = readCommand();
                if (command == null) {
                    break;
                }
                handle(command);
                mOut.flush();
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            close();
            mServer.sessionEnded(this);
        }
    }

    void close() {
        try {
            mSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private String capabilities() {
        // No AUTH= mechanism is listed, and only LOGIN logs a user in. AUTHENTICATE, which
        // IMAP4rev1 defines, ends in a BAD answer here.
        String caps = "IMAP4rev1 LITERAL+ UIDPLUS QUOTA XCHANGE_TUI_PWD XCLOSE_NUT";
        if (mServer.getSslContext() != null && !mTls) {
            caps += " STARTTLS";
        }
        return caps;
    }

    // reading

    private byte[] readCommand() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        while (true) {
            byte[] line = readLine();
            if (line == null) {
                return null;
            }
            buf.write(line, 0, line.length);
            String text = new String(line, StandardCharsets.ISO_8859_1).trim();
            Matcher m = LITERAL_AT_END.matcher(text);
            if (!m.find()) {
                return buf.toByteArray();
            }
            int size = Integer.parseInt(m.group(1));
            if (m.group(2).isEmpty()) {
                mOut.write("+ Ready for literal data\r\n".getBytes(StandardCharsets.US_ASCII));
                mOut.flush();
            }
            byte[] literal = new byte[size];
            int read = 0;
            while (read < size) {
                int n = mIn.read(literal, read, size - read);
                if (n < 0) {
                    return null;
                }
                read += n;
            }
            buf.write(literal, 0, size);
        }
    }

    /** One line including its CRLF, or null at the end of the stream. */
    private byte[] readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = mIn.read()) != -1) {
            line.write(c);
            if (c == '\n') {
                return line.toByteArray();
            }
        }
        return line.size() > 0 ? line.toByteArray() : null;
    }

    /** Tokens of a command: String (atom or quoted string), byte[] (literal), List (parenthesized). */
    private static class Parser {
        private final byte[] b;
        private int pos;

        Parser(byte[] b) {
            this.b = b;
        }

        List<Object> parse() throws BadException {
            return list(true);
        }

        private List<Object> list(boolean top) throws BadException {
            List<Object> out = new ArrayList<Object>();
            while (true) {
                if (pos >= b.length) {
                    if (top) {
                        return out;
                    }
                    throw new BadException("unterminated list");
                }
                char c = (char) (b[pos] & 0xff);
                if (c == '\r' || c == '\n') {
                    if (top) {
                        return out;
                    }
                    throw new BadException("unterminated list");
                } else if (c == ' ') {
                    pos++;
                } else if (c == '(') {
                    pos++;
                    out.add(list(false));
                } else if (c == ')') {
                    pos++;
                    if (top) {
                        throw new BadException("unexpected )");
                    }
                    return out;
                } else if (c == '"') {
                    out.add(quoted());
                } else if (c == '{') {
                    out.add(literal());
                } else {
                    out.add(atom());
                }
            }
        }

        private String quoted() throws BadException {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < b.length) {
                char c = (char) (b[pos++] & 0xff);
                if (c == '\\' && pos < b.length) {
                    sb.append((char) (b[pos++] & 0xff));
                } else if (c == '"') {
                    return new String(sb.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                } else if (c == '\r' || c == '\n') {
                    break;
                } else {
                    sb.append(c);
                }
            }
            throw new BadException("unterminated string");
        }

        private byte[] literal() throws BadException {
            int close = pos;
            while (close < b.length && b[close] != '}') {
                close++;
            }
            String size = new String(b, pos + 1, Math.max(0, close - pos - 1), StandardCharsets.US_ASCII);
            if (size.endsWith("+")) {
                size = size.substring(0, size.length() - 1);
            }
            int n;
            try {
                n = Integer.parseInt(size);
            } catch (NumberFormatException e) {
                throw new BadException("bad literal");
            }
            pos = close + 1;
            if (pos < b.length && b[pos] == '\r') {
                pos++;
            }
            if (pos < b.length && b[pos] == '\n') {
                pos++;
            }
            if (pos + n > b.length) {
                throw new BadException("short literal");
            }
            byte[] out = new byte[n];
            System.arraycopy(b, pos, out, 0, n);
            pos += n;
            return out;
        }

        private String atom() {
            int start = pos;
            int depth = 0;
            while (pos < b.length) {
                char c = (char) (b[pos] & 0xff);
                if (c == '[') {
                    depth++;
                } else if (c == ']') {
                    depth--;
                } else if (depth <= 0 && (c == ' ' || c == '(' || c == ')' || c == '\r' || c == '\n')) {
                    break;
                } else if (c == '\r' || c == '\n') {
                    break;
                }
                pos++;
            }
            return new String(b, start, pos - start, StandardCharsets.UTF_8);
        }
    }

    // writing

    private void untagged(String text) throws IOException {
        mOut.write(("* " + text + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private void tagged(String tag, String status, String text) throws IOException {
        mOut.write((tag + " " + status + " " + text + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    // commands

    private void handle(byte[] command) throws IOException {
        List<Object> tokens;
        try {
            tokens = new Parser(command).parse();
        } catch (BadException e) {
            untagged("BAD " + e.getMessage());
            return;
        }
        if (tokens.isEmpty()) {
            return;
        }
        if (tokens.size() < 2 || !(tokens.get(0) instanceof String) || !(tokens.get(1) instanceof String)) {
            untagged("BAD missing tag or command");
            return;
        }
        String tag = (String) tokens.get(0);
        String name = ((String) tokens.get(1)).toUpperCase(Locale.US);
        List<Object> args = new ArrayList<Object>(tokens.subList(2, tokens.size()));
        try {
            boolean uid = false;
            if ("UID".equals(name)) {
                if (args.isEmpty()) {
                    throw new BadException("UID needs a command");
                }
                uid = true;
                name = string(args.remove(0)).toUpperCase(Locale.US);
                // Only FETCH, STORE and SEARCH work after UID here, so UID COPY, which IMAP4rev1
                // defines, answers BAD. COPY, RENAME, DELETE and SUBSCRIBE also end in a BAD
                // answer from the dispatch branches below.
                if (!name.equals("FETCH") && !name.equals("STORE") && !name.equals("SEARCH")) {
                    throw new BadException("unsupported UID command");
                }
            }
            dispatch(tag, name, args, uid);
        } catch (BadException e) {
            tagged(tag, "BAD", e.getMessage());
        }
    }

    private void dispatch(String tag, String name, List<Object> args, boolean uid)
            throws IOException, BadException {
        if (name.equals("CAPABILITY")) {
            untagged("CAPABILITY " + capabilities());
            tagged(tag, "OK", "CAPABILITY completed");
            return;
        } else if (name.equals("NOOP") || name.equals("CHECK")) {
            tagged(tag, "OK", name + " completed");
            return;
        } else if (name.equals("LOGOUT")) {
            untagged("BYE voicemail IMAP stand-in logging out");
            tagged(tag, "OK", "LOGOUT completed");
            mLogout = true;
            return;
        } else if (name.equals("STARTTLS")) {
            startTls(tag);
            return;
        } else if (name.equals("LOGIN")) {
            login(tag, args);
            return;
        }
        if (mUser == null) {
            throw new BadException(name + " needs LOGIN first");
        }
        synchronized (mServer) {
            if (name.equals("SELECT") || name.equals("EXAMINE")) {
                select(tag, args, name.equals("EXAMINE"));
            } else if (name.equals("LIST") || name.equals("LSUB")) {
                list(tag, name, args);
            } else if (name.equals("STATUS")) {
                status(tag, args);
            } else if (name.equals("CREATE")) {
                create(tag, args);
            } else if (name.equals("APPEND")) {
                append(tag, args);
            } else if (name.equals("GETQUOTAROOT") || name.equals("GETQUOTA")) {
                quota(tag, name, args);
            } else if (name.equals("XCHANGE_TUI_PWD")) {
                changeTuiPassword(tag, args);
            } else if (name.equals("XCLOSE_NUT")) {
                mUser.nutClosed = true;
                tagged(tag, "OK", "NUT closed");
            } else {
                if (mSelected == null) {
                    throw new BadException(name + " needs a selected mailbox");
                }
                if (name.equals("CLOSE")) {
                    if (!mReadOnly) {
                        expunge(false);
                    }
                    mSelected = null;
                    tagged(tag, "OK", "CLOSE completed");
                } else if (name.equals("EXPUNGE")) {
                    if (mReadOnly) {
                        tagged(tag, "NO", "mailbox is read-only");
                        return;
                    }
                    expunge(true);
                    tagged(tag, "OK", "EXPUNGE completed");
                } else if (name.equals("SEARCH")) {
                    search(tag, args, uid);
                } else if (name.equals("FETCH")) {
                    fetch(tag, args, uid);
                } else if (name.equals("STORE")) {
                    store(tag, args, uid);
                } else {
                    throw new BadException("unknown command " + name);
                }
            }
        }
    }

    private void startTls(String tag) throws IOException, BadException {
        if (mServer.getSslContext() == null || mTls) {
            throw new BadException("STARTTLS not available");
        }
        tagged(tag, "OK", "Begin TLS negotiation now");
        mOut.flush();
        SSLSocket ssl = (SSLSocket) mServer.getSslContext().getSocketFactory().createSocket(
                mSocket, mSocket.getInetAddress().getHostAddress(), mSocket.getPort(), true);
        ssl.setUseClientMode(false);
        ssl.startHandshake();
        mSocket = ssl;
        mTls = true;
        mIn = new BufferedInputStream(ssl.getInputStream());
        mOut = new BufferedOutputStream(ssl.getOutputStream());
    }

    private void login(String tag, List<Object> args) throws IOException, BadException {
        if (args.size() != 2) {
            throw new BadException("LOGIN needs user and password");
        }
        if (mUser != null) {
            throw new BadException("already logged in");
        }
        User user = mServer.login(string(args.get(0)), string(args.get(1)));
        if (user == null) {
            tagged(tag, "NO", "[AUTHENTICATIONFAILED] Invalid credentials");
            return;
        }
        mUser = user;
        tagged(tag, "OK", "LOGIN completed");
    }

    private void select(String tag, List<Object> args, boolean readOnly) throws IOException, BadException {
        if (args.size() != 1) {
            throw new BadException("SELECT needs a mailbox");
        }
        mSelected = null;
        Mailbox mailbox = mUser.mailbox(string(args.get(0)));
        if (mailbox == null) {
            tagged(tag, "NO", "[NONEXISTENT] no such mailbox");
            return;
        }
        mSelected = mailbox;
        mReadOnly = readOnly;
        untagged("FLAGS (" + FLAGS + ")");
        untagged("OK [PERMANENTFLAGS (" + FLAGS + " \\*)] flags permitted");
        untagged(mailbox.messages.size() + " EXISTS");
        // In this stub no message ever carries \Recent, because APPEND and STORE drop it, so
        // RECENT is always 0. An IMAP4rev1 server counts the messages that are new to this
        // session.
        untagged("0 RECENT");
        untagged("OK [UIDVALIDITY " + mailbox.uidValidity + "] UIDs valid");
        untagged("OK [UIDNEXT " + mailbox.nextUid + "] predicted next UID");
        tagged(tag, "OK", (readOnly ? "[READ-ONLY]" : "[READ-WRITE]") + " SELECT completed");
    }

    private void list(String tag, String name, List<Object> args) throws IOException, BadException {
        if (args.size() != 2) {
            throw new BadException(name + " needs a reference and a pattern");
        }
        String pattern = string(args.get(0)) + string(args.get(1));
        if (string(args.get(1)).isEmpty()) {
            untagged(name + " (\\Noselect) \"/\" \"\"");
        } else {
            StringBuilder regex = new StringBuilder();
            for (char c : pattern.toCharArray()) {
                if (c == '*') {
                    regex.append(".*");
                } else if (c == '%') {
                    regex.append("[^/]*");
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            Pattern p = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
            for (Mailbox m : mUser.mailboxes.values()) {
                if (p.matcher(m.name).matches()) {
                    untagged(name + " (\\HasNoChildren) \"/\" " + MimePart.quote(m.name));
                }
            }
        }
        tagged(tag, "OK", name + " completed");
    }

    private void status(String tag, List<Object> args) throws IOException, BadException {
        if (args.size() != 2 || !(args.get(1) instanceof List)) {
            throw new BadException("STATUS needs a mailbox and a list");
        }
        Mailbox m = mUser.mailbox(string(args.get(0)));
        if (m == null) {
            tagged(tag, "NO", "[NONEXISTENT] no such mailbox");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : (List<?>) args.get(1)) {
            String item = string(o).toUpperCase(Locale.US);
            long value;
            if (item.equals("MESSAGES")) {
                value = m.messages.size();
            } else if (item.equals("UIDNEXT")) {
                value = m.nextUid;
            } else if (item.equals("UIDVALIDITY")) {
                value = m.uidValidity;
            } else if (item.equals("UNSEEN")) {
                value = 0;
                for (StoredMessage msg : m.messages) {
                    if (!msg.flags.contains("\\Seen")) {
                        value++;
                    }
                }
            } else if (item.equals("RECENT")) {
                // This is always 0 here for the same reason as in select, where an IMAP4rev1
                // server reports its \Recent count.
                value = 0;
            } else {
                throw new BadException("unknown STATUS item " + item);
            }
            sb.append(sb.length() > 0 ? " " : "").append(item).append(' ').append(value);
        }
        untagged("STATUS " + MimePart.quote(m.name) + " (" + sb + ")");
        tagged(tag, "OK", "STATUS completed");
    }

    private void create(String tag, List<Object> args) throws IOException, BadException {
        if (args.size() != 1) {
            throw new BadException("CREATE needs a mailbox");
        }
        String name = string(args.get(0));
        if (mUser.mailbox(name) != null || name.isEmpty()) {
            tagged(tag, "NO", "[ALREADYEXISTS] mailbox exists");
            return;
        }
        mUser.mailboxes.put(name, new Mailbox(name, System.currentTimeMillis() / 1000));
        tagged(tag, "OK", "CREATE completed");
    }

    private void append(String tag, List<Object> args) throws IOException, BadException {
        if (args.size() < 2 || !(args.get(args.size() - 1) instanceof byte[])) {
            throw new BadException("APPEND needs a mailbox and a message literal");
        }
        Mailbox mailbox = mUser.mailbox(string(args.get(0)));
        Set<String> flags = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        Date date = new Date();
        for (int i = 1; i < args.size() - 1; i++) {
            Object o = args.get(i);
            if (o instanceof List) {
                for (Object f : (List<?>) o) {
                    String flag = string(f);
                    if (!flag.equalsIgnoreCase("\\Recent")) {
                        flags.add(flag);
                    }
                }
            } else {
                try {
                    date = new SimpleDateFormat("d-MMM-yyyy HH:mm:ss Z", Locale.US).parse(string(o).trim());
                } catch (ParseException e) {
                    throw new BadException("bad date-time");
                }
            }
        }
        if (mailbox == null) {
            tagged(tag, "NO", "[TRYCREATE] no such mailbox");
            return;
        }
        byte[] data = ImapServer.toCrlf((byte[]) args.get(args.size() - 1));
        StoredMessage m = mailbox.add(data, date, flags);
        if (mailbox == mSelected) {
            untagged(mailbox.messages.size() + " EXISTS");
        }
        tagged(tag, "OK", "[APPENDUID " + mailbox.uidValidity + " " + m.uid + "] APPEND completed");
    }

    private void quota(String tag, String name, List<Object> args) throws IOException, BadException {
        if (args.size() != 1) {
            throw new BadException(name + " needs one argument");
        }
        if (name.equals("GETQUOTAROOT")) {
            Mailbox m = mUser.mailbox(string(args.get(0)));
            if (m == null) {
                tagged(tag, "NO", "[NONEXISTENT] no such mailbox");
                return;
            }
            untagged("QUOTAROOT " + MimePart.quote(m.name) + " \"\"");
        } else if (!string(args.get(0)).isEmpty()) {
            tagged(tag, "NO", "no such quota root");
            return;
        }
        long messages = 0;
        for (Mailbox m : mUser.mailboxes.values()) {
            messages += m.messages.size();
        }
        long usedKb = (mUser.usedBytes() + 1023) / 1024;
        untagged("QUOTA \"\" (STORAGE " + usedKb + " " + mUser.storageLimitKb
                + " MESSAGE " + messages + " " + mUser.messageLimit + ")");
        tagged(tag, "OK", name + " completed");
    }

    /** XCHANGE_TUI_PWD PWD=new OLD_PWD=old: the answers of the OMTP voicemail servers. */
    private void changeTuiPassword(String tag, List<Object> args) throws IOException, BadException {
        Map<String, String> values = new HashMap<String, String>();
        for (Object o : args) {
            String s = string(o);
            int eq = s.indexOf('=');
            if (eq > 0) {
                values.put(s.substring(0, eq).toUpperCase(Locale.US), s.substring(eq + 1));
            }
        }
        String pin = values.get("PWD");
        String oldPin = values.get("OLD_PWD");
        if (pin == null || oldPin == null) {
            throw new BadException("XCHANGE_TUI_PWD needs PWD= and OLD_PWD=");
        }
        String error = null;
        if (!oldPin.equals(mUser.tuiPin)) {
            error = "old password mismatch";
        } else if (!pin.matches("[0-9]*")) {
            error = "password contains invalid characters";
        } else if (pin.length() < ImapServer.MIN_PIN_LENGTH) {
            error = "password too short";
        } else if (pin.length() > ImapServer.MAX_PIN_LENGTH) {
            error = "password too long";
        } else if (isWeak(pin)) {
            error = "password too weak";
        }
        if (error != null) {
            tagged(tag, "NO", error);
            return;
        }
        mUser.tuiPin = pin;
        tagged(tag, "OK", "password changed");
    }

    /** All the same digit, or digits counting up or down by one. */
    private static boolean isWeak(String pin) {
        boolean same = true;
        boolean up = true;
        boolean down = true;
        for (int i = 1; i < pin.length(); i++) {
            int d = pin.charAt(i) - pin.charAt(i - 1);
            same &= d == 0;
            up &= d == 1;
            down &= d == -1;
        }
        return same || up || down;
    }

    private void expunge(boolean report) throws IOException {
        List<StoredMessage> messages = mSelected.messages;
        int i = 0;
        while (i < messages.size()) {
            if (messages.get(i).flags.contains("\\Deleted")) {
                messages.remove(i);
                if (report) {
                    untagged((i + 1) + " EXPUNGE");
                }
            } else {
                i++;
            }
        }
    }

    // SEARCH

    private void search(String tag, List<Object> args, boolean uid) throws IOException, BadException {
        if (!args.isEmpty() && string(args.get(0)).equalsIgnoreCase("CHARSET")) {
            // The charset named after CHARSET is skipped and never checked, where an IMAP4rev1
            // server answers NO [BADCHARSET] for a charset it does not support. The search strings
            // are then decoded by string() the same way whatever charset was named.
            args = args.subList(Math.min(2, args.size()), args.size());
        }
        if (args.isEmpty()) {
            throw new BadException("SEARCH needs criteria");
        }
        StringBuilder sb = new StringBuilder("SEARCH");
        List<StoredMessage> messages = mSelected.messages;
        for (int i = 0; i < messages.size(); i++) {
            int[] pos = {0};
            boolean all = true;
            while (pos[0] < args.size()) {
                all &= matches(args, pos, messages.get(i), i + 1);
            }
            if (all) {
                sb.append(' ').append(uid ? messages.get(i).uid : i + 1);
            }
        }
        untagged(sb.toString());
        tagged(tag, "OK", "SEARCH completed");
    }

    private boolean matches(List<Object> args, int[] pos, StoredMessage m, int seq) throws BadException {
        if (pos[0] >= args.size()) {
            throw new BadException("missing search key");
        }
        Object o = args.get(pos[0]++);
        if (o instanceof List) {
            List<Object> inner = new ArrayList<Object>((List<?>) o);
            int[] p = {0};
            boolean all = true;
            while (p[0] < inner.size()) {
                all &= matches(inner, p, m, seq);
            }
            return all;
        }
        String key = string(o).toUpperCase(Locale.US);
        if (key.equals("ALL")) {
            return true;
        } else if (key.equals("NOT")) {
            return !matches(args, pos, m, seq);
        } else if (key.equals("OR")) {
            boolean a = matches(args, pos, m, seq);
            boolean b = matches(args, pos, m, seq);
            return a || b;
        } else if (key.equals("UID")) {
            return inSet(string(arg(args, pos)), m.uid, maxUid());
        } else if (key.matches("[0-9*:,]+")) {
            return inSet(key, seq, mSelected.messages.size());
        } else if (key.equals("DELETED") || key.equals("UNDELETED")) {
            return m.flags.contains("\\Deleted") == key.equals("DELETED");
        } else if (key.equals("SEEN") || key.equals("UNSEEN")) {
            return m.flags.contains("\\Seen") == key.equals("SEEN");
        } else if (key.equals("FLAGGED") || key.equals("UNFLAGGED")) {
            return m.flags.contains("\\Flagged") == key.equals("FLAGGED");
        } else if (key.equals("ANSWERED") || key.equals("UNANSWERED")) {
            return m.flags.contains("\\Answered") == key.equals("ANSWERED");
        } else if (key.equals("KEYWORD") || key.equals("UNKEYWORD")) {
            return m.flags.contains(string(arg(args, pos))) == key.equals("KEYWORD");
        } else if (key.equals("HEADER")) {
            String name = string(arg(args, pos));
            String value = string(arg(args, pos)).toLowerCase(Locale.US);
            for (String[] h : m.structure().headers) {
                if (h[0].equalsIgnoreCase(name) && h[1].toLowerCase(Locale.US).contains(value)) {
                    return true;
                }
            }
            return false;
        } else if (key.equals("SUBJECT") || key.equals("FROM") || key.equals("TO")) {
            String value = string(arg(args, pos)).toLowerCase(Locale.US);
            String h = m.structure().header(key);
            return h != null && h.toLowerCase(Locale.US).contains(value);
        } else if (key.equals("LARGER")) {
            return m.data.length > number(arg(args, pos));
        } else if (key.equals("SMALLER")) {
            return m.data.length < number(arg(args, pos));
        }
        // Keys not handled above answer BAD here, although IMAP4rev1 defines them. Among them are
        // BEFORE, ON, SINCE, BODY, TEXT, NEW, OLD and RECENT.
        throw new BadException("unsupported search key " + key);
    }

    private static Object arg(List<Object> args, int[] pos) throws BadException {
        if (pos[0] >= args.size()) {
            throw new BadException("missing search argument");
        }
        return args.get(pos[0]++);
    }

    private long maxUid() {
        List<StoredMessage> messages = mSelected.messages;
        return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).uid;
    }

    /** Whether value is in a sequence set such as "1:4,7,9:*" (* is max). */
    private static boolean inSet(String set, long value, long max) throws BadException {
        for (String range : set.split(",")) {
            String[] ends = range.split(":", 2);
            long lo = bound(ends[0], max);
            long hi = ends.length > 1 ? bound(ends[1], max) : lo;
            if (lo > hi) {
                long t = lo;
                lo = hi;
                hi = t;
            }
            if (value >= lo && value <= hi) {
                return true;
            }
        }
        return false;
    }

    private static long bound(String s, long max) throws BadException {
        if (s.equals("*")) {
            return max;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new BadException("bad sequence set");
        }
    }

    private List<Integer> selectMessages(String set, boolean uid) throws BadException {
        List<Integer> indexes = new ArrayList<Integer>();
        List<StoredMessage> messages = mSelected.messages;
        long max = uid ? maxUid() : messages.size();
        for (int i = 0; i < messages.size(); i++) {
            if (inSet(set, uid ? messages.get(i).uid : i + 1, max)) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    // FETCH

    private void fetch(String tag, List<Object> args, boolean uid) throws IOException, BadException {
        if (args.size() != 2) {
            throw new BadException("FETCH needs a set and items");
        }
        List<Object> items = new ArrayList<Object>();
        if (args.get(1) instanceof List) {
            items.addAll((List<?>) args.get(1));
        } else {
            String macro = string(args.get(1)).toUpperCase(Locale.US);
            if (macro.equals("FAST")) {
                items.add("FLAGS");
                items.add("INTERNALDATE");
                items.add("RFC822.SIZE");
            } else {
                // Only FAST is expanded. The ALL and FULL macros reach the item check below and
                // answer BAD, as do ENVELOPE, RFC822, RFC822.HEADER and RFC822.TEXT, although
                // IMAP4rev1 defines all of them.
                items.add(macro);
            }
        }
        if (uid && !containsItem(items, "UID")) {
            items.add(0, "UID");
        }
        // check the items before answering
        List<Object> parsed = new ArrayList<Object>();
        for (Object o : items) {
            String item = string(o);
            String upper = item.toUpperCase(Locale.US);
            if (upper.startsWith("BODY[") || upper.startsWith("BODY.PEEK[")) {
                parsed.add(section(item));
            } else if (upper.equals("UID") || upper.equals("FLAGS") || upper.equals("INTERNALDATE")
                    || upper.equals("RFC822.SIZE") || upper.equals("BODYSTRUCTURE") || upper.equals("BODY")) {
                parsed.add(upper);
            } else {
                throw new BadException("unsupported fetch item " + item);
            }
        }
        SimpleDateFormat internalDate = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US);
        internalDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int index : selectMessages(string(args.get(0)), uid)) {
            StoredMessage m = mSelected.messages.get(index);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            write(out, "* " + (index + 1) + " FETCH (");
            boolean first = true;
            boolean setSeen = false;
            for (Object item : parsed) {
                if (!first) {
                    write(out, " ");
                }
                first = false;
                if (item instanceof Section) {
                    Section s = (Section) item;
                    byte[] data = sectionData(m, s.spec);
                    String label = "BODY[" + s.spec + "]";
                    if (s.partialStart >= 0) {
                        int from = Math.min(s.partialStart, data.length);
                        int to = Math.min(data.length, from + s.partialLength);
                        byte[] part = new byte[to - from];
                        System.arraycopy(data, from, part, 0, part.length);
                        data = part;
                        label += "<" + s.partialStart + ">";
                    }
                    write(out, label + " {" + data.length + "}\r\n");
                    out.write(data, 0, data.length);
                    if (s.name.equals("BODY") && !mReadOnly && !m.flags.contains("\\Seen")) {
                        m.flags.add("\\Seen");
                        setSeen = true;
                    }
                } else if (item.equals("UID")) {
                    write(out, "UID " + m.uid);
                } else if (item.equals("FLAGS")) {
                    write(out, "FLAGS (" + flagList(m) + ")");
                } else if (item.equals("INTERNALDATE")) {
                    write(out, "INTERNALDATE \"" + internalDate.format(m.internalDate) + "\"");
                } else if (item.equals("RFC822.SIZE")) {
                    write(out, "RFC822.SIZE " + m.data.length);
                } else {
                    StringBuilder sb = new StringBuilder(item + " ");
                    m.structure().bodyStructure(sb, item.equals("BODYSTRUCTURE"));
                    write(out, sb.toString());
                }
            }
            if (setSeen && !parsed.contains("FLAGS")) {
                write(out, " FLAGS (" + flagList(m) + ")");
            }
            write(out, ")\r\n");
            out.writeTo(mOut);
        }
        tagged(tag, "OK", "FETCH completed");
    }

    private static boolean containsItem(List<Object> items, String name) {
        for (Object o : items) {
            if (o instanceof String && ((String) o).equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
    }

    private static String flagList(StoredMessage m) {
        StringBuilder sb = new StringBuilder();
        for (String f : m.flags) {
            sb.append(sb.length() > 0 ? " " : "").append(f);
        }
        return sb.toString();
    }

    private static Section section(String item) throws BadException {
        Section s = new Section();
        int open = item.indexOf('[');
        int close = item.lastIndexOf(']');
        if (close < open) {
            throw new BadException("bad section " + item);
        }
        s.name = item.substring(0, open).toUpperCase(Locale.US);
        s.spec = item.substring(open + 1, close).toUpperCase(Locale.US);
        String rest = item.substring(close + 1);
        if (!rest.isEmpty()) {
            Matcher m = Pattern.compile("<(\\d+)\\.(\\d+)>").matcher(rest);
            if (!m.matches()) {
                throw new BadException("bad partial " + rest);
            }
            s.partialStart = Integer.parseInt(m.group(1));
            s.partialLength = Integer.parseInt(m.group(2));
        }
        return s;
    }

    /** The bytes of a section: "", HEADER, HEADER.FIELDS[.NOT] (...), TEXT, n[.n]*[.MIME|.HEADER|.TEXT]. */
    private static byte[] sectionData(StoredMessage m, String spec) throws BadException {
        MimePart root = m.structure();
        String fields = null;
        int space = spec.indexOf(' ');
        if (space >= 0) {
            fields = spec.substring(space + 1).trim();
            spec = spec.substring(0, space);
        }
        StringBuilder path = new StringBuilder();
        String text = "";
        String[] parts = spec.isEmpty() ? new String[0] : spec.split("\\.");
        int i = 0;
        while (i < parts.length && parts[i].matches("[0-9]+")) {
            path.append(path.length() > 0 ? "." : "").append(parts[i]);
            i++;
        }
        for (; i < parts.length; i++) {
            text += (text.isEmpty() ? "" : ".") + parts[i];
        }
        MimePart part = root;
        if (path.length() > 0) {
            part = root.part(path.toString());
            if (part == null) {
                return new byte[0];
            }
        }
        if (text.isEmpty()) {
            if (path.length() == 0) {
                return m.data.clone();
            }
            return part.bodyBytes();
        } else if (text.equals("MIME") || text.equals("HEADER")) {
            return part.headerBytes();
        } else if (text.equals("TEXT")) {
            return part.bodyBytes();
        } else if (text.equals("HEADER.FIELDS") || text.equals("HEADER.FIELDS.NOT")) {
            if (fields == null || !fields.startsWith("(") || !fields.endsWith(")")) {
                throw new BadException("bad header list");
            }
            List<String> names = new ArrayList<String>();
            for (String n : fields.substring(1, fields.length() - 1).trim().split("\\s+")) {
                if (!n.isEmpty()) {
                    names.add(n.replace("\"", ""));
                }
            }
            return part.headerFields(names, text.endsWith(".NOT"));
        }
        throw new BadException("bad section " + spec);
    }

    // STORE

    private void store(String tag, List<Object> args, boolean uid) throws IOException, BadException {
        if (args.size() != 3) {
            throw new BadException("STORE needs a set, an action and flags");
        }
        if (mReadOnly) {
            tagged(tag, "NO", "mailbox is read-only");
            return;
        }
        String action = string(args.get(1)).toUpperCase(Locale.US);
        boolean silent = action.endsWith(".SILENT");
        if (silent) {
            action = action.substring(0, action.length() - ".SILENT".length());
        }
        if (!action.equals("FLAGS") && !action.equals("+FLAGS") && !action.equals("-FLAGS")) {
            throw new BadException("bad STORE action " + action);
        }
        List<String> flags = new ArrayList<String>();
        if (args.get(2) instanceof List) {
            for (Object o : (List<?>) args.get(2)) {
                flags.add(string(o));
            }
        } else {
            flags.add(string(args.get(2)));
        }
        for (int index : selectMessages(string(args.get(0)), uid)) {
            StoredMessage m = mSelected.messages.get(index);
            if (action.equals("FLAGS")) {
                m.flags.clear();
            }
            for (String f : flags) {
                if (f.equalsIgnoreCase("\\Recent")) {
                    continue;
                }
                if (action.equals("-FLAGS")) {
                    m.flags.remove(f);
                } else {
                    m.flags.add(f);
                }
            }
            if (!silent) {
                untagged((index + 1) + " FETCH (" + (uid ? "UID " + m.uid + " " : "")
                        + "FLAGS (" + flagList(m) + "))");
            }
        }
        tagged(tag, "OK", "STORE completed");
    }

    // helpers

    private static String string(Object o) throws BadException {
        if (o instanceof String) {
            return (String) o;
        }
        if (o instanceof byte[]) {
            return new String((byte[]) o, StandardCharsets.UTF_8);
        }
        throw new BadException("a string was expected");
    }

    private static long number(Object o) throws BadException {
        try {
            return Long.parseLong(string(o));
        } catch (NumberFormatException e) {
            throw new BadException("a number was expected");
        }
    }
}
