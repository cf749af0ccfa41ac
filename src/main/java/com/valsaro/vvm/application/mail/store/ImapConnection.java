/*
 * Keeps one socket to an IMAP server and runs tagged commands over it. open() connects with
 * timeouts, adds TLS either at once or after STARTTLS, reads the greeting and the capability list,
 * and logs in unless the greeting is PREAUTH. Each command goes out through sendCommand, which
 * gives it the next numeric tag. readResponses then collects parser output until the line with
 * that tag arrives. setSocket swaps the socket, both streams and the parser together, so that
 * after a TLS upgrade every read goes through the encrypted stream. close() nulls all four, which
 * makes isOpen false and makes sendCommand fail until open() runs again.
 */
package com.valsaro.vvm.application.mail.store;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.mail.AuthenticationFailedException;
import com.valsaro.vvm.application.mail.CertificateValidationException;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.store.ImapResponseParser.ImapResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One connection to the IMAP server of an {@link ImapStore}: connects (plain, TLS, or STARTTLS as
 * the store URI says), logs in, and runs commands, returning the responses up to the tagged one.
 */
class ImapConnection {

    /**
     * Log tag shared with ImapStore, which logs its own messages under the same name.
     */
    static final String LOG_TAG = "VVM_IMAP";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Milliseconds: the TCP connect may take up to 30 s.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    /**
     * Milliseconds: each blocking read gives up after 60 s with an IOException, on the plain and
     * the TLS socket alike.
     */
    private static final int READ_TIMEOUT = 60000;

    /** Transport security, from the scheme of the store URI. */
    enum Security {
        /** imap:// */
        NONE,
        /** imap+ssl(+):// TLS from the first byte. */
        SSL,
        /** imap+tls(+):// STARTTLS. */
        STARTTLS
    }

    private final String mHost;
    private final int mPort;
    private final Security mSecurity;
    /** Trailing '+' of the scheme: TLS is required (STARTTLS must be offered). */
    private final boolean mRequired;
    private final String mUsername;
    private final String mPassword;

    /**
     * The socket, the two buffered streams and the parser are always replaced together by
     * setSocket and cleared together by close.
     */
    private Socket mSocket;
    private InputStream mIn;
    private OutputStream mOut;
    private ImapResponseParser mParser;
    /**
     * Tags run 1, 2, 3, … across the life of the object, and close does not reset them.
     */
    private int mNextTag = 1;
    /**
     * Upper-cased capability names from the greeting or a CAPABILITY reply; STARTTLS clears them
     * because they are read again over TLS.
     */
    private final Set<String> mCapabilities = new HashSet<String>();

    ImapConnection(String host, int port, Security security, boolean required, String username, String password) {
        mHost = host;
        mPort = port;
        mSecurity = security;
        mRequired = required;
        mUsername = username;
        mPassword = password;
    }

    /**
     * A socket that was connected and then closed counts as not open, so a closed connection is
     * never reused.
     */
    boolean isOpen() {
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }

    /** Connects and logs in unless already open. */
    void open() throws MessagingException {
        // Returning early keeps the current login and tag counter; a second open on a live
        // connection does nothing.
        if (isOpen()) {
            return;
        }
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT);
            // The read timeout is set before any TLS wrapping, so even the greeting read can time
            // out.
            socket.setSoTimeout(READ_TIMEOUT);
            // For SSL the handshake happens before any IMAP byte is read; STARTTLS is handled only
            // after the greeting.
            if (mSecurity == Security.SSL) {
                socket = startTls(socket);
            }
            setSocket(socket);

            // The greeting comes first and is untagged; its status decides both the BYE refusal
            // and whether LOGIN is needed later.
            ImapResponse greeting = mParser.readResponse();
            VVMLog.d(LOG_TAG, "<<< " + greeting);
            if ("BYE".equals(greeting.mStatus)) {
                throw new MessagingException("IMAP server refused the connection: " + greeting.mText);
            }
            // A greeting such as "* OK [CAPABILITY IMAP4rev1 STARTTLS] ready" fills the set
            // directly; only an empty set costs an extra CAPABILITY round trip.
            readCapabilities(greeting);
            if (mCapabilities.isEmpty()) {
                readCapabilities(executeSimpleCommand("CAPABILITY"));
            }

            if (mSecurity == Security.STARTTLS) {
                if (mCapabilities.contains("STARTTLS")) {
                    // The tagged OK must arrive before the handshake starts; an NO/BAD throws here
                    // and the socket is closed by the catch below.
                    executeSimpleCommand("STARTTLS");
                    // The new SSLSocket wraps the current mSocket; setSocket builds fresh buffers
                    // so no plaintext bytes left in the old buffer are read afterwards.
                    setSocket(startTls(mSocket));
                    // The list sent before TLS is discarded, and the one sent over the encrypted
                    // channel is the one used from here on.
                    mCapabilities.clear();
                    readCapabilities(executeSimpleCommand("CAPABILITY"));
                } else if (mRequired) {
                    throw new MessagingException("IMAP server does not offer STARTTLS");
                }
            }

            if (!"PREAUTH".equals(greeting.mStatus)) {
                try {
                    // Passed as sensitive, so the log shows only "LOGIN ..."; quote escapes quotes
                    // and backslashes in both values.
                    executeSimpleCommand("LOGIN " + quote(mUsername) + " " + quote(mPassword), true);
                } catch (ImapException e) {
                    throw new AuthenticationFailedException(e.getMessage(), e);
                }
            }
        } catch (SSLException e) {
            close();
            // A certificate failure may be wrapped several levels deep, so the whole cause chain
            // is walked before deciding it is a plain TLS error.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof CertificateException) {
                    throw new CertificateValidationException(e.getMessage(), e);
                }
            }
            throw new MessagingException("Unable to open a TLS connection to the IMAP server", e);
        } catch (IOException e) {
            close();
            throw new MessagingException("Unable to open connection to IMAP server", e);
        } catch (MessagingException e) {
            close();
            throw e;
        }
    }

    /**
     * Buffers of 8192 bytes for reading and 1024 for writing; every command write is followed by a
     * flush, so the small output buffer only batches one line.
     */
    private void setSocket(Socket socket) throws IOException {
        mSocket = socket;
        mIn = new BufferedInputStream(socket.getInputStream(), 8192);
        mOut = new BufferedOutputStream(socket.getOutputStream(), 1024);
        mParser = new ImapResponseParser(mIn);
    }

    private SSLSocketFactory sslSocketFactory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * Layers TLS over a connected socket. The handshake checks the certificate and that it names
     * the host.
     */
    private SSLSocket startTls(Socket socket) throws IOException {
        // autoClose true: closing the SSLSocket also closes the plain socket beneath it.
        SSLSocket ssl = (SSLSocket) sslSocketFactory().createSocket(socket, mHost, mPort, true);
        SSLParameters parameters = ssl.getSSLParameters();
        // With "HTTPS" identification the handshake also checks that the certificate names mHost,
        // not only that it chains to a trusted root.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(parameters);
        // The read timeout is set again on the wrapping socket rather than left to the one beneath
        // it.
        ssl.setSoTimeout(READ_TIMEOUT);
        // Starting the handshake explicitly makes certificate errors surface here, inside open's
        // SSLException branch, rather than at the first read.
        ssl.startHandshake();
        return ssl;
    }

    private void readCapabilities(List<ImapResponse> responses) {
        for (ImapResponse r : responses) {
            readCapabilities(r);
        }
    }

    private void readCapabilities(ImapResponse r) {
        // Response code form: "CAPABILITY IMAP4rev1 IDLE  QUOTA" loses its prefix and splits on
        // runs of spaces into IMAP4REV1, IDLE and QUOTA.
        if (r.mCode != null && r.mCode.toUpperCase(Locale.US).startsWith("CAPABILITY ")) {
            for (String c : r.mCode.substring("CAPABILITY ".length()).trim().split(" +")) {
                mCapabilities.add(c.toUpperCase(Locale.US));
            }
        } else if (!r.isTagged() && r.is(0, "CAPABILITY")) {
            for (int i = 1; i < r.size(); i++) {
                String c = r.getString(i);
                if (c != null) {
                    mCapabilities.add(c.toUpperCase(Locale.US));
                }
            }
        }
    }

    /**
     * Lookup is case-insensitive because both the stored names and the argument are upper-cased
     * with Locale.US.
     */
    boolean hasCapability(String capability) {
        return mCapabilities.contains(capability.toUpperCase(Locale.US));
    }

    /** Logs out politely and closes the socket. */
    void logout() {
        // LOGOUT is sent only on a live socket, and any failure is ignored because the socket is
        // closed right after either way.
        if (isOpen()) {
            try {
                executeSimpleCommand("LOGOUT");
            } catch (Exception e) {
                // closing anyway
            }
        }
        close();
    }

    /**
     * May be called repeatedly; a second call finds mSocket null and only clears fields.
     */
    void close() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        mSocket = null;
        mIn = null;
        mOut = null;
        mParser = null;
    }

    List<ImapResponse> executeSimpleCommand(String command) throws IOException, MessagingException {
        return executeSimpleCommand(command, false);
    }

    /**
     * Sends a command and reads the responses up to its tagged one, which is the last in the list.
     * A NO or BAD answer throws {@link ImapException} with the server's text.
     *
     * @param sensitive the command holds a secret and is not logged
     */
    List<ImapResponse> executeSimpleCommand(String command, boolean sensitive)
            throws IOException, MessagingException {
        String tag = sendCommand(command, sensitive);
        return readResponses(tag, command, sensitive);
    }

    /**
     * Sends "command {size}", waits for the server's go-ahead, then sends the literal (the APPEND
     * of a message) and reads the responses.
     */
    List<ImapResponse> executeCommandWithLiteral(String command, byte[] literal)
            throws IOException, MessagingException {
        // For a 2048-byte message the line reads "APPEND "INBOX" (\Seen) {2048}"; the server must
        // answer with a continuation before the bytes are sent.
        String tag = sendCommand(command + " {" + literal.length + "}", false);
        while (true) {
            ImapResponse r = mParser.readResponse();
            VVMLog.d(LOG_TAG, "<<< " + r);
            // A "+" continuation means the server is ready for the literal.
            if (r.mContinuation) {
                break;
            }
            // A tagged reply before the continuation means the server answered without taking the
            // literal: NO/BAD throws, while OK returns just that line.
            if (tag.equals(r.mTag)) {
                if (!r.isOk()) {
                    throw new ImapException(r.mText, r.mCode);
                }
                List<ImapResponse> only = new ArrayList<ImapResponse>();
                only.add(r);
                return only;
            }
        }
        // The literal bytes go out raw, and the CRLF after them ends the command line that
        // announced them.
        mOut.write(literal);
        mOut.write('\r');
        mOut.write('\n');
        mOut.flush();
        // The rest of the exchange, up to the same tag, is read exactly as for a simple command.
        return readResponses(tag, command, false);
    }

    private String sendCommand(String command, boolean sensitive) throws IOException {
        if (!isOpen()) {
            throw new IOException("IMAP connection is not open");
        }
        String tag = Integer.toString(mNextTag++);
        // For sensitive commands only the first word is logged, e.g. "LOGIN ..." or
        // "XCHANGE_TUI_PWD ...".
        VVMLog.d(LOG_TAG, ">>> " + tag + " " + (sensitive ? command.split(" ")[0] + " ..." : command));
        mOut.write((tag + " " + command + "\r\n").getBytes(UTF_8));
        mOut.flush();
        return tag;
    }

    private List<ImapResponse> readResponses(String tag, String command, boolean sensitive)
            throws IOException, MessagingException {
        List<ImapResponse> responses = new ArrayList<ImapResponse>();
        while (true) {
            ImapResponse r = mParser.readResponse();
            VVMLog.d(LOG_TAG, "<<< " + r);
            responses.add(r);
            // An untagged BYE outside LOGOUT means the server is ending the session; closing here
            // keeps the pool from reusing the dead connection.
            if (!r.isTagged() && "BYE".equals(r.mStatus) && !command.startsWith("LOGOUT")) {
                close();
                throw new MessagingException("IMAP server closed the connection: " + r.mText);
            }
            // Untagged lines stay in the list in arrival order, and the tagged reply ends the
            // loop, so it is always the last element returned.
            if (tag.equals(r.mTag)) {
                if (!r.isOk()) {
                    String what = sensitive ? command.split(" ")[0] : command;
                    VVMLog.d(LOG_TAG, "command failed: " + what + ": " + r.mStatus + " " + r.mText);
                    throw new ImapException(r.mText, r.mCode);
                }
                return responses;
            }
        }
    }

    /** An IMAP quoted string (CR and LF, which it cannot hold, are dropped). */
    static String quote(String s) {
        // Example: a"b\c becomes "a\"b\\c"; CR and LF are skipped entirely.
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            if (c != '\r' && c != '\n') {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
