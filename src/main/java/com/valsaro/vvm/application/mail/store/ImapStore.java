/*
 * Parses a store URI into connection settings and keeps a pool of logged-in ImapConnections.
 * Folders and the store's own commands borrow a connection with getConnection and hand it back
 * with releaseConnection. An ImapFolder holds one connection from open to close. It tracks its
 * mode and message count from SELECT/EXAMINE and from untagged EXISTS/EXPUNGE lines, and turns UID
 * SEARCH, APPEND, UID STORE and UID FETCH replies into Message objects. A FETCH of BODYSTRUCTURE
 * rebuilds the MIME tree and marks each leaf with its section number, which fetchPart later uses
 * to load just that section. ImapMessage sends flag changes to its folder, which writes to the
 * server only the flags the server knows.
 */
package com.valsaro.vvm.application.mail.store;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.mail.Body;
import com.valsaro.vvm.application.mail.FetchProfile;
import com.valsaro.vvm.application.mail.Flag;
import com.valsaro.vvm.application.mail.Folder;
import com.valsaro.vvm.application.mail.Message;
import com.valsaro.vvm.application.mail.MessageRetrievalListener;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Part;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.internet.MimeBodyPart;
import com.valsaro.vvm.application.mail.internet.MimeHeader;
import com.valsaro.vvm.application.mail.internet.MimeMessage;
import com.valsaro.vvm.application.mail.internet.MimeMultipart;
import com.valsaro.vvm.application.mail.internet.MimeUtility;
import com.valsaro.vvm.application.mail.store.ImapConnection.Security;
import com.valsaro.vvm.application.mail.store.ImapResponseParser.ImapResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The voicemail store on the carrier's IMAP4rev1 server (RFC 3501), used by the fallback (VMAS)
 * flow: the INBOX holds the voicemails, the greetings folder the recorded greetings.
 * <p>
 * Store URI: {@code imap[+ssl|+tls][+]://user:password@host:port}. "+ssl" speaks TLS from the
 * first byte (default port 993), "+tls" upgrades with STARTTLS (default port 143), plain "imap"
 * uses no TLS. TLS always requires a valid certificate for the host; a trailing '+' also requires
 * STARTTLS for "+tls".
 * <p>
 * Besides the mailboxes the store speaks the carrier's voicemail extensions: XCHANGE_TUI_PWD
 * (the PIN of the phone voicemail menu), XCLOSE_NUT (end of the new user tutorial) and the
 * quota of the mailbox (GETQUOTAROOT, RFC 2087).
 */
public class ImapStore extends Store {

    /**
     * Used to turn header text and non-literal strings from responses into bytes.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * These six settings are copied into every new ImapConnection that getConnection opens.
     */
    private final String mHost;
    private final int mPort;
    private final Security mSecurity;
    private final boolean mRequired;
    private final String mUsername;
    private final String mPassword;

    /** Logged-in connections not used by an open folder. */
    private final LinkedList<ImapConnection> mConnections = new LinkedList<ImapConnection>();

    public ImapStore(String uri) throws MessagingException {
        URI u;
        try {
            u = new URI(uri);
        } catch (URISyntaxException e) {
            throw new MessagingException("Invalid IMAP store URI", e);
        }
        // A URI with no scheme becomes "", which matches no protocol and is rejected below.
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.US);
        mRequired = scheme.endsWith("+");
        String protocol = mRequired ? scheme.substring(0, scheme.length() - 1) : scheme;
        if (protocol.equals("imap")) {
            mSecurity = Security.NONE;
        } else if (protocol.equals("imap+ssl")) {
            mSecurity = Security.SSL;
        } else if (protocol.equals("imap+tls")) {
            mSecurity = Security.STARTTLS;
        } else {
            throw new MessagingException("Unsupported protocol " + scheme);
        }
        mHost = u.getHost();
        if (mHost == null) {
            throw new MessagingException("IMAP store URI has no host");
        }
        // The URI class reports -1 for a missing port: 993 is used for SSL, 143 for plain and
        // STARTTLS.
        mPort = u.getPort() != -1 ? u.getPort() : (mSecurity == Security.SSL ? 993 : 143);
        String userInfo = u.getUserInfo();
        if (userInfo == null) {
            throw new MessagingException("IMAP store URI has no user");
        }
        // The split is at the first colon, so a password may itself contain colons; user info
        // without a colon leaves the password empty.
        int colon = userInfo.indexOf(':');
        mUsername = colon >= 0 ? userInfo.substring(0, colon) : userInfo;
        mPassword = colon >= 0 ? userInfo.substring(colon + 1) : "";
    }

    @Override
    public Folder getFolder(String name) throws MessagingException {
        // No server call happens here: whether the mailbox exists is checked by exists() or by a
        // failing open.
        return new ImapFolder(this, name);
    }

    /**
     * A logged-in connection: an idle one that still answers, or a new one.
     *
     * @throws com.valsaro.vvm.application.mail.AuthenticationFailedException when the server
     *         refuses the user or password
     */
    ImapConnection getConnection() throws MessagingException {
        // Idle connections are taken one at a time under the lock, but NOOP runs outside it so a
        // slow server does not block other threads. A connection whose NOOP fails is closed and
        // dropped, and the next one is tried. Once the pool is empty a new connection is opened
        // and logged in.
        while (true) {
            ImapConnection connection;
            synchronized (mConnections) {
                connection = mConnections.poll();
            }
            if (connection == null) {
                break;
            }
            try {
                connection.executeSimpleCommand("NOOP");
                return connection;
            } catch (IOException e) {
                connection.close();
            } catch (MessagingException e) {
                connection.close();
            }
        }
        ImapConnection connection = new ImapConnection(mHost, mPort, mSecurity, mRequired, mUsername, mPassword);
        connection.open();
        return connection;
    }

    /**
     * Closed connections are silently dropped instead of pooled, so callers may release in a
     * finally block even after closing on an error.
     */
    void releaseConnection(ImapConnection connection) {
        if (connection != null && connection.isOpen()) {
            synchronized (mConnections) {
                mConnections.add(connection);
            }
        }
    }

    /**
     * Logs out and closes the idle connections of this store (folders still open keep theirs
     * until they are closed).
     */
    public void closeConnections() {
        // The pool is copied and emptied under the lock, and LOGOUT runs outside it, so waiting on
        // the server never holds the lock.
        List<ImapConnection> connections;
        synchronized (mConnections) {
            connections = new ArrayList<ImapConnection>(mConnections);
            mConnections.clear();
        }
        for (ImapConnection connection : connections) {
            connection.logout();
        }
    }

    /** Runs one command on a connection of the pool. */
    private List<ImapResponse> executeSimpleCommand(String command, boolean sensitive) throws MessagingException {
        // An IOException closes the connection, and the finally then drops it from the pool
        // because it is no longer open. A NO/BAD answer leaves it open, and it goes back to the
        // pool.
        ImapConnection connection = getConnection();
        try {
            return connection.executeSimpleCommand(command, sensitive);
        } catch (IOException e) {
            connection.close();
            throw new MessagingException("IMAP connection error", e);
        } finally {
            releaseConnection(connection);
        }
    }

    /**
     * Changes the PIN of the phone voicemail menu (TUI):
     * {@code XCHANGE_TUI_PWD PWD=<new> OLD_PWD=<old>}. A refusal throws a MessagingException whose
     * user-friendly message is the server's reason ("old password mismatch", "password too short",
     * "password too long", "password too weak", "password contains invalid characters").
     */
    public void changeTUIPassword(String oldPassword, String newPassword) throws MessagingException {
        // Both values are sent unquoted, so each must be printable ASCII (0x21 to 0x7e) without (
        // ) { } % * " \ or ]; a space or a quote would change the command.
        if (!isAtom(oldPassword) || !isAtom(newPassword)) {
            throw new ImapException("password contains invalid characters", null);
        }
        // Sensitive, so neither password appears in the log.
        executeSimpleCommand("XCHANGE_TUI_PWD PWD=" + newPassword + " OLD_PWD=" + oldPassword, true);
        VVMLog.d(ImapConnection.LOG_TAG, "TUI password changed");
    }

    private static boolean isAtom(String s) {
        return s != null && s.matches("[\\x21-\\x7e&&[^(){}%*\"\\\\\\]]]*");
    }

    /** Ends the new user tutorial (first-time setup) on the server: {@code XCLOSE_NUT}. */
    public void closeNUT() throws MessagingException {
        executeSimpleCommand("XCLOSE_NUT", false);
    }

    /**
     * How full the mailbox is, in percent of its quota ({@code GETQUOTAROOT INBOX}): the fullest
     * of its resources (storage, number of messages). -1 when the server has no quota.
     */
    public int getUsedInboxSpace() throws MessagingException {
        // The connection is borrowed directly rather than through executeSimpleCommand, because
        // the capability check and the command must run on the same connection.
        ImapConnection connection = getConnection();
        try {
            if (!connection.hasCapability("QUOTA")) {
                return -1;
            }
            int percent = -1;
            // Example: "* QUOTA "" (STORAGE 512 1024 MESSAGE 10 100)" holds triples of name, used
            // and limit. Storage gives 512*100/1024 = 50 and messages give 10, so the result is
            // 50. Untagged lines other than QUOTA are skipped.
            for (ImapResponse r : connection.executeSimpleCommand("GETQUOTAROOT INBOX")) {
                if (r.isTagged() || !r.is(0, "QUOTA") || r.size() < 3 || !(r.get(2) instanceof List)) {
                    continue;
                }
                List<?> resources = (List<?>) r.get(2);
                for (int i = 0; i + 2 < resources.size(); i += 3) {
                    try {
                        long used = Long.parseLong(String.valueOf(resources.get(i + 1)));
                        long limit = Long.parseLong(String.valueOf(resources.get(i + 2)));
                        // A limit of zero or less is skipped, which avoids dividing by zero; if
                        // every triple is skipped the result stays -1.
                        if (limit > 0) {
                            // The result is capped at 100, so a mailbox over its quota still
                            // reports 100.
                            percent = Math.max(percent, (int) Math.min(100L, used * 100 / limit));
                        }
                    } catch (NumberFormatException e) {
                        VVMLog.d(ImapConnection.LOG_TAG, "unreadable quota " + r);
                    }
                }
            }
            return percent;
        } catch (IOException e) {
            connection.close();
            throw new MessagingException("IMAP connection error", e);
        } finally {
            releaseConnection(connection);
        }
    }

    /**
     * A mailbox on the IMAP server. Opening it takes a connection of the store and selects the
     * mailbox; closing gives the connection back.
     */
    public static class ImapFolder extends Folder {

        /**
         * mConnection is non-null only between a successful open and close, or until an I/O error
         * drops it.
         */
        private final ImapStore mStore;
        private final String mName;
        private ImapConnection mConnection;
        private OpenMode mMode;
        /**
         * -1 means unknown: never opened, closed, or no EXISTS line seen yet.
         */
        private int mMessageCount = -1;

        ImapFolder(ImapStore store, String name) {
            mStore = store;
            mName = name;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public boolean isOpen() {
            return mConnection != null && mConnection.isOpen();
        }

        @Override
        public void open(OpenMode mode, PersistentDataCallbacks callbacks) throws MessagingException {
            // Reopening in the same mode reuses the selection if NOOP still answers; a different
            // mode, or a failed NOOP, closes and selects again.
            if (isOpen()) {
                if (mMode == mode) {
                    try {
                        execute("NOOP");
                        return;
                    } catch (MessagingException e) {
                        // reopen below
                    }
                }
                close(false);
            }
            mConnection = mStore.getConnection();
            try {
                // SELECT opens the mailbox read-write and EXAMINE read-only; the name is quoted so
                // names with spaces work.
                List<ImapResponse> responses = mConnection.executeSimpleCommand(
                        (mode == OpenMode.READ_WRITE ? "SELECT " : "EXAMINE ") + ImapConnection.quote(mName));
                mMode = mode;
                mMessageCount = -1;
                for (ImapResponse r : responses) {
                    // "* 12 EXISTS" has the count at index 0 and the keyword at index 1, setting
                    // mMessageCount to 12.
                    if (!r.isTagged() && r.is(1, "EXISTS")) {
                        mMessageCount = parseInt(r.getString(0));
                    } else if (r.isTagged() && r.mCode != null) {
                        if (r.mCode.equalsIgnoreCase("READ-ONLY")) {
                            mMode = OpenMode.READ_ONLY;
                        } else if (r.mCode.equalsIgnoreCase("READ-WRITE")) {
                            mMode = OpenMode.READ_WRITE;
                        }
                    }
                }
            } catch (IOException e) {
                mConnection.close();
                mConnection = null;
                throw new MessagingException("Unable to open folder " + mName, e);
            } catch (MessagingException e) {
                mStore.releaseConnection(mConnection);
                mConnection = null;
                throw new MessagingException("Unable to open folder " + mName + ": " + e.getMessage(), e);
            }
        }

        @Override
        public void close(boolean expunge) throws MessagingException {
            if (mConnection == null) {
                return;
            }
            try {
                // EXPUNGE is sent only on a live read-write selection; it is skipped on read-only
                // ones.
                if (expunge && isOpen() && mMode == OpenMode.READ_WRITE) {
                    expunge();
                }
            } finally {
                mStore.releaseConnection(mConnection);
                mConnection = null;
                mMessageCount = -1;
            }
        }

        @Override
        public OpenMode getMode() throws MessagingException {
            checkOpen();
            return mMode;
        }

        @Override
        public boolean exists() throws MessagingException {
            // An open folder is known to exist, so no LIST is sent.
            if (isOpen()) {
                return true;
            }
            ImapConnection connection = mStore.getConnection();
            try {
                // LIST with an empty reference and the quoted name: any untagged LIST line means
                // the mailbox exists.
                for (ImapResponse r : connection.executeSimpleCommand("LIST \"\" " + ImapConnection.quote(mName))) {
                    if (!r.isTagged() && r.is(0, "LIST")) {
                        return true;
                    }
                }
                return false;
            } catch (IOException e) {
                connection.close();
                throw new MessagingException("IMAP connection error", e);
            } finally {
                mStore.releaseConnection(connection);
            }
        }

        @Override
        public int getMessageCount() throws MessagingException {
            checkOpen();
            return mMessageCount;
        }

        @Override
        public Message getMessage(String uid) throws MessagingException {
            checkOpen();
            // The UID goes into the command unquoted, so anything but digits is answered with null
            // without asking the server.
            if (uid == null || !uid.matches("[0-9]+")) {
                return null;
            }
            // A UID that the server no longer has gives an empty search and thus null.
            for (String found : search("UID SEARCH UID " + uid)) {
                if (found.equals(uid)) {
                    return new ImapMessage(uid, this);
                }
            }
            return null;
        }

        @Override
        public Message[] getMessages(int start, int end, MessageRetrievalListener listener)
                throws MessagingException {
            // start and end are message sequence numbers, used as the sequence-set criterion of
            // the search; the results are still UIDs, and deleted messages are left out.
            if (start < 1 || end < start) {
                throw new MessagingException(String.format(Locale.US, "Invalid message range: %d %d", start, end));
            }
            return messages(search(String.format(Locale.US, "UID SEARCH %d:%d NOT DELETED", start, end)), listener);
        }

        @Override
        public Message[] getMessages(MessageRetrievalListener listener) throws MessagingException {
            return messages(search("UID SEARCH NOT DELETED"), listener);
        }

        /**
         * Builds empty ImapMessage shells from UIDs, with no content loaded, and reports each
         * index to the listener before and after it is created.
         */
        private Message[] messages(List<String> uids, MessageRetrievalListener listener) {
            Message[] messages = new Message[uids.size()];
            for (int i = 0; i < uids.size(); i++) {
                if (listener != null) {
                    listener.messageStarted(uids.get(i), i, uids.size());
                }
                messages[i] = new ImapMessage(uids.get(i), this);
                if (listener != null) {
                    listener.messageFinished(messages[i], i, uids.size());
                }
            }
            return messages;
        }

        /** The UIDs of a UID SEARCH, in ascending order. */
        private List<String> search(String command) throws MessagingException {
            // Collects the numeric tokens of every untagged SEARCH line; the tagged reply and
            // non-numeric tokens are ignored.
            checkOpen();
            List<String> uids = new ArrayList<String>();
            for (ImapResponse r : execute(command)) {
                if (!r.isTagged() && r.is(0, "SEARCH")) {
                    for (int i = 1; i < r.size(); i++) {
                        String uid = r.getString(i);
                        if (uid != null && uid.matches("[0-9]+")) {
                            uids.add(uid);
                        }
                    }
                }
            }
            // UIDs are compared as numbers, so "9" sorts before "10", which a string sort would
            // reverse.
            Collections.sort(uids, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return Long.valueOf(a).compareTo(Long.valueOf(b));
                }
            });
            return uids;
        }

        /**
         * Uploads the messages (APPEND) and gives each the UID the server assigned to it: from
         * the APPENDUID answer (RFC 4315), else by searching its Message-ID.
         */
        @Override
        public void appendMessages(Message[] messages) throws MessagingException {
            checkOpen();
            for (Message message : messages) {
                // Messages that are not MimeMessage get no Message-ID, so the search fallback
                // below is skipped for them.
                MimeMessage mimeMessage = message instanceof MimeMessage ? (MimeMessage) message : null;
                // A Message-ID is added before writing so that the fallback search below has
                // something to find.
                if (mimeMessage != null && mimeMessage.getMessageId() == null) {
                    mimeMessage.setMessageId(MimeMessage.generateMessageId());
                }
                byte[] data;
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    message.writeTo(out);
                    // IMAP literals need CRLF line ends, so bare LF in the written message is
                    // converted first.
                    data = toCrlf(out.toByteArray());
                } catch (IOException e) {
                    throw new MessagingException("Unable to write the message for upload", e);
                }
                StringBuilder flags = new StringBuilder();
                // Only these four flags are sent with APPEND; the server assigns the others
                // itself.
                for (Flag flag : new Flag[] { Flag.SEEN, Flag.FLAGGED, Flag.ANSWERED, Flag.DRAFT }) {
                    if (message.isSet(flag)) {
                        flags.append(flags.length() > 0 ? " " : "").append(flag.getLabel());
                    }
                }
                List<ImapResponse> responses;
                try {
                    responses = mConnection.executeCommandWithLiteral(
                            "APPEND " + ImapConnection.quote(mName) + " (" + flags + ")", data);
                } catch (IOException e) {
                    // ioError closes and forgets the connection, so this folder reports not open
                    // afterwards.
                    throw ioError(e);
                }
                // EXISTS lines sent during the append update the message count.
                handleUntagged(responses);
                String uid = null;
                // The last response is always the tagged OK, since readResponses returns only
                // after it.
                ImapResponse done = responses.get(responses.size() - 1);
                // Example: code "APPENDUID 38505 3955" splits into three parts, and parts[2],
                // "3955", is the new UID.
                if (done.mCode != null && done.mCode.toUpperCase(Locale.US).startsWith("APPENDUID ")) {
                    String[] parts = done.mCode.trim().split(" +");
                    if (parts.length >= 3) {
                        uid = parts[2];
                    }
                }
                if (uid == null && mimeMessage != null) {
                    List<String> found = search("UID SEARCH HEADER Message-ID "
                            + ImapConnection.quote(mimeMessage.getMessageId()));
                    if (!found.isEmpty()) {
                        // When several messages share the Message-ID, the highest UID is taken,
                        // since search returns them in ascending order.
                        uid = found.get(found.size() - 1);
                    }
                }
                if (uid != null) {
                    message.setUid(uid);
                } else {
                    VVMLog.d(ImapConnection.LOG_TAG, "no UID known for the appended message");
                }
            }
        }

        /**
         * Sets or clears the flags on the server (the app's own flags, which the server does not
         * know, only on the message objects).
         */
        @Override
        public void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException {
            // Only flags the server knows, whose labels start with \ or $, are sent; RECENT is
            // left out because only the server sets it.
            StringBuilder labels = new StringBuilder();
            for (Flag flag : flags) {
                if (isImapFlag(flag) && flag != Flag.RECENT) {
                    labels.append(labels.length() > 0 ? " " : "").append(flag.getLabel());
                }
            }
            if (labels.length() > 0 && messages.length > 0) {
                // Example: "UID STORE 4,7 +FLAGS.SILENT (\Seen)"; SILENT asks the server not to
                // echo the new flags back.
                execute("UID STORE " + uidSet(messages) + (value ? " +" : " -") + "FLAGS.SILENT (" + labels + ")");
            }
            // Every flag, including the app's own, is set on the local objects; setFlagInternal
            // skips the folder, so this does not recurse back into setFlags.
            for (Message message : messages) {
                for (Flag flag : flags) {
                    if (message instanceof ImapMessage) {
                        ((ImapMessage) message).setFlagInternal(flag, value);
                    }
                }
            }
        }

        /** Removes the messages flagged deleted from the server and returns them. */
        @Override
        public Message[] expunge() throws MessagingException {
            checkOpen();
            // Deleted UIDs are found before EXPUNGE, because afterwards the server no longer lists
            // them.
            List<String> deleted = search("UID SEARCH DELETED");
            execute("EXPUNGE");
            return messages(deleted, null);
        }

        /**
         * Loads the items of the profile from the server: FLAGS, ENVELOPE (internal date, size and
         * the header fields), STRUCTURE (the MIME tree, leaf bodies not loaded) and BODY / BODY_SANE
         * (the whole message). Parts in the profile get their decoded content; with MIME_HEADER
         * they get their MIME header fields instead.
         */
        @Override
        public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener)
                throws MessagingException {
            checkOpen();
            if (messages == null || messages.length == 0) {
                return;
            }
            // Responses are matched to messages by UID; messages that are not ImapMessage get no
            // FETCH data applied.
            Map<String, ImapMessage> byUid = new HashMap<String, ImapMessage>();
            for (Message m : messages) {
                if (m instanceof ImapMessage) {
                    byUid.put(m.getUid(), (ImapMessage) m);
                }
            }
            List<String> items = new ArrayList<String>();
            // UID is always requested, because without it the replies could not be matched to
            // messages.
            items.add("UID");
            if (fp.contains(FetchProfile.Item.FLAGS)) {
                items.add("FLAGS");
            }
            if (fp.contains(FetchProfile.Item.ENVELOPE)) {
                items.add("INTERNALDATE");
                items.add("RFC822.SIZE");
                // PEEK reads the header without setting \Seen on the server.
                items.add("BODY.PEEK[HEADER]");
            }
            if (fp.contains(FetchProfile.Item.STRUCTURE)) {
                items.add("BODYSTRUCTURE");
            }
            if (fp.contains(FetchProfile.Item.BODY) || fp.contains(FetchProfile.Item.BODY_SANE)) {
                items.add("BODY.PEEK[]");
            }
            // If the list holds only UID, no item was requested and no FETCH is sent.
            if (items.size() > 1 && !byUid.isEmpty()) {
                StringBuilder command = new StringBuilder("UID FETCH ").append(uidSet(messages)).append(" (");
                for (int i = 0; i < items.size(); i++) {
                    command.append(i > 0 ? " " : "").append(items.get(i));
                }
                command.append(')');
                int number = 0;
                // A reply looks like "* 3 FETCH (UID 17 FLAGS (\Seen))": the sequence number is at
                // 0, FETCH at 1 and the item list at 2.
                for (ImapResponse r : execute(command.toString())) {
                    if (r.isTagged() || !r.is(1, "FETCH") || r.size() < 3 || !(r.get(2) instanceof List)) {
                        continue;
                    }
                    Map<String, Object> values = fetchValues((List<?>) r.get(2));
                    // Replies whose UID matches no requested message, such as unsolicited flag
                    // updates, are skipped.
                    ImapMessage message = byUid.get(ImapResponseParser.asString(values.get("UID")));
                    if (message == null) {
                        continue;
                    }
                    if (listener != null) {
                        listener.messageStarted(message.getUid(), number, byUid.size());
                    }
                    applyFetchValues(message, values);
                    if (listener != null) {
                        listener.messageFinished(message, number, byUid.size());
                    }
                    // number counts only matched replies, so the listener's index runs 0, 1, … in
                    // the order the server answers.
                    number++;
                }
            }
            boolean mimeHeader = fp.contains(FetchProfile.Item.MIME_HEADER);
            // Part entries of the profile are loaded one by one; each needs the section id that
            // parseBodyStructure stored on it.
            for (Object item : fp) {
                if (!(item instanceof Part)) {
                    continue;
                }
                Part part = (Part) item;
                String[] storeData = part.getHeader(MimeHeader.HEADER_ANDROID_ATTACHMENT_STORE_DATA);
                if (storeData == null || storeData.length == 0) {
                    continue;
                }
                // The same section id is fetched from every message of the array.
                for (Message message : messages) {
                    fetchPart(message, part, storeData[0], mimeHeader);
                }
            }
        }

        /** Loads one part of a message: its MIME header fields, or its decoded content. */
        private void fetchPart(Message message, Part part, String partId, boolean mimeHeader)
                throws MessagingException {
            String section;
            if (mimeHeader) {
                // "TEXT" stands for a single-part message, whose header section is HEADER; a
                // sub-part "1.2" has its header at "1.2.MIME".
                section = partId.equals("TEXT") ? "HEADER" : partId + ".MIME";
            } else {
                section = partId;
            }
            String label = "BODY[" + section + "]";
            // One FETCH per message and part, with PEEK so that \Seen stays unchanged.
            for (ImapResponse r : execute("UID FETCH " + message.getUid() + " (UID BODY.PEEK[" + section + "])")) {
                if (r.isTagged() || !r.is(1, "FETCH") || r.size() < 3 || !(r.get(2) instanceof List)) {
                    continue;
                }
                Map<String, Object> values = fetchValues((List<?>) r.get(2));
                if (!message.getUid().equals(ImapResponseParser.asString(values.get("UID")))) {
                    continue;
                }
                Object value = values.get(label);
                // The content may arrive as a literal (bytes) or as a quoted string; a missing
                // item gives an empty body.
                byte[] data = value instanceof byte[] ? (byte[]) value
                        : value instanceof String ? ((String) value).getBytes(UTF_8) : new byte[0];
                if (mimeHeader) {
                    setHeaders(part, data);
                } else {
                    String[] encoding = part.getHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING);
                    try {
                        // The raw section is decoded with the part's Content-Transfer-Encoding,
                        // e.g. base64, and becomes the part's body.
                        Body body = MimeUtility.decodeBody(new ByteArrayInputStream(data),
                                encoding != null && encoding.length > 0 ? encoding[0] : null);
                        part.setBody(body);
                    } catch (IOException e) {
                        throw new MessagingException("Unable to store the part " + partId, e);
                    }
                }
            }
        }

        /** The FETCH data items by upper-case name ("UID", "FLAGS", "BODY[HEADER]", ...). */
        private static Map<String, Object> fetchValues(List<?> list) {
            Map<String, Object> values = new HashMap<String, Object>();
            for (int i = 0; i + 1 < list.size(); i += 2) {
                String name = ImapResponseParser.asString(list.get(i));
                if (name != null) {
                    // Names are upper-cased and a trailing partial marker is cut, so "body[1]<0>"
                    // is stored as "BODY[1]".
                    values.put(name.toUpperCase(Locale.US).replaceAll("<[0-9]+>$", ""), list.get(i + 1));
                }
            }
            return values;
        }

        private void applyFetchValues(ImapMessage message, Map<String, Object> values) throws MessagingException {
            Object flags = values.get("FLAGS");
            // Each flag the server knows is set if its label is in the list and cleared otherwise;
            // the app's own flags are not touched.
            if (flags instanceof List) {
                Set<String> labels = new HashSet<String>();
                for (Object o : (List<?>) flags) {
                    String label = ImapResponseParser.asString(o);
                    if (label != null) {
                        labels.add(label.toLowerCase(Locale.US));
                    }
                }
                for (Flag flag : Flag.values()) {
                    if (isImapFlag(flag)) {
                        message.setFlagInternal(flag, labels.contains(flag.getLabel().toLowerCase(Locale.US)));
                    }
                }
            }
            String internalDate = ImapResponseParser.asString(values.get("INTERNALDATE"));
            if (internalDate != null) {
                try {
                    // The pattern reads the server's "day-Mon-year hh:mm:ss zone" form; an
                    // unreadable value is logged and the date is left unset.
                    message.setInternalDate(new SimpleDateFormat("d-MMM-yyyy HH:mm:ss Z", Locale.US)
                            .parse(internalDate.trim()));
                } catch (ParseException e) {
                    VVMLog.d(ImapConnection.LOG_TAG, "unreadable INTERNALDATE " + internalDate);
                }
            }
            String size = ImapResponseParser.asString(values.get("RFC822.SIZE"));
            if (size != null) {
                // An unreadable size is stored as -1.
                message.setSize(parseInt(size));
            }
            Object header = values.get("BODY[HEADER]");
            if (header instanceof byte[] || header instanceof String) {
                setHeaders(message, header instanceof byte[] ? (byte[]) header : ((String) header).getBytes(UTF_8));
            }
            Object structure = values.get("BODYSTRUCTURE");
            if (structure instanceof List) {
                // The root gets the id "TEXT", so its children are numbered 1, 2, ….
                parseBodyStructure((List<?>) structure, message, "TEXT");
            }
            Object whole = values.get("BODY[]");
            // The whole message is parsed after the header and structure, so its own parse decides
            // the final content.
            if (whole instanceof byte[]) {
                try {
                    message.parse(new ByteArrayInputStream((byte[]) whole));
                } catch (IOException e) {
                    throw new MessagingException("Unable to read message " + message.getUid(), e);
                }
            }
        }

        /**
         * Builds the MIME tree of a BODYSTRUCTURE. Each leaf remembers its section number (in the
         * X-Android-Attachment-StoreData field) so its content can be fetched later; a message
         * that is a single part is its own section "TEXT".
         */
        private static void parseBodyStructure(List<?> bs, Part part, String id) throws MessagingException {
            // A multipart BODYSTRUCTURE starts with nested lists, one per child, followed by the
            // subtype and then its parameter list.
            if (!bs.isEmpty() && bs.get(0) instanceof List) {
                int i = 0;
                List<MimeBodyPart> children = new ArrayList<MimeBodyPart>();
                for (; i < bs.size() && bs.get(i) instanceof List; i++) {
                    MimeBodyPart child = new MimeBodyPart();
                    // Section numbers: children of the root are "1" and "2", and children of "2"
                    // are "2.1" and "2.2".
                    parseBodyStructure((List<?>) bs.get(i), child, id.equals("TEXT") ? Integer.toString(i + 1) : id + "." + (i + 1));
                    children.add(child);
                }
                String subtype = i < bs.size() ? ImapResponseParser.asString(bs.get(i)) : null;
                // A missing subtype defaults to "mixed".
                subtype = subtype == null ? "mixed" : subtype.toLowerCase(Locale.US);
                String boundary = null;
                if (i + 1 < bs.size() && bs.get(i + 1) instanceof List) {
                    boundary = paramValue((List<?>) bs.get(i + 1), "boundary");
                }
                MimeMultipart multipart;
                // With a boundary, the Content-Type line is built so the multipart keeps its
                // boundary parameter.
                if (boundary != null) {
                    multipart = new MimeMultipart("multipart/" + subtype + "; boundary=\"" + boundary + "\"");
                } else {
                    multipart = new MimeMultipart();
                    multipart.setSubType(subtype);
                }
                for (MimeBodyPart child : children) {
                    multipart.addBodyPart(child);
                }
                part.setBody(multipart);
                return;
            }
            // A leaf lists type, subtype, parameters, id, description, encoding and size in that
            // order; missing fields default through item() and lower().
            String type = lower(ImapResponseParser.asString(item(bs, 0)), "text");
            String subtype = lower(ImapResponseParser.asString(item(bs, 1)), "plain");
            StringBuilder contentType = new StringBuilder(type).append('/').append(subtype);
            if (item(bs, 2) instanceof List) {
                List<?> params = (List<?>) item(bs, 2);
                for (int i = 0; i + 1 < params.size(); i += 2) {
                    // Each parameter is appended on a folded line, e.g. "audio/amr;\r\n
                    // name=\"v.amr\"".
                    contentType.append(";\r\n ").append(lower(ImapResponseParser.asString(params.get(i)), ""))
                            .append("=\"").append(ImapResponseParser.asString(params.get(i + 1))).append('"');
                }
            }
            part.setHeader(MimeHeader.HEADER_CONTENT_TYPE, contentType.toString());
            String contentId = ImapResponseParser.asString(item(bs, 3));
            if (contentId != null) {
                part.setHeader(MimeHeader.HEADER_CONTENT_ID, contentId);
            }
            String encoding = ImapResponseParser.asString(item(bs, 5));
            if (encoding != null) {
                part.setHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING, encoding.toLowerCase(Locale.US));
            }
            // A missing or unreadable size gives -1 and is not stored.
            int size = parseInt(ImapResponseParser.asString(item(bs, 6)));
            if (part instanceof MimeBodyPart && size >= 0) {
                ((MimeBodyPart) part).setSize(size);
            }
            // extension data: text has a line count at 7, message/rfc822 envelope, body and lines
            int dispositionIndex = type.equals("text") ? 9 : (type.equals("message") && subtype.equals("rfc822")) ? 11 : 8;
            if (item(bs, dispositionIndex) instanceof List) {
                List<?> disposition = (List<?>) item(bs, dispositionIndex);
                String dispositionType = ImapResponseParser.asString(item(disposition, 0));
                if (dispositionType != null) {
                    StringBuilder value = new StringBuilder(dispositionType.toLowerCase(Locale.US));
                    if (item(disposition, 1) instanceof List) {
                        List<?> params = (List<?>) item(disposition, 1);
                        for (int i = 0; i + 1 < params.size(); i += 2) {
                            value.append(";\r\n ").append(lower(ImapResponseParser.asString(params.get(i)), ""))
                                    .append("=\"").append(ImapResponseParser.asString(params.get(i + 1))).append('"');
                        }
                    }
                    part.setHeader(MimeHeader.HEADER_CONTENT_DISPOSITION, value.toString());
                }
            }
            // Only leaves get the section id; multipart nodes return above before this line.
            part.setHeader(MimeHeader.HEADER_ANDROID_ATTACHMENT_STORE_DATA, id);
        }

        /**
         * Returns null past the end, so a short BODYSTRUCTURE without extension data does not
         * throw.
         */
        private static Object item(List<?> list, int index) {
            return index < list.size() ? list.get(index) : null;
        }

        private static String lower(String s, String fallback) {
            return s == null ? fallback : s.toLowerCase(Locale.US);
        }

        /**
         * Parameter names are matched without regard to case, so "BOUNDARY" is found too.
         */
        private static String paramValue(List<?> params, String name) {
            for (int i = 0; i + 1 < params.size(); i += 2) {
                if (name.equalsIgnoreCase(ImapResponseParser.asString(params.get(i)))) {
                    return ImapResponseParser.asString(params.get(i + 1));
                }
            }
            return null;
        }

        /** Sets the header fields of an RFC 822 header block on the part (unfolded, in order). */
        private static void setHeaders(Part part, byte[] data) throws MessagingException {
            String text = new String(data, UTF_8);
            List<String[]> fields = new ArrayList<String[]>();
            for (String line : text.split("\r?\n")) {
                // A blank line ends the header, so any body text after it is ignored.
                if (line.isEmpty()) {
                    break;
                }
                // A line starting with a space or tab continues the previous field and is appended
                // with its leading whitespace.
                if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && !fields.isEmpty()) {
                    String[] last = fields.get(fields.size() - 1);
                    last[1] = last[1] + line;
                } else {
                    int colon = line.indexOf(':');
                    // Lines with no colon, or starting with one, are dropped.
                    if (colon > 0) {
                        fields.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
                    }
                }
            }
            Set<String> seen = new HashSet<String>();
            for (String[] field : fields) {
                // The first occurrence replaces any existing value and later ones are added, so
                // repeated fields such as Received are all kept.
                if (seen.add(field[0].toLowerCase(Locale.US))) {
                    part.setHeader(field[0], field[1]);
                } else {
                    part.addHeader(field[0], field[1]);
                }
            }
        }

        private static boolean isImapFlag(Flag flag) {
            String label = flag.getLabel();
            return label.startsWith("\\") || label.startsWith("$");
        }

        /**
         * Comma-joined UIDs in array order, e.g. "4,7,12", used as a UID set.
         */
        private static String uidSet(Message[] messages) {
            StringBuilder set = new StringBuilder();
            for (Message m : messages) {
                set.append(set.length() > 0 ? "," : "").append(m.getUid());
            }
            return set.toString();
        }

        /**
         * Example: "a\nb\r\nc" becomes "a\r\nb\r\nc"; an LF already preceded by CR is left alone.
         */
        private static byte[] toCrlf(byte[] data) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 64);
            for (int i = 0; i < data.length; i++) {
                if (data[i] == '\n' && (i == 0 || data[i - 1] != '\r')) {
                    out.write('\r');
                }
                out.write(data[i]);
            }
            return out.toByteArray();
        }

        /**
         * Null or non-numeric input gives -1, which callers treat as unknown.
         */
        private static int parseInt(String s) {
            try {
                return s == null ? -1 : Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        private void checkOpen() throws MessagingException {
            if (!isOpen()) {
                throw new MessagingException("Folder " + mName + " is not open");
            }
        }

        /** Runs a command on this folder's connection and follows EXISTS / EXPUNGE answers. */
        private List<ImapResponse> execute(String command) throws MessagingException {
            checkOpen();
            try {
                List<ImapResponse> responses = mConnection.executeSimpleCommand(command);
                handleUntagged(responses);
                return responses;
            } catch (IOException e) {
                throw ioError(e);
            }
        }

        /**
         * "* 5 EXISTS" sets the count to 5; each "* n EXPUNGE" lowers it by one, but never below
         * zero and never from -1.
         */
        private void handleUntagged(List<ImapResponse> responses) {
            for (ImapResponse r : responses) {
                if (r.isTagged()) {
                    continue;
                }
                if (r.is(1, "EXISTS")) {
                    mMessageCount = parseInt(r.getString(0));
                } else if (r.is(1, "EXPUNGE") && mMessageCount > 0) {
                    mMessageCount--;
                }
            }
        }

        /**
         * The connection is closed and forgotten, so the folder reports not open and the next call
         * needs a new open.
         */
        private MessagingException ioError(IOException e) {
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
            return new MessagingException("IMAP connection error on folder " + mName, e);
        }

        @Override
        public boolean equals(Object o) {
            // Two folders are equal when their names match; the store they belong to is not
            // compared.
            if (o instanceof ImapFolder) {
                return ((ImapFolder) o).mName.equals(mName);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return mName.hashCode();
        }
    }

    /**
     * A message of an IMAP folder. Its content is loaded by {@link ImapFolder#fetch}; setting a
     * flag that the server knows also sets it on the server.
     */
    public static class ImapMessage extends MimeMessage {

        ImapMessage(String uid, Folder folder) {
            mUid = uid;
            mFolder = folder;
        }

        /**
         * Changes only the local flag set; used for flags the folder has just read from, or
         * written to, the server.
         */
        void setFlagInternal(Flag flag, boolean set) throws MessagingException {
            super.setFlag(flag, set);
        }

        @Override
        public void setFlag(Flag flag, boolean set) throws MessagingException {
            super.setFlag(flag, set);
            // The folder then sends a server flag to the server and sets the flag locally once
            // more through setFlagInternal.
            mFolder.setFlags(new Message[] { this }, new Flag[] { flag }, set);
        }

        @Override
        protected void parse(java.io.InputStream in) throws IOException, MessagingException {
            super.parse(in);
        }
    }
}
