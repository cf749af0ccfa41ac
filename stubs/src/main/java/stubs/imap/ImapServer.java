/*
 * A local stand-in for the carrier's voicemail IMAP server.
 *
 * It keeps each user's mailboxes (INBOX and Greetings) in memory and answers the IMAP4rev1 commands
 * the app's ImapStore sends (LOGIN, SELECT, LIST, SEARCH, FETCH, STORE, EXPUNGE, APPEND, CLOSE,
 * GETQUOTAROOT, STARTTLS) plus the carrier extensions XCHANGE_TUI_PWD (change the voicemail PIN) and
 * XCLOSE_NUT (end of the first-time setup). It listens on 127.0.0.1 only; the app reaches it through
 * its own settings (the store URI of a STATUS SMS or the debug test configuration).
 */
package stubs.imap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public class ImapServer {

    /** The name of the folder that holds the greetings. */
    public static final String GREETINGS = "Greetings";
    public static final String INBOX = "INBOX";

    /** PIN length rules of the TUI (the OMTP default of 4 to 9 digits). */
    static final int MIN_PIN_LENGTH = 4;
    static final int MAX_PIN_LENGTH = 9;

    /** One stored message of a mailbox. */
    static class StoredMessage {
        final long uid;
        final Set<String> flags = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        final Date internalDate;
        final byte[] data;
        MimePart structure;

        StoredMessage(long uid, byte[] data, Date internalDate) {
            this.uid = uid;
            this.data = data;
            this.internalDate = internalDate;
        }

        MimePart structure() {
            if (structure == null) {
                structure = MimePart.parse(data, 0, data.length);
            }
            return structure;
        }
    }

    /** A mailbox: its messages in UID order. */
    static class Mailbox {
        final String name;
        final long uidValidity;
        long nextUid = 1;
        final List<StoredMessage> messages = new ArrayList<StoredMessage>();

        Mailbox(String name, long uidValidity) {
            this.name = name;
            this.uidValidity = uidValidity;
        }

        StoredMessage add(byte[] data, Date internalDate, Set<String> flags) {
            StoredMessage m = new StoredMessage(nextUid++, data, internalDate);
            if (flags != null) {
                m.flags.addAll(flags);
            }
            messages.add(m);
            return m;
        }

        long size() {
            long size = 0;
            for (StoredMessage m : messages) {
                size += m.data.length;
            }
            return size;
        }
    }

    /** A voicemail subscriber: IMAP password, TUI PIN, setup state, mailboxes and quota limits. */
    static class User {
        final String name;
        String password;
        String tuiPin;
        boolean nutClosed;
        /**
         * Every user gets these same limits, and nothing in this stub checks them, so APPEND and
         * depositVoicemail keep storing past either one. An IMAP server with the QUOTA extension
         * instead fails an operation that would exceed a limit.
         */
        long storageLimitKb = 10 * 1024;
        long messageLimit = 100;
        final Map<String, Mailbox> mailboxes = new LinkedHashMap<String, Mailbox>();

        User(String name, String password, String tuiPin, long uidValidity) {
            this.name = name;
            this.password = password;
            this.tuiPin = tuiPin;
            mailboxes.put(INBOX, new Mailbox(INBOX, uidValidity));
            mailboxes.put(GREETINGS, new Mailbox(GREETINGS, uidValidity + 1));
        }

        Mailbox mailbox(String name) {
            if (name == null) {
                return null;
            }
            for (Mailbox m : mailboxes.values()) {
                // In this stub every mailbox name is matched ignoring case, so "greetings" finds
                // Greetings. IMAP4rev1 matches only INBOX that way and treats other mailbox names
                // as case-sensitive.
                if (m.name.equalsIgnoreCase(name)) {
                    return m;
                }
            }
            return null;
        }

        long usedBytes() {
            long used = 0;
            for (Mailbox m : mailboxes.values()) {
                used += m.size();
            }
            return used;
        }
    }

    private final int mRequestedPort;
    private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
    private final List<ImapSession> mSessions = Collections.synchronizedList(new ArrayList<ImapSession>());
    private SSLContext mSslContext;
    private boolean mImplicitTls;
    private volatile ServerSocket mServerSocket;
    private Thread mAcceptThread;

    /** @param port the port to listen on, 0 for any free port (see {@link #getPort()}). */
    public ImapServer(int port) {
        mRequestedPort = port;
    }

    /**
     * Serves TLS with the given context (call before {@link #start()}): from the first byte when
     * implicit is true (imap+ssl URIs), otherwise after STARTTLS (imap+tls URIs). Without it the
     * server is plain (imap:// URIs) and does not offer STARTTLS.
     */
    public synchronized void setTls(SSLContext sslContext, boolean implicit) {
        mSslContext = sslContext;
        mImplicitTls = implicit;
    }

    SSLContext getSslContext() {
        return mSslContext;
    }

    public synchronized void start() throws IOException {
        if (mServerSocket != null) {
            return;
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        final ServerSocket serverSocket = (mSslContext != null && mImplicitTls)
                ? mSslContext.getServerSocketFactory().createServerSocket(mRequestedPort, 50, loopback)
                : new ServerSocket(mRequestedPort, 50, loopback);
        mServerSocket = serverSocket;
        mAcceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        Socket socket = serverSocket.accept();
                        ImapSession session = new ImapSession(ImapServer.this, socket);
                        mSessions.add(session);
                        Thread t = new Thread(session, "imap-stub-session");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed by stop(), or a failed handshake of one client
                    }
                }
            }
        }, "imap-stub-accept");
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
    }

    public void stop() {
        ServerSocket serverSocket;
        synchronized (this) {
            serverSocket = mServerSocket;
            mServerSocket = null;
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        List<ImapSession> sessions;
        synchronized (mSessions) {
            sessions = new ArrayList<ImapSession>(mSessions);
            mSessions.clear();
        }
        for (ImapSession s : sessions) {
            s.close();
        }
    }

    void sessionEnded(ImapSession session) {
        mSessions.remove(session);
    }

    /** The port the server listens on (the chosen one once started with port 0). */
    public int getPort() {
        ServerSocket s = mServerSocket;
        return s != null ? s.getLocalPort() : mRequestedPort;
    }

    /** Adds a user whose TUI PIN starts as the last four digits of the user name (the MSISDN). */
    public void addUser(String user, String password) {
        String digits = user.replaceAll("@.*$", "").replaceAll("[^0-9]", "");
        addUser(user, password, digits.length() >= 4 ? digits.substring(digits.length() - 4) : "0000");
    }

    public synchronized void addUser(String user, String password, String tuiPin) {
        User existing = mUsers.get(user);
        if (existing != null) {
            existing.password = password;
            existing.tuiPin = tuiPin;
            return;
        }
        mUsers.put(user, new User(user, password, tuiPin, System.currentTimeMillis() / 1000));
    }

    /**
     * Stores a voicemail in the user's INBOX: a multipart/mixed message with the transcription as a
     * text/plain part (when given) and the audio as an audio/amr attachment.
     *
     * @param from the caller (a phone number or an address)
     * @return the UID of the stored message
     */
    public long depositVoicemail(String user, String from, Date date, byte[] audio, String transcription) {
        if (date == null) {
            date = new Date();
        }
        String boundary = "vm-" + UUID.randomUUID().toString();
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        StringBuilder sb = new StringBuilder();
        sb.append("Return-Path: <").append(from).append(">\r\n");
        sb.append("From: ").append(from).append("\r\n");
        sb.append("To: ").append(user).append("\r\n");
        sb.append("Date: ").append(rfc822.format(date)).append("\r\n");
        sb.append("Subject: Voice message\r\n");
        sb.append("Message-ID: <").append(UUID.randomUUID().toString()).append("@localhost>\r\n");
        sb.append("Message-Context: voice-message\r\n");
        int duration = amrDurationSeconds(audio);
        if (duration >= 0) {
            sb.append("Content-Duration: ").append(duration).append("\r\n");
        }
        sb.append("MIME-Version: 1.0\r\n");
        sb.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n");
        sb.append("\r\n");
        if (transcription != null) {
            byte[] text = transcription.getBytes(StandardCharsets.UTF_8);
            sb.append("--").append(boundary).append("\r\n");
            sb.append("Content-Type: text/plain; charset=utf-8\r\n");
            sb.append("Content-Transfer-Encoding: base64\r\n");
            sb.append("\r\n");
            sb.append(Base64.getMimeEncoder().encodeToString(text)).append("\r\n");
        }
        sb.append("--").append(boundary).append("\r\n");
        sb.append("Content-Type: audio/amr; name=\"voicemail.amr\"\r\n");
        sb.append("Content-Transfer-Encoding: base64\r\n");
        sb.append("Content-Disposition: attachment; filename=\"voicemail.amr\"\r\n");
        sb.append("\r\n");
        sb.append(Base64.getMimeEncoder().encodeToString(audio != null ? audio : new byte[0])).append("\r\n");
        sb.append("--").append(boundary).append("--\r\n");
        byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (this) {
            return requireUser(user).mailbox(INBOX).add(data, date, null).uid;
        }
    }

    /** Duration of AMR-NB audio ("#!AMR\n" + 20 ms frames), or -1 when it is not AMR-NB. */
    static int amrDurationSeconds(byte[] audio) {
        byte[] magic = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
        if (audio == null || audio.length < magic.length) {
            return -1;
        }
        for (int i = 0; i < magic.length; i++) {
            if (audio[i] != magic[i]) {
                return -1;
            }
        }
        int[] frameBytes = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
        int frames = 0;
        int pos = magic.length;
        while (pos < audio.length) {
            int ft = (audio[pos] >> 3) & 0x0f;
            pos += 1 + frameBytes[ft];
            frames++;
        }
        return (frames * 20 + 999) / 1000;
    }

    /** Number of messages in a user's mailbox (null when there is no such user or mailbox). */
    public synchronized Integer getMessageCount(String user, String mailbox) {
        User u = mUsers.get(user);
        Mailbox m = u != null ? u.mailbox(mailbox) : null;
        return m != null ? m.messages.size() : null;
    }

    /** The flags of a stored message, or null when it is not there. */
    public synchronized Set<String> getFlags(String user, String mailbox, long uid) {
        User u = mUsers.get(user);
        Mailbox m = u != null ? u.mailbox(mailbox) : null;
        if (m != null) {
            for (StoredMessage msg : m.messages) {
                if (msg.uid == uid) {
                    return new TreeSet<String>(msg.flags);
                }
            }
        }
        return null;
    }

    /** The current TUI PIN of a user (changed by XCHANGE_TUI_PWD). */
    public synchronized String getTuiPin(String user) {
        return requireUser(user).tuiPin;
    }

    /** Whether the user ended the first-time setup (XCLOSE_NUT). */
    public synchronized boolean isNutClosed(String user) {
        return requireUser(user).nutClosed;
    }

    private User requireUser(String user) {
        User u = mUsers.get(user);
        if (u == null) {
            throw new IllegalArgumentException("no such user: " + user);
        }
        return u;
    }

    synchronized User login(String user, String password) {
        User u = mUsers.get(user);
        if (u != null && u.password.equals(password)) {
            return u;
        }
        return null;
    }

    static byte[] toCrlf(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 64);
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            if (b == '\n' && (i == 0 || data[i - 1] != '\r')) {
                out.write('\r');
            }
            out.write(b);
        }
        return out.toByteArray();
    }
}
